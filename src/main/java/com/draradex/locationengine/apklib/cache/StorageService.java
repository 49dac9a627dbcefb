package com.draradex.locationengine.apklib.cache;

import app.location.engine.ServiceProvider;
import app.location.data.ErrorDataSource;
import app.location.event.ErrorData;
import app.location.tracking.GeomStorageService;
import app.location.tracking.LocationEngineContext;
import app.geom.cache.AbstractDataCache;

import app.location.common.Logger2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * Provides multicast storage to the file system.
 * <p>
 * Storage is optionally protected behind user permission. Otherwise, data is stored in internal storage.
 * </p>
 */
public class StorageService
    extends AbstractDataCache implements GeomStorageService
{

    boolean externalStorage;
    ErrorDataSource errorHandler;
    Context context;
    ConnectivityManager connectivityManager;

    /**
     * Constructs an instance with the given context.
     * 
     * @param context the context
     */
    public StorageService(Context context)
    {
        // The first argument is the directory path under the storage root; the second is the
        // remote source used by AbstractDataCache, which the "draradex.tiles" setting can replace.
        super("/draradex/proto", System.getProperty("draradex.tiles", "https://tiles.geodata.example/proto"));
        this.context = context;
    }

    @Override
    protected File createDirectory(String pathname)
    {
        final Context context = this.context;
        File dir = null;
        if (context != null)
        {
            if (externalStorage)
            {
                // External storage puts the full path under the external root; the internal branch
                // builds it under the app's private directories instead.
                dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + pathname);
                dir.mkdirs();
            }
            else
            {
                // Splitting "/draradex/proto" yields an empty first element, so getDir is called
                // with an empty name and the two real names become subdirectories beneath it.
                String[] directories = pathname.split("/");
                final int N = (directories == null) ? 0 : directories.length;
                for (int i = 0; i < N; i++)
                {
                    String name = directories[i];
                    if (dir == null)
                    {
                        dir = context.getDir(
                            name,
                            Context.MODE_PRIVATE);
                    }
                    else
                    {
                        dir = new File(
                            dir,
                            name);
                        // mkdir creates only one level, which is enough because the parent was
                        // made in the previous step.
                        dir.mkdir();
                    }
                }
            }
        }
        return dir;
    }

    /**
     * Initializes this service.
     * 
     * @param serviceProvider the container
     */
    public void initialize(ServiceProvider serviceProvider)
    {
        // The property and error handler are read only when a context exists; otherwise
        // getCacheDir always returns null.
        final LocationEngineContext ctx = (LocationEngineContext)serviceProvider;
        final Context context = this.context;

        // get connectivity manager
        if (context != null)
        {
            connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // get external storage property
            externalStorage = ctx.getEngineProperties().getBooleanOrDefault(
                "in_vehicle_location_provider_external_storage",
                false);

            // acquire error handler
            errorHandler = ctx.getErrorDataService();
        }
    }

    @Override
    protected File getCacheDir()
    {
        final Context context = this.context;
        final ErrorDataSource errorHandler = this.errorHandler;
        // Returns null until initialize has set the error handler.
        if (context == null || errorHandler == null)
        {
            return null;
        }
        if (!externalStorage)
        { // if external storage is disabled
            // no permission is required
            return super.getCacheDir();
        }
        // Both the runtime permission and a writable external root are required; failing either is
        // reported as an error rather than falling back to internal storage.
        if (context.checkPermission(
            "android.permission.WRITE_EXTERNAL_STORAGE",
            android.os.Process.myPid(),
            android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED && Environment.getExternalStorageDirectory().canWrite())
        {
            try
            {
                return super.getCacheDir();
            }
            catch (Exception exception)
            {
                Logger2.logError(
                    "DefaultMulticastStorageService",
                    exception);
                final ErrorData errorData = new ErrorData(exception);
                errorHandler.dispatchError(errorData);
                return null;
            }
        }
        else
        { // permission not granted
            final ErrorData errorData = new ErrorData("Permission not granted: android.permission.WRITE_EXTERNAL_STORAGE");
            errorHandler.dispatchError(errorData);
            return null;
        }
    }

    @Override
    protected boolean isEnabled()
    {
        final ConnectivityManager connectivityManager = this.connectivityManager;
        if (connectivityManager != null)
        {
            final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // Disabled with no active network, and before initialize sets the connectivity
            // manager.
            return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        }
        return false;
    }

}
