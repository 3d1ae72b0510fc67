/*
 * Extends a single camera channel into a whole device. It adds connection details, the model and
 * version, and one settings object each for wifi, FTP, mail, time, alarm and card. An optional
 * items list holds one MonitorCamera per channel. A device can be built from a JSON object and
 * turned back into one. The nested channels are written through their own toJSON.
 */
package cn.fensadex.monitor;

import cn.fensadex.common.Constant;
import cn.fensadex.common.IJsonable;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonitorDevice extends MonitorCamera implements IJsonable {
    protected String userid;
    protected String model;
    protected String version;
    protected String ipaddr;
    protected int port;
    protected boolean supportMirror;
    protected boolean supportUpgrade;

    /**
     * A Boolean object rather than a primitive, so it can stay null until a value is set.
     */
    protected Boolean switchOn = null;

    /**
     * Null means the device has no separate channel list and is treated as its own single channel
     * (see findByChannel).
     */
    protected List<MonitorCamera> items = null;
    protected WifiBean wifiInfo = new WifiBean();
    protected FtpBean ftpInfo = new FtpBean();
    /**
     * Created with the device, so code such as MailFragment can read and write its fields without
     * a null check.
     */
    protected MailBean mailInfo = new MailBean();
    protected TimeBean timeInfo = new TimeBean();
    protected AlarmBean alarmInfo = new AlarmBean();
    protected CardBean cardInfo = new CardBean();

    public MonitorDevice() {
    }

    public MonitorDevice(JSONObject info) {
        super();
        try {
            // Missing keys fall back to defaults: null for strings, 1 for channel and 0 for port.
            // The status stays OFFLINE and the settings objects stay new.
            devid = info.optString("devid", null);
            channel = info.optInt("channel", 1);
            display = info.optString("display", null);
            userid = info.optString("userid", null);
            model = info.optString("model", null);
            version = info.optString("version", null);
            ipaddr = info.optString("ipaddr", null);
            port = info.optInt("port",0);

        } catch (Exception e) {
        }
    }

    public MonitorCamera findByChannel(int channel) {

        // With no channel list, the device itself answers for channel 1 and any other number gives
        // null. With a list, the first entry with a matching channel is returned, or null if none
        // matches.
        if (items == null) {
            return (channel == 1 ? this : null);
        }
        for (MonitorCamera item : items) {
            if (item.channel == channel) {
                return item;
            }
        }
        return null;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("devid", devid);
            obj.put("channel", channel);
            if (display != null) { obj.put("display", display); }
            if (userid != null) { obj.put("userid", userid); }
            if (model != null) { obj.put("model", model); }
            if (version != null) { obj.put("version", version); }
            if (ipaddr != null) { obj.put("ipaddr", ipaddr); }
            // Unlike MonitorCamera.toJSON, optional values are left out rather than written as
            // defaults. A port of 0 is omitted, and a missing cover file omits "cover" instead of
            // writing JSON null.
            if (port != 0) { obj.put("port", port); }
            obj.put("online", status == Status.ONLINE || status == Status.LIVING);
            String covername = getCoverName();
            File coverfile = new File(Constant.BASE_FOLDER, covername);
            if (coverfile.isFile()) { obj.put("cover", covername); }
            if (items != null) {
                JSONArray array = new JSONArray();
                for (MonitorCamera item : items) {
                    // Each channel is written through its own toJSON. A channel whose toJSON
                    // failed adds a null entry to the array.
                    array.put(item.toJSON());
                }
                obj.put("items", array);
            }
        } catch (Exception ignored) {
            obj = null;
        }
        return obj;
    }
}
