package com.galdara.taxi.common.utils;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import retrofit.client.Header;

/**
 * Reads and writes the fields of a disk cache file: ints and longs big-endian, a string as its
 * UTF-8 byte count (-1 for null) and bytes, headers as their count and name/value pairs.
 */
public class IoUtils {

    public static byte[] read(InputStream input, int length) throws IOException {
        // A negative length throws NegativeArraySizeException.
        byte[] data = new byte[length];
        int offset = 0;
        // read() may return fewer bytes than asked, so the loop runs until the array is full. An
        // early end throws EOFException.
        while (offset < length) {
            int count = input.read(data, offset, length - offset);
            if (count < 0) throw new EOFException();
            offset += count;
        }
        return data;
    }

    public static void closeQuietly(Closeable closeable) {
        // Accepts null, and ignores errors on close.
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    public static int readInt(InputStream input) throws IOException {
        byte[] b = read(input, 4);
        // The & 0xff undoes sign extension; without it, byte 0x80 would set all the high bits.
        return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
    }

    public static void writeInt(OutputStream output, int value) throws IOException {
        output.write(new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
    }

    public static long readLong(InputStream input) throws IOException {
        // The low half is masked so that its sign does not fill the high 32 bits: a low int of -1
        // adds 0xffffffff.
        return ((long) readInt(input) << 32) | (readInt(input) & 0xffffffffL);
    }

    public static void writeLong(OutputStream output, long value) throws IOException {
        writeInt(output, (int) (value >>> 32));
        writeInt(output, (int) value);
    }

    public static String readString(InputStream input) throws IOException {
        int length = readInt(input);
        // Any negative length reads as null; the writer uses -1.
        return length < 0 ? null : new String(read(input, length), "UTF-8");
    }

    public static void writeString(OutputStream output, String value) throws IOException {
        if (value == null) {
            writeInt(output, -1);
            return;
        }
        byte[] bytes = value.getBytes("UTF-8");
        // The count is in bytes, not characters: "é" counts as 2.
        writeInt(output, bytes.length);
        output.write(bytes);
    }

    public static List<Header> readHeaders(InputStream input) throws IOException {
        int count = readInt(input);
        // A negative count throws IllegalArgumentException.
        List<Header> headers = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Java evaluates arguments left to right, so the name is read before the value, as
            // writeHeaders wrote them.
            headers.add(new Header(readString(input), readString(input)));
        }
        return headers;
    }

    public static void writeHeaders(OutputStream output, List<Header> headers) throws IOException {
        writeInt(output, headers.size());
        for (Header header : headers) {
            writeString(output, header.getName());
            writeString(output, header.getValue());
        }
    }
}
