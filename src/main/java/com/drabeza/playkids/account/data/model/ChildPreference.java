/*
 * Holds one preference category parsed from a JSON object: an id, a name, per-language label and
 * description maps, and the Preference choices it contains. The JSON constructor fills every
 * field, and getLabel and getDescription then pick a text by language code, falling back to the
 * "EN" entry.
 */
package com.drabeza.playkids.account.data.model;

import android.text.TextUtils;
import android.util.Log;

import com.drabeza.playkids.account.util.AppUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildPreference {

	private String id;
	private String name;
	private Map<String, String> label;
	private Map<String, String> description;
	private List<Preference> preferenceList = new ArrayList<>();
	
	public ChildPreference(){
		
	}
	
	/**
	 * Missing keys give empty strings for id and name through optString. A label or description
	 * that is absent, or that AppUtil.toMap rejects with a JSONException, leaves that map null, so
	 * its getter later returns null.
	 */
	public ChildPreference(JSONObject obj){
		id = obj.optString("id");
		name = obj.optString("name");
		
		JSONObject objChild = obj.optJSONObject("label");
		if (objChild != null) {
			try {
				label = AppUtil.toMap(objChild);
			} catch (JSONException exception) {
				Log.e(Button.class.getSimpleName(), exception.getMessage() != null ? exception.getMessage() : "JSONObject exception");
			}
		}
		
		objChild = obj.optJSONObject("description");
		if (objChild != null) {
			try {
				description = AppUtil.toMap(objChild);
			} catch (JSONException exception) {
				Log.e(Button.class.getSimpleName(), exception.getMessage() != null ? exception.getMessage() : "JSONObject exception");
			}
		}
		
		JSONArray jsonList = obj.optJSONArray("preferences");
		if (jsonList != null) {
			for (int i = 0; i < jsonList.length(); i++) {
				// The parameter is reused for each array element. Entries that are not JSON
				// objects come back null here and are skipped, so the list keeps only parsed
				// objects, in array order.
				obj = jsonList.optJSONObject(i);
				if (obj != null) {
					preferenceList.add(new Preference(obj));
				}
			}
		}
	}
	
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Looks up the upper-cased code, so "pt" and "PT" both hit the "PT" key. If that entry is
	 * missing or empty it returns the "EN" entry, and with no label map it returns null. The code
	 * must not be null while a map is present.
	 */
	public String getLabel(String code) {
		String preferenceLabel = null;
		if (label != null) {
			preferenceLabel = label.get(code.toUpperCase(Locale.ROOT));
			if (TextUtils.isEmpty(preferenceLabel)) {
				preferenceLabel = label.get("EN");
			}
		}
		
		return preferenceLabel;
	}
	
	public void setLabel(Map<String, String> label) {
		this.label = label;
	}
	
	/**
	 * Same lookup and "EN" fallback as getLabel, applied to the description map.
	 */
	public String getDescription(String code) {
		String preferenceDescription = null;
		if (description != null) {
			preferenceDescription = description.get(code.toUpperCase(Locale.ROOT));
			if (TextUtils.isEmpty(preferenceDescription)) {
				preferenceDescription = description.get("EN");
			}
		}
		
		return preferenceDescription;
	}
	
	public void setDescription(Map<String, String> description) {
		this.description = description;
	}

	/**
	 * @return the preferenceList
	 */
	public List<Preference> getPreferenceList() {
		return preferenceList;
	}

	/**
	 * @param preferenceList the preferenceList to set
	 */
	public void setPreferenceList(List<Preference> preferenceList) {
		this.preferenceList = preferenceList;
	}
}
