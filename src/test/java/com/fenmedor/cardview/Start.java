/*
 * Takes the first activity the package manager returns for a MAIN/LAUNCHER intent in the app's
 * package and requires it to be a MainActivity subclass; asSubclass throws otherwise. Native
 * graphics mode makes the draw into the bitmap produce real pixels.
 */
package com.fenmedor.cardview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fenmedor.cardview.view.CardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as Android starts its launcher activity, prints the home
 * screen's cards and writes a screenshot to target/home.png. Not part of the test run:
 * mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) throws if no launcher activity is declared; when several match, the first one
		// returned wins.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launch, 0).get(0);
		Class<?> activityClass = Class.forName(launcher.activityInfo.name);
		MainActivity activity = (MainActivity) Robolectric
				.buildActivity(activityClass.asSubclass(MainActivity.class), launch).setup().get();
		// Idling runs the posted layout work, so the decor view has a real size before the bitmap
		// is made; createBitmap throws on a zero width or height.
		shadowOf(Looper.getMainLooper()).idle();

		View window = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		CardView cards = (CardView) activity.findViewById(R.id.cardView1);
		// Four rounds with one swipe each print the cards in carousel order, starting from the
		// centre card.
		for (int i = 0; i < 4; i++) {
			View card = HomeScreen.centreCard(cards);
			System.out.println(((TextView) card.findViewById(R.id.textView1)).getText() + " - "
					+ ((TextView) card.findViewById(R.id.textView2)).getText());
			HomeScreen.swipe(cards, -1);
		}
		System.out.println("screenshot: target/home.png");
	}
}
