package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.sylatro.android.views.IconView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ContentServer;

/**
 * The start command's host (README, "Start"), standing in for Android: starts the content server
 * stand-in, launches the app's launcher activity, runs the services and follows the activity it
 * starts, then prints that screen's board names and saves it as target/start-home.png. Not a test:
 * run it with mvn test -Dtest=AppStart. The screen is 480x800 px.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h533dp-hdpi")
public class AppStart {
	@Test
	public void start() throws Exception {
		ContentServer.start();
		// The native graphics runtime looks up its JNI classes on first use, which must be on the
		// main thread: the app decodes its first images on worker threads.
		File none = File.createTempFile("none", ".png");
		BitmapFactory.decodeFile(none.getPath());
		none.delete();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity splash = launch(launch);
		until(splash::isFinishing, 30000);
		runServices(splash);
		Intent next = shadowOf(splash).getNextStartedActivity();
		if (next == null) throw new AssertionError("the splash opened no screen");
		Activity home = launch(next);
		runServices(home);

		List<IconView> icons = new ArrayList<IconView>();
		find(home.getWindow().getDecorView(), icons);
		final List<Drawable> first = new ArrayList<Drawable>();
		for (IconView icon : icons) first.add(icon.getIcon().getDrawable());
		// The boards' own pictures replace the default icons when they arrive.
		until(() -> {
			for (int i = 0; i < icons.size(); i++) {
				if (icons.get(i).getId() >= 0 && icons.get(i).getIcon().getDrawable() == first.get(i)) return false;
			}
			return true;
		}, 15000);

		System.out.println("Screen: " + home.getClass().getName());
		System.out.println("Boards: " + names(icons));
		View more = null;
		for (IconView icon : icons) if (icon.getId() == -1) more = icon;
		if (more != null) {
			more.performClick();
			PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			List<IconView> inPop = new ArrayList<IconView>();
			if (pop != null) find(pop.getContentView(), inPop);
			System.out.println("More: " + names(inPop));
			pop.dismiss();
		}
		shadowOf(Looper.getMainLooper()).idle();

		View screen = home.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File png = new File(System.getProperty("stub.out", "target"), "start-home.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	@SuppressWarnings("unchecked")
	private static Activity launch(Intent intent) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Runs the services the activity asked for, as Android would. */
	@SuppressWarnings("unchecked")
	private static void runServices(Activity activity) throws Exception {
		for (Intent intent; (intent = shadowOf(activity).getNextStartedService()) != null;) {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		}
	}

	private static void find(View view, List<IconView> into) {
		if (view instanceof IconView) {
			into.add((IconView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), into);
		}
	}

	private static String names(List<IconView> icons) {
		StringBuilder names = new StringBuilder();
		for (IconView icon : icons) {
			if (icon.getTitleString().length() == 0) continue;
			names.append(names.length() == 0 ? "" : " | ").append(icon.getTitleString());
		}
		return names.toString();
	}

	private static void until(BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}
}
