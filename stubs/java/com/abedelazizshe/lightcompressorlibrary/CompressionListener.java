// Stand-in for LightCompressor (com.github.AbedElazizShe:LightCompressor, not served): what a
// compression run reports, per input index, on the main thread.
package com.abedelazizshe.lightcompressorlibrary;

public interface CompressionListener {

    void onStart(int index);

    void onSuccess(int index, long size, String path);

    void onFailure(int index, String failureMessage);

    void onProgress(int index, float percent);

    void onCancelled(int index);
}
