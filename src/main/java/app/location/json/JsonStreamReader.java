/*
 * Wraps the subset of android.util.JsonReader calls that a parser needs, turning each checked
 * IOException into an UncheckedIOException so callers need no throws clauses. Calls must follow
 * JsonReader's token order: beginObject, then for each member hasNext, nextName and a value or
 * skipValue, then endObject. A call out of order throws JsonReader's IllegalStateException, which
 * passes through unwrapped.
 */
package app.location.json;

import android.util.JsonReader;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;

/**
 * A streaming JSON reader over android.util.JsonReader whose read errors are unchecked.
 */
public class JsonStreamReader {
    private final JsonReader reader;

    public JsonStreamReader(Reader in) {
        this.reader = new JsonReader(in);
    }

    public void beginObject() {
        try {
            reader.beginObject();
        } catch (IOException e) {
            // The original IOException stays available as the cause.
            throw new UncheckedIOException(e);
        }
    }

    public void endObject() {
        try {
            reader.endObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void beginArray() {
        try {
            reader.beginArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void endArray() {
        try {
            reader.endArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean hasNext() {
        try {
            return reader.hasNext();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String nextName() {
        try {
            return reader.nextName();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * JsonReader also throws NumberFormatException when the value is not an exact int, such as
     * 1.5; that exception passes through unchanged.
     */
    public int nextInt() {
        try {
            return reader.nextInt();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * JsonReader also parses a string token such as "2.5" as a number here.
     */
    public double nextDouble() {
        try {
            return reader.nextDouble();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean nextBoolean() {
        try {
            return reader.nextBoolean();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Skips a whole nested object or array, so a member whose name is not recognised can be passed
     * over.
     */
    public void skipValue() {
        try {
            reader.skipValue();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Closing the JsonReader also closes the Reader given to the constructor.
     */
    public void close() {
        try {
            reader.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
