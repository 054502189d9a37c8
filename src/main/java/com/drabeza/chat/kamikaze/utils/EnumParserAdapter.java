/*
 * Converts a JSON string into an enum constant by upper-casing it and looking it up by constant
 * name, which ignores any @SerializedName binding.
 */
package com.drabeza.chat.kamikaze.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Locale;

public class EnumParserAdapter implements JsonDeserializer<Enum> {

    @Override
    public Enum deserialize(JsonElement element, Type type,
            JsonDeserializationContext context) throws JsonParseException {
        Enum result = null;

        try {
            if (type instanceof Class<?> && ((Class<?>) type).isEnum()) {
                // For KamikazePayloadType, "text" yields TEXT, and Locale.ROOT keeps the result
                // the same whatever the device language. An unknown name, a non-string element or
                // a non-enum type yields null.
                result = Enum.valueOf((Class<Enum>) type, element.getAsString().toUpperCase(Locale.ROOT));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
