package com.miritix.luckydube;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URI into a file with a plain GET. The body goes to a partial file beside the target,
 * which becomes the target only once the whole body is in, so a target is never half written.
 */
final class FileFetcher {
    interface ProgressCallback {
        int getBufferSize();

        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    static final int CONNECT_TIMEOUT_MILLIS = 15000;
    static final int READ_TIMEOUT_MILLIS = 30000;

    private FileFetcher() {
    }

    /** The partial file that a fetch into target fills. */
    static File partialFile(File target) {
        return new File(target.getPath() + ".part");
    }

    /**
     * Sends the Accept header when there is one and refuses an answer whose MIME type is listed
     * as unacceptable, or whose HTTP status is not a success, with an IOException. The total
     * (0 when the server does not say) goes to setTotalBytes before the body; onProgress gets the
     * bytes so far after each full buffer and after the last part, and returning true stops the
     * fetch. Returns the file's length, or -1 when the callback stopped it and no target was
     * written.
     */
    static long fetch(String uri, File target, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        final URLConnection connection = new URL(uri).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(READ_TIMEOUT_MILLIS);
        if (acceptHeader != null && acceptHeader.length() > 0) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        final File partial = partialFile(target);
        boolean complete = false;
        try {
            // Connections that are not HTTP have no status, so they skip this check.
            if (connection instanceof HttpURLConnection) {
                // Asking for the status sends the request.
                final int status = ((HttpURLConnection) connection).getResponseCode();
                if (status < 200 || status >= 300) {
                    throw new IOException("HTTP " + status + " for " + uri);
                }
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are cut off and the type lowercased, so "Audio/MPEG; charset=x"
                // becomes "audio/mpeg"; the list must hold types in lowercase.
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
                }
            }
            // getContentLength gives -1 when the length is unknown or does not fit an int, and
            // both cases become 0.
            final long totalBytes = Math.max(0, connection.getContentLength());
            callback.setTotalBytes(totalBytes);
            // Asked after the total is known, since the callback may size its buffer by it.
            final byte[] buffer = new byte[Math.max(1, callback.getBufferSize())];
            long doneBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                int read = 0;
                // The loop ends after the pass that met end of stream, and that pass still writes
                // its last, shorter buffer.
                while (read != -1) {
                    int filled = 0;
                    // A read may return fewer bytes than asked, so this loop fills the buffer
                    // first. With a 4096-byte buffer, reads of 1500, 1500 and 1096 bytes give one
                    // progress call at 4096.
                    while (filled < buffer.length && (read = in.read(buffer, filled, buffer.length - filled)) != -1) {
                        filled += read;
                    }
                    if (filled > 0) {
                        out.write(buffer, 0, filled);
                        doneBytes += filled;
                        if (callback.onProgress(doneBytes)) {
                            // The streams close first, then finally deletes the partial file,
                            // since complete is still false.
                            return -1;
                        }
                    }
                }
            }
            // Checked only when the length is known; a body that ends early with no length given
            // passes.
            if (totalBytes > 0 && doneBytes != totalBytes) {
                throw new IOException("Incomplete download of " + uri + ": " + doneBytes + " of " + totalBytes + " bytes");
            }
            if (!partial.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
            complete = true;
            return doneBytes;
        } finally {
            if (!complete) {
                partial.delete();
            }
            // Disconnect runs on every path, including the refusals above.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
