package de.taldevan.marinenavigator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import de.taldevan.marinenavigator2serial.R;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/** A user's hand on the chart screen: the menu button, long presses with their context menu, drags, and activities opened for a result. */
final class ChartHand {
	private ChartHand() {
	}

	static ActivityController<? extends Activity> screen;

	/** Starts the app anew, with no dispatcher or service left from an earlier test's phone (Robolectric runs no resetter of a test's own shadow). */
	static MarineNavigator start() throws Exception {
		for (Class<?> type : new Class<?>[] {LocationDispatcher.class, GpsStatusDispatcher.class}) {
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		WaypointSymbols.reset();
		PhoneServices.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// animations off, as a phone's settings allow: Robolectric cuts the chart's endless scroll animator short
		Settings.Global.putFloat(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.WINDOW_ANIMATION_SCALE, 0);
		screen = StartApp.launch();
		return (MarineNavigator) screen.get();
	}

	/** Opens the options menu with the menu button and taps the item (submenu items included). */
	static void menu(Activity activity, int id) {
		activity.findViewById(R.id.menu).performClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0);
		idle(0);
		// storage asked for on the way, as when bsb_root was already there at the start: "Allow"
		while (StartApp.allowPermissions(activity)) {
			idle(0);
		}
	}

	/** The options menu's item as the menu shows it now. */
	static MenuItem menuItem(Activity activity, int id) {
		activity.findViewById(R.id.menu).performClick();
		return ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(id);
	}

	/** A long press on the chart at x, y and the context menu's item chosen; false when the menu hides the item. */
	static boolean press(Activity activity, float x, float y, int item) {
		View chart = activity.findViewById(R.id.navigation_view);
		long t = SystemClock.uptimeMillis();
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		idle(700);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		chart.createContextMenu(menu);
		MenuItem chosen = menu.findItem(item);
		boolean shown = chosen.isVisible();
		if (shown) {
			activity.onContextItemSelected(chosen);
		}
		activity.onContextMenuClosed(menu);
		chart.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle(0);
		return shown;
	}

	/** A finger drawn over the chart by dx, dy, then lifted; the chart's cursor settles a second later. */
	static void drag(Activity activity, float x, float y, float dx, float dy) {
		View chart = activity.findViewById(R.id.navigation_view);
		long t = SystemClock.uptimeMillis();
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int step = 1; step <= 4; step++) {
			chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * step, MotionEvent.ACTION_MOVE, x + dx * step / 4, y + dy * step / 4, 0));
		}
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		idle(1100);
	}

	/** A short tap on the chart. */
	static void tap(Activity activity, float x, float y) {
		View chart = activity.findViewById(R.id.navigation_view);
		long t = SystemClock.uptimeMillis();
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(100);
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The activity the caller opened for a result, running; null when none was opened. */
	static <T extends Activity> T opened(Activity caller, Class<T> type) {
		ShadowActivity.IntentForResult next = shadowOf(caller).peekNextStartedActivityForResult();
		if (next == null || next.intent.getComponent() == null || !next.intent.getComponent().getClassName().equals(type.getName())) {
			return null;
		}
		ActivityController<T> controller = Robolectric.buildActivity(type, next.intent).setup();
		return controller.get();
	}

	/** Hands the opened activity's result back to the caller, as Android does when it finishes. */
	static void giveBack(Activity caller, Activity opened) {
		ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
		Intent data = shadowOf(opened).getResultIntent();
		shadowOf(caller).receiveResult(next.intent, shadowOf(opened).getResultCode(), data);
		idle(0);
	}
}
