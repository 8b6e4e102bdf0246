/*
 * Part of the stand-ins for the phone's IMS service: the seed data of its providers, read from
 * ims_seed.json (stubs/data). Each provider takes its own copy.
 */
package com.samsung.advp.imssettings.host;

import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Seed {
    private static String sText;

    private Seed() {
    }

    static synchronized JsonObject load() {
        if (sText == null) {
            try (InputStream in = Seed.class.getClassLoader().getResourceAsStream("ims_seed.json");
                 Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                sText = JsonParser.parseReader(reader).toString();
            } catch (IOException e) {
                throw new IllegalStateException("ims_seed.json not readable", e);
            }
        }
        return JsonParser.parseString(sText).getAsJsonObject();
    }

    /** The slot a URI names in its fragment "simslotN"; none names slot 0. */
    static int slot(Uri uri) {
        String fragment = uri.getFragment();
        if (fragment != null && fragment.startsWith("simslot")) {
            try {
                return Integer.parseInt(fragment.substring("simslot".length()));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /** A JSON object of plain values as a map of their texts (null stays null). */
    static Map<String, String> texts(JsonObject object) {
        Map<String, String> map = new LinkedHashMap<>();
        if (object != null) {
            for (Map.Entry<String, JsonElement> e : object.entrySet()) {
                map.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
            }
        }
        return map;
    }
}
