/*
 * Persists engine key/value strings in a private SharedPreferences file and reads or writes one
 * key at a time.
 */
package com.draradex.locationengine.apklib;

import android.content.Context;
import android.content.SharedPreferences;

import app.location.engine.ServiceProvider;
import app.location.engine.SimpleDataStore;

/**
 * Shared Preferences provider.
 * 
 */
public class PreferencesStore extends SimpleDataStore<ServiceProvider>
{

    SharedPreferences preferences;

    
    public PreferencesStore(Context context)
    {
        // load the shared preferences file
        this.preferences = context.getSharedPreferences("Draradex", Context.MODE_PRIVATE);
    }

    @Override
    public String getString(String name)
    {
        // Returns null for a missing key.
        if (this.preferences != null)
        {
            return this.preferences.getString(name, null);
        }
        
        return null;
    }

    @Override
    public void setString(String name, String value)
    {
        if (this.preferences != null)
        {
            SharedPreferences.Editor editor = this.preferences.edit();
            editor.putString(name, value);
            // commit writes synchronously on the calling thread, and its success result is
            // ignored.
            editor.commit();
        }
    }
}
