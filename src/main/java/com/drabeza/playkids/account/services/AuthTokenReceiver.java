/*
 * Bound service that answers every transaction with the locally stored user information, so
 * another process can read it over a Binder. The reply starts with the int read from the request,
 * echoed so the caller can match it to what it sent. It is followed by the information as JSON
 * text, or a null string when nothing is stored.
 */
package com.drabeza.playkids.account.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

import com.drabeza.playkids.account.business.bo.AuthenticationBO;
import com.drabeza.playkids.account.business.bo.AuthenticationBOImpl;
import com.drabeza.playkids.account.data.model.LocalInformation;

public class AuthTokenReceiver extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        intent.getExtras();
        return new Binder() {
            @Override
            public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                try {
                    AuthenticationBO authenticationBO = new AuthenticationBOImpl();
                    LocalInformation localInformation = authenticationBO.getLocalUserInformation(getApplicationContext());
                    if (null != localInformation) {
                        // The echo is written in both branches, so a caller's check still passes
                        // and it receives the null string as "no login" rather than as a failed
                        // call.
                        reply.writeInt(data.readInt());
                        reply.writeString(localInformation.parseToJson().toString());
                    } else {
                        reply.writeInt(data.readInt());
                        reply.writeString(null);
                    }
                    return true;
                } catch (Exception err) {
                    // Any exception is logged and turned into a false return instead of escaping
                    // onTransact.
                    Log.e(AuthTokenReceiver.class.getSimpleName(), "Error trying execute 'doTransact' on AuthTokenService. message=" + err.getMessage());
                }
                return false;
            }
        };
    }
}
