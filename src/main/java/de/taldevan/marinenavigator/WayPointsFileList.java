/*
 * Shows a full-screen list of the GPX waypoint files in bsb_root/waypoints on external storage,
 * sorted with FileNameComparator. Tapping a file finishes with RESULT_OK and its absolute path in
 * the "waypoints_path" extra. A long press opens a context menu whose delete action removes the
 * file from disk and from the list. When storage isn't mounted or the folder is missing, a message
 * is shown and the activity finishes with RESULT_CANCELED.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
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

public class WayPointsFileList extends ListActivity
{

	/**
	 * Only the top level of dir is listed, through the GPX extension filter; nothing is added when
	 * the folder can't be read or listFiles returns null.
	 */
	private void collectFiles(File dir, ArrayList<File> content)
	{
		if (dir.canRead() && content != null) {
			File[] files = dir.listFiles(new NavigatorUtils.ExtensionFilter("GPX"));
			if (files != null) {
				for (File item : files)
					content.add(item);
			}
		}
	}

	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		FileListAdapter adapter = (FileListAdapter) getListAdapter();

		int itemId = item.getItemId();
		if (itemId == R.id.delete_way_points_file) {
			File file = adapter.getItem(info.position);
			// The row leaves the list only after the file was actually deleted; on failure the
			// list stays unchanged and a message appears.
			if (file.delete()) {
				adapter.remove(file);
				adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, "Cannot delete waypoints file", Toast.LENGTH_LONG).show();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme is applied before super.onCreate, ahead of any view creation.
		NavigatorUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File storageDir = new File(Environment.getExternalStorageDirectory(), "bsb_root" + File.separator + "waypoints");
			if (storageDir.isDirectory()) {
				ListView listView = getListView();
				listView.setTextFilterEnabled(true);
				registerForContextMenu(listView);

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						Object obj = parent.getItemAtPosition(position);
						Bundle extras = new Bundle();
						// Even a null item finishes with RESULT_OK, carrying an empty path.
						if (obj != null) {
							File waypointsFile = (File) obj;
							extras.putString("waypoints_path", waypointsFile.getAbsolutePath());
						} else
							extras.putString("waypoints_path", "");

						Intent i = new Intent();
						i.putExtras(extras);
						setResult(Activity.RESULT_OK, i);
						finish();
					}
				});

				ArrayList<File> content = new ArrayList<File>();
				setTitle("Waypoints: bsb_root" + File.separator + "waypoints");
				collectFiles(storageDir, content);
				Collections.sort(content, new FileNameComparator());
				// An empty folder only shows a message; the activity stays open with an empty
				// list.
				if (content.isEmpty())
					Toast.makeText(this, "No waypoints found.", Toast.LENGTH_LONG).show();
				// Install an adapter
				setListAdapter(new FileListAdapter(this, R.layout.list_way_points_file, content));
			} else {
				Toast.makeText(this, "No waypoints found", Toast.LENGTH_LONG).show();
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		} else {
			Toast.makeText(this, "MEDIA not mounted", Toast.LENGTH_LONG).show();
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	private class FileListAdapter extends ArrayAdapter<File>
	{
		private ArrayList<File> files;

		public FileListAdapter(Context context, int textViewResourceId, ArrayList<File> items)
		{
			super(context, textViewResourceId, items);
			this.files = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			// A row passed back by the list is reused; a new one is inflated only when convertView
			// is null.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_way_points_file, null);
			}
			File file = getItem(position);
			if (file != null) {
				TextView filename = (TextView) v.findViewById(R.id.way_points_filename);
				TextView filedata = (TextView) v.findViewById(R.id.way_points_data);

				if (filename != null)
					filename.setText(file.getName());
				if (filedata != null)
					filedata.setText((file.length() / 1024) + "kB - " + file.getParent());
			}
			return v;
		}
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater in = getMenuInflater();
		// Choices from this menu arrive in onContextItemSelected, which handles
		// delete_way_points_file and passes any other item to the superclass.
		in.inflate(R.menu.context_list_way_points_file, menu);
	}

}
