/*
 * Decodes road-tile geometry records by hand from a stream of length-delimited protobuf messages.
 * parseDelimitedFrom reads the varint length prefix, then exactly that many bytes, and passes them
 * to parseFrom. parseFrom walks the tags and fills the fields it knows. A field absent from a
 * message keeps Java's default of 0.
 */
package com.draradex.protobuf;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * The geometry messages of the road-tile archives, read with protobuf-java's CodedInputStream.
 * Written by hand in place of the generated class, with only the members the engine reads.
 * <pre>
 * message Geom {
 *   Type   type                     = 1; // enum Type { NODE = 0; SEGMENT = 1; }
 *   int64  node_id                  = 2;
 *   int64  node_lat                 = 3; // degrees * 1e8
 *   int64  node_lon                 = 4; // degrees * 1e8
 *   int32  segment_speed            = 5; // tenths
 *   int32  segment_start_node_index = 6; // index of the node in this stream
 *   int32  segment_end_node_index   = 7;
 * }
 * </pre>
 * A tile's entry holds length-delimited Geom messages, nodes before the segments that use them.
 */
public final class DraradexProtobuf {
    private DraradexProtobuf() {
    }

    public static final class Geom {
        public enum Type {
            NODE,
            SEGMENT,
            UNRECOGNIZED
        }

        /**
         * Kept as the raw wire number so getType can report values other than 0 and 1 as
         * UNRECOGNIZED; an unset type reads as 0, which is NODE.
         */
        private int type;
        private long nodeId;
        private long nodeLat;
        private long nodeLon;
        private int segmentSpeed;
        private int segmentStartNodeIndex;
        private int segmentEndNodeIndex;

        private Geom() {
        }

        public Type getType() {
            return type == 0 ? Type.NODE : type == 1 ? Type.SEGMENT : Type.UNRECOGNIZED;
        }

        public long getNodeId() {
            return nodeId;
        }

        public long getNodeLat() {
            return nodeLat;
        }

        public long getNodeLon() {
            return nodeLon;
        }

        public int getSegmentSpeed() {
            return segmentSpeed;
        }

        public int getSegmentStartNodeIndex() {
            return segmentStartNodeIndex;
        }

        public int getSegmentEndNodeIndex() {
            return segmentEndNodeIndex;
        }

        /** Reads one length-prefixed message; null at the end of the stream. */
        public static Geom parseDelimitedFrom(InputStream input) throws IOException {
            // Reading the first byte on its own tells a clean end of stream, with no bytes before
            // the prefix, apart from a message that is cut short.
            int first = input.read();
            if (first == -1) {
                return null;
            }
            // Finishes decoding the varint from the bytes that follow; a length of 300, for
            // example, takes two prefix bytes, and the first has its high bit set.
            int size = CodedInputStream.readRawVarint32(first, input);
            byte[] bytes = new byte[size];
            int read = 0;
            // InputStream.read may return fewer bytes than asked for, so the loop runs until all
            // size bytes have arrived.
            while (read < size) {
                int n = input.read(bytes, read, size - read);
                if (n == -1) {
                    throw new IOException("Truncated Geom message");
                }
                read += n;
            }
            // Each message is parsed from its own buffer, so a field can never be read past the
            // message's end into the next one.
            return parseFrom(CodedInputStream.newInstance(bytes));
        }

        private static Geom parseFrom(CodedInputStream in) throws IOException {
            Geom geom = new Geom();
            int tag;
            // readTag returns 0 at the end of the buffer. A tag is the field number shifted left
            // by three, ORed with the wire type, so 8 is field 1 and 56 is field 7, both varints.
            while ((tag = in.readTag()) != 0) {
                switch (tag) {
                    case 8:
                        geom.type = in.readEnum();
                        break;
                    case 16:
                        geom.nodeId = in.readInt64();
                        break;
                    case 24:
                        geom.nodeLat = in.readInt64();
                        break;
                    case 32:
                        geom.nodeLon = in.readInt64();
                        break;
                    case 40:
                        geom.segmentSpeed = in.readInt32();
                        break;
                    case 48:
                        geom.segmentStartNodeIndex = in.readInt32();
                        break;
                    case 56:
                        geom.segmentEndNodeIndex = in.readInt32();
                        break;
                    default:
                        // Skips fields it does not know, and known fields sent with a different
                        // wire type, so extra fields do not stop the decoding.
                        in.skipField(tag);
                        break;
                }
            }
            return geom;
        }
    }
}
