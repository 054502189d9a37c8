package com.drabeza.playkids.account.data.model;

import android.text.TextUtils;
import android.util.Log;

import com.drabeza.playkids.account.util.AppUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Creative {

	private int id;
	private String name;
	private Type type;
	private String logoImage;
	private String closeButtonImage;
	private Button journeyButton;
	private Button facebookButton;
	private Button registerButton;
	private Button loginButton;
	private Button argumentButton;
	private Background background;
	private List<Card> cardList = new ArrayList<>();
	private String titleColor;
	private String subTitleColor;
	private String legalColor;
	private Map<String, String> title;
	private Map<String, String> subTitle;
	
	public Creative(){
		
	}
	
	public Creative(JSONObject obj){
		// optInt gives 0 when "id" is missing or not numeric.
		id = obj.optInt("id");
		name = obj.optString("name");
		// optString never returns null, so the type always exists and its name is at worst "".
		// This is why the check below always passes.
		type = new Type(obj.optString("type"));
		logoImage = obj.optString("logo_img");
		closeButtonImage = obj.optString("close_btn");
		
		// Every button and the background is built even when its key is absent; a null JSON object
		// is passed on in that case. After this constructor these getters return the built objects
		// rather than null.
		journeyButton = new Button(obj.optJSONObject("btn_journey"));
		facebookButton = new Button(obj.optJSONObject("btn_facebook"));
		registerButton = new Button(obj.optJSONObject("btn_register"));
		loginButton = new Button(obj.optJSONObject("btn_login"));
		argumentButton = new Button(obj.optJSONObject("btn_argument"));
		background = new Background(obj.optJSONObject("bg"));
		
		titleColor = obj.optString("title_color");
		subTitleColor = obj.optString("sub_title_color");
		legalColor = obj.optString("legal_color");
		
		// The title and sub-title maps stay null if the key is missing or toMap fails; the failure
		// is only logged.
		JSONObject objChild = obj.optJSONObject("title");
		if (objChild != null) {
			try {
				title = AppUtil.toMap(objChild);
			} catch (JSONException exception) {
				Log.e(Button.class.getSimpleName(), exception.getMessage() != null ? exception.getMessage() : "JSONObject exception");
			}
		}
		
		objChild = obj.optJSONObject("sub_title");
		if (objChild != null) {
			try {
				subTitle = AppUtil.toMap(objChild);
			} catch (JSONException exception) {
				Log.e(Button.class.getSimpleName(), exception.getMessage() != null ? exception.getMessage() : "JSONObject exception");
			}
		}
		
		// Cards are read only when the type name is exactly "cards" (case-sensitive). For any
		// other type the "cards" array is ignored and cardList stays empty.
		if(type != null){
			if(Type.CARDS.equals(type.getName())){
				JSONArray jsonList = obj.optJSONArray("cards");
				if (jsonList != null) {
					for (int i = 0; i < jsonList.length(); i++) {
						// The obj parameter is reused for each card entry. Entries that are not
						// objects are skipped.
						obj = jsonList.optJSONObject(i);
						if (obj != null) {
							cardList.add(new Card(obj));
						}
					}
				}
			}
		}
	}
	
	public Map<String, String> getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(Map<String, String> subTitle) {
		this.subTitle = subTitle;
	}
	
	/**
	 * Unlike the lookups in ChildPreference and Preference, the code is not upper-cased here. The
	 * caller must pass it in the same case as the JSON keys. A missing or empty entry falls back
	 * to "EN".
	 */
	public String getSubTitle(String code) {
		String subtitle = null;
		if (subTitle != null) {
			subtitle = subTitle.get(code);
		}
		
		return TextUtils.isEmpty(subtitle) && subTitle != null ? subTitle.get("EN") : subtitle;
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
	 * @return the subTitleColor
	 */
	public String getSubTitleColor() {
		return subTitleColor;
	}

	/**
	 * @param subTitleColor the subTitleColor to set
	 */
	public void setSubTitleColor(String subTitleColor) {
		this.subTitleColor = subTitleColor;
	}

	/**
	 * @return the legalColor
	 */
	public String getLegalColor() {
		return legalColor;
	}

	/**
	 * @param legalColor the legalColor to set
	 */
	public void setLegalColor(String legalColor) {
		this.legalColor = legalColor;
	}

	/**
	 * @return the titleColor
	 */
	public String getTitleColor() {
		return titleColor;
	}

	/**
	 * @param titleColor the titleColor to set
	 */
	public void setTitleColor(String titleColor) {
		this.titleColor = titleColor;
	}

	/**
	 * @return the journeyButton
	 */
	public Button getJourneyButton() {
		return journeyButton;
	}

	/**
	 * @param journeyButton the journeyButton to set
	 */
	public void setJourneyButton(Button journeyButton) {
		this.journeyButton = journeyButton;
	}

	/**
	 * @return the background
	 */
	public Background getBackground() {
		return background;
	}

	/**
	 * @param background the background to set
	 */
	public void setBackground(Background background) {
		this.background = background;
	}

	/**
	 * @return the cardList
	 */
	public List<Card> getCardList() {
		return cardList;
	}

	/**
	 * @param cardList the cardList to set
	 */
	public void setCardList(List<Card> cardList) {
		this.cardList = cardList;
	}

	/**
	 * @return the closeButtonImage
	 */
	public String getCloseButtonImage() {
		return closeButtonImage;
	}

	/**
	 * @param closeButtonImage the closeButtonImage to set
	 */
	public void setCloseButtonImage(String closeButtonImage) {
		this.closeButtonImage = closeButtonImage;
	}

	/**
	 * @return the facebookButton
	 */
	public Button getFacebookButton() {
		return facebookButton;
	}

	/**
	 * @param facebookButton the facebookButton to set
	 */
	public void setFacebookButton(Button facebookButton) {
		this.facebookButton = facebookButton;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the loginButton
	 */
	public Button getLoginButton() {
		return loginButton;
	}

	/**
	 * @param loginButton the loginButton to set
	 */
	public void setLoginButton(Button loginButton) {
		this.loginButton = loginButton;
	}

	/**
	 * @return the logoImage
	 */
	public String getLogoImage() {
		return logoImage;
	}

	/**
	 * @param logoImage the logoImage to set
	 */
	public void setLogoImage(String logoImage) {
		this.logoImage = logoImage;
	}

	/**
	 * @return the registerButton
	 */
	public Button getRegisterButton() {
		return registerButton;
	}

	/**
	 * @param registerButton the registerButton to set
	 */
	public void setRegisterButton(Button registerButton) {
		this.registerButton = registerButton;
	}

	/**
	 * @return the argumentButton
	 */
	public Button getArgumentButton() {
		return argumentButton;
	}

	/**
	 * @param argumentButton the argumentButton to set
	 */
	public void setArgumentButton(Button argumentButton) {
		this.argumentButton = argumentButton;
	}

	/**
	 * @return the title
	 */
	public String getTitle(String code) {
		String ttl = null;
		if (title != null) {
			ttl = title.get(code);
		}
		
		return TextUtils.isEmpty(ttl) && title != null ? title.get("EN") : ttl;
	}

	/**
	 * @return the title
	 */
	public Map<String, String> getTitle() {
		return title;
	}
	
	/**
	 * @param title the title to set
	 */
	public void setTitle(Map<String, String> title) {
		this.title = title;
	}

	/**
	 * @return the type
	 */
	public Type getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * Inner class to define the creative type
	 *
	 */
	private class Type {
		
		public static final String CARDS = "cards";
		
		private String name;
		
		public Type(String name) {
			this.name = name;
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
	}
}
