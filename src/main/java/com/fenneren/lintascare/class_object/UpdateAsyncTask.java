/*
 * Downloads an update package over HTTP GET into LintasCare.apk in external storage while a
 * non-cancelable progress dialog shows percent done, then asks Share to start installing it.
 * doInBackground returns "Successful", "Unsuccessful" or the exception text. onPostExecute
 * compares that result exactly with "Successful" and shows any other value in an alert. The dialog
 * starts indeterminate and switches to a 0 to 100 bar at the first progress update.
 */
package com.fenneren.lintascare.class_object;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.fenneren.lintascare.model.Share;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public class UpdateAsyncTask extends AsyncTask<String, Integer, String> {
	private Context context;
	private ProgressDialog pDialog;

	public UpdateAsyncTask(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		pDialog = new ProgressDialog(context);
		pDialog.setTitle("Update");
		pDialog.setMessage("Downloading...");
		pDialog.setIndeterminate(true);
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setMax(100);
		pDialog.setCancelable(false);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.show();
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		pDialog.setIndeterminate(false);
		pDialog.setProgress(progress[0]);
	}

	@Override
	protected String doInBackground(String... params) {
		HttpURLConnection http = null;
		// Stays "Unsuccessful" when the server answers with any status other than 200.
		String response = "Unsuccessful";
		try {
			URL url = new URL(params[0]);
			http = (HttpURLConnection) url.openConnection();
			http.setRequestMethod("GET");
			http.setDoInput(true);
			http.connect();

			int responseCode = http.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// get the file with progress bar
				int lengthsOfFile = http.getContentLength();
				File outputFile = new File(Environment.getExternalStorageDirectory(), "LintasCare.apk");
				// Any earlier download is removed before the new one is written.
				if (outputFile.exists()) {
					outputFile.delete();
				}

				try (InputStream is = http.getInputStream();
						FileOutputStream fos = new FileOutputStream(outputFile)) {
					byte[] buffer = new byte[1024];
					int len = 0;
					int downloaded = 0;
					while ((len = is.read(buffer)) != -1) {
						downloaded += len;
						// getContentLength is -1 when the server sends no length, so progress is
						// reported only when the length is known; otherwise the bar stays
						// indeterminate.
						if (lengthsOfFile > 0)
							publishProgress((int) (downloaded * 100L / lengthsOfFile));
						fos.write(buffer, 0, len);
					}
				}
				// Reached only after the whole body is written and both streams are closed by
				// try-with-resources.
				response = "Successful";
			}
		} catch (MalformedURLException e) {
			Log.e("URLException", e.toString());
			response = e.toString().replace("\"", "\\\"");
		} catch (UnknownHostException e) {
			Log.e("UnknownHostException", e.toString());
			response = e.toString().replace("\"", "\\\"");
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("IOException", e.toString());
			response = e.toString().replace("\"", "\\\"");
		} finally {
			if (http != null)
				http.disconnect();
		}
		return response;
	}

	@Override
	protected void onPostExecute(String response) {
		pDialog.dismiss();
		if (response.equals("Successful")) {
			Toast.makeText(context, "Download done, ready to be installed.",
					Toast.LENGTH_SHORT).show();
			// call install apk on share class
			new Share(context).setInstallAction(Environment.getExternalStorageDirectory() + "/LintasCare.apk");
		} else {
			new Share(context).showAlertDialog("Update unsuccessful",
					response);
		}
	}
}
