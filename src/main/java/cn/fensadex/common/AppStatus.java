package cn.fensadex.common;

/**
 * Status for Application<br>
 */
public enum AppStatus {
	/**
	 * 恢复
	 */
	RESUMED,
	/**
	 * 暂停
	 */
	PAUSED,
	/**
	 * 销毁
	 */
	DESTROY
}
