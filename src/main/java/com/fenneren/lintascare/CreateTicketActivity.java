/*
 * Lets a logged-in customer write a ticket with a queue, a priority, a subject, a body and gallery
 * images, then submits it and shows the new ticket's number. onCreate fills the sender spinner
 * from session data. It then either requests queues and priorities over HTTP or reuses raw replies
 * cached in the session; both paths end in getHttpResponse, which dispatches on the method name.
 * Saving sends "ScreenActions", and its successful reply yields a ticket ID that
 * getTicketStatusHttpRequest turns into a "TicketGet" request whose reply feeds the success
 * dialog. Attachments pass through permitSize and a background Base64 encode into attachArray,
 * which the list adapter and the attach button label both read.
 */
package com.fenneren.lintascare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.fenneren.lintascare.class_object.Attach;
import com.fenneren.lintascare.class_object.HttpAsyncTask;
import com.fenneren.lintascare.class_object.JsonResponse;
import com.fenneren.lintascare.class_object.Mapping;
import com.fenneren.lintascare.manager.ListAttachAdapter;
import com.fenneren.lintascare.manager.PrefManager;
import com.fenneren.lintascare.model.Base;
import com.fenneren.lintascare.model.Custom;
import com.fenneren.lintascare.model.Share;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class CreateTicketActivity extends Activity
{
	//Init Variables
	String
			strUrl;
	private String
			strUsername,
			strPassword;
	/**
	 * Hold the most recently prepared attachment: preparedAttachment writes them on the background
	 * thread, and getContentAsyncTask.onPostExecute copies them into a new Attach only when that
	 * call returned non-null.
	 */
	String
			Content,
			ContentFile,
			ContentSize,
			ContentType,
			strCustomerName;
	private String
			strCustomerID;
	/**
	 * Label-to-ID lookups built from the same maps as the spinners; save relies on mapQueue and
	 * mapPriority already being set by getHttpResponse to turn the selected labels back into IDs.
	 */
	Mapping
			mapFrom,
			mapPriority,
			mapQueue;
	Spinner
			eFrom,
			eTo,
			ePriority;
	/**
	 * Request code matched in onActivityResult so that only the gallery pick is handled.
	 */
	private final static int PICK_FROM_GALLERY = 101;

	/**
	 * Shared by the list adapter, permitSize and save; after any change attachDataChanged must run
	 * so the list and the button count stay in step.
	 */
	ArrayList<Attach> attachArray = new ArrayList<>();
	ListAttachAdapter attachAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_ticket_new);

		strUrl = "https://tickets.example/otrs/json-Cust.pl";
		strUsername = new Share(CreateTicketActivity.this).getSession("Username");
		strPassword = new Share(CreateTicketActivity.this).getSession("Password");
		strCustomerName = new Share(CreateTicketActivity.this).getSession("Logged");
		strCustomerID = new Share(CreateTicketActivity.this).getSession("CustomerID");

		//From
		HashMap<String, String> hashMapFrom = new HashMap<>();
		// The sender spinner has a single entry, keyed by the address getRealEmail returns for the
		// logged name and labelled with that name.
		hashMapFrom.put(new Base().getRealEmail(strCustomerName), strCustomerName);

		eFrom = findViewById(R.id.eFrom);
		eFrom.setAdapter(getSpinnerAdapter(CreateTicketActivity.this, hashMapFrom));
		mapFrom = new Mapping(hashMapFrom);

		//To & Priority
		if (new Share(CreateTicketActivity.this).getSession("sessQueue").equals(""))
		{
			requestHttp("QueueCustView", "queue");

			//Priority
			requestHttp("PrioritiesGet", "priority");
		}
		else
		{
			getHttpResponse(CreateTicketActivity.this, "QueueCustView",
					new Share(CreateTicketActivity.this).getSession("sessQueue"));
			getHttpResponse(CreateTicketActivity.this, "PrioritiesGet",
					new Share(CreateTicketActivity.this).getSession("sessPriority"));
		}

		//Attach
		attachAdapter = new ListAttachAdapter(CreateTicketActivity.this, R.layout.list_attach, attachArray);
		ListView listAttach = findViewById(R.id.listAttach);
		listAttach.setItemsCanFocus(false);
		listAttach.setAdapter(attachAdapter);
		// Runs once at start so the attach button reads "Attachment (0)" before anything is added.
		attachDataChanged();
	}

	/**
	 * Sends a request whose Data carries only the customer user ID; strInfo only shapes the
	 * progress text, while strMethod is the name getHttpResponse later switches on.
	 */
	private void requestHttp(String strMethod, String strInfo)
	{
		HashMap<String, String> data_params = new HashMap<>();
		data_params.put("CustomerUserID", strUsername);

		HashMap<String, String> params = new HashMap<>();
		params.put("User", strUsername);
		params.put("Password", new Base().urlEncode(strPassword));
		params.put("Object", "iPhoneObject");
		params.put("Method", strMethod);
		params.put("Data", "{" + new Custom().joinUrlParams(data_params, ":", ",", "\"") + "}");

		new HttpAsyncTask(CreateTicketActivity.this, strMethod, "Loading " + strInfo + " data", params).execute(strUrl);
	}

	/**
	 * Parses a raw reply and acts by method: only a "successful" Result is processed, a "failed"
	 * one logs and shows its Message, and any other Result is ignored.
	 */
	public void getHttpResponse(Context c, String method, String strResult)
	{
		//Fetching Json from Http request
		JsonResponse json = new JsonResponse(c);
		if ("successful".equals(json.getJsonToString(strResult, "Result")))
		{
			JSONArray jsonData = json.getJsonToArray(strResult, "Data");

			HashMap<String, String> hashMap;
			switch (method)
			{
				case "QueueCustView":
					hashMap = json.getJsonArrayToHashMap(jsonData, "QueueID", "QueueName");

					HashMap<String, String> hashMapQueue = new HashMap<>();
					for (Map.Entry<String, String> entry : hashMap.entrySet())
					{
						String key = entry.getKey();
						// Only the name returned by getLastSplit with the "::" separator is kept,
						// so the spinner, mapQueue and the lookup in save all use that shorter
						// label.
						String value = new Base().getLastSplit(entry.getValue(), "::");
						hashMapQueue.put(key, value);
					}
					mapQueue = new Mapping(hashMapQueue);

					eTo = ((Activity) c).findViewById(R.id.eTo);
					eTo.setAdapter(getSpinnerAdapter(c, hashMapQueue));
					break;

				case "PrioritiesGet":
					hashMap = json.getJsonArrayToHashMap(jsonData, "", "");

					mapPriority = new Mapping(hashMap);
					ePriority = ((Activity) c).findViewById(R.id.ePriority);
					ePriority.setAdapter(getSpinnerAdapter(c, hashMap));
					// Preselects the entry at index 2 of the value-sorted list.
					ePriority.setSelection(2);
					break;

				case "ScreenActions":
					// The first Data element is taken as the new ticket's ID and used to fetch the
					// ticket, which supplies the number and title for the dialog.
					String strTicketID = json.getJsonArrayToInt(jsonData, 0);
					getTicketStatusHttpRequest(c, strTicketID);
					break;

				case "TicketGet":
					// Data alternates key and value entries
					String strKey = "";
					hashMap = new HashMap<>();
					// Even indexes set the current key and odd ones store a value under it, e.g.
					// ["TicketNumber","1001","Title","Printer"] gives TicketNumber→1001 and
					// Title→Printer; a trailing key with no value is dropped.
					for (int i = 0; i < jsonData.length(); i++)
					{
						if (i % 2 == 0)
						{
							strKey = json.getJsonArrayToInt(jsonData, i);
						} else
						{
							hashMap.put(strKey, json.getJsonArrayToInt(jsonData, i));
						}
					}
					String ticketNumber = hashMap.get("TicketNumber");
					String ticketSubject = hashMap.get("Title");

					showAlertDialog(c, ticketNumber, ticketSubject);
					break;
			}
		} else if ("failed".equals(json.getJsonToString(strResult, "Result")))
		{
			Log.e("TicketCreate failed", json.getJsonToString(strResult, "Message"));
			Toast.makeText(c, json.getJsonToString(strResult, "Message"), Toast.LENGTH_LONG).show();
		}
	}

	private void showAlertDialog(final Context c, String ticketNumber, String ticketSubject)
	{
		new AlertDialog.Builder(c)
				.setTitle("Create Ticket Successful")
				.setMessage("[Ticket#" + ticketNumber + "] " + ticketSubject)
				.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Only pressing OK returns to the main screen, started with
						// FLAG_ACTIVITY_CLEAR_TOP.
						new Share(c).setStartActivity("Main", Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
				})
				.show();
	}

	/**
	 * Orders the map by values with sortHashMapByValues, then makes one spinner item per entry
	 * showing the value as the label and carrying the key as the tag.
	 */
	private ArrayAdapter<Base.StringWithTag> getSpinnerAdapter(Context c, HashMap<String, String> hashMap)
	{
		HashMap<String, String> sortedHashMap = new Base().sortHashMapByValues(hashMap);

		List<Base.StringWithTag> itemList = new ArrayList<>();
		for (Map.Entry<String, String> entry : sortedHashMap.entrySet())
		{
			String key = entry.getKey();
			String name = entry.getValue();
			itemList.add(new Base.StringWithTag(name, key));
		}

		ArrayAdapter<Base.StringWithTag> adapter = new ArrayAdapter<>(
				c,
				android.R.layout.simple_spinner_item,
				itemList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		return adapter;
	}

	public void back(View v)
	{
		finish();
	}

	/**
	 * Builds and sends the "ScreenActions" ticket-creation request from the form; getHttpResponse
	 * handles the reply and chains on to TicketGet.
	 */
	public void save(View v)
	{
		//Subject & Text
		EditText eSubject = findViewById(R.id.eSubject);
		EditText eText = findViewById(R.id.eText);
		String strSubject, strText;
		strSubject = eSubject.getText().toString();
		// Subject and body are URL-encoded before going into Data, and the body is passed, already
		// encoded, to convertUrlToHtmlNewLine.
		strSubject = new Base().urlEncode(strSubject);
		strText = eText.getText().toString();
		strText = new Base().urlEncode(strText);
		strText = new PrefManager(CreateTicketActivity.this).convertUrlToHtmlNewLine(strText);

		//To, PriorityID
		eTo = findViewById(R.id.eTo);
		// Selected labels are mapped back to their IDs, which needs the queue and priority replies
		// to have been parsed first.
		String strTo = mapQueue.getKey(eTo.getSelectedItem().toString());

		ePriority = findViewById(R.id.ePriority);
		String strPriority = mapPriority.getKey(ePriority.getSelectedItem().toString());

		//Request Params, Data string
		HashMap<String, String> data_params = new HashMap<>();
		data_params.put("Action", "Phone");
		data_params.put("CustomerUserLogin", strUsername);
		data_params.put("CustomerID", strCustomerID);
		data_params.put("QueueID", strTo);
		data_params.put("PriorityID", strPriority);
		data_params.put("TypeID", "10");
		data_params.put("StateID", "1");
		data_params.put("UserID", "1");
		data_params.put("Subject", strSubject);
		data_params.put("Body", strText);

		// Attachments are numbered from 1: two files add Attachment "2" plus Content1,
		// ContentType1, Filename1, Content2, ContentType2 and Filename2, each value Uri-encoded.
		if (!(attachArray.isEmpty()))
		{
			data_params.put("Attachment", Integer.toString(attachArray.size()));
			for (int i = 0; i < attachArray.size(); i++)
			{
				Attach att = attachArray.get(i);
				data_params.put("Content" + (i + 1), Uri.encode(att.getContent()));
				data_params.put("ContentType" + (i + 1), Uri.encode(att.getContentType()));
				data_params.put("Filename" + (i + 1), Uri.encode(att.getFilename()));
			}
			Log.d("Data Params", new Custom().joinUrlParams(data_params, ":", ",", "\""));
		}

		String strMethod = "ScreenActions";
		HashMap<String, String> params = new HashMap<>();
		params.put("User", strUsername);
		params.put("Password", new Base().urlEncode(strPassword));
		params.put("Object", "iPhoneObject");
		params.put("Method", strMethod);
		params.put("Data", "{" + new Custom().joinUrlParams(data_params, ":", ",", "\"") + "}");
		// A copy is logged so the Password entry can be left out of the debug output without
		// removing it from the request.
		HashMap<String, String> logParams = new HashMap<>(params);
		logParams.remove("Password");
		Log.d(strMethod, new Custom().joinUrlParams(logParams, "=", "&", ""));

		new HttpAsyncTask(CreateTicketActivity.this, strMethod, "Creating your ticket", params).execute(strUrl);
	}

	/**
	 * Requests the full ticket for a new ID; credentials are read from the session through c
	 * rather than from the fields.
	 */
	private void getTicketStatusHttpRequest(Context c, String strTicketID)
	{
		HashMap<String, String> data_params = new HashMap<>();
		data_params.put("TicketID", strTicketID);

		String strMethod = "TicketGet";
		HashMap<String, String> params = new HashMap<>();
		params.put("User", new Share(c).getSession("Username"));
		params.put("Password", new Base().urlEncode(new Share(c).getSession("Password")));
		params.put("Object", "iPhoneObject");
		params.put("Method", strMethod);
		params.put("Data", "{" + new Custom().joinUrlParams(data_params, ":", ",", "\"") + "}");
		HashMap<String, String> logParams = new HashMap<>(params);
		logParams.remove("Password");
		Log.d("Create Ticket", new Custom().joinUrlParams(logParams, "=", "&", ""));

		strUrl = "https://tickets.example/otrs/json-Cust.pl";
		new HttpAsyncTask(c, strMethod, "Getting your ticket", params).execute(strUrl);
	}

	//Attachment handler
	public void attach(View v)
	{
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(photoPickerIntent, PICK_FROM_GALLERY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled picks and other request codes are ignored.
		if (requestCode == PICK_FROM_GALLERY && resultCode == RESULT_OK)
		{
			Uri selectedImage = data.getData();
			Log.d("TicketAttachPathUri", selectedImage.toString());

			grabAttachMetaData(selectedImage);
		}
	}

	/**
	 * Resolves the picked image URI to a file path through the MediaStore DATA column; a null
	 * cursor does nothing, and a missing column or a null value shows a toast instead of
	 * attaching.
	 */
	private void grabAttachMetaData(Uri selectedImage)
	{
		String[] filePathColumn = {MediaStore.Images.Media.DATA};
		Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		if (cursor != null)
		{
			cursor.moveToFirst();

			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String strData = columnIndex < 0 ? null : cursor.getString(columnIndex);
			cursor.close();
			Log.d("TicketAttachPathStrData", String.valueOf(strData));

			if (strData == null)
			{
				Toast.makeText(CreateTicketActivity.this, "Can't attach this file", Toast.LENGTH_LONG).show();
			}
			else if (permitSize(strData))
			{
				new getContentAsyncTask("Attachment").execute(strData);
			}
		}
	}

	/**
	 * Accepts a file only if its size plus the sizes already on attachArray stays within LimitSize
	 * bytes; e.g. with 1,500,000 bytes attached, a 700,000-byte file gives 2,200,000, which
	 * exceeds 2,097,152, so a toast shows the limit and false is returned.
	 */
	private boolean permitSize(String strData)
	{
		long LimitSize = 2097152;

		long CurrentSize = new File(strData).length();
		long ExistSize = 0;
		for (int i = 0; i < attachArray.size(); i++)
		{
			Attach att = attachArray.get(i);
			// Sizes are kept as text on Attach (preparedAttachment stores File.length() as a
			// string), so each one is parsed back here.
			ExistSize += Long.valueOf(att.getSize());
		}
		long FileSize = CurrentSize + ExistSize;

		Log.d("TicketAttachSize", "Current:" + String.valueOf(CurrentSize) +
				", Total:" + String.valueOf(FileSize));
		if (FileSize > LimitSize)
		{
			Toast.makeText(CreateTicketActivity.this, "Can't attach file over " +
					Formatter.formatShortFileSize(CreateTicketActivity.this, LimitSize), Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}

	public void attachDataChanged()
	{
		attachAdapter.notifyDataSetChanged();

		Button bAttach = findViewById(R.id.bAttach);
		bAttach.setText("Attachment (" + attachArray.size() + ")");
	}

	/*GET ATTACH DATA*/
	private class getContentAsyncTask extends AsyncTask<String, Void, String>
	{
		ProgressDialog progressDialog;
		String infoDialog;

		/**
		 * Runs preparedAttachment off the UI thread behind a progress dialog; info only shapes the
		 * dialog text, in lower case.
		 */
		private getContentAsyncTask(String info)
		{
			this.infoDialog = info.toLowerCase();
		}

		@Override
		protected String doInBackground(String... params)
		{
			return preparedAttachment(params[0]);
		}

		@Override
		protected void onPostExecute(String result)
		{
			// A null result means encoding failed, so no Attach is added; either way the list and
			// the button are refreshed and the dialog is closed.
			if (result == null)
				Toast.makeText(CreateTicketActivity.this, "Can't attach this file", Toast.LENGTH_LONG).show();
			else
				attachArray.add(new Attach(ContentFile, ContentSize, ContentType, Content));

			attachDataChanged();
			progressDialog.dismiss();
		}

		@Override
		protected void onPreExecute()
		{
			progressDialog = ProgressDialog.show(CreateTicketActivity.this, "Please wait...", "Preparing " + infoDialog);
		}
	}

	/**
	 * Reads and Base64-encodes the file, then records its name, MIME type and size in the shared
	 * Content fields; an exception while encoding returns null before any of those fields change,
	 * and the returned summary matters only for being non-null.
	 */
	private String preparedAttachment(String strData)
	{
		//Get Encoded64
		try
		{
			Content = getEncoded64(strData);
		}
		catch (FileNotFoundException e)
		{
			Log.e("FileNotFoundException", e.toString());
			return null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}

		//Get Filename
		ContentFile = new File(strData).getName();

		//Get Content type
		ContentType = getMimeType(strData);

		//Get Size
		ContentSize = String.valueOf(new File(strData).length());

		return ContentFile + ", " + ContentSize + ", " + ContentType + ", " + Content;
	}

	/**
	 * Reads the whole file into memory in 1024-byte chunks and encodes it with NO_WRAP so the
	 * result has no line breaks; a 3000-byte file takes reads of 1024, 1024 and 952 bytes and
	 * yields 4000 Base64 characters.
	 */
	private String getEncoded64(String filePath) throws IOException
	{
		File file = new File(filePath);

		//init stream
		InputStream inputStream = new FileInputStream(file);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int bytesRead;

		//read the whole file
		while ((bytesRead = inputStream.read(buffer)) != -1)
		{
			outputStream.write(buffer, 0, bytesRead);
		}
		inputStream.close();

		//return base64 string
		return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * Looks up the MIME type by the lowercased extension; an unknown or missing extension leaves
	 * the initial "".
	 */
	private String getMimeType(String pathFile)
	{
		String type = "";
		String extension = getExtension(pathFile);
		if (MimeTypeMap.getSingleton().hasExtension(extension.toLowerCase()))
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

		return type;
	}

	/**
	 * Scans backwards for the last '.', so "/img/a.b.JPG" gives "JPG"; a name with no dot, or
	 * whose only dot is at index 0, gives "" because index 0 is never checked.
	 */
	@NonNull
	private String getExtension(String filename)
	{
		char[] chars = filename.toCharArray();
		for (int i = chars.length - 1; i > 0; i--)
		{
			if (chars[i] == '.')
			{
				return filename.substring(i + 1, filename.length());
			}
		}

		return "";
	}
}
