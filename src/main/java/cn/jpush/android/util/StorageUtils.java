/*
 * Builds paths under the app's internal files directory: download, plain, and tasks/<id>. Nothing
 * is created here; callers must call mkdirs, as the test does for a task folder.
 */
package cn.jpush.android.util;

import android.content.Context;

import java.io.File;

public final class StorageUtils {

	public static String getFileDir(Context context) {
		return new File(context.getFilesDir(), "download").getPath();
	}

	public static String getPlainFileDir(Context context) {
		return new File(context.getFilesDir(), "plain").getPath();
	}

	public static String getTaskDir(Context context, String id) {
		return new File(new File(context.getFilesDir(), "tasks"), id).getPath();
	}
}
