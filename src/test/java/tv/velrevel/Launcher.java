/*
 * Launches the app from its launcher intent and follows the chain of screens it opens by itself,
 * saving a PNG of every screen that is not finishing. The walk ends when follow gives null. The
 * first-start screen opens nothing by itself, so the walk presses its visible rightText button to
 * go on to home. save numbers the files through mCount in the order the screens were reached.
 */
package tv.velrevel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app from its launcher intent, follows the activities it starts and saves each screen
 * as target/screens/N-Name.png. Run by `mvn -B test -Pstart`; left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

	/**
	 * Screens saved so far in this run; it is the file name prefix, so the files sort in visit
	 * order.
	 */
	private int mCount;

	@Test
	public void start() throws Exception {
		AppRunner.boot();
		Activity activity = AppRunner.start(AppRunner.launcherIntent());
		while (activity != null) {
			if (!activity.isFinishing()) {
				save(activity);
			}
			Activity next = AppRunner.follow(activity);
			if (next == null && activity.findViewById(R.id.rightText) != null && !activity.isFinishing()) {
				// the first-start screen goes on to home through its title-bar button
				View goOn = activity.findViewById(R.id.rightText);
				if (goOn.getVisibility() == View.VISIBLE && goOn.performClick()) {
					next = AppRunner.follow(activity);
				}
			}
			activity = next;
		}
	}

	private void save(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; NATIVE graphics mode lets draw produce
		// real pixels rather than a blank image.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		// The pre-increment makes the first file 1-Name.png.
		File file = new File(dir, (++mCount) + "-" + activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file);
	}
}
