/*
 * Extracts a file extension from a url's last path segment.
 */
package cn.jpush.android.util;

import android.net.Uri;

public final class UrlUtils {

	// ".apk" for "http://host/a/b.apk?x=1#y"; "" without an extension
	public static String getExtension(String url) {
		String name = Uri.parse(url).getLastPathSegment();
		// A url with no path segments gives null, and so an empty result.
		int dot = name == null ? -1 : name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot);
	}
}
