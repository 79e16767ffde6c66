/*
 * doInBackground fetches using the first argument as the stream URL and returns a TrackMetadata or
 * null, which onPostExecute hands to the listener unchanged. The page is read whole, its body text
 * extracted with regular expressions and split into seven comma fields, the first six parsed as
 * integers.
 */
package com.mivorio.dev599241.app626400;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's figures from its server's status page, /7.html, whose body is
 * "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 * A page that cannot be read or parsed gives null.
 */
final class UrlInfoTask extends InfoLoadTask<String, TrackMetadata> {

  interface Listener {
    void onTrackInfoLoaded(TrackMetadata metadata);
  }

  private final Listener listener;

  UrlInfoTask(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackMetadata doInBackground(String... uris) {
    try {
      HttpURLConnection conn = (HttpURLConnection)new URL(new URL(uris[0]), "/7.html").openConnection();
      // The server sends the stream itself, not the page, to a client that is not a browser.
      conn.setRequestProperty("User-Agent", "Mozilla/5.0");
      StringBuilder html = new StringBuilder();
      try {
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
        try {
          String line;
          while ((line = reader.readLine()) != null) {
            // readLine strips line breaks, so the lines are joined with nothing between them
            // before the regexes run.
            html.append(line);
          }
        }
        finally {
          reader.close();
        }
      }
      finally {
        conn.disconnect();
      }
      // The figures are the text of the page's body. The song title may itself hold commas, so it
      // takes the rest of the text.
      String body = html.toString().replaceAll("(?is).*<body[^>]*>(.*?)</body>.*", "$1");
      // The limit of 7 leaves later commas inside the title: "12,1,40,100,30,128,A, B" yields the
      // title "A, B".
      String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
      if (fields.length < 7) {
        return null;
      }
      // A field that is not an integer throws NumberFormatException, caught below, so the task
      // returns null rather than partial figures.
      return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
        Integer.parseInt(fields[5].trim()), fields[6].trim());
    }
    catch (IOException | NumberFormatException e) {
      e.printStackTrace();
      return null;
    }
  }

  @Override
  protected void onPostExecute(TrackMetadata metadata) {
    // Called with null too, so the listener must handle a failed load.
    listener.onTrackInfoLoaded(metadata);
  }
}
