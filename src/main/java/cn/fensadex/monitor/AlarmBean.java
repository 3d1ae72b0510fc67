/*
 * Carries a device's alarm settings as bare int fields, read and written directly by code in the
 * same package or by subclasses.
 */
package cn.fensadex.monitor;

/**
 * Alarm settings. The armed, level and linkage fields hold 0 or 1; motion_sensitivity runs from 1
 * to 10, and alarmpresetsit is a preset from 1 to 16, or 0 for none.
 */
public class AlarmBean
{
	protected int motion_armed;
	protected int motion_sensitivity;
	protected int input_armed;
	protected int ioin_level;
	protected int alarmpresetsit;
	protected int iolinkage;
	protected int ioout_level;
}
