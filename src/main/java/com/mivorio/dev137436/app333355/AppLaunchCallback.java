/*
 * Its a() override passes the package name to a.a as a key-value pair, then passes it again in a
 * one-entry map under "app_launch".
 */
package com.mivorio.dev137436.app333355;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchCallback implements com.flurry.android.b {
	@Override
	public final void a() {
		a.a("package_name", "com.mivorio.dev137436.app333355");
		Map<String, String> eventParams = new HashMap<>();
		eventParams.put("package_name", "com.mivorio.dev137436.app333355");
		a.a("app_launch", eventParams);
	}
}
