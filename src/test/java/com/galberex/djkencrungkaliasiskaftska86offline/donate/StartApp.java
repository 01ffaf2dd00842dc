/*
 * Builds and sets up AudioplayerActivity after Host.bindCacheService, then runs started services
 * and lays the window out. It clicks the first track cell and repeats both steps before reading
 * the cells and drawing the decor view. The fixed qualifiers make the screen 720 by 1280 pixels at
 * xhdpi density.
 */
package com.galberex.djkencrungkaliasiskaftska86offline.donate;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric (stubs/start.sh runs it, with the stand-in audio server): the
 * player screen, then a tap on its first track. Prints what the screen shows and saves it as
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		// The host's player takes every file as half a second of sound.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		Host.bindCacheService();
		AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
		// Started services are run after setup and again after the click, each time before layOut,
		// so the printed and drawn screen follows their work.
		Host.runStartedServices();
		View screen = activity.getWindow().getDecorView();
		// RecyclerView creates its child cells during layout, so getChildAt(0) below needs this
		// pass.
		layOut(screen);
		RecyclerView grid = activity.findViewById(R.id.tracks);
		grid.getChildAt(0).performClick();
		Host.runStartedServices();
		layOut(screen);

		System.out.println(activity.getTitle());
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			System.out.println(((TextView) cell.findViewById(R.id.track_title)).getText() + "  "
					+ ((TextView) cell.findViewById(R.id.track_status)).getText());
		}
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/screen.png");
	}

	/**
	 * Measures the view exactly at the display's pixel size and places it at the origin. Without
	 * this, the view's width and height stay zero and Bitmap.createBitmap would reject them.
	 */
	private static void layOut(View screen) {
		int width = screen.getResources().getDisplayMetrics().widthPixels;
		int height = screen.getResources().getDisplayMetrics().heightPixels;
		screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, width, height);
	}
}
