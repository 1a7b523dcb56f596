/*
 * Holds one MediaPlayer at a time and a playlist position; each new track releases the old player,
 * builds a fresh one and prepares it asynchronously, with startOnReady and seekOnReady carrying
 * the caller's wishes until onPrepared. It binds to AudioCacheService on create, prefers a cached
 * file when there is one and mirrors playback into the cache's per-URL state. Every state change
 * goes into the field and the playlist and is broadcast locally with the current item.
 */
package com.syratix.SodaisAndShuraim;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a playlist through MediaPlayer: a file the audio cache holds plays from
 * that file, local and asset items from their own path, other items stream from their URL.
 * Started with PLAY, PAUSE and STOP, and bound by the screens; it broadcasts STATE_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED and ERROR locally.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public static final String ACTION_PLAY = "com.syratix.SodaisAndShuraim.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.syratix.SodaisAndShuraim.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.syratix.SodaisAndShuraim.audio.action.STOP";
    public static final String EXTRA_TRACK_INDEX = "com.syratix.SodaisAndShuraim.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.syratix.SodaisAndShuraim.extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_TO = "com.syratix.SodaisAndShuraim.extra.SEEK_TO";
    static final String BROADCAST_PREFIX = "com.syratix.SodaisAndShuraim.broadcast.";

    public int playerType;
    public PlaybackState state = PlaybackState.Stopped;
    public int playingTrackIndex = -1;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release; position, duration and seek rely on it to
     * know the player can be queried.
     */
    private boolean prepared;
    /**
     * Whether onPrepared should start playback or leave the track paused.
     */
    private boolean startOnReady;
    /**
     * True when the data source is a network URL rather than a file; set for each track in play.
     */
    private boolean streaming;
    /**
     * Milliseconds to seek to once prepared; 0 means no seek.
     */
    private int seekOnReady;
    private LocalBroadcastManager broadcastManager;
    /**
     * Null until the binding connects and after it drops; every use checks for null.
     */
    private AudioCacheService audioCacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Until this binding connects, play cannot see cached files and cache states are not
        // recorded.
        bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
            cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return START_NOT_STICKY;
        // A missing extra keeps the current player type; a PLAY without a track index replays the
        // current index, and the seek default -1 means no seek.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, playingTrackIndex), intent.getIntExtra(EXTRA_SEEK_TO, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service just
        // to deliver a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * The item at playingTrackIndex, or an empty item with URL "".
     */
    public AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getItem(playingTrackIndex) : null;
        return item != null ? item : new AudioItem();
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return player != null && streaming;
    }

    public boolean isLocalPlayback() {
        return player != null && !streaming;
    }

    public int getPosition() {
        // releasePlayer clears prepared whenever player becomes null, so prepared implies a live
        // player here.
        return prepared ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public void setStartOnReady(boolean startOnReady) {
        this.startOnReady = startOnReady;
    }

    /**
     * Before the player is prepared, the position is kept and applied once it is.
     */
    public void seekTo(int ms) {
        if (!prepared) {
            seekOnReady = ms;
            return;
        }
        player.seekTo(ms);
        // Broadcast at once so that listeners learn the new position without waiting for playback.
        broadcastPosition(ms);
    }

    /**
     * Resumes the prepared track, or prepares the item at index and starts it when ready. Without
     * a playlist of its own (a download-and-play that ends after the screen has gone), the
     * podcast's playlist is played.
     */
    void play(int index, int seekTo) {
        if (playlist == null) playlist = Podcast21266_PlaylistManager.getPlaylist();
        if (playlist == null || !playlist.isValidIndex(index)) return;
        startOnReady = true;
        // The same track already prepared is resumed, with any requested seek applied first,
        // without rebuilding the player.
        if (index == playingTrackIndex && prepared) {
            if (seekTo >= 0) seekTo(seekTo);
            start();
            return;
        }
        // Release comes first so that its STOPPED cache state is recorded for the previous item,
        // before playingTrackIndex moves to the new one.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        playingTrackIndex = index;
        playlist.setCurrentIndex(index);
        // The -1 meaning no seek becomes 0, which onPrepared also treats as no seek.
        seekOnReady = Math.max(seekTo, 0);
        String cachedPath = audioCacheService != null && audioCacheService.hasFile(item.url)
            ? audioCacheService.getFilePath(item.url) : "";
        // && binds tighter than ||, so this streams when a downloadable item has no cached file or
        // when the item is stream-only. For example an uncached https item streams, the same item
        // once cached plays from the file, and a local or asset item never streams.
        streaming = cachedPath.length() == 0 && item.isDownloadable() || item.isStreamOnly();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (cachedPath.length() > 0) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(item.url.substring(AudioItem.ASSET_PREFIX.length()));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.url);
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failed setup goes through the same path as a player error: release, Stopped and an
            // ERROR broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void start() {
        player.start();
        // Streamed plays are recorded as STREAMING and file plays as PLAYING; recordCacheState may
        // turn the latter into DOWNLOADED.
        recordCacheState(streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        setState(PlaybackState.Playing);
    }

    void pause() {
        // Only a Playing track can pause; calls while Preparing, Paused or Stopped do nothing.
        if (state != PlaybackState.Playing) return;
        player.pause();
        recordCacheState(CacheItem.CacheState.PAUSED);
        setState(PlaybackState.Paused);
        broadcastPosition(getPosition());
    }

    /**
     * Stopping goes back to the start of the track.
     */
    void stop() {
        // With no player there is nothing to stop, and nothing is broadcast.
        if (player == null) return;
        releasePlayer();
        broadcastPosition(0);
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            // STOPPED is recorded only when a player existed, so repeated releases do not notify
            // the cache again.
            recordCacheState(CacheItem.CacheState.STOPPED);
        }
        prepared = false;
    }

    /**
     * The screens read an item's status from the audio cache service's state for its URL.
     * An item whose file is in the cache keeps DOWNLOADED while it plays and after it stops; only PAUSED is recorded for it.
     */
    private void recordCacheState(CacheItem.CacheState cacheState) {
        if (audioCacheService == null) return;
        String url = getCurrentItem().url;
        // For example a cached item that is paused records PAUSED, while playing or stopping it
        // records DOWNLOADED; an uncached item records the given state.
        boolean keepDownloaded = cacheState != CacheItem.CacheState.PAUSED && audioCacheService.hasFile(url);
        audioCacheService.setState(url, keepDownloaded ? CacheItem.CacheState.DOWNLOADED : cacheState);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Goes through seekTo now that prepared is true, so the player seeks and the position is
        // broadcast.
        if (seekOnReady > 0) seekTo(seekOnReady);
        if (startOnReady) start();
        else setState(PlaybackState.Paused);
    }

    /**
     * Moves on to the next item, or stops after the last one.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int next = playingTrackIndex + 1;
        if (playlist == null || !playlist.isValidIndex(next)) {
            stop();
            return;
        }
        // TRACK_CHANGED goes out before play, so listeners know the new index before the Preparing
        // state arrives.
        Intent intent = broadcast("TRACK_CHANGED");
        intent.putExtra(EXTRA_TRACK_INDEX, next);
        broadcastManager.sendBroadcast(intent);
        // 0 starts the next track at its beginning.
        play(next, 0);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = broadcast("ERROR");
        broadcastManager.sendBroadcast(intent);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) playlist.state = newState;
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra("com.syratix.SodaisAndShuraim.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // AudioItem is Parcelable, so the current item, an empty one when nothing is selected,
        // travels in the broadcast.
        intent.putExtra("com.syratix.SodaisAndShuraim.extra.CURRENT_ITEM", getCurrentItem());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition(int ms) {
        Intent intent = broadcast("POSITION_CHANGED");
        intent.putExtra("com.syratix.SodaisAndShuraim.extra.FILE", getCurrentItem().url);
        intent.putExtra("com.syratix.SodaisAndShuraim.extra.SEEK_POSITION", ms);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // Every broadcast carries the default category, so receivers that filter on it match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
