/*
 * Parses server JSON text and pulls out single values, arrays, maps and string arrays by key,
 * using org.json. On a JSONException each method logs a tag naming itself, shows a long toast, and
 * returns what it has so far. For the single-value methods that is null; for the collection ones
 * it is a partial map or array. The context is used only for those toasts, so calls belong on the
 * UI thread, as from onPostExecute.
 */
package com.fenneren.lintascare.class_object;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponse {
	private Context context;

	public JsonResponse(Context context) {
		this.context = context;
	}

	/**
	 * Returns null both when the text is not a JSON object and when the key is missing, but only
	 * the first case shows a toast.
	 */
	public String getJsonToString(String jsonString, String searchByKey) {
		String result = null;
		try {
			JSONObject json = new JSONObject(jsonString);
			result = getJsonObjToString(json, searchByKey);
		} catch (JSONException e) {
			Log.e("JSONException", "Str():" + e.toString());
			Toast.makeText(context, "No value for JSON response",
					Toast.LENGTH_LONG).show();
		}
		return result;
	}

	private String getJsonObjToString(JSONObject jsonObject, String searchByKey) {
		String result = null;
		try {
			// The has check turns a missing key into a silent null instead of an exception.
			if (jsonObject.has(searchByKey)) {
				result = jsonObject.getString(searchByKey);
			}
		} catch (JSONException e) {
			Log.e("JSONException", "ObjStr():" + e.toString());
			Toast.makeText(context, "No value for JSON response",
					Toast.LENGTH_LONG).show();
		}
		return result;
	}

	public JSONArray getJsonToArray(String jsonString, String searchByKey) {
		JSONArray result = null;
		try {
			JSONObject json = new JSONObject(jsonString);
			// Unlike getJsonToString, a missing key or a non-array value throws here and so shows
			// the toast.
			result = json.getJSONArray(searchByKey);
		} catch (JSONException e) {
			Log.e("JSONException", "Arr():" + e.toString());
			Toast.makeText(context, "No value for JSON response",
					Toast.LENGTH_LONG).show();
		}
		return result;
	}

	public String getJsonArrayToString(JSONArray jsonArray, String searchByKey) {
		String result = null;
		try {
			// Each element overwrites result, so the value comes from the last element. For
			// [{"a":"x"},{"b":"y"}] with key "a", the answer is null.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				result = getJsonObjToString(jsonObj, searchByKey);
			}
		} catch (JSONException e) {
			Log.e("JSONException", "ArrStr():" + e.toString());
			Toast.makeText(context, "No value for JSON response",
					Toast.LENGTH_LONG).show();
		}
		return result;
	}

	public String getJsonArrayToInt(JSONArray jsonArray, Integer index) {
		String result = null;
		try {
			// An index outside the array throws, and the method then returns null.
			result = jsonArray.getString(index);
		} catch (JSONException e) {
			Log.e("JSONException", "ArrInt():" + e.toString());
			Toast.makeText(context, "No value for JSON response",
					Toast.LENGTH_LONG).show();
		}
		return result;
	}

	public HashMap<String, String> getJsonArrayToHashMap(JSONArray jsonArray,
			String searchByKey, String searchByValue) {
		HashMap<String, String> result = new HashMap<String, String>();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				// With an empty key, every field of every object is copied, and a key seen in a
				// later object replaces the earlier value.
				if (searchByKey.equals("")) {// loop through keys
					Iterator<String> keys = jsonObj.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						String val = jsonObj.get(key).toString();
						result.put(key, val);
					}
				} else {
					// Otherwise each object supplies one entry. For
					// [{"id":"1","name":"Low"},{"id":"2","name":"High"}] with key "id" and value
					// "name", the map is {1=Low, 2=High}.
					String key = jsonObj.getString(searchByKey);
					String val = jsonObj.getString(searchByValue);
					result.put(key, val);
				}
			}
		} catch (JSONException e) {
			Log.e("JSONException", "Hash():" + e.toString());
			Toast.makeText(context, "No value for JSON response",
					Toast.LENGTH_LONG).show();
		}
		return result;
	}

	public String[] getJsonArrayToArray(JSONArray jsonArray, String searchByKey) {
		// Sized to the input so positions match array indexes; an element without the key leaves
		// null at its position.
		String[] stringArray = new String[jsonArray.length()];
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				if (jsonArray.getJSONObject(i).has(searchByKey)) {
					stringArray[i] = jsonObj.getString(searchByKey);
				}
			}
		} catch (JSONException e) {
			Log.e("JSONException", "ArrArr():" + e.toString());
			Toast.makeText(context, "No value for JSON response",
					Toast.LENGTH_LONG).show();
		}
		return stringArray;
	}
}
