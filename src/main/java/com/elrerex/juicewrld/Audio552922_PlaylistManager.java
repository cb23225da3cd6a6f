/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a stored playlist and rejects
 * it when too old, EXPAND rebuilds the current playlist from four string-array resources, and SAVE
 * writes the current playlist to a file. Requests are queued and handled one at a time in
 * onHandleIntent, while CANCEL acts at once in onStartCommand on the main thread by flagging the
 * active loader and expander. The loaded or expanded playlist sits in a static field that later
 * EXPAND and SAVE requests read. Each step stores its status in a field and in private shared
 * preferences, so the static queries work without a service instance.
 */
package com.elrerex.juicewrld;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading, expanding and saving of playlists on a background thread.
 */
public class Audio552922_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names all start with getActionPrefix, so changing that prefix renames
	 * every one of them together.
	 */
	private static final String ACTION_LOAD = Audio552922_PlaylistManager.getActionPrefix()
            + "action.LOAD";

	private static final String ACTION_CANCEL = Audio552922_PlaylistManager.getActionPrefix()
            + "action.CANCEL";

	private static final String ACTION_EXPAND = Audio552922_PlaylistManager.getActionPrefix()
            + "action.EXPAND";

	private static final String ACTION_SAVE = Audio552922_PlaylistManager.getActionPrefix()
            + "action.SAVE";

	/**
	 * Extras are not prefixed; EXTRA_FILENAME and EXTRA_PLAYLIST_ID name data both in request
	 * intents and in outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME
            = "com.example.juicewrld.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.example.juicewrld.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID
            = "com.example.juicewrld.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID
            = "com.example.juicewrld.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.example.juicewrld.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.example.juicewrld.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_PLAYLIST_ID
            = "com.example.juicewrld.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Carries a PlaylistStatus name in NOT_LOADED and ERROR broadcasts, so receivers can tell
	 * stale, missing, failed and cancelled outcomes apart.
	 */
	private static final String EXTRA_STATUS
            = "com.example.juicewrld.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED = Audio552922_PlaylistManager.getActionPrefix()
            + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio552922_PlaylistManager.getActionPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = Audio552922_PlaylistManager.getActionPrefix()
            + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_ERROR = Audio552922_PlaylistManager.getActionPrefix()
            + "broadcast.ERROR";

	private static final String BROADCAST_PLAYLIST_SAVED = Audio552922_PlaylistManager.getActionPrefix()
            + "broadcast.PLAYLIST_SAVED";

    /**
     * Key under which setStatus stores the status name in shared preferences; getStatus reads the
     * same key.
     */
    private static final String STATUS_PREFERENCE = "STATUS";

	/**
	 * Used when a LOAD intent lacks the max-age extra: 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private static final long DEFAULT_STALE_AFTER_MILLISECS = 24L*60L*60L*1000L; //1 day.

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread;
	 * volatile makes the latest loader visible there. A save replaces it with a writing loader.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Expander of the most recent EXPAND request; it stays set after that request ends.
	 */
	private volatile Playlist.PlaylistExpander builder;

	/**
	 * Static so the playlist outlives a service instance; LOAD and EXPAND replace it on success,
	 * and EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;

    /**
     * Set by a CANCEL request; nothing in this class resets it, so later LOAD and EXPAND requests
     * handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the value last persisted by setStatus; error and NOT_LOADED broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static void setCurrentPlaylist(final Playlist updatedPlaylist) {
        Audio552922_PlaylistManager.currentPlaylist = updatedPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio552922_PlaylistManager.currentPlaylist;
    }

	public Audio552922_PlaylistManager() {
		super("Audio552922_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so a write in progress is left to
        // run; an expander is cancelled in any state.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isReading() || loader.isWriting()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }

        if (builder != null) {
            if (builder.isPreparing() || builder.isExpanding()) {
                builder.cancel();
            }
        }

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
							  final int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL takes effect while the
		// worker is still busy with an earlier request; the CANCEL intent is still queued
		// afterwards and does nothing in onHandleIntent.
		if ((intent != null)
        && (Audio552922_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

			if (builder != null) {
				builder.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (Audio552922_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(Audio552922_PlaylistManager.EXTRA_FILENAME);
                final long staleAfter
                = intent.getLongExtra(
                    Audio552922_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                    Audio552922_PlaylistManager.DEFAULT_STALE_AFTER_MILLISECS);

                // An absent or empty filename is rejected before any file access; when it was null
                // the error broadcast carries no filename extra.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
                else {
                    // Returns null when the file is missing, stale, unreadable or the read was
                    // cancelled; loadPlaylist sets the status for each case except cancellation,
                    // which is decided next.
                    final Playlist playlist = loadPlaylist(filename, staleAfter);

                    // Cancellation wins over any result, even a loaded playlist: the CANCEL flag,
                    // the loader state set by onStartCommand and the expander's state are all
                    // checked.
                    if (cancelled || (loader != null && loader.isCancelled())
                    || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // The status here was set by loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, and its name tells receivers which.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                Audio552922_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Audio552922_PlaylistManager.EXTRA_STATUS, status.name());

                        broadcastIntent.putExtra(Audio552922_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    Audio552922_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver of
                            // PLAYLIST_LOADED finds the new playlist through getCurrentPlaylist.
                            Audio552922_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    Audio552922_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(
                                    Audio552922_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if (Audio552922_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Resources resources = null;
                // Works on the playlist kept from the last LOAD, EXPAND or setCurrentPlaylist;
                // with none, the request fails with ERROR_EXPANDING and no IDs.
                final Playlist playlistToExpand = Audio552922_PlaylistManager.currentPlaylist;

                if (playlistToExpand != null) {
                String playlistId = playlistToExpand.id;
                // Each of the four array IDs must be supplied: a missing extra yields 0, which is
                // not a valid resource ID for getStringArray.
                int filesResId
                    = intent.getIntExtra(Audio552922_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesResId
                    = intent.getIntExtra(Audio552922_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId
                    = intent.getIntExtra(Audio552922_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId
                = intent.getIntExtra(Audio552922_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(Audio552922_PlaylistManager.EXTRA_FILENAME);
                // Needs the flag and a filename other than empty; a null filename passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                final boolean expandAndSave
                = ! "".equals(filename)
                    && intent.getBooleanExtra(
                            "com.example.juicewrld.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                Playlist playlist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistToExpand.id);
                }
                else if (playlistToExpand != null) {
                    resources = getResources();

                    if (resources != null) {
                        // A new expander per request, keyed by the old playlist's ID and title;
                        // the header fields copied below carry conformance, creator, generator and
                        // creation time into the result.
                        builder = new Playlist.PlaylistExpander(
						playlistToExpand.id, playlistToExpand.title);

                        if (builder != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            builder.conformance = playlistToExpand.conformance;
                            builder.creator = playlistToExpand.creator;
                            builder.generator = playlistToExpand.generator;
                            builder.created = playlistToExpand.created;
                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked before the result, so a CANCEL arriving during addTracks or build
                // reports CANCELLED_EXPANDING instead of publishing the result.
                if ((builder != null) && (builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistToExpand.id);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // The audio service is told before the broadcast goes out and before any save.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                    Audio552922_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing the shared playlist means a later SAVE request writes the expanded
                    // playlist.
                    Audio552922_PlaylistManager.currentPlaylist = playlist;
                    broadcastIntent.putExtra(
                        Audio552922_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (expandAndSave) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);
                }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if (Audio552922_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Writes whatever playlist is shared when this request is handled; a null playlist
                // or filename yields ERROR_SAVING.
                final Playlist playlist = Audio552922_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(Audio552922_PlaylistManager.EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (Audio552922_PlaylistManager.ACTION_CANCEL.equals(action)) {
                //Cancellation is handled in onStartCommand.
            }
        }
	}

	/**
	 * Loads the stored playlist from the given file unless it is older than staleAfter.
	 */
    private Playlist loadPlaylist(final String filename,
            long staleAfter) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before the read, so time spent reading does not count toward the
                // playlist's age.
                final long currentTime = System.currentTimeMillis();
                loader.read(this, filename);

                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    final long diff = currentTime - loader.savedTime;

                    // A non-positive staleAfter turns the check off. With the one-day default, a
                    // file saved 25 hours earlier gives diff = 90,000,000 > 86,400,000 and is
                    // stale; a save time in the future (diff < 0) is stale too.
                    if ((staleAfter > 0)
                    && ((diff < 0)
                    || (diff > staleAfter))) { //Stale
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // The writing loader replaces the field so onDestroy can see it, but onDestroy leaves
            // it running while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(filename);
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored preference stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPreference(Audio552922_PlaylistManager.STATUS_PREFERENCE, status);
    }

    private void putStatusPreference(final String identifier, final PlaylistStatus status) {
        final SharedPreferences preferences
        = getSharedPreferences("com.example.juicewrld.Audio552922.PlaylistManager", MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(identifier, status.name());
                // commit writes synchronously, so getStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so it needs no running service; the stored value outlives the
     * process, so a status saved before the process ended is still returned. Stored values are
     * enum names, which valueOf maps back.
     */
    static PlaylistStatus getStatus(final ContextWrapper applicationContext) {
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences
        = applicationContext.getSharedPreferences(
                "com.example.juicewrld.Audio552922.PlaylistManager", MODE_PRIVATE);

        if ((preferences != null)
        && (preferences.contains(Audio552922_PlaylistManager.STATUS_PREFERENCE))) {
            statusValue = PlaylistStatus.valueOf(
                preferences.getString(Audio552922_PlaylistManager.STATUS_PREFERENCE,
                                      PlaylistStatus.UNKNOWN.name()));
        }

        return statusValue;
    }

    static boolean isExpanding(final ContextWrapper applicationContext) {
        return getStatus(applicationContext) == PlaylistStatus.EXPANDING;
    }

	static boolean isLoadingOrExpanding(final ContextWrapper applicationContext) {
        PlaylistStatus status = getStatus(applicationContext);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

    static boolean isSavingOrExpanding(final ContextWrapper applicationContext) {
        PlaylistStatus status = getStatus(applicationContext);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a load started with this
	 * intent accepts a saved playlist of any age.
	 */
	static Intent createLoadIntent(final Context context,
						 final String filename) {
		final Intent intent
			= new Intent(Audio552922_PlaylistManager.ACTION_LOAD, null, context,
						 Audio552922_PlaylistManager.class);

		intent.putExtra(Audio552922_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(
			Audio552922_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio552922_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio552922_PlaylistManager.EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A null filename or ID is left out of the intent rather than put as null, so a missing value
     * shows as an absent extra.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio552922_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio552922_PlaylistManager.EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(Audio552922_PlaylistManager.EXTRA_FILENAME, filename);
        }

        if (playlistID != null) {
            broadcastIntent.putExtra(Audio552922_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

	/**
	 * Called from the static initializers of the action and broadcast constants, so every one of
	 * those names begins with this string.
	 */
	public static String getActionPrefix() {
		return "com.example.juicewrld.Audio552922.PlaylistManager.";
	}

}
