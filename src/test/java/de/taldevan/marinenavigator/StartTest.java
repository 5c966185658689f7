/*
 * Checks what the app does on start, using StartApp.launch to run the launcher activity with its
 * permissions allowed and the screen settled. The first test expects the world chart with the
 * serial-code dialog fragment over it, the storage folders and default preferences written, the
 * collision-alert notification channel created, a running GpsLogger, and the main controls shown.
 * The second test sets a mark and a scroll mode, destroys the activity and launches again to see
 * both restored.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import de.taldevan.marinenavigator.w0.SerialCodeDialog;
import de.taldevan.marinenavigator2serial.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartShowsWorldChartBehindSerialDialog() throws Exception {
		// launch empties the app's process-wide singletons for this test's application before
		// starting the activity.
		FragmentActivity activity = (FragmentActivity) StartApp.launch().get();

		assertEquals("world", MarineNavigator.getChartView().getChart().name);
		assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SerialCodeDialog));
		// The first storage directory is where the app creates its charts and headers folders.
		File storage = NavigatorUtils.getStorageDirectories(activity)[0];
		assertTrue(new File(storage, "charts/Default").isDirectory());
		assertTrue(new File(storage, "headers").isDirectory());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals(new File(Environment.getExternalStorageDirectory(), "bsb_root").getPath(), prefs.getString("bsb_root", null));
		assertEquals("Default", prefs.getString("ChartSetName", null));
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(notifications.getNotificationChannel("aisCollisionAlert"));
		// This is non-null only if the start left a running GpsLogger instance.
		assertNotNull(PhoneServices.get(GpsLogger.class));
		for (int id : new int[] {R.id.compass, R.id.earth, R.id.lupe_plus, R.id.lupe_minus, R.id.menu, R.id.dashboard}) {
			assertTrue(activity.findViewById(id).isShown());
		}
	}

	@Test
	public void secondStartRestoresChartMarkAndScrollMode() throws Exception {
		// Both launches in this test share one application, so the second launch skips the reset
		// and keeps process-wide state, as a restarted activity in a live process would.
		ActivityController<? extends Activity> first = StartApp.launch();
		Activity activity = first.get();
		NavigationView navigation = activity.findViewById(R.id.navigation_view);
		navigation.mark.setPosition(new GpsPosition(10.5, 54.25));
		navigation.mark.show();
		activity.findViewById(R.id.scroll_mode).performClick();
		// Settling runs the work posted by the click before the scroll mode is read.
		StartApp.settle(activity);
		ChartTouchController.ScrollMode mode = ((MarineNavigator) activity).getMapController().getScrollMode();
		// Pause, stop and destroy run in lifecycle order, so the activity can save its state
		// before the second launch.
		first.pause().stop().destroy();

		Activity second = StartApp.launch().get();
		ChartView restored = MarineNavigator.getChartView();
		assertEquals("world", restored.getChart().name);
		NavigationView restoredNavigation = second.findViewById(R.id.navigation_view);
		assertTrue(restoredNavigation.mark.isVisible());
		assertEquals(54.25, restoredNavigation.mark.getPosition().getLatitude(), 1e-4);
		assertEquals(mode, ((MarineNavigator) second).getMapController().getScrollMode());
	}
}
