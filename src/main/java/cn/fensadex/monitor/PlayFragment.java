/*
 * Plays a camera's recorded video full screen in landscape, with a 24-hour ruler for picking the
 * playback time. onCreate picks the camera, either a device or the device item whose channel
 * matches the "channel" argument, and asks the driver for recent records. onResult draws each
 * returned segment on the ruler. Once the surface exists a player is made, and run() starts
 * playback at the ruler's time. Ruler moves, the password dialog and surface creation all post
 * run() on the shared handler. Tapping the video pauses playback and slides the ruler in; the
 * start image resumes playback and slides it out.
 */
package cn.fensadex.monitor;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;

import cn.fensadex.common.BaseFragment;
import cn.fensadex.common.CommonTool;
import cn.fensadex.common.IAsyncResult;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 播放视频
 */
public class PlayFragment extends BaseFragment implements View.OnClickListener, SurfaceHolder.Callback, RulerView.OnRulerChangedListener, IAsyncResult, Runnable, ICameraHandler  {
	
	/**
	 * Holds the delayed run() posts; clearing it cancels any playback start still waiting.
	 */
	private Handler mHandler = new Handler();
    /**
     * Stays null when no item matches the channel, which leaves clicks unbound and skips player
     * creation and record searches.
     */
    private MonitorCamera mDeviceInfo; // 设备信息
    private ICameraPlayer mPlayer; // 播放器
    
	private ImageView mStartImage;
	private RulerView mPanel = null; // 时间刻度
    private TranslateAnimation mPanelShow, mPanelHide; // 给控制面板切入切出动画
    private DateFormat mDateFormat; // 日期格式化
    /**
     * Keyed by day offset (0 is today, -1 yesterday), so each day is searched only once.
     */
    private SparseBooleanArray mSearchDate = new SparseBooleanArray();
    
    
    public PlayFragment() {
        _toolbarMode = TOOLBARMODE_HIDDEN;
        _orientation = ORIENTATION_LANDSCAPE;
    }
    
    /**
     * 设置设备信息
     */
    public PlayFragment(String serialID, int channel) {
        _toolbarMode = TOOLBARMODE_HIDDEN;
        _orientation = ORIENTATION_LANDSCAPE;
        // getArguments() on the next line needs the bundle that putDeviceArgument is expected to
        // attach.
        MonitorManager.putDeviceArgument(this, serialID);
        getArguments().putInt("channel", channel);
    }
    
    /**
     * 查询日期的录像
     */
    private void searchForDate(int day) {
    	// Day 0 searches from now minus one day to now; day -1 shifts the end back one day and the
    	// start back two days.
    	if (!mSearchDate.get(day)) {
        	Calendar endTime = Calendar.getInstance();
    		if (day < 0)
        		endTime.add(Calendar.DAY_OF_MONTH, day);
        	
        	Calendar startTime = Calendar.getInstance();
        	startTime.add(Calendar.DAY_OF_MONTH, day - 1);
        	mSearchDate.put(day, true);
	    	if (mDeviceInfo != null)
	    		MonitorManager.driver().searchRecords(mDeviceInfo, startTime, endTime, this);
    	}
    }

    /**
     * 初期化
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        int channel = getArguments().getInt("channel");
        MonitorDevice device = MonitorManager.getDeviceArgument(this);
        // A device with items is a multi-channel recorder whose items are its cameras; otherwise
        // the device is the camera itself.
        if (device.items != null) { // 硬盘录像支持通道式选择
            for (MonitorCamera ch : device.items) {
                if (ch.channel == channel) {
                    mDeviceInfo = ch; 
                    break;
                }
            }
        } else {
            mDeviceInfo = device;
        }

		// Slides up from one own-height below into place; fill-after keeps it there.
		mPanelShow = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0);
		mPanelShow.setFillAfter(true);
		mPanelShow.setDuration(300);
		mPanelShow.setAnimationListener(new ShowListener(true));
		
		// Slides from its place down by one own-height.
		mPanelHide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f);
		mPanelHide.setFillAfter(true);
		mPanelHide.setDuration(300);
		mPanelHide.setAnimationListener(new ShowListener(false));
		searchForDate(0);
		
		mDateFormat = new SimpleDateFormat(getString(R.string.dateformat));
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.monitor_play, container, false);
        
        SurfaceView videoView = (SurfaceView) view.findViewById(R.id.video);
    	videoView.getHolder().addCallback(this);
    	
        mPanel = (RulerView) view.findViewById(R.id.panel);
        // 24 labelled hours, "0:00" to "23:00", with 4 subdivisions each, opening on the current
        // hour.
        mPanel.setSubCount(4);
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < 24; i++) {
        	items.add(String.valueOf(i) + ":00");
        }
        
        Calendar stamp = Calendar.getInstance();
        mPanel.setItems(items, true);
        mPanel.selectIndex(stamp.get(Calendar.HOUR_OF_DAY));
        mPanel.setOnRulerChangedListener(this);

		mStartImage = (ImageView) view.findViewById(R.id.start);
        if (mDeviceInfo != null) {
	        videoView.setOnClickListener(this);
			mStartImage.setOnClickListener(this);
        }
        
		view.setBackgroundColor(Color.WHITE);
        return view;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
	    if (mPlayer != null) mPlayer.resumePlayback();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
		if (mPlayer != null) mPlayer.pausePlayback();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// A playback start still pending from the ruler or the surface is dropped with the screen.
    	mHandler.removeCallbacksAndMessages(null);
	    if (mPlayer != null) {
	    	mPlayer.stopPlayback();
    		mPlayer.release();
	    }
	    setKeepScreenOn(false);
    }
    

	@Override
	public void onClick(View v) {
		// Without a player, because making it failed, there is nothing to pause or resume.
		if (mPlayer == null) return;
        switch (v.getId()) {
        case R.id.video:
        	// Acts only while playing, when the start image is hidden.
        	if (mStartImage.getVisibility() != View.VISIBLE) {
        		mStartImage.setVisibility(View.VISIBLE);
        		mPanel.startAnimation(mPanelShow);
        		mPlayer.pausePlayback();
        		setKeepScreenOn(false);
        	}
        	break;
        case R.id.start:
        	v.setVisibility(View.GONE);
        	mPanel.startAnimation(mPanelHide);
    		mPlayer.resumePlayback();
    		setKeepScreenOn(true);
        	break;
        }
	}

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
    	// Only the first surface makes a player; if createPlayer throws, the message is shown and
    	// mPlayer stays null.
    	if (mPlayer == null && mDeviceInfo != null) {
	    	try {
	    		mPlayer = MonitorManager.driver().createPlayer(mDeviceInfo);
	    		mPlayer.setCameraHandler(this);
	    		mPlayer.setSurfaceHolder(holder);
		        // The first playback starts 100 ms later through run().
		        mHandler.postDelayed(this, 100);
	    	} catch (Exception e) {
	    		CommonTool.showToast(e.getMessage());
	    	}
    	}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mPlayer != null) mPlayer.setSurfaceHolder(null);
	}
	
	/**
	 * 查询到录像的回调
	 */
	@Override
	public void onResult(int errcode, Object result) {
		if (result instanceof List) {
			// 处理录像片段的回调
			Calendar cal = Calendar.getInstance();
			// ZONE_OFFSET is the raw zone offset and DST_OFFSET the daylight saving in force.
			// Shifting by both before truncating to a multiple of 86400 seconds gives the start of
			// the local day in seconds.
			int zoneOffset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
			// With an offset of 28800000 ms, adding it before dividing turns UTC seconds into
			// local seconds, and removing the remainder leaves local midnight.
			long dayStamp = (cal.getTimeInMillis() + zoneOffset)/1000;
			dayStamp -= (dayStamp % (24 * 60 * 60));
			for (MonitorRecord item : (List<MonitorRecord>)result) {
				long segStamp = (item.startTime.getTimeInMillis() + zoneOffset)/1000;
				// A segment starting at 09:30 local time and lasting 1800 s gives start 9.5 and
				// width 0.5 in ruler hours; one from 22:00 yesterday gives -2.
				mPanel.addRange((segStamp - dayStamp)/3600f, item.length/3600f);
			}
			return ;
		}
	}

	@Override
	public void onRulerChanged(RulerView panel, int index) {
		CommonTool.log(Log.INFO, "onRulerChanged: " + index);
		// floor maps negative indices to earlier days: index -5 gives -0.21, which floors to -1,
		// so yesterday is searched.
		int day = (int) Math.floor((float)index / 24);
		searchForDate(day);
		
		mHandler.removeCallbacksAndMessages(null);
		// Each change cancels the previous post, so playback starts only 500 ms after the ruler
		// stops moving.
		mHandler.postDelayed(this, 500);
	}

	@Override
	public void run() {
        int hour = mPanel.getSelectedIndex();
		float fraction = mPanel.getSubPosition();

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.AM_PM, Calendar.AM);
		// Calendar is lenient here, so an index of -5 becomes 19:00 yesterday and 30 becomes 06:00
		// tomorrow.
		cal.set(Calendar.HOUR_OF_DAY, hour);
	    if (fraction > 0) {
	    	// A fraction of 0.25 gives 900 seconds, so 15 minutes and 0 seconds.
	    	int seconds = Math.round(3600f * fraction);
	        cal.set(Calendar.MINUTE, seconds / 60);
	        cal.set(Calendar.SECOND, seconds % 60);
	    } else {
	        cal.set(Calendar.MINUTE, 0);
	        cal.set(Calendar.SECOND, 0);
	    }
	    
	    cal.set(Calendar.MILLISECOND, 0);
        String timestamp = mDateFormat.format(cal.getTime());
        CommonTool.showToast(timestamp);

	    if (mPlayer != null) {
	    	// The running playback is stopped first, and the screen is kept on only if the new
	    	// start succeeds.
	    	mPlayer.stopPlayback();
	    	setKeepScreenOn(false);
	    	if (mPlayer.startPlayback(cal, null)) {
	    		// 保持屏幕唤醒
	    		setKeepScreenOn(true);
	    	}
	    }
	}

	/**
	 * 摄像头消息回调
	 */
	@Override
	public void onHandlerMessage(ICameraHandler.Message message) {
		switch (message) {
		case PASSWORD:
			// The field is prefilled with the stored password; the dialog's submit comes back
			// through onDialogSubmit.
			EditText passwordView = new EditText(getActivity());
			passwordView.setText(MonitorManager.driver().getPassword(mDeviceInfo.devid));
			passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			Dialog dlg = dialogBuilder(R.string.hint_verify, passwordView).create();
			dlg.show();
			break;
		case OFFLINE:
			CommonTool.showToast(R.string.err_device_offline);
			// Closes the screen, since an offline device cannot play back.
			dismiss();
			break;
		case LOGOUT:
			break;
		default:
			CommonTool.log(Log.INFO, "onMessage: " + message);
			break;
		}
	}
	
	@Override
	public boolean onDialogSubmit(Object object) {
		if (object instanceof EditText) {
			EditText text = (EditText) object;
			String password = text.getText().toString().trim();
			// An empty or blank entry returns false and stores nothing.
			if (password.length() < 1) return false;
			
			MonitorManager.driver().setPassword(mDeviceInfo.devid, password);
			// Retries playback at the current ruler time with the new password.
			mHandler.post(this);
		}
		
		return true;
	}
	
	/**
	 * 刻度渐变动画监听
	 */
	private class ShowListener implements Animation.AnimationListener {
		/**
		 * True for the slide-in animation, false for the slide-out.
		 */
		private boolean _show = false;
		
		public ShowListener(boolean show) {
			_show = show;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
			// Shown as it slides in, and hidden once it has slid out.
			if (_show) getView().findViewById(R.id.panel).setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (!_show) getView().findViewById(R.id.panel).setVisibility(View.GONE);
		}
	}

}
