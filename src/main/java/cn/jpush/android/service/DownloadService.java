/*
 * Each start intent carries a serialized DownloadTask. A task whose id is already in the shared
 * downloadingTasks list is dropped. Any other task is added to the list and handed to a
 * FileDownloader along with the shared savedSizes bundle. It is removed again on either final
 * callback. Every callback becomes one broadcast tagged with the task id.
 */
package cn.jpush.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.data.DownloadTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Runs each started task through FileDownloader on the worker thread and
// reports to the app's own package as ACTION_STATUS broadcasts.
public class DownloadService extends IntentService {

	public static final String ACTION_STATUS = DownloadService.class.getName() + ".STATUS";
	public static final String EXTRA_TASK = "task";

	/**
	 * Static, so it outlives service instances; copy-on-write lets threads iterate it while others
	 * add or remove.
	 */
	public static List<DownloadTask> downloadingTasks = new CopyOnWriteArrayList<DownloadTask>();
	// saved content lengths by url, so that a later start of the same url resumes
	static final Bundle savedSizes = new Bundle();

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The task and its id must be non-null: the lines below dereference both.
		final DownloadTask task = (DownloadTask) intent.getSerializableExtra(EXTRA_TASK);
		for (DownloadTask downloading : downloadingTasks) {
			// A duplicate id returns silently with no broadcast, which aStartedIdIsNotStartedAgain
			// relies on.
			if (downloading.id.equals(task.id)) {
				return;
			}
		}
		downloadingTasks.add(task);
		new FileDownloader(this, task, savedSizes, new DownloadCallback() {

			public void onProgress(long progress, long totalLength) {
				report(task, new Intent().putExtra("progress", progress)
						.putExtra("total", totalLength));
			}

			public void onDownloaded(String path, boolean alreadyThere) {
				downloadingTasks.remove(task);
				report(task, new Intent().putExtra("path", path)
						.putExtra("alreadyThere", alreadyThere));
			}

			// Only this callback and onDownloaded remove the task, so after either one the same id
			// can be started again.
			public void onResult(int code) {
				downloadingTasks.remove(task);
				report(task, new Intent().putExtra("code", code));
			}
		}, task.id.hashCode());
	}

	/**
	 * setPackage keeps delivery inside this app, and the id extra lets one receiver tell tasks
	 * apart.
	 */
	private void report(DownloadTask task, Intent intent) {
		sendBroadcast(intent.setAction(ACTION_STATUS).setPackage(getPackageName())
				.putExtra("id", task.id));
	}
}
