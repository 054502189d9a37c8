/*
 * Maps native status codes to exceptions: 1, 2 and 3 throw MegviiException carrying the code's
 * name, while 0 and any other value return normally.
 */
package com.megvii.api;

import com.megvii.api.error.MegviiException;

/**
 * 结果检查
 */
public final class ResultCheck {
    static void checkResult(int result) throws MegviiException {
        switch (result) {
            case 1:
                throw new MegviiException("MG_INVALID_ARGUMENT");
            case 2:
                throw new MegviiException("MG_INVALID_HANDLE");
            case 3:
                throw new MegviiException("MG_INDEX_OUT_OF_RANGE");
            case 0:
            default:
                break;
        }
    }
}
