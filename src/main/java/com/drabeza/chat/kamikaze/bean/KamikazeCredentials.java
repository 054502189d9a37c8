/*
 * Holds a CSR, key data and a certificate as Base64 text and decodes each on request. The
 * constructor's first argument becomes the CSR, while the certificate is set only through
 * setCrtBase64 and stays null until then. The CSR is decoded with NO_WRAP and the other two with
 * DEFAULT; Android's decoder throws IllegalArgumentException on malformed input.
 */
package com.drabeza.chat.kamikaze.bean;

import android.util.Base64;

public class KamikazeCredentials {

    private String mCsrBase64;
    private String mKeyDataBase64;
    private String mCrtBase64;

    public KamikazeCredentials(String certificateBase64, String keyDataBase64) {
        this.mCsrBase64 = certificateBase64;
        this.mKeyDataBase64 = keyDataBase64;
    }

    public String csrBase64() {
        return this.mCsrBase64;
    }

    public String keyDataBase64() {
        return this.mKeyDataBase64;
    }

    public String crtBase64() {
        return this.mCrtBase64;
    }

    public void setCsrBase64(String mCsrBase64) {
        this.mCsrBase64 = mCsrBase64;
    }

    public void setKeyDataBase64(String mKeyDataBase64) {
        this.mKeyDataBase64 = mKeyDataBase64;
    }

    public void setCrtBase64(String mCrtBase64) {
        this.mCrtBase64 = mCrtBase64;
    }

    public byte[] getCsrDecoded() {
        return Base64.decode(mCsrBase64, Base64.NO_WRAP);
    }

    public byte[] getKeyDataDecoded() {
        return Base64.decode(mKeyDataBase64, Base64.DEFAULT);
    }

    public byte[] getCrtDataDecoded() {
        return Base64.decode(mCrtBase64, Base64.DEFAULT);
    }

}
