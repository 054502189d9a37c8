package com.drabeza.android.potsdam.api.bean.register;

/**
 * Proof of a phone account; no caller fills one yet.
 */
public class Phone {
}
