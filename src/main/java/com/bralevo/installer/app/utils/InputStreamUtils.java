/*
 * A static helper that drains a stream chunk by chunk into a growing byte buffer before decoding
 * anything.
 */
package com.bralevo.installer.app.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamUtils {

    /** Reads the whole stream as UTF-8 text and closes it. */
    public static String convertStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            for (int n; (n = is.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }
        // Decoding once after all chunks are in keeps a multi-byte character that was split across
        // two 4096-byte reads intact.
        return out.toString("UTF-8");
    }
}
