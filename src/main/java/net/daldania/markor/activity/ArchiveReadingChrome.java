/*
 * Runs the reading chrome around an archive reader: the top and bottom control bars, the status
 * line, a backdrop and a bottom drawer that shows share, navigation, progress or settings content.
 * The host activity pushes reader data in through publication(), ready() and state(). The class
 * turns that data into labels, page-geometry callbacks and progress-slider values, and sends
 * "chrome", "mode" and "seek" commands back through host.command(). The flags ready, visible,
 * image and busy and the drawer selection are shared by every method, and syncChrome() derives all
 * bar visibility, the system status bar and feed coverage from them. Drawers open only after
 * ready() and while no image or transition is active; a drawer restored from a Bundle before then
 * is reopened by ready().
 */
package net.daldania.markor.activity;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.widget.TextViewCompat;

import net.daldania.markor.R;
import net.daldania.markor.model.ReaderBackgroundStyle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ArchiveReadingChrome {
	/**
	 * The declaration order matters: tintActions() maps ordinal i + 1 to the i-th action button
	 * (share, toc, progress, settings), so NONE must stay first and the others must keep the
	 * button order.
	 */
	private enum Drawer { NONE, SHARE, NAV, PROGRESS, SETTINGS }

	private final EpubReaderActivity host;
	private final FrameLayout root;
	private final View top, bottom, status, backdrop;
	private final ReaderBottomDrawerContentLayout drawer;
	private final TextView topTitle, statusTitle, statusPage;
	private final ArchiveNavigation navigation;
	private Drawer selection = Drawer.NONE;
	/**
	 * feedCovered starts true because obscuresFeed() is true until ready(), so the host is first
	 * notified only when the feed actually becomes uncovered.
	 */
	private boolean ready, visible, image, busy, feedCovered = true;
	private String name = "", section = "";
	/**
	 * layout starts at -1 so the first state() counts as a geometry change; turns counts the page
	 * turns already reported to the host.
	 */
	private int layout = -1, page = 1, pages = 1, chapter = 1, chapters = 1, linearChapters, turns;
	private double overall;
	private JSONObject state = new JSONObject();
	/**
	 * Cumulative weights of the linear spine items; only the first linearChapters entries are
	 * filled, the rest stay 0.
	 */
	private double[] chapterEnds = new double[0];
	private String[] chapterTitles = new String[0];
	private View settings;
	private LinearLayout modeActions;
	private View progress;
	private boolean dragging;

	/**
	 * Looks up the chrome views under root, wires every action to a drawer or host call, and
	 * restores controls visibility, drawer selection and navigation state from a saved Bundle when
	 * one is given.
	 */
	ArchiveReadingChrome(EpubReaderActivity host, FrameLayout root, Bundle state) {
		this.host = host;
		this.root = root;
		top = root.findViewById(R.id.reader__reading_top_controls);
		bottom = root.findViewById(R.id.reader__reading_bottom_controls);
		status = root.findViewById(R.id.reader__reading_status_bar);
		backdrop = root.findViewById(R.id.archive_drawer_backdrop);
		drawer = root.findViewById(R.id.reader__reading_drawer_content);
		topTitle = root.findViewById(R.id.reader__reading_title);
		statusTitle = root.findViewById(R.id.reader__reading_status_title);
		statusPage = root.findViewById(R.id.reader__reading_status_page);
		navigation = new ArchiveNavigation(host, this::collapse);

		// Drawing edge to edge makes the insets listener below responsible for keeping the chrome
		// clear of system bars.
		WindowCompat.setDecorFitsSystemWindows(host.getWindow(), false);
		ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
			Insets bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars()
					| WindowInsetsCompat.Type.displayCutout());
			// Reserve room for the system status bar unless an image is shown or the bar is hidden.
			int topInset = image || host.getAppSettings().isHideSystemStatusbar()
					? 0 : insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.statusBars()).top;
			// Even with the status bar dropped, the top padding never goes below the
			// navigation-bar or cutout inset.
			topInset = Math.max(bars.top, topInset);
			// Padding is reapplied only when at least one side differs from the current value.
			if (view.getPaddingLeft() != bars.left || view.getPaddingTop() != topInset
					|| view.getPaddingRight() != bars.right || view.getPaddingBottom() != bars.bottom) {
				view.setPadding(bars.left, topInset, bars.right, bars.bottom);
			}
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bottom.getLayoutParams();
			// Lifts the bottom controls above the keyboard; for example, an IME inset of 800 with
			// a navigation bar of 48 gives a margin of 752, and with no keyboard max(0, -48) gives
			// 0.
			int keyboardLift = Math.max(0, insets.getInsets(WindowInsetsCompat.Type.ime()).bottom - bars.bottom);
			if (params.bottomMargin != keyboardLift) {
				params.bottomMargin = keyboardLift;
				bottom.setLayoutParams(params);
			}
			return insets;
		});

		ImageView back = root.findViewById(R.id.reader__reading_back);
		back.setImageResource(R.drawable.ic_arrow_back_white_24dp);
		back.setContentDescription(host.getString(R.string.back));
		back.setOnClickListener(v -> host.finishReading());
		root.findViewById(R.id.reader__reading_add_book).setVisibility(View.GONE);
		View info = root.findViewById(R.id.reader__reading_info);
		info.setContentDescription(host.getString(R.string.book_information));
		info.setOnClickListener(v -> host.bookInformation());
		topTitle.setOnClickListener(v -> host.bookInformation());
		statusTitle.setOnClickListener(v -> open(Drawer.NAV));
		statusPage.setOnClickListener(v -> open(Drawer.PROGRESS));
		root.findViewById(R.id.reader__reading_share).setOnClickListener(v -> open(Drawer.SHARE));
		root.findViewById(R.id.reader__reading_toc).setOnClickListener(v -> open(Drawer.NAV));
		root.findViewById(R.id.reader__reading_progress_action).setOnClickListener(v -> open(Drawer.PROGRESS));
		root.findViewById(R.id.reader__reading_settings).setOnClickListener(v -> open(Drawer.SETTINGS));
		backdrop.setOnClickListener(v -> collapse());

		if (state != null) {
			// getBoolean defaults to false, so a Bundle without this key restores with the
			// controls hidden.
			visible = state.getBoolean("archive.controls");
			try {
				// An unknown drawer name throws here and leaves the selection at NONE.
				selection = Drawer.valueOf(state.getString("archive.drawer", Drawer.NONE.name()));
			} catch (IllegalArgumentException ignored) {
			}
			navigation.restore(state);
		}
		status.setVisibility(View.VISIBLE);
		appearance();
	}

	/**
	 * Builds a JSON object from alternating key/value arguments; for example, args("visible",
	 * true, "blocked", false) gives {"visible":true,"blocked":false}. Keys must be Strings, an odd
	 * count throws ArrayIndexOutOfBoundsException, and a JSONException is rethrown unchecked.
	 */
	static JSONObject args(Object... values) {
		JSONObject object = new JSONObject();
		try {
			for (int i = 0; i < values.length; i += 2) object.put((String) values[i], values[i + 1]);
			return object;
		} catch (JSONException error) {
			throw new IllegalArgumentException(error);
		}
	}

	int layoutVersion() {
		return layout;
	}

	int page() {
		return page;
	}

	String section() {
		return section;
	}

	boolean blocked() {
		// Any open drawer, shown image or running transition counts as blocking the reader.
		return image || busy || selection != Drawer.NONE;
	}

	boolean obscuresFeed() {
		// The feed counts as covered until ready() and whenever controls are shown or the reader
		// is blocked.
		return !ready || visible || blocked();
	}

	boolean imageVisible() {
		return image;
	}

	void setBook(String title, JSONArray bookmarks) {
		title(title);
		navigation.bookmarks(bookmarks);
	}

	void title(String title) {
		name = title;
		updateLabels();
	}

	/**
	 * Rebuilds the chapter table used by the progress preview: each linear spine item adds max(1,
	 * weight) to a running total. For example, weights 2, a non-linear item and 3 give chapterEnds
	 * [2, 5, 0] and linearChapters 2. A missing weight counts as 1, and null entries are skipped.
	 */
	void publication(JSONObject metadata) {
		JSONArray spine = metadata.optJSONArray("spine");
		int size = spine == null ? 0 : spine.length();
		chapterEnds = new double[size];
		chapterTitles = new String[size];
		linearChapters = 0;
		double total = 0;
		for (int i = 0; i < size; i++) {
			JSONObject item = spine.optJSONObject(i);
			if (item == null || !item.optBoolean("linear", true)) continue;
			total += Math.max(1, item.optDouble("weight", 1));
			chapterEnds[linearChapters] = total;
			chapterTitles[linearChapters++] = item.optString("title");
		}
		navigation.contents(metadata.optJSONArray("toc"), spine);
	}

	/**
	 * Marks the reader ready, so toggles and drawers start working, and shows the document title.
	 */
	void ready(String documentTitle) {
		ready = true;
		title(documentTitle);
		// Rebuild a drawer that was selected before the reader became ready.
		if (selection != Drawer.NONE) {
			Drawer reopen = selection;
			// The selection is cleared first because open() closes the drawer when asked for the
			// one already selected.
			selection = Drawer.NONE;
			open(reopen);
		} else {
			syncChrome();
		}
	}

	void image(boolean visible) {
		if (visible == image) return;
		image = visible;
		// The insets listener reads image to drop the status-bar top inset, so insets are
		// dispatched again.
		ViewCompat.requestApplyInsets(root);
		if (visible) collapse();
		syncChrome();
		host.refreshAdvertisements();
	}

	/**
	 * A transition hides the controls and closes any drawer; collapse() already runs syncChrome(),
	 * so it is only called directly when nothing was open.
	 */
	void transition(boolean active) {
		busy = active;
		this.visible = false;
		if (selection != Drawer.NONE) collapse();
		else syncChrome();
	}

	void toggle() {
		// Taps are ignored before ready() and while a transition or an image is shown.
		if (!ready || busy || image) return;
		if (selection != Drawer.NONE) {
			collapse();
			return;
		}
		visible = !visible;
		syncChrome();
	}

	/**
	 * Returns true when the back press was used to close a drawer or hide the controls, and false
	 * while an image is shown so the host handles it.
	 */
	boolean back() {
		if (image) return false;
		if (selection != Drawer.NONE) {
			collapse();
			return true;
		}
		if (visible) {
			visible = false;
			syncChrome();
			return true;
		}
		return false;
	}

	void save(Bundle out) {
		out.putBoolean("archive.controls", visible);
		out.putString("archive.drawer", selection.name());
		navigation.save(out);
	}

	/**
	 * Applies a reader state snapshot. A changed layout version or section path counts as a
	 * geometry change, which also counts as a page change even when the page number is the same.
	 * Missing counts default to 1 and are clamped to at least 1.
	 */
	void state(JSONObject next) {
		String nextSection = next.optString("path");
		int nextPage = Math.max(1, next.optInt("page", 1));
		int nextLayout = next.optInt("layout", 0);
		boolean geometryChanged = nextLayout != layout || !nextSection.equals(section);
		boolean pageChanged = page != nextPage || geometryChanged;
		state = next;
		section = nextSection;
		page = nextPage;
		layout = nextLayout;
		pages = Math.max(1, next.optInt("pages", 1));
		chapter = Math.max(1, next.optInt("chapter", 1));
		chapters = Math.max(1, next.optInt("chapters", 1));
		overall = next.optDouble("overall", 0);
		// Reports each new page turn once; for example, turns 3 and "turns": 5 calls
		// onReaderPageTurned() twice and leaves turns at 5, while a lower target reports nothing.
		for (int target = next.optInt("turns", 0); turns < target; turns++) host.onReaderPageTurned();
		if (pageChanged) {
			// The host is told about the geometry change before it receives the new page numbers.
			if (geometryChanged) host.invalidateFeedGeometry();
			host.archivePageGeometry(page, pages, layout);
		}
		updateLabels();
		navigation.current(section);
	}

	void bookmark(JSONObject item) {
		navigation.bookmark(item);
	}

	void searchResults(JSONObject results) {
		navigation.results(results);
	}

	/**
	 * Re-applies settings-view styling and recolours the mode options, with the selected one in
	 * the accent colour; it does nothing while no settings drawer is open.
	 */
	void refreshSettings() {
		if (settings != null) {
			host.updateReaderSettingsView(settings);
			if (modeActions != null) {
				ReaderBackgroundStyle style = host.getReaderReadingBackgroundStyle();
				modeActions.setBackgroundColor(style.getBackgroundColor());
				for (int i = 0; i < modeActions.getChildCount(); i++) {
					TextView mode = (TextView) modeActions.getChildAt(i);
					mode.setTextColor(mode.isSelected() ? style.getAccentColor() : style.getTextColor());
				}
			}
		}
	}

	/**
	 * Builds the labels from the book name and the current item title; for example, "Book" and "Ch
	 * 1" give "Book · Ch 1" on top, and the status line shows "Ch 1", or "Book" when there is no
	 * title. Paged mode shows page/pages, and other modes show the overall percentage.
	 */
	private void updateLabels() {
		String next = state.optString("title", "");
		String label = name;
		if (!next.isEmpty() && !next.equals(name)) label += " · " + next;
		topTitle.setText(label);
		topTitle.setContentDescription(label);
		statusTitle.setText(next.isEmpty() ? name : next);
		boolean paged = ReaderPageMode.isPaged(host.readerControlsMode());
		statusPage.setText(paged ? host.getString(R.string.reader_page_indicator, page, pages)
				: host.getString(R.string.reader_progress_read_value, percent(overall)));
		statusPage.setContentDescription(paged
				? host.getString(R.string.reader_page_indicator_description, page, pages)
				: host.getString(R.string.reader_progress_read_description, percent(overall)));
		root.findViewById(R.id.reader__reading_bookmark_indicator).setVisibility(
				state.optBoolean("marked") ? View.VISIBLE : View.GONE);
		// The slider is not moved while the user is dragging it.
		if (progress != null && !dragging) updateProgress(overall, false);
	}

	/**
	 * Clamps to 0..1 and rounds to a whole percent; for example, 0.456 gives 46 and 1.2 gives 100.
	 */
	private static int percent(double progress) {
		return (int) Math.round(Math.min(1, Math.max(0, progress)) * 100);
	}

	private void syncChrome() {
		// Controls show only once ready, while visible, and with no image or transition.
		boolean controls = ready && visible && !image && !busy;
		// The top bar is hidden while a drawer is open, and the backdrop appears only then so a
		// tap on it closes the drawer.
		top.setVisibility(controls && selection == Drawer.NONE ? View.VISIBLE : View.GONE);
		bottom.setVisibility(controls ? View.VISIBLE : View.GONE);
		backdrop.setVisibility(controls && selection != Drawer.NONE ? View.VISIBLE : View.GONE);
		status.setVisibility(image ? View.GONE : View.VISIBLE);
		// While controls or an image are on screen, the status line is hidden from accessibility
		// services.
		status.setImportantForAccessibility(controls || image
				? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
				: View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
		host.command("chrome", args("visible", controls, "blocked", blocked()));
		boolean covered = obscuresFeed();
		// The host is notified only when coverage actually changes.
		if (covered != feedCovered) {
			feedCovered = covered;
			host.feedCoverageChanged(covered);
		}

		WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(host.getWindow(), root);
		// The system status bar is hidden for images and for hidden controls after ready();
		// otherwise it is shown unless the app setting hides it, in which case it is left as it
		// is.
		if (image || (!controls && ready)) {
			controller.hide(WindowInsetsCompat.Type.statusBars());
		} else if (!host.getAppSettings().isHideSystemStatusbar()) {
			controller.show(WindowInsetsCompat.Type.statusBars());
		}
		tintActions();
	}

	/**
	 * Colours the whole chrome from the active background style, including light or dark
	 * status-bar icons, then refreshes action tints, open settings and the host's fixed footer.
	 */
	void appearance() {
		ReaderBackgroundStyle style = host.getActiveReaderDisplaySettings().getBackgroundStyle();
		root.setBackgroundColor(style.getBackgroundColor());
		host.getWindow().setStatusBarColor(style.getBackgroundColor());
		new WindowInsetsControllerCompat(host.getWindow(), root)
				.setAppearanceLightStatusBars(!style.isNight());
		for (View view : new View[]{status, top, bottom, drawer}) view.setBackgroundColor(style.getBackgroundColor());
		statusTitle.setTextColor(style.getSecondaryTextColor());
		statusPage.setTextColor(style.getSecondaryTextColor());
		topTitle.setTextColor(style.getTextColor());
		((ImageView) root.findViewById(R.id.reader__reading_back)).setColorFilter(style.getTextColor());
		((ImageView) root.findViewById(R.id.reader__reading_info)).setColorFilter(style.getTextColor());
		((ImageView) root.findViewById(R.id.reader__reading_bookmark_indicator)).setColorFilter(style.getAccentColor());
		root.findViewById(R.id.reader__reading_drawer_divider).setBackgroundColor(style.getDividerColor());
		tintActions();
		refreshSettings();
		host.applyReaderFixedFooterAppearance();
	}

	private void tintActions() {
		ReaderBackgroundStyle style = host.getActiveReaderDisplaySettings().getBackgroundStyle();
		int[] ids = {R.id.reader__reading_share, R.id.reader__reading_toc,
				R.id.reader__reading_progress_action, R.id.reader__reading_settings};
		for (int i = 0; i < ids.length; i++) {
			TextView action = root.findViewById(ids[i]);
			// The action whose index matches the selected drawer's ordinal minus one is marked
			// selected and drawn in the accent colour, both text and icon.
			int colour = selection.ordinal() == i + 1 ? style.getAccentColor() : style.getTextColor();
			action.setSelected(selection.ordinal() == i + 1);
			action.setTextColor(colour);
			TextViewCompat.setCompoundDrawableTintList(action, ColorStateList.valueOf(colour));
		}
	}

	/**
	 * Closes the drawer and drops the references to its views, so refreshSettings(),
	 * updateProgress() and the progress timer stop touching them.
	 */
	private void collapse() {
		if (selection == Drawer.NONE) return;
		selection = Drawer.NONE;
		navigation.detach();
		drawer.removeAllViews();
		drawer.setVisibility(View.GONE);
		settings = null;
		modeActions = null;
		progress = null;
		dragging = false;
		syncChrome();
	}

	private void open(Drawer next) {
		// Opening the drawer that is already selected closes it instead.
		if (!ready || image || busy) return;
		if (next == selection) {
			collapse();
			return;
		}
		navigation.detach();
		settings = null;
		modeActions = null;
		progress = null;
		dragging = false;
		selection = next;
		// Opening a drawer also makes the controls visible, so closing it later returns to the
		// control bars.
		visible = true;
		// Only the navigation drawer takes the full height and is aligned below the reading status
		// bar.
		boolean fullHeight = next == Drawer.NAV;
		drawer.setAlignBelowReadingStatusBar(fullHeight);
		// The table of contents fills the available height below the status line.
		drawer.setFillAvailableHeight(fullHeight);
		drawer.removeAllViews();
		View content;
		if (fullHeight) {
			content = navigation.create();
		} else if (next == Drawer.SETTINGS) {
			// Settings content is wrapped in a vertical panel under a row of paged/scroll mode
			// options.
			settings = host.createReaderSettingsDrawerContent(drawer, this::collapse);
			LinearLayout panel = new LinearLayout(host);
			content = panel;
			panel.setOrientation(LinearLayout.VERTICAL);
			panel.setBackgroundColor(host.getActiveReaderDisplaySettings().getBackgroundStyle().getBackgroundColor());
			modeActions = new LinearLayout(host);
			modeActions.setId(R.id.archive_reading_mode);
			modeActions.setGravity(Gravity.CENTER_VERTICAL);
			modeActions.setPadding(dp(16), 0, dp(12), 0);
			TextView modeText = new TextView(host);
			modeText.setText(R.string.archive_mode);
			modeActions.addView(modeText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			addMode(R.id.archive_mode_paged, R.string.reader_page_mode_paged, "paged");
			addMode(R.id.archive_mode_scroll, R.string.reader_page_mode_scroll, "scroll");
			refreshSettings();
			panel.addView(modeActions, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));
			panel.addView(settings);
		} else {
			content = host.getLayoutInflater().inflate(next == Drawer.SHARE
					? R.layout.reader_share_drawer_page : R.layout.reader_progress_drawer_page, drawer, false);
			host.applyReaderSettingsViewAppearance(content, host.getActiveReaderDisplaySettings());
			if (next == Drawer.SHARE) {
				// These share options are hidden for archives; the source entry is relabelled to
				// share the original file.
				for (int id : new int[]{R.id.reader_share__long_image, R.id.reader_share__pdf, R.id.reader_share__wechat})
					content.findViewById(id).setVisibility(View.GONE);
				TextView original = content.findViewById(R.id.reader_share__source);
				original.setText(R.string.archive_share_original);
				original.setOnClickListener(v -> { collapse(); host.shareOriginal(); });
				content.findViewById(R.id.reader_share__close).setOnClickListener(v -> collapse());
			} else {
				// Keeping the progress view in a field lets updateLabels() and the slider listener
				// update it while it is open.
				progress = content;
				bindProgress();
			}
			View dragSurface = content.findViewById(R.id.reader_compact_drawer__drag_surface);
			if (dragSurface != null) {
				// A downward swipe longer than 40 dp closes the drawer (80 px at density 2); every
				// touch on the surface is consumed.
				dragSurface.setOnTouchListener(new View.OnTouchListener() {
					private float start;
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						if (event.getActionMasked() == MotionEvent.ACTION_DOWN) start = event.getRawY();
						if (event.getActionMasked() == MotionEvent.ACTION_UP && event.getRawY() - start > dp(40))
							collapse();
						return true;
					}
				});
			}
		}
		drawer.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				fullHeight ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));
		drawer.setVisibility(View.VISIBLE);
		syncChrome();
	}

	/**
	 * Adds a mode option that is selected and bold when it matches the host's current mode at
	 * creation time; clicking the current mode sends nothing, and any other mode sends a "mode"
	 * command.
	 */
	private void addMode(int id, int label, String mode) {
		TextView option = new TextView(host);
		option.setId(id);
		option.setText(label);
		option.setGravity(Gravity.CENTER);
		option.setPadding(dp(16), 0, dp(16), 0);
		option.setSelected(mode.equals(host.readerControlsMode()));
		option.setTypeface(null, option.isSelected() ? Typeface.BOLD : Typeface.NORMAL);
		option.setFocusable(true);
		option.setOnClickListener(v -> {
			if (!mode.equals(host.readerControlsMode())) host.command("mode", args("mode", mode));
		});
		modeActions.addView(option, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private void bindProgress() {
		View root = progress;
		root.findViewById(R.id.reader_progress__close).setOnClickListener(v -> collapse());
		((TextView) root.findViewById(R.id.reader_progress__start)).setText("0%");
		((TextView) root.findViewById(R.id.reader_progress__end)).setText("100%");
		android.widget.SeekBar slider = root.findViewById(R.id.reader__reading_progress);
		// The slider runs from 0 to 1000, so seeks are sent as fractions in steps of 0.001.
		slider.setMax(1000);
		slider.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(android.widget.SeekBar bar, int value, boolean user) {
				if (!user) return;
				updateProgress(value / 1000., true);
				// While the user is dragging, only the preview updates; the seek is sent on
				// release, while other user changes such as key presses seek at once.
				if (!dragging) host.command("seek", args("fraction", value / 1000.));
			}
			@Override public void onStartTrackingTouch(android.widget.SeekBar bar) { dragging = true; }
			@Override public void onStopTrackingTouch(android.widget.SeekBar bar) {
				dragging = false;
				host.command("seek", args("fraction", bar.getProgress() / 1000.));
			}
		});
		TextView chapterLabel = root.findViewById(R.id.reader__page_indicator);
		chapterLabel.setMinHeight(dp(28));
		chapterLabel.setMaxLines(2);
		chapterLabel.setEllipsize(TextUtils.TruncateAt.END);
		chapterLabel.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		updateProgress(overall, false);
		// Refreshes the reading duration at each whole minute of total reading time; for example,
		// 125000 ms gives a delay of 60000 - 5000 = 55000 ms. The timer stops once this progress
		// view is replaced or detached.
		root.postDelayed(new Runnable() {
			@Override public void run() {
				if (progress != root || !root.isAttachedToWindow()) return;
				updateDuration();
				root.postDelayed(this, 60_000 - host.totalReadingTime() % 60_000);
			}
		}, 60_000 - host.totalReadingTime() % 60_000);
	}

	/**
	 * Updates the percentage, the slider (except in preview, where the slider already holds the
	 * user's value) and the chapter label. A preview derives the chapter under the slider from the
	 * weight table; for example, chapterEnds [2, 5] at 0.6 gives target 3, the second chapter,
	 * with local (3 - 2) / (5 - 2), shown as 33%. Otherwise the reader's own chapter and progress
	 * are shown.
	 */
	private void updateProgress(double percent, boolean preview) {
		if (progress == null) return;
		((TextView) progress.findViewById(R.id.reader_progress__percent_value))
				.setText(host.getString(R.string.reader_progress_read_value, percent(percent)));
		android.widget.SeekBar slider = progress.findViewById(R.id.reader__reading_progress);
		if (!preview) slider.setProgress((int) Math.round(percent * 1000));
		TextView chapterLabel = progress.findViewById(R.id.reader__page_indicator);
		if (preview && linearChapters > 0) {
			int previewed = previewChapter(percent);
			double start = previewed == 0 ? 0 : chapterEnds[previewed - 1];
			double target = percent * chapterEnds[linearChapters - 1];
			double local = (target - start) / (chapterEnds[previewed] - start);
			chapterLabel.setText(host.getString(R.string.archive_chapter, previewed + 1,
					chapters, chapterTitles[previewed], percent(local)));
		} else {
			chapterLabel.setText(host.getString(R.string.archive_chapter, chapter,
					chapters, state.optString("title"), percent(state.optDouble("progress", 0))));
		}
		updateDuration();
	}

	/**
	 * Formats the host's total reading time with the localized duration strings; the caller must
	 * ensure a progress view is open.
	 */
	private void updateDuration() {
		String duration = ReaderReadingDurationFormatter.format(host.totalReadingTime(),
				host.getString(R.string.reader_progress_duration_less_than_minute),
				host.getString(R.string.reader_progress_duration_minutes),
				host.getString(R.string.reader_progress_duration_hours),
				host.getString(R.string.reader_progress_duration_hours_minutes));
		((TextView) progress.findViewById(R.id.reader_progress__duration_value)).setText(duration);
	}

	/**
	 * Binary search for the first chapter whose cumulative end exceeds the target, so a target
	 * exactly on a boundary belongs to the next chapter; for example, [2, 5] at 0.4 gives target 2
	 * and index 1. The result never passes the last chapter, and linearChapters must be above
	 * zero.
	 */
	private int previewChapter(double percent) {
		double target = Math.min(1, Math.max(0, percent)) * chapterEnds[linearChapters - 1];
		int low = 0, high = linearChapters - 1;
		while (low < high) {
			int mid = (low + high) >>> 1;
			if (target < chapterEnds[mid]) high = mid;
			else low = mid + 1;
		}
		return low;
	}

	/**
	 * Converts dp to pixels with the display density, rounded to the nearest pixel.
	 */
	private int dp(int value) {
		return Math.round(value * root.getResources().getDisplayMetrics().density);
	}
}
