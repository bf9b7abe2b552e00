/*
 * Runs HTTP requests and file downloads for callers that hold integer IDs instead of objects.
 * nativeConnect and nativeDownloadFile take the next value of the shared requestCounter and store
 * the new object in httpRequests or downloads; the other native methods look it up by that ID. A
 * request is set up in order (connect, open, add headers, send) and then runs on a single-thread
 * executor, so requests and downloads run one at a time in submission order while the caller polls
 * for a code, content or status.
 */
package com.dorrovo.v3x;

import android.annotation.TargetApi;
import android.app.Activity;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class URLRequest {

    static Activity getActivity() {
        return AppActivity.instance;
    }

	public static class DownloadTask {
		public boolean useCache;
		public File file;
		public Uri uri;
		public URL url;
		private URLConnection connection;
		/**
		 * Setting status to 0 marks the download as running until doDownload writes 200 or 400.
		 */
		public void startDownload(int requestID) {
			status = 0;
			execute(new Runnable() {
				@Override
				public void run() {
					doDownload();
				}
			});
		}

        public void doDownload() {
            if (url == null) {
                status = HttpURLConnection.HTTP_BAD_REQUEST;
                return;
            }
            try {
                File cacheFolder = (!useCache ? getActivity().getFilesDir() : getActivity().getCacheDir());
                file = new File(cacheFolder, (new File(url.getPath())).getName());
                Logger.v("URLRequest", url + " => " + file.getAbsolutePath());
                connection = url.openConnection();
                connection.connect();
                try (InputStream input = new BufferedInputStream(url.openStream());
                     OutputStream output = new FileOutputStream(file.getAbsolutePath())) {
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    output.flush();
                }
                // Any exception during the copy turns into status 400.
                status = HttpURLConnection.HTTP_OK;
            } catch (Exception e) {
                e.printStackTrace();
                status = HttpURLConnection.HTTP_BAD_REQUEST;
            }
        }

		
		/**
		 * Volatile because it is written on the executor thread and read by
		 * nativeDownloadGetStatus on the caller's thread.
		 */
		public volatile int status;
	}
	static Hashtable<Integer, HttpRequest> httpRequests = new Hashtable<Integer, HttpRequest>();
	static Hashtable<Integer, DownloadTask> downloads = new Hashtable<Integer, DownloadTask>();
	/**
	 * Shared by both tables, so each ID is unique across requests and downloads; the first ID
	 * handed out is 1.
	 */
	static int requestCounter;
	private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;

    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	
	/**
	 * One core thread, at most one thread and an unbounded queue, so tasks run strictly one after
	 * another. The 30-second keep-alive applies only to threads beyond the core, so the single
	 * thread stays alive.
	 */
	static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30, keepAliveUnit, workQueue);
	
	private static void execute(Runnable r) {
		executor.execute(r);
	}

	/**
	 * responseCode is -1 until a code is known. nativeSendRequest starts a request only while it
	 * is negative, so once any code has been set the same ID cannot be sent again.
	 */
	public static abstract class HttpRequest {
		public abstract void onComplete();


		public volatile int responseCode = -1;
		public String method;
		public URL url;
		public URL requestUrl;
		public Hashtable<String, String> headers = new Hashtable<String, String>();
		public String body;
		public byte[] content;
		
		public HttpURLConnection connection = null;
		public String statusText = null;
		
		/**
		 * Copies every stored header onto a fresh connection to requestUrl, then sets Connection:
		 * close on API levels above 13.
		 */
		private void prepareConnection() throws IOException {
			connection = (HttpURLConnection) requestUrl.openConnection();
			
			Enumeration<String> enumKey = headers.keys();
			while (enumKey.hasMoreElements()) {
				String key = enumKey.nextElement();
				String value = headers.get(key);
				connection.addRequestProperty(key, value);
			}

			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) { // Android 3.2
		          connection.setRequestProperty("Connection", "close");
		    }
		}
		
		private void abort() {
			responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
			
			if (connection != null) {
				connection.disconnect();
				connection = null;
				statusText = null;
			}
		}
		
		private void readResponse() {
			try {
				Logger.v("URLRequest", "==== endOperation");
				Logger.v("URLRequest", "-> Method: " + method);
				Logger.v("URLRequest", "-> URI: " + requestUrl.toString());
				Logger.v("URLRequest", "-> Body: " + body);
				// For GET this call is what sends the request. Codes 200 to 299 read the input
				// stream and all others read the error stream; a null error stream leaves the
				// content empty.
				int code = connection.getResponseCode();				
				InputStream response = null;
				if ((code >= HttpURLConnection.HTTP_OK) && (code < HttpURLConnection.HTTP_MULT_CHOICE)) { // Success Codes
					response = connection.getInputStream();
				} else { // Error status
					response = connection.getErrorStream();
				}
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try {
					int read;
					byte[] buff = new byte[4096];
					while (response != null && (read = response.read(buff)) > 0) {
						bos.write(buff, 0, read);
					}
					
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				} finally {
					if (response != null) {
					response.close();
					}
				}
				connection.disconnect();
				connection = null;
				
				// content is written before the volatile responseCode, so a poller that sees a
				// code also sees the content. A failure on this path calls abort, which sets 400
				// without calling onComplete.
				content = bos.toByteArray();
				responseCode = code;
				onComplete();
			} catch (Exception e) {
				Logger.logException(e);
				abort();
			}
		}
		
		private void sendGet() throws IOException {
			prepareConnection();

			connection.setDoOutput(false);
			connection.setDoInput(true);
			connection.setRequestMethod(method);

			// setRequestProperty replaces any User-Agent header the caller added.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");  		

			connection.setUseCaches(false);

			// Send request
			
			readResponse();

		}
		

		public void sendPost() throws IOException {
			prepareConnection();

			connection.setDoOutput(true);
			connection.setRequestMethod(method);


			connection.setUseCaches(false);

			// Send request
			try (DataOutputStream wr = new DataOutputStream(connection.getOutputStream())) {
				// writeBytes keeps only the low byte of each char, so the body goes out as one
				// byte per character.
				wr.writeBytes(body);
				wr.flush();
			}

			connection.getOutputStream().close();
			
			readResponse();
		}
				
		public void start() {
			
			responseCode = -1;
			
			Logger.v("URLRequest", "==== operationAsync");
			Logger.v("URLRequest", "| Method: " + method);
			Logger.v("URLRequest", "| URI: " + requestUrl);
			Logger.v("URLRequest", "| Body: " + body);
			
			execute(new Runnable() {
				@Override
				public void run() {
			
					try { 				
						// GET or POST is chosen by whether a body is present, not by method, which
						// is passed through unchanged as the request method.
						if ((body != null) && (body.length() > 0)) {	
							sendPost();
						} else {
							sendGet();
						}					
						
					} catch (Exception e) {
						e.printStackTrace();
						if (connection != null)
							connection.disconnect();
						// Exceptions from sending become 500 and still call onComplete.
						responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
						onComplete();
					}
				}
			});
		}
	}
	

	/**
	 * Each line from readLine is followed by '\r', so the body "a\nb" comes back as "a\rb\r".
	 */
	public static String getPostResponse(HttpsURLConnection con) throws IOException {
		// Now it's "open", we can get the response
		InputStream is = con.getInputStream();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		StringBuffer sb = new StringBuffer();
		
		String chunk;

		while ((chunk = br.readLine()) != null) {
			sb.append(chunk).append('\r');
		}
		br.close();
		return sb.toString();
	}

    /**
     * Builds URL-encoded form data; {"a": "1 2"} gives "a=1+2". Pairs follow HashMap iteration
     * order, and an empty map gives "".
     */
    public static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

	/**
	 * Linear scan that returns the first download whose uri equals uri; downloads without a uri
	 * never match.
	 */
	public static DownloadTask ReverseLookUp(Uri uri) {
		for (Integer key : downloads.keySet()) {
			final DownloadTask download = downloads.get(key);
            if (uri.equals(download.uri))
                return download;
		}
		return null;
	}
	static HttpRequest getRequest(int id) {
		if (httpRequests.containsKey(id)) {
			return httpRequests.get(id);
		}
		return null;
		}

	public static int nativeConnect(String hostname, int port) {
		  URL url = null;
	        try {
	        url = new URL(hostname);
	        } catch (MalformedURLException e1) {
	            e1.printStackTrace();
	        }

	        HttpRequest httpObj = new HttpRequest() {
	                    @Override
	                    public void onComplete() {
	                    }
	            };
	            httpObj.url = url;
	        requestCounter++;
	        httpRequests.put(requestCounter, httpObj);
			return requestCounter;          
	}
	public static int nativeOpenRequest(int request, String method, String resource) {
		HttpRequest httpObj = getRequest(request);
		if (httpObj == null) {
			return 0;
		}
		if ((resource == null) || (resource.length() <= 0)) {
			httpObj.requestUrl = httpObj.url;
		} else {
			try {
				httpObj.requestUrl = new URL(httpObj.url + "/" + resource);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		
		httpObj.method = method;
		return request;
	}
	public static int nativeAddRequestHeaders(int request, String key, String value) {
		HttpRequest httpObj = getRequest(request);
		if (httpObj == null) {
			return 0;
		}
		else {
			httpObj.headers.put(key, value);
			return 1;
			}
		}
	public static int nativeSendRequest(int request, String body) {
		HttpRequest httpObj = getRequest(request);
		if (httpObj == null) {
			
			return 0;
		}
		else 
			{
			
			if (httpObj.responseCode >= 0) { // In progress
				Logger.v("URLRequest", "Request " + request + " already in progress");
				
			} else {
			
			httpObj.body = body;
			
			httpObj.start();
			}
			// The ID is returned even when the send was refused.
			return request;
			}
		}
	
	public static int nativeGetResultResponseCode(int request) {
		HttpRequest httpObj = getRequest(request);
		if (httpObj == null) {
			return HttpURLConnection.HTTP_BAD_REQUEST;
		}
		else {
			// Reads -1 while the request is pending and 400 for an unknown ID.
			if(httpObj.responseCode != -1)
				Logger.v("URLRequest", "Request " + request + " status: HTTP/1.1 " + httpObj.responseCode);
			return httpObj.responseCode;
			}
		
		}

	
	/**
	 * content stays null until readResponse has finished; an unknown ID also gives null.
	 */
	public static byte[] nativeGetResultContent(int request) {
		HttpRequest httpObj = getRequest(request);
		return (httpObj != null) ? httpObj.content : null;
			
		}
	
	/**
	 * Only drops the table entry; a task already queued or running still finishes on the executor.
	 */
	public static void nativeCloseRequest(int request) {
		HttpRequest httpObj = getRequest(request);
		if (httpObj != null) {
			httpRequests.remove(request);
		}
	}
	
	// Downloads
	public static int nativeDownloadFile(String path) {
		DownloadTask download;
		requestCounter++;

		Logger.v("URLRequest", "nativeDownloadFile " + path);	
		if (path.length() <= 1) {
			Logger.e("URLRequest", "Bad file name " + path);
			download = new DownloadTask();
			download.status = HttpURLConnection.HTTP_INTERNAL_ERROR;
			downloads.put(requestCounter, download);
			return requestCounter;
		} else if (path.startsWith("content://")) {
			// Android Game API download
			Logger.v("URLRequest", "Game API download " + path);
			download = new DownloadTask();

			download.uri = Uri.parse(path);
			downloads.put(requestCounter, download);

			AppActivity.instance.gameAPI.loadImage(download, 0, download.uri);

			return requestCounter;
		}
		download = new DownloadTask();
		try {
			download.url = new URL(path);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			download.status = HttpURLConnection.HTTP_INTERNAL_ERROR;
			downloads.put(requestCounter, download);
			return requestCounter;
		}
		download.startDownload(requestCounter);
		downloads.put(requestCounter, download);

		return requestCounter;
	}
	
	/**
	 * Unknown IDs read 400; a running download reads 0.
	 */
	public static int nativeDownloadGetStatus(int requestID) {
		if (downloads.containsKey(requestID)) {
			return  downloads.get(requestID).status;
		}
		return HttpURLConnection.HTTP_BAD_REQUEST;
	}
	
	/**
	 * Removes the entry, so the path can be fetched once per ID; after that the status reads 400
	 * and this returns "", as it does for a download that never got a file.
	 */
	public static String nativeDownloadGetPath(int requestID) {
		if (downloads.containsKey(requestID)) {
			DownloadTask download = downloads.get(requestID);
			downloads.remove(requestID);
			return (download.file != null) ? download.file.getAbsolutePath() : "";
		}
		return "";
	}

}
