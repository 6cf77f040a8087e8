/*
 * Manages which reading font each reader display profile uses, including downloading on-demand
 * fonts and importing font files. Pending choices, transfer tokens, download ids, error texts and
 * EPUB family values live in a private SharedPreferences file; the instance monitor guards them
 * and the in-memory maps. A single-thread executor runs hash checks, scheduling and
 * reconciliation, and listeners are always run on the main looper. A choice goes through choose,
 * which either applies a present file after a hash check or starts a transfer tagged by a random
 * token; reconcile tracks it through DownloadManager on API 26+ or WorkManager below, and finish
 * publishes the file and applies it. Later steps re-check that the token still owns the font, so
 * cancelled or replaced transfers are ignored.
 */
package net.daldania.markor.format.markdown;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.daldania.markor.R;
import net.daldania.markor.model.AppSettings;
import net.daldania.markor.model.ReaderDisplayProfile;

public final class ReadingFontTasks {
	/**
	 * Created lazily by get with the application context and then kept for the life of the
	 * process.
	 */
	private static ReadingFontTasks instance;
	private final Context app;
	private final AppSettings settings;
	private final SharedPreferences state;
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * One worker thread, so background tasks run in submission order: start-up recovery, hash
	 * checks, scheduling, polling and cleanup never overlap each other.
	 */
	private final ExecutorService io = Executors.newSingleThreadExecutor();
	/**
	 * Selection listeners, run on every notifySelection; observers below get coalesced badge and
	 * progress updates.
	 */
	private final Set<Runnable> readers = new HashSet<>();
	private final Set<Runnable> observers = new HashSet<>();
	/**
	 * Last computed percent per font with a live token; endTransfer removes the entry.
	 */
	private final Map<String, Integer> percentages = new HashMap<>();
	/**
	 * Elapsed-realtime stamp of a finished download, which badge uses to show "100%" briefly.
	 */
	private final Map<String, Long> completed = new HashMap<>();
	private final java.util.Set<String> waiting = new java.util.HashSet<>();
	/**
	 * Held for a whole scheduling step so two calls for the same token cannot both enqueue; the
	 * instance monitor is only taken for short sections inside it.
	 */
	private final Object scheduleLock = new Object();
	/**
	 * Tokens whose downloaded file is being published, so overlapping reconcile runs do not finish
	 * the same download twice.
	 */
	private final Set<String> finishing = new HashSet<>();
	/**
	 * Last WorkManager query time per token, used to throttle checkLegacyWork to once every 5
	 * seconds.
	 */
	private final Map<String, Long> legacyChecks = new HashMap<>();
	/**
	 * updatePosted merges notifyChange calls into one main-thread post; polling is true while a
	 * poll is queued.
	 */
	private boolean updatePosted, polling;
	private int libraryRevision;

	private ReadingFontTasks(Context context) {
		app = context;
		settings = AppSettings.get(app);
		state = app.getSharedPreferences("reading_fonts_local", Context.MODE_PRIVATE);
		for (ReaderDisplayProfile profile : ReaderDisplayProfile.values()) {
			// An "import:" pending choice points at an import task on an executor that does not
			// exist yet, so it can never complete and is dropped.
			if (desired(profile).startsWith("import:")) state.edit().remove(wantedKey(profile)).apply();
		}
		// Start-up recovery: stale staging files are removed, pending non-import choices without a
		// live transfer are re-chosen with their stored fromEpub flag, and reconcile then resumes
		// transfers whose tokens survived.
		io.execute(() -> {
			ReadingFontFiles.cleanAbandonedStages(app);
			for (ReaderDisplayProfile profile : ReaderDisplayProfile.values()) {
				synchronized (ReadingFontTasks.this) {
					String selectionId = desired(profile);
					if (!selectionId.isEmpty() && !selectionId.startsWith("import:") && !active(selectionId)) {
						choose(profile, selectionId, state.getBoolean("fromEpub." + profile.name(), false));
					}
				}
			}
			reconcile();
		});
	}

	public synchronized int libraryRevision() {
		return libraryRevision;
	}

	public static synchronized ReadingFontTasks get(Context context) {
		if (instance == null) instance = new ReadingFontTasks(context.getApplicationContext());
		return instance;
	}

	/**
	 * Posts a change at once so a new listener sees the current state, and starts polling if
	 * transfers are running.
	 */
	public synchronized void observe(Runnable listener) {
		observers.add(listener);
		notifyChange();
		startPolling();
	}

	public synchronized void unobserve(Runnable listener) {
		observers.remove(listener);
	}

	public synchronized void observeSelection(Runnable listener) {
		readers.add(listener);
		main.post(listener);
		startPolling();
	}

	public synchronized void unobserveSelection(Runnable listener) {
		readers.remove(listener);
	}

	/**
	 * Also notifies change observers. Readers are copied under the lock and run outside it, so a
	 * listener may unregister itself or call back into this class.
	 */
	private void notifySelection() {
		notifyChange();
		main.post(() -> {
			Runnable[] snapshot;
			synchronized (ReadingFontTasks.this) {
				snapshot = readers.toArray(new Runnable[0]);
			}
			for (Runnable listener : snapshot) listener.run();
		});
	}

	/**
	 * Calls made before the main looper runs collapse into one callback; the flag is reset inside
	 * the posted task under the lock, so a change after the snapshot posts again.
	 */
	private synchronized void notifyChange() {
		if (updatePosted) return;
		updatePosted = true;
		main.post(() -> {
			Runnable[] snapshot;
			synchronized (ReadingFontTasks.this) {
				updatePosted = false;
				snapshot = observers.toArray(new Runnable[0]);
			}
			for (Runnable listener : snapshot) listener.run();
		});
	}

	/**
	 * Returns when already polling, when nobody listens, or when no on-demand font has a token.
	 * Otherwise reconcile runs on the executor 450 ms later and then re-arms, so polling stops by
	 * itself once listeners or transfers are gone.
	 */
	private synchronized void startPolling() {
		if (polling || observers.isEmpty() && readers.isEmpty() || !hasTransfers()) return;
		polling = true;
		main.postDelayed(() -> io.execute(() -> {
			try {
				reconcile();
			} finally {
				synchronized (ReadingFontTasks.this) {
					polling = false;
					startPolling();
				}
			}
		}), 450);
	}

	private boolean hasTransfers() {
		for (String fontId : MarkdownFontDownloadManager.getOnDemandFontIds()) if (active(fontId)) return true;
		return false;
	}

	/**
	 * A font counts as transferring exactly while a "job." token is stored for it.
	 */
	public synchronized boolean active(String fontId) {
		return !token(fontId).isEmpty();
	}

	private String token(String fontId) {
		return state.getString("job." + fontId, "");
	}

	private String wantedKey(ReaderDisplayProfile profile) {
		return "want." + profile.name();
	}

	private String desired(ReaderDisplayProfile profile) {
		return state.getString(wantedKey(profile), "");
	}

	/**
	 * Records the pending choice and whether it came from the EPUB, which later decides how the
	 * EPUB family is treated.
	 */
	private void intent(ReaderDisplayProfile profile, String fontId, boolean fromEpub) {
		state.edit().putString(wantedKey(profile), fontId).putBoolean("fromEpub." + profile.name(), fromEpub).apply();
	}

	/**
	 * If the configured font file is missing, the setting is reset to "system" and saved before
	 * returning.
	 */
	public synchronized String selected(ReaderDisplayProfile profile) {
		String fontId = settings.getReaderDisplaySettings(profile).getFontId();
		if (!"system".equals(fontId) && !MarkdownFontDownloadManager.isDownloaded(app, fontId)) {
			settings.setReaderDisplayFont(profile, "system");
			return "system";
		}
		return fontId;
	}

	/**
	 * Order of checks: a live transfer shows the wait text or its percent (0 before the first
	 * progress); otherwise "100%" for 650 ms after completion; then retry if an error is stored;
	 * then the download badge for an on-demand font not yet present; otherwise empty.
	 */
	public synchronized String badge(String fontId) {
		if (active(fontId)) {
			if (waiting.contains(fontId)) return app.getString(R.string.reading_font_wait);
			Integer percent = percentages.get(fontId);
			return (percent == null ? 0 : percent) + "%";
		}
		Long at = completed.get(fontId);
		if (at != null && SystemClock.elapsedRealtime() - at < 650) return "100%";
		if (state.contains("error." + fontId)) return app.getString(R.string.reading_font_retry);
		return MarkdownFontDownloadManager.isOnDemandFont(fontId)
				&& !MarkdownFontDownloadManager.isDownloaded(app, fontId) ? app.getString(R.string.markdown_font_download_badge) : "";
	}

	public String failure(String fontId) {
		return state.getString("error." + fontId, "");
	}

	/**
	 * Only the first non-empty value is stored. Once the key exists, even as "" after applyIfReady
	 * cleared it, later values are ignored and "" is returned.
	 */
	public synchronized String epubFamily(ReaderDisplayProfile profile, String value) {
		String key = "epub." + profile.name();
		if (!value.isEmpty() && !state.contains(key)) state.edit().putString(key, value).apply();
		return state.getString(key, "");
	}

	public synchronized void chooseEpubFamily(ReaderDisplayProfile profile, String family) {
		String wanted = desired(profile);
		state.edit()
				.putString(wantedKey(profile), pendingAfterEpubFamilyChoice(wanted, state.getBoolean("fromEpub." + profile.name(), false)))
				.putString("epub." + profile.name(), family).apply();
		notifySelection();
	}

	// A pending selection that came from the EPUB is dropped; an explicit pending choice is kept.
	static String pendingAfterEpubFamilyChoice(String desired, boolean fromEpub) {
		return fromEpub ? "" : desired;
	}

	/**
	 * A new choice replaces the pending one and clears the font's old error before the checks
	 * below.
	 */
	public synchronized void choose(ReaderDisplayProfile profile, String fontId, boolean fromEpub) {
		intent(profile, fontId, fromEpub);
		state.edit().remove("error." + fontId).apply();
		if ("system".equals(fontId)) {
			applyIfReady(profile, fontId);
			return;
		}
		// A transfer is already running; the recorded intent lets finish apply the font when it
		// lands.
		if (active(fontId)) return;
		if (MarkdownFontDownloadManager.isDownloaded(app, fontId)) {
			io.execute(() -> {
				try {
					File file = MarkdownFontDownloadManager.getDownloadedFontFile(app, fontId);
					// Imported ids yield their expected hash from the id itself after the first
					// six characters; other fonts use the hash known to
					// MarkdownFontDownloadManager.
					String expected = ReadingFontFiles.isImported(fontId) ? fontId.substring(6)
							: MarkdownFontDownloadManager.hash(fontId);
					if (!expected.equals(MarkdownFontDownloadManager.sha256(file))) {
						synchronized (this) {
							// A transfer started meanwhile keeps the file; otherwise the bad file
							// is removed and profiles currently showing it roll back through
							// renderFailed.
							if (!active(fontId)) {
								ReadingFontFiles.remove(app, fontId);
								libraryRevision++;
								for (ReaderDisplayProfile item : ReaderDisplayProfile.values()) {
									if (fontId.equals(settings.getReaderDisplaySettings(item).getFontId())) renderFailed(item, fontId);
								}
								markSelectionFailure(fontId, app.getString(R.string.font_error_integrity));
							}
						}
						return;
					}
					synchronized (this) {
						// applyIfReady checks the desired font again, so a newer choice made
						// during hashing wins.
						applyIfReady(profile, fontId);
					}
				} catch (Exception error) {
					synchronized (this) {
						markSelectionFailure(fontId, message(error));
					}
				}
			});
			return;
		}
		if (!MarkdownFontDownloadManager.isOnDemandFont(fontId)) {
			markSelectionFailure(fontId, app.getString(R.string.font_error_read));
			return;
		}
		// The token ties every later scheduling, progress and finish step to this transfer;
		// removing "system." drops any stale download id.
		String token = UUID.randomUUID().toString();
		state.edit().putString("job." + fontId, token).remove("system." + fontId).apply();
		percentages.put(fontId, 0);
		notifyChange();
		io.execute(() -> ensureScheduled(fontId, token));
		startPolling();
	}

	private synchronized void applyIfReady(ReaderDisplayProfile profile, String fontId) {
		// Applies only when this font is still the pending choice and its file exists; otherwise
		// nothing changes.
		if (fontId.isEmpty() || !fontId.equals(desired(profile))) return;
		if (!"system".equals(fontId) && !MarkdownFontDownloadManager.isDownloaded(app, fontId)) return;
		String previous = selected(profile);
		SharedPreferences.Editor edit = state.edit().remove(wantedKey(profile));
		// The previous font and EPUB family are kept so renderFailed can roll back to them.
		if (!previous.equals(fontId)) edit.putString("previous." + profile.name(), previous);
		String epubKey = "epub." + profile.name(), previousEpub = state.getString(epubKey, "");
		// Re-applying the same font with no EPUB family keeps the older saved previousEpub.
		if (!previous.equals(fontId) || !previousEpub.isEmpty()) edit.putString("previousEpub." + profile.name(), previousEpub);
		// A choice that came from the EPUB sets the family to "", so the font, not the EPUB
		// family, is used.
		if (state.getBoolean("fromEpub." + profile.name(), false)) edit.putString(epubKey, "");
		settings.setReaderDisplayFont(profile, fontId);
		edit.apply();
		notifySelection();
	}

	/**
	 * Ignored unless the profile still uses this font. Falls back to "system" when the saved
	 * previous font is the failing one or is not downloaded.
	 */
	public synchronized void renderFailed(ReaderDisplayProfile profile, String fontId) {
		if (!settings.getReaderDisplaySettings(profile).getFontId().equals(fontId)) return;
		String previous = state.getString("previous." + profile.name(), "system");
		if (fontId.equals(previous) || !MarkdownFontDownloadManager.isDownloaded(app, previous)) previous = "system";
		settings.setReaderDisplayFont(profile, previous);
		SharedPreferences.Editor edit = state.edit().putString("error." + fontId, app.getString(R.string.font_error_render));
		// The saved EPUB family is restored only when the current one is empty.
		if (state.getString("epub." + profile.name(), "").isEmpty()) edit.putString("epub." + profile.name(), state.getString("previousEpub." + profile.name(), ""));
		edit.apply();
		notifySelection();
	}

	public synchronized void importFile(ReaderDisplayProfile profile, Uri source, boolean fromEpub, ImportResult result) {
		// A unique pending token marks this import as the profile's choice until the file is
		// ready; any later choice overwrites it.
		String pendingToken = "import:" + UUID.randomUUID();
		intent(profile, pendingToken, fromEpub);
		io.execute(() -> {
			String importError = "";
			try (ReadingFontFiles.Staged staged = ReadingFontFiles.prepare(app,
					app.getContentResolver().openInputStream(source), null, source)) {
				synchronized (this) {
					staged.publish(app);
					libraryRevision++;
					String fontId = staged.id;
					// The file now exists, so a running download of the same font is ended and its
					// download removed.
					if (active(fontId)) endTransfer(fontId, token(fontId), true);
					state.edit().remove("error." + fontId).apply();
					// The pending token becomes the real id only if no other choice replaced it,
					// and the loop then applies the font to every profile wanting it.
					if (desired(profile).equals(pendingToken)) intent(profile, fontId, fromEpub);
					for (ReaderDisplayProfile item : ReaderDisplayProfile.values()) applyIfReady(item, fontId);
					notifyChange();
				}
			} catch (Exception error) {
				importError = message(error);
				synchronized (this) {
					if (desired(profile).equals(pendingToken)) state.edit().remove(wantedKey(profile)).apply();
				}
			}
			String error = importError;
			// The callback always runs on the main thread, with "" on success or the error text.
			main.post(() -> result.finished(error));
		});
	}

	public synchronized void cancel(String fontId) {
		String token = token(fontId);
		if (!token.isEmpty()) endTransfer(fontId, token, true);
		clearWants(fontId);
		state.edit().remove("error." + fontId).apply();
		notifyChange();
	}

	/**
	 * Profiles using the removed font fall back to "system". If removal fails, the error is stored
	 * and listeners are still notified.
	 */
	public synchronized void remove(String fontId) {
		if ("system".equals(fontId)) return;
		cancel(fontId);
		try {
			ReadingFontFiles.remove(app, fontId);
			libraryRevision++;
			for (ReaderDisplayProfile profile : ReaderDisplayProfile.values()) {
				if (settings.getReaderDisplaySettings(profile).getFontId().equals(fontId)) settings.setReaderDisplayFont(profile, "system");
			}
		} catch (java.io.IOException error) {
			state.edit().putString("error." + fontId, message(error)).apply();
		}
		completed.remove(fontId);
		notifySelection();
	}

	private void ensureScheduled(String fontId, String token) {
		synchronized (scheduleLock) {
			// Stops if the token was replaced, a download id is already stored, or legacy work is
			// already marked scheduled.
			if (!token.equals(token(fontId)) || state.contains("system." + fontId) || state.getBoolean("scheduled." + fontId, false)) return;
			try {
				// Makes sure preferences can be persisted before a transfer is scheduled
				if (!state.edit().commit()) throw new java.io.IOException(app.getString(R.string.font_error_storage));
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
					DownloadManager downloader = downloads();
					// Reuses a download already aimed at this token's file, which covers an
					// enqueue whose id was never saved.
					long id = existingTask(downloader, token);
					if (id < 0) {
						id = downloader.enqueue(new DownloadManager.Request(Uri.parse(MarkdownFontDownloadManager.url(fontId)))
								.setTitle(ReadingFontFiles.title(app, fontId))
								.setDescription(app.getString(R.string.markdown_font_downloading_title))
								.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
								.setDestinationInExternalFilesDir(app, "font-transfers", token + ".part"));
					}
					synchronized (this) {
						// If the token changed while enqueueing, the new download is removed
						// instead of recorded.
						if (token.equals(token(fontId))) state.edit().putLong("system." + fontId, id).commit();
						else downloader.remove(id);
					}
				} else {
					enqueueLegacy(fontId, token);
					synchronized (this) {
						if (token.equals(token(fontId))) state.edit().putBoolean("scheduled." + fontId, true).apply();
					}
				}
			} catch (Exception error) {
				failTransfer(fontId, token, message(error));
			}
		}
	}

	/**
	 * Unique work named by token with KEEP means repeated scheduling does not duplicate the
	 * worker; get() blocks until WorkManager accepts the request.
	 */
	private void enqueueLegacy(String fontId, String token) throws InterruptedException, ExecutionException {
		androidx.work.Constraints constraints = new androidx.work.Constraints.Builder()
				.setRequiredNetworkType(androidx.work.NetworkType.CONNECTED).build();
		androidx.work.OneTimeWorkRequest request = new androidx.work.OneTimeWorkRequest.Builder(ReadingFontWorker.class)
				.setConstraints(constraints)
				.setInputData(new androidx.work.Data.Builder().putString("font", fontId)
						.putString("generation", token).build()).build();
		androidx.work.WorkManager.getInstance(app).enqueueUniqueWork("reading-font-" + token,
				androidx.work.ExistingWorkPolicy.KEEP, request).getResult().get();
	}

	private DownloadManager downloads() throws java.io.IOException {
		DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		if (manager == null) throw new java.io.IOException(app.getString(R.string.font_error_network));
		return manager;
	}

	/**
	 * Scans every download row for one whose local URI matches this token's destination file,
	 * returning -1 when none does or storage is missing.
	 */
	private long existingTask(DownloadManager manager, String token) {
		File directory = app.getExternalFilesDir("font-transfers");
		if (directory == null) return -1;
		String destination = android.net.Uri.fromFile(new File(directory, token + ".part")).toString();
		try (android.database.Cursor cursor = manager.query(new DownloadManager.Query())) {
			while (cursor != null && cursor.moveToNext()) {
				if (destination.equals(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)))) {
					return cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
				}
			}
		}
		return -1;
	}

	/**
	 * For each font with a token: make sure it is scheduled, then read its state. Below API 26,
	 * progress comes from the partial file size and counts as waiting when no network is
	 * connected.
	 */
	void reconcile() {
		for (String fontId : MarkdownFontDownloadManager.getOnDemandFontIds()) {
			String token = token(fontId);
			if (token.isEmpty()) continue;
			ensureScheduled(fontId, token);
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
				checkLegacyWork(fontId, token);
				File file = partial(token);
				android.net.ConnectivityManager network = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
				android.net.NetworkInfo active = network == null ? null : network.getActiveNetworkInfo();
				progress(fontId, token, file.length(), active == null || !active.isConnected());
				continue;
			}
			long id = state.getLong("system." + fontId, -1);
			if (id < 0 || !token.equals(token(fontId))) continue;
			try {
				DownloadManager manager = downloads();
				try (android.database.Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
					// A stored id with no download row means the download disappeared, so the
					// transfer fails with a network error.
					if (cursor == null || !cursor.moveToFirst()) {
						failTransfer(fontId, token, app.getString(R.string.font_error_network));
						continue;
					}
					int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
					if (status == DownloadManager.STATUS_SUCCESSFUL) {
						synchronized (this) {
							// Skipped when the token was replaced or another run is already
							// finishing this download.
							if (!owns(fontId, token) || !finishing.add(token)) continue;
						}
						try {
							Uri uri = manager.getUriForDownloadedFile(id);
							if (uri == null) throw new java.io.IOException(app.getString(R.string.font_error_read));
							finish(fontId, token, app.getContentResolver().openInputStream(uri));
						} finally {
							synchronized (this) {
								finishing.remove(token);
							}
						}
					} else if (status == DownloadManager.STATUS_FAILED) {
						int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
						// Insufficient space maps to the storage message and every other reason to
						// the network message, with the numeric reason added.
						failTransfer(fontId, token, app.getString(reason == DownloadManager.ERROR_INSUFFICIENT_SPACE
								? R.string.font_error_storage : R.string.font_error_network) + " (" + reason + ")");
					} else {
						long downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
						// Pending and running downloads report progress; a paused download is
						// shown as waiting.
						progress(fontId, token, downloaded, status == DownloadManager.STATUS_PAUSED);
					}
				}
			} catch (Exception error) {
				failTransfer(fontId, token, message(error));
			}
		}
	}

	private void checkLegacyWork(String fontId, String token) {
		synchronized (this) {
			// Runs only for an owned token with work scheduled, and at most every 5 seconds per
			// token.
			if (!owns(fontId, token) || !state.getBoolean("scheduled." + fontId, false)) return;
			long now = SystemClock.elapsedRealtime();
			Long last = legacyChecks.get(token);
			if (last != null && now - last < 5000) return;
			legacyChecks.put(token, now);
		}
		try {
			List<androidx.work.WorkInfo> work = androidx.work.WorkManager.getInstance(app)
					.getWorkInfosForUniqueWork("reading-font-" + token).get();
			// No work exists under the unique name, so the scheduled flag is cleared and
			// scheduling runs again.
			if (work.isEmpty()) {
				synchronized (this) {
					if (!owns(fontId, token)) return;
					state.edit().remove("scheduled." + fontId).apply();
				}
				ensureScheduled(fontId, token);
				return;
			}
			boolean active = false;
			for (androidx.work.WorkInfo item : work) {
				if (!item.getState().isFinished()) active = true;
			}
			// All work items have finished while the token still owns the font, so the transfer
			// fails with a network error.
			if (!active) failTransfer(fontId, token, app.getString(R.string.font_error_network));
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
		} catch (ExecutionException ignored) {
		}
	}

	static int percent(long downloaded, long expected) {
		// Capped at 99 so "100%" appears only after finish. Example: 50,000 of 200,000 bytes gives
		// 25; 250,000 would give 125 and is capped to 99; a negative count gives 0.
		return (int) java.lang.Math.min(99, java.lang.Math.max(0, downloaded) * 100 / expected);
	}

	synchronized void progress(String fontId, String token, long downloaded, boolean waitingForNetwork) {
		if (!token.equals(token(fontId))) return;
		int next = percent(downloaded, MarkdownFontDownloadManager.size(fontId));
		Integer previous = percentages.put(fontId, next);
		// add or remove returns true only when the waiting state flips, so observers hear of that
		// or of a new percent, not of repeated identical reports.
		if (waitingForNetwork ? waiting.add(fontId) : waiting.remove(fontId)) notifyChange();
		else if (previous == null || next != previous) notifyChange();
	}

	synchronized boolean owns(String fontId, String token) {
		return token.equals(token(fontId));
	}

	/**
	 * The file is staged outside the lock; ownership is checked again before publishing, so bytes
	 * for a cancelled or replaced token are discarded.
	 */
	void finish(String fontId, String token, InputStream source) throws java.io.IOException {
		try (ReadingFontFiles.Staged staged = ReadingFontFiles.prepare(app, source, fontId, null)) {
			synchronized (this) {
				if (!owns(fontId, token)) return;
				staged.publish(app);
				completeStamp(fontId);
				for (ReaderDisplayProfile profile : ReaderDisplayProfile.values()) applyIfReady(profile, fontId);
				endTransfer(fontId, token, false);
				state.edit().remove("error." + fontId).apply();
				notifyChange();
			}
		}
	}

	private void completeStamp(String fontId) {
		completed.put(fontId, SystemClock.elapsedRealtime());
		// 700 ms is past badge's 650 ms window, so this repaint drops the "100%" badge.
		main.postDelayed(this::notifyChange, 700);
	}

	synchronized void failTransfer(String fontId, String token, String message) {
		if (!owns(fontId, token)) return;
		endTransfer(fontId, token, false);
		markSelectionFailure(fontId, message);
	}

	private synchronized void markSelectionFailure(String fontId, String message) {
		state.edit().putString("error." + fontId, message).apply();
		clearWants(fontId);
		notifyChange();
	}

	private void clearWants(String fontId) {
		for (ReaderDisplayProfile profile : ReaderDisplayProfile.values()) {
			if (fontId.equals(desired(profile))) state.edit().remove(wantedKey(profile)).apply();
		}
	}

	/**
	 * The download id is read before the keys are removed, and the system-side cleanup runs later
	 * on the executor. WorkManager work is cancelled only when cancelLegacy is set, as for cancel
	 * and import.
	 */
	private void endTransfer(String fontId, String token, boolean cancelLegacy) {
		long id = state.getLong("system." + fontId, -1);
		state.edit().remove("job." + fontId).remove("system." + fontId).remove("scheduled." + fontId).apply();
		legacyChecks.remove(token);
		percentages.remove(fontId);
		waiting.remove(fontId);
		io.execute(() -> {
			try {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && id >= 0) downloads().remove(id);
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
					if (cancelLegacy) androidx.work.WorkManager.getInstance(app).cancelUniqueWork("reading-font-" + token);
					partial(token).delete();
				}
			} catch (Exception ignored) {
			}
		});
	}

	File partial(String token) {
		// Partial file for the pre-API 26 transfer, named by token in the no-backup directory.
		return new File(app.getNoBackupFilesDir(), "reading-font-" + token + ".part");
	}

	private String message(Exception error) {
		String message = error.getMessage();
		// Falls back to the generic read error when the exception has no message.
		return message == null || message.isEmpty() ? app.getString(R.string.font_error_read) : message;
	}

	/**
	 * Receives the outcome of importFile on the main thread.
	 */
	public interface ImportResult {
		void finished(String error);
	}
}
