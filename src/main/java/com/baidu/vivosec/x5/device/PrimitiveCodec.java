/*
 * Converts int and short values to and from their big-endian byte form, using DataInputStream and
 * DataOutputStream over in-memory buffers, and joins byte arrays. The methods share no state.
 * IOExceptions are logged through AppLogger and replaced by a fallback result (-1, null or an
 * empty array), and the streams are closed quietly in finally blocks.
 */
package com.baidu.vivosec.x5.device;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PrimitiveCodec {
    public static int bytesToInt(byte[] bytes) {
        // Empty input returns -1 without reading. Arrays of 1 to 3 bytes reach readInt, which runs
        // out of data and throws an IOException, so they also end at -1.
        if (0 == bytes.length) {
            return -1;
        }
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            byteArrayInputStream = new ByteArrayInputStream(bytes);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            // Reads the first four bytes high byte first, so {0x00,0x00,0x01,0x02} gives 258; any
            // bytes past the fourth are ignored.
            return dataInputStream.readInt();
        } catch (IOException e) {
            AppLogger.logThrowable(e);
        } finally {
            DeviceInfo.closeQuietly(dataInputStream);
            DeviceInfo.closeQuietly(byteArrayInputStream);
        }
        return -1;
    }

    public static short bytesToShort(byte[] bytes) {
        // Only an exact two-byte array is decoded: {0x01,0x02} gives 258, and {0xFF,0xFF} gives
        // -1.
        if (2 != bytes.length) {
            return -1;
        }
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            byteArrayInputStream = new ByteArrayInputStream(bytes);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            return dataInputStream.readShort();
        } catch (IOException e) {
            AppLogger.logThrowable(e);
        } finally {
            DeviceInfo.closeQuietly(dataInputStream);
            DeviceInfo.closeQuietly(byteArrayInputStream);
        }

        return -1;
    }

    public static byte[] intToBytes(int value) {
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // writeInt emits four bytes high byte first, so 258 becomes {0x00,0x00,0x01,0x02}. The
            // array is copied out before the finally block closes the streams.
            dataOutputStream.writeInt(value);
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            AppLogger.logThrowable(e);
        } finally {
            DeviceInfo.closeQuietly(dataOutputStream);
            DeviceInfo.closeQuietly(byteArrayOutputStream);
        }
        // Reached only when writing failed, so callers get null instead of a partial array.
        return null;
    }

    public static byte[] shortToBytes(short value) {
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // writeShort emits two bytes high byte first, which is the inverse of bytesToShort.
            dataOutputStream.writeShort(value);
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            AppLogger.logThrowable(e);
        } finally {
            DeviceInfo.closeQuietly(dataOutputStream);
            DeviceInfo.closeQuietly(byteArrayOutputStream);
        }
        return null;
    }

    /**
     *
     * @param variableBytes arrays to join, in order
     * @return bytes concat data
     */
    public static byte[] concatBytes(byte[]... variableBytes) {
        ByteArrayOutputStream byteArrayOutputStream = null;
        // A null varargs array skips the copy and falls through to the empty array.
        if (null != variableBytes) {
            try {
                byteArrayOutputStream = new ByteArrayOutputStream();
                // Arrays are appended in argument order, so {1} and {2,3} give {1,2,3}.
                for (byte[] bytes : variableBytes) {
                    byteArrayOutputStream.write(bytes);
                }
                return byteArrayOutputStream.toByteArray();
            } catch (IOException e) {
                AppLogger.logThrowable(e);
            } finally {
               DeviceInfo.closeQuietly(byteArrayOutputStream);
            }
        }
        return new byte[]{};
    }
}
