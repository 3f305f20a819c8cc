/*
 * Downloads a URL named in a start intent to a file or directory on the service's worker thread,
 * and reports each stage as a local broadcast. Requests queue up for onHandleIntent, while
 * onStartCommand runs on the main thread and acts on cancel requests at once by flagging both the
 * service and the current ProgressListener, whose onProgress result is returned to DownloadHelper.
 * Each broadcast copies the request intent's extras, when there is one, and adds the source URI so
 * receivers can match it to their request. The shared fields are volatile because those two
 * threads read and write them.
 */
package com.dev.app.najwa.karam;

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

// Runs in the background to download a file and save it to local storage
public class FileDownloader extends IntentService {

	/**
	 * Created fresh for each download, so its cancelled flag and total size belong to that one
	 * transfer only.
	 */
	private final class ProgressListener implements DownloadHelper.ProgressCallback {
		volatile boolean cancelled;
		private String fromUri;
		private Intent requestIntent;
		private long totalBytes;

		ProgressListener(String _fromUri, Intent _requestIntent) {
			fromUri = _fromUri;
			requestIntent = _requestIntent;
		}

		@Override
		public final int getProgressStep() {
			int progressStep;
			// Example: 100 MB total gives 5242880 bytes (5 MB); 10 MB total gives 524288, which is
			// below the floor, so 2097152 is used; an unknown total of 0 also gets 2 MB.
			progressStep = (int) (totalBytes * 0.05);
			if (progressStep < 2097152) progressStep = 2097152; // 5% of the total size, but never less than 2MB
			return progressStep;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// The same flag is returned, so once a cancel has been set, progress broadcasts stop
			// and DownloadHelper is told to stop.
			if (!cancelled) broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long _totalBytes) {
			totalBytes = _totalBytes;
		}

	}

	/**
	 * Assigned on the worker thread and read by onStartCommand and onDestroy on the main thread.
	 */
	volatile ProgressListener progressListener;
	LocalBroadcastManager localBroadcastManager;
	private volatile boolean cancelled;
	/**
	 * The URL and timestamp of the current request, which onStartCommand compares against incoming
	 * cancel requests.
	 */
	private volatile String url;
	private volatile long timestamp;

	public FileDownloader() {
		super("FileDownloader");
	}

	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
		if (fromUri != null && toPath != null) {
			File downloadFile = new File(toPath);
			if (downloadFile.isDirectory()) {
				// A directory target takes its file name from the URL.
				String fileName = URLUtil.guessFileName(fromUri, null, null);
				if (fileName == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				downloadFile = new File(downloadFile, fileName);
			}
			// When overwriting is off, an existing file is returned untouched, and the caller then
			// reports it as downloaded.
			if (!overwrite && downloadFile.exists()) return downloadFile;
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader"); // attempt to prevent WiFi from turning off during a download
			try {
				if (wifiLock != null) {
					// Without reference counting, a single release frees the lock however often it
					// was acquired.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException ex) {
						// A lock that cannot be acquired is only logged, and the download still
						// goes ahead.
						ex.printStackTrace();
					}
				}
				toPath = downloadFile.getAbsolutePath(); // take into account possible addition of a filename
				broadcastDownloading(fromUri, toPath, requestIntent);
				// The listener gets its own copy of the request intent for its progress
				// broadcasts.
				progressListener = new ProgressListener(fromUri, new Intent(requestIntent));
				DownloadHelper.download(fromUri, downloadFile, acceptHeader, unacceptableMimeTypes, progressListener);
				return downloadFile;
			} catch (IOException ex) {
				ex.printStackTrace();
				// After an error the method returns null, so onHandleIntent sends no DOWNLOADED
				// broadcast.
				broadcastError(fromUri, ex.getMessage(), requestIntent);
			} finally {
				if (wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}
		return null;
	}

	private void broadcastCancelled(String fromUri, Intent requestIntent) {
		final String ACTION = "com.dev.app.najwa.karam.FileDownloader.broadcast.CANCELLED";
		Intent intent = new Intent();
		intent.setAction(ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Request extras go in first, so FROM_URI from the request is replaced by the value below.
		if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
		intent.putExtra("com.dev.app.najwa.karam.extra.FROM_URI", fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent requestIntent) {
		final String ACTION = "com.dev.app.najwa.karam.FileDownloader.broadcast.DOWNLOADING";
		Intent intent = new Intent();
		intent.setAction(ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
		intent.putExtra("com.dev.app.najwa.karam.extra.FROM_URI", fromUri);
		intent.putExtra("com.dev.app.najwa.karam.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
		final String ACTION = "com.dev.app.najwa.karam.FileDownloader.broadcast.ERROR";
		Intent intent = new Intent();
		intent.setAction(ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
		intent.putExtra("com.dev.app.najwa.karam.extra.FROM_URI", fromUri);
		intent.putExtra("com.dev.app.najwa.karam.extra.ERROR_MESSAGE", errorMessage);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastProgress(final String fromUri, final long progressBytes, final long totalBytes, final Intent requestIntent) {
		final String ACTION = "com.dev.app.najwa.karam.FileDownloader.broadcast.PROGRESS";
		Intent intent = new Intent();
		intent.setAction(ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
		intent.putExtra("com.dev.app.najwa.karam.extra.FROM_URI", fromUri);
		intent.putExtra("com.dev.app.najwa.karam.extra.PROGRESS_BYTES", progressBytes);
		intent.putExtra("com.dev.app.najwa.karam.extra.TOTAL_BYTES", totalBytes);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A destroyed service flags any running download, so its next progress callback returns
		// true.
		cancelled = true;
		if (progressListener != null) progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL was acted on in onStartCommand; queued here, it is no download.
		if ("com.dev.app.najwa.karam.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
		url = intent.getStringExtra("com.dev.app.najwa.karam.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.dev.app.najwa.karam.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.dev.app.najwa.karam.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.dev.app.najwa.karam.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.dev.app.najwa.karam.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwriting is the default when the extra is missing.
		boolean overwrite = intent.getBooleanExtra("com.dev.app.najwa.karam.extra.OVERWRITE", true);
		if (url != null && toPath != null) {
			File file = downloadFile(url, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// The cancel flag is checked before the result, so a download that ended after a
			// cancel is reported as cancelled rather than downloaded.
			if (cancelled) {
				broadcastCancelled(url, intent);
			} else if (file != null) {
				broadcastDownloaded(url, file.getAbsolutePath(), intent);
			}
		} else {
			broadcastError(url, getString(R.string.error_invalid_parameters), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.dev.app.najwa.karam.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("com.dev.app.najwa.karam.extra.FROM_URI");
				long _timestamp = intent.getLongExtra("com.dev.app.najwa.karam.extra.TIMESTAMP", 0);
				// A cancel applies unless both timestamps are set and the cancel's timestamp is
				// older than the running request's, which keeps a stale cancel from stopping a
				// newer download.
				boolean validTimestamp = (_timestamp == 0 || timestamp == 0 || _timestamp >= timestamp);
				// A cancel without a URI stops whatever is running; otherwise it must name a
				// non-empty URI equal to the current one.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(url) && validTimestamp)) {
					cancelled = true;
					if (progressListener != null) progressListener.cancelled = true;
					broadcastCancelled(url, intent);
					stopSelf();
				}
			}
		}
		// The super call still queues every intent, cancels included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {
		final String ACTION = "com.dev.app.najwa.karam.FileDownloader.broadcast.DOWNLOADED";
		Intent intent = new Intent();
		intent.setAction(ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
		intent.putExtra("com.dev.app.najwa.karam.extra.FROM_URI", fromUri);
		intent.putExtra("com.dev.app.najwa.karam.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
}
