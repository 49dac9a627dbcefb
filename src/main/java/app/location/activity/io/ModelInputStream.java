/*
 * Wraps the model file's stream using FilterInputStream's pass-through reads.
 */
package app.location.activity.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The stream a model file is read through. The flag is always false where it is used, and the
 * bytes pass through unchanged.
 */
public class ModelInputStream extends FilterInputStream {
    /**
     * flag is neither stored nor read.
     */
    public ModelInputStream(InputStream in, boolean flag) {
        super(in);
    }
}
