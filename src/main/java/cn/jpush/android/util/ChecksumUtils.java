/*
 * Reports whether a file's MD5 equals an expected hex string.
 */
package cn.jpush.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ChecksumUtils {

	public static boolean verify(String md5, File file) throws IOException {
		MessageDigest digest;
		try {
			// A missing MD5 provider is rethrown as IOException, so callers handle one exception
			// type.
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		InputStream is = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = is.read(buffer)) != -1) {
				digest.update(buffer, 0, count);
			}
		} finally {
			// Closed in finally, so a read failure still releases the stream.
			is.close();
		}
		// Signum 1 reads the digest as unsigned, and %032x keeps leading zeros, so a digest
		// starting with byte 0x0a prints as "0a…" and the string is always 32 characters long.
		// Case is ignored, so uppercase hashes match.
		return String.format("%032x", new BigInteger(1, digest.digest()))
				.equalsIgnoreCase(md5);
	}
}
