/*
 * Callbacks that report a device's status change or deletion by device id.
 */
package cn.fensadex.monitor;

public interface ICameraListener {
    void onStatusChanged(String devid);
    void onDeviceDeleted(String devid);
}
