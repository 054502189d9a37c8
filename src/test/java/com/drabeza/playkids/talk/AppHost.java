package com.drabeza.playkids.talk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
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
 * onServiceDisconnected (that only reports a service's process ending). It also starts activities
 * as Android would: the launcher, the next screen that one started, and the result handed back.
 */
public final class AppHost {

    /** The activities shown, with what drives their lifecycle. */
    private static final Map<Activity, ActivityController<?>> SHOWN = new WeakHashMap<>();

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
     * Launches the activity that the manifest gives MAIN and LAUNCHER, with the services bound,
     * and lets the welcome screen's 2.4 s intro play.
     */
    public static Activity launch(Application application) throws Exception {
        bindServices(application);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.getPackageName());
        ActivityInfo found = application.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo;
        launch.setClassName(found.packageName, found.name);
        Activity launcher = show(Class.forName(found.name).asSubclass(Activity.class), launch);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return launcher;
    }

    /**
     * Creates the activity and, unless it finished in onCreate (as Android does), shows it with
     * the window's focus.
     */
    private static <T extends Activity> T show(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        SHOWN.put(controller.get(), controller);
        return controller.get().isFinishing() ? controller.get()
                : controller.start().postCreate(null).resume().visible().windowFocusChanged(true).get();
    }

    /** Creates and shows the activity that from started last, which must be of the given type. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return show(type, intent);
    }

    /**
     * Hands the result of a finished activity to the one that started it for a result, which
     * comes back to the front.
     */
    public static void returnResult(Activity finished, Activity caller) {
        Assert.assertTrue(finished.isFinishing());
        SHOWN.get(caller).pause();
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        SHOWN.get(caller).resume();
    }

    /** The activity under a finished one comes back to the front. */
    public static void returnTo(Activity finished, Activity caller) {
        Assert.assertTrue(finished.isFinishing());
        SHOWN.get(caller).pause().resume();
    }

    /** The view in the activity's window whose text is the given one, or null. */
    public static View withText(Activity activity, String text) {
        return withText(activity.getWindow().getDecorView(), text);
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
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
