package com.drabeza.android.potsdam.bean;

/**
 * How a main account proves who it is; the value names the start-registration path.
 */
public enum RegisterType {
  EMAIL("email"), PHONE("phone"), EXTERNAL("external");

  private final String mValue;

  RegisterType(String value) {
    mValue = value;
  }

  public String getValue() {
    return mValue;
  }
}
