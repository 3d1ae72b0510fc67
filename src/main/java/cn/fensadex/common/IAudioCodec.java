/*
 * Declares a recorder. A caller picks the output file and a time limit, calls startRecord and
 * stopRecord, then reads getSeconds, lastError and getAudioType for the take, and may receive
 * volume levels through a VolumeListener while recording.
 */
package cn.fensadex.common;

/**
 * Records audio into a file under Constant.BASE_FOLDER. getOutput gives that file's relative path
 * once a take has stopped.
 */
public interface IAudioCodec
{
    public interface VolumeListener
    {
        /**
         * volume runs from 0 to 999.
         */
        public void onVolume(int volume);
    }

    public void reset();
    public void setOutput(String fileName);
    public String getOutput();
    public float getSeconds();
    public void setMaxSeconds(int seconds);
    public boolean startRecord();
    public void stopRecord();
    public boolean isRecording();
    public String lastError();
    public String getAudioType();
    public void setVolumeListener(VolumeListener listener);
}
