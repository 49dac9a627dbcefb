// Stand-in for LightCompressor's VideoCompressor: no video codec is served, so a run copies each
// input (read through the ContentResolver) unchanged to the output file the StorageConfiguration
// names, on a background thread, and reports onStart, onProgress, then onSuccess with the output's
// size and path (or onFailure / onCancelled) through the listener on the main thread.
package com.abedelazizshe.lightcompressorlibrary;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.abedelazizshe.lightcompressorlibrary.config.Configuration;
import com.abedelazizshe.lightcompressorlibrary.config.StorageConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class VideoCompressor {

    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "VideoCompressor");
        t.setDaemon(true);
        return t;
    });
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static volatile boolean cancelled;

    private VideoCompressor() {
    }

    /**
     * isStreamable and configuration are never read here, so each input is copied byte for byte,
     * whereas LightCompressor transcodes with those settings and can lay the output out for
     * streaming.
     */
    public static void start(Context context, List<Uri> uris, boolean isStreamable,
                             StorageConfiguration storage, Configuration configuration,
                             CompressionListener listener) {
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        final List<Uri> inputs = new ArrayList<>(uris);
        cancelled = false;
        worker.execute(() -> {
            for (int i = 0; i < inputs.size(); i++) {
                if (!run(app, i, inputs.get(i), storage, listener)) {
                    return;
                }
            }
        });
    }

    /** Stops the running copy; its listener is told onCancelled. */
    public static void cancel() {
        cancelled = true;
    }

    private static File outputFile(Context context, StorageConfiguration storage) {
        File dir;
        if (storage.isExternal()) {
            dir = Environment.getExternalStoragePublicDirectory(storage.getSaveAt());
        } else {
            dir = new File(context.getFilesDir(), storage.getSaveAt());
        }
        return new File(dir, storage.getFileName());
    }

    private static InputStream open(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            return new FileInputStream(uri.getPath());
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        return in;
    }

    private static long length(Context context, Uri uri) {
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            return new File(uri.getPath()).length();
        }
        try (AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(uri, "r")) {
            return fd != null ? fd.getLength() : -1;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    /** Copies one input; false when the run stops (failure or cancel). */
    private static boolean run(Context context, final int index, Uri uri, StorageConfiguration storage,
                               final CompressionListener listener) {
        main.post(() -> listener.onStart(index));
        final File out = outputFile(context, storage);
        long total = length(context, uri);
        File dir = out.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            main.post(() -> listener.onFailure(index, "cannot create " + dir));
            return false;
        }
        try (InputStream in = open(context, uri); OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[64 * 1024];
            long done = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                if (cancelled) {
                    os.close();
                    out.delete();
                    main.post(() -> listener.onCancelled(index));
                    return false;
                }
                os.write(buf, 0, n);
                done += n;
                if (total > 0) {
                    // Progress here is the share of bytes copied, and none is sent when the
                    // input's length is unknown (total -1 or 0), unlike LightCompressor, which
                    // reports the progress of encoding.
                    final float percent = Math.min(100f, done * 100f / total);
                    main.post(() -> listener.onProgress(index, percent));
                }
            }
        } catch (IOException | RuntimeException e) {
            out.delete();
            final String message = e.getMessage() != null ? e.getMessage() : e.toString();
            main.post(() -> listener.onFailure(index, message));
            return false;
        }
        final long size = out.length();
        final String path = out.getAbsolutePath();
        main.post(() -> listener.onSuccess(index, size, path));
        return true;
    }
}
