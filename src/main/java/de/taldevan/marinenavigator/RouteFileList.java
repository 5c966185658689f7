/*
 * Lists the GPX route files found in the routes folder on external storage and returns the
 * absolute path of the tapped file to the calling activity. onCreate checks that the media is
 * mounted and the folder exists, and otherwise finishes with RESULT_CANCELED. When both checks
 * pass, it collects and sorts the files and hands them to RouteAdapter for display. A long press
 * opens a context menu whose delete entry removes the file from storage and then from the adapter.
 */
package de.taldevan.marinenavigator;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.taldevan.marinenavigator2serial.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class RouteFileList extends ListActivity {

	/**
	 * Shows each File as its name, with a second line giving its size in whole kilobytes and its
	 * parent folder.
	 */
	private class RouteAdapter extends ArrayAdapter<File> {
		private ArrayList<File> files;

		public RouteAdapter(Context context, int textViewResourceId,
				ArrayList<File> items) {
			super(context, textViewResourceId, items);
			this.files = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row the list passes in and inflates the row layout only when
			// convertView is null.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_route_file, null);
			}
			File file = getItem(position);
			if (file != null) {
				TextView routeFilename = (TextView) v
						.findViewById(R.id.route_filename);
				TextView routeData = (TextView) v
						.findViewById(R.id.route_data);
				if (routeFilename != null) {
					routeFilename.setText(file.getName());
				}
				if (routeData != null) {
					// Integer division truncates, so a 3000-byte file shows as 2kB and any file
					// under 1024 bytes shows as 0kB.
					routeData.setText((file.length() / 1024)
							+ "kB - " + file.getParent());
				}
			}
			return v;
		}
	}

	// adds all GPX files of the given directory to the list
	private void collectRouteFiles(File routeDir, ArrayList<File> files) {
		// Leaves the list unchanged when the folder cannot be read or no list is given.
		if (routeDir.canRead() == true && files != null) {
			File[] allFiles = routeDir.listFiles(new NavigatorUtils.ExtensionFilter("GPX"));
			// listFiles returns null when the folder cannot be listed, so nothing is added in that
			// case.
			if (allFiles != null) {
				for (File file : allFiles) {
					files.add(file);
				}
			}
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		RouteAdapter adapt = (RouteAdapter) this.getListAdapter();
		switch (item.getItemId()) {
			case R.id.delete_route:
				// info.position indexes the adapter's rows as shown, filtered or not, so getItem
				// selects the pressed file.
				File selectedFile = adapt.getItem(info.position);
				// The row is removed only after the file is really gone, which keeps the list
				// matching storage when deletion fails.
				if (selectedFile.delete() == true) {					
					adapt.remove(selectedFile);
					adapt.notifyDataSetChanged();
				} else {
					Toast.makeText(this, "Cannot delete route file", Toast.LENGTH_LONG).show();
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it is already in place when the activity
		// builds its views.
		NavigatorUtils.applyTheme(this);
		super.onCreate(savedInstanceState);

		final Window win = getWindow();
		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) == true) {
			// access routes from MEDIA, route files are not stored in private directory
			File routeDir = new File(Environment.getExternalStorageDirectory(),
					"bsb_root" + File.separator + "routes");
			if (routeDir.isDirectory() == true) {
				ListView listView = getListView();
				listView.setTextFilterEnabled(true);
				registerForContextMenu(listView);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								// return the absolute path of a selected file
								Bundle bundle = new Bundle();
								// The clicked item is read back through the adapter, so the
								// position refers to the rows currently shown.
								File routeFile = (File) parent.getItemAtPosition(position);
								if (routeFile != null) {
									bundle.putString("route_path",
											routeFile.getAbsolutePath());
								} else {
									// The caller receives an empty route_path when no file sits at
									// the tapped position.
									bundle.putString("route_path", "");
								}
								Intent result = new Intent();
								result.putExtras(bundle);
								setResult(RESULT_OK, result);
								finish();
							}
						});

				ArrayList<File> routeFiles = new ArrayList<File>();
				setTitle("Routes: bsb_root" + File.separator + "routes");
				collectRouteFiles(routeDir, routeFiles);
				Collections.sort(routeFiles, new FileNameComparator());
				// The adapter is still set on an empty list, so the activity stays open showing no
				// rows rather than finishing.
				if (routeFiles.isEmpty() == true) {
					Toast.makeText(this, "No routes found.", Toast.LENGTH_LONG).show();
				}
				setListAdapter(new RouteAdapter(this, R.layout.list_route_file,
						routeFiles));
			} else {
				Toast.makeText(this, "No routes found", Toast.LENGTH_LONG).show();
				// Both failure branches finish with RESULT_CANCELED and no extras, so the caller
				// gets no route_path.
				setResult(RESULT_CANCELED);
				finish();
			}
		} else {
			Toast.makeText(this, "MEDIA not mounted", Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		// This menu supplies the delete_route item handled in onContextItemSelected; any other
		// item goes to the superclass.
		inflater.inflate(R.menu.context_list_route_file, menu);
	}
}
