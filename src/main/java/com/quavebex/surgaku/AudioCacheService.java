/*
 * Runs an Android service that keeps a map of downloaded audio items for one named cache file at a
 * time, and starts worker services to download, save, load and update those maps. Callers reach it
 * through intent actions in onStartCommand or through the binder and the controller methods, which
 * act on currentMap. Each worker reports back by local broadcast to one of four inner receivers.
 * These update item status, the pending-download set and the foreground count, then re-broadcast
 * the outcome under AudioCache actions. The static cacheMaps registry holds maps by cache file
 * name and is filled by registerMap and read by findMap. Status changes stamp lastChangeTime, and
 * when the last counted download ends the service saves pending changes and leaves the foreground.
 */
package com.quavebex.surgaku;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
	/**
	 * Each receiver field is non-null only while its receiver is registered: onCreate creates and
	 * registers one only if the field is null, and onDestroy unregisters it and clears the field.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * URIs started by download, or seen in a DOWNLOADING broadcast, that have no result yet. The
	 * set is created lazily and reset to null whenever it empties, so code that touches it checks
	 * for null or goes through isPendingDownload.
	 */
	private Set<String> pendingDownloads;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Name of the cache file that currentMap belongs to, empty until switchToFile runs. Downloads
	 * carry this name so their results can be matched back to it later.
	 */
	String currentFile = "";
	/**
	 * A file name waiting to be loaded until the running save ends. The saver receiver loads it on
	 * SAVED, CANCELLED or ERROR, and loadFile clears it when it starts that same file.
	 */
	private String pendingFile = "";
	/**
	 * Name of the file a saver or loader is working on, or empty when none is running. These stop
	 * a second start for the same file and let the receivers ignore results for other files.
	 */
	private String savingFile, loadingFile;

	LocalBroadcastManager localBroadcastManager;

	/**
	 * First constructor argument for each AudioCacheMap this service creates, also exposed through
	 * getDefaultCacheSize.
	 */
	private static final int DEFAULT_AUDIO_CACHE_SIZE = 1024;

	static int getDefaultCacheSize() { return DEFAULT_AUDIO_CACHE_SIZE; }

	/**
	 * Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast with the
	 * unable-to-delete message for that path. switchToFile and the loader receiver attach it to
	 * the maps they adopt, and onDestroy detaches it.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Map for currentFile. This initializer runs before statusHandler, which is declared further
	 * down, so onCreate attaches the status listener. onDestroy sets the field to null, and the
	 * controller methods check for that.
	 */
	AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

	/**
	 * Static registry of maps keyed by cache file name, shared by every instance of the service. A
	 * ConcurrentHashMap is created on the first registerMap with a usable name, so findMap returns
	 * null until then.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Both values are System.currentTimeMillis() values. Changes are pending while lastChangeTime
	 * is later than lastSaveTime. lastSaveTime advances only on a SAVED result for savingFile, to
	 * the time that save was started.
	 */
	private long lastChangeTime, lastSaveTime;
	/**
	 * Foreground requests still open. showForegroundNotification adds one per started download,
	 * and a counted DOWNLOADED, CANCELLED or ERROR result takes one off. The count is clamped at
	 * zero, and reaching zero saves pending changes and calls stopForeground.
	 */
	private int foregroundCount;
	private NotificationManager notificationManager;

	/**
	 * Optional outside listener; statusHandler forwards each status change to it after
	 * broadcasting that change.
	 */
	private AudioCacheController.StatusListener statusListener;

	/**
	 * Counts the request, then shows the notification as the service's foreground notification.
	 * The id is fixed, so each later call, and each progress update in the downloader receiver,
	 * replaces the notification in place instead of adding another.
	 */
	private void showForegroundNotification(Notification notification) {
		foregroundCount ++;
		final int notificationId = R.id.audio_download_notification;
		startForeground(notificationId, notification);
	}

	/**
	 * Stores map under file, or removes the entry when map is null. A null or empty name is
	 * ignored. For example, registerMap("a", null) drops the map for "a", so findMap("a") then
	 * returns null.
	 */
	public static void registerMap(String file, AudioCacheMap map) {
		if (file != null && file.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (map != null) {
				cacheMaps.put(file, map);
			} else {
				cacheMaps.remove(file);
			}
		}
	}

	/**
	 * Records in the service's private preferences, under the key "notfound_" followed by the
	 * name, that the file is not found. apply writes asynchronously. A null or empty name writes
	 * nothing.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The set is created on first use. Adding a URI that is already present keeps a single entry,
	 * so a URI is held once no matter how often it is added.
	 */
	private void addPendingDownload(String uri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(uri);
	}

	/**
	 * Returns null for a null or empty name, before any map has been registered, or when the name
	 * has no entry.
	 */
	public static AudioCacheMap findMap(String filename) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps != null) {
				return cacheMaps.get(filename);
			}
		}
		return null;
	}

	/**
	 * Starts the saver service for filename unless that same file is already being saved. The map
	 * is registered before the start. The intent carries the start time as TIMESTAMP, the extra
	 * the SAVED handler reads into lastSaveTime. savingFile is set before the start, so a repeat
	 * request for that file is dropped while this save runs.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0 && cacheMap != null) {
			// A save for a different file can start while one is still running. savingFile then
			// names only the newer file, and the saver receiver ignores results for the older one.
			if (!filename.equals(savingFile)) {
				final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
				registerMap(filename, cacheMap);
				saverIntent.putExtra("com.quavebex.surgaku.extra.FILENAME", filename);
				saverIntent.putExtra("com.quavebex.surgaku.extra.TIMESTAMP", System.currentTimeMillis());
				savingFile = filename;
				// This is a foreground-service start, which on newer platforms requires the saver
				// to call startForeground soon after it begins.
				ContextCompat.startForegroundService(this, saverIntent);
			}
		}
	}

	/**
	 * Saves currentMap to currentFile only when a status change came after the last completed
	 * save. startSaver ignores an empty name, so nothing is saved before the first switchToFile.
	 */
	private void saveIfNeeded() {
		if (hasPendingChanges()) {
			long now = System.currentTimeMillis();
			startSaver(currentFile, currentMap);
		}
	}

	/**
	 * Example: lastChangeTime 1200 and lastSaveTime 1000 give true. A save started at 1300 that
	 * reports SAVED sets lastSaveTime to 1300, and this becomes false. A change at 1350, during
	 * that save, keeps it true. Both start at zero, so this is false before any change.
	 */
	private boolean hasPendingChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Saves currentMap under the given name, whichever file the map belongs to. A null or empty
	 * name, or a save already running for that name, makes this do nothing.
	 */
	void saveCache(String filename) {
		startSaver(filename, currentMap);
	}

	/**
	 * Makes filename current. If no map is registered for it, a fresh map is created, registered
	 * and a load is started for that name. If one is registered, the service adopts it, attaches
	 * its own listeners and, when mergeAndDelete is set, first calls merge on it with the old
	 * currentMap. currentFile changes in both cases, so later downloads and results are matched to
	 * the new file.
	 */
	void switchToFile(String filename, boolean mergeAndDelete) {
		AudioCacheMap cacheMap = findMap(filename);
		if (cacheMap == null) {
			// The fresh map is in cacheMaps under filename before loadFile starts the loader for
			// that name.
			currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			currentMap.statusListener = statusHandler;
			registerMap(filename, currentMap);
			loadFile(filename);
		} else {
			cacheMap.deleteListener = deleteListener;
			cacheMap.statusListener = statusHandler;
			// merge is skipped when the found map already is currentMap, so a map is never merged
			// with itself.
			if (mergeAndDelete && currentMap != null && cacheMap != currentMap) {
				cacheMap.merge(currentMap);
			}
			currentMap = cacheMap;
		}
		currentFile = filename;
	}

	/**
	 * Starts the loader for filename unless the name is null, empty or already loading. Unlike the
	 * saver, the loader is started with startService. If filename was waiting in pendingFile, the
	 * wait ends here.
	 */
	void loadFile(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
			final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.quavebex.surgaku.extra.FILENAME", filename);
			loadingFile = filename;
			startService(loaderIntent);
			if (filename.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}

	/**
	 * Returns true when the URI is already pending, already on disk, or a new download was
	 * started. Returns false for a null or empty URI, a null currentMap, or unavailable storage. A
	 * pending URI returns before any other check, so a repeat call neither restarts the download
	 * nor adds to foregroundCount.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPendingDownload(uri)) {
			return true;
		}

		if (currentMap == null || uri == null || uri.length() < 1) {
			return false;
		}

		// Without overwrite, a cached entry whose file still exists is set READY and reported as
		// ALREADY_IN_CACHE. If the entry says cached but the file is gone, the code falls through
		// and downloads again.
		if (!overwrite && currentMap.isCached(uri)) {
			final String existingPath = currentMap.getPath(uri);
			if (new File(existingPath).exists()) {
				currentMap.setStatus(uri, CacheItem.Status.READY);
				broadcastAlreadyInCache(uri, existingPath);
				return true;
			}
		}

		if (!StorageHelper.isAvailable()) {
			return false;
		}

		// Marks the item QUEUED, makes sure the map's directory exists, and gives the item a file
		// name before the intent is built, because TO_PATH is read from the map after setFileName.
		currentMap.setStatus(uri, CacheItem.Status.QUEUED);
		new File(currentMap.getDirectory()).mkdirs();
		final String fileName = currentMap.createFileName(uri);
		currentMap.setFileName(uri, fileName);

		final Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.quavebex.surgaku.extra.FROM_URI", uri);
		intent.putExtra("com.quavebex.surgaku.extra.TO_PATH", currentMap.getPath(uri));
		intent.putExtra("com.quavebex.surgaku.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.quavebex.surgaku.extra.AUTOPLAY", autoplay);
		// The download carries the cache file name so its results can later be compared with
		// currentFile, even after the service has switched files.
		intent.putExtra("com.quavebex.surgaku.extra.AUDIO_CACHE_FILENAME", currentFile);
		intent.putExtra("com.quavebex.surgaku.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			intent.putExtra("com.quavebex.surgaku.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		intent.putExtra("com.quavebex.surgaku.extra.OVERWRITE", false);
		final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.quavebex.surgaku.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		// Going foreground adds one to foregroundCount for this download. The matching decrement
		// comes from a DOWNLOADED, CANCELLED or ERROR result, either directly or through the
		// updater.
		showForegroundNotification(getNotificationBuilder().setContentText(notificationContentText).build());
		startService(intent);

		// The URI is added after the start, so isPendingDownload turns away repeat calls until a
		// result removes it.
		addPendingDownload(uri);
		return true;
	}

	/**
	 * Plain download with no overwrite and no autoplay, using the same true and false results as
	 * download.
	 */
	public final boolean queueDownload(String uri) {
		return download(uri, false, false, null);
	}

	/**
	 * Returns false when there is no map, no URI, no storage or no cached entry, and true
	 * otherwise, even before a background delete has finished. An empty path counts as done and
	 * leaves the entry unchanged. A file that is already gone is unmarked at once, with no DELETED
	 * broadcast.
	 */
	public final boolean deleteCachedFile(final String uri) {
		if (currentMap == null || uri == null || uri.length() < 1) {
			return false;
		}

		if (!StorageHelper.isAvailable()) {
			return false;
		}

		if (!currentMap.isCached(uri)) {
			return false;
		}

		final String path = currentMap.getPath(uri);
		if (path == null || path.length() < 1) {
			return true;
		}

		if (new File(path).exists()) {
			// The map is captured now so the callback updates the map that held the file, even if
			// currentMap changes before the delete finishes.
			final AudioCacheMap cacheMap = currentMap;
			final DeleteFilesTask deleter = new DeleteFilesTask(new DeleteFilesTask.Listener() {
				@Override
				public final void onComplete(boolean result) {
					if (result) {
						cacheMap.setCached(uri, false);
						cacheMap.setStatus(uri, CacheItem.Status.READY);
						broadcastDeleted(uri, path);
					} else {
						broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
					}
				}
			});
			deleter.execute(path);
		} else {
			currentMap.setCached(uri, false);
			currentMap.setStatus(uri, CacheItem.Status.READY);
		}

		return true;
	}

	/**
	 * The controller setters and getters below forward to currentMap. With no map, the setters do
	 * nothing and the getters return CacheItem.empty(), false or an empty string.
	 */
	public final void setItemSize(String uri, int size) {
		if (currentMap != null) {
			currentMap.setSize(uri, size);
		}
	}

	public final void setItemStatus(String uri, CacheItem.Status status) {
		if (currentMap != null) {
			currentMap.setStatus(uri, status);
		}
	}

	public final void setItemStatusAndSize(String uri, int size, CacheItem.Status status) {
		if (currentMap != null) {
			currentMap.setSizeAndStatus(uri, size, status);
		}
	}

	public final void setItemAvailable(String uri, boolean available) {
		if (currentMap != null) {
			currentMap.setCached(uri, available);
		}
	}

	public final CacheItem getItem(String uri) {
		if (currentMap != null) {
			return currentMap.getItem(uri);
		}
		return CacheItem.empty();
	}

	public final boolean containsItem(String uri) {
		if (currentMap != null) {
			return currentMap.contains(uri);
		}
		return false;
	}

	public final boolean isItemCached(String uri) {
		if (currentMap != null) {
			return currentMap.isCached(uri);
		}
		return false;
	}

	public final String getItemPath(String uri) {
		if (currentMap != null) {
			return currentMap.getPath(uri);
		}
		return "";
	}

	public final String getItemFileName(String uri) {
		if (currentMap != null) {
			return currentMap.getFileName(uri);
		}
		return "";
	}

	public final String getCacheDirectory() {
		if (currentMap != null) {
			return currentMap.getDirectory();
		}
		return "";
	}

	/**
	 * Receivers use this to decide whether a result for a file other than currentFile should still
	 * lower foregroundCount.
	 */
	final boolean isPendingDownload(String uri) {
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}

	/**
	 * Each bind gets a new ServiceBinder wrapping this instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	/**
	 * The broadcast manager is set up first, because every receiver registration and broadcast
	 * helper goes through it. On API 26 and later, this creates the low-importance audio_cache
	 * channel that getNotificationBuilder posts to. That channel is hidden on the lock screen and
	 * has no badge, lights or vibration.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final String audioChannelName = getString(R.string.audio_manager_notification_channel);
			final NotificationChannel channel = new NotificationChannel("audio_cache", audioChannelName, NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// A missing map or the shared AudioCacheMap.EMPTY is replaced with a fresh map before
		// statusHandler is attached, so the handler is not put on EMPTY here.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
			currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		currentMap.statusListener = statusHandler;

		// Each worker's results arrive on its own receiver, registered with the local broadcast
		// manager, so only broadcasts from this process reach them.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.quavebex.surgaku.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.quavebex.surgaku.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.quavebex.surgaku.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.quavebex.surgaku.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.quavebex.surgaku.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.quavebex.surgaku.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.quavebex.surgaku.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.quavebex.surgaku.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
			// No save counts as running when the receiver is first registered, so the first
			// startSaver for any name goes ahead.
			savingFile = "";
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.quavebex.surgaku.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.quavebex.surgaku.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.quavebex.surgaku.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.quavebex.surgaku.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
			loadingFile = "";
		}

		if (updaterReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.quavebex.surgaku.AudioCacheUpdater.broadcast.SAVED");
			broadcastFilter.addAction("com.quavebex.surgaku.AudioCacheUpdater.broadcast.CANCELLED");
			broadcastFilter.addAction("com.quavebex.surgaku.AudioCacheUpdater.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, broadcastFilter);
		}
	}

	/**
	 * Receivers are unregistered first, so results arriving after this point are not applied.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// With savingFile cleared, the saveIfNeeded below starts a save even if one for the
			// same file was already running. That saver runs as its own service, and its result is
			// no longer received here.
			savingFile = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfNeeded();

		if (currentMap != null) {
			currentMap.statusListener = null;
			currentMap.deleteListener = null;
		}
		currentMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent action. START and SET_ITEM do nothing here. Every path returns
	 * START_NOT_STICKY, so the system does not recreate the service by itself after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();

		if (action.equals("com.quavebex.surgaku.AudioCache.action.START")) {
		} else if (action.equals("com.quavebex.surgaku.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.quavebex.surgaku.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentFile. With ONLY_IF_CHANGED, the
			// save runs only if hasPendingChanges is true.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			final boolean onlyIfChanged = intent.getBooleanExtra("com.quavebex.surgaku.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasPendingChanges()) {
				saveCache(filename);
			}

		} else if (action.equals("com.quavebex.surgaku.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.quavebex.surgaku.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			loadFile(filename);

		} else if (action.equals("com.quavebex.surgaku.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.quavebex.surgaku.AudioCache.action.DOWNLOAD")) {
			// The extras mirror download's parameters. A missing URI makes download return false
			// without side effects.
			final String uri = intent.getStringExtra("com.quavebex.surgaku.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.quavebex.surgaku.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.quavebex.surgaku.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.quavebex.surgaku.extra.AUTOPLAY_INTENT");
			download(uri, overwrite, autoplay, autoplayIntent);

		} else if (action.equals("com.quavebex.surgaku.AudioCache.action.DELETE")) {
			final String uri = intent.getStringExtra("com.quavebex.surgaku.extra.FROM_URI");
			deleteCachedFile(uri);
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again, instead of onBind.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Applies downloader results. A result updates currentMap when its cache file name equals
	 * currentFile or currentMap already holds the URI. Whether it lowers foregroundCount is
	 * decided separately, by the currentFile match or by the URI's pending state.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String filename = intent.getStringExtra("com.quavebex.surgaku.extra.AUDIO_CACHE_FILENAME");
			// Example: a download started while currentFile was "a" reports "a". If the service
			// has since switched to "b", this is false, and only a URI already in the "b" map
			// still gets its status set.
			final boolean currentFileMatches = filename != null && filename.equals(currentFile);

			if ("com.quavebex.surgaku.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String uri = intent.getStringExtra("com.quavebex.surgaku.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (currentFileMatches || currentMap.contains(uri)) {
						final String toPath = intent.getStringExtra("com.quavebex.surgaku.extra.TO_PATH");
						currentMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
						// DOWNLOADING also marks the URI pending, so repeat download calls return
						// early. foregroundCount is not changed here.
						addPendingDownload(uri);
						broadcastDownloading(uri, toPath);
					}
				}
			} else

			if ("com.quavebex.surgaku.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String uri = intent.getStringExtra("com.quavebex.surgaku.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (currentFileMatches || currentMap.contains(uri)) {
						final String toPath = intent.getStringExtra("com.quavebex.surgaku.extra.TO_PATH");
						currentMap.setCached(uri, true);
						currentMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
						// Autoplay fires only after the item is marked cached and DOWNLOADED. A
						// PendingIntent that has been cancelled is skipped silently.
						if (intent.getBooleanExtra("com.quavebex.surgaku.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.quavebex.surgaku.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e) {}
							}
						}

						// This is read before the URI is removed from pendingDownloads below,
						// because the removal would make isPendingDownload false.
						boolean reduceForegroundCount = currentFileMatches || isPendingDownload(uri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(uri, toPath);
						// When the count reaches zero, pending changes are saved before the
						// service leaves the foreground. stopForeground(true) also removes the
						// progress notification.
						if (reduceForegroundCount) {
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfNeeded();
								stopForeground(true);
							}
						}
					}
					// Downloaded for another cache file: let the updater record it there
					if (!currentFileMatches) {
						String localPath = intent.getStringExtra("com.quavebex.surgaku.extra.TO_PATH");
						// Copying all of the original extras passes AUTOPLAY and AUTOPLAY_INTENT
						// on to the updater as well. The KEY and PATH added here are what
						// AudioCacheUpdaterReceiver reads from the updater's results.
						if (filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty() && localPath != null && !localPath.isEmpty()) {
							Intent updaterIntent = new Intent("com.quavebex.surgaku.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.quavebex.surgaku.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.quavebex.surgaku.extra.KEY", uri);
							updaterIntent.putExtra("com.quavebex.surgaku.extra.PATH", localPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						} else if (isPendingDownload(uri)) {
							// Started when no cache file was current: there is none to record it in.
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
							broadcastDownloaded(uri, localPath);
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfNeeded();
								stopForeground(true);
							}
						}
					}
				}
			} else

			if ("com.quavebex.surgaku.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String uri = intent.getStringExtra("com.quavebex.surgaku.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (currentFileMatches || currentMap.contains(uri)) {
						final long bytesRead = intent.getLongExtra("com.quavebex.surgaku.extra.PROGRESS_BYTES", 0L);
						final long totalBytes = intent.getLongExtra("com.quavebex.surgaku.extra.TOTAL_BYTES", 0L);
						final String toPath = intent.getStringExtra("com.quavebex.surgaku.extra.TO_PATH");
						String localName = "";
						if (toPath != null) {
							// Shows the part after the last '/', or after the last '\' when there
							// is no '/'. For example, "/data/cache/a.mp3" shows "a.mp3". A path
							// with neither separator is shown whole, and a null path shows an
							// empty name.
							int pos = toPath.lastIndexOf('/');
							if (pos < 0) {
								pos = toPath.lastIndexOf('\\');
							}
							if (pos >= 0) {
								localName = toPath.substring(pos + 1);
							} else {
								localName = toPath;
							}
						}

						// Reposts under the foreground notification's id, so the notification
						// updates in place, and setOnlyAlertOnce keeps these updates from alerting
						// again. The long byte counts are narrowed to int for setProgress.
						final Notification notification = getNotificationBuilder()
								.setContentText(localName).setProgress((int) totalBytes, (int) bytesRead, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else

			if ("com.quavebex.surgaku.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra("com.quavebex.surgaku.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (currentFileMatches || currentMap.contains(uri)) {
						currentMap.setStatus(uri, CacheItem.Status.CANCELLED);
					}
					// Only downloads this service counted lower foregroundCount, also when they
					// were started for a cache file that is no longer current.
					if (currentFileMatches || isPendingDownload(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfNeeded();
							stopForeground(true);
						}
					}
				}
			} else

			if ("com.quavebex.surgaku.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra("com.quavebex.surgaku.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (currentFileMatches || currentMap.contains(uri)) {
						currentMap.setStatus(uri, CacheItem.Status.ERROR);
						// A message from the downloader is forwarded as an ERROR broadcast naming
						// the URI in FILE. Without a message, broadcastError sends a generic
						// ERROR.
						String errorMessage = intent.getStringExtra("com.quavebex.surgaku.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							final Intent errorIntent = new Intent();
							errorIntent.setAction("com.quavebex.surgaku.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.quavebex.surgaku.extra.ERROR_MESSAGE", errorMessage);
							errorIntent.putExtra("com.quavebex.surgaku.extra.FILE", uri);
							localBroadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
					}
					// As with CANCELLED, the count is lowered only for downloads that match
					// currentFile or are still pending.
					if (currentFileMatches || isPendingDownload(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfNeeded();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles saver results only for the file in savingFile and ignores results for any other
	 * name. Each of the three outcomes ends the save, then starts any load that was waiting in
	 * pendingFile.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.quavebex.surgaku.AudioCacheSaver.broadcast.SAVED".equals(action)) {

				String filename = intent.getStringExtra("com.quavebex.surgaku.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// lastSaveTime takes the save's start time, or the current time if the extra
					// is missing, so changes made while the save ran stay pending.
					lastSaveTime = intent.getLongExtra("com.quavebex.surgaku.extra.TIMESTAMP", System.currentTimeMillis());
					broadcastSaved(filename);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			} else

			if ("com.quavebex.surgaku.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.quavebex.surgaku.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			} else

			if ("com.quavebex.surgaku.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.quavebex.surgaku.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. With MERGE_AND_DELETE, the loaded file's map is combined with the
	 * current map, takes its place under currentFile's name, and the source file is removed.
	 * Without it, this is a normal load that applies only to currentFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.quavebex.surgaku.AudioCacheLoader.broadcast.LOADED".equals(action)) {

				String filename = intent.getStringExtra("com.quavebex.surgaku.extra.FILENAME");
				if (intent.getBooleanExtra("com.quavebex.surgaku.extra.MERGE_AND_DELETE", false)) {
					// Merge the loaded map into the current one, then drop the loaded file
					boolean success = false;
					// This requires a name other than currentFile and a map registered for it. The
					// loaded map has merge called on it with the old currentMap, becomes
					// currentMap, and is re-registered under currentFile. The source file is then
					// deleted in the background with its result ignored, marked not found, and
					// dropped from cacheMaps.
					if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
						AudioCacheMap cacheMap = findMap(filename);
						if (cacheMap != null) {
							cacheMap.deleteListener = deleteListener;
							cacheMap.statusListener = statusHandler;
							if (cacheMap != currentMap && currentMap != null) {
								cacheMap.merge(currentMap);
							}
							currentMap = cacheMap;
							registerMap(currentFile, currentMap);

							// getFileStreamPath resolves the name inside the app's private files
							// directory.
							final File file = getFileStreamPath(filename);
							final String path = file.getAbsolutePath();
							if (file.exists()) {
								new DeleteFilesTask(new DeleteFilesTask.Listener() {
									@Override
									public final void onComplete(boolean result) {}
								}).execute(path);
							}

							markNotFound(AudioCacheService.this, filename);
							if (cacheMaps != null) {
								cacheMaps.remove(filename);
							}
							success = true;
						}
					}
					if (success) {
						// Stamping lastChangeTime makes the merged map count as unsaved, so the
						// next saveIfNeeded writes it out under currentFile.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				} else {
					// A plain load is applied only if its file is still currentFile. Loads for a
					// file the service has since left are ignored, apart from ending loadingFile.
					if (filename != null && filename.length() > 0 && filename.equals(currentFile)) {
						// switchToFile adopts the map registered under this name, and merges in
						// currentMap only if that is a different map.
						switchToFile(filename, true);
						if (filename.equals(pendingFile)) {
							pendingFile = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					} else if (filename != null && filename.equals(loadingFile)) {
						loadingFile = "";
					}
				}
			} else

			if ("com.quavebex.surgaku.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.quavebex.surgaku.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else

			if ("com.quavebex.surgaku.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.quavebex.surgaku.extra.FILENAME");
				// For a merge source, a missing file only records the not-found mark. loadingFile
				// is not touched and no broadcast is sent.
				if (intent.getBooleanExtra("com.quavebex.surgaku.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			} else

			if ("com.quavebex.surgaku.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.quavebex.surgaku.extra.FILENAME");
				// An ERROR for a merge load is ignored. For a normal load, it is reported only
				// when it matches loadingFile.
				if (!intent.getBooleanExtra("com.quavebex.surgaku.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from the updater that the downloader receiver starts for downloads belonging
	 * to a cache file other than currentFile. SAVED fires autoplay and reports DOWNLOADED either
	 * way, but lowers foregroundCount only for a URI that is still pending. CANCELLED and ERROR
	 * act only on a pending URI.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.quavebex.surgaku.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

				final String uri = intent.getStringExtra("com.quavebex.surgaku.extra.KEY");
				if (uri != null && uri.length() > 0) {
					final String path = intent.getStringExtra("com.quavebex.surgaku.extra.PATH");
					final boolean autoplay = intent.getBooleanExtra("com.quavebex.surgaku.extra.AUTOPLAY", false);
					if (autoplay) {
						final PendingIntent autoplayIntent = intent.getParcelableExtra("com.quavebex.surgaku.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e) {}
						}

					}
					final boolean wasPendingDownload = isPendingDownload(uri);
					if (wasPendingDownload) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(uri, path);
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfNeeded();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(uri, path);
					}
				}
			} else if ("com.quavebex.surgaku.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

				final String uri = intent.getStringExtra("com.quavebex.surgaku.extra.KEY");
				if (uri != null && uri.length() > 0) {
					if (isPendingDownload(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfNeeded();
							stopForeground(true);
						}
					}
				}
			} else if ("com.quavebex.surgaku.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

				final String uri = intent.getStringExtra("com.quavebex.surgaku.extra.KEY");
				if (uri != null && uri.length() > 0) {
					if (isPendingDownload(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfNeeded();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Built once and reused, so content text and progress set for one notification stay on the
	 * builder until a later call overwrites them. It posts to the audio_cache channel created in
	 * onCreate and is ongoing, with the system download icon.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			final String notificationTitle = getString(R.string.status_downloading);
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(notificationTitle)
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private static final String notificationContentText = "";

	/**
	 * Each helper below sends one AudioCache action with CATEGORY_DEFAULT through
	 * localBroadcastManager, so only receivers in this process get it.
	 */
	final void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.quavebex.surgaku.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavebex.surgaku.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.quavebex.surgaku.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavebex.surgaku.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.quavebex.surgaku.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavebex.surgaku.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloading(String fromUri, String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.quavebex.surgaku.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavebex.surgaku.extra.FROM_URI", fromUri);
		intent.putExtra("com.quavebex.surgaku.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.quavebex.surgaku.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavebex.surgaku.extra.FROM_URI", fromUri);
		intent.putExtra("com.quavebex.surgaku.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastAlreadyInCache(String fromUri, String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.quavebex.surgaku.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavebex.surgaku.extra.FROM_URI", fromUri);
		intent.putExtra("com.quavebex.surgaku.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.quavebex.surgaku.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavebex.surgaku.extra.FROM_URI", fromUri);
		intent.putExtra("com.quavebex.surgaku.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends ERROR with an empty FILE, for failed saves and loads and for downloader errors that
	 * carry no message.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.quavebex.surgaku.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavebex.surgaku.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Same action as broadcastError, but with the item key in FILE and a message, the same shape
	 * the downloader receiver uses for downloader messages.
	 */
	final void broadcastErrorFor(String fromUri, String message) {
		final Intent intent = new Intent();
		intent.setAction("com.quavebex.surgaku.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavebex.surgaku.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.quavebex.surgaku.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

    /**
     * Attached to each map this service adopts. Each item status change stamps lastChangeTime,
     * which hasPendingChanges compares with lastSaveTime, then broadcasts STATUS_CHANGE and
     * forwards the change to statusListener if one is set.
     */
    private AudioCacheController.StatusListener statusHandler = new AudioCacheController.StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * The status is sent by its enum name, so a receiver can turn it back into a value with
	 * CacheItem.Status.valueOf.
	 */
	void broadcastStatusChange(String key, CacheItem.Status status) {
		final Intent intent = new Intent();
		intent.setAction("com.quavebex.surgaku.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavebex.surgaku.extra.STATUS", status.name());
		intent.putExtra("com.quavebex.surgaku.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}
}
