/*
 * Pins down how Kamikaze protocol enums map to and from their JSON wire form, using Gson directly
 * with no server or Android runtime.
 */
package com.drabeza.chat.kamikaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drabeza.chat.kamikaze.bean.kmk.KamikazePackage;
import com.drabeza.chat.kamikaze.enums.KamikazePackageType;
import com.drabeza.chat.kamikaze.enums.KamikazePayloadType;
import com.drabeza.chat.kamikaze.utils.EnumParserAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import org.junit.Test;

public class ProtocolRulesTest {

    @Test
    public void packageTypesTravelUnderTheirWireNames() {
        // A default Gson with no adapter writes GROUP_CREATE as create_group, so the wire name can
        // only come from the constant's own serialized name.
        JsonObject json = new Gson().toJsonTree(
                new KamikazePackage("u1", KamikazePackageType.GROUP_CREATE)).getAsJsonObject();
        assertEquals("create_group", json.get("type").getAsString());
        assertEquals("u1", json.get("to").getAsString());
    }

    @Test
    public void enumParserUpperCasesAndGivesNullForUnknownNames() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(KamikazePayloadType.class, new EnumParserAdapter()).create();
        // The adapter upper-cases the wire string to find the constant; an unknown name becomes
        // null rather than an exception.
        assertEquals(KamikazePayloadType.USER_SETTINGS, gson.fromJson("\"user_settings\"", KamikazePayloadType.class));
        assertNull(gson.fromJson("\"sticker\"", KamikazePayloadType.class));
    }

    @Test
    public void packageTypeContainsMatchesConstantNamesOnly() {
        // contains compares against the exact constant names, so both the lower-case wire form and
        // null give false.
        assertTrue(KamikazePackageType.contains("GET_PENDING"));
        assertFalse(KamikazePackageType.contains("get_pending"));
        assertFalse(KamikazePackageType.contains(null));
    }
}
