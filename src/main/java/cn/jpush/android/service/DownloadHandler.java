/*
 * Message handler on a given Looper that reads a FileDownloader's public fields and passes them
 * on.
 */
package cn.jpush.android.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// Hands the downloader's progress to the callback every 2 s until it ends.
final class DownloadHandler extends Handler {

	private final FileDownloader downloader;
	private final DownloadCallback callback;

	DownloadHandler(FileDownloader downloader, Looper looper,
			DownloadCallback callback) {
		super(looper);
		this.downloader = downloader;
		this.callback = callback;
	}

	@Override
	public void handleMessage(Message msg) {
		// Only what 0 is handled, and once cancelled is set the message is not sent again, so the
		// chain stops itself.
		if (msg.what == 0 && !downloader.cancelled) {
			callback.onProgress(downloader.progress, downloader.totalLength);
			// The handler posts this message again itself, so one what-0 message keeps the chain
			// going.
			sendEmptyMessageDelayed(0, 2000);
		}
	}
}
