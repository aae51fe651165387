/*
 * Supplies one Gson instance that reads and writes Date fields through DateJsonAdapters.
 */
package com.valtenor.sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

class GsonHolder {


    private static Gson gson;

    public static Gson getGson() {
        // The instance is built on the first call and reused by every later call. Both Date
        // adapters are registered on the same builder.
        if(gson == null) {
            gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, DateJsonAdapters.serializer)
                    .registerTypeAdapter(Date.class, DateJsonAdapters.deserializer)
                    .create();
        }

        return gson;
    }
}
