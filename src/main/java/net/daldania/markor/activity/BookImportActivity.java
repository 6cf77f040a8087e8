/*
 * Drives the notebook-import review screen, building all its views in code and keeping the import
 * state in a headless coordinator fragment tagged "book-import". The buttons call the coordinator
 * to choose a root, rescan, cancel or submit, and title edits are pushed back to it. showImport
 * redraws the screen from the coordinator. In the review phase it rebuilds the row list (sorted
 * files with their parent folders, then rows for links from selected files to excluded ones) and
 * diffs it into the RecyclerView. Toggling a row's checkbox excludes or includes files in the
 * graph and then calls showImport again.
 */
package net.daldania.markor.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.daldania.markor.R;
import net.daldania.markor.frontend.AppThemeColors;
import net.daldania.markor.frontend.PaperEditText;

public final class BookImportActivity extends MarkorBaseActivity {
	private NotebookCollectionCoordinator owner;
	private EditText title;
	private TextView status;
	private Button root;
	private Button rescan;
	private Button submit;
	private RecyclerView list;
	private final List<String> rows = new ArrayList<>();
	/**
	 * Selected paths taken from the graph on each review render; bound rows read their checked
	 * state from it.
	 */
	private Set<String> chosen = new HashSet<>();

	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		LinearLayout main = new LinearLayout(this);
		main.setOrientation(LinearLayout.VERTICAL);
		main.setBackgroundColor(AppThemeColors.color(this, R.color.app_paper));
		Toolbar toolbar = new Toolbar(this);
		toolbar.setTitle(R.string.workspace_import_title);
		main.addView(toolbar, new LinearLayout.LayoutParams(-1, dp(56)));
		setContentView(main);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (toolbar.getNavigationIcon() != null) {
			Drawable icon = toolbar.getNavigationIcon().mutate();
			icon.setTint(AppThemeColors.resolve(this, R.attr.mdColorHeading));
			toolbar.setNavigationIcon(icon);
		}
		title = new PaperEditText(this);
		title.setSingleLine();
		title.setHint(R.string.workspace_import_name);
		title.setPadding(dp(20), dp(8), dp(20), dp(8));
		main.addView(title, new LinearLayout.LayoutParams(-1, -2));
		status = new TextView(this);
		status.setTextSize(14);
		status.setPadding(dp(20), dp(8), dp(20), dp(8));
		main.addView(status, new LinearLayout.LayoutParams(-1, -2));
		LinearLayout row = new LinearLayout(this);
		root = new Button(this);
		root.setText(R.string.workspace_import_root);
		root.setOnClickListener(v -> owner.chooseRoot());
		row.addView(root, new LinearLayout.LayoutParams(0, -2, 1));
		rescan = new Button(this);
		rescan.setText(R.string.workspace_import_rescan);
		rescan.setOnClickListener(v -> owner.rescan());
		row.addView(rescan, new LinearLayout.LayoutParams(0, -2, 1));
		main.addView(row);
		list = new RecyclerView(this);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(new Files());
		main.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
		LinearLayout buttons = new LinearLayout(this);
		Button cancel = new Button(this);
		cancel.setText(R.string.cancel);
		cancel.setOnClickListener(v -> owner.cancelImport());
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1));
		submit = new Button(this);
		submit.setText(R.string.workspace_import_title);
		submit.setOnClickListener(v -> {
			// A blank or whitespace-only title marks the field with an error and does not submit.
			if (title.getText().toString().trim().isEmpty()) {
				title.setError(getString(R.string.workspace_import_name));
				return;
			}
			// When selected files still link to excluded files, submitting first needs
			// confirmation; the positive button submits anyway.
			if (owner.graph() != null && owner.graph().brokenLinks() > 0) {
				new AlertDialog.Builder(this)
						.setMessage(R.string.workspace_import_incomplete)
						.setNegativeButton(R.string.cancel, null)
						.setPositiveButton(R.string.workspace_import_title,
								(d, i) -> owner.submitImport())
						.show();
				return;
			}
			owner.submitImport();
		});
		buttons.addView(submit, new LinearLayout.LayoutParams(0, -2, 1));
		main.addView(buttons);
		// The coordinator is looked up by tag first, so a recreated activity reuses the existing
		// one and its import state instead of starting a new import.
		owner = (NotebookCollectionCoordinator) getSupportFragmentManager()
				.findFragmentByTag("book-import");
		if (owner == null) {
			owner = new NotebookCollectionCoordinator();
			owner.setArguments(getIntent().getExtras());
			// commitNow attaches the fragment at once, because bookTitle() and showImport() are
			// called on it just below.
			getSupportFragmentManager().beginTransaction()
					.add(owner, "book-import").commitNow();
		}
		// The stored title is filled in before the watcher is added, so this initial setText is
		// not echoed back through setBookTitle.
		title.setText(owner.bookTitle());
		title.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			@Override
			public void onTextChanged(CharSequence s, int a, int b, int c) {
				owner.setBookTitle(s.toString());
			}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		showImport(owner);
	}

	void showImport(NotebookCollectionCoordinator value) {
		// Does nothing until onCreate has created the views.
		if (status == null) {
			return;
		}
		boolean review = value.phase().equals("review");
		boolean busy = value.phase().equals("copy") || value.phase().equals("scan")
				|| value.phase().equals("publish");
		title.setEnabled(!busy);
		submit.setEnabled(review && value.graph() != null);
		root.setEnabled(!busy);
		rescan.setEnabled(!busy);
		list.setEnabled(!busy);
		BookImportGraph graph = value.graph();
		if (!review || graph == null) {
			status.setText(value.statusText());
			if (busy) {
				// While busy, every row is rebound so its checkbox picks up the disabled state,
				// which binding derives from the phase.
				list.getAdapter().notifyItemRangeChanged(0, rows.size());
			}
			return;
		}
		chosen = graph.selected();
		String summary = getString(R.string.workspace_import_summary, chosen.size(),
				Formatter.formatFileSize(this, graph.selectedBytes()), graph.brokenLinks());
		// A non-empty review warning is appended to the summary through the problem format string.
		status.setText(value.reviewWarning().isEmpty() ? summary :
				getString(R.string.workspace_import_problem, summary, value.reviewWarning()));
		List<String> next = new ArrayList<>();
		Set<String> tree = new TreeSet<>();
		// Every file plus each of its parent folders (ending in '/'), sorted
		for (String path : graph.items.keySet()) {
			tree.add(path);
			// Adds each folder prefix including its slash: "a/b/c.md" adds "a/" (slash at 1), then
			// "a/b/" (slash at 3), then the search from 4 finds none. Sorted string order puts a
			// prefix such as "a/" ahead of the paths under it.
			for (int i = path.indexOf('/'); i >= 0; i = path.indexOf('/', i)) {
				tree.add(path.substring(0, i + 1));
				i++;
			}
		}
		next.addAll(tree);
		// Rows for links from selected files to files left out
		for (String path : chosen) {
			for (BookImportGraph.Edge edge : graph.items.get(path).edges) {
				if (edge.target != null && !chosen.contains(edge.target)) {
					// Broken-link rows look like "! a.md → raw"; the "! " prefix is what binding
					// uses to recognise them.
					next.add("! " + path + " \u2192 " + edge.raw);
				}
			}
		}
		List<String> previous = new ArrayList<>(rows);
		// Rows match by string equality. Contents are never reported equal, so every kept row is
		// still rebound and its checkbox reflects the new selection.
		DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
			@Override public int getOldListSize() { return previous.size(); }
			@Override public int getNewListSize() { return next.size(); }
			@Override public boolean areItemsTheSame(int a, int b) {
				return previous.get(a).equals(next.get(b));
			}
			@Override public boolean areContentsTheSame(int a, int b) {
				return false;
			}
		});
		rows.clear();
		rows.addAll(next);
		diff.dispatchUpdatesTo(list.getAdapter());
	}

	@Override
	public void onBackPressed() {
		// Back cancels the import through the coordinator instead of finishing directly.
		if (owner != null) {
			owner.cancelImport();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow behaves like back.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	private int dp(int value) {
		// Converts dp to pixels, e.g. 56 at density 2.0 gives 112.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	private final class Files extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@Override
		public int getItemCount() {
			return rows.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
			CheckBox box = new CheckBox(BookImportActivity.this);
			box.setTextSize(15);
			box.setMinHeight(dp(48));
			box.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
			return new RecyclerView.ViewHolder(box) {};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			String path = rows.get(position);
			CheckBox box = (CheckBox) holder.itemView;
			BookImportGraph graph = owner.graph();
			if (graph == null) {
				return;
			}
			// Captures the selection at bind time for the checked-state test.
			Set<String> included = chosen;
			boolean folder = path.endsWith("/");
			boolean broken = path.startsWith("! ");
			// "a/b/" gives 2 - 1 = 1, "a/b/c.md" gives 3 - 1 = 2. Indent is capped at 5 levels,
			// which is 72dp.
			int depth = path.split("/").length - 1;
			box.setPadding(dp(12 + Math.min(depth, 5) * 12), dp(6), dp(12), dp(6));
			// The recycled box's old listener is removed first, so setChecked during binding does
			// not fire it and change the graph.
			box.setOnCheckedChangeListener(null);
			String label = broken || !folder ? path : path.substring(0, path.length() - 1);
			if (graph.items.containsKey(path) && !graph.items.get(path).readable()) {
				label = getString(R.string.workspace_import_problem, label,
						getString(R.string.collection_unreadable));
			}
			box.setText(label);
			boolean checked = included.contains(path);
			if (folder) {
				checked = true;
				for (String child : graph.items.keySet()) {
					// A folder is ticked only when every file under its prefix is included. A
					// folder row always has at least one such file because folders come from file
					// paths.
					if (child.startsWith(path) && !included.contains(child)) {
						checked = false;
					}
				}
			}
			box.setChecked(checked);
			// Editable only in review, and never for broken-link rows or the entry file. For a
			// file it must also be readable.
			box.setEnabled(owner.phase().equals("review") && !broken &&
					!path.equals(graph.entry) && (folder || graph.items.get(path).readable()));
			box.setOnCheckedChangeListener((view, ticked) -> {
				// A folder toggle applies the same exclusion to every file whose path starts with
				// the folder prefix.
				if (folder) {
					for (String child : graph.items.keySet()) {
						if (child.startsWith(path)) {
							graph.exclude(child, !ticked);
						}
					}
				} else {
					graph.exclude(path, !ticked);
				}
				// Rebuilds rows and selection so folder states and broken-link rows reflect the
				// change.
				showImport(outerActivity().owner);
			});
		}
	}

	private BookImportActivity outerActivity() {
		return BookImportActivity.this;
	}
}
