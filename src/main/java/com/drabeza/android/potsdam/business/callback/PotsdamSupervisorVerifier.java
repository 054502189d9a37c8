/*
 * Decides whether an install is monitored and returns a string for the target conversation.
 */
package com.drabeza.android.potsdam.business.callback;

public interface PotsdamSupervisorVerifier {
	public boolean isMonitored(String installId);
	public String onGetFromTargetConversation();
}
