/*
 * Builds the single notification for the location engine and its id. A delegate factory, when one
 * is given, is asked first; otherwise the notification is assembled from engine properties, app
 * string resources and the app label. On API 26 and above a low-importance channel is also created
 * if it is missing. The first non-null notification is cached and returned on every later call, so
 * property or resource changes after that have no effect.
 */
package com.draradex.locationengine.apklib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import app.location.engine.EngineProperties;
import app.location.engine.ServiceContainer;
import app.location.common.Logger2;

import com.draradex.locationengine.apklib.util.EngineUtils;

/**
 * Default {@link NotificationFactory} implementation, wrapping an optional delegate factory.
 * Attempts to load resources from the application context and {@link EngineProperties}.
 * 
 */
public class DefaultNotificationFactory implements NotificationFactory
{
    /**
     * Optional; when it is null, the built-in construction is always used.
     */
    NotificationFactory delegate;
    
    /**
     * Set on the first successful build and never cleared.
     */
    Notification cachedNotification;


    public DefaultNotificationFactory(NotificationFactory delegate)
    {
        this.delegate = delegate;
    }
    
    @Override
    public Notification createLocationEngineNotification(Context context)
    {
        // return any previously created notifications
        if (this.cachedNotification != null)
        {
            // The cached instance is returned whatever context is passed in.
            return this.cachedNotification;
        }
        
        // load the requested notification
        this.cachedNotification = this.delegate != null ? this.delegate.createLocationEngineNotification(context) : null;

        // if service not available, try to load config from properties, and context resources
        if (this.cachedNotification == null)
        {
            // The default icon name carries its resource type prefix, which is why it is resolved
            // with a null type below.
            String iconName = "drawable/draradex";
            String tickerTextName = null;
            String contentTitleName = null;
            String contentTextName = null;
            String channelIdName = null;
            String channelNameName = null;
            
            // can give the names(from properties) to resources/strings from context
            // the engine properties are only available once the engine has been created
            LocationEngineBase base = LocationEngineBase.instance;
            // Properties are reachable only through the static engine instance; if none exists
            // yet, props stay null and every value falls back to its default.
            ServiceContainer config = base != null ? base.config : null;
            
            EngineProperties props = config != null ? config.getEngineProperties() : null;
            Resources res = context.getResources();
            String packageName = context.getPackageName();
            
            // get names
            if (props != null)
            {
                // Property values are resource names; e.g. "drawable/draradex" is looked up with
                // no type, since the name already includes it.
                iconName = props.getString("icon_name", iconName);
                tickerTextName = props.getRawString("ticker_text_name");
                contentTitleName = props.getRawString("content_title_name");
                contentTextName = props.getRawString("content_text_name");
                channelIdName = props.getRawString("notification_channel_id_name");
                channelNameName = props.getRawString("notification_channel_name_name");
            }
            
            // try to map names to resource ids
            int iconId = res.getIdentifier(iconName, null, packageName);
            // Each text uses a two-step lookup: first a property that names a string resource,
            // then, if that name is absent or does not resolve, a property holding the literal
            // text.
            int tickerTextId = tickerTextName != null ? res.getIdentifier(tickerTextName, "string", packageName) : 0;
            int contentTitleId = contentTitleName != null ? res.getIdentifier(contentTitleName, "string", packageName) : 0;
            int contentTextId = contentTextName != null ? res.getIdentifier(contentTextName, "string", packageName) : 0;
            int channelIdId = channelIdName != null ? res.getIdentifier(channelIdName, "string", packageName) : 0;
            int channelNameId = channelNameName != null ? res.getIdentifier(channelNameName, "string", packageName) : 0;
            
            // try to get values
            String tickerText = tickerTextId != 0 ? res.getString(tickerTextId) : (props != null ? props.getRawString("ticker_text") : null);
            String contentTitle = contentTitleId != 0 ? res.getString(contentTitleId) : (props != null ? props.getRawString("content_title") : null);
            String contentText = contentTextId != 0 ? res.getString(contentTextId) : (props != null ? props.getRawString("content_text") : null);

            // default values, if not loaded
            if (tickerText == null || contentTitle == null || contentText == null)
            {
                // load the application name, falling back to the package name
                String appName = context.getPackageName();
                
                try
                {
                    // try to get the application name
                    ApplicationInfo appInfo = null;
                    // getApplicationInfo throws when the package is not found; the catch logs this
                    // and appName stays the package name.
                    PackageManager packageManager = context.getPackageManager();
                    if (packageManager != null)
                    {
                        appInfo = packageManager.getApplicationInfo(appName, PackageManager.GET_META_DATA);
                    }

                    if (appInfo != null && packageManager != null)
                    {
                        CharSequence text = packageManager.getApplicationLabel(appInfo);
                        // A null or whitespace-only label is ignored, which keeps the package
                        // name.
                        String label = text == null || text.toString().trim().length() == 0 ? null : text.toString();
                        if (label != null)
                        {
                            appName = label;
                        }
                    }
                }
                catch (Exception e)
                {
                    // eat
                    Logger2.log("ServiceUtils", e);
                }

                // use defaults
                tickerText = tickerText != null ? tickerText : (appName + " powered by Acme Location");
                // Only the values still missing are filled, so a title taken from properties
                // survives while the ticker and content text default to the app name plus a fixed
                // suffix.
                contentTitle = contentTitle != null ? contentTitle : appName;
                contentText = contentText != null ? contentText : (appName + " powered by Acme Location");
            }

            // Tapping the notification starts LocationEngineService. FLAG_UPDATE_CURRENT reuses
            // the pending intent for this request code and refreshes its data instead of creating
            // a second one.
            PendingIntent contentIntent = PendingIntent.getService(context, 123797696, new Intent(context, LocationEngineService.class),
                    EngineUtils.withPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, false));

            // setWhen records the build time, and that timestamp stays on the cached notification.
            Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(iconId)
                .setTicker(tickerText)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent);
            
            // notification channels are required from API 26
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                String channelId = channelIdId != 0 ? res.getString(channelIdId) : (props != null ? props.getRawString("notification_channel_id") : null);
                String channelName = channelNameId != 0 ? res.getString(channelNameId) : (props != null ? props.getRawString("notification_channel_name") : null);

                // The channel id and name follow the same resource-then-property lookup, with
                // fixed defaults when both are missing.
                channelId = channelId != null ? channelId : "draradex_03022017";
                channelName = channelName != null ? channelName : "Acme Location";
                
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // An existing channel is left as it is, so a name set earlier for that id is not
                // changed here.
                if (mNotificationManager.getNotificationChannel(channelId) == null)
                {
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);

                    notificationChannel.setShowBadge(false);

                    mNotificationManager.createNotificationChannel(notificationChannel);
                }

                builder.setChannelId(channelId);
            }
            else
            {
                // called directly if supported only by build
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    // Below API 26 the priority controls prominence; setPriority exists only from
                    // API 16, hence the inner check.
                    builder.setPriority(Notification.PRIORITY_MIN);
                }
            }

            this.cachedNotification = builder.getNotification();
        }
        
        return this.cachedNotification;
    }
    
    @Override
    public int createLocationEngineNotificationId(Context context)
    {
        int id = this.delegate != null ? delegate.createLocationEngineNotificationId(context) : 0;
        
        // A missing delegate or a delegate id of 0 falls back to the fixed id, so the result is
        // never 0.
        return id != 0 ? id : 1934339;
    }

}
