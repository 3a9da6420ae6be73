/*
 * Finds a key by its value: getKey walks the map in its iteration order and returns the first key
 * whose value equals name, or null.
 */
package com.fenneren.lintascare.class_object;

import java.util.HashMap;
import java.util.Map;

public class Mapping {
	private HashMap<String, String> hashMap;

	public Mapping(HashMap<String, String> aHashMap) {
		this.hashMap = aHashMap;
	}

	//Key of the entry that holds this name
	public String getKey(String name) {
		for (Map.Entry<String, String> entry : hashMap.entrySet()) {
			if (entry.getValue().equals(name))
				return entry.getKey();
		}
		return null;
	}
}
