/*
 * Lets the user pick a BSB chart file, either a single KAP chart or a ZIP archive, and returns its
 * path to the calling activity. A background ChartScanTask recursively searches the configured
 * chart root and the Download folder, builds a ChartEntry for each file and fills the
 * ChartListAdapter. A FileObserver on the download directory posts delayed messages to
 * ImportHandler so newly written files are added without a rescan. The static scanTask and the
 * RetainedState object carry the list and the "scan in progress" flag across configuration
 * changes, and request code 1 from PathChooser changes the root and starts a new scan.
 */
package de.taldevan.marinenavigator;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Application;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.taldevan.marinenavigator2serial.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ImportList extends ListActivity {
  
  private static final String LOG_TAG = ImportList.class.getName();
  /**
   * Static so ChartListAdapter.getView can read them; they are loaded in onCreate and replaced by
   * each new instance of the activity.
   */
  private static Drawable chartOkIcon;
  private static Drawable chartUpdateIcon;
  private static Drawable archiveIcon;
  /**
   * Static so a scan outlives the activity instance that started it; it is non-null only while a
   * scan is running, and onRetainNonConfigurationInstance reads it for that reason.
   */
  private static ChartScanTask scanTask = null;
  private FileObserver observer;
  private ImportHandler handler = new ImportHandler(this);
  
  /**
   * A chart with chart == null is an archive; hasMnx only applies to KAP entries and
   * archiveChartCount only to archives.
   */
  private static class ChartEntry {
    public File           file;
    public boolean        hasMnx;
    public int            archiveChartCount = 0;
    public BsbChart       chart = null;
  }
  
  /**
   * Builds one list row's data: a KAP file is parsed into a BsbChart and checked for an existing
   * .mnx; any other file is opened as a ZIP and its KAP/MNX entries are counted.
   */
  private static ChartEntry loadChartEntry(Context context, File file) {
    ChartEntry entry = new ChartEntry();
    entry.file = file;

    if (file != null && file.getName().toUpperCase(Locale.US).endsWith(".KAP")) {
      // Single KAP chart
      BsbChart chart = new BsbChart(file);
      entry.chart = chart;
      // Replaces a trailing ".kap" or ".KAP" with ".mnx", e.g. "harbor.KAP" becomes "harbor.mnx".
      String mnxFileName = file.getName().replaceAll("(\\.kap$|\\.KAP)$", ".mnx");
      // look in all possible root directories
      entry.hasMnx = false;
      // hasMnx ends up true if any storage root holds charts/Default/<name>.mnx; the loop keeps
      // going after a match but that does not change the result.
      for (File root : NavigatorUtils.getStorageDirectories(context)) {
        if ((new File(root, "charts"+File.separator+"Default"+File.separator+mnxFileName)).exists()) {
          entry.hasMnx = true;
        }
      }
    } else {
      // ZIP file, count charts inside
      try {
        ZipFile chartArchive = new ZipFile(file);
        Enumeration<? extends ZipEntry> entries = chartArchive.entries();
        int count = 0;
        while (entries.hasMoreElements()) {
          ZipEntry zipEntry = entries.nextElement();
          String name = zipEntry.getName().toUpperCase();
          // Both KAP and MNX entries are counted, so an archive holding "a.kap" and "a.mnx"
          // reports 2.
          if (name.endsWith(".KAP") || name.endsWith(".MNX")) {
            count++;
          }
        }
        entry.archiveChartCount = count;
        chartArchive.close();
      } catch (Exception e) {
        // -1 marks an archive that could not be read; getView shows it, like a count of 0, as
        // "invalid Archive".
        entry.archiveChartCount = -1;
      }
    }
    return entry;
  }
  
  /*
   * if a new chart appears in the download directory
   * it will be added at the end of the list.
   * Also files will not appear twice.
   */
  private void handleDownloadCompleted(Message m) {
    String path = m.getData().getString("path");
    if (path == null) {
      return;
    }
    File file = new File(path);
    if (file.exists()) {
      ChartListAdapter adapter = (ChartListAdapter) getListAdapter();
      // search for an existing entry
      for (ChartEntry c : adapter.charts) {
        // File.equals compares paths, so a file written again is removed here and re-added at the
        // end with freshly loaded data.
        if (c.file.equals(file)) {
          adapter.remove(c);
          break;
        }
      }
      adapter.add(loadChartEntry(this, file));
      Toast.makeText(this, "Download of chart '"+path+"'completed.", Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Handed from onRetainNonConfigurationInstance to the next instance's setupChartList, so a
   * rotation keeps the list and only restarts a scan if one was running.
   */
  private static class RetainedState {
    private ArrayList<ChartEntry> charts;
    private boolean refreshing;
  }
  

  /**
   * Runs scanDirectory on the chart root and the Download folder off the UI thread, loads every
   * found file with loadChartEntry, then replaces the adapter's contents in onPostExecute.
   */
  private static class ChartScanTask extends AsyncTask<Void, Float, Boolean> {
    private ArrayList<ChartEntry> results = new ArrayList<ChartEntry>();
    private ImportList            activity;
    private File                  chartRoot;
    private File                  downloadDir;
    

    public ChartScanTask(ImportList activity) {
      this.activity = activity;
      SharedPreferences options = PreferenceManager.getDefaultSharedPreferences(activity);
      // The "bsb_root" preference wins; without it the whole external storage is scanned.
      chartRoot = new File(options.getString("bsb_root", Environment.getExternalStorageDirectory().getPath() ));
      downloadDir = new File(Environment.getExternalStorageDirectory(), "Download");
    }
    

    /**
     * Adds ZIP archives first, then KAP files, then recurses into subdirectories, so within each
     * directory archives precede single charts; cancellation is checked after every file and
     * subdirectory so a cancelled scan stops quickly even deep in the tree.
     */
    private void scanDirectory(File dir, ArrayList<File> files) {
      if (!dir.canRead()) {
        return;
      }
      // A null list only happens if a caller passes one; doInBackground always passes a fresh
      // list.
      if (files == null) {
        return;
      }
      // search zip first
      File fileList[] = dir.listFiles(new NavigatorUtils.ZipChartFilter());
      if (fileList != null) {
        for (File f : fileList) {
          files.add(f);
          if (isCancelled()) {
            break;
          }
        }
      }
      if (isCancelled()) {
        return;
      }
      
      // search for KAP
      fileList = dir.listFiles(new NavigatorUtils.ExtensionFilter("KAP"));
      if (fileList != null) {
        for (File f : fileList) {
          files.add(f);
          if (isCancelled()) {
            break;
          }
        }
      }
      if (isCancelled()) {
        return;
      }
      
      // search subdirectories recursive
      fileList = dir.listFiles(new NavigatorUtils.DirectoryFilter());
      if (fileList != null) {
        for (File subdir : fileList) {
          scanDirectory(subdir, files);
          if (isCancelled()) {
            break;
          }
        }
      }
      if (isCancelled()) {
        return;
      }
    }
    
    
    @Override
    protected Boolean doInBackground(Void... args) {
      ArrayList<File> fileList = new ArrayList<File>();
      scanDirectory(chartRoot, fileList);
      if (isCancelled()) {
        return false;
      }
      // The Download folder is skipped when it is the chart root itself, because the first scan
      // already covered it and its files would otherwise be listed twice.
      if (downloadDir != null && downloadDir.isDirectory() && !chartRoot.equals(downloadDir)) {
        scanDirectory(downloadDir, fileList);
      }
      if (isCancelled()) {
        return false;
      }
      // Sorting happens before any chart is loaded, so the list order comes from
      // ChartFileComparator.
      Collections.sort(fileList, new ChartFileComparator());
      if (!fileList.isEmpty() && !isCancelled()) {
        for (File f : fileList) {
          results.add(loadChartEntry(activity, f));
        }
        // False means no files were found; onPostExecute then empties the list and shows the "No
        // charts found" toast.
        return true;
      }
      return false;
    }


    @Override
    protected void onPostExecute(Boolean result) {
      // For a cancelled task AsyncTask calls onCancelled instead of this method, so a dropped scan
      // never touches the adapter.
      if (result == true) {
        if (activity != null) {
          ChartListAdapter adapter = (ChartListAdapter) activity.getListAdapter();
          if (adapter != null) {
            // Clearing first replaces the list, including any entries retained from a previous
            // instance or added by the file observer.
            adapter.clear();
            for (ChartEntry e : results) {
              adapter.add(e);
            }
            adapter.notifyDataSetChanged();
          } else {
            android.util.Log.e(LOG_TAG, "Cannot update list adapter (chartAdapter==null)");
          }
        } else {
          android.util.Log.e(LOG_TAG, "Cannot update list adapter (importList==null)");
        }
      } else {
        if (activity != null) {
          ChartListAdapter adapter = (ChartListAdapter) activity.getListAdapter();
          if (adapter != null) {
            adapter.clear();
          }
          Application app = activity.getApplication();
          if (app != null) {
            Toast.makeText(app, "No charts found. Please put charts in " + chartRoot.getPath() +
                                " Read MENU->HELP for further instructions.", Toast.LENGTH_LONG)
                                .show();
          } else {
            android.util.Log.e(LOG_TAG, "Cannot show toast (context==null)");
          }
        } else {
          android.util.Log.e(LOG_TAG, "Cannot show toast (importList==null)");
        }
      }

      // Clearing the shared field tells onRetainNonConfigurationInstance that no scan is pending.
      scanTask = null;
    }
  };
  
  
  /**
   * Keeps its own reference to the backing list so handleDownloadCompleted and
   * onRetainNonConfigurationInstance can read the entries directly.
   */
  private static class ChartListAdapter extends ArrayAdapter<ChartEntry> {
    private ArrayList<ChartEntry> charts;
    private Context context;

    public ChartListAdapter(Context context, int textViewResourceId, ArrayList<ChartEntry> charts) {
      super(context, textViewResourceId, charts);
      this.charts = charts;
      this.context = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;
      // Rows are recycled; a layout is inflated only when the ListView supplies no old view.
      if (v == null) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = vi.inflate(R.layout.list_chart, null);
      }
      ChartEntry entry = charts.get(position);
      if (entry != null) {
        ImageView icon = (ImageView) v.findViewById(R.id.icon);
        TextView  chartfile = (TextView) v.findViewById(R.id.chart_filename);
        TextView  chartname = (TextView) v.findViewById(R.id.chart_name);
        TextView  chartdata = (TextView) v.findViewById(R.id.chart_data);
        
        if (icon != null) {
          // Icons: KAP with an .mnx gets chartOkIcon, KAP without one gets chartUpdateIcon,
          // archives get archiveIcon.
          if (entry.chart != null) {
            if (entry.hasMnx) {
              icon.setImageDrawable(chartOkIcon);
            } else {
              icon.setImageDrawable(chartUpdateIcon);
            }
          } else {
            icon.setImageDrawable(archiveIcon);
          }
        }
        if (chartfile != null) {
          // Size is shown in whole kilobytes by integer division, e.g. a 3500-byte file shows
          // "3kB".
          chartfile.setText(Html.fromHtml("<b>"+entry.file.getName()+"</b> ("+(entry.file.length()/1024)+"kB "+entry.file.getParent()+")"));
        }
        if (chartname != null) {
          if (entry.chart != null) {
            chartname.setText(entry.chart.name);
          } else {
            chartname.setText("");
          }
        }
        if (chartdata != null) {
          if (entry.chart != null) {
            // Whole scales print without decimals and others with two, e.g. 25000.0 gives
            // "1:25000" and 12500.5 gives "1:12500.50", followed by the raster size as "(width x
            // height)".
            chartdata.setText("1:"+(entry.chart.scale != (long)entry.chart.scale ? String.format("%.2f", entry.chart.scale) : Long.toString((long)entry.chart.scale))+
                             " ("+entry.chart.rasterSize.width+"x"+entry.chart.rasterSize.height+")");
          } else {
            // A count of 0 (no KAP or MNX inside) and -1 (unreadable) both fall through to
            // "invalid Archive".
            if (entry.archiveChartCount>0) {
              if (entry.archiveChartCount==1) {
                chartdata.setText("Archive with 1 chart");
              } else {
                chartdata.setText("Archive with "+entry.archiveChartCount+" charts");
              }
            } else {
              chartdata.setText("invalid Archive");
            }
          }
        }
      }
      return v;
    }
  }
  
  
  /**
   * Watches one directory for files closed after writing and reports ZIP or KAP names to the
   * handler.
   */
  private class ChartFileObserver extends FileObserver {
    private String path;
    
    public ChartFileObserver(String path) {
      // event CLOSE_WRITE for all files
      super(path, FileObserver.CLOSE_WRITE);
      // Keeps the watched directory, since onEvent only receives the file name relative to it.
      this.path = path;
    }

    @Override
    public void onEvent(int event, String path) {
      // Watch for archive or chart files being written
      if (path == null) {
        return;
      }
      if (path.toUpperCase(Locale.US).endsWith(".ZIP")
       || path.toUpperCase(Locale.US).endsWith(".KAP")) {
        // Using the name's hash as the message code lets removeMessages drop a pending update for
        // the same file, so several writes within one second produce a single list update.
        int key = path.hashCode();
        Message m = handler.obtainMessage(key);
        Bundle bundle = new Bundle();
        bundle.putString("path", this.path+"/"+path);
        m.setData(bundle);
        // updates the list with the new file after 1 sec delay
        if (handler != null) {
          handler.removeMessages(key);
          handler.sendMessageDelayed(m, 1000);
        }
      }
    }
  }

  
  @SuppressWarnings("unchecked")
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);    
    switch(requestCode)
    {
      // Request code 1 is the PathChooser started from the home button or a touch; it returns the
      // chosen directory in the "Path" extra.
      case (1):
      {
        if(resultCode == RESULT_OK)
        {
          File newDir = new File(data.getExtras().getString("Path"));
          // An unreadable or non-directory choice is ignored, leaving the preference and the list
          // unchanged.
          if (newDir.isDirectory() && newDir.canRead()) {
            setTitle("Charts: "+ newDir.getPath());
            SharedPreferences options = PreferenceManager.getDefaultSharedPreferences(ImportList.this);
            SharedPreferences.Editor editor = options.edit();
            editor.putString("bsb_root", newDir.getPath());
            // The preference must be stored before the new task is built, because ChartScanTask
            // reads "bsb_root" in its constructor.
            editor.commit();
            // A scan of the old root still running is dropped, so its list cannot win.
            if (scanTask != null)
              scanTask.cancel(false);
            scanTask = new ChartScanTask(ImportList.this);
            scanTask.execute();
          }
        }
        break;
      }
    } 
  }
  
  
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private void setupChartList() {
    // Without mounted external storage nothing can be scanned, so the activity ends with
    // RESULT_CANCELED.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      SharedPreferences options = PreferenceManager.getDefaultSharedPreferences(this);
      File chartRoot = new File(options.getString("bsb_root", Environment.getExternalStorageDirectory().getPath()));
      File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
      
      // Continues if either folder exists; only when both are missing does the activity give up.
      if (!chartRoot.isDirectory() && (downloadDir == null || !downloadDir.isDirectory())) {
        Toast.makeText(this, "Neither BSB_ROOT nor default download folder are valid directories.", Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
      }
      else {
        final ListView listView = getListView();
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          public void onItemClick(AdapterView parent, View view, int pos, long id) {
            Bundle bundle = new Bundle();

            ChartEntry selectedChart = (ChartEntry) parent.getItemAtPosition(pos);
            File selectedFile = selectedChart.file;
            if (selectedFile != null) {
              // The caller receives the chosen path under "file_to_import"; an empty string is
              // sent if the entry has no file.
              bundle.putString("file_to_import", selectedFile.getPath());
            } else {
              bundle.putString("file_to_import", "");
            }

            Intent mIntent = new Intent();
            mIntent.putExtras(bundle);
            setResult(RESULT_OK, mIntent);
            finish();
          }
        });
    
        if (chartRoot.isDirectory() && chartRoot.canRead()) {
          // The "Charts: " prefix here is exactly 8 characters, which onOptionsItemSelected and
          // onTouchEvent strip off with substring(8).
          setTitle("Charts: "+ chartRoot.getPath());
        } else {
          setTitle("Charts: invalid");
        }
        
        RetainedState retained = (RetainedState) getLastNonConfigurationInstance();
        ArrayList<ChartEntry> charts;
        // The retained list is reused as is, so a rotation shows the old entries at once without
        // waiting for a scan.
        if (retained == null || retained.charts == null) {
          charts = new ArrayList<ChartEntry>();
        } else {
          charts = retained.charts;
        }
        setListAdapter(new ChartListAdapter(this, R.layout.list_chart, charts));
        // A fresh start always scans; after a configuration change a scan is started only if one
        // was still running, since onDestroy cancelled it.
        if (retained == null || retained.refreshing == true) {
          scanTask = new ChartScanTask(this);
          scanTask.execute();
        }

        if (downloadDir != null && downloadDir.isDirectory()) {
          // watch this directory for new files and update the list with 1 sec delay
          observer = new ChartFileObserver(downloadDir.getAbsolutePath());
          observer.startWatching();
        } else {
          Toast.makeText(this, "default download directory '"+downloadDir.getPath()+"' doesn't exist", Toast.LENGTH_LONG).show();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
          ActionBar actionBar = this.getActionBar();
          if (actionBar != null)
          {
            actionBar.setHomeButtonEnabled(true);
          }
        }
      }
    } else {
      Toast.makeText(this, "MEDIA not mounted", Toast.LENGTH_LONG).show();
      setResult(RESULT_CANCELED);
      finish();
    }  
  }

  
  @SuppressLint("NewApi")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Applied before super.onCreate so the theme is in place before any view is created.
    NavigatorUtils.applyTheme(this);
    super.onCreate(savedInstanceState);
    super.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                          WindowManager.LayoutParams.FLAG_FULLSCREEN);
    
    Resources resources = getResources();
    chartOkIcon = resources.getDrawable(R.drawable.ic_list_chart_ok);
    chartUpdateIcon = resources.getDrawable(R.drawable.ic_list_chart_update);
    archiveIcon = resources.getDrawable(R.drawable.ic_list_archive);
    setContentView(R.layout.import_list_activity);
   
    View.OnClickListener listener = new View.OnClickListener() {
      public void onClick(View v) {
        Uri uri;
        // The six buttons map to urls[0]..urls[5] in order, so chart_download_sites needs at least
        // six entries; unknown ids fall back to the first site.
        String []urls = getResources().getStringArray(R.array.chart_download_sites);
        switch (v.getId()) {
          case R.id.b1:
            uri = Uri.parse(urls[0]);
            break;
          case R.id.b2:
            uri = Uri.parse(urls[1]);
            break;
          case R.id.b3:
            uri = Uri.parse(urls[2]);
            break;
          case R.id.b4:
            uri = Uri.parse(urls[3]);
            break;
          case R.id.b5:
            uri = Uri.parse(urls[4]);
            break;
          case R.id.b6:
            uri = Uri.parse(urls[5]);
            break;
          default:
            uri = Uri.parse(urls[0]);
            break;
        }
        try {
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          Toast.makeText(ImportList.this, "No application can handle this request. Please install a webbrowser",
              Toast.LENGTH_LONG).show();
        }
      }
    };

    // titles[0]..titles[5] label b1..b6, so chart_download_labels also needs at least six entries.
    String []titles = this.getResources().getStringArray(R.array.chart_download_labels);
    
    Button b = (Button) this.findViewById(R.id.b1);
    b.setText(titles[0]);
    b.setOnClickListener(listener);
    b = (Button) this.findViewById(R.id.b2);
    b.setText(titles[1]);
    b.setOnClickListener(listener);
    b = (Button) this.findViewById(R.id.b3);
    b.setText(titles[2]);
    b.setOnClickListener(listener);
    b = (Button) this.findViewById(R.id.b4);
    b.setText(titles[3]);
    b.setOnClickListener(listener);
    b = (Button) this.findViewById(R.id.b5);
    b.setText(titles[4]);
    b.setOnClickListener(listener);
    b = (Button) this.findViewById(R.id.b6);
    b.setText(titles[5]);
    b.setOnClickListener(listener);
    
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      if (ContextCompat.checkSelfPermission(ImportList.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
       	ActivityCompat.requestPermissions(ImportList.this,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1);
       	// Setup is deferred; onRequestPermissionsResult calls setupChartList once the user grants
       	// access.
       	return;
      }
    }
    setupChartList();
  }
  

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Stops file events before the handler reference is dropped.
    if (observer != null) {
      observer.stopWatching();
      observer = null;
    }
    handler = null;
    // Cancelling lets a running scan stop early; onRetainNonConfigurationInstance has already run
    // by now and recorded that a scan was in progress.
    if (scanTask != null) {
      scanTask.cancel(false);
      scanTask = null;
    }
  }
  

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
        case android.R.id.home:
          Intent mIntent = new Intent(this,PathChooser.class);
          // Strips the 8-character "Charts: " prefix, so a title "Charts: /sdcard/charts" passes
          // "/sdcard/charts" to the chooser.
          mIntent.putExtra("Path", getTitle().toString().substring(8));
          startActivityForResult(mIntent, 1);
          return true;
          
      }
    return super.onOptionsItemSelected(item);
   }

  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
  	// requestCode == 1 is this list's storage permission request
    if (requestCode == 1) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // Creates "bsb_root" under external storage when it is missing; a failure only warns and
        // setup still runs.
        final File defaultBsbRoot = new File(Environment.getExternalStorageDirectory(), "bsb_root");
    	if (!defaultBsbRoot.exists() && !defaultBsbRoot.mkdirs()) {
    	  Toast.makeText(ImportList.this,"Cannot create default bsb_root directory. Importing charts from BSB_ROOT will not work.", Toast.LENGTH_LONG).show();
    	}
    	setupChartList();
      } else {
        Toast.makeText(ImportList.this,"Permission to access storage isn't granted.  Importing charts from BSB_ROOT will not work.", Toast.LENGTH_LONG).show();
        setTitle("Charts: Permission required to access storage!");
      }
    }
  }
  

  @Override
  public Object onRetainNonConfigurationInstance() {
    // Called before onDestroy, so scanTask still reflects whether a scan is running.
    super.onRetainNonConfigurationInstance();
    RetainedState retained = new RetainedState();
    ChartListAdapter adapter = (ChartListAdapter) this.getListAdapter();
    if (adapter != null) {
      // Passes the adapter's live list, so entries added by the observer are kept as well.
      retained.charts = adapter.charts;
    }
    retained.refreshing = (scanTask != null);
    return retained;
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // opens the path chooser when a touch ends
    if (event.getAction() == MotionEvent.ACTION_UP) {
      Intent mIntent = new Intent(this,PathChooser.class);
      mIntent.putExtra("Path", getTitle().toString().substring(8));
      startActivityForResult(mIntent, 1);
    }
    return true;
  }
  
  
  /*
   * Handler 
   */
  static class ImportHandler extends Handler {
    /**
     * Holds the activity so handleMessage can call its private handleDownloadCompleted on the UI
     * thread where the handler was created.
     */
    private ImportList importList;

    ImportHandler(ImportList importList) {
      this.importList = importList;
    }

    @Override
    public void handleMessage(Message m) {
      importList.handleDownloadCompleted(m);
    }
  };
}
