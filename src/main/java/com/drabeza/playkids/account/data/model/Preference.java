/*
 * A single selectable preference with an id, a per-language text map, an icon name, an order value
 * and a selection flag. It is built from JSON or from an id alone, moves between Android
 * components as a Parcelable, and compares by id only, so list lookups match on id whatever the
 * selection or text.
 */
package com.drabeza.playkids.account.data.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.drabeza.playkids.account.util.AppUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Preference implements Parcelable, Serializable {
	private String id;
	private boolean isSelected = false;
	private Map<String, String> text;
	private String icon;
	private int order;
	private String profileUUID;

	private Preference() {
	}

	/**
	 * Reads fields in the exact order writeToParcel writes them: id, order, entry count, key/value
	 * pairs, icon, then the selection byte. Changing one side without the other corrupts every
	 * later field. profileUUID is not part of the parcel.
	 */
	protected Preference(Parcel in) {
		id = in.readString();
		order = in.readInt();
		int size = in.readInt();
		text = new HashMap<>(size);
		for(int i=0; i<size; i++) {
		    String key= in.readString();
		    String value= in.readString();

		    text.put(key, value);
		}
		icon = in.readString();
		isSelected = in.readByte() != 0;
	}
	
	/**
	 * Builds a preference known only by its id, already marked selected; text, icon and order stay
	 * unset.
	 */
	public Preference(String id) {
		this.id = id;
		isSelected = true;
	}
	
	public Preference(JSONObject obj){
		id = obj.optString("id");
		order = obj.optInt("order");
		icon = obj.optString("icon");

		JSONObject objChild = obj.optJSONObject("text");
		if (objChild != null) {
			try {
				text = AppUtil.toMap(objChild);
			} catch (JSONException exception) {
				Log.e(Button.class.getSimpleName(), exception.getMessage() != null ? exception.getMessage() : "JSONObject exception");
			}
		}
	}

	/**
	 * @return the profileUUID
	 */
	public String getProfileUUID() {
		return profileUUID;
	}

	/**
	 * @param profileUUID the profileUUID to set
	 */
	public void setProfileUUID(String profileUUID) {
		this.profileUUID = profileUUID;
	}

	/**
	 * @return the order
	 */
	public int getOrder() {
		return order;
	}

	/**
	 * @param order the order to set
	 */
	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * @return the isSelected
	 */
	public boolean isSelected() {
		return isSelected;
	}

	/**
	 * @param isSelected the isSelected to set
	 */
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	/**
	 * @return the icon
	 */
	public String getIcon() {
		return icon;
	}

	/**
	 * @param icon the icon to set
	 */
	public void setIcon(String icon) {
		this.icon = icon;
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
	 * The code is upper-cased with Locale.ROOT, an empty or missing entry falls back to "EN", and
	 * a null map yields null.
	 */
	public String getText(String code) {
		String preferenceText = null;
		if (text != null) {
			preferenceText = text.get(code.toUpperCase(Locale.ROOT));
			if (TextUtils.isEmpty(preferenceText)) {
				preferenceText = text.get("EN");
			}
		}
		
		return preferenceText;
	}
	
	public Map<String, String> getText() {
		return text;
	}
	
	public void setText(Map<String, String> text) {
		this.text = text;
	}

	/**
	 * Resolves the icon name to a resource id through AppUtil. Only a positive id is loaded; any
	 * other result returns null.
	 */
	public Drawable getIcon(Context context) {
		int idIcon = AppUtil.getAvatarResourceId(icon, context);
		Drawable image = null;
		if (idIcon > 0) {
			image = ContextCompat.getDrawable(context, idIcon);
		}
		return image;
	}
	
	/**
	 * The copy is unselected and shares this instance's text map, so changes made to that map show
	 * in both. profileUUID is left null.
	 */
	public Preference createCopy(){
		Preference preference = new Preference();
		
		preference.setId(this.id);
		preference.setSelected(false);
		preference.setText(this.text);
		preference.setIcon(this.icon);
		preference.setOrder(this.order);
		
		return preference;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeInt(order);
		// A null text map is written as a count of zero, so after unparceling the field is an
		// empty map rather than null.
		Map<String, String> textMap = this.text != null ? this.text : new HashMap<String, String>();
		dest.writeInt(textMap.size());
		for (Map.Entry<String, String> entry : textMap.entrySet()) {
			dest.writeString(entry.getKey());
			dest.writeString(entry.getValue());
		}
		dest.writeString(icon);
		dest.writeByte((byte) (isSelected ? 1 : 0));
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Preference preference = (Preference) o;

		// Equality and hashCode use only id, which must be non-null when either is called.
		return id.equals(preference.id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	public static final Creator<Preference> CREATOR = new Creator<Preference>() {
		@Override
		public Preference createFromParcel(Parcel in) {
			return new Preference(in);
		}

		@Override
		public Preference[] newArray(int size) {
			return new Preference[size];
		}
	};
}
