/*
 * Shows a bottom sheet grid of reading fonts for one display profile, three cards per row:
 * registry fonts first, then imported files, then a "+" import card. The constructor inflates the
 * sheet, wires the close and dismiss handlers, draws once and shows the sheet. While the grid is
 * attached, the tasks object calls render back, so cards keep up with download badges, failures
 * and the selection. Import results come through the static onActivityResult, which the hosting
 * activity must forward, and the picked document goes to the tasks object for the profile implied
 * by the request code. The changed callback runs on dismissal if the activity is still alive.
 */
package net.daldania.markor.frontend;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.daldania.markor.R;
import net.daldania.markor.format.markdown.MarkdownFont;
import net.daldania.markor.format.markdown.MarkdownFontDownloadManager;
import net.daldania.markor.format.markdown.MarkdownFontRegistry;
import net.daldania.markor.format.markdown.ReadingFontFiles;
import net.daldania.markor.format.markdown.ReadingFontTasks;
import net.daldania.markor.model.ReaderDisplayProfile;

public final class ReadingFontPickerDialog {
private final Activity activity;
private final BottomSheetDialog dialog;
private final LinearLayout grid;
/**
 * Cards keyed by font id in grid order, including the "+" card; cleared and refilled whenever the
 * library revision changes.
 */
private final Map<String, View> cards = new LinkedHashMap<>();
private final ReadingFontTasks tasks;
private final ReaderDisplayProfile profile;
private final boolean epub;
private final Runnable observer = this::render;
/**
 * Library revision the grid was last built for; -1 forces the first render to build it.
 */
private int fontRevision = -1;

private ReadingFontPickerDialog(Activity activity, ReaderDisplayProfile profile, boolean epub, Runnable changed) {
this.activity = activity;
this.profile = profile;
this.epub = epub;
tasks = ReadingFontTasks.get(activity);
dialog = new BottomSheetDialog(activity);
dialog.setContentView(R.layout.reader_font_picker_bottom_sheet);
grid = dialog.findViewById(R.id.reader_font_picker__grid);
View close = dialog.findViewById(R.id.reader_font_picker__close);
// If the layout lacks either view, the sheet is neither wired nor shown.
if (grid == null || close == null) {return;}
// Observing only while attached ties the observer to the sheet's window, so a dismissed sheet
// stops receiving render calls.
grid.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
@Override public void onViewAttachedToWindow(View view) {tasks.observe(observer);}
@Override public void onViewDetachedFromWindow(View view) {tasks.unobserve(observer);}
});
close.setOnClickListener(v -> dialog.dismiss());
dialog.setOnDismissListener(d -> {
if (changed != null && alive(activity)) {changed.run();}
});
render();
dialog.show();
}

public static void show(Activity activity, ReaderDisplayProfile profile, boolean epub, Runnable changed) {
if (alive(activity)) {new ReadingFontPickerDialog(activity, profile, epub, changed);}
}

// Request code 7344 imports for the reading profile, 7343 for browsing
public static boolean onActivityResult(Activity activity, int request, int result, Intent data, boolean epub) {
// Both font request codes return true even when the pick was cancelled, so the caller treats the
// result as handled; any other code returns false.
if (request != 7343 && request != 7344) {return false;}
if (result == Activity.RESULT_OK && data != null && data.getData() != null) {
ReaderDisplayProfile configured = request == 7344 ? ReaderDisplayProfile.READING : ReaderDisplayProfile.BROWSE;
// The error arrives as a string that is empty on success; the toast appears only if the activity
// survived the import.
ReadingFontTasks.get(activity).importFile(configured, data.getData(), epub, error -> {
if (!error.isEmpty() && alive(activity)) {PaperNotice.makeText(activity, error, Toast.LENGTH_LONG).show();}
});
}
return true;
}

private void render() {
if (!alive(activity)) {return;}
// Rebuilding only on a new revision keeps selection-only changes cheap, because the existing cards
// are just restyled.
int revision = tasks.libraryRevision();
if (fontRevision != revision) {
fontRevision = revision;
List<String> ids = new ArrayList<>();
for (MarkdownFont font : MarkdownFontRegistry.getFonts()) {ids.add(font.getId());}
ids.addAll(ReadingFontFiles.imports(activity));
ids.add("+");
grid.removeAllViews();
cards.clear();
// Rows take three ids at a time; for example, seven ids give rows starting at 0, 3 and 6, and the
// last row holds one card and two spacers.
for (int start = 0; start < ids.size(); start += 3) {addRow(ids, start);}
}
String selected = tasks.selected(profile);
// The "+" card has no tag, badge or check mark, so update skips it.
for (String id : cards.keySet()) {if (!"+".equals(id)) {update(id, id.equals(selected));}}
}

private void addRow(List<String> ids, int start) {
LinearLayout row = new LinearLayout(activity);
row.setOrientation(LinearLayout.HORIZONTAL);
grid.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
// Zero width with weight 1 and 5 dp margins on every side splits each row into three equal columns
// that are 56 dp tall.
int margin = dp(5);
for (int column = 0; column < 3; column++) {
LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(56), 1F);
params.setMargins(margin, margin, margin, margin);
int index = start + column;
if (index < ids.size()) {add(row, ids.get(index), params);}
else {row.addView(new android.widget.Space(activity), params);}
}
}

private void add(LinearLayout row, String id, LinearLayout.LayoutParams params) {
FrameLayout card = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.reader_font_picker_item, row, false);
row.addView(card, params);
cards.put(id, card);
TextView title = card.findViewById(R.id.reader_font_picker__item_title);
if ("+".equals(id)) {
title.setText(R.string.reading_font_import);
card.setContentDescription(activity.getString(R.string.reading_font_import));
card.setOnClickListener(v -> {
Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
// The READING profile uses 7344 and any other profile uses 7343; onActivityResult maps the code
// back to a profile.
try {activity.startActivityForResult(intent, profile == ReaderDisplayProfile.READING ? 7344 : 7343);}
catch (RuntimeException e) {PaperNotice.makeText(activity, R.string.font_error_read, Toast.LENGTH_LONG).show();}
});
return;
}
String name = ReadingFontFiles.title(activity, id);
// The title is stored as the tag because update rebuilds the content descriptions from it.
card.setTag(name);
title.setText(name);
int preview = preview(id);
if (preview != 0) {
android.widget.ImageView image = card.findViewById(R.id.reader_font_picker__item_preview);
image.setImageResource(preview);
image.setVisibility(View.VISIBLE);
title.setVisibility(View.GONE);
}
card.setOnClickListener(v -> {
// This is decided before choose runs, so only the system font or an already downloaded font closes
// the sheet; others leave it open.
boolean closes = "system".equals(id) || MarkdownFontDownloadManager.isDownloaded(activity, id);
String error = tasks.failure(id);
// An earlier failure is shown, but the choice is still passed to tasks.
if (!error.isEmpty()) {PaperNotice.makeText(activity, error, Toast.LENGTH_LONG).show();}
tasks.choose(profile, id, epub);
if (closes) {dialog.dismiss();}
});
View more = card.findViewById(R.id.reader_font_picker__item_actions);
more.setOnClickListener(v -> menu(more, id));
// Long press opens the same menu; menu returns false while the actions button is hidden, so the
// long press is not consumed then.
card.setOnLongClickListener(v -> menu(more, id));
}

private void update(String id, boolean selected) {
View card = cards.get(id);
// Badge and failure are empty strings when absent, which hides the badge and leaves them out of
// the description.
String badge = tasks.badge(id);
String error = tasks.failure(id);
TextView download = card.findViewById(R.id.reader_font_picker__item_download_badge);
download.setVisibility(badge.isEmpty() ? View.GONE : View.VISIBLE);
download.setText(badge);
card.setSelected(selected);
card.findViewById(R.id.reader_font_picker__item_title).setSelected(selected);
card.findViewById(R.id.reader_font_picker__item_check).setVisibility(selected ? View.VISIBLE : View.GONE);
android.widget.ImageView preview = card.findViewById(R.id.reader_font_picker__item_preview);
// Only the selected card's preview image is tinted teal; the others have their filter cleared.
if (selected) {preview.setColorFilter(activity.getResources().getColor(R.color.app_teal), PorterDuff.Mode.SRC_IN);}
else {preview.clearColorFilter();}
String name = card.getTag().toString();
card.setContentDescription(name + (badge.isEmpty() ? "" : "\uff0c" + badge) + (error.isEmpty() ? "" : "\uff0c" + error));
View more = card.findViewById(R.id.reader_font_picker__item_actions);
more.setContentDescription(name + "\uff0c" + activity.getString(R.string.reading_font_actions));
// The actions button appears only for fonts with an active task or a downloaded file, which are
// the cases the menu can cancel or remove.
more.setVisibility(tasks.active(id) || MarkdownFontDownloadManager.isDownloaded(activity, id) ? View.VISIBLE : View.GONE);
}

private boolean menu(View anchor, String id) {
// This guards the long-press path, where the button may be hidden.
if (anchor.getVisibility() != View.VISIBLE) {return false;}
PopupMenu popup = new PopupMenu(activity, anchor);
// The state is captured when the menu opens, so the single item cancels or removes based on that
// moment.
boolean active = tasks.active(id);
popup.getMenu().add(active ? R.string.reading_font_cancel : R.string.reading_font_remove);
popup.setOnMenuItemClickListener(item -> {
if (active) {tasks.cancel(id);}
else {tasks.remove(id);}
return true;
});
popup.show();
return true;
}

private static int preview(String id) {
// Fonts with a bundled preview image show it instead of their title text; 0 means there is no
// preview.
switch (id) {
case "ma-shan-zheng": return R.drawable.font_preview_ma_shan_zheng;
case "lxgw-wenkai": return R.drawable.font_preview_lxgw_wenkai;
case "lxgw-marker-gothic": return R.drawable.font_preview_lxgw_marker_gothic;
case "zcool-xiaowei": return R.drawable.font_preview_zcool_xiaowei;
case "noto-serif-sc": return R.drawable.font_preview_noto_serif_sc;
case "noto-sans-sc": return R.drawable.font_preview_noto_sans_sc;
case "zhuque-fangsong": return R.drawable.font_preview_zhuque_fangsong;
default: return 0;
}
}

/**
 * Converts dp to pixels by density; for example, 56 dp at density 2.75 rounds to 154 px.
 */
private int dp(int value) {return Math.round(value * activity.getResources().getDisplayMetrics().density);}
private static boolean alive(Activity activity) {return activity != null && !activity.isFinishing() && !activity.isDestroyed();}
}
