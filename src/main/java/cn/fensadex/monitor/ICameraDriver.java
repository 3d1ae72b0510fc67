/*
 * Declares the contract for a camera back end. getFeatures returns a bit mask of supported
 * abilities, and the other methods manage devices, login, players, pan-tilt, presets, recordings
 * and per-device settings. Most operations take an IAsyncResult to report through, and the
 * fragments here pass null when they need no answer.
 */
package cn.fensadex.monitor;

import cn.fensadex.common.IAsyncResult;

import java.net.URL;
import java.util.Calendar;
import java.util.List;

public interface ICameraDriver {

    /**
     * CAN_* flags use bits 16 to 21 and CONFIG_* flags use bits 0 to 7, so both fit in one
     * getFeatures value without overlap. Test a flag with (features & flag) != 0.
     */
    final static int CAN_SCAN_DEVICE = 0x00010000;
    final static int CAN_SCAN_WIFI = 0x00020000;
    final static int CAN_REBOOT_DEVICE = 0x00040000;
    final static int CAN_STATUS_LED = 0x00080000;
    final static int CAN_CHANGE_NAME = 0x00100000;
    final static int CAN_CONNECT_DEVICE = 0x00200000;

    final static int CONFIG_WIFI = 0x00000001;
    final static int CONFIG_TIME = 0x00000002;
    final static int CONFIG_CARD = 0x00000004;
    final static int CONFIG_WARN = 0x00000008;
    final static int CONFIG_MAIL = 0x00000010;
    final static int CONFIG_FTP = 0x00000020;
    final static int CONFIG_USER = 0x00000040;
    final static int CONFIG_CRYPT = 0x00000080;

    /**
     * Mirror values are plain codes 0, 1 and 2, not flags. MIRROR_HORIZ is 0, so masking can't
     * detect it and == must be used.
     */
    final static int MIRROR_HORIZ = 0x00000000;
    final static int MIRROR_VERTI = 0x00000001;
    final static int MIRROR_CENTER = 0x00000002;

	/**
	 * Each set bit adds one row to the settings list built in EditFragment.onCreate.
	 */
	int getFeatures();	

    void allDevice(IAsyncResult callback);
    MonitorDevice findDevice(String devid);

	void startSearchDevice(IAsyncResult callback);
	void stopSearchDevice(IAsyncResult callback);
	void scanDeviceWifi(String devid, IAsyncResult callback);
	void addDevice(MonitorDevice dev, IAsyncResult callback);
	void removeDevice(String devid, IAsyncResult callback);
	void renameDevice(String devid, String newName, IAsyncResult callback);
	void rebootDevice(String devid, IAsyncResult callback);
	void upgradeDevice(String devid, IAsyncResult callback);
	void connectDevice(String devid, IAsyncResult callback);
	void stopDevice(String devid, IAsyncResult callback);
	
	void getSwitchStatus(String devid, IAsyncResult callback);
    void setSwitchStatus(String devid, boolean on, IAsyncResult callback);
	
	void login(String user, IAsyncResult callback);
	void login(String user, String pass, boolean autoLogin, IAsyncResult callback);
	void logout(IAsyncResult callback);
	boolean isLogin();
	
	void getDevices(List<MonitorCamera> devices);
	long getDeviceCount();
	ICameraPlayer createPlayer(MonitorCamera dev);
	ICameraPlayer createPlayer(URL url);
	
	void setPassword(String devid, String passwd);
	String getPassword(String devid);

    void ptzMirror(MonitorCamera dev, int command, IAsyncResult callback);
	void ptzStart(MonitorCamera dev, int direction, IAsyncResult callback);
	void ptzStop(MonitorCamera dev, IAsyncResult callback);
    void presetAdd(MonitorCamera dev, IAsyncResult callback);
    void presetMove(MonitorCamera dev, int idx, IAsyncResult callback);
    void presetClear(MonitorCamera dev, int idx, IAsyncResult callback);
    void searchRecords(MonitorCamera dev, Calendar from, Calendar to, IAsyncResult callback);
	void captureDevice(String devid, int channel, IAsyncResult callback);

    /**
     * EditFragment calls this with a null callback just before reading the device's settings
     * beans.
     */
    void queryParams(String devid, IAsyncResult callback);
    MonitorDevice filterDevice(String content);
	void setMailParams(String devid, MailBean mail, IAsyncResult callback);
	void setWifiParams(String devid, WifiBean wifi, IAsyncResult callback);
	/**
	 * FtpFragment passes the bean it edited in place, with a null callback.
	 */
	void setFtpParams(String devid, FtpBean ftp, IAsyncResult callback);
	void setTimeParams(String devid, TimeBean time, IAsyncResult callback);
	void setAlarmParams(String devid, AlarmBean alarm, IAsyncResult callback);
	void setUserParams(String devid, UserBean user, IAsyncResult callback);
}
