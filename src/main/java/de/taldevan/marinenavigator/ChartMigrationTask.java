package de.taldevan.marinenavigator;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.StatFs;
import android.util.Log;

import de.taldevan.marinenavigator2serial.R;

import java.io.File;
import java.io.IOException;

/**
 * Background asynchronous task to migrate chart sets from a directory into the app's chart storage
 * 
 *
 */
public class ChartMigrationTask
	extends AsyncTask<Void, Integer, Boolean>
	implements NavigatorUtils.ChartProgressListener
{
	private static final String		TAG			= ChartMigrationTask.class.getName();
	private File[]					chartDirs;
	private File					sourceDir;
	private ProgressDialog			progressDialog;
	private int						progress	= 0;
	private int						total;
	private ChartView				chartView;
	private String					message;

	@Override
	public void onProgress(Integer value)
	{
		// Called from the copy helpers on the worker thread. publishProgress delivers the value to
		// onProgressUpdate on the UI thread.
		publishProgress(value);
	}

	@Override
	public Integer getCount()
	{
		return progress;
	}

	/**
	 * Rebuilds the dialog for a new activity from the stored message, total and last progress
	 * value.
	 */
	public void attach(Activity activity)
	{

		// Bind the view, since the context will have changed after screen
		// rotation
		this.chartView = (ChartView) activity.findViewById(R.id.chart_view);

		// Init, configure and show our progress dialog, since it is reconstructed
		// due to the activity recreation
		progressDialog = new ProgressDialog(activity);

		progressDialog.setMessage(this.message);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(total);
		progressDialog.setProgress(progress);
		progressDialog.show();
	}

	public void dismissDialog()
	{
		progressDialog.dismiss();

		// break bindings to current activity
		this.chartView = null;
	}

	public ChartMigrationTask(Activity activity, File sourceDir, int progressTotal)
	{
		this.chartDirs = NavigatorUtils.getStorageDirectories(activity);
		this.sourceDir = sourceDir;
		this.total = progressTotal;

		// Get chart view now, since the context will have changed after screen
		// rotation
		this.chartView = (ChartView) activity.findViewById(R.id.chart_view);

		// Init, configure and show our progress dialog
		this.message = "Migrating charts. Please wait...";
		progressDialog = new ProgressDialog(activity);

		progressDialog.setMessage(this.message);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(progressTotal);
		progressDialog.setProgress(progress);
		progressDialog.show();
	}

	/**
	 * Always returns TRUE. Failures per chart set are only logged.
	 */
	@Override
	protected Boolean doInBackground(Void... parameters)
	{
		// Abort early if directory does not exist
		if (!sourceDir.isDirectory())
			return Boolean.TRUE;

		File[] subdirs = sourceDir.listFiles();
		if (subdirs == null)
			return Boolean.TRUE;

		// Process subdirectories (= chart sets) in source directory
		for (File subdir : subdirs)
		{

			// Check if chart sets exists on new storage structure
			boolean exists = false;
			for (File dir : chartDirs)
			{
				if ((new File(dir, "charts" + File.separator + subdir.getName())).exists())
				{
					exists = true;
					break;
				}
			}
			// Skip sets that already exist under charts/<name> on any storage directory, and skip
			// plain files.
			if (exists || !subdir.isDirectory())
				continue;

			// Target directory for all moving/copying operations is external app directory
			// NOTE: At this point all chart directories don't exist on external storage, so take first one:
			File targetDir = new File(chartDirs[0], "charts" + File.separator + subdir.getName());

			// Now check if the source is on the same storage as the target
			// NOTE: only the path part before "Android" is compared
			boolean isOnSingleDevice = false;
			// Only a writable source is considered for moving, since renaming and deleting need
			// write access.
			if (subdir.canWrite())
			{
				try
				{
					String targetPathStr = targetDir.getCanonicalPath();
					// Compares everything before "Android". For a target like
					// /storage/emulated/0/Android/... the prefix is /storage/emulated/0/. If
					// "Android" is missing, substring throws and the source counts as different
					// storage.
					isOnSingleDevice = subdir.getCanonicalPath().startsWith(
						targetPathStr.substring(0, targetPathStr.indexOf("Android")));
				}
				catch (Exception e)
				{
					// treat as different storage
				}
			}
			if (isOnSingleDevice)
			{
				// Same storage -> move whole chart set
				if (!targetDir.exists())
					targetDir.mkdirs();
				if (NavigatorUtils.moveCharts(subdir, targetDir, this) == 0)
				{
					// Remove directory again if no files could be moved
					targetDir.delete();
				}
				else
				{
					// Rename file headers on old storage
					File[] headerFiles = subdir.listFiles(new NavigatorUtils.ExtensionFilter("HDX"));
					if (headerFiles != null)
					{
						for (File file : headerFiles)
						{
							File targetFile = new File(chartDirs[0], "headers" + File.separator + file.getName());
							if (!file.renameTo(targetFile))
							{
								Log.e(TAG, "Cannot move " + file.getName());
							}
							else
							{
								// Read license info and store it, before deleting directory
								LicenseParser parser = new LicenseParser(targetFile);
								ChartSetInfo chartSetInfo = parser.readLicense();
								parser.close();
								MarineNavigator.getWayPointSets().put(targetFile.getName().substring(0, targetFile.getName().lastIndexOf('.')), chartSetInfo);
							}
						}
					}
					// File.delete() removes a directory only if it is empty.
					subdir.delete();
				}
			}
			else
			{
				// Not on same storage, must do copy/delete

				// First check if there is enough space on either external or internal storage
				// Determine needed space for further calculations
				long neededSpace = 0;
				File[] chartFiles = subdir.listFiles(new NavigatorUtils.ExtensionFilter("MNX"));
				if (chartFiles != null)
				{
					for (File file : chartFiles)
					{
						// Add size of MNX file and the four inner files
						neededSpace += file.length();
						// "/x/chart.MNX" also counts /x/chart/1, 2, 4 and 8. Missing files add 0.
						String pathname = file.getPath().substring(0, file.getPath().lastIndexOf('.'));
						neededSpace += new File(pathname + File.separator + "1").length();
						neededSpace += new File(pathname + File.separator + "2").length();
						neededSpace += new File(pathname + File.separator + "4").length();
						neededSpace += new File(pathname + File.separator + "8").length();
					}
				}

				// Get available space on each volume and find the biggest one
				File biggestDir = null;
				long biggestSpace = 0;
				for (File dir : chartDirs)
				{
					StatFs stat = new StatFs(dir.getPath());
					// Cast before multiplying: 2,000,000 blocks of 4096 bytes is about 8.2e9,
					// which would overflow an int.
					long availableSpace = ((long) stat.getAvailableBlocks()) * stat.getBlockSize();
					if (biggestSpace < availableSpace)
					{
						biggestSpace = availableSpace;
						biggestDir = dir;
					}
				}

				// Create chart subdirectory on biggest volume
				if (neededSpace < biggestSpace)
				{
					targetDir = new File(biggestDir, "charts" + File.separator + subdir.getName());
					if (!targetDir.exists())
						targetDir.mkdirs();

					if (NavigatorUtils.importCharts(subdir, targetDir, this) == 0)
					{
						// Remove directory again if no files could be moved
						targetDir.delete();
					}

					// Parse license header and store in global variable
					File[] headerFiles = subdir.listFiles(new NavigatorUtils.ExtensionFilter("HDX"));
					if (headerFiles != null)
					{
						for (File file : headerFiles)
						{
							try
							{
								File targetFile = new File(chartDirs[0], "headers" + File.separator + file.getName());
								
								NavigatorUtils.copyRecursively(file, targetFile);
								LicenseParser parser = new LicenseParser(targetFile);
								ChartSetInfo chartSetInfo = parser.readLicense();
								parser.close();
								MarineNavigator.getWayPointSets().put(targetFile.getName().substring(0, targetFile.getName().lastIndexOf('.')), chartSetInfo);
							}
							catch (IOException e)
							{
								Log.e(TAG, "Cannot copy " + file.getName());
							}
						}
					}
				}
				else
				{
					Log.e(TAG, "Not enough space available: " + neededSpace);
				}
			}
		}

		return Boolean.TRUE;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		progressDialog.dismiss();

		// If chart view is set, refresh it
		if (this.chartView != null)
			this.chartView.applyChart(this.chartView.getChart(), this.chartView.getmidScreenPosition(),
				this.chartView.getZoom());

		// Break bindings on main thread to previous activity
		dismissDialog();
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		progress = values[0];
		if (progressDialog != null)
			progressDialog.setProgress(progress);
	}

	@Override
	protected void onPreExecute()
	{
	}
}
