package com.dortevia.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Map;

import org.json.JSONArray;

/**
 * Miscellaneous helpers such as appending key-value parameters
 */
public class CommonUtils {

	/**
	 * Convenience method to append key value pairs.
	 * 
	 * @param params
	 *            Map of key-value pairs to append.
	 * @param msg
	 *            Builder to append to
	 */
	public static void appendParams(Map<String, Object> params, StringBuilder msg) {
		if (params == null || msg == null) {
			return;
		}

		boolean markerPresent = contains(msg.toString(), StringCipher.decrypt(""));

		int count = 0;
		for (Map.Entry<String, Object> param : params.entrySet()) {

			if (count == 0 && !markerPresent) {
				msg.append(StringCipher.decrypt(""));
			} else {
				msg.append(StringCipher.decrypt(""));
			}

			msg.append(param.getKey() + StringCipher.decrypt("") + param.getValue().toString());
			count++;
		}
	}

	public static boolean contains(String query, String msg) {
		return query.indexOf(msg) >= 0;
	}
	
	/*
	 * Determines if a permission is granted.
	 */
    public static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean jsonContains(JSONArray array, String string) {
		return array.toString().contains(StringCipher.decrypt("") + string + StringCipher.decrypt(""));
	}
}
