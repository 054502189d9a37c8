/*
 * Holds one lazily created, process-wide instance carrying a list of users in a package-visible
 * field, so classes in this package can reach it.
 */
package com.drabeza.playkids.talk.helper;

import com.drabeza.playkids.talk.model.PKTUser;

import java.util.ArrayList;

public class PKTConversationContext {

	private static PKTConversationContext instance = null;
	
	ArrayList<PKTUser> senderStack = new ArrayList<PKTUser>();
	
	private PKTConversationContext() {	
		
	}
	
	public static PKTConversationContext getInstance(){
		if(instance==null){
			instance = new PKTConversationContext();
		}
		return instance;
	}
	
}
