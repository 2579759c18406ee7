/*
 * Downloads a task's file over HTTP into app storage, resumes it across attempts and checks it
 * against the task's MD5 before reporting it. The constructor does all the work: it loops calling
 * download, which returns a status code, and maps each code to a sleep, a retry or a final
 * onResult call. The savedSizes bundle links attempts by keeping each URL's expected total length.
 * A stored length sends download down the resume branch, which appends from the current file size.
 * Successful files go to callback.onDownloaded from inside download, not through onResult.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.DownloadException;
import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.util.ChecksumUtils;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.StorageUtils;
import cn.jpush.android.util.UrlUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public final class FileDownloader {

	/**
	 * Built once in the static block by running each literal through decode; every log text,
	 * header name and header value below is looked up here by index.
	 */
	private static final String[] STRINGS;

	DownloadHandler handler = null;
	/**
	 * Bytes written so far in the current attempt, updated after every chunk.
	 */
	long progress = 0L;
	/**
	 * Expected total length of the current attempt; download's local of the same name counts
	 * written bytes instead, so the field is only set through this.totalLength.
	 */
	long totalLength = 0L;
	/**
	 * Checked at the top of each constructor loop pass and before each chunk is written; setting
	 * it mid-copy makes download throw and return -2.
	 */
	public boolean cancelled = false;
	/**
	 * Static, so clearing it ends the retry loop of every instance at its next pass, which then
	 * reports onResult(1).
	 */
	public static boolean running = true;
	/**
	 * Maps a URL to the total length first read for it; download removes an entry after a verified
	 * download or when the server's size disagrees.
	 */
	private Bundle savedSizes;

	static {
		// All literals are decoded eagerly here, so indexes into STRINGS must stay in step with
		// this array's order.
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			decoded[index] = decode(encoded[index]);
		}
		STRINGS = decoded;
	}

	// XOR-decodes a literal with a five-value repeating key
	private static String decode(String text) {
		// Each char is XORed with a key picked by its position modulo 5, so the same function both
		// encodes and decodes; the result is interned.
		char[] chars = text.toCharArray();
		int length = chars.length;
		int index = 0;
		while (index < length) {
			int key;
			switch (index % 5) {
			case 0:
				key = 80;
				break;
			case 1:
				key = 48;
				break;
			case 2:
				key = 32;
				break;
			case 3:
				key = 90;
				break;
			default:
				key = 111;
				break;
			}
			chars[index] = (char) (key ^ chars[index]);
			index++;
		}
		return new String(chars).intern();
	}

	/**
	 * Runs the whole download synchronously on the calling thread, so it must not be built on the
	 * main thread; it sleeps between retries and returns only after a final outcome.
	 */
	public FileDownloader(Context context, DownloadTask downloadTask,
			Bundle savedSizes, DownloadCallback callback, int taskId) {
		Logger.verbose();
		cancelled = false;
		this.savedSizes = savedSizes;
		handler = new DownloadHandler(this, context.getMainLooper(), callback);
		// The handler is bound to the main looper and gets a first message after two seconds;
		// every exit path below clears its queue so nothing fires after the download ends.
		handler.sendEmptyMessageDelayed(0, 2000);

		int res = 0;
		int retryTimes = 0;
		// Per pass, the attempt counter retryCount and the local retryTimes (size or checksum
		// mismatches only) can each end the loop, before download is even called.
		while (running) {
			if (cancelled) {
				Logger.debug();
				handler.removeCallbacksAndMessages(null);
				callback.onResult(1);
				return;
			}
			// 如果下载任务彻底失败
			if (downloadTask.retryCount == 0) {
				Logger.warn();
				if (callback != null) {
					cancelled = true;
					DownloadService.downloadingTasks.remove(downloadTask);
					handler.removeCallbacksAndMessages(null);
					callback.onResult(2);
				}
				return;
			}
			// Three results of 2 in a row-counting end the task even if retryCount still allows
			// more attempts.
			if (retryTimes >= 3) {
				Logger.warn();
				if (callback != null) {
					cancelled = true;
					DownloadService.downloadingTasks.remove(downloadTask);
					handler.removeCallbacksAndMessages(null);
					callback.onResult(2);
				}
				return;
			}
			res = download(context, callback, downloadTask);
			// Decremented after download returns, so a value that download itself just set (from
			// -1 to, say, 11) is already counted down to 10 here.
			downloadTask.retryCount--;
			// -1 comes from an IOException and 0 from a missing response, stream or a size the
			// server reports differently; both wait three seconds and retry.
			if (res == -1) {
				new StringBuilder(STRINGS[2]).append(downloadTask.retryCount)
						.toString();
				Logger.info();
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {

				}
				continue;
			} else if (res == 0) {
				new StringBuilder(STRINGS[0]).append(downloadTask.retryCount)
						.toString();
				Logger.info();
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {

				}
				continue;
			} else if (res == 1) {
				// Success needs no onResult call here because download has already called
				// onDownloaded.
				Logger.info();
				handler.removeCallbacksAndMessages(null);
				cancelled = true;
				return;
			} else if (res == 2) {
				new StringBuilder(STRINGS[1]).append(downloadTask.retryCount)
						.toString();
				Logger.info();
				// 2 means the file was deleted after a size or checksum mismatch, so it retries at
				// once without sleeping.
				retryTimes++;
				continue;
			} else if (res == -3) {
				// -3 is a 404: the task is dropped and reported as 3 without further attempts.
				cancelled = true;
				DownloadService.downloadingTasks.remove(downloadTask);
				handler.removeCallbacksAndMessages(null);
				callback.onResult(3);// 404表示文件不存在，直接认为下载失败，不需要缓存
				return;
			} else {
				// Covers -2 and any other code, including a cancel seen mid-copy, which surfaces
				// as -2 and is reported as onResult(2).
				Logger.info();
				cancelled = true;
				DownloadService.downloadingTasks.remove(downloadTask);
				handler.removeCallbacksAndMessages(null);
				callback.onResult(2);
				return;
			}
		}

		// Reached only when running was cleared; reported like a cancel.
		Logger.debug();
		handler.removeCallbacksAndMessages(null);
		cancelled = true;
		callback.onResult(1);
	}

	/**
	 * True for 2 and 3, the two codes the constructor passes to onResult when it drops a task.
	 */
	public static boolean isTerminalCode(int code) {
		if (2 == code || 3 == code) {
			return true;
		}

		return false;
	}

	/**
	 * Integer division by 10 MiB, then times 1.1 truncated: under 10 MiB (and the -1 "unknown"
	 * size) gives 10 then 11; 25 MiB gives 2, 20, then 22; 10 to 19 MiB gives 11; 60 MiB or more
	 * gives 50 then 55.
	 */
	private static int retryCountFor(long totalLength) {
		long totalSize = 10 * 1024 * 1024;// 10M
		int retry = 5;
		if (totalLength / totalSize < 1) {
			retry = 10;
		} else if (totalLength / totalSize > 5) {
			retry = 50;
		} else {
			retry = (int) (totalLength / totalSize * 10);
		}
		retry = (int) (retry * 1.1);
		return retry;
	}

	/**
	 * Makes one attempt and returns 1 done, 2 file deleted after a mismatch, 0 or -1 retry, -3 not
	 * found, or -2 fatal; savedSizes decides between a fresh and a resumed request.
	 */
	private int download(Context context, DownloadCallback callback,
			DownloadTask downloadTask) {

		String remote = downloadTask.getUrl();
		String md5 = downloadTask.getMd5();
		String local = "";
		String fileName = "";
		// If the task matches none of the three types, local and fileName stay empty and the check
		// below returns -2.
		if (downloadTask.isTypeWithSuffix()) {
			local = StorageUtils.getFileDir(context);
			fileName = downloadTask.id + STRINGS[14];
		} else if (downloadTask.isTypeWithoutSuffix()) {
			local = StorageUtils.getPlainFileDir(context);
			fileName = downloadTask.id;
		} else if (downloadTask.isTypeWithFolder()) {
			local = StorageUtils.getTaskDir(context, downloadTask.id);
			fileName = downloadTask.id + UrlUtils.getExtension(downloadTask.getUrl());
		}
		if (TextUtils.isEmpty(remote) || TextUtils.isEmpty(local)
				|| TextUtils.isEmpty(fileName)) {
			new StringBuilder(STRINGS[9]).append(remote)
					.append(STRINGS[5]).append(local)
					.append(STRINGS[8]).append(fileName).toString();
			Logger.error();
			return -2;
		}
		new StringBuilder(STRINGS[7]).append(remote)
				.append(STRINGS[17]).append(local).append(STRINGS[10])
				.append(fileName).toString();
		Logger.debug();

		File outputDir = new File(local);
		if (!outputDir.isDirectory()) {
			outputDir.mkdirs();
		}
		long contentLength = savedSizes.getLong(remote, -1L);
		long totalLength = 0L;
		FileOutputStream fileOutputStream = null;
		// -1 means no retry budget has been set yet; it is derived from the saved length, or from
		// -1 when none is known.
		if (downloadTask.retryCount == -1) {
			Logger.info();
			downloadTask.retryCount = retryCountFor(contentLength);
		}
		// No saved length: either confirm a file already on disk or fetch the whole file.
		if (contentLength <= 0L) {

			File file = new File(local, fileName);
			// An existing non-empty file is checked with a full GET used only for its length
			// header; every path in this block returns, so the full download below runs only when
			// no such file exists.
			if (file.exists() && file.length() > 0L) {
				if (file.length() > 0L) {
					HttpGet httpGet = buildRequest(remote, -1L);
					DefaultHttpClient httpClient = newHttpClient();
					long fileSize = -1L;
					try {
						HttpResponse httpResponse = httpClient.execute(httpGet);
						fileSize = contentLength(httpResponse);
						// Both must hold: a file of the right size but the wrong checksum is
						// deleted and returns 2.
						if (file.length() == fileSize
								&& ChecksumUtils.verify(md5, file)) {
							Logger.info();
							if (callback != null) {
								callback.onDownloaded(file.getAbsolutePath(), true);
							}
							return 1; // 文件已存在,下载成功
						} else {
							new StringBuilder(STRINGS[11])
									.append(file.length())
									.append(STRINGS[13]).append(fileSize)
									.toString();
							Logger.debug();
							if (!file.delete()) {
								Logger.error();
								return -2;
							} else {
								return 2;
							}
						}
					} catch (ClientProtocolException e) {
						Logger.exception();
						return -2;
					} catch (IOException e) {
						Logger.ioException();
						return -1;
					} catch (DownloadException e) {
						Logger.downloadException();
						return -2;
					} finally {
						httpClient.getConnectionManager().shutdown();
					}
				} else {
					Logger.error();
					return -2;
				}
			} else {
				Logger.verbose();
			}

			HttpGet httpGet = buildRequest(remote, -1L);
			DefaultHttpClient httpClient = newHttpClient();
			HttpResponse httpResponse = null;
			HttpEntity httpEntity = null;
			InputStream is = null;
			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			try {
				httpResponse = httpClient.execute(httpGet);
				if (httpResponse != null) {
					int responseCode = httpResponse.getStatusLine()
							.getStatusCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						httpEntity = httpResponse.getEntity();
						// Storing the length here means any later attempt for this URL, including
						// one after an IOException mid-copy, takes the resume branch and appends
						// to the partial file.
						if (httpEntity.isStreaming()) {
							contentLength = contentLength(httpResponse);
							savedSizes.putLong(remote, contentLength);
							// The retry budget is recomputed from the real size, replacing
							// whatever was set from the unknown size.
							downloadTask.retryCount = retryCountFor(contentLength);
							is = httpEntity.getContent();
							if (is != null) {
								bis = new BufferedInputStream(is);
								// Any leftover file is replaced, so this branch always writes from
								// byte zero.
								file.delete();
								file.createNewFile();
								fileOutputStream = new FileOutputStream(file);
								bos = new BufferedOutputStream(
										fileOutputStream);

								byte[] buffer = new byte[1024];
								int count = 0;
								while ((count = bis.read(buffer)) != -1) {
									if (cancelled) {
										Logger.warn();
										throw new DownloadException(
												STRINGS[15]);
									}
									bos.write(buffer, 0, count);
									totalLength += count;
									progress = totalLength;
									this.totalLength = contentLength;
								}
								bos.flush();
								// On a mismatch the saved length is kept, so the retry after 2
								// goes to the resume branch and starts from a fresh empty file at
								// offset zero.
								if (file != null
										&& file.length() == contentLength) {
									if (ChecksumUtils.verify(md5,
											file)) {
										savedSizes.remove(remote);
										if (callback != null) {
											callback.onDownloaded(file.getAbsolutePath(),
													false);
										}
										return 1;
									} else {
										Logger.warn();
										if (!file.delete()) {
											Logger.error();
											return -2;
										} else {
											return 2;
										}
									}
								} else {
									Logger.warn();
									if (!file.delete()) {
										Logger.error();
										return -2;
									} else {
										return 2;
									}
								}
							} else {
								Logger.warn();
								return 0;
							}
						} else {
							Logger.error();
							return -2;
						}
					} else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
						new StringBuilder(STRINGS[12]).append(remote).toString();
						Logger.info();
						return -3;// 404表示文件不存在，直接认为下载失败，不需要缓存
					} else {
						new StringBuilder(STRINGS[6])
								.append(responseCode).toString();
						Logger.warn();
						return -2;
					}
				} else {
					Logger.warn();
					return 0;
				}
			} catch (NumberFormatException e) {
				Logger.exception();
				return -2;
			} catch (ClientProtocolException e) {
				Logger.exception();
				return -2;
			} catch (IllegalStateException e) {
				Logger.exception();
				return -2;
			} catch (FileNotFoundException e) {
				Logger.exception();
				return -2;
			} catch (IOException e) {
				// Only IOException maps to -1, the retry-after-sleep code; the other exceptions
				// are treated as fatal.
				Logger.ioException();
				return -1;
			} catch (DownloadException e) {
				Logger.downloadException();
				return -2;
			} finally {
				closeStreams(is, bis, fileOutputStream, bos, httpEntity);// HttpEntity没有close方法，所以通过这种方式进行关闭
				httpClient.getConnectionManager().shutdown();
			}
		} else {
			Logger.debug();
			// Resume: the existing file size becomes the request offset; a missing file is created
			// empty so the offset is zero.
			File file = new File(local, fileName);
			if (file.exists()) {
				Logger.verbose();
				totalLength = file.length();
			} else {
				Logger.verbose();
				try {
					file.createNewFile();
				} catch (IOException e) {
					Logger.exception();
					return -2;
				}
			}
			new StringBuilder(STRINGS[16]).append(totalLength).toString();
			Logger.debug();
			// An offset of zero is still sent, since buildRequest adds the extra header for any
			// value of zero or more.
			HttpGet httpGet = buildRequest(remote, totalLength);
			DefaultHttpClient httpClient = newHttpClient();
			HttpEntity httpEntity = null;
			InputStream is = null;
			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			try {
				HttpResponse httpResponse = httpClient.execute(httpGet);
				if (httpResponse != null) {
					int responseCode = httpResponse.getStatusLine()
							.getStatusCode();
					if (responseCode == HttpURLConnection.HTTP_PARTIAL
							|| responseCode == HttpURLConnection.HTTP_OK) {
						httpEntity = httpResponse.getEntity();
						if (httpEntity.isStreaming()) {
							// Example: saved length 1000 and 400 bytes on disk; a reply of length
							// 600 gives 1000 and continues, but a full reply of length 1000 gives
							// 1400, so the saved length and file are dropped and 0 forces a fresh
							// start.
							long size = contentLength(httpResponse)
									+ totalLength;
							if (size == contentLength) {
								is = httpEntity.getContent();
							} else {
								Logger.error();
								savedSizes.remove(remote);
								if (!file.delete()) {
									Logger.error();
								}
								return 0; // 下载总大小与记录的不一致,要求重下
							}
						} else {
							Logger.error();
							return -2;
						}
					} else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
						new StringBuilder(STRINGS[12]).append(remote).toString();
						Logger.info();
						return -3;// 404表示文件不存在，直接认为下载失败，不需要缓存
					} else if (responseCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
						// Same reset as a size mismatch: the offset is no longer valid for this
						// server, so the next attempt starts from scratch.
						Logger.error();
						savedSizes.remove(remote);
						if (!file.delete()) {
							Logger.error();
						}
						return 0;
					} else {
						new StringBuilder(STRINGS[6])
								.append(responseCode).toString();
						Logger.warn();
						return -2;
					}
				} else {
					Logger.warn();
					return 0;
				}
				// is is set only when the sizes agreed above; every other path has already
				// returned.
				if (is != null) {
					bis = new BufferedInputStream(is);
					// Opened in append mode so new bytes follow the ones kept from earlier
					// attempts.
					fileOutputStream = new FileOutputStream(file, true);
					bos = new BufferedOutputStream(fileOutputStream);

					byte[] buffer = new byte[1024];
					int count = 0;
					while ((count = bis.read(buffer)) != -1) {
						if (cancelled) {
							Logger.warn();
							throw new DownloadException(
									STRINGS[15]);
						}
						bos.write(buffer, 0, count);
						totalLength += count;
						progress = totalLength;
						this.totalLength = contentLength;
					}
					bos.flush();
					Logger.info();
					// The check uses the whole file, old and new bytes together, against the saved
					// length before the MD5 check.
					if (file != null && file.length() == contentLength) {
						if (ChecksumUtils.verify(md5, file)) {
							savedSizes.remove(remote);
							if (callback != null) {
								callback.onDownloaded(file.getAbsolutePath(), false);
							}
							return 1;
						} else {
							Logger.warn();
							if (!file.delete()) {
								Logger.error();
								return -2;
							} else {
								return 2;
							}
						}
					} else {
						Logger.warn();
						if (!file.delete()) {
							Logger.error();
							return -2;
						} else {
							return 2;
						}
					}
				} else {
					Logger.warn();
					return 0;
				}
			} catch (NumberFormatException e) {
				Logger.exception();
				return -2;
			} catch (ClientProtocolException e) {
				Logger.exception();
				return -2;
			} catch (IllegalStateException e) {
				Logger.exception();
				return -2;
			} catch (FileNotFoundException e) {
				Logger.exception();
				return -2;
			} catch (IOException e) {
				Logger.ioException();
				return -1;
			} catch (DownloadException e) {
				Logger.downloadException();
				return -2;
			} finally {
				closeStreams(is, bis, fileOutputStream, bos, httpEntity);// HttpEntity没有close方法，所以通过这种方式进行关闭
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Reads the header named by STRINGS[4] as a long; a missing header or a value of zero or less
	 * throws DownloadException, and a non-numeric value throws NumberFormatException from
	 * Long.valueOf.
	 */
	private static long contentLength(HttpResponse httpResponse)
			throws DownloadException {
		Header header = httpResponse.getFirstHeader(STRINGS[4]);
		long fileSize = header == null ? -1L : Long.valueOf(header.getValue());
		if (fileSize <= 0) {
			throw new DownloadException(STRINGS[3]);
		}
		return fileSize;
	}

	/**
	 * Every request gets two fixed headers; with an offset of zero or more a third is added whose
	 * value is STRINGS[21] followed by that offset.
	 */
	private static HttpGet buildRequest(String downloadPath, long fileLenght) {
		HttpGet httpGet = new HttpGet(downloadPath);
		httpGet.addHeader(STRINGS[23], STRINGS[24]);
		httpGet.addHeader(STRINGS[19], STRINGS[20]);
		if (fileLenght >= 0L) {
			httpGet.addHeader(STRINGS[22], STRINGS[21] + fileLenght + "");
		}
		return httpGet;
	}

	/**
	 * A new client is built for each request with HTTP/1.1, no Nagle delay and 30-second connect
	 * and read timeouts; callers shut its connection manager down in finally.
	 */
	private static DefaultHttpClient newHttpClient() {
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, STRINGS[18]);
		HttpConnectionParams.setTcpNoDelay(httpParams, true);
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
		return new DefaultHttpClient(httpParams);
	}

	/**
	 * Closes the output side first so buffered bytes reach the file, then the input side,
	 * swallowing each IOException so one failure doesn't skip the rest; consumeContent releases
	 * the entity's connection.
	 */
	private static void closeStreams(InputStream is, BufferedInputStream bis,
			FileOutputStream fileOutputStream, BufferedOutputStream bos,
			HttpEntity httpEntity) {
		if (bos != null) {
			try {
				bos.close();
			} catch (IOException e) {

			}
		}
		if (fileOutputStream != null) {
			try {
				fileOutputStream.close();
			} catch (IOException e) {

			}
		}
		if (bis != null) {
			try {
				bis.close();
			} catch (IOException e) {

			}
		}
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {

			}
		}
		if (httpEntity != null) {
			try {
				httpEntity.consumeContent();
			} catch (IOException e) {

			}
		}
	}

}
