package com.drabeza.playkids.talk.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.drabeza.kiwi.sdk.push.GCMBroadcastReceiver;

/**
 * Routes received GCM push notifications to the Kiwi or Parse receiver
 */
public class GcmRouter extends BroadcastReceiver {

    /**
     * Action of an incoming GCM message; broadcasts with other actions pass through untouched.
     */
    private static final String SEND_ACTION = "com.google.android.c2dm.intent.RECEIVE";
    private static final String TAG = GcmRouter.class.getSimpleName();
    /**
     * Forwards each GCM message to exactly one SDK receiver, then aborts the original broadcast so
     * neither receiver also gets the original.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "GCMRouter was called");
        //check what kind of push we received
        if(intent.getAction().equals(SEND_ACTION)) {
            Log.d(TAG, "Push Received");
            Bundle data = intent.getExtras();
            //we check if its a kiwi push by looking for a key
            if( data.get("mov") != null){
                // A "mov" key marks a Kiwi push; every other GCM message is treated as a Parse
                // push.
                Log.d(TAG, "Kiwi Push Received");
                //change the class that intent will use
                intent.setClass(context,GCMBroadcastReceiver.class);
                //send the broadcast to the new receiver
                context.sendBroadcast(intent);
            }else{
                Log.d(TAG, "Parse Push Received");
                //use default parse push receiver class
                intent.setClass(context,com.parse.GcmBroadcastReceiver.class);
                // Both branches send a new explicit broadcast, so the abort below only stops the
                // original ordered broadcast.
                context.sendBroadcast(intent);
            }
            //stop the original broadcast from reaching other receivers
            abortBroadcast();
        }

    }

}
