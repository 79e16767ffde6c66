/*
 * Fetches a URL's body into a file: openConnection prepares an HttpURLConnection,
 * hasUnacceptableContentType lets a caller reject a response by its MIME type, and downloadToFile
 * streams the body to disk in 16 KiB blocks while reporting to a ProgressCallback. downloadToFile
 * always disconnects the connection it is given, so the content-type check has to come before it.
 */
package com.mivorio.dev599241.app626400;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP helpers for fetching a file to disk with progress reports.
 */
public final class ImageDownloader {

    /**
     * Told the total size once, when the server gives it, then the bytes read so far after each
     * block. onProgress returns true to stop the download.
     */
    public interface ProgressCallback {
        void addBytes(long bytes);

        boolean onProgress(long bytesRead);
    }

    private ImageDownloader() {
    }

    /**
     * Opens an http(s) connection that follows redirects. accept and userAgent are sent when not
     * null.
     */
    public static HttpURLConnection openConnection(final String uri,
                                                   final String accept,
                                                   final String userAgent,
                                                   final int connectTimeoutMillis,
                                                   final int readTimeoutMillis) throws IOException {
        // The cast holds only for http and https addresses; another scheme makes it throw
        // ClassCastException. Nothing is sent yet: the request goes out on the first call that
        // needs the response.
        final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        // HttpURLConnection follows redirects only within one protocol, so an http to https
        // redirect comes back as the redirect response itself.
        connection.setInstanceFollowRedirects(true);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * True when the response's content type, without parameters, is one of the given types.
     */
    public static boolean hasUnacceptableContentType(final HttpURLConnection connection,
                                                     final Collection<String> types) {
        // getContentType connects if needed, so this sends the request; a missing Content-Type
        // header counts as acceptable.
        final String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // Parameters are cut off before comparing: "text/html; charset=UTF-8" becomes "text/html",
        // matched against types without regard to case.
        final String mimeType = contentType.split(";")[0].trim();
        for (String type : types) {
            if (type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to file. An error response throws (404 as FileNotFoundException).
     * A failed or stopped download leaves no file behind.
     */
    public static void downloadToFile(final HttpURLConnection connection,
                                      final File file,
                                      final ProgressCallback callback) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            // getContentLength is -1 when the header is missing or too large for an int, and then
            // the callback never learns a total.
            final long total = connection.getContentLength();
            if (total > 0) {
                callback.addBytes(total);
            }
            boolean complete = false;
            // complete is set only when the loop reaches end of stream; a stop from onProgress or
            // any exception leaves it false, so the finally deletes the partial file after out has
            // been closed.
            try (OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[16384];
                long bytesRead = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesRead += count;
                    // The return passes through both finally blocks, so a stopped download leaves
                    // no file and a closed connection.
                    if (callback.onProgress(bytesRead)) {
                        return;
                    }
                }
                complete = true;
            } finally {
                if (!complete) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
        } finally {
            // Runs on every path, including an error from getInputStream, so the connection cannot
            // be reused afterwards.
            connection.disconnect();
        }
    }
}
