/*
 * Wraps one EZStreamCtrl stream behind the ICameraPlayer interface, built either from a camera's
 * device id and channel or from a URL. Every control method checks that the stream exists and
 * returns false or null when construction failed or release() has already run. Before live view or
 * playback starts, the device's verify code is read again from the driver and set as the play key.
 * Status messages from the stream reach handleMessage through mHandler and are turned into
 * ICameraHandler messages.
 */
package cn.fensadex.monitor;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import cn.fensadex.common.CommonTool;

import com.videogo.openapi.bean.EZPlayURLParams;
import com.videogo.stream.EZStreamCtrl;
import com.videogo.stream.EZStreamParamHelp;
import com.videogo.util.Utils;

import java.net.URL;
import java.util.Calendar;

public class YingshiPlayer implements Handler.Callback, ICameraPlayer {
	/**
	 * Null when construction threw or after release(). Each public method tests it first, so later
	 * calls fail softly and never call through.
	 */
	private EZStreamCtrl streamCtrl = null;
	/**
	 * Play key for the stream. It is only applied when non-null and non-empty, so an empty value
	 * leaves the stream's current key in place.
	 */
	private String mPassword = null;
	/**
	 * Set only by the camera constructor. With the URL constructor it stays null, and the key is
	 * never refreshed from the driver.
	 */
	private String mDevid = null;
	/**
	 * Handler(this) binds to the constructing thread's looper, so stream status messages arrive on
	 * that thread in handleMessage.
	 */
	private Handler                     mHandler = new Handler(this);
	/**
	 * Must be set before playback starts, because handleMessage forwards to it with no null check.
	 */
	private ICameraHandler mCameraHandler;

	public YingshiPlayer(MonitorCamera cam) {
		mDevid = cam.devid;
		mPassword = MonitorManager.driver().getPassword(cam.devid);

		CommonTool.log(Log.WARN, "YingshiPlayer: " + cam.devid + ", " + cam.channel);
		try {
			// If this or the next two calls throw, the error is only logged and streamCtrl stays
			// null.
			EZStreamParamHelp stream = new EZStreamParamHelp(cam.devid, cam.channel);
			streamCtrl = new EZStreamCtrl(stream, null);
			streamCtrl.setHandler(mHandler);
		} catch ( Exception e ) {
			CommonTool.log(Log.ERROR, e.getMessage());
		}
	}


	public YingshiPlayer(URL url) {
		try {
			// An ezopen URL is parsed into stream parameters; any other scheme is handed to the
			// stream as a raw URL string.
			if ( "ezopen".equals(url.getProtocol()) ) {
				EZPlayURLParams playParams = Utils.getEZPlayURLParams(url.toString());
				EZStreamParamHelp streamParams = new EZStreamParamHelp(playParams);
				streamCtrl = new EZStreamCtrl(streamParams, null);
			} else {
				streamCtrl = new EZStreamCtrl(null, url.toString());
			}
			streamCtrl.setHandler(mHandler);
		} catch ( Exception e ) {
			CommonTool.log(Log.ERROR, e.getMessage());
		}
	}

	@Override
	public void setCameraHandler(ICameraHandler handler) {
		mCameraHandler = handler;
	}

	@Override
	public void release() {
		if ( streamCtrl != null ) {
			streamCtrl.release();
			streamCtrl = null;
		}
	}


	@Override
	public boolean setSurfaceHolder(SurfaceHolder holder) {
		if (streamCtrl == null) return false;
		streamCtrl.setSurfaceHold(holder);
		return true;
	}

	/**
	 * 开始实况，进行实况预览
	 */
	@Override
	public boolean startRealPlay() {
		if (streamCtrl == null) return false;
		// The verify code may have been entered since this player was made.
		if ( mDevid != null ) mPassword = MonitorManager.driver().getPassword(mDevid);
		if ( mPassword != null && mPassword.length() > 0 )
			streamCtrl.setPlayKey(mPassword);
		streamCtrl.startRealPlay();
		return true;
	}

	/**
	 * 停止实况
	 */
	@Override
	public boolean stopRealPlay() {
		if (streamCtrl == null) return false;
		streamCtrl.stopRealPlay();
		return true;
	}

	/**
	 * 截图
	 */
	@Override
	public Bitmap capturePicture() {
		return streamCtrl == null ? null : streamCtrl.capture();
	}

	/**
	 * 打开声音
	 */
	@Override
	public boolean openSound() {
		return streamCtrl == null ? false : streamCtrl.soundCtrl(true);
	}

	/**
	 * 关闭声音
	 */
	@Override
	public boolean closeSound() {
		return streamCtrl != null ? streamCtrl.soundCtrl(false) : false;
	}

	/**
	 * 开始对讲
	 */
	@Override
	public boolean startVoiceTalk() {
		if (streamCtrl == null) return false;
		streamCtrl.startTalkback();
		return true;
	}

	/**
	 * 停止对讲
	 */
	@Override
	public boolean stopVoiceTalk() {
		if (streamCtrl == null) return false;
		streamCtrl.stopTalkback();
		return true;
	}


	/**
	 * 开始本地录像
	 */
	@Override
	public boolean startLocalRecord(String path) {
		return streamCtrl == null ? false : streamCtrl.startRecordFile(path);
	}

	/**
	 * 停止录像
	 */
	@Override
	public boolean stopLocalRecord() {
		if (streamCtrl == null) return false;
		streamCtrl.stopRecordFile();
		return true;
	}

	/**
	 * 开始回放
	 */
	@Override
	public boolean startPlayback(MonitorRecord file) {
		if (streamCtrl == null) return false;
		// The same key refresh as startRealPlay, so a code stored through setPassword after
		// construction is used.
		if ( mDevid != null ) mPassword = MonitorManager.driver().getPassword(mDevid);
		if ( mPassword != null && mPassword.length() > 0 )
			streamCtrl.setPlayKey(mPassword);
		// The end time is the start plus file.length in milliseconds; for example, a start of
		// 10:00:00 with length 60000 gives 10:01:00.
		Calendar end = Calendar.getInstance();
		long time = file.startTime.getTimeInMillis();
		end.setTimeInMillis(time + file.length);
		streamCtrl.startLocalPlayback(file.startTime, end);
		return true;
	}

	@Override
	public boolean startPlayback(Calendar start, Calendar stop) {
		if (streamCtrl == null) return false;
		if (mDevid != null) mPassword = MonitorManager.driver().getPassword(mDevid);
		if (mPassword != null && mPassword.length() > 0)
			streamCtrl.setPlayKey(mPassword);
		// A null stop plays up to the current time.
		Calendar calendar = stop == null ? Calendar.getInstance() : stop;
		streamCtrl.startLocalPlayback(start, calendar);
		return true;
	}

	/**
	 * 停止回放
	 */
	@Override
	public boolean stopPlayback() {
		if (streamCtrl == null) return false;
		streamCtrl.stopPlayback();
		return true;
	}

	/**
	 * 暂停回放
	 */
	@Override
	public boolean pausePlayback() {
		return streamCtrl == null ? false : streamCtrl.pausePlayback();
	}

	/**
	 * 恢复回放
	 */
	@Override
	public boolean resumePlayback() {
		return streamCtrl == null ? false : streamCtrl.resumePlayback();
	}

	@Override
	public boolean handleMessage(Message msg) {
		CommonTool.log(Log.INFO, msg.toString() + ":" + msg.what);
		// Codes not listed here are only logged. Each listed code sends exactly one message,
		// except 400903, which shows a toast instead.
		switch (msg.what) {
			case 102:
			case 205:
				mCameraHandler.onHandlerMessage(ICameraHandler.Message.PLAY_SUCCESS);
				break;
			case 103:
			case 206:
				// For the failure codes, arg1 values 400035 or 400036 report PASSWORD, the same
				// message sent when those values arrive as msg.what below.
				if ( msg.arg1 == 400035 || msg.arg1 == 400036 ) {
					mCameraHandler.onHandlerMessage(ICameraHandler.Message.PASSWORD);
				} else {
					mCameraHandler.onHandlerMessage(ICameraHandler.Message.PLAY_FAILURE);
				}
				break;
			case 380515:
				mCameraHandler.onHandlerMessage(ICameraHandler.Message.UP_LIMIT);
				break;
			case 380516:
				mCameraHandler.onHandlerMessage(ICameraHandler.Message.DOWN_LIMIT);
				break;
			case 380517:
				mCameraHandler.onHandlerMessage(ICameraHandler.Message.LEFT_LIMIT);
				break;
			case 380518:
				mCameraHandler.onHandlerMessage(ICameraHandler.Message.RIGHT_LIMIT);
				break;
			case 400903:
				CommonTool.showToast("请在萤石客户端关闭终端绑定");
				break;

			case 400902:
				mCameraHandler.onHandlerMessage(ICameraHandler.Message.LOGOUT);
				break;
			case 400035:
			case 400036:
				mCameraHandler.onHandlerMessage(ICameraHandler.Message.PASSWORD);
				break;
			case 400901:
				mCameraHandler.onHandlerMessage(ICameraHandler.Message.OFFLINE);
				break;
		}
		// Returning false lets the Handler also run its own handleMessage, which does nothing for
		// a plain Handler.
		return false;
	}

}
