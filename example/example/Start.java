/*
 * Runs Session through JUnit, optionally feeding it a script file as standard input. It then ends
 * the JVM with exit code 0 when every test passed and 1 otherwise.
 */
package example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs Session, which plays the runtime's part, on the Android host (Robolectric), and
 * exits when its input ends (Robolectric leaves a thread that would keep the JVM up). Its input is
 * the file that the first argument names, or else standard input.
 */
public class Start {
    public static void main(String[] args) throws java.io.IOException {
        // An empty first argument counts as none, so the program keeps reading the console.
        if (args.length > 0 && !args[0].isEmpty())
            System.setIn(new java.io.FileInputStream(args[0]));
        Result result = JUnitCore.runClasses(Session.class);
        // Each failure's stack trace goes to standard error, apart from the session's output.
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
