/*
 * Compresses and decompresses byte arrays with the gzip format by streaming 2048-byte chunks
 * between in-memory streams. The array methods wrap their input in a ByteArrayInputStream, run the
 * matching stream method into a ByteArrayOutputStream and return its bytes. Compression passes
 * IOExceptions to the caller. Decompression logs and swallows every error, so it returns whatever
 * bytes were written before the failure.
 */
package com.baidu.vivosec.x5.device;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public abstract class GzipCodec {
    public static byte[] gzipCompress(byte[] data) throws IOException {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        gzipCompressStream(byteArrayInputStream, byteArrayOutputStream);
        // The bytes are copied out before flush and close; neither call changes the contents of a
        // ByteArrayOutputStream.
        byte[] gzipBytes = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.flush();
        byteArrayOutputStream.close();

        byteArrayInputStream.close();
        return gzipBytes;
    }

    public static void gzipCompressStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream);
        byte[] buffer = new byte[GzipCodec.BUFFER_SIZE];
        int count;

        while(true) {
            // Reads up to 2048 bytes at a time: for a 5000-byte input the counts are 2048, 2048
            // and 904, then -1.
            count = inputStream.read(buffer, 0, buffer.length);

            if (count == -1) {
                break;
            }

            gzipOutputStream.write(buffer, 0, count);
        }

        gzipOutputStream.flush();
        // finish writes the gzip trailer, and close then also closes the caller's outputStream.
        gzipOutputStream.finish();
        gzipOutputStream.close();
    }

    public static byte[] gzipDecompress(byte[] srcBytes) throws IOException {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(srcBytes);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Input that is not gzip makes the GZIPInputStream constructor throw, so the result is an
        // empty array rather than an exception.
        gzipDecompressStream(byteArrayInputStream, byteArrayOutputStream);
        byte[] dstBytes = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.flush();
        byteArrayOutputStream.close();

        byteArrayInputStream.close();
        return dstBytes;
    }

    public static void gzipDecompressStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        GZIPInputStream gzipInputStream = null;
        byte[] buffer;

        try {
            gzipInputStream = new GZIPInputStream(inputStream);
            buffer = new byte[GzipCodec.BUFFER_SIZE];

            while(true) {
                int count = gzipInputStream.read(buffer, 0, buffer.length);

                if (count == -1) {
                    break;
                }

                outputStream.write(buffer, 0, count);
            }
        } catch (Throwable error) {
            AppLogger.logThrowable(error);
        } finally {
            // Only the gzip stream is handed over here; the caller's outputStream stays open.
            DeviceInfo.closeQuietly(gzipInputStream);
        }
    }

    private static final int BUFFER_SIZE = 2048;
}
