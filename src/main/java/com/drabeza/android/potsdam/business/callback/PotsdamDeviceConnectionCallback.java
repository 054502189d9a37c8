/*
 * Receives device network changes and requests to try connecting; it is serializable.
 */
package com.drabeza.android.potsdam.business.callback;

import java.io.Serializable;

public interface PotsdamDeviceConnectionCallback extends Serializable {
	void deviceOnline();
	void deviceOffline();
	void tryToConnect();
}
