/*
 * Copies an input stream to a file in 512-byte chunks and reports the fraction done after each
 * chunk.
 */
package com.ixveno.autoprint.common;

import com.ixveno.autoprint.services.ProgressCallback;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BinaryFileWriter {

    /**
     * length is the expected total byte count, as a double. For example, after 1024 of 2048 bytes
     * the callback gets 0.5.
     */
    public void write(ProgressCallback progressCallback, double length, final InputStream inputStream, String filepath) throws IOException {

        // Opened outside the try, but named as a resource there, so it is closed together with the
        // buffered input.
        final OutputStream outputStream = new FileOutputStream(filepath);

        try (outputStream; BufferedInputStream input = new BufferedInputStream(inputStream)) {

            final byte[] dataBuffer = new byte[512];
            int readBytes;
            long totalBytes = 0;
            while ((readBytes = input.read(dataBuffer)) != -1) {
                totalBytes = totalBytes + readBytes;
                outputStream.write(dataBuffer, 0, readBytes);
                // Floating-point division, so a length of 0 yields Infinity and not an exception.
                progressCallback.onProgress(totalBytes / length);
            }
        }
    }
}
