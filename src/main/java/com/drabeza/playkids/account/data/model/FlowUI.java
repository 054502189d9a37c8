package com.drabeza.playkids.account.data.model;

import org.json.JSONObject;

public class FlowUI {
	private ButtonColor normalButtonColor;
	private ButtonColor linkedButtonColor;
	private Background background;
	private BasicColor basicColor;

	public FlowUI(){
		
	}
	
	/**
	 * Each section is created only when its key holds a JSON object. Otherwise the matching getter
	 * returns null, so callers must check every one.
	 */
	public FlowUI(JSONObject obj){
		JSONObject objColor = obj.optJSONObject("basic_colors");
		JSONObject objBG = obj.optJSONObject("bg");
		JSONObject buttonNormal = obj.optJSONObject("btn_normal");
		JSONObject buttonLinked = obj.optJSONObject("btn_link");
		
		// The order of these checks does not matter; each section depends only on its own key.
		if(objColor != null){
			basicColor = new BasicColor(objColor);
		}
		if(objBG != null){
			background = new Background(objBG);
		}
		if(buttonNormal != null){
			normalButtonColor = new ButtonColor(buttonNormal);
		}
		if(buttonLinked != null){
			linkedButtonColor = new ButtonColor(buttonLinked);
		}
	}
	
	/**
	 * @return the normalButtonColor
	 */
	public ButtonColor getNormalButtonColor() {
		return normalButtonColor;
	}

	/**
	 * @param normalButtonColor the normalButtonColor to set
	 */
	public void setNormalButtonColor(ButtonColor normalButtonColor) {
		this.normalButtonColor = normalButtonColor;
	}

	/**
	 * @return the linkedButtonColor
	 */
	public ButtonColor getLinkedButtonColor() {
		return linkedButtonColor;
	}

	/**
	 * @param linkedButtonColor the linkedButtonColor to set
	 */
	public void setLinkedButtonColor(ButtonColor linkedButtonColor) {
		this.linkedButtonColor = linkedButtonColor;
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
	 * @return the basicColor
	 */
	public BasicColor getBasicColor() {
		return basicColor;
	}

	/**
	 * @param basicColor the basicColor to set
	 */
	public void setBasicColor(BasicColor basicColor) {
		this.basicColor = basicColor;
	}

	/**
	 * Keeps the colours as the raw strings sent by the server, with no parsing or validation.
	 */
	public class BasicColor {
		private String primaryColor;
		private String secondaryColor;
		private String auxiliaryColor;
		private String textColor;
		
		public BasicColor(){
			
		}
		
		/**
		 * A missing key gives an empty string rather than null, so callers should test with
		 * isEmpty rather than only for null.
		 */
		public BasicColor(JSONObject obj){
			primaryColor = obj.optString("primary_color");
			secondaryColor = obj.optString("secondary_color");
			auxiliaryColor = obj.optString("auxiliary_color");
			textColor = obj.optString("text_color");
		}

		/**
		 * @return the auxiliaryColor
		 */
		public String getAuxiliaryColor() {
			return auxiliaryColor;
		}

		/**
		 * @param auxiliaryColor the auxiliaryColor to set
		 */
		public void setAuxiliaryColor(String auxiliaryColor) {
			this.auxiliaryColor = auxiliaryColor;
		}

		/**
		 * @return the primaryColor
		 */
		public String getPrimaryColor() {
			return primaryColor;
		}

		/**
		 * @param primaryColor the primaryColor to set
		 */
		public void setPrimaryColor(String primaryColor) {
			this.primaryColor = primaryColor;
		}

		/**
		 * @return the secondaryColor
		 */
		public String getSecondaryColor() {
			return secondaryColor;
		}

		/**
		 * @param secondaryColor the secondaryColor to set
		 */
		public void setSecondaryColor(String secondaryColor) {
			this.secondaryColor = secondaryColor;
		}

		/**
		 * @return the textColor
		 */
		public String getTextColor() {
			return textColor;
		}

		/**
		 * @param textColor the textColor to set
		 */
		public void setTextColor(String textColor) {
			this.textColor = textColor;
		}
	}
}
