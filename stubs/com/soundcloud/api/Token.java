// Stand-in for the SoundCloud java-api-wrapper's Token (the OAuth access token a login hands back);
// written for this project from the app's calls.
package com.soundcloud.api;

import java.io.Serializable;

public class Token implements Serializable {
	private static final long serialVersionUID = 1L;

	public final String access;
	public final String scope;

	public Token(String access, String scope) {
		this.access = access;
		this.scope = scope;
	}
}
