/*
 * Shows a file picker as a dialog fragment. The options passed to newInstance decide the theme,
 * the visible buttons, the search field and the start folder. Their SelectionListener hears about
 * picks, OK, neutral presses, cancels and newly created folders. A GsFileBrowserListAdapter does
 * the listing, searching and selection; the dialog wires its views to it and redraws status in
 * updateViewState whenever the adapter signals a change. Back presses go through navigateBack
 * before the dialog may cancel, and a dialog recreated without options closes itself.
 */
package net.daldania.opoc.frontend.filebrowser;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import net.daldania.markor.R;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.opoc.wrapper.GsTextWatcherAdapter;

/**
 * File browser in a dialog, for picking files or a folder. What it offers and whom it reports
 * to come from the options.
 */
public class GsFileBrowserDialog extends DialogFragment {
    /**
     * Set only by newInstance, so it is null after the system recreates the fragment; onCreate,
     * onCreateDialog, onCreateView, onStart and onCancel check for that.
     */
    private GsFileBrowserOptions.Options _options;
    private GsFileBrowserListAdapter _adapter;
    private EditText _search;
    private TextView _location, _empty;
    /**
     * The folder that updateViewState last saw, used to tell a real folder change from a refresh
     * of the same folder.
     */
    private File _shownFolder;

    /** The options hold callbacks, so they are kept in the instance and not in its arguments. */
    public static GsFileBrowserDialog newInstance(final GsFileBrowserOptions.Options options) {
        final GsFileBrowserDialog dialog = new GsFileBrowserDialog();
        dialog._options = options;
        return dialog;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the options and whoever waited for the answer are gone.
        if (_options == null) dismissAllowingStateLoss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        // Without options a plain dialog is returned, since onCreate has already asked for
        // dismissal.
        if (_options == null) return super.onCreateDialog(savedInstanceState);
        return new AppCompatDialog(requireContext(), _options.fullScreenMode
                ? R.style.Theme_Mdviewer_FullScreenDialog : R.style.Theme_AppCompat_DayNight_Dialog_Rounded) {
            @Override
            public void onBackPressed() {
                // navigateBack consumes the press while there is search text, a selection or a
                // parent folder. Only after that does the default handling cancel the dialog,
                // which reaches onCancel.
                if (!navigateBack()) super.onBackPressed();
            }
        };
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // Without options there is no view, so onViewCreated is never called and may use _options
        // without a check.
        return _options == null ? null : inflater.inflate(R.layout.opoc_filesystem_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final GsFileBrowserOptions.SelectionListener listener = _options.listener;
        // The listener may still adjust the options here, before any of them is read below.
        if (listener != null) listener.onFsViewerConfig(_options);
        final TextView title = view.findViewById(R.id.opoc_filesystem_dialog__title);
        _location = view.findViewById(R.id.opoc_filesystem_dialog__location);
        _empty = view.findViewById(R.id.opoc_filesystem_dialog__empty);
        _search = view.findViewById(R.id.opoc_filesystem_dialog__search);
        if (_options.titleText != 0) title.setText(_options.titleText);
        if (_options.titleTextColor != 0) {
            title.setTextColor(ContextCompat.getColor(requireContext(), _options.titleTextColor));
            _location.setTextColor(ContextCompat.getColor(requireContext(), _options.titleTextColor));
        }

        _adapter = new GsFileBrowserListAdapter(requireContext(), _options);
        _adapter._uiUpdateHandler = this::updateViewState;
        // A picked item is reported with no line number, and the dialog closes if the options ask
        // for that.
        _adapter._fileSelectedHandler = file -> {
            if (listener != null) listener.onFsViewerSelected(getTag(), file, null);
            if (_options.dismissAfterCallback) dismiss();
        };
        final RecyclerView list = view.findViewById(R.id.opoc_filesystem_dialog__list);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(_adapter);

        _search.setVisibility(_options.searchHint != 0 ? View.VISIBLE : View.GONE);
        if (_options.searchHint != 0) _search.setHint(_options.searchHint);
        // Each edit of the search text is pushed to the adapter as the new query.
        _search.addTextChangedListener(GsTextWatcherAdapter.after(text -> _adapter.setSearchQuery(text.toString())));

        final View home = view.findViewById(R.id.opoc_filesystem_dialog__home);
        home.setVisibility(_options.homeButtonEnable ? View.VISIBLE : View.GONE);
        // Home goes through openFolder, which clears the search before listing the root, so the
        // root is not filtered.
        home.setOnClickListener(ignored -> openFolder(_options.rootFolder));
        final View newFolder = view.findViewById(R.id.opoc_filesystem_dialog__new_folder);
        newFolder.setVisibility(_options.newDirButtonEnable ? View.VISIBLE : View.GONE);
        newFolder.setOnClickListener(ignored -> showNewFolderDialog());

        final Button ok = view.findViewById(R.id.opoc_filesystem_dialog__ok);
        ok.setVisibility(_options.okButtonEnable ? View.VISIBLE : View.GONE);
        ok.setOnClickListener(ignored -> confirm());
        final Button cancel = view.findViewById(R.id.opoc_filesystem_dialog__cancel);
        cancel.setVisibility(_options.cancelButtonEnable ? View.VISIBLE : View.GONE);
        cancel.setOnClickListener(ignored -> {
            if (listener != null) listener.onFsViewerCancel(getTag());
            dismiss();
        });
        final Button neutral = view.findViewById(R.id.opoc_filesystem_dialog__neutral);
        // INVISIBLE rather than GONE keeps the neutral button's space in the layout when it is
        // unused.
        neutral.setVisibility(_options.neutralButtonText != 0 ? View.VISIBLE : View.INVISIBLE);
        if (_options.neutralButtonText != 0) neutral.setText(_options.neutralButtonText);
        neutral.setOnClickListener(ignored -> {
            if (listener != null) listener.onFsViewerNeutralButtonPressed(_adapter.getCurrentFolder());
        });

        // startFolder wins over rootFolder when both are set.
        _adapter.loadFolder(_options.startFolder != null ? _options.startFolder : _options.rootFolder);
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        // Nothing is done without options or before the dialog has a window. For example, a 2000
        // px tall screen gives a 1600 px floating dialog, while full-screen mode fills the screen.
        if (_options == null || dialog == null || dialog.getWindow() == null) return;
        // A floating dialog takes four fifths of the screen height, so the list has room.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, _options.fullScreenMode
                ? ViewGroup.LayoutParams.MATCH_PARENT
                : Math.round(getResources().getDisplayMetrics().heightPixels * 0.8f));
    }

    @Override
    public void onCancel(@NonNull final DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel by back press or outside touch tells the listener, just as the Cancel button
        // does.
        if (_options != null && _options.listener != null) _options.listener.onFsViewerCancel(getTag());
    }

    private void openFolder(final File folder) {
        // Clearing the text first lets the text watcher reset the adapter's query before the
        // folder loads.
        _search.setText("");
        _adapter.loadFolder(folder);
    }

    /** Back clears the search, then the selection, then goes up; at the root it cancels. */
    private boolean navigateBack() {
        if (_adapter == null) return false;
        if (_search.length() > 0) {
            _search.setText("");
        } else if (_adapter.areItemsSelected()) {
            _adapter.clearSelection();
        } else if (_adapter.canGoUp()) {
            _adapter.goUp();
        } else {
            // With nothing left to undo, returning false lets the dialog cancel.
            return false;
        }
        return true;
    }

    /**
     * OK reports the selected items, or else the current folder when folders are picked. With
     * nothing to report the dialog stays.
     */
    private void confirm() {
        final GsFileBrowserOptions.SelectionListener listener = _options.listener;
        // With multi-select on, a non-empty selection wins over the current folder, even when
        // folders are being picked.
        if (_options.doSelectMultiple && _adapter.areItemsSelected()) {
            if (listener != null) listener.onFsViewerMultiSelected(getTag(), _adapter.getCurrentSelection().toArray(new File[0]));
        } else if (_options.doSelectFolder && _adapter.getCurrentFolder() != null) {
            if (listener != null) listener.onFsViewerSelected(getTag(), _adapter.getCurrentFolder(), null);
        } else {
            PaperNotice.makeText(requireContext(), R.string.file_browser_nothing_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only a reported answer may close the dialog.
        if (_options.dismissAfterCallback) dismiss();
    }

    private void showNewFolderDialog() {
        final EditText input = new EditText(requireContext());
        input.setSingleLine(true);
        input.setHint(R.string.browser_new_folder_hint);
        new AlertDialog.Builder(requireContext(), R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setTitle(R.string.create_folder)
                .setView(input)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.create_folder, (dialog, which) -> {
                    if (_adapter == null) return;
                    // A null result means the folder could not be created. On success the listener
                    // hears that files changed.
                    if (_adapter.createDirectoryHere(input.getText()) == null) {
                        PaperNotice.makeText(requireContext(), R.string.browser_create_folder_failed, Toast.LENGTH_SHORT).show();
                    } else if (_options.listener != null) {
                        _options.listener.onFsViewerFilesChanged();
                    }
                })
                .show();
    }

    private void updateViewState() {
        // The adapter may call back before the view exists or after it is gone.
        if (_adapter == null || getView() == null) return;
        final File folder = _adapter.getCurrentFolder();
        // Opening a folder from the search matches ends the search.
        if (folder != null && !folder.equals(_shownFolder) && _adapter.getSearchQuery().isEmpty()) _search.setText("");
        _shownFolder = folder;
        // The location text comes from the adapter, and is empty while no folder is loaded.
        _location.setText(folder == null ? "" : _adapter.location(folder));
        // The empty-state message tells an empty folder apart from a search with no matches.
        _empty.setVisibility(_adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        _empty.setText(_adapter.getSearchQuery().isEmpty() ? R.string.file_browser_empty_folder : R.string.file_browser_no_matches);
    }
}
