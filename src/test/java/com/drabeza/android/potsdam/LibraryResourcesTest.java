/*
 * Checks under Robolectric that the chat library's strings resolve through the R classes of its
 * own packages, with the server address at the local host on port 8181.
 */
package com.drabeza.android.potsdam;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryResourcesTest {

    @Test
    public void chatLibraryFindsItsServerThroughItsOwnPinnedIds() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("http://127.0.0.1:8181", context.getString(R.string.potsdam_server_url));
        assertEquals("tcp://", context.getString(com.drabeza.android.potsdam.mqtt.R.string.potsdam_scheme));
        // The application id must read the same through both packages' R classes, so that both
        // resolve to one resource value.
        assertEquals(context.getString(R.string.potsdam_application_id),
                context.getString(com.drabeza.chat.kamikaze.R.string.potsdam_application_id));
        assertEquals("Photo", context.getString(R.string.image));
    }
}
