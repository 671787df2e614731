/*
 * Runs one request against the server on a background thread and reports the result through the
 * request's own callback and, when a Handler is given, as Handler messages. executeRequest checks
 * the in-memory cache, runs a network check for connection tests and only then starts the thread.
 * run checks the database cache, then sends the request as either a GET query or a POST body,
 * reads the reply and stores it in both caches. Cancellation is polled through request.cancelled
 * between steps.
 */
package pl.solnelix.gonetdroid.threads;

import android.os.Handler;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.HTTPSUtils;
import pl.solnelix.gonetdroid.Log;
import pl.solnelix.gonetdroid.OutputStreamWithCount;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.ErrorGoNet;
import pl.solnelix.gonetdroid.requests.Request;
import pl.solnelix.gonetdroid.requests.RequestPing;
import pl.solnelix.gonetdroid.requests.RequestTestConnection;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseCache;
import pl.solnelix.gonetdroid.responses.ResponseDBCache;
import pl.solnelix.gonetdroid.responses.ResponseError;
import pl.solnelix.gonetdroid.widgets.WidgetRenderer;

public class RequestThread extends Thread {
	
	/**
	 * Start time of run, used for the elapsed milliseconds in each log line.
	 */
	private long timeStart;
	private long time;
	
	private Request request;
	private Handler handler;
	
	private HttpsURLConnection connection;
	/**
	 * True when the request travels in the query string, so no body is written.
	 */
	private boolean isGet;
	/**
	 * Serialized request; stays null for streaming requests, which write straight to the
	 * connection.
	 */
	private byte[] jsonBytes;
	
	/**
	 * Returns true if the memory cache answered or a thread was started, and false if the network
	 * check or thread creation failed. The memory cache is only consulted when a handler is
	 * present.
	 */
	public static boolean executeRequest(Request request, Handler handler) {
		if (handler != null) {
			final Response responseCached = ResponseCache.getResponse(request);
			if (responseCached != null) {
				if (!request.cancelled) {
					responseCached.getRequest().doResponseThreadCallback(responseCached);
				}
				// The callback may mark the response processed, in which case message 3 is not
				// also posted.
				if (!request.cancelled && !responseCached.isProcessed()) {
					handler.sendMessageDelayed(handler.obtainMessage(Const.Msg.RESPONSE, responseCached), 0);
				}
				Log.logInfo(null, request.getMethodName() + "() " + "OK (cached)");
				return true;
			}
		}
		// Only connection tests check the network first; without a handler the error becomes a
		// toast, and a failure to show it is ignored.
		if (request instanceof RequestTestConnection) {
			final ErrorGoNet error = Utils.checkNetwork(Utils.getApp());
			if (error != null) {
				if (handler != null) {
					final Response response = new ResponseError(error, request);
					handler.sendMessageDelayed(handler.obtainMessage(Const.Msg.RESPONSE, response), 0);
					return false;
				} else {
					try {
						Utils.getApp().toastLong(error.getMessage());
					} catch (Exception e) { }
					return false;
				}
			}
		}
		try {
			new RequestThread(request, handler).start();
			return true;
		} catch (Exception e) {
			if (handler != null) {
				final Response response = new ResponseError(2009, e.getMessage(), request);
				handler.sendMessageDelayed(handler.obtainMessage(Const.Msg.RESPONSE, response), 0);
			}
			return false;
		}
	}

	private RequestThread(Request request, Handler handler) throws Exception {
		setName("RequestThread " + request.getMethodName());
		setPriority(Thread.NORM_PRIORITY + 1);

		this.request = request;
		this.handler = handler;

	}
	
	/**
	 * Sets error 2008 and returns true once the request is cancelled; callers return at once and
	 * let the finally block in run deliver that response.
	 */
	private boolean checkCancelled(Response response) {
		if (request.cancelled) {
			response.setError(2008);
			return true;
		}
		return false;
	}
	
	private void doLog(String message) {
		time = System.currentTimeMillis();
	}
	
	@Override
	public void run() {

		if (Log.logging(Const.Log.JSON)) {
			Log.logJSON(request, request.toLogString());
		}
		
		timeStart = System.currentTimeMillis();

		// A database cache hit returns before the try block, so message 9 is not posted and
		// nothing is logged as a request.
		if (handler != null) {
			final Response responseCached = ResponseDBCache.getResponse(request);
			if (responseCached != null) {
				if (!request.cancelled) {
					responseCached.getRequest().doResponseThreadCallback(responseCached);
				}
				if (!request.cancelled && !responseCached.isProcessed()) {
					handler.sendMessageDelayed(handler.obtainMessage(Const.Msg.RESPONSE, responseCached), 0);
				}
				Log.logInfo(this, request.getMethodName() + "() " + "[" + (System.currentTimeMillis() - timeStart) + "ms] OK (DB cached)");
				return;
			}
		}

		final Response response = Response.getResponse(request);
		
		// Sizes stay -1 in the log when they are never measured.
		int in = -1;
		int out = -1;
		int gzip = -1;
		
		try {
			// Returning here still runs the finally block, which logs, calls back and posts this
			// error response.
			if (response instanceof ResponseError) {
				return;
			}
			
			// Streaming requests skip serialization and are always posted, writing their body
			// later.
			if (request.isStreamingReady()) {
				jsonBytes = null;
				connection = HTTPSUtils.getConnection(Utils.getApp(), request.isLongConnection());
				isGet = false;
			} else {
				
				try {
					jsonBytes = request.getBytes();
					in = jsonBytes.length;
				} catch (JSONException e) {
					throw new Exception("błąd w czasie pobierania obiektu żądania");
				}
				
				if (checkCancelled(response)) {
					return;
				}

				if (handler != null) {
					// Message 7 reports the request size in bytes.
					handler.sendMessageDelayed(handler.obtainMessage(Const.Msg.BEGIN_UPLOAD, Long.valueOf(jsonBytes.length)), 0);
				}

				String url = null;
				
				// short requests may be sent as a GET query parameter
				if (jsonBytes.length < 18) {
					// For example, 6 bytes give 8 Base64 characters and a 14-character url if
					// nothing needs escaping, which passes the 18-character check below and is
					// sent as a GET; anything longer is posted.
					url = "?json=" + URLEncoder.encode(Base64.encodeToString(jsonBytes, Base64.NO_WRAP), "UTF-8");
				}
	
				try {
					if (url != null && url.length() < 18) {
						connection = HTTPSUtils.getConnection(Utils.getApp(), url, request.isLongConnection());
						isGet = true;
					} else {
						connection = HTTPSUtils.getConnection(Utils.getApp(), request.isLongConnection());
						isGet = false;
					}
				} catch (Exception e) {
					throw new Exception("błąd w czasie tworzenia połączenia (" + e.getMessage() + ")");
				}
				
			}
			
			if (connection == null) {
				throw new Exception("błąd w czasie tworzenia obiektu połączenia");
			}
			
			if (checkCancelled(response)) {
				return;
			}
	
			if (!isGet) {
				
				// Streaming bodies have no length known in advance, so in is taken from the
				// counting stream after writing.
				if (!request.isStreamingReady()) {
					connection.setFixedLengthStreamingMode(jsonBytes.length);
				}
				final OutputStreamWithCount out1 = new OutputStreamWithCount(connection.getOutputStream());
				try {
				if (request.isStreamingReady()) {
					request.writeToStream(out1);
					in = out1.getCount();
					if (handler != null) {
						handler.sendMessageDelayed(handler.obtainMessage(Const.Msg.BEGIN_UPLOAD, Long.valueOf(in)), 0);
					}
				} else {
					out1.write(jsonBytes);
				}
				} finally {
					out1.close();
				}
				
				if (checkCancelled(response)) {
					return;
				}
				
			}
			
			connection.connect();
			
			if (checkCancelled(response)) {
				return;
			}
			
			int c = connection.getResponseCode();
			
			// Is -1 without a Content-Length header. Then a positive X-GoNet-Gzip-Length is used,
			// so out -1 with header "2048" becomes 2048. A malformed header leaves gzip at -1.
			out = connection.getContentLength();
			
			try {
				String h = connection.getHeaderField("X-GoNet-Gzip-Length");
				if (h != null) {
					gzip = Integer.parseInt(h.trim());
				}
			} catch (NumberFormatException e) {}
			
			if (out < 0 && gzip > 0) {
				out = gzip;
			}
			
			if (checkCancelled(response)) {
				return;
			}
	
			// Integer division picks the status class: 404 gives 4 and 503 gives 5, so their error
			// body becomes error 2001, while 302 gives 3 and is read normally.
			if (c / 100 == 4 || c / 100 == 5) {
	
				StringBuilder sb = new StringBuilder(out > 0 ? out : 1024);
				BufferedReader in1 = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "UTF-8"));
				try {
					String s;
					while ((s = in1.readLine()) != null) {
						sb.append(s);
					}
				} finally {
					in1.close();
				}
				
				response.setError(2001, sb.toString());
				
			} else {
				
				if (checkCancelled(response)) {
					return;
				}
				
				InputStream is = connection.getInputStream();
				
				if (handler != null) {
					// Message 8 carries the expected response length, which may be -1.
					handler.sendMessage(handler.obtainMessage(Const.Msg.BEGIN_DOWNLOAD, Long.valueOf(out)));
				}
				
				// may be blocking
	
				if (response.isStreamingReady()) {
					// Streamed responses are parsed from the socket directly and are not cached or
					// logged as JSON.
					response.loadJsonStream(is);
				} else {
		
					StringBuilder sb = new StringBuilder(out > 0 ? out : 16 * 1024);
					BufferedReader in2 = new BufferedReader(new InputStreamReader(is, "UTF-8"), 16 * 1024);
					try {
					String s;
					// readLine drops line breaks, so the lines are joined without them;
					// cancellation is checked after each line.
					while ((s = in2.readLine()) != null) {
						sb.append(s);
						if (checkCancelled(response)) {
							return;
						}
					}
					
					String json = sb.toString();
					
					response.loadJson(json);
	
					ResponseCache.putResponse(response, json);
					ResponseDBCache.putResponse(response, json);
					
					if (Log.logging(Const.Log.JSON)) {
						Log.logJSON(response, json);
					}
					
					// From here out counts decoded characters, not bytes.
					out = json.length();
					
					} finally {
						in2.close();
					}
					
				}
			}
			
			// Pings leave lastRequest unchanged, so only other requests update it.
			if (!(request instanceof RequestPing)) {
				Request.lastRequest = System.currentTimeMillis();
			}
	
		} catch (Exception e) {
			// Any exception, including the wrapped ones above, becomes error 2002 with its class
			// name and message.
			response.setError(2002, e.getClass().getSimpleName() + ": " + e.getMessage());
			Log.logError(this, e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// Only successful responses trigger the widget renderer.
			if (response.isOK()) {
				Log.logInfo(this, request.getMethodName() + "(in=" + in + "b out=" + out + "b" + (gzip > 0 ? " gzip=" + gzip + "b" : "") + ")" + " [" + (System.currentTimeMillis() - timeStart) + "ms] OK");
				WidgetRenderer.afterAppRequest(Utils.getApp(), request);
			} else {
				Log.logWarn(this, request.getMethodName() + "(in=" + in + "b out=" + out + "b" + (gzip > 0 ? " gzip=" + gzip + "b" : "") + ")" + " [" + (System.currentTimeMillis() - timeStart) + "ms] ERROR");
			}
			if (!request.cancelled) {
				response.getRequest().doResponseThreadCallback(response);
			}
			// Message 9 is posted on every path through the try block; message 3 follows unless
			// the request was cancelled or the callback already processed the response.
			if (handler != null) {
				handler.sendMessageDelayed(handler.obtainMessage(Const.Msg.FINISH_TRANSFER, null), 0);
				if (!request.cancelled && !response.isProcessed()) {
					handler.sendMessageDelayed(handler.obtainMessage(Const.Msg.RESPONSE, response), 0);
				}
			}
		}
		
	}
	
}
