/*
 * Loads chart descriptions on a background thread and reports progress to a LoadCallback on the UI
 * thread. doInBackground first refills the map from MarineNavigator.getCharts() when it holds
 * fewer than three entries, either from a cache file or by scanning every storage directory with
 * progress. It then rescans all directories silently into pendingCharts, which onPostExecute hands
 * to MarineNavigator.setCharts. Progress runs per phase from 0 toward 100, and -1 marks the end of
 * each phase.
 */
package de.taldevan.marinenavigator;

import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements ChartFileReader.ProgressListener so that reading the cache reports through the same
 * progress channel as scanning.
 */
public class ChartLoadTask extends AsyncTask<Void, Float, Boolean> implements ChartFileReader.ProgressListener {

	private final ConcurrentHashMap<String, ChartInfo> chartRegistry;
	/**
	 * Seeded with world.kap; a scanned file of that name replaces the seed because entries are
	 * keyed by file name.
	 */
	private ConcurrentHashMap<String, ChartInfo> pendingCharts = new ConcurrentHashMap<>();

	private LoadCallback listener;

	public ChartLoadTask(LoadCallback listener) {
		chartRegistry = MarineNavigator.getCharts();

		pendingCharts.put("world.kap", ChartInfo.loadFromPath("world.kap"));

		this.listener = listener;
	}

	/**
	 * When toPending is true, results go silently into pendingCharts. When false, they go
	 * straight into the shared map with progress updates. MNX files are read before KAP files.
	 */
	private void scanDirectory(File dir, boolean toPending) {
		if (dir != null && dir.isDirectory()) {
			float count = 0;
			final File[] mnxFiles = dir.listFiles(new NavigatorUtils.ExtensionFilter("MNX"));
			if (mnxFiles != null) {
				for (int i = 0; i < mnxFiles.length; i++) {
					ChartInfo registryInfo = ChartInfo.readFromFile(mnxFiles[i]);
					if (toPending) {
						if (registryInfo != null) {
							pendingCharts.put(mnxFiles[i].getName(), registryInfo);
						}
					} else {
						if (registryInfo != null) {
							chartRegistry.put(mnxFiles[i].getName(), registryInfo);
						}
						// Progress is taken before count is bumped, so four files report 0, 25, 50
						// and 75 and never 100; the -1 after the loop ends the phase.
						publishProgress(100f * count / mnxFiles.length);
						count+= 1f;
					}
				}
			}

			if (!toPending) {
				publishProgress(-1f);
			}

			count = 0;
			File[] kapFiles = dir.listFiles(new NavigatorUtils.ExtensionFilter("KAP"));
			if (kapFiles != null) {
				for (int i = 0; i < kapFiles.length; i++) {
					ChartInfo registryInfo = ChartInfo.load(kapFiles[i]);
					if (toPending) {
						if (registryInfo != null) {
							pendingCharts.put(kapFiles[i].getName(), registryInfo);
						}
					} else {
						if (registryInfo != null) {
							chartRegistry.put(kapFiles[i].getName(), registryInfo);
						}
						publishProgress(100f * count / kapFiles.length);
						count+= 1f;
					}
				}
			}

			if (!toPending) {
				publishProgress(-1f);
			}
		}
	}

	/**
	 * Called by ChartFileReader.readAll on the background thread; publishProgress moves the value
	 * to onProgressUpdate on the UI thread.
	 */
	@Override
	public void onProgress(float progress) {
		publishProgress(progress);
	}


	public interface LoadCallback {
		void onProgress(float value);

		void onFinished();
	}

	public void setListener(LoadCallback listener) {
		this.listener = listener;
	}

	public void clearListener() {
		this.listener = null;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		File[] storageDirs = NavigatorUtils.getStorageDirectories(MarineNavigator.getAppContext());
		String chartsSetName = PreferenceManager.getDefaultSharedPreferences(MarineNavigator.getAppContext()).getString("ChartSetName", "Default");

		// With three or more entries the existing registry is kept and only the silent rescan
		// below runs.
		if (chartRegistry.size() < 3) {
			// Fill the registry from the cache file, or else by scanning all storage directories
			if (storageDirs[0] != null && storageDirs[0].isDirectory()) {
				File cacheFile = new File(storageDirs[0], "charts" + File.separator + chartsSetName + File.separator + "cash");
				// The cache is read only when it is newer than the first storage directory, and it
				// is deleted after reading.
				if (cacheFile.exists() && cacheFile.lastModified() > storageDirs[0].lastModified()) {
					ChartFileReader reader = new ChartFileReader(cacheFile);
					reader.readAll(chartRegistry, this);
					reader.close();

					//noinspection ResultOfMethodCallIgnored
					cacheFile.delete();

					publishProgress(-1f);

					if (isCancelled()) {
						return false;
					}
				} else {
					// A null entry, or a path that is not a directory, is skipped; cancellation is
					// checked after each entry.
					for (File storageDir : storageDirs) {
						if (storageDir != null) {
							File chartsDir = new File(storageDir, "charts"+ File.separator + chartsSetName);
							scanDirectory(chartsDir, false);
						}
						if (isCancelled()) {
							return false;
						}
					}
				}
			}
		}

		// Runs whether or not the registry was refilled, building the map that replaces the charts
		// on success.
		for (File storageDir : storageDirs) {
			if (storageDir != null) {
				File chartsDirPhone = new File(storageDir, "charts"+ File.separator + chartsSetName);
				scanDirectory(chartsDirPhone, true);
			}
			if (isCancelled()) {
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onCancelled(Boolean aBoolean) {
		if (listener != null) {
			listener.onFinished();
			clearListener();
		}
	}

	@Override
	protected void onPostExecute(Boolean r) {
		if (listener != null) {
			if (pendingCharts != null) {
				MarineNavigator.setCharts(pendingCharts);
			}
			listener.onFinished();
			clearListener();
		}
	}

	@Override
	protected void onProgressUpdate(Float... progress) {
		if (listener != null) {
			listener.onProgress(progress[0]);
		}
	}
}
