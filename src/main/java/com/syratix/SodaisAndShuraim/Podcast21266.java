/*
 * The activity builds an empty list, starts a FeedTask, and fills the list when the task reports
 * back. FeedTask downloads and runs parseFeed on a worker thread, then calls showPlaylist on the
 * main thread. showPlaylist either shows the error text or stores the playlist in
 * Podcast21266_PlaylistManager, which must happen before a tap opens the episode screen. The row
 * position passed as TRACK_INDEX matches the playlist index because the adapter rows are added in
 * playlist order.
 */
package com.syratix.SodaisAndShuraim;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The podcast's episode list and the app's start. The RSS feed at R.string.podcast_feed_url is
 * read off the main thread into the playlist that Podcast21266_PlaylistManager holds; a tap
 * opens the episode screen on that track.
 */
public class Podcast21266 extends AndromoActivity {
    /**
     * Holds only episode titles, in the same order as the stored playlist.
     */
    private ArrayAdapter<String> adapter;

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast21266_activity_title);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.episode_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Podcast21266.this, Podcast21266_Episode.class);
                // The row position doubles as the playlist index because showPlaylist adds titles
                // in order.
                intent.putExtra("TRACK_INDEX", position);
                startActivity(intent);
            }
        });
        new FeedTask(this).execute(getString(R.string.podcast_feed_url));
    }

    /**
     * Runs on the main thread from onPostExecute. A null playlist means the fetch failed, and
     * error holds the text of the exception.
     */
    void showPlaylist(Playlist playlist, String error) {
        TextView status = findViewById(R.id.feed_status);
        if (playlist == null) {
            status.setText(getString(R.string.error_loading_feed, error));
            status.setVisibility(View.VISIBLE);
            return;
        }
        // Stored before the list is filled, so any row the user can tap already has its playlist
        // available.
        Podcast21266_PlaylistManager.setPlaylist(playlist);
        adapter.clear();
        for (int i = 0; i < playlist.size(); i++) adapter.add(playlist.getItem(i).title);
    }

    /**
     * What AudioCacheService sends when a download-and-play ends: PLAY of the track by the
     * podcast's player (type 2).
     */
    public static PendingIntent createPendingIntent(Context context, Playlist playlist, int trackIndex,
                                                    String title, int requestCode) {
        Intent intent = new Intent(AudioService.ACTION_PLAY, null, context.getApplicationContext(),
            AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
        // PendingIntents with the same requestCode and an equal intent are the same object, and
        // FLAG_UPDATE_CURRENT overwrites its extras. A distinct requestCode therefore keeps
        // separate tracks apart.
        return PendingIntent.getService(context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Reads an RSS feed into a playlist for the episode screen: each item's enclosure URL,
     * title, description, pubDate, author and itunes:duration. The parser reads names without
     * their namespace prefix.
     */
    static Playlist parseFeed(InputStream in) throws XmlPullParserException, IOException {
        Playlist playlist = new Playlist();
        playlist.activityClassName = Podcast21266_Episode.class.getName();
        playlist.classNameFragment = "Podcast21266_Episode";
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        AudioItem item = null;
        // The first title outside any item, normally the channel's own title, is copied into each
        // item as its album.
        String album = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            // Starts a new episode; an item seen before the channel title has a null album.
            if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                item = new AudioItem();
                item.album = album;
            } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                // Items without an enclosure URL are dropped, so every playlist entry has
                // something to play.
                if (item.url.length() > 0) playlist.add(item);
                item = null;
            } else if (event == XmlPullParser.START_TAG && "enclosure".equals(name) && item != null) {
                String url = parser.getAttributeValue(null, "url");
                if (url != null) item.url = url.trim();
            } else if (event == XmlPullParser.START_TAG && "title".equals(name) && item == null && album == null) {
                // nextText moves the parser to the matching END_TAG, so the loop's next call
                // continues after this element.
                album = parser.nextText().trim();
            } else if (event == XmlPullParser.START_TAG && item != null) {
                if ("title".equals(name)) item.title = parser.nextText().trim();
                else if ("description".equals(name)) item.description = parser.nextText().trim();
                else if ("pubDate".equals(name)) item.pubDate = parser.nextText().trim();
                else if ("author".equals(name)) item.artist = parser.nextText().trim();
                else if ("duration".equals(name)) item.durationSeconds = parseDuration(parser.nextText());
            }
        }
        return playlist;
    }

    /**
     * "ss", "mm:ss" or "hh:mm:ss" as seconds; 0 when unreadable.
     */
    static int parseDuration(String text) {
        // Each ":" part shifts the total up one unit. For example, "1:02:03" gives
        // ((0*60+1)*60+2)*60+3 = 3723 and "90" gives 90.
        int seconds = 0;
        try {
            for (String part : text.trim().split(":")) seconds = seconds * 60 + Integer.parseInt(part);
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }

    static class FeedTask extends AsyncTask<String, Void, Playlist> {
        private final Podcast21266 activity;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs these one after the
         * other, so the value set on the worker is seen on the main thread.
         */
        private String error;

        FeedTask(Podcast21266 activity) {
            this.activity = activity;
        }

        @Override
        protected Playlist doInBackground(String... urls) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                try {
                    InputStream in = connection.getInputStream();
                    try {
                        return parseFeed(in);
                    } finally {
                        in.close();
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException | XmlPullParserException e) {
                // Stores the exception's class and message, so showPlaylist can show why the feed
                // failed.
                error = e.toString();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Playlist playlist) {
            activity.showPlaylist(playlist, error);
        }
    }
}
