/*
 * Lets the user browse device storage and returns one absolute path to the caller: either the
 * current directory or a tapped file whose extension fits the requested mode. show() rebuilds the
 * shared items list, either for a directory or, when given null, for a start view of volumes,
 * Downloads and the port's storage root; current being null is what marks that start view, and
 * back, up, choose and the button bar all branch on it. The Adapter draws items and asks badge()
 * for an extra line, which one background thread computes against the Spec and posts back into the
 * badges map on the main thread. The last chosen location is kept in State and reused when no
 * start directory is given.
 */
package org.evlavex.port.launcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Picks a file or a folder from the device's storage.
 * <p>
 * {@code MODE} decides what can be chosen: 1 a directory, 2 a zip, 3 a Windows {@code .exe}.
 */
public final class FileBrowserActivity extends Activity {
	/** Extra: 1 directory, 2 zip, 3 exe. Decides which kind of file is offered and what counts as a choice. */
	static final String MODE = "mode";
	/** Extra: directory to open in. */
	static final String START = "start";
	/** Result extra: absolute path. */
	static final String RESULT = "path";

	private Ui ui;
	private Spec spec;
	private int mode;

	/**
	 * Rebuilt whole by show() on the main thread; list positions index straight into it, so the
	 * click listener and getView depend on it matching the last notifyDataSetChanged.
	 */
	private final List<Item> items = new ArrayList<>();
	/** Badge lines already known, keyed by path; null while still being computed. */
	private final Map<String, String> badges = new HashMap<>();
	/**
	 * A single worker, so badge jobs run one at a time in submission order; onDestroy shuts it
	 * down without waiting for queued jobs.
	 */
	private final ExecutorService badgeWork = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Null means the start view rather than a directory.
	 */
	private File current;
	private Adapter adapter;
	private TextView path;
	private TextView empty;
	private LinearLayout bar;
	private TextView up;
	private TextView select;
	private ListView list;
	/**
	 * Only set on API 33 and above; onDestroy casts it back to unregister it.
	 */
	private Object backCallback;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		ui = new Ui(this);
		spec = Spec.get(this);
		// Without the extra the picker behaves as a folder picker.
		mode = getIntent().getIntExtra(MODE, Pickers.FOLDER);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackground(ui.backdrop());
		root.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8));

		TextView title = ui.label(//
				Texts.t(this, mode == Pickers.ZIP ? 49 //
						: mode == Pickers.GOG ? 177 : 48), //
				20, ui.text);
		title.setTypeface(ui.titleFont);
		root.addView(title);

		path = ui.label("", 12, ui.muted);
		root.addView(path);

		bar = new LinearLayout(this);
		up = ui.button("↑  " + Texts.t(this, 51), Ui.SECONDARY, this::up);
		select = ui.button(Texts.t(this, 50), Ui.PRIMARY, this::choose);
		select.setTextSize(15f);
		bar.addView(up, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f);
		right.leftMargin = ui.dp(8);
		bar.addView(select, right);
		LinearLayout.LayoutParams barLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		barLayout.topMargin = ui.dp(6);
		barLayout.bottomMargin = ui.dp(6);
		root.addView(bar, barLayout);

		FrameLayout content = new FrameLayout(this);
		list = new ListView(this);
		list.setDivider(null);
		list.setDividerHeight(ui.dp(6));
		adapter = new Adapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> open(items.get(position)));
		content.addView(list);

		empty = ui.label("", 15, ui.muted);
		empty.setGravity(Gravity.CENTER);
		content.addView(empty, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		setContentView(root);
		ui.edgeToEdge(root);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Routes the system back gesture to back(), the same path onBackPressed takes.
			OnBackInvokedCallback callback = this::back;
			backCallback = callback;
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback( //
					OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
		}

		String start = getIntent().getStringExtra(START);
		File directory = start != null ? new File(start) : null;
		// A start path naming a file or a missing entry climbs to its nearest existing ancestor,
		// e.g. /a/b/c.zip opens /a/b; reaching null falls through to the remembered location.
		while (directory != null && !directory.isDirectory())
			directory = directory.getParentFile();
		if (directory == null) {
			// Not given: continue where this picker left off.
			String last = State.get(this, "choices", "browser.last", "");
			if (!last.isEmpty() && new File(last).isDirectory())
				directory = new File(last);
		}
		// A still-null directory opens the start view.
		show(directory);
	}

	/** Permissions may only have been granted in system settings in the meantime. */
	@Override
	protected void onResume() {
		super.onResume();
		// With current unchanged this re-lists the same directory, or rebuilds the start view when
		// current is null.
		show(current);
	}

	@Override
	protected void onDestroy() {
		badgeWork.shutdownNow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null)
			getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback((OnBackInvokedCallback) backCallback);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		back();
	}

	private void back() {
		// From the start view back cancels the picker; anywhere else it moves up one level instead
		// of leaving.
		if (current == null) {
			setResult(RESULT_CANCELED);
			finish();
		} else
			up();
	}

	/** Upwards goes to the start view at the top level of each volume, not across to the next one. */
	private void up() {
		if (current == null)
			return;
		// Going up from a volume's root shows the start view rather than that root's parent.
		for (Storage.Volume volume : Storage.volumes(this))
			if (volume.root.equals(current)) {
				show(null);
				return;
			}
		File parent = current.getParentFile();
		// No parent, or one that cannot be read, lands on the start view instead of an empty
		// listing.
		show(parent != null && parent.canRead() ? parent : null);
	}

	private void choose() {
		// Only folder mode accepts the current directory; in the other modes the select button is
		// hidden and a choice happens by tapping a file in open().
		if (current == null || mode != Pickers.FOLDER)
			return;
		// Remembered: the directory itself for a folder choice.
		State.put(this, "choices", "browser.last", current.getAbsolutePath());
		setResult(RESULT_OK, new Intent().putExtra(RESULT, current.getAbsolutePath()));
		finish();
	}

	private void open(Item item) {
		// Files reaching here already passed the mode filter in show(), so a tap returns the file
		// at once.
		if (item.folder)
			show(item.file);
		else {
			// Remembered: the containing directory for a file choice.
			State.put(this, "choices", "browser.last", item.file.getParent());
			setResult(RESULT_OK, new Intent().putExtra(RESULT, item.file.getAbsolutePath()));
			finish();
		}
	}

	// #region Listing

	private void show(File directory) {
		items.clear();
		empty.setText("");
		// Checked on every call, so access granted in system settings shows up on the next
		// onResume.
		boolean allowed = Storage.allFiles(this);
		if (directory != null && allowed) {
			current = directory;
			path.setText(directory.getPath());
			File[] children = directory.listFiles();
			// listFiles gives null for a directory that cannot be read; the list then stays empty
			// with a message.
			if (children == null)
				empty.setText(Texts.t(this, 53));
			else {
				// Directories before files, then by name ignoring case, e.g. [b.zip, a.zip, A/]
				// becomes [A/, a.zip, b.zip].
				Arrays.sort(children, (a, b) -> {
					if (a.isDirectory() != b.isDirectory())
						return a.isDirectory() ? -1 : 1;
					return a.getName().compareToIgnoreCase(b.getName());
				});
				for (File child : children) {
					// Dot-prefixed entries are skipped, hidden folders included.
					if (child.getName().startsWith("."))
						continue;
					// Only folders and files of the wanted kind are listed.
					if (child.isDirectory())
						items.add(new Item(child, child.getName(), null, true));
					else if (mode == Pickers.ZIP && child.getName().toLowerCase(Locale.ROOT).endsWith(".zip"))
						items.add(new Item(child, child.getName(), Texts.size(this, child.length()), false));
					else if (mode == Pickers.GOG && child.getName().toLowerCase(Locale.ROOT).endsWith(".exe"))
						items.add(new Item(child, child.getName(), Texts.size(this, child.length()), false));
				}
				// Shown only when nothing is left after filtering.
				if (items.isEmpty())
					empty.setText(Texts.t(this, 52));
			}
		} else {
			current = null;
			path.setText(allowed ? "" : Texts.t(this, 40));
			// Each volume with its path and usable space, then Downloads and the port's storage
			// root only when they exist as directories.
			for (Storage.Volume volume : Storage.volumes(this))
				items.add(new Item(volume.root, volume.title, volume.root.getPath() + " · "
						+ Texts.fmt(this, 56, Texts.size(this, volume.root.getUsableSpace())), true));
			File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			if (downloads.isDirectory())
				items.add(new Item(downloads, Texts.t(this, 55), downloads.getPath(), true));
			File port = spec.storageRoot();
			if (!spec.storage.isEmpty() && port.isDirectory())
				items.add(new Item(port, spec.label, port.getPath(), true));
			// Without access the entries just built are dropped and the empty text becomes a tap
			// target that requests access.
			if (!allowed) {
				items.clear();
				empty.setText(Texts.t(this, 40));
				empty.setOnClickListener(view -> Storage.requestAllFiles(this, 1));
			}
		}
		// Up and the bar appear only inside a directory; select additionally needs folder mode.
		up.setVisibility(current != null ? View.VISIBLE : View.GONE);
		select.setVisibility(mode == Pickers.FOLDER && current != null ? View.VISIBLE : View.GONE);
		bar.setVisibility(current != null ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
		list.setSelection(0);
	}

	// #endregion

	// #region Badges

	/**
	 * What makes an entry relevant is shown before anyone taps it. Computed off the UI thread, because a
	 * zip central directory is no reason to stall scrolling.
	 */
	private void badge(Item item, TextView cell) {
		String key = item.file.getAbsolutePath();
		// containsKey separates seen from unseen even though the value may be null, both while
		// pending and when nothing was found, so each path is computed at most once and an empty
		// result is never retried.
		if (badges.containsKey(key)) {
			String line = badges.get(key);
			cell.setText(join(item.detail, line));
			return;
		}
		// The null placeholder stops rebinding the same row while scrolling from queuing the job
		// again.
		badges.put(key, null);
		badgeWork.execute(() -> {
			String line = null;
			try {
				// A folder names every part of every distribution for which Install.present
				// returns true against it.
				if (item.folder) {
					List<String> hit = new ArrayList<>();
					for (Spec.Distribution distribution : spec.distributions)
						for (Spec.Part part : distribution.parts)
							if (Install.present(part, item.file))
								hit.add(Texts.of(this, part.title));
					if (!hit.isEmpty())
						line = Texts.fmt(this, 57, String.join(", ", hit));
				} else if (mode == Pickers.ZIP)
					try (FileInputStream stream = new FileInputStream(item.file); Zip zip = new Zip(stream.getChannel())) {
						List<String> hit = new ArrayList<>();
						boolean all = true;
						for (Install.ArchivePart part : Install.plan(zip, spec)) {
							hit.add(Texts.of(this, part.part.title));
							if (part.compressed != 0)
								all = false;
						}
						if (!hit.isEmpty()) {
							line = Texts.fmt(this, 57, String.join(", ", hit));
							if (all)
								line += " · " + Texts.t(this, 58);
						}
					}
			} catch (Exception e) {
				// Not a zip, broken, split: the unlabelled entry says that by itself.
			}
			// Copied into a final local so the posted lambda can capture it.
			String result = line;
			// The map and adapter are only touched on the main thread; the refresh makes getView
			// pick up the line and the accent title colour.
			handler.post(() -> {
				badges.put(key, result);
				adapter.notifyDataSetChanged();
			});
		});
	}

	/**
	 * join(null, "x") gives "x", join("1 MB", null) gives "1 MB", join("1 MB", "x") gives "1 MB ·
	 * x".
	 */
	private static String join(String detail, String line) {
		if (detail == null || detail.isEmpty())
			return line;
		return line == null || line.isEmpty() ? detail : detail + " · " + line;
	}

	// #endregion

	/** One listed entry. */
	private static final class Item {
		final File file;
		final String title;
		final String detail;
		final boolean folder;

		Item(File file, String title, String detail, boolean folder) {
			this.file = file;
			this.title = title;
			this.detail = detail;
			this.folder = folder;
		}
	}

	private final class Adapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int index) {
			return items.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int index, View recycled, ViewGroup parent) {
			Item item = items.get(index);
			LinearLayout cell;
			TextView title;
			TextView detail;
			// Reused cells are read back by child position, title at 0 and detail at 1, matching
			// how new ones are built below.
			if (recycled instanceof LinearLayout) {
				cell = (LinearLayout) recycled;
				title = (TextView) cell.getChildAt(0);
				detail = (TextView) cell.getChildAt(1);
			} else {
				cell = new LinearLayout(FileBrowserActivity.this);
				cell.setOrientation(LinearLayout.VERTICAL);
				cell.setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(10));
				cell.setMinimumHeight(ui.dp(52));
				GradientDrawable shape = new GradientDrawable();
				shape.setColor(ui.cell);
				shape.setCornerRadius(ui.dp(12));
				cell.setBackground(shape);
				title = ui.label("", 16, ui.text);
				detail = ui.label("", 12, ui.muted);
				cell.addView(title);
				cell.addView(detail);
			}
			title.setText((item.folder ? "📁  " : "📦  ") + item.title);
			detail.setText(item.detail != null ? item.detail : "");
			// Start view entries never get a badge.
			if (current != null)
				badge(item, detail);
			// Accent only once a badge line is known and non-null; pending or empty results keep
			// the normal colour.
			title.setTextColor(badges.get(item.file.getAbsolutePath()) != null ? ui.accent : ui.text);
			// Hidden when there is neither detail nor a cached badge, so such rows show a single
			// line.
			detail.setVisibility(detail.getText().length() > 0 ? View.VISIBLE : View.GONE);
			return cell;
		}
	}
}
