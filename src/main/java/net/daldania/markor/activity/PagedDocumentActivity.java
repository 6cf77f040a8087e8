/*
 * Base activity for paged document readers that builds the shared toolbar, zoom menu, page
 * buttons, loading indicator and error text, while subclasses supply the page view, page loading
 * and zoom. onCreate reads the DocumentSource from the intent, restores the saved page index and
 * posts the first loadPage once the page view is attached. Subclasses bracket each load with
 * startPageLoad and finishPageLoad or showError; the busy flag blocks overlapping loads and drives
 * which controls are enabled. The first successful render records the document in the recent
 * lists, and every successful render stores the page index.
 */
package net.daldania.markor.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import net.daldania.markor.R;
import net.daldania.markor.frontend.AppThemeColors;
import net.daldania.markor.frontend.PaperUi;
import net.daldania.markor.model.DocumentSource;

/** Common paged document-reader chrome and lifecycle. */
abstract class PagedDocumentActivity extends MarkorBaseActivity {
	DocumentSource source;
	/**
	 * Set in onDestroy; the posted load and the finish and error callbacks check it, so work
	 * completing after destruction changes nothing.
	 */
	volatile boolean closed;
	private boolean rendered;
	private boolean busy;
	private boolean recorded;

	private ReaderStateStore stateStore;
	private TextView pageLabel;
	private TextView error;
	private ProgressBar loading;
	private Button previous;
	private Button next;
	private MenuItem zoomOut;
	private MenuItem zoomIn;
	/**
	 * -1 means no page has loaded yet, which keeps both page buttons disabled.
	 */
	private int page = -1;
	private int pageCount;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.activity_pdf_reader);
		source = (DocumentSource) getIntent().getSerializableExtra("EXTRA_DOCUMENT_SOURCE");
		stateStore = new ReaderStateStore(this);
		pageLabel = (TextView) findViewById(R.id.pdf_page_label);
		error = (TextView) findViewById(R.id.pdf_error);
		loading = (ProgressBar) findViewById(R.id.pdf_loading);
		previous = (Button) findViewById(R.id.pdf_previous);
		next = (Button) findViewById(R.id.pdf_next);
		previous.setOnClickListener(v -> turnPage(-1));
		next.setOnClickListener(v -> turnPage(1));

		Toolbar toolbar = (Toolbar) findViewById(R.id.pdf_toolbar);
		String requestedTitle = getIntent().getStringExtra("EXTRA_READER_TITLE");
		// A non-empty title from the intent wins, then the source's display name, then the
		// subclass's default title when there is no source.
		toolbar.setTitle(requestedTitle != null && !requestedTitle.isEmpty()
			? requestedTitle : (source == null ? getString(readerTitle()) : source.getDisplayName()));
		toolbar.setNavigationContentDescription(R.string.back);
		Drawable navigation = toolbar.getNavigationIcon();
		if (navigation != null) {navigation.mutate().setTint(AppThemeColors.resolve(this, R.attr.mdColorPrimaryText));}
		toolbar.setNavigationOnClickListener(v -> onBackPressed());
		zoomOut = toolbar.getMenu().add(0, 1, 0, "\u2212");
		zoomIn = toolbar.getMenu().add(0, 2, 1, "+");
		MenuItemCompat.setContentDescription(zoomOut, getString(R.string.pdf_zoom_out));
		MenuItemCompat.setContentDescription(zoomIn, getString(R.string.pdf_zoom_in));
		zoomOut.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		zoomIn.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Menu item ids are 1 and 2; the zoom-in item multiplies by 1.25 and anything else by 0.8,
		// so one step in and one out return to the starting scale.
		toolbar.setOnMenuItemClickListener(item -> {
			zoomBy(item.getItemId() == zoomIn.getItemId() ? 1.25f : .8f);
			return true;
		});

		styleToolbar(toolbar, zoomOut, zoomIn);
		stylePageNavigation();
		updateControls();
		// An absent or unreadable source shows the subclass error and creates no page view, so
		// loadPage is never called.
		if (source == null || !source.isReadable()) {
			showError(openError());
			return;
		}

		FrameLayout page = (FrameLayout) findViewById(R.id.pdf_page);
		View pageView = createPageView();
		page.addView(pageView, 0, new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		int savedPage = stateStore.getPageIndex(source.getStableId(), pageStateKey());
		// Posting defers the first load until the view is attached; the closed check covers
		// destruction before the runnable runs.
		pageView.post(() -> {if (!closed) {loadPage(savedPage);}});
	}

	abstract int readerTitle();

	abstract View createPageView();

	abstract void loadPage(int targetPage);

	abstract void zoomBy(float factor);

	void styleToolbar(Toolbar toolbar, MenuItem zoomOutItem, MenuItem zoomInItem) {
	}

	abstract int openError();

	abstract String pageStateKey();

	private void stylePageNavigation() {
		PaperUi.outlinedButton(previous);
		PaperUi.button(next, true);
		LinearLayout buttons = (LinearLayout) next.getParent();
		buttons.setId(R.id.paper_bottom_controls);
		buttons.setBackgroundColor(PaperUi.color(this, R.color.interface_control_surface));
		int horizontal = PaperUi.dp(this, 12);
		int vertical = PaperUi.dp(this, 6);
		buttons.setPadding(horizontal, vertical, horizontal, vertical);
	}

	/**
	 * For page 0 of 3, previous is disabled and next enabled; on page 2, next is disabled. Menu
	 * items follow rendered alone, while their action views, if any, are also disabled while busy.
	 */
	private void updateControls() {
		loading.setVisibility(busy ? View.VISIBLE : View.GONE);
		previous.setEnabled(!busy && page > 0);
		next.setEnabled(!busy && page >= 0 && page + 1 < pageCount);
		zoomIn.setEnabled(rendered);
		zoomOut.setEnabled(rendered);
		if (zoomOut.getActionView() != null) {zoomOut.getActionView().setEnabled(rendered && !busy);}
		if (zoomIn.getActionView() != null) {zoomIn.getActionView().setEnabled(rendered && !busy);}
	}

	/**
	 * Subclasses call this at the start of a load; false means a load is already running or the
	 * activity is closed, and nothing was changed.
	 */
	final boolean startPageLoad() {
		if (busy || closed) {return false;}
		busy = true;
		error.setVisibility(View.GONE);
		updateControls();
		return true;
	}

	final void turnPage(int direction) {
		int target = page + direction;
		// Ignored while busy, before the first page, or when the target lies outside
		// 0..pageCount-1.
		if (!busy && page >= 0 && target >= 0 && target < pageCount) {loadPage(target);}
	}

	/**
	 * failure 0 means success; any other value is a string resource shown as the error. Page and
	 * count are updated even when the load failed.
	 */
	final void finishPageLoad(int completedPage, int completedPageCount, int failure) {
		if (closed) {return;}
		page = completedPage;
		pageCount = completedPageCount;
		rendered = failure == 0;
		if (rendered) {
			// recorded limits the recent-list update to the first successful render of this
			// activity; a replaced stable id is swapped out of both stores instead of adding a new
			// entry.
			if (!recorded) {
				String replacedStableId =
					getIntent().getStringExtra("EXTRA_REPLACE_RECENT_STABLE_ID");
				WorkspaceRecentStore workspace = new WorkspaceRecentStore(this);
				if (replacedStableId == null) {_appSettings.addRecentDocument(source);}
				else {
					_appSettings.replaceRecentDocument(replacedStableId, source);
					workspace.removeStableId(replacedStableId);
				}
				workspace.opened(source);
				recorded = true;
			}
			stateStore.setPageIndex(source.getStableId(), pageStateKey(), completedPage);
		}
		// Shows one-based numbers, so completedPage 0 of 5 reads as page 1 of 5; a count of zero
		// or less leaves the label empty.
		pageLabel.setText(completedPageCount <= 0 ? "" : getString(R.string.pdf_page_number,
			completedPage + 1, completedPageCount));
		showError(failure);
	}

	/**
	 * Also ends the busy state, so finishPageLoad relies on it to re-enable the controls; 0 hides
	 * the error text.
	 */
	final void showError(int message) {
		if (closed) {return;}
		busy = false;
		if (message != 0) {
			error.setText(message);
		}
		error.setVisibility(message == 0 ? View.GONE : View.VISIBLE);
		updateControls();
	}

	@Override
	public void onBackPressed() {
		// When the intent asks for it, back opens the browser's recent view and closes this reader
		// instead of the normal back behavior.
		if (getIntent().getBooleanExtra("EXTRA_RETURN_TO_BROWSER_ON_BACK", false)) {
			BrowserActivity.launch(this, "recent");
			finish();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		closed = true;
		super.onDestroy();
	}
}
