/*
 * Posts form parameters to a URL on a background thread while a blocking progress dialog shows the
 * given message, then hands the response text to the activity that started it. Every outcome,
 * including HTTP errors and I/O exceptions, comes back as a string, and failures are written as a
 * small JSON object with Result "failed" so callers parse one shape. The method field is not the
 * HTTP verb, which is always POST; it tells the receiving activity which request this was and
 * decides the session caching for CreateTicketActivity.
 */
package com.fenneren.lintascare.class_object;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fenneren.lintascare.AboutActivity;
import com.fenneren.lintascare.CreateTicketActivity;
import com.fenneren.lintascare.LoginActivity;
import com.fenneren.lintascare.TicketListActivity;
import com.fenneren.lintascare.TicketListArticleActivity;
import com.fenneren.lintascare.model.Custom;
import com.fenneren.lintascare.model.Share;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;

public class HttpAsyncTask extends AsyncTask<String, Void, String> {
	private Context context;
	private String method;
	private String message;
	private HashMap<String, String> postDataParams;
	private ProgressDialog progressDialog;

	public HttpAsyncTask(Context context, String method, String message,
			HashMap<String, String> postDataParams) {
		this.context = context;
		this.method = method;
		this.message = message;
		this.postDataParams = postDataParams;
	}

	@Override
	protected String doInBackground(String... params) {
		String response = "";
		HttpURLConnection http = null;
		try {
			URL url = new URL(params[0]);
			http = (HttpURLConnection) url.openConnection();
			http.setRequestMethod("POST");
			http.setDoInput(true);
			http.setDoOutput(true);

			OutputStreamWriter outputStream = new OutputStreamWriter(
					http.getOutputStream(), "UTF-8");
			// The body is written and the stream closed before getResponseCode, which is the call
			// that completes the request and reads the status.
			outputStream.write(new Custom().joinUrlParams(postDataParams, "=", "&", ""));
			outputStream.flush();
			outputStream.close();

			int responseCode = http.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader(
						http.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = br.readLine()) != null) {
					// Line breaks are normalized to \n, so any non-empty body ends with a newline
					// even if the server sent none.
					sb.append(line).append("\n");
				}
				br.close();
				response = sb.toString();
			} else {
				// A non-200 status becomes, for example, {"Result":"failed","Message":"Server
				// error 500"}, and the error body itself is not read.
				response = "{\"Result\":\"failed\",\"Message\":\"Server error "
						+ responseCode + "\"}";
			}
		} catch (MalformedURLException e) {
			Log.e("URLException", e.toString());
			// Quotes in the exception text are escaped so the built JSON stays parseable.
			response = "{\"Result\":\"failed\",\"Message\":\""
					+ e.toString().replace("\"", "\\\"") + "\"}";
		} catch (UnknownHostException e) {
			Log.e("UnknownHostException", e.toString());
			response = "{\"Result\":\"failed\",\"Message\":\""
					+ e.toString().replace("\"", "\\\"") + "\"}";
		} catch (IOException e) {
			Log.e("IOException", e.toString());
			response = "{\"Result\":\"failed\",\"Message\":\""
					+ e.toString().replace("\"", "\\\"") + "\"}";
		} finally {
			if (http != null) {
				http.disconnect();
			}
		}

		return response;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(context, "Please wait...",
				message);
	}

	@Override
	protected void onPostExecute(String response) {
		Log.d("onPostExecute", response);

		// Dispatch is by the context's simple class name, so renaming one of these activities
		// stops its responses from arriving; an unmatched context gets nothing, but the dialog
		// still closes.
		switch (context.getClass().getSimpleName()) {
		case "LoginActivity":
			((LoginActivity) context).getHttpResponse(context, response);
			break;
		case "CreateTicketActivity":
			// The queue and priority lists are saved to Share sessions under sessQueue and
			// sessPriority before the activity handles them.
			if (method.equals("QueueCustView"))
				new Share(context).setSession("sessQueue", response);
			else if (method.equals("PrioritiesGet"))
				new Share(context).setSession("sessPriority", response);
			((CreateTicketActivity) context).getHttpResponse(context, method, response);
			break;
		case "TicketListActivity":
			new TicketListActivity().getHttpResponse(context, response);
			break;
		case "TicketListArticleActivity":
			new TicketListArticleActivity().getHttpResponse(context, method, response);
			break;
		case "AboutActivity":
			new AboutActivity().getHttpResponse(context, response);
			break;
		}

		// The dialog from onPreExecute is dismissed only after the handler returns.
		progressDialog.dismiss();
	}

}
