package de.taldevan.marinenavigator;

import static de.taldevan.marinenavigator.ChartFiles.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.taldevan.marinenavigator2serial.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The chart jobs from the app's start: import, chart list, chart sets, migration, take-over, switching. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h400dp-land-mdpi")
public class ChartJobsTest {

	private File storage;
	private File bsbRoot;

	@Before
	public void phone() {
		storage = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		bsbRoot = new File(Environment.getExternalStorageDirectory(), "bsb_root");
	}

	private Intent request;

	private <T extends Activity> T started(Activity from, Class<T> type) throws Exception {
		Intent intent = request = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		StartApp.settle(activity);
		return activity;
	}

	/** Hands a finished activity's result to the one that started it. */
	private void answer(Activity from, Activity to) {
		shadowOf(from).receiveResult(request, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
	}

	static byte[] harbour() throws Exception {
		return kap("Harbour", 300, 206, 25000, 54.5, 10.0, 54.3, 10.5, EDITIONS);
	}

	static byte[] coast() throws Exception {
		return kap("Coast", 225, 260, 200000, 55.5, 9.0, 53.5, 12.0, EDITIONS);
	}

	/** Imports a KAP as the app's import thread does (a fixture for the jobs that need installed charts). */
	ChartInfo install(String file, byte[] kap) throws Exception {
		return ChartInfo.importChart(write(new File(bsbRoot, file), kap), null, new MarineNavigator.ChartRegistry(null, new LoadState()));
	}

	@Test
	public void importKap() throws Exception {
		write(new File(bsbRoot, "harbour.kap"), harbour());
		write(new File(bsbRoot.getParentFile(), "other/coast.kap"), coast());
		zip(new File(Environment.getExternalStorageDirectory(), "Download/Baltic.zip"), "a.kap", harbour(), "b.kap", coast());
		MarineNavigator main = (MarineNavigator) StartApp.launch().get();
		shadowOf(main).clickMenuItem(R.id.import_chart);
		ImportList list = started(main, ImportList.class);
		Intent toList = request;
		until(() -> list.getListAdapter().getCount() == 2);
		for (File fd : new File("/proc/self/fd").listFiles()) { // the scan leaves no archive open
			assertFalse(fd.getCanonicalPath().endsWith("Baltic.zip"));
		}
		// the list's order: archives, then the rest by name, the same whichever way two files are compared
		File readme = new File("readme.txt"), kap = new File("harbour.kap");
		assertEquals(-Integer.signum(new ChartFileComparator().compare(readme, kap)), Integer.signum(new ChartFileComparator().compare(kap, readme)));
		assertEquals("Archive with 2 charts", text(list.getListAdapter().getView(0, null, null), R.id.chart_data));
		View row = list.getListAdapter().getView(1, null, list.getListView());
		assertEquals("Harbour", text(row, R.id.chart_name));
		assertEquals("1:25000 (300x206)", text(row, R.id.chart_data));
		assertEquals("harbour.kap (" + new File(bsbRoot, "harbour.kap").length() / 1024 + "kB " + bsbRoot + ")", text(row, R.id.chart_filename));
		assertEquals(R.drawable.ic_list_chart_update, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		// the six download buttons open the chart sites in a browser
		int[] buttons = {R.id.b1, R.id.b2, R.id.b3, R.id.b4, R.id.b5, R.id.b6};
		for (int i = 0; i < 6; i++) {
			list.findViewById(buttons[i]).performClick();
			Intent browse = shadowOf(list).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browse.getAction());
			assertEquals(list.getResources().getStringArray(R.array.chart_download_sites)[i], browse.getDataString());
			assertEquals(list.getResources().getStringArray(R.array.chart_download_labels)[i], ((TextView) list.findViewById(buttons[i])).getText());
		}
		// choosing the file runs the import: progress dialog, then MNX and tiles, the chart registered and shown
		list.getListView().performItemClick(null, 1, 0);
		shadowOf(main).receiveResult(toList, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		Dialog progress = shadowOf(main).getDialogById(0);
		assertTrue(progress.isShowing());
		until(() -> !progress.isShowing());
		File set = new File(storage, "charts/Default");
		assertTrue(new File(set, "harbour.mnx").isFile());
		for (String level : new String[] {"1", "2", "4", "8"}) {
			assertTrue(level, new ZipFile(new File(set, "harbour/" + level)).getEntry("0-0") != null);
		}
		assertEquals("Harbour", MarineNavigator.getChartView().getChart().name);
		assertSame(MarineNavigator.getCharts().get("harbour.mnx"), MarineNavigator.getChartView().getChart());
		// listed as installed now
		shadowOf(main).clickMenuItem(R.id.import_chart);
		ImportList again = started(main, ImportList.class);
		until(() -> again.getListAdapter().getCount() == 2);
		row = again.getListAdapter().getView(1, null, again.getListView());
		assertEquals(R.drawable.ic_list_chart_ok, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		// PathChooser: a touch on the list opens it; up one folder, into "other", "Set" makes it bsb_root
		again.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		PathChooser chooser = started(again, PathChooser.class);
		chooser.getListView().performItemClick(null, 0, 0);
		chooser.getListView().performItemClick(null, position(chooser.getListView(), "other"), 0);
		chooser.findViewById(R.id.set_path).performClick();
		answer(again, chooser);
		until(() -> text(again.getListAdapter().getView(1, null, null), R.id.chart_name).equals("Coast"));
		assertEquals(new File(bsbRoot.getParentFile(), "other").getPath(), PreferenceManager.getDefaultSharedPreferences(main).getString("bsb_root", ""));
	}

	/** ImportList's answer: the file chosen for import. */
	private static void choose(MarineNavigator main, File file) {
		main.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("file_to_import", file.getPath()));
	}

	static final String HDX = "<hdx><metadata><time>01/01/2030</time></metadata><description>d</description><eula>e</eula>"
			+ "<contact>Hdr charts</contact><token></token></hdx>";

	@Test
	public void importZip() throws Exception {
		MarineNavigator main = (MarineNavigator) StartApp.launch().get();
		// an MNX archive: an installed chart with its tiles and its chart set header, under Set/
		ChartInfo canal = install("c.kap", kap("Canal", 240, 100, 10000, 54.0, 9.0, 53.9, 9.2, EDITIONS));
		canal.headerName = "Hdr";
		canal.pending = true; // encrypted: its set must be unlocked
		ChartFileWriter writer = new ChartFileWriter(canal.mnxFile);
		writer.write(canal);
		writer.close();
		File installed = new File(storage, "charts/Default");
		File[] canalFiles = {canal.mnxFile, new File(installed, "c/1"), new File(installed, "c/2"), new File(installed, "c/4"), new File(installed, "c/8")};
		byte[] bad = harbour();
		Arrays.fill(bad, bad.length - 4 * 207, bad.length, (byte) 0x7f); // the row index table points past the end
		File zip = zip(new File(bsbRoot, "Baltic.zip"), "a.kap", harbour(), "bad.kap", bad, "b.kap", coast(),
				"Set/c.mnx", canalFiles[0], "Set/c/1", canalFiles[1], "Set/c/2", canalFiles[2], "Set/c/4", canalFiles[3],
				"Set/c/8", canalFiles[4], "Set/Hdr.hdx",
				HDX.replace("<token>", "<activationUrl>https://127.0.0.1/chart-sets/activate</activationUrl><token>").getBytes());
		NavigatorUtils.deleteRecursively(new File(installed, "c"));
		canal.mnxFile.delete();

		// the KAP charts of a ZIP go into the chart set named after it
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("ChartSetName", "Baltic").commit();
		File baltic = new File(storage, "charts/Baltic");
		choose(main, zip);
		ProgressDialog progress = (ProgressDialog) shadowOf(main).getDialogById(0);
		assertEquals("Importing chart 1 of 4", shadowOf(progress).getTitle().toString());
		until(() -> "Unable to import chart: bad.kap".equals(ShadowToast.getTextOfLatestToast()));
		until(() -> !progress.isShowing());
		assertTrue(new File(baltic, "a.mnx").isFile());
		assertTrue(new File(baltic, "b.mnx").isFile());
		assertFalse(new File(baltic, "bad.mnx").exists());
		assertFalse(new File(baltic, "rasterDataTmp").exists());
		File set = new File(storage, "charts/Hdr");
		assertEquals("Canal", ChartInfo.readFromFile(new File(set, "c.mnx")).name);
		for (String level : new String[] {"1", "2", "4", "8"}) {
			assertTrue(level, new File(set, "c/" + level).length() > 0);
		}
		assertTrue(new File(storage, "headers/Hdr.hdx").isFile());
		assertNotNull(MarineNavigator.getCharts().get("a.mnx"));
		// the chart list knows the set brought in at once: its chart is locked, a tap asks for the unlock code
		main.findViewById(R.id.earth).performClick();
		ChartList list = started(main, ChartList.class);
		assertEquals(ChartInfo.ChartStatus.LOCKED, MarineNavigator.getCharts().get("c.mnx").status);
		ListView rows = list.findViewById(android.R.id.list);
		int at = 1;
		while (!"c.mnx".equals(rows.getItemAtPosition(at))) {
			at++;
		}
		rows.performItemClick(null, at, 0);
		StartApp.settle(list);
		assertNotNull(list.getSupportFragmentManager().findFragmentByTag("activate_chart_set"));

		// Skip One drops the chart being imported and goes on; Cancel ends the import
		byte[] big = kap("Big", 2400, 3200, 50000, 56.0, 5.0, 55.0, 7.0, EDITIONS); // long enough to press a button while it runs
		choose(main, zip(new File(bsbRoot, "Baltic.zip"), "big.kap", big, "d.kap", coast()));
		((AlertDialog) shadowOf(main).getDialogById(0)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		until(() -> new File(baltic, "d.mnx").isFile() && shadowOf(main).getDialogById(0) == null);
		assertFalse(new File(baltic, "big.mnx").exists());
		choose(main, zip(new File(bsbRoot, "Baltic.zip"), "big.kap", big, "e.kap", coast()));
		Dialog cancel = shadowOf(main).getDialogById(0);
		((AlertDialog) cancel).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> shadowOf(main).getDialogById(0) == null);
		assertFalse(new File(baltic, "big.mnx").exists());
		assertFalse(new File(baltic, "e.mnx").exists());
	}

	@Test
	public void chartScanAndCache() throws Exception {
		ActivityController<? extends Activity> first = StartApp.launch();
		ChartInfo harbour = install("harbour.kap", harbour());
		install("coast.kap", new String(coast(), StandardCharsets.ISO_8859_1).replace("PR=MERCATOR", "PR=GNOMONIC").getBytes(StandardCharsets.ISO_8859_1));
		MarineNavigator.getChartView().applyChart(harbour, new ScreenPoint(150, 100), 2f);
		first.pause().stop().destroy();
		// the cache written on leaving lists the set's charts at their files, a polynomial chart too
		File cache = new File(storage, "charts/Default/cash");
		ConcurrentHashMap<String, ChartInfo> cached = new ConcurrentHashMap<>();
		ChartFileReader reader = new ChartFileReader(cache);
		reader.readAll(cached, new ChartLoadTask(null));
		reader.close();
		assertEquals(new HashSet<>(Arrays.asList("harbour.mnx", "coast.mnx")), cached.keySet());
		assertEquals(new File(storage, "charts/Default/coast.mnx"), cached.get("coast.mnx").mnxFile);
		// a list whose first chart lacks the optional pr/un pair reads on; a UTF-16 list that comes a byte at a time is read
		String list = new String(java.nio.file.Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8);
		String plain = list.replaceAll("(?s).*(<bc cn=\"harbour.mnx\">.*?)<pr>[^<]*</pr><un>[^<]*</un>(</bc>).*", "$1$2");
		write(cache, list.replace("<bcl>", "<bcl>" + plain).getBytes(StandardCharsets.UTF_8));
		cached.clear();
		new ChartFileReader(cache).readAll(cached, new ChartLoadTask(null));
		assertEquals(new HashSet<>(Arrays.asList("harbour.mnx", "coast.mnx")), cached.keySet());
		byte[] utf16 = ("\uFEFF" + plain).getBytes(StandardCharsets.UTF_16LE);
		assertEquals("Harbour", new ChartFileReader(new java.io.FilterInputStream(new ByteArrayInputStream(utf16)) {
			@Override
			public int read(byte[] b, int off, int len) throws java.io.IOException {
				return super.read(b, off, Math.min(len, 1));
			}
		}).read().name);
		// the next start reads it (once) and the scan finds the set's charts
		MarineNavigator.getCharts().clear();
		StartApp.launch();
		assertFalse(cache.exists());
		assertEquals(new HashSet<>(Arrays.asList("world.kap", "harbour.mnx", "coast.mnx")), MarineNavigator.getCharts().keySet());
		assertEquals("Coast", MarineNavigator.getCharts().get("coast.mnx").name);
		// and the chart, centre and zoom that onDestroy stored come back
		ChartView shown = MarineNavigator.getChartView();
		assertEquals("harbour.mnx", shown.getChart().mnxFile.getName());
		assertEquals(2f, shown.getZoom(), 0f);
		assertEquals(150, shown.getmidScreenPosition().x, 1);
		assertEquals(100, shown.getmidScreenPosition().y, 1);
	}

	@Test
	public void chartList() throws Exception {
		MarineNavigator main = (MarineNavigator) StartApp.launch().get();
		ChartInfo harbour = install("harbour.kap", harbour());
		install("coast.kap", coast());
		install("far.kap", kap("Far", 240, 240, 50000, 41.0, -71.0, 40.0, -70.0, EDITIONS));
		main.moveMapTo(new GpsPosition(10.25, 54.4));
		main.findViewById(R.id.earth).performClick();
		ChartList list = started(main, ChartList.class);
		Intent toList = request;
		ListView rows = list.findViewById(android.R.id.list);
		assertEquals(5, rows.getAdapter().getCount());
		assertEquals("harbour.mnx", rows.getAdapter().getItem(1));
		assertEquals("coast.mnx", rows.getAdapter().getItem(2));
		assertEquals("1:25000 (300x206)", text(rows.getAdapter().getView(1, null, rows), R.id.chart_data));
		assertEquals(ChartInfo.ChartStatus.IN_VIEW, harbour.status);
		assertEquals(ChartInfo.ChartStatus.OUT_OF_VIEW, MarineNavigator.getCharts().get("far.mnx").status);
		// a tap shows the chart at the same geographic centre, by hand (no automatic switching)
		rows.performItemClick(null, 1, 0);
		shadowOf(main).receiveResult(toList, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		ChartView chartView = MarineNavigator.getChartView();
		assertSame(harbour, chartView.getChart());
		GpsPosition centre = harbour.pixelToLatLon(chartView.getmidScreenPosition());
		assertEquals(54.4, centre.getLatitude(), 1e-3);
		assertEquals(10.25, centre.getLongitude(), 1e-3);
		assertEquals(ChartView.SwitchMode.MANUAL, chartView.getSwitchMode());
		// "import" from the chart list opens the import list
		main.findViewById(R.id.earth).performClick();
		ChartList again = started(main, ChartList.class);
		shadowOf(again).clickMenuItem(R.id.import_chart);
		shadowOf(main).receiveResult(request, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
		assertEquals(ImportList.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void chartSets() throws Exception {
		MarineNavigator main = (MarineNavigator) StartApp.launch().get();
		ChartInfo harbour = install("harbour.kap", harbour());
		install("coast.kap", coast());
		File charts = new File(storage, "charts");
		new File(charts, "Gone").mkdirs();
		NavigatorUtils.copyRecursively(new File(charts, "Default/coast"), new File(charts, "Gone/coast"));
		NavigatorUtils.copyRecursively(new File(charts, "Default/coast.mnx"), new File(charts, "Gone/coast.mnx"));
		new File(charts, "Old").mkdirs();
		new File(charts, "Default/coast").renameTo(new File(charts, "Old/coast"));
		new File(charts, "Default/coast.mnx").renameTo(new File(charts, "Old/coast.mnx"));
		MarineNavigator.getChartView().setChart(harbour);
		main.findViewById(R.id.earth).performClick();
		ChartList list = started(main, ChartList.class);
		Intent toList = request;
		ListView rows = list.findViewById(android.R.id.list);
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		ChartSetChooser chooser = started(list, ChartSetChooser.class);
		assertEquals(3, chooser.getListAdapter().getCount());
		assertEquals("1 chart", text(chooser.getListAdapter().getView(position(chooser.getListView(), "Gone"), null, null), R.id.folder_data));
		// create
		shadowOf(chooser).clickMenuItem(R.id.create_chartset);
		AlertDialog create = (AlertDialog) shadowOf(chooser).getDialogById(0);
		((EditText) create.findViewById(0)).setText("Baltic");
		create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(new File(charts, "Baltic").isDirectory());
		assertEquals(4, chooser.getListAdapter().getCount());
		// delete, with its charts
		int gone = position(chooser.getListView(), "Gone");
		chooser.onContextItemSelected(new RoboMenuItem(R.id.delete_chartset) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, gone, 0);
			}
		});
		assertFalse(new File(charts, "Gone").exists());
		assertEquals(3, chooser.getListAdapter().getCount());
		// typing filters the rows, and the rows show the sets a tap takes
		chooser.getListView().setFilterText("Ol");
		until(() -> chooser.getListAdapter().getCount() == 1);
		// choose: the set's charts are loaded
		chooser.getListView().performItemClick(null, position(chooser.getListView(), "Old"), 0);
		answer(list, chooser);
		// the scan may list the set's charts before the rescan's map replaces the old one
		until(() -> MarineNavigator.getCharts().containsKey("coast.mnx") && !MarineNavigator.getCharts().containsKey("harbour.mnx"));
		assertEquals("Old", PreferenceManager.getDefaultSharedPreferences(main).getString("ChartSetName", ""));
		assertEquals(new HashSet<>(Arrays.asList("world.kap", "coast.mnx")), MarineNavigator.getCharts().keySet());
		assertEquals("coast.mnx", rows.getAdapter().getItem(1));
		assertEquals("Old", text(rows.getAdapter().getView(0, null, rows), R.id.folder_filename));
		// back on the chart screen the chart of the old set gives way to the world chart
		list.onBackPressed();
		shadowOf(main).receiveResult(toList, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals("world", MarineNavigator.getChartView().getChart().name);
	}

	/** Moves an installed chart (MNX file and tile folder) from charts/Default into another folder. */
	private File move(String chart, File to) {
		File from = new File(storage, "charts/Default");
		to.mkdirs();
		assertTrue(new File(from, chart + ".mnx").renameTo(new File(to, chart + ".mnx")) && new File(from, chart).renameTo(new File(to, chart)));
		return to;
	}

	/** A phone where the app ran before: charts made, then the app's charts folder gone. */
	private ActivityController<? extends Activity> restartWithoutChartsFolder(ActivityController<? extends Activity> first) throws Exception {
		first.pause().stop().destroy();
		assertTrue(NavigatorUtils.deleteRecursively(new File(storage, "charts")));
		MarineNavigator.getCharts().clear();
		return StartApp.launch();
	}

	@Test
	public void migrateMnxRoot() throws Exception {
		ActivityController<? extends Activity> first = StartApp.launch();
		install("harbour.kap", harbour());
		install("coast.kap", coast());
		File old = move("harbour", new File(Environment.getExternalStorageDirectory(), "MNX_ROOT/Old"));
		write(new File(old, "Hdr.hdx"), HDX.getBytes());
		// a set on the app's own storage is moved, one elsewhere copied
		File root = new File(storage.getPath().substring(0, storage.getPath().indexOf("Android")), "MNX_ROOT");
		File near = move("coast", new File(root, "Near"));
		write(new File(near, "Near.hdx"), HDX.getBytes());
		MarineNavigator main = (MarineNavigator) restartWithoutChartsFolder(first).get();
		((AlertDialog) shadowOf(main).getDialogById(13)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Harbour", ChartInfo.readFromFile(new File(storage, "charts/Old/harbour.mnx")).name);
		assertTrue(new File(storage, "charts/Old/harbour/8").isFile());
		assertTrue(new File(old, "harbour.mnx").isFile());
		assertTrue(new File(storage, "headers/Hdr.hdx").isFile());
		assertEquals("Hdr charts", MarineNavigator.getWayPointSets().get("Hdr").chartSetName);
		// the chart list's "Migrate" opens MigrateChartSetsActivity, whose "Migrate All" migrates the folder shown
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("mnx_root", root.getPath()).commit();
		main.findViewById(R.id.earth).performClick();
		ChartList list = started(main, ChartList.class);
		shadowOf(list).clickMenuItem(R.id.migrate_chart);
		MigrateChartSetsActivity migrate = started(list, MigrateChartSetsActivity.class);
		migrate.findViewById(R.id.set_path).performClick();
		until(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(new File(storage, "charts/Near/coast/1").isFile());
		assertFalse(near.exists());
		assertEquals("Hdr charts", MarineNavigator.getWayPointSets().get("Near").chartSetName);
	}

	@Test
	public void takeOverCharts() throws Exception {
		ActivityController<? extends Activity> app = StartApp.launch();
		install("harbour.kap", harbour());
		install("coast.kap", coast());
		java.lang.reflect.Field field = MarineNavigator.class.getDeclaredField("externalChartsDir");
		field.setAccessible(true);
		File lite = move("harbour", (File) field.get(null));
		move("coast", storage);
		// a start without the charts folder moves loose MNX files into charts/Default and offers the
		// charts of the old external folder (dialog 11): Copy, then on the next such start Move
		app = restartWithoutChartsFolder(app);
		MarineNavigator main = (MarineNavigator) app.get();
		File set = new File(storage, "charts/Default");
		until(() -> new File(set, "coast/1").isFile() && !new File(storage, "coast.mnx").exists());
		((AlertDialog) shadowOf(main).getDialogById(11)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> new File(set, "harbour/8").isFile());
		assertTrue(new File(lite, "harbour.mnx").isFile());
		assertNotNull(MarineNavigator.getCharts().get("harbour.mnx"));
		main = (MarineNavigator) restartWithoutChartsFolder(app).get();
		((AlertDialog) shadowOf(main).getDialogById(11)).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		until(() -> new File(set, "harbour/8").isFile() && !new File(lite, "harbour.mnx").exists());
	}

	@Test
	public void headerParsing() {
		BsbChart chart = new BsbChart(new ByteArrayInputStream(("! comment\r\nBSB/NA=Foo, Bar,NU=12,RA=400,300\r\n    DU=254\r\n"
				+ "KNP/SC=12500.5,PR=transverse mercator,SK=0,UN=fathoms\r\nCED/SE=3,RE=2,ED=03/04/2019\r\nNTM/NE=7.1,ND=05/06/2020\r\n"
				+ "RGB/3,1,2,3\r\nREF/1,0,0,50.0,-1.0\r\nREF/2,399,299,49.0,1.0\r\nPLY/1,50.0,-1.0\r\nPLY/2,49.0\r\nDTM/36,72\r\n\u001a"
				+ "RGB/4,1,1,1\r\n").getBytes(StandardCharsets.ISO_8859_1)));
		assertEquals("Foo, Bar", chart.name);
		assertEquals(12, chart.chartNumber);
		assertEquals(400, chart.rasterSize.width);
		assertEquals(300, chart.rasterSize.height);
		assertEquals(12500.5f, chart.scale, 0);
		assertEquals("TRANSVERSE MERCATOR", chart.projection);
		assertEquals("FATHOMS", chart.units);
		assertEquals(3, chart.sourceEdition);
		assertEquals(2, chart.rasterEdition);
		assertEquals(7, chart.editionNumber);
		assertEquals(1, chart.updateNumber);
		assertEquals(new GregorianCalendar(2020, 4, 6).getTime(), chart.editionDate);
		assertEquals(0xFF010203, chart.palette[3]);
		assertEquals(0, chart.palette[4]);
		assertEquals(50.0, chart.northRef.location.getLatitude(), 0);
		assertEquals(399, chart.maxRef.position.x, 0);
		assertEquals(1, chart.polygon.size()); // a PLY point with one number is left out
		assertEquals(50.01, chart.polygon.get(0).getLatitude(), 1e-9); // the datum shift, in arc seconds
		assertEquals(-0.98, chart.polygon.get(0).getLongitude(), 1e-9);
		assertTrue(chart.valid);
		// no scale, one reference point, a broken entry before the REF lines, no header: not usable
		assertFalse(new BsbChart(new ByteArrayInputStream("KNP/PR=MERCATOR\nREF/1,0,0,1,1\nREF/2,9,9,0,2\n".getBytes())).valid);
		assertFalse(new BsbChart(new ByteArrayInputStream("KNP/SC=100\nREF/1,0,0,1,1\n".getBytes())).valid);
		assertFalse(new BsbChart(new ByteArrayInputStream("KNP/SC=100\nRGB/200,1,1,1\nREF/1,0,0,1,1\nREF/2,9,9,0,2\n".getBytes())).valid);
		assertFalse(new BsbChart(new ByteArrayInputStream(new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, 0x1A})).valid);
	}

	@Test
	public void georeferenceFit() throws Exception {
		StartApp.launch();
		// Mercator: the REF points are met and latitudes follow Mercator between them; the MNX keeps the fit
		ChartInfo mercator = install("harbour.kap", harbour());
		ChartInfo gnomonic = install("g.kap", new String(harbour(), StandardCharsets.ISO_8859_1).replace("PR=MERCATOR", "PR=GNOMONIC")
				.getBytes(StandardCharsets.ISO_8859_1));
		assertTrue(mercator.projection2 instanceof ChartInfo.MercatorProjection);
		assertTrue(gnomonic.projection2 instanceof ChartInfo.PolynomialProjection);
		for (ChartInfo chart : new ChartInfo[] {mercator, ChartInfo.readFromFile(mercator.mnxFile), gnomonic, ChartInfo.readFromFile(gnomonic.mnxFile)}) {
			GpsPosition corner = chart.pixelToLatLon(new ScreenPoint(299, 205));
			assertEquals(54.3, corner.getLatitude(), 1e-6);
			assertEquals(10.5, corner.getLongitude(), 1e-6);
			ScreenPoint pixel = chart.latLonToPixel(new GpsPosition(10.0, 54.5));
			assertEquals(0, pixel.x, 1e-3);
			assertEquals(0, pixel.y, 1e-3);
			assertEquals(0, chart.projection2.maxResidual(), 1e-3);
		}
		double middle = Math.toDegrees(Math.atan(Math.sinh((mercator(54.5) + mercator(54.3)) / 2)));
		assertEquals(middle, mercator.pixelToLatLon(new ScreenPoint(149.5f, 102.5f)).getLatitude(), 1e-6);
		assertEquals(54.4, gnomonic.pixelToLatLon(new ScreenPoint(149.5f, 102.5f)).getLatitude(), 1e-6);
	}

	@Test
	public void newerChartOnlyReplaces() throws Exception {
		StartApp.launch();
		File mnx = install("harbour.kap", harbour()).mnxFile;
		String[][] imports = { // name, raster height, editions, replaces?
				{"Older", "206", "CED/SE=5,RE=1\r\nNTM/NE=5.1\r\n", "Harbour"},
				{"Same", "206", EDITIONS, "Harbour"},
				{"Resized", "207", EDITIONS, "Resized"},
				{"Update", "207", "CED/SE=5,RE=1\r\nNTM/NE=5.3\r\n", "Update"},
				{"Older raster", "207", "CED/SE=5,RE=0\r\nNTM/NE=9.9\r\n", "Update"},
				{"New source", "207", "CED/SE=6,RE=0\r\nNTM/NE=1.0\r\n", "New source"}};
		for (String[] chart : imports) {
			assertNotNull(install("harbour.kap", kap(chart[0], 300, Integer.parseInt(chart[1]), 25000, 54.5, 10.0, 54.3, 10.5, chart[2])));
			assertEquals(chart[0], chart[3], ChartInfo.readFromFile(mnx).name);
		}
	}

	@Test
	public void damagedFile() throws Exception {
		StartApp.launch();
		File set = new File(storage, "charts/Default");
		ChartInfo good = install("harbour.kap", harbour());
		// newer editions of the installed chart, damaged: the row index table points past the end, the file is cut short
		byte[] pastTheEnd = kap("Harbour", 300, 206, 25000, 54.5, 10.0, 54.3, 10.5, "CED/SE=6\r\n");
		byte[] cut = Arrays.copyOf(pastTheEnd, 2000);
		Arrays.fill(pastTheEnd, pastTheEnd.length - 4 * 207, pastTheEnd.length, (byte) 0x7f);
		for (byte[] damaged : new byte[][] {pastTheEnd, cut}) {
			assertNull(install("harbour.kap", damaged));
			assertNull(install("other.kap", damaged));
		}
		assertNull(install("other.kap", "no chart at all".getBytes()));
		// the installed chart stays whole, nothing half-written is left
		assertEquals(new HashSet<>(Arrays.asList("harbour.mnx", "harbour")), new HashSet<>(Arrays.asList(set.list())));
		assertEquals(good.name, ChartInfo.readFromFile(good.mnxFile).name);
		assertEquals(4, new File(set, "harbour").list().length);
	}

	private static String number(Activity main, int lupe) throws Exception {
		java.lang.reflect.Field field = main.findViewById(lupe).getClass().getDeclaredField("number");
		field.setAccessible(true);
		return (String) field.get(main.findViewById(lupe));
	}

	private static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void chartSwitchingAndDisplay() throws Exception {
		MarineNavigator main = (MarineNavigator) StartApp.launch().get();
		ChartInfo harbour = install("harbour.kap", harbour());
		ChartInfo coast = install("coast.kap", coast());
		ChartView view = MarineNavigator.getChartView();
		// the chart screen settles: the chart's centre moves to the screen's centre
		view.setChartOrientation(ChartView.ChartOrientation.TRUE_NORTH);
		until(() -> view.getMidScreenOffset().x > 300);
		view.setChart(coast);
		main.moveMapTo(new GpsPosition(10.25, 54.4));
		// automatic switching: the chart whose scale fits the zoom best, the number of other charts on each lupe
		assertSame(coast, view.getChart());
		assertEquals("1", number(main, R.id.lupe_minus));
		assertEquals("1", number(main, R.id.lupe_plus));
		main.findViewById(R.id.lupe_plus).performClick();
		assertSame(coast, view.getChart());
		main.findViewById(R.id.lupe_plus).performClick();
		assertSame(harbour, view.getChart());
		assertEquals(0.5, view.getZoom(), 0.01);
		assertEquals("Harbour", ShadowToast.getTextOfLatestToast());
		assertEquals("2", number(main, R.id.lupe_minus));
		assertEquals("0", number(main, R.id.lupe_plus));
		// long presses: the neighbour chart; without automatic switching zoom 1/8 and 8
		main.findViewById(R.id.lupe_minus).performLongClick();
		assertSame(coast, view.getChart());
		main.findViewById(R.id.lupe_plus).performLongClick();
		assertSame(harbour, view.getChart());
		assertEquals(1, view.getZoom(), 0);
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("auto_chart_switching", false).commit();
		main.findViewById(R.id.lupe_plus).performLongClick();
		assertEquals(8, view.getZoom(), 0);
		main.findViewById(R.id.lupe_minus).performLongClick();
		assertEquals(0.125, view.getZoom(), 0);
		assertSame(harbour, view.getChart());
		// earth long press: A/M; by hand (M) the chart stays, back to A it switches
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("auto_chart_switching", true).commit();
		main.findViewById(R.id.earth).performLongClick();
		assertEquals(ChartView.SwitchMode.MANUAL, view.getSwitchMode());
		view.refreshCenter();
		assertSame(harbour, view.getChart());
		main.findViewById(R.id.earth).performLongClick();
		assertEquals(ChartView.SwitchMode.AUTOMATIC, view.getSwitchMode());
		assertSame(coast, view.getChart());
		// a long press on the scroll mode centres the chart's middle, on the chart that fits the zoom there
		view.setChart(harbour);
		view.setZoom(0.125f);
		main.findViewById(R.id.scroll_mode).performLongClick();
		assertSame(coast, view.getChart());
		assertEquals(54.4, coast.pixelToLatLon(view.getmidScreenPosition()).getLatitude(), 0.01);
		// outlines in half-transparent red
		view.setChart(harbour);
		view.setZoom(0.125f);
		Bitmap outlines = draw(view);
		int lines = 0;
		for (int x = 0; x < outlines.getWidth(); x++) {
			for (int y = 0; y < outlines.getHeight(); y++) {
				if (outlines.getPixel(x, y) >>> 24 == 0x80) {
					assertEquals(0x80FF0000, outlines.getPixel(x, y));
					lines++;
				}
			}
		}
		assertTrue(lines > 100);
		// night mode filters the chart's colours
		view.setChart(harbour);
		int x = view.getWidth() / 2 - 20, y = view.getHeight() / 2;
		until(() -> draw(view).getPixel(x, y) == 0xFFFAE6A0);
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("day_mode", "night").commit();
		view.setChart(harbour);
		int night = draw(view).getPixel(x, y);
		assertNotEquals(0xFFFAE6A0, night);
		assertEquals(0xFF, night >>> 24);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The row showing the folder name. */
	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text(list.getAdapter().getView(i, null, list), R.id.folder_filename).equals(name)) {
				return i;
			}
		}
		throw new AssertionError(name + " not listed");
	}
}
