package com.elrerex.juicewrld;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Pull in audio data from a cache file on disk.
 * 
 */
public class AudioCacheLoader extends IntentService {

	private static final String ACTION_CANCEL = "com.example.juicewrld.AudioCacheLoader.action.CANCEL";
	/**
	 * Sent when an instance of this service managed to load the cache file
	 * contents.
	 */
	public static final String BROADCAST_LOADED = "com.example.juicewrld.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_FILE_NOT_FOUND = "com.example.juicewrld.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String BROADCAST_ERROR = "com.example.juicewrld.AudioCacheLoader.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED = "com.example.juicewrld.AudioCacheLoader.broadcast.CANCELLED";

	/**
	 * Name of the cache file to be loaded.
	 */
	public static final String EXTRA_FILENAME = "com.example.juicewrld.extra.FILENAME";

	private CancelToken cancelToken;
	private LocalBroadcastManager broadcastManager;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if(cancelToken != null) {
			cancelToken.cancel();
			cancelToken = null;
		}
		super.onDestroy();
	}

	/**
	 * This runs on the main thread as the intent arrives, so a cancel reaches the token while
	 * onHandleIntent is still loading on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(action != null) {
				if(action.equals(ACTION_CANCEL)) {
					if(cancelToken != null) {
						cancelToken.cancel();
					}
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		if(filename != null && filename.length() > 0) {
			// A new token is made for each request, so a cancel only stops the load that is
			// running. It is read here through a local, since onDestroy clears the field.
			CancelToken token = new CancelTokenImpl();
			cancelToken = token;
			try {
				AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				map.load(this, filename, token);
				if(token.isCancelled()) {
					Intent bintent = new Intent();
					bintent.setAction(BROADCAST_CANCELLED);
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					if(intent != null) {
						// Result broadcasts carry the request's extras so receivers can tell which
						// request they answer.
						bintent.putExtras(intent.getExtras());
					}
					bintent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bintent);
					return;
				}
				// The map is handed to AudioCacheService only when the load was not cancelled.
				AudioCacheService.putCacheMap(filename, map);
				Intent bintent = new Intent();
				bintent.setAction(BROADCAST_LOADED);
				bintent.addCategory(Intent.CATEGORY_DEFAULT);
				if(intent != null) {
					bintent.putExtras(intent.getExtras());
				}
				broadcastManager.sendBroadcast(bintent);
				return;
			} catch(FileNotFoundException ex) {
				Intent bintent = new Intent();
				bintent.setAction(BROADCAST_FILE_NOT_FOUND);
				bintent.addCategory(Intent.CATEGORY_DEFAULT);
				if(intent != null) {
					bintent.putExtras(intent.getExtras());
				}
				broadcastManager.sendBroadcast(bintent);
				return;
			} catch(IOException ex) {
				ex.printStackTrace();
			}
		}
		// Reached for a missing or empty filename and for any other IOException.
		Intent bintent = new Intent();
		bintent.setAction(BROADCAST_ERROR);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent != null) {
			// A request may come with no extras at all.
			bintent.putExtras(intent);
		}
		broadcastManager.sendBroadcast(bintent);
	}
}
