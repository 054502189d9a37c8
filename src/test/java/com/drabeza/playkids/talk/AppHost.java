package com.drabeza.playkids.talk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Host side of services and devices under Robolectric. Service binding: Android would create this app's own services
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

    /**
     * Runs the services that the app started, as Android would: each gets its intent in
     * onStartCommand (an IntentService or Parse's push service then works on its own thread).
     */
    public static void runStartedServices(Application application) throws Exception {
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    /**
     * A device with Google Play services, whose package Parse looks for before it takes GCM for
     * push: installs it, and lets Parse, which decided when it started, look at the device again.
     */
    public static void installPlayServices(Application application) throws Exception {
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gsf";
        services.applicationInfo = new ApplicationInfo();
        services.applicationInfo.packageName = services.packageName;
        shadowOf(application.getPackageManager()).installPackage(services);
        ReflectionHelpers.setStaticField(Class.forName("com.parse.ManifestInfo"), "pushType", null);
    }

    /**
     * Delivers an ordered broadcast to the app's manifest receivers as Android does: by priority
     * until one aborts it, each time to a new receiver; a broadcast that a receiver sends to a named
     * receiver goes to that one alone (Robolectric would also hand it to every receiver whose filter
     * matches).
     */
    public static void sendOrderedBroadcast(Application application, Intent intent) throws Exception {
        List<ResolveInfo> receivers = application.getPackageManager().queryBroadcastReceivers(intent, 0);
        receivers.sort((a, b) -> b.priority - a.priority);
        Context context = new ContextWrapper(application) {
            @Override
            public void sendBroadcast(Intent sent) {
                if (sent.getComponent() == null) {
                    super.sendBroadcast(sent);
                } else {
                    receive(this, sent.getComponent().getClassName(), sent, false);
                }
            }
        };
        for (ResolveInfo receiver : receivers) {
            if (receive(context, receiver.activityInfo.name, intent, true)) {
                return;
            }
        }
    }

    /** A new receiver of that class gets the intent; true when it aborted the broadcast. */
    private static boolean receive(Context context, String receiverClass, Intent intent, boolean ordered) {
        BroadcastReceiver receiver = ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(
                AppHost.class.getClassLoader(), receiverClass).asSubclass(BroadcastReceiver.class));
        receiver.setPendingResult(ReflectionHelpers.callStaticMethod(ShadowBroadcastPendingResult.class, "create",
                ClassParameter.from(int.class, 0), ClassParameter.from(String.class, null),
                ClassParameter.from(Bundle.class, null), ClassParameter.from(boolean.class, ordered)));
        AtomicBoolean aborted = new AtomicBoolean();
        shadowOf(receiver).onReceive(context, new Intent(intent), aborted);
        return aborted.get();
    }
}
