package com.mivorio.dev137436.app333355;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the subclass's content, makes its toolbar the action bar,
 * starts the analytics session once and logs each screen as a page view.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * A parent screen is reachable when one of the class names the screen lists exists in this
	 * build.
	 */
	static final class ParentChecker {
		boolean isReachable(Activity activity, String flavor) {
			if (activity instanceof MivorioActivity) {
				String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
				if (names != null) {
					for (String name : names) {
						try {
							Class.forName(name);
							return true;
						} catch (ClassNotFoundException ignored) {
						}
					}
				}
			}
			return false;
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract void onToolbarSwatchReady(int bg, int fg);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The session starts once for the app; AppLaunchCallback logs the launch when it does.
		com.flurry.android.a.a(getApplicationContext(), new AppLaunchCallback());
		setContentView();

		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar ab = getSupportActionBar();
				if (ab != null) {
					ab.setDisplayHomeAsUpEnabled(isParentReachable());
				}
			}
		}
		AnalyticsTracker.logPageView(getActivityTypeForAnalytics());
	}

	protected final void setToolbarTitle(int titleId) {
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setTitle(titleId);
		} else {
			setTitle(titleId);
		}
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateShared) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStop() {
		super.onStop();
		LifecycleHelper.onActivityStopped(this);
	}
}
