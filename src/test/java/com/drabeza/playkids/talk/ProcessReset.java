package com.drabeza.playkids.talk;

import com.drabeza.android.potsdam.business.chat.PotsdamChatManager;
import com.drabeza.playkids.account.business.PlaykidsAccountSDK;
import com.drabeza.playkids.talk.analytics.PKTAppSessionData;
import com.drabeza.playkids.talk.helper.PKTImageCache;
import com.drabeza.playkids.talk.manager.PKTChatManager;
import com.drabeza.playkids.talk.model.PKTFamilyDataHolder;
import com.parse.Parse;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Host side of the app's process under Robolectric: Android starts each process once, with Parse
 * (and the push type it picks) and the singletons of the chat library, the account SDK and the talk managers empty (and the
 * files folder not yet looked up, no activity counted), while Robolectric creates PKTApplication again for every test
 * in one JVM. Before each test this empties them again, so that PKTApplication.onCreate sets them
 * up for that test's application. Robolectric finds it through META-INF/services.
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
            {"com.drabeza.playkids.talk.helper.PKTQuiverHelper", "instance"},
            {"com.drabeza.playkids.talk.utils.PKTUrlUtils", "filesRootPath"},
            {"com.drabeza.playkids.account.business.manager.KiwiManager", "kiwiSDK"},
            {"com.drabeza.playkids.talk.PKTApplication", "sessionInitialTime"},
            {"com.bravivik.vcdemo.android.ui.SessionState", "instance"},
            {"com.drabeza.playkids.talk.helper.picasso.PKTPicassoHelper", "picassoAvatar"},
            {"com.drabeza.playkids.talk.helper.picasso.PKTPicassoHelper", "picassoPKTGeneral"},
            {"com.drabeza.playkids.talk.helper.picasso.PKTPicassoHelper", "pktPicassoDownloader"},
            {"com.parse.ManifestInfo", "pushType"},
            {"com.drabeza.playkids.account.business.PlaykidsAccountSDK", "applicationContext"},
            {"com.drabeza.playkids.account.business.PlaykidsAccountSDK", "themePath"},
    };

    @Override
    public void onSetupApplicationState() {
        ReflectionHelpers.callStaticMethod(Parse.class, "destroy");
        ReflectionHelpers.setStaticField(PlaykidsAccountSDK.class, "sdkInitialized", false);
        ReflectionHelpers.setStaticField(PKTApplication.class, "sActivityCount", 0);
        PKTAppSessionData.reset();
        // the sign-up's family and avatars, held by objects made once per process
        ReflectionHelpers.setField(PKTFamilyDataHolder.getInstance(), "mParent", null);
        ReflectionHelpers.setField(PKTFamilyDataHolder.getInstance(), "mChildrenList", new ArrayList<>());
        ReflectionHelpers.setField(PKTImageCache.getInstance(), "mAvatarCache", new HashMap<>());
        ReflectionHelpers.setField(PKTImageCache.getInstance(), "mTempNoUserAvatar", null);
        // the last test's process has ended: the threads it left retrying the chat connection stop
        PKTChatManager last = ReflectionHelpers.getStaticField(PKTChatManager.class, "instance");
        if (last != null) {
            ReflectionHelpers.setField(last, "mIsInternetConnected", false);
        }
        if (PotsdamChatManager.getInstance() != null) {
            PotsdamChatManager.getInstance().registerConnectionCallback(null);
        }
        for (String[] singleton : SINGLETONS) {
            try {
                ReflectionHelpers.setStaticField(Class.forName(singleton[0]), singleton[1], null);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
