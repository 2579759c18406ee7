/*
 * Receives periodic progress, then either a saved path or a result code.
 */
package cn.jpush.android.service;

public interface DownloadCallback {

	void onProgress(long progress, long totalLength);

	void onDownloaded(String path, boolean alreadyThere);

	void onResult(int code);
}
