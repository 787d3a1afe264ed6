/*
 * Queues HTTP requests and runs them one at a time on a single worker thread, which the first
 * request starts. Each request opens a URLConnection, writes a POST body if there is one, and
 * reads the reply. It then hands the bytes and their length to NNG.putHttpBuffer through
 * ServerRunner.callNNG, on the engine index recorded when the request was queued. httpLock guards
 * the queue, the thread field and the stop flag: the worker waits on it while the queue is empty,
 * and getHttpRequest and close notify it.
 */
package com.cyvotor.igo.javaclient.utils;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.ServerRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Does http requests one after another on a worker thread and passes the replies to the NNG core.
 */

public final class HttpUtility {
	private static final String logname = "HttpUtility";
	private boolean stopRequestThread = false;
	private Thread httpRequestThread = null;
	private final Queue<Runnable> requestQueue = new LinkedList<Runnable>();
	/**
	 * Built with new String, so this is its own object rather than the interned literal, and code
	 * locking on the same literal elsewhere does not share this monitor.
	 */
	private final String httpLock = new String("httpLock");

	/**
	 * Updated on the worker thread in reportRequest and used only for the summary log line; a
	 * reply of length 0 or -1 counts as a failure.
	 */
	private int successCount = 0;
	private int failCount = 0;

	public HttpUtility() {
	}

	/**
	 * A null or empty postData makes the request a plain GET; requestHandle is passed back with
	 * the reply so NNG can match it.
	 */
	public void getHttpRequest(final String url, final byte[] postData, final String contentType, final int requestHandle) {
		synchronized (httpLock) {
			requestQueue.add(new HttpRequestRunnable(url, postData, contentType, requestHandle));
			// The worker is created only once, on the first call, and then serves every later
			// request from the shared queue.
			if (httpRequestThread == null) {
				httpRequestThread = new Thread("httpRequestThread") {
					@Override
					public void run() {
						while (!stopRequestThread) {
							Runnable runnable = null;
							synchronized (httpLock) {
								runnable = requestQueue.poll();
								if (runnable == null) {
									try {
										// wait releases httpLock, so other threads can enqueue
										// meanwhile; after waking, the loop checks the stop flag
										// and polls again.
										httpLock.wait();
									} catch (InterruptedException e) {
									}
								}
							}
							// The request runs outside the lock, so callers are not blocked while
							// a slow download is in progress.
							if (runnable != null)
								runnable.run();
						}
					}
				};
				httpRequestThread.start();
			}
			// Wakes the worker if it is waiting on an empty queue.
			httpLock.notify();
		}
	}

	public void close() {
		synchronized (httpLock) {
			this.stopRequestThread = true;
			if (httpRequestThread != null) {
				// Interrupting wakes a worker stuck in wait; the exception is ignored, and the
				// loop then sees the stop flag and ends.
				httpRequestThread.interrupt();
			}
			httpLock.notify();
		}
	}

	private final class HttpRequestRunnable implements Runnable {
		private final String url;

		private final byte[] postData;

		private final String contentType;

		private URLConnection urlConnection = null;

		private InputStream is = null;

		private final int requestHandle;

		private final int engineIndex;

		public HttpRequestRunnable(String url, byte[] postData, String contentType, int requestHandle) {
			// Read on the calling thread at enqueue time, because the reply must later go back to
			// this same engine.
			this.engineIndex = ServerRunner.getEngineIndex();
			this.requestHandle = requestHandle;
			this.url = url;
			this.postData = postData;
			this.contentType = contentType;
		}

		// returns true if connected
		private boolean tryconnect() {
			String msg;
			boolean result = true;
			try {
				urlConnection = new URL(url).openConnection();
				// The connection switches to output only when there is a body to send.
				if (postData != null && postData.length > 0) {
					String content = new String(postData, "UTF-8");
					urlConnection.setDoOutput(true);
					urlConnection.setRequestProperty("METHOD", "POST");
					urlConnection.setRequestProperty("Content-Type", contentType);
					// The body goes as its bytes; the text is only for the log.
					urlConnection.setRequestProperty("Content-Length", Integer.toString(postData.length));

					OutputStream wr = urlConnection.getOutputStream();
					wr.write(postData);
					msg = "HTTP/POST " + url + " type= " + contentType + " POST:'" + content;
					Application.D3(logname, msg);
					wr.flush();
				}
				is = urlConnection.getInputStream();
			} catch (Exception e) {
				msg = "[" + requestHandle + "]: tryconnect: " + e.getMessage();
				Application.D2(logname, msg);
				Application.D2(logname, "url:" + url + " postData.length="
						+ (postData == null ? "null.length" : postData.length));
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				msg = sw.toString();
				Application.D2(logname, msg);
				// Closes the input stream if it was opened; returning false makes run skip reading
				// and report a length of -1.
				disconnect();
				result = false;
			}
			return result;
		}

		public void run() {
			byte[] result = null;
			int dataLength;
			String msg = null;
			msg = "Start HTTP [" + requestHandle + "]: " + url;
			Application.D5(logname, msg);

			if (tryconnect()) {
				try {
					result = StreamUtility.readInputStream(is, 100000);
				}

				catch (Exception e) {
					msg = "[" + requestHandle + "]: on reading:" + e.getMessage();
					Application.D2(logname, msg);
				} finally {
					disconnect();
				}
			}
			// -1 tells NNG that the request failed; otherwise the actual number of bytes read is
			// passed.
			dataLength = (result == null ? -1 : result.length);
			reportRequest(dataLength, result);
		}

		private void reportRequest(final int dataLength, final byte[] content) {
			String msg;
			if (dataLength > 0)
				successCount++;
			else
				failCount++;

			// don't even bother if we are already shutdown
			synchronized (httpLock) {
				// Checked under httpLock so it sees the flag that close sets.
				if (stopRequestThread) {
					msg = "[" + requestHandle + "]: dropping result, closing";
					Application.D4(logname, msg);
					return;
				}
			}
			// pass HTTP reply to the nng core in its own thread
			ServerRunner.callNNG(new Runnable() {
				public void run() {
					NNG.putHttpBuffer(requestHandle, content, dataLength);
				}
			}, engineIndex);
			msg = "[" + requestHandle + "]: NNG.putHttpBuffer: dataLength = " + dataLength;
			Application.D5(logname, msg);
			msg = successCount + " HTTP requests succeeded of " + (successCount + failCount);
			Application.D5(logname, msg);
		}

		private void disconnect() {
			String msg = "";
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
				msg = "[" + requestHandle + "]: disconnect: " + e.getMessage();
				Application.D2(logname, msg);
			}
		}
	}
}
