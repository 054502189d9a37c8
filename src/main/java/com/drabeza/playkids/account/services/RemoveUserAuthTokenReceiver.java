/*
 * Bound service that hands the locally stored user information to a caller over a Binder and
 * deletes the local authentication token in the same transaction. The reply echoes the request's
 * int and then the JSON text, the same layout AuthTokenReceiver uses.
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

public class RemoveUserAuthTokenReceiver extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder() {
            @Override
            public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                boolean status = false;
                try {
                    AuthenticationBO authenticationBO = new AuthenticationBOImpl();
                    LocalInformation localInformation = authenticationBO.getLocalUserInformation(getApplicationContext());
                    // The information is read before removal so it can still be returned. Removal
                    // happens before the null check, so it runs even when nothing was stored.
                    authenticationBO.removeLocalAuthenticationToken(getApplicationContext());
                    // With nothing stored the reply stays empty and false is returned, as it is
                    // when any step throws.
                    if (null != localInformation) {
                        reply.writeInt(data.readInt());
                        reply.writeString(localInformation.parseToJson().toString());
                        status = true;
                    }
                } catch (Exception err) {
                    Log.e(RemoveUserAuthTokenReceiver.class.getSimpleName(), "Error trying execute 'doTransact' on RemoveAuthTokenService. message=" + err.getMessage());
                }
                return status;
            }
        };
    }
}
