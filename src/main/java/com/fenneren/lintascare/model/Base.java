/*
 * Stateless helpers for mail strings, maps and URL text, so any new instance behaves the same. The
 * encode and decode pair log an unsupported charset and return the input unchanged instead of
 * throwing. StringWithTag lets an adapter show plain text while an object rides along with it.
 */
package com.fenneren.lintascare.model;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Base {

    //Get the address inside "Name <address>"
    public String getRealEmail(String strEmail){
        int start = strEmail.lastIndexOf("<");
        int end = strEmail.lastIndexOf(">");
        if (start < 0 || end < start) return strEmail;
        return strEmail.substring(start + 1, end);
    }

    //Copy Hashmap into one that iterates in value order
    public HashMap<String, String> sortHashMapByValues(HashMap<String, String> arrHashMap){
        List<Map.Entry<String, String>> listEntries = new ArrayList<>(arrHashMap.entrySet());
        // Entries are sorted by value, ascending, and List.sort is stable, so equal values keep
        // their earlier order. The LinkedHashMap keeps that order even though the return type only
        // says HashMap.
        listEntries.sort(Map.Entry.comparingByValue());

        HashMap<String, String> sortedHashMap = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : listEntries) {
            sortedHashMap.put(entry.getKey(), entry.getValue());
        }
        return sortedHashMap;
    }

    //Get the part after the last separator, "Parent::Child" gives "Child"
    public String getLastSplit(String strValue, String separator){
        int index = strValue.lastIndexOf(separator);
        // For example, with "A::B::C" and "::", lastIndexOf gives 4, and the substring from 4 + 2
        // = 6 is "C". With no separator, the whole string comes back.
        return index < 0 ? strValue : strValue.substring(index + separator.length());
    }

    //Form encoding, a new line gives %0A
    public String urlEncode(String strValue){
        try {
            // This is form encoding: a space becomes "+", not "%20".
            return URLEncoder.encode(strValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("UnsupportedEncoding", e.toString());
            return strValue;
        }
    }

    public String urlDecode(String strValue){
        try {
            return URLDecoder.decode(strValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("UnsupportedEncoding", e.toString());
            return strValue;
        }
    }

    //Spinner item: shows the name, keeps the tag
    public static class StringWithTag {
        private String string;
        private Object tag;

        public StringWithTag(String string, Object tag){
            this.string = string;
            this.tag = tag;
        }

        @Override
        public String toString(){
            return string;
        }
    }
}
