package de.elnevo.android.mensaplan;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, with the menu server serving the file named by -Dmenu;
 * saves a screenshot and prints the texts on the current tab. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		MenuServer server = new MenuServer(new File(System.getProperty("menu", "menu.json")));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		do {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		} while (activity.isDownloadInProgress());
		server.stop();

		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target/mensaplan.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png);

		System.out.println(MainActivityTest.page(activity));
	}
}
