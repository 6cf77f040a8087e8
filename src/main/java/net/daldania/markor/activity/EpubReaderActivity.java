/*
 * Shows an archive book (EPUB, or CHM by its format) in a WebView whose reader page, fonts and
 * book entries are all served by a request interceptor on one fixed https host. A single-thread
 * executor prepares the book and does all disk writes, while UI-thread code drives the page
 * through EpubUI calls. Opening needs both the page load and the book preparation to finish;
 * openPage is called after each and goes ahead only when both are done. The page answers through
 * EpubHost events, which cover chrome updates, mode switches checked by serial numbers, settings
 * changes and location or bookmark saving. The closing and destroyed flags stop most work once
 * shutdown starts.
 */
package net.daldania.markor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.daldania.markor.R;
import net.daldania.markor.ad.AdSuppressionObserver;
import net.daldania.markor.format.ArchiveBookFormat;
import net.daldania.markor.format.markdown.MarkdownFontDownloadManager;
import net.daldania.markor.format.markdown.ReadingFontTasks;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.markor.frontend.ReadingFontPickerDialog;
import net.daldania.markor.git.GitCloudScheduler;
import net.daldania.markor.model.DocumentSource;
import net.daldania.markor.model.ReaderBackgroundStyle;
import net.daldania.markor.model.ReaderDisplayProfile;
import net.daldania.markor.model.ReaderDisplaySettings;
import net.daldania.markor.privacy.PrivacyConsentGate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class EpubReaderActivity extends ReadingControlsActivity {
	/**
	 * Runs book preparation, persistence, share lookup and book closing one at a time in
	 * submission order, so the close queued in onDestroy runs after writes queued earlier.
	 */
	private final ExecutorService io = Executors.newSingleThreadExecutor();
	private FrameLayout layout;
	/**
	 * Passed to EpubBook.prepare and cancelled in both finishReading and onDestroy.
	 */
	private final NotebookCollection.Cancellation cancellation = new NotebookCollection.Cancellation();
	private ReaderModeTransition modeTransition;
	private WebView web;
	private ArchiveReadingChrome chrome;
	private TextView error;
	/**
	 * Volatile because it is assigned on the executor and read on the UI thread and on WebView
	 * request threads.
	 */
	private volatile EpubBook publication;
	private volatile String mode;
	/**
	 * opened flips once in openPage, loaded when the reader page finishes loading, closing once
	 * finishReading starts, and destroyed in onDestroy.
	 */
	private boolean opened, loaded, destroyed, closing, resumed;
	private int openToken;
	/**
	 * Highest mode-switch serial accepted from the page; modeToken identifies the matching
	 * transition overlay.
	 */
	private int modeSerial;
	private int modeToken;
	private String lastMode;
	private volatile boolean published;
	/**
	 * Latest location reported by the page. It is kept across recreation and reused by openPage
	 * only when its bookId matches the book being opened.
	 */
	private JSONObject lastLocation;
	/**
	 * Zero means reading time is not being counted. readingBeforeResume holds the time already
	 * counted.
	 */
	private long visibleSince;
	private long readingBeforeResume;
	/**
	 * Holds "family|appFontUrl" as last pushed. Any real key contains "|", so the first refresh
	 * never matches and always pushes settings.
	 */
	private String visibleFontSettings = "";
	private final Runnable fontObserver = this::refreshFont;

	/**
	 * Runs on resume and from the font-selection observer. It pushes settings only when the family
	 * or app font URL changed, for example from "serif|" to "Lora|.../font/lora", and drops any
	 * failure.
	 */
	private void refreshFont() {
		if (!resumed || !opened || closing || destroyed) {
			return;
		}
		try {
			JSONObject settings = displaySettings();
			String visibleFont = settings.optString("fontFamily") + "|" + settings.optString("appFontUrl");
			if (!visibleFont.equals(visibleFontSettings)) {
				visibleFontSettings = visibleFont;
				web.evaluateJavascript("EpubUI.applySettings(" + settings + ")", null);
				chrome.refreshSettings();
			}
		} catch (Exception ignored) {
		}
	}
	/**
	 * The bridge runs on a WebView background thread, so each message is parsed on the UI thread.
	 * Messages longer than 16,777,216 characters are dropped. The types "ready", "bookmark" and
	 * "location" fall through to persist at the end; other handled types return early.
	 */
	private final class Events {
		@JavascriptInterface
		public void event(final String value) {
			if (value == null || value.length() > 16_777_216) {
				return;
			}
			runOnUiThread(() -> {
				if (destroyed) {
					return;
				}
				try {
					JSONObject data = new JSONObject(value);
					String type = data.optString("type");
					if ("close".equals(type)) {
						finishReading();
						return;
					}
					if ("state".equals(type)) {
						chrome.state(data);
						return;
					}
					if ("toggleChrome".equals(type)) {
						chrome.toggle();
						return;
					}
					if ("imageVisible".equals(type)) {
						chrome.image(data.optBoolean("visible"));
						return;
					}
					if ("searchResults".equals(type)) {
						chrome.searchResults(data);
						return;
					}
					if ("ready".equals(type)) {
						chrome.publication(data.getJSONObject("publication"));
					}
					if ("bookmark".equals(type)) {
						chrome.bookmark(data);
					}
					// Stores a copy built through toString, so the stored object is not the one
					// persist later edits on the executor.
					if ("location".equals(type) && publication != null) {
						lastLocation = new JSONObject(data.getJSONObject("location").toString())
								.put("bookId", publication.bookId());
					}
					if ("error".equals(type)) {
						report(new IOException(data.optString("message")));
						return;
					}
					// Ignored unless the page asks for the mode that is currently active.
					if ("chooseReadingFont".equals(type) && mode.equals(data.optString("mode"))) {
						ReadingFontPickerDialog.show(EpubReaderActivity.this,
								ReaderDisplayProfile.fromPageMode(mode), true, null);
						return;
					}
					// Drops stale reports. The URL must name the current profile's font id, the
					// mode must match, and the URL must still be the fontUrl that displaySettings
					// sends.
					if ("fontLoadFailed".equals(type)) {
						ReaderDisplayProfile profile = ReaderDisplayProfile.fromPageMode(mode);
						String fontId = _appSettings.getReaderDisplaySettings(profile).getFontId();
						String failedFont = "https://epub.mdviewer.invalid/font/" + fontId;
						if (!failedFont.equals(data.optString("fontUrl"))
								|| !mode.equals(data.optString("mode"))
								|| !data.optString("fontUrl").equals(displaySettings().optString("fontUrl"))) {
							return;
						}
						ReadingFontTasks.get(EpubReaderActivity.this).renderFailed(profile, fontId);
						Toast.makeText(EpubReaderActivity.this, R.string.font_error_render,
								Toast.LENGTH_LONG).show();
						return;
					}
					// A missing serial reads as 0. A modeStart is accepted only above the last
					// serial; with 3 accepted, 3 is ignored and 4 begins a transition.
					int serial = data.optInt("serial", 0);
					if ("modeStart".equals(type)) {
						if (serial <= modeSerial || closing || !opened) {
							return;
						}
						modeSerial = serial;
						lastMode = mode;
						ReaderDisplayProfile profile =
								ReaderDisplayProfile.fromPageMode(data.optString("mode"));
						modeToken = modeTransition.begin(publication.displayName(),
								_appSettings.getReaderDisplaySettings(profile).getBackgroundStyle(),
								() -> report(new IOException(getString(R.string.reader_opening_timeout))));
						chrome.transition(true);
						return;
					}
					// Only the current positive serial is honoured. On error the previous mode is
					// restored, saved and pushed back to the page.
					if ("modeReady".equals(type) || "modeError".equals(type)) {
						if (serial != modeSerial || serial <= 0) {
							return;
						}
						if ("modeReady".equals(type)) {
							modeTransition.ready(modeToken, web);
						} else {
							modeTransition.close();
							if (lastMode != null) {
								mode = lastMode;
								getPreferences(MODE_PRIVATE).edit().putString("mode", mode).apply();
								applyArchiveSettings();
							}
							report(new IOException(data.optString("message", getString(R.string.epub_open_failed))));
						}
						chrome.transition(false);
						return;
					}
					// Settings tied to a mode switch wait for the transition anchor, and
					// settingsChanged drops them again if a newer switch has started.
					if ("settings".equals(type)) {
						JSONObject settings = data.getJSONObject("settings");
						Runnable apply = () -> {
							try {
								settingsChanged(settings, data.optBoolean("fontChoice"), serial);
							} catch (Exception applyError) {
								report(applyError);
							}
						};
						if (serial > 0) {
							modeTransition.afterAnchor(modeToken, apply);
						} else {
							apply.run();
						}
						return;
					}
					// Everything that reaches this point, such as ready, location and bookmark, is
					// saved on the executor.
					if (publication != null) {
						io.execute(() -> persist(type, data));
					}
				} catch (Exception error) {
					report(error);
				}
			});
		}
	}

	/**
	 * Content URIs travel as ClipData with a read grant so the new activity can open them. A flag
	 * asks for a return to the browser when the caller is a DocumentActivity.
	 */
	static void launch(Activity activity, DocumentSource source) {
		Intent intent = new Intent(activity, EpubReaderActivity.class)
				.putExtra("EXTRA_DOCUMENT_SOURCE", source);
		if (activity instanceof DocumentActivity) {
			intent.putExtra("EXTRA_RETURN_TO_BROWSER_ON_BACK", true);
		}
		if (source.getContentUri() != null) {
			intent.setClipData(ClipData.newRawUri("EPUB", Uri.parse(source.getContentUri())));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		PrivacyConsentGate.startActivityWithHeldReadGrant(activity, intent);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(final Bundle state) {
		super.onCreate(state);
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
		WorkspaceMetadata.configure(this);
		// A malformed saved location is skipped, which leaves lastLocation null.
		if (state != null && state.containsKey("archive.location")) {
			try {
				lastLocation = new JSONObject(state.getString("archive.location", ""));
			} catch (JSONException ignored) {
			}
		}
		if (state != null && state.getStringArrayList("archive.closedFeedPages") != null) {
			closedFeedPages.addAll(state.getStringArrayList("archive.closedFeedPages"));
		}
		DocumentSource source = (DocumentSource) getIntent().getSerializableExtra("EXTRA_DOCUMENT_SOURCE");
		// The page mode is kept in this activity's preferences and defaults to "paged".
		mode = getPreferences(MODE_PRIVATE).getString("mode", "paged");
		layout = (FrameLayout) getLayoutInflater().inflate(R.layout.activity_archive_reader, null);
		web = layout.findViewById(R.id.reader__webview);
		chrome = new ArchiveReadingChrome(this, layout, state);
		restoreReaderFeedSessionState(state);
		if (state != null && state.containsKey("archive.brightness")) {
			_brightnessSession.customize(state.getInt("archive.brightness"));
		}
		modeTransition = new ReaderModeTransition(layout, this::finishReading);
		ReaderBackgroundStyle initialStyle = _appSettings.getReaderDisplaySettings(
				ReaderDisplayProfile.fromPageMode(mode)).getBackgroundStyle();
		ReaderOpenOverlay.preload(this, initialStyle.isNight());
		error = new TextView(this);
		error.setGravity(Gravity.CENTER);
		error.setPadding(32, 24, 32, 24);
		error.setVisibility(View.GONE);
		layout.addView(error, -1, -1);
		setContentView(layout);
		AdSuppressionObserver.observe(this, _appSettings, () -> {
			chrome.refreshSettings();
			refreshAdvertisements();
		});
		// JavaScript is needed for the reader UI. File and content access stay off and mixed
		// content is refused, so content comes only through shouldInterceptRequest.
		WebSettings settings = web.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public WebResourceResponse shouldInterceptRequest(final WebView view,
					final WebResourceRequest request) {
				return resource(request);
			}

			@Override
			public void onPageFinished(final WebView view, final String url) {
				// Only the reader page's own URL counts as loaded.
				if ("https://epub.mdviewer.invalid/ui/index.html".equals(url)) {
					loaded = true;
					openPage();
				}
			}

			// Returning true cancels every navigation, so the WebView stays on the reader page.
			// Both overloads do this.
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view,
					final WebResourceRequest request) {
				return true;
			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String value) {
				return true;
			}
		});
		web.addJavascriptInterface(new Events(), "EpubHost");
		String opening = source == null ? getString(R.string.app_name) : source.getDisplayName();
		// The opening overlay starts before anything loads, and its timeout reports an opening
		// failure.
		openToken = modeTransition.begin(opening, initialStyle,
				() -> report(new IOException(getString(R.string.reader_opening_timeout))), false);
		web.loadUrl("https://epub.mdviewer.invalid/ui/index.html");
		// Preparation runs on the executor and then calls openPage. Whichever of this call and
		// onPageFinished comes second actually opens the book.
		io.execute(() -> {
			try {
				publication = EpubBook.prepare(getApplicationContext(),
						_appSettings.getNotebookDirectory(),
						source, getIntent().getStringExtra("epubOriginalName"), cancellation);
				runOnUiThread(this::openPage);
			} catch (Exception readingError) {
				report(readingError);
			}
		});
	}

	private void openPage() {
		// opened is set before the payload is built, so a failed open is not retried by the second
		// caller.
		if (destroyed || closing || opened || !loaded || publication == null) {
			return;
		}
		try {
			opened = true;
			JSONArray bookmarks = publication.bookmarks();
			chrome.setBook(publication.displayName(), bookmarks);
			readingBeforeResume = publication.durationMs();
			// CHM books show their original name and other formats their display name. The
			// location falls back to the stored one when lastLocation belongs to another book.
			JSONObject payload = new JSONObject()
					.put("name", publication.format == ArchiveBookFormat.CHM
							? publication.originalName() : publication.displayName())
					.put("entries", publication.entries).put("nativeControls", true)
					.put("modeProfileAck", true)
					.put("format", publication.format.id)
					.put("languageId", publication.language)
					.put("base", "https://epub.mdviewer.invalid/book/")
					.put("bookId", publication.bookId()).put("settings", displaySettings())
					.put("location", lastLocation != null
							&& publication.bookId().equals(lastLocation.optString("bookId"))
							? lastLocation : publication.location())
					.put("bookmarks", bookmarks);
			web.evaluateJavascript("EpubUI.open(" + payload + ")", null);
		} catch (Exception error) {
			report(error);
		}
	}

	/**
	 * Font resolution: the per-book family comes from the "font:PROFILE:id" preference. If the
	 * selected app font is downloaded, its family and URL are added, and when the book family is
	 * empty the app font becomes the family and fontUrl as well. If still empty, fontFamily is
	 * "system-ui".
	 */
	private JSONObject displaySettings() throws JSONException {
		ReaderDisplayProfile profile = ReaderDisplayProfile.fromPageMode(mode);
		ReaderDisplaySettings stored = _appSettings.getReaderDisplaySettings(profile);
		ReaderBackgroundStyle style = stored.getBackgroundStyle();
		JSONObject settings = new JSONObject()
				.put("mode", mode).put("paletteId", style.getId())
				.put("theme", style.isNight() ? "dark" : "light")
				.put("background", style.getBackgroundCssColor())
				.put("color", style.getTextCssColor())
				.put("readerTheme", stored.getThemeId())
				.put("fontSize", stored.getFontSize())
				.put("lineHeight", stored.getLineHeight())
				.put("paragraphSpacing", stored.getParagraphSpacingEm())
				.put("margin", stored.getHorizontalMarginPx())
				.put("oneHanded", _appSettings.isReaderOneHandedModeEnabled());
		ReadingFontTasks tasks = ReadingFontTasks.get(this);
		String selectedId = tasks.selected(profile);
		String epubKey = "font:" + profile.name() + ":" + selectedId;
		String epubFamily = tasks.epubFamily(profile,
				getPreferences(MODE_PRIVATE).getString(epubKey, ""));
		if (MarkdownFontDownloadManager.isDownloaded(this, selectedId)) {
			String appFamily = MarkdownFontDownloadManager.getCssFontFamily(selectedId);
			String appUrl = "https://epub.mdviewer.invalid/font/"
					+ Uri.encode(selectedId);
			settings.put("appFontFamily", appFamily).put("appFontUrl", appUrl);
			if (epubFamily.isEmpty()) {
				epubFamily = appFamily;
				settings.put("fontUrl", appUrl);
			}
		}
		return settings.put("fontFamily", epubFamily.isEmpty() ? "system-ui" : epubFamily);
	}

	@Override
	View readerAdRoot() {
		// Null turns ads off. That happens until the book is published, while paused, closing or
		// destroyed, and while an image is open.
		if (!published || !resumed || closing || destroyed || chrome.imageVisible()) {
			return null;
		}
		return layout;
	}

	@Override
	boolean usesArchiveFonts() {
		return true;
	}

	@Override
	ReaderBackgroundStyle getReaderReadingBackgroundStyle() {
		return _appSettings.getReaderDisplaySettings(getActiveReaderDisplayProfile()).getBackgroundStyle();
	}

	@Override
	String readerControlsMode() {
		return mode;
	}

	@Override
	boolean keepsReadingFooter() {
		return true;
	}

	@Override
	void onOneHandedModeChanged() {
		applyArchiveSettings();
	}

	@Override
	String readerFontLabel(ReaderDisplaySettings settings) {
		// Maps the three generic families to labels. Any other family or any failure falls back to
		// the base label.
		try {
			String selected = displaySettings().optString("fontFamily");
			if (selected.equals("serif") || selected.equals("sans-serif")
					|| selected.equals("system-ui")) {
				return selected.equals("serif") ? getString(R.string.archive_font_serif)
						: selected.equals("sans-serif") ? getString(R.string.archive_font_sans)
						: getString(R.string.archive_font_system);
			}
		} catch (Exception ignored) {
		}
		return super.readerFontLabel(settings);
	}

	@Override
	void refreshReaderAfterSettingsChanged() {
		applyArchiveSettings();
		chrome.appearance();
	}

	private void applyArchiveSettings() {
		// Settings are only pushed after the book has opened.
		if (!opened || destroyed || closing) {
			return;
		}
		try {
			web.evaluateJavascript("EpubUI.applySettings(" + displaySettings() + ")", null);
		} catch (Exception error) {
			report(error);
		}
	}

	void command(final String command, final JSONObject value) {
		if (!opened || closing || destroyed) {
			return;
		}
		// The command name is JSON-quoted and the value inserted as JSON text.
		web.evaluateJavascript("EpubUI.command(" + JSONObject.quote(command) + ","
				+ value + ")", null);
	}

	void shareOriginal() {
		if (!published || closing) {
			return;
		}
		// The original must be a regular file whose canonical path equals the directory's
		// canonical path joined with its name, so a name that resolves elsewhere through ".." or
		// links is refused.
		io.execute(() -> {
			try {
				EpubBook book = publication;
				WorkspaceLibrary.Book owner = book.shelfBook();
				File original = new File(owner.directory, book.format.original);
				if (!original.isFile() || !original.getCanonicalFile().equals(
						new File(owner.directory.getCanonicalFile(), book.format.original))) {
					throw new IOException(getString(R.string.archive_original_unavailable));
				}
				Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider",
						original, book.format.shareName(book.originalName()));
				runOnUiThread(() -> {
					// The chooser is skipped if the activity was paused or closed while the file
					// was looked up.
					if (!resumed || closing || destroyed) {
						return;
					}
					Intent share = new Intent(Intent.ACTION_SEND).setType(book.format.mime)
							.putExtra(Intent.EXTRA_STREAM, uri)
							.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					share.setClipData(ClipData.newRawUri(getString(R.string.epub_original), uri));
					try {
						startActivity(Intent.createChooser(share,
								getString(R.string.reader_share_label)));
					} catch (RuntimeException error) {
						report(error);
					}
				});
			} catch (Exception error) {
				report(error);
			}
		});
	}

	void bookInformation() {
		if (published && publication.shelfBook() != null) {
			BookInformationActivity.openForResult(this, publication.shelfBook());
		}
	}

	/**
	 * Adds the running visible span, for example 60,000 ms saved plus 5,000 ms since visibleSince
	 * gives 65,000.
	 */
	long totalReadingTime() {
		return readingBeforeResume + (visibleSince == 0 ? 0
				: SystemClock.elapsedRealtime() - visibleSince);
	}

	/**
	 * Generation counter bumped on every geometry change; pending adSpace answers from older
	 * generations are dropped. coverageVersion is reported as the feed visibility version.
	 */
	private int geometryRequest;
	private int coverageVersion;

	/**
	 * Clears feed candidates first. With ads off, the banner is destroyed and its container
	 * hidden: GONE while an image is shown and INVISIBLE, keeping its space, otherwise.
	 */
	void refreshAdvertisements() {
		geometryRequest++;
		onReaderFeedCandidatesChanged(Collections.<ReaderFeedAdCandidate>emptyList(),
				chrome.layoutVersion());
		if (readerAdRoot() == null) {
			_bannerAdController.destroy();
			if (_readerBannerContainer != null) {
				_readerBannerContainer.setVisibility(chrome.imageVisible()
						? View.GONE : View.INVISIBLE);
			}
			stopReaderClosedAdFooterUpdates();
			return;
		}
		bindBannerForCurrentMode();
		requestFeedSpace();
	}

	/**
	 * New page geometry clears candidates under the page's layout version, records the page, then
	 * asks for space again.
	 */
	void archivePageGeometry(int section, int page, int version) {
		geometryRequest++;
		onReaderFeedCandidatesChanged(Collections.<ReaderFeedAdCandidate>emptyList(),
				version);
		onReaderPageStateChanged(section, page);
		requestFeedSpace();
	}

	void feedCoverageChanged(boolean covered) {
		coverageVersion++;
		geometryRequest++;
		if (covered) {
			onReaderFeedCandidatesChanged(Collections.emptyList(), chrome.layoutVersion());
			invalidateFeedGeometry();
		} else {
			requestFeedSpace();
		}
	}

	private void requestFeedSpace() {
		// Nothing is requested before page 5 or when the feed is not eligible.
		if (chrome.page() < 5 || !isReaderFeedEnvironmentEligible()) {
			return;
		}
		final int generation = geometryRequest;
		web.evaluateJavascript("JSON.stringify(EpubUI.adSpace())", (java.lang.String result) -> {
			// Stale geometry answers are dropped once a newer request has started
			if (generation != geometryRequest || readerAdRoot() == null || closing) return;
			try {
				// evaluateJavascript returns the stringified result as a JSON string literal, so a
				// String is expected. Undefined decodes to JSON null and is skipped, and a
				// stringified null arrives as "null".
				Object decoded = new JSONTokener(result).nextValue();
				if (!(decoded instanceof String) || "null".equals(decoded)) return;
				JSONObject value = new JSONObject((String) decoded);
				int page = value.getInt("page"), version = value.getInt("layout");
				double height = value.getDouble("height");
				double width = value.getDouble("width");
				double top = value.getDouble("top"), bottom = value.getDouble("bottom");
				// Accepts only the current page and layout, positive size, 0 ≤ top < bottom ≤
				// height, and an aspect within .04 of the WebView's. A 1080x2160 view (.5) accepts
				// 400x800 but not 400x700 (.571).
				if (page != chrome.page() || version != chrome.layoutVersion() || height <= 0
						|| width <= 0 || top < 0 || bottom > height || bottom <= top
						|| Math.abs(width / height - (double) web.getWidth()
						/ Math.max(1, web.getHeight())) > .04) return;
				// Bounds become fractions: top 200 and bottom 600 of height 800 give .25 to .75.
				onReaderFeedCandidatesChanged(Collections.singletonList(
						new ReaderFeedAdCandidate(page, (float) (top / height),
								(float) (bottom / height), version)), version);
			} catch (Exception ignored) {
			}
		});
	}

	private void settingsChanged(final JSONObject value, final boolean explicitFont,
			final int settingsSerial) throws JSONException {
		// Settings from an outdated mode switch are ignored.
		if (settingsSerial > 0 && settingsSerial != modeSerial) {
			return;
		}
		String modeValue = ReaderPageMode.normalize(value.optString("mode", mode));
		boolean sameMode = mode.equals(modeValue);
		mode = modeValue;
		getPreferences(MODE_PRIVATE).edit().putString("mode", mode).apply();
		ReaderDisplayProfile profile = ReaderDisplayProfile.fromPageMode(mode);
		// Values are stored only when the mode did not change. The palette is saved only if its id
		// is a known style. An explicit generic family is stored as the book family, and picking
		// the app font's own family clears that choice.
		if (sameMode) {
			ReaderDisplaySettings old = _appSettings.getReaderDisplaySettings(profile);
			_appSettings.setReaderDisplayFontSize(profile,
					value.optInt("fontSize", old.getFontSize()));
			String savedStyleId = value.optString("paletteId", old.getBackgroundStyleId());
			for (ReaderBackgroundStyle candidate : ReaderBackgroundStyle.getStyles()) {
				if (candidate.getId().equals(savedStyleId)) {
					_appSettings.setReaderDisplayBackground(profile, savedStyleId);
				}
			}
			String selectedFamily = value.optString("fontFamily");
			if (explicitFont) {
				ReadingFontTasks tasks = ReadingFontTasks.get(this);
				if (selectedFamily.equals("system-ui") || selectedFamily.equals("serif")
						|| selectedFamily.equals("sans-serif")) {
					tasks.chooseEpubFamily(profile, selectedFamily);
				} else if (MarkdownFontDownloadManager.isDownloaded(this, old.getFontId())
						&& selectedFamily.equals(MarkdownFontDownloadManager.getCssFontFamily(old.getFontId()))) {
					tasks.chooseEpubFamily(profile, "");
				}
			}
		}
		JSONObject resolved = displaySettings();
		// The serial is echoed back so the page can match the reply to its switch.
		if (settingsSerial > 0) {
			resolved.put("modeSerial", settingsSerial);
		}
		web.evaluateJavascript("EpubUI.applySettings(" + resolved + ")", null);
		chrome.appearance();
	}

	private WebResourceResponse resource(final WebResourceRequest request) {
		Uri uri = request.getUrl();
		// Serves only GET requests over https on the fixed host. The main frame may load only the
		// UI index, and anything refused gets an empty 404.
		if (!"GET".equals(request.getMethod()) || !"https".equals(uri.getScheme())
				|| !"epub.mdviewer.invalid".equals(uri.getAuthority())) {
			return missing();
		}
		String path = uri.getEncodedPath();
		if (path == null || request.isForMainFrame() && !"/ui/index.html".equals(path)) {
			return missing();
		}
		try {
			// "/ui/reader.js" matches but "/ui/a/b.js" does not; substring(4) strips "/ui/" to
			// find the asset.
			if (path.matches("/ui/[a-zA-Z0-9_.-]+\\.(html|js|css)")) {
				Map<String, String> headers = new HashMap<>();
				headers.put("Content-Security-Policy", "default-src 'none'; "
						+ "script-src 'self'; style-src 'self' 'unsafe-inline'; "
						+ "img-src 'self' data: blob:; font-src 'self' blob:; "
						+ "connect-src 'self'; object-src 'none'; frame-src 'none'; "
						+ "base-uri 'none'");
				return new WebResourceResponse(mime(path), "UTF-8", 200, "OK", headers,
						getAssets().open("epub/" + path.substring(4)));
			}
			if (path.startsWith("/font/")) {
				// The id is still URL-encoded here. It is served only if it equals the current
				// profile's font id and is downloaded; otherwise the request falls through to a
				// 404.
				String id = path.substring("/font/".length());
				if (id.equals(_appSettings.getReaderDisplaySettings(
						ReaderDisplayProfile.fromPageMode(mode)).getFontId())
						&& MarkdownFontDownloadManager.isDownloaded(this, id)) {
					File font = MarkdownFontDownloadManager.getDownloadedFontFile(this, id);
					String mime = font.getName().endsWith(".otf") ? "font/otf" : "font/ttf";
					return new WebResourceResponse(mime, null, new FileInputStream(font));
				}
			}
			EpubBook current = publication;
			if (current == null || !path.startsWith("/book/")) {
				return missing();
			}
			// Book entries are sent with a sandboxing CSP and nosniff, and a failed open becomes a
			// 404.
			String name = member(path.substring("/book/".length()));
			InputStream input = current.open(name);
			Map<String, String> headers = new HashMap<>();
			headers.put("Content-Security-Policy", "default-src 'none'; sandbox");
			headers.put("X-Content-Type-Options", "nosniff");
			return new WebResourceResponse(mime(name), null, 200, "OK", headers, input);
		} catch (IOException | IllegalStateException error) {
			return missing();
		}
	}

	// Decodes each path segment and rejects empty, dot and separator-containing segments
	private static String member(final String encoded) throws IOException {
		StringBuilder result = new StringBuilder();
		// The -1 limit keeps empty segments, so "a//b" and "a/" are rejected. "a/%2E%2E/b" is
		// rejected because one segment decodes to "..", while "Text%20One.xhtml" becomes "Text
		// One.xhtml".
		for (String part : encoded.split("/", -1)) {
			String value = Uri.decode(part);
			if (value.contains("/") || value.contains("\\") || value.equals(".")
					|| value.equals("..") || value.isEmpty()) {
				throw new IOException("Invalid entry");
			}
			if (result.length() > 0) {
				result.append('/');
			}
			result.append(value);
		}
		return result.toString();
	}

	private static String mime(final String value) {
		// Lowercasing makes "COVER.JPG" image/jpeg. Book entries that are not recognised images,
		// such as .xhtml, are labelled text/plain.
		String lower = value.toLowerCase(Locale.ROOT);
		if (lower.startsWith("/ui/")) {
			if (lower.endsWith(".js")) return "application/javascript";
			if (lower.endsWith(".css")) return "text/css";
			return "text/html";
		}
		if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
		if (lower.endsWith(".svg")) return "image/svg+xml";
		for (String name : new String[]{"png", "gif", "webp", "avif", "bmp"}) {
			if (lower.endsWith("." + name)) return "image/" + name;
		}
		return "text/plain";
	}

	private static WebResourceResponse missing() {
		return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
				Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
	}

	private void persist(final String type, final JSONObject data) {
		try {
			EpubBook book = publication;
			if (book == null) {
				return;
			}
			// The first ready publishes the book, sets published, schedules sync and finishes
			// opening on the UI thread.
			if ("ready".equals(type) && !published) {
				book.publish(data.getJSONObject("publication"));
				published = true;
				GitCloudScheduler.scheduleAfterLocalChange(getApplicationContext());
				runOnUiThread(() -> {
					if (!destroyed && !closing) {
						modeTransition.ready(openToken, web);
						modeTransition.prepare(_appSettings.getReaderDisplaySettings(
								ReaderDisplayProfile.fromPageMode(mode)).getBackgroundStyle());
						chrome.ready(book.displayName());
						markVisible();
						refreshAdvertisements();
					}
				});
				return;
			}
			if (published && "location".equals(type)) {
				JSONObject location = data.getJSONObject("location").put("bookId", book.bookId());
				// bookProgress falls back to the event's "overall" value, or 0.
				if (!location.has("bookProgress")) {
					location.put("bookProgress", data.optDouble("overall", 0));
				}
				book.update("location", location);
				return;
			}
			if (published && "bookmark".equals(type)) {
				Object payload = data.getJSONObject("bookmark");
				String id = ((JSONObject) payload).getString("id");
				// Ids must be 1 to 120 characters long. A removal stores JSON null under
				// "bookmark:" plus the id.
				if (id.length() > 120 || id.isEmpty()) {
					return;
				}
				boolean removed = data.getString("action").equals("remove");
				if (!removed) {
					((JSONObject) payload).getJSONObject("location")
							.put("bookId", book.bookId());
				}
				book.update("bookmark:" + id, removed ? JSONObject.NULL : payload);
				GitCloudScheduler.scheduleAfterLocalChange(getApplicationContext());
			}
		} catch (Exception error) {
			report(error);
		}
	}

	/**
	 * After publishing, errors show only as a notice. Before that, the overlay closes and the
	 * error appears in the page if it loaded, or in the native text view, which closes the reader
	 * when tapped.
	 */
	private void report(final Exception error) {
		runOnUiThread(() -> {
			if (destroyed || closing) {
				return;
			}
			String text = error.getMessage();
			if (text == null || text.isEmpty()) {
				text = getString(R.string.epub_open_failed);
			}
			if (published) {
				PaperNotice.makeText(this, text, Toast.LENGTH_LONG).show();
				return;
			}
			modeTransition.close();
			if (loaded) {
				web.evaluateJavascript("window.EpubUI && EpubUI.fail("
						+ JSONObject.quote(text) + ")", null);
			} else {
				web.setVisibility(View.INVISIBLE);
				this.error.setText(text);
				this.error.setVisibility(View.VISIBLE);
				this.error.setOnClickListener((view) -> finishReading());
			}
		});
	}

	private void markVisible() {
		// Needs both resumed and published, so whichever of onResume and publishing comes last
		// starts the timing.
		if (resumed && published && visibleSince == 0) {
			visibleSince = SystemClock.elapsedRealtime();
			ContinuousReadingSession.INSTANCE.start(visibleSince);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		modeTransition.foreground(true);
		markVisible();
		ReadingFontTasks.get(this).observeSelection(fontObserver);
		applyReaderBrightness();
		refreshFont();
		refreshAdvertisements();
	}

	@Override
	protected void onPause() {
		// resumed is cleared first so refreshAdvertisements sees no ad root and tears ads down.
		// The visible span is then added to the total and written with the statistics on the
		// executor.
		resumed = false;
		refreshAdvertisements();
		modeTransition.foreground(false);
		ReadingFontTasks.get(this).unobserveSelection(fontObserver);
		if (web != null && opened) {
			web.evaluateJavascript("window.EpubUI && EpubUI.flush()", null);
		}
		if (visibleSince > 0) {
			ContinuousReadingSession.INSTANCE.pause(SystemClock.elapsedRealtime());
			long elapsed = SystemClock.elapsedRealtime() - visibleSince;
			long recordedAt = System.currentTimeMillis();
			visibleSince = 0;
			readingBeforeResume += elapsed;
			io.execute(() -> {
				try {
					publication.update("readingDurationMs", elapsed);
					new ReadingStatisticsStore(getApplicationContext(), publication.repository)
							.add(recordedAt, elapsed);
					GitCloudScheduler.scheduleAfterLocalChange(getApplicationContext());
				} catch (Exception error) {
					report(error);
				}
			});
		}
		super.onPause();
	}

	@Override
	protected void onActivityResult(final int request, final int result,
			final Intent data) {
		super.onActivityResult(request, result, data);
		ReadingFontPickerDialog.onActivityResult(this, request, result, data, true);
		// When request 7340 returns OK after publishing, book information is reloaded and the
		// title refreshed.
		if (request == 7340 && result == RESULT_OK && published) {
			io.execute(() -> {
				try {
					publication.refreshInformation();
					runOnUiThread(() -> {
						if (!destroyed && !closing) {
							chrome.title(publication.displayName());
						}
					});
				} catch (Exception error) {
					report(error);
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		// Order matters: a pending transition closes the reader, the chrome can consume back, and
		// an unopened or failed reader closes. Otherwise the page decides.
		if (modeTransition != null && modeTransition.isPending()) {
			finishReading();
			return;
		}
		if (chrome.back()) {
			return;
		}
		if (!opened || error.getVisibility() == View.VISIBLE) {
			finishReading();
			return;
		}
		// Closes anyway if the page does not answer in time
		Runnable fallback = this::finishReading;
		// The page gets 1,200 ms to answer; the fallback is removed when it replies.
		web.postDelayed(fallback, 1_200L);
		web.evaluateJavascript("window.EpubUI ? EpubUI.back() : false", (result) -> {
			web.removeCallbacks(fallback);
			if (!"true".equals(result)) {
				finishReading();
			}
		});
	}

	void finishReading() {
		// Runs only once. It cancels preparation and reads, then flushes the page's state before
		// finishing, with a 350 ms fallback; the isFinishing check makes the second run a no-op.
		if (closing || destroyed) {
			return;
		}
		closing = true;
		cancellation.cancel("exit");
		EpubBook book = publication;
		if (book != null) {
			book.cancelRead();
		}
		modeTransition.close();
		Runnable finish = () -> {
			if (!isFinishing() && !destroyed) {
				if (getIntent().getBooleanExtra(
						"EXTRA_RETURN_TO_BROWSER_ON_BACK", false)) {
					BrowserActivity.launchTab(this, 1);
				}
				finish();
			}
		};
		if (opened && published) {
			web.evaluateJavascript("window.EpubUI && EpubUI.flush()", (value) -> finish.run());
			web.postDelayed(finish, 350L);
		} else {
			finish.run();
		}
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		modeTransition.close();
		cancellation.cancel("lifecycle");
		// Bumping the generation drops any adSpace answer still pending.
		geometryRequest++;
		stopReaderClosedAdFooterUpdates();
		destroyReaderFeedAd();
		_bannerAdController.destroy();
		AdRewardBottomSheet.endFor(this);
		if (publication != null) {
			publication.cancelRead();
		}
		if (web != null) {
			web.removeJavascriptInterface("EpubHost");
			web.stopLoading();
			web.destroy();
		}
		// The book closes on the executor after queued writes, and shutdown still lets queued
		// tasks run.
		io.execute(() -> {
			if (publication != null) {
				try {
					publication.close();
				} catch (IOException ignored) {
				}
			}
		});
		io.shutdown();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(final Bundle state) {
		chrome.save(state);
		if (lastLocation != null) {
			state.putString("archive.location", lastLocation.toString());
		}
		if (_brightnessSession.isCustomized()) {
			state.putInt("archive.brightness",
					_brightnessSession.getDisplayPercent(readSystemBrightnessPercent()));
		}
		state.putStringArrayList("archive.closedFeedPages",
				new ArrayList<>(closedFeedPages));
		state.putBoolean("reader_feed_has_shown", _readerFeedHasShown);
		state.putInt("reader_feed_page_turns", _readerFeedPageTurnsSinceLastShow);
		super.onSaveInstanceState(state);
	}

	/**
	 * Keys have the form section + "#" + page, for example "ch3#7", and are saved across
	 * recreation.
	 */
	private final HashSet<String> closedFeedPages = new HashSet<>();

	@Override
	boolean isReaderFeedEnvironmentEligible() {
		return readerAdRoot() != null && !chrome.obscuresFeed()
				&& super.isReaderFeedEnvironmentEligible();
	}

	@Override
	boolean isCurrentReaderEditMode() {
		return false;
	}

	@Override
	String readerFeedSection() {
		return chrome.section();
	}

	@Override
	int readerFeedVisibilityVersion(){return coverageVersion;}

	@Override
	boolean readerFeedClosed(int page) {
		return closedFeedPages.contains(readerFeedSection() + "#" + page);
	}

	@Override
	void closeReaderFeedPage(int page) {
		closedFeedPages.add(readerFeedSection() + "#" + page);
	}
}
