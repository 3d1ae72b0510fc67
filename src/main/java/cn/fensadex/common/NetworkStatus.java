package cn.fensadex.common;

/**
 * Define network status
 * <p>Platform enumerate defined network status as below.</p>
 * <ul>
 * <li>{@code NetworkStatus.OFFLINE}</li>
 * <li>{@code NetworkStatus.WIFI}</li>
 * <li>{@code NetworkStatus.MOBILE}</li>
 * </ul>
 */
public enum NetworkStatus 
{
    /**
     * BaseActivity reports Ethernet connections as WIFI.
     */
    OFFLINE, WIFI, MOBILE
}
