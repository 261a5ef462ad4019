/*
 * Shows a soundboard playlist, built straight from resource arrays or loaded by a playlist manager
 * service from a JSON file, and drives playback, ringtone setting and caching through separate
 * services. onCreate builds the playlist or asks the manager for it. onStart binds the playback
 * and cache services and registers three local broadcast receivers, and onStop saves, unbinds and
 * unregisters them. The playback connection and PlaylistManagerReceiver reconcile the activity's
 * playlist with the one the service holds, then start any pending auto-play. Context-menu actions
 * are encoded as group id (action) and item id (track index) and routed through
 * onContextItemSelected.
 */
package com.mivorio.dev230101.app214374;

import android.Manifest;
import android.app.AlertDialog;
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that owns the playlist view and forwards row taps and context-menu creation from
 * PlaylistAdapter back into itself.
 */
public class Audio20769 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

    /**
     * Texts for the track info dialog (id 2), filled by setTrackInfo, read in onPrepareDialog and
     * carried across recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

	/**
	 * Position of this class in the activity_000_classes array, found in onCreate; stays -1 when
	 * no entry matches and is then passed as is to NavigationHelper for the fallback share title.
	 */
	int listClassIndex = -1;
	/**
	 * Request code (one of the REQUEST_PERM_STORAGE_* values) of a set-as-sound action still
	 * waiting on a permission or settings result, or -1 when none is pending.
	 */
	private int pendingPermRequest = -1;
	/**
	 * Track index paired with pendingPermRequest; -1 when nothing is pending, and both are cleared
	 * together on every exit path.
	 */
	private int pendingPermTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences each time the activity starts.
	 */
	private DownloadMode downloadMode = DownloadMode.STREAM;
    /**
     * Vertical scroll offset of the track info dialog, captured on save and reapplied after the
     * dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is on screen; cleared by its OK button and by cancel, and
     * used on recreation to pick a zero playlist age.
     */
    boolean showingTrackInfo;
    /**
     * Item whose metadata is being fetched for the progress dialog (id 3); saved as a parcelable
     * so a fetch survives recreation.
     */
    AudioItem pendingItem;
    /**
     * Compared against item URIs by isNewHtml; restored from the "LastBad7Html" key, and volatile
     * so a write from another thread is seen by the UI thread.
     */
    volatile String lastErrorHtml;
    /**
     * The running metadata fetch, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    MetadataTask metadataTask;

    /**
     * Created once and reused so each new repeat-mode message replaces the previous one instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private int swatchColor = -536870913;
    private static boolean sInitialized = true;
    /**
     * Shared by every instance to answer isParentReachable from the current theme.
     */
    private static MivorioActivity.ThemeChecker sParentResolver = new MivorioActivity.ThemeChecker();
	private int toolbarSwatch;

    /**
     * Set when the playback connection arrives and cleared on unbind or disconnect; together with
     * serviceStarting it stops onStart and playTrackAt from binding twice.
     */
    private boolean serviceBound = false;
	private boolean serviceStarting = false;
    /**
     * Service object taken from the binder; null until connected and set back to null in
     * onDestroy, so each use checks it first.
     */
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
	/**
	 * These four flags decide which set-as-sound and share entries the track context menu offers,
	 * and onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;

	private boolean shareInMenu = false;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set false in onCreate; when set, the first track is played once the service and playlist are
	 * both ready.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
	 * reset to -1 once used so a reconnect does not replay it.
	 */
	private int autoPlayTrack = -1;
	private Playlist playlist;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause, so onDestroy and
	 * onUserLeaveHint do not stop playback during a configuration change.
	 */
	private boolean retainingInstance;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * True when the playlist comes from the manager service instead of being built in place;
	 * decides saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the options menu keeps the refresh item; saved across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * The refresh item found in onCreateOptionsMenu; null while the menu has not been built or has
	 * no refresh item.
	 */
	private MenuItem refreshMenuItem;

	// Media Cache
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Background pass that reconciles cache states, started on each cache connection and cancelled
	 * in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioServiceReceiver audioReceiver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
    private String statusText;
    private int toolbarSwatchDark = -536870913;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Bound to the thread that creates the activity, so posted work runs there even when the
	 * metadata callbacks arrive elsewhere.
	 */
	private final Handler handler = new Handler();

	private TrackInfoHolder trackInfoHolder;

	private View trackInfoView;

	/**
	 * Remembers a refresh spinner requested before the menu existed so onCreateOptionsMenu can
	 * start it later; saved across recreation.
	 */
	private boolean progressWhenReady;

	/**
	 * Display rotation when the activity was created; onPause compares it with the current
	 * rotation to tell leaving from rotating.
	 */
	private int rotationAtCreate = -1;

	/**
	 * These codes serve both as permission request codes and as the pending action type, so
	 * onRequestPermissionsResult can map a result straight to a sound type.
	 */
	static final int REQUEST_PERM_STORAGE_RINGTONE = 1;
	static final int REQUEST_PERM_STORAGE_NOTIFICATION = 2;
	static final int REQUEST_PERM_STORAGE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	static final int REQUEST_PERM_ON_WRITE_SETTINGS_CHANGED = 50;

	/**
	 * On connect, either installs this activity's playlist into an empty service or adopts the
	 * service's instance when it holds the same playlist, then runs any pending auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The binder must be a ServiceBinder; the service object comes from the reference it
			// holds.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Nothing is reconciled until both the playlist and the service exist; auto-play then
			// waits for refreshPlaylistView.
			if (playlist != null && audioService != null) {
				// Grab the shared playlist if it exists
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is replaced with ours, player type 1 and
				// auto-resume off.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoResume(false);
				} else {
					// When the service holds the same playlist, the activity switches to the
					// service's object so both share one selection and state, and the adapter is
					// pointed at it.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 1;
						audioService.setAutoResume(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// An explicit track from the intent wins over the generic play-first-track
				// request; both flags are cleared so the play happens once.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, switches the cache service to the shared cache file, folds this activity's own
	 * cache file into it, then starts a cache sync pass.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// The service is switched to the shared cache file. If another named cache is open, it
			// is saved before the switch, so its entries are not lost. An open cache with an empty
			// name is replaced directly with the flag set to true.
			if (audioCacheService.cacheMap != null) {
				if (!"audio_cache.dat".equals(audioCacheService.currentFile)) {
					if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
						audioCacheService.changeCurrentFile("audio_cache.dat", true);
					} else {
						audioCacheService.save(audioCacheService.currentFile);
						audioCacheService.changeCurrentFile("audio_cache.dat", false);
					}
				}
			} else {
				audioCacheService.changeCurrentFile("audio_cache.dat", false);
			}

			// Merge and delete this activity's own cache file
			if (AudioCacheService.getCacheMap("Audio20769_cache.dat") == null
					&& !"Audio20769_cache.dat".equals(audioCacheService.currentFile)) {
				Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev230101.app214374.extra.FILENAME", "Audio20769_cache.dat");
				intent.putExtra("com.mivorio.dev230101.app214374.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(intent);
			}

			// A fresh task each time because an AsyncTask can run only once; it holds the activity
			// to read its playlist and services.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio20769.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Clearing trackInfoHolder here drops it along with the cache service it came from.
			cacheBound = false;
			trackInfoHolder = null;
		}
	};

	/**
	 * Each run flips the current-time label between visible and invisible, giving a blink when run
	 * repeatedly.
	 */
	private ToggleRunnable blinkRunnable = new ToggleRunnable(
			new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(
								blinkOn? View.VISIBLE : View.INVISIBLE);
						blinkOn = !blinkOn;
					}
				}
			});

	private boolean blinkOn = false;

	/**
	 * Copies the service position into the seek bar and time label, then reposts itself every 1000
	 * ms while the service is playing, so it stops by itself once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				// A position of -1 means the service has none; the bar receives -1 and the label
				// shows "0:00".
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * Loads the banner into the content ad layout once the base class signals a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdBanner.load(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int darkColor) {
		// Keep the previous color when no color was extracted.
		if (vibrantColor != -1) {
			toolbarSwatch = vibrantColor;
		}
	}

	/**
	 * Builds the "listening to" text for sharing: the title plus any of artist, album and year in
	 * parentheses, with the URI appended for link items, or just the URI when there is no title.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String name = "";

		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				name = audioItem.title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
				// album "B" and year "1999" without artist give "Song (B, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					name += " (";
					if (hasArtist) {
						name += artist;
						if (hasAlbum) {
							name += ", " + album;
						}
						if (hasYear) {
							name += ", " + year;
						}
					} else {
						if (hasAlbum) {
							name += album;
							if (hasYear) {
								name += ", " + year;
							}
						} else {
							if (hasYear) {
								name += year;
							}
						}
					}
					name += ")";
				}

				// A link item gets a space and its URI after the label, e.g. "Song (A) http-uri".
				if (audioItem.isLink()) {
					name = name.length() > 0? name + " " : name;
					name += audioItem.uri;
				}
			} else {
				String fileName = audioItem.uri;
				if (fileName != null && fileName.length() > 0) {
					name = audioItem.uri;
				}
			}
		}
		// The result always passes through the listening_to format, even when the name is empty,
		// as for a null item.
		name = getString(R.string.listening_to, name);
		return name;
	}

	/**
	 * Records the type and track, then asks for storage permission. If permission is already
	 * granted, the sound is set at once and the pending fields are cleared. Otherwise the result
	 * arrives in onRequestPermissionsResult, which reads pendingPermTrackIndex.
	 */
	private void requestPermissionThenSet(final int type, final int trackIndex) {
		pendingPermRequest = type;
		pendingPermTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The system says to explain first: a confirm dialog asks, and OK sends the
				// request using pendingPermRequest as its code.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int id) {
								switch (id) {
									case DialogInterface.BUTTON_POSITIVE:
										// Reads the field rather than the parameter; both hold the
										// same type here because the field was set on entry.
										ActivityCompat.requestPermissions(
												Audio20769.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									// Cancel or any other button drops the pending action so a
									// later result cannot act on a stale track.
									default:
										pendingPermRequest = -1;
										pendingPermTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface d) {
								pendingPermRequest = -1;
								pendingPermTrackIndex = -1;
							}
						});
			} else {
				// The type doubles as the request code so onRequestPermissionsResult knows which
				// sound to set.
				ActivityCompat.requestPermissions(Audio20769.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Permission granted. Proceed.
			switch (type) {
				case REQUEST_PERM_STORAGE_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_PERM_STORAGE_NOTIFICATION:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_PERM_STORAGE_ALARM:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermRequest = -1;
			pendingPermTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, limited to the given maximum age
	 * in milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylistWithAge(long playlistExpiry) {
		Intent svcIntent = new Intent("com.mivorio.dev230101.app214374.Audio20769.PlaylistManager.action.LOAD",
				null, this, Audio20769_PlaylistManager.class);
		svcIntent.putExtra("com.mivorio.dev230101.app214374.PlaylistManager.extra.FILENAME",
				"Audio20769_playlist.json");
		svcIntent.putExtra("com.mivorio.dev230101.app214374.PlaylistManager.extra.MAX_AGE_MILLISECS",
				playlistExpiry);
		startService(svcIntent);
	}

	/**
	 * Fills the track info fields from the item and optional Shoutcast data; artist, album and
	 * year are always blanked, so onPrepareDialog hides those rows.
	 */
	private void setTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
		String shoutcastString;
		// ShoutcastInfo.empty() is compared by identity, so only that shared instance counts as no
		// data.
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// With a song title the dialog title becomes the item title, two line separators, then
			// the song, e.g. "Radio", blank line, "Song".
			if (shoutcastInfo.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}
			StringBuilder shoutcastText = new StringBuilder();
			// Builds five lines: online or offline from status, current listeners over slots,
			// peak, maximum and bitrate.
			shoutcastText.append(getString(shoutcastInfo.status != 0?
					R.string.metadata_status_online : R.string.metadata_status_offline));
			shoutcastText.append(lineSeparator);
			shoutcastText.append(getString(R.string.metadata_current_listeners,
					shoutcastInfo.currentListeners, shoutcastInfo.listenerSlots));
			shoutcastText.append(lineSeparator);
			shoutcastText.append(getString(R.string.metadata_peak_listeners,
					shoutcastInfo.peakListeners));
			shoutcastText.append(lineSeparator);
			shoutcastText.append(getString(R.string.metadata_max_listeners,
					shoutcastInfo.maxListeners));
			shoutcastText.append(lineSeparator);
			shoutcastText.append(getString(R.string.metadata_bitrate,
					shoutcastInfo.bitrate));
			shoutcastString = shoutcastText.toString();
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastString = "";
		}
		trackInfoShoutcast = shoutcastString;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Metadata task callback: clears the task and pending item, then on the handler's thread
	 * dismisses the progress dialog, fills the fields, resets scroll and shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(audioItem, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, persists it, and shows a toast only
	 * for a non-empty message; menu selections pass null and stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		savePreference(repeatMode);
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

	/**
	 * Both buttons share one listener, which tells them apart by the button id; dismissing with
	 * back or outside goes to onCancel instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener onConfirm,
								   DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onConfirm)
				.setNegativeButton(android.R.string.cancel, onConfirm)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise checks the
	 * file under the service's cache directory, and it is called from the background sync task.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCacheDirectory(), fileName).exists();
	}

	/**
	 * True for any non-null value that differs from lastErrorHtml; with lastErrorHtml null every
	 * non-null value counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastErrorHtml);
	}

	/**
	 * Used on API 23 and up when the app may not write system settings: after confirmation it
	 * opens the system screen for this package, and onActivityResult resumes the flow with the
	 * stored type and track.
	 */
	private void requestSettingsThenSet(final int type, final int trackIndex) {
		pendingPermRequest = type;
		pendingPermTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int id) {
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent settingsIntent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								settingsIntent.setData(Uri.parse(
										"package:com.mivorio.dev230101.app214374"));
								startActivityForResult(settingsIntent,
										REQUEST_PERM_ON_WRITE_SETTINGS_CHANGED);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermRequest = -1;
								pendingPermTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						pendingPermRequest = -1;
						pendingPermTrackIndex = -1;
					}
				});
	}

	// Sync the loaded playlist with the one held by the audio service
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkDefaults();
				Playlist current = playlist;
				boolean samePlaylist;
				// Same instance counts as the same playlist; otherwise every listed field must
				// match, and a null current playlist never matches.
				if (current != servicePlaylist) {
					if (current != null) {
						samePlaylist = ObjectUtils.equal(servicePlaylist.type, current.type) &&
								ObjectUtils.equal(servicePlaylist.id, current.id) &&
								ObjectUtils.equal(servicePlaylist.title, current.title) &&
								ObjectUtils.equal(servicePlaylist.audioFolder, current.audioFolder) &&
								ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) &&
								ObjectUtils.equal(servicePlaylist.description, current.description) &&
								ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) &&
								ObjectUtils.equal(servicePlaylist.playerType, current.playerType) &&
								ObjectUtils.equal(servicePlaylist.items, current.items) &&
								ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName);
					} else {
						samePlaylist = false;
					}
				} else {
					samePlaylist = true;
				}

				if (!samePlaylist) {
					// The service is on an unrelated playlist, so the method returns without
					// calling setPlaylist and leaves it untouched.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int selectedIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only while it still points at the service's
					// current item; otherwise the current item is searched for in the new
					// playlist.
					if (selectedIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(selectedIndex),
							audioService.getCurrentItem())) {
						selectedIndex = newPlaylist.indexOf(audioService.getCurrentItem());
					}
					if (newPlaylist.isValidIndex(selectedIndex)) {
						// Select the new version of the current track
						newPlaylist.setCurrentIndex(selectedIndex);
					}
				}
				// Carries the service's played-track history over so history is not lost when the
				// playlist object changes.
				newPlaylist.playedTracks = audioService.getPlayedTracks();
			}
			// Also reached with no service playlist at all, in which case the new one is simply
			// installed.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * The text is kept for the saved instance state; the view is looked up lazily because the
	 * field is reset in onStop and playTrackAt.
	 */
	private void setStatusText(String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Selects the track, then starts the service's play action with that index; the item comes
	 * from the adapter, so nothing is sent when there is no adapter, no such item or no service.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem audioItem = recyclerViewAdapter != null? recyclerViewAdapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoResume(false);
			Intent intent= new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev230101.app214374.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Dropping the cached view makes the next setStatusText look it up again.
			trackTitleView = null;
			// A play request can arrive before the connection; binding here lets
			// playbackConnection pick up the service once it starts.
			if (serviceBound == false) {
				serviceStarting = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order: storage mounted, playlist present, item at the index, not a live stream,
	 * and a phone radio for ringtones; each failure shows its own toast, success hands item,
	 * folder and type to SetRingtoneService.
	 */
	private void setAsSound(int trackIndex, int trackType) {
		if (isStorageMounted()) {
			Intent intent = new Intent(this, SetRingtoneService.class);
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(trackType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && trackType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						intent.putExtra("com.mivorio.dev230101.app214374.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev230101.app214374.SetRingtoneService.AUDIO_FOLDER",
								playlist.audioFolder);
						intent.putExtra("com.mivorio.dev230101.app214374.SetRingtoneService.RINGTONE_TYPE", trackType);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(trackType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps only the three RingtoneManager types used here to a display name; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int stringId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(stringId);
	}

	/**
	 * Evaluates to "soundboard_event".
	 */
	private static String getEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Publishes an empty playlist shell with id, type, modes and owner to the manager, then asks
	 * it to expand the four track resource arrays and save the result to the JSON file;
	 * PLAYLIST_EXPANDED or ERROR ends the refresh spinner.
	 */
	private void loadExpandedPlaylist() {
		Intent svcIntent = new Intent("com.mivorio.dev230101.app214374.Audio20769.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio20769_PlaylistManager.class);

		Playlist.ExpandTask expandTask = new Playlist.ExpandTask(this);
		expandTask.id = "Audio20769/playlist_0";
		expandTask.type = Playlist.Type.MANUAL;
		expandTask.shuffleMode = getShuffleMode();
		expandTask.repeatMode = getRepeatMode();
		expandTask.ownerClassName = getClass().getName();
		Audio20769_PlaylistManager.setCurrentPlaylist(expandTask.build());
		svcIntent.putExtra("com.mivorio.dev230101.app214374.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio20769_track_files);
		svcIntent.putExtra("com.mivorio.dev230101.app214374.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio20769_track_titles);
		svcIntent.putExtra("com.mivorio.dev230101.app214374.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio20769_track_descriptions);
		svcIntent.putExtra("com.mivorio.dev230101.app214374.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio20769_track_types);
		svcIntent.putExtra("com.mivorio.dev230101.app214374.PlaylistManager.extra.FILENAME",
				"Audio20769_playlist.json");
		svcIntent.putExtra("com.mivorio.dev230101.app214374.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(svcIntent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, restores the saved scroll
	 * position, then handles auto-play.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null) return;

		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter)playlistView.getAdapter();
			if (recyclerViewAdapter != null) {
				recyclerViewAdapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistEquals = playlist.isSamePlaylist(audioService.getPlaylist());
				// Operator precedence makes this "stopped, or paused on another playlist"; a
				// service paused on this same playlist is left as is.
				if (audioService.isStopped() ||
						(audioService.isPaused()) && !playlistEquals) {
					playTrackAt(autoPlayTrack);
				}
				// The requested track is used once whether it played or not.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playlistEquals = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused()) && !playlistEquals) {
					playTrackAt(0);
				}
			} else {
				// Neither auto-play request is set, so nothing remains to clear.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The stored preference wins; the playlist, then the service, then OFF are used only when no
	 * preferences object is available, because the stored lookup defaults to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatPreference();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null){
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null){
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Reads the name saved by savePreference, defaulting to OFF; valueOf throws
	 * IllegalArgumentException if the stored text is not a RepeatMode constant name.
	 */
	private Playlist.RepeatMode loadRepeatPreference() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev230101.app214374.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String repeatModeString = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		return repeatMode;
	}

	/**
	 * Writes the enum name synchronously with commit; repeatMode must be non-null because name()
	 * is called on it.
	 */
	private void savePreference(Playlist.RepeatMode repeatMode) {
		SharedPreferences.Editor editor;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev230101.app214374.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
	}

	/**
	 * Looks up the label lazily and ignores the call when the layout has no such view.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Scrolls to the first row saved by saveListPosition in this activity's private preferences,
	 * defaulting to row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row; -1, meaning no row is fully visible, is stored as 0.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service holds this same playlist; it gates the service receiver and
	 * decides whether prev and next go through the service.
	 */
	private boolean isPlaylistActive() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below API 23 writing settings needs no runtime grant, so the result stays true.
	 */
	private boolean canWriteSettings() {
		boolean allowed = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allowed = Settings.System.canWrite(this);
		}
		return allowed;
	}

	/**
	 * Assumes a phone radio unless the telephony service reports PHONE_TYPE_NONE; a missing
	 * TelephonyManager still counts as having one.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;

		TelephonyManager tm = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType()
				== TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = false;
		}

		return hasTelephony;
	}

	/**
	 * Only a writable mount counts; read-only storage returns false here, unlike the check in
	 * CacheSyncTask.
	 */
	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state));
	}

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
		boolean wait = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
			wait = false;
        }
		progressWhenReady = wait;
    }

    /**
     * Collapses the action view if present and drops any deferred request.
     */
    private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		progressWhenReady = false;
	}

	/**
	 * The manager reads the playlist from its static slot, so it is published before the SAVE
	 * request is sent.
	 */
	private void savePlaylistToFile() {
		Intent svcIntent = new Intent("com.mivorio.dev230101.app214374.Audio20769.PlaylistManager.action.SAVE",
				null, this, Audio20769_PlaylistManager.class);
		svcIntent.putExtra("com.mivorio.dev230101.app214374.PlaylistManager.extra.FILENAME",
				"Audio20769_playlist.json");
		Audio20769_PlaylistManager.setCurrentPlaylist(playlist);
		startService(svcIntent);
	}

	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex < 0) return;

		playTrackAt(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio20769_activity_title);
	}

	@Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
    protected boolean isDetailActivity() {
        return false;
    }

	@Override
    protected boolean isParentReachable() {
        return sParentResolver.usesTheme(this, "material");
    }

    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Back from the write-settings screen: if writing is now allowed, the stored action continues
	 * to the storage-permission step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult (int requestCode,
								  int resultCode,
								  Intent data) {
		if (requestCode == REQUEST_PERM_ON_WRITE_SETTINGS_CHANGED) {
			if (canWriteSettings()) {
				if (pendingPermRequest != -1 && pendingPermTrackIndex != -1) {
					requestPermissionThenSet(pendingPermRequest, pendingPermTrackIndex);
				}
			} else {
				pendingPermRequest = -1;
				pendingPermTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Play, pause and stop go to the bound service as start intents; nothing happens while the
	 * service is not bound.
	 */
	@Override
    public void onClick(View view) {
        Intent intent;
		Playlist.ShuffleMode shuffleMode;

        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev230101.app214374.extra.TRACK_INDEX",
							playlist != null? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev230101.app214374.extra.PLAYER_TYPE", 1);
					startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
				// When the service is on this playlist it moves the track; otherwise only the
				// local selection moves and the list is redrawn.
				if (isPlaylistActive()) {
					Intent outIntent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(outIntent);
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter recyclerViewAdapter = playlistView.getAdapter();
						if (recyclerViewAdapter != null) {
							recyclerViewAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					Intent outIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(outIntent);
				} else {
					if (playlist != null) {
						playlist.moveToNext(Playlist.MoveReason.MANUAL);
						RecyclerView.Adapter recyclerViewAdapter = playlistView.getAdapter();
						if (recyclerViewAdapter != null) {
							recyclerViewAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				String message;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				String message;

				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						message = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, message);
						break;

					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, message);
						break;

					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, message);
						break;

					default:
						break;
				}
			}
		}
    }

	/**
	 * Decodes the entry: the item id is the track index and the group id picks the action; an item
	 * id of -1 and unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Track info only stores the item and opens progress dialog 3; onPrepareDialog starts the
		// actual fetch.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {
			case 1:
				// Each sound type first needs write-settings access and then storage permission;
				// without settings access the settings flow runs first and resumes afterwards.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestPermissionThenSet(REQUEST_PERM_STORAGE_RINGTONE, trackIndex);
					} else {
						requestSettingsThenSet(REQUEST_PERM_STORAGE_RINGTONE, trackIndex);
					}
				}
				break;

			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestPermissionThenSet(REQUEST_PERM_STORAGE_NOTIFICATION, trackIndex);
					} else {
						requestSettingsThenSet(REQUEST_PERM_STORAGE_NOTIFICATION, trackIndex);
					}
				}
				break;

			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestPermissionThenSet(REQUEST_PERM_STORAGE_ALARM, trackIndex);
					} else {
						requestSettingsThenSet(REQUEST_PERM_STORAGE_ALARM, trackIndex);
					}
				}
				break;

			case 4:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String trackTitle = buildTrackLabel(audioItem);
							if (trackTitle.length() == 0) {
								trackTitle = getString(R.string.listening_to,
										NavigationHelper.getActivityTitle(this, listClassIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			// Builds a play intent that can reload the playlist from its file, wraps it in a
			// PendingIntent and hands it to the cache service as the action to fire when the
			// download ends.
			case 11:
				// Download, then play when finished
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						// Separate codes from RequestCode.next() keep the load and play
						// PendingIntents from matching earlier ones with the same code and intent.
						int requestCode = RequestCode.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev230101.app214374.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev230101.app214374.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev230101.app214374.extra.PLAYER_TYPE", 1);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev230101.app214374.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev230101.app214374.extra.PLAYLIST_MANAGER_PREFIX",
								Audio20769_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev230101.app214374.extra.TITLE", title);
						}
						Intent loadIntent = Audio20769_PlaylistManager.createLoadIntent(this,
								"Audio20769_playlist.json");
						playIntent.putExtra("com.mivorio.dev230101.app214374.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCode.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// is sent as a DOWNLOAD intent carrying the autoplay PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.mivorio.dev230101.app214374.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev230101.app214374.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev230101.app214374.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev230101.app214374.extra.AUTOPLAY_INTENT",
										autoplayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// Download only
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						// Same download without autoplay, through the bound service or a DOWNLOAD
						// intent when unbound.
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent(
									"com.mivorio.dev230101.app214374.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev230101.app214374.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev230101.app214374.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.download(audioItem.uri);
						}
					}
				}
				break;

			case 13:
				// Cancel a queued or running download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String uri = audioItem.uri;
						if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
							CacheItem.Status status = audioCacheService.cacheMap.getStatus(uri);
							// Only queued or running downloads are cancelled, via the downloader
							// service with the URI, a timestamp and the current cache file name.
							if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
								Intent cancelIntent = new Intent(
										"com.mivorio.dev230101.app214374.FileDownloader.action.CANCEL",
										null, audioCacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.mivorio.dev230101.app214374.extra.FROM_URI", uri);
								cancelIntent.putExtra("com.mivorio.dev230101.app214374.extra.TIMESTAMP",
										System.currentTimeMillis());
								cancelIntent.putExtra("com.mivorio.dev230101.app214374.extra.AUDIO_CACHE_FILENAME",
										audioCacheService.currentFile);
								audioCacheService.startService(cancelIntent);
							}
						}
					}
				}
				break;

			case 14:
			case 15:
				playTrackAt(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause and stop act only when the chosen row is the service's current track on
				// this same playlist.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 1;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 1;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// Resets a track's saved position: the service position too when it is the current
			// track, and the cached progress whenever the cache service is bound; the list is
			// redrawn only after a change.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 1;
						audioService.setAutoResume(false);
						audioService.clearPosition();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter recyclerViewAdapter = playlistView.getAdapter();
						if (recyclerViewAdapter != null) {
							recyclerViewAdapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// Delete the cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent(
									"com.mivorio.dev230101.app214374.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev230101.app214374.extra.FROM_URI",
									audioItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.delete(audioItem.uri);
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
	 * Sets up the list, restores saved dialog and menu state, reads the auto-play track, then
	 * obtains the playlist: waits for a busy manager, asks it to load the saved file, or builds
	 * the list straight from resources.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
		WifiChecker.init(this);

		setToolbarTitle(R.string.Audio20769_activity_title);

		playlistView = findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Compares the full class name with the package name, a dot and each array entry, e.g.
		// "pkg.Audio20769"; no match leaves -1.
		if (listClassIndex == -1) {
			String[] activities = getResources().
					getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String matchClass = getPackageName() + ".";
			int count = activities.length;
			for (int i = 0; i < count; i++) {
				if (className.equals(matchClass + activities[i])) {
					listClassIndex = i;
					break;
				}
				else {
					listClassIndex = -1;
				}
			}
		}

		boolean isGettingTrackInfo = false;

		if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress or a dialog on screen means the track info must come back after
            // recreation.
            isGettingTrackInfo = showingTrackInfo || pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent lastIntent = getIntent();

		if (lastIntent != null) {
			autoPlayTrack = lastIntent.getIntExtra("AutoPlayTrack", -1);
			lastIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// A load or expand is already running, so no new request is sent; its broadcast will
		// deliver the playlist, and the spinner is shown only for expanding.
		if (Audio20769_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// Only a fresh start recomputes these; after recreation the saved values are kept.
				playlistExpandable = Playlist.isExpandable(this);
				refreshNeeded = playlistExpandable;
			}
			if (Audio20769_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				refreshNeeded = true;
				// While track info is being restored the load uses age 0 instead of one day.
				long playlistExpiry = (showingTrackInfo || isGettingTrackInfo)?
						0L : DateUtils.DAY_IN_MILLIS;
				loadPlaylistWithAge(playlistExpiry);
			} else {
				// A non-expandable playlist is built in place from the four resource arrays and
				// shown without going through the manager.
				Playlist.ExpandTask expandTask = new Playlist.ExpandTask(this);
				expandTask.id = "Audio20769/playlist_0";
				expandTask.state = Playlist.ExpandTask.State.RESOURCES;
				Resources resources = getResources();
				expandTask.setTracks(
						resources.getStringArray(R.array.Audio20769_track_files),
						resources.getStringArray(R.array.Audio20769_track_titles),
						resources.getStringArray(R.array.Audio20769_track_descriptions),
						resources.getStringArray(R.array.Audio20769_track_types));
				expandTask.type = Playlist.Type.MANUAL;
				expandTask.shuffleMode = getShuffleMode();
				expandTask.repeatMode = getRepeatMode();
				expandTask.ownerClassName = getClass().getName();
				playlist = expandTask.build();
				refreshPlaylistView();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdBanner.load(this, findViewById(R.id.contentAdLayout));

		// Recorded for onPause to tell a rotation from leaving.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotationAtCreate = display.getRotation();
		}
	}

    /**
     * Dialog 2 is the track info view filled in onPrepareDialog; dialog 3 is an indeterminate
     * progress dialog whose cancel stops the metadata fetch and removes it so it is rebuilt next
     * time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
                        }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

	/**
	 * The share item appears as an always-visible action only when shareInMenu is set, and the
	 * refresh item only when refreshNeeded; a spinner deferred by showRefreshAction is started
	 * here once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		if (shareInMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Stops playback when the activity is really going away, but not while the instance is
	 * retained across a configuration change; any metadata fetch is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (audioService != null && !retainingInstance) {
			if (audioService.isPlaying()) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		}
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the menu items; repeat items count as handled only when a playlist exists, and
	 * anything unhandled goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;
		if (id == R.id.goto_current_track) {
			// Answers with a "no current track" toast in every case.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} else if (id == R.id.refresh) {
			// Saves the scroll position first so the list returns to it after the expanded
			// playlist arrives.
			saveListPosition();
			loadExpandedPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.share) {
			String thisTitle;
			String trackTitle = "";
			// Prefers the service's now-playing text unless it is the "no track" text, appending
			// the URI for link items; otherwise labels the playlist's current item; an empty
			// result falls back to the activity title.
			if (audioService != null && audioService.hasNowPlaying()) {
				thisTitle = audioService.getNowPlayingText();
				if (thisTitle != null && thisTitle.length() > 0 &&
						!thisTitle.equals(getString(R.string.no_track))) {
					trackTitle = getString(R.string.listening_to, thisTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isLink()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				trackTitle = buildTrackLabel(playlist.getCurrentItem());
			}
			if (trackTitle.length() == 0) {
				trackTitle = getString(R.string.listening_to,
						NavigationHelper.getActivityTitle(this, listClassIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
			startActivity(intent);
			handled = true;
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.shuffle_mode_on) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		} else if (id == R.id.shuffle_mode_off) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
		}
		if (!handled) return super.onOptionsItemSelected(item);
		return true;
	}

	/**
	 * Rotation unchanged since creation is treated as leaving and playback is stopped; e.g.
	 * created at rotation 0 and paused at 0 stops, paused at 1 keeps playing.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Stop playback when leaving, but not on a rotation
		if (audioService != null && audioService.isPlaying()) {
			Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int orientation = display.getRotation();
				if (rotationAtCreate == orientation) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
		}

		// Leaving always saves the list position, and the retain flag set for a configuration
		// change is consumed here.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Fills the track info dialog: a fallback title when empty, and each of the artist, album,
		// year, Shoutcast and description rows (heading, divider, text) visible only when its text
		// is non-empty.
		if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(
                            trackInfoTitle == null || trackInfoTitle.length() == 0?
                                    getString(R.string.track_has_no_title) : trackInfoTitle);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog lays out its new
                            // text; scrolling at once would be lost against the old layout.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    // A live stream whose URI equals lastErrorHtml is not fetched again; it shows
                    // empty Shoutcast data at once.
                    if (isNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        Listener listener = new Listener() {
                            @Override
                            public void trackInfoFinished(ShoutcastInfo shoutcastInfo) {
                                showTrackInfo(audioItem, shoutcastInfo);
                            }
                        };
                        StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                        metadataTask = streamTask;
						streamTask.execute(new String[]{audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, ShoutcastInfo.empty());
					return;
				}
				pendingItem = audioItem;
				Listener listener = new Listener() {
					@Override
					public void trackInfoFinished(ShoutcastInfo shoutcastInfo) {
						showTrackInfo(audioItem, shoutcastInfo);
					}
				};
				if (audioItem.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					metadataTask = assetTask;
					try {
						String uri = audioItem.uri;
						String audioFolder = playlist.audioFolder;
						// Assets live under the playlist's folder when one is set, e.g. "sounds"
						// and "a.mp3" open "sounds/a.mp3".
						if (audioFolder != null && !"".equals(audioFolder)) {
							uri = audioFolder + "/" + uri;
						}
						AssetFileDescriptor assetFileDescriptor = getAssets().openFd(uri);
						assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
						return;
					} catch (IOException ioe) {
						ioe.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
								}
							});
						}
						return;
					}
				}
				UrlMetadataTask urlTask = new UrlMetadataTask(listener);
				metadataTask = urlTask;
				urlTask.execute(new String[]{audioItem.uri});
				return;
			}
			// Nothing to fetch, so the progress dialog is dismissed at once.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						pendingItem = null;
						removeDialog(3);
					}
				});
			}
		}
	}

    /**
     * Checks the repeat submenu entry that matches the current mode, OFF by default.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						resId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(resId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes equal the stored action types, so a grant sets the sound for the stored track;
	 * pending fields are cleared after every result, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERM_STORAGE_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_PERM_STORAGE_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_PERM_STORAGE_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermRequest = -1;
		pendingPermTrackIndex = -1;
	}

	/**
	 * For a manager-backed playlist coming back to the front, refreshes the ad and reloads
	 * according to the manager's status: EXPANDED expands again, SAVED loads the file with a
	 * one-day age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdBanner.refresh();
			PlaylistStatus playlistStatus = Audio20769_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				loadExpandedPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistWithAge(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks a configuration-change restart so onDestroy and onUserLeaveHint keep playback going.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back; the dialog scroll offset is captured only while the
	 * track info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

    /**
     * Binds the soundboard playback service with the START action and player type 1, binds the
     * cache service, and registers the three local receivers once each.
     */
    @Override
    public void onStart() {
        super.onStart();
        downloadMode = PodcastPreferences.getDownloadMode(this);

        // serviceStarting blocks a second bind while the first connection has not arrived yet.
        if (serviceBound == false && serviceStarting == false) {
			serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev230101.app214374.soundboard.action.START", null, this,
					SoundboardService.class);
			intent.putExtra("com.mivorio.dev230101.app214374.extra.PLAYER_TYPE", 1);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev230101.app214374.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev230101.app214374.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev230101.app214374.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev230101.app214374.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev230101.app214374.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev230101.app214374.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction(
					"com.mivorio.dev230101.app214374.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev230101.app214374.Audio20769.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.mivorio.dev230101.app214374.Audio20769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"com.mivorio.dev230101.app214374.Audio20769.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.mivorio.dev230101.app214374.Audio20769.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
					"com.mivorio.dev230101.app214374.Audio20769.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	/**
	 * Saves a manager-backed playlist unless the manager is already saving or expanding, then
	 * stops the sync pass, unbinds both services, unregisters the receivers, drops view references
	 * and stops the spinner.
	 */
	@Override
	public void onStop() {
        super.onStop();

		if (playlistExpandable) {
			if (!Audio20769_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToFile();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both bind flags are reset so the next onStart binds again.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * The user is leaving for another task, so playback stops unless the instance is being
	 * retained.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (audioService != null && !retainingInstance) {
			if (audioService.isPlaying()) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		}
	}

	@Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	// Ringtone set receiver
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev230101.app214374.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else
			if ("com.mivorio.dev230101.app214374.SetRingtoneService.ERROR".equals(action)) {

			}

		}
	}

	/**
	 * Receives the playlist manager's results and installs the loaded or expanded playlist,
	 * keeping the current repeat and shuffle modes.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev230101.app214374.Audio20769.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced, so it compares the service with
				// the previous playlist.
				boolean startPlaying = (audioService != null &&
						(audioService.getPlaylist() == null || // Service not playing
								audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist managerPlaylist = Audio20769_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Update the view and save
					refreshPlaylistView();
					// A loaded playlist is written back, so the merged modes and selection are
					// saved.
					savePlaylistToFile();
					if (startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				return;
			}

			if ("com.mivorio.dev230101.app214374.Audio20769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is rebuilt from the resource arrays.
				loadExpandedPlaylist();
				return;
			}

			// Same as loading but without saving, because the expand request already asked the
			// manager to save; the refresh spinner is also ended.
			if ("com.mivorio.dev230101.app214374.Audio20769.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean startPlaying = audioService != null
						&& (audioService.getPlaylist() == null || // Service not playing
								audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist managerPlaylist = Audio20769_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Update the view
					refreshPlaylistView();
					if (startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				hideRefreshAction();
				return;
			}

			if ("com.mivorio.dev230101.app214374.Audio20769.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}

			if ("com.mivorio.dev230101.app214374.Audio20769.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra(
						"com.mivorio.dev230101.app214374.PlaylistManager.extra.STATUS");

				if (status != null) {
					// valueOf throws IllegalArgumentException for a status string that is not a
					// PlaylistStatus name; only ERROR_EXPANDING changes anything.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							// Ignore other status
							break;
					}
				}
			}
		}
	}

    // Cache status receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	// Audio service status receiver
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistActive()) {
				return;
			}

			// A state change redraws every row so play markers follow the service.
			if ("com.mivorio.dev230101.app214374.broadcast.STATE_CHANGED".equals(action)) {
				RecyclerView.Adapter recyclerViewAdapter = playlistView.getAdapter();
				if (recyclerViewAdapter != null) {
					recyclerViewAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev230101.app214374.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev230101.app214374.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.mivorio.dev230101.app214374.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev230101.app214374.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev230101.app214374.broadcast.ERROR".equals(action)) {
				// Errors from the service replace the status text shown under the title.
				String errorMessage = intent.getStringExtra("com.mivorio.dev230101.app214374.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist's tracks up to date
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
		Audio20769 activity;

		@Override
		protected Object doInBackground(Object... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean updated = false;

			if (currentPlaylist != null && activity.audioCacheService != null) {
				String state = Environment.getExternalStorageState();
				// Read-only storage is enough here because the files are only checked for
				// existence.
				boolean externalStorage = Environment.MEDIA_MOUNTED.equals(state) ||
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

				boolean onWifi = WifiChecker.isOnWifi();

				if (activity.audioService != null) {
					boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, a placeholder item stands in as the
					// current one.
					AudioItem currentItem = playlistActive ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();

					for (int i = 0; i < trackCount && (!isCancelled()); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String audioUri = audioItem.uri;
							boolean isCurrent = currentItem != null && audioItem.uri != null && currentItem.uri != null
									&& AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(
											AudioItem.normalizeUri(currentItem.uri));
							if (activity.audioCacheService.contains(audioUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
								// Marked downloaded but the file is gone or storage is
								// unavailable, so the entry is flagged unavailable.
								if (cacheItem.downloaded) {
									boolean exists = externalStorage && activity.cacheFileExists(cacheItem.fileName);
									if (!exists) {
										activity.audioCacheService.setAvailable(audioUri, false);
										updated = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean exists = externalStorage && activity.cacheFileExists(cacheItem.fileName);
									if (exists) {
										activity.audioCacheService.setAvailable(audioUri, true);
									} else {
										activity.audioCacheService.setStatus(audioUri, CacheItem.Status.NONE);
									}
									updated = true;
								}
								CacheItem.Status trackStatus = cacheItem.status;
								// Queued downloads start only on Wi-Fi and only for downloadable,
								// non-live items.
								if (onWifi && trackStatus == CacheItem.Status.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								} else if ((trackStatus == CacheItem.Status.PLAYING ||
										trackStatus == CacheItem.Status.STREAMING)
										&& (!playlistActive || !isCurrent)) {
									activity.audioCacheService.setStatus(audioUri, CacheItem.Status.STOPPED);
									updated = true;
								}
							}

							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused, and unchanged when stopped.
							if (playlistActive && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(audioUri, CacheItem.Status.STREAMING);
									} else {
										activity.audioCacheService.setStatus(audioUri, CacheItem.Status.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setStatus(audioUri, CacheItem.Status.PAUSED);
								}
								updated = true;
							}
						}
					}
				} else {
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && (!isCancelled()); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String audioUri = audioItem.uri;
							if (activity.audioCacheService.contains(audioUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
								if (cacheItem.downloaded) {
									if (externalStorage && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setAvailable(audioUri, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (externalStorage && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setAvailable(audioUri, true);
									} else {
										activity.audioCacheService.setStatus(audioUri, CacheItem.Status.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			}
			return updated;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Redraws the list once, on the UI thread, when the pass changed anything and was not
			// cancelled.
			boolean playlistChanged = (Boolean) result;
			if (!isCancelled() && playlistChanged && activity.playlistView != null) {
				RecyclerView.Adapter recyclerViewAdapter = activity.playlistView.getAdapter();
				if (recyclerViewAdapter != null) {
					recyclerViewAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
