package cn.fensadex.common;

import android.annotation.SuppressLint;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.util.UUID;

/**
 * Audio Codec/Recorder for Android Platform.<br>
 * support aac and amr(ios or other device not back compatible)<br>
 */
public class AndroidCodec implements Runnable, IAudioCodec, MediaRecorder.OnErrorListener
{
	/**
	 * Whether AAC is used when the device supports it.
	 */
	public static boolean enableAAC = true;

	private String _output;
	private String _lastError;
	private String _audioType;
	private long _startTime = 0;
	private long _stopTime = 0;
	private boolean _isRecording;
	private MediaRecorder _mediaRecorder = new MediaRecorder();
	private Handler _handler = null;
	private VolumeListener _volumeListener;

	public AndroidCodec()
	{
		configure();
	}

	/**
	 * Reset status of recorder and env
	 */
	@Override
	public void reset()
	{
		if (_mediaRecorder == null)
			_mediaRecorder = new MediaRecorder();
		else
			_mediaRecorder.reset();
		configure();
	}

	private void configure()
	{
		try {
			_mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			_mediaRecorder.setOnErrorListener(this);
			_lastError = null;
		}
		catch (Exception e) {
			_lastError = e.getMessage();
			// With no recorder, every public method returns early until reset creates a new one.
			_mediaRecorder = null;
			CommonTool.showToast(R.string.err_open_audio);
		}
	}

	@SuppressLint("InlinedApi")
	@Override
	public void setOutput(String fileName)
	{
		if(_mediaRecorder == null)
			return;
		String ext;
		if(fileName==null || fileName.length()<1) {// generate a file name
			if(enableAAC && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				ext = ".aac";
			else
				ext = ".amr";
			fileName = UUID.randomUUID().toString()+ext;
		}
		else {// check input file name
			int pos = fileName.lastIndexOf('.');
			// A name that is only an extension gets a random base, e.g. ".m4a" becomes
			// "<uuid>.m4a".
			if(pos == 0) {// name + random id
				ext = fileName;
				fileName = UUID.randomUUID().toString()+ext;
			}
			else if(pos > 0){// with extension
				ext = fileName.substring(pos);
			}
			else {// without extension, as auto
				if(enableAAC && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)// aac
					ext = ".aac";
				else
					ext = ".amr";
			}
		}
		// Kept relative to Constant.BASE_FOLDER; getOutput hands back this relative path.
		_output = Constant.APP_DIR_PICTURES+fileName;
		File f = new File(Constant.BASE_FOLDER, _output);
		if(f.isFile()) {
			f.delete();
		}
		// Returns the recorder to its initial state and sets the mic source again, because
		// MediaRecorder needs the audio source set before the output format, and the format before
		// the encoder. A mic that cannot be opened leaves no recorder to set up.
		reset();
		if(_mediaRecorder == null)
			return;
		_audioType = "amr";
		if(ext.equals(".aac") || ext.equals(".m4a")) {// support by android 16
			_audioType = "aac";
			_mediaRecorder.setOutputFormat( MediaRecorder.OutputFormat.MPEG_4);
			_mediaRecorder.setAudioEncoder( MediaRecorder.AudioEncoder.AAC);
		}
		else if(ext.equals(".3gp")) {
			_mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			_mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			_mediaRecorder.setAudioSamplingRate(8000);
		}
		else {// .amr or any other extension
			_mediaRecorder.setOutputFormat( MediaRecorder.OutputFormat.DEFAULT);
			_mediaRecorder.setAudioEncoder( MediaRecorder.AudioEncoder.AMR_NB);
			_mediaRecorder.setAudioSamplingRate(8000);
		}
		_mediaRecorder.setOutputFile(f.getAbsolutePath());
		_mediaRecorder.setAudioChannels(1);
	}
	
	@Override
	public String getOutput()
	{
		// A path is reported only after a stop with no recorded error.
		return (_lastError==null&&_stopTime!=0)?_output:null;
	}

	@Override
	public float getSeconds()
	{
		if (_startTime != 0 && _stopTime!=0)
			return (_stopTime - _startTime) / 1000F;
		return 0;
	}
	
	/**
	 * Set recording max time in seconds
	 */
	@Override
	public void setMaxSeconds(int seconds)
	{
		if(_mediaRecorder != null)
			_mediaRecorder.setMaxDuration(seconds*1000);
	}
	
	@Override
	public boolean startRecord()
	{
		if(_mediaRecorder == null)
			return false;
		if(_output==null) {
			setOutput(null);
		}
		CommonTool.log(Log.INFO, "AndroidCodec.startRecord: "+_output);
		try {
			_mediaRecorder.prepare();
			_mediaRecorder.start();
			// Clearing the stop time makes getOutput and getSeconds report nothing until this take
			// is stopped.
			_stopTime = 0;
			_startTime = System.currentTimeMillis();
			if(_volumeListener!=null) {
				_handler = new Handler();
				// Volume is polled every 500 ms on the Looper of the thread that called
				// startRecord.
				_handler.postDelayed(this, 500L);
			}
			_isRecording = true;
		}
		catch (Exception e) {
			e.printStackTrace();
			_lastError = e.getMessage();
			CommonTool.showToast(_lastError);
			_isRecording = false;
		}
		return _isRecording;
	}

	@Override
	public void stopRecord() 
	{
		if(_isRecording)
		{
			_isRecording = false;
			CommonTool.log(Log.INFO, "AndroidCodec.stopRecord");
			_stopTime = System.currentTimeMillis();
			if(_handler != null)
			{
				_handler.removeCallbacks(this);
				_handler = null;
			}
			try {
				_mediaRecorder.stop();
			}catch (Exception e) {
				_lastError = e.getMessage();
			}finally{
				_mediaRecorder.release();
			}
			// A released recorder cannot be reused, so a new one is created and given its mic
			// source. configure clears the last error, so a failed stop's error is put back.
			String stopError = _lastError;
			_mediaRecorder = new MediaRecorder();
			configure();
			if(stopError != null)
				_lastError = stopError;
		}
	}

	@Override
	public boolean isRecording()
	{
		return _isRecording;
	}

	@Override
	public String lastError()
	{
		return _lastError;
	}
	
	@Override
	public String getAudioType()
	{
		// The type of the file setOutput set up, or before that of the name it would make.
		if(_audioType != null)
			return _audioType;
		return (enableAAC && Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)?"aac":"amr";
	}

	@Override
	public void setVolumeListener(VolumeListener listener)
	{
		_volumeListener = listener;
	}
	
	@Override
	public void onError(MediaRecorder mr, int what, int extra)
	{
		// The recorder is reset rather than stopped; the error text makes getOutput return null.
		_isRecording = false;
		if(_handler != null)
		{
			_handler.removeCallbacks(this);
			_handler = null;
		}
		if(_mediaRecorder != null) {
			try {
				_stopTime = System.currentTimeMillis();
				CommonTool.log(Log.INFO, "AndroidRecord.stopRecord");
				_mediaRecorder.reset();
				_lastError = "onError: "+what;
			}catch(Exception e) {
				e.printStackTrace();
				_lastError = e.getMessage();
			}
		}
	}
	
	@Override
	public void run()
	{
		if(_volumeListener != null) {
			// The amplitude, 0 to 32767, is scaled to 0 to 999, e.g. 16384 gives 500.
			_volumeListener.onVolume(_mediaRecorder.getMaxAmplitude()*1000/32768);
			_handler.postDelayed(this, 500L);
		}
	}

}
