/*
 * Builds a lazily created catalogue of waypoint symbol bitmaps keyed by display name, plus a
 * separate MOB symbol. The constructor reads the symbol size and per-name visibility from default
 * shared preferences, then creates one SymbolIcon per name; each SymbolIcon uses the enclosing
 * instance's symbolSize to rasterise non-bitmap drawables. Callers look up icons with getIcon,
 * which falls back to the "Cross Hairs" entry, and list names with getNames. Preference changes
 * take effect only after reset followed by getInstance.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import de.taldevan.marinenavigator2serial.R;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Nothing is loaded until the first getInstance call.
 */
public class WaypointSymbols {
	
	private static WaypointSymbols instance = null;

	/**
	 * Insertion order is kept, so getNames returns names in the order they are put below; the keys
	 * double as preference key suffixes and as the names callers pass to getIcon.
	 */
	private LinkedHashMap<String, SymbolIcon> icons;
	/**
	 * Kept out of icons, so it has no visibility preference and never appears in getNames.
	 */
	private SymbolIcon mobIcon;
	/**
	 * SymbolIcon divides this by 40, so the default 120 draws non-bitmap symbols at three pixels
	 * per density-independent pixel.
	 */
	private float symbolSize;
	
	private WaypointSymbols() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MarineNavigator.getAppContext());

		// Stored as a string preference, so parseFloat throws NumberFormatException on text that
		// is not a number, aborting construction; it must be set before any SymbolIcon is created
		// because each icon's constructor reads it.
		symbolSize = Float.parseFloat(prefs.getString("symbol_size", "120"));

		Context context = MarineNavigator.getAppContext();
		icons = new LinkedHashMap<String, SymbolIcon>();
		// The last two arguments of each entry are stored unchanged as the icon's anchorX and
		// anchorY.
		icons.put("Airport", new SymbolIcon(context, R.drawable.ic_wpt_airport, 12, 12));
		icons.put("Anchorage Area", new SymbolIcon(context, R.drawable.ic_wpt_anchorage_area, 12, 12));
		icons.put("City", new SymbolIcon(context, R.drawable.ic_wpt_city, 12, 12));
		icons.put("Cross Hairs", new SymbolIcon(context, R.drawable.ic_wpt_cross_hairs, 12, 12));
		icons.put("Dive Spot", new SymbolIcon(context, R.drawable.ic_wpt_dive_spot, 12, 12));
		icons.put("Fishing Harbour", new SymbolIcon(context, R.drawable.ic_wpt_fishing_harbour, 12, 12));
		icons.put("Fishing Spot", new SymbolIcon(context, R.drawable.ic_wpt_fishing_spot, 12, 12));
		icons.put("Harbour", new SymbolIcon(context, R.drawable.ic_wpt_harbour, 12, 12));
		icons.put("Marina", new SymbolIcon(context, R.drawable.ic_wpt_marina, 12, 12));
		icons.put("Mooring", new SymbolIcon(context, R.drawable.ic_wpt_mooring, 11, 21));
		icons.put("Small Marina", new SymbolIcon(context, R.drawable.ic_wpt_small_marina, 12, 12));
		
		// Because keys are both display names and preference suffixes, renaming an entry here
		// drops its saved visibility setting.
		icons.put("Barrel Buoy Green", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_barrelbuoy_green, 13, 21));
		icons.put("Barrel Buoy Red", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_barrelbuoy_red, 13, 21));
		icons.put("Barrel Buoy White", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_barrelbuoy_white, 13, 21));
		icons.put("Can Buoy Green", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_canbuoy_green, 12, 21));
		icons.put("Can Buoy Green Conical Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_canbuoy_green_conicaltm, 12, 21));
		icons.put("Can Buoy Green Cylindrical Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_canbuoy_green_cylindricaltm, 12, 21));
		icons.put("Can Buoy Green Spere Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_canbuoy_green_spheretm, 12, 21));
		icons.put("Can Buoy Green X-Shape Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_canbuoy_green_xshapetm, 12, 21));
		icons.put("Can Buoy Red", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_canbuoy_red, 12, 21));
		icons.put("Can Buoy Red Conical Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_canbuoy_red_conicaltm, 12, 21));
		icons.put("Can Buoy Red Cylindrical Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_canbuoy_red_cylindricaltm, 12, 21));
		icons.put("Can Buoy Red Spere Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_canbuoy_red_spheretm, 12, 21));
		icons.put("Can Buoy Red X-Shape Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_canbuoy_red_xshapetm, 12, 21));
		icons.put("Cardinal Mark Pillar East", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_cardinal_mark_pillar_e, 13, 39));
		icons.put("Cardinal Mark Pillar North", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_cardinal_mark_pillar_n, 13, 39));
		icons.put("Cardinal Mark Pillar South", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_cardinal_mark_pillar_s, 13, 39));
		icons.put("Cardinal Mark Pillar West", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_cardinal_mark_pillar_w, 13, 39));
		icons.put("Conical Buoy Green", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_conicalbuoy_green, 12, 21));
		icons.put("Conical Buoy Green Conical Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_conicalbuoy_green_conicaltm, 12, 23));
		icons.put("Conical Buoy Green Cylindrical Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_conicalbuoy_green_cylindricaltm, 12, 23));
		icons.put("Conical Buoy Green Spere Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_conicalbuoy_green_spheretm, 12, 23));
		icons.put("Conical Buoy Green X-Shape Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_conicalbuoy_green_xshapetm, 12, 23));
		icons.put("Conical Buoy Red", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_conicalbuoy_red, 12, 23));
		icons.put("Conical Buoy Red Conical Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_conicalbuoy_red_conicaltm, 12, 23));
		icons.put("Conical Buoy Red Cylindrical Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_conicalbuoy_red_cylindricaltm, 12, 23));
		icons.put("Conical Buoy Red Spere Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_conicalbuoy_red_spheretm, 12, 23));
		icons.put("Conical Buoy Red X-Shape Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_conicalbuoy_red_xshapetm, 12, 23));
		icons.put("Isolated Danger Mark Pillar", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_isolateddanger_mark_pillar, 12, 39));
		icons.put("Pillar Buoy Green", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_pillarbuoy_green, 12, 34));
		icons.put("Pillar Buoy Green Conical Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_pillarbuoy_green_conicaltm, 12, 34));
		icons.put("Pillar Buoy Green Cylindrical Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_pillarbuoy_green_cylindricaltm, 12, 34));
		icons.put("Pillar Buoy Green Spere Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_pillarbuoy_green_spheretm, 12, 34));
		icons.put("Pillar Buoy Green X-Shape Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_pillarbuoy_green_xshapetm, 12, 34));
		icons.put("Pillar Buoy Green-Red-Green", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_pillarbuoy_grg, 12, 34));
		icons.put("Pillar Buoy Red", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_pillarbuoy_red, 12, 34));
		icons.put("Pillar Buoy Red Conical Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_pillarbuoy_red_conicaltm, 12, 34));
		icons.put("Pillar Buoy Red Cylindrical Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_pillarbuoy_red_cylindricaltm, 12, 34));
		icons.put("Pillar Buoy Red Spere Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_pillarbuoy_red_spheretm, 12, 34));
		icons.put("Pillar Buoy Red X-Shape Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_pillarbuoy_red_xshapetm, 12, 34));
		icons.put("Pillar Buoy Red-Green-Red", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_pillarbuoy_rgr, 12, 34));
		icons.put("Pillar Buoy White", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_pillarbuoy_white, 12, 34));
		icons.put("Rock Uncovers and Covers", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_rock_covers_uncovers, 12, 13));
		icons.put("Rock Awash", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_rock_awash, 12, 13));
		icons.put("Rock Underwater", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_rock_underwater, 12, 13));
		icons.put("Safe Water Mark Pillar", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_safewater_mark_pillar, 12, 34));
		icons.put("Spar Green Conical Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_spar_green_conicaltm, 12, 33));
		icons.put("Spar Green Cylindrical Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_spar_green_cylindricaltm, 12, 33));
		icons.put("Spar Green Spere Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_spar_green_spheretm, 12, 33));
		icons.put("Spar Red Conical Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_spar_red_conicaltm, 12, 33));
		icons.put("Spar Red Cylindrical Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_spar_red_cylindricaltm, 12, 33));
		icons.put("Spar Red Spere Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_spar_red_spheretm, 12, 33));
		icons.put("Special Barrel Buoy", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_special_barrelbuoy, 13, 21));
		icons.put("Special Can Buoy", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_special_canbuoy, 12, 21));
		icons.put("Special Can Buoy X-Shape Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_special_canbuoy_xshapetm, 12, 21));
		icons.put("Special Conical Buoy", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_special_conicalbuoy, 12, 21));
		icons.put("Special Conical Buoy X-Shape Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_special_conicalbuoy_xshapetm, 12, 23));
		icons.put("Special Pillar Buoy", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_special_pillarbuoy, 12, 34));
		icons.put("Special Pillar Buoy X-Shape Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_special_pillarbuoy_xshapetm, 12, 34));
		icons.put("Special Spar X-Shape Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_special_spar_xshapetm, 12, 33));
		icons.put("Special Sperical Buoy", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_special_sphericalbuoy, 9, 12));
		icons.put("Special Sperical Buoy X-Shape Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_special_sphericalbuoy_xshapetm, 9, 23));
		icons.put("Special Tower Beacon", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_special_towerbeacon, 9, 16));
		icons.put("Spherical Buoy Green", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_sphericalbuoy_green, 9, 12));
		icons.put("Spherical Buoy Green Conical Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_sphericalbuoy_green_conicaltm, 9, 23));
		icons.put("Spherical Buoy Green Cylindrical Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_sphericalbuoy_green_cylindricaltm, 9, 23));
		icons.put("Spherical Buoy Green Spere Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_sphericalbuoy_green_spheretm, 9, 23));
		icons.put("Spherical Buoy Green X-Shape Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_sphericalbuoy_green_xshapetm, 9, 23));
		icons.put("Spherical Buoy Red", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_sphericalbuoy_red, 9, 12));
		icons.put("Spherical Buoy Red Conical Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_sphericalbuoy_red_conicaltm, 9, 23));
		icons.put("Spherical Buoy Red Cylindrical Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_sphericalbuoy_red_cylindricaltm, 9, 23));
		icons.put("Spherical Buoy Red Spere Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_sphericalbuoy_red_spheretm, 9, 23));
		icons.put("Spherical Buoy Red X-Shape Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_sphericalbuoy_red_xshapetm, 9, 23));
		icons.put("Spherical Buoy White", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_sphericalbuoy_white, 9, 12));
		icons.put("Tower Beacon Green Conical Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_towerbeacon_green_conicaltm, 9, 28));
		icons.put("Tower Beacon Green Cylindrical Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_towerbeacon_green_cylindricaltm, 9, 28));
		icons.put("Tower Beacon Red Conical Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_towerbeacon_red_conicaltm, 9, 28));
		icons.put("Tower Beacon Red Cylindrical Top Mark", new SymbolIcon(context, R.drawable.ic_nchart_symbol_int_towerbeacon_red_cylindricaltm, 9, 28));

		// Visibility from options
		for (String key : icons.keySet()) {
			icons.get(key).setVisible(prefs.getBoolean("wptt-" + key, true));
		}
		
		// Created after the loop, so visibility preferences never touch it; getIcon returns it
		// only for the name "MOB".
		mobIcon = new SymbolIcon(context, R.drawable.mob, 24, 24);
	}

	/**
	 * The next getInstance rebuilds every bitmap and rereads size and visibility; SymbolIcon
	 * objects already handed out stay as they were.
	 */
	public static void reset() {
		instance = null;
	}
	
	/**
	 * Builds the catalogue on the first call and returns the same object afterwards until reset;
	 * the null check and assignment are not synchronized.
	 */
	public static WaypointSymbols getInstance() {

		if (instance == null) {
			instance = new WaypointSymbols();
		}
		
		return instance;
	}
	
	public boolean containsName(String wptTypeName) {
		return icons.containsKey(wptTypeName);
	}
	
	/**
	 * The returned set is the map's live key view, in insertion order, and does not contain "MOB".
	 */
	public Set<String> getNames() {
		return icons.keySet();
	}
	
	/**
	 * Resolves a type name: "MOB" gives the MOB symbol, a known name gives its entry, and null or
	 * an unknown name gives "Cross Hairs". Example: getIcon("Harbour") returns the harbour icon,
	 * getIcon("Lighthouse") returns the cross hairs icon. Visibility is not checked here, so
	 * hidden types are still returned.
	 */
	public SymbolIcon getIcon(String wptTypeName) {

		// The null test guards equals; for null, icons.get(null) then returns null because no null
		// key is stored, which leads to the fallback.
		if (wptTypeName != null && wptTypeName.equals("MOB")) {
			return mobIcon;
		}
		
		SymbolIcon icon = icons.get(wptTypeName); 
		
		// Relies on "Cross Hairs" staying a key; without it, unknown names would get null.
		return icon == null ? icons.get("Cross Hairs") : icon;
	}
	
	/**
	 * Inner rather than static so its constructor can read the enclosing catalogue's symbolSize;
	 * it can only be created through a WaypointSymbols instance.
	 */
	public class SymbolIcon {
		
		/**
		 * Either the drawable's own bitmap or a new one drawn from the drawable at the configured
		 * size.
		 */
		private Bitmap bitmap;
		private float anchorX;
		private float anchorY;
		/**
		 * Starts visible; the WaypointSymbols constructor overwrites it from preferences right
		 * after creation.
		 */
		private boolean visible = true;
		
		public SymbolIcon(Context context, int drawableId, float x, float y) {
			Drawable drawable = androidx.appcompat.widget.AppCompatDrawableManager.get().getDrawable(context, drawableId);
			// Bitmap resources are used as decoded, so symbolSize has no effect on them.
			if (drawable instanceof BitmapDrawable) {
			    bitmap = ((BitmapDrawable) drawable).getBitmap();
			}
			else {
				
				// Intrinsic sizes are in pixels; dividing by density turns them back into
				// density-independent pixels before scaling.
				float metricsDensity = context.getResources().getDisplayMetrics().density;
				
				// Size is intrinsic pixels / density * symbolSize / 40, truncated to int. Example:
				// a drawable 48 pixels wide on a density 2 screen gives 48 / 2 * 120 / 40 = 72. A
				// size that truncates to 0 makes createBitmap throw IllegalArgumentException.
				bitmap = (Bitmap.createBitmap((int) (drawable.getIntrinsicWidth() / metricsDensity * symbolSize / 40), (int) (drawable.getIntrinsicHeight() / metricsDensity * symbolSize / 40), Bitmap.Config.ARGB_8888));
			    Canvas canvas = new Canvas(bitmap); 
			    // Bounds cover the whole bitmap, so the drawable is stretched to fill it rather
			    // than drawn at its intrinsic size.
			    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			    drawable.draw(canvas);
			}
			// Anchors are kept exactly as passed and are not scaled with the bitmap.
			anchorX = x;
			anchorY = y;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}
		
		public float getAnchorX() {
			return anchorX;
		}
		
		public float getAnchorY() {
			return anchorY;
		}
		
		public boolean isVisible() {
			return visible;
		}
		
		/**
		 * Changes only this object; the matching wptt- preference is not written here.
		 */
		public void setVisible(boolean visible) {
			this.visible = visible;
		}
	}
}
