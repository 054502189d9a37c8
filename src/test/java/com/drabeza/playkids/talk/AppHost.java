package com.drabeza.playkids.talk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import org.robolectric.Robolectric;

/**
 * Host side of service binding under Robolectric: Android would create this app's own services
 * when the app binds them and hand their binders back; this creates each service of the manifest
 * that binds (the transfer service, Paho's MQTT service, the account SDK's token services) and
 * makes bindService of the application deliver its binder. As on Android, unbinding does not call
 * onServiceDisconnected (that only reports a service's process ending).
 */
public final class AppHost {

    private AppHost() {
    }

    public static void bindServices(Application application) throws Exception {
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
        ServiceInfo[] services = application.getPackageManager()
                .getPackageInfo(application.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : services) {
            Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
            if (android.app.IntentService.class.isAssignableFrom(type) || info.name.startsWith("com.parse.")) {
                continue; // started, never bound
            }
            ComponentName component = new ComponentName(application, info.name);
            Intent intent = new Intent().setComponent(component);
            IBinder binder = Robolectric.setupService(type).onBind(intent);
            if (binder != null) {
                shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
            }
        }
    }
}
