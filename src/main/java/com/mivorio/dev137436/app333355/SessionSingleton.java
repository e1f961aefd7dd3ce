/*
 * Holds one instance, created when the nested holder class is first initialized.
 */
package com.mivorio.dev137436.app333355;

public final class SessionSingleton {
	private SessionSingleton() { }

	static final class SessionSingletonHolder {
		public static final SessionSingleton INSTANCE = new SessionSingleton();
	}
}
