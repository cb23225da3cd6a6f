/*
 * Runs one playlist screen: onCreate asks the screen's playlist manager to load the saved
 * playlist, and playlistReceiver shows it or, when nothing was saved, has the manager expand the
 * resource arrays and then shows the result. Tapping a row plays it through AudioService, or
 * through the cache service's file once bound, while the info button fills the shared trackInfo
 * fields through one of three callbacks that drive the fetching, info and rating dialogs. The
 * protected hooks supply every id, file, array and manager call, so the flow itself never names
 * them.
 */
package com.elrerex.juicewrld;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * A playlist screen: shows the playlist's artwork and tracks, plays a tapped track through
 * AudioService, shows a track's metadata and downloads a track into the audio cache. The
 * playlist is loaded by the screen's PlaylistManager, or expanded from the screen's arrays and
 * saved when there is nothing to load. Audio552933 is the same screen with its own manager,
 * arrays and files.
 */
public class Audio552922 extends Activity {
    /** The track info dialog, showing the trackInfo fields. */
    static final int DIALOG_TRACK_INFO = 2;

    /** Shown while the track info is being read. */
    static final int DIALOG_FETCHING_TRACK_INFO = 3;

    /** The sample rate to bit rate dialog that removeKHztoKbpsDialog takes away. */
    static final int DIALOG_KHZ_TO_KBPS = 4;

    /** The offer to rate the app. */
    static final int DIALOG_RATE = 5;

    /**
     * Name of the SharedPreferences file that holds PREFERENCE_RATING_OFFERED.
     */
    static final String PREFERENCES = "com.example.juicewrld.Audio552922";

    /** Set once the rating was offered, so it is offered only once. */
    static final String PREFERENCE_RATING_OFFERED = "RATING_OFFERED";

    /** The type of the last remote playlist that could not be fetched or held no entry. */
    String failedListType;

    /**
     * Written only by TrackInfoListener and StreamInfoCallback, and read by getTrackInfoText, the
     * info dialog and the notification update, so they hold the last track whose info arrived.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoDescription;

    /** Whether the trackInfo fields hold the info of the last track asked for. */
    boolean trackInfoReady;

    /** Null until the cache service is bound. */
    AudioCacheService cache;

    private TextView volumeView;
    private RecyclerView trackList;

    /**
     * cache stays null until onServiceConnected runs, and playTrack and download check for that,
     * so taps made before binding play the original file and queue nothing.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is reached through a LocalBinder, so the cast hands back the service
            // object itself rather than a proxy.
            cache = ((LocalBinder<AudioCacheService>) binder).getService();
            // Points the shared cache service at this screen's cache file before any lookup or
            // download, so entries from other screens' files are not mixed in.
            cache.selectCache(getCacheFilename());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /**
     * A single receiver handles all three manager broadcasts: NOT_LOADED starts an expansion, and
     * both LOADED and EXPANDED fall through to the else branch and show the manager's current
     * playlist.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // endsWith matches the action whatever prefix getActionPrefix returns, so the same
            // test serves any manager.
            if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                // Nothing saved yet: build the playlist from the arrays and save it for next time.
                setCurrentPlaylist(new Playlist(getPlaylistId(), getPlaylistTitle()));
                startService(createExpandIntent());
            } else {
                // The playlist is read from the manager's static current playlist, not from the
                // intent, so the manager must have stored it before broadcasting.
                showPlaylist(getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_screen);
        setTitle(getPlaylistTitle());

        volumeView = (TextView) findViewById(R.id.volume);
        trackList = (RecyclerView) findViewById(R.id.tracks);
        trackList.setLayoutManager(new LinearLayoutManager(this));
        Glide.with(this).load(R.drawable.artwork).into((AspectRatioImageView) findViewById(R.id.artwork));

        // The receiver is registered before the load service is started, because a local broadcast
        // sent before registration is simply lost.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // BIND_AUTO_CREATE creates the cache service if it is not running; onServiceConnected then
        // arrives asynchronously on the main thread.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Starts the load, whose outcome comes back only as one of the broadcasts registered
        // above.
        startService(createLoadIntent(getPlaylistFilename()));
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations made in onCreate so the finished activity is neither broadcast
        // to nor holding the service binding.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * These protected hooks carry every per-screen value, so a subclass overriding them reuses
     * onCreate, the receiver and the expand intent unchanged.
     */
    protected String getPlaylistId() {
        return "audio552922";
    }

    protected String getPlaylistTitle() {
        return getString(R.string.audio552922_title);
    }

    protected String getPlaylistFilename() {
        return "audio552922.playlist";
    }

    protected String getCacheFilename() {
        return "audio552922.cache";
    }

    protected String getActionPrefix() {
        return Audio552922_PlaylistManager.getActionPrefix();
    }

    protected Intent createLoadIntent(String filename) {
        return Audio552922_PlaylistManager.createLoadIntent(this, filename);
    }

    protected Playlist getCurrentPlaylist() {
        return Audio552922_PlaylistManager.getCurrentPlaylist();
    }

    protected void setCurrentPlaylist(Playlist playlist) {
        Audio552922_PlaylistManager.setCurrentPlaylist(playlist);
    }

    protected Class<?> getManagerClass() {
        return Audio552922_PlaylistManager.class;
    }

    /** Files, titles, descriptions and track types, in that order. */
    protected int[] getTrackArrays() {
        // createExpandIntent reads this array by position 0 to 3, so the order of the four ids
        // must not change.
        return new int[] {R.array.audio552922_files, R.array.audio552922_titles,
                R.array.audio552922_descriptions, R.array.audio552922_track_types};
    }

    /**
     * Each factory binds a callback to this activity and one item, so a subclass can swap the
     * callback types.
     */
    protected PlaylistCallbacks.PlaylistListener createPlaylistListener(AudioItem item) {
        return new RemotePlaylistListener(this, item);
    }

    protected TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    protected Runnable createStreamInfoCallback(AudioItem item) {
        return new StreamInfoCallback(this, item);
    }

    protected Runnable createTrackInfoFailure() {
        return new TrackInfoFailure(this);
    }

    /**
     * Builds an explicit intent to the manager class; for example, with prefix P the action is P +
     * "action.EXPAND", and the four resource ids plus the playlist filename ride along as extras.
     */
    private Intent createExpandIntent() {
        final int[] arrays = getTrackArrays();
        final String extra = "com.example.juicewrld.PlaylistManager.extra.";
        return new Intent(getActionPrefix() + "action.EXPAND", null, this, getManagerClass())
                .putExtra(extra + "FILES_RES_ID", arrays[0])
                .putExtra(extra + "TITLES_RES_ID", arrays[1])
                .putExtra(extra + "DESCRIPTIONS_RES_ID", arrays[2])
                .putExtra(extra + "TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(extra + "FILENAME", getPlaylistFilename())
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    }

    private void showPlaylist(Playlist playlist) {
        // A fresh adapter replaces any earlier one; it keeps the playlist's own track list, so it
        // shows whatever that list holds.
        trackList.setAdapter(new TrackAdapter(playlist.tracks));
    }

    /** A remote playlist is fetched first; a downloaded track plays from its cached file. */
    void playTrack(AudioItem item) {
        // The remote playlist test comes first, so such an item is never looked up in the cache;
        // its playback happens later in playlistRetrieved.
        if (item.isRemotePlaylist()) {
            PlaylistCallbacks.retrieve(item, createPlaylistListener(item));
        } else if (cache != null && cache.isDownloaded(item.file)) {
            // For a downloaded track the cache service's local path is played in place of
            // item.file, while the row title stays the same.
            play(cache.getFilePath(item.file), item.title);
        } else {
            play(item.file, item.title);
        }
    }

    /** Plays the first entry of the remote playlist that item named. */
    void playlistRetrieved(AudioItem item, PlaylistResult result) {
        // The location comes from the fetched playlist, but the title shown is the item's, not the
        // playlist's.
        play(result.locations.get(0), item.title);
    }

    private void play(String location, String title) {
        // Playback is handed to AudioService as an explicit start intent carrying the location and
        // the title as extras.
        startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_LOCATION, location)
                .putExtra(AudioService.EXTRA_TITLE, title));
    }

    /** A live stream has no metadata to read, so it gets the blank info at once. */
    void showTrackInfo(AudioItem item) {
        // Cleared first so trackInfoReady is false while the fetching dialog is up, and set again
        // only by one of the two success callbacks.
        trackInfoReady = false;
        showDialog(DIALOG_FETCHING_TRACK_INFO);
        if (AudioItem.TYPE_STREAM.equals(item.trackType)) {
            createStreamInfoCallback(item).run();
        } else {
            // The success callback and the failure runnable both take down the fetching dialog, so
            // exactly one of them must run for it to close.
            TrackInfo.read(this, item.file, createTrackInfoCallback(item), createTrackInfoFailure());
        }
    }

    void download(AudioItem item) {
        // Before the cache service is bound, a download tap does nothing and leaves no trace.
        if (cache != null) {
            cache.queueDownload(item.file);
        }
    }

    void removeKHztoKbpsDialog() {
        // Called by both success callbacks before showing the info dialog; removeDialog discards
        // the managed dialog, so the next showDialog builds it anew.
        removeDialog(DIALOG_KHZ_TO_KBPS);
    }

    /** Shows the music volume and puts the track info into the playing notification. */
    void setupVolumeDisplayAndNotification() {
        // The text shows current over maximum music stream volume; for example, 7 and 15 fill the
        // two arguments of R.string.volume.
        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        volumeView.setText(getString(R.string.volume,
                audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
        // Sends the same title and text the info dialog shows, so the notification and the dialog
        // agree.
        startService(new Intent(AudioService.ACTION_TRACK_INFO, null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_TITLE, trackInfoTitle)
                .putExtra(AudioService.EXTRA_TEXT, getTrackInfoText()));
    }

    /** Offers to rate the app the first time only. */
    void offerRating() {
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (!preferences.getBoolean(PREFERENCE_RATING_OFFERED, false)) {
            // The flag is stored before the dialog is shown, so the offer is not repeated even if
            // it is dismissed; apply writes asynchronously.
            preferences.edit().putBoolean(PREFERENCE_RATING_OFFERED, true).apply();
            showDialog(DIALOG_RATE);
        }
    }

    private String getTrackInfoText() {
        // The title is not part of this text because both the dialog and the notification set it
        // apart.
        return getString(R.string.track_info, trackInfoArtist, trackInfoAlbum, trackInfoGenre,
                trackInfoComment, trackInfoDescription);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Runs only the first time an id is shown after creation or removal; DIALOG_KHZ_TO_KBPS
        // has no case, so it goes to super.
        switch (id) {
            case DIALOG_TRACK_INFO:
                return new AlertDialog.Builder(this)
                        .setTitle(trackInfoTitle)
                        .setMessage(getTrackInfoText())
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
            case DIALOG_FETCHING_TRACK_INFO:
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.fetching_track_info));
                return progress;
            case DIALOG_RATE:
                return new AlertDialog.Builder(this)
                        .setMessage(R.string.rate_app)
                        .setPositiveButton(R.string.rate, (dialog, which) -> startActivity(
                                new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + getPackageName()))))
                        .setNegativeButton(R.string.not_now, null)
                        .create();
            default:
                return super.onCreateDialog(id);
        }
    }

    /** The track info dialog is kept once made, so it takes the current fields each time. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing, so a kept info dialog picks up the fields of the latest
        // track.
        if (id == DIALOG_TRACK_INFO) {
            dialog.setTitle(trackInfoTitle);
            ((AlertDialog) dialog).setMessage(getTrackInfoText());
        }
    }

    /** One row per track: a tap plays it, its buttons show its info and download it. */
    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        private final List<AudioItem> tracks;

        TrackAdapter(List<AudioItem> tracks) {
            this.tracks = tracks;
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.audio_track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // Listeners are set again on every bind because holders are recycled, so each one
            // captures the item now at this position.
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            holder.itemView.setOnClickListener(view -> playTrack(item));
            holder.info.setOnClickListener(view -> showTrackInfo(item));
            holder.download.setOnClickListener(view -> download(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * Looks up the row's four views once, so binding does not search the layout again.
     */
    private static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final View info;
        final View download;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            info = view.findViewById(R.id.info);
            download = view.findViewById(R.id.download);
        }
    }

    /**
     * Callback for the result of a playlist request.
     */
    static final class RemotePlaylistListener implements PlaylistCallbacks.PlaylistListener {

        RemotePlaylistListener(Audio552922 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void onPlaylistRetrieved(PlaylistResult result) {
            // Hands the result back to the activity together with the item, which supplies the
            // title.
            owner.playlistRetrieved(item, result);
        }

        @Override
        public final void onPlaylistError(String listtype, int errCode) {
            // Only ERROR_NO_ENTRIES and ERROR_NOT_FETCHED record the failed list type. Any other
            // code is ignored and nothing else is notified.
            if (errCode == PlaylistCallbacks.ERROR_NO_ENTRIES) {
                owner.failedListType = listtype;
            }
            else if (errCode == PlaylistCallbacks.ERROR_NOT_FETCHED) {
                owner.failedListType = listtype;
            }
        }

        final Audio552922 owner;

        final AudioItem item;
    }

    /**
     * Callback for TrackInfo.read on success; a null trackInfo still counts as success and leaves
     * artist, album and genre blank.
     */
    static final class TrackInfoListener implements TrackInfoCallback {
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The fetching dialog goes first; the fields are then set before the notification
            // update and the info dialog read them.
            owner.removeDialog(DIALOG_FETCHING_TRACK_INFO);
            owner.removeKHztoKbpsDialog();
            // The title always comes from the playlist item, not from the file's metadata, and the
            // comment is always blank.
            owner.trackInfoTitle = item.title;

            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoGenre = trackInfo.genre;
            }
            else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoGenre = "";
            }

            owner.trackInfoComment = "";
            owner.trackInfoDescription = item.description;
            owner.setupVolumeDisplayAndNotification();
            // Set only after every field is written, so a true value means all six fields belong
            // to this item.
            owner.trackInfoReady = true;
            owner.offerRating();
            owner.showDialog(DIALOG_TRACK_INFO);
        }

        TrackInfoListener(Audio552922 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        final Audio552922 owner;
        final AudioItem item;
    }

    /**
     * Gives a stream the same result as a null trackInfo; unlike TrackInfoListener, it offers the
     * rating before the fields are set.
     */
    static final class StreamInfoCallback implements Runnable {
        @Override
        public final void run() {
            owner.removeDialog(DIALOG_FETCHING_TRACK_INFO);
            owner.removeKHztoKbpsDialog();
            owner.offerRating();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
            owner.trackInfoComment = "";
            owner.trackInfoDescription = item.description;
            owner.setupVolumeDisplayAndNotification();
            owner.trackInfoReady = true;
            owner.showDialog(DIALOG_TRACK_INFO);
        }

        StreamInfoCallback(Audio552922 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        final Audio552922 owner;
        final AudioItem item;
    }

    /**
     * Removes the fetching dialog and shows a long toast saying no track info.
     */
    static final class TrackInfoFailure implements Runnable {
        @Override
        public final void run() {
            // Only the fetching dialog goes: the trackInfo fields keep their old values and
            // trackInfoReady stays false.
            owner.removeDialog(DIALOG_FETCHING_TRACK_INFO);
            Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG);
            toast.show();
        }

        TrackInfoFailure(Audio552922 activity) {
            owner = activity;
        }

        final Audio552922 owner;
    }
}
