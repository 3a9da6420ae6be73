/*
 * Turns the shared main layout into an About screen with two rows: the installed version name and
 * a "Check for update" entry. Tapping the update row sends an AppVersionGet request through
 * HttpAsyncTask, using the session's user and password. getHttpResponse then takes the raw JSON
 * answer. On "successful" it compares the server's VersionCode with the installed one, and either
 * offers to download the given Url through UpdateAsyncTask or reports that the app is current. On
 * "failed" it logs the server's Message and shows it as a toast.
 */
package com.fenneren.lintascare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenneren.lintascare.class_object.HttpAsyncTask;
import com.fenneren.lintascare.class_object.JsonResponse;
import com.fenneren.lintascare.class_object.UpdateAsyncTask;
import com.fenneren.lintascare.manager.ListMenuAdapter;
import com.fenneren.lintascare.model.Base;
import com.fenneren.lintascare.model.Share;

import java.util.HashMap;

import org.json.JSONArray;

public class AboutActivity extends Activity
{
	/**
	 * These are parallel arrays indexed by list position, and the click handler reads menuTitle by
	 * position. All three must keep the same length and row order.
	 */
	private String[] menuTitle, menuDesc;
	private Integer[] menuImg;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout is shared, so the header views below are retitled or hidden here to make it a
		// sub screen with a back arrow.
		setContentView(R.layout.act_main);

		ImageView imageBack = findViewById(R.id.imageView);
		imageBack.setImageResource(R.drawable.back);
		imageBack.setBackgroundResource(R.drawable.bg_press_button);
		imageBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		//Header Center
		TextView headerCenter = findViewById(R.id.textView);
		headerCenter.setText("About");

		//Header Right
		findViewById(R.id.imgAction).setVisibility(View.GONE);
		findViewById(R.id.txtLogged).setVisibility(View.GONE);
		findViewById(R.id.loginName).setVisibility(View.GONE);

		//Line
		findViewById(R.id.mainLine).setVisibility(View.GONE);

		//Content
		menuTitle = new String[] {"Version", "Check for update"};
		// If the package lookup fails, getPackageInfo returns a blank PackageInfo, and this
		// description becomes null.
		menuDesc = new String[] {getPackageInfo(this).versionName, "Look for a newer version"};
		menuImg = new Integer[] {R.drawable.ticket, R.drawable.update};

		ListMenuAdapter adapter = new ListMenuAdapter(this, menuTitle, menuDesc, menuImg);
		ListView list = findViewById(R.id.lstMenu);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Rows are matched by title text, not by position. Reordering rows keeps the
				// update check working, but changing the title string on only one side stops it.
				if (menuTitle[position].equals("Check for update")) checkUpdate();
			}
		});
	}

	/**
	 * Never returns null. On NameNotFoundException it logs and returns a new PackageInfo, whose
	 * versionCode is 0 and versionName is null by field defaults.
	 */
	private PackageInfo getPackageInfo(Context c)
	{
		try
		{
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e)
		{
			Log.e("NameNotFoundException", e.toString());
			return new PackageInfo();
		}
	}

	//HttpAsyncTask
	private void checkUpdate()
	{
		String strUrl = "https://tickets.example/otrs/json-Cust.pl";
		String strMethod = "AppVersionGet";
		HashMap<String, String> params = new HashMap<>();
		params.put("User", new Share(this).getSession("Username"));
		// Only the password is URL-encoded before it goes into params; for example "a&b" becomes
		// "a%26b". The user name is put in as stored.
		params.put("Password", new Base().urlEncode(new Share(this).getSession("Password")));
		params.put("Object", "iPhoneObject");
		params.put("Method", strMethod);
		params.put("Data", "{}");

		new HttpAsyncTask(AboutActivity.this, strMethod, "Checking for update", params).execute(strUrl);
	}

	/**
	 * Any Result other than "successful" or "failed", including a missing one, leaves the screen
	 * unchanged. The dialog, the toast and the package lookup all use the passed Context c.
	 */
	public void getHttpResponse(final Context c, String strResult)
	{
		JsonResponse json = new JsonResponse(c);
		if ("successful".equals(json.getJsonToString(strResult, "Result")))
		{
			JSONArray jsonData = json.getJsonToArray(strResult, "Data");
			// Integer.parseInt throws NumberFormatException when VersionCode is missing or not a
			// whole number; nothing here catches it.
			int versionCode = Integer.parseInt(json.getJsonArrayToString(jsonData, "VersionCode"));
			String versionName = json.getJsonArrayToString(jsonData, "VersionName");
			// Declared final because the dialog's click listener captures it and uses it later,
			// when Update is pressed.
			final String strUrl = json.getJsonArrayToString(jsonData, "Url");

			// The test is strictly greater. For example, server 2 against installed 1 offers the
			// update, while server 1 against installed 1 says "You have the latest version."
			if (versionCode > getPackageInfo(c).versionCode)
			{
				new AlertDialog.Builder(c)
						.setTitle("Update")
						.setMessage("Version " + versionName + " is available. Download and install it?")
						.setPositiveButton("Update", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// The download starts only when the user presses Update; Cancel
								// just closes the dialog.
								new UpdateAsyncTask(c).execute(strUrl);
							}
						})
						.setNegativeButton("Cancel", null)
						.show();
			} else
			{
				new Share(c).showAlertDialog("Update", "You have the latest version.");
			}
		} else if ("failed".equals(json.getJsonToString(strResult, "Result")))
		{
			Log.e("Update failed", json.getJsonToString(strResult, "Message"));
			Toast.makeText(c, json.getJsonToString(strResult, "Message"), Toast.LENGTH_LONG).show();
		}
	}
}
