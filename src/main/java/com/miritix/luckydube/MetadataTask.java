package com.miritix.luckydube;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream's status from its SHOUTcast server's page /7.html, whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * A server that cannot be reached or answers anything else gives LoadResult.empty().
 */
class MetadataTask extends TrackInfoTask<String> {

    // Long enough for a server on the far side of a slow link, short enough that the progress
    // dialog does not hang on one that is gone.
    private static final int TIMEOUT_MILLISECS = 5000;
    // A status page is one short line; a server that sends more is not giving one, and one that
    // sends its stream instead would never end.
    private static final int MAX_PAGE_CHARS = 8192;

    MetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected LoadResult doInBackground(String... streamUrls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrls[0]);
            // The page is served at the stream's own host and port, whatever the stream's path.
            int port = stream.getPort() != -1 ? stream.getPort() : stream.getDefaultPort();
            connection = (HttpURLConnection) new URL("http", stream.getHost(), port, "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // A SHOUTcast server sends the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any other status, including a redirect that is not followed, counts as no status.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return LoadResult.empty();
            // The server names no charset; song titles come as the source sent them, today
            // mostly UTF-8.
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            // A cancelled task stops reading; AsyncTask delivers no result for it.
            while ((count = reader.read(buffer)) != -1 && ! isCancelled()) {
                page.append(buffer, 0, count);
                // Checked after each chunk, so at most MAX_PAGE_CHARS plus one buffer of 1024
                // chars is held.
                if (page.length() > MAX_PAGE_CHARS)
                    return LoadResult.empty();
            }
            reader.close();
            return parse(page.toString(), streamUrls[0]);
        } catch (IOException e) {
            return LoadResult.empty();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private LoadResult parse(String page, String streamUrl) {
        // The fields sit in html and body tags, and the title may hold entities such as &amp;.
        @SuppressWarnings("deprecation")
        String text = Html.fromHtml(page).toString().trim();
        // The song title comes last and may itself hold commas, so it takes the rest of the line.
        String[] fields = text.split(",", 7);
        if (fields.length < 7)
            return LoadResult.empty();
        LoadResult result = new LoadResult(fields[6].trim());
        try {
            // The order is fixed by the page: current listeners come first, then the stream
            // status.
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return LoadResult.empty();
        }
        return found(new AudioItem(result.getName(), "", streamUrl, AudioItem.Source.STREAM), result);
    }
}
