package com.renraria.android3;

import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapterFactory;
import com.renraria.android3.service.objects.downstream.question.display.conditions.DisplayCondition;
import com.renraria.android3.triggers.Action;
import com.renraria.android3.triggers.Trigger;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Provides the mobile REST service.
 */
public class RenraRiaRestServiceProvider {
    /**
     * Built lazily and never reset; the getter is not synchronized, so a race on first use could
     * build two instances, both of them usable.
     */
    private static RenraRiaRestService restService;

    public static RenraRiaRestService getRestService() {
        // Everything inside runs once; changing the adapters or timeouts affects every later call.
        if (restService == null) {
            // if gson isn't configured to register dynamic types, you get reflection deserialization of the
            // base types (e.g. Question instead of NoteQuestion)
            final GsonBuilder gsonBuilder = new GsonBuilder();

            // These factories let polymorphic JSON deserialize into subtypes; a type left off this
            // list falls back to its base class.
            for(TypeAdapterFactory factory : Arrays.asList( // add all custom adaptors to the rest service api
                    DisplayCondition.getTypeAdapter(),
                    Trigger.getTypeAdapter(),
                    Action.getTypeAdapter()
            )) {
                gsonBuilder.registerTypeAdapterFactory(factory);
            }

            // Sixty-second read and connect limits leave time for slow uploads of pictures, audio
            // and video.
            final OkHttpClient okHttpClient =
                    new OkHttpClient.Builder()
                            .readTimeout(60, TimeUnit.SECONDS)
                            .connectTimeout(60, TimeUnit.SECONDS)
                            .build();
            // Gson must be built after all factories are registered, because it is created from
            // the builder at this point.
            final Retrofit retrofit = new Retrofit.Builder()
                    // A run may point the app at another server, e.g. a local stand-in.
                    .baseUrl(System.getProperty("renraria.api", RenraRiaRestService.API_ENDPOINT))
                    .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
                    .client(okHttpClient)
                    .build();
            // Retrofit turns the annotated interface into a working implementation.
            restService = retrofit.create(RenraRiaRestService.class);
        }
        return restService;
    }
}
