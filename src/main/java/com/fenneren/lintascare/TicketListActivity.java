/*
 * Loads the signed-in customer's ticket overview from a JSON service and shows it in a list,
 * reusing the home layout. onCreate turns the header into a back arrow that finishes, sets the
 * title and a plus icon, then calls getTicketList. That method builds a request from the stored
 * Username and Password and starts an HttpAsyncTask with method "TicketCustOverview".
 * getHttpResponse parses the Data array into seven index-aligned string arrays held as fields and
 * binds them to ListTicketAdapter. A row tap sends that row's values as extras to
 * TicketListArticleActivity. A "failed" Result is logged and shown as a toast, and any other
 * Result is ignored.
 */
package com.fenneren.lintascare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.fenneren.lintascare.manager.ListTicketAdapter;
import com.fenneren.lintascare.model.Base;
import com.fenneren.lintascare.model.Custom;
import com.fenneren.lintascare.model.Share;

import java.util.HashMap;

import org.json.JSONArray;

public class TicketListActivity extends Activity {	
	/**
	 * These keys are read back by TicketListArticleActivity; EXTRA_MESSAGE carries the ticket
	 * number taken from listTicket, not a message text.
	 */
	public static final String EXTRA_MESSAGE = "com.fenneren.lintascare.MESSAGE";
	public static final String EXTRA_TICKET = "com.fenneren.lintascare.TICKETID";
	public static final String EXTRA_STATUS = "com.fenneren.lintascare.STATUS";
	public static final String EXTRA_PRIORITY = "com.fenneren.lintascare.PRIORITY";
	public static final String EXTRA_SUBJECT = "com.fenneren.lintascare.SUBJECT";
	public static final String EXTRA_DATE = "com.fenneren.lintascare.DATE";
	ListView list;
	
	/**
	 * Each array is pulled by field name from the same Data array, so element i of every array
	 * belongs to one ticket; the click handler depends on that alignment.
	 */
	String[] listTicketID;
	String[] listSubject;
	String[] listState;
	String[] listPriority;
	String[] listTicket;
	String[] listEngineer;
	String[] listDate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Reuses act_main, so the ids below and the lstMenu list filled in getHttpResponse are
		// those of the home screen layout.
		setContentView(R.layout.act_main);
		
		ImageView imageBack = findViewById(R.id.imageView);
		imageBack.setImageResource(R.drawable.back);
		imageBack.setBackgroundResource(R.drawable.bg_press_button);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		finish();
            }
        });
        
        TextView txtPage = findViewById(R.id.textView);
        txtPage.setText(R.string.ticket_list);
        
        ImageView imgAction = findViewById(R.id.imgAction);
        imgAction.setImageResource(R.drawable.plus);
        
        TextView txtLogin = findViewById(R.id.loginName);
		txtLogin.setText(new Share(this).getSession("Logged"));

		getTicketList();
	}
	
	/**
	 * Opens ticket creation by name through Share, the same way the home menu routes its entry
	 * names.
	 */
	public void action(View v) {
		new Share(this).setStartActivity("CreateTicket");
	}
	
	private void getTicketList() {
		String strUrl = "https://helpdesk.example/otrs/json-Cust.pl";
		String strUsername = new Share(this).getSession("Username");
		String strPassword = new Share(this).getSession("Password");
		
		// Data is sent as a brace-wrapped, JSON-style object built from these pairs, using ":"
		// between key and value, "," between pairs and a double quote around each part.
		HashMap<String, String> data_params = new HashMap<String, String>();
		data_params.put("CustomerUserID", strUsername);
		
		String strMethod = "TicketCustOverview";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("User", strUsername);
		// Only the password goes through Base.urlEncode before it is placed in the request; the
		// username is sent as stored.
		params.put("Password", new Base().urlEncode(strPassword));
		params.put("Object", "iPhoneObject");
		params.put("Method", strMethod);
		params.put("Data", "{"+new Custom().joinUrlParams(data_params,":",",","\"")+"}");
		
        // The task receives this activity as its context, the method name and a loading message,
        // and execute is given the endpoint URL.
        new HttpAsyncTask(TicketListActivity.this, strMethod, "Loading your tickets", params).execute(strUrl);	
	}
	
	/**
	 * All UI work goes through the passed context rather than this: it is cast to Activity for the
	 * adapter, findViewById and startActivity, so it must be an Activity whose layout contains
	 * lstMenu.
	 */
	public void getHttpResponse(final Context context, String response) {
		JsonResponse jsonResponse = new JsonResponse(context);
		// The constant is compared first, so a missing or null Result matches neither branch and
		// nothing happens.
		if ("successful".equals(jsonResponse.getJsonToString(response, "Result"))) {
			final JSONArray jsonArray = jsonResponse.getJsonToArray(response, "Data");
			
			listTicketID = jsonResponse.getJsonArrayToArray(jsonArray, "TicketID");
			listSubject = jsonResponse.getJsonArrayToArray(jsonArray, "Subject");
			listState = jsonResponse.getJsonArrayToArray(jsonArray, "State");
			listPriority = jsonResponse.getJsonArrayToArray(jsonArray, "Priority");
			listTicket = jsonResponse.getJsonArrayToArray(jsonArray, "TicketNumber");
			listEngineer = jsonResponse.getJsonArrayToArray(jsonArray, "Owner");
			listDate = jsonResponse.getJsonArrayToArray(jsonArray, "Created");
			
			// Each successful response builds a new adapter and replaces the listener, so the list
			// always shows the latest arrays.
			ListTicketAdapter adapter = new ListTicketAdapter((Activity) context, listTicketID, listSubject, listState, listPriority, listTicket, listEngineer, listDate);		
	        list = ((Activity) context).findViewById(R.id.lstMenu);
	        list.setAdapter(adapter);
	        
	        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            
				@Override
				public void onItemClick(AdapterView<?> a, View v, int i, long id) 
	            {
	                // The ticket number becomes the title extra, and the ID, state, priority,
	                // subject and created date go with it, all read at the same position i.
	                String selectedItem = listTicket[i];
	                Intent intent = new Intent(context, TicketListArticleActivity.class);
	        		intent.putExtra(EXTRA_MESSAGE, selectedItem);
	        		intent.putExtra(EXTRA_TICKET, listTicketID[i]);
	        		intent.putExtra(EXTRA_STATUS, listState[i]);
	        		intent.putExtra(EXTRA_PRIORITY, listPriority[i]);
	        		intent.putExtra(EXTRA_SUBJECT, listSubject[i]);
	        		intent.putExtra(EXTRA_DATE, listDate[i]);
	        		context.startActivity(intent);

	            }
	        });
		} else if ("failed".equals(jsonResponse.getJsonToString(response, "Result"))) {
			// The server's Message text is both logged and shown to the user in a long toast.
			Log.e("Ticket failed", jsonResponse.getJsonToString(response, "Message"));
			Toast.makeText(context, jsonResponse.getJsonToString(response, "Message"),Toast.LENGTH_LONG).show();
		}
	}	

}
