package com.galberex.djkencrungkaliasiskaftska86offline.donate;

import java.util.Map;

/**
 * What AudioLoader learnt of a track over HTTP: the address its data is read from and the headers
 * (the session cookies) that reading it needs.
 */
public class TrackInfo {
	public final String url;
	public final Map<String, String> headers;

	public TrackInfo(String url, Map<String, String> headers) {
		this.url = url;
		// The map is kept as given, not copied, so later changes to it show through.
		this.headers = headers;
	}
}
