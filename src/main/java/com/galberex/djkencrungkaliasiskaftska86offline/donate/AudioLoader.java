package com.galberex.djkencrungkaliasiskaftska86offline.donate;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Asks the server of a track for it (a HEAD request sending the session cookies) on its own
 * thread, then reports the cookies with a response code, and the TrackInfo, or null when the
 * track can't be had.
 */
class AudioLoader extends Thread {
	interface LoadCallback {
		void onLoaded(TrackInfo track);

		void onResponse(String cookies, int responseCode);
	}

	/** The server kept the session: the cookies are those sent. */
	static final int RESPONSE_OK = 0;
	/** The server started a session: the cookies are new. */
	static final int RESPONSE_NEW_SESSION = -1;
	/** The request failed: the cookies are those sent. */
	static final int RESPONSE_FAILED = -2;
	/** The server replaced the session: the cookies are new. */
	static final int RESPONSE_SESSION_CHANGED = -3;

	private final String url;
	private final String cookies;
	private final LoadCallback callback;

	AudioLoader(String url, String cookies, LoadCallback callback) {
		this.url = url;
		// Null cookies count as none, so no Cookie header is sent.
		this.cookies = cookies != null ? cookies : "";
		this.callback = callback;
	}

	@Override
	public void run() {
		String newCookies = cookies;
		int code = RESPONSE_FAILED;
		TrackInfo track = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// HEAD fetches only the headers and the final URL, no body.
			connection.setRequestMethod("HEAD");
			if (!cookies.isEmpty()) {
				connection.setRequestProperty("Cookie", cookies);
			}
			// Any status but 200 ends as RESPONSE_FAILED with a null track. Redirects are
			// followed, so getURL gives the final address.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				StringBuilder jar = new StringBuilder();
				for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
					if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
						for (String setCookie : header.getValue()) {
							// Only each cookie's name=value part is kept. For example, "sid=abc;
							// Path=/" and "lang=en" give "sid=abc; lang=en".
							jar.append(jar.length() > 0 ? "; " : "").append(setCookie.split(";")[0]);
						}
					}
				}
				code = RESPONSE_OK;
				if (jar.length() > 0) {
					newCookies = jar.toString();
					// New cookies replace those sent rather than merging with them.
					code = cookies.isEmpty() ? RESPONSE_NEW_SESSION : RESPONSE_SESSION_CHANGED;
				}
				Map<String, String> headers = newCookies.isEmpty()
						? Collections.<String, String>emptyMap()
						: Collections.singletonMap("Cookie", newCookies);
				track = new TrackInfo(connection.getURL().toString(), headers);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Both callbacks always run on this thread, onResponse first, even after a failure.
		callback.onResponse(newCookies, code);
		callback.onLoaded(track);
	}
}
