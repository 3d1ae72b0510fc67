/*
 * One Wi-Fi network: channel, signal, name, security code and password. It maps the code to a
 * label and orders networks by ascending signal.
 */
package cn.fensadex.monitor;

public class WifiBean implements Comparable<WifiBean>
{
	protected int channel;
	protected int signal;
	protected String ssid;
	protected int security;
	protected String passwd;
	
	public String securityStr()
	{
		return security == 0 ? "NONE" :
			security == 1 ? "WEP" :
				security == 2 ? "WPA(AES)" :
					security == 3 ? "WPA(TKIP)" :
						security == 4 ? "WPA2(AES)" :
							security == 5 ? "WPA2(TKIP)" : "UNKNOWN";
	}

	@Override
	public int compareTo(WifiBean another)
	{
		return this.signal - another.signal;
	}
}
