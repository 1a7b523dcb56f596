/*
 * Parcelable record of one playlist entry whose URL prefix decides how it is played or cached. The
 * is* checks sort URLs into downloadable, asset, local and stream-only; an asset URL also starts
 * with "file:", so isLocal excludes assets first.
 */
package com.syratix.SodaisAndShuraim;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a playlist. The URL tells where it plays from: http(s) items are downloadable,
 * file paths are local, and file:///android_asset/ paths are in the app's assets.
 */
public class AudioItem implements Parcelable {
    static final String ASSET_PREFIX = "file:///android_asset/";

    /**
     * Starts as "" so that the prefix checks and isSameItem work on a default item.
     */
    public String url = "";
    public String title;
    public String description;
    public String artist;
    public String album;
    public String pubDate;
    public int durationSeconds;

    public AudioItem() {
    }

    /**
     * Fields are read in the order writeToParcel writes them; the two must change together.
     */
    protected AudioItem(Parcel in) {
        url = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        pubDate = in.readString();
        durationSeconds = in.readInt();
    }

    public boolean isSameItem(AudioItem other) {
        // Identity is the URL alone; title and the other fields are ignored.
        return other != null && url.equals(other.url);
    }

    public boolean isDownloadable() {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    public boolean isAsset() {
        return url.startsWith(ASSET_PREFIX);
    }

    public boolean isLocal() {
        return !isAsset() && (url.startsWith("file:") || url.startsWith("/"));
    }

    /**
     * A stream (rtsp://, for example) can be played but not downloaded.
     */
    public boolean isStreamOnly() {
        return !isDownloadable() && !isLocal() && !isAsset();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(pubDate);
        dest.writeInt(durationSeconds);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
