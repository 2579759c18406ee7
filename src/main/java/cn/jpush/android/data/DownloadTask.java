/*
 * Serializable description of one download: an id, a source url, an expected MD5 and a type taken
 * from three constants, which the three isType methods compare against. Being Serializable lets it
 * travel as an intent extra.
 */
package cn.jpush.android.data;

import java.io.Serializable;

public class DownloadTask implements Serializable {

	public static final int TYPE_WITH_SUFFIX = 0;
	public static final int TYPE_WITHOUT_SUFFIX = 1;
	public static final int TYPE_WITH_FOLDER = 2;

	/**
	 * Public and mutable; DownloadService matches tasks by this id rather than by object identity.
	 */
	public String id;
	// -1: not yet set; 0: given up
	public int retryCount = -1;
	private final String url;
	private final String md5;
	private final int type;

	public DownloadTask(String id, String url, String md5, int type) {
		this.id = id;
		this.url = url;
		this.md5 = md5;
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public String getMd5() {
		return md5;
	}

	public boolean isTypeWithSuffix() {
		return type == TYPE_WITH_SUFFIX;
	}

	public boolean isTypeWithoutSuffix() {
		return type == TYPE_WITHOUT_SUFFIX;
	}

	public boolean isTypeWithFolder() {
		return type == TYPE_WITH_FOLDER;
	}
}
