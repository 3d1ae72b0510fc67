package cn.fensadex.monitor;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import java.util.Calendar;

/**
 * Player made by ICameraDriver.createPlayer for a camera or URL. Its events go to the handler
 * given to setCameraHandler.
 */
public interface ICameraPlayer {

    void setCameraHandler(ICameraHandler handler);
    boolean setSurfaceHolder(SurfaceHolder holder);

    boolean startRealPlay();
    boolean stopRealPlay();
    boolean startVoiceTalk();
    boolean stopVoiceTalk();

    boolean startPlayback(MonitorRecord record);
    boolean startPlayback(Calendar from, Calendar to);
    boolean stopPlayback();
    boolean pausePlayback();
    boolean resumePlayback();

    boolean startLocalRecord(String filename);
    boolean stopLocalRecord();

    boolean openSound();
    boolean closeSound();

    Bitmap capturePicture();
    void release();
}
