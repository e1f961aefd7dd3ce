/*
 * Stand-in for the Flurry analytics agent. The agent on Maven Central has no class or member under
 * these names and starts only with an API key, which the app doesn't hold. This keeps the session
 * flag and the logged events in memory and tells the session listener when a session starts; it
 * sends nothing anywhere. Only the members that the app calls are here, under the names it calls.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class a {
	private static boolean sessionActive;
	private static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	private a() { }

	/** Starts the session once; the listener hears of each start. */
	public static synchronized void a(Context context, b listener) {
		if (!sessionActive) {
			sessionActive = true;
			if (listener != null) {
				listener.a();
			}
		}
	}

	/** Whether a session is running. */
	public static synchronized boolean a() {
		return sessionActive;
	}

	/** Ends the session. */
	public static synchronized void b() {
		sessionActive = false;
	}

	/** Logs a named string pair. */
	public static void a(String key, String value) {
		events.add(key + "=" + value);
	}

	/** Logs an event with its parameters. */
	public static void a(String eventName, Map<String, String> parameters) {
		events.add(eventName + parameters);
	}

	/** The events logged so far, oldest first. */
	public static List<String> c() {
		return new ArrayList<String>(events);
	}
}
