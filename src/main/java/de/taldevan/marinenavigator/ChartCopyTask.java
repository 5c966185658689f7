/*
 * Copies or moves chart files from a source folder to a target folder on a background thread, with
 * a modal horizontal progress dialog. The constructor counts the files in the source to set the
 * dialog's maximum, then shows the dialog. NavigatorUtils reports per-file progress through
 * onProgress, and the dialog is updated on the UI thread. When the work ends, the chart view
 * redraws its current chart, position and zoom so the new files take effect.
 */
package de.taldevan.marinenavigator;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import de.taldevan.marinenavigator2serial.R;

import java.io.File;

public class ChartCopyTask extends AsyncTask<File, Integer, Boolean> implements NavigatorUtils.ChartProgressListener {
	private ChartView chartView;
	private ProgressDialog progressDialog;
	private int fileCount;
	private int progress;
	private String message;
	private boolean copying;

	public ChartCopyTask(MarineNavigator activity, boolean copying, File source) {
		this.fileCount = 0;
		this.progress = 0;
		this.copying = false;
		// The file count only sets the dialog maximum; a null listing (for example, a missing
		// folder) leaves it at 0.
		File[] files = source.listFiles(new NavigatorUtils.ExtensionFilter(""));
		if (files != null) {
			fileCount = files.length;
		}
		MarineNavigator.prepareChartTransfer();
		this.copying = copying;
		chartView = (ChartView) activity.findViewById(R.id.chart_view);
		message = copying ? "Copying charts. Please wait..."
				: "Moving charts. Please wait...";
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(fileCount);
		progressDialog.setProgress(progress);
		progressDialog.show();
	}

	@Override
	public void onProgress(Integer progress) {
		publishProgress(progress);
	}

	@Override
	public Integer getCount() {
		return progress;
	}

	/**
	 * Rebuilds the dialog for a new activity instance, restoring the saved message, maximum and
	 * last progress value.
	 */
	public void showProgressDialog(MarineNavigator activity) {
		chartView = (ChartView) activity.findViewById(R.id.chart_view);
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(fileCount);
		progressDialog.setProgress(progress);
		progressDialog.show();
	}

	/**
	 * Clearing chartView makes onPostExecute skip the chart redraw when no activity is attached.
	 */
	public void detach() {
		progressDialog.dismiss();
		chartView = null;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Boolean doInBackground(File... params) {
		// The caller must pass at least two files: params[0] is the source and params[1] is the
		// target.
		File source = params[0];
		File target = params[1];
		if (copying) {
			NavigatorUtils.importCharts(source, target, this);
		} else {
			NavigatorUtils.moveCharts(source, target, this);
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		progressDialog.dismiss();
		if (chartView != null) {
			chartView.applyChart(chartView.getChart(),
					chartView.getmidScreenPosition(), chartView.getZoom());
		}
		detach();
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// The value is kept so showProgressDialog can resume from it after the dialog is
		// recreated.
		this.progress = progress[0].intValue();
		if (progressDialog != null) {
			progressDialog.setProgress(this.progress);
		}
	}
}
