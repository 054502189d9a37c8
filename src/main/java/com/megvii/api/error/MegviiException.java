/*
 * Checked exception whose message is the native status name from ResultCheck.
 */
package com.megvii.api.error;

public class MegviiException extends Exception {
    public MegviiException(String detailMessage) {
        super(detailMessage);
    }
}
