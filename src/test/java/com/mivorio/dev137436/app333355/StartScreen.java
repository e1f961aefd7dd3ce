package com.mivorio.dev137436.app333355;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertTrue;

/**
 * The README's start command: opens a declared screen (-Dscreen=Name, Radio55283 by default) as
 * a user opens it, prints its visible text and saves a picture of its window under target/.
 * Left out of the test run; run it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

	@Test
	public void start() throws Exception {
		String name = System.getProperty("screen", "Radio55283");
		Class<? extends Activity> screen = Class.forName(getClass().getPackage().getName() + "." + name)
				.asSubclass(Activity.class);
		Host.install();
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		Host.run();
		awaitLoaders();

		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		System.out.println("== " + name + " ==");
		printTexts(root);

		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + png.getAbsolutePath());
		assertTrue(png.length() > 0);
	}

	/**
	 * A screen's cursor loaders query on the support library's own pool: this waits, 5 s at most,
	 * until that pool is idle, then idles the main looper so their results are delivered.
	 */
	private static void awaitLoaders() throws Exception {
		Field pool = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
		pool.setAccessible(true);
		ThreadPoolExecutor loaders = (ThreadPoolExecutor) pool.get(null);
		for (int waited = 0; waited < 5000; waited += 10) {
			if (loaders.getActiveCount() == 0 && loaders.getQueue().isEmpty()) {
				Host.run();
				if (loaders.getActiveCount() == 0 && loaders.getQueue().isEmpty()) {
					return;
				}
			}
			Thread.sleep(10);
		}
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
