/*
 * Polls up to four configured servers with one message-count request and turns the first usable
 * JSON answer into an immutable Result. check serializes the request once and tries the server
 * that answered last time, then the others in order. It stops early when a server reports one of
 * the listed error codes, which is recorded in the static lastLoginError flag that isLoginError
 * exposes. checkServer posts the bytes over HTTPS, reads the body into a Response built from the
 * request, stores any new token and maps the item table into counts. The winning server index is
 * saved so the next call starts there.
 */
package pl.solnelix.gonetdroid.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.HTTPSUtils;
import pl.solnelix.gonetdroid.SecurePref;
import pl.solnelix.gonetdroid.requests.RequestCheckMessageCount;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseCheckMessageCount;
import pl.solnelix.gonetdroid.responses.ResponseError;
import pl.solnelix.gonetdroid.widgets.WidgetItem;

public final class MessageCountChecker {

	/**
	 * Sentinel for a count the server did not supply, e.g. tasks when item key 3 is absent.
	 */
	public static final int UNKNOWN = -1;

	/**
	 * Sentinel for a counter left out by the request kind: kind 2 drops messages and kind 1 drops
	 * mails.
	 */
	public static final int NOT_USED = -2

			;
	/**
	 * Immutable snapshot of one successful server answer; negative counts are the UNKNOWN or
	 * NOT_USED sentinels, not real values.
	 */
	public static final class Result {
		public final boolean deleted;
		public final long nextMessage;
		public final int messages;
		public final int mails;
		public final int tasks;
		public final int rights;
		public final int serverIndex;
		public final List<WidgetItem> items;
		public final boolean itemsSupported;

		Result(int messages, int mails, int tasks, int rights,
				final boolean deleted, final long nextMessage, final int
				serverIndex, final List<WidgetItem> items, final boolean
				itemsSupported) {
			this.deleted = deleted;
			this.nextMessage = nextMessage;
			this.messages = messages;
			this.mails = mails;
			this.tasks = tasks;
			this.rights = rights;
			this.serverIndex = serverIndex;
			this.items = items;
			this.itemsSupported = itemsSupported;
		}

		/**
		 * Clamps the sentinels to zero so callers can add or show counts; e.g. NOT_USED (-2)
		 * becomes 0, while 7 stays 7.
		 */
		public int messagesOrZero() {
			return this.messages > 0 ? this.messages : 0;
		}

		public int mailsOrZero() {
			return this.mails > 0 ? this.mails : 0;
		}
	}

	private MessageCountChecker() {
	}

	private static final String TAG = "GoNetWidget";

	/**
	 * Shared by all callers and threads; it is reset near the start of each check and set by
	 * checkServer, so it reflects only the most recent check that got past serialization.
	 */
	private static volatile boolean lastLoginError = false;

	public static boolean isLoginError() {
		return lastLoginError;
	}

	/**
	 * Returns null when the request cannot be serialized, no server has a URL, or every server
	 * tried fails.
	 */
	public static Result check(final Context context, final
	RequestCheckMessageCount request) {
		final SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// servers are numbered 1..4; start with the one that answered last time
		int last = pref.getInt("pref_server_last_notification", 1);
		Result result = null;
		// A stored value out of range, e.g. 0 or 7, falls back to server 1.
		if (last < 1 || last > 4) {
			last = 1;
		}
		byte[] data;
		try {
			data = request.getBytes();
		} catch (final Exception e) {
			// Returning here happens before lastLoginError is reset, so the flag keeps its value
			// from the previous call.
			return null;
		}
		lastLoginError = false;
		if (Const.Pref.Server.hasURL(pref, last)) {
			result = checkServer(context, Const.Pref.Server.getURL(pref, last)
					, data, request, last);
		}
		// Skips the server already tried and ends as soon as a result arrives or one of the listed
		// error codes has set lastLoginError.
		for (int server = 1; result == null &&
				!lastLoginError && server <= 4; server
				++) {
			if (server != last && Const.Pref.Server.hasURL(pref, server)) {
				result = checkServer(context, Const.Pref.Server.getURL(pref,
						server), data, request, server);
			}
		}
		// Writes only when the winning server changed, so a steady setup does not commit on every
		// poll.
		if (result != null && result.serverIndex != last) {
			pref.edit().putInt("pref_server_last_notification", result
					.serverIndex).commit();
		}
		return result;
	}

	/**
	 * Returns null on any transport, HTTP, parse or server error, which lets check move on to the
	 * next server.
	 */
	private static Result checkServer(final Context context, final String url
			, final byte[] data, final RequestCheckMessageCount request,
			final int serverIndex) {
		// The response object is picked from the request; when it is null or a ResponseError,
		// nothing is sent and the method returns null.
		final Response response = Response.getResponse(request);
		if (response != null && !(response instanceof ResponseError)) {
			HttpsURLConnection con = null;
			try {
				con = HTTPSUtils.getConnection(context, url, null, false);
				if (con == null) {
					return null;
				}
				// Fixed-length mode streams the body without buffering it and requires exactly
				// data.length bytes to be written.
				con.setFixedLengthStreamingMode(data.length);
				final OutputStream out = con.getOutputStream();
				try {
					out.write(data);
				} finally {
					out.close();
				}
				final int http = con.getResponseCode();
				// Only 4xx and 5xx codes are treated as failures here; any other code goes on to
				// read the body.
				if (http / 100 == 4 || http / 100 == 5) {
					Log.w(TAG, "serwer " + serverIndex + ": HTTP " + http);
					return null;
				}
				final StringBuilder sb = new StringBuilder(1024);
				final BufferedReader in = new BufferedReader(new
						InputStreamReader(con.getInputStream(), "UTF-8"));
				try {
					String line;
					while ((line = in.readLine()) != null) {
						// readLine drops the line breaks, so the lines are joined without
						// separators before JSON parsing.
						sb.append(line);
					}
				} finally {
					in.close();
				}
				response.loadJson(sb.toString());
			} catch (final Exception e) {
				Log.w(TAG, "serwer " + serverIndex + ": " + e.getClass()
						.getSimpleName() + ": " + e.getMessage());
				return null;
			} finally {
				if (con != null) {
					// Runs on every path, including the early returns above.
					con.disconnect();
				}
			}
			if (!response.isOK() || !(response instanceof
					ResponseCheckMessageCount)) {
				Log.w(TAG, "serwer " + serverIndex + ": blad " + response
						.getErrorCode() + " " + response.getErrorMessage());
				final int code = response.getErrorCode();
				// these errors stop trying the remaining servers
				if (code == 101 ||
						code == 105 ||
						code == 201 ||
						code == 202 ||
						code == 211 ||
						code == 212) {
					lastLoginError = true;
				}
				// The stored token is removed only for codes 201 and 202, and only when this
				// request authenticated with a token.
				if ((code == 201 || code ==
						202) && request
						.usesToken()) {
					PreferenceManager.getDefaultSharedPreferences(context)
							.edit().remove("pref_notification_token").commit();
				}
				return null;
			}
			final ResponseCheckMessageCount rcm = (ResponseCheckMessageCount)
					response;
			// An answer without an item table counts as a failure, so the next server is tried.
			if (rcm.getItems() == null) {
				return null;
			}
			final String newToken = rcm.getToken();
			// A new non-empty token is stored encrypted and the stored password is removed, in a
			// single commit.
			if (newToken != null && newToken.length() > 0) {
				PreferenceManager.getDefaultSharedPreferences(context).edit()
						.putString("pref_notification_token", SecurePref.encrypt
								(newToken)).remove("pref_notification_password").commit();
			}
			// item keys: 1 messages, 2 mails, 3 tasks, 17 rights, 18 deleted flag
			final Integer msg = rcm.getItems().get(1);
			final Integer mail = rcm.getItems().get(2);
			// Example: kind 1 with items {1:5, 2:3} gives messages 5 and mails NOT_USED; a missing
			// key 3 or 17 gives UNKNOWN, and deleted is true only when key 18 equals 1.
			return new Result(request.getKind() != 2 && msg != null ? msg.intValue() :
					NOT_USED, request.getKind() != 1 && mail != null ? mail.intValue() :
					NOT_USED, rcm.getItems().get(3) != null ?
					rcm.getItems().get(3).intValue() :
					UNKNOWN, rcm.getItems().get(17)
					!= null ? rcm.getItems().get(17
			).intValue() : UNKNOWN, rcm.getItems().get(18) !=
					null && rcm.getItems().get(18).intValue()
					== 1, rcm.getNextMessage(), serverIndex, rcm
					.getListItems(), rcm.isItemsSupported());
		}
		return null;
	}
}
