/*
 * Holds a controller's time settings: current time, time zone, NTP use and server.
 */
package cn.fensadex.monitor;

import java.util.TimeZone;

public class TimeBean
{
    protected int now;            //控制器时间设置
    protected int timezone;        //控制器时区设置
    protected boolean ntp_use;    //控制器是否使用NTP服务器授时
    protected String ntp_svr;    //NTP服务器
    protected TimeZone zone;
}
