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
 *
 * Loads, expands (expanded playlists include more detail) and saves playlists. The outcome of each request,
 * including playlists that could not be loaded, is reported through local broadcasts.
 *
 */
public class Audio552933_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.example.juicewrld.Audio552933.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.example.juicewrld.PlaylistManager.";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * 
	 * Loads a playlist file. If it can be loaded then
	 * {@link #BROADCAST_PLAYLIST_LOADED} is sent, otherwise {@link #BROADCAST_PLAYLIST_NOT_LOADED}
	 * or {@link #BROADCAST_ERROR}.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * 
	 * Cancels any expansion or loading that might be in progress and stops the service.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * 
	 * Expands the current playlist using expandable or locatable data specified
	 * in the intent, such as titles and descriptions of tracks.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * 
	 * Save the current playlist for re-use.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Sent when ACTION_LOAD has completed successfully. The loaded playlist becomes the current playlist.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * Sent when ACTION_LOAD has completed but the playlist wasn't found, was out of date or couldn't be read;
	 * the status extra tells which.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Sent when an operation of this service failed or was cancelled.
	 */
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Sent when ACTION_SAVE was successful.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Sent when ACTION_EXPAND is called and the playlist has been expanded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Name of the file the playlist is loaded from or saved to.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * For usage with {@link #ACTION_LOAD}: the maximum age in milliseconds of a saved
	 * playlist; older ones are reported as stale. Zero or less accepts a saved playlist of any age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * For usage with {@link #ACTION_EXPAND}. If set, the service saves the playlist to persistent storage after expanding it using the filename
	 * specified in {@link #EXTRA_FILENAME}.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFS = "com.example.juicewrld.Audio552933.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Shared by all instances and set just before the loaded or expanded broadcast is sent, so
	 * receivers can read it while handling that broadcast.
	 */
	private static Playlist currentPlaylist = null;
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	public Audio552933_PlaylistManager() {
		super("Audio552933_PlaylistManager");		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A write started while the status is SAVING keeps running when the service is destroyed.
		// Only a load, or a write outside SAVING, is marked cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;			
		}
		if(expander != null && (expander.isPreparing() || expander.isExpanding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService handles requests one at a time on a worker thread, but onStartCommand runs on
	 * the main thread as each intent arrives. A cancel therefore reaches the request in progress
	 * instead of waiting behind it in the queue. This is why loader, expander, status and
	 * cancelled are volatile.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
				long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24 * 1);				
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMS);
				// A cancel that arrived during the read outranks its result, so the playlist is
				// discarded even when it was read.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if(playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
					return;
				}
				broadcastPlaylistNotLoaded(filename);
				return;
			}
			if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = currentPlaylist;
				
				if(pl != null) {
					String plid = pl.id;
					// Each array id defaults to 0, which is not a valid resource id, so
					// getStringArray throws unless all four extras are given.
					int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);					
				
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// An empty filename turns saving off. With no filename at all the flag is
					// still read, and savePlaylist then reports ERROR_SAVING.
					if(!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
				
					Playlist playlist = null;
				
					if(cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
					}
					else if(pl != null) {
						Resources res = getResources();
						if(res != null) {
							expander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if(expander != null) {
								String[] files = res.getStringArray(fileResId);
								String[] titles = res.getStringArray(titleResId);
								String[] descriptions = res.getStringArray(descriptionResId);
								String[] trackTypes = res.getStringArray(trackTypeResId);
							
								expander.description = pl.description;
								expander.album = pl.album;
								expander.artist = pl.artist;
								expander.artwork = pl.artwork;
								// the basis of the playlist expansion is in the arrays specified in the intent
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				
					// A cancel seen by the expander during the build outranks its result, so the
					// status becomes CANCELLED_EXPANDING even if a playlist was built.
					if(expander == null || !expander.isCancelled()) {
						if(playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							broadcastPlaylistExpanded(playlist);					
							if(save) {
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);	
							broadcastError(null, plid);
						}	
						return;
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plid);
						return;
					}
				}
				// Expansion works on currentPlaylist, so it fails, without a playlist id, unless a
				// load or an earlier expansion has set one.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
				return;
			}
			if(ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Reads the playlist stored in the given file and returns it if it is fresh enough, otherwise returns null.
	 * @param filename The name of the playlist file to be loaded.
	 * @param maxAgeMS The maximum age of a saved playlist in milliseconds; a value of 0 or less accepts
	 * a saved playlist of any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {		
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();		
		if(loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loader.read(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long diff = currentTime - loader.savedTime;
					// A timestamp later than the time taken before the read gives a negative diff,
					// which also counts as stale. With the one-day default of 86,400,000 ms, a
					// playlist saved 25 hours earlier gives a diff of 90,000,000 and is stale.
					if(maxAgeMS > 0 && (diff < 0 || diff > maxAgeMS)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {					
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// touching storage.
		if(playlist == null || filename == null || "".equals(filename))
			setStatus(PlaylistStatus.ERROR_SAVING);
		else {
			setStatus(PlaylistStatus.SAVING);
			// Keeping the writer in loader lets onStartCommand and onDestroy reach it while it
			// writes.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.write(this, filename);				
					setStatus(PlaylistStatus.SAVED);					
					broadcastPlaylistSaved(filename);
					return;
				}
				catch(IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);					
				}					
			}	
		}
		// Reached for missing input and for a failed write; a successful save returns before this
		// point.
		broadcastError(filename, null);
	}	
	/**
	 * Every status change is also written to shared preferences, so readStatus and the is...
	 * helpers see it from any context, even after this instance has stopped.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PREFS_STATUS, status);
	}
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so the stored status is current before the next
				// step or broadcast goes out.
				edit.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREFS_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio552933_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check, so a playlist loaded through this intent is accepted
		// however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}		
		
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// make the loaded playlist available to other components
		Audio552933_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is the one loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// make the expanded playlist available to other components
		Audio552933_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
}
