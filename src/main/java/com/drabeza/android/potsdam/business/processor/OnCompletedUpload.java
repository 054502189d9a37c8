/*
 * Callback that receives an upload's success flag and its resulting path.
 */
package com.drabeza.android.potsdam.business.processor;

public interface OnCompletedUpload {
	
	 void onCompletedS3Upload(boolean status, String pathS3);

}
