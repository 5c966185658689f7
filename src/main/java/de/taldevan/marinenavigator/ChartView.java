/*
 * Draws a raster chart as a grid of 240×320 bitmap tiles, lets the user pan, zoom and rotate it,
 * and switches between overlapping charts by scale. The view state is the current chart, the
 * centre in chart pixels, the screen point where that centre sits, the zoom and the rotation.
 * refreshTiles turns that state into a power-of-two tile level and a tile window, then starts a
 * TileLoader on a background thread. The loader reads tiles from a per-level zip archive,
 * decrypting them with the chart set's key when needed, or from bundled assets, into a static
 * cache that onDraw reads. If the window changes while a loader runs, it is cancelled and its
 * replacement is started from onCancelled. applyChart must set a chart before any position,
 * drawing or zoom call. It clears the cache and rebuilds the outlines of valid charts that drive
 * chart switching and the chart counts on the zoom views.
 */
package de.taldevan.marinenavigator;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import de.taldevan.marinenavigator2serial.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ChartView extends View {
	private static final String TAG = ChartView.class.getName();
	
	private Context context;

	/**
	 * Built in initView: the matrix from the cos/sin terms comes first, then the inversion in
	 * dayNightValues is applied after it; used only when the day_mode preference is not "day".
	 */
	private ColorMatrix dayNightMatrix;
	/**
	 * Each of R, G and B becomes 255 minus itself and alpha is kept, so white chart paper turns
	 * black.
	 */
	private float[] dayNightValues = new float[] {
			-1,  0,  0, 0, 255,
			 0, -1,  0, 0, 255,
			 0,  0, -1, 0, 255,
			 0,  0,  0, 1,   0
		};
	/**
	 * Current chart. Most methods dereference it, so it must be set through setChart or applyChart
	 * before positions, drawing or zooming are used.
	 */
	private ChartInfo chart;
	/**
	 * Tile level in use, one of 1, 2, 4 or 8; level n tiles cover n×n chart pixels per tile pixel.
	 */
	private int tileScale;
	
	/**
	 * Top-left tile of the loaded window, counted in tiles at level tileScale; it can be negative
	 * when the window starts left of or above the chart.
	 */
	private int tileX, tileY;
	/**
	 * Pixel shift of the tile grid so that midScreenPosition lands on midScreenOffset; worked out
	 * in refreshTiles and applied first in onDraw.
	 */
	private float offsetX, offsetY;
	
	private int visibleRadius = 0;
	
	/**
	 * The loader that is running, or the replacement queued by refreshTiles to start once the
	 * cancelled one stops. It is static, like tileCache, so every ChartView shares it.
	 */
	private static TileLoader renderTask = null;
	/**
	 * Fills tileCache around one window snapshot: first the centre tile, then square rings
	 * outward, then the matching coarser level when memory allows. The view is held weakly so a
	 * pending task does not keep it alive.
	 */
	public static class TileLoader extends AsyncTask<Void, Integer, Boolean> {
		private WeakReference<View> viewRef;
		private int originX, originY;
		private int viewWidthTiles, viewHeightTiles;
		private int scale;
		private boolean encrypted;
		private String chartName;
		private int tileCountX, tileCountY;
		private File chartZip, lowerChartZip;
		private ArrayList<Bitmap> recycledBitmaps = new ArrayList<Bitmap>();
		private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		private boolean lowMemory = true;
		
		/**
		 * Copies all window and chart data on the UI thread, so doInBackground never reads view
		 * fields that later gestures change.
		 */
		public TileLoader(ChartView view) {
			viewRef = new WeakReference<View>(view);
			originX = view.tileX;
			originY = view.tileY;
			viewWidthTiles = view.tilesWide;
			viewHeightTiles = view.tilesHigh;
			scale = view.tileScale;
			encrypted = view.chart.pending;
			chartName = view.chart.headerName != null ? view.chart.headerName : null;
			// Tile counts at level 1, e.g. width 5000 gives 5000/240+1 = 21 columns.
			tileCountX = view.chart.rasterSize.width / 240 + 1;
			tileCountY = view.chart.rasterSize.height / 320 + 1;

			// Each level lives in its own archive named by its scale number, e.g. rasterDataDir/4.
			// The coarser archive exists only below level 8, the coarsest level refreshTiles
			// picks.
			if (view.chart.rasterDataDir != null) {
				chartZip = new File(view.chart.rasterDataDir, String.valueOf(scale));
				if (scale < 8)
					lowerChartZip = new File(view.chart.rasterDataDir, String.valueOf(scale*2));
			}
			decodeOptions.inSampleSize = 1;
		}
		
		@SuppressLint("NewApi")
		private void loadTile(ZipFile zip, int scale, int tileX, int tileY) {
			// cache key: scale * 1000000 + column * 1000 + row
			int index = scale * 1000000 + tileX * 1000 + tileY;
			// Column 12, row 7 at scale 4 gives 4012007. Columns and rows must stay below 1000, or
			// the key no longer splits back into level, column and row.
			if (tileCache.containsKey(index))
				return;
			InputStream is = null;
			try {
				// Archive entries are named by the tile's pixel offset at its level, so column 3,
				// row 2 is read as "720-640".
				int x = tileX * 240;
				int y = tileY * 320;
				is = openTileStream(zip, x, y);
				if (is != null) {
					Bitmap tile;
					// Only KitKat and later fill recycledBitmaps, so the first branch reuses an
					// evicted mutable bitmap as the decode target instead of allocating one.
					if (recycledBitmaps.size() > 0) {
						decodeOptions.inBitmap = recycledBitmaps.remove(0);
						tile = BitmapFactory.decodeStream(is, null, decodeOptions);
					}
					else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						tile = BitmapFactory.decodeStream(is);
					} else {
						// A fresh bitmap from createBitmap is mutable, so the decoded tile can
						// later be evicted into recycledBitmaps and reused.
						decodeOptions.inBitmap = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
						tile = BitmapFactory.decodeStream(is, null, decodeOptions);
					}
					// A failed decode or open caches nothing, so the tile is retried on the next
					// pass. A cancelled pass caches nothing either: applyChart cancels it before it
					// clears the cache for another chart, under the same lock.
					synchronized (tileCache) {
						if (!isCancelled())
							tileCache.put(index, tile);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception when opening image: "+scale+" - "+tileX+" - "+tileY+")");
			} finally {
				if (is != null)
					try {
						is.close();
					} catch (IOException e) {
						Log.e(TAG, "Cannot close input stream", e);
					}
			}
		}
		
		private void close(ZipFile zip) {
			if (zip != null)
				try {
					zip.close();
				} catch (IOException e) {
					Log.e(TAG, "Cannot close resources");
				}
		}

		/** Closes the archive a cancelled pass leaves open; false, the cancelled pass's result. */
		private boolean closed(ZipFile zip) {
			close(zip);
			return false;
		}

		/**
		 * Returns an open stream for the tile at pixel offset (x, y), or null when no tile can be
		 * produced; loadTile then caches nothing.
		 */
		private InputStream openTileStream(ZipFile zip, int x, int y) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
			if (zip != null) {
				// An encrypted entry holds 32 bytes of hex text for the IV, then two bytes that
				// are skipped, then the ciphertext. The key comes from the activation of the chart
				// set named after the chart, with a trailing .hdx or .HDX removed. No set,
				// activation or key means no tile.
				if (encrypted) {
					byte[] buf = new byte[32];
					ZipEntry e = zip.getEntry(String.valueOf(x)+"-"+String.valueOf(y));
					InputStream is = zip.getInputStream(e);
					is.read(buf);
					IvParameterSpec iv = new IvParameterSpec(NavigatorUtils.hexStringToBytes(new String(buf)));
					is.read();
					is.read();
					de.taldevan.marinenavigator.ChartSetInfo chartSet = (de.taldevan.marinenavigator.ChartSetInfo) MarineNavigator.getWayPointSets().get(chartName.replaceAll("(\\.hdx$|\\.HDX)$", ""));
					SecretKeySpec key = null;
					if (chartSet != null && chartSet.activation != null && (key = chartSet.activation.secretKey) != null)
						return AesStreams.createDecryptingStream(is, iv, key);
					return null;
				}
				else 
					return zip.getInputStream(zip.getEntry(String.valueOf(x)+"-"+String.valueOf(y)));
			}
			else if (chartZip == null) {
				// With no chart archive, tiles come from the bundled assets under world/<scale>/<x>-<y>.
				return MarineNavigator.getAssetManager().open("world/" + String.valueOf(scale) + "/" + String.valueOf(x) + "-" + String.valueOf(y));
			}
			// The chart's archive could not be opened: no tile.
			return null;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			Runtime runtime = Runtime.getRuntime();
			// Memory counts as low when the heap cannot take two window-sized sets of tiles of
			// 307200 bytes each plus 5,000,000 bytes. An 11×8 window needs 176 tiles, about 54 MB,
			// plus the margin. From Honeycomb on, tiles already cached are deducted.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
				lowMemory = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory() < (viewWidthTiles * 2 * viewHeightTiles * 320 * 240 * 4 + 5000000);
			else
				lowMemory = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory() < ((viewWidthTiles * 2 * viewHeightTiles - tileCache.size()) * 320 * 240 * 4 + 5000000);

			// Window origin one level coarser, keeping the same centre tile. With originX 10 and 4
			// tiles wide, centre tile 12 maps to 6, so the origin is 4.
			int lowerOriginX = (originX + viewWidthTiles / 2) / 2 - viewWidthTiles / 2;
			int lowerOriginY = (originY + viewHeightTiles / 2) / 2 - viewHeightTiles / 2;

			// Evicts every cached tile outside the current window at this level and, unless memory
			// is low, outside the matching window one level coarser. The key splits into level
			// i/1000000, column i%1000000/1000 and row i%1000. Removing entries while iterating is
			// allowed on a ConcurrentHashMap.
			for (Integer i : tileCache.keySet()) {
				if (!((i / 1000000 == scale
						&& i % 1000000 / 1000 >= originX && i % 1000000 / 1000 < originX + viewWidthTiles
						&& i % 1000 >= originY && i % 1000 < originY + viewHeightTiles)
						|| (!lowMemory && i / 1000000 == scale * 2
							&& i % 1000000 / 1000 >= lowerOriginX && i % 1000000 / 1000 < lowerOriginX + viewWidthTiles
							&& i % 1000 >= lowerOriginY && i % 1000 < lowerOriginY + viewHeightTiles)))
				{
					// Below KitKat evicted bitmaps are simply dropped; from KitKat on, mutable
					// ones are kept for loadTile to decode into.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						tileCache.remove(i);
					} else {
						Bitmap bitmap = tileCache.remove(i);
						if (bitmap != null && bitmap.isMutable()) {
							recycledBitmaps.add(bitmap);
						}
					}
				}
			}

			// When the archive cannot be opened, zip stays null, and openTileStream then falls
			// back to bundled assets only if the chart has no archive at all.
			ZipFile zip = null;
			try {
				if (chartZip != null)
					zip = new ZipFile(chartZip, ZipFile.OPEN_READ);
			} catch (IOException e1) {
				Log.w(TAG, "Cannot open zip file", e1);
			}

			// Columns at this level, rounding up: 21 level-1 columns at scale 4 give 20/4+1 = 6.
			int columnCount = (tileCountX - 1) / scale + 1;
			int rowCount = (tileCountY - 1) / scale + 1;

			// The centre tile is loaded first and drawn at once, so the spot under the view centre
			// appears before the rest of the window.
			if (originX + viewWidthTiles / 2 >= 0 && originX + viewWidthTiles / 2 < columnCount
					&& originY + viewHeightTiles / 2 >= 0 && originY + viewHeightTiles / 2 < rowCount)
				loadTile(zip, scale, originX + viewWidthTiles / 2, originY + viewHeightTiles / 2);

			View v = viewRef.get();
			if (v != null)
				v.postInvalidate();

			// Each ring i covers the square of side 2i+1 around the centre tile. It is walked as
			// the top row left to right, the right column downward, the bottom row right to left
			// and the left column upward, with each side clipped to the window and the chart. The
			// ring count is the larger of the half-window sizes, each capped by the chart's tile
			// count.
			for (int i = 1; i <= Math.max(Math.min(columnCount, viewWidthTiles / 2), Math.min(rowCount, viewHeightTiles / 2)); i++) {
				/* top */ 
				int y = originY + viewHeightTiles / 2 - i;
				// Top side: columns from centre-i to centre+i-1 on row centre-i, starting no
				// further left than the window or the chart's column 0.
				if (viewHeightTiles / 2 >= i && y >= 0 && y < rowCount)
					for (int x = Math.max(Math.max(viewWidthTiles / 2 - i, 0), -originX); x < viewWidthTiles / 2 + i && x < viewWidthTiles; x++) {
						int tileX = originX + x;
						if (tileX >= columnCount)
							break;
						loadTile(zip, scale, tileX, y);
						if (isCancelled())
							return closed(zip);
					}

				/* right */ 
				int x = originX + viewWidthTiles / 2 + i;
				// Right side: column centre+i from row centre-i down to centre+i-1, skipped once
				// the ring passes the right edge of the window.
				if (viewWidthTiles / 2 + i < viewWidthTiles && x >= 0 && x < columnCount)
					for (y = Math.max(Math.max(viewHeightTiles / 2 - i, 0), -originY); y < viewHeightTiles / 2 + i && y < viewHeightTiles; y++) {
						int tileY = originY + y;
						if (tileY >= rowCount)
							break;
						loadTile(zip, scale, x, tileY);
						if (isCancelled())
							return closed(zip);
					}

				/* bottom */ 
				y = originY + viewHeightTiles / 2 + i;
				// Bottom side: row centre+i from column centre+i leftward to centre-i+1, starting
				// no further right than the window or the chart's last column.
				if (viewHeightTiles / 2 + i < viewHeightTiles && y >= 0 && y < rowCount)
					for (x = Math.min(Math.min(viewWidthTiles / 2 + i, viewWidthTiles-1), columnCount - originX - 1); x > viewWidthTiles / 2 - i && x >= 0; x--) {
						if (x < -originX)
							break;
						loadTile(zip, scale, originX + x, y);
						if (isCancelled())
							return closed(zip);
					}

				/* left */ 
				x = originX + viewWidthTiles / 2 - i;
				// Left side: column centre-i from row centre+i upward to centre-i+1, which closes
				// the ring.
				if (viewWidthTiles / 2 >= i && x >= 0 && x < columnCount)
					for (y = Math.min(Math.min(viewHeightTiles / 2 + i, viewHeightTiles-1), rowCount - originY - 1); y > viewHeightTiles / 2 - i && y >= 0; y--) {
						if (y < -originY)
							break;
						loadTile(zip, scale, x, originY + y);
						if (isCancelled())
							return closed(zip);
					}
				// Redraws after each full ring, so tiles appear ring by ring rather than all at
				// the end.
				if (v != null)
					v.postInvalidate();
			}

			close(zip);
			
			// The coarser pass loads the whole window one level up. onDraw uses those tiles to
			// fill gaps at the current level, and the eviction step keeps them on the next pass. A
			// coarser level has half as many tiles per side, rounded up.
			if (!lowMemory && lowerChartZip != null) {
				zip = null;
				try {
					zip = new ZipFile(lowerChartZip, ZipFile.OPEN_READ);

					for (int column = Math.max(0, -lowerOriginX); column < viewWidthTiles; column++) {
						int col = column + lowerOriginX;
						if (col >= (columnCount + 1) / 2)
							break;
						for (int row = Math.max(0, -lowerOriginY); row < viewHeightTiles; row++) {
							int r = row + lowerOriginY;
							if (r >= (rowCount + 1) / 2)
								break;
							loadTile(zip, scale * 2, col, r);
							if (isCancelled())
								return closed(zip);
						}
					}
				} catch (IOException e1) {
					Log.w(TAG, "Cannot open zip file", e1);
				}
			}
			else if (!lowMemory)
				zip = null;
			close(zip);
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Asks the view to recompute its window, which may have moved while this pass ran.
			// renderTask is then cleared, so the next refreshTiles call creates and starts a
			// loader directly.
			ChartView v = (ChartView) viewRef.get();
			if (v != null) {
				v.refreshTiles();
			}
			viewRef = null;
			renderTask = null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			TextView view = (TextView)((MarineNavigator)MarineNavigator.getAppContext()).findViewById(R.id.sounding_units);
			String text = String.format("m:%3d t:%3d f:%3d c:%3d b:%3d p:%1d", values[0] / 1048576, values[1] / 1048576, values[2] / 1048576, values[3], values[4], values[5]);
			view.setText(text);
			// Dump heap when memory runs low
			if (values[0] - values[1] + values[2] < 4 * 1024 * 1024 && !new File("/sdcard/dump.hprof").exists()) {
				try {
					Debug.dumpHprofData("/sdcard/dump.hprof");
					new File("/sdcard/dump-"+text).createNewFile();
					Toast.makeText(MarineNavigator.getAppContext(), "Writing dump", Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					Toast.makeText(MarineNavigator.getAppContext(), "Cannot write dump", Toast.LENGTH_LONG).show();
				}
			}
		}
		
		@SuppressLint("NewApi")
		@Override
		protected void onCancelled() {
			// Runs on the UI thread after a cancelled pass stops. It starts the replacement that
			// refreshTiles stored in renderTask but could not start while this pass was still
			// running.
			if (renderTask != null && renderTask.getStatus() != Status.RUNNING) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					renderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					renderTask.execute();
			}
		}
	}

	/**
	 * Vertices of another chart's coverage polygon in pixel coordinates of the current chart. It
	 * reads the outer chart field, so it must be built after chart is assigned, as applyChart
	 * does.
	 */
	private class ChartOutline {
		private ScreenPoint[] points;
		ChartOutline(ChartInfo c) {
			points = new ScreenPoint[c.polygon.size()];
			int index = 0;
			for (GpsPosition l : c.polygon) {
				GpsPosition p = new GpsPosition(l);
				// The outlined chart crosses the date line but the current one does not: negative
				// longitudes are shifted by 360 so the polygon stays in one piece.
				if (c.crossesDateLine && !chart.crossesDateLine && l.getLongitude() < 0)
					p.setLongitude(l.getLongitude() + 360);
				// The current chart crosses the date line and the outlined one does not. If the
				// outlined chart's pixel (20,20) lies at a negative longitude, its non-negative
				// longitudes are shifted by 360.
				if (chart.crossesDateLine && !c.crossesDateLine && c.projection2.pixelToLatLon(new ScreenPoint(20,20)).getLongitude() < 0 && l.getLongitude() >= 0)
					p.setLongitude(l.getLongitude() + 360);
				points[index] = chart.latLonToPixel(p);
				index++;
			}
		}
	}

	/**
	 * Static, so every instance shares them; applyChart changes chartPaint's colour filter for all
	 * of them.
	 */
	private static final Paint chartPaint = new Paint();
	private static final Paint outlinePaint = new Paint();

	public enum SwitchMode { MANUAL, AUTOMATIC };
	public enum ChartOrientation { TRUE_COURSE, TRUE_NORTH, CHART_UP, COMPASS_HEADING };
	
	/**
	 * Outlines keyed by chart name. Its keys are also the candidate list for autoSwitchChart and
	 * switchChart, so it is empty while the current chart is invalid.
	 */
	private HashMap<String, ChartOutline> outlineCharts = new HashMap<String, ChartOutline>();

	/**
	 * All views and loaders share this cache. Keys are level*1000000 + column*1000 + row and carry
	 * no chart identity.
	 */
	private static ConcurrentHashMap<Integer, Bitmap> tileCache = new ConcurrentHashMap<Integer, Bitmap>();

	Rect srcRect = new Rect();
	Rect dstRect = new Rect();

	private int tilesWide, tilesHigh;
	private Bitmap blankTile;
	/**
	 * Chart pixel, at full chart resolution, that is shown at midScreenOffset.
	 */
	private ScreenPoint midScreenPosition = new ScreenPoint();
	/**
	 * Screen point in view pixels where midScreenPosition is drawn and around which the view
	 * rotates and scales; the orientation modes move it.
	 */
	private Waypoint midScreenOffset = new Waypoint();
	/**
	 * Screen rotation in degrees; the orientation modes, the rotation animator and heading updates
	 * set it.
	 */
	private float rotation = 0;
	private ChartOrientation chartOrientation = ChartOrientation.TRUE_NORTH;
	private SwitchMode switchMode = SwitchMode.AUTOMATIC;
	/**
	 * Screen pixels per chart pixel; refreshTiles picks the tile level from it.
	 */
	private float zoom = 1;
	/**
	 * Pinch scale seen at the previous pinch event, so each event applies only the change since
	 * then.
	 */
	private float pinchBaseScale;
	private Scroller scroller;
	private ValueAnimator rotateAnimator, scrollAnimator;

	private SharedPreferences prefs;
	
	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initView() {
		// The animators and the scroller are created only when animations are enabled; every
		// method that uses them checks for null or for the same setting.
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.tileX = 0;
		this.tileY = 0;
		BitmapFactory.decodeResource(getResources(), R.drawable.out_of_range);
		blankTile = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
		blankTile.eraseColor(Color.WHITE);
		chartPaint.setAntiAlias(false);
		// Bitmap filtering smooths tiles when onDraw scales them by a factor other than 1.
		chartPaint.setFilterBitmap(true);

		double angle = Math.PI;
		float c = (float) Math.cos(angle);
		float s = (float) Math.sin(angle);
		dayNightMatrix = new ColorMatrix(new float[] {
			c + (1 - c) * (0.38f) + s * (-0.38f),   (1 - c) * (0.475f) + s * (-0.475f),    (1 - c) * (0.095f) + s * (0.905f), 0, 0,
			(1 - c) * (0.38f) + s * (0.143f),       c + (1 - c) * (0.475f) + s * (0.14f),   (1 - c) * (0.095f) + s * (-0.283f), 0, 0,
			(1 - c) * (0.38f) + s * (-0.62f),       (1 - c) * (0.475f) + s * (0.475f),      c + (1 - c) * (0.095f) + s * (0.095f), 0, 0,
			0, 0, 0, 1, 0
		});
		// postConcat applies the inversion after the first matrix.
		dayNightMatrix.postConcat(new ColorMatrix(dayNightValues));

		outlinePaint.setAntiAlias(false);
		// Semi-transparent red fill for the outline segments drawn in onDraw.
		outlinePaint.setColor(0x80FF0000);
		outlinePaint.setStyle(Paint.Style.FILL);
		outlinePaint.setStrokeWidth(2);
		
		if (NavigatorUtils.areAnimationsEnabled(context)) {
			rotateAnimator = ValueAnimator.ofFloat(0, 1);
			rotateAnimator.setInterpolator(new LinearInterpolator());
			rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				public void onAnimationUpdate(ValueAnimator animator) {
					rotation = (Float) animator.getAnimatedValue();
					invalidateViews();
				}
			});
			scroller = new Scroller(context);
			// Repeats without end and drives the scroller one step per frame, moving
			// midScreenOffset and reloading tiles. It cancels itself once the scroller finishes.
			scrollAnimator = ValueAnimator.ofInt(0, 1);
			scrollAnimator.setRepeatCount(ValueAnimator.INFINITE);
			scrollAnimator.setRepeatMode(ValueAnimator.RESTART);
			scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				public void onAnimationUpdate(ValueAnimator animator) {
					if (!scroller.isFinished()) {
						scroller.computeScrollOffset();
						midScreenOffset.x = scroller.getCurrX();
						midScreenOffset.y = scroller.getCurrY();
						refreshTiles();
					}
					else {
						animator.cancel();
					}
				}
			});
		}
	}
		
	/**
	 * Redraws this view and the sibling views with these ids, since a change in rotation, zoom or
	 * centre affects them too. context must be an Activity.
	 */
	private void invalidateViews() {
		invalidate();

		View v;
		if ((v = ((Activity)context).findViewById(R.id.navigation_view)) != null)
			v.invalidate();
		if ((v = ((Activity)context).findViewById(R.id.route_view)) != null)
			v.invalidate();
		if ((v = ((Activity)context).findViewById(R.id.way_points_view)) != null)
			v.invalidate();
		if ((v = ((Activity)context).findViewById(R.id.track_view)) != null)
			v.invalidate();
		if ((v = ((Activity)context).findViewById(R.id.ais_view)) != null)
			v.invalidate();
		if ((v = ((Activity)context).findViewById(R.id.compass)) != null)
			v.invalidate();
	}
	
	/**
	 * Runs automatic chart selection again for the current centre; the centre itself does not
	 * move.
	 */
	public void refreshCenter() {
		centerOn(midScreenPosition);
	}
	
	/**
	 * Switches charts first, so the position is converted with the chart that will be shown. An
	 * invalid chart keeps the old centre.
	 */
	public void updatePosition(GpsPosition position) {
		autoSwitchChart(position);
		if (chart.valid)
			midScreenPosition = chart.latLonToPixel(position);
		if (chartOrientation == ChartOrientation.TRUE_NORTH)
			rotation = (float)chart.rotation - (float)chart.bearingAt(midScreenPosition);
		refreshTiles();
	}
	
	/**
	 * Only feeds the point's position to autoSwitchChart; the centre moves only if a chart switch
	 * happens there.
	 */
	public void centerOn(ScreenPoint p) {
		autoSwitchChart(chart.pixelToLatLon(p));
	};
	
	/**
	 * Does nothing when the auto_chart_switching preference is off. Otherwise, among outlined
	 * charts that contain the position, it picks the one whose scale is closest to the current
	 * chart's scale times zoom, measured as a ratio of at least 1.
	 */
	public void autoSwitchChart(GpsPosition position) {
		if (prefs.getBoolean("auto_chart_switching", true))
		{
			ChartInfo best = null;
			double bestScale = Double.MAX_VALUE;
			double currentScale = chart.scaleAt(position);
			// Current scale 50000 at zoom 2 gives 100000. A chart at 80000 gives ratio 1.25 and
			// beats one at 150000, which gives 1.5.
			double zoomedScale = zoom * currentScale;
			double bestChartScale = 0;
			int[] chartCount = new int[]{0,0}; 
			for (String chartName : outlineCharts.keySet()) {
				ChartInfo c = MarineNavigator.getCharts().get(chartName);
				if (c != null && NavigatorUtils.isPointInPolygon(position, c.polygon.toArray(new GpsPosition[c.polygon.size()]), c.crossesDateLine)) {
					double otherScale = c.scaleAt(position);
					double ratio;
					if (zoomedScale > otherScale)
						ratio = zoomedScale / otherScale;
					else
						ratio = otherScale / zoomedScale;
					if (ratio < bestScale) {
						best = c;
						bestScale = ratio;
						bestChartScale = otherScale;
					}
					// chartCount[0] counts other charts with a smaller scale value than the
					// current one and goes to ZoomOutView; chartCount[1] counts the rest and goes
					// to ZoomInView.
					if (c != chart) {
						if (currentScale > otherScale)
							chartCount[0]++;
						else
							chartCount[1]++;
					}
				}
			}
			// In MANUAL mode no switch happens, but the counts are still updated.
			if (best != null && best != chart && switchMode == SwitchMode.AUTOMATIC) {
				// The new zoom keeps zoom times chart scale unchanged: 100000 / 80000 gives zoom
				// 1.25.
				float zoom = (float)(zoomedScale / bestChartScale);
				// After the switch the chosen chart is no longer another chart, so its count is
				// removed. The old chart takes its place on the opposite side, but only if it also
				// contains the position.
				if (NavigatorUtils.isPointInPolygon(position, chart.polygon.toArray(new GpsPosition[chart.polygon.size()]), chart.crossesDateLine)) {
					if (currentScale > bestChartScale) {
						chartCount[0]--;
						chartCount[1]++;
					} else {
						chartCount[0]++;
						chartCount[1]--;
					}			
				}
				else if (currentScale > bestChartScale)
					chartCount[0]--;
				else
					chartCount[1]--;
				applyChart(best, best.latLonToPixel(position), zoom);
				Toast.makeText(context, best.name, Toast.LENGTH_SHORT).show();
			}
			
			ZoomOutView zoomOutView = (ZoomOutView)((MarineNavigator)MarineNavigator.getAppContext()).findViewById(R.id.lupe_minus);
			zoomOutView.setNumberOfCharts(chartCount[0]);
			zoomOutView.invalidate();
			ZoomInView zoomInView = (ZoomInView)((MarineNavigator)MarineNavigator.getAppContext()).findViewById(R.id.lupe_plus);
			zoomInView.setNumberOfCharts(chartCount[1]);
			zoomInView.invalidate();
		}
	}
	
	/**
	 * Steps to the closest chart containing the centre in the requested direction. Zooming in
	 * looks only at charts with a larger scale value, zooming out only at smaller ones, ranked by
	 * scale ratio. The new chart opens at zoom 1.
	 */
	public void switchChart(boolean zoomIn) {
		GpsPosition position = chart.pixelToLatLon(getmidScreenPosition());
		double currentScale = chart.scaleAt(position);
		int[] chartCount = new int[]{0,0};
		ChartInfo best = null;
		double bestChartScale = 0;
		double bestRatio = Double.MAX_VALUE;
		for (String chartName : outlineCharts.keySet()) {
			ChartInfo c = MarineNavigator.getCharts().get(chartName);
			if (c != chart && NavigatorUtils.isPointInPolygon(position, c.polygon.toArray(new GpsPosition[c.polygon.size()]), c.crossesDateLine)) {
				double otherScale = c.scaleAt(position);
				double ratio;
				if (currentScale > otherScale) {
					chartCount[0]++;
					ratio = zoomIn ? Double.MAX_VALUE : currentScale / otherScale;
				} else if (currentScale < otherScale) {
					chartCount[1]++;
					ratio = zoomIn ? otherScale / currentScale : Double.MAX_VALUE;
				} else {
					// A chart with the same scale is counted but never chosen; its side depends on
					// the direction asked for.
					if (zoomIn)
						chartCount[0]++;
					else
						chartCount[1]++;
					ratio = Double.MAX_VALUE;
				}
				if (ratio < bestRatio) {
					best = c;
					bestRatio = ratio;
					bestChartScale = otherScale;
				}
			}
		}
		if (best != null) {
			// The counts are then adjusted as in autoSwitchChart.
			if (NavigatorUtils.isPointInPolygon(position, chart.polygon.toArray(new GpsPosition[chart.polygon.size()]), chart.crossesDateLine)) {
				if (zoomIn) {
					chartCount[1]--;
					chartCount[0]++;
				} else {
					chartCount[0]--;
					chartCount[1]++;
				}
			}
			else if (currentScale > bestChartScale)
				chartCount[0]--;
			else
				chartCount[1]--;
			applyChart(best, best.latLonToPixel(position), 1);
			Toast.makeText(context, best.name, Toast.LENGTH_SHORT).show();
		}
		
		ZoomOutView zoomOutView = (ZoomOutView)((MarineNavigator)MarineNavigator.getAppContext()).findViewById(R.id.lupe_minus);
		zoomOutView.setNumberOfCharts(chartCount[0]);
		zoomOutView.invalidate();
		ZoomInView zoomInView = (ZoomInView)((MarineNavigator)MarineNavigator.getAppContext()).findViewById(R.id.lupe_plus);
		zoomInView.setNumberOfCharts(chartCount[1]);
		zoomInView.invalidate();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void applyChart(ChartInfo c, ScreenPoint center, float scale) {
		// Only a null chart with a positive scale returns early; every later step reads c.
		if (c == null && scale > 0)
			return;
		
		// The inverting colour filter is used at night, except on the world chart.
		if (prefs.getString("day_mode", "day").equals("day") || c.name.equals("world"))
			chartPaint.setColorFilter(null);
		else
			chartPaint.setColorFilter(new ColorMatrixColorFilter(dayNightMatrix));
		
		this.zoom = scale;
		// Without a given centre the new chart opens at its raster middle.
		if (center != null)
			midScreenPosition = center;
		else {
			midScreenPosition.x = c.rasterSize.width / 2;
			midScreenPosition.y = c.rasterSize.height / 2;
		}
		
		// Rotation carries over by orientation mode. TRUE_NORTH recomputes it from the new chart.
		// Course and compass modes add the difference in chart rotation. CHART_UP animates the
		// difference back to 0.
		if (chart != c) {
			switch (chartOrientation) {
			case TRUE_NORTH:
				rotation = (float)c.rotation - (float)c.bearingAt(midScreenPosition);
				break;
			case TRUE_COURSE:
			case COMPASS_HEADING:
				rotation += (float)c.rotation - (float)chart.rotation;
				break;
			case CHART_UP:
				// Normalised to within ±180 so the animation turns the short way: chart rotations
				// 10 and 350 give 340, which becomes -20.
				rotation = (float)(c.rotation - chart.rotation);
				if (Math.abs(rotation) > 180)
					rotation += rotation < 0 ? 360 : -360;
				if (NavigatorUtils.areAnimationsEnabled(context) && rotateAnimator != null) {
					rotateAnimator.cancel();
					// Duration grows with the angle: 20 degrees takes 40 + 80 = 120 ms.
					rotateAnimator.setDuration(40 + (int)Math.abs(rotation - 0) * 4);
					rotateAnimator.setFloatValues(rotation, 0);
					rotateAnimator.start();
				}
				else {
					rotation = 0;
				}
				break;
			}
			
			chart = c;
			// Cache keys carry no chart identity, so tiles of the previous chart must be dropped
			// when the chart changes, and the loader of the previous chart stopped from adding more.
			synchronized (tileCache) {
				if (renderTask != null)
					renderTask.cancel(true);
				tileCache.clear();
			}
		}

		((NavigationView)((MarineNavigator)MarineNavigator.getAppContext()).findViewById(R.id.navigation_view)).resetMarkers();
		TextView projectionView = (TextView)((MarineNavigator)MarineNavigator.getAppContext()).findViewById(R.id.projection);
		if (c.projection != null && c.projection2 != null) {
			// Projection label: red "!name!" for a residual above 10 or exactly 0, hidden for
			// MERCATOR, green otherwise, and hidden when either projection field is missing.
			if (c.projection2.maxResidual() > 10) {
				projectionView.setTextColor(0xffc00000);
				projectionView.setText("!" + c.projection + "!");
				projectionView.setVisibility(View.VISIBLE);
			} else if (c.projection.equals("MERCATOR")) {
				projectionView.setVisibility(View.GONE);
			} else {
				if (c.projection2.maxResidual() == 0) {
					projectionView.setTextColor(0xffc00000);
					projectionView.setText("!" + c.projection + "!");
				} else {
					projectionView.setTextColor(0xff008000);
					projectionView.setText(c.projection);
				}
				projectionView.setVisibility(View.VISIBLE);
			}
		} else {
			projectionView.setVisibility(View.GONE);
		}

		// The sounding units are shown only when they are known and the sounding_units preference
		// is on.
		TextView soundingUnitsView = (TextView)((MarineNavigator)getContext()).findViewById(R.id.sounding_units);
		if (c.units != null && !c.units.equals("UNKNOWN") && PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("sounding_units", false)) {
			soundingUnitsView.setText(c.units);
			soundingUnitsView.setVisibility(View.VISIBLE);
		} else {
			soundingUnitsView.setVisibility(View.GONE);
		}

		// Tiles are requested before the outlines are rebuilt; the outlines are not needed for
		// loading.
		refreshTiles();
		outlineCharts.clear();
		ConcurrentHashMap<String, ChartInfo> registry = MarineNavigator.getCharts();
		// The registry is locked while iterating so it stays consistent. Outlines are built only
		// for valid charts and only while the current chart is valid.
		if (c.valid)
			synchronized (registry) {
				for (Map.Entry<String, ChartInfo> entry : registry.entrySet()) {
					if (entry.getValue().valid)
						outlineCharts.put(entry.getKey(), new ChartOutline(entry.getValue()));
				}
			}
	}
	
	/**
	 * Chooses the tile level and window for the current zoom and centre, and starts or queues a
	 * loader only when the cache is empty or the window, its size or the level changed. Every call
	 * redraws.
	 */
	private void refreshTiles() {
		int maxScale = 8;
		
		// Picks the largest level of 8, 4, 2 or 1 that is below 2/zoom. Zoom 0.3 gives 4, drawn at
		// scale 1.2. Zoom 1 or more gives level 1, and zoom 0.1 stays at 8.
		for (; maxScale > 1 && maxScale >= 2.f / zoom; maxScale /= 2) {}
		float scale = zoom * maxScale;
		
		// Twice the distance from the view's top-left corner to midScreenOffset, in tile pixels.
		// The window therefore covers the view at any rotation around that point.
		visibleRadius = (int)(Math.sqrt(4 * (midScreenOffset.x * midScreenOffset.x + midScreenOffset.y * midScreenOffset.y)) / scale);
		
		// Two spare tiles per axis. With midScreenOffset (540, 960) at scale 1 the radius is 2202,
		// giving 11×8 tiles.
		int tilesWide = visibleRadius / 240 + 2;
		int tilesHigh = visibleRadius / 320 + 2;
		
		// Centres the window on the chart centre and rounds half away from zero to whole tiles. At
		// x 5000, level 1, 11 wide: 5000-1320 = 3680, and (3680+120)/240 gives column 15.
		int tileX = (int)midScreenPosition.x / maxScale - tilesWide * 240 / 2;
		tileX = (tileX > 0 ? tileX + 240 / 2 : tileX - 240 / 2) / 240;
		// Continuing the example: 5000 - 540 - 3600 = 860, so tile 0 is drawn 860 pixels left of
		// the view's origin.
		offsetX = midScreenPosition.x / maxScale - midScreenOffset.x - tileX * 240;
		
		int tileY = (int)midScreenPosition.y / maxScale - tilesHigh * 320 / 2;
		tileY = (tileY > 0 ? tileY + 320 / 2 : tileY - 320 / 2) / 320;
		offsetY = midScreenPosition.y / maxScale - midScreenOffset.y - tileY * 320;

		if (tileCache.isEmpty() || this.tilesWide != tilesWide || this.tilesHigh != tilesHigh || (this.tileX != tileX || this.tileY != tileY || tileScale != maxScale)) {
			this.tilesWide = tilesWide;
			this.tilesHigh = tilesHigh;
			this.tileX = tileX;
			this.tileY = tileY;
			tileScale = maxScale;
				
			// A running loader cannot be restarted. It is cancelled and the new one is stored, to
			// be started by its onCancelled.
			if (renderTask != null) {
				renderTask.cancel(true);
				renderTask = new TileLoader(this);
			} else {
				// The thread pool keeps the loader off the serial AsyncTask executor.
				renderTask = new TileLoader(this);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					renderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					renderTask.execute();
			}
		}
		invalidateViews();
	}
	
	/**
	 * A size change moves midScreenOffset through the orientation mode, then reloads tiles for the
	 * new view size.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setChartOrientation(chartOrientation);
		refreshTiles();
	}

		
	@Override
	protected void onDraw(Canvas canvas) {
		// Transforms apply from the outermost call: the tile grid is shifted by the offset, then
		// scaled by zoom*level and rotated around the screen anchor.
		canvas.save();
		canvas.translate(-offsetX, -offsetY);
		canvas.rotate(-rotation, offsetX + midScreenOffset.x, offsetY + midScreenOffset.y);
		int maxScale = 8;
		for (; maxScale > 1 && maxScale >= 2.f / zoom; maxScale /= 2) {}
		canvas.scale(zoom * maxScale, zoom * maxScale, offsetX + midScreenOffset.x, offsetY + midScreenOffset.y);
		// Columns and rows are clipped to the window and to the chart's tile count at this level;
		// negative origins skip the tiles left of or above the chart.
		for (int dx = tileX < 0 ? -tileX : 0; dx < (tilesWide - tileX >= chart.rasterSize.width / (maxScale * 240) + 1 ? chart.rasterSize.width / (maxScale * 240) + 1 - tileX : tilesWide); dx++) {
			for (int dy = tileY < 0 ? -tileY : 0; dy < (tilesHigh - tileY >= chart.rasterSize.height / (maxScale * 320) + 1 ? chart.rasterSize.height / (maxScale * 320) + 1 - tileY : tilesHigh); dy++) {
				Bitmap tile;
				if ((tile = tileCache.get(maxScale * 1000000 + (tileX + dx) * 1000 +  tileY + dy)) != null) {
					canvas.drawBitmap(tile, dx * 240, dy * 320, chartPaint);
				} else {
					// When a tile is missing, its quarter of the tile one level coarser is
					// stretched to full tile size. Column 7 uses the right half of coarser column
					// 3, and row 4 uses its top half.
					if ((tile = tileCache.get(maxScale * 2 * 1000000 + ((tileX + dx) / 2) * 1000 + (tileY + dy) / 2)) != null) {
						srcRect.left = Math.abs(tileX + dx) % 2 * 240 / 2;
						srcRect.top = Math.abs(tileY + dy) % 2 * 320 / 2;
						srcRect.right = srcRect.left + 120;
						srcRect.bottom = srcRect.top + 160;
						dstRect.left = dx * 240;
						dstRect.top = dy * 320;
						dstRect.right = dstRect.left + 240;
						dstRect.bottom = dstRect.top + 320;
						canvas.drawBitmap(tile, srcRect, dstRect, chartPaint);
					}
				}
			}
		}
		// Outlines are drawn after restore because chartToScreen already applies zoom, rotation
		// and centre.
		canvas.restore();
		
		if (prefs.getBoolean("nav_chart_outlines", true)) {
			for (ChartOutline outline : outlineCharts.values()) {
				if (outline.points.length > 2) {
					// Segment pairs for drawLines: each vertex ends one segment and starts the
					// next, and the first vertex also ends the last. Three points give (p0,p1),
					// (p1,p2), (p2,p0).
					float[] linePoints = new float[outline.points.length * 4];
					Waypoint first = chartToScreen(outline.points[0]); 
					linePoints[linePoints.length - 2] = linePoints[0] = first.x;
					linePoints[linePoints.length - 1] = linePoints[1] = first.y;
					for (int i = 1; i < outline.points.length; i++) {
						Waypoint p = chartToScreen(outline.points[i]); 
						linePoints[i * 4 - 2] = linePoints[i * 4] = p.x;
						linePoints[i * 4 + 1] = linePoints[i * 4 - 1] = p.y;
					}
					canvas.drawLines(linePoints, outlinePaint);
				}
			}
		}		
	}
	
	/**
	 * Inverse of chartToScreen: the screen offset from midScreenOffset is rotated by +rotation,
	 * divided by zoom and added to the centre. It uses zoom alone, because tiles at level n are
	 * drawn at zoom*n.
	 */
	public ScreenPoint screenToChart(Waypoint screenPoint) {
		float radAngle = (rotation / 180f * (float)Math.PI);
		float relX = screenPoint.x - midScreenOffset.x;
		float relY = screenPoint.y - midScreenOffset.y;
		return new ScreenPoint(
				midScreenPosition.x + (float)(Math.cos(radAngle) * relX - Math.sin(radAngle) * relY) / zoom,
				midScreenPosition.y + (float)(Math.sin(radAngle) * relX + Math.cos(radAngle) * relY) / zoom
		);
	}
	
	/**
	 * Rotates the chart offset from the centre by -rotation and scales it by zoom around
	 * midScreenOffset.
	 */
	public Waypoint chartToScreen(ScreenPoint chartPoint) {
		float radAngle = (rotation / 180f * (float)Math.PI);
		float relX = chartPoint.x - midScreenPosition.x;
		float relY = chartPoint.y - midScreenPosition.y;
		return new Waypoint(
				midScreenOffset.x + (float)(Math.cos(radAngle) * relX + Math.sin(radAngle) * relY) * zoom,
				midScreenOffset.y + (float)(-Math.sin(radAngle) * relX + Math.cos(radAngle) * relY) * zoom
		);
	}
	
	/**
	 * Opens the chart at its raster middle at zoom 1.
	 */
	public void setChart(ChartInfo c) {
		applyChart(c, null, 1);
	}
	
	public ChartInfo getChart() {
		return chart;
	}	
	
	/**
	 * Sets the mode, then rotates and moves the screen anchor to its place for that mode. With
	 * animations on, rotation animates while the scroller moves the anchor over 800 ms; otherwise
	 * both jump. TRUE_NORTH, TRUE_COURSE and COMPASS_HEADING all start from the north-up rotation.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setChartOrientation(ChartOrientation o) {
		chartOrientation = o;
		float newRotation;
		switch (o) {
		case TRUE_NORTH:
			newRotation = (float)chart.rotation - (float)chart.bearingAt(midScreenPosition);
			// Shifts the current angle by a full turn so the animation takes the short way.
			// Rotation 170 and target -170 make the start -190, a 20-degree turn.
			if (Math.abs(newRotation - rotation) > 180)
				rotation += newRotation - rotation > 0 ? 360 : -360;
			if (NavigatorUtils.areAnimationsEnabled(context) && rotateAnimator != null && scroller != null && scrollAnimator != null) {
				rotateAnimator.setDuration(40 + (int)Math.abs(rotation - newRotation) * 4);
				rotateAnimator.setFloatValues(rotation, newRotation);
				rotateAnimator.start();
				scroller.startScroll((int)midScreenOffset.x, (int)midScreenOffset.y,
						(getWidth() / 2 - (int)midScreenOffset.x), getHeight() / 2 - (int)midScreenOffset.y, 800);
				scrollAnimator.start();
			}
			else {
				rotation = newRotation;
				// Without animation the anchor jumps to the view centre.
				midScreenOffset.x = getWidth() / 2;
				midScreenOffset.y = getHeight() / 2;
				refreshTiles();
			}
			break;
		case CHART_UP:
			if (Math.abs(0 - rotation) > 180)
				rotation += 0 - rotation > 0 ? 360 : -360;
			if (NavigatorUtils.areAnimationsEnabled(context) && rotateAnimator != null && scroller != null && scrollAnimator != null) {
				rotateAnimator.setDuration(40 + (int)Math.abs(rotation - 0) * 4);
				rotateAnimator.setFloatValues(rotation, 0);
				rotateAnimator.start();
				scroller.startScroll((int)midScreenOffset.x, (int)midScreenOffset.y,
						(getWidth() / 2 - (int)midScreenOffset.x), getHeight() / 2 - (int)midScreenOffset.y, 800);
				scrollAnimator.start();
			}
			else {
				rotation = 0;
				midScreenOffset.x = getWidth() / 2;
				midScreenOffset.y = getHeight() / 2;
				refreshTiles();
			}
			break;
		case TRUE_COURSE:
			newRotation = (float)chart.rotation - (float)chart.bearingAt(midScreenPosition);
			if (Math.abs(newRotation - rotation) > 180)
				rotation += newRotation - rotation > 0 ? 360 : -360;
			if (NavigatorUtils.areAnimationsEnabled(context) && rotateAnimator != null && scroller != null && scrollAnimator != null) {
				rotateAnimator.setDuration(40 + (int)Math.abs(rotation - newRotation) * 4);
				rotateAnimator.setFloatValues(rotation, newRotation);
				rotateAnimator.start();
				// TRUE_COURSE puts the anchor at 80% of the height in portrait and 90% in
				// landscape; a 1920-pixel-high portrait view gives 1536.
				scroller.startScroll((int)midScreenOffset.x, (int)midScreenOffset.y,
						(getWidth() / 2 - (int)midScreenOffset.x), getHeight() * (getHeight() >= getWidth() ? 8 : 9) / 10 - (int)midScreenOffset.y, 800);
				scrollAnimator.start();
			}
			else {
				rotation = newRotation;
				midScreenOffset.x = getWidth() / 2;
				midScreenOffset.y = getHeight() * (getHeight() >= getWidth() ? 8 : 9) / 10;
				refreshTiles();
			}
			break;
		case COMPASS_HEADING:
			newRotation = (float)chart.rotation - (float)chart.bearingAt(midScreenPosition);
			if (Math.abs(newRotation - rotation) > 180)
				rotation += newRotation - rotation > 0 ? 360 : -360;
			if (NavigatorUtils.areAnimationsEnabled(context) && rotateAnimator != null && scroller != null && scrollAnimator != null) {
				rotateAnimator.setDuration(40 + (int)Math.abs(rotation - newRotation) * 4);
				rotateAnimator.setFloatValues(rotation, newRotation);
				rotateAnimator.start();
				scroller.startScroll((int)midScreenOffset.x, (int)midScreenOffset.y,
						(getWidth() / 2 - (int)midScreenOffset.x), getHeight() / 2 - (int)midScreenOffset.y, 800);
				scrollAnimator.start();
			}
			else {
				rotation = newRotation;
				midScreenOffset.x = getWidth() / 2;
				midScreenOffset.y = getHeight() / 2;
				refreshTiles();
			}
			break;
		}
	}
	
	public ChartOrientation getChartOrientation() {
		return chartOrientation;
	}
	
	public Waypoint getMidScreenOffset() {
		return midScreenOffset;
	}
	
	public SwitchMode getSwitchMode() {
		return switchMode;
	}
	
	public float getZoom() {
		return zoom;
	}
	
	public ScreenPoint getmidScreenPosition() {
		return midScreenPosition;
	}
	
	/**
	 * Switching to AUTOMATIC immediately re-runs chart selection at the centre.
	 */
	public void setSwitchMode(SwitchMode mode) {
		switchMode = mode;
		if (switchMode == SwitchMode.AUTOMATIC)
			refreshCenter();
		((MarineNavigator)MarineNavigator.getAppContext()).findViewById(R.id.earth).invalidate();
	}
	
	public SwitchMode toggleSwitchMode() {
		if (switchMode == SwitchMode.AUTOMATIC)
			switchMode = SwitchMode.MANUAL;
		else {
			switchMode = SwitchMode.AUTOMATIC;
			refreshCenter();
		}
		((MarineNavigator)MarineNavigator.getAppContext()).findViewById(R.id.earth).invalidate();
		return switchMode;
	}
	
	/**
	 * Doubles or halves the zoom; refreshTiles may then change the tile level.
	 */
	public float zoomStep(boolean bigger) {
		if (bigger)
			zoom *= 2;
		else
			zoom /= 2;
		refreshTiles();
		return zoom;
	}
	
	/**
	 * Non-positive zoom values are ignored.
	 */
	public void setZoom(float z) {
		if (z > 0) {
			zoom = z;
			refreshTiles();
		}
	}
	
	/**
	 * beginPinch must run first, so pinchBaseScale holds the previous scale; each call applies
	 * only the ratio since then and stores the new scale.
	 */
	public void pinchScale(float scale, Waypoint screenCenter) {
		scale = Math.abs(scale);
		zoom *= scale / pinchBaseScale;
		// Moves the centre so the chart point under the pinch centre stays in place while zoom
		// changes; the screen offset is turned into chart axes as in scrollBy.
		float radAngle = (rotation / 180f * (float)Math.PI), dx = screenCenter.x - midScreenOffset.x, dy = screenCenter.y - midScreenOffset.y;
		midScreenPosition.x += (Math.cos(radAngle) * dx - Math.sin(radAngle) * dy) * (scale / pinchBaseScale - 1) / zoom;
		midScreenPosition.y += (Math.sin(radAngle) * dx + Math.cos(radAngle) * dy) * (scale / pinchBaseScale - 1) / zoom;
		pinchBaseScale = scale;
		refreshTiles();
	}
	
	public void beginPinch(float scale, Waypoint screenCenter) {
		pinchBaseScale = Math.abs(scale);
	}
	
	/**
	 * Like pinchScale but without moving the centre, so the zoom acts around midScreenOffset.
	 */
	public void applyPinch(float scale, Waypoint screenCenter) {
		scale = Math.abs(scale);
		zoom *= scale / pinchBaseScale;
		refreshTiles();
	}
	
	/**
	 * Angle between the north-up rotation at the centre and the current rotation; it is 0 in
	 * TRUE_NORTH mode.
	 */
	public float getAngle() {
		return (float)chart.rotation - (float)chart.bearingAt(midScreenPosition) - rotation;
	}
	
	public float getAngleAt(ScreenPoint p) {
		return (float)chart.rotation - (float)chart.bearingAt(p) - rotation;
	}

	/**
	 * Only acts in COMPASS_HEADING mode. Declination is added unless it is NaN. Changes of 5
	 * degrees or less, or any change with animations off, are applied at once, so small compass
	 * jitter does not start an animation.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void adjustHeading(float heading, float declination) {
		if (chartOrientation == ChartOrientation.COMPASS_HEADING) {
			float newRotation = (float)chart.rotation + heading - (float)chart.bearingAt(midScreenPosition);
			if (!Float.isNaN(declination))
				newRotation += declination;
			if (Math.abs(newRotation - rotation) > 180)
				rotation += newRotation - rotation > 0 ? 360 : -360;
			if (NavigatorUtils.areAnimationsEnabled(context) && rotateAnimator != null && Math.abs(rotation - newRotation) > 5) {
				rotateAnimator.setDuration(50 + (int)Math.abs(rotation - newRotation) * 2);
				rotateAnimator.setFloatValues(rotation, newRotation);
				rotateAnimator.start();
			}
			else {
				rotation = newRotation;
				invalidateViews();
			}
		}
	}
	
	/**
	 * Only acts in TRUE_COURSE mode; course changes animate over one second.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setTrueCourse(float heading) {
		if (chartOrientation == ChartOrientation.TRUE_COURSE) {
			float newRotation = (float)chart.rotation + heading - (float)chart.bearingAt(midScreenPosition);
			if (Math.abs(newRotation - rotation) > 180)
				rotation += newRotation - rotation > 0 ? 360 : -360;
			if (NavigatorUtils.areAnimationsEnabled(context) && rotateAnimator != null) {
				rotateAnimator.setDuration(1000);
				rotateAnimator.setFloatValues(rotation, newRotation);
				rotateAnimator.start();
			}
			else {
				rotation = newRotation;
				invalidateViews();
			}
		}
	}
	
	/**
	 * Turns the screen delta into chart axes using the rotation and divides by zoom. At 90
	 * degrees, dx 10 moves the centre 10/zoom down the chart.
	 */
	public void scrollBy(float dx, float dy) {
		float radAngle = (rotation / 180f * (float)Math.PI);
		midScreenPosition.x += (Math.cos(radAngle) * dx - Math.sin(radAngle) * dy) / zoom;
		midScreenPosition.y += (Math.sin(radAngle) * dx + Math.cos(radAngle) * dy) / zoom;
		if (chartOrientation == ChartOrientation.TRUE_NORTH)
			rotation = (float)chart.rotation - (float)chart.bearingAt(midScreenPosition);
		refreshTiles();
	}
	
	public void moveTo(ScreenPoint p) {
		// Set first: a chart switch in centerOn replaces the centre with the point on the new chart.
		midScreenPosition.x = p.x;
		midScreenPosition.y = p.y;
		centerOn(p);
		// TRUE_NORTH depends on the bearing at the new centre, so it is recomputed after the move.
		if (chartOrientation == ChartOrientation.TRUE_NORTH)
			rotation = (float)chart.rotation - (float)chart.bearingAt(midScreenPosition);
		refreshTiles();
	}

}
