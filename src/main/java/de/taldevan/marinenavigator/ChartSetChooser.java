/*
 * Lists chart sets, one row per folder name found under "charts" in every storage directory, with
 * the MNX file counts added up across those locations, and hands the tapped set's name back to the
 * calling activity. Tapping a row finishes with RESULT_OK and a "ChartSetName" extra. Back
 * finishes with RESULT_CANCELED, and the import menu item finishes with RESULT_FIRST_USER. A
 * dialog creates a new set folder, and the context menu deletes a set from every location. The
 * inner adapter owns the list the ListView shows, and reloadChartSets rebuilds that list on create
 * and each time the window regains focus.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.taldevan.marinenavigator2serial.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ChartSetChooser extends ListActivity
{
	/**
	 * Loaded once in onCreate before the adapter is attached, then drawn on every row by getView.
	 */
	private Drawable chartSetIcon;
	
	@Override
	public void onBackPressed()
	{
		// Gives the caller an explicit cancel code and an empty result.
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The menu info is an AdapterContextMenuInfo because the context menu is registered on the
		// list view in onCreate.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		ChartSetListAdapter adapter = (ChartSetListAdapter) getListAdapter();
		// info.position indexes the rows shown, which a text filter may have narrowed.
		ChartSetListAdapter.ChartSetEntry chartSetEntry = adapter.getItem(info.position);
		
		switch (item.getItemId())
		{
			
			case R.id.delete_chartset:
			
				// Deletes the folder of that name in every storage location, because reloadChartSets
				// merged them all into this one entry.
				File[] storageLocations = NavigatorUtils.getStorageDirectories(this);
				
				// When no storage directories are returned, nothing is deleted and the row stays
				// in the list.
				if (storageLocations != null)
				{
					for (File basePath : storageLocations)
					{
						File toRemove = new File(basePath, "charts" + File.separator + chartSetEntry.name);
						
						// A location that lacks this folder is skipped.
						if (toRemove.isDirectory())
						{
							NavigatorUtils.deleteRecursively(toRemove);
						}
					}
					
					// Removing through the adapter changes the shared entries list, so the row
					// disappears once notifyDataSetChanged runs.
					adapter.remove(chartSetEntry);
					adapter.notifyDataSetChanged();
				}
				
				// The event is consumed even when no storage directory was found.
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme is applied before super.onCreate and setContentView, so the layout is inflated
		// with it.
		NavigatorUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		chartSetIcon = getResources().getDrawable(R.drawable.chart_set);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The title shows the set name last saved in preferences, or stays blank when none is
		// stored.
		setTitle(settings.getString("ChartSetName", ""));
		setContentView(R.layout.chart_chooser_activity);
		// The adapter wraps the same ArrayList it keeps as entries, so reloadChartSets updates what
		// is shown once notifyDataSetChanged runs.
		ChartSetListAdapter adapter = new ChartSetListAdapter(this, R.layout.list_folder, new ArrayList<ChartSetListAdapter.ChartSetEntry>());
		adapter.reloadChartSets();
		setListAdapter(adapter);
		
		ListView chartsetListView = getListView();
		// Typing filters the rows by ChartSetEntry.toString, which is the set name.
		chartsetListView.setTextFilterEnabled(true);
		// A long press opens the menu built in onCreateContextMenu.
		registerForContextMenu(chartsetListView);
		chartsetListView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
			{
				// getItemAtPosition resolves the position against the filtered rows, so the row
				// the user tapped is the one returned.
				ChartSetListAdapter.ChartSetEntry selectedChartSet = (ChartSetListAdapter.ChartSetEntry) parent.getItemAtPosition(position);
				String chartSetName = selectedChartSet.name;
				Bundle bundle = new Bundle();
				// The result uses the same key as the preference that supplies the title.
				bundle.putString("ChartSetName", chartSetName);
				Intent selectedChartSetIntent = new Intent();
				selectedChartSetIntent.putExtras(bundle);
				setResult(Activity.RESULT_OK, selectedChartSetIntent);
				finish();
			}
		});
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_list_chartsets, menu);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// Id 0 is the create dialog opened from the options menu. showDialog builds it once
			// and then reuses it, so later openings show the same EditText with its earlier text.
			case 0:
				final EditText input = new EditText(this);
				input.setId(0);
				input.setInputType(InputType.TYPE_CLASS_TEXT);
				input.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder
					.setMessage("Chartset name: ")
					.setCancelable(false)
					.setView(input)
					
					.setPositiveButton("Create", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							// The folder is created only under the app's external files directory,
							// while reloadChartSets scans every storage directory.
							new File(getExternalFilesDir(null), "charts" + File.separator + input.getText().toString()).mkdirs();
							ChartSetListAdapter adapter = (ChartSetListAdapter) getListAdapter();
							// The new entry starts with chartCount 0 and is appended unsorted; the
							// next reloadChartSets sorts it into place and counts its charts.
							adapter.add(adapter.new ChartSetEntry(input.getText().toString()));
							adapter.notifyDataSetChanged();
						}
					})
					
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
					});
						
						AlertDialog alert = builder.create();
						return alert;
						
						default:
							return null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.basic_menu, menu);
		// basic_menu is a shared menu, and this screen makes its create item visible.
		menu.findItem(R.id.create_chartset).setVisible(true);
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
				// Ends with a third result code, distinct from OK and CANCELED, and an empty
				// Intent.
				setResult(RESULT_FIRST_USER, new Intent());
				finish();
				return true;
			case R.id.create_chartset:
				showDialog(0);
				return true;
			case R.id.migrate_chart:
				Intent startIntent = new Intent(this, MigrateChartSetsActivity.class);
				startActivity(startIntent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		// Reloads whenever focus returns, for example after the settings, help or migration
		// activities close, so sets changed meanwhile are shown.
		if (hasFocus)
		{
			ChartSetListAdapter adapter = (ChartSetListAdapter) getListAdapter();
			adapter.reloadChartSets();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Keeps its own reference to the list it passes to ArrayAdapter, so reloadChartSets can refill
	 * that same list in place.
	 */
	private class ChartSetListAdapter extends ArrayAdapter<ChartSetListAdapter.ChartSetEntry>
	{
		public ChartSetListAdapter(Context context, int textViewResourceId, ArrayList<ChartSetEntry> entries)
		{
			super(context, textViewResourceId, entries);
			
			this.entries = entries;
		}
		
		public void reloadChartSets()
		{
			ChartSetEntry set;
			File[] files;
			// Entries are keyed by exact folder name. Equal names in several locations therefore
			// merge and their counts add up: "Baltic" with 3 MNX files in one location and 2 in
			// another gives a single row reading "5 charts".
			HashMap<String, ChartSetEntry> setsByName = new HashMap<String, ChartSetEntry>();
			File[] storageLocations = NavigatorUtils.getStorageDirectories(ChartSetChooser.this);
			
			if (storageLocations != null)
			{
				for (File basePath : storageLocations)
				{
					// listFiles returns null when the charts folder is missing or cannot be
					// listed; that location is then skipped.
					files = new File(basePath, "charts").listFiles(new NavigatorUtils.DirectoryFilter());
					
					if (files != null)
					{
						for (File file : files)
						{
							set = setsByName.get(file.getName());
							
							if (set == null)
							{
								set = new ChartSetEntry(file.getName());
							}
							
							File[] fileList = file.listFiles(new NavigatorUtils.ExtensionFilter("MNX"));
							
							if (fileList != null)
							{
								set.chartCount += fileList.length;
							}
							
							setsByName.put(file.getName(), set);
						}
					}
				}
			}
			
			// The same list object is cleared and refilled rather than replaced, because the
			// adapter holds it. Callers must run notifyDataSetChanged afterwards, or call this
			// before setListAdapter as onCreate does.
			entries.clear();
			entries.addAll(setsByName.values());
			// Sorts by compareTo, that is alphabetically without regard to case.
			Collections.sort(entries);
		}
			
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Reuses the recycled row view when the list supplies one, and inflates list_folder
			// only otherwise.
			View v = convertView;
			
			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_folder, null);
			}
			
			ChartSetEntry entry = getItem(position);
			
			if (entry != null && entry.name != null)
			{
				ImageView icon = (ImageView) v.findViewById(R.id.folder_icon);
				
				if (icon != null)
				{
					icon.setImageDrawable(chartSetIcon);
				}
				
				TextView folderFileName = (TextView) v.findViewById(R.id.folder_filename);
				
				if (folderFileName != null)
				{
					folderFileName.setText(entry.name);
				}
				
				TextView folderCount = (TextView) v.findViewById(R.id.folder_data);
				
				if (folderCount != null)
				{
					// Uses the singular only for exactly one: 1 gives "1 chart", 0 gives "0
					// charts", 5 gives "5 charts".
					folderCount.setText(Integer.toString(entry.chartCount) + (entry.chartCount == 1 ? " chart" : " charts"));
				}
			}
			
			return v;
		}
		
		private ArrayList<ChartSetEntry> entries;
		
		/**
		 * Non-static inner class, so instances need an adapter, as in adapter.new ChartSetEntry in
		 * the create dialog.
		 */
		protected class ChartSetEntry implements Comparable<ChartSetEntry>
		{
			public ChartSetEntry(String name)
			{
				this.name = name;
				chartCount = 0;
			}
			
			String name;
			/**
			 * Starts at 0 and grows in reloadChartSets by the MNX file count of each location
			 * holding this name.
			 */
			int chartCount;
			
			@Override
			public int compareTo(ChartSetEntry another)
			{
				// name must be non-null. Names that differ only in case compare equal here but
				// stay separate entries in reloadChartSets.
				return name.compareToIgnoreCase(another.name);
			}

			// The list's text filter matches rows by this text.
			@Override
			public String toString()
			{
				return name;
			}
		}
	}
}
