/*
 * Shows a book's cover, title, author, reading progress and metadata rows, and offers an edit mode
 * for title, author, language and cover. Launchers pass the book directory and current file path
 * as intent extras. onCreate reads the book and restores saved state, then buildPage builds the
 * whole view tree in code. The picked and remove fields hold the unsaved cover choice: preview
 * reads them to pick the cover shown, and save copies them before handing off to
 * BookInformation.save on a worker thread. onSaveInstanceState writes the same keys that onCreate
 * and buildPage read back.
 */
package net.daldania.markor.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

import net.daldania.markor.R;
import net.daldania.markor.frontend.PaperEditText;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.markor.frontend.PaperUi;
import net.daldania.markor.git.EpubSyncPolicy;

/** Book information screen, shared by library and reader. */
public final class BookInformationActivity extends MarkorBaseActivity {
	/**
	 * body holds the scrolled content, editor holds the cover buttons and fields shown only while
	 * editing, and metadata holds the read-only rows and stays null in epub mode.
	 */
	private LinearLayout body, editor, metadata;
	private BookCoverView defaultCover;
	private ImageView cover;
	private EditText title, author, language;
	private Button action;
	private TextView displayTitle, displayAuthor;
	/**
	 * Content URI of a chosen but not yet saved cover image; together with remove it decides what
	 * preview shows and what save sends.
	 */
	private Uri picked;
	private File directory;
	/**
	 * busy blocks a second save while the worker thread runs; epub comes from the launching
	 * intent; editing switches between view and edit modes.
	 */
	private boolean remove, busy, epub, editing;
	/**
	 * Shared with the background save and triggered by the cancel button and onDestroy, so a
	 * running save is asked to stop when the screen goes away.
	 */
	private final NotebookCollection.Cancellation cancel = new NotebookCollection.Cancellation();
	private int foreground, secondary, surface;

	/**
	 * Starts the screen without a result; the current extra is the book's document path, later
	 * shown as the chapter file row.
	 */
	static void open(Activity from, WorkspaceLibrary.Book book) {
		from.startActivity(new Intent(from, BookInformationActivity.class)
			.putExtra("book", book.directory.getAbsolutePath())
			.putExtra("current", book.document().getAbsolutePath()));
	}

	/**
	 * Same extras as open, but for a result under request code 7340, so the reader hears back
	 * after a save.
	 */
	static void openForResult(EpubReaderActivity from, WorkspaceLibrary.Book book) {
		from.startActivityForResult(new Intent(from, BookInformationActivity.class)
			.putExtra("book", book.directory.getAbsolutePath())
			.putExtra("current", book.document().getAbsolutePath()), 7340);
	}

	/**
	 * Does nothing when the reader has no open book. The editing argument is sent as the epub
	 * extra, so true opens directly in edit mode with the confirm title and continue button.
	 */
	static void open(ReaderActivity from, boolean editing) {
		if (from.readingBook == null) return;
		from.startActivityForResult(new Intent(from, BookInformationActivity.class)
			.putExtra("book", from.readingBook.directory.getAbsolutePath())
			.putExtra("epub", editing)
			.putExtra("current", from.currentBookFile()), 7340);
	}

	@Override protected void onCreate(Bundle state) {
		super.onCreate(state);
		foreground = PaperUi.color(this, R.color.interface_heading);
		secondary = PaperUi.color(this, R.color.interface_settings_secondary);
		surface = PaperUi.color(this, R.color.interface_background);
		// The page adds its own Toolbar, so the theme's action bar is hidden to avoid two bars.
		if (getSupportActionBar() != null) getSupportActionBar().hide();
		// Any failure here, including a missing book extra that makes new File throw, shows the
		// message and closes the screen.
		try {
			directory = new File(getIntent().getStringExtra("book"));
			WorkspaceLibrary.Book book = WorkspaceLibrary.read(directory);
			epub = getIntent().getBooleanExtra("epub", false);
			// After recreation the saved mode wins; on a first start only epub launches begin in
			// edit mode.
			editing = state != null ? state.getBoolean("editing") : epub;
			remove = state != null && state.getBoolean("remove");
			if (state != null && state.getString("picked") != null)
				picked = Uri.parse(state.getString("picked"));
			buildPage(book, state);
		} catch (Exception error) {
			PaperNotice.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Converts density-independent pixels through PaperUi.
	 */
	private int dp(int value) {
		return PaperUi.dp(this, value);
	}

	private TextView text(CharSequence value, int size, int color) {
		TextView view = new TextView(this);
		view.setText(value);
		view.setTextSize(size);
		view.setTextColor(color);
		return view;
	}

	/**
	 * Builds views in a fixed order: toolbar, cover and summary, editor, metadata or note, then
	 * buttons. updateEditor runs last because it needs editor, action and the cancel-edit tag to
	 * exist.
	 */
	private void buildPage(WorkspaceLibrary.Book book, Bundle state) {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(surface);
		Toolbar toolbar = new Toolbar(this);
		toolbar.setBackgroundColor(PaperUi.color(this, R.color.interface_toolbar));
		toolbar.setTitleTextColor(Color.WHITE);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		toolbar.setNavigationContentDescription(R.string.back);
		toolbar.setNavigationOnClickListener(button -> onBackPressed());
		toolbar.setTitle(epub ? R.string.book_epub_confirm : R.string.book_information);
		root.addView(toolbar, -1, dp(56));
		ScrollView scroll = new ScrollView(this);
		body = new LinearLayout(this);
		body.setOrientation(LinearLayout.VERTICAL);
		body.setPadding(dp(20), dp(20), dp(20), dp(16));
		body.setFocusableInTouchMode(true);
		scroll.addView(body);
		root.addView(scroll, -1, -1);
		setContentView(root);
		// After recreation the title and author come from saved state so unsaved edits survive,
		// falling back to the book's values when a key is missing.
		String bookTitle = state == null ? book.title : state.getString("title", book.title);
		String bookAuthor = state == null ? book.author() : state.getString("author", book.author());
		LinearLayout page = new LinearLayout(this);
		page.setGravity(Gravity.CENTER_VERTICAL);
		// The generated default cover and the image cover are stacked; preview makes one visible
		// and hides the other.
		FrameLayout coverBox = new FrameLayout(this);
		defaultCover = new BookCoverView(this, bookTitle);
		coverBox.addView(defaultCover, -1, -1);
		cover = new ImageView(this);
		cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
		coverBox.addView(cover, -1, -1);
		// 106 by 159 dp gives a 2:3 cover box.
		page.addView(coverBox, dp(106), dp(159));
		LinearLayout summary = new LinearLayout(this);
		summary.setOrientation(LinearLayout.VERTICAL);
		summary.setPadding(dp(16), 0, 0, 0);
		displayTitle = text(bookTitle, 23, foreground);
		displayTitle.setTypeface(Typeface.SERIF, Typeface.BOLD);
		summary.addView(displayTitle);
		displayAuthor = text(authorLabel(bookAuthor), 15, secondary);
		displayAuthor.setPadding(0, dp(8), 0, dp(12));
		summary.addView(displayAuthor);
		// The local-only notice appears only for archive books that EpubSyncPolicy marks as local
		// only.
		if (book.isArchiveBook() && EpubSyncPolicy.isLocalOnly(book.directory))
			summary.addView(text(getString(R.string.epub_local_only), 14, secondary));
		// One percentage drives both the text and the bar; the bar is hidden from accessibility
		// because the text already states the value.
		int read = BookChapters.percentRead(this, book);
		summary.addView(text(getString(R.string.book_info_progress, read), 14, secondary));
		ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		bar.setProgressTintList(ColorStateList.valueOf(PaperUi.color(this, R.color.interface_accent_pressed)));
		bar.setProgress(read);
		bar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		summary.addView(bar, -1, dp(8));
		page.addView(summary, new LinearLayout.LayoutParams(0, -2, 1));
		body.addView(page);
		// Must run after both cover views exist and after picked and remove were restored, so a
		// restored choice is shown.
		preview(book);
		editor = new LinearLayout(this);
		editor.setOrientation(LinearLayout.VERTICAL);
		body.addView(editor);
		// Opens the system document picker for images; the result arrives in onActivityResult
		// under request code 7341.
		addButton(editor, R.string.book_info_cover, false, button -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), 7341));
		// Reset drops any picked image and marks the cover for removal; nothing on disk changes
		// until save passes wasRemoved.
		addButton(editor, R.string.book_info_cover_reset, false, button -> {
			remove = true;
			picked = null;
			preview(book);
		});
		title = field(R.string.book_info_title, bookTitle);
		author = field(R.string.book_info_author, bookAuthor);
		language = field(R.string.book_info_language, state == null ? book.language() : state.getString("language", book.language()));
		// Mirrors typing in title and author into the header and default cover as it happens;
		// language has no watcher because the header does not show it.
		TextWatcher watch = new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				displayTitle.setText(title.getText());
				defaultCover.setTitle(title.getText());
				displayAuthor.setText(authorLabel(author.getText().toString()));
			}
			@Override public void afterTextChanged(Editable s) {
			}
		};
		title.addTextChangedListener(watch);
		author.addTextChangedListener(watch);
		// In epub mode a note replaces the metadata rows, so metadata stays null, which
		// updateEditor checks.
		if (epub) {
			body.addView(text(getText(R.string.book_info_save_note), 14, secondary));
		} else {
			metadata = new LinearLayout(this);
			metadata.setOrientation(LinearLayout.VERTICAL);
			body.addView(metadata, -1, -2);
			addRow(R.string.book_info_language_label, book.language());
			// Archive books report their stored chapterCount, which optInt gives as 0 when absent;
			// other books count the entries of BookChapters.list.
			addRow(R.string.book_info_chapters, String.valueOf(book.isArchiveBook() ? book.metadata.optInt("chapterCount") : BookChapters.list(book).size()));
			// Duration is stored in milliseconds and integer division by 60000 gives whole
			// minutes, e.g. 150000 ms shows 2; a missing key counts as 0.
			addRow(R.string.book_info_duration, getString(R.string.book_info_minutes, ((Number) WorkspaceMetadata.value(book.metadata, "readingDurationMs", 0L)).longValue() / 60000));
			addRow(R.string.book_info_added, DateFormat.getDateTimeInstance().format(new Date(book.addedAt)));
			addRow(R.string.book_info_directory, directory.getAbsolutePath());
			// Archive books show originalName, falling back to book.entry; other books show the
			// current extra from the launcher.
			addRow(book.isArchiveBook() ? R.string.epub_original : R.string.book_info_chapter_file, book.isArchiveBook() ? book.metadata.optString("originalName", book.entry) : getIntent().getStringExtra("current"));
		}
		// One primary button: in view mode it enters edit mode and focuses the title, in edit mode
		// it saves.
		action = addButton(body, R.string.book_info_edit, true, button -> {
			if (editing) save();
			else {
				editing = true;
				updateEditor();
				title.requestFocus();
			}
		});
		// Cancel also fires the cancellation token before finishing; the tag lets updateEditor
		// find this button.
		addButton(body, R.string.cancel, false, button -> {
			cancel.cancel();
			finish();
		}).setTag("cancel-edit");
		updateEditor();
	}

	/**
	 * An empty author is replaced by the unknown-author string inside the label.
	 */
	private String authorLabel(String value) {
		return getString(R.string.book_info_author_label, value.isEmpty() ? getString(R.string.book_info_unknown_author) : value);
	}

	/**
	 * Applies the editing flag to every mode-dependent view. In view mode the action button is
	 * restyled after PaperUi.button with a selected background and accent text, and the cancel
	 * button is hidden.
	 */
	private void updateEditor() {
		editor.setVisibility(editing ? View.VISIBLE : View.GONE);
		action.setText(editing ? (epub ? R.string.book_info_continue : R.string.save) : R.string.book_info_edit);
		PaperUi.button(action, editing);
		if (!editing) {
			action.setBackgroundTintList(ColorStateList.valueOf(PaperUi.color(this, R.color.interface_selected)));
			action.setTextColor(PaperUi.color(this, R.color.interface_accent_pressed));
		}
		if (metadata != null) metadata.setVisibility(editing ? View.GONE : View.VISIBLE);
		body.findViewWithTag("cancel-edit").setVisibility(editing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Full width with a 12 dp top margin; returns the button so callers can keep or tag it.
	 */
	private Button addButton(LinearLayout parent, int label, boolean primary, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(label);
		PaperUi.button(button, primary);
		button.setOnClickListener(listener);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
		layout.topMargin = dp(12);
		parent.addView(button, layout);
		return button;
	}

	/**
	 * Appends a label and value row plus a divider to metadata, so it may only run when metadata
	 * exists. The value is capped at two lines with an ellipsis, and tapping it lifts the cap.
	 */
	private void addRow(int label, String value) {
		LinearLayout row = new LinearLayout(this);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(0, dp(11), 0, dp(11));
		row.setMinimumHeight(dp(48));
		row.addView(text(getText(label), 15, secondary));
		TextView metaValue = text(value, 15, foreground);
		metaValue.setGravity(Gravity.END);
		metaValue.setPadding(dp(12), 0, 0, 0);
		metaValue.setTextIsSelectable(true);
		metaValue.setMaxLines(2);
		metaValue.setEllipsize(TextUtils.TruncateAt.END);
		metaValue.setOnClickListener(view -> {
			metaValue.setEllipsize(null);
			metaValue.setMaxLines(Integer.MAX_VALUE);
		});
		row.addView(metaValue, new LinearLayout.LayoutParams(0, -2, 1));
		metadata.addView(row);
		metadata.addView(PaperUi.divider(this), -1, dp(1));
	}

	/**
	 * Adds a caption and a single-line field to editor; the caption is labelled for the field's
	 * generated id. Reserved error space keeps the layout still when save sets an error.
	 */
	private EditText field(int label, String value) {
		TextView caption = text(getText(label), 14, secondary);
		caption.setPadding(0, dp(12), 0, dp(2));
		editor.addView(caption);
		PaperEditText field = new PaperEditText(this);
		field.setId(View.generateViewId());
		caption.setLabelFor(field.getId());
		field.setText(value);
		field.setTextSize(17);
		field.setTextColor(foreground);
		field.setSingleLine(true);
		PaperUi.field(field);
		field.setReserveErrorSpace(true);
		field.setMinHeight(dp(48));
		editor.addView(field);
		return field;
	}

	/**
	 * A picked image wins, then an existing cover file unless removal was requested, else the
	 * default cover. A decode failure falls back to the default cover and drops picked, leaving
	 * remove as it was.
	 */
	private void preview(WorkspaceLibrary.Book book) {
		cover.setImageDrawable(null);
		// && binds tighter than ||, so a picked image shows as custom whatever remove says.
		boolean custom = picked != null || !remove && book.cover() != null && book.cover().isFile();
		cover.setVisibility(custom ? View.VISIBLE : View.GONE);
		defaultCover.setVisibility(custom ? View.GONE : View.VISIBLE);
		try {
			if (picked != null) {
				try (InputStream input = getContentResolver().openInputStream(picked)) {
					cover.setImageBitmap(decode(input));
				}
			} else if (!remove && book.cover() != null && book.cover().isFile()) {
				try (InputStream input = new FileInputStream(book.cover())) {
					cover.setImageBitmap(decode(input));
				}
			}
		} catch (Exception error) {
			PaperNotice.makeText(this, R.string.book_info_bad_cover, Toast.LENGTH_LONG).show();
			picked = null;
			cover.setVisibility(View.GONE);
			defaultCover.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads the whole stream into memory, checking the 16 << 20 (16,777,216 byte) cap before each
	 * chunk is written. A bounds-only decode gives the size, then the sample size doubles until
	 * the longer side is at most 1600: for 5000 by 3000 it goes 1, 2, 4, decoding about 1250 by
	 * 750.
	 */
	private static Bitmap decode(InputStream input) throws IOException {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int count; (count = input.read(buffer)) != -1;) {
			if (bytes.size() + count > 16 << 20) throw new IOException("Cover exceeds 16 MiB");
			bytes.write(buffer, 0, count);
		}
		byte[] data = bytes.toByteArray();
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
		// A bounds-only decode returns no bitmap; non-positive dimensions mean the data was not a
		// readable image.
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Invalid image");
		bounds.inSampleSize = 1;
		while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 1600) bounds.inSampleSize *= 2;
		bounds.inJustDecodeBounds = false;
		Bitmap result = BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
		if (result == null) throw new IOException("Invalid image");
		return result;
	}

	/**
	 * Checks run on the UI thread: the trimmed title must be non-empty and the language must pass
	 * validLanguage, otherwise the field gets an error and focus. picked, remove and the resolver
	 * are then copied into locals for the worker thread.
	 */
	private void save() {
		if (busy) return;
		String name = title.getText().toString().trim();
		String creator = author.getText().toString().trim();
		String code = language.getText().toString().trim();
		if (name.isEmpty()) {
			title.requestFocus();
			title.setError(getString(R.string.book_info_required));
			return;
		}
		if (!BookInformation.validLanguage(code)) {
			language.requestFocus();
			language.setError(getString(R.string.book_info_bad_language));
			return;
		}
		busy = true;
		Uri source = picked;
		boolean wasRemoved = remove;
		ContentResolver content = getContentResolver();
		// A picked image is decoded again with the same limits and stored as PNG bytes; png stays
		// null when no image was picked.
		new Thread(() -> {
			try {
				byte[] png = null;
				if (source != null) try (InputStream input = content.openInputStream(source); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
					Bitmap bitmap = decode(input);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
					bitmap.recycle();
					png = output.toByteArray();
				}
				BookInformation.save(_appSettings.getNotebookDirectory(), directory, name, creator, code, png, wasRemoved, cancel);
				// busy is cleared before the destroyed check so it resets either way; the result
				// carries the epub flag back to the caller.
				runOnUiThread(() -> {
					busy = false;
					if (isDestroyed()) return;
					setResult(RESULT_OK, new Intent().putExtra("epub", epub));
					finish();
				});
			} catch (Exception error) {
				// A failure shows its message in a dialog and leaves the screen in edit mode so
				// the user can retry.
				runOnUiThread(() -> {
					busy = false;
					if (!isDestroyed()) new AlertDialog.Builder(this).setMessage(error.getMessage()).setPositiveButton(android.R.string.ok, null).show();
				});
			}
		}, "book-information").start();
	}

	/**
	 * Only the cover picker's successful result is handled; a cancelled pick leaves the current
	 * choice alone.
	 */
	@Override protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		if (request == 7341 && result == RESULT_OK && data != null) {
			Uri previous = picked;
			boolean previousRemove = remove;
			picked = data.getData();
			remove = false;
			try {
				// The read grant is made persistable because the URI is kept in saved state and
				// read again after recreation.
				getContentResolver().takePersistableUriPermission(picked, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} catch (SecurityException ignored) {
				// A refused persistable grant is ignored and the URI is still used.
			}
			// preview catches bad images itself, so this path covers WorkspaceLibrary.read
			// failing.
			try {
				// On an error the previous cover choice is kept.
				preview(WorkspaceLibrary.read(directory));
			} catch (Exception ignored) {
				picked = previous;
				remove = previousRemove;
				PaperNotice.makeText(this, R.string.book_info_bad_cover, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Keys are written only once buildPage has created the fields; a null title means onCreate
	 * failed before building the page.
	 */
	@Override protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (title != null) {
			state.putString("title", title.getText().toString());
			state.putString("author", author.getText().toString());
			state.putString("language", language.getText().toString());
			state.putBoolean("remove", remove);
			state.putBoolean("editing", editing);
			if (picked != null) state.putString("picked", picked.toString());
		}
	}

	/**
	 * Fires the token so a running save can stop; the save's UI callbacks also check isDestroyed.
	 */
	@Override protected void onDestroy() {
		cancel.cancel();
		super.onDestroy();
	}
}
