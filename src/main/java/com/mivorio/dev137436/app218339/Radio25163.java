/*
 * Shows a list of radio tracks with play, pause and stop controls, and drives playback by sending
 * intents to a bound AudioService. It keeps each row's download and play status in step with a
 * bound AudioCacheService. onStart binds both services and registers four local broadcast
 * receivers; onStop saves the playlist, unbinds the services and unregisters the receivers. The
 * playlist is either built in onCreate from four parallel string-array resources or, when
 * expandable, loaded or expanded by Radio25163_PlaylistManager, whose result arrives as a
 * broadcast and is fetched through getPendingPlaylist. The context menu and the options menu lead
 * to track info, setting a ringtone (a two-step permission flow), sharing, downloads, and repeat
 * or shuffle modes.
 */
package com.mivorio.dev137436.app218339;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

/**
 * An activity that shows the radio playlist and the playback controls.
 */
public class Radio25163 extends MivorioActivity implements
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, View.OnClickListener {

    private static boolean enabled = true;

    /**
     * Id passed to AppTitles; -1 means not chosen yet. onCreate fills it with
     * AppTitles.getDefaultId only while it is still -1. The share paths use it to name the app
     * when a track gives no text.
     */
    int appTitleId = -1;
    /**
     * Toolbar background colour received in onToolbarSwatchReady and also painted behind the music
     * controls. It stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;

    // Ringtone context menu items
    private boolean ringtoneAllowed = false;
    /**
     * These flags and shareAllowed are each checked twice. onItemContextMenu adds the entry for
     * group 1, 2, 3 or 4 only when its flag is set, and onContextItemSelected tests the flag again
     * before acting. Clearing a flag therefore both hides and disables that action.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Read by onCreateOptionsMenu to decide whether the share action is pinned to the toolbar or
     * removed from the menu.
     */
    private boolean shareVisible = true;

    // Used to track pending ringtone requests after an "Allow XYZ?" prompt.
    private int pendingPermissionType = -1;
    /**
     * Playlist position waiting for a ringtone permission, paired with pendingPermissionType (1
     * ringtone, 2 notification, 3 alarm). Both hold -1 when nothing is pending, and they are set
     * and cleared together. The write-settings screen and the runtime permission prompt both
     * answer asynchronously, and these two fields carry the request across them.
     */
    private int pendingPermissionRequest = -1;

    /**
     * Request code for the system write-settings screen; onActivityResult reacts only to this
     * code.
     */
    private static final int REQUEST_SETTINGS_ALLOW_MODIFY = 50;
    /**
     * Settings.System.canWrite exists from API 23. Older versions have no runtime check for this
     * permission, so the method reports true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Read again from PodcastPreferences in every onStart; it stays STREAM until the first
     * onStart.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;

    /**
     * Returns the name of the event when a track is selected for playback.
     */
    private static String getEventName() {
        // Lowercases the literal before appending, so the result is "radio_event".
        return ("Radio").toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio25163_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    // Toast message displayed to the user
    private Toast toast = null;

    /**
     * Set from the binder in onServiceConnected. It is not reset in onStop or in
     * onServiceDisconnected, so after onStop it still refers to the last service. That lets
     * onStart's refreshPlaybackUi redraw from it before the new connection arrives; only onDestroy
     * sets it to null.
     */
    private AudioService audioService;
    /**
     * serviceBound follows the connection callbacks. serviceStarted marks that a bindService call
     * was already issued, so onStart and playTrack do not bind a second time while the first
     * connection is still pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    // Colors that will be used to draw controls.
    private int accentColor = 0xDFFFFFFF; // controls
    /**
     * Defaults used until applyToolbarTheme, which runs at the end of onCreate, replaces them from
     * the toolbar theme or from a toolbar swatch.
     */
    private int textColor = 0xDFFFFFFF;   // text

    // Controls for playing audio
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * These view references are looked up lazily. onStop drops seekBar and trackTitleView so the
     * next visible session finds them again. refreshPlaybackUi copies the service's title into the
     * view only while trackTitleView is null, which is why playTrack also clears it.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Local broadcasts only. Every receiver below is registered through this manager in onStart
     * and unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Bound in onStart through cacheConnection. Several context-menu actions call it directly when
     * it is set and fall back to a started-service intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheServiceApi cacheApi;

    /**
     * The list shown in the RecyclerView. onCreate may build it; it is replaced by the service's
     * own instance when both describe the same playlist, or by a playlist the manager loaded or
     * expanded. It is null until one of these happens.
     */
    private Playlist playlist;

    /**
     * When true, the next point where both the playlist and the service are ready plays track 0.
     * autoPlayIndex from the launching intent takes priority over it.
     */
    private boolean autoPlayPending;

    /**
     * Visibility the blinker applies on its next run; it is flipped on every run.
     */
    private boolean timeBlinkOn = false;

    /**
     * Created while the activity is constructed on the main thread, so Runnables posted here from
     * track-info task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The latest cache status check; onStop cancels it. Starting a new check replaces this
     * reference without cancelling the previous task.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when Playlist.isExpandable says the tracks come through the playlist manager instead of
     * being built in onCreate. It turns on loading in onCreate, reloading or re-expanding in
     * onRestart, and saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists and restored
     * from saved state.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-progress request made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean progressShowing;

    /**
     * Content view of the track info dialog. onCreateDialog inflates it, onPrepareDialog fills it,
     * and onSaveInstanceState reads the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * The running track info lookup, if any. It is cancelled when the progress dialog is cancelled
     * or when the activity is destroyed.
     */
    TrackInfoTask trackInfoAsyncTask;

    // Blinks the elapsed time while playback is paused.
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Acts only once the time view exists. Each run applies the current flag and then
            // flips it, so consecutive runs alternate between visible and invisible.
            // startTimeBlink posts the task after the blinker's interval.
            if (timeCurrentView != null) {
                if (timeBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Reads the current position from the service on each run. It reposts itself one second later
     * only while the service reports playing, so updates stop by themselves after a pause or stop.
     * refreshPlaybackUi starts the loop when playback is running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
              // Update the seekbar and timer
              if (seekBar != null) {
                  // A position of -1 from the service is shown as 0:00.
                  int pos = audioService.getCurrentPosition();
                  if (pos != -1) {
                      seekBar.setProgress(pos);
                      setTimeText(TimeFormatter.format(pos));
                  } else {
                      seekBar.setProgress(pos);
                      setTimeText("0:00");
                  }

                  if (audioService.isPlaying()) {
                      seekBar.postDelayed(progressUpdater, 1000);
                  }
              } else {
                  int pos = audioService.getCurrentPosition();
                  if (pos != -1) {
                      setTimeText(TimeFormatter.format(pos));
                  } else {
                      setTimeText("0:00");
                  }

                  if (audioService.isPlaying()) {
                      timeCurrentView.postDelayed(progressUpdater, 1000);
                  }
              }
          }
        }
    };

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Redraws the controls first. refreshPlaybackUi does nothing unless the service is
            // already holding this activity's playlist.
            refreshPlaybackUi();
            // Restarts the paused-time blinking, which otherwise begins only from a Paused state
            // broadcast.
            if (audioService != null && isCurrentPlaylistLoaded()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    startTimeBlink();
                }
            }
            // Reconciles the two playlists. If the service holds a non-empty playlist that
            // isSameAs ours, its instance replaces ours in the field and in the adapter, so both
            // share one current index and state. If the service has no playlist, it receives ours.
            // A service holding a different playlist is left alone here.
            if (playlist != null && audioService != null) {
                // Get the audio service's playlist
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // The audio service has a playlist
                    if (playlist.isSameAs(serviceList)) {
                        // Use the audio service's playlist
                        playlist = serviceList;
                        audioService.updateActionBar = 3;
                        audioService.setKeepPaused(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // No playlist on the audio service, use ours
                    audioService.setPlaylist(playlist);
                    audioService.updateActionBar = 3;
                    audioService.setKeepPaused(false);
                }
                // Pending auto-play is consumed once both sides exist: the intent's AutoPlayTrack
                // index first, otherwise track 0 when autoPlayPending is set. The flags used are
                // reset so refreshPlaylistAdapter does not play again. Unlike
                // refreshPlaylistAdapter, this path does not first check whether the service is
                // stopped.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at this activity's cache file, hands the older file name over for
     * merging, and then runs the status check.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Set the current file.
            final String filename = "audio_cache.dat";
            if (filename.length() > 0) {
                // When a cache is already in memory but tied to another file, it is written back
                // to that file before switching, so the old file's entries are kept. When no file
                // name is set yet, the cache simply adopts ours.
                if (audioCacheService.audioCache != null) {
                    // The cache is in memory. Make sure the current file is
                    // the one it should be saved to.
                    if (!filename.equals(audioCacheService.currentFilename)) {
                        if (audioCacheService.currentFilename == null ||
                                audioCacheService.currentFilename.length() <= 0) {
                            audioCacheService.setCurrentFile(filename, true);
                        } else {
                            // Save the cache to the old file, then switch files.
                            AudioCacheService.putCacheMap(audioCacheService.currentFilename,
                                    audioCacheService.audioCache);
                            audioCacheService.saveFile(audioCacheService.currentFilename);
                            audioCacheService.setCurrentFile(filename, false);
                        }
                    }
                } else {
                    // There isn't a cache in memory, start loading it now.
                    audioCacheService.setCurrentFile(filename, false);
                }
            }

            /*
             * Merge and delete old cache file.
             */
            final String oldFilename =  "Radio25163_cache.dat";
            // The older per-page file is handed to AudioCacheLoader with the merge-and-delete
            // flag. A true "notfound_" flag for that name in the AudioCacheService preferences
            // prevents the attempt, and so does the old name already being the current file.
            if (oldFilename.length() > 0) {
                boolean notfound = false;

                if (oldFilename.length() > 0) {
                    SharedPreferences prefs = audioCacheService.getSharedPreferences("AudioCacheService",
                            Context.MODE_PRIVATE);
                    if (prefs != null) {
                        notfound = prefs.getBoolean("notfound_" + oldFilename, false);
                    }
                }
                if (!notfound && !oldFilename.equals(audioCacheService.currentFilename)) {
                    Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev137436.app218339.extra.FILENAME", oldFilename);
                    intent.putExtra("com.mivorio.dev137436.app218339.extra.MERGE_AND_DELETE", true);
                    audioCacheService.startService(intent);
                }
            }

            // The cache service is now set, so the status check that returned early while it was
            // null can run.
            syncCacheStatuses();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The cache interface is dropped with the connection it came from.
            cacheApi = null;
        }

    };

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static resolver with the "material" key.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one resolver is shared by every instance of this activity.
     */
    static private MivorioActivity.ParentResolver parentResolver = new MivorioActivity.ParentResolver();

    /**
     * Track index requested by the launching intent's AutoPlayTrack extra; -1 means none.
     * Whichever of onServiceConnected or refreshPlaylistAdapter first has both a playlist and a
     * service consumes it.
     */
    private int autoPlayIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio25163_activity_title);

        // Replaces the stub with the radio control layout; the buttons looked up below live in
        // that layout.
        final ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // This will cause the stub's id to not be used when the inflated
            // layout is added to the parent.
            stub.setInflatedId(ViewStub.NO_ID);
            View layout = stub.inflate();
            // If inflation produced no view, the stub is hidden so it takes no space.
            if (layout == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        // onClick handles clicks for all three buttons, switching on the view id.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Pause
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Stop
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Setup our playlist.
        recyclerView = findViewById(R.id.recycler);
        // Adapter changes do not resize the RecyclerView itself, which lets it skip a full layout
        // request when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));

        // Filled with the default only while it still holds -1.
        if (appTitleId == -1) {
            appTitleId = AppTitles.getDefaultId(this);
        }

        // True when the saved state shows that the track info dialog was open or a lookup was
        // still running. Below, it forces an immediate playlist load with a max age of 0.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // These key names must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored item marks a track info lookup that was still in progress when the state
            // was saved.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the title line that was shown before recreation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh flags come back so onCreateOptionsMenu rebuilds the same refresh item
            // and progress.
            progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
          }
          autoPlayPending = false;

          // While the manager is still busy, no new load is started here. The flags are recomputed
          // only on a fresh start, because restored state already carries them.
          if (Radio25163_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshNeeded = playlistExpandable;
            }

            // An expansion in progress shows the refresh progress, deferred until the menu exists
            // if needed.
            if (Radio25163_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        } else {
            /*
             * If the tracks array is expandable, load the playlist.
             * Otherwise build a playlist from the tracks array.
             */
            playlistExpandable = Playlist.isExpandable(this);
            // The max age is sent as MAX_AGE_MILLISECS. 86400000 ms is 24 hours, and it drops to 0
            // when track info is open or being fetched.
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = 86400000;
                if (showingTrackInfo || gettingTrackInfo) {
                    // The track info dialog needs the playlist loaded
                    // immediately.
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Not expandable: the playlist is built here synchronously from four parallel
                // string arrays.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = PLAYLIST_FOLDER;
                builder.status = Playlist.Builder.Status.RUNNING;

                final Resources res = getResources();
                final String[] files = res.getStringArray(R.array.Radio25163_track_files);
                final String[] titles = res.getStringArray(R.array.Radio25163_track_titles);
                final String[] descriptions = res.getStringArray(R.array.Radio25163_track_descriptions);
                final String[] trackTypes = res.getStringArray(R.array.Radio25163_track_types);
                builder.items = null;
                builder.status = Playlist.Builder.Status.RUNNING;
                buildItems:
                {
                    // All four arrays must exist and have equal lengths. Otherwise items stays
                    // null, and a playlist with null items is still built and marked DONE.
                    // Example: 6 files with 5 titles gives no items.
                    if (files != null && titles != null &&
                            descriptions != null && trackTypes != null &&
                            files.length == titles.length &&
                            files.length == descriptions.length &&
                            files.length == trackTypes.length) {
                        builder.items = new ArrayList<>(files.length);
                        for (int i = 0, n = files.length; i < n; i++) {
                            // Leaving the labelled block on CANCELLED skips setting the timestamp
                            // and the DONE status.
                            if (builder.status == Playlist.Builder.Status.CANCELLED) {
                                break buildItems;
                            }
                            final AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = files[i];
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            // Each type string must be the exact name of an AudioItem.Type
                            // constant; otherwise valueOf throws IllegalArgumentException, which
                            // aborts onCreate.
                            itemBuilder.type = AudioItem.Type.valueOf(trackTypes[i]);
                            builder.items.add(itemBuilder.build());
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.status = Playlist.Builder.Status.DONE;
                }

                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // playlist is still null here, so getPlaylistMode falls back to the service's mode
                // or to SEQUENTIAL.
                builder.playMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, the same one expandPlaylist uses.
                builder.id = getClass().getName();
                playlist = builder.build();
                // audioService is still null in a new instance because binding starts in onStart.
                // The auto-play block in refreshPlaylistAdapter is therefore skipped, and
                // onServiceConnected handles auto-play instead.
                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme derive the control colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Builds the share text for one item. Example: title "Song", no album, artist "Band", year
     * "1999" gives "Song (Band, 1999)"; a shareable uri follows after a space. With no title, the
     * uri alone is used. The result is finally placed into the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String result = "";

        // Create a shareable description
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Album, artist and year are joined with ", " in that order, skipping empty ones.
                // With only an album, the text is "Title (Album)"; with none of them, the title
                // stands alone.
                if (hasAlbum || hasArtist || hasYear) {
                    result = title + " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            result += artist;
                            if (hasYear) {
                                result += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                result += year;
                            }
                        }
                    }
                    result += ")";
                } else {
                    result = title;
                }
                if (item.hasShareableUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    // If there isn't a title, display the uri instead.
                    result = item.uri;
                }
            }
        }
        // Put our heading before the result, and return it.
        result = getString(R.string.listening_to, result);

        return result;
    }

    /**
     * Asks the playlist manager service to read the saved JSON file. PlaylistManagerReceiver
     * handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts: it swaps a loaded list in,
     * or starts an expansion when the file is missing.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev137436.app218339.Radio25163.PlaylistManager.action.LOAD", null,
                this, Radio25163_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app218339.PlaylistManager.extra.FILENAME",
                "Radio25163_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app218339.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Starts the manager's EXPAND action. The template playlist, with no items, is handed over
     * through the static setPendingPlaylist before startService. The four array resource ids let
     * the service build the items, and SAVE_AFTER_EXPANDING asks it to write the JSON file as
     * well. updateRefreshMenuItem shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app218339.Radio25163.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio25163_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = PLAYLIST_FOLDER;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio25163_PlaylistManager.setPendingPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev137436.app218339.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio25163_track_files);
        intent.putExtra("com.mivorio.dev137436.app218339.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio25163_track_titles);
        intent.putExtra("com.mivorio.dev137436.app218339.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio25163_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app218339.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio25163_track_types);
        intent.putExtra("com.mivorio.dev137436.app218339.PlaylistManager.extra.FILENAME",
                "Radio25163_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app218339.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenuItem();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app218339.Radio25163.PlaylistManager.action.SAVE", null,
                this, Radio25163_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app218339.PlaylistManager.extra.FILENAME",
                "Radio25163_playlist.json");
        // The playlist is staged with setPendingPlaylist before the SAVE intent goes out, because
        // the intent itself carries only the file name.
        Radio25163_PlaylistManager.setPendingPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the scroll row, player state and current track whenever the activity leaves the
        // foreground.
        savePlaybackState();

        activityPaused = false;
    }

    /**
     * Puts the current playlist into the adapter, requests a cache status check, scrolls back to
     * the saved row, and then runs any pending auto-play once a service is present.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter, passing this activity, which implements the
        // adapter's click and context-menu listeners. Later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        syncCacheStatuses();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // LIST_INDEX is the first fully visible row saved by savePlaybackState, or 0 when
            // nothing was saved.
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        /*
         * If the player is stopped, or it's paused on another playlist,
         * play the requested track.
         */
        if (playlist != null && audioService != null) {
            // Auto-play here does not interrupt a session: it plays only when the service is
            // stopped, or paused on a different playlist. The request is dropped in both cases, so
            // a service that is playing keeps its track.
            if (autoPlayIndex >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean playlistIsCurrent = playlist.isSameAs(audioPlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsCurrent)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean playlistIsCurrent = playlist.isSameAs(audioPlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsCurrent)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Makes index current in the activity's playlist and asks the service to play it. The item is
     * read through the adapter's playlist; with no adapter, no item there, or no service yet,
     * nothing is sent. Example: index 2 sets the current index to 2 and sends the play action with
     * TRACK_INDEX 2.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.updateActionBar = 3;
            audioService.setKeepPaused(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app218339.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view lets refreshPlaybackUi take the new now-playing text
            // from the service.
            trackTitleView = null;
            // When the connection is not up yet, binding with the play intent lets
            // onServiceConnected redraw once it connects.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the stopped state, an expandable playlist is refreshed according to the
        // manager's last status. EXPANDED starts another expansion, SAVED a reload with the
        // 24-hour max age; other statuses leave the current list.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio25163_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    private boolean activityPaused;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // The asset folder of this page's tracks.
    private static final String PLAYLIST_FOLDER = "Radio25163/radio_playlist_218339_137436_25163";

    /**
     * Keys in the activity's own preferences (getPreferences), written by savePlaybackState.
     */
    static final String LIST_INDEX = "listIndex";

    static final String PLAYER_STATE = "playerState";

    static final String CURRENT_TRACK = "currentTrack";

    /**
     * Preferences file opened by name, separate from getPreferences; the play mode and the repeat
     * mode are stored here.
     */
    private SharedPreferences getPlaybackPreferences() {
        return getSharedPreferences(
                "com.mivorio.dev137436.app218339.AudioActivity", MODE_PRIVATE);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example with an empty list or a row taller
            // than the screen; it is saved as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            /* Store the current playlist view array index in a shared pref. */
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(LIST_INDEX, pos);
                    if (playlist != null) {
                        ed.putString(PLAYER_STATE, playlist.state.name());
                        ed.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before this method
                    // returns.
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when a service is known, a playlist exists, and the playlist isSameAs the
     * service's playlist. Most UI updates that come from the service are gated on this.
     */
    private boolean isCurrentPlaylistLoaded() {
        if (audioService != null && playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        }
        return false;
    }

    @Override
    public final void onItemClick(int position) {
        // A tap plays the tapped row directly; a negative position, meaning no valid row, is
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu. Each entry uses the playlist position as its item id and a group
     * id for the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
     * onContextItemSelected decodes. An invalid position produces no entries.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for an item that exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isNonCellularDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Inflates the options menu and adjusts two items. Share is pinned to the toolbar or removed
     * according to shareVisible, and refresh is kept only when refreshNeeded is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A refresh progress request that arrived before the menu existed is replayed now that
        // refreshMenuItem is known.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressShowing) {
                updateRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. Without a menu item yet,
     * the request is remembered in progressShowing for onCreateOptionsMenu. After expanding, the
     * flag is cleared so the request is not replayed.
     */
    private void updateRefreshMenuItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressShowing = false;
        } else {
            progressShowing = true;
        }
    }

    /**
     * Collapses the progress view if the item exists and drops any remembered request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressShowing = false;
    }

    /**
     * Second step of setting a sound. If WRITE_EXTERNAL_STORAGE is already granted, it calls
     * setRingtone at once. Otherwise it asks for the permission, after a rationale dialog when the
     * system suggests one, using ringtoneType (1 to 3) as the request code, which
     * onRequestPermissionsResult maps back.
     */
    private void requestStoragePermissionForRingtone(int ringtoneType,
            int request) {
        pendingPermissionType = ringtoneType;
        pendingPermissionRequest = request;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Declining or dismissing the rationale clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionType = -1;
                                    pendingPermissionRequest = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio25163.this,
                                            new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingPermissionType);
                                    break;
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionRequest = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionRequest = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        } else {
            // Permission was already granted.
            switch (ringtoneType) {
                case 1:
                    setRingtone(request, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(request, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(request, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is complete, so the pending pair is cleared.
            pendingPermissionType = -1;
            pendingPermissionRequest = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen. If the permission is now granted and a request is
        // still pending, the flow continues to the storage permission step; otherwise the pending
        // request is dropped. The result code is not consulted; canWriteSettings is checked
        // directly.
        if (requestCode == REQUEST_SETTINGS_ALLOW_MODIFY) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionRequest != -1) {
                    requestStoragePermissionForRingtone(pendingPermissionType, pendingPermissionRequest);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionRequest = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles context menu actions: the item id is the playlist position, and the group id selects
     * the action. Paths that break out of the switch still reach the final return true and report
     * the event as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        // For track info, remembering the item and showing the progress dialog is enough, because
        // onPrepareDialog starts the lookup for pendingTrackInfoItem.
        if (groupId == 6) {
            // Show the track info of the selected item.
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(pos);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackInfoItem = audioItem;
                    showDialog(PROGRESS_DIALOG);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // Set the selected track as the ringtone.
                if (ringtoneAllowed) {
                    // Setting a sound needs two grants: the system write-settings permission
                    // first, then storage. requestWriteSettingsPermission comes back to the
                    // storage step through onActivityResult.
                    if (canWriteSettings()) {
                        requestStoragePermissionForRingtone(1, pos);
                        return true;
                    } else {
                        requestWriteSettingsPermission(1, pos);
                        return true;
                    }
                }
                break;
            case 2:
                // Set the selected track as the notification sound.
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForRingtone(2, pos);
                        return true;
                    } else {
                        requestWriteSettingsPermission(2, pos);
                        return true;
                    }
                }
                break;
            case 3:
                // Set the selected track as the alarm sound.
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForRingtone(3, pos);
                        return true;
                    } else {
                        requestWriteSettingsPermission(3, pos);
                        return true;
                    }
                }
                break;
            case 4: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            // describeItem's text becomes the EXTRA_TEXT of a plain-text
                            // ACTION_SEND; an empty result is replaced by the app title.
                            String result = describeItem(audioItem);
                            // If the result is an empty string, share the app.
                            if (result.length() == 0) {
                                result = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, result);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
            } break;
            case 11: {
                // Download the selected item and play it when it's done.
                if (playlist == null) {
                    break;
                }
                final AudioItem audioItem = playlist.getItem(pos);
                // Live streams and items that cannot be downloaded are skipped.
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    break;
                }
                // Each PendingIntent gets a fresh request code. PendingIntents with equal intents
                // and request codes resolve to the same object whatever their extras, so distinct
                // codes keep queued downloads from sharing one play intent.
                final int requestCode = RequestCodeGenerator.next();
                final Playlist p = playlist;
                final String title = audioItem.title;
                final Intent playIntent = new Intent("com.mivorio.dev137436.app218339.audio.action.PLAY", null,
                        this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev137436.app218339.extra.TRACK_INDEX", pos);
                playIntent.putExtra("com.mivorio.dev137436.app218339.extra.PLAYER_TYPE", 3);
                if (p != null) {
                    playIntent.putExtra("com.mivorio.dev137436.app218339.extra.PLAYLIST_ID", p.id);
                }
                playIntent.putExtra("com.mivorio.dev137436.app218339.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio25163_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev137436.app218339.extra.TITLE", title);
                }
                // Pass the service intent that will load the playlist
                final Intent loadIntent = Radio25163_PlaylistManager.createLoadIntent(
                        this, "Radio25163_playlist.json");
                // The playlist load intent travels as a second PendingIntent, giving the audio
                // service a way to load this page's playlist from its JSON file.
                playIntent.putExtra("com.mivorio.dev137436.app218339.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                final PendingIntent pendingIntent = PendingIntent.getService(this,
                        requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                if (pendingIntent == null) {
                    Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    return true;
                }
                /*
                 * Queue the download of the selected item, and
                 * flag it for autoplay when the download is
                 * complete.
                 */
                if (audioCacheService != null) {
                    // The bound cache service queues the download directly. Without it, the same
                    // request goes out as a DOWNLOAD intent that carries the autoplay
                    // PendingIntent.
                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                } else {
                    final Intent serviceIntent = new Intent("com.mivorio.dev137436.app218339.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev137436.app218339.extra.FROM_URI", audioItem.uri);
                    serviceIntent.putExtra("com.mivorio.dev137436.app218339.extra.AUTOPLAY", true);
                    serviceIntent.putExtra("com.mivorio.dev137436.app218339.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(serviceIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
            } break;
            case 12: {
                // Download the selected item.
                if (playlist == null) {
                    break;
                }
                final AudioItem audioItem = playlist.getItem(pos);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    break;
                }
                // Same download without autoplay; the bound service is used when it is available.
                if (audioCacheService != null) {
                    audioCacheService.downloadDefault(audioItem.uri);
                    return true;
                }
                final Intent intent = new Intent("com.mivorio.dev137436.app218339.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev137436.app218339.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev137436.app218339.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            }
            case 13: {
                if (playlist == null || audioCacheService == null) {
                    break;
                }
                final AudioItem ai = playlist.getItem(pos);
                if (ai == null) {
                    break;
                }
                /*
                 * Cancel downloading or queued item.
                 */
                final AudioCacheService service = this.audioCacheService;
                final String fromUri = ai.uri;
                if (service.audioCache == null
                        || fromUri == null || fromUri.length() <= 0) {
                    break;
                }
                // Only an item that is QUEUED or DOWNLOADING in the in-memory cache can be
                // cancelled. The cancel goes to FileDownloader with the current time and the cache
                // file name.
                final CacheItem.Status status = service.audioCache.getStatus(fromUri);
                if (status != CacheItem.Status.QUEUED &&
                        status != CacheItem.Status.DOWNLOADING) {
                    break;
                }
                Intent serviceIntent = new Intent("com.mivorio.dev137436.app218339.FileDownloader.action.CANCEL", null,
                        service.getApplicationContext(), FileDownloader.class);
                serviceIntent.putExtra("com.mivorio.dev137436.app218339.extra.FROM_URI", fromUri);
                serviceIntent.putExtra("com.mivorio.dev137436.app218339.extra.TIMESTAMP", System.currentTimeMillis());
                serviceIntent.putExtra("com.mivorio.dev137436.app218339.extra.AUDIO_CACHE_FILENAME",
                        service.currentFilename);
                service.startService(serviceIntent);
                return true;
            }
            // Groups 14 and 15 both play the item.
            case 14:
            case 15:
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the chosen row is the service's current track of
                // this same playlist, so a long press on another row does not affect what is
                // playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.updateActionBar = 3;
                    audioService.setKeepPaused(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.updateActionBar = 3;
                    audioService.setKeepPaused(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 18: {
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean resetProgress = false;
                // For the track currently loaded in the service, the service releases it first;
                // for any other row, only the stored progress is set to 0. The list is redrawn
                // after a reset. Outside the current-track case, a reset needs the cache service.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.updateActionBar = 3;
                    audioService.setKeepPaused(false);
                    audioService.releaseTrack();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(pos), 0);
                    }
                    resetProgress = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getItemUri(pos), 0);
                    resetProgress = true;
                }
                /* Reset progress for selected item. */
                if (resetProgress) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } break;
            case 19: {
                // Delete the downloaded file of the selected item.
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(pos);
                if (audioItem == null) {
                    break;
                }
                // Deletes the cached file through the bound service, or with a DELETE intent when
                // the service is not bound.
                if (audioCacheService != null) {
                    audioCacheService.delete(audioItem.uri);
                    return true;
                }
                final Intent serviceIntent = new Intent("com.mivorio.dev137436.app218339.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.mivorio.dev137436.app218339.extra.FROM_URI", audioItem.uri);
                startService(serviceIntent);
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * First step of setting a sound. It explains the need, then opens the system write-settings
     * screen for this package. The answer arrives in onActivityResult under
     * REQUEST_SETTINGS_ALLOW_MODIFY, and the type and position are stored first so they outlast
     * that trip.
     */
    private void requestWriteSettingsPermission(final int ringtoneType,
            final int request) {
        pendingPermissionType = ringtoneType;
        pendingPermissionRequest = request;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel the permission request.
                                pendingPermissionType = -1;
                                pendingPermissionRequest = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request to allow modification of system settings.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app218339"));
                                startActivityForResult(intent,
                                        REQUEST_SETTINGS_ALLOW_MODIFY);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionRequest = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionRequest = -1;
                    }
                });
    }

    /**
     * One click listener serves both OK and Cancel and tells them apart by the which argument.
     * Back presses and taps outside the dialog go to the cancel listener.
     */
    private void showConfirmDialog(final String message,
            final DialogInterface.OnClickListener okClickListener,
            final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {

        // Request codes 1 to 3 are the ringtone types passed to requestPermissions. On a grant,
        // the stored position is used; a denial does nothing. The pending pair is cleared
        // afterwards in every case, including codes handed to the superclass.
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    switch (requestCode) {
                        case 1:
                            setRingtone(pendingPermissionRequest, RingtoneManager.TYPE_RINGTONE);
                            break;
                        case 2:
                            setRingtone(pendingPermissionRequest, RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        case 3:
                            setRingtone(pendingPermissionRequest, RingtoneManager.TYPE_ALARM);
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingPermissionRequest = -1;
    }

    /**
     * Final step. It checks storage, the playlist and the position, refuses live streams, and then
     * hands the item, the playlist folder and the ringtone type to SetRingtoneService.
     * SetRingtoneReceiver listens for that service's RINGTONE_SET and ERROR broadcasts. Each
     * failure here is reported with a long toast.
     */
    private void setRingtone(final int request, final int ringtoneType) {
        // The request is the position of this item in the playlist.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist == null) {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            } else {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(request)) {
                    audioItem = playlist.getItem(request);
                }
                if (audioItem == null) {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                } else {
                    // getRingtoneTypeName fills the kind of sound into the message.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A phone ringtone also requires isNonCellularDevice(); notification and alarm
                    // sounds skip that check.
                    if (isNonCellularDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app218339.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev137436.app218339.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app218339.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else {
            // The external storage isn't available.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean isNonCellularDevice() {
        final TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void setTimeText(String s) {
        // Finds the time view on first use; the call does nothing if the layout has none.
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * Colours the controls. -1 means no colour was given: the toolbar_theme attribute's control
     * colour is used if that theme exists, otherwise the previous accentColor stays. The play,
     * pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and replaces its
     * colour, and the two text views get the same colour.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        textColor = accentColor;
        int themeId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView stop = findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A swatch of -1 keeps the controls' background. The foreground colour goes to
        // applyToolbarTheme, where -1 again falls back to the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    /**
     * Clicks on the control bar. Play, pause and stop go to the service as intents and need the
     * service reference. Previous and next use the service only while it holds this playlist;
     * otherwise they move this list's current index.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.updateActionBar = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    final int trackIndex;
                    if (playlist != null) {
                        // Play sends the playlist's current index, or 0 without a playlist, so
                        // playback starts from the highlighted row.
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.mivorio.dev137436.app218339.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev137436.app218339.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isCurrentPlaylistLoaded()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Display an error to the user.
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isCurrentPlaylistLoaded()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.Trigger.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Display an error to the user.
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE, starting from getPlaylistMode's answer.
                if (getPlaylistMode() == Playlist.PlayMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlayMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlayMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // toggle between off, repeat single, and repeat all
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist the
                    // current mode counts as OFF, so the first press selects ONE_TRACK.
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    private void setTrackTitle(String title) {
        // The title is also kept in statusText, which is saved with the instance state and
        // compared against no_track by the service receiver.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String statusText;

    /**
     * Answer order: this playlist's mode, else the service's last mode, else SEQUENTIAL.
     */
    private Playlist.PlayMode getPlaylistMode() {
        Playlist.PlayMode mode = null;

        if (mode == null) {
            // Get the playlist mode from the current playlist
            if (playlist != null) {
                return playlist.playMode;
            } else {
                // If there's no playlist, get it from the audio service's last set mode
                if (audioService != null) {
                    return audioService.getPlaylistMode();
                }
            }
            mode = Playlist.PlayMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be the same
     * object, and stores its name under PLAYLIST_MODE. It shows a toast only for a non-empty
     * message; the options menu passes null, so it is silent there.
     */
    private void setPlaylistMode(Playlist.PlayMode mode, String msg) {
        // Set the playlist mode for the current playlist
        if (playlist != null) {
            playlist.playMode = mode;
        }

        // Set the playlist mode for the audio service's playlist
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playMode = mode;
        }

        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PLAYLIST_MODE, mode.name());
                ed.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    @Override
    protected void onStart() {
        // Connects everything for the visible session: binds the playback and cache services,
        // registers the four local receivers, and redraws from any service kept from before.
        // onStop undoes each of these steps.
        super.onStart();

        playbackSource = PodcastPreferences.getPlaybackSource(this);

        // bind to the audio service
        if (!serviceBound && !serviceStarted) {
            // serviceStarted is set before binding, so a second onStart or a playTrack call does
            // not bind again while this connection is pending.
            serviceStarted = true;
            final Intent intent = new Intent("com.mivorio.dev137436.app218339.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app218339.extra.PLAYER_TYPE", 3);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev137436.app218339.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        /*
         * Register for the audio service, ringtone service and playlist
         * manager broadcasts.
         */
        if (audioServiceReceiver == null) {
            // Receivers are created only while null; onStop nulls them after unregistering, which
            // keeps each one registered once.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218339.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218339.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218339.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218339.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218339.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218339.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app218339.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev137436.app218339.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app218339.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev137436.app218339.Radio25163.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app218339.Radio25163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app218339.Radio25163.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app218339.Radio25163.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app218339.Radio25163.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // if the audio service was already running (screen rotation, for example) refresh the UI from the service
        refreshPlaybackUi();
    }

    /**
     * Redraws the title, time and buttons from the service, but only while it holds this playlist.
     * The title is taken from the service only when no title view is cached yet. The once-a-second
     * progressUpdater is restarted while the service is playing.
     */
    private void refreshPlaybackUi() {
        // Refresh the UI by getting data from the audio service
        if (audioService != null && isCurrentPlaylistLoaded()) {
            if (audioService.isPlaybackStarted()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater,
                                1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Shows pause while playing and play otherwise. The playing look requires the service to hold
     * this playlist, so playback of another page leaves play visible here.
     */
    private void updatePlayControls(boolean playing) {
        boolean isPlaying = false;
        if (playing && isCurrentPlaylistLoaded()) {
            isPlaying = true;
        }
        // Play
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            // The running flag stops a second post while one blink cycle is already scheduled.
            if (!timeBlinker.running) {
                timeBlinker.handler.postDelayed(timeBlinker.task, timeBlinker.interval);
                timeBlinker.running = true;
            }
        }
    }

    private void stopTimeBlink() {
        // Removes the pending blink and leaves the time visible; it does nothing while the time
        // view has not been found.
        if (timeBlinker != null && timeCurrentView != null) {
            timeBlinker.handler.removeCallbacks(timeBlinker.task);
            timeBlinker.running = false;
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar and the time text back to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // Checks the playlist's cache statuses against the files and the playing track, once the
    // cache service is bound; the cache and the playlist each load on their own.
    private void syncCacheStatuses() {
        // Without a bound cache service nothing is checked; cacheConnection and the cache LOADED
        // broadcast trigger this method again.
        if (audioCacheService == null) {
            return;
        }
        cacheSyncTask = new PlaylistCacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * True when the named file exists in the cache's directory; a null or empty name counts as
     * missing.
     */
    private boolean isCachedFileAvailable(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.audioCache.getDirectory(), filename).exists();
    }

    /*
     * Gives the new playlist the current track of the audio service's
     * playlist, then hands it to the audio service.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service already has a
        // playlist, the service's play state is copied into the new one. The current track is
        // carried over too, unless our playlist and the service's already match.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                Playlist current = playlist;
                boolean same = true;
                // The same instance, or equal name, id, load mode, folder, play mode, creation
                // time, repeat mode, last index, items and source, counts as matching; in that
                // case the index is not moved.
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!Objects.equals(servicePlaylist.name, current.name)
                                || !Objects.equals(servicePlaylist.id, current.id)
                                || !Objects.equals(servicePlaylist.loadMode, current.loadMode)
                                || !Objects.equals(servicePlaylist.folder, current.folder)
                                || !Objects.equals(servicePlaylist.playMode, current.playMode)
                                || !Objects.equals(servicePlaylist.createdAt, current.createdAt)
                                || !Objects.equals(servicePlaylist.repeatMode, current.repeatMode)
                                || !Objects.equals(servicePlaylist.lastIndex, current.lastIndex)
                                || !Objects.equals(servicePlaylist.items, current.items)
                                || !Objects.equals(servicePlaylist.source, current.source)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // A service holding some other playlist keeps it: the method returns before
                    // setPlaylist.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is used when it points at the item actually playing.
                    // Otherwise the playing item is searched for in the new list, first by equals
                    // and then by case-insensitive uri. Example: the service plays uri "b.mp3",
                    // and the new list holds "B.MP3" at position 4 with no equal item, so index 4
                    // is used.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        // Look for the service's current item in the new playlist.
                        index = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && newPlaylist.items != null) {
                            int size = newPlaylist.items.size();
                            for (int n = 0; n < size; n++) {
                                if (currentItem.equals(newPlaylist.items.get(n))) {
                                    index = n;
                                    break;
                                }
                            }
                            String uri = currentItem.uri;
                            if (index == -1 && uri != null) {
                                for (int n = 0; n < size; n++) {
                                    if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // An index that was not found (-1) leaves the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.updateActionBar = 3;
        }
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding. Then it
        // cancels the cache check, unbinds both services, unregisters the receivers, and forgets
        // the cached views so onStart starts clean.
        super.onStop();

        if (playlistExpandable && !Radio25163_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel our sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        /* Unregister from any broadcasts we may have been handling. */

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        /* Clean up our UI. */

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running track info lookup before the activity goes away, and drops the service
        // reference.
        if (trackInfoAsyncTask != null) {
            trackInfoAsyncTask.cancel(true);
            trackInfoAsyncTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // An ad that loads later is shown in the same content slot used in onCreate.
        AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items this switch handles return true. The shuffle entries change the mode but leave
        // handled false, so they are still passed to the superclass, whose answer is returned.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll row and player state before a manual refresh re-expands the
                // playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                // Create a shareable description of the playing track.
                String description = "";
                // Share prefers what the service is actually playing: its now-playing text, unless
                // that is the no_track text, plus the item's uri if it is shareable. Without
                // started playback, it describes this playlist's current item. An empty result
                // becomes the app title.
                if (audioService != null && audioService.isPlaybackStarted()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    description = describeItem(playlist.getCurrentItem());
                }
                // If the result is an empty string, share the app.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleId));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);

                startActivity(intent);

                handled = true;
            } break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                handled = true;
            break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Returns a suitable name for the type of ringtone specified.
     *
     * @param type the type of sound to get the name for
     *
     * @return the name for the specified ringtone type
     */
    private String getRingtoneTypeName(int type) {
        // Maps RingtoneManager types to display names. Any other value throws
        // IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
        // TYPE_ALARM.
        int textId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(textId);
    }

    /**
     * Redraws the rows on every cache broadcast; a LOADED cache also gets a fresh status check.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A download status changed, or the cache was loaded: redraw the rows.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // A cache loaded after the service connected is checked against the files then.
            if ("com.mivorio.dev137436.app218339.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                syncCacheStatuses();
            }
        }
    }

        /**
         * Follows the playback service's broadcasts and ignores them unless the service holds this
         * activity's playlist.
         */
        public class AudioServiceReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {

                final String action = intent.getAction();

                /*
                 * If our playlist isn't the one being played, ignore
                 * broadcasts from the audio service.
                 */
                if (!isCurrentPlaylistLoaded()) {
                    return;
                }

                if ("com.mivorio.dev137436.app218339.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must name an AudioService.State constant; otherwise valueOf
                    // throws.
                    final String state = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app218339.extra.PLAYER_TYPE", 0);

                    switch (AudioService.State.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Preparing already shows the pause button, stops the blinking and
                            // zeroes the time.
                            updatePlayControls(true);
                            stopTimeBlink();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();

                            // Display the pause or play button, as necessary
                            updatePlayControls(false);
                            // Make sure the timer isn't blinking.
                            stopTimeBlink();
                            // Stopping blanks the title unless it already shows the no_track text.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // refreshPlaybackUi also restarts the per-second progress updater.
                            refreshPlaybackUi();
                            updatePlayControls(true);
                            stopTimeBlink();
                            break;
                        case Paused:
                            updatePlayControls(false);
                            startTimeBlink();
                            break;
                        default:
                            break;
                    }

                    // Row markers depend on the playback state, so the list is redrawn after every
                    // state change.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev137436.app218339.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int pos = intent.getIntExtra("com.mivorio.dev137436.app218339.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        final int pos = intent.getIntExtra("com.mivorio.dev137436.app218339.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev137436.app218339.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. While the service is stopped, a new text is
                    // blanked unless the title already shows no_track, which matches what the
                    // Stopped state does.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() ==
                                AudioService.State.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev137436.app218339.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do.
                } else if ("com.mivorio.dev137436.app218339.broadcast.ERROR".equals(action)) {
                    // Show the error details passed by the audio service.
                    String message = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.ERROR_MESSAGE");
                    // An error without a message leaves the title as it was.
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app218339.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev137436.app218339.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces this one, a
     * missing file triggers an expansion, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.mivorio.dev137436.app218339.Radio25163.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: the service gets the new list only if it
                // had no playlist or was holding this page's old one. play can be true only when a
                // service is present.
                boolean play = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    play = audioPlaylist == null ||
                            audioPlaylist.isSameAs(playlist);
                }
                // A loaded playlist starts with repeat off and keeps the play mode currently in
                // effect.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlayMode playMode = getPlaylistMode();
                final Playlist loaded = Radio25163_PlaylistManager.getPendingPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    // syncPlaylist carries the playing track's position into the new list before
                    // the adapter shows it; savePlaylist then writes the list back to the JSON
                    // file.
                    syncPlaylist(playlist);

                    refreshPlaylistAdapter();

                    // Save the playlist.
                    savePlaylist();

                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.updateActionBar = 3;
                    }

                    refreshPlaybackUi();

                    // Restarts the paused-time blinking, as on service connection.
                    if (audioService != null && isCurrentPlaylistLoaded()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app218339.Radio25163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The playlist file was missing, so expand a new one.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app218339.Radio25163.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean play = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    play = audioPlaylist == null ||
                            audioPlaylist.isSameAs(playlist);
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlayMode playMode = getPlaylistMode();
                final Playlist expanded = Radio25163_PlaylistManager.getPendingPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.updateActionBar = 3;
                    }
                }
                // The progress is hidden whether or not an expanded playlist came back.
                hideRefreshProgress();
            } else if ("com.mivorio.dev137436.app218339.Radio25163.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Do nothing at this time.
            } else if ("com.mivorio.dev137436.app218339.Radio25163.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev137436.app218339.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // STATUS must be the name of a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True while the track info dialog is open. It is saved, so a recreated activity loads the
     * playlist at once.
     */
    boolean showingTrackInfo;
    /**
     * Uri of the last live stream whose lookup returned nothing. isNewBadHtml compares against it,
     * so that stream is not queried again.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info the progress dialog is waiting for. It is set before
     * showDialog(PROGRESS_DIALOG) and cleared when the result is shown or the lookup is cancelled.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track info fields and the UI flags under the keys onCreate reads back. The
        // scroll position is read from the live dialog view and written only while the dialog is
        // showing.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll position in case the orientation changes.
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressShowing);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    private boolean isNewBadHtml(String html) {
        // True for a uri other than the last failed one; null counts as not new.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Text for the track info dialog. showTrackInfoDialog fills it, onPrepareDialog reads it, and
     * it is saved and restored with the instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Called from a lookup callback. It clears the pending lookup and posts the rest to the
     * UI-thread handler: remove the progress dialog, compose the text, then show the info dialog.
     */
    private void showTrackInfoDialog(final AudioItem item,
            final TrackInfo info) {
        trackInfoAsyncTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Hide the progress dialog ("getting track info").
                    removeDialog(PROGRESS_DIALOG);

                    String status;
                    // Info counts only when it is non-null and is not the TrackInfo.empty()
                    // instance, compared by reference. With a song title such as "Live set", the
                    // title reads the item title, two line breaks, then "Live set".
                    if (info != null && info != TrackInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five status lines joined with the system line separator: online or
                        // offline, current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        status = getString(info.online != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + lineBreak
                                + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + lineBreak
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        status = "";
                        // A lookup that found nothing is remembered, so the same stream isn't
                        // asked again.
                        if (isNewBadHtml(item.uri)) {
                            lastBadHtml = item.uri;
                        }
                    }
                    trackInfoShoutcast = status;
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates a managed dialog for an id. The info dialog keeps its view in trackInfoView for
        // onPrepareDialog, and OK or cancel clear showingTrackInfo. Cancelling the progress dialog
        // cancels the lookup and forgets the pending item.
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case PROGRESS_DIALOG: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoAsyncTask != null) {
                            trackInfoAsyncTask.cancel(true);
                            trackInfoAsyncTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown. For the info dialog, it fills the title and
        // shows each of the artist, album, year, stream status and description rows, with its
        // heading and separator, only when that text is non-empty. For the progress dialog, it
        // starts the lookup for pendingTrackInfoItem.
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = null;
                View heading = null;

                tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String title = trackInfoTitle;
                    // An empty title shows the track_has_no_title text.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    tv.setText(title);
                }

                View separator = null;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                separator = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                separator = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                separator = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                separator = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // Restore the scroll position.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        // Scrolling is posted so it runs after the dialog has laid out the text.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            // Chooses the lookup. A live stream is queried remotely unless its uri is the last one
            // that failed, in which case an empty dialog shows at once. An asset is read from the
            // app's assets, and anything else goes through StreamTrackInfoTask.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfoDialog(item, info);
                            }

                        };
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoAsyncTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfoDialog(item, TrackInfo.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        showTrackInfoDialog(item, info);
                    }

                };
                if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                    trackInfoAsyncTask = task;
                    try {
                        String fileUri = item.uri;
                        // If the playlist has a folder name, prepend it for local assets. A restored
                        // lookup may come before the playlist is loaded; its items use the page's folder.
                        final String playlistFolder = playlist != null ? playlist.folder : PLAYLIST_FOLDER;
                        // Example: folder "F" and uri "intro.mp3" open "F/intro.mp3"; an empty
                        // folder leaves the uri as it is.
                        if (playlistFolder != null && !"".equals(playlistFolder)) {
                            fileUri = playlistFolder + "/" + fileUri;
                        }
                        final AssetFileDescriptor afd = getAssets().openFd(fileUri);
                        task.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        // A missing asset still ends in an info dialog with empty info, posted so
                        // it runs after this preparation finishes.
                        e.printStackTrace();
                        trackInfoAsyncTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfoDialog(item, TrackInfo.empty());
                                }
                            });
                        }
                    }
                } else {
                    StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                    trackInfoAsyncTask = task;
                    task.execute(new String[]{item.uri});
                }
            } else {
                // With no pending item, the progress dialog is removed on the next turn of the
                // handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PROGRESS_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Sets the repeat mode for the playlist and audio service (if there's an
     * audio service), and shows the optional toast message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // Also stores the mode name under REPEAT_MODE in the named playback preferences.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Set the repeat mode in our playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Set the repeat mode in the preferences
        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(REPEAT_MODE, mode.name());
                ed.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Reuses one Toast, so a new message replaces the text of the one still showing instead of
     * queueing another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks each playlist item's cache entry against the files on storage and the service's
     * current track, and writes corrections to the cache service. onPostExecute redraws the list
     * only if something changed.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {

        Radio25163 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Verify the status of all the cache items in our playlist.
            boolean result = false;
            // Without a playlist or a cache service, nothing is checked and false is returned.
            final Playlist p = activity.playlist;
            if (p != null && activity.audioCacheService != null) {
                final String extState = Environment.getExternalStorageState();
                // Files count as reachable when storage is mounted read-write or read-only.
                final boolean externalFilesAvailable = Environment.MEDIA_MOUNTED.equals(extState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extState);
                final boolean onWifi = NetworkChecker.isOnWifi();

                // With a service, the statuses also reflect playback; without one, only the file
                // checks below run.
                if (activity.audioService != null) {
                    final boolean playlistsMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem playingItem;
                    if (playlistsMatch) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        // A dummy item that doesn't match any playlist item.
                        playingItem = AudioItem.empty();
                    }
                    final int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        final AudioItem ai = activity.playlist.getItem(i);
                        if (ai == null) {
                            continue;
                        }
                        final String fromUri = ai.uri;
                        boolean isPlayingItem = false;
                        // A row matches the playing item when the normalized uris are equal,
                        // ignoring case.
                        if (playingItem != null && ai.uri != null && playingItem.uri != null) {
                            isPlayingItem = AudioItem.normalizeUri(ai.uri).equalsIgnoreCase(
                                    AudioItem.normalizeUri(playingItem.uri));
                        }
                        // Set the status of the item.
                        if (activity.audioCacheService.hasEntry(fromUri)) {
                            final CacheItem item = activity.audioCacheService.getItem(fromUri);
                            // autoDelete entries are marked uncached when their file is
                            // unreachable. DOWNLOADED entries are marked cached if the file
                            // exists, or reset to NONE if it does not.
                            if (item.autoDelete) {
                                if (!(externalFilesAvailable && activity.isCachedFileAvailable(item.filename))) {
                                    activity.audioCacheService.setCached(fromUri, false);
                                    result = true;
                                }
                            } else if (item.status == CacheItem.Status.DOWNLOADED) {
                                if (externalFilesAvailable && activity.isCachedFileAvailable(item.filename)) {
                                    activity.audioCacheService.setCached(fromUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                }
                                result = true;
                            }
                            final CacheItem.Status status = item.status;
                            // On wifi, queued items that can be downloaded and are not streams are
                            // started with default settings. Rows still marked PLAYING or
                            // STREAMING that are not the service's current track become STOPPED.
                            if (onWifi && status == CacheItem.Status.QUEUED) {
                                if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                    activity.audioCacheService.downloadDefault(ai.uri);
                                }
                            } else if ((status == CacheItem.Status.PLAYING
                                    || status == CacheItem.Status.STREAMING)
                                    && (!playlistsMatch || !isPlayingItem)) {
                                // Remove the playing status of items we are not playing.
                                activity.audioCacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
                                result = true;
                            }
                        }
                        /* Set the item to the playing or paused status. */
                        if (playlistsMatch && isPlayingItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(
                                            fromUri, CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(
                                            fromUri, CacheItem.Status.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
                            }
                            result = true;
                        }
                    }
                } else {
                    // No service: only the file checks run. Example: a DOWNLOADED entry whose file
                    // was removed is set to NONE, and result becomes true.
                    final int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        final AudioItem ai = activity.playlist.getItem(i);
                        if (ai == null) {
                            continue;
                        }
                        final String fromUri = ai.uri;
                        if (activity.audioCacheService.hasEntry(fromUri)) {
                            final CacheItem item = activity.audioCacheService.getItem(fromUri);
                            if (item.autoDelete) {
                                if (externalFilesAvailable && activity.isCachedFileAvailable(item.filename)) {
                                    continue;
                                }
                                activity.audioCacheService.setCached(fromUri, false);
                            } else {
                                if (item.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (externalFilesAvailable && activity.isCachedFileAvailable(item.filename)) {
                                    activity.audioCacheService.setCached(fromUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object r) {
            // Redraws on the UI thread, and only when the task was not cancelled and at least one
            // status changed.
            Boolean result = (Boolean)r;
            // Update the list only if we need to.
            if (!this.isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
}
