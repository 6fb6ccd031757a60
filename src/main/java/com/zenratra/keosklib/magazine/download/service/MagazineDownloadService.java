/*
 * Keeps at most one MagazineDownload per magazine id in mDownloads and acts as that download's
 * ProgressUpdate, so every callback passes through this service before it reaches the listeners.
 * Clients bind, get the service through MagazineDownloadBinder, add themselves as listeners and
 * call startDownload or stopDownload. Pending entries in the temp table tie the steps together:
 * startDownload needs one, and stop, failure and completion all delete it. Pausing is tracked in
 * mPausedDownloads, so a later startDownload resumes the download instead of creating a second
 * one.
 */
package com.zenratra.keosklib.magazine.download.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.DownloadInterface;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.download.MagazineDownload;
import com.zenratra.keosklib.magazine.download.ProgressUpdate;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Paths;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Runs the magazine downloads (one MagazineDownload per magazine id) independently of the
 * activities, which start and bind it. The progress of every download is passed on to all
 * registered ProgressUpdate listeners. A finished download is recorded in the database for the
 * active user, and its pending (temp) entry is removed, as it is for a stopped download.
 */
public class MagazineDownloadService extends Service implements ProgressUpdate {

	private static final String LOG_TAG = MagazineDownloadService.class.getSimpleName();

	/**
	 * Listeners in registration order; every callback loop walks a copy, so a listener may remove
	 * itself while it is being told.
	 */
	private List<ProgressUpdate> mListenerList;
	/**
	 * Running or paused downloads by magazine id; an entry leaves on stop or completion, so a
	 * later startDownload then builds a fresh download.
	 */
	private HashMap<String, MagazineDownload> mDownloads;
	// downloads interrupted for lack of connection (MagazineDownload keeps its paused flag set
	// after resuming, so the service keeps its own)
	private HashSet<String> mPausedDownloads;
	private MagazineDownloadBinder mBinder;

	@Override
	public void onCreate() {
		super.onCreate();
		mListenerList = new ArrayList<ProgressUpdate>();
		mDownloads = new HashMap<String, MagazineDownload>();
		mPausedDownloads = new HashSet<String>();
		mBinder = new MagazineDownloadBinder();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every client gets the same binder, whose getService returns this instance.
		return mBinder;
	}

	/**
	 * Stops the running downloads; their listeners are removed first, so nobody is told.
	 */
	@Override
	public void onDestroy() {
		mListenerList.clear();
		// Walks a copy of the values because stop callbacks may change mDownloads; passing null
		// makes magazineDownloadStopped return early, so no pending entry is deleted here.
		for (MagazineDownload download : new ArrayList<MagazineDownload>(mDownloads.values())) {
			download.stopDownload(null);
		}
		mDownloads.clear();
		super.onDestroy();
	}

	/**
	 * Null listeners and duplicates are ignored.
	 */
	public void addProgressUpdateListener(ProgressUpdate listener) {
		if (listener != null && !mListenerList.contains(listener)) {
			mListenerList.add(listener);
		}
	}

	public void removeListener(ProgressUpdate listener) {
		mListenerList.remove(listener);
	}

	/**
	 * Starts downloading the files of the magazine. A paused download of the same magazine is
	 * resumed instead, a running one is left alone, and one without a pending entry (stopped
	 * before it started) is reported stopped.
	 */
	public void startDownload(CoverItem coverItem, MagazineContent magazineContent) {
		String magId = coverItem.getMagId();
		MagazineDownload download = mDownloads.get(magId);
		if (download != null) {
			// remove returns true only for a paused id, so a paused download is resumed once and a
			// running one is left as it is.
			if (mPausedDownloads.remove(magId)) {
				download.resumeDownload(magId);
			}
			return;
		}
		// stopped while its magazine XML was still loading: the pending entry is gone
		if (DatabaseManager.getInstance().getDAOFactory().getTempDAO(getApplicationContext()).select(magId).isEmpty()) {
			magazineDownloadStopped(magId);
			return;
		}
		try {
			download = new MagazineDownload(this, coverItem.getTitle(), magId, coverItem.getOwnerId(), this,
					coverItem.getDownloadSize(), coverItem.getMagazineExternalId(), coverItem.isArticlesEnabled());
		} catch (Paths.MediaNotMountedException e) {
			// A missing medium ends the request as stopped, which also deletes its pending entry.
			Log.e(LOG_TAG, "cannot download magazine " + magId + ": " + e.getMessage());
			magazineDownloadStopped(magId);
			return;
		}
		// Registered before downloadMagazine starts, so the callbacks it sends already find the
		// download in mDownloads.
		mDownloads.put(magId, download);
		download.downloadMagazine(coverItem, magazineContent);
	}

	/**
	 * Stops the download of the magazine; also removes its pending entry if it is not running (yet).
	 */
	public void stopDownload(String magId) {
		MagazineDownload download = mDownloads.get(magId);
		if (download != null) {
			// The download reports back through magazineDownloadStopped with this id, which
			// removes it and its pending entry.
			download.stopDownload(magId);
		} else {
			deletePendingDownload(magId);
		}
	}

	private void deletePendingDownload(String magId) {
		DatabaseManager.getInstance().getDAOFactory().getTempDAO(getApplicationContext()).delete(magId);
	}

	@Override
	public void updateProgress(String magId, int progress, int filesToDownload) {
		for (ProgressUpdate listener : new ArrayList<ProgressUpdate>(mListenerList)) {
			listener.updateProgress(magId, progress, filesToDownload);
		}
	}

	@Override
	public void magazineDownloadStopped(String magId) {
		// MagazineDownload reports the id it was stopped with, null when the service stops it
		if (magId == null) {
			return;
		}
		// The service's state is cleaned up before the listeners hear of the stop, so they see the
		// service without this download.
		mDownloads.remove(magId);
		mPausedDownloads.remove(magId);
		deletePendingDownload(magId);
		for (ProgressUpdate listener : new ArrayList<ProgressUpdate>(mListenerList)) {
			listener.magazineDownloadStopped(magId);
		}
	}

	@Override
	public void magazineDownloadRestarted(String magId) {
		for (ProgressUpdate listener : new ArrayList<ProgressUpdate>(mListenerList)) {
			listener.magazineDownloadRestarted(magId);
		}
	}

	/**
	 * The download is paused (no connection); it stays pending and is resumed by the next
	 * startDownload of the magazine.
	 */
	@Override
	public void magazineDownloadInterupted(String magId) {
		// Marks the id paused before notifying, so a startDownload sent by a listener in reaction
		// already resumes it.
		mPausedDownloads.add(magId);
		for (ProgressUpdate listener : new ArrayList<ProgressUpdate>(mListenerList)) {
			listener.magazineDownloadInterupted(magId);
		}
	}

	@Override
	public void magazineDownloadComplete(String magId, int downloadedSize) {
		mDownloads.remove(magId);
		mPausedDownloads.remove(magId);
		DownloadInterface downloadDAO = DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(getApplicationContext());
		long userId = DatabaseFacade.getActiveUserID(this);
		// The downloaded row is written only if the active user has none for this magazine, so a
		// repeated completion adds no duplicate.
		if (downloadDAO.select(userId, magId).size() == 0) {
			downloadDAO.insert(userId, magId);
		}
		// The pending entry is removed whether or not the row was new.
		deletePendingDownload(magId);
		for (ProgressUpdate listener : new ArrayList<ProgressUpdate>(mListenerList)) {
			listener.magazineDownloadComplete(magId, downloadedSize);
		}
	}

	public class MagazineDownloadBinder extends Binder {

		public MagazineDownloadService getService() {
			// Return this service instance so clients can call its public methods
			return MagazineDownloadService.this;
		}
	}
}
