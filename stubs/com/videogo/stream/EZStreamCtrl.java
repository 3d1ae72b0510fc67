/*
 * Stand-in for the EZVIZ SDK's player, EZStreamCtrl (the SDK and its video decoder are not served
 * here). Playing asks the cloud stand-in whether the channel may be shown (online, verify code,
 * records in a playback window) and then shows the channel's snapshot as its one frame. It
 * reports through the Handler as YingshiPlayer reads it: 102 live started, 103 live failed, 205
 * playback started, 206 playback failed, arg1 400035 for a missing or wrong verify code, and
 * 400901 when the device is offline.
 */
package com.videogo.stream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.videogo.openapi.EzvizAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class EZStreamCtrl {
    private static final int STOPPED = 0, LIVE = 1, PLAYBACK = 2, PAUSED = 3;
    private static final List<EZStreamCtrl> players = new CopyOnWriteArrayList<EZStreamCtrl>();

    private final EZStreamParamHelp param;
    private final String url;
    private Handler handler;
    private SurfaceHolder holder;
    private String playKey;
    private volatile Bitmap frame;
    private volatile int state = STOPPED;
    private OutputStream record;

    /** Shows param's channel, or, when param is null, the picture at url. */
    public EZStreamCtrl(EZStreamParamHelp param, String url) {
        this.param = param;
        this.url = url;
        players.add(this);
    }

    public void setHandler(Handler handler) { this.handler = handler; }

    public void setSurfaceHold(SurfaceHolder holder) {
        this.holder = holder;
        draw();
    }

    public void setPlayKey(String key) { this.playKey = key; }

    public void startRealPlay() { start(null, null); }

    public void stopRealPlay() { stop(); }

    public void startLocalPlayback(Calendar from, Calendar to) { start(from, to); }

    public void stopPlayback() { stop(); }

    /**
     * Only the state field changes, and the one snapshot stays on the surface; the SDK's player
     * halts and resumes the playback stream itself.
     */
    public boolean pausePlayback() {
        if (state != PLAYBACK)
            return false;
        state = PAUSED;
        return true;
    }

    public boolean resumePlayback() {
        if (state != PAUSED)
            return false;
        state = PLAYBACK;
        return true;
    }

    /** The frame on show, or null when nothing plays. */
    public Bitmap capture() {
        Bitmap shown = frame;
        return state == STOPPED || shown == null ? null : shown.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** The stand-in carries no audio: sound can be switched while something plays. */
    public boolean soundCtrl(boolean on) {
        return state != STOPPED;
    }

    /** The stand-in carries no audio, so there is no talk to start or stop. */
    public void startTalkback() { }

    public void stopTalkback() { }

    /** Writes the frames on show into path (a PNG each) until stopRecordFile. */
    public boolean startRecordFile(String path) {
        Bitmap shown = frame;
        if (state == STOPPED || shown == null || record != null)
            return false;
        try {
            File file = new File(path);
            if (file.getParentFile() != null)
                file.getParentFile().mkdirs();
            record = new FileOutputStream(file);
            shown.compress(Bitmap.CompressFormat.PNG, 100, record);
            return true;
        } catch (Exception e) {
            record = null;
            return false;
        }
    }

    public void stopRecordFile() {
        try {
            if (record != null)
                record.close();
        } catch (Exception ignored) {
        }
        record = null;
    }

    public void release() {
        stop();
        handler = null;
        holder = null;
        players.remove(this);
    }

    /** Releases every player still open (EZOpenSDK.finiLib). */
    public static void releaseAll() {
        for (EZStreamCtrl player : players)
            player.release();
    }

    private void stop() {
        stopRecordFile();
        state = STOPPED;
    }

    private void start(final Calendar from, final Calendar to) {
        final boolean playback = from != null;
        new Thread("EZStreamCtrl") {
            public void run() {
                int ok = playback ? 205 : 102, failed = playback ? 206 : 103;
                try {
                    String picture = url;
                    if (param != null) {
                        JSONObject data = (JSONObject) EzvizAPI.getInstance().request("lapp/device/play",
                                "deviceSerial", param.deviceSerial, "channelNo", param.cameraNo,
                                "validateCode", playKey != null ? playKey : param.verifyCode,
                                "startTime", playback ? from.getTimeInMillis() : null,
                                "endTime", playback ? to.getTimeInMillis() : null);
                        picture = data.getString("picUrl");
                    }
                    InputStream in = new URL(picture).openStream();
                    frame = BitmapFactory.decodeStream(in);
                    in.close();
                    state = playback ? PLAYBACK : LIVE;
                    draw();
                    send(ok, 0);
                } catch (EzvizAPI.CloudException e) {
                    if (e.code == 20007)
                        send(400901, 0);
                    else
                        send(failed, e.code == 60019 ? 400035 : e.code);
                } catch (Exception e) {
                    send(failed, 0);
                }
            }
        }.start();
    }

    private void send(int what, int arg1) {
        Handler target = handler;
        if (target != null)
            target.obtainMessage(what, arg1, 0).sendToTarget();
    }

    /** Puts the frame on the surface, where the surface can be drawn on. */
    private void draw() {
        SurfaceHolder target = holder;
        Bitmap shown = frame;
        if (target == null || shown == null || state == STOPPED)
            return;
        try {
            Canvas canvas = target.lockCanvas();
            if (canvas != null) {
                canvas.drawBitmap(shown, null, target.getSurfaceFrame(), null);
                target.unlockCanvasAndPost(canvas);
            }
        } catch (Exception ignored) {
        }
    }
}
