package com.drabeza.android.potsdam.api;

import com.drabeza.android.potsdam.utils.http.PotsdamResponse;

/**
 * Generic Callback that shall be implemented in order to receive API results in
 * any {@link PotsdamApi} public methods.
 * 
 * @see PotsdamApi
 */
public interface PotsdamApiCallback<T> {

  /**
   * Method called when the requested REST API service is successfully
   * executed.
   * 
   * @see PotsdamResponse#isSuccess()
   */
  void success(T object);

  /**
   * Method called when the requested REST API service is executed but
   * something went wrong.
   * 
   * @param response
   *          API response wrapped in a object.
   * @see PotsdamResponse
   */
  void failure(PotsdamResponse response);
}
