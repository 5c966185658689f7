/*
 * Checks how the app handles chart sets that stay locked, by writing a chart-set header XML and
 * driving the app through it. One test opens that header from a VIEW intent. One calls the private
 * header copy by reflection. One enters unlock codes in the chart list's activation dialog. One
 * renders tiles of a chart in that set. Helpers build the header, store it under the app's
 * headers/ directory, read static ChartView fields and read asset bytes, and LicenceTest.until
 * waits for background work.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import de.taldevan.marinenavigator2serial.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import licence.LicenceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Chart sets whose token this build cannot open (no key material): they stay locked. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h400dp-land-mdpi")
public class ChartSetActivationTest {

	/** A chart-set header whose token names a key this build does not have. */
	private static String header(String activationUrl) {
		// Each call gives the same XML except the activation URL, so a later test can compare a
		// stored file's bytes with this output to prove the file was left unchanged.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<hdx><metadata><time>12/31/2030</time></metadata>"
				+ "<description>Baltic charts</description><eula>none</eula><contact>Baltic</contact>"
				+ "<activationUrl>" + activationUrl + "</activationUrl><token><provider>stand-in</provider>"
				+ "<keyReference>6f1c0e2a-3b4d-4e5f-8a9b-0c1d2e3f4a5b</keyReference>"
				+ "<initialVector>000102030405060708090a0b0c0d0e0f</initialVector>"
				+ "<tokenValue>AAECAwQFBgcICQoLDA0ODwABAgMEBQYHCAkKCwwNDg8=</tokenValue></token></hdx>\n";
	}

	@Test
	public void openedHeaderWhoseTokenCannotBeOpenedIsNotActivated() throws Exception {
		MarineNavigator app = (MarineNavigator) StartApp.launch().get();
		File opened = new File(Environment.getExternalStorageDirectory(), "Baltic.hdx");
		// The header lies in the storage root, outside the app's files directory, so the activity
		// must copy it before it can keep it.
		Files.write(opened.toPath(), header("https://127.0.0.1/chart-sets/activate").getBytes(StandardCharsets.UTF_8));
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(opened), "application/octet-stream");
		// Resolving the intent checks that a VIEW of an octet-stream file is routed to
		// ActivateChartSet, before that activity is built directly with the same intent.
		ResolveInfo handler = app.getPackageManager().resolveActivity(view, 0);
		assertEquals(ActivateChartSet.class.getName(), handler.activityInfo.name);

		// Only create() is run, so the toast, finishing and restart of MarineNavigator asserted
		// below must all happen within onCreate.
		ActivateChartSet activation = Robolectric.buildActivity(ActivateChartSet.class, view).create().get();
		assertEquals("chart set not activated - wrong token", ShadowToast.getTextOfLatestToast());
		assertTrue(activation.isFinishing());
		assertEquals(MarineNavigator.class.getName(), shadowOf(activation).getNextStartedActivity().getComponent().getClassName());
		// A refused set must leave no copy in headers/ and no waypoint set under its name.
		assertFalse(new File(app.getExternalFilesDir(null), "headers/Baltic.hdx").exists());
		assertFalse(MarineNavigator.getWayPointSets().containsKey("Baltic"));
	}

	@Test
	public void headerIsCopiedOnlyIntoHeaders() throws Exception {
		// The activity is not created; it only serves as the Context and the receiver of the
		// private method.
		ActivateChartSet activation = Robolectric.buildActivity(ActivateChartSet.class).get();
		File from = new File(Environment.getExternalStorageDirectory(), "in");
		// The sub directory must exist because the evil URI's path runs through it; mkdirs returns
		// false if it is already there.
		assertTrue(new File(from, "sub").mkdirs());
		Files.write(new File(from, "Good.hdx").toPath(), header("x").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(from, "Evil.hdx").toPath(), header("x").getBytes(StandardCharsets.UTF_8));
		// copyHeaderFile is private, so it is reached by reflection; on success it returns the
		// stored file name.
		Method copy = ActivateChartSet.class.getDeclaredMethod("copyHeaderFile", Uri.class);
		copy.setAccessible(true);
		File files = activation.getExternalFilesDir(null);

		assertEquals("Good.hdx", copy.invoke(activation, Uri.fromFile(new File(from, "Good.hdx"))));
		assertTrue(new File(files, "headers/Good.hdx").exists());
		// the name "../Evil.hdx" would land beside headers/
		Uri evil = Uri.parse("file://" + from.getPath() + "/sub/..%2FEvil.hdx");
		// The encoded %2F is decoded in the last segment, so the segment holds a slash that the
		// path itself lacks.
		assertEquals("../Evil.hdx", evil.getLastPathSegment());
		assertNull(copy.invoke(activation, evil));
		assertFalse(new File(files, "Evil.hdx").exists());
	}

	@Test
	public void refusedUnlockCodeLeavesTheSetLocked() throws Exception {
		// The server must be running before launch so that the POST sent on submit gets an answer.
		LicenceServer.start();
		// The header is stored before launch so the app loads Baltic as a waypoint set at start,
		// with a null activation.
		File header = storedHeader();
		MarineNavigator app = (MarineNavigator) StartApp.launch().get();
		assertNotNull(MarineNavigator.getWayPointSets().get("Baltic"));
		assertNull(MarineNavigator.getWayPointSets().get("Baltic").activation);
		// A chart is borrowed from world.kap and marked pending under headerName Baltic, which
		// makes it a chart of the locked set in the list.
		ChartInfo chart = ChartInfo.loadFromPath("world.kap");
		chart.pending = true;
		chart.headerName = "Baltic";
		MarineNavigator.getCharts().put("Baltic.mnx", chart);

		// Clicking earth starts ChartList, and the started intent is handed to Robolectric to
		// build that activity.
		app.findViewById(R.id.earth).performClick();
		ChartList list = Robolectric.buildActivity(ChartList.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals(ChartInfo.ChartStatus.LOCKED, chart.status);
		ListView rows = list.findViewById(android.R.id.list);
		int at = 0;
		// The list also holds other charts, so the row of Baltic.mnx is searched for by its item.
		while (!"Baltic.mnx".equals(rows.getItemAtPosition(at))) {
			at++;
		}
		// performItemClick needs a row view, which the adapter builds here.
		rows.performItemClick(rows.getAdapter().getView(at, null, rows), at, at);
		// Settling lets the fragment transaction commit, so the dialog can be found by its tag.
		StartApp.settle(list);
		ChartSetActivationFragment dialog = (ChartSetActivationFragment) list.getSupportFragmentManager().findFragmentByTag("activate_chart_set");
		EditText code = dialog.getView().findViewById(R.id.unlockCode);
		View submit = dialog.getView().findViewById(R.id.submit);
		// Seven characters are refused in the dialog itself, and the dialog stays added.
		code.setText("ABCD123");
		submit.performClick();
		assertEquals("unlock code too short", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isAdded());

		code.setText("ABCD-1234");
		submit.performClick();
		// The POST runs in the background, so the main looper is pumped until its failure toast
		// arrives.
		LicenceTest.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("chart set activation failed"));
		assertEquals("chart set activation failed\ninvalid token", ShadowToast.getTextOfLatestToast());
		// The form carries the URL-encoded device UUID, the chart's headerName and the code
		// exactly as typed.
		assertEquals("POST /chart-sets/activate hw_id=" + URLEncoder.encode(MarineNavigator.deviceUuid.toString(), "UTF-8")
				+ "&chart_set_name=Baltic&unlock_code=ABCD-1234", LicenceServer.lastRequest());
		assertNull(MarineNavigator.getWayPointSets().get("Baltic").activation);
		// A refused code leaves the activation null, the header file byte for byte as written, and
		// the list open.
		assertEquals(header("https://127.0.0.1/chart-sets/activate"), new String(Files.readAllBytes(header.toPath()), StandardCharsets.UTF_8));
		assertFalse(list.isFinishing());
	}

	@Test
	public void encryptedTilesOfALockedSetAreNotShown() throws Exception {
		storedHeader();
		MarineNavigator app = (MarineNavigator) StartApp.launch().get();
		File tiles = new File(app.getExternalFilesDir(null), "tiles");
		// tileCache is a static map in ChartView, and the same object is read on both passes; the
		// locked pass expects it empty even though the plain pass filled it.
		Map<?, ?> shown = (Map<?, ?>) chartViewField("tileCache");
		// The plain pass runs first, so it shows the tiles can be rendered at all before the
		// locked pass expects none.
		for (boolean locked : new boolean[] {false, true}) {
			File raster = new File(tiles, locked ? "locked" : "plain");
			assertTrue(raster.mkdirs());
			// level 1 of the world chart; an encrypted entry starts with its IV in hex and two bytes
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(raster, "1")))) {
				for (String name : app.getAssets().list("world/1")) {
					zip.putNextEntry(new ZipEntry(name));
					if (locked) {
						zip.write("000102030405060708090a0b0c0d0e0f\r\n".getBytes(StandardCharsets.US_ASCII));
					}
					zip.write(asset(app, "world/1/" + name));
				}
			}
			ChartInfo chart = ChartInfo.loadFromPath("world.kap");
			chart.rasterDataDir = raster;
			// pending marks the chart as part of a locked set; the plain pass leaves it false.
			chart.pending = locked;
			chart.headerName = "Baltic";
			MarineNavigator.getChartView().setChart(chart);
			// Rendering ends when ChartView's static renderTask becomes null; reflection errors
			// are rethrown unchecked because the lambda cannot throw checked exceptions.
			LicenceTest.until(() -> {
				try {
					return chartViewField("renderTask") == null;
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			});
			assertEquals(locked, shown.isEmpty());
		}
	}

	private static File storedHeader() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File header = new File(context.getExternalFilesDir(null), "headers/Baltic.hdx");
		// mkdirs returns false if the directory already exists, so this requires headers/ to be
		// absent beforehand.
		assertTrue(header.getParentFile().mkdirs());
		Files.write(header.toPath(), header("https://127.0.0.1/chart-sets/activate").getBytes(StandardCharsets.UTF_8));
		return header;
	}

	private static Object chartViewField(String name) throws ReflectiveOperationException {
		Field field = ChartView.class.getDeclaredField(name);
		field.setAccessible(true);
		// A null receiver works only for static fields, so every name passed here must be static
		// in ChartView.
		return field.get(null);
	}

	private static byte[] asset(Context context, String name) throws Exception {
		try (InputStream in = context.getAssets().open(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}
}
