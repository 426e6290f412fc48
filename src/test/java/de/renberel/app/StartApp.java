/*
 * The launcher intent's component name is turned into an Activity class by reflection, so the test
 * starts whatever the manifest names. The screen is given focus, and output waits until the server
 * has seen at least five requests. Native graphics mode lets the decor view really draw into the
 * Bitmap, which is laid out at a fixed 480 by 800.
 */
package de.renberel.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start as its host would do it: the launcher intent of the manifest creates the main
 * screen; then the texts on screen are printed and the window is drawn to target/start.png.
 * Run with: mvn test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		main.onWindowFocusChanged(true);
		// At least five requests must reach the server before texts are printed or the screen is
		// drawn.
		waitFor(() -> server.requests().size() >= 5);
		final View root = main.getWindow().getDecorView();
		print(root);
		// Measured and laid out by hand at exactly 480 by 800, so drawing doesn't depend on the
		// size of the emulated display.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality value of 100 has no effect on the image.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window written to target/start.png");
	}

	/**
	 * Walks the view tree depth first, skipping views that aren't shown along with all their
	 * children, and prints every non-empty TextView text, buttons included, since Button is a
	 * TextView.
	 */
	private static void print(View view) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		}
	}
}
