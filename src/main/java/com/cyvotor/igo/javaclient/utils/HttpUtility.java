package com.cyvotor.igo.javaclient.utils;

import com.cyvotor.igo.javaclient.DebugLogger;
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

public final class HttpUtility {
	
private final static String logname = "HttpUtility"; //$NON-NLS-1$

	/** This thread is used to execute all requests in background */
	private Thread httpRequestThread = null;
	
	/** This flag is set to true when request thread is requested to shut down. */
	private boolean stopRequestThread = false;
	
	private final Queue<Runnable> requestQueue = new LinkedList<Runnable>();

	/** Lock guarding the request queue and the request thread state. */
	private final String httpLock = new String ("httpLock"); //$NON-NLS-1$
	
	// for statistics only
	private int successCount = 0;
	/**
	 * Changed only in reportRequest, which runs on the single request thread.
	 */
	private int failCount = 0;

	public HttpUtility() {
		super();
	}
	
	/** Executes one HTTP request and reports its result to the engine. */
	private final class HttpRequestRunnable implements Runnable {
		private URLConnection urlConnection = null;
		private InputStream inputStream = null;
		private final int requestHandle;
		private final String url;
		private final byte[] postData;
		private final String contentType;
		/**
		 * Captured when the request is queued, on the caller's thread, so the result goes to that
		 * engine.
		 */
		private final int engineIndex = ServerRunner.getEngineIndex();

		public HttpRequestRunnable(String url_in, byte[] postData_in, String contentType, int requestHandle) {
			super();
			this.requestHandle = requestHandle;
			this.url = url_in;
			this.postData = postData_in;
			this.contentType = contentType;
		}
		
		private boolean tryconnect() {
			try {
				urlConnection = new URL(url).openConnection();
				// A body is written only for non-empty postData. Null or empty data sends none.
				if (postData != null && postData.length > 0) {
					String dataString = new String(postData, "UTF-8"); //$NON-NLS-1$
					urlConnection.setDoOutput(true);
					urlConnection.setRequestProperty("METHOD", "POST"); //$NON-NLS-1$ //$NON-NLS-2$
					urlConnection.setRequestProperty("Content-Type", contentType); //$NON-NLS-1$
					urlConnection.setRequestProperty("Content-Length", Integer.toString(postData.length)); //$NON-NLS-1$
					// The bytes go as given; dataString is only for the log.
					OutputStream out = urlConnection.getOutputStream();
					out.write(postData);
					DebugLogger.D5(logname, "HTTP/POST " + url + " type= " + contentType + " POST:'" + dataString); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					out.flush();
				}
				inputStream = urlConnection.getInputStream();
				return true;
			} catch (Exception s) {
				DebugLogger.D2(logname,"[" + requestHandle + "]: tryconnect: " + s.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
				DebugLogger.D2(logname,"url:" + url + " postData.length=" + (postData == null ? -1 : postData.length)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				StringWriter sw = new StringWriter();
				s.printStackTrace(new PrintWriter(sw));
				DebugLogger.D2(logname,sw.toString());
				disconnect();
				return false;
			}
		}
		
		public void run() {
			// read the data from the inputStream into a byte array
			byte[] buffer = null;
			int dataLength = -1; // -1 signals an error

			DebugLogger.D5(logname,"Start HTTP ["+requestHandle+"]: "+url); //$NON-NLS-1$ //$NON-NLS-2$
			
			if (tryconnect()) {
				try {
					buffer = StreamUtility.readInputStream(inputStream, 4096);
					if (buffer != null) {
						dataLength = buffer.length;
					}
				} catch (Exception s) {
					DebugLogger.D2(logname,"[" + requestHandle + "]: on reading:" + s.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
				} finally {
					disconnect();
				}
			}
			// now tell the server about the size of the data
			reportRequest(dataLength, buffer);
		}
		
		private void reportRequest(int dataLength, byte[] content) {
			// An empty body counts as a failure here but is still reported, with length 0.
			if (dataLength > 0) {
				successCount++;
			} else {
				failCount++;
			}
			synchronized (httpLock) {
				// After close() the result is dropped, so the engine receives no buffer for this
				// handle.
				if (stopRequestThread) {
					DebugLogger.D4(logname,"["+requestHandle+"]: dropping result, closing"); //$NON-NLS-1$ //$NON-NLS-2$
					return;
				}
			}
			ServerRunner.callNNG(new Runnable() {
				@Override
				public void run() {
					NNG.putHttpBuffer(requestHandle,content,dataLength);
				}
			},engineIndex);
			
			DebugLogger.D5(logname,"["+requestHandle+"]: NNG.putHttpBuffer: dataLength = "+dataLength); //$NON-NLS-1$ //$NON-NLS-2$
			DebugLogger.D5(logname,successCount+" HTTP requests succeeded of "+(successCount+failCount)); //$NON-NLS-1$
		}
		private void disconnect() {
			try {
				if (inputStream !=null)
					inputStream.close();
			} catch (Exception e) {
				DebugLogger.D2(logname,"["+requestHandle+"]: disconnect: "+e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	public void getHttpRequest(String url, byte[] postData, String contentType, int requestHandle) {
		synchronized(httpLock) {
			requestQueue.add(new HttpRequestRunnable(url, postData, contentType, requestHandle));
			// One worker thread starts on the first request and runs queued requests one at a time
			// in FIFO order.
			if (httpRequestThread == null) {
				httpRequestThread = new Thread("httpRequestThread") { //$NON-NLS-1$
					@Override
					public void run() {
						while (!stopRequestThread) {
							Runnable runner;
							synchronized (httpLock) {
								runner = requestQueue.poll();
								if (runner == null) {
									try {
										httpLock.wait();
									} catch (InterruptedException e) {
										// nothing to be done
									}
								} 
							}
							// Runs outside the lock so new requests can be queued while one is in
							// progress.
							if (runner != null) { 
								runner.run();
							}
						}
					}
				};
				httpRequestThread.start();
			}
			// If the worker is busy this notify is lost, but it polls the queue again before
			// waiting, so no request is missed.
			httpLock.notify();
		}
	}

	/**
	 * Queued requests never run, and a running one reports nothing once it reaches reportRequest.
	 * The thread is not restarted, so requests added after close never run.
	 */
	public void close() {
		synchronized(httpLock) {
			stopRequestThread = true;
			if (httpRequestThread != null)
				httpRequestThread.interrupt();
			httpLock.notify();
		}
	}

}
