package cn.fensadex.monitor;

import java.util.Calendar;

/**
 * Holds one recorded file's name, length, start time and full URL.
 */
public class MonitorRecord {
    public String fileName;
    public int length;
    public Calendar startTime;
    public String fullURL;
}
