/*
 * Records an audio take into a file through an audio codec and reports the outcome to an async
 * listener. execute stores the listener and shows RecorderDialog. Pressing its record button
 * creates the codec lazily and starts recording, and releasing it stops. The play button replays
 * the file, and dismissing the dialog calls setResult, which deletes a rejected file before
 * reporting. The listener and codec fields are kept on the outer object and shared by the dialog,
 * so a later execute reuses the same codec.
 */
package cn.fensadex.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;

/**
 * Audio Recorder to an aac/amr file through an audio codec<br>
 */
public class AudioRecorder implements IPluggable
{

	private IAsyncResult _asyncListener;
	private IAudioCodec _audioCodec;

	/**
	 * Registers the pluggable "recordAudio": execute shows the hold-to-record dialog.
	 */
	public static void install()
	{
		PluginManager.shared().addPlugin("recordAudio", new AudioRecorder());
	}

	/**
	 * Shows the record dialog on response's activity, recording into params[1] when given; the
	 * take's result goes to response.
	 */
	@Override
	public void execute(String[] params, IAsyncResult response)
	{
		setResultListener(response);
		new RecorderDialog(response.getActivity(), params.length > 1 ? params[1] : null).show();
	}

	/**
	 * Set the Listener to handle result and show data
	 */
	public void setResultListener(IAsyncResult listener)
	{
		_asyncListener = listener;
	}

	private void setupCodec()
	{
		if(_audioCodec==null) {
			_audioCodec = new AndroidCodec();
		}
	}
	
	public void startRecord(String fileName)
	{
		// A press that comes while the codec is still recording is ignored, so the running take
		// keeps its file.
		if(_audioCodec == null) {
			setupCodec();
		}else {
			if(_audioCodec.isRecording())
				return;
		}
		// A null or empty name makes the codec generate a random file name whose extension depends
		// on AAC support.
		_audioCodec.setOutput(fileName);
		_audioCodec.startRecord();
	}
	
	public void stopRecord()
	{
		if(_audioCodec != null)
			_audioCodec.stopRecord();
	}
	
	public String getResult()
	{
		return _audioCodec==null?null:_audioCodec.getOutput();
	}
	
	public float getSeconds()
	{
		return _audioCodec==null?0:_audioCodec.getSeconds();
	}
	
	public void setResult(boolean isOK)
	{
		CommonTool.log(Log.INFO, "setResult: "+isOK);
		String result = getResult();
		// getResult is null unless the codec stopped without an error, so a failed take has no
		// file to delete and is reported as (0, false).
		if(!isOK && result != null) {
			File f = new File(Constant.BASE_FOLDER, result);
			if(f.isFile()) {
				f.delete();
			}
		}
		if(_asyncListener != null) {
			// No file gives (0, false), an accepted take gives (0, path), and a cancelled one
			// gives (ERROR_FAILURE, "canceled").
			if(result == null) {
				_asyncListener.onResult(0, false);
			}
			else if (isOK)
			{
				_asyncListener.onResult(0, result);
			}
			else {
				_asyncListener.onResult(Constant.ERROR_FAILURE, "canceled");
			}
		}
	}

	private class RecorderDialog extends Dialog
		implements View.OnClickListener, DialogInterface.OnDismissListener,
			MediaPlayer.OnCompletionListener, IAudioCodec.VolumeListener
	{
		protected MediaPlayer mediaPlayer;

		private boolean _isPlaying = false;
		private boolean _saveResult = false;
		private String _fileName = null;
		private ImageView _imageWave = null;
		private ImageView _imagePlay = null;
		private View _recordBtn = null;
		private Button _okBtn = null;

		public RecorderDialog(Context context, int theme)
		{
			super(context, theme);
		}

		public RecorderDialog(Context context, String fileName)
		{
			super(context);
			_fileName = fileName;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_record);
			_imageWave = (ImageView) findViewById(R.id.volume);
			_recordBtn = findViewById(R.id.record);
			_recordBtn.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean rt = true;
					switch (event.getActionMasked()) {
						// The volume listener is set before startRecord because AndroidCodec only
						// schedules its 500 ms amplitude polling when a listener is present at
						// start.
						case MotionEvent.ACTION_DOWN:
							((Button)_recordBtn).setTextColor(Color.WHITE);
							_recordBtn.setBackgroundColor(Color.RED);
							setupCodec();
							_audioCodec.setVolumeListener(RecorderDialog.this);
							startRecord(_fileName);
							break;
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP:
							stopRecord();
							_audioCodec.setVolumeListener(null);
							_imageWave.setImageResource(R.drawable.wave_0);
							// Hiding the record button after release allows one take per dialog;
							// play and OK then become available.
							_imagePlay.setVisibility(View.VISIBLE);
							_okBtn.setVisibility(View.VISIBLE);
							_recordBtn.setVisibility(View.INVISIBLE);
							break;
						default:
							// Other touch actions, such as moves, are passed to performClick, and
							// its return value becomes the touch result.
							rt = v.performClick();
					}
					return rt;
				}
			});
			_imagePlay = (ImageView) findViewById(R.id.play);
			_imagePlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (_isPlaying) {
						((ImageView)v).setImageResource(R.drawable.ic_media_play);
						stopPlay();
					} else {
						((ImageView)v).setImageResource(R.drawable.ic_media_stop);
						startPlay();
					}
				}
			});
			setCancelable(true);
			setCanceledOnTouchOutside(true);
			setOnDismissListener(this);
			_okBtn = (Button) findViewById(R.id.ok);
			_okBtn.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// A take is kept only if OK is pressed and it lasted more than one second. For
			// example, a 0.8 s take leaves _saveResult false, so dismissing deletes the file and
			// reports "canceled".
			if(v.getId() == R.id.ok && _audioCodec.getSeconds()>1)
				_saveResult = true;
			dismiss();
		}

		private void stopPlay() {
			_isPlaying = false;
			if (mediaPlayer != null) {
				try {
					// Resetting returns the player to idle, so startPlay can give it a new data
					// source without creating another player.
					mediaPlayer.setOnCompletionListener(null);
					mediaPlayer.reset();
				} catch (Exception e) {
				}
			}
		}

		private void startPlay() {
			File f = null;
			String result = _audioCodec.getOutput();
			if (result != null)
				f = new File(Constant.BASE_FOLDER, result);
			if (f != null && f.isFile()) {
				try {
					_isPlaying = true;
					// setDataSource needs an idle player, so an existing one is reset first.
					if (mediaPlayer != null)
						mediaPlayer.reset();
					else
						mediaPlayer = new MediaPlayer();
					mediaPlayer.setOnCompletionListener(this);
					mediaPlayer.setDataSource(f.getAbsolutePath());
					mediaPlayer.setLooping(false);
					mediaPlayer.prepare();
					mediaPlayer.start();
				} catch (Exception e) {
					e.printStackTrace();
					CommonTool.showToast(R.string.error_play_file);
				}
			} else {
				CommonTool.showToast(R.string.error_play_notfound);
			}
		}

		@Override
		public void onDismiss(DialogInterface dialog)
		{
			// The result is reported first, so the caller learns the outcome whatever happens to
			// the player afterwards.
			AudioRecorder.this.setResult(_saveResult);
			if (_isPlaying) {
				stopPlay();
			}
			// The dialog is not shown again, so its player is let go with it.
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			// Posting to the view queues the icon change on the view's thread instead of changing
			// the view directly from the player callback.
			_imagePlay.post(new Runnable() {
				@Override
				public void run() {
					_imagePlay.setImageResource(R.drawable.ic_media_play);
				}
			});
			stopPlay();
		}

		@Override
		public void onVolume(int volume) {
			int res;
			// The volume is the codec's amplitude scaled as amplitude*1000/32768, roughly 0 to
			// 1000. An amplitude of 16384 gives 500, which is above 400 but not above 600, so it
			// shows wave_4.
			if (volume > 600) {
				res = R.drawable.wave_5;
			} else if (volume > 400) {
				res = R.drawable.wave_4;
			} else if (volume > 100) {
				res = R.drawable.wave_3;
			} else if (volume > 50) {
				res = R.drawable.wave_2;
			} else {
				res = R.drawable.wave_1;
			}
			final int waveRes = res;
			// The drawable change is posted to the view, so it runs on the view's thread even
			// though onVolume is called from the codec's handler.
			_imageWave.post(new Runnable() {
				@Override
				public void run() {
					_imageWave.setImageResource(waveRes);
				}
			});
		}
	}
}
