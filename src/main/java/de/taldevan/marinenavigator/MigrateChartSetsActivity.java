/*
 * Lets the user browse to a folder and migrate every chart set inside it. The list shows the
 * current folder's subfolders, minus those that already have a sibling .mnx entry, with a ".."
 * entry on top. It is rebuilt whenever the window gains focus or a folder is tapped, and a tap
 * replaces rootDir. "Migrate All" counts MNX files one level down and hands rootDir and that count
 * to a ChartMigrationTask. rootDir is saved under "mnx_root" on cancel or back, and rootDir and a
 * running task both survive configuration changes through RetainedState.
 */
package de.taldevan.marinenavigator;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.taldevan.marinenavigator2serial.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class MigrateChartSetsActivity extends ListActivity
{
  private ChartMigrationTask task = null;
  private File rootDir = null;
  private Drawable chartIcon;
  private Drawable folderIcon;

  /**
   * Returned from onRetainNonConfigurationInstance and read back in onCreate, so the browsing
   * position and a running migration survive an activity restart such as rotation.
   */
  private class RetainedState {
    ChartMigrationTask task = null;
    File rootDir = null;
  }

  private class FolderAdapter extends ArrayAdapter<File> {

    /**
     * This is the same list the ArrayAdapter was built with, so clearing and refilling it here
     * changes what the adapter shows once notifyDataSetChanged is called.
     */
    private ArrayList<File> entries;

    public FolderAdapter(Context context, int textViewResourceId, ArrayList<File> items) {
      super(context, textViewResourceId, items);
      entries = items;
    }

    /**
     * Requires a non-null rootDir. Example: with subfolders charts1 and charts2 and an entry
     * charts1.mnx beside them, only ".." and charts2 are listed. A null listing from an unreadable
     * folder leaves just "..".
     */
    public void reload() {
      entries.clear();
      File[] files = rootDir.listFiles(new NavigatorUtils.DirectoryFilter());
      if (files != null)
        for (File file : files)
          // folders that already have a matching .mnx entry are left out
          if (!(new File(file.getPath() + ".mnx")).exists())
            entries.add(file);
      Collections.sort(entries, new FileNameComparator());
      // Added after sorting so the pseudo-entry stays first; the item click handler recognises it
      // by name and moves to rootDir's parent.
      entries.add(0, new File(".."));
    }

    /**
     * A folder holding, say, 3 .mnx files gets the chart-set icon and the text "3 charts"; a
     * folder with none gets the plain folder icon and an empty count.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      View v = convertView;
      if (v == null) {
        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = vi.inflate(R.layout.list_folder, null);
      }
      File entry = entries.get(position);
      if (entry != null) {
        File[] charts = entry.listFiles(new NavigatorUtils.ExtensionFilter("mnx"));
        int nCharts = charts != null ? charts.length: 0;
        ImageView fileIcon = (ImageView)v.findViewById(R.id.folder_icon);
        if (fileIcon != null) {
          if (nCharts > 0)
            fileIcon.setImageDrawable(chartIcon);
          else
            fileIcon.setImageDrawable(folderIcon);
        }
        TextView fileName = (TextView)v.findViewById(R.id.folder_filename);
        if (fileName != null)
          fileName.setText(entry.getName());
        TextView chartCount = (TextView)v.findViewById(R.id.folder_data);
        if (chartCount != null) {
          if (nCharts > 0)
            chartCount.setText(Integer.toString(nCharts) + (nCharts == 1? " chart": " charts"));
          else
            chartCount.setText("");
        }
      }
      return v;
    }
  }

  /**
   * Exits the same way as the Cancel button: the current folder is remembered for the next visit
   * and the caller gets RESULT_CANCELED.
   */
  @Override
  public void onBackPressed() {
    SharedPreferences.Editor preferences = PreferenceManager
            .getDefaultSharedPreferences(this).edit();
    preferences.putString("mnx_root", rootDir.getPath());
    preferences.commit();
    setResult(RESULT_CANCELED);
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // The theme must be applied before super.onCreate and setContentView to affect the inflated
    // views.
    NavigatorUtils.applyTheme(this);
    super.onCreate(savedInstanceState);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    Resources resources = getResources();
    chartIcon = resources.getDrawable(R.drawable.chart_set);
    folderIcon = resources.getDrawable(R.drawable.ic_list_folder);

    setContentView(R.layout.path_chooser_activity);
    View.OnClickListener onClick = new View.OnClickListener() {
      public void onClick(View v) {
        switch (v.getId()) {
          case R.id.cancel:
            SharedPreferences.Editor preferences = PreferenceManager
                    .getDefaultSharedPreferences(MigrateChartSetsActivity.this).edit();
            preferences.putString("mnx_root", rootDir.getPath());
            preferences.commit();
            setResult(RESULT_CANCELED);
            finish();
            break;
          case R.id.set_path:
            if (rootDir == null || !rootDir.canRead()) {
              Toast.makeText(MigrateChartSetsActivity.this, "invalid directory", Toast.LENGTH_LONG).show();
              return;
            }
            // Only MNX files in the immediate subfolders of rootDir are counted, not files in
            // rootDir itself or deeper. A total of zero starts nothing.
            int nCharts = 0;
            File[] directories = rootDir.listFiles(new NavigatorUtils.DirectoryFilter());
            if (directories != null) {
              for (File file : directories) {
                File[] files = file.listFiles(new NavigatorUtils.ExtensionFilter("MNX"));
                if (files != null)
                  nCharts += files.length;
              }
            }
            if (nCharts > 0) {
              task = (ChartMigrationTask) new ChartMigrationTask(MigrateChartSetsActivity.this, rootDir, nCharts).execute();
            } else
              Toast.makeText(MigrateChartSetsActivity.this, "No charts to migrate", Toast.LENGTH_LONG).show();
            break;
        }
      }
    };
    Button button = (Button) findViewById(R.id.set_path);
    button.setText("Migrate All");
    button.setOnClickListener(onClick);
    button = (Button) findViewById(R.id.cancel);
    button.setOnClickListener(onClick);
    // Non-null only when the activity is recreated after a configuration change; rootDir then
    // comes from the previous instance instead of preferences.
    RetainedState data = (RetainedState) getLastNonConfigurationInstance();

    if (data == null) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
      rootDir = new File(preferences.getString("mnx_root",
              new File(Environment.getExternalStorageDirectory(), "MNX_ROOT").getPath()));
    } else
      rootDir = data.rootDir;
    // A stale path falls back to the external storage root, but only while that storage is
    // mounted; otherwise the exists check below ends the activity.
    if (rootDir == null || !rootDir.isDirectory()) {
      if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()))
        rootDir = Environment.getExternalStorageDirectory();
    }

    if (rootDir.exists()) {
      setTitle(rootDir.getPath());
      setTitleColor(0xFFA0FFA0);

      // Starts empty; onWindowFocusChanged fills it once the window gains focus.
      setListAdapter(new FolderAdapter(this, R.layout.list_folder, new ArrayList<File>()));
      ListView listView = getListView();
      listView.setTextFilterEnabled(true);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          File file = (File) parent.getItemAtPosition(position);
          // Taps on non-directory entries are ignored. Tapping ".." at the filesystem root yields
          // a null parent, which is rejected below.
          if (file.getName().equals("..")) {
            file = rootDir.getParentFile();
          } else if (!file.isDirectory())
            return;
          if (file == null || !file.canRead()) {
            Toast.makeText(MigrateChartSetsActivity.this, "invalid directory", Toast.LENGTH_LONG).show();
            return;
          }
          rootDir = file;
          setTitle(rootDir.getPath());
          FolderAdapter adapter = (FolderAdapter) getListAdapter();
          adapter.reload();
          adapter.notifyDataSetChanged();
        }
      });

      // A task that finished while no activity was attached is dropped instead of reattached.
      if (data != null && data.task != null) {
        if (data.task.getStatus() != AsyncTask.Status.FINISHED) {
          task = data.task;
          task.attach(this);
        }
      }
    } else {
      Toast.makeText(this, "external MEDIA not available", Toast.LENGTH_LONG).show();
      setResult(RESULT_CANCELED);
      finish();
    }
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    super.onRetainNonConfigurationInstance();
    RetainedState data = new RetainedState();
    data.rootDir = rootDir;
    data.task = task;
    if (task != null)
      task.dismissDialog();
    return data;
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      FolderAdapter adapter = (FolderAdapter) getListAdapter();
      adapter.reload();
      adapter.notifyDataSetChanged();
    }
  }
}
