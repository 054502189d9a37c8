/*
 * Receives connection state changes: success, failure to connect, loss and disconnection.
 */
package com.drabeza.android.potsdam.business.callback;

public interface PotsdamConnectionCallback {
	
	void connectionSuccessful();
	
	void cannotConnect(Throwable e);
	
	void connectionLost(Throwable e);
	
	void disconnected();
	
}
