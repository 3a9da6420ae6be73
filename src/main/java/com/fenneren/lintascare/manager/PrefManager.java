/*
 * Builds request URLs for a JSON API, turning the account, password, method name and data payload
 * into query parameters joined onto a fixed host. setUrlRequest gathers the pairs and calls
 * setUrlParam twice: once to join the pairs, and once to attach them to the host.
 */
package com.fenneren.lintascare.manager;

import android.content.Context;
import android.text.TextUtils;

import com.fenneren.lintascare.model.Base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrefManager {
    private Context context;

    public PrefManager(Context context){
        this.context = context;
    }

    public String convertUrlToHtmlNewLine(String url){
        String nextLine = "%0A";
        String newLine = "<br/>";
        // Only the literal encoded line feed %0A is turned into <br/>; for example, "a%0Ab"
        // becomes "a<br/>b".
        return url.replace(nextLine, newLine);
    }

    public String setUrlRequest(String userAccount, String userPassword, String userMethod, String userData){
        String apiHost = "https://api.example/otrs/json-Cust.pl";
        HashMap<String, String> arrParam = new HashMap<>();
        // User, Password and Data are encoded through Base, while Object and Method go in as
        // given.
        arrParam.put("User", new Base().urlEncode(userAccount));
        arrParam.put("Password", new Base().urlEncode(userPassword));
        arrParam.put("Object", "iPhoneObject");
        arrParam.put("Method", userMethod);
        arrParam.put("Data", new Base().urlEncode(userData));
        String strParam = setUrlParam(arrParam, "=", "&");

        HashMap<String, String> arrUrl = new HashMap<>();
        // Joining a one-entry map with "?" and an empty separator yields host?pairs.
        arrUrl.put(apiHost, strParam);
        return setUrlParam(arrUrl, "?", "");
    }

    //Join Array Hashmap to String with separator
    public String setUrlParam(HashMap<String, String> arrHashMap, String separatorSt, String separatorNd){
        List<String> listPairs = new ArrayList<>();

        // HashMap iteration order is unspecified, so the parameter order in the result can vary;
        // an empty map gives an empty string.
        for (Map.Entry<String, String> entry : arrHashMap.entrySet()) {
            listPairs.add(entry.getKey() + separatorSt + entry.getValue());
        }
        return TextUtils.join(separatorNd, listPairs);
    }

}
