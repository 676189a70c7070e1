/*
 * Runs playback as a service that is both started and bound. onStartCommand routes intent actions
 * to play, pause, stop, rewind and skip. play chooses between a single clip address, a playlist
 * loaded through a PendingIntent, and a track of the current playlist. startTrack releases the old
 * AudioPlayer, takes audio focus and prepares a new player; onPrepared, onCompletion and onError
 * carry the flow on from there. Every state change goes through setPlaybackState, which copies it
 * into the playlist and broadcasts it. Positions of downloaded files are saved to and restored
 * from the default audio cache map.
 */
package com.mivorio.dev137436.app218339;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

/**
 * Plays a playlist, or a single clip given by its address, in the foreground: it holds audio
 * focus, shows a notification while playing and reports its state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Starts as Stopped. startTrack sets Preparing, onPrepared sets Playing, pause moves Playing
     * to Paused, and releaseTrack returns to Stopped.
     */
    public enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * NoFocusCanDuck is only recorded; playback goes on unchanged in that state.
     */
    enum FocusState {
        Focused,
        NoFocusNoDuck,
        NoFocusCanDuck
    }

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev137436.app218339.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev137436.app218339.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app218339.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.mivorio.dev137436.app218339.extra.TITLE";
    private static final String CHANNEL_ID = "audio_playback";

    State playbackState = State.Stopped;
    FocusState focusState = FocusState.NoFocusNoDuck;
    AudioFocusHelper focusListener;
    AudioPlayer player;
    int updateActionBar;

    private Playlist playlist;
    private AudioItem startedItem; // the track that startTrack last prepared
    /**
     * Remembers the last playlist's mode, so getPlaylistMode still has an answer after the
     * playlist is cleared for a clip.
     */
    private Playlist.PlayMode playlistMode = Playlist.PlayMode.SEQUENTIAL;
    private String url; // the clip played without a playlist
    private String title;
    /**
     * Set by pause and cleared by startTrack. When focus comes back, a true value keeps playback
     * paused.
     */
    private boolean keepPaused;
    /**
     * Echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    private LocalBroadcastManager broadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioFocusRequest focusRequest;
    /**
     * At most one playlist load waits at a time; a newer load replaces the older receiver.
     */
    private BroadcastReceiver playlistLoadReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusListener = new AudioFocusHelper(this);
        // Notification channels exist only from Android O on, so the channel is created only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Keeps the previous value when the intent has no player type extra.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                rewind();
            } else if (getNextAction().equals(action)) {
                skip();
            }
        }
        // The system does not restart the service after killing it; playback has to be started
        // again by a new command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // A pending playlist load must not reach a destroyed service, so its receiver is removed
        // first.
        if (playlistLoadReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadReceiver);
        }
        releasePlayer();
        abandonFocus();
        super.onDestroy();
    }

    // Audio attribute usage and content type of this player.
    int getCategory() {
        return AudioAttributes.USAGE_MEDIA;
    }

    int getSource() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(getCategory()).setContentType(getSource()).build();
    }

    public String getPlayAction() {
        return "com.mivorio.dev137436.app218339.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev137436.app218339.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev137436.app218339.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.mivorio.dev137436.app218339.audio.action.NEXT";
    }

    public String getRewindAction() {
        return "com.mivorio.dev137436.app218339.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return getSkipAction();
    }

    public String getPreviousAction() {
        return getRewindAction();
    }

    /**
     * Plays the clip given as the intent's data, or the playlist track given by its index; a
     * paused track resumes. A playlist id other than the current one loads that playlist first.
     */
    void play(Intent intent) {
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A clip address in the intent data wins over any playlist id.
        if (intent.getData() != null) {
            playlist = null;
            url = intent.getDataString();
            title = intent.getStringExtra(EXTRA_TITLE);
            startTrack();
        } else if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            loadPlaylist(intent);
        } else if (playlist != null && playlist.size() > 0) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
            // An out-of-range index falls back to the first track, for example index 7 in a
            // five-track playlist becomes 0.
            if (!playlist.isValidIndex(index)) {
                index = 0;
            }
            // The page sets the playlist's index before it asks to play, so the requested track
            // is compared with the one this service started; a rotated page's playlist holds
            // equal items that are other objects.
            final boolean started = AudioItem.isSame(playlist.getItem(index), startedItem);
            // Paused on the same track resumes it. Stopped, or a different track, restarts from
            // the chosen index. Playing or Preparing the same track does nothing.
            if (playbackState == State.Paused && started) {
                resume();
            } else if (playbackState == State.Stopped || !started) {
                playlist.setCurrentIndex(index);
                startTrack();
            }
        } else if (url != null) {
            // While the clip is Playing or Preparing, nothing happens.
            if (playbackState == State.Paused) {
                resume();
            } else if (playbackState == State.Stopped) {
                startTrack();
            }
        }
    }

    // Started by a PendingIntent with no page around: asks the playlist manager for the
    // playlist and plays once it is loaded.
    private void loadPlaylist(final Intent intent) {
        final String prefix = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.PLAYLIST_MANAGER_PREFIX");
        final PendingIntent loadIntent = intent.getParcelableExtra("com.mivorio.dev137436.app218339.extra.PLAYLIST_LOAD_INTENT");
        // Without both a prefix and a PendingIntent nothing is loaded, and the request is dropped.
        if (prefix == null || loadIntent == null) {
            return;
        }
        if (playlistLoadReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadReceiver);
        }
        playlistLoadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent loaded) {
                // The receiver is one-shot and removes itself on the first broadcast, whichever
                // playlist arrived.
                broadcastManager.unregisterReceiver(this);
                playlistLoadReceiver = null;
                final Playlist pending = Radio25163_PlaylistManager.getPendingPlaylist();
                // Only a pending playlist with the requested id is played. With the ids now equal,
                // play takes its playlist-track branch.
                if (pending != null && Objects.equals(pending.id, intent.getStringExtra(EXTRA_PLAYLIST_ID))) {
                    setPlaylist(pending);
                    play(intent);
                }
            }
        };
        // The action is built from the prefix; a prefix "p" listens for
        // "p.broadcast.PLAYLIST_LOADED".
        final IntentFilter filter = new IntentFilter(prefix + ".broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistLoadReceiver, filter);
        try {
            // The receiver is registered before sending, so an immediate reply is not missed.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent will never bring a reply, so the receiver is dropped.
            broadcastManager.unregisterReceiver(playlistLoadReceiver);
            playlistLoadReceiver = null;
        }
    }

    // Sets the clip to play and plays it at once if something is playing.
    void handleUrl(Intent intent) {
        playlist = null;
        url = intent.getDataString();
        title = intent.getStringExtra(EXTRA_TITLE);
        // Subclasses hear of the new address even when nothing is playing. A track starts only if
        // playback was Preparing, Playing or Paused.
        onUrlChanged(url);
        if (isPlaybackStarted()) {
            startTrack();
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(false);
        }
    }

    /**
     * Pauses playback. A pause kept by the user stays when audio focus comes back; one that is not
     * kept resumes then.
     */
    void pause(boolean keep) {
        // Only a Playing track pauses; a call while Preparing is ignored. The position is saved
        // before the player pauses.
        if (playbackState == State.Playing) {
            saveProgress();
            player.pause();
            keepPaused = keep;
            setPlaybackState(State.Paused);
            onPlaybackPause();
            updateNotification(getNowPlayingText());
        }
    }

    private void resume() {
        // Focus is asked for again, but playback resumes whether or not it is granted.
        requestFocus();
        player.resume();
        setPlaybackState(State.Playing);
        onPlaybackResume();
        updateNotification(getNowPlayingText());
    }

    void stop() {
        // The position must be read before releasePlayer, because the player is gone afterwards.
        saveProgress();
        releaseTrack();
    }

    // Stops and releases the current track without keeping its position.
    void releaseTrack() {
        // Read before release so the Stopped state and onPlaybackStop happen only when leaving a
        // started state. A second stop sends no broadcast.
        final boolean started = isPlaybackStarted();
        releasePlayer();
        if (started) {
            setPlaybackState(State.Stopped);
            onPlaybackStop();
        }
        // Focus and the foreground notification are given up even when playback was already
        // stopped.
        abandonFocus();
        stopForeground(true);
    }

    // The next track of the playlist; a clip played alone is skipped by stopping it.
    void skip() {
        // When the playlist has no next track, playback stays as it is. Only a clip with no
        // playlist is stopped.
        if (playlist != null && playlist.next(Playlist.Trigger.MANUAL)) {
            startTrack();
        } else if (playlist == null) {
            stop();
        }
    }

    // The previous track of the playlist; a clip played alone starts again.
    void rewind() {
        // An empty playlist falls through to the seek branch. Seeking to 0 needs a prepared,
        // non-live player and is followed by a POSITION_CHANGED broadcast with position 0.
        if (playlist != null && playlist.size() > 0) {
            playlist.previous();
            startTrack();
        } else if (player != null && player.supports(AudioPlayer.PlaybackCapability.SEEK_TO)) {
            player.seekTo(0);
            final Intent intent = new Intent("com.mivorio.dev137436.app218339.broadcast.POSITION_CHANGED");
            intent.putExtra("com.mivorio.dev137436.app218339.extra.SEEK_POSITION", 0);
            send(intent);
        }
    }

    private void startTrack() {
        // The old player is released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        final AudioItem item = getCurrentItem();
        final String uri = item != null ? item.uri : url;
        // Recorded even when there is no uri, so play's track comparison sees what was last asked
        // for.
        startedItem = item;
        // With no address the old player is gone, but the state and its broadcasts are left as
        // they were.
        if (uri == null) {
            return;
        }
        requestFocus();
        keepPaused = false;
        // This service receives the prepared, completion and error callbacks. A live-stream item
        // gives a player that cannot seek.
        player = new AudioPlayer(getAudioAttributes(), item != null && item.type.isLiveStream(), this, this, this);
        send(new Intent("com.mivorio.dev137436.app218339.broadcast.TRACK_CHANGED"));
        final Intent text = new Intent("com.mivorio.dev137436.app218339.broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra("com.mivorio.dev137436.app218339.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        send(text);
        // Preparing is broadcast after the track and text changes. Listeners get the new title
        // before the new state.
        setPlaybackState(State.Preparing);
        onPlaybackPrepare();
        onUrlChanged(uri);
        if (item != null) {
            onTrackInfo(item.artist, -1);
        }
        try {
            if (item != null && item.isAsset()) {
                final String folder = playlist.folder;
                // Asset paths are relative to the playlist folder: folder "music" and uri "a.mp3"
                // open "music/a.mp3", and an empty folder opens "a.mp3".
                player.prepare(getAssets().openFd(folder == null || folder.isEmpty() ? uri : folder + "/" + uri));
            } else {
                player.prepare(getCachedPath(uri));
            }
        } catch (IOException | RuntimeException e) {
            // A failure to open or set the source goes through onError as an IO error, which stops
            // the track and broadcasts the message.
            onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    // The download cache of the radio page, when it holds the address.
    private static AudioCacheMap getCache(final String uri) {
        // Returns null when the default cache map is not loaded or does not mark the address as
        // cached.
        final AudioCacheMap cache = AudioCacheService.getCacheMap(AudioCacheMap.DEFAULT_FILENAME);
        return cache != null && cache.isCached(uri) ? cache : null;
    }

    // The downloaded copy of a file when the download cache holds one, else the address itself.
    private static String getCachedPath(final String uri) {
        final AudioCacheMap cache = getCache(uri);
        // Falls back to streaming the address when the cached file is missing from disk.
        return cache != null && new File(cache.getFilePath(uri)).exists() ? cache.getFilePath(uri) : uri;
    }

    // A downloaded file resumes where it was left; the position is kept in the download cache.
    private void saveProgress() {
        // Only playlist items have positions saved; a clip has no current item. Positions of 0 or
        // -1 are never stored.
        final AudioItem item = getCurrentItem();
        final AudioCacheMap cache = item == null ? null : getCache(item.uri);
        if (cache != null && player != null && player.getCurrentPosition() > 0) {
            cache.setProgress(item.uri, player.getCurrentPosition());
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        final AudioItem item = getCurrentItem();
        final AudioCacheMap cache = item == null ? null : getCache(item.uri);
        // The seek comes after the player has already started in AudioPlayer.onPrepared. It
        // happens only for a stored position above 0 on a seekable player.
        if (cache != null && cache.getItem(item.uri).progress > 0 && player.supports(AudioPlayer.PlaybackCapability.SEEK_TO)) {
            player.seekTo(cache.getItem(item.uri).progress);
        }
        setPlaybackState(State.Playing);
        // The state is set to Playing first, because updateNotification posts only for a started
        // state. startForeground then shows the same notification id.
        updateNotification(getNowPlayingText());
        showNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        final AudioItem item = getCurrentItem();
        final AudioCacheMap cache = item == null ? null : getCache(item.uri);
        if (cache != null) {
            // The stored position is reset to 0, so the next play starts from the beginning.
            cache.setProgress(item.uri, 0);
        }
        // Without a next track the service stops, releasing focus and the notification.
        if (playlist != null && playlist.next(Playlist.Trigger.COMPLETION)) {
            startTrack();
        } else {
            releaseTrack();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The message names the failed track, or the clip title or address.
        final String text = getString(R.string.audio_playback_error, getNowPlayingText());
        releaseTrack();
        final Intent intent = new Intent("com.mivorio.dev137436.app218339.broadcast.ERROR");
        intent.putExtra("com.mivorio.dev137436.app218339.extra.ERROR_MESSAGE", text);
        send(intent);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    void onFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            focusState = FocusState.Focused;
            // Regaining focus resumes only a pause that was not kept. A pause the user chose, or
            // one after a permanent loss, stays.
            if (playbackState == State.Paused && !keepPaused) {
                resume();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            focusState = FocusState.NoFocusCanDuck;
        } else {
            focusState = FocusState.NoFocusNoDuck;
            // A permanent loss keeps the pause. A transient loss, such as a phone call, resumes on
            // the next gain.
            pause(focusChange == AudioManager.AUDIOFOCUS_LOSS);
        }
    }

    void requestFocus() {
        // Android O and later use the cached AudioFocusRequest; older versions use the stream-type
        // form.
        final boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.requestFocus(buildFocusRequest())
                : focusListener.requestFocus(AudioManager.STREAM_MUSIC);
        // A denied request leaves focusState unchanged.
        if (granted) {
            focusState = FocusState.Focused;
        }
    }

    AudioFocusRequest buildFocusRequest() {
        // Built once and reused, so abandoning focus passes the same request object that took it.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    void abandonFocus() {
        // Focus is given back only when held. If the release is refused, focusState stays Focused.
        if (focusState == FocusState.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.releaseFocus(buildFocusRequest()) : focusListener.releaseFocus())) {
            focusState = FocusState.NoFocusNoDuck;
        }
    }

    void setPlaybackState(State state) {
        playbackState = state;
        if (playlist != null) {
            // The playlist mirrors the service state for anyone holding the playlist.
            playlist.state = state;
        }
        final Intent intent = new Intent("com.mivorio.dev137436.app218339.broadcast.STATE_CHANGED");
        intent.putExtra("com.mivorio.dev137436.app218339.extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
    }

    private void send(final Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so receivers' filters must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once. Tapping the notification opens the app's launch activity with a
        // fromNotification extra, or does nothing if the app has no launch intent.
        if (notificationBuilder == null) {
            final Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch != null) {
                launch.putExtra("fromNotification", true);
            }
            notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getString(R.string.app_name))
                    .setCategory(Notification.CATEGORY_TRANSPORT)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(launch == null ? null : PendingIntent.getActivity(this, 0, launch,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return notificationBuilder;
    }

    void updateNotification(String text) {
        getNotificationBuilder().setContentText(text);
        // While stopped, the text is only stored for the next build and nothing is posted.
        if (isPlaybackStarted()) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(R.id.audio_playback_notification, notificationBuilder.build());
        }
    }

    void showNotification() {
        // Uses the same id as updateNotification, so later updates replace this notification.
        startForeground(R.id.audio_playback_notification, getNotificationBuilder().build());
    }

    /**
     * Hooks left empty here. startTrack, pause, resume and releaseTrack call them at the matching
     * points.
     */
    protected void onUrlChanged(String url) {
    }

    protected void onTrackInfo(String artist, long albumId) {
    }

    protected void onPlaybackPrepare() {
    }

    protected void onPlaybackResume() {
    }

    protected void onPlaybackPause() {
    }

    protected void onPlaybackStop() {
    }

    String getTrackTitle() {
        return getNowPlayingText();
    }

    String getNowPlayingText() {
        final AudioItem item = getCurrentItem();
        if (item != null) {
            // An empty or null title falls back to the address, for example an untitled item shows
            // its uri.
            return item.title != null && !item.title.isEmpty() ? item.title : item.uri;
        }
        if (url != null) {
            return title != null && !title.isEmpty() ? title : url;
        }
        return "";
    }

    AudioItem getCurrentItem() {
        // Null while a clip plays without a playlist.
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /**
     * -1 when there is no player or it is not yet prepared.
     */
    int getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : -1;
    }

    boolean isPlaying() {
        return playbackState == State.Playing;
    }

    boolean isPaused() {
        return playbackState == State.Paused;
    }

    boolean isStopped() {
        return playbackState == State.Stopped;
    }

    boolean isPlaybackStarted() {
        return playbackState != State.Stopped;
    }

    boolean isStreaming() {
        final AudioItem item = getCurrentItem();
        return item != null && item.type.isLiveStream();
    }

    State getState() {
        return playbackState;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist takes on the service's current state.
            playlistMode = playlist.playMode;
            playlist.state = playbackState;
        }
    }

    Playlist.PlayMode getPlaylistMode() {
        return playlist != null ? playlist.playMode : playlistMode;
    }

    void setKeepPaused(boolean keepPaused) {
        this.keepPaused = keepPaused;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is ignored.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }
}
