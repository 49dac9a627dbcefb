// Stand-in for LightCompressor's StorageConfiguration: where the output goes: a file name, a
// directory name (such as Environment.DIRECTORY_PICTURES), and whether it is the shared external
// directory of that name (true) or one in the app's own files directory (false).
package com.abedelazizshe.lightcompressorlibrary.config;

public class StorageConfiguration {

    private final String fileName;
    private final String saveAt;
    private final boolean isExternal;

    public StorageConfiguration(String fileName, String saveAt, boolean isExternal) {
        this.fileName = fileName;
        this.saveAt = saveAt;
        this.isExternal = isExternal;
    }

    public String getFileName() {
        return fileName;
    }

    public String getSaveAt() {
        return saveAt;
    }

    public boolean isExternal() {
        return isExternal;
    }
}
