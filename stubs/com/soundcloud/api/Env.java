// Stand-in for the SoundCloud java-api-wrapper's Env (which API host the wrapper talks to);
// written for this project from the app's calls.
package com.soundcloud.api;

public enum Env {
	LIVE("http://api.soundcloud.com");

	final String base;

	Env(String base) {
		this.base = base;
	}
}
