/*
 * Shows one episode of a podcast playlist, with its title, description, date and artist, a seek
 * bar and play and pause controls, and lets the user stream, download, delete, share or rewind it.
 * Playback is delegated to AudioService and downloads and saved positions to AudioCacheService;
 * both are bound in onStart and unbound in onStop, so either reference may be null at any time.
 * The shared state is the playlist and trackIndex, which every handler uses through
 * getCurrentUrl() to decide whether an event concerns the displayed episode. Three local broadcast
 * receivers, registered in onStart and unregistered in onStop, turn service events into status
 * text, seek bar, button and menu updates.
 */
package com.syratix.SodaisAndShuraim;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast21266_Episode
        extends AndromoActivity {
    // Private variables
    private final Handler handler = new Handler();
    /**
     * Found in onCreate and again lazily in updateControlButtons, which shows exactly one of play
     * or pause depending on whether the displayed track is playing.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Parent area of the buttons; its click listener is swapped between the play and pause
     * listeners by updateControlButtons, and it also opens the context menu on long click.
     */
    private View buttonsView;
    /**
     * Playlist being browsed; it comes from Podcast21266_PlaylistManager, or is replaced by the
     * service's own instance when the two match, so that its current index and state follow the
     * service.
     */
    private Playlist playlist;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop; checked
     * before every use of audioService that needs a live binding.
     */
    private boolean serviceBound;
    /**
     * Set before bindService so that onStart and startAndBindAudioService do not bind a second
     * time while the connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested;
    /**
     * Toggled on every blinker tick; a tick shows the current time text when this is true and
     * hides it when false, so consecutive ticks alternate.
     */
    private boolean blinkVisible;
    /**
     * Tint for the control icons and texts; stays at this value until applyToolbarColor replaces
     * it with the theme colour or a toolbar swatch.
     */
    private int tintColor = 0xDFFFFFFF;
    private TextView statusText;
    /**
     * Cached seek bar whose progress and max are in milliseconds; onStop sets it to null, which
     * also ends the progressUpdater loop because its run checks for null first.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Looked up lazily by hideDownloadProgress and by the download progress receiver.
     */
    private ProgressBar downloadProgress;
    /**
     * Non-null only while bound; all call sites null-check it because playback actions can arrive
     * before the connection completes or after onStop.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * A non-null receiver means it is currently registered with localBroadcastManager; onStart
     * creates and registers each, and onStop unregisters and nulls each.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so one reachability object is shared by all instances of this activity.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    /**
     * Static switch gating the download and cancel entries in both the context menu and the
     * options menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * Same roles as serviceBound and serviceBindRequested, but for the cache service, which is
     * also started and not only bound.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStartRequested;
    /**
     * Index of the displayed episode in playlist, -1 before any track is loaded; loadTrack sets it
     * only when the playlist has an item at the index, and it survives recreation through the
     * "Track" saved-state key.
     */
    private int trackIndex = -1;
    private int toolbarColor;
    /**
     * These four items are captured in onCreateOptionsMenu and stay null until the options menu is
     * created, which is why every visibility update null-checks them.
     */
    private MenuItem gotoCurrentMenuItem;
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;
    // Enable sharing
    private boolean shareEnabled = false;
    /**
     * Default until onStart reads the user's choice from PodcastPreferences; the play button and
     * the Play context item use it, while the Stream item forces STREAM.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Reconciles the activity's playlist with the service's: a matching service playlist wins, an
     * idle service receives the activity's playlist, and a service busy with another playlist is
     * left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; if it yields null, nothing below runs
            // and serviceBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService != null) {
                serviceBound = true;

                // Update the seek bar
                updateSeekBar();

                // Sync playlist
                if (playlist != null) {
                    // A null or empty service playlist is treated the same as no playlist, so the
                    // activity's playlist is handed over in the else branch.
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist != null && currentPlaylist.size() != 0) {
                        // Using the service's instance means later calls such as getCurrentIndex()
                        // report the track the service is actually on.
                        if (playlist.matches(currentPlaylist)) {
                            // If the service is playing (or paused) the same playlist, use the service instance of the playlist
                            playlist = currentPlaylist;
                        } else if (currentPlaylist.state != AudioService.PlaybackState.Preparing && currentPlaylist.state != AudioService.PlaybackState.Playing && currentPlaylist.state != AudioService.PlaybackState.Paused) {
                            // If the service is not playing, use the activity instance of the playlist
                            audioService.setPlaylist(playlist);
                            // Player type 2 is the same value this activity sends in PLAYER_TYPE
                            // extras and requires in STATE_CHANGED broadcasts.
                            audioService.playerType = 2;
                        }
                    } else {
                        // If the service has no playlist, use the activity instance of the playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Update menu items
                    supportInvalidateOptionsMenu();

                    // Get current item
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                        // Blinking the time marks a paused track; it starts only when the
                        // displayed track is the playlist's current item and the service's current
                        // item is that same item.
                        if (audioService.state == AudioService.PlaybackState.Paused) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                if (audioItem.isSameItem(audioService.getCurrentItem())) {
                                    startBlinking();
                                }
                            }
                        }
                    }
                } else {
                    // With no playlist of its own, the activity adopts the service's playlist only
                    // when player type is 2 and the playlist was created for this activity class.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String thisClassName = getClass().getName();
                        // Either an exact class name match or a contained name fragment qualifies;
                        // the adopted playlist's current index then becomes the displayed track.
                        if (thisClassName.equals(servicePlaylist.activityClassName) || thisClassName.contains(servicePlaylist.classNameFragment)) {
                            playlist = servicePlaylist;
                            // Load track
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp) {
            // serviceBindRequested is left true here, so onStart does not bind again until onStop
            // has reset it.
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * Once the cache service is bound, it selects the cache files and shows the displayed
     * episode's download status and saved position.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // Set active file
                audioCacheService.setActiveFile("audio_cache.dat");

                // Pre-load file
                audioCacheService.preloadFile("Podcast21266_cache.dat");

                // Show download status and progress
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // Update status
                        updateStatus(currentItem.url);

                        // Update seek bar
                        boolean isPlayingCurrentItem = false;
                        // When the service is already playing this very track, progressUpdater
                        // owns the seek bar, so the stored position is restored only for tracks
                        // that are not playing.
                        if (audioService != null && playlist.matches(audioService.getPlaylist()) && audioService.playingTrackIndex == trackIndex) {
                            isPlayingCurrentItem = true;
                        }
                        if (!isPlayingCurrentItem) {
                            // Restore seek progress
                            restoreSeekProgress(currentItem.url);
                        }
                    }

                    // Update menu items
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };
    int parentActivityIndex = -1;
    /**
     * Each run flips the current time text between visible and invisible; stopBlinking stops it
     * and forces the text back to visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Progress updater
    private Runnable progressUpdater = new Runnable() {
        // Mirrors the service position on the seek bar and reposts itself every 1000 ms while the
        // service is playing; the loop ends when playback pauses or stops, or when onStop clears
        // seekBar.
        @Override
        public final void run() {
            if (seekBar != null) {
                if (null != audioService &&
                        (audioService.isPlaying() || audioService.isPaused())) {

                    // Update the position of the displayed track
                    boolean isPlayingCurrentItem = false;
                    // Only the displayed track moves the bar; for another track the loop keeps
                    // running but leaves the bar untouched.
                    if (playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.playingTrackIndex == trackIndex) {
                        isPlayingCurrentItem = true;
                    }
                    if (isPlayingCurrentItem) {
                        int serviceCurrentPos = audioService.getPosition();
                        // A position of 0 or less shows 0:00; for example 95000 ms is formatted by
                        // TimeFormatter and set as progress 95000.
                        if (serviceCurrentPos > 0) {
                            seekBar.setProgress(serviceCurrentPos);
                            setCurrentTime(TimeFormatter.formatTime(serviceCurrentPos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    // Update again in 1 sec while playing
                    if (audioService.isPlaying()) {
                        // Posting on the view ties the callback to the seek bar's message queue;
                        // the next run rechecks every condition.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns the cached seek bar, looking it up again after onStop has cleared it; may still
     * return null if the layout has none.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache service's state and falls back only when it reports NONE or the service is
     * unbound; for example a downloaded file being played shows DOWNLOADED rather than the PLAYING
     * fallback.
     */
    private CacheItem.CacheState resolveCacheState(String fileUri, CacheItem.CacheState fallbackState) {
        CacheItem.CacheState actualCacheState = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            actualCacheState = audioCacheService.getState(fileUri);
        }
        if (actualCacheState != CacheItem.CacheState.NONE) {
            return actualCacheState;
        }
        return fallbackState;
    }

    /**
     * A swatchRgb of -1 selects the toolbar theme colour; otherwise the given colour is used as
     * the tint for the play and pause icons and five text views.
     */
    private void applyToolbarColor(int swatchRgb) {
        // Get background color and set tint color accordingly
        if (swatchRgb == -1) {
            // Get default background color
            int themeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            // If the theme attribute cannot be resolved, the previous tintColor is kept.
            if (themeResId != 0) {
                tintColor = ThemeUtils.getThemeResourceId(this, themeResId);
                tintColor = ThemeUtils.getColorValue(tintColor);
            }
        } else {
            tintColor = swatchRgb;
        }
        // Set text color
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            // SRC_IN replaces the icon's colour while keeping its shape, so the icons take the
            // tint exactly.
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(tintColor);
        }
        TextView nowPlayingText = findViewById(R.id.status_text);
        if (nowPlayingText != null) {
            nowPlayingText.setTextColor(tintColor);
        }
        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(tintColor);
        }
        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }
        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    /**
     * Starting the service before binding keeps it running after this activity unbinds in onStop.
     */
    private void startAndBindAudioService(Intent intent) {
        startService(intent);
        // When already bound no connection callback will fire, so the seek bar is refreshed here
        // instead.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Update the seek bar and time
            updateSeekBar();
        }
    }

    /**
     * Adds an entry only if that id is not already in the menu, so branches that offer the same
     * action cannot duplicate it.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int labelStringId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, labelStringId);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast21266_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Reachability is decided by the shared static object for the "material" style.
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    /**
     * The parent list activities are the class names in activity_000_classes; searchArrays scans
     * the same array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the ids 11 to 19 that onCreateContextMenu adds; each handled id returns true and any
     * other id goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        switch (item.getItemId()) {
            // Stream the episode
            case 14:
                // Stream always uses STREAM mode regardless of the preference.
                playEpisode(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                break;
            // Download the episode
            case 12:
                // A bound cache service is called directly; otherwise an explicit DOWNLOAD intent
                // is sent so the request is still made before the binding exists.
                if (audioCacheService != null) {
                    audioCacheService.queueDownload(getCurrentUrl(), false);
                } else {
                    // Download the current file in the cache service
                    Intent serviceIntent = new Intent("com.syratix.SodaisAndShuraim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    // Download the file at the specified URI
                    serviceIntent.putExtra("com.syratix.SodaisAndShuraim.extra.FROM_URI", getCurrentUrl());
                    // No autoplay
                    serviceIntent.putExtra("com.syratix.SodaisAndShuraim.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                break;
            // Cancel the download
            case 13:
                // Cancelling needs a bound cache service; without one nothing is sent.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                break;
            // Download and play the episode
            case 11:
                // Download and play needs a displayed track; with no playlist or no item at
                // trackIndex nothing happens.
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Generate PendingIntent for auto-start
                        int rc = RequestCodeGenerator.generate();
                        // A new request code from RequestCodeGenerator keeps this PendingIntent
                        // from being matched to an earlier one that differs only in its extras.
                        PendingIntent pi = Podcast21266.createPendingIntent(this, playlist, trackIndex, audioItem.title, rc);

                        // The PendingIntent travels with the request, either as a call argument or
                        // as the AUTOPLAY_INTENT extra, to open this episode once the download
                        // completes.
                        if (audioCacheService != null) {
                            // Download the specified file and start playback when done
                            audioCacheService.downloadFile(getCurrentUrl(), false, true, pi);
                        } else {
                            // Download the specified file and start playback when done
                            Intent serviceIntent = new Intent("com.syratix.SodaisAndShuraim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            // Download the file at the specified URI
                            serviceIntent.putExtra("com.syratix.SodaisAndShuraim.extra.FROM_URI", getCurrentUrl());
                            // Start playback once the download is finished
                            serviceIntent.putExtra("com.syratix.SodaisAndShuraim.extra.AUTOPLAY", true);
                            // Start playback when download is finished
                            serviceIntent.putExtra("com.syratix.SodaisAndShuraim.extra.AUTOPLAY_INTENT", pi);
                            startService(serviceIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Delete the downloaded file
            case 19:
                // Deletion is requested directly when bound, otherwise through an explicit DELETE
                // intent; the DELETED broadcast then updates this screen.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    // Delete the specified file from the cache
                    Intent serviceIntent = new Intent("com.syratix.SodaisAndShuraim.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    // Delete the file at the specified URI
                    serviceIntent.putExtra("com.syratix.SodaisAndShuraim.extra.FROM_URI", getCurrentUrl());
                    startService(serviceIntent);
                }
                break;
            // Play
            case 15:
                // Play uses the preferred playback mode, unlike Stream above.
                playEpisode(playbackMode);
                getActivityTitleForAnalytics();
                break;
            // Pause
            case 16:
                // Pausing is only requested when the service's playing track is the displayed one.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                break;
            // Stop
            case 17:
                // STOP is sent only when the service holds this playlist, so another playlist's
                // playback is never stopped from here.
                if (isPlaylistActive()) {
                    // Stop playback
                    Intent serviceIntent = new Intent("com.syratix.SodaisAndShuraim.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                break;
            // Rewind
            case 18:
                {
                    // Rewinds the service to 0 ms and stores 0 as the saved position of the
                    // playlist's current item, which is the item the service is playing.
                    if (isPlaylistActive()) {
                        // Seek to the beginning
                        audioService.seekTo(0);
                        // Set current position in cache service
                        if (audioCacheService != null) {
                            if (playlist != null) {
                                AudioItem currentItem = playlist.getCurrentItem();
                                if (currentItem != null) {
                                    audioCacheService.setProgress(currentItem.url, 0);
                                }
                            }
                        }
                        // The seek bar is reset only if the displayed track is the one playing;
                        // otherwise it keeps showing the displayed track's saved position.
                        if (getSeekBar() != null) {
                            // Update the seek bar and time if this is the currently playing track
                            boolean isPlayingCurrentItem = false;
                            if (playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.playingTrackIndex == trackIndex) {
                                isPlayingCurrentItem = true;
                            }
                            if (isPlayingCurrentItem) {
                                seekBar.setProgress(0);
                                setCurrentTime("0:00");
                            }
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the controls and restores the displayed index; the playlist itself is resolved later
     * in onStart.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Get local broadcast manager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Podcast21266_activity_title);

        // Listener for control bar
        ViewStub stub = findViewById(R.id.music_controls);
        // The control bar is inflated from episode_controls before the findViewById calls below,
        // so any controls it supplies exist by the time they are looked up.
        if (stub != null) {
            // Inflate custom buttons
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation yields nothing, the stub is hidden so no empty space is left.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Install click listeners
        playButton = findViewById(R.id.play);
        // A click plays and a long click opens the context menu built in onCreateContextMenu.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Register context menu, which will be shown when the button is long-clicked
            registerForContextMenu(playButton);
        }
        pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            // Register context menu, which will be shown when the button is long-clicked
            registerForContextMenu(pauseButton);
        }

        // Registering the surrounding area too makes the context menu reachable around the
        // buttons, not only on them.
        buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            // Register context menu, which will be shown when the area around the button is long-clicked
            registerForContextMenu(buttonsView);
        }

        // Set parent activity index
        if (parentActivityIndex == -1) {
            // Looked up once per instance; loadTrack uses it to resolve the parent activity's
            // title.
            parentActivityIndex = searchArrays();
        }

        // Restore state
        if (null != icicle) {
            // Only the index is saved and restored; the playlist is fetched again from the
            // playlist manager.
            trackIndex = icicle.getInt("Track");
            if (null != playlist && -1 != trackIndex) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            // Get intent's extras
            Intent intent = getIntent();
            if (intent != null) {
                // Get track index from intent
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                // Get playlist instance from static instance manager
                playlist = Podcast21266_PlaylistManager.getPlaylist();

                // Load selected track
                loadTrack(index);
            }
        }

        // Load ad
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the toolbar
        applyToolbarColor(-1);
    }

    // Finds this activity's index in the parent class name arrays, or -1
    private int searchArrays() {
        // One array is searched; the comparison string is the Podcast21266 class, so this returns
        // the position of that class in the parent list, or -1 when absent.
        int[] classArrays = {R.array.activity_000_classes};
        for (int arrayId : classArrays) {
            String[] classNames = getResources().getStringArray(arrayId);
            // Entries are stored without the package, so the package name plus a dot is prefixed
            // before comparing; entry "Podcast21266" matches when the package is
            // com.syratix.SodaisAndShuraim.
            String prefix = getPackageName() + ".";
            for (int index = 0; index < classNames.length; index++) {
                if ("com.syratix.SodaisAndShuraim.Podcast21266".equals(prefix + classNames[index])) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Builds the long-click menu for the displayed episode; apart from the header, entries are
     * added only when both the cache service and the playlist are available.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a bound cache service nothing is known about downloads, so only the header title
        // is shown.
        if (audioCacheService != null && playlist != null) {
            // Playing is offered directly unless the item must be downloaded and is not cached
            // yet, in which case download, stream, pause and stop are decided in the branch below.
            boolean canPlay = true;

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                // Example: a downloadable item not in the cache sets canPlay to false and may
                // offer download, cancel, stream, pause and stop instead of Play.
                if (audioItem.isDownloadable() && !audioCacheService.hasFile(getCurrentUrl())) {
                    canPlay = false;
                    // Can download
                    if (downloadEnabled && isDownloadable(getCurrentUrl())) {
                        // Ids 11 and 12 are download-and-play and download-only, handled in
                        // onContextItemSelected.
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);

                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    // Check for cancellable item
                    if (isQueuedOrDownloading(getCurrentUrl())) {
                        // Cancel is offered while the file is queued or downloading.
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    // Streaming is offered only when the cache state is none of streaming,
                    // downloading, downloaded, playing or paused.
                    boolean canStream = false;

                    CacheItem.CacheState state;
                    String fileUri = getCurrentUrl();
                    if (audioCacheService != null) {
                        state = audioCacheService.getState(fileUri);
                        // Stream only if the file isn't already streaming, downloading, downloaded or in use
                        if (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.PAUSED) {
                            canStream = true;
                        }
                    }
                    if (canStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    // Pause needs the displayed track to be the service's playing track and the
                    // service to be playing; stop also accepts a paused service.
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Play is offered unless the displayed track is already playing; pause and stop follow
            // the same tests as in the download branch.
            if (canPlay) {
                // With the service unbound, isCurrentTrackPlaying() returns false, so the
                // short-circuit adds Play without dereferencing audioService.
                if (audioService == null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    // Can play and audio service is bound
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        // If we're playing this track, don't show the play button
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind
            if (seekBar != null && seekBar.getProgress() > 0) {
                // Rewind appears only when the seek bar is past 0 ms.
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete item
            if (audioCacheService.hasFile(getCurrentUrl())) {
                // Delete appears whenever the current URL is in the cache, even if the item is
                // also playable.
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Inflates the options menu, keeps references to the items whose visibility changes with
     * download and playback state, and removes or pins the share item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Store menu items
        gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);

        // shareEnabled is false here, so the share item is removed from the menu.
        if (shareEnabled) {
            // Always show share menu item in action bar and set icon
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Remove share menu
            menu.removeItem(R.id.share);
        }

        // Delegates the final menu setup to the base class with the inflater and the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles a new episode request when the activity is already running.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Replacing the stored intent lets later getIntent() calls, such as in onStart, read
            // the new TRACK_INDEX.
            setIntent(intent);
            // Get current playlist from static instance manager
            Playlist newPlaylist = Podcast21266_PlaylistManager.getPlaylist();
            // The playlist is replaced only when the manager has one; otherwise the old playlist
            // stays.
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            // A missing TRACK_INDEX gives -1, which leaves the displayed track unchanged.
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    /**
     * Handles options menu actions; each handled id returns true and any other goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AudioItem audioItem;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                {
                    // Show the current track
                    int resId;
                    // Jumps to the playlist's current track; with no current track or no playlist
                    // a toast explains why instead.
                    if (playlist != null) {
                        int currentIndex = playlist.getCurrentIndex();
                        if (currentIndex != -1) {
                            loadTrack(currentIndex);
                            return true;
                        } else {
                            resId = R.string.no_current_track;
                        }
                    } else {
                        resId = R.string.error_no_playlist;
                    }
                    Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                }
                return true;
            // Same download path as context item 12: direct call when bound, otherwise an explicit
            // DOWNLOAD intent without autoplay.
            case R.id.download:
                // Download the current file
                if (audioCacheService != null) {
                    audioCacheService.queueDownload(getCurrentUrl(), false);
                } else {
                    // Download the current file in the cache service
                    Intent serviceIntent = new Intent("com.syratix.SodaisAndShuraim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    // Download the file at the specified URI
                    serviceIntent.putExtra("com.syratix.SodaisAndShuraim.extra.FROM_URI", getCurrentUrl());
                    // No autoplay
                    serviceIntent.putExtra("com.syratix.SodaisAndShuraim.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            // Cancelling needs a bound cache service; the cancel broadcast then refreshes the
            // status.
            case R.id.cancel_download:
                {
                    if (audioCacheService != null) {
                        audioCacheService.cancelDownload(getCurrentUrl());
                    }
                }
                return true;
            // Builds the text "title (artist, album, date) url" for a share intent, omitting any
            // part that is missing.
            case R.id.share:
                {
                    // Share playlist and current item
                    String title = getTitle().toString();

                    // Without a playlist the activity title is shared; with a playlist but no item
                    // at trackIndex the shared title becomes an empty string.
                    if (playlist != null) {
                        String sharedText = "";
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String updatedTitle = audioItem.title;

                            boolean hasArtist = false;
                            boolean hasAlbum = false;
                            boolean hasPubDate = false;

                            String artist = audioItem.artist;
                            if (null != artist && artist.length() > 0) {
                                hasArtist = true;
                            }

                            String album = audioItem.album;
                            if (null != album && album.length() > 0) {
                                hasAlbum = true;
                            }

                            String pubDate = audioItem.pubDate;
                            if (pubDate != null && pubDate.length() > 0) {
                                hasPubDate = true;
                            }

                            // Example: artist "A" and album "B" give "T (A, B, <date>)", only
                            // album "B" gives "T (B, <date>)", and only a parsable date gives "T
                            // (<date>)"; a date that DateParser cannot parse is left out.
                            if (hasArtist || hasAlbum || hasPubDate) {
                                updatedTitle += " (";
                                if (hasArtist) {
                                    updatedTitle += artist;
                                    if (hasAlbum) {
                                        updatedTitle += ", " + album;
                                    }
                                    if (hasPubDate) {
                                        // The date is shown abbreviated and without a time,
                                        // formatted for the device locale.
                                        Date d = DateParser.parse(pubDate);
                                        if (d != null) {
                                            updatedTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                } else {
                                    if (hasAlbum) {
                                        updatedTitle += album;
                                        if (hasPubDate) {
                                            Date d = DateParser.parse(pubDate);
                                            if (d != null) {
                                                updatedTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                            }
                                        }
                                    }
                                }
                                // Only a date: add it on its own
                                if (!hasArtist && !hasAlbum && hasPubDate) {
                                    Date d = DateParser.parse(pubDate);
                                    if (d != null) {
                                        updatedTitle += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                                updatedTitle += ")";
                            }

                            // Add URI to shared text
                            sharedText = updatedTitle + " " + audioItem.url;
                        }
                        title = sharedText;
                    }

                    // Make a shareable text
                    String shareString = getString(R.string.listening_to, title);
                    // ACTION_SEND with text/plain lets the user pick any app that accepts shared
                    // text.
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareString);
                    startActivity(intent);
                }
                return true;
            // Same delete path as context item 19.
            case R.id.delete:
                // Delete the current file
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    // Delete the specified file from the cache
                    intent = new Intent("com.syratix.SodaisAndShuraim.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    // Delete the file at the specified URI
                    intent.putExtra("com.syratix.SodaisAndShuraim.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            // Like the rewind context item: seeks the service to 0, stores 0 for the service's
            // current item, and resets the bar only if the displayed track is playing.
            case R.id.rewind:
                {
                    if (isPlaylistActive()) {
                        // Seek to the beginning
                        audioService.seekTo(0);
                        // Set current position in cache service
                        if (audioCacheService != null) {
                            if (playlist != null) {
                                AudioItem currentItem = playlist.getCurrentItem();
                                if (currentItem != null) {
                                    audioCacheService.setProgress(currentItem.url, 0);
                                }
                            }
                        }
                        if (getSeekBar() != null) {
                            // Update the seek bar and time if this is the currently playing track
                            if (isCurrentTrackPlaying()) {
                                seekBar.setProgress(0);
                                setCurrentTime("0:00");
                            }
                        }
                    }
                }
                return true;
            case R.id.preferences:
                // Show preferences activity
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Stop is sent only when the service holds this playlist.
            case R.id.stop:
                if (isPlaylistActive()) {
                    // Stop playback
                    intent = new Intent("com.syratix.SodaisAndShuraim.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Recomputes visibility of the goto, download, cancel and delete items each time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hide the "Goto Current Track" menu item if the current item is being displayed
        if (gotoCurrentMenuItem != null) {
            if (playlist != null && audioService != null) {
                // Goto is offered only when the service holds this playlist, it has a current
                // track, and that track is not the one displayed.
                boolean isPlaylistActive = playlist.matches(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentMenuItem.setVisible(isPlaylistActive && (currentIndex != -1) && (currentIndex != trackIndex));
            } else {
                gotoCurrentMenuItem.setVisible(false);
            }
        }

        // Hide the download and cancel menu items if they don't apply to the
        // current item
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String fileUri = getCurrentUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean downloadable = false;
            if (currentItem != null) {
                // An item counts as downloadable only if it allows downloads and is not already
                // cached.
                if (currentItem.isDownloadable() && !audioCacheService.hasFile(fileUri)) {
                    downloadable = true;
                }
            }
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(downloadable && isDownloadable(fileUri));
            }
            if (cancelDownloadMenuItem != null) {
                // Cancel is shown while the file is queued or downloading.
                cancelDownloadMenuItem.setVisible(downloadable && isQueuedOrDownloading(fileUri));
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(audioCacheService.hasFile(getCurrentUrl()));
            }
        } else {
            // Without downloads enabled, a bound cache service or a playlist, all three
            // download-related items are hidden.
            if (null != downloadMenuItem) {
                downloadMenuItem.setVisible(false);
            }
            if (null != cancelDownloadMenuItem) {
                cancelDownloadMenuItem.setVisible(false);
            }
            if (null != deleteMenuItem) {
                deleteMenuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the displayed index so onCreate can restore it after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        // Save the displayed track index
        icicle.putInt("Track", trackIndex);
    }

    /**
     * Resolves the playlist and displayed track, then binds the audio service, starts and binds
     * the cache service and registers the receivers; the order lets loadTrack run before any
     * service is available.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Ensure the latest playlist is loaded
        if (playlist == null) {
            // Get current playlist from static instance manager
            playlist = Podcast21266_PlaylistManager.getPlaylist();
        }

        // A track shown before takes priority over the intent's TRACK_INDEX, so returning to the
        // screen keeps the last displayed episode.
        if (playlist != null) {
            int index = -1;
            if (trackIndex != -1) {
                // Reload the track shown before
                index = trackIndex;
                loadTrack(index);
            } else {
                // Get the track index from the intent
                Intent intent = getIntent();
                if (null != intent) {
                    // An intent without TRACK_INDEX leaves nothing loaded, and trackIndex stays
                    // -1.
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (-1 != index) {
                        loadTrack(index);
                    }
                }
            }
        }

        // Set playback mode
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Bind audio service
        if (!serviceBound && !serviceBindRequested) {
            // The audio service is only bound here, not started; startService is sent later, when
            // playback is requested.
            serviceBindRequested = true;
            // The intent carries player type 2 so the service's connection and broadcasts can be
            // matched to this kind of player.
            Intent serviceIntent = new Intent("com.syratix.SodaisAndShuraim.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Set player type
            serviceIntent.putExtra("com.syratix.SodaisAndShuraim.extra.PLAYER_TYPE", 2);
            // Bind service
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound so that it keeps running after this
        // activity unbinds.
        if (!cacheServiceBound && !cacheServiceStartRequested) {
            cacheServiceStartRequested = true;
            Intent serviceIntent = new Intent("com.syratix.SodaisAndShuraim.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            // BIND_IMPORTANT raises the bound service's priority to that of this client.
            bindService(serviceIntent, audioCacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else {
            // When already bound from before, the active and preloaded cache files are set again,
            // since another screen may have changed them.
            if (cacheServiceBound) {
                if (audioCacheService != null) {
                    // Set active file
                    audioCacheService.setActiveFile("audio_cache.dat");
                    // Pre-load file
                    audioCacheService.preloadFile("Podcast21266_cache.dat");
                }
            }
        }

        // Register for state updates
        if (audioServiceReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.syratix.SodaisAndShuraim.broadcast.STATE_CHANGED");
            filter.addAction("com.syratix.SodaisAndShuraim.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syratix.SodaisAndShuraim.broadcast.POSITION_CHANGED");
            filter.addAction("com.syratix.SodaisAndShuraim.broadcast.TRACK_CHANGED");
            filter.addAction("com.syratix.SodaisAndShuraim.broadcast.ERROR");
            // With the default category added, broadcasts carrying that category still match this
            // filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register for download updates
        if (fileDownloaderReceiver == null) {
            // Raw downloader events: progress, completion, cancellation and errors, handled by
            // FileDownloaderReceiver.
            IntentFilter filter = new IntentFilter("com.syratix.SodaisAndShuraim.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.syratix.SodaisAndShuraim.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.syratix.SodaisAndShuraim.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.syratix.SodaisAndShuraim.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Register for broadcasted downloads
        if (audioCacheServiceReceiver == null) {
            // Cache service events, handled by AudioCacheServiceReceiver; each handler ignores
            // events for any URL other than the displayed one.
            IntentFilter filter = new IntentFilter("com.syratix.SodaisAndShuraim.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.syratix.SodaisAndShuraim.AudioCache.broadcast.LOADED");
            filter.addAction("com.syratix.SodaisAndShuraim.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.syratix.SodaisAndShuraim.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.syratix.SodaisAndShuraim.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.syratix.SodaisAndShuraim.AudioCache.broadcast.DELETED");
            filter.addAction("com.syratix.SodaisAndShuraim.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.syratix.SodaisAndShuraim.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Update the seek bar if the player service is running
        updateSeekBar();
    }

    /**
     * Saves cache state, unbinds both services, unregisters all receivers and drops the cached
     * views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Runs before the unbinding below, while audioCacheService still refers to the bound
        // service.
        AudioCacheService.requestSave(this, audioCacheService);

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // Clearing the request flags lets the next onStart bind again.
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStartRequested = false;
            audioCacheService = null;
        }
        // Before unregistering, check if the receiver instance still exists
        if (audioServiceReceiver != null) {
            // Receivers are unregistered and nulled so onStart creates fresh ones; a null field
            // means there is nothing to unregister.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        statusText = null;
        // Clearing seekBar ends the progressUpdater loop on its next run and makes getSeekBar and
        // updateSeekBar look the view up again.
        seekBar = null;
    }

    /**
     * An empty URI never counts as current, which matters because getCurrentUrl returns "" when no
     * track is loaded.
     */
    private boolean isCurrentFile(String fileUri) {
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUrl());
    }

    /**
     * True when the service holds a matching playlist and its playing index equals the displayed
     * index; the service may be playing, paused or stopped.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.playingTrackIndex == trackIndex);
    }

    /**
     * Compares against the playlist's current index rather than the service's playing index, so it
     * works without a bound service.
     */
    private boolean isCurrentTrack() {
        boolean isCurrentTrack = false;
        if (playlist != null && playlist.getCurrentIndex() == trackIndex) {
            // This is the current track
            isCurrentTrack = true;
        }
        return isCurrentTrack;
    }

    /**
     * Used for the cancel item in updateMenuItems; only DOWNLOADING counts, while a QUEUED file
     * does not.
     */
    private boolean isDownloading(String fileUri) {
        boolean isDownloading = false;
        // If not in cache service, is not downloading
        if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getState(fileUri);
            if (cacheState == CacheItem.CacheState.DOWNLOADING) {
                isDownloading = true;
            }
        }
        return isDownloading;
    }

    /**
     * Counts queued and active downloads, for example a QUEUED file makes cancel available in the
     * context and options menus.
     */
    private boolean isQueuedOrDownloading(String fileUri) {
        boolean isQueuedOrDownloading = false;
        // If not in cache service, is not downloading
        if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getState(fileUri);
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                isQueuedOrDownloading = true;
            }
        }
        return isQueuedOrDownloading;
    }

    /**
     * Downloadable means not queued, downloading, downloaded or playing; with no cache service
     * nothing is downloadable.
     */
    private boolean isDownloadable(String fileUri) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState state = audioCacheService.getState(fileUri);
        return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * True when the service holds a playlist that matches this one, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Displays the episode at index and makes it the target of every later action; an index with
     * no item in the playlist, including -1, leaves everything unchanged.
     */
    private void loadTrack(int index) {
        if (null != playlist) {
            // Get track based on index
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                // Remember the track index
                trackIndex = index;

                String title = audioItem.title;
                String description = audioItem.description;
                String pubDate = "";
                // A date DateParser can read is shown relative to now at minute granularity; an
                // unreadable date is shown as its raw text.
                if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
                    Date d = DateParser.parse(audioItem.pubDate);
                    Date now = new Date();
                    if (d != null) {
                        pubDate = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        pubDate = audioItem.pubDate;
                    }
                }

                TextView titleText = findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                // The position text shows one-based numbers, so trackIndex 0 in a playlist of 12
                // passes 1 and 12 to the x_of_y string.
                TextView textViewTrack = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Get associated strings
                    String xOfY = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textViewTrack != null) {
                        textViewTrack.setText(xOfY);
                        textViewTrack.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textViewTrack != null) {
                        textViewTrack.setVisibility(View.GONE);
                    }
                }

                TextView textViewDate = findViewById(R.id.date_text);
                // The date line is hidden when there is no date text at all.
                if (pubDate != null && pubDate.length() > 0) {
                    if (textViewDate != null) {
                        textViewDate.setText(pubDate);
                        textViewDate.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textViewDate != null) {
                        textViewDate.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // Set description text or a message saying no description found
                    if (null == description) {
                        // A null description shows the no_description text, while an empty
                        // description is shown as empty.
                        description = getString(R.string.no_description);
                    }
                    descriptionText.setText(description);
                }

                // The artist heading, divider and text are shown or hidden together, depending on
                // whether the artist is non-empty.
                TextView artistHeadingText = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);
                String artist = audioItem.artist;
                if (artist != null && artist.length() > 0) {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                // Update status
                updateStatus(audioItem.url);
                // The download progress bar stays visible only while this file is downloading; any
                // other state hides it.
                CacheItem.CacheState cacheState = getCacheState(audioItem.url);
                if (cacheState == CacheItem.CacheState.DOWNLOADING) {
                    // Keep the progress bar while downloading
                } else {
                    // Hide progress bar
                    hideDownloadProgress();
                }
                // Restore seek progress
                restoreSeekProgress(audioItem.url);

                // Set seek bar max
                if (audioItem.durationSeconds > 0) {
                    // A duration in seconds sets both the total time text and the seek bar max in
                    // milliseconds, for example 1800 s gives a max of 1800000; a zero duration
                    // leaves both as they were.
                    String durationText = TimeFormatter.formatDuration(audioItem.durationSeconds);
                    setTotalTime(durationText);
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.durationSeconds * 1000 /* sec to ms */);
                    }
                }
                // Menu visibility and player state are refreshed after trackIndex changes, since
                // both depend on which track is displayed.
                updateGotoMenuItem();
                updateMenuItems();
                // Brings the buttons, blinking and status in line with the service's current
                // state.
                syncWithService();
                getActivityTitleForAnalytics();
                StringBuilder sb = new StringBuilder();
                sb.append("Podcast (").append(ActivityTitleResolver.resolveTitle(this, parentActivityIndex)).append(")");
            }
        }
    }

    /**
     * Only the service's playing track can be paused from here; the cache service records PAUSED
     * before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        boolean isPlayingCurrentItem = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.playingTrackIndex == trackIndex;
        if (isPlayingCurrentItem) {
            // Mark the file as paused in the cache service
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentUrl(), CacheItem.CacheState.PAUSED);
            }
            Intent serviceIntent = new Intent("com.syratix.SodaisAndShuraim.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(serviceIntent);
        }
    }

    /**
     * Starts playback of the displayed track from the seek bar position, choosing between a local
     * file, a cached file, a stream, or a queued download depending on the item and the mode.
     */
    private void playEpisode(PlaybackMode playbackMode) {
        AudioItem audioItem;
        // Nothing happens without a playlist or with a displayed index outside it.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

        // Hand the playlist to the audio service
        if (audioService != null) {
            // When bound, the service takes this playlist and begins as soon as it is ready; when
            // unbound, the PLAY intent below starts and binds it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setStartOnReady(true);
        }
        audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
            // Get the file URL
            String fileUri = audioItem.url;
            // Local files and bundled assets need no download, so they are played directly.
            if (audioItem.isLocal() || audioItem.isAsset()) {
                // Queue file for playback
                Intent serviceIntent = new Intent("com.syratix.SodaisAndShuraim.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                // Set active item
                serviceIntent.putExtra("com.syratix.SodaisAndShuraim.extra.TRACK_INDEX", trackIndex);
                // Set player type
                serviceIntent.putExtra("com.syratix.SodaisAndShuraim.extra.PLAYER_TYPE", 2);
                // Set start position
                int currentSeek = getSeekPosition();
                // The seek bar progress in ms is the start position, so playback resumes where the
                // bar stands, and the same value is saved in the cache.
                serviceIntent.putExtra("com.syratix.SodaisAndShuraim.extra.SEEK_TO", currentSeek);
                // Pass the seek position to the cache service
                if (audioCacheService != null) {
                    audioCacheService.setProgress(audioItem.url, currentSeek);
                }
                updateStatusText(CacheItem.CacheState.PLAYING);
                startAndBindAudioService(serviceIntent);
            } else {
                // Only downloadable items that are not stream-only reach the cache checks; each of
                // the paths below needs the cache service.
                if (!audioItem.isStreamOnly() && audioItem.isDownloadable()) {
                    // See if we've already downloaded this file
                    if (audioCacheService != null) {
                        // A cached file is played from the cache.
                        if (audioCacheService.hasFile(fileUri)) {
                            Intent serviceIntent = new Intent("com.syratix.SodaisAndShuraim.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            // Set active item
                            serviceIntent.putExtra("com.syratix.SodaisAndShuraim.extra.TRACK_INDEX", trackIndex);
                            // Set player type
                            serviceIntent.putExtra("com.syratix.SodaisAndShuraim.extra.PLAYER_TYPE", 2);
                            // Set start position
                            int currentSeek = getSeekPosition();
                            serviceIntent.putExtra("com.syratix.SodaisAndShuraim.extra.SEEK_TO", currentSeek);
                            // Pass the seek position to the cache service
                            audioCacheService.setProgress(audioItem.url, currentSeek);
                            CacheItem.CacheState state;
                            // The status reads STREAMING only when the service's current item is
                            // this file and the service is streaming it; otherwise PLAYING.
                            if (audioService == null || !isCurrentFile(audioService.getCurrentItem().url) || !audioService.isStreaming()) {
                                state = CacheItem.CacheState.PLAYING;
                            } else {
                                state = CacheItem.CacheState.STREAMING;
                            }
                            updateStatusText(state);
                            startAndBindAudioService(serviceIntent);
                        } else {
                            // In STREAM mode an uncached file is played over the network;
                            // otherwise, if it can be downloaded and external storage is
                            // available, it is queued for download, with a toast when that cannot
                            // be queued or storage is missing.
                            if (playbackMode == PlaybackMode.STREAM) {
                                // The file isn't downloaded yet - ask the audio service to stream it
                                Intent serviceIntent = new Intent("com.syratix.SodaisAndShuraim.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                // Set active item
                                serviceIntent.putExtra("com.syratix.SodaisAndShuraim.extra.TRACK_INDEX", trackIndex);
                                // Set player type
                                serviceIntent.putExtra("com.syratix.SodaisAndShuraim.extra.PLAYER_TYPE", 2);
                                // Set start position
                                int currentSeek = getSeekPosition();
                                serviceIntent.putExtra("com.syratix.SodaisAndShuraim.extra.SEEK_TO", currentSeek);
                                // Pass the seek position to the cache service
                                audioCacheService.setProgress(audioItem.url, currentSeek);
                                CacheItem.CacheState state;
                                // The status reads PLAYING only when the service is already
                                // playing this same file from local storage; otherwise STREAMING.
                                if (audioService == null || !isCurrentFile(audioService.getCurrentItem().url) || !audioService.isLocalPlayback()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                                updateStatusText(state);
                                startAndBindAudioService(serviceIntent);
                            } else {
                                // Ask the download service to download the current item
                                if (isDownloadable(fileUri) && fileUri != null && fileUri.length() > 0) {
                                    // Ensure that external storage is available
                                    if (ExternalStorageUtils.isAvailable()) {

                                        // Pass the seek position to the cache service
                                        audioCacheService.setProgress(audioItem.url, getSeekPosition());

                                        // Queue the download
                                        if (!audioCacheService.queueDownload(fileUri, true)) {
                                            // Failed to queue download
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        // External storage not available - show error message
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        // No cache service available - show error message
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Returns the seek bar progress in ms, or 0 when there is no seek bar.
     */
    private int getSeekPosition() {
        int position = 0;
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    /**
     * Resets the seek bar to 0 and the time text to 0:00.
     */
    private void resetProgress() {
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * A saved position of 0 or none leaves the bar unchanged; for example 125000 ms moves the bar
     * there and shows the formatted time.
     */
    private void restoreSeekProgress(String fileUri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(fileUri);
            if (progress > 0) {
                SeekBar seekBar = getSeekBar();
                if (seekBar != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    /**
     * Returns the URL of the displayed item, or "" when there is no playlist or no item at
     * trackIndex; the receivers compare broadcast URIs against it.
     */
    private String getCurrentUrl() {
        String fileUri = "";
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                fileUri = audioItem.url;
            }
        }
        return fileUri;
    }

    /**
     * Reports NONE when the cache service is unbound.
     */
    private CacheItem.CacheState getCacheState(String fileUri) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            state = audioCacheService.getState(fileUri);
        }
        return state;
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeString);
        }
    }

    /**
     * Does nothing while the cache service is unbound, keeping the current status text.
     */
    private void updateStatus(String fileUri) {
        if (audioCacheService != null) {
            updateStatusText(audioCacheService.getState(fileUri));
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label from the
     * CacheState.
     */
    private void updateStatusText(CacheItem.CacheState cacheState) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                String status = cacheState.getLabel(this);
                statusText.setText(status);
            }
        }
    }

    /**
     * Shows play or pause and makes a click on the button area do the opposite action, for example
     * while playing the area pauses.
     */
    private void updateControlButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(!isPlaying ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Fills the seek bar from the service when it is prepared on the displayed track, otherwise
     * from the cache's saved position, then installs the drag listener and syncs the buttons; it
     * does nothing when the service is unbound.
     */
    private void updateSeekBar() {
        // Find the seek bar
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            int currentPos = 0;

            boolean isPlayingCurrentItem = false;
            // The live service position is used only when the service holds this playlist and
            // plays this track.
            if (playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.playingTrackIndex == trackIndex) {
                isPlayingCurrentItem = true;
            }
            boolean isPrepared = audioService.isPrepared() && isPlayingCurrentItem;
            if (isPrepared) {
                // The service duration becomes the seek bar max here, replacing the max taken from
                // the item's metadata in loadTrack.
                seekBar.setMax(audioService.getDuration());
                currentPos = audioService.getPosition();
                if (currentPos > 0) {
                    seekBar.setProgress(currentPos);
                    setCurrentTime(TimeFormatter.formatTime(currentPos));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalDuration = audioService.getDuration();
                if (totalDuration > 0) {
                    String timeString = TimeFormatter.formatTime(totalDuration);
                    setTotalTime(timeString);
                } else {
                    setTotalTime("0:00");
                }
                // Update the progress bar after a second
                if (audioService.isPlaying()) {
                    // Starts the once-per-second refresh loop while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Set position from cache service
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }
                // Without a cache service or item the bar goes to 0 while the time text is left as
                // it was.
                if (audioCacheService != null && audioItem != null) {
                    // Get progress position for current file
                    currentPos = audioCacheService.getProgress(audioItem.url);
                    if (currentPos > 0) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.formatTime(currentPos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // User drags seek the service only when it plays the displayed track; the time text
            // and the stored cache position are updated as well, but only while the audio service
            // is bound; afterwards pause is shown only if the displayed track is playing.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Programmatic setProgress calls also fire this listener, and the fromUser
                    // test keeps them from being sent back to the service as seeks.
                    if (fromUser) {
                        if (audioService != null) {
                            boolean isPlaylistActive = (playlist != null && playlist.matches(audioService.getPlaylist()));
                            if (isPlaylistActive && audioService.playingTrackIndex == trackIndex) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));
                            // Set the position in the cache service
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentUrl(), progress);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Show pause only while the displayed track is playing
            updateControlButtons(audioService.isPlaying() && isPlayingCurrentItem);
        }
    }

    /**
     * Sets the visibility of the download, cancel and delete items and invalidates the options
     * menu only when one of them actually changed.
     */
    private void updateMenuItems() {
        boolean downloadVisible;
        boolean cancelDownloadVisible;
        boolean deleteVisible;
        boolean doInvalidate = false;

        // Hide the download and cancel menu items if they don't apply to the
        // current item
        if (audioCacheService != null && playlist != null) {
            // The download rule matches onPrepareOptionsMenu: downloadable, not cached and in a
            // downloadable cache state.
            String fileUri = getCurrentUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean downloadable = false;
            if (currentItem != null) {
                if (currentItem.isDownloadable() && !audioCacheService.hasFile(fileUri)) {
                    downloadable = true;
                }
            }
            if (downloadMenuItem != null) {
                downloadVisible = downloadMenuItem.isVisible();
                if (downloadVisible != (downloadable && isDownloadable(fileUri))) {
                    doInvalidate = true;
                    downloadMenuItem.setVisible(downloadable && isDownloadable(fileUri));
                }
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadVisible = cancelDownloadMenuItem.isVisible();
                // Cancel is shown here only while actively downloading, not while queued.
                if (cancelDownloadVisible != (downloadable && isDownloading(fileUri))) {
                    doInvalidate = true;
                    cancelDownloadMenuItem.setVisible(downloadable && isDownloading(fileUri));
                }
            }
            if (deleteMenuItem != null) {
                deleteVisible = deleteMenuItem.isVisible();
                if (deleteVisible != audioCacheService.hasFile(getCurrentUrl())) {
                    doInvalidate = true;
                    deleteMenuItem.setVisible(audioCacheService.hasFile(getCurrentUrl()));
                }
            }
        } else {
            // Without the cache service or a playlist, any visible download item is hidden.
            if (null != downloadMenuItem) {
                downloadVisible = downloadMenuItem.isVisible();
                if (downloadVisible) {
                    doInvalidate = true;
                    downloadMenuItem.setVisible(false);
                }
            }
            if (null != cancelDownloadMenuItem) {
                cancelDownloadVisible = cancelDownloadMenuItem.isVisible();
                if (cancelDownloadVisible) {
                    doInvalidate = true;
                    cancelDownloadMenuItem.setVisible(false);
                }
            }
            if (null != deleteMenuItem) {
                deleteVisible = deleteMenuItem.isVisible();
                if (deleteVisible) {
                    doInvalidate = true;
                    deleteMenuItem.setVisible(false);
                }
            }
        }
        // Invalidation is skipped when nothing changed, which avoids rebuilding the menu on every
        // download progress broadcast.
        if (doInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Writes a free-form message to the status line, used for buffering, deletion, download
     * progress and error texts.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Changes visibility and invalidates the menu only on a change.
     */
    private void updateGotoMenuItem() {
        // Show the goto item only if another track of this playlist is current
        if (gotoCurrentMenuItem != null) {
            boolean currentVisibility = gotoCurrentMenuItem.isVisible();
            // Shown only when the service holds this playlist, a track is displayed, and the
            // playlist's current track is a different one.
            boolean newVisibility = (audioService != null && trackIndex != -1) && isPlaylistActive() && !isCurrentTrack();
            if (currentVisibility != newVisibility) {
                gotoCurrentMenuItem.setVisible(newVisibility);
                // Invalidate the options menu so that the new item gets displayed
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the service's playback state directly and applies the same UI updates as the
     * STATE_CHANGED broadcast, for use right after a track is loaded.
     */
    private void syncWithService() {
        if (audioService != null) {
            // Get state
            updateControlButtons(audioService.isPlaying());
            // Playing refreshes the seek bar and status, Paused blinks the time, Stopped resets
            // progress, and Preparing shows buffering for uncached downloadable items.
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                // Update the seek bar
                updateSeekBar();
                stopBlinking();
                // Check cache state
                updateStatusText(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                updateStatusText(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                // Reset the progress
                resetProgress();
                stopBlinking();
                // Check cache state
                updateStatusText(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        if (currentItem.isDownloadable()) {
                            // Buffering is shown only when the file must come over the network,
                            // that is when the cache service is unbound or lacks the file.
                            if (audioCacheService == null || !audioCacheService.hasFile(currentItem.url)) {
                                // Show "Buffering" status
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Both blinker and time text must exist; the text is forced visible so that stopping midway
     * through a blink cannot leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Started when the displayed track is paused, by syncWithService, the state receiver or the
     * service connection.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch rgb of -1 leaves the backgrounds unchanged; any other colour is stored and painted
     * behind the control bar and the episode header.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int alpha) {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(alpha);
    }

    /**
     * The activity's content is the audio_episode_main layout, which must provide the
     * music_controls stub used in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Plays in the mode read at click time, so a preference change takes effect after the next
     * onStart.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            playEpisode(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Delegates to pausePlayback, which pauses only the service's playing track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Handles cache service broadcasts; LOADED is matched by cache file name and all other actions
     * by comparing their URI extra with the displayed URL.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syratix.SodaisAndShuraim.AudioCache.broadcast.LOADED".equals(action)) {
                // Get filename
                String filename = intent.getStringExtra("com.syratix.SodaisAndShuraim.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files this activity selects trigger a menu refresh.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast21266_cache.dat")) {
                        // Update menu items
                        updateMenuItems();
                    }
                }
            }
            else if ("com.syratix.SodaisAndShuraim.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // File is being downloaded - update menu items
                String fileUri = intent.getStringExtra("com.syratix.SodaisAndShuraim.extra.FROM_URI");
                // A DOWNLOADING event for the displayed file refreshes the download and cancel
                // items.
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentUrl())) {
                        // Update menu items (download menu item)
                        updateMenuItems();
                    }
                }
            }
            else if ("com.syratix.SodaisAndShuraim.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.syratix.SodaisAndShuraim.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // File downloaded or is already in cache - update download status
                String fileUri = intent.getStringExtra("com.syratix.SodaisAndShuraim.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentUrl())) {
                        // A completed or already cached download hides the progress bar, updates
                        // the menu and shows DOWNLOADED.
                        hideDownloadProgress();
                        // Update menu items
                        updateMenuItems();
                        updateStatusText(CacheItem.CacheState.DOWNLOADED);
                        // Save the playback position along with the new state
                        if (fileUri != null && audioCacheService != null && playlist != null) {
                            // -1 means the audio service is unbound; then only the state is saved,
                            // otherwise the service's current position is stored together with
                            // DOWNLOADED.
                            int playbackPosition = -1;
                            if (audioService != null) {
                                playbackPosition = audioService.getPosition();
                            }
                            if (playbackPosition != -1) {
                                // Update playback position
                                audioCacheService.setProgressWithState(fileUri, playbackPosition, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                // Update download status
                                audioCacheService.setState(fileUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.syratix.SodaisAndShuraim.AudioCache.broadcast.DELETED".equals(action)) {
                // File deleted - update download status
                String fileUri = intent.getStringExtra("com.syratix.SodaisAndShuraim.extra.FROM_URI");
                // A deletion shows a deleted message and a toast right away, and a delayed task
                // restores the normal status.
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentUrl())) {
                        // Update status message
                        setStatusMessage(context.getString(R.string.status_deleted));
                        // Restore the regular status after a delay
                        if (handler != null) {
                            // After 4500 ms the status is recomputed: PLAYING or PAUSED from the
                            // audio service, otherwise the cache state of the displayed URL; the
                            // menu is refreshed either way.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheItem.CacheState.PAUSED);
                                        } else {
                                            // Ask service for current cache state
                                            if (audioCacheService != null) {
                                                updateStatusText(audioCacheService.getState(getCurrentUrl()));
                                            }
                                        }
                                    } else {
                                        // Ask service for current cache state
                                        if (audioCacheService != null) {
                                            updateStatusText(audioCacheService.getState(getCurrentUrl()));
                                        }
                                    }
                                    // Update menu items
                                    updateMenuItems();
                                }
                            }, 4500 /* ms */);
                        }
                        Toast.makeText(Podcast21266_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.syratix.SodaisAndShuraim.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Download cancelled - update download status
                String fileUri = intent.getStringExtra("com.syratix.SodaisAndShuraim.extra.FROM_URI");
                // A cancelled download shows CANCELLED and refreshes the menu.
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentUrl())) {
                        updateStatusText(CacheItem.CacheState.CANCELLED);
                        // Update menu items
                        updateMenuItems();
                    }
                }
            } else if ("com.syratix.SodaisAndShuraim.AudioCache.broadcast.ERROR".equals(action)) {
                // Error downloading - update download status
                String fileUri = intent.getStringExtra("com.syratix.SodaisAndShuraim.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentUrl())) {
                        String errorMessage = intent.getStringExtra("com.syratix.SodaisAndShuraim.extra.ERROR_MESSAGE");
                        // An error message from the service is shown inside the error_message
                        // text; without one the generic ERROR label is shown.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusText(CacheItem.CacheState.ERROR);
                        }
                        // Update menu items
                        updateMenuItems();
                    }
                }
            } else if ("com.syratix.SodaisAndShuraim.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Get filename
                String fileUri = intent.getStringExtra("com.syratix.SodaisAndShuraim.extra.FILE");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentUrl())) {
                        // Get new status
                        String stateString = intent.getStringExtra("com.syratix.SodaisAndShuraim.extra.STATUS");
                        if (stateString != null) {
                            // The STATUS extra must be the exact name of a CacheState constant,
                            // since valueOf throws IllegalArgumentException for any other string.
                            CacheItem.CacheState newState = CacheItem.CacheState.valueOf(stateString);
                            updateStatusText(newState);
                            // Update menu items
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles raw download broadcasts for the displayed URL: progress text and bar, cancellation,
     * and errors.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // PROGRESS carries byte counts; with a known total it shows "x of y" text and a
            // progress bar, otherwise only the bytes downloaded so far.
            if ("com.syratix.SodaisAndShuraim.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // File download progress indicator
                String fileUri = intent.getStringExtra("com.syratix.SodaisAndShuraim.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentUrl())) {
                        // Get progress bytes
                        long progressBytes = intent.getLongExtra("com.syratix.SodaisAndShuraim.extra.PROGRESS_BYTES", 0);
                        // Get total bytes
                        long totalBytes = intent.getLongExtra("com.syratix.SodaisAndShuraim.extra.TOTAL_BYTES", 0);
                        // Show the progress bar only when the total size is known
                        if (totalBytes > 0) {
                            // TimeFormatter turns the byte counts into readable sizes inside the
                            // downloading_x_of_y_bytesize text.
                            String nowPlayingText = TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(nowPlayingText);
                            // Scale byte counts to progress bar values
                            int progressValue = TimeFormatter.toProgressValue(progressBytes);
                            // Both byte counts are scaled by the same TimeFormatter method before
                            // going to the progress bar, which takes int values.
                            int maxValue = TimeFormatter.toProgressValue(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(maxValue);
                                downloadProgress.setProgress(progressValue);
                                // The bar hides itself once progress reaches the max, so a
                                // finished download leaves no full bar behind.
                                downloadProgress.setVisibility(progressValue < maxValue ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            // Show download progress in bytes
                            String progressText = TimeFormatter.formatDownloadedBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                            // An unknown total, sent as 0 or left absent, shows only the
                            // downloaded size.
                            setStatusMessage(progressText);
                        }
                        // Update menu items (cancel download menu item)
                        updateMenuItems();
                    }
                }
            }
            else if ("com.syratix.SodaisAndShuraim.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Download cancelled - update download status
                String fileUri = intent.getStringExtra("com.syratix.SodaisAndShuraim.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentUrl())) {
                        // A cancelled download shows CANCELLED, hides the progress bar and
                        // refreshes the menu.
                        updateStatusText(CacheItem.CacheState.CANCELLED);
                        // Hide progress bar
                        hideDownloadProgress();
                        // Update menu items (download menu item)
                        updateMenuItems();
                    }
                }
            }
            else if ("com.syratix.SodaisAndShuraim.FileDownloader.broadcast.ERROR".equals(action)) {
                // Error downloading - update download status
                String fileUri = intent.getStringExtra("com.syratix.SodaisAndShuraim.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentUrl())) {
                        // Same error display as in the cache receiver, plus hiding the progress
                        // bar.
                        String errorMessage = intent.getStringExtra("com.syratix.SodaisAndShuraim.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusText(CacheItem.CacheState.ERROR);
                        }
                        // Hide progress bar
                        hideDownloadProgress();
                        // Update menu items (download menu item)
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles player broadcasts: state changes for the displayed track, position updates, track
     * changes and errors.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syratix.SodaisAndShuraim.broadcast.STATE_CHANGED".equals(action)) {
                // Player state changed - update status
                // Get the state
                String state = intent.getStringExtra("com.syratix.SodaisAndShuraim.extra.STATE");

                // Get the player type
                int playerType = intent.getIntExtra("com.syratix.SodaisAndShuraim.extra.PLAYER_TYPE", 0);

                // See if this is for this track
                AudioItem audioItem = intent.getParcelableExtra("com.syratix.SodaisAndShuraim.extra.CURRENT_ITEM");
                // A state change is applied only for player type 2 when the broadcast's item is
                // the playlist's current item and that item is the displayed track; any other
                // state change resets the controls to play.
                if (playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.isSameItem(playlist.getCurrentItem())) {

                    // Update button states
                    boolean isPlaying = (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);
                    // STATE must name a PlaybackState constant; the pause button is shown only for
                    // Playing.
                    updateControlButtons(isPlaying);

                    // The per-state updates match syncWithService, so a broadcast and a fresh sync
                    // yield the same screen.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        // Update the seek bar
                        updateSeekBar();
                        stopBlinking();
                        updateStatusText(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING));

                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        updateStatusText(CacheItem.CacheState.PAUSED);

                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped) {
                        // Reset progress
                        resetProgress();
                        stopBlinking();

                        updateStatusText(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED));

                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing) {
                        // Preparing stops the blink and shows buffering only when the downloadable
                        // file is not in the cache.
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null) {
                                if (currentItem.isDownloadable()) {
                                    if (audioCacheService == null || !audioCacheService.hasFile(currentItem.url)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                    // A track that starts playing can change whether goto is useful, so its
                    // visibility is recomputed.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        // Update the goto menu item
                        updateGotoMenuItem();
                    }
                } else {
                    // This is not for the current playing track
                    // Reset the UI to play button and remove buffering status
                    resetProgress();
                    // For another track's state, the displayed track is shown as stopped: progress
                    // reset, play button visible, and no blinking.
                    updateControlButtons(false);
                    stopBlinking();
                }
            } else if ("com.syratix.SodaisAndShuraim.broadcast.POSITION_CHANGED".equals(action)) {
                // Get file URI
                String fileUri = intent.getStringExtra("com.syratix.SodaisAndShuraim.extra.FILE");

                // Position updates for any other file are ignored; a matching one moves the bar
                // and time text and stores the position in the cache.
                if (isCurrentFile(fileUri)) {
                    // Update position
                    int progress = intent.getIntExtra("com.syratix.SodaisAndShuraim.extra.SEEK_POSITION", 0);

                    // getSeekBar looks the view up again if onStop had cleared it.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }

                    // Storing each reported position lets restoreSeekProgress resume from it when
                    // the episode is shown again.
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileUri, progress);
                    }
                }
            } else if ("com.syratix.SodaisAndShuraim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text isn't shown here
            } else if ("com.syratix.SodaisAndShuraim.broadcast.TRACK_CHANGED".equals(action)) {
                // Get new track index
                int newTrackIndex = intent.getIntExtra("com.syratix.SodaisAndShuraim.extra.TRACK_INDEX", -1);

                // See whether the track really changed
                if (newTrackIndex != trackIndex) {
                    // Load the new track details
                    loadTrack(newTrackIndex);
                }
            } else if ("com.syratix.SodaisAndShuraim.broadcast.ERROR".equals(action)) {
                // Player errors are shown as the generic ERROR status only while the audio service
                // is bound.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }
}
