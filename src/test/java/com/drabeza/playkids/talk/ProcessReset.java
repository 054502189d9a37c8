package com.drabeza.playkids.talk;

import com.parse.Parse;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host side of the app's process under Robolectric: Android starts each process once, with Parse
 * and the singletons of the chat library, the account SDK and the talk managers empty (and the
 * files folder not yet looked up), while Robolectric creates
 * PKTApplication again for every test in one JVM. Before each test this empties them again, so
 * that PKTApplication.onCreate sets them up for that test's application. Robolectric finds it
 * through META-INF/services.
 */
public class ProcessReset implements TestEnvironmentLifecyclePlugin {

    private static final String[][] SINGLETONS = {
            {"com.drabeza.android.potsdam.business.chat.PotsdamChatManager", "sInstance"},
            {"com.drabeza.android.potsdam.mqtt.bo.MqttChatManager", "sInstance"},
            {"com.drabeza.android.potsdam.data.database.client.PotsdamClientDatabase", "mInstance"},
            {"com.drabeza.playkids.talk.manager.PKTChatManager", "instance"},
            {"com.drabeza.playkids.talk.manager.KiwiManager", "instance"},
            {"com.drabeza.playkids.talk.manager.KiwiManager", "kiwiSDK"},
            {"com.drabeza.playkids.talk.manager.PKTDownloadManager", "instance"},
            {"com.drabeza.playkids.talk.utils.PKTUrlUtils", "filesRootPath"},
            {"com.drabeza.playkids.account.business.manager.KiwiManager", "kiwiSDK"},
            {"com.drabeza.playkids.account.business.PlaykidsAccountSDK", "applicationContext"},
            {"com.drabeza.playkids.account.business.PlaykidsAccountSDK", "themePath"},
            {"com.drabeza.playkids.talk.PKTApplication", "sessionInitialTime"},
    };

    @Override
    public void onSetupApplicationState() {
        ReflectionHelpers.callStaticMethod(Parse.class, "destroy");
        for (String[] singleton : SINGLETONS) {
            try {
                ReflectionHelpers.setStaticField(Class.forName(singleton[0]), singleton[1], null);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        try {
            ReflectionHelpers.setStaticField(Class.forName("com.drabeza.playkids.account.business.PlaykidsAccountSDK"), "sdkInitialized", false);
            ReflectionHelpers.setStaticField(Class.forName("com.drabeza.playkids.talk.PKTApplication"), "sActivityCount", 0);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
