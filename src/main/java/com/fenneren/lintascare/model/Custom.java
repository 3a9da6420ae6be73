/*
 * Joins map entries into one string, wrapping each key and value in a chosen quote mark. For
 * example, {a=1} with ":", "," and a double quote gives "a":"1", a JSON-style pair list; HashMap
 * order decides the order of the pairs.
 */
package com.fenneren.lintascare.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Custom {

    //Join Array Hashmap to String, wrapping keys and values in separatorRd
    public String joinUrlParams(HashMap<String, String> arrHashMap, String separatorSt, String separatorNd, String separatorRd){
        List<String> listPairs = new ArrayList<>();

        for (Map.Entry<String, String> entry : arrHashMap.entrySet()) {
            listPairs.add(separatorRd + entry.getKey() + separatorRd + separatorSt + separatorRd + entry.getValue() + separatorRd);
        }
        return TextUtils.join(separatorNd, listPairs);
    }

}
