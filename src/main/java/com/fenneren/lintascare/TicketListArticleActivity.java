/*
 * Shows one ticket's header from the intent extras and then loads its articles in two rounds.
 * getArticleIDs sends "ArticleIndex" for the ticket. The ArticleIndex branch of getHttpResponse
 * resets three session values and sends one "ArticleGet" per returned ID. Each ArticleGet reply is
 * reduced to From, SenderType, Created and Body, appended to the "articleData" session text and
 * counted in "articleNumber". When that count equals "articleTotal", the collected text is wrapped
 * into a synthetic response and passed back to getHttpResponse as "ArticleData", which binds
 * ListArticleAdapter. The progress counters live in Share's session store, so the reset must
 * happen before any ArticleGet reply is counted.
 */
package com.fenneren.lintascare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenneren.lintascare.class_object.HttpAsyncTask;
import com.fenneren.lintascare.class_object.JsonResponse;
import com.fenneren.lintascare.manager.ListArticleAdapter;
import com.fenneren.lintascare.model.Base;
import com.fenneren.lintascare.model.Custom;
import com.fenneren.lintascare.model.Share;

import java.util.HashMap;

import org.json.JSONArray;

public class TicketListArticleActivity extends Activity {
	ListView list;
	/**
	 * Holds the number of IDs returned by ArticleIndex; the ArticleGet branch reloads it from the
	 * session, so the stored value is what decides completion.
	 */
	int articleTotal;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_tickets);
		
		Intent intent = getIntent();
        // These extras are set by TicketListActivity's row click; message is the ticket number
        // shown in the title.
        String message = intent.getStringExtra(TicketListActivity.EXTRA_MESSAGE);
        String ticketid = intent.getStringExtra(TicketListActivity.EXTRA_TICKET);
        String status = intent.getStringExtra(TicketListActivity.EXTRA_STATUS);
        String priority = intent.getStringExtra(TicketListActivity.EXTRA_PRIORITY);
        String subject = intent.getStringExtra(TicketListActivity.EXTRA_SUBJECT);
        String created_date = intent.getStringExtra(TicketListActivity.EXTRA_DATE);
        
        TextView txtPage = findViewById(R.id.textView);
        TextView textStatus = findViewById(R.id.textStatus);
        TextView textPriority = findViewById(R.id.textPriority);
        TextView textSubject = findViewById(R.id.textSubject);
        TextView textSubmittedDate = findViewById(R.id.textSubmittedDate);
        TextView textLastReplyDate = findViewById(R.id.textLastReplyDate);	
        
        txtPage.setText("Ticket#"+message);
        
        textStatus.setText(status);
        // The status must match these exact strings; any other value, including a different
        // spelling or case, falls through to colorState4.
        if (status.equals("new")) 
        	textStatus.setBackgroundResource(R.color.colorState1);
        else if (status.equals("open")) 
        	textStatus.setBackgroundResource(R.color.colorState2);
        else if (status.equals("closed successful")) 
        	textStatus.setBackgroundResource(R.color.colorState3);
        else 
        	textStatus.setBackgroundResource(R.color.colorState4);
        
        textPriority.setText(priority);
        // For example "2 critical" gets colorPriority2, while an unlisted value such as "5 very
        // low" gets colorPriority4.
        if (priority.equals("1 emergency")) 
        	textPriority.setBackgroundResource(R.color.colorPriority1);
        else if (priority.equals("2 critical")) 
        	textPriority.setBackgroundResource(R.color.colorPriority2);
        else if (priority.equals("3 normal")) 
        	textPriority.setBackgroundResource(R.color.colorPriority3);
        else 
        	textPriority.setBackgroundResource(R.color.colorPriority4);
        
        textSubject.setText(subject);
        textSubmittedDate.setText(created_date);
        
        // Only the article IDs are requested here; the details are fetched once that response
        // arrives.
        getArticleIDs(ticketid);	
	}
	
	/**
	 * Closes this screen and has the View-argument signature used for layout onClick handlers.
	 */
	public void back(View v) {
		finish();
	}
	
	/**
	 * Uses the same request shape as the ticket list, but with method "ArticleIndex" and the
	 * TicketID in Data.
	 */
	private void getArticleIDs(String TicketID) {
		String strUrl = "https://helpdesk.example/otrs/json-Cust.pl";
		String strUsername = new Share(this).getSession("Username");
		String strPassword = new Share(this).getSession("Password");
		
		HashMap<String, String> data_params = new HashMap<String, String>();
		data_params.put("TicketID", TicketID);
		
		String strMethod = "ArticleIndex";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("User", strUsername);
		params.put("Password", new Base().urlEncode(strPassword));
		params.put("Object", "iPhoneObject");
		params.put("Method", strMethod);
		params.put("Data", "{"+new Custom().joinUrlParams(data_params,":",",","\"")+"}");
		
        new HttpAsyncTask(TicketListArticleActivity.this, strMethod, "Loading the data", params).execute(strUrl);
	}
	
	/**
	 * Takes a context instead of using this, because it is called from getHttpResponse with that
	 * method's context, and it reads the credentials through that context.
	 */
	private void getArticleDetail(Context context, String ArticleID) {
		String strUrl = "https://helpdesk.example/otrs/json-Cust.pl";
		String strUsername = new Share(context).getSession("Username");
		String strPassword = new Share(context).getSession("Password");
		
		HashMap<String, String> data_params = new HashMap<String, String>();
		data_params.put("ArticleID", ArticleID);
		
		String strMethod = "ArticleGet";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("User", strUsername);
		params.put("Password", new Base().urlEncode(strPassword));
		params.put("Object", "iPhoneObject");
		params.put("Method", strMethod);
		params.put("Data", "{"+new Custom().joinUrlParams(data_params,":",",","\"")+"}");
		
        new HttpAsyncTask(context, strMethod, "Loading the data", params).execute(strUrl);
	}

	/**
	 * method selects one of three branches; a successful Result with any other method name does
	 * nothing.
	 */
	public void getHttpResponse(final Context context, final String method, String response) {
		JsonResponse jsonResponse = new JsonResponse(context);
		if ("successful".equals(jsonResponse.getJsonToString(response, "Result"))) {
			final JSONArray jsonArray = jsonResponse.getJsonToArray(response, "Data");
			switch (method) {
				case "ArticleIndex" :
					// With three IDs this stores articleNumber 0, articleTotal 3 and an empty
					// articleData before any detail request goes out, so values left from an
					// earlier ticket cannot affect the completion check.
					articleTotal = jsonArray.length();
					
					new Share(context).setSession("articleNumber", String.valueOf(0));
					new Share(context).setSession("articleTotal", String.valueOf(articleTotal));
					new Share(context).setSession("articleData", "");
					
					for (int i = 0; i < jsonArray.length(); i++) {
						// getJsonArrayToInt returns the element at i as a String, and that string
						// is used directly as the article ID.
						String strArticleID = jsonResponse.getJsonArrayToInt(jsonArray, i);
						Log.d("strArticleID",strArticleID);
						getArticleDetail(context, strArticleID);
					}
				break;
				
				case "ArticleGet" :
					// Data is a flat list of alternating keys and values
					String strKey = "";
					HashMap<String, String> hashMapTicket = new HashMap<String, String>();
					for (int i = 0; i < jsonArray.length(); i++) {
						// Even positions give the key and odd positions the value for the key just
						// before it, so ["From","x","Body","y"] gives From to x and Body to y; an
						// unpaired trailing key is never stored.
						if (i % 2 == 0) {
							strKey = jsonResponse.getJsonArrayToInt(jsonArray, i);	        					
    					} else {
    						hashMapTicket.put(strKey, jsonResponse.getJsonArrayToInt(jsonArray, i));
						}
					}
					
					int intArticleNumber = 0;
					// An empty counter counts as 0, and the counter is incremented and saved at
					// once; for the third of three replies it goes from 2 to 3.
					if (!new Share(context).getSession("articleNumber").equals("")) intArticleNumber = Integer.valueOf(new Share(context).getSession("articleNumber"));
					intArticleNumber++;
					new Share(context).setSession("articleNumber", String.valueOf(intArticleNumber));
					
					Log.d("articleNumber",new Share(context).getSession("articleNumber"));
					
					// The total is read back from the session rather than from the field, matching
					// what the ArticleIndex branch stored.
					articleTotal = Integer.valueOf(new Share(context).getSession("articleTotal"));
					
					Log.d("articleTotal",String.valueOf(articleTotal));
					
					String strFrom = hashMapTicket.get("From");
					String strSenderType = hashMapTicket.get("SenderType");
					String strCreated = hashMapTicket.get("Created");
					String strBody = hashMapTicket.get("Body");
					
					HashMap<String, String> data_params = new HashMap<String, String>();

        			if (!TextUtils.isEmpty(strFrom)) {
        				// Keeps only the display name before "<", without quotes, so "\"Help
        				// Desk\" <...>" becomes Help Desk.
        				strFrom = strFrom.split("<")[0].replace("\"", "").trim();
        			}
        			
        			// A non-empty Body is URL-encoded with Base, as passwords are, before it goes
        			// into the quoted data text; an empty or null Body is left unchanged.
        			if (!TextUtils.isEmpty(strBody)) strBody = new Base().urlEncode(strBody);
        			
        			data_params.put("From", strFrom);
        			data_params.put("SenderType", strSenderType);
        			data_params.put("Created", strCreated);
        			data_params.put("Body", strBody);
					String strData = "{"+new Custom().joinUrlParams(data_params,":",",","\"")+"}";
					String strSession = strData;
					// The first article is stored as {…}, and later ones are appended after a
					// comma, giving {a},{b},… in the order the replies arrive.
					if (!new Share(context).getSession("articleData").equals("")) {
						strSession = new Share(context).getSession("articleData");
						strSession = strSession + "," + strData;
					}		
					
					new Share(context).setSession("articleData", strSession);
					
					// Once every article has arrived, hand the collected list on as one response
					if (intArticleNumber == articleTotal) {
						HashMap<String, String> params = new HashMap<String, String>();
						// This join uses an empty quote argument, so values go in literally; that
						// is why Result carries its own quotes and Data is bracketed by hand,
						// turning {a},{b} into [{a},{b}].
						params.put("Result", "\"successful\"");
						params.put("Data", "[" + new Share(context).getSession("articleData") + "]");
						String strFull = "{"+new Custom().joinUrlParams(params,":",",","")+"}";		
						Log.d("JSON Full",strFull);
						// Calls this method again with the synthetic text, which passes the same
						// "successful" check and reaches the ArticleData branch.
						getHttpResponse(context, "ArticleData", strFull);
					}				
				break;
				
				case "ArticleData" :
					// Four index-aligned arrays are pulled from the collected list and bound
					// through the list_article row layout to lstArticle in the context activity.
					String[] listFrom = jsonResponse.getJsonArrayToArray(jsonArray, "From");
					String[] listSenderType = jsonResponse.getJsonArrayToArray(jsonArray, "SenderType");
					String[] listCreated = jsonResponse.getJsonArrayToArray(jsonArray, "Created");
					String[] listBody = jsonResponse.getJsonArrayToArray(jsonArray, "Body");
					
					ListArticleAdapter adapter = new ListArticleAdapter(context, R.layout.list_article, listFrom, listSenderType, listCreated, listBody);
			        list = ((Activity) context).findViewById(R.id.lstArticle);
			        list.setAdapter(adapter);			
				break;
			}
		} else if ("failed".equals(jsonResponse.getJsonToString(response, "Result"))) {
			// A failed call is handled the same way as in the ticket list: the Message text is
			// logged and shown in a long toast.
			Log.e("Ticket failed", jsonResponse.getJsonToString(response, "Message"));
			Toast.makeText(context, jsonResponse.getJsonToString(response, "Message"),Toast.LENGTH_LONG).show();
		}
	}

}
