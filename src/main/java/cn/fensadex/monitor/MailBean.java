/*
 * Holds a device's mail settings: server, port (default 25), SSL flag, login, sender and four
 * receiver slots.
 */
package cn.fensadex.monitor;

public class MailBean {
    protected String server;
    protected int port = 25;
    protected boolean sslmode;
    protected String userid;
    protected String passwd;
    protected String sender;
    protected String receiver1;
    protected String receiver2;
    protected String receiver3;
    protected String receiver4;
}
