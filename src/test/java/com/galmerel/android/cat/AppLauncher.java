/*
 * Drives the app's activities under Robolectric the way the system would, for a person to watch
 * rather than to assert anything. launch builds the launcher activity from the package's launch
 * intent and then polls. On each pass it idles the main looper and either starts the activity the
 * app asked for, pushing its controller, or pops and destroys the top one once it is finishing and
 * resumes the one below. After each pass, show prints the visible texts and saves a PNG of the top
 * screen whenever its key changes. The run ends when the stack empties or nothing new appears for
 * 8000 ms, and then every remaining activity is finished and destroyed, top first.
 */
package com.galmerel.android.cat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android would (not a test: run it with -Dtest=AppLauncher). It plays the host's
 * part only: creates the launcher activity, follows each activity the foreground one starts, goes
 * back to the one below when it finishes, and prints and saves (target/screens/) each screen.
 * Start stubs/KeyServer.java first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	/**
	 * Controllers of the live activities; peek is the foreground one, start pushes and the loop
	 * pops.
	 */
	final ArrayDeque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	/**
	 * Counts the saved pictures and gives each file its two-digit prefix, so the files sort in the
	 * order the screens were shown.
	 */
	int shots = 0;

	@Test
	public void launch() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		start(launch);
		String last = show();
		// The quiet timer restarts whenever show returns a different key; 8000 ms without a new
		// key ends the loop.
		long quietSince = System.currentTimeMillis();
		while (!stack.isEmpty() && System.currentTimeMillis() - quietSince < 8000) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
			// Robolectric records the activities the app starts instead of running them, so taking
			// the next one here is what moves the app forward; intents without a component are
			// ignored.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				start(next);
			} else if (stack.peek().get().isFinishing()) {
				// Pause, stop and destroy in that order follow the lifecycle of a finished
				// activity; the one below gets restart and resume because start left it stopped.
				stack.pop().pause().stop().destroy();
				if (!stack.isEmpty()) stack.peek().restart().resume();
			}
			// show needs a top activity, so an empty stack gives the empty key instead.
			String now = stack.isEmpty() ? "" : show();
			if (!now.equals(last)) {
				last = now;
				quietSince = System.currentTimeMillis();
			}
		}
		// Anything still open at timeout is finished first, so it goes through a finishing
		// teardown rather than a plain destroy.
		while (!stack.isEmpty()) {
			stack.peek().get().finish();
			stack.pop().pause().stop().destroy();
		}
	}

	/**
	 * Loads the activity class named by the intent's component and runs it through create, start
	 * and resume with that intent, after pausing and stopping the current top. Throws if the class
	 * is missing or is not an Activity.
	 */
	void start(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		if (!stack.isEmpty()) stack.peek().pause().stop();
		stack.push(Robolectric.buildActivity(type, intent).setup());
	}

	/** Prints the foreground screen (and a showing dialog) when it is new, and saves a picture of it. */
	String show() throws Exception {
		Activity activity = stack.peek().get();
		StringBuilder text = new StringBuilder();
		texts(activity.getWindow().getDecorView(), text);
		Dialog dialog = ShadowDialog.getLatestDialog();
		View screen = activity.getWindow().getDecorView();
		// The latest dialog counts only if it is showing and owner resolves its context to this
		// very activity, so a dialog left from another screen is ignored.
		if (dialog != null && dialog.isShowing() && owner(dialog.getContext()) == activity) {
			text.append("\n  [dialog]");
			texts(dialog.getWindow().getDecorView(), text);
			screen = dialog.getWindow().getDecorView();
		}
		String page = "== " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"" + text;
		// a new screen is a new activity or dialog; a ticking clock on the same one is not
		String key = activity + "/" + (screen == activity.getWindow().getDecorView() ? "" : dialog);
		// Returning here skips both the printout and the picture.
		if (key.equals(lastPage)) return key;
		lastPage = key;
		System.out.println(page);
		// A view that was never laid out has zero size, and Bitmap.createBitmap rejects a zero
		// width or height, so such a screen is printed but not saved.
		if (screen.getWidth() > 0 && screen.getHeight() > 0) {
			// Measuring with EXACTLY specs at the view's own size and laying it out at the origin
			// settles the tree before it is drawn into the bitmap.
			screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
			screen.layout(0, 0, screen.getWidth(), screen.getHeight());
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			// Fills the bitmap with opaque white first, so areas the views leave transparent come
			// out white in the PNG.
			bitmap.eraseColor(0xFFFFFFFF);
			screen.draw(new Canvas(bitmap));
			File dir = new File("target/screens");
			dir.mkdirs();
			File file = new File(dir, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("   saved " + file);
		}
		return key;
	}

	String lastPage = "";

	/**
	 * Follows base contexts until it reaches an Activity or a context that is not a wrapper, and
	 * returns that; a dialog's wrapped context thus resolves to its activity.
	 */
	static Context owner(Context context) {
		while (context instanceof ContextWrapper && !(context instanceof Activity))
			context = ((ContextWrapper) context).getBaseContext();
		return context;
	}

	/**
	 * Depth-first walk that adds each shown TextView's class name and non-empty text on its own
	 * line. isShown is false when the view or any ancestor is hidden, so hidden subtrees are
	 * skipped; buttons and edit fields are TextViews, so their labels and contents appear too.
	 */
	static void texts(View view, StringBuilder out) {
		if (!view.isShown()) return;
		if (view instanceof TextView) {
			CharSequence t = ((TextView) view).getText();
			if (t != null && t.length() > 0) out.append("\n  ").append(view.getClass().getSimpleName()).append(": ").append(t);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
		}
	}
}
