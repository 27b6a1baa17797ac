package jp.weltedex.sapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import gameserver.GameServer;
import jp.weltedex.sapp.activity.MainActivity;
import jp.weltedex.sapp.common.Preferences;
import jp.weltedex.sapp.common.Util;

/**
 * The game server stand-in behind the sapp.server setting, and AsyncTasks run on demand.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	protected GameServer server;
	protected final PausedExecutorService executor = new PausedExecutorService();

	@Before
	public void startServer() throws Exception {
		server = new GameServer();
		// Set before every test so that tasks read the address of this test's server, not of an
		// earlier one.
		System.setProperty(Util.SERVER_PROPERTY, server.url());
		// Background work of every AsyncTask waits in this executor until settle() runs it.
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	@After
	public void stopServer() {
		// Cleared after each test; otherwise the next test would read the address of a stopped
		// server.
		System.clearProperty(Util.SERVER_PROPERTY);
		server.stop();
	}

	/** Runs the background tasks and the main looper until nothing is left. */
	protected void settle() {
		// Loops because finished background work posts to the main looper, and main looper work
		// can start new tasks.
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (executor.runAll() > 0);
		// Delivers what the last batch of background work posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** MainActivity started with a stored uid, as TopActivity hands over to it. */
	protected MainActivity launchMain(String uid) {
		// Stored before the activity is built, because it is read during setup().
		Preferences.getInstance().putString(Preferences.Key.UID_NAME, uid);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		return activity;
	}

	/** Calls a method of the jsInterface object that MainActivity added to its WebView, as the page does. */
	protected static void js(MainActivity activity, String method, String... args) throws Exception {
		// Looks the object up by the same name that MainActivity registers it under.
		Object jsInterface = shadowOf(activity.mWebView).getJavascriptInterface("jsInterface");
		Class<?>[] types = new Class<?>[args.length];
		// Every bridge method is looked up with String parameters only, one per argument.
		Arrays.fill(types, String.class);
		Method m = jsInterface.getClass().getMethod(method, types);
		// Allows the call when the class of the interface object is not public.
		m.setAccessible(true);
		m.invoke(jsInterface, (Object[]) args);
	}
}
