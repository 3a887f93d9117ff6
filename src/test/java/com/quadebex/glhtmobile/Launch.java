package com.quadebex.glhtmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import com.quadebex.glhtmobile.unit.PullToRefreshWebView;

import server.ShopServer;

/**
 * The start: plays the system's part on Robolectric. Starts the backend stand-in, launches the
 * manifest's LAUNCHER activity, idles the main looper in real time, builds each activity the app
 * starts, and stops on the tab screen once its home page has loaded. Run: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	/** The activities the app runs, oldest first; the last one not finishing is the front. */
	public static final List<Activity> screens = new ArrayList<Activity>();

	@Test
	public void start() throws Exception {
		ShopServer.start();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		open(main.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name)));
		// Waits up to 30 s of real time for the tab screen's home page to load.
		long end = System.currentTimeMillis() + 30000;
		String shown = null;
		while (System.currentTimeMillis() < end && shown == null) {
			run(200);
			Activity front = front();
			// The tab host's current tab holds the page in a PullToRefreshWebView under wv_main.
			// Each null covers a step that is not built yet.
			if (front instanceof ActivityGroup) {
				Activity tab = ((ActivityGroup) front).getLocalActivityManager().getCurrentActivity();
				View holder = tab == null ? null : tab.findViewById(R.id.wv_main);
				WebView web = holder == null ? null : ((PullToRefreshWebView) holder).getRefreshableView();
				ShadowWebView.LoadDataWithBaseURL page = web == null ? null : shadowOf(web).getLastLoadDataWithBaseURL();
				if (page != null) {
					// One more second so the header and page settle before they are printed and
					// drawn.
					run(1000);
					System.out.println("front: " + front.getClass().getSimpleName() + " / tab " + tab.getClass().getSimpleName());
					System.out.println("header title: " + title(tab));
					System.out.println("page loaded: " + page.historyUrl);
					System.out.println(page.data);
					shown = page.historyUrl;
				}
			}
		}
		// The screen is saved even when no page loaded, so the picture shows where the start
		// stopped.
		save(front(), "target/screen.png");
		if (shown == null) throw new AssertionError("the tab screen's home page did not load");
	}

	/** Builds the activity an Intent names, as the system would, and lets it show. */
	public static Activity open(Intent intent) throws Exception {
		// Only Intents that name a component reach here. asSubclass throws if the class is not an
		// Activity.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		// Screens this one starts during setup stay in its shadow until the next run() opens them.
		screens.add(controller.get());
		System.out.println("screen started: " + cls.getSimpleName());
		return controller.get();
	}

	/** Lets ms of real time pass on the main looper, opening every screen the app starts in it. */
	public static void run(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// do-while, so at least one step runs even when ms is 0.
		do {
			// The real sleep lets worker threads and the server progress. idleFor then runs the
			// main-looper tasks due within the same 20 ms.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// A copy, because open() adds to screens while it is walked.
			for (Activity act : new ArrayList<Activity>(screens)) {
				Intent next;
				// This drains every started Intent, so a test that checks one must read it before
				// the next run().
				while ((next = shadowOf(act).getNextStartedActivity()) != null) {
					String pkg = RuntimeEnvironment.getApplication().getPackageName();
					// Only the app's own activities are built. Any other Intent, such as a dial or
					// share, is printed and dropped.
					if (next.getComponent() != null && next.getComponent().getPackageName().equals(pkg)) {
						open(next);
					} else {
						System.out.println("system intent: " + next);
					}
				}
			}
		} while (System.currentTimeMillis() < end);
	}

	/** The newest screen that is not finishing. */
	public static Activity front() {
		// Newest first. Returns null when no screen was started or all are finishing.
		for (int i = screens.size() - 1; i >= 0; i--) {
			if (!screens.get(i).isFinishing()) return screens.get(i);
		}
		return null;
	}

	private static String title(Activity act) {
		// The first shown of the three header texts is the title, and "" when none shows.
		for (int id : new int[] { R.id.title, R.id.title_lable, R.id.header_search_textView }) {
			View v = act.findViewById(id);
			if (v instanceof TextView && v.isShown()) return ((TextView) v).getText().toString();
		}
		return "";
	}

	private static void save(Activity act, String file) throws Exception {
		View root = act.getWindow().getDecorView();
		// A fixed 480×800 layout gives the window a size to draw at. NATIVE graphics mode makes
		// the draw produce real pixels.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved: " + file);
	}
}
