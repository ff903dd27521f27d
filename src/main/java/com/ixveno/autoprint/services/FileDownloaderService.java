/*
 * Fetches a URL with a plain GET and streams the body to a file through BinaryFileWriter. That
 * writer also reports progress to the given callback.
 */
package com.ixveno.autoprint.services;

import com.ixveno.autoprint.common.BinaryFileWriter;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a file to a path, reporting progress as the share of the body written.
 */
public class FileDownloaderService {

    public void download(ProgressCallback progressCallback, String url, String filePath) throws IOException {
        Request request = new Request.Builder().url(url).build();
        // A new OkHttpClient is built for every call. Try-with-resources closes the response, and
        // its body, once writing ends or fails.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // Any status outside 200-299 throws before a file is written, naming the status code
            // and the URL.
            if (!response.isSuccessful()) {
                throw new IOException("Download failed with status " + response.code() + ": " + url);
            }
            ResponseBody body = response.body();
            // OkHttp reports contentLength as -1 when the length is unknown, and that value is
            // passed on as it is.
            new BinaryFileWriter().write(progressCallback, body.contentLength(), body.byteStream(), filePath);
        }
    }
}
