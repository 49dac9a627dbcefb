/*
 * Loads engine properties from a properties file in the app assets, then records the device SDK
 * level under sdk_int.
 */
package com.draradex.locationengine.apklib;

import android.content.Context;
import android.os.Build;

import app.location.engine.EngineProperties;
import app.location.engine.ServiceProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * {@link EngineProperties} from a properties file in "assets".
 * 
 */
public class PropertiesConfig extends EngineProperties<ServiceProvider>
{

    public PropertiesConfig(Context context)
    {
        super(new Properties());

        // try open properties from the assets file
        InputStream stream = null;
        try
        {
            // A missing or unreadable asset is ignored, which leaves the properties empty apart
            // from sdk_int.
            stream = context.getAssets().open("draradex.properties");
            this.getProperties().load(stream);
        }
        catch (IOException ignored)
        {
            
        }
        
        // Set after loading, so it overrides any sdk_int value in the asset file.
        this.setString("sdk_int", String.valueOf(android.os.Build.VERSION.SDK_INT));
    }
}
