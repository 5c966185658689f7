/*
 * Downloads an app update package and hands it to the system installer, as an AsyncTask.
 * onPreExecute runs on the UI thread: it deletes any earlier package, builds a request URL signed
 * with an HMAC over the device id, package name and version code, and shows a cancellable progress
 * dialog. doInBackground writes the response body to a file in the public Downloads directory only
 * when the server's Update-Result header is OK. onPostExecute then starts an install intent or
 * shows the server's message. attach/detach swap the activity across recreation, so UI goes to the
 * current one.
 */
package de.taldevan.marinenavigator;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class UpdateDownloader extends AsyncTask<Void, Float, String>
{
	private static final String TAG = UpdateDownloader.class.getName();
	private Activity activity; 
	private File apkFile;
	private ProgressDialog progressDialog;
	private URL downloadUrl;
	
	/**
	 * Static so the package can be cleared without a task; it uses the same file name that
	 * onPreExecute writes to.
	 */
	public static void deletePackageFile()
	{
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "newPackage");
		if (file.exists())
			file.delete();
	}
	
	private ProgressDialog showProgress()
	{
		if (activity == null)
			return null;

		// Backing out of the dialog cancels the task with interruption, which stops the copy loop
		// and leads to onCancelled instead of onPostExecute.
		ProgressDialog progress = ProgressDialog.show(activity, "Downloading update ...", "Please wait ...", true, true, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				UpdateDownloader.this.cancel(true);
			}
		});
		
		return progress;
	}
	
	public UpdateDownloader(Activity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Call this after the activity is recreated; it shows a fresh dialog tied to the new activity.
	 */
	public void attach(Activity activity)
	{
		this.activity = activity;
		this.progressDialog = showProgress();
	}

	/**
	 * With activity cleared, onPostExecute skips all UI.
	 */
	public void detach()
	{
		if (progressDialog != null)
			progressDialog.dismiss();
		this.activity = null;
	}
	
	@Override
	protected void onPreExecute()
	{
		// Check Permission
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
		{
			Toast.makeText(activity, "Permission to read phone identity required", Toast.LENGTH_LONG).show(); 
			// downloadUrl stays null, so doInBackground returns at once and the task ends in
			// onCancelled.
			UpdateDownloader.this.cancel(true);
			return;
		}

		// No activity attached, not able to show UI
		if (activity == null)
			return;

		// Remove a previously downloaded package
       	apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "newPackage");
        if (apkFile.exists())
            apkFile.delete();
		
		// Build request
		UUID uuid = DeviceUuid.getInstance(activity).getUuid();		
		// Stays 0 if the app's own package info cannot be found.
		int versionCode = 0;
		try
		{
			versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e)
		{
		}
		
		try
		{
			SecretKey secretKey = AesKeyStore.lookupKey(new UUID(0, 0));
			// Without a stored key, downloadUrl stays null and no download takes place.
			if (secretKey != null)
			{
				SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
				// PBKDF2 uses the stored key bytes as salt, 2000 iterations and a 256-bit output,
				// and that output becomes the HMAC-SHA256 key.
				SecretKey k = keyFactory.generateSecret(new PBEKeySpec("PBE_PASSWORD_PLACEHOLDER".toCharArray(), secretKey.getEncoded(), 2000, 256));
				SecretKeySpec key = new SecretKeySpec(k.getEncoded(), "HmacSHA256");
				
				Mac mac = Mac.getInstance("HmacSHA256");
				mac.init(key);
				// The HMAC input is the same three values later sent as did, pn and vc,
				// concatenated without separators.
				byte[] rawHmac = mac.doFinal((uuid.toString() + activity.getPackageName() + Integer.toString(versionCode)).getBytes());
				// This is Base64 text despite the name; Base64.DEFAULT appends a newline, which
				// URLEncoder escapes along with '+', '/' and '='.
				byte[] hexBytes = Base64.encode(rawHmac, Base64.DEFAULT);
				downloadUrl = new URL("https://update-server.example/Updater.php" + "?did="  + uuid.toString() 
						+ "&pn=" + activity.getPackageName() + "&vc=" + Integer.toString(versionCode)
						+ "&hmac=" + URLEncoder.encode(new String(hexBytes), "UTF-8"));
				progressDialog = showProgress();
			}
		}
		catch (Exception e) 
		{ 
			Log.e(TAG, "Could not build request - Exception", e);
		}
	}

	@Override
	protected String doInBackground(Void... params)
	{
		String result = null;

		if (apkFile == null || downloadUrl == null)
			return (result);
		
		HttpURLConnection connection = null;
		BufferedInputStream in = null;
		FileOutputStream fos = null;
		try
		{				
			// Connect
			connection = (HttpURLConnection) downloadUrl.openConnection();
	        // 5000 ms applies separately to connecting and to each read.
	        connection.setConnectTimeout(5000);
	        connection.setReadTimeout(5000);
			
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				result = "Unexpected Response Code";
				return (result);
			}

			// Server reports the result in a header
			if ((result = connection.getHeaderField("Update-Result")) == null)
			{
				result = "Unexpected Response";
				return (result);
			}
			
			// Any other result is passed on as message
			if (!result.equals("OK"))
				return (result);

			in = new BufferedInputStream(connection.getInputStream());
			fos = new FileOutputStream(apkFile);

			byte[] buf = new byte[1024];
			int len;
			// isCancelled is checked after each 1024-byte read, so a cancel stops writing within
			// one chunk.
			while ((len = in.read(buf)) != -1 && !isCancelled())
			{
				fos.write(buf, 0, len);
			}
		}
		catch (IOException e)
		{
			// Server is not reachable
			result = "Internal Error";
			Log.e(TAG, "License Server not reachable - IO Exception", e);
		}
		finally
		{
			// The connection and both streams are released on every path, including the early
			// returns.
			if (connection != null)
				connection.disconnect();
			if (fos != null)
				try
				{
					fos.close();
				} catch (IOException e)
				{
					Log.e(TAG, "Could not close fos");
				}
			
			if (in != null)
				try
				{
					in.close();
				} catch (IOException e)
				{
					Log.e(TAG, "Could not close in");
				}
		}
		
		return (result);
	}
	
    @Override
    protected void onPostExecute(String result)
    {
    	// A null result means doInBackground skipped the download because apkFile or downloadUrl
    	// was unset.
    	if (result == null || activity == null)
    	{
    		if (activity != null)
    			Toast.makeText(activity, "Internal Failure", Toast.LENGTH_LONG).show(); 
    	}
    	else if (result.equals("OK"))
    	{
            // Install the newly downloaded file
    		if (apkFile.exists())
    		{
    			Intent install = new Intent(Intent.ACTION_VIEW);
    			// The install intent passes the file URI with the MIME type registered for the apk
    			// extension.
    			install.setDataAndType(Uri.fromFile(apkFile),
        				MimeTypeMap.getSingleton().getMimeTypeFromExtension("apk"));
        		install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		activity.startActivity(install);
    		}
    		else
    			Log.e(TAG, "Apk file is missing");
    	}
    	else
    		Toast.makeText(activity, result, Toast.LENGTH_LONG).show();

    	// Dismisses the dialog whatever the outcome.
    	detach();
    }

    @Override
    protected void onCancelled(String result)
    {
    	// Removes a partly written package after cancellation.
    	deletePackageFile();
    	detach();
    }

}
