// Plain stand-in of the host app's SerializedData: writes to or reads from a byte stream.
package org.telegram.tgnet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SerializedData {
    private ByteArrayOutputStream bytes;
    private DataOutputStream out;
    private DataInputStream in;

    public SerializedData() {
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
    }

    public SerializedData(byte[] data) {
        in = new DataInputStream(new ByteArrayInputStream(data));
    }

    public byte[] toByteArray() {
        return bytes.toByteArray();
    }

    public void cleanup() {
        try {
            if (out != null) out.close();
            if (in != null) in.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Integers go out big-endian through DataOutputStream, and booleans as 1 or 0; the app's
     * SerializedData writes little-endian and writes booleans as the protocol's true and false
     * constructor numbers.
     */
    public void writeInt32(int value) {
        try {
            out.writeInt(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeInt64(long value) {
        try {
            out.writeLong(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeBool(boolean value) {
        writeInt32(value ? 1 : 0);
    }

    /** Null is written as an absent string and read back as null. */
    public void writeString(String value) {
        try {
            out.writeBoolean(value != null);
            if (value != null) out.writeUTF(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public int readInt32(boolean exception) {
        try {
            return in.readInt();
        } catch (IOException e) {
            if (exception) throw new RuntimeException("read int32 error", e);
            return 0;
        }
    }

    public long readInt64(boolean exception) {
        try {
            return in.readLong();
        } catch (IOException e) {
            if (exception) throw new RuntimeException("read int64 error", e);
            return 0;
        }
    }

    public boolean readBool(boolean exception) {
        return readInt32(exception) != 0;
    }

    public String readString(boolean exception) {
        try {
            return in.readBoolean() ? in.readUTF() : null;
        } catch (IOException e) {
            if (exception) throw new RuntimeException("read string error", e);
            return null;
        }
    }
}
