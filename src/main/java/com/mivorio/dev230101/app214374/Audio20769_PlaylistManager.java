package com.mivorio.dev230101.app214374;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio20769_PlaylistManager extends IntentService {
	
    // Broadcast constants
	
	/** Action for finished loading.  The intent will include an extra for the file that have been loaded (if any). Included with load action only.*/
	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev230101.app214374.Audio20769.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Action for finished expanding.  The intent will include an extra for the id of the expanded playlist. */
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev230101.app214374.Audio20769.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Action for finished saving.  The intent will include an extra for the file that have been saved (if any). Included with save action only.*/
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev230101.app214374.Audio20769.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** A broadcast with this action will be received if the load failed.  The intent will include an extra for the status.  
	 * See {@link #EXTRA_STATUS}*/
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev230101.app214374.Audio20769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** An Error occurred.  See {@link #EXTRA_STATUS} */
	public static final String ACTION_ERROR = "com.mivorio.dev230101.app214374.Audio20769.PlaylistManager.broadcast.ERROR";

	// Extra Constants
    /** Maximum age of the saved playlist in milliseconds.  If the playlist is older than this, it is treated as stale and not loaded. Included with load action only   */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev230101.app214374.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** The name of the current {@link PlaylistStatus}. Included with error actions.  */
	public static final String EXTRA_STATUS = "com.mivorio.dev230101.app214374.PlaylistManager.extra.STATUS";
	/**
	 * local file name the playlist is loaded from or saved to.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev230101.app214374.PlaylistManager.extra.FILENAME";
	/** The id of the loaded playlist */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev230101.app214374.PlaylistManager.extra.PLAYLIST_ID";

    // Action Constants
	/**
	 * Load a playlist from the file given in {@link #EXTRA_FILENAME}.
	 * Broadcast {@link #ACTION_PLAYLIST_LOADED} after successfully loading.
	 * Broadcast {@link #ACTION_PLAYLIST_NOT_LOADED} after failing to load.
	 */
    public static final String ACTION_LOAD = "com.mivorio.dev230101.app214374.Audio20769.PlaylistManager.action.LOAD";
    /**
     * Save the current playlist to the file given in {@link #EXTRA_FILENAME}.  Will broadcast {@link #ACTION_PLAYLIST_SAVED}
     * after successfully saving.
     */
    public static final String ACTION_SAVE = "com.mivorio.dev230101.app214374.Audio20769.PlaylistManager.action.SAVE";
    /**
     * Cancels any playlist loading or expanding currently in progress.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev230101.app214374.Audio20769.PlaylistManager.action.CANCEL";
    /**
     * Take a previously loaded playlist and expand it by adding in the tracks supplied.
     */
    public static final String ACTION_EXPAND = "com.mivorio.dev230101.app214374.Audio20769.PlaylistManager.action.EXPAND";


    // Params Constants
    /** Used when expanding.  ID of stream file loaded in xml as a string array. */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev230101.app214374.PlaylistManager.extra.FILES_RES_ID";
    /** Used when expanding.  ID of trackTitle file loaded in xml as a string array. */
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev230101.app214374.PlaylistManager.extra.TITLES_RES_ID";
    /** Used when expanding.  ID of trackDescriptions file loaded in xml as a string array. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev230101.app214374.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Used when expanding.  ID of trackTypes file loaded in xml as a string array. */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev230101.app214374.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** If set to true, will save expanded playlist to filename specified in {@link #EXTRA_FILENAME} */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev230101.app214374.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * This is read from both the main thread and the worker thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.LoadTask loadTask;
	private volatile Playlist.ExpandTask expandTask;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/** The current playlist.  Static so that it can be accessed from any instance. */
	private static Playlist currentPlaylist;

	
    public Audio20769_PlaylistManager() {
        super("Audio20769_PlaylistManager");
    }

	/**
	 * Create an intent to load a playlist from a local file.  The loaded playlist is never treated as stale.
	 * 
	 * @param filename local file the playlist is loaded from.
	 * @return the intent
	 */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio20769_PlaylistManager.class);
    	intent.putExtra(Audio20769_PlaylistManager.EXTRA_FILENAME, filename);
    	intent.putExtra(Audio20769_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    /**
     * Load a playlist from a local file.
     * 
     * @param filename	file to retrieve the playlist from.
     * @param maxAge The maximum age of the playlist in milliseconds.  If it is older than this, it is treated as stale and null is
	 *  returned.  Set the value to less than 1 to accept a playlist of any age.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
    	loadTask = new Playlist.LoadTask();
    	if (loadTask == null) return null;
    	try {
    		// The clock is read before load, so the age is measured from the start of the load,
    		// not its end.
    		long timeTaken = System.currentTimeMillis();
    		loadTask.load(this, filename);
    		// A task that ends in FAILED without an exception gives ERROR_LOADING and null.
    		if (!loadTask.isCancelled() && (loadTask.state != Playlist.LoadTask.State.FAILED)) {
    			long age = timeTaken - loadTask.lastModified;

                // The playlist is accepted when maxAge is 0 or less, or when age lies in [0,
                // maxAge]. With maxAge 86,400,000 and age 90,000,000 it is stale. A negative age,
                // from a file stamped later than timeTaken, also counts as stale when maxAge is
                // positive.
                if (!(maxAge <= 0 || (age >= 0 && age <= maxAge))) {
                    // the playlist is older than maxAge, so consider it
                    // to be stale.
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = new Playlist(loadTask,
                        this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
			} else if (loadTask.state == Playlist.LoadTask.State.FAILED) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
    	return playlist;
    }

    /**
     * Returns current status of playlist loading
     *
     * @param context context used to read the stored status.
     * @return          current status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev230101.app214374.Audio20769.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs == null) return status;
        if (prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Gets the common prefix of the action names used by this service.
     */
    public static String getPrefix() {
        return "com.mivorio.dev230101.app214374.Audio20769.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio20769_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Commits the playlist to disk.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or null filename, or no playlist, is reported as ERROR_SAVING with the
        // filename, if any, in the broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // This is set again here because the expand path reaches this method while the status is
        // EXPANDED.
        setStatus(PlaylistStatus.SAVING);

        // The field is reused for the save, so a cancel during the save marks this task as well.
        loadTask = new Playlist.LoadTask(playlist);
        if (loadTask == null) return;
        try {
            loadTask.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The field feeds EXTRA_STATUS in broadcasts, and the preference feeds getStatus for callers
     * without the instance. Both must change together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String pref, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev230101.app214374.Audio20769.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(pref, status.name());
        // commit writes synchronously, so the static getStatus helpers, which read preferences
        // rather than the instance field, see the new value at once.
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the status last set, so callers set the error status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the currently loaded playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param context context used to read the stored status.
     * Returns true if the current status of the service is {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context context used to read the stored status.
     * Returns true if the current status of the service is {@link PlaylistStatus#LOADING}, or {@link PlaylistStatus#EXPANDING}
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context context used to read the stored status.
     * Returns true if the current status of the service is {@link PlaylistStatus#SAVING}, or {@link PlaylistStatus#EXPANDING}
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save is left to finish. Only a load task that is pending or running is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            // If saving, let it finish
            if (loadTask != null && (loadTask.state == Playlist.LoadTask.State.PENDING
                    || loadTask.state == Playlist.LoadTask.State.RUNNING)) {
                loadTask.state = Playlist.LoadTask.State.CANCELLED;
            }
        }
        // An expand task is cancelled whatever the status.
        if (expandTask != null && (expandTask.state == Playlist.ExpandTask.State.PENDING
                || expandTask.state == Playlist.ExpandTask.State.RUNNING)) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles intents indicating tasks for this service.
     *   Load playlist
     *   Expand playlist
     *   Save playlist
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the maximum age is one day (1000 * 60 * 60 * 24 = 86,400,000
                // ms). createLoadIntent always sends 0 instead, which accepts a playlist of any
                // age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // This check comes after loadPlaylist, so a cancel replaces the FRESH, STALE
                    // or NOT_FOUND status it set with CANCELLED_LOADING. No loaded or not-loaded
                    // broadcast is sent in that case.
                    if (cancelled
                            || (loadTask != null && loadTask.isCancelled())
                            || (expandTask != null && expandTask.isCancelled())) {
                        // the task has been cancelled while loading
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else {
                        if (playlist != null) {
                            // Send result to any subscribed listeners by
                            // broadcasting the result.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Broadcast the status so that listeners can handle the error.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works only on the playlist already held in the static field. Without a
                // prior load or setCurrentPlaylist, this ends in ERROR_EXPANDING with no playlist
                // id.
                Playlist incompletePlaylist = currentPlaylist;
                if (incompletePlaylist != null) {
                    String playlistId = incompletePlaylist.id;
                    Playlist playlist;
                    // The four ids default to 0. Resources.getStringArray throws for an id that is
                    // not found, so callers must supply all four extras.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, not "", so saving stays requested. savePlaylist
                    // then rejects it with ERROR_SAVING and an error broadcast.
                    boolean save = !"".equals(filename);
                            save = save && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this intent was handled skips building
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incompletePlaylist.id);
                        playlist = null;
                    } else {
                        if (incompletePlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The new task carries over the id, title, description, author,
                                // image URL and link, so the expanded playlist keeps the same id
                                // in the broadcasts.
                                expandTask = new Playlist.ExpandTask(incompletePlaylist.id, incompletePlaylist.title);
                                if (expandTask != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expandTask.description = incompletePlaylist.description;
                                    expandTask.author = incompletePlaylist.author;
                                    expandTask.imageUrl = incompletePlaylist.imageUrl;
                                    expandTask.link = incompletePlaylist.link;
                                    playlist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // This check comes after build, so a cancel during addTracks wins over a built
                    // playlist.
                    if (expandTask != null &&
                            expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // Send result to any subscribed listeners by
                            // broadcasting the result.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the incomplete one before the
                            // broadcast and before any save.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so listeners get EXPANDED
                        // first and SAVED or ERROR later.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no playlist loaded, this reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Overridden so that a cancel intent can be intercepted and used to cancel
     * the background playlist loading thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // cancelled is never reset on this instance. Once it is set, every later load on
                // this instance reports CANCELLED_LOADING and every later expand reports
                // CANCELLED_EXPANDING.
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state =  Playlist.LoadTask.State.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // Stopping the service also runs onDestroy, which cancels any pending or running
                // expand task.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
