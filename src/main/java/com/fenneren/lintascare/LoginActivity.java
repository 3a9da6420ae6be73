/*
 * Signs a customer in by sending a "CustomerInfo" request with the typed credentials. On success
 * it stores the customer ID and mail address in the session, then opens the main screen. An
 * existing "Logged" session skips the form, and the Remember flag decides whether saved
 * credentials are prefilled.
 */
package com.fenneren.lintascare;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.fenneren.lintascare.class_object.HttpAsyncTask;
import com.fenneren.lintascare.class_object.JsonResponse;
import com.fenneren.lintascare.model.Base;
import com.fenneren.lintascare.model.Custom;
import com.fenneren.lintascare.model.Share;

import java.util.HashMap;

import org.json.JSONArray;

public class LoginActivity extends Activity
{
	private EditText txtUsername, txtPassword;
	CheckBox cbxRememberMe;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_login);

		txtUsername = findViewById(R.id.editTextUsername);
		txtPassword = findViewById(R.id.editTextPassword);
		cbxRememberMe = findViewById(R.id.cbxRememberMe);

		// A non-empty Logged value means an earlier login succeeded, so the main screen opens at
		// once; the rest of onCreate still runs before the activity finishes.
		if (!(new Share(LoginActivity.this).getSession("Logged").isEmpty()))
		{
			new Share(LoginActivity.this).setStartActivity("Main");
			finish();
		}

		if (new Share(LoginActivity.this).getSession("Remember").equals("true"))
		{
			txtUsername.setText(new Share(LoginActivity.this).getSession("Username"));
			txtPassword.setText(new Share(LoginActivity.this).getSession("Password"));
		} else
		{
			cbxRememberMe.setChecked(false);
		}
	}

	//HttpAsyncTask
	public void login(View view)
	{
		// Credentials and the Remember choice are stored before the empty-username check, so even
		// a rejected attempt overwrites the saved values; Data carries only the customer user ID.
		String strUrl = "https://tickets.example/otrs/json-Cust.pl";
		String strUsername = txtUsername.getText().toString();
		String strPassword = txtPassword.getText().toString();
		String strRemember = Boolean.toString(cbxRememberMe.isChecked());
		new Share(LoginActivity.this).setSession("Username", strUsername);
		new Share(LoginActivity.this).setSession("Password", strPassword);
		new Share(LoginActivity.this).setSession("Remember", strRemember);

		if (strUsername.isEmpty())
		{
			Log.e("Login", "Need User!");
			Toast.makeText(LoginActivity.this, "Need User!", Toast.LENGTH_LONG).show();
		} else
		{
			//Request Params, Data string
			HashMap<String, String> data_params = new HashMap<>();
			data_params.put("CustomerUserID", strUsername);

			String strMethod = "CustomerInfo";
			HashMap<String, String> params = new HashMap<>();
			params.put("User", strUsername);
			params.put("Password", new Base().urlEncode(strPassword));
			params.put("Object", "iPhoneObject");
			params.put("Method", strMethod);
			params.put("Data", "{" + new Custom().joinUrlParams(data_params, ":", ",", "\"") + "}");

			new HttpAsyncTask(LoginActivity.this, strMethod, "Connecting your account", params).execute(strUrl);
		}
	}

	/**
	 * Handles the CustomerInfo reply: "successful" reads CustomerId and CustomerMail from Data,
	 * "failed" shows the server Message, and any other Result is ignored.
	 */
	public void getHttpResponse(Context c, String strResult)
	{
		//Fetching Json from Http request
		JsonResponse json = new JsonResponse(c);
		if ("successful".equals(json.getJsonToString(strResult, "Result")))
		{
			JSONArray jsonDataArray = json.getJsonToArray(strResult, "Data");

			String strCustomerID = json.getJsonArrayToString(jsonDataArray, "CustomerId");

			String strCustomerMail = json.getJsonArrayToString(jsonDataArray, "CustomerMail");
			// CustomerMail is itself parsed as JSON, and the entry keyed by the username becomes
			// the Logged value.
			strCustomerMail = json.getJsonToString(strCustomerMail, new Share(c).getSession("Username"));

			// Rewrites Remember so anything other than "true" is stored as "false".
			if (new Share(c).getSession("Remember").equals("true"))
			{
				new Share(c).setSession("Remember", "true");
			} else
			{
				new Share(c).setSession("Remember", "false");
			}
			new Share(c).setSession("CustomerID", strCustomerID);
			new Share(c).setSession("Logged", strCustomerMail);
			// Clearing the cached queue and priority replies makes CreateTicketActivity fetch both
			// lists again for this account.
			new Share(c).setSession("sessQueue", "");
			new Share(c).setSession("sessPriority", "");
			new Share(c).getAllSession();

			new Share(c).setStartActivity("Main");
			finish();
		} else if ("failed".equals(json.getJsonToString(strResult, "Result")))
		{
			Log.e("Login failed", json.getJsonToString(strResult, "Message"));
			Toast.makeText(c, json.getJsonToString(strResult, "Message"), Toast.LENGTH_LONG).show();
		}
	}
}
