/*
 * Keeps the audio cache entries of the selected cache list in memory, answers queries about them
 * for bound clients, and drives helper services through intents: FileDownloader fetches files,
 * AudioCacheLoader and AudioCacheSaver read and write lists, and AudioCacheUpdater records
 * downloads into a list other than the current one. Each helper reports back by local broadcast to
 * one of four inner receivers, which are registered in onCreate and unregistered in onDestroy;
 * they update the map and rebroadcast under AudioCache actions. A static table maps list file
 * names to AudioCacheMap objects, so maps outlive the service and can be handed to the saver by
 * name. The service stays in the foreground while activeDownloadCount is above zero. When that
 * count reaches zero, or when the service is destroyed, the lastChangeTime/lastSaveTime pair
 * decides whether the list must be saved.
 */
package id.pritafen.lagusedihlengkap;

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

/**
 * Manages the {@link AudioCacheMap} of downloaded audio files and exposes it to
 * clients that bind to the service.
 * <p>
 * Downloads are delegated to {@link FileDownloader}, cache lists are saved and loaded
 * through {@link AudioCacheSaver} and {@link AudioCacheLoader}, and downloads made for a
 * cache list other than the current one are recorded through {@link AudioCacheUpdater}.
 * Results are relayed to clients as local broadcasts.
 *
 * @see AudioCacheMap
 * @see FileDownloader
 * @see AudioCacheUpdater
 * @see AudioCacheSaver
 */
public class AudioCacheService extends Service implements PlaybackServiceState
{
	// SharedPrefs environment for LOADED with MERGE_AND_DELETE but NOT FOUND issue
	private static final String NOT_FOUND_PREFS_ENV = "AudioCacheService";
	/**
	 * Prefix joined with a list file name to form one boolean key per list, e.g. "notfound_" plus
	 * the name, written true by markNotFound and read by isMarkedNotFound.
	 */
	private static final String NOT_FOUND_PREFS_RECORD = "notfound_";

	/**
	 * Name of the list that cache belongs to, empty while none is selected; SAVE_CACHE and
	 * LOAD_CACHE fall back to it, and download intents carry it so the receivers can tell whether
	 * a result belongs to this list.
	 */
	private String currentFileName = "";
	/**
	 * Name of the save in flight, or empty; startSaver refuses another save of the same name while
	 * it is set, and the saver receiver clears it on a matching SAVED, CANCELLED or ERROR.
	 */
	private String savingFileName;
	/**
	 * Name of the load in flight, or empty; startLoader skips a repeat request for it, and the
	 * loader receiver clears it when a matching result arrives.
	 */
	private String loadingFileName;
	/**
	 * A list to load once the running save ends; each saver outcome starts it and empties it, and
	 * startLoader empties it when it loads that name directly.
	 */
	private String pendingFileName = "";
	/**
	 * Source URIs whose download this service enqueued or saw start; it is created lazily and set
	 * back to null when emptied, and isPending treats null as empty. A key is removed exactly when
	 * its completion has been counted through finishDownload.
	 */
	private Set<String> pendingKeys;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Set in onCreate; every broadcast helper uses it, so none of them may run before onCreate.
	 */
	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Wall-clock milliseconds. The cache has unsaved changes while lastChangeTime is greater than
	 * lastSaveTime; lastSaveTime moves only when the saver reports SAVED for savingFileName, to
	 * saveStartTime, so a change made while that save ran still counts as unsaved.
	 */
	private long lastChangeTime, lastSaveTime, saveStartTime;
	/**
	 * Static, so stored maps survive a destroyed instance; the ConcurrentHashMap is created by the
	 * first putCacheMap with a non-empty name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * The running instance, so AudioService can play a track from its cached copy. Set in
	 * onCreate and cleared in onDestroy.
	 */
	static volatile AudioCacheService instance;
	/**
	 * The map for currentFileName; null after onDestroy, which is why every accessor below checks
	 * it.
	 */
	private AudioCacheMap cache;
	/**
	 * Number of foreground holds taken by showForegroundNotification and not yet released by
	 * finishDownload; finishDownload clamps it at zero.
	 */
	private int activeDownloadCount;

	/**
	 * Relays the map's own delete results as DELETED, or as an ERROR broadcast carrying the
	 * unable_to_delete_file message for the path.
	 */
	private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDeleted(String from, String path, boolean success)
		{
			if (success)
			{
				broadcastDeleted(from, path);
			}
			else
			{
				broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Builds a default map at construction so queries work even before onCreate; the status
	 * listener is attached to it only in onCreate.
	 */
	public AudioCacheService()
	{
		cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
	}

	/**
	 * Every broadcast helper builds an intent with CATEGORY_DEFAULT, and a LocalBroadcastManager
	 * filter only matches when it lists every category of the intent, so client filters must
	 * include it.
	 */
	final void broadcastDownloaded(String from, String path)
	{
		Intent intent = new Intent();
		intent.setAction("id.pritafen.lagusedihlengkap.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("id.pritafen.lagusedihlengkap.extra.FROM_URI", from);
		intent.putExtra("id.pritafen.lagusedihlengkap.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String from, String path)
	{
		Intent intent = new Intent();
		intent.setAction("id.pritafen.lagusedihlengkap.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("id.pritafen.lagusedihlengkap.extra.FROM_URI", from);
		intent.putExtra("id.pritafen.lagusedihlengkap.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String from, String path)
	{
		Intent intent = new Intent();
		intent.setAction("id.pritafen.lagusedihlengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("id.pritafen.lagusedihlengkap.extra.FROM_URI", from);
		intent.putExtra("id.pritafen.lagusedihlengkap.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * LOADED carries only the list file name, sent both for a normal load of the current list and
	 * after a completed merge.
	 */
	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("id.pritafen.lagusedihlengkap.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("id.pritafen.lagusedihlengkap.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("id.pritafen.lagusedihlengkap.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("id.pritafen.lagusedihlengkap.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String from, String path)
	{
		Intent intent = new Intent();
		intent.setAction("id.pritafen.lagusedihlengkap.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("id.pritafen.lagusedihlengkap.extra.FROM_URI", from);
		intent.putExtra("id.pritafen.lagusedihlengkap.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty FILE extra and no message, used for save and load failures and
	 * for download errors without text.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("id.pritafen.lagusedihlengkap.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("id.pritafen.lagusedihlengkap.extra.FILE", "");

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * ERROR variant that carries a readable message and the item or file it concerns.
	 */
	final void broadcastErrorMessage(String file, String message)
	{
		Intent intent = new Intent();
		intent.setAction("id.pritafen.lagusedihlengkap.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("id.pritafen.lagusedihlengkap.extra.ERROR_MESSAGE", message);
		intent.putExtra("id.pritafen.lagusedihlengkap.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the current map's directory, or an empty string once onDestroy has cleared cache.
	 */
	public final String getCacheDirectory()
	{
		if (cache != null)
		{
			return cache.getDirectory();
		}

		return "";
	}

	/**
	 * Falls back to CacheItem.empty() when no map exists, so callers always get an object.
	 */
	public final CacheItem getCacheItem(String from)
	{
		if (cache != null)
		{
			return cache.getItem(from);
		}

		return CacheItem.empty();
	}

	/**
	 * True when the map has an entry for the key, whether or not its file is downloaded; isCached
	 * below asks about the downloaded flag instead.
	 */
	public final boolean isTracked(String from)
	{
		if (cache != null)
		{
			return cache.contains(from);
		}

		return false;
	}

	public final boolean isCached(String from)
	{
		if (cache != null)
		{
			return cache.isCached(from);
		}

		return false;
	}

	/**
	 * This and the following setters pass straight through to the current map and are silently
	 * ignored once cache is null.
	 */
	public final void setCacheFlag(String from, boolean cached)
	{
		if (cache != null)
		{
			cache.setCached(from, cached);
		}
	}

	public final void setCacheIndex(String from, int index)
	{
		if (cache != null)
		{
			cache.setIndex(from, index);
		}
	}

	public final void setCacheStatus(String from, CacheItem.CacheStatus status)
	{
		if (cache != null)
		{
			cache.setStatus(from, status);
		}
	}

	public final void setCacheIndexStatus(String from, int index, CacheItem.CacheStatus status)
	{
		if (cache != null)
		{
			cache.setIndexAndStatus(from, index, status);
		}
	}

	/**
	 * Path recorded for the key, or an empty string without a map.
	 */
	public final String getCachePath(String from)
	{
		if (cache != null)
		{
			return cache.getPath(from);
		}

		return "";
	}

	public final String getCacheFileName(String from)
	{
		if (cache != null)
		{
			return cache.getFileName(from);
		}

		return "";
	}

	/*
	 * Handled actions: SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE.
	 * START and SET_ITEM are accepted but do nothing here.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Every branch returns START_NOT_STICKY, so the system does not restart a killed service
		// with a null intent; a caller must always set an action.
		String action = intent.getAction();

		if (action.equals("id.pritafen.lagusedihlengkap.AudioCache.action.START"))
		{
			return START_NOT_STICKY;
		}

		if (action.equals("id.pritafen.lagusedihlengkap.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("id.pritafen.lagusedihlengkap.extra.FILENAME");

			// Missing or empty FILENAME falls back to the current list; if that is empty too, the
			// name stays blank and startSaver does nothing.
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				filename = currentFileName;
			}

			// With ONLY_IF_CHANGED the save runs only while lastChangeTime is later than
			// lastSaveTime; without it the list is saved unconditionally.
			boolean onlyIfChanged = intent.getBooleanExtra("id.pritafen.lagusedihlengkap.extra.ONLY_IF_CHANGED", false);

			if (!onlyIfChanged || hasUnsavedChanges())
			{
				saveCache(filename);
			}
		}
		else if (action.equals("id.pritafen.lagusedihlengkap.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("id.pritafen.lagusedihlengkap.extra.FILENAME");

			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				filename = currentFileName;
			}

			// startLoader ignores a request for the name already being loaded.
			startLoader(filename);
		}
		else if (!action.equals("id.pritafen.lagusedihlengkap.AudioCache.action.SET_ITEM"))
		{
			if (action.equals("id.pritafen.lagusedihlengkap.AudioCache.action.DOWNLOAD"))
			{
				String from = intent.getStringExtra("id.pritafen.lagusedihlengkap.extra.FROM_URI");
				boolean overwrite = intent.getBooleanExtra("id.pritafen.lagusedihlengkap.extra.OVERWRITE", false);
				boolean autoplay = intent.getBooleanExtra("id.pritafen.lagusedihlengkap.extra.AUTOPLAY", false);
				// Passed on to FileDownloader and sent back with the result, where it is fired if
				// AUTOPLAY is true.
				PendingIntent autoplayIntent = intent.getParcelableExtra("id.pritafen.lagusedihlengkap.extra.AUTOPLAY_INTENT");

				enqueueDownload(from, overwrite, autoplay, autoplayIntent);
			}
			else if (action.equals("id.pritafen.lagusedihlengkap.AudioCache.action.DELETE"))
			{
				String key = intent.getStringExtra("id.pritafen.lagusedihlengkap.extra.FROM_URI");
				deleteCache(key);
			}
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must come before anything that broadcasts or registers receivers below.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkUtils.init(this);
		// Published so AudioService can reach the running instance; onDestroy clears it only if it
		// still points here.
		instance = this;
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Channels exist only from Android O; the id "audio_cache" must match the one given to the
		// notification builder, and the channel is low importance, hidden on the lock screen,
		// without badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String channelId = "audio_cache";
			String channelName = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The map from the constructor is normally kept; only a missing map or the EMPTY sentinel
		// is replaced.
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
		}

		// Attaches the listener that stamps lastChangeTime and rebroadcasts STATUS_CHANGE for the
		// map.
		cache.statusListener = cacheStatusListener;

		// Each receiver is registered only when its field is null, and onDestroy nulls the field
		// after unregistering, so a receiver is never registered twice.
		if (downloaderReceiver == null)
		{
			// Lists the five FileDownloader actions that FileDownloaderReceiver handles, with the
			// default category those broadcasts carry.
			IntentFilter filter = new IntentFilter("id.pritafen.lagusedihlengkap.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("id.pritafen.lagusedihlengkap.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("id.pritafen.lagusedihlengkap.FileDownloader.broadcast.PROGRESS");
			filter.addAction("id.pritafen.lagusedihlengkap.FileDownloader.broadcast.CANCELLED");
			filter.addAction("id.pritafen.lagusedihlengkap.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("id.pritafen.lagusedihlengkap.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("id.pritafen.lagusedihlengkap.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("id.pritafen.lagusedihlengkap.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Starts with no save in flight, so the first startSaver call is not blocked by a
				// null comparison.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("id.pritafen.lagusedihlengkap.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("id.pritafen.lagusedihlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("id.pritafen.lagusedihlengkap.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("id.pritafen.lagusedihlengkap.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				// Same for loads, so startLoader's duplicate check starts from an empty name.
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null)
		{
			// AudioCacheUpdater results for downloads recorded into another list.
			IntentFilter filter = new IntentFilter("id.pritafen.lagusedihlengkap.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("id.pritafen.lagusedihlengkap.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("id.pritafen.lagusedihlengkap.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Each call takes one hold and shows or replaces the single notification with id
	 * audio_download_notification; finishDownload releases one hold.
	 */
	private void showForegroundNotification(Notification notification)
	{
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * One builder is shared: enqueueDownload clears its text and the PROGRESS handler sets text
	 * and progress, so the latest values win.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Build the notification if necessary
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Releases one hold; only the last one saves the list if it changed and leaves the foreground,
	 * removing the notification. Example: two downloads raise the count to 2, the first completion
	 * drops it to 1 and the service stays in the foreground, and the second drops it to 0 and
	 * stops the foreground state.
	 */
	private void finishDownload()
	{
		activeDownloadCount--;

		if (activeDownloadCount <= 0)
		{
			activeDownloadCount = 0;

			// Save the list before leaving the foreground
			saveIfChanged();

			stopForeground(true);
		}
	}

	/*
	 * High-level methods
	 */

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind, rather than onBind, when a client binds
		// again later.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onDestroy()
	{
		// Receivers go first, so late helper results cannot touch the state being reset here.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must run while cache is still set, because startSaver does nothing with a null map.
		saveIfChanged();

		if (cache != null)
		{
			// The map stays in the static map, only detach this service's listeners
			cache.statusListener = null;
			cache.deleteListener = null;
		}

		// From here the accessors return their empty defaults and the setters do nothing.
		cache = null;
		// Clears the static reference only if it still names this instance, so a newer instance is
		// left published.
		if (instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}

	/*
	 * Other methods
	 */
	private boolean hasUnsavedChanges()
	{
		// True when the cache changed after the last completed save
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Saves under currentFileName; with an empty current name startSaver does nothing even when
	 * changes exist.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			startSaver(currentFileName, cache);
		}
	}

	private void saveCache(String filename)
	{
		startSaver(filename, cache);
	}

	/**
	 * Skips an empty name, a missing map, or a save of the same name already running. The map is
	 * stored in the static table under the name before the saver starts, so it can be found
	 * through getCacheMap with the FILENAME extra. saveStartTime is stamped before the saver
	 * starts, so a change during the save stays newer than the resulting lastSaveTime.
	 */
	private void startSaver(String filename, AudioCacheMap cacheToSave)
	{
		if (filename != null && filename.length() > 0 && cacheToSave != null && !filename.equals(savingFileName))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(filename, cacheToSave);
			intent.putExtra("id.pritafen.lagusedihlengkap.extra.FILENAME", filename);
			savingFileName = filename;
			saveStartTime = System.currentTimeMillis();
			// ContextCompat uses startForegroundService from Android O and startService before
			// that.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Loads run as a plain started service; loadingFileName is set before the start so a second
	 * request for the same name in the meantime is ignored.
	 */
	final void startLoader(String filename)
	{
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("id.pritafen.lagusedihlengkap.extra.FILENAME", filename);
			loadingFileName = filename;
			startService(intent);

			// Clearing it keeps a later saver result from starting this load a second time.
			if (filename.equals(pendingFileName))
			{
				pendingFileName = "";
			}
		}
	}

	/**
	 * An empty name is ignored; a null map removes the entry, since ConcurrentHashMap does not
	 * accept null values.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}

			if (cacheMaps != null)
			{
				if (cacheMap != null)
				{
					cacheMaps.put(filename, cacheMap);
				}
				else
				{
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, an uncreated table or an unknown name; callers treat null as
	 * "not loaded yet".
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		if (filename != null && filename.length() > 0 && cacheMaps != null)
		{
			return cacheMaps.get(filename);
		}

		return null;
	}

	/**
	 * Asks the loader to read another list with MERGE_AND_DELETE, handled by completeMerge when
	 * LOADED returns. The current list itself is skipped, as is any name earlier marked as not
	 * found.
	 */
	public final void mergeCacheFile(String filename)
	{
		if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("id.pritafen.lagusedihlengkap.extra.FILENAME", filename);
			intent.putExtra("id.pritafen.lagusedihlengkap.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	/**
	 * Stores the current map under its name before saving, so the map remains reachable by that
	 * name after cache points elsewhere.
	 */
	private void persistCurrent()
	{
		putCacheMap(currentFileName, cache);
		saveCache(currentFileName);
	}

	/**
	 * With no stored map for the name, a fresh map becomes current, is registered under the name
	 * and a load is started; the later LOADED for that name calls back here. With a stored map,
	 * the service's listeners are reattached because onDestroy detached them. currentFileName
	 * changes last, in both branches.
	 */
	private void switchToCache(String filename, boolean needsMerge)
	{
		AudioCacheMap cacheMap = getCacheMap(filename);

		if (cacheMap == null)
		{
			cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
			cache.statusListener = cacheStatusListener;
			putCacheMap(filename, cache);
			startLoader(filename);
		}
		else
		{
			cacheMap.deleteListener = cacheDeleteListener;
			cacheMap.statusListener = cacheStatusListener;

			// Merging happens only when asked and when the stored map is a different object; when
			// the LOADED callback finds the very map created above, nothing is merged.
			if (needsMerge && cache != null && cacheMap != cache)
			{
				// Carry the current entries over into the stored map
				cacheMap.merge(cache);
			}

			cache = cacheMap;
		}

		currentFileName = filename;
	}

	/**
	 * Three cases: the same name returns at once; with a current list, it is stored and saved and
	 * then replaced without merging; with no list yet, entries gathered under no name are merged
	 * into the chosen list. Example: current "a", select "b" saves "a" and switches to "b".
	 */
	public final void selectCache(String filename)
	{
		if (filename.length() > 0)
		{
			if (cache != null)
			{
				if (filename.equals(currentFileName))
				{
					// We're already working with requested cache file
					return;
				}
				else if (currentFileName != null && currentFileName.length() > 0)
				{
					// Store and save the current cache before switching
					persistCurrent();

					switchToCache(filename, false);
				}
				else
				{
					// No cache file was selected yet, keep the entries gathered so far
					switchToCache(filename, true);
				}

				return;
			}

			// Reached only when cache is null, e.g. after onDestroy; there is nothing to carry
			// over.
			switchToCache(filename, false);
		}
	}

	/**
	 * Attempts to enqueue a file to be downloaded
	 * @param from URI of original request
	 * @param overwrite Whether to download again even if the file is already cached
	 * @param autoplay Whether to autoplay after download completes
	 * @param autoplayIntent PendingIntent to send after download completes
	 * @return true if the file is already cached, already pending or was enqueued, false otherwise
	 */
	public final boolean enqueueDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A key already pending returns true without taking another foreground hold, so each key
		// accounts for at most one hold.
		if (isPending(from))
		{
			return true;
		}

		// Keep the service in the foreground while downloads run
		showForegroundNotification(getNotificationBuilder().setContentText("").build());

		if (cache != null && from != null && from.length() > 0)
		{
			// The cached flag is trusted only if the file still exists on disk; otherwise, or with
			// overwrite, the item is downloaded again.
			if (!overwrite && cache.isCached(from))
			{
				String to = cache.getPath(from);

				// Sanity check!
				if (new File(to).exists())
				{
					// This path releases its hold immediately because no download will report
					// back.
					cache.setStatus(from, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(from, to);
					finishDownload();
					return true;
				}
			}

			// Without a network connection nothing is queued and control drops to the
			// finishDownload at the end, returning false.
			if (NetworkUtils.isAvailable())
			{
				cache.setStatus(from, CacheItem.CacheStatus.QUEUED);

				// Make sure the cache directory exists before enqueing a download
				File dir = new File(cache.getDirectory());
				dir.mkdirs();
				// A new path is created and stored for every download, and the extra reads that
				// stored value back.
				String path = cache.createPath(from);
				cache.setPath(from, path);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("id.pritafen.lagusedihlengkap.extra.FROM_URI", from);
				intent.putExtra("id.pritafen.lagusedihlengkap.extra.TO_PATH", cache.getPath(from));
				intent.putExtra("id.pritafen.lagusedihlengkap.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("id.pritafen.lagusedihlengkap.extra.AUTOPLAY", autoplay);
				// Always include this current cache name with download intents
				intent.putExtra("id.pritafen.lagusedihlengkap.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("id.pritafen.lagusedihlengkap.extra.TIMESTAMP", System.currentTimeMillis());

				if (autoplayIntent != null)
				{
					intent.putExtra("id.pritafen.lagusedihlengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
				}

				// The overwrite decision was already taken above, so the downloader is always told
				// not to overwrite.
				intent.putExtra("id.pritafen.lagusedihlengkap.extra.OVERWRITE", false);

				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("id.pritafen.lagusedihlengkap.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				startService(intent);
				// The hold taken above is released when a DOWNLOADED, CANCELLED or ERROR result
				// for this key arrives.
				markPending(from);
				return true;
			}
		}

		// Nothing was queued, so the foreground notification shown above ends here
		finishDownload();
		return false;
	}

	public final boolean startDownload(String from)
	{
		// Default download: no overwrite, no autoplay.
		return enqueueDownload(from, false, false, null);
	}

	public final void cancelDownload(String from)
	{
		// Sends a CANCEL intent to FileDownloader for a queued or running item only; the hold is
		// released when a CANCELLED or ERROR broadcast arrives through FileDownloaderReceiver.
		if (cache != null && from != null && from.length() > 0)
		{
			CacheItem.CacheStatus status = cache.getStatus(from);

			// Only queued or running downloads can be cancelled
			if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
			{
				Intent intent = new Intent("id.pritafen.lagusedihlengkap.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("id.pritafen.lagusedihlengkap.extra.FROM_URI", from);
				intent.putExtra("id.pritafen.lagusedihlengkap.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("id.pritafen.lagusedihlengkap.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Requires a map, a key, network availability and a cached item. It returns true once those
	 * hold, even though deletion finishes later or is skipped for an empty path.
	 */
	public final boolean deleteCache(final String from)
	{
		if (cache != null && from != null && from.length() > 0 && NetworkUtils.isAvailable() && cache.isCached(from))
		{
			final String path = cache.getPath(from);
			// The callback may run after onDestroy has cleared cache; the map itself stays
			final AudioCacheMap map = cache;

			if (path != null && path.length() > 0)
			{
				// Sanity check!
				if (new File(path).exists())
				{
					// Clears the flags on the captured map only after the file is gone; on failure
					// the entry keeps its cached flag.
					FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback()
					{
						@Override
						public void onComplete(boolean success)
						{
							if (success)
							{
								map.setCached(from, false);
								map.setStatus(from, CacheItem.CacheStatus.READY);
								broadcastDeleted(from, path);
							}
							else
							{
								broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
							}
						}
					};

					// Deletes the file in the background; the callback runs when it completes.
					new FileDeleteTask(callback).execute(path);
				}
				else
				{
					// The file is already missing, so only the flags are cleared and no DELETED
					// broadcast is sent.
					cache.setCached(from, false);
					cache.setStatus(from, CacheItem.CacheStatus.READY);
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Needs a list name, key and path, all non-empty. All downloader extras, including AUTOPLAY
	 * and AUTOPLAY_INTENT, are copied first, then the list name, KEY and PATH are written over
	 * them, so the updater's SAVED result can autoplay and finish the download.
	 */
	private void startUpdater(String filename, String from, String path, Intent downloaderIntent)
	{
		if (filename != null && !filename.isEmpty() && from != null && !from.isEmpty() && path != null && !path.isEmpty())
		{
			Intent intent = new Intent("id.pritafen.lagusedihlengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

			// First add the extras from the intent that sent the broadcast,
			// then add or overwrite the cache specific ones
			if (downloaderIntent != null)
			{
				intent.putExtras(downloaderIntent.getExtras());
			}

			intent.putExtra("id.pritafen.lagusedihlengkap.extra.AUDIO_CACHE_FILENAME", filename);
			intent.putExtra("id.pritafen.lagusedihlengkap.extra.KEY", from);
			intent.putExtra("id.pritafen.lagusedihlengkap.extra.PATH", path);
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Runs when a MERGE_AND_DELETE load of another list succeeds: current entries are merged into
	 * the map registered under that name, which then becomes cache and is stored under the current
	 * name. The other list's file in the app's files directory is deleted, the name is marked not
	 * found so mergeCacheFile skips it, and its table entry is dropped. It returns true only when
	 * a map was registered; the caller then stamps a change and broadcasts LOADED.
	 */
	private boolean completeMerge(final String newFileName)
	{
		if (newFileName != null && newFileName.length() > 0 && !newFileName.equals(currentFileName))
		{
			AudioCacheMap cacheMap = getCacheMap(newFileName);
			boolean hasCacheMap = (cacheMap != null);

			if (hasCacheMap)
			{
				if (cacheMap != null)
				{
					cacheMap.deleteListener = cacheDeleteListener;
					cacheMap.statusListener = cacheStatusListener;

					if (cacheMap != cache && cache != null)
					{
						cacheMap.merge(cache);
					}

					cache = cacheMap;

					// The merged map now belongs to the current cache file
					putCacheMap(currentFileName, cache);
				}

				// getFileStreamPath resolves the name inside the app's private files directory.
				File cacheFile = getFileStreamPath(newFileName);
				final String cacheFilePath = cacheFile.getAbsolutePath();

				if (cacheFile.exists())
				{
					// MergedCacheDeleteCallback ignores the result, so a failed delete is not
					// reported.
					FileDeleteTask task = new FileDeleteTask(new MergedCacheDeleteCallback(this, cacheFilePath));
					task.execute(cacheFilePath);
				}

				// The merged file is gone, don't try to merge it again
				markNotFound(AudioCacheService.this, newFileName);

				if (cacheMaps != null)
				{
					cacheMaps.remove(newFileName);
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * False for a null key or while no set exists.
	 */
	final boolean isPending(String from)
	{
		return (pendingKeys != null && from != null && pendingKeys.contains(from));
	}

	/**
	 * ArraySet suits the few keys usually pending; adding a key twice keeps one entry.
	 */
	private void markPending(String from)
	{
		if (pendingKeys == null)
		{
			pendingKeys = new ArraySet<String>();
		}

		pendingKeys.add(from);
	}

	/**
	 * Setting the set to null when empty keeps isPending false without a lookup.
	 */
	private void removePending(String from)
	{
		if (pendingKeys != null)
		{
			pendingKeys.remove(from);

			// Release the set once nothing is pending
			if (pendingKeys.isEmpty())
			{
				pendingKeys = null;
			}
		}
	}

	/*
	 * IBinder and BroadcastReceiver-related
	 */

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder<>(this);
	}

	/**
	 * Size given to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize()
	{
		return 1024;
	}

	/**
	 * Reacts only to results whose FILENAME equals savingFileName, so results of other or older
	 * saves are ignored; all three outcomes clear savingFileName and then start any load waiting
	 * in pendingFileName.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("id.pritafen.lagusedihlengkap.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("id.pritafen.lagusedihlengkap.extra.FILENAME");

				if (filename != null && filename.equals(savingFileName))
				{
					// Only a successful save moves lastSaveTime, to when it started. Example:
					// change at 100, save starts at 200, another change at 250; after SAVED,
					// lastSaveTime is 200 and 250 > 200 keeps the list unsaved.
					lastSaveTime = saveStartTime;

					Intent savedIntent = new Intent();
					savedIntent.setAction("id.pritafen.lagusedihlengkap.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("id.pritafen.lagusedihlengkap.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(savedIntent);

					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("id.pritafen.lagusedihlengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("id.pritafen.lagusedihlengkap.extra.FILENAME");

				if (filename != null && filename.equals(savingFileName))
				{
					broadcastCancelled(filename);

					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("id.pritafen.lagusedihlengkap.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("id.pritafen.lagusedihlengkap.extra.FILENAME");

				if (filename != null && filename.equals(savingFileName))
				{
					broadcastError();

					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Merge results and normal loads share these actions and are told apart by the
	 * MERGE_AND_DELETE extra; a merge never sets loadingFileName, so merge branches leave it
	 * alone.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("id.pritafen.lagusedihlengkap.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("id.pritafen.lagusedihlengkap.extra.FILENAME");

				if (filename != null && filename.length() > 0)
				{
					// Merge result: completeMerge decides whether anything changed, and only then
					// is the change stamped and LOADED sent.
					if (intent.getBooleanExtra("id.pritafen.lagusedihlengkap.extra.MERGE_AND_DELETE", false))
					{
						if (completeMerge(filename))
						{
							// This data should be saved now, update the timer indicating
							// the last time the data changed
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFileName))
					{
						// Passing true merges entries gathered since the switch into the freshly
						// loaded map when they are different objects.
						switchToCache(filename, true);

						if (filename.equals(pendingFileName))
						{
							pendingFileName = "";
						}

						// This data should be saved now, update the timer indicating
						// the last time the data changed
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFileName = "";
					}
				}
			}
			else if ("id.pritafen.lagusedihlengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("id.pritafen.lagusedihlengkap.extra.FILENAME");

				if (filename != null && filename.equals(loadingFileName))
				{
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			}
			else if ("id.pritafen.lagusedihlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("id.pritafen.lagusedihlengkap.extra.FILENAME");

				// Recording the missing merge source stops mergeCacheFile from asking for it
				// again; no error is broadcast for it.
				if (intent.getBooleanExtra("id.pritafen.lagusedihlengkap.extra.MERGE_AND_DELETE", false))
				{
					// Mark that we didn't find a cache file that should've been merged
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
			else if ("id.pritafen.lagusedihlengkap.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("id.pritafen.lagusedihlengkap.extra.FILENAME");

				// Errors while merging are ignored; only an error for the normal load in flight is
				// reported.
				if (!intent.getBooleanExtra("id.pritafen.lagusedihlengkap.extra.MERGE_AND_DELETE", false) &&
						filename != null && filename.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater for downloads that belonged to another list when they
	 * finished.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("id.pritafen.lagusedihlengkap.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("id.pritafen.lagusedihlengkap.extra.KEY");

				if (key == null || key.length() <= 0)
				{
					return;
				}

				String path = intent.getStringExtra("id.pritafen.lagusedihlengkap.extra.PATH");
				boolean autoplay = intent.getBooleanExtra("id.pritafen.lagusedihlengkap.extra.AUTOPLAY", false);

				// The autoplay request travels from the original download intent through
				// startUpdater's copied extras.
				if (autoplay)
				{
					PendingIntent autoplayIntent = intent.getParcelableExtra("id.pritafen.lagusedihlengkap.extra.AUTOPLAY_INTENT");

					if (autoplayIntent != null)
					{
						try
						{
							autoplayIntent.send();
						}
						catch (PendingIntent.CanceledException exception)
						{
							// Ignored
						}
					}
				}

				// Call finishDownload() if this key was enqueued, broadcast regardless
				if (isPending(key))
				{
					removePending(key);
					broadcastDownloaded(key, path);
					finishDownload();
				}
				else
				{
					broadcastDownloaded(key, path);
				}
			}
			else if ("id.pritafen.lagusedihlengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				// Releases a hold only for keys this service enqueued, so each key is finished
				// once.
				String key = intent.getStringExtra("id.pritafen.lagusedihlengkap.extra.KEY");

				// Only cancel keys we enqueued
				if (key != null && key.length() > 0 && isPending(key))
				{
					removePending(key);
					finishDownload();
				}
			}
			else if ("id.pritafen.lagusedihlengkap.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("id.pritafen.lagusedihlengkap.extra.KEY");

				// Only handle errors from keys we enqueued
				if (key != null && key.length() > 0 && isPending(key))
				{
					removePending(key);
					finishDownload();
				}
			}
		}
	}

	/**
	 * AUDIO_CACHE_FILENAME is the list that was current when the download was enqueued. A result
	 * is applied to the map when that list is still current or the map tracks the key. A
	 * DOWNLOADED result for another list is also sent to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra("id.pritafen.lagusedihlengkap.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentCache = (filename != null && filename.equals(currentFileName));

			if ("id.pritafen.lagusedihlengkap.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String from = intent.getStringExtra("id.pritafen.lagusedihlengkap.extra.FROM_URI");

				if (from != null && from.length() > 0)
				{
					// Only handle downloads of the current cache file or of items it tracks
					if (isCurrentCache || cache.contains(from))
					{
						String path = intent.getStringExtra("id.pritafen.lagusedihlengkap.extra.TO_PATH");
						cache.setStatus(from, CacheItem.CacheStatus.DOWNLOADING);
						// Marking the key lets a later DOWNLOADED, CANCELLED or ERROR release it,
						// and makes enqueueDownload treat a repeat request as already pending.
						markPending(from);

						broadcastDownloading(from, path);
					}
				}
			}

			if ("id.pritafen.lagusedihlengkap.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String from = intent.getStringExtra("id.pritafen.lagusedihlengkap.extra.FROM_URI");

				if (from != null && from.length() > 0)
				{
					if (isCurrentCache || cache.contains(from))
					{
						String path = intent.getStringExtra("id.pritafen.lagusedihlengkap.extra.TO_PATH");
						cache.setCached(from, true);
						cache.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("id.pritafen.lagusedihlengkap.extra.AUTOPLAY", false);

						if (autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("id.pritafen.lagusedihlengkap.extra.AUTOPLAY_INTENT");

							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException exception)
								{
									// Ignored
								}
							}
						}

						// Don't finish download unless this item belongs to the current cache or was enqueued
						boolean shouldFinish = isCurrentCache || isPending(from);
						removePending(from);
						broadcastDownloaded(from, path);

						if (shouldFinish)
						{
							finishDownload();
						}
					}

					// Downloads for another cache file are recorded in that file
					if (!isCurrentCache)
					{
						String path = intent.getStringExtra("id.pritafen.lagusedihlengkap.extra.TO_PATH");
						startUpdater(filename, from, path, intent);
					}
				}
			}
			else if ("id.pritafen.lagusedihlengkap.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String from = intent.getStringExtra("id.pritafen.lagusedihlengkap.extra.FROM_URI");

				if (from != null && from.length() > 0)
				{
					if (isCurrentCache || cache.contains(from))
					{
						// Byte counts are cast to int for setProgress, with total as the maximum;
						// e.g. 1000 of 4000 bytes shows a quarter-full bar.
						long progress = intent.getLongExtra("id.pritafen.lagusedihlengkap.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("id.pritafen.lagusedihlengkap.extra.TOTAL_BYTES", 0);

						String to = intent.getStringExtra("id.pritafen.lagusedihlengkap.extra.TO_PATH");
						// The notification shows only the last path segment, e.g. song.mp3.
						String fileName = (to != null) ? fileNameOf(to) : "";
						Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int) total, (int) progress, false)
								.build();
						// Same id as the foreground notification, so the progress replaces its
						// content rather than adding a second notification.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("id.pritafen.lagusedihlengkap.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String from = intent.getStringExtra("id.pritafen.lagusedihlengkap.extra.FROM_URI");

				if (from != null && from.length() > 0)
				{
					if (isCurrentCache || cache.contains(from))
					{
						// Marked cancelled, and a hold is released only for the current list or a
						// key this service enqueued.
						cache.setStatus(from, CacheItem.CacheStatus.CANCELLED);

						// Finish download if this was for the current cache or was enqueued
						if (isCurrentCache || isPending(from))
						{
							removePending(from);
							finishDownload();
						}
					}
				}
			}
			else if ("id.pritafen.lagusedihlengkap.FileDownloader.broadcast.ERROR".equals(action))
			{
				String from = intent.getStringExtra("id.pritafen.lagusedihlengkap.extra.FROM_URI");

				if (from != null && from.length() > 0)
				{
					// Only report errors from items in the current cache or those it tracks
					if (isCurrentCache || cache.contains(from))
					{
						cache.setStatus(from, CacheItem.CacheStatus.ERROR);
						String errorMessage = intent.getStringExtra("id.pritafen.lagusedihlengkap.extra.ERROR_MESSAGE");

						// A downloader message is forwarded with the source URI as FILE; without
						// one the generic error is sent.
						if (errorMessage != null && errorMessage.length() > 0)
						{
							Intent fileErrorBroadcast = new Intent();
							fileErrorBroadcast.setAction("id.pritafen.lagusedihlengkap.AudioCache.broadcast.ERROR");
							fileErrorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							fileErrorBroadcast.putExtra("id.pritafen.lagusedihlengkap.extra.ERROR_MESSAGE", errorMessage);
							fileErrorBroadcast.putExtra("id.pritafen.lagusedihlengkap.extra.FILE", from);
							localBroadcastManager.sendBroadcast(fileErrorBroadcast);
						}
						else
						{
							broadcastError();
						}

						// Finish download if this was for the current cache or was enqueued
						if (isCurrentCache || isPending(from))
						{
							removePending(from);
							finishDownload();
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the text after the last '/', or after the last '\\' when there is no '/'; e.g.
	 * "/data/a/song.mp3" gives "song.mp3", and a name without separators is returned whole.
	 */
	private static String fileNameOf(String filename)
	{
		if (filename == null)
		{
			return "";
		}

		int index = filename.lastIndexOf('/');

		if (index < 0)
		{
			index = filename.lastIndexOf('\\');
		}

		if (index >= 0)
		{
			return filename.substring(index + 1);
		}

		return filename;
	}

	/**
	 * Stores true under the prefixed key; apply writes asynchronously, and empty or null names are
	 * ignored.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences settings = context.getSharedPreferences(NOT_FOUND_PREFS_ENV, MODE_PRIVATE);

			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();

				if (editor != null)
				{
					editor.putBoolean(NOT_FOUND_PREFS_RECORD + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * False unless the key was written, including for empty or null names.
	 */
	private static boolean isMarkedNotFound(Context context, String filename)
	{
		boolean markedNotFound = false;

		if (filename != null && filename.length() > 0)
		{
			SharedPreferences settings = context.getSharedPreferences(NOT_FOUND_PREFS_ENV, MODE_PRIVATE);

			if (settings != null)
			{
				markedNotFound = settings.getBoolean(NOT_FOUND_PREFS_RECORD + filename, markedNotFound);
			}
		}

		return markedNotFound;
	}

	/**
	 * Every status change stamps lastChangeTime, so hasUnsavedChanges stays true until a save that
	 * started after it completes. It then broadcasts STATUS_CHANGE with the enum name and the key,
	 * and finally calls the optional listener.
	 */
	private PlaybackServiceState.StatusListener cacheStatusListener = new PlaybackServiceState.StatusListener()
	{
		@Override
		public void onStatusChanged(String from, CacheItem.CacheStatus status)
		{
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("id.pritafen.lagusedihlengkap.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("id.pritafen.lagusedihlengkap.extra.STATUS", status.name());
			intent.putExtra("id.pritafen.lagusedihlengkap.extra.FILE", from);
			localBroadcastManager.sendBroadcast(intent);

			if (AudioCacheService.this.listener != null)
			{
				AudioCacheService.this.listener.onStatusChanged(from, status);
			}
		}
	};

	/**
	 * Optional second receiver of status changes, called after the broadcast; while null it is
	 * skipped.
	 */
	private PlaybackServiceState.StatusListener listener;
}
