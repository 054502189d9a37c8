package com.drabeza.android.potsdam.api.bean.register;

/**
 * Proof of an account held by another service; no caller fills one yet.
 */
public class External {
}
