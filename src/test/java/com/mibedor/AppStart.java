/*
 * Launches the app on a fresh simulated device and dumps what appears. Every visible text of the
 * window and of each showing dialog is printed to standard output. The window and those dialogs
 * are drawn into one PNG.
 */
package com.mibedor;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app on its host, Robolectric: a device with a mounted SD card launches OFActivity
 * from its launcher, the engine's start callbacks arrive, then the texts on the screen are
 * printed and the screen is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppHost.newDevice();
		OFActivity activity = AppHost.launch();

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so the whole window fits in it.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		System.out.println("Screen texts:");
		printTexts(screen);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				View dialog_view = dialog.getWindow().getDecorView();
				canvas.save();
				// Centres each dialog over the window: a 300-pixel-wide dialog on a 480-pixel-wide
				// screen is shifted 90 pixels right.
				canvas.translate((screen.getWidth() - dialog_view.getWidth()) / 2f, (screen.getHeight() - dialog_view.getHeight()) / 2f);
				dialog_view.draw(canvas);
				canvas.restore();
				printTexts(dialog_view);
			}
		}
		File png = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen written to " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// A view that is not VISIBLE is skipped together with all its children, so hidden texts
		// are not printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
