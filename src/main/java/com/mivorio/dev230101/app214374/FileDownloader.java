/*
 * Runs downloads one at a time on an IntentService worker thread and reports their state through
 * local broadcasts. onHandleIntent reads the source URI, target path, accept header, rejected MIME
 * types and overwrite flag from each intent and hands them to download, which holds a Wi-Fi lock
 * while HttpDownloader fetches the file. Progress comes back through a ProgressReporter that
 * rebroadcasts each update with the caller's extras. Cancel intents are checked in onStartCommand
 * on the main thread, which sets volatile flags that the worker thread reads.
 */
package com.mivorio.dev230101.app214374;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	/**
	 * Set by a matching cancel or by onDestroy, and read after download returns to pick the
	 * cancelled broadcast over the downloaded one.
	 */
	private volatile boolean cancelled;
	/**
	 * The running download's timestamp and URI, written by the worker thread and compared against
	 * cancel intents on the main thread.
	 */
	private volatile long timestamp;
	private volatile String fromUri;
	/**
	 * Replaced at the start of each download and flagged directly on cancel so its progress
	 * broadcasts stop.
	 */
	ProgressReporter progressListener;
	LocalBroadcastManager broadcastManager;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Get a LocalBroadcastManager instance
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL))
			{
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				final long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// A timestamp of 0 means none was given, and then any cancel applies; otherwise
				// the cancel must not be older than the running download, so running at 1000 with
				// a cancel at 900 gives false.
				boolean all = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
				// A cancel without a URI stops whatever is running whatever its timestamp; with a
				// URI, that URI must be non-empty, equal the running URI and pass the timestamp
				// check.
				if (uri == null || uri.length() > 0 && uri.equals(fromUri) && all)
				{
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					broadcastCancelled(fromUri, intent);
					stopSelf();
				}
			}
		}
		// Cancel intents are still passed on and queued, so onHandleIntent later receives one too,
		// and passes over it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// Also flags the reporter, so a download still running after destruction stops sending
		// progress.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		File result = null;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> mimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true, so an existing target file is replaced unless the caller
		// opts out.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (fromUri != null && toPath != null)
		{
			result = download(fromUri, toPath, acceptHeader, mimeTypes, overwrite, intent);
			// Cancellation takes precedence over a result; a null result here comes from an
			// IOException that download has already reported.
			if (cancelled)
				broadcastCancelled(fromUri, intent);
			else if (result != null)
				broadcastDownloaded(fromUri, result.getAbsolutePath(), intent);
		}
		else
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
	}

	private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent)
	{
		if (fromUri == null || toPath == null)
			return null;
		File fileObject = new File(toPath);
		// For a directory target, the file name is guessed from the URL and the file is placed
		// inside it.
		if (fileObject.isDirectory())
		{
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			fileObject = new File(fileObject, filename);
		}
		// An existing file is returned unchanged, so the caller gets a downloaded broadcast with
		// no downloading broadcast and no fetch.
		if (!overwrite && fileObject.exists())
			return fileObject;
		WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try
		{
			if (wifiLock != null)
			{
				// Without reference counting, the single release in finally frees the lock.
				wifiLock.setReferenceCounted(false);
				try
				{
					// A failed acquire is printed and the download goes on without the lock.
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException e)
				{
					e.printStackTrace();
				}
			}
			broadcastDownloading(fromUri, fileObject.getAbsolutePath(), intent);
			// The reporter keeps a copy of the request so its extras go out with every progress
			// broadcast.
			progressListener = new ProgressReporter(fromUri, new Intent(intent));
			HttpDownloader.download(fromUri, fileObject, acceptHeader, unacceptableMimeTypes, progressListener);
			return fileObject;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), intent);
			return null;
		}
		finally
		{
			// Released on every exit path, including exceptions other than IOException.
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent fromIntent)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras are copied first, so the URI and path put afterwards replace any
		// values under the same keys.
		if (fromIntent != null)
			intent.putExtras(fromIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent fromIntent)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (fromIntent != null)
			intent.putExtras(fromIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastCancelled(String fromUri, Intent fromIntent)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The whole request intent is passed here, and putExtras copies its extras; the URI put
		// afterwards takes precedence.
		if (fromIntent != null)
			intent.putExtras(fromIntent);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent fromIntent)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (fromIntent != null)
			intent.putExtras(fromIntent);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	final class ProgressReporter implements HttpDownloader.DownloadListener
	{
		volatile boolean cancelled;
		private String fromUri;
		private long totalBytes;
		private Intent intent;

		ProgressReporter(String fromUri, Intent intent)
		{
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}

		@Override
		public final int getBufferSize()
		{
			// The buffer is 5% of the total size or 2097152 bytes, whichever is larger: 100000000
			// bytes gives 5000000, and 10000000 bytes gives 2097152, as does a total left at 0.
			return (int)(totalBytes * 0.05d) > 2097152 ? (int)(totalBytes * 0.05d) : 2097152;
		}

		@Override
		public final boolean onProgress(long progressBytes)
		{
			if (!cancelled)
			{
				Intent intent = new Intent();
				intent.setAction(FileDownloader.BROADCAST_PROGRESS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (this.intent != null)
					intent.putExtras(this.intent.getExtras());
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
				intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(intent);
			}
			// The current cancel flag is returned to the caller on every report, including reports
			// that send no broadcast.
			return cancelled;
		}
	}

	public static final String EXTRA_FROM_URI = "com.mivorio.dev230101.app214374.extra.FROM_URI";
	private static final String EXTRA_TIMESTAMP = "com.mivorio.dev230101.app214374.extra.TIMESTAMP";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev230101.app214374.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev230101.app214374.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev230101.app214374.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev230101.app214374.FileDownloader.broadcast.DOWNLOADING";
	private static final String EXTRA_OVERWRITE = "com.mivorio.dev230101.app214374.extra.OVERWRITE";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev230101.app214374.FileDownloader.broadcast.DOWNLOADED";
	public static final String ACTION_CANCEL = "com.mivorio.dev230101.app214374.FileDownloader.action.CANCEL";
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev230101.app214374.FileDownloader.broadcast.PROGRESS";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev230101.app214374.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev230101.app214374.extra.TOTAL_BYTES";
	private static final String BROADCAST_CANCELLED = "com.mivorio.dev230101.app214374.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev230101.app214374.FileDownloader.broadcast.ERROR";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev230101.app214374.extra.ERROR_MESSAGE";
}
