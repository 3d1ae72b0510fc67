/*
 * Models one camera channel: its device id, channel number, display name, connection status,
 * feature flags and a cached cover picture. The cover lives in a JPEG file whose relative path
 * comes from getCoverName. loadCover decodes that file into bitmap and records its modification
 * time. toJSON reports the same path, or JSON null when the file is absent.
 */
package cn.fensadex.monitor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.fensadex.common.CommonTool;
import cn.fensadex.common.Constant;
import cn.fensadex.common.IJsonable;

import java.io.File;

import org.json.JSONObject;

public class MonitorCamera implements IJsonable {

    /**
     * OFFLINE and CONNECT count as offline in toJSON; ONLINE and LIVING count as online.
     */
    public enum Status {
        OFFLINE,
        CONNECT,
        ONLINE,
        LIVING,
    }

    /**
     * 10 × 60000 is 600,000, which is ten minutes when counted in milliseconds, the same unit as
     * coverTime.
     */
    public static final int COVER_REFRESH = 10 * 60000;

    protected String devid;
    protected int channel = 1;
    protected String display;
    protected long coverTime = 0L;
    protected Bitmap bitmap;
    protected long lastTryTime = 0L;
    protected boolean supportZoom = true;
    protected boolean supportPTZ = true;
    protected boolean supportCapture = false;

    protected MonitorCamera.Status status = Status.OFFLINE;

    /**
     * The pictures directory prefix is joined to the name with no separator added. For example,
     * devid "A1" on channel 2 gives the prefix followed by "A1-2.jpg". The path is relative to
     * Constant.BASE_FOLDER.
     */
    public String getCoverName() {
        StringBuilder sb = new StringBuilder(0x40);
        sb.append(Constant.APP_DIR_PICTURES);
        sb.append(devid).append('-').append(this.channel);
        return sb.append(".jpg").toString();
    }

    public boolean loadCover() {

        boolean res = false;
        // Without a devid there is no file name to look up, so the method returns false and leaves
        // bitmap untouched.
        if (devid != null) {
            String covername = getCoverName();
            File coverfile = new File(Constant.BASE_FOLDER, covername);
            if (coverfile.isFile()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Source and target density are set to the same dpi, so the decoded bitmap keeps
                // the file's pixel size.
                options.inDensity = CommonTool.densityDpi;
                options.inTargetDensity = CommonTool.densityDpi;
                options.inScaled = true;
                try {
                    // coverTime takes the file's modification time before decoding. res becomes
                    // true once the decode call returns without throwing.
                    coverTime = coverfile.lastModified();
                    bitmap = BitmapFactory.decodeFile(coverfile.getAbsolutePath(), options);
                    res = true;
                } catch (Exception ignored) {
                }
            }
        }
        return res;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("devid", devid);
            obj.put("channel", channel);
            if (display != null) { obj.put("display", display); }
            obj.put("online", status == Status.ONLINE || status == Status.LIVING);
            String covername = getCoverName();
            File coverfile = new File(Constant.BASE_FOLDER, covername);
            if (coverfile.isFile()) {
                obj.put("cover", covername);
            } else {
                obj.put("cover", JSONObject.NULL);
            }
        } catch (Exception ignored) {
            // Any exception while building the object makes the method return null rather than a
            // partly filled object.
            obj = null;
        }
        return obj;
    }

}
