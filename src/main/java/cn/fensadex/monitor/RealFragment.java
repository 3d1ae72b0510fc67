/*
 * Shows one camera channel's live video full screen in landscape, and lets the user pan the camera
 * by dragging on the picture. onCreate picks the camera entry, and the player is created when the
 * video surface first appears. Playback then starts on resume, stops on pause and is released on
 * destroy. Taps on the video slide the bottom button bar in or out. While the control button is
 * selected, a one-finger drag sends one pan-start command and lifting the finger sends pan-stop.
 * Player callbacks and asynchronous pan results decide whether to prompt for a password, close the
 * screen or turn pan control off.
 */
package cn.fensadex.monitor;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import cn.fensadex.common.BaseFragment;
import cn.fensadex.common.CommonTool;
import cn.fensadex.common.Constant;
import cn.fensadex.common.IAsyncResult;

import java.io.File;

/**
 * Serves as the surface callback for the video view, the click and touch handler for its controls,
 * the receiver of player messages and the receiver of pan-command results.
 */
public class RealFragment extends BaseFragment implements SurfaceHolder.Callback, OnClickListener, OnTouchListener,
		ICameraHandler, IAsyncResult {
	/**
	 * Set in onCreate: the device's entry whose channel matches the "channel" argument when the
	 * device has items, otherwise the device itself.
	 */
	private MonitorCamera mDeviceInfo; // 设备信息
	private SurfaceView mVideoView;
	private ICameraPlayer mPlayer; // 播放库接口对象
	private View mBotbar; // 下方按钮栏
	private View mControlImage; // 控制按钮，用于控制视重窗口的启用或关闭
	private ImageView mMovetoImage; // 控制箭头显示
	private boolean mControlSelected = false; // 是否选择了控制按钮
	private boolean mPlaySuccess = false; // 播放成功标记
	private TranslateAnimation mBotbarShow, mBotbarHide; // 下方按钮栏的动画效果
	/**
	 * Gesture state kept across touch events. A gesture starts in ACTION_NONE, becomes ACTION_DRAG
	 * once a pan has started, or ACTION_ZOOM when a second finger lands at least 5 pixels from the
	 * first.
	 */
	static final int ACTION_NONE = 0;
	static final int ACTION_DRAG = 1;
	static final int ACTION_ZOOM = 2;
	/**
	 * Where the finger went down, reset to the touch position when a pan starts.
	 */
	PointF downPoint = new PointF();
	float fingerDistance = 1;
	int actionMode = ACTION_NONE;

	public RealFragment() {
		_toolbarMode = TOOLBARMODE_HIDDEN;
		_orientation = ORIENTATION_LANDSCAPE;
	}

	/**
	 * Stores the device id through MonitorManager and the channel in the arguments bundle, so
	 * onCreate can look up the camera from the arguments alone.
	 */
	public RealFragment(String devid, int channel) {
		_toolbarMode = TOOLBARMODE_HIDDEN;
		_orientation = ORIENTATION_LANDSCAPE;
		MonitorManager.putDeviceArgument(this, devid);
		getArguments().putInt("channel", channel);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Bundle.getInt returns 0 when no channel was stored.
		int channel = getArguments().getInt("channel");
		MonitorDevice mdevice = MonitorManager.getDeviceArgument(this);
		if (mdevice.items != null) {
			for (MonitorCamera device : mdevice.items) {
				if (device.channel == channel) {
					mDeviceInfo = device;
					break;
				}
			}
		} else {
			mDeviceInfo = mdevice;
		}

		// 初始化下方按钮延时显示的动画
		mBotbarShow = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		// Slides the bar up from one own-height below its place to its place; fillAfter keeps it
		// where it ends.
		mBotbarShow.setFillAfter(true);
		mBotbarShow.setDuration(300);
		mBotbarShow.setAnimationListener(new ShowListener(true));

		// 初始化下方按钮延时隐藏的动画
		mBotbarHide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
		// The reverse move, from its place down by one own-height; fillAfter keeps it off screen.
		mBotbarHide.setFillAfter(true);
		mBotbarHide.setDuration(300);
		mBotbarHide.setAnimationListener(new ShowListener(false));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedState) {

		View view = inflater.inflate(R.layout.monitor_real, container, false);

		mVideoView = (SurfaceView) view.findViewById(R.id.video);
		mVideoView.getHolder().addCallback(this);
		// Touches on the video surface go to onTouch, which turns a short tap into onClick with
		// the video's id.
		mVideoView.setOnTouchListener(this);
		mBotbar = view.findViewById(R.id.panel);
		view.findViewById(R.id.play).setOnClickListener(this);
		view.findViewById(R.id.capture).setOnClickListener(this);
		view.findViewById(R.id.record).setOnClickListener(this);
		view.findViewById(R.id.voice).setOnClickListener(this);
		view.findViewById(R.id.sound).setOnClickListener(this);
		view.findViewById(R.id.goback).setOnClickListener(this);
		mControlImage = view.findViewById(R.id.control);
		// Without pan support the control button is hidden and never wired, so mControlSelected
		// stays false and drags do nothing.
		if (mDeviceInfo.supportPTZ)
			mControlImage.setOnClickListener(this);
		else
			mControlImage.setVisibility(View.GONE);
		mMovetoImage = (ImageView) view.findViewById(R.id.moveto);
		view.setBackgroundColor(Color.WHITE);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first start happens in surfaceCreated; this restarts playback when returning to a
		// paused fragment whose player already exists.
		if (mPlayer != null)
			mPlayer.startRealPlay();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mPlayer != null) {
			// A new cover is saved only if the stored one is over ten minutes old and playback has
			// succeeded at least once.
			if (mPlaySuccess // 播放成功
					&& mDeviceInfo.coverTime + MonitorCamera.COVER_REFRESH < System
							.currentTimeMillis()) // 封面时间超过10分钟
				capturePicture(); // 保存播放封面图
			// Stopping comes after the cover capture, which needs a current frame from the player.
			mPlayer.stopRealPlay();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mPlayer != null)
			mPlayer.release();

		setKeepScreenOn(false);
	}

	// 捕获当前播放的屏拷贝
	private void capturePicture() {
		try {
			// A failure while capturing or writing is toasted, and a null bitmap leaves the
			// stored cover unchanged.
			Bitmap bitmap = mPlayer.capturePicture();
			if (bitmap != null) {
				mDeviceInfo.bitmap = bitmap;
				String imgname = mDeviceInfo.getCoverName();
				File imgfile = new File(Constant.BASE_FOLDER, imgname);
				CommonTool.writeImage(imgfile, bitmap); // 保存缩略图
				CommonTool.showToast(R.string.err_capture_success); // 提示抓拍成功
			}
		} catch (Exception e) {
			CommonTool.showToast(e.getMessage());
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Toggle buttons flip their selected state; selected is the new state they take.
		boolean selected = !view.isSelected();

		if (id == R.id.video) { // 视频区单击
			if (mBotbar.getVisibility() == View.GONE)
				mBotbar.startAnimation(mBotbarShow);
			else
				mBotbar.startAnimation(mBotbarHide);

		} else if (id == R.id.capture) { // 抓拍按钮
			capturePicture();

		} else if (id == R.id.record) { // 录像按钮
			view.setSelected(selected);

		} else if (id == R.id.voice) { // 对讲按钮
			view.setSelected(selected);
			if (selected)
				mPlayer.startVoiceTalk();
			else
				mPlayer.stopVoiceTalk();

		} else if (id == R.id.sound) { // 声音按钮
			view.setSelected(selected);
			if (selected)
				mPlayer.openSound();
			else
				mPlayer.closeSound();

		} else if (id == R.id.play) { // 播放按钮
			// While playing, the button shows the pause image and the screen is kept on.
			view.setSelected(selected);
			ImageView playView = (ImageView) view;
			if (selected) {
				playView.setImageResource(R.drawable.play_pause);
				mPlayer.startRealPlay();
				setKeepScreenOn(true);
			} else {
				playView.setImageResource(R.drawable.play_play);
				mPlayer.stopRealPlay();
				setKeepScreenOn(false);
			}

		} else if (id == R.id.control) { // 控制按钮
			view.setSelected(selected);
			mControlSelected = selected;

		} else if (id == R.id.goback) { // 返回按钮
			dismiss();

		}
	}

	// 设置箭头控制模式
	private void setMoveto(int moveto) {
		// Places the arrow image at the screen edge matching the pan direction and shows it;
		// unknown values return without changing the image.
		RelativeLayout.LayoutParams params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		switch (moveto) {
		case MonitorManager.PTZ_UP: // 上
			CommonTool.log(android.util.Log.DEBUG,
					"MonitorManager.PTZ_UP");
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			mMovetoImage.setImageResource(R.drawable.move_up);
			break;
		case MonitorManager.PTZ_DOWN: // 下
			CommonTool.log(android.util.Log.DEBUG,
					"MonitorManager.PTZ_DOWN");
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			// The down arrow sits just above the bar when the bar is shown, so the bar does not
			// cover it.
			if (mBotbar.getVisibility() == View.GONE) // 隐藏状态
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			else
				// 显示状态
				params.addRule(RelativeLayout.ABOVE, R.id.panel);
			mMovetoImage.setImageResource(R.drawable.move_down);
			break;
		case MonitorManager.PTZ_LEFT: // 左
			CommonTool.log(android.util.Log.DEBUG,
					"MonitorManager.PTZ_LEFT");
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			mMovetoImage.setImageResource(R.drawable.move_left);
			break;
		case MonitorManager.PTZ_RIGHT: // 右
			CommonTool.log(android.util.Log.DEBUG,
					"MonitorManager.PTZ_RIGHT");
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mMovetoImage.setImageResource(R.drawable.move_right);
			break;
		default:
			return;
		}
		mMovetoImage.setLayoutParams(params);
		mMovetoImage.setVisibility(View.VISIBLE);

	}

	// 计算移动模式
	private int calculateMove(MotionEvent event) {
		// The returned pan direction is opposite to the finger's horizontal move and opposite to
		// its vertical move. Example: down at (100,100), now at (60,110) gives moveW -40 and moveH
		// 10; |-40| > |10| and moveW < 0, so it returns PTZ_RIGHT.
		int moveto = -1;
		float moveW = event.getX() - downPoint.x;
		float moveH = event.getY() - downPoint.y;
		if (moveW == 0 && moveH == 0)
			return moveto; // 没发动
		// Whichever axis moved further decides the direction. An exact diagonal yields -1, which
		// starts no pan.
		if (Math.abs(moveW) > Math.abs(moveH)) {
			moveto = moveW < 0 ? MonitorManager.PTZ_RIGHT : // 左移
					MonitorManager.PTZ_LEFT; // 右移
		} else if (Math.abs(moveW) == Math.abs(moveH)) {
			// 移动到右下或左上处，暂不处理
		} else {
			moveto = moveH < 0 ? MonitorManager.PTZ_DOWN : // 下移
					MonitorManager.PTZ_UP; // 上移
		}
		return moveto;
	}

	// 检查移动是否有效
	private boolean checkMoves(MotionEvent event, PointF point) {
		// A move counts only beyond 3 pixels on either axis; a shift of (3,2) does not count.
		return Math.abs(event.getX() - point.x) > 3
				|| Math.abs(event.getY() - point.y) > 3;
	}

	// 计算两点间距离
	private float spacing(MotionEvent event) {
		// Distance between the first two pointers, e.g. pointers at (0,0) and (3,4) give 5.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Masking drops the pointer index, so multi-touch down and up events compare equal to
		// their plain constants.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			downPoint.set(event.getX(), event.getY());
			actionMode = ACTION_NONE;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// 双指单点抬起，等于整手抬起
			actionMode = ACTION_NONE;
			break;
		case MotionEvent.ACTION_UP:
			// With no drag or zoom active, a lift within 3 pixels of the down point is a tap; a
			// larger move returns false and is not treated as a click.
			if (actionMode == ACTION_NONE) {
				if (checkMoves(event, downPoint))
					return false;
				v.performClick();
				onClick(v); // 调用自定义的单击统一处理方法
			} else {
				// 隐藏箭头方向窗口
				mMovetoImage.setVisibility(View.GONE);
				// Ends the pan started by the drag; the arrow is hidden and the mode reset whether
				// or not the camera is online.
				if (mDeviceInfo.status == MonitorCamera.Status.ONLINE)
					MonitorManager.driver().ptzStop(mDeviceInfo, null);
				actionMode = ACTION_NONE;
			}
			break;
		default:
			if (!mControlSelected)
				break;
			// A second finger closer than 5 pixels to the first is consumed without entering zoom
			// mode.
			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
				fingerDistance = spacing(event);
				if (fingerDistance < 5)
					return true;
				// 开始双指模式
				actionMode = ACTION_ZOOM;
				break;
			}
			if ((event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_MOVE)
				break;
			// Zoom mode sends no commands; its moves are only consumed.
			if (actionMode == ACTION_ZOOM) {
				// 双指推动
				if (spacing(event) < 5)
					return true;
				break;
			}
			if (actionMode == ACTION_DRAG)
				break;
			if (!checkMoves(event, downPoint))
				break;
			int moveto = calculateMove(event);
			if (moveto < 0)
				break;
			setMoveto(moveto);
			// 转动摄像头
			if (mDeviceInfo.status == MonitorCamera.Status.ONLINE)
				MonitorManager.driver().ptzStart(mDeviceInfo, moveto, this);
			// Only the first qualifying move per gesture sends ptzStart: the mode switches to
			// drag, and later moves break out early. The matching ptzStop is sent on ACTION_UP.
			downPoint.set(event.getX(), event.getY());
			// 开始拖动模式
			actionMode = ACTION_DRAG;
			break;
		}

		return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mPlayer == null) {
			// The player exists before any resume logic can act on it. Its handler is set before
			// playback starts so that the first play result reaches onHandlerMessage.
			mPlayer = MonitorManager.driver().createPlayer(mDeviceInfo);
			mPlayer.setCameraHandler(this);
			mPlayer.setSurfaceHolder(holder);
			if (mPlayer.startRealPlay())
				setKeepScreenOn(true);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Detaches the surface so the player stops drawing to a holder that no longer exists.
		mPlayer.setSurfaceHolder(null);
	}

	@Override
	public void onHandlerMessage(Message msg) {

		switch (msg) {
		case PLAY_SUCCESS: // 播放成功
			CommonTool.log(android.util.Log.INFO, "play success");
			mPlaySuccess = true;
			break;
		case PLAY_FAILURE: // 播放失败
			CommonTool.log(android.util.Log.INFO, "play failed");
			break;
		case OFFLINE: // 设备离线
			CommonTool.showToast(R.string.err_device_offline);
			dismiss();
			break;
		case PASSWORD: // 密码错误
			// A wrong password stops playback and asks again, with the stored password filled in;
			// the entered text comes back through onDialogSubmit as this EditText.
			EditText passwordView = new EditText(getActivity());
			passwordView.setText(MonitorManager.driver().getPassword(
					mDeviceInfo.devid)); // 自动输入原始密码

			mPlayer.stopRealPlay();
			passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); // 设置为密码输入框
			Dialog dialog = dialogBuilder(R.string.hint_verify, passwordView)
					.create();
			dialog.show();
			break;
		case LOGOUT: // 登出
			break;
		default:
			CommonTool.log(android.util.Log.INFO, "onMessage: " + msg);
			break;
		}
	}

	@Override
	public boolean onDialogSubmit(Object object) {
		if (object instanceof EditText) {
			EditText passwordView = (EditText) object;
			String password = passwordView.getText().toString().trim();
			// An empty or all-space password closes the fragment, and the dialog with it, instead
			// of retrying playback.
			if (password.length() < 1) { // 密码为空
				dismiss();
				return true;
			}
			// The new password is stored before playback restarts, so the retry uses it.
			MonitorManager.driver().setPassword(mDeviceInfo.devid, password);
			if (mPlayer.startRealPlay())
				setKeepScreenOn(true);
		}
		return true;
	}

	@Override
	public void onDialogCancel(Object object) {
		dismiss();
	}

	// 控制器命令异步返回
	@Override
	public void onResult(int error, Object result) {
		// Called for ptzStart, which passes this fragment as its callback; ptzStop passes null.
		// Error 0 means success and shows nothing.
		if (error != 0) {
			// ERROR_IMPLEMENT turns control off and hides its button, so no further drags start pan
			// commands.
			if (error == Constant.ERROR_IMPLEMENT) { // 云台不支持
				mControlSelected = false;
				mControlImage.setVisibility(View.GONE);
			}
			// Every nonzero error shows its result text as a toast.
			CommonTool.showToast(result.toString());
		}
	}

	// 动画监听
	private class ShowListener implements AnimationListener {
		private boolean mShow = false;

		public ShowListener(boolean show) {
			mShow = show;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			// Visibility changes when the animation starts, not when it ends, so a quick second
			// tap and setMoveto already see the bar's new state.
			View view = getView().findViewById(R.id.panel);
			view.setVisibility(mShow ? View.VISIBLE : View.GONE);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

	}
}
