package com.dortevia.sdk.datatypes;

import com.dortevia.sdk.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wrapper object for a JSON configuration object.
 *
 */
public class VariationConfig {
	private String name; // The variation name
	private JSONObject meta;
	private SafeJsonObject primary; // The primary variable object
	private SafeJsonObject secondary; // The secondary variable object
	private JSONArray options; // Our parent options for a variable
	private String label; // Label read from the primary object
	private JSONArray extras;
	private SafeJsonObject fallback;
	private JSONArray items;

	public String getName() {
		return name;
	}

	public SafeJsonObject getPrimary() {
		return primary;
	}

	public SafeJsonObject getSecondary() {
		return secondary;
	}

	public JSONArray getOptions() {
		return options;
	}

	public JSONArray getItems() {
		return items;
	}
	
	public void setMeta(JSONObject obj){
		meta = obj;
	}

	public VariationConfig(final JSONObject config) throws JSONException {
		update(config);
	}

	/**
	 * Reads the fields that the given config object holds; the others keep their values.
	 */
	public void update(final JSONObject config) {
		if (config != null) {
			try {
			// Set our primary var
			Object temp = config.opt(StringDecryptor.decrypt(""));
			if ((temp != null) && (temp instanceof JSONObject)) {
				primary = new SafeJsonObject((JSONObject) temp);
				temp = primary.opt(StringDecryptor.decrypt(""));
				if ((temp != null) && (temp instanceof String)) {
					label = ((String) temp);
				}
			}
			
			// Set our variation name
			temp = config.opt(StringDecryptor.decrypt(""));
			if ((temp != null) && (temp instanceof String)) {
				this.name = ((String) temp);
			}
			
			// Set our fallback config
			temp = config.opt(StringDecryptor.decrypt(""));
			if ((temp != null) && (temp instanceof JSONObject)) {
				fallback = new SafeJsonObject((JSONObject) temp);
			}
			
			// Set our secondary var
			temp = config.opt(StringDecryptor.decrypt(""));
			if ((temp != null) && (temp instanceof JSONObject)) {
				secondary = new SafeJsonObject((JSONObject) temp);
			}
			
			// Set our options
			temp = config.opt(StringDecryptor.decrypt(""));
			if ((temp != null) && (temp instanceof JSONArray)) {
				this.options = ((JSONArray) temp);
			}
			
			// Set our extras
			temp = config.opt(StringDecryptor.decrypt(""));
			if ((temp != null) && (temp instanceof JSONArray)) {
				this.extras = ((JSONArray) temp);
			}
			
			// Set our items
			temp = config.opt(StringDecryptor.decrypt(""));
			if ((temp != null) && (temp instanceof JSONArray)) {
				this.items = ((JSONArray) temp);
			}
			
			// Set our meta object
			temp = config.opt(StringDecryptor.decrypt(""));
			if((temp != null) && (temp instanceof JSONObject)){
				this.meta = ((JSONObject) temp);
			}
			} catch (JSONException e) {
				Logger.logError("Could not read the config", e);
			}
		}
	}

	public String[] getOptionStrings(final boolean displayLabel) { // GET ALL OPTIONS
		if (this.options == null) {
			return new String[0];
		}
		String[] strArray = new String[this.options.length()];
		try {
			for (int i = 0; i < this.options.length(); i++) {
				final JSONObject config = this.options.getJSONObject(i);
				strArray[i] = config.optString(StringDecryptor.decrypt(""));
				if (displayLabel) {
					strArray[i] = (strArray[i] + StringDecryptor.decrypt("")
							+ config.optString(StringDecryptor.decrypt("")) + StringDecryptor.decrypt(""));
				}
			}
			return strArray;
		} catch (JSONException e) {
			return null;
		}
	}

	public String[] getSubOptionValues(final int optionIndex) { // GET ALL SUB OPTIONS FOR AN OPTION
		JSONObject subOpt = null;
		try {
			final JSONArray configSubs = options.getJSONObject(optionIndex).getJSONArray(StringDecryptor.decrypt(""));
			final String[] strArray = new String[configSubs.length() + 1];
			for (int i = 0; i < configSubs.length(); i++) {
				subOpt = configSubs.getJSONObject(i);
				strArray[i] = subOpt.optString(StringDecryptor.decrypt(""));
			}
			strArray[configSubs.length()] = StringDecryptor.decrypt("");
			return strArray;
		} catch (JSONException e) {
			return null;
		}
	}

	
	public JSONObject findOption(final String name) {	//Finds an option by its name, else returns the last option checked
		try {
			JSONObject config = null;
			for (int i = 0; i < this.options.length(); i++) {
				config = this.options.getJSONObject(i);
				if (config.optString(StringDecryptor.decrypt("")).equals(name))
					return config;
			}
			return config;
		} catch (JSONException e) {
			return null;
		}
	}

	public JSONObject findChild(final JSONObject parent, final String name) {
		JSONObject config = null;
		if(name.equals(StringDecryptor.decrypt(""))) 
			return parent.optJSONObject(StringDecryptor.decrypt(""));
		final JSONArray children = parent.optJSONArray(StringDecryptor.decrypt(""));
		if (children == null)
			return null;
		try {
			for (int i = 0; i < children.length(); i++) {
				config = children.getJSONObject(i);
				if (config.optString(StringDecryptor.decrypt("")).equals(name))
					return config;
			}
		} catch (JSONException e) {
			return null;
		}
		return null;
	}
}
