/*
 * Drives the licence check that MarineNavigator runs at start: its permission requests, its
 * four-field serial dialog, the request the dialog sends to LicenceServer and the token kept in
 * the default preferences. The tests launch the app with StartApp and find the dialog among its
 * fragments. They type into the fields and read them back joined by bars. until pumps the main
 * looper while background requests run, and ChartSetActivationTest uses it too.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import de.taldevan.marinenavigator.w0.SerialCodeDialog;
import de.taldevan.marinenavigator2serial.R;

import java.util.function.BooleanSupplier;

import licence.LicenceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The licence check at start against the stand-in licence server, which refuses every serial. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h400dp-land-mdpi")
public class LicenceTest {

	/**
	 * Permission names are written as strings; request code 10 asks for this one.
	 */
	private static final String PHONE = "android.permission.READ_PHONE_STATE";
	private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

	@Test
	public void refusedSerialShowsTheRefusalAndTheDialogAgain() throws Exception {
		LicenceServer.start();
		MarineNavigator app = (MarineNavigator) StartApp.launch().get();
		// the phone identity was asked for (launch allows only what is asked)
		assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(PHONE));
		SerialCodeDialog first = serialDialog(app);
		AlertDialog dialog = (AlertDialog) first.getDialog();
		// Twenty lowercase characters typed into the first field are spread five per field and
		// uppercased.
		type(dialog, "abcde12345fghij67890");
		assertEquals("ABCDE|12345|FGHIJ|67890", fields(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> ShadowToast.getLatestToast() != null);
		// Settling lets the dialog shown after the refusal be added.
		StartApp.settle(app);

		assertEquals("Error: Wrong Serial Code", ShadowToast.getTextOfLatestToast());
		// The recorded request sends the device UUID, the version code and the serial joined by
		// dashes, and it ends in a space.
		assertEquals("GET /license-verification/activation.php?did=" + DeviceUuid.getInstance(app).getUuid() + "&vc="
				+ app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode + "&serial=ABCDE-12345-FGHIJ-67890 ",
				LicenceServer.lastRequest());
		// After a refusal a new dialog instance is shown, filled in with the serial that was
		// refused.
		SerialCodeDialog again = serialDialog(app);
		assertNotSame(first, again);
		assertTrue(again.getDialog().isShowing());
		assertEquals("ABCDE|12345|FGHIJ|67890", fields((AlertDialog) again.getDialog()));
		assertFalse(app.isFinishing());
		// A refused serial leaves no token stored.
		assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("token", null));
	}

	@Test
	public void serialFieldsTakeFiveCharactersEachAndOkOnlyWhenAllAreFull() throws Exception {
		MarineNavigator app = (MarineNavigator) StartApp.launch().get();
		AlertDialog dialog = (AlertDialog) serialDialog(app).getDialog();
		// Twenty-three characters are typed, and the three beyond the twentieth are lost.
		type(dialog, "abcde12345fghij67890xyz");
		// the overflow of the last field is dropped
		assertEquals("ABCDE|12345|FGHIJ|67890", fields(dialog));
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		// a deletion pulls the next fields' characters back
		field(dialog, R.id.serial1).getText().delete(2, 3);
		assertEquals("ABDE1|2345F|GHIJ6|7890", fields(dialog));
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		field(dialog, R.id.serial4).append("k");
		assertEquals("ABDE1|2345F|GHIJ6|7890K", fields(dialog));
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		// Field 2 shrinks from five characters to two, so it pulls GHI from field 3, which pulls
		// 789 from field 4, leaving 0K there and 17 characters in all.
		field(dialog, R.id.serial2).setText("23");
		assertEquals("ABDE1|23GHI|J6789|0K", fields(dialog));
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
	}

	@Test
	public void deniedPhoneIdentityOrCancelClosesTheApp() throws Exception {
		MarineNavigator app = (MarineNavigator) StartApp.launch().get();
		// Code 10 is the phone identity request; a refusal shows a toast and finishes the app.
		app.onRequestPermissionsResult(10, new String[] {PHONE}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("Permission to read phone identity required", ShadowToast.getTextOfLatestToast());
		assertTrue(app.isFinishing());

		app = (MarineNavigator) StartApp.launch().get();
		((AlertDialog) serialDialog(app).getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		StartApp.settle(app);
		assertTrue(app.isFinishing());
	}

	@Test
	public void deniedStorageAtStartStillAsksForTheLicence() throws Exception {
		StartApp.launch().pause().stop().destroy();
		// no storage: the start asks for it (12), and the phone identity asked meanwhile (10) comes back empty
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PHONE, STORAGE);
		MarineNavigator app = Robolectric.buildActivity(MarineNavigator.class).setup().get();
		ShadowActivity.IntentForResult storage = Shadows.shadowOf(app).getNextStartedActivityForResult();
		assertEquals(12, storage.requestCode);
		// Only the storage request is queued until that request is answered.
		assertNull(Shadows.shadowOf(app).peekNextStartedActivityForResult());
		// The denied storage result is delivered, and only then is the phone identity asked for
		// again under code 10, naming only that permission.
		Shadows.shadowOf(app).receiveResult(storage.intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {STORAGE})
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED}));
		ShadowActivity.IntentForResult phone = Shadows.shadowOf(app).getNextStartedActivityForResult();
		assertEquals(10, phone.requestCode);
		assertArrayEquals(new String[] {PHONE}, phone.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
	}

	@Test
	public void unreachableLicenceServerClosesTheApp() throws Exception {
		// The server is restarted in finally so later tests still find it running.
		LicenceServer.stop();
		try {
			MarineNavigator app = (MarineNavigator) StartApp.launch().get();
			AlertDialog dialog = (AlertDialog) serialDialog(app).getDialog();
			type(dialog, "ABCDE12345FGHIJ67890");
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			until(app::isFinishing);
			// Play services is absent here: the code answers with its own message once the
			// connection fails
			assertEquals("vulnerable network stack - Updating not possible!", ShadowToast.getTextOfLatestToast());
		} finally {
			LicenceServer.start();
		}
	}

	@Test
	public void storedTokenThatCannotBeOpenedAsksForTheSerial() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// The last request is kept, so an unchanged value after each launch shows that a stored
		// token which cannot be opened sends nothing.
		String sent = LicenceServer.lastRequest();
		for (String forged : new String[] {"not a token",
				"{\"status\":\"OK\",\"iv\":\"000102030405060708090a0b0c0d0e0f\",\"encryptedBody\":\"AAECAwQFBgcICQoLDA0ODw==\"}"}) {
			prefs.edit().putString("token", forged).commit();
			MarineNavigator app = (MarineNavigator) StartApp.launch().get();
			assertTrue(serialDialog(app).getDialog().isShowing());
			assertEquals(sent, LicenceServer.lastRequest());
		}
	}

	/**
	 * The last SerialCodeDialog among the fragments is kept; the test fails if there is none.
	 */
	private static SerialCodeDialog serialDialog(MarineNavigator app) {
		SerialCodeDialog found = null;
		for (Fragment f : app.getSupportFragmentManager().getFragments()) {
			if (f instanceof SerialCodeDialog) {
				found = (SerialCodeDialog) f;
			}
		}
		if (found == null) {
			fail("no serial code dialog");
		}
		return found;
	}

	private static EditText field(AlertDialog dialog, int id) {
		return dialog.findViewById(id);
	}

	/** Empties the fields (last first: a shortened field pulls from the next) and types into the first. */
	private static void type(AlertDialog dialog, String text) {
		for (int id : new int[] {R.id.serial4, R.id.serial3, R.id.serial2, R.id.serial1}) {
			field(dialog, id).setText("");
		}
		// The whole text goes into the first field, and the dialog spreads it over the others.
		field(dialog, R.id.serial1).setText(text);
	}

	private static String fields(AlertDialog dialog) {
		return field(dialog, R.id.serial1).getText() + "|" + field(dialog, R.id.serial2).getText() + "|"
				+ field(dialog, R.id.serial3).getText() + "|" + field(dialog, R.id.serial4).getText();
	}

	/** Runs the main looper while background work (the HTTPS request) goes on, until the condition holds. */
	static void until(BooleanSupplier condition) throws InterruptedException {
		// At most 400 rounds with 50 ms sleeps, about 20 seconds plus looper time, before the wait
		// fails.
		for (int i = 0; i < 400; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}
}
