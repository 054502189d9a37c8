package com.drabeza.playkids.account.data.model;

import org.json.JSONObject;

public class Theme {

	private String version;
	private FlowUI flowUI;
	private Creative creative;
	private Legal legal;
	
	public Theme(){
		
	}
	
	/**
	 * Each section is built only when its key holds a JSON object, and stays null otherwise. The
	 * key "flow_UI" is matched case-sensitively. A missing version becomes "".
	 */
	public Theme(JSONObject obj){
		version = obj.optString("version");
		JSONObject flowObj = obj.optJSONObject("flow_UI");
		JSONObject creativeObj = obj.optJSONObject("creative");
		JSONObject legalObj = obj.optJSONObject("legal");
		
		if(flowObj != null){
			flowUI = new FlowUI(flowObj);
		}
		if(creativeObj != null){
			creative = new Creative(creativeObj);
		}
		if (legalObj != null) {
			legal = new Legal(legalObj);
		}
	}
	
	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @return the legal
	 */
	public Legal getLegal() {
		return legal;
	}

	/**
	 * @param legal the legal to set
	 */
	public void setLegal(Legal legal) {
		this.legal = legal;
	}

	/**
	 * @return the flowUI
	 */
	public FlowUI getFlowUI() {
		return flowUI;
	}

	/**
	 * @param flowUI the flowUI to set
	 */
	public void setFlowUI(FlowUI flowUI) {
		this.flowUI = flowUI;
	}

	/**
	 * @return the creative
	 */
	public Creative getCreative() {
		return creative;
	}

	/**
	 * @param creative the creative to set
	 */
	public void setCreative(Creative creative) {
		this.creative = creative;
	}
	
}
