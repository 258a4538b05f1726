package com.miritix.luckydube;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

final class FileFetcher {
    interface ProgressCallback {
        int getBufferSize();

        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    static long fetch(String uri, File target, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        throw new UnsupportedOperationException("issue 6: cache");
    }
}
