/*
 * Lists the waypoints held by WayPointsView and hands a chosen position back to the calling
 * activity through the result Intent. Each row shows the waypoint's symbol, name and label, plus
 * its distance and bearing from the chart's mid-screen position. onCreate copies and sorts the
 * list and installs WayPointAdapter; a long press opens a context menu that can return a marker,
 * delete a point, or start EditWayPoint with request code 4. onActivityResult then writes the
 * edited fields into the waypoint remembered in currentWayPoint. That field is carried through
 * configuration changes by RetainedState, so the edit still lands after the activity is recreated.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.taldevan.marinenavigator2serial.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists saved waypoints sorted by DistanceComparator and returns the chosen position to the
 * caller. A tap returns RESULT_OK, "set marker" returns RESULT_FIRST_USER, and a null item returns
 * RESULT_CANCELED. Edits and deletions act on the same GpsPosition objects that WayPointsView
 * holds.
 */
public class WayPointsList
	extends ListActivity
{

	/**
	 * Holder passed from onRetainNonConfigurationInstance to the next onCreate, so a waypoint
	 * under edit is still known when EditWayPoint's result arrives after a rotation.
	 */
	private class RetainedState
	{

		private GpsPosition currentWayPoint;

	}

	private class WayPointAdapter
		extends ArrayAdapter<GpsPosition>
	{

		private ArrayList<GpsPosition> waypoints;

		public WayPointAdapter(final Context context, final int resourceId, final ArrayList<GpsPosition> waypoints)
		{

			super(context, resourceId, waypoints);
			this.waypoints = waypoints;
		}

		/**
		 * Reuses the recycled row when one is given, else inflates list_way_point. Each child view
		 * is filled only if the layout has it, and a null item leaves the row as it came.
		 */
		@Override
		public View getView(final int position, View v, final ViewGroup parent)
		{

			if (null == v)
			{
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_way_point, null);
			}
			final GpsPosition wp = getItem(position);
			if (null != wp)
			{
				final ImageView wpIconView = (ImageView) v.findViewById(R.id.wp_icon);
				final TextView wpNameView = (TextView) v.findViewById(R.id.wp_name);
				final TextView wpLabelView = (TextView) v.findViewById(R.id.wp_label);
				final TextView wpLocationView = (TextView) v.findViewById(R.id.wp_location);
				final Bundle bundle = wp.getExtras();
				if (null != wpIconView)
				{
					String symbolTag = null;
					if (null != bundle)
					{
						symbolTag = bundle.getString("Symbol");
					}
					// With no extras the tag stays null. If getIcon returns null, the ImageView
					// keeps whatever bitmap a recycled row last showed.
					final WaypointSymbols.SymbolIcon wpIcon = WaypointSymbols.getInstance().getIcon(symbolTag);
					if (null != wpIcon)
					{
						wpIconView.setImageBitmap(wpIcon.getBitmap());
					}
				}
				if (null != wpNameView)
				{
					String name = "";
					if (null != bundle)
					{
						name = bundle.getString("Name");
					}
					wpNameView.setText(name);
				}
				if (null != wpLabelView)
				{
					String label = "";
					if (null != bundle)
					{
						label = bundle.getString("Label");
					}
					wpLabelView.setText(label);
				}
				if (null != wpLocationView)
				{
					// Distance is measured from the chart point under the screen centre, not from
					// a GPS fix, so the figures change as the chart is panned.
					final GpsPosition mapPosition =
						MarineNavigator.getChartView().getChart()
										.pixelToLatLon(MarineNavigator.getChartView().getmidScreenPosition());
					float distance = 0;
					float bearing = 0;
					// "loxodrome" selects GpsPosition's own distanceTo/bearingTo; any other value
					// copies the point into an android Location and uses its methods.
					if (PreferenceManager.getDefaultSharedPreferences(WayPointsList.this).getString("bearing_type",
																									"loxodrome")
											.equals("loxodrome"))
					{
						distance = mapPosition.distanceTo(wp);
						bearing = mapPosition.bearingTo(wp);
					}
					else
					{
						final Location tmp = new Location(mapPosition);
						distance = tmp.distanceTo(wp);
						bearing = tmp.bearingTo(wp);
						// Location.bearingTo gives -180..180, so negative values are shifted into
						// 0..360: -90 becomes 270.
						if (bearing < 0)
						{
							bearing += 360;
						}
					}
					// Rounding can yield 360, for example from 359.6, and the modulo folds it to
					// 0.
					int dir = Math.round(bearing);
					dir = dir % 360;
					float value;
					String unit;

					// Key 1 is kilometres and key 2 is statute miles; any other number, including
					// the default 0, gives nautical miles of 1852 m. For example, 3704 m shows as
					// 2.000nm.
					final int system =
						Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(WayPointsList.this)
															.getString("unit_systems", "0"));
					switch (system)
					{
					case 1:
						value = distance / 1000f;
						unit = "km";
						break;
					case 2:
						value = distance / 1609.344f;
						unit = "mi";
						break;
					default:
						value = distance / 1852f;
						unit = "nm";
						break;
					}
					// Fewer decimals as the value grows keep the field about five characters wide:
					// 2.5 shows as 2.500, 45.678 as 45.68, 123.4 as 123.4, and 1234 as 1234.
					if (value < 10)
					{
						wpLocationView.setText(String.format("DIS:%5.3f%s - BRG:%3d°", value, unit, dir));
					}
					else if (value < 100)
					{
						wpLocationView.setText(String.format("DIS:%5.2f%s - BRG:%3d°", value, unit, dir));
					}
					else if (value < 1000)
					{
						wpLocationView.setText(String.format("DIS:%5.1f%s - BRG:%3d°", value, unit, dir));
					}
					else
					{
						wpLocationView.setText(String.format("DIS:%5.0f%s - BRG:%3d°", value, unit, dir));
					}
				}
			}
			return v;
		}

	}

	/**
	 * Set by the edit menu item and read back in onActivityResult once EditWayPoint returns.
	 */
	private GpsPosition currentWayPoint;

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{

		super.onActivityResult(requestCode, resultCode, data);
		// Request code 4 is the one the edit branch passes to startActivityForResult. Cancelled
		// edits change nothing.
		if ((requestCode == 4) && (resultCode == RESULT_OK))
		{
			if (null != currentWayPoint)
			{
				final Bundle extras = data.getExtras();
				// The returned bundle replaces the waypoint's extras whole, so its Longitude and
				// Latitude keys are kept in the extras as well.
				currentWayPoint.setLongitude(extras.getDouble("Longitude"));
				currentWayPoint.setLatitude(extras.getDouble("Latitude"));
				currentWayPoint.setExtras(extras);
				// Rewrites WayPointsView's temp file and redraws the rows. The list keeps its old
				// order, since it is not re-sorted.
				MarineNavigator.getWayPointsView().persistWayPoints();
				((WayPointAdapter) getListAdapter()).notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{

		// info.position indexes the adapter's sorted copy, not WayPointsView's list.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final WayPointAdapter wpAdapter = (WayPointAdapter) getListAdapter();
		switch (item.getItemId())
		{
		case R.id.set_marker:
			final Bundle bundle = new Bundle();
			final GpsPosition wp = wpAdapter.getItem(info.position);
			if (null != wp)
			{
				bundle.putDouble("Latitude", wp.getLatitude());
				bundle.putDouble("Longitude", wp.getLongitude());
				final Intent intent = new Intent();
				intent.putExtras(bundle);
				setResult(Activity.RESULT_FIRST_USER, intent);
			}
			else
			{
				setResult(Activity.RESULT_CANCELED);
			}
			finish();
			return true;
		case R.id.edit_way_point:
			currentWayPoint = wpAdapter.getItem(info.position);
			final Intent intent = new Intent(this, EditWayPoint.class);
			// Only string extras that exist are forwarded, so EditWayPoint receives no keys with
			// null values.
			intent.putExtra("Longitude", currentWayPoint.getLongitude());
			intent.putExtra("Latitude", currentWayPoint.getLatitude());
			final Bundle extras = currentWayPoint.getExtras();
			if (null != extras)
			{
				String value = extras.getString("Name");
				if (null != value)
				{
					intent.putExtra("Name", value);
				}
				value = extras.getString("Description");
				if (null != value)
				{
					intent.putExtra("Description", value);
				}
				value = extras.getString("Comment");
				if (null != value)
				{
					intent.putExtra("Comment", value);
				}
				value = extras.getString("Label");
				if (null != value)
				{
					intent.putExtra("Label", value);
				}
				value = extras.getString("Symbol");
				if (null != value)
				{
					intent.putExtra("Symbol", value);
				}
			}
			startActivityForResult(intent, 4);
			return true;
		case R.id.delete_way_point:
			// Removal is needed in both places because the adapter holds its own ArrayList:
			// WayPointsView drops the point and rewrites its file, while the adapter drops the
			// row.
			final GpsPosition deletePoint = wpAdapter.getItem(info.position);
			MarineNavigator.getWayPointsView().removeWayPoint(deletePoint);
			wpAdapter.remove(deletePoint);
			wpAdapter.notifyDataSetChanged();
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{

		// The theme is applied before super.onCreate and before any view exists, so the window is
		// built with it.
		NavigatorUtils.applyTheme(this);

		super.onCreate(savedInstanceState);
		// A window feature has to be requested before content is added, so this runs before
		// setListAdapter.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
								WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// A separate list lets sorting leave WayPointsView's order, and the indices it keeps,
		// unchanged.
		final ArrayList<GpsPosition> waypoints = new ArrayList<GpsPosition>(MarineNavigator.getWayPointsView().getList());
		// finish() does not leave onCreate, so the rest of the setup still runs on the empty list
		// before the activity closes.
		if (waypoints.isEmpty())
		{
			Toast.makeText(this, "No Waypoints Saved", Toast.LENGTH_LONG).show();
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		Collections.sort(waypoints, new DistanceComparator());
		setListAdapter(new WayPointAdapter(this, R.layout.list_way_point, waypoints));

		final ListView listView = getListView();
		listView.setTextFilterEnabled(true);

		// A long press opens the menu built in onCreateContextMenu and handled in
		// onContextItemSelected.
		registerForContextMenu(listView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@SuppressWarnings("rawtypes")
				@Override
				public void onItemClick(final AdapterView parent, final View v, final int position, final long id)
				{

					final Bundle bundle = new Bundle();
					// The item comes through the adapter, so position refers to the sorted list.
					final GpsPosition wp = (GpsPosition) parent.getItemAtPosition(position);
					if (null != wp)
					{
						bundle.putDouble("Latitude", wp.getLatitude());
						bundle.putDouble("Longitude", wp.getLongitude());
						final Intent intent = new Intent();
						intent.putExtras(bundle);
						setResult(Activity.RESULT_OK, intent);
					}
					else
					{
						setResult(Activity.RESULT_CANCELED);
					}
					finish();
				}
			});

		// This is null on a first start. After a configuration change it holds the RetainedState
		// built by the previous instance.
		final RetainedState retainedState = (RetainedState) getLastNonConfigurationInstance();
		if (null != retainedState)
		{
			currentWayPoint = retainedState.currentWayPoint;
		}

	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
	{

		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.context_list_way_points, menu);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{

		// The superclass result is discarded; only the RetainedState reaches the new instance.
		super.onRetainNonConfigurationInstance();
		final RetainedState retainedState = new RetainedState();
		retainedState.currentWayPoint = currentWayPoint;
		return retainedState;
	}
}
