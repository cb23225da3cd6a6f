package com.elrerex.juicewrld;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Synchronous HTTP downloads to a file.
 */
public final class FileTransfer {

    /**
     * Told the total size first, then the bytes received so far after each chunk and at the end.
     */
    public interface ProgressCallback {
        int getChunkSize();

        void setTotalBytes(long bytes);

        /**
         * @return true to stop the transfer
         */
        boolean onProgress(long progressBytes);
    }

    private FileTransfer() {
    }

    /**
     * GETs the URL into the file. Throws IOException for a response other than 2xx, for a
     * Content-Type in unacceptableMimeTypes, and for a failed transfer. A stopped or failed
     * transfer deletes what it wrote, so no partial file passes for a download.
     */
    public static void downloadFile(final String from, final File toFile, final String acceptHeader,
                                    final Collection<String> unacceptableMimeTypes, final ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters such as "; charset=utf-8" are not part of the media type.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + from);
                }
            }
            // An unknown length (-1) is reported as 0.
            callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            long chunkSize = callback.getChunkSize();

            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = -1;
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes >= Math.max(reported, 0) + chunkSize) {
                        reported = bytes;
                        if (callback.onProgress(bytes)) {
                            return;
                        }
                    }
                }
                // The end is reported unless the last chunk ended exactly there.
                if (bytes != reported && callback.onProgress(bytes)) {
                    return;
                }
                complete = true;
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
