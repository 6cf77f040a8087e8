/*
 * Robolectric tests of the file browser in two settings: as a fragment inside a host activity, and
 * as a dialog used as a picker. Before each test a notebook tree with hidden entries, a subfolder
 * and distinct modification times is built. Each test configures an Options object and reads the
 * rows back through the adapter. Visibility, sorting, search, back navigation, single pick with
 * dismissal and select-all multi-pick are checked against that tree.
 */
package net.daldania.opoc.frontend.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.daldania.markor.R;

@RunWith(RobolectricTestRunner.class)
public class GsFileBrowserTest {
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();
    private File _root, _notes;

    /** Hosts the browser fragment the way BrowserActivity does. */
    public static class Host extends AppCompatActivity implements GsFileBrowserFragment.FilesystemFragmentOptionsListener {
        /**
         * Static because Robolectric constructs the activity; each test has to set this before
         * building the Host, and the fragment reads it through getFilesystemFragmentOptions.
         */
        static GsFileBrowserOptions.Options options;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            final FrameLayout container = new FrameLayout(this);
            container.setId(R.id.browser__notebook_container);
            setContentView(container);
            // commitNow makes the fragment exist as soon as setup() returns, and tests find it
            // again by this tag.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.browser__notebook_container, GsFileBrowserFragment.newInstance(), "FilesystemViewerFragment")
                    .commitNow();
        }

        @Override
        public GsFileBrowserOptions.Options getFilesystemFragmentOptions(GsFileBrowserOptions.Options existingOptions) {
            return options;
        }
    }

    @Before
    public void createNotebook() throws IOException {
        // Tree: notes/ (deep.md, deep.txt), 我的书架/, .git/, b.md, A.md, c.txt and .hidden.md. Times
        // are in milliseconds and all differ in the root, so newest-first sorting gives a fixed
        // order.
        _root = _temp.newFolder("notebook");
        _notes = new File(_root, "notes");
        _notes.mkdir();
        new File(_root, "我的书架").mkdir();
        new File(_root, ".git").mkdir();
        file(_root, "b.md", 1_000_000L);
        file(_root, "A.md", 3_000_000L);
        file(_root, "c.txt", 2_000_000L);
        file(_root, ".hidden.md", 4_000_000L);
        file(_notes, "deep.md", 5_000_000L);
        file(_notes, "deep.txt", 5_000_000L);
    }

    private static void file(File folder, String name, long modified) throws IOException {
        final File file = new File(folder, name);
        file.createNewFile();
        file.setLastModified(modified);
    }

    private static List<String> titles(RecyclerView list) {
        // Binds every adapter position into a new holder and reads its title, so the list is read
        // without relying on RecyclerView laying out rows.
        final GsFileBrowserListAdapter adapter = (GsFileBrowserListAdapter) list.getAdapter();
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            final RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.opoc_filesystem_item__title)).getText().toString());
        }
        return titles;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notebookBrowserListsFoldersFirstWithoutHiddenItemsAndSortsAsChosen() {
        final GsFileBrowserOptions.Options options = new GsFileBrowserOptions.Options();
        options.listener = new GsFileBrowserOptions.SelectionListenerAdapter() {
            @Override
            public boolean isFsViewerItemVisible(File file) {
                // Hides that folder through the listener, while the dot entries .git and
                // .hidden.md are expected to drop out without any listener help.
                return !file.equals(new File(_root, "我的书架"));
            }
        };
        options.rootFolder = options.startFolder = _root;
        options.doSelectFile = options.doSelectFolder = options.doSelectMultiple = true;
        options.descModtimeInsteadOfParent = options.compactNotebookMode = options.showItemActions = true;
        Host.options = options;
        final Host host = Robolectric.buildActivity(Host.class).setup().get();
        final GsFileBrowserFragment fragment = (GsFileBrowserFragment) host.getSupportFragmentManager().findFragmentByTag("FilesystemViewerFragment");
        final RecyclerView list = fragment.getView().findViewById(R.id.opoc_filesystem_fragment__list);

        // Folders come first, then the files in name order.
        assertEquals(Arrays.asList("notes", "A.md", "b.md", "c.txt"), titles(list));

        fragment.showSortAction();
        idle();
        final AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        // The click position is the sort constant, so this relies on the dialog's items being in
        // the same order as those constants.
        sort.getListView().performItemClick(null, GsFileBrowserListAdapter.SORT_MODIFIED_NEWEST, 0);
        idle();
        // Newest first: A.md (3,000,000), c.txt (2,000,000), b.md (1,000,000); the folder stays on
        // top.
        assertEquals(Arrays.asList("notes", "A.md", "c.txt", "b.md"), titles(list));

        // Back leaves a subfolder, and at the root it is left to the activity.
        fragment.setCurrentFolder(_notes);
        assertEquals(Arrays.asList("deep.md", "deep.txt"), titles(list));
        // Back from the subfolder is consumed and returns to the root; at the root it gives false
        // so the activity handles it.
        assertEquals(true, fragment.onBackPressed());
        assertEquals(_root, fragment.getCurrentFolder());
        assertEquals(false, fragment.onBackPressed());
    }

    @Test
    public void markdownPickerFiltersSearchesBelowTheFolderAndReportsThePick() {
        final File[] picked = new File[1];
        final GsFileBrowserOptions.Options options = new GsFileBrowserOptions.Options();
        options.listener = new GsFileBrowserOptions.SelectionListenerAdapter() {
            @Override
            public void onFsViewerSelected(String request, File file, Integer lineNumber) {
                picked[0] = file;
            }
        };
        options.rootFolder = options.startFolder = _root;
        options.compactNotebookMode = options.fullScreenMode = options.descModtimeInsteadOfParent = true;
        options.homeButtonEnable = options.cancelButtonEnable = options.okButtonEnable = options.newDirButtonEnable = false;
        options.searchHint = R.string.wechat_writing_assistant_picker_search_hint;
        // Only names ending in .md pass, yet the expected rows below still include both folders,
        // and c.txt and .hidden.md are absent.
        options.fileOverallFilter = (context, file) -> file != null && file.getName().endsWith(".md");
        final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        GsFileBrowserDialog.newInstance(options).show(activity.getSupportFragmentManager(), "FilesystemViewerCreator");
        idle();
        final DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FilesystemViewerCreator");
        final RecyclerView list = dialog.getDialog().findViewById(R.id.opoc_filesystem_dialog__list);

        assertEquals(Arrays.asList("notes", "我的书架", "A.md", "b.md"), titles(list));

        ((EditText) dialog.getDialog().findViewById(R.id.opoc_filesystem_dialog__search)).setText("DEEP");
        assertEquals(Arrays.asList("deep.md"), titles(list));

        final RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        ((GsFileBrowserListAdapter) list.getAdapter()).bindViewHolder(holder, 0);
        // Clicking the row's root view picks the file; the dialog fragment is then gone, so a pick
        // dismisses it.
        holder.itemView.findViewById(R.id.opoc_filesystem_item__root).performClick();
        idle();
        assertEquals(new File(_notes, "deep.md"), picked[0]);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FilesystemViewerCreator"));
    }

    @Test
    public void chapterPickerSelectsAllFilesButNoFolders() {
        final List<File> chosen = new ArrayList<>();
        final GsFileBrowserOptions.Options options = new GsFileBrowserOptions.Options();
        options.listener = new GsFileBrowserOptions.SelectionListenerAdapter() {
            private GsFileBrowserListAdapter picker;

            @Override
            public void onFsViewerDoUiUpdate(GsFileBrowserListAdapter sender) {
                // Keeps the adapter the browser reports, so the neutral button handler can call
                // selectAll on it.
                picker = sender;
            }

            @Override
            public void onFsViewerNeutralButtonPressed(File currentFolder) {
                picker.selectAll();
            }

            @Override
            public void onFsViewerMultiSelected(String request, File... files) {
                chosen.addAll(Arrays.asList(files));
            }
        };
        options.startFolder = options.rootFolder = _root;
        options.restrictNavigationToRoot = true;
        options.doSelectFile = options.doSelectMultiple = true;
        // Keeps the dialog open after the callback, which the last assertion checks.
        options.dismissAfterCallback = false;
        options.neutralButtonText = R.string.book_select_all;
        options.fileOverallFilter = (context, file) -> file.isDirectory() || file.getName().endsWith(".md");
        final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        GsFileBrowserDialog.newInstance(options).show(activity.getSupportFragmentManager(), "FilesystemViewerCreator");
        idle();
        final DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FilesystemViewerCreator");

        dialog.getDialog().findViewById(R.id.opoc_filesystem_dialog__neutral).performClick();
        dialog.getDialog().findViewById(R.id.opoc_filesystem_dialog__ok).performClick();
        idle();
        // Only A.md and b.md are chosen: folders are not selected, c.txt fails the filter,
        // .hidden.md is not listed, and deep.md lies below the root.
        assertEquals(new HashSet<>(Arrays.asList(new File(_root, "A.md"), new File(_root, "b.md"))), new HashSet<>(chosen));
        assertEquals(dialog, activity.getSupportFragmentManager().findFragmentByTag("FilesystemViewerCreator"));
    }
}
