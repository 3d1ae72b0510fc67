/*
 * Holds a device's FTP settings; defaults are port 21, folder "/" and interval 2.
 */
package cn.fensadex.monitor;

public class FtpBean {
    protected String server;
    protected int port = 21;
    protected String userid;
    protected String passwd;
    protected String folder = "/";
    protected int interval = 2;
    protected boolean passive;
}
