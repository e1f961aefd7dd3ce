/*
 * Holds one instance, created when the nested holder class is first initialized.
 */
package com.mivorio.dev137436.app333355;

public final class ProcessSingleton {
	private ProcessSingleton() { }

	static final class ProcessSingletonHolder {
		public static final ProcessSingleton INSTANCE = new ProcessSingleton();
	}
}
