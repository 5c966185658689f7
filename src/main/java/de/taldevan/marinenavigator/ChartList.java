package de.taldevan.marinenavigator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import de.taldevan.marinenavigator2serial.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lists the charts of the current chart set (MarineNavigator.getCharts(), the world chart
 * included), nearest to the chart screen's centre first. A tap returns RESULT_OK with the chart's
 * key as "chart_name", import returns result code 1 and back returns RESULT_CANCELED. A chart of a
 * locked chart set offers its activation instead. The first row names the chart set and opens
 * ChartSetChooser.
 */
public class ChartList extends FragmentActivity implements ChartLoadTask.LoadCallback
{
	private Drawable inViewIcon;
	private Drawable chartIcon;
	private View chartSetRow;
	private ChartListAdapter adapter;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is ChartSetChooser.
		if (requestCode == 1)
		{
			if (resultCode == RESULT_OK)
			{
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				editor.putString("ChartSetName", data.getExtras().getString("ChartSetName"));
				// commit() writes synchronously, and ChartLoadTask reads the set name from the
				// preferences.
				editor.commit();
				// The task hands the new set's charts over to MarineNavigator when it finishes, and
				// onFinished then lists them.
				new ChartLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else if (resultCode == RESULT_FIRST_USER)
			{
				// The chart set chooser asked for an import, which MarineNavigator starts.
				setResult(RESULT_FIRST_USER, new Intent());
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		NavigatorUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Resources resources = getResources();
		inViewIcon = resources.getDrawable(R.drawable.ic_list_chart_ok);
		chartIcon = resources.getDrawable(R.drawable.ic_list_chart);
		setContentView(R.layout.chart_chooser_activity);

		final ListView listView = (ListView) findViewById(android.R.id.list);
		chartSetRow = getLayoutInflater().inflate(R.layout.list_folder, listView, false);
		((ImageView) chartSetRow.findViewById(R.id.folder_icon)).setImageDrawable(resources.getDrawable(R.drawable.chart_set));
		listView.addHeaderView(chartSetRow);
		adapter = new ChartListAdapter(this, R.layout.list_chart, new ArrayList<String>());
		listView.setAdapter(adapter);
		reloadCharts();

		listView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (view == chartSetRow)
				{
					startActivityForResult(new Intent(ChartList.this, ChartSetChooser.class), 1);
					return;
				}
				String chartName = (String) parent.getItemAtPosition(position);
				ChartInfo chart = MarineNavigator.getCharts().get(chartName);
				if (chart != null && (chart.status == ChartInfo.ChartStatus.LOCKED || chart.status == ChartInfo.ChartStatus.CHART_SET_MISSING))
				{
					ChartSetInfo chartSet = MarineNavigator.getWayPointSets().get(chartSetName(chart));
					if (chartSet != null && chartSet.activationUrl != null)
					{
						File header = new File(getExternalFilesDir(null), "headers" + File.separator + chartSetName(chart) + ".hdx");
						ChartSetActivationFragment.newInstance(chartSet.activationUrl, header).show(getSupportFragmentManager(), "activate_chart_set");
					}
					else
					{
						Toast.makeText(ChartList.this, "chart set " + chartSetName(chart) + " cannot be activated", Toast.LENGTH_LONG).show();
					}
					return;
				}
				Intent intent = new Intent();
				intent.putExtra("chart_name", chartName);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.basic_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.settings:
				startActivity(new Intent(this, Preferences.class));
				return true;
			case R.id.show_help:
				startActivity(new Intent(this, Help.class));
				return true;
			case R.id.import_chart:
				setResult(RESULT_FIRST_USER, new Intent());
				finish();
				return true;
			case R.id.migrate_chart:
				startActivity(new Intent(this, MigrateChartSetsActivity.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onProgress(float value)
	{
	}

	@Override
	public void onFinished()
	{
		reloadCharts();
	}

	/**
	 * The key of a chart's set in MarineNavigator.getWayPointSets(): its header name without the
	 * .hdx ending, as ChartView looks it up.
	 */
	private static String chartSetName(ChartInfo chart)
	{
		return chart.headerName != null ? chart.headerName.replaceAll("(\\.hdx$|\\.HDX)$", "") : null;
	}

	/**
	 * Sets every chart's status and lists the charts nearest first. IN_VIEW marks a chart that
	 * covers the screen's centre, which MarineNavigator then opens at that same point.
	 */
	private void reloadCharts()
	{
		final ConcurrentHashMap<String, ChartInfo> charts = MarineNavigator.getCharts();
		// an import may have brought in a chart set header since the table was read
		MarineNavigator.loadWayPointSets();
		ChartView chartView = MarineNavigator.getChartView();
		GpsPosition center = chartView.getChart().pixelToLatLon(chartView.getmidScreenPosition());

		for (ChartInfo chart : charts.values())
		{
			// Encrypted (pending) charts need the activation of their chart set.
			ChartSetInfo chartSet = chart.pending && chartSetName(chart) != null ? MarineNavigator.getWayPointSets().get(chartSetName(chart)) : null;
			if (chart.pending && chartSet == null)
				chart.status = ChartInfo.ChartStatus.CHART_SET_MISSING;
			else if (chart.pending && chartSet.activation == null)
				chart.status = ChartInfo.ChartStatus.LOCKED;
			else if (NavigatorUtils.isPointInPolygon(center, chart.polygon.toArray(new GpsPosition[chart.polygon.size()]), chart.crossesDateLine))
				chart.status = ChartInfo.ChartStatus.IN_VIEW;
			else
				chart.status = ChartInfo.ChartStatus.OUT_OF_VIEW;
		}

		final ChartDistanceComparator comparator = new ChartDistanceComparator();
		ArrayList<String> chartNames = new ArrayList<String>(charts.keySet());
		Collections.sort(chartNames, new Comparator<String>()
		{
			@Override
			public int compare(String left, String right)
			{
				return comparator.compare(charts.get(left), charts.get(right));
			}
		});

		((TextView) chartSetRow.findViewById(R.id.folder_filename)).setText(PreferenceManager.getDefaultSharedPreferences(this).getString("ChartSetName", "Default"));
		adapter.clear();
		adapter.addAll(chartNames);
		adapter.notifyDataSetChanged();
	}

	private class ChartListAdapter extends ArrayAdapter<String>
	{
		public ChartListAdapter(Context context, int textViewResourceId, ArrayList<String> chartNames)
		{
			super(context, textViewResourceId, chartNames);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;

			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_chart, null);
			}

			String chartName = getItem(position);
			ChartInfo chart = MarineNavigator.getCharts().get(chartName);

			if (chart != null)
			{
				ImageView icon = (ImageView) v.findViewById(R.id.icon);
				TextView chartfile = (TextView) v.findViewById(R.id.chart_filename);
				TextView chartname = (TextView) v.findViewById(R.id.chart_name);
				TextView chartdata = (TextView) v.findViewById(R.id.chart_data);

				if (icon != null)
				{
					icon.setImageDrawable(chart.status == ChartInfo.ChartStatus.IN_VIEW ? inViewIcon : chartIcon);
				}
				if (chartfile != null)
				{
					chartfile.setText(chartName);
				}
				if (chartname != null)
				{
					chartname.setText(chart.name);
				}
				if (chartdata != null)
				{
					String state = "";
					if (chart.status == ChartInfo.ChartStatus.LOCKED)
						state = " - locked, tap to activate";
					else if (chart.status == ChartInfo.ChartStatus.CHART_SET_MISSING)
						state = " - chart set missing";
					// Same scale and size text as ImportList.
					chartdata.setText("1:" + (chart.scale != (long) chart.scale ? String.format("%.2f", chart.scale) : Long.toString((long) chart.scale))
						+ " (" + chart.rasterSize.width + "x" + chart.rasterSize.height + ")" + state);
				}
			}

			return v;
		}
	}
}
