/*
 * Builds and runs the launcher screen, entirely in code, as a set of numbered sections. The
 * sections are 0 distributions, 5 files, 40 permissions, 59 renderer, 72 options, 74 space, 90
 * update, 98 textures and 80 about. Each refresh call rebuilds the listed sections from current
 * state, and note() shows a message in one section with recovery buttons for errors. onCreate runs
 * migration and recovery, and GPU detection, on worker threads; launchWhenReady waits for both and
 * may then start or resume the game without a tap. Long work runs as Work jobs: startJob may first
 * ask for notification permission, runJob starts the job, the watcher polls it every 250 ms, and
 * finished() reports the outcome. An opened archive travels through the pending fields from
 * readArchive to askImport and then to unpack or mount, and dropPending closes it.
 */
package org.evlavex.port.launcher;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;

import org.evlavex.port.PortSettings;

/**
Launcher screen: game files, renderer, options, textures, cleanup, updates and
about, and finally the hand-over to Launch.
*/
public final class LauncherActivity extends Activity {

	/** Intent extra that keeps the screen open instead of auto-launching. */
	static final String EXTRA_SHOW = "launcher.show";

	/** True while the screen is resumed. */
	static volatile boolean visible;

	/**
	 * Request codes passed to pickers and permission requests; onActivityResult dispatches on
	 * them. Every permission request shares ASK_PERMISSION, so onRequestPermissionsResult acts on
	 * pendingJob and pendingPlay rather than on the code.
	 */
	private static final int ASK_FOLDER = 1;
	private static final int ASK_ZIP = 2;
	private static final int ASK_TARGET = 3;
	private static final int ASK_PERMISSION = 4;
	private static final int ASK_DRIVER = 5;
	private static final int ASK_GOG = 6;
	private static final int ASK_GOG_TARGET = 7;
	/**
	 * Used both as the probeWatch polling interval and as the retry delay in play() while a
	 * running probe still decides the renderer.
	 */
	private static final long PROBE_POLL_MS = 400L;
	/** startTextures format that removes the original textures. */
	private static final int TEX_REMOVE_ORIGINALS = -1;

	/**
	 * Loaded in onCreate and read by almost every method; selected is set there too and later
	 * reassigned by play, pickFolder, card clicks and the import paths.
	 */
	private Spec spec;
	private PortHooks hooks;
	private Spec.Distribution selected;
	private Gpu gpu;
	private Ui ui;

	/** Busy label; actions stay disabled while it is set. */
	private String busy;
	/**
	 * Section that setBusy last marked busy; setBusy(null) clears the note in this same section,
	 * so it must still hold the busy section when the work ends.
	 */
	private int busySection = 5;
	/** Set until startup migration and recovery have finished. */
	private boolean initializing = true;
	/**
	 * Also read by the State.update lambda that note() runs on a worker thread; it is saved in
	 * instance state and copied into the diagnostics report.
	 */
	private volatile String lastError = "";
	/**
	 * Both maps are keyed by section number and filled lazily. They keep the same message view and
	 * notice column across rebuilds, so a note survives removeAllViews and is re-attached to the
	 * new card.
	 */
	private final Map<Integer, TextView> notes = new HashMap<>();
	private final Map<Integer, LinearLayout> notices = new HashMap<>();

	/**
	 * Shortcut for an error in the files section 5, with its folder and archive recovery buttons.
	 */
	private void error(String message) {
		note(message, true);
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);

		// The stored last distribution id and last error are read synchronously here, before any
		// view exists.
		spec = Spec.get(this);
		hooks = PortHooks.of(this);
		String asked = State.get(this, "choices", "last", "");
		lastError = State.get(this, "choices", "lastError", "");

		// A distribution named in the intent wins over the stored choice; an unknown id makes
		// spec.distribution return null, and the first distribution is used instead.
		String asking = getIntent().getStringExtra(Launch.EXTRA_DISTRIBUTION);
		selected = spec.distribution(asking != null ? asking : asked);
		if (selected == null) selected = spec.distributions.get(0);
		// Auto-launch only on a fresh start with no job running.
		autoLaunchPending = state == null && Work.current == null;
		// Both pending flags are cleared by onUserInteraction, so a touch before startup finishes
		// cancels any hands-free start.
		playRequestedPending = state == null
			&& getIntent().getBooleanExtra(Launch.EXTRA_PLAY, false);

		ui = new Ui(this);
		// Restored instance state overrides the stored lastError and brings back fold states and
		// any folder or installer pick that was in progress.
		if (state != null) {
			filesExpanded = state.getBoolean("filesExpanded");
			promptedFiles = state.getString("promptedFiles");
			texturesExpanded = state.getBoolean("texturesExpanded");
			lastError = state.getString("lastError", lastError);
			folderDistribution = state.getString("folderDistribution");
			folderPermissionPending = state.getBoolean("folderPermissionPending");
			gogSetup = state.getString("gogSetup");
			gogDistribution = state.getString("gogDistribution");
		}
		build();
		// From API 33 the back gesture simply finishes the screen; the callback is kept as an
		// Object and cast back in onDestroy when it is unregistered.
		if (Build.VERSION.SDK_INT >= 33) {
			OnBackInvokedCallback callback = this::finish;
			backCallback = callback;
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
				OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
		}
		Work.WorkService.channel(this);

		// The files section shows text 88 while migration runs; the success callback replaces it
		// with text 33 or clears it.
		note(5, Texts.t(this, 88), false);
		Spec.Distribution initial = selected;
		// Migration always runs, but recovery is skipped while a Work job is busy, so a running
		// import is not recovered under its feet; the result is true only when recover() restored
		// something.
		background(() -> {
			Launch.migrate(this, hooks);
			return !Work.busy() && recover();
		}, migrated -> {
			// Cleared before launchWhenReady and refresh so idle() and the section builders see
			// startup as done.
			initializing = false;
			// Re-read the last choice unless a distribution was asked for.
			if (selected == initial && asking == null) {
				Spec.Distribution last = spec.distribution(State.get(this, "choices", "last", ""));
				if (last != null) selected = last;
			}
			note(5, migrated ? Texts.t(this, 33) : null, false);
			// launchWhenReady returns true when the activity is finishing, and a refresh then
			// would only rebuild views about to be destroyed.
			if (!launchWhenReady()) refresh();
		}, failure -> {
			// A failed migration cancels both hands-free paths and shows the failure in the files
			// section.
			initializing = false;
			playRequestedPending = false;
			autoLaunchPending = false;
			note(5, Texts.failure(this, Failure.of(failure)), true);
			refresh();
		});
		// GPU detection runs in parallel with migration; whichever callback finishes last passes
		// the checks in launchWhenReady, since it needs both initializing false and, where
		// required, a gpu.
		background(() -> Gpu.get(this), detected -> {
			gpu = detected;
			// Only the distribution, renderer and texture sections depend on the GPU, so only they
			// are rebuilt.
			if (!launchWhenReady()) refresh(0, 59, 98);
		}, null);
		// A due check runs silently: with manual false, neither "up to date" nor a failure is
		// shown.
		if (Updates.due(this)) checkUpdates(false);
	}

	private boolean playRequestedPending;
	private boolean autoLaunchPending;

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		playRequestedPending = false;
		autoLaunchPending = false;
	}

	/** Both startup and GPU detection are required before a hands-free launch. */
	private boolean launchWhenReady() {
		// Example: a distribution with one renderer whose mode is not Vulkan does not need the
		// GPU, so this passes as soon as initializing is false.
		if (initializing || gpu == null && needsGpu(selected)) return false;
		// The auto flag is consumed before trying, so auto-launch is attempted at most once per
		// fresh start even if it declines.
		boolean auto = autoLaunchPending;
		autoLaunchPending = false;
		if (auto && autoLaunch()) return true;
		if (playRequestedPending) {
			playRequestedPending = false;
			playRequested();
		}
		// playRequested returns nothing, so isFinishing reports whether it resumed or started the
		// game and the caller must skip its refresh.
		return isFinishing();
	}

	/**
	 * Actions are allowed only after startup, with no busy label and no Work job running.
	 */
	private boolean idle() {
		return !initializing && busy == null && !Work.busy();
	}

	/** The renderer choice depends on GPU capabilities. */
	private boolean needsGpu(Spec.Distribution distribution) {
		// Examples: renderers [a, b] gives true; [a] gives true only when mode a is a Vulkan kind;
		// an empty list gives false.
		return distribution.renderers.size() > 1
			|| distribution.renderers.size() == 1
				&& spec.mode(distribution.renderers.get(0)).vulkanKind();
	}

	/** Resumes a running game or plays the selected one when it is ready. */
	private void playRequested() {
		// Silently does nothing when the screen is closing or anything is busy; the request was
		// already consumed by launchWhenReady.
		if (isFinishing() || isDestroyed() || busy != null || Work.busy()) return;
		if (Launch.running(this, selected)) {
			Launch.resume(this, selected);
			finish();
			return;
		}
		// A distribution that is absent or not ready stays on screen, where its card shows what is
		// missing.
		if (Launch.present(this, selected) && ready(selected))
			play(selected);
	}

	/**
	 * Declines when the spec disables auto-launch, when the intent asked to keep the screen open
	 * with EXTRA_SHOW, or while a job runs.
	 */
	private boolean autoLaunch() {
		if (!spec.autoLaunch || getIntent().getBooleanExtra(EXTRA_SHOW, false)
			|| Work.busy()) return false;
		// Any hook-reported installation problem, in any distribution, keeps the screen open so
		// the conflict can be shown.
		if (installationConflict() != null) return false;
		if (Launch.running(this, selected)) {
			Launch.resume(this, selected);
			finish();
			return true;
		}
		Properties prior = State.read(this, State.launch(selected.id));
		// Only a distribution that already reached the game with this build starts directly.
		if (!"1".equals(prior.getProperty("reached"))
			|| !Launch.build(this).equals(prior.getProperty("build"))
			|| !ready(selected)
			|| needsAllFiles() && !Storage.allFiles(this))
			return false;
		// When the game activity cannot be resolved, auto-launch reports false and launchWhenReady
		// goes on to any requested play.
		try {
			Launch.start(this, selected, effectiveRenderer(selected), hooks);
		} catch (ActivityNotFoundException ignored) {
			return false;
		}
		finish();
		return true;
	}

	/**
	 * Returns null when there are no renderers or when the GPU is needed but unknown. A single
	 * non-Vulkan renderer is used without evaluation; otherwise the explicit choice, or
	 * spec.defaultMode, is checked against the evaluated statuses by Renderers.effective.
	 */
	private String effectiveRenderer(Spec.Distribution distribution) {
		if (distribution.renderers.isEmpty()) return null;
		if (!needsGpu(distribution)) return distribution.renderers.get(0);
		if (gpu == null) return null;
		List<Renderers.Status> statuses = Renderers.evaluate(this, spec, distribution, gpu,
			convertedTextures());
		String explicit = Renderers.explicitChoice(this, spec, distribution, hooks);
		String selectedMode = explicit != null ? explicit : spec.defaultMode;
		return Renderers.effective(spec.defaultMode, statuses, selectedMode, explicit != null);
	}

	/** Files the port hooks still report missing; a mounted part has none. */
	private List<String> extraMissing(Spec.Distribution distribution, Spec.Part part) {
		// A mounted part reports nothing missing here, and the hooks are not consulted for it.
		if (!Install.mount(this, distribution, part).isEmpty()) return new ArrayList<>();
		// A throwing hook is logged and counts as nothing missing, so a faulty hook cannot block
		// play; a null result counts the same way.
		try {
			List<String> result = hooks.missing(this, distribution.id, part.id,
				Install.folder(this, spec, distribution, part));
			return result != null ? result : new ArrayList<>();
		} catch (RuntimeException failure) {
			Log.w("Launcher", "hooks missing: " + failure);
			return new ArrayList<>();
		}
	}

	/**
	 * Install.ready is checked first, and then every part's hook report must be empty.
	 */
	private boolean ready(Spec.Distribution distribution) {
		if (!Install.ready(this, spec, distribution)) return false;
		for (Spec.Part part : distribution.parts)
			if (!extraMissing(distribution, part).isEmpty()) return false;
		return true;
	}

	/** Recovers interrupted imports and fixed folders; true when anything was recovered. */
	private boolean recover() {
		// "importing" holds the newline-separated target paths written by unpack(); each one left
		// by an interrupted import is handed to Install.recover.
		String importing = State.get(this, "choices", "importing", "");
		boolean unpacked = false;
		// The |= keeps the result true once any recovery reports work, while still visiting every
		// path.
		for (String path : importing.split("\n"))
			if (!path.isEmpty()) unpacked |= Install.recover(new File(path));
		// Fixed part folders are recovered only with all-files access, since they may lie outside
		// the app's own storage.
		for (Spec.Distribution distribution : spec.distributions)
			for (Spec.Part part : distribution.parts)
				if (part.fixed && Storage.allFiles(this))
					unpacked |= Install.recover(Install.folder(this, spec, distribution, part));
		// The record is cleared once handled, so each interrupted import is recovered only at the
		// next start.
		if (!importing.isEmpty()) State.put(this, "choices", "importing", null);
		return unpacked;
	}

	private List<String> missing(Spec.Distribution distribution, Spec.Part part) {
		// Starts from the part's regular missing files; an ambiguous legacy location is put first,
		// as text 184 followed by the candidate folders.
		List<String> result = new ArrayList<>(
			Install.missing(part, Install.folder(this, spec, distribution, part)));
		if (Install.ambiguous(this, spec, distribution, part))
			result.add(0, Texts.t(this, 184) + " "
				+ Install.legacyFolders(this, spec, part));
		// The hooks are asked only once the regular files are all there.
		if (result.isEmpty()) result.addAll(extraMissing(distribution, part));
		return result;
	}

	@Override
	protected void onResume() {
		// The ui null check guards a resume without a built screen; visible must be set before
		// refresh so a finished job can be reported.
		super.onResume();
		if (ui == null) return;
		visible = true;
		refresh();
		// Returning from the all-files settings screen opens the folder picker that waited for
		// that grant.
		resumeFolderPicker();
		if (Work.current != null) {
			// Removing before posting keeps exactly one watcher loop running.
			handler.removeCallbacks(watcher);
			handler.post(watcher);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean focus) {
		super.onWindowFocusChanged(focus);

		// Gaining focus starts the GPU probe and the polling that shows its result.
		if (focus && ui != null) checkRenderer();
	}

	@Override
	protected void onPause() {
		// While not visible the watcher stops re-posting without calling finished, so a job that
		// ends in the background stays in Work.current until the next resume.
		visible = false;
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		// These keys mirror the ones restored in onCreate; the open archive in the pending fields
		// is not part of the saved state.
		state.putBoolean("filesExpanded", filesExpanded);
		state.putString("promptedFiles", promptedFiles);
		state.putBoolean("texturesExpanded", texturesExpanded);
		state.putString("lastError", lastError);
		state.putString("folderDistribution", folderDistribution);
		state.putBoolean("folderPermissionPending", folderPermissionPending);
		state.putString("gogSetup", gogSetup);
		state.putString("gogDistribution", gogDistribution);
	}

	@Override
	protected void onDestroy() {
		// Both polling runnables are removed so nothing touches views after destruction.
		handler.removeCallbacks(watcher);
		handler.removeCallbacks(probeWatch);
		if (Build.VERSION.SDK_INT >= 33 && backCallback != null)
			getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(
				(OnBackInvokedCallback) backCallback);
		// The open archive is closed on a real destroy but kept across a configuration change.
		if (!isChangingConfigurations()) dropPending();
		super.onDestroy();
	}

	/**
	 * Background results and polling are posted to the main looper, so the UI fields they touch
	 * are changed only on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable probeWatch = new Runnable() {
		@Override
		public void run() {
			// running is read before refreshing, so one last pass after the probe ends still shows
			// its final result, and polling then stops.
			boolean running = Probe.running(LauncherActivity.this);
			// Poll while the probe runs so its result shows up as soon as it is known.
			refreshRenderer();
			refreshTextures(idle());
			refreshDistributions(idle());
			if (running) handler.postDelayed(this, PROBE_POLL_MS);
		}
	};
	/**
	 * Created in build(), because it uses the work panel views built there.
	 */
	private Runnable watcher;
	private Object backCallback;

	/**
	 * The section holders; side is the same column as main on narrow screens.
	 */
	private LinearLayout main;
	private LinearLayout side;
	private LinearLayout update;
	private LinearLayout files;
	private LinearLayout permissions;
	private LinearLayout work;
	private TextView workTitle;
	private ProgressBar workBar;
	private TextView workText;
	private TextView workStop;
	private LinearLayout options;
	private LinearLayout space;
	private LinearLayout renderer;
	private LinearLayout distributions;
	private LinearLayout texturesBox;
	private LinearLayout about;

	private void build() {
		// Polls Work.current every 250 ms while its job is unfinished; a finished job hides the
		// panel and, when the screen is visible, reaches finished() once, which clears
		// Work.current.
		watcher = new Runnable() {
			@Override
			public void run() {
				Work.Job job = Work.current;
				if (job == null) { work.setVisibility(View.GONE); return; }

				work.setVisibility(job.finished ? View.GONE : View.VISIBLE);
				if (!job.finished) {
					workTitle.setText(job.title.toUpperCase(Locale.getDefault()));
					// A total of zero or less means unknown size, so the bar spins instead of
					// filling; progress is given in permille from job.permille().
					workBar.setIndeterminate(job.total <= 0);
					workBar.setProgress(job.permille());
					String text = job.progressText(LauncherActivity.this);
					// The file being processed, when known, is appended after a middle dot.
					workText.setText(job.file.isEmpty() ? text : text + " · " + job.file);
					// Stop is disabled once cancellation was requested, so it cannot be asked
					// twice.
					Ui.enable(workStop, !job.cancelled);
					handler.postDelayed(this, 250);
				} else if (visible) {
					finished(job);
				}
			}
		};

		FrameLayout root = new FrameLayout(this);
		root.setBackground(ui.backdrop());

		ScrollView scroll = new ScrollView(this);
		scroll.setFillViewport(true);

		// Caps the page width: on a screen wider than 1100 dp in wide mode (640 dp otherwise) it
		// is measured at exactly that width and centred by the gravity in its layout params.
		LinearLayout page = new LinearLayout(this) {
			@Override
			protected void onMeasure(int horizontal, int vertical) {
				int max = ui.dp(ui.wide() ? 1100 : 640);
				int size = MeasureSpec.getSize(horizontal);
				if (size > max) horizontal = MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY);
				super.onMeasure(horizontal, vertical);
			}
		};
		page.setOrientation(LinearLayout.VERTICAL);
		page.setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(24));

		page.addView(header());

		LinearLayout columns = new LinearLayout(this);
		// Wide screens put the two columns side by side; narrow ones stack everything in main.
		columns.setOrientation(ui.wide() ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		main = column();
		side = ui.wide() ? column() : main;
		if (ui.wide()) {
			// Equal weights with zero width split a wide screen into two halves.
			columns.addView(main, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
			LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
			right.leftMargin = ui.dp(16);
			columns.addView(side, right);
		} else columns.addView(main, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		page.addView(columns);

		// Creation order fixes the on-screen order: update, permissions, distributions and files
		// in main; renderer, options, textures, space and about in side, which on a narrow screen
		// all follow in main.
		update = holder(main);
		permissions = holder(main);
		// The work panel belongs to no holder; section() attaches it into the card of the section
		// that owns the running job.
		work = column();
		work.addView(workTitle = ui.heading(""));
		work.addView(workBar = ui.progress(), new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(8)));
		work.addView(workText = ui.label("", 13, ui.text));
		workStop = ui.button(Texts.t(this, 25), Ui.SECONDARY, this::askStop);
		work.addView(ui.buttons(workStop));
		work.setVisibility(View.GONE);

		distributions = holder(main);
		files = holder(main);
		renderer = holder(side);
		options = holder(side);
		texturesBox = holder(side);
		space = holder(side);
		about = holder(side);

		scroll.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
		root.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		setContentView(root);
		ui.edgeToEdge(root);
	}

	private LinearLayout column() {
		LinearLayout result = new LinearLayout(this);
		result.setOrientation(LinearLayout.VERTICAL);
		return result;
	}

	/**
	 * Holders are empty columns; each refresh clears one and rebuilds its card.
	 */
	private LinearLayout holder(LinearLayout parent) {
		LinearLayout result = column();
		parent.addView(result, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		return result;
	}

	/**
	 * Returns the section's message view, creating it hidden the first time.
	 */
	private TextView message(int section) {
		TextView result = notes.get(section);
		if (result == null) {
			result = ui.label("", 14, ui.accent);
			result.setVisibility(View.GONE);
			// Changes to the note are announced by accessibility services.
			result.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
			notes.put(section, result);
		}
		return result;
	}

	/**
	 * Reused views, such as notices and the work panel, must leave their old card first, because
	 * Android's addView throws IllegalStateException for a view that already has a parent.
	 */
	private static void attach(LinearLayout parent, View child) {
		if (child.getParent() != null)
			((ViewGroup) child.getParent()).removeView(child);
		parent.addView(child);
	}

	/** Section-local message; errors in one area do not replace another. */
	private LinearLayout notice(int section) {
		LinearLayout result = notices.get(section);
		if (result == null) {
			result = column();
			result.addView(message(section));
			notices.put(section, result);
		}
		return result;
	}

	/** Texture conversion summary, or the pending text while no matching scan is known. */
	private String textureState() {
		// The pending text 88 also shows when the scan belongs to another source key, for example
		// just after switching distribution.
		if (textureScan == null || textureScanning || !textureSourceKey().equals(textureSource))
			return Texts.t(this, 88);
		if (textureScan.failure != null) return Texts.t(this, 167);
		if (textureScan.converted == 0) return Texts.t(this, 165);
		// Example: converted 2 reports ASTC; any other non-zero value reports ETC2.
		return Texts.fmt(this, 166, textureScan.converted == 2 ? "ASTC" : "ETC2");
	}

	/** Message, busy state and optional controls under one section heading. */
	private LinearLayout section(LinearLayout host, int section) {
		// Builds a card with a heading, a body for the section's controls, the notice below it
		// and, when this section's job runs, the work panel last.
		LinearLayout card = ui.card(host);
		boolean files = section == 5;
		// Files and textures fold; the other sections are always open.
		boolean folded = section == 5 || section == 98;
		boolean expanded = files ? filesExpanded : texturesExpanded;
		// DXT support is computed only for the textures section, whose folded heading shows it.
		Boolean dxt = section == 98 ? dxtSupport() : null;
		if (folded) {
			String summary = section == 98
				? Texts.t(this, dxt == null ? 164 : dxt ? 162 : 163) : null;
			card.addView(ui.foldHeading(Texts.t(this, section),
				summary, dxt == null ? ui.muted : dxt ? ui.good : ui.error, expanded,
				value -> {
					if (section == 5) filesExpanded = value;
					else texturesExpanded = value;
					refresh(section);
				}));
		}
		else card.addView(ui.heading(Texts.t(this, section)));
		if (section == 98) card.addView(ui.label(textureState(), 13, ui.muted));
		LinearLayout body = column();
		Work.Job job = Work.current;
		boolean jobHere = job != null && !job.finished && job.section == section;
		// Example: textures expanded while a section 98 job runs, so the body is hidden and the
		// work panel takes its place; a busy label in this section hides the body the same way.
		body.setVisibility(folded && !expanded || jobHere || busy != null && busySection == section
			? View.GONE : View.VISIBLE);
		card.addView(body);
		attach(card, notice(section));
		if (jobHere) {
			attach(card, work);
			work.setVisibility(View.VISIBLE);
		}
		return body;
	}

	/** @return whether the chosen renderer accepts DXT textures, or null while unknown. */
	private Boolean dxtSupport() {
		// Unknown until the GPU is detected.
		if (gpu == null) return null;
		Spec.Mode mode = spec.mode(effectiveRenderer(selected));
		// Vulkan modes use the probe report, under "turnip.bc" or "stock.bc" depending on the mode
		// kind; only the exact value "111" counts as support, any other value as none, and a
		// missing report or key as unknown.
		if (mode != null && mode.vulkanKind()) {
			Map<String, String> report = Probe.report(this);
			if (report == null) return null;
			String value = report.get(("turnip".equals(mode.kind)
				? "turnip" : "stock") + ".bc");
			return value == null ? null : "111".equals(value);
		}
		// Other modes use the GL detection, and only once it has been probed.
		return gpu.probed ? gpu.s3tc : null;
	}

	/**
	 * Icon, title, optional subtitle and the version line, with the text column taking the
	 * remaining width.
	 */
	private View header() {
		LinearLayout row = new LinearLayout(this);
		row.setGravity(Gravity.CENTER_VERTICAL);
		ImageView icon = new ImageView(this);
		icon.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
		row.addView(icon, new LinearLayout.LayoutParams(ui.dp(60), ui.dp(60)));
		LinearLayout text = column();
		text.setPadding(ui.dp(14), 0, 0, 0);
		TextView title = ui.label(Texts.of(this, spec.title), 25, ui.text);
		title.setTypeface(ui.titleFont);
		text.addView(title);
		String subtitle = Texts.of(this, spec.subtitle);
		if (!subtitle.isEmpty()) text.addView(ui.label(subtitle, 14, ui.muted));
		text.addView(ui.label(versionLine(), 12, ui.accent));
		row.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		return row;
	}

	private String versionLine() {
		// Text 81 with the installed version name, its code in parentheses, then text 124 with the
		// commit when the spec's build text has one.
		StringBuilder line = new StringBuilder();
		line.append(Texts.fmt(this, 81, Updates.installedName(this)))
			.append(" (").append(Updates.installedCode(this)).append(')');
		String commit = spec.buildText("commit");
		if (!commit.isEmpty()) line.append(" · ").append(Texts.fmt(this, 124, commit));
		return line.toString();
	}

	private void refresh() {
		// Rebuilds every section, permissions first.
		refresh(40, 0, 5, 59, 72, 98, 74, 90, 80);
	}

	/**
	 * Sections without their own holder, including 80, map to the about holder.
	 */
	private LinearLayout group(int section) {
		switch (section) {
		case 0:  return distributions;
		case 5:  return files;
		case 40: return permissions;
		case 59: return renderer;
		case 72: return options;
		case 74: return space;
		case 90: return update;
		case 98: return texturesBox;
		default: return about;
		}
	}

	/**
	 * idle is computed once, so every section rebuilt in this call sees the same enabled state.
	 */
	private void refresh(int... sections) {
		if (ui == null) return;
		boolean idle = idle();
		for (int section : sections) {
			// The focused view's tag is captured before the section is cleared, because
			// removeAllViews discards the view itself.
			View keep = group(section).findFocus();
			Object tag = keep != null ? keep.getTag() : null;
			switch (section) {
			case 0:  refreshDistributions(idle); break;
			case 5:
				refreshFiles(idle);
				// Installation conflicts are checked only while idle, and shown as an error in the
				// files section.
				String conflict = idle ? installationConflict() : null;
				if (conflict != null) note(conflict, true);
				break;
			case 40: refreshPermissions(); break;
			case 59: refreshRenderer(); break;
			case 72: refreshOptions(); break;
			case 98: refreshTextures(idle); break;
			case 74: refreshSpace(idle); break;
			case 90: refreshUpdate(); break;
			case 80: refreshAbout(); break;
			}
			// Rebuilt views get the focus back through their tag.
			if (tag != null) {
				View restored = group(section).findViewWithTag(tag);
				if (restored != null) restored.requestFocus();
			}
		}
	}

	/** First installation problem the hooks report for any existing game folder. */
	private String installationConflict() {
		for (Spec.Distribution distribution : spec.distributions)
			for (Spec.Part part : distribution.parts) {
				File folder = Install.folder(this, spec, distribution, part);
				if (!folder.isDirectory()) continue;
				String problem = hooks.installationProblem(this, distribution.id, part.id, folder);
				if (problem != null) return problem;
			}
		return null;
	}

	private void note(String text, boolean isError) { note(5, text, isError); }

	/**
	 * A null text hides the message. The text and colour are applied every time, but the buttons
	 * are rebuilt only when something changed, so repeating the same note keeps its buttons.
	 */
	private void note(int section, String text, boolean isError) {
		TextView result = message(section);
		// Unchanged means already hidden for null, or otherwise the same text in the same colour.
		boolean same = (text == null ? result.getVisibility() == View.GONE
			: text.contentEquals(result.getText()))
			&& result.getCurrentTextColor() == (isError ? ui.error : ui.accent);
		result.setVisibility(text != null ? View.VISIBLE : View.GONE);
		result.setText(text);
		result.setTextColor(isError ? ui.error : ui.accent);
		LinearLayout notice = notice(section);
		if (same) return;
		while (notice.getChildCount() > 1) notice.removeViewAt(1);
		// Plain notes and cleared messages get no buttons and are not remembered as the last
		// error.
		if (!isError || text == null) return;
		// A new error is stored on a worker thread, so it stays available for diagnostics after a
		// restart.
		if (!text.equals(lastError)) {
			lastError = text;
			background(() -> State.update(this, "choices",
				properties -> properties.setProperty("lastError", lastError)), saved -> { }, null);
		}

		List<TextView> actions = new ArrayList<>();
		// Recovery buttons per section: files offers folder and archive picking, textures a
		// rescan, space a new scan, and about either a retry of the diagnostics copy or an update
		// check.
		if (section == 5) {
			actions.add(recoveryButton(6, () -> pickFolder(selected)));
			actions.add(recoveryButton(172, () -> pick(Pickers.ZIP, ASK_ZIP, null)));
		} else if (section == 98)
			actions.add(recoveryButton(171, this::rescanTextures));
		else if (section == 74)
			actions.add(recoveryButton(171, this::scanCleanup));
		else if (section == 80) {
			// Text 170 is the message copyDiagnostics shows when copying fails, so that error
			// offers another copy instead of an update check.
			if (text.equals(Texts.t(this, 170)))
				actions.add(ui.button(Texts.t(this, 168), Ui.SECONDARY,
					this::copyDiagnostics));
			else if (spec.updates)
				actions.add(ui.button(Texts.t(this, 171), Ui.SECONDARY,
					() -> checkUpdates(true)));
		}
		if (!actions.isEmpty()) notice.addView(ui.buttons(actions.toArray(new TextView[0])));
	}

	/**
	 * The check runs at click time, because notice buttons are not disabled when the screen
	 * becomes busy.
	 */
	private TextView recoveryButton(int text, Runnable action) {
		return ui.button(Texts.t(this, text), Ui.SECONDARY, () -> {
			if (idle()) action.run();
		});
	}

	/**
	 * Clearing the scan lets refreshTextures start a new one; the renderer section is rebuilt too,
	 * since its evaluation depends on converted textures.
	 */
	private void rescanTextures() {
		if (!idle() || textureScanning) return;
		textureScan = null;
		note(98, null, false);
		refresh(98, 59);
	}

	/** Shows a busy note in one section; actions stay disabled while it lasts. */
	private void setBusy(String label) { setBusy(label == null ? busySection : 5, label); }

	private void setBusy(int section, String label) {
		busySection = section;
		busy = label;
		note(section, label, false);
		// Rebuilds the sections whose buttons depend on idle; the renderer section only when it is
		// the busy one, as during a driver import.
		refresh(0, 5, 98, 74);
		if (section == 59) refresh(59);
	}

	/** Receives a background result on the main thread. */
	private interface Done<T> { void accept(T result); }

	/** Runs work on its own thread and posts the outcome unless the activity is gone. */
	private <T> void background(Callable<T> work,
	                            Done<T> done, Done<Throwable> failed) {
		new Thread(() -> {
			T result = null;
			Throwable failure = null;
			try { result = work.call(); }
			catch (Throwable caught) { failure = caught; }
			// Effectively final copies for the posted lambda.
			T value = result;
			Throwable problem = failure;
			handler.post(() -> {
				if (isFinishing() || isDestroyed()) return;
				if (problem == null) done.accept(value);
				else if (failed != null) failed.accept(problem);
				else Log.w("Launcher", "background: " + problem, problem);
			});
		}, "launcher-ui").start();
	}

	/** All-files access matters only when a game folder lies outside the app's own storage. */
	private boolean needsAllFiles() {
		// Example: with the spec flag set and one part folder outside the app's own storage, this
		// is true even for distributions not selected.
		if (!spec.allFilesAccess) return false;
		for (Spec.Distribution distribution : spec.distributions)
			for (Spec.Part part : distribution.parts)
				if (!Storage.own(this, Install.folder(this, spec, distribution, part)))
					return true;
		return false;
	}

	/**
	 * Builds up to two permission cards; both requests use ASK_PERMISSION, and their results end
	 * in onRequestPermissionsResult.
	 */
	private void refreshPermissions() {
		permissions.removeAllViews();
		if (needsAllFiles() && !Storage.allFiles(this)) {
			LinearLayout block = ui.card(permissions);
			block.addView(ui.label(Texts.t(this, 40), 15, ui.text));
			block.addView(ui.buttons(ui.button(Texts.t(this, 41), Ui.SECONDARY,
				() -> Storage.requestAllFiles(this, ASK_PERMISSION))));
		}
		// Only where the platform knows the permission, as in unasked.
		if (spec.localNetwork && Storage.known(this, "android.permission.ACCESS_LOCAL_NETWORK")
			&& !Storage.granted(this, "android.permission.ACCESS_LOCAL_NETWORK")) {
			LinearLayout block = ui.card(permissions);
			block.addView(ui.label(Texts.t(this, 42), 15, ui.text));
			block.addView(ui.buttons(ui.button(Texts.t(this, 41), Ui.SECONDARY,
				() -> requestPermissions(new String[] { "android.permission.ACCESS_LOCAL_NETWORK" },
					ASK_PERMISSION))));
		}
	}

	@Override
	public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(request, permissions, results);
		Spec.Distribution play = pendingPlay;
		Work.Job job = pendingJob;
		// Both are cleared before acting, so a later permission result cannot replay them.
		pendingPlay = null;
		pendingJob = null;
		if (job != null) runJob(job);
		else if (play != null) play(play);
		else {
			refresh();
			resumeFolderPicker();
		}
	}

	/** A permission is asked for automatically only once. */
	private boolean unasked(String permission, String key) {
		// The stored key holds "1" once the request has been made; the default "0" means not yet
		// asked.
		return Storage.known(this, permission) && !Storage.granted(this, permission)
			&& !"1".equals(State.get(this, "choices", key, "0"));
	}

	private void askOnce(String permission, String key) {
		// The key is stored before the request, so the automatic request happens only once even if
		// the result never arrives.
		if (!unasked(permission, key)) return;
		State.put(this, "choices", key, "1");
		requestPermissions(new String[] { permission }, ASK_PERMISSION);
	}

	private boolean notificationsUnasked() {
		// Notification permission exists only from API 33; earlier versions never ask.
		return Build.VERSION.SDK_INT >= 33
			&& unasked("android.permission.POST_NOTIFICATIONS", "asked.notifications");
	}

	private String withNotificationNote(String text) {
		// Appends text 125 to a confirmation whose job will trigger the notification request.
		if (!notificationsUnasked()) return text;
		return text + "\n\n" + Texts.t(this, 125);
	}

	/**
	 * One card per distribution; highlighting and card selection apply only when there is more
	 * than one.
	 */
	private void refreshDistributions(boolean idle) {
		distributions.removeAllViews();
		for (Spec.Distribution distribution : spec.distributions) {
			LinearLayout card = ui.card(distributions);
			boolean chosen = distribution == selected && spec.distributions.size() > 1;
			TextView name = ui.label(Texts.of(this, distribution.title)
				+ (distribution.version.isEmpty() ? "" : "  " + distribution.version),
				18, chosen ? ui.accent : ui.text);
			name.setTypeface(ui.bold);
			card.addView(name);
			// The distribution section's notice lives on the selected card only.
			if (distribution == selected) attach(card, notice(0));

			boolean present = Launch.present(this, distribution);
			// Without required all-files access the distribution cannot be done, even with all
			// files present.
			boolean externalFilesReady = !needsAllFiles() || Storage.allFiles(this);
			boolean done = !initializing && present && externalFilesReady && ready(distribution);
			boolean running = Launch.running(this, distribution);
			String status;
			// Status order: absent, then pending (startup or GPU still needed), then ready, then
			// no file access, then missing files. Example: present with files missing shows text 3
			// with the summary, followed by text 185.
			if (!present) status = Texts.t(this, 127);
			else if (initializing || gpu == null && needsGpu(distribution))
				status = Texts.t(this, 88);
			else if (done) status = Texts.t(this, 2);
			else if (!externalFilesReady) status = Texts.t(this, 133);
			else status = Texts.fmt(this, 3, missingSummary(distribution))
				+ '\n' + Texts.t(this, 185);
			card.addView(ui.label(status, 13, done ? ui.good : ui.muted));

			// A running game gets resume, not a refusal or renderer failure.
			String refusal = running ? null : Launch.refusal(this, distribution);
			String bad = running ? null : Renderers.failed(this, distribution);
			if (refusal != null)
				card.addView(ui.label(Texts.fmt(this, 134, refusal), 13, ui.error));
			else if (bad != null) {
				String exit = Launch.lastExit(this, distribution);
				String note = exit != null
					? Texts.fmt(this, 122, exit) : "";
				Spec.Mode mode = spec.mode(bad);
				Spec.Mode fallback = spec.mode(spec.defaultMode);
				// A failed default or empty mode uses text 135; another mode uses text 70 with its
				// title and the default's title, falling back to the raw ids when the spec lacks
				// them.
				String warning = bad.isEmpty() || bad.equals(spec.defaultMode)
					? Texts.fmt(this, 135, note)
					: Texts.fmt(this, 70, mode != null ? mode.title : bad,
						note, fallback != null ? fallback.title : spec.defaultMode);
				card.addView(ui.label(warning, 13, ui.error));
			}
			// The same button resumes a running game or plays this distribution.
			TextView ownPlay =
				ui.button(Texts.t(this, running ? 1 : 0), Ui.PRIMARY,
					() -> {
						if (running) Launch.resume(this, distribution);
						else play(distribution);
					});
			card.addView(ui.buttons(ownPlay));
			boolean russianData = PortSettings.hasRussianData(this);
			// Without Russian data the toggle shows off with a hint, and any change stores "0"
			// and rebuilds the card, so that it shows off again. With data present, the stored
			// default is "1".
			card.addView(ui.toggle("Играть на русском",
				russianData ? null : "Русские архивы недоступны",
				russianData && "1".equals(State.get(this, "choices", "option.russian", "1")),
				checked -> {
					State.put(this, "choices", "option.russian", russianData && checked ? "1" : "0");
					if (!russianData) refresh(0);
				}));
			// Enabled only when idle and ready or running; a distribution that is not running also
			// needs a known GPU if its renderer depends on one.
			Ui.enable(ownPlay, idle && (done || running)
				&& (running || gpu != null || !needsGpu(distribution)));
			if (done && !running) ui.attention(ownPlay, true);

			// The listener exists only when idle and more than one distribution is offered;
			// switching clears the old distribution's notes and its texture scan.
			if (idle && spec.distributions.size() > 1) card.setOnClickListener(v -> {
				if (selected != distribution) {
					note(0, null, false);
					textureScan = null;
					note(98, null, false);
				}
				selected = distribution;
				refresh(0, 5, 59, 72, 98, 74);
			});
		}
	}

	/**
	 * Mounted parts are skipped. Example: missing [a, b, c, d] in a two-part distribution gives
	 * "Title (a, b, c…)", and parts are joined with "; ".
	 */
	private String missingSummary(Spec.Distribution distribution) {
		List<String> result = new ArrayList<>();
		for (Spec.Part part : distribution.parts) {
			if (!Install.mount(this, distribution, part).isEmpty()) continue;
			List<String> list = missing(distribution, part);
			if (list.isEmpty()) continue;
			String text = list.size() > 3 ? String.join(", ", list.subList(0, 3)) + '…'
				: String.join(", ", list);
			if (distribution.parts.size() > 1)
				text = Texts.of(this, part.title) + " (" + text + ")";
			result.add(text);
		}
		return String.join("; ", result);
	}

	/**
	 * Each gate returns early. The LAN and probe paths come back here later, while a result
	 * without pendingPlay, such as the all-files request, only refreshes the screen.
	 */
	private void play(Spec.Distribution distribution) {
		if (!idle()) return;
		if (gpu == null && needsGpu(distribution)) {
			note(0, Texts.t(this, 141), false);
			return;
		}
		// Switching distribution clears its notice and texture scan before launching.
		if (selected != distribution) {
			note(0, null, false);
			selected = distribution;
			textureScan = null;
			refresh(0, 5, 59, 72, 98, 74);
		}
		// All-files access is requested without remembering the play, so Play must be pressed
		// again afterwards.
		if (needsAllFiles() && !Storage.allFiles(this)) {
			Storage.requestAllFiles(this, ASK_PERMISSION);
			return;
		}
		// The LAN explanation is offered at most once; both dialog buttons record the question as
		// asked.
		if (spec.localNetwork
			&& unasked("android.permission.ACCESS_LOCAL_NETWORK", "asked.lan")) {
			explainLan(distribution);
			return;
		}
		// Wait for a running probe whose result decides the renderer.
		if (Probe.running(this) && probeDecides(distribution)) {
			// Marks section 0 busy, then retries after 400 ms; setBusy(null) runs first so the
			// idle() check in play passes again.
			setBusy(0, Texts.t(this, 141));
			handler.postDelayed(() -> {
				if (isFinishing()) return;
				setBusy(null);
				play(distribution);
			}, PROBE_POLL_MS);
			return;
		}
		try {
			Launch.start(this, distribution, effectiveRenderer(distribution), hooks);
		} catch (ActivityNotFoundException ignored) {
			note(0, Texts.t(this, 127), true);
			return;
		}
		finish();
	}

	/** The probe matters only when the chosen mode is a Vulkan one this distribution offers. */
	private boolean probeDecides(Spec.Distribution distribution) {
		Spec.Mode mode = spec.mode(Renderers.chosen(this, spec, distribution, hooks));
		return mode != null && mode.vulkanKind() && distribution.renderers.contains(mode.id);
	}

	/**
	 * Yes stores pendingPlay and requests the permission, continuing in
	 * onRequestPermissionsResult; No plays at once, and since asked.lan is now "1", play does not
	 * come back here.
	 */
	private void explainLan(Spec.Distribution distribution) {
		ui.show(ui.dialog()
			.setTitle(Texts.t(this, 136))
			.setMessage(Texts.t(this, 137))
			.setPositiveButton(Texts.t(this, 26), (dialog, which) -> {
				State.put(this, "choices", "asked.lan", "1");
				pendingPlay = distribution;
				requestPermissions(new String[] { "android.permission.ACCESS_LOCAL_NETWORK" },
					ASK_PERMISSION);
			})
			.setNegativeButton(Texts.t(this, 138), (dialog, which) -> {
				State.put(this, "choices", "asked.lan", "1");
				play(distribution);
			}));
	}

	/** True when every part of the selected distribution has a fixed folder. */
	private boolean allFixed() {
		for (Spec.Part part : selected.parts)
			if (!part.fixed) return false;
		return true;
	}

	/** A single part with its own folder title uses that title. */
	private Object folderTitle(Spec.Distribution distribution) {
		return distribution.parts.size() == 1
			&& distribution.parts.get(0).folderTitle != null
			? distribution.parts.get(0).folderTitle : distribution.title;
	}

	private String promptedFiles;
	private boolean filesExpanded;

	/** Missing files auto-expand the section only once per distribution. */
	private void refreshFiles(boolean idle) {
		files.removeAllViews();
		// Files are needed only for a present distribution that is not ready and not running.
		boolean needFiles = !initializing && Launch.present(this, selected)
			&& !ready(selected) && !Launch.running(this, selected);
		if (!initializing) {
			// Example: distribution A first found incomplete expands the section and remembers A;
			// later refreshes of A keep the user's fold state, and once A is ready the section
			// collapses and forgets it.
			if (needFiles && !selected.id.equals(promptedFiles)) filesExpanded = true;
			else if (!needFiles && promptedFiles != null) filesExpanded = false;
			promptedFiles = needFiles ? selected.id : null;
		}
		// The body is filled only when expanded and after startup; otherwise the card shows just
		// its heading and notice.
		LinearLayout content = section(files, 5);

		if (filesExpanded && !initializing) {
		for (Spec.Part part : selected.parts) {
			File target = Install.folder(this, spec, selected, part);
			String uri = Install.mount(this, selected, part);
			// A mounted part shows its decoded source URI instead of a folder, and no missing
			// list.
			List<String> list = uri.isEmpty() ? missing(selected, part)
				: new ArrayList<>();
			if (selected.parts.size() > 1)
				content.addView(ui.label(Texts.of(this, part.title), 15, ui.text));
			content.addView(ui.label(uri.isEmpty() ? target.getPath()
				: Uri.decode(uri), 12, ui.muted));
			if (!list.isEmpty()) {
				String text = list.size() > 4 ? String.join(", ", list.subList(0, 4)) + '…'
					: String.join(", ", list);
				// Up to four names are shown; when the folder does not exist at all, text 4
				// replaces the list.
				text = target.isDirectory()
					? Texts.fmt(this, 3, text) : Texts.t(this, 4);
				content.addView(ui.label(text, 12, ui.error));
			}
			if (part.fixed && uri.isEmpty())
				content.addView(ui.label(Texts.t(this, 10), 12, ui.muted));
		}
		String hint = Texts.of(this, spec.gameFilesHint);
		if (!hint.isEmpty()) content.addView(ui.label(hint, 13, ui.muted));

		// Labels 8 and 9 are used when every part is fixed, 6 and 7 otherwise.
		boolean fixed = allFixed();
		TextView folder =
			ui.button(Texts.t(this, fixed ? 8 : 6), Ui.SECONDARY,
				() -> pickFolder(selected));
		TextView archive =
			ui.button(Texts.t(this, fixed ? 9 : 7), Ui.SECONDARY,
				() -> pick(Pickers.ZIP, ASK_ZIP, null));
		content.addView(ui.buttons(folder, archive));
		Ui.enable(folder, idle);
		Ui.enable(archive, idle);
		if (needFiles) {
			ui.attention(folder, false);
			ui.attention(archive, false);
		}
		TextView rescan =
			recoveryButton(171, () -> refresh(40, 0, 5, 98, 74));
		content.addView(ui.buttons(rescan));
		Ui.enable(rescan, idle);
		// Installer import appears only when the spec names one; its picker opens in the public
		// Downloads folder.
		if (!spec.gogInstaller.isEmpty()) {
			TextView installer = ui.button(
				Texts.t(this, 175), Ui.SECONDARY,
				() -> pick(Pickers.GOG, ASK_GOG,
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)));
			content.addView(ui.buttons(installer));
			content.addView(ui.label(Texts.t(this, 176), 12, ui.muted));
			Ui.enable(installer, idle);
			if (needFiles) ui.attention(installer, false);
		}

		// DISABLED gets text 130 and may offer the settings button; MISSING gets text 131.
		int pickerState = Pickers.state(this);
		if (pickerState != Pickers.OK) {
			content.addView(ui.label(Texts.t(this, pickerState == Pickers.DISABLED
				? 130 : 131), 12, ui.muted));
			String disabled = Pickers.disabledPackage();
			if (pickerState == Pickers.DISABLED && disabled != null) {
				TextView pickers = ui.button(
					Texts.t(this, 45), Ui.QUIET,
					() -> Pickers.openSettings(this, disabled));
				content.addView(ui.buttons(pickers));
			}
		}
		}
	}

	// Distribution a folder pick is for, kept across the all-files permission request.
	private String folderDistribution;
	private boolean folderPermissionPending;

	/**
	 * The distribution id is kept, and saved in instance state, so a result arriving after a
	 * permission round trip or a recreate still knows its target.
	 */
	private void pickFolder(Spec.Distribution distribution) {
		folderDistribution = distribution.id;
		selected = distribution;
		textureScan = null;
		refresh(0, 5, 59, 72, 98, 74);
		// When all-files access is missing, the request is made and the pending flag lets
		// resumeFolderPicker reopen this flow on return.
		folderPermissionPending = spec.allFilesAccess && !Storage.allFiles(this);
		if (folderPermissionPending) {
			Storage.requestAllFiles(this, ASK_PERMISSION);
			return;
		}
		// The picker starts at the first part's folder, or at the storage root for a distribution
		// without parts.
		pick(Pickers.FOLDER, ASK_FOLDER, distribution.parts.isEmpty()
			? spec.storageRoot() : Install.folder(this, spec, distribution, distribution.parts.get(0)));
	}

	/** Opens the folder picker that waited for all-files access once it is granted. */
	private void resumeFolderPicker() {
		// Clears the flag before calling pickFolder, which sets it again only if access is still
		// missing.
		if (!folderPermissionPending || !Storage.allFiles(this)) return;
		Spec.Distribution distribution = spec.distribution(folderDistribution);
		folderPermissionPending = false;
		if (distribution != null) pickFolder(distribution);
	}

	private void pick(int mode, int request, File folder) {
		// Folder and installer picks always need all-files access when the spec uses it; archive
		// picks need it only when the built-in picker is preferred.
		if (spec.allFilesAccess && !Storage.allFiles(this)
			&& (mode == Pickers.FOLDER || mode == Pickers.GOG || Pickers.preferBuiltIn(this))) {
			Storage.requestAllFiles(this, ASK_PERMISSION);
			return;
		}
		// When no picker can be opened, text 119 appears in the renderer section for driver picks
		// and in the files section otherwise.
		if (!Pickers.pick(this, mode, request, folder, mode == Pickers.GOG))
			note(request == ASK_DRIVER ? 59 : 5, Texts.fmt(this, 119, "—"), true);
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);

		// A system picker returns a Uri, and FileBrowserActivity returns a path in its RESULT
		// extra.
		Uri picked = result == RESULT_OK && data != null ? data.getData() : null;
		String suppliedPath = result == RESULT_OK && data != null
			? data.getStringExtra(FileBrowserActivity.RESULT) : null;
		// Folder, archive and driver pickers that cancelled instantly are reopened, driver picks
		// in ZIP mode; a cancelled target choice releases the pending archive.
		if (picked == null && suppliedPath == null) {
			// A picker that cancelled at once is opened again.
			if (Pickers.instantCancel()
				&& (request == ASK_FOLDER || request == ASK_ZIP || request == ASK_DRIVER))
				Pickers.pick(this, request == ASK_FOLDER ? Pickers.FOLDER : Pickers.ZIP, request, null, true);
			if (request == ASK_TARGET) dropPending();
			return;
		}
		Pickers.resetInstantCancels();

		if (request == ASK_FOLDER)
			chooseFolder(suppliedPath != null ? new File(suppliedPath)
				: Storage.treePath(picked));
		else if (request == ASK_ZIP)
			readArchive(picked, suppliedPath != null ? new File(suppliedPath) : null);
		else if (request == ASK_TARGET)
			unpackInto(suppliedPath != null ? new File(suppliedPath)
				: Storage.treePath(picked));
		else if (request == ASK_DRIVER)
			importDriver(picked, suppliedPath != null ? new File(suppliedPath) : null);
		else if (request == ASK_GOG) {
			// The installer needs a real file path; a picker that returned only a Uri gets text
			// 176.
			if (suppliedPath == null) {
				error(Texts.t(this, 176));
				return;
			}
			readGog(new File(suppliedPath));
		} else if (request == ASK_GOG_TARGET) {
			// For a chosen parent folder, the installer target becomes Install.target(parent, name
			// of the first part's folder). The setup is then inspected again before confirming.
			File parent = suppliedPath != null
				? new File(suppliedPath) : Storage.treePath(picked);
			Spec.Distribution item = spec.distribution(gogDistribution);
			if (parent == null || !parent.isDirectory() || item == null
				|| gogSetup == null) {
				error(Texts.t(this, 118));
				return;
			}
			File proposed = Install.target(parent, new File(item.parts.get(0).folder).getName());
			setBusy(Texts.t(this, 178));
			background(
				() -> Gog.inspect(this, new File(gogSetup)),
				info -> {
					setBusy(null);
					confirmGog(info, item, proposed);
				},
				value -> {
					setBusy(null);
					error(Texts.failure(this, Failure.of(value)));
				});
		}
	}

	/**
	 * The folder is checked on the main thread; discovery and hook verification run on a worker
	 * thread.
	 */
	private void chooseFolder(File root) {
		if (root == null || !root.isDirectory()) {
			error(Texts.t(this, 118));
			return;
		}
		// The remembered distribution is consumed here, so a later pick without one falls back to
		// the selection.
		Spec.Distribution pending = spec.distribution(folderDistribution);
		if (pending == null) pending = selected;
		folderDistribution = null;
		setBusy(Texts.t(this, 11));
		Spec.Distribution distribution = pending;
		background(() -> {
			List<Install.Found> result =
				Install.discover(spec.distributions, distribution, root);
			for (Install.Found found : result)
				hooks.verifyInstallation(this, found.distribution.id,
					found.part.id, found.folder);
			return result;
		}, found -> {
		// Back on the main thread; the distribution the pick was made for becomes the selection.
		setBusy(null);
		selected = distribution;

		// For each part the message shows either the hook's installation problem or the union of
		// regular and hook-reported missing files.
		if (found.isEmpty()) {
			// Explain per part why nothing was recognised.
			StringBuilder text = new StringBuilder(Texts.fmt(this, 174,
				Texts.of(this, distribution.title), root.getPath()));
			for (Spec.Part part : distribution.parts) {
				String conflict = hooks.installationProblem(this, distribution.id,
					part.id, root);
				if (conflict != null) {
					text.append('\n').append(conflict);
					continue;
				}
				List<String> list = Install.missing(part, root);
				// A null from the hooks counts as nothing missing, as in extraMissing.
				List<String> extra = hooks.missing(this, distribution.id, part.id, root);
				if (extra != null) for (String name : extra)
					if (!list.contains(name)) list.add(name);
				if (!list.isEmpty())
					text.append('\n').append(Texts.fmt(this, 3, String.join(", ", list)));
			}
			error(text.toString());
			return;
		}

		// Any conflict aborts before a single part is registered.
		for (Install.Found item : found) {
			String conflict = hooks.installationProblem(this, item.distribution.id,
				item.part.id, item.folder);
			if (conflict != null) { error(conflict); return; }
		}

		List<File> sources = new ArrayList<>();
		List<File> targets = new ArrayList<>();
		List<List<Glob>> neededParts = new ArrayList<>();
		StringBuilder text = new StringBuilder();
		for (Install.Found item : found) {
			String conflict = hooks.installationProblem(this, item.distribution.id,
				item.part.id, item.folder);
			if (conflict != null) { refresh(); error(conflict); return; }
			// Fixed parts are copied or moved into their folder; others are used in place.
			if (item.part.fixed) {
				File target = Install.folder(this, spec, item.distribution, item.part);
				// A fixed part already sitting in its own folder needs no copy.
				if (sameFile(item.folder, target)) continue;
				sources.add(item.folder);
				targets.add(target);
				neededParts.add(item.part.needed);
				text.append(Texts.of(this, item.part.title)).append(": ")
					.append(item.folder.getPath()).append(" → ")
					.append(target.getPath()).append('\n');
			} else
				Install.choose(this, item.distribution, item.part, item.folder);
		}
		// Rebuilt now so the parts registered in place show as found even while the copy dialog is
		// open.
		refresh();
		// Nothing to copy means the folder is already usable, so text 2 appears as a plain note.
		if (sources.isEmpty()) {
			note(Texts.t(this, 2), false);
			return;
		}

		// Text 16 is added once when any target already exists.
		for (File target : targets) if (target.exists()) {
			text.append('\n').append(Texts.t(this, 16));
			break;
		}
		// Copy passes each part's needed patterns along; move takes only sources and targets;
		// cancel does nothing.
		ui.show(ui.dialog()
			.setTitle(Texts.t(this, 14))
			.setMessage(withNotificationNote(text.toString().trim()))
			.setPositiveButton(Texts.t(this, 17),
				(dialog, which) -> startJob(new Install.CopyJob(this, sources, targets, neededParts)))
			.setNeutralButton(Texts.t(this, 18),
				(dialog, which) -> startJob(new Install.MoveJob(this, sources, targets)))
			.setNegativeButton(Texts.t(this, 23), null));
		}, value -> {
			setBusy(null);
			error(Texts.failure(this, Failure.of(value)));
		});
	}

	private static boolean sameFile(File first, File second) {
		// Canonical paths resolve symlinks and ".." before comparing; when they cannot be read,
		// File.equals compares the paths as given.
		try { return first.getCanonicalPath().equals(second.getCanonicalPath()); }
		catch (IOException ignored) { return first.equals(second); }
	}

	/**
	 * Saved in instance state, so an installer target picked after a recreate can still be matched
	 * to its setup and distribution.
	 */
	private String gogSetup;
	private String gogDistribution;

	/**
	 * Matches the inspected setup against the spec: none gives text 180, one is confirmed
	 * directly, and several open a choice list labelled with title and version.
	 */
	private void readGog(File setup) {
		setBusy(Texts.t(this, 178));
		background(() -> Gog.inspect(this, setup), info -> {
			setBusy(null);
			List<Spec.Distribution> found = Gog.distributions(info, spec);
			if (found.isEmpty()) error(Texts.t(this, 180));
			else if (found.size() == 1) confirmGog(info, found.get(0));
			else {
				String[] names = new String[found.size()];
				for (int i = 0; i < names.length; i++)
					names[i] = Texts.of(this, found.get(i).title) + ' '
						+ found.get(i).version;
				ui.show(ui.dialog()
					.setTitle(Texts.t(this, 181))
					.setItems(names, (dialog, which) -> confirmGog(info, found.get(which)))
					.setNegativeButton(Texts.t(this, 23), null));
			}
		}, value -> {
			setBusy(null);
			error(Texts.failure(this, Failure.of(value)));
		});
	}

	private void confirmGog(Gog.Info info, Spec.Distribution distribution) {
		// The default target is the first part's configured folder.
		Spec.Part part = distribution.parts.get(0);
		File proposed = Install.folder(this, spec, distribution, part);
		confirmGog(info, distribution, proposed);
	}

	private void confirmGog(
		Gog.Info info, Spec.Distribution distribution, File proposed
	) {
		Spec.Part part = distribution.parts.get(0);
		// Remembered before the dialog, because choosing another folder returns through
		// ASK_GOG_TARGET.
		gogSetup = info.setup.getAbsolutePath();
		gogDistribution = distribution.id;
		String conflict = hooks.installationProblem(this, distribution.id, part.id, proposed);
		String text = Texts.of(this, folderTitle(distribution)) + '\n'
			+ info.setup.getPath() + "\n→ " + proposed.getPath() + '\n'
			+ Texts.size(this, info.bytes) + "\n\n"
			+ Texts.t(this, 182);
		// A conflict is shown in the message and also blocks the install button.
		if (conflict != null) text += "\n\n" + conflict;
		// list() is null for a missing folder, so only a non-empty existing folder adds text 16.
		String[] existing = proposed.list();
		if (existing != null && existing.length > 0) text += "\n\n" + Texts.t(this, 16);
		ui.show(ui.dialog()
			.setTitle(Texts.t(this, 175))
			.setMessage(withNotificationNote(text))
			.setPositiveButton(Texts.t(this, 19), (dialog, which) -> {
				if (conflict != null) { error(conflict); return; }
				selected = distribution;
				startJob(new Gog.Job(this, info, distribution, proposed));
			})
			.setNeutralButton(Texts.t(this, 128),
				(dialog, which) -> pick(Pickers.FOLDER, ASK_GOG_TARGET,
					proposed.getParentFile()))
			.setNegativeButton(Texts.t(this, 23), null));
	}

	/**
	 * Set together when an archive is planned, taken over by unpack or mount, and cleared by
	 * dropPending; pendingPlay and pendingJob instead wait for a permission result.
	 */
	private Zip pendingZip;
	private List<Install.ArchivePart> pendingPlan;
	private Uri pendingUri;
	private File pendingFile;
	private Spec.Distribution pendingPlay;
	private Work.Job pendingJob;

	/** Opens the picked archive and plans the import on a worker thread. */
	private void readArchive(Uri uri, File descriptorFile) {
		// Closes any archive still pending from an earlier pick.
		dropPending();
		ParcelFileDescriptor descriptor;
		try {
			descriptor = descriptorFile != null
				? ParcelFileDescriptor.open(descriptorFile, ParcelFileDescriptor.MODE_READ_ONLY)
				: getContentResolver().openFileDescriptor(uri, "r");
			// A null descriptor is turned into an IOException naming the Uri, so it reaches text
			// 113 like any open failure.
			if (descriptor == null) throw new IOException(String.valueOf(uri));
		} catch (IOException | RuntimeException failure) {
			error(Texts.fmt(this, 113, failure.getMessage()));
			return;
		}
		// Random access is required; a non-seekable stream gets text 115 and its descriptor is
		// closed.
		if (!Storage.seekable(descriptor)) {
			try { descriptor.close(); }
			catch (IOException ignored) { }
			error(Texts.t(this, 115));
			return;
		}
		// The archive's file, when it can be determined, is kept so the archive can later be
		// offered for deletion.
		File archiveFile = descriptorFile != null
			? descriptorFile : Storage.fileOf(uri, descriptor);

		setBusy(Texts.t(this, 12));
		ParcelFileDescriptor handle = descriptor;
		File sourceFile = archiveFile;
		background(() -> {
			// The Zip reads through the descriptor's channel; on a planning failure it is closed
			// before the failure is rethrown.
			Zip result = new Zip(
				new ParcelFileDescriptor.AutoCloseInputStream(handle).getChannel());
			try {
				List<Install.ArchivePart> plan = Install.plan(result, spec);
				// An archive with no recognised part fails with NOT_FOUND.
				if (plan.isEmpty()) throw new Failure(Failure.NOT_FOUND, null);
				// Archive and plan travel back to the main thread as a two-element array and are
				// unpacked in the same order.
				return new Object[] { result, plan };
			} catch (IOException | RuntimeException failure) {
				result.close();
				throw failure;
			}
		}, value -> {
		setBusy(null);
		pendingZip = (Zip) value[0];
		pendingPlan = (List<Install.ArchivePart>) value[1];
		pendingUri = uri;
		pendingFile = sourceFile;
		askImport();
		}, value -> {
			setBusy(null);
			try {
				// The descriptor is closed again on failure, ignoring a second error, so the user
				// sees the planning failure.
				handle.close();
			} catch (IOException ignored) {
				// The original failure is the one shown.
			}
			error(Texts.failure(this, Failure.of(value)));
		});
	}

	/** Names every part an archive entry serves, without repeats. */
	private String importTitle(Install.ArchivePart subject) {
		List<String> result = new ArrayList<>();
		for (Install.ArchivePart source : subject.served()) {
			String title = Texts.of(this, source.part.title);
			if (spec.distributions.size() > 1) {
				String owner = Texts.of(this, source.distribution.title);
				title = source.distribution.parts.size() > 1 ? owner + " — " + title : owner;
			}
			if (!result.contains(title)) result.add(title);
		}
		return String.join(" / ", result);
	}

	private void askImport() {
		StringBuilder text = new StringBuilder();
		// Mounting is offered only for a single planned part that allows mounting and serves no
		// other parts.
		boolean mountable = pendingPlan.size() == 1
			&& pendingPlan.get(0).part.mount
			&& pendingPlan.get(0).also.isEmpty();
		List<File> defaults = defaultTargets();
		boolean overwrites = false;
		for (int i = 0; i < pendingPlan.size(); i++) {
			Install.ArchivePart part = pendingPlan.get(i);
			File target = defaults.get(i);
			// A target counts as overwritten only if it exists and lists at least one entry.
			overwrites |= target.exists()
				&& target.list() != null && target.list().length > 0;
			text.append(importTitle(part)).append(": ").append(Texts.size(this, part.size))
				.append(" → ").append(target.getPath()).append('\n');
			// Archives above the configured sidecar limit are not offered for mounting.
			mountable &= part.compressed <= Math.max(1, spec.json.optJSONObject("app").optLong(
				"mountSidecarLimitMB", 256)) << 20;
		}
		// Free space is reported for the first target only.
		text.append(Texts.fmt(this, 56, Texts.size(this, Storage.free(defaults.get(0)))));
		if (overwrites) text.append("\n\n").append(Texts.t(this, 16));
		if (mountable) text.append("\n\n")
			.append(Texts.fmt(this, 22, Texts.size(this, pendingPlan.get(0).compressed)));

		AlertDialog.Builder dialog = ui.dialog()
			.setTitle(Texts.t(this, 14))
			.setMessage(withNotificationNote(text.toString()))
			.setNegativeButton(Texts.t(this, 23), (d, which) -> dropPending())
			.setOnCancelListener(d -> dropPending());
		dialog.setPositiveButton(Texts.t(this, 19), (d, which) -> unpackDefault());

		// Mounting replaces the choose-folder button, which is offered only when some part is not
		// fixed.
		if (mountable)
			dialog.setNeutralButton(Texts.t(this, 21), (d, which) -> mount());
		else if (!allFixed())
			dialog.setNeutralButton(Texts.t(this, 128),
				(d, which) -> pick(Pickers.FOLDER, ASK_TARGET, spec.storageRoot()));
		ui.show(dialog);
	}

	private File defaultTarget(Install.ArchivePart part) {
		File result = spec.resolve(this, part.part.folder);
		// A non-fixed part whose configured folder exists without that part's files gets the
		// folder from Install.target in the same parent instead.
		if (!part.part.fixed && !Install.present(part.part, result) && result.exists())
			result = Install.target(result.getParentFile(), result.getName());
		return result;
	}

	private List<File> defaultTargets() {
		List<File> result = new ArrayList<>();
		for (Install.ArchivePart part : pendingPlan) result.add(defaultTarget(part));
		// Install.distinct is applied to the list of targets, one per plan entry in the same
		// order.
		return Install.distinct(pendingPlan, result);
	}

	private void unpackDefault() { unpack(defaultTargets()); }

	private void unpackInto(File parent) {
		// Ignores a late result once the archive was already consumed or dropped.
		if (pendingPlan == null) return;
		if (parent == null || !parent.isDirectory()) {
			error(Texts.t(this, 118));
			dropPending();
			return;
		}
		List<File> targets = new ArrayList<>();
		// Fixed parts keep their default folder; others go under the chosen parent, named by
		// spec.storage or, when that is empty, by the part id.
		for (Install.ArchivePart part : pendingPlan)
			targets.add(part.part.fixed ? defaultTarget(part)
				: Install.target(parent, spec.storage.isEmpty() ? part.part.id : spec.storage));
		unpack(Install.distinct(pendingPlan, targets));
	}

	private void unpack(List<File> targets) {
		// Hooks check every target before anything is unpacked; a problem drops the archive.
		for (int i = 0; pendingPlan != null && i < pendingPlan.size(); i++) {
			Install.ArchivePart part = pendingPlan.get(i);
			String conflict = hooks.installationProblem(this, part.distribution.id,
				part.part.id, targets.get(i));
			if (conflict != null) {
				error(conflict);
				dropPending();
				return;
			}
		}
		// The job takes over the archive and plan; pendingUri and pendingFile stay set for the
		// record below.
		Zip archive = pendingZip;
		List<Install.ArchivePart> plan = pendingPlan;
		pendingZip = null;
		pendingPlan = null;

		Install.UnpackJob job = new Install.UnpackJob(this, archive, plan, targets);
		// Recorded so that an interrupted import can be recovered at the next start.
		State.update(this, "choices", properties -> {
			// importingFrom and importingFile are read back by finished() to offer deleting the
			// source archive.
			properties.setProperty("importing",
				String.join("\n", paths(targets)));
			if (pendingUri != null)
				properties.setProperty("importingFrom", pendingUri.toString());
			else
				properties.remove("importingFrom");
			if (pendingFile != null)
				properties.setProperty("importingFile", pendingFile.getAbsolutePath());
			else
				properties.remove("importingFile");
		});
		startJob(job);
	}

	private static List<String> paths(List<File> files) {
		List<String> result = new ArrayList<>();
		for (File file : files) result.add(file.getAbsolutePath());
		return result;
	}

	/** Uses the archive in place, extracting only its compressed entries to a sidecar. */
	private void mount() {
		// Takes over the archive; on every later failure it must be closed here, or by the job.
		Install.ArchivePart part = pendingPlan.get(0);
		Zip archive = pendingZip;
		Uri source = pendingUri;
		File sourceFile = pendingFile;
		pendingZip = null;
		pendingPlan = null;
		if (source != null && sourceFile == null) {
			// A content URI must stay readable after the launcher restarts.
			try { getContentResolver().takePersistableUriPermission(source, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
			catch (SecurityException denied) {
				closeQuietly(archive);
				error(Texts.t(this, 115));
				return;
			}
		}
		// The origin is the file path when known, otherwise the content Uri.
		String origin = sourceFile != null ? sourceFile.getAbsolutePath() : source.toString();
		// Index and sidecar live in the state folder, named by distribution and part ids, so a new
		// mount of the same part reuses both.
		File index = new File(State.folder(this),
			"mount-" + part.distribution.id + "-" + part.part.id + ".zmi");
		File target = new File(State.folder(this),
			"mount-" + part.distribution.id + "-" + part.part.id);
		// The record runs at the end of the job's work and points the part at the sidecar, with
		// the archive origin stored under its ".mount" key.
		startJob(new MountJob(archive, part, index, target, () -> State.update(this, "choices", properties -> {
			properties.setProperty(Install.key(part.distribution, part.part), target.getAbsolutePath());
			properties.setProperty(Install.key(part.distribution, part.part) + ".mount", origin);
		})));
	}

	private static void closeQuietly(Zip archive) {
		if (archive == null) return;
		try { archive.close(); }
		catch (IOException ignored) { }
	}

	/** Stored entries stay in the archive; compressed ones are extracted beside it and indexed. */
	private final class MountJob extends Work.Job {
		final Zip zip;
		final Install.ArchivePart part;
		final File index;
		final File sidecar;
		final Runnable record;

		MountJob(Zip zip, Install.ArchivePart part, File index, File sidecar,
		         Runnable record) {
			super(Texts.t(LauncherActivity.this, 38), sidecar);
			this.zip = zip;
			this.part = part;
			this.index = index;
			this.sidecar = sidecar;
			this.record = record;
			// Progress counts only the compressed bytes that are extracted.
			total = part.compressed;
		}

		@Override
		void work() throws IOException {
			try {
				// A leftover sidecar from an earlier mount is deleted before extraction starts.
				StoredArchive.Plan bundle = StoredArchive.plan(zip, part.root, part.part.needed);
				if (sidecar.exists()) Install.delete(sidecar);
				// One 1 MiB buffer is reused for every entry.
				byte[] buffer = new byte[1 << 20];
				for (StoredArchive.Item item : bundle.items) {
					if (item.stored()) continue;
					// The current entry path appears in the progress line.
					file = item.path;
					File output = new File(sidecar, item.path);
					if (!output.getParentFile().isDirectory() && !output.getParentFile().mkdirs())
						throw new Failure(Failure.READ_ONLY, output.getParent());
					CRC32 checksum = new CRC32();
					try (InputStream in = zip.open(item.entry);
							OutputStream out = new FileOutputStream(output)) {
						int count;
						while ((count = in.read(buffer)) > 0) {
							// Checked before each chunk is written, so a cancelled mount stops
							// within one chunk.
							check();
							out.write(buffer, 0, count);
							checksum.update(buffer, 0, count);
							done += count;
						}
					}
					// A CRC mismatch fails with CORRUPT, naming the entry.
					if (checksum.getValue() != item.entry.crc)
						throw new Failure(Failure.CORRUPT, item.path);
				}
				// The index is written only after every extracted entry passed its CRC, and record
				// runs after it, so a failed mount never stores its keys.
				StoredArchive.writeIndex(bundle, zip.length(),
					StoredArchive.fingerprint(zip), index);
				record.run();
			} finally {
				// The archive is closed whatever the outcome.
				closeQuietly(zip);
			}
		}
	}

	private void dropPending() {
		// pendingPlay and pendingJob are left untouched.
		closeQuietly(pendingZip);
		pendingZip = null;
		pendingPlan = null;
		pendingUri = null;
		pendingFile = null;
	}

	/**
	 * The job is parked in pendingJob while the permission dialog is shown; the result resumes it.
	 */
	private void startJob(Work.Job job) {
		// The notification permission is asked for once, right before the first job.
		if (notificationsUnasked()) {
			State.put(this, "choices", "asked.notifications", "1");
			pendingJob = job;
			requestPermissions(new String[] { "android.permission.POST_NOTIFICATIONS" },
				ASK_PERMISSION);
			return;
		}
		runJob(job);
	}

	/** Explains the notification request before a job that would ask for it. */
	private void confirmJob(Work.Job job) {
		// Used for texture jobs, which explain the notification request in a dialog before it
		// appears.
		if (!notificationsUnasked()) {
			startJob(job);
			return;
		}
		ui.show(ui.dialog()
			.setTitle(Texts.t(this, 139))
			.setMessage(Texts.t(this, 125))
			.setPositiveButton(Texts.t(this, 26), (dialog, which) -> startJob(job))
			.setNegativeButton(Texts.t(this, 23), null));
	}

	private void runJob(Work.Job job) {
		// When Work.start refuses, nothing else changes.
		if (!Work.start(this, job)) return;
		// Bumping the epoch makes any scan still running discard its result, since the job may
		// change the textures.
		textureEpoch++;
		textureScanning = false;
		textureScan = null;
		note(job.section, null, false);
		handler.removeCallbacks(watcher);
		handler.post(watcher);
		refresh(0, 5, 98, 74);
	}

	/**
	 * Runs on the main thread once per finished job; the import record is read before it is
	 * removed.
	 */
	private void finished(Work.Job job) {
		Work.current = null;
		String imported = State.get(this, "choices", "importingFrom", "");
		String archiveFile = State.get(this, "choices", "importingFile", "");
		State.update(this, "choices", properties -> {
			properties.remove("importing");
			properties.remove("importingFrom");
			properties.remove("importingFile");
		});
		Failure failure = job.failure;
		// CANCELLED shows text 114 in the normal colour. Because it is not an error, it gets no
		// recovery buttons and is not saved as the last error.
		if (failure != null)
			note(job.section,
				failure.code == Failure.CANCELLED
				? Texts.t(this, 114) : Texts.failure(this, job.failure),
				failure.code != Failure.CANCELLED);
		else if (job instanceof Install.UnpackJob) {
			Install.UnpackJob unpack = (Install.UnpackJob) job;
			// Each non-fixed part an archive entry serves is registered at that entry's target.
			// Example: entry 1 serving two parts registers both at targets[1].
			for (int i = 0; i < unpack.plans.size(); i++)
				for (Install.ArchivePart served : unpack.plans.get(i).served())
					if (!served.part.fixed)
						Install.choose(this, served.distribution, served.part,
							unpack.targets.get(i));

			note(job.section, Texts.t(this, 29), false);
			// The archive deletion offer names the first target.
			askDeleteArchive(unpack.targets.get(0), imported, archiveFile);
		} else if (job instanceof Cleanup.Job)
			note(job.section, Texts.fmt(this, 79, Texts.size(this, job.done)), false);
		else note(job.section, Texts.t(this, 29), false);

		// The job may have changed the textures, so they are scanned again.
		textureScan = null;
		refresh(40, 0, 5, 59, 98, 74);
	}

	private void askStop() {
		Work.Job job = Work.current;
		if (job == null || job.finished) return;

		ui.show(ui.dialog()
			.setMessage(Texts.t(this, 27))
			.setPositiveButton(Texts.t(this, 25), (dialog, which) -> {
				// Texture jobs also get the backend cancelled, because their check() runs only
				// after the backend call returns.
				job.cancelled = true;
				if (textures != null && job.section == 98) textures.cancel();
			})
			.setNegativeButton(Texts.t(this, 26), null));
	}

	private void askDeleteArchive(File target, String imported, String archiveFile) {
		// Without a recorded archive there is nothing to offer.
		if (imported.isEmpty() && archiveFile.isEmpty()) return;

		String name = !archiveFile.isEmpty()
			? new File(archiveFile).getName()
			: Uri.decode(Uri.parse(imported).getLastPathSegment());
		// The size is known only for a file; a Uri-only archive shows "?".
		long size = !archiveFile.isEmpty() ? new File(archiveFile).length() : -1;
		ui.show(ui.dialog()
			.setMessage(Texts.fmt(this, 30, target.getPath(), name,
				size >= 0 ? Texts.size(this, size) : "?"))
			.setPositiveButton(Texts.t(this, 31), (dialog, which) -> {
				boolean removed = false;
				// The document is removed through the content resolver first; when that fails or
				// was not possible, the file path is deleted.
				if (!imported.isEmpty()) try {
					removed = DocumentsContract.deleteDocument(getContentResolver(),
						Uri.parse(imported));
				} catch (Exception failure) {
					Log.i("Launcher", "archive document: " + failure);
				}
				if (!removed && !archiveFile.isEmpty()) new File(archiveFile).delete();
			})
			.setNegativeButton(Texts.t(this, 32), null));
	}

	/**
	 * The backend is created on first use; the scan belongs to the source key in textureSource,
	 * and textureEpoch changes with each started job.
	 */
	private TextureBackend textures;
	private TextureBackend.Scan textureScan;
	private String textureSource;
	private boolean texturesExpanded;
	private boolean textureScanning;
	private long textureEpoch;

	/** Whether the last scan of the current source found converted textures. */
	private boolean convertedTextures() {
		// Results of a scan for another source key count as not converted.
		return textureScan != null && textureScan.converted != 0
			&& textureSourceKey().equals(textureSource);
	}

	private void refreshRenderer() {
		renderer.removeAllViews();
		// With fewer than two renderers, or an unknown GPU, there is nothing to choose.
		if (selected.renderers.size() < 2 || gpu == null) return;
		LinearLayout card = section(renderer, 59);
		List<Renderers.Status> availability =
			Renderers.evaluate(this, spec, selected, gpu, convertedTextures());
		String explicit = Renderers.explicitChoice(this, spec, selected, hooks);
		String currentId = explicit != null ? explicit : spec.defaultMode;
		for (Renderers.Status status : availability) {
			String description = Texts.of(this, status.mode.description);
			// An unavailable mode shows text 61 and its reason; an unverified one shows its reason
			// after the description.
			if (!status.available)
				description = Texts.t(this, 61) + ": " + status.reason;
			else if (!status.verified)
				description = (description.isEmpty() ? "" : description + '\n')
					+ status.reason;
			card.addView(ui.choice(status.mode.title, description, status.mode.id.equals(currentId),
				status.available, status.available ? () -> {
					Renderers.choose(this, selected, hooks, status.mode.id);
					refresh(59, 98, 0);
				} : null));
		}
		String effectiveId = Renderers.effective(spec.defaultMode, availability,
			currentId, explicit != null);
		Renderers.Status chosenStatus = Renderers.status(availability, currentId);
		Spec.Mode effectiveMode = spec.mode(effectiveId);
		Spec.Mode defaultMode = spec.mode(spec.defaultMode);
		// When the chosen mode cannot be used, text 69 names it, its reason and the fallback; an
		// unverified choice other than the default gets text 151 instead.
		if (!effectiveId.equals(currentId) && chosenStatus != null)
			card.addView(ui.label(Texts.fmt(this, 69,
				chosenStatus.mode.title, chosenStatus.reason,
				effectiveMode != null ? effectiveMode.title : effectiveId), 13,
				ui.error));
		else if (chosenStatus != null && !chosenStatus.verified
			&& defaultMode != null && !defaultMode.id.equals(currentId))
			card.addView(ui.label(Texts.fmt(this, 151, chosenStatus.mode.title,
				defaultMode.title), 13, ui.error));

		Spec.Mode turnip = Probe.turnipMode(spec);
		// The driver block appears only when this distribution offers the probe's turnip mode and
		// the GPU reports qualcomm().
		if (turnip != null && selected.renderers.contains(turnip.id) && gpu.qualcomm()) {
			File chosen = TurnipDriver.chosen(this);
			card.addView(ui.label(Texts.fmt(this, 155,
				chosen != null ? TurnipDriver.title(this) : Texts.t(this, 156)), 14, ui.text));
			card.addView(ui.label(Texts.t(this, 160), 12, ui.muted));
			TextView driver =
				ui.button(Texts.t(this, 157), Ui.SECONDARY,
					() -> pick(Pickers.ZIP, ASK_DRIVER, null));
			if (chosen == null) card.addView(ui.buttons(driver));
			else card.addView(ui.buttons(driver, ui.button(Texts.t(this, 158), Ui.QUIET,
				this::resetDriver)));
		}
		// GPU name, or "?" when empty, and the Vulkan version as formatted by Gpu.version.
		card.addView(ui.label(Texts.fmt(this, 62,
			gpu.renderer.isEmpty() ? "?" : gpu.renderer,
			Gpu.version(gpu.vulkan)), 12, ui.muted));
		card.addView(ui.label(Texts.t(this, 71), 12, ui.muted));
	}

	private void importDriver(Uri uri, File file) {
		// Busy in the renderer section, so setBusy also rebuilds it.
		setBusy(59, Texts.t(this, 159));
		background(() -> TurnipDriver.install(this, uri, file), version -> {
			setBusy(null);
			note(59, Texts.fmt(this, 155, version), false);
			// The probe is run again so the renderer choice reflects the new driver.
			checkRenderer();
		}, value -> {
			setBusy(null);
			// String.valueOf turns a missing message into "null" rather than failing.
			note(59, Texts.fmt(this, 161, String.valueOf(value.getMessage())), true);
		});
	}

	private void resetDriver() {
		// The reset runs off the main thread, then the probe is rechecked; failures are only
		// logged.
		background(() -> { TurnipDriver.reset(this); return true; },
			ignored -> checkRenderer(), null);
	}

	private void checkRenderer() {
		// Probe.start is attempted only with window focus; polling starts only while it runs.
		if (hasWindowFocus()) Probe.start(this, spec);
		if (Probe.running(this)) {
			handler.removeCallbacks(probeWatch);
			handler.postDelayed(probeWatch, PROBE_POLL_MS);
		}
		refresh(59, 98, 0);
	}

	private void refreshOptions() {
		options.removeAllViews();
		List<Spec.Option> list = spec.options(selected.id);
		// The section is left out when the distribution has no intro toggle and no options.
		if (!selected.intro && list.isEmpty()) return;
		LinearLayout content = section(options, 72);

		if (selected.intro) {
			// The intro setting is stored per distribution, with the spec's default until first
			// changed.
			String key = "intro." + selected.id;
			content.addView(ui.toggle(Texts.t(this, 73), null,
				"1".equals(State.get(this, "choices", key,
					selected.introDefault ? "1" : "0")),
				value -> State.put(this, "choices", key, value ? "1" : "0")));
		}

		for (Spec.Option option : list) {
			// Options for arm64 only are hidden in a 32-bit process.
			if (option.arm64Only && !android.os.Process.is64Bit()) continue;
			String key = "option." + option.key;
			String value = Launch.option(this, option);
			// A bool accepts "1" or "true" as on, and always stores "1" or "0".
			if ("bool".equals(option.type))
				content.addView(ui.toggle(Texts.of(this, option.title),
					Texts.of(this, option.hint),
					"1".equals(value) || "true".equals(value),
					checked -> State.put(this, "choices", key, checked ? "1" : "0")));
			else if ("choice".equals(option.type)) {
				// Long choice lists open in a dialog.
				if (option.choices.size() > 4) {
					String[] names = new String[option.choices.size()];
					// A value not among the choices leaves selectedIndex at -1, so the raw value
					// is shown and the dialog starts with nothing checked.
					int selectedIndex = -1;
					for (int i = 0; i < names.length; i++) {
						names[i] = Texts.of(this, option.choiceTitles.get(i));
						if (option.choices.get(i).equals(value)) selectedIndex = i;
					}
					final int current = selectedIndex;
					content.addView(ui.choice(Texts.of(this, option.title),
						selectedIndex >= 0 ? names[selectedIndex] : value, false, true,
						() -> ui.show(ui.dialog()
							.setTitle(Texts.of(this, option.title))
							.setSingleChoiceItems(names, current, (dialog, which) -> {
								State.put(this, "choices", key, option.choices.get(which));
								dialog.dismiss();
								refresh(72);
							})
							.setNegativeButton(Texts.t(this, 23), null))));
					continue;
				}
				// Four or fewer choices are listed inline.
				content.addView(ui.label(Texts.of(this, option.title), 15, ui.text));
				for (int i = 0; i < option.choices.size(); i++) {
					String choice = option.choices.get(i);
					content.addView(ui.choice(Texts.of(this, option.choiceTitles.get(i)),
						null, choice.equals(value), true, () -> {
							State.put(this, "choices", key, choice);
							refresh(72);
						}));
				}
			} else {
				content.addView(ui.choice(Texts.of(this, option.title),
					value.isEmpty() ? Texts.of(this, option.hint) : value, false, true,
					() -> editText(option, key, value)));
			}
		}
		String hint = Texts.of(this, spec.optionsHint);
		if (!hint.isEmpty()) content.addView(ui.label(hint, 13, ui.muted));
	}

	private void editText(Spec.Option option, String key, String value) {
		EditText edit = new EditText(this);
		edit.setText(value);
		edit.setSingleLine(false);
		edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
			| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		ui.show(ui.dialog()
			.setTitle(Texts.of(this, option.title))
			.setMessage(Texts.of(this, option.hint))
			.setView(edit)
			.setPositiveButton(Texts.t(this, 24), (dialog, which) -> {
				// Stored trimmed; an empty input stores an empty value.
				State.put(this, "choices", key, edit.getText().toString().trim());
				refresh(72);
			})
			.setNegativeButton(Texts.t(this, 23), null));
	}

	/** Textures live in the folder of the selected distribution's first part. */
	private File textureRoot() {
		// Uses the first part, so the distribution must have at least one part.
		Spec.Part part = selected.parts.get(0);
		return Install.folder(this, spec, selected, part);
	}

	private String textureSourceKey() {
		// Example: the same distribution mounted later gives a different key, so the old scan no
		// longer applies.
		return selected.id + '\n' + textureRoot().getAbsolutePath() + '\n'
			+ Install.mount(this, selected, selected.parts.get(0));
	}

	private void textureScanFinished(String key, long epoch, TextureBackend.Scan value) {
		if (epoch != textureEpoch) return; // A later job may already own textureScanning.
		textureScanning = false;
		// A scan for a source that was replaced meanwhile finishes without being stored.
		if (key.equals(textureSource)) textureScan = value;
		refresh(98, 59);
	}

	private void refreshTextures(boolean idle) {
		texturesBox.removeAllViews();
		if (spec.textureBackend.isEmpty() || gpu == null) return;
		LinearLayout card = section(texturesBox, 98);
		// Before the files are ready the card shows only its heading and state line.
		if (initializing || !Install.ready(this, spec, selected)) return;
		// The backend is created by reflection once; when that fails, the failure is logged and
		// the section stays empty until the next try.
		if (textures == null) {
			try {
				// The backend class is named in the spec.
				textures = (TextureBackend) Class.forName(spec.textureBackend)
					.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException | ClassCastException | LinkageError failure) {
				Log.w("Launcher", "textures: " + failure);
				return;
			}
		}
		String source = textureSourceKey();
		if (!source.equals(textureSource)) {
			textureSource = source;
			textureScan = null;
			note(98, null, false);
		}

		TextureBackend.Scan scan = textureScan;
		if (scan == null) {
			// Only one scan at a time, started only when idle; the epoch captured here lets runJob
			// invalidate it.
			if (textureScanning || !idle) return;
			File folder = textureRoot();
			long epoch = textureEpoch;
			textureScanning = true;
			background(() -> textures.scan(folder), value -> {
				textureScanFinished(source, epoch, value);
			}, failure -> {
				// A failed scan becomes a Scan carrying its message, shown below as a section
				// error.
				TextureBackend.Scan failed = new TextureBackend.Scan();
				failed.failure = failure.getMessage() != null
					? failure.getMessage() : failure.toString();
				textureScanFinished(source, epoch, failed);
			});
			return;
		}

		boolean converted = scan.converted != 0;
		if (scan.failure != null) {
			note(98, scan.failure, true);
			return;
		}

		// After conversion the section offers removing originals, when there is space to gain, and
		// undo while the originals remain.
		if (converted) {
			card.addView(ui.label(Texts.fmt(this, 102,
				scan.converted == 2 ? "ASTC" : "ETC2",
				Texts.size(this, scan.convertedBytes)), 14, ui.text));
			if (scan.originalsRemoved)
				card.addView(ui.label(Texts.t(this, 154), 13, ui.muted));
			List<TextView> actions =
				new ArrayList<>();
			if (scan.removable > 0)
				actions.add(ui.button(Texts.fmt(this, 152, Texts.size(this, scan.removable)),
					Ui.SECONDARY, () -> ui.show(ui.dialog()
					.setTitle(Texts.t(this, 98))
					.setMessage(Texts.fmt(this, 153, Texts.size(this, scan.removable)))
					.setPositiveButton(Texts.t(this, 31),
						(dialog, which) -> startTextures(TEX_REMOVE_ORIGINALS))
					.setNegativeButton(Texts.t(this, 23), null))));
			if (!scan.originalsRemoved)
				actions.add(ui.button(Texts.t(this, 101), Ui.SECONDARY,
					() -> startTextures(0)));
			for (TextView action : actions)
				Ui.enable(action, idle);
			if (!actions.isEmpty())
				card.addView(ui.buttons(actions.toArray(new TextView[0])));
			return;
		}

		// Conversion is offered only when the GPU is known not to take DXT.
		if (!gpu.probed || Boolean.TRUE.equals(dxtSupport())) return;
		// Nothing convertible gives text 126.
		if (scan.textures == 0) {
			card.addView(ui.label(Texts.t(this, 126), 13, ui.muted));
			return;
		}
		card.addView(ui.label(Texts.t(this, 99), 13, ui.muted));
		card.addView(ui.label(Texts.fmt(this, 103, scan.textures,
			Texts.size(this, scan.bytes)), 14, ui.text));
		List<TextView> targets =
			new ArrayList<>();
		// ASTC is offered only when the GPU reports it; ETC2 always.
		if (gpu.astc)
			targets.add(ui.button(Texts.fmt(this, 100, "ASTC"), Ui.SECONDARY,
				() -> startTextures(2)));
		targets.add(ui.button(Texts.fmt(this, 100, "ETC2"), Ui.SECONDARY,
			() -> startTextures(1)));
		for (TextView target : targets)
			Ui.enable(target, idle);
		card.addView(ui.buttons(targets.toArray(new TextView[0])));
	}

	/** Runs conversion (1 ETC2, 2 ASTC), undo (0) or original removal as a job. */
	private void startTextures(int format) {
		File folder = textureRoot();
		TextureBackend backend = textures;
		// The backend and folder are captured now, so the job does not read fields that change
		// later.
		confirmJob(new Work.Job(98, Texts.t(this, 39), folder) {
			@Override
			void work() throws Exception {
				// Copies the backend's progress snapshot every 250 ms while it works.
				Thread status = new Thread(() -> {
					while (!finished) {
						long[] snapshot = backend.progress();
						// The snapshot holds items done, items total, bytes done and bytes total
						// in that order; shorter arrays are ignored.
						if (snapshot != null && snapshot.length >= 4) {
							done = snapshot[2];
							total = snapshot[3];
							itemsDone = snapshot[0];
							itemsTotal = snapshot[1];
						}
						try {
							Thread.sleep(250);
						} catch (InterruptedException cancelled) {
							return;
						}
					}
				}, "texture-progress");
				status.start();
				// Format 0 undoes, -1 removes originals, and other values convert using every
				// available processor.
				int result = format == 0
					? backend.undo(folder)
					: format == TEX_REMOVE_ORIGINALS ? backend.removeOriginals(folder)
					: backend.convert(folder, format,
						Runtime.getRuntime().availableProcessors());
				// Interrupting wakes the status thread from its sleep, which ends it.
				status.interrupt();
				// Cancellation is noticed only after the backend call returns.
				check();
				// A non-zero backend result fails with IO and the backend's message.
				if (result != 0) throw new Failure(Failure.IO, backend.message());
			}
		});
	}

	private void refreshSpace(boolean idle) {
		space.removeAllViews();
		if (initializing) return; // Cleanup categories describe installed content.
		boolean any = false;
		for (Spec.Category category : spec.categories)
			any |= category.part.isEmpty() || selected.part(category.part) != null;
		if (!any || !Install.ready(this, spec, selected)) return;

		LinearLayout content = section(space, 74);
		TextView scan =
			ui.button(Texts.t(this, 75), Ui.SECONDARY, this::scanCleanup);
		content.addView(ui.buttons(scan));
		Ui.enable(scan, idle);
	}

	private void scanCleanup() {
		// The busy label sits in the space section and disables actions during the scan.
		setBusy(74, Texts.t(this, 76));
		background(() -> {
			List<Cleanup.Plan> result = new ArrayList<>();
			for (Spec.Part part : selected.parts) {
				// Mounted parts are skipped, because their files live in an archive.
				if (!Install.mount(this, selected, part).isEmpty()) continue;
				// Categories without a part apply to every part.
				List<Spec.Category> groups = new ArrayList<>();
				for (Spec.Category category : spec.categories)
					if (category.part.isEmpty() || category.part.equals(part.id))
						groups.add(category);
				if (!groups.isEmpty())
					result.add(Cleanup.scan(Install.folder(this, spec, selected, part), groups));
			}
			return result;
		}, plans -> {
		setBusy(null);

		List<File> files = new ArrayList<>();
		// Totals across all part folders.
		long size = 0;
		for (Cleanup.Plan plan : plans) {
			for (Cleanup.Entry entry : plan.files) files.add(entry.file);
			size += plan.bytes;
		}

		if (files.isEmpty()) {
			note(74, Texts.t(this, 77), false);
			return;
		}

		StringBuilder text = new StringBuilder(withNotificationNote(
			Texts.fmt(this, 78, files.size(), Texts.size(this, size)))).append('\n');
		// Each file is counted once per category, at its first matching pattern, though it may
		// count in several categories. Paths are made relative first: root /g with file /g/a/b.tmp
		// gives a/b.tmp.
		for (Spec.Category category : spec.categories) {
			int categoryCount = 0;
			long categorySize = 0;
			for (Cleanup.Plan plan : plans)
				for (Cleanup.Entry entry : plan.files) {
					String found = entry.file.getAbsolutePath()
						.substring(plan.root.getAbsolutePath().length() + 1);
					for (Glob glob : category.globs)
						if (glob.matches(found)) {
							categoryCount++;
							categorySize += entry.size;
							break;
						}
				}
			if (categoryCount > 0)
				text.append("\n• ").append(Texts.of(this, category.title))
					.append(" — ").append(categoryCount).append(", ")
					.append(Texts.size(this, categorySize));
		}
		// The dialog then lists every relative path that would be deleted.
		for (Cleanup.Plan plan : plans)
			for (Cleanup.Entry entry : plan.files)
				text.append('\n').append(entry.file.getAbsolutePath()
					.substring(plan.root.getAbsolutePath().length() + 1));
		ScrollView contents = new ScrollView(this);
		TextView list = ui.label(text.toString(), 13, ui.text);
		list.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(8));
		contents.addView(list);

		ui.show(ui.dialog()
			.setTitle(Texts.t(this, 75))
			.setView(contents)
			.setPositiveButton(Texts.t(this, 31), (dialog, which) -> deletePlans(plans))
			.setNegativeButton(Texts.t(this, 23), null));
		}, failure -> {
			setBusy(null);
			note(74, Texts.failure(this, Failure.of(failure)), true);
		});
	}

	private void deletePlans(List<Cleanup.Plan> plans) {
		List<Cleanup.Entry> files = new ArrayList<>();
		for (Cleanup.Plan plan : plans) files.addAll(plan.files);

		// A single plan runs as its own cleanup job; several plans run in one job that sets the
		// full totals first and then runs each plan's work inline, adding its progress.
		if (plans.size() == 1) startJob(new Cleanup.Job(this, plans.get(0)));
		else startJob(new Work.Job(74, Texts.t(this, 37), plans.get(0).root) {
			@Override
			void work() throws Exception {
				for (Cleanup.Plan plan : plans) {
					total += plan.bytes;
					itemsTotal += plan.files.size();
				}
				for (Cleanup.Plan plan : plans) {
					// Cancellation is noticed between plans.
					check();
					Cleanup.Job clean = new Cleanup.Job(LauncherActivity.this, plan);
					clean.work();
					done += clean.done;
					itemsDone += clean.itemsDone;
				}
			}
		});
	}

	private boolean checking;

	private void checkUpdates(boolean manual) {
		// Concurrent checks are refused, and updates disabled in the spec never check.
		if (checking || !spec.updates) return;
		checking = true;
		note(80, null, false);
		refreshAbout();
		background(() -> Updates.check(this), value -> {
			checking = false;
			// A manual check says text 89 when nothing is available; an update found shows as its
			// own card.
			if (manual) note(80, Updates.available(this) == null ? Texts.t(this, 89) : null, false);
			refresh(80, 90);
		}, failure -> {
			checking = false;
			// Only a manual check reports its failure.
			if (manual) note(80, Texts.fmt(this, 94, failure.getMessage()), true);
			refresh(80, 90);
		});
	}

	private void refreshUpdate() {
		update.removeAllViews();
		// The card appears only when updates are enabled and one is available.
		Updates.Info info = spec.updates ? Updates.available(this) : null;
		if (info == null) return;
		LinearLayout card = ui.card(update);
		attach(card, notice(90));
		card.addView(ui.label(Texts.fmt(this, 90, info.versionName, Updates.installedName(this)),
			16, ui.accent));
		// An update signed with another key cannot be installed over this one.
		if (!Updates.sameSigner(this, info))
			card.addView(ui.label(Texts.t(this, 95), 13, ui.error));

		List<TextView> actions = new ArrayList<>();
		// The download button appears only with a package link, and shows the size when it is
		// known.
		if (!info.apkUrl.isEmpty()) actions.add(
			ui.button(Texts.t(this, 91) + (info.size > 0 ? " · " + Texts.size(this, info.size) : ""),
				Ui.SECONDARY, () -> open(info.apkUrl, 90)));
		if (!info.notes.isEmpty())
			actions.add(ui.button(Texts.t(this, 92), Ui.SECONDARY, () -> showNotes(info)));
		actions.add(ui.button(Texts.t(this, 93), Ui.QUIET, () -> {
			// Skipping records the version code, so this update is no longer offered.
			Updates.skip(this, info.versionCode);
			refresh(80, 90);
		}));
		card.addView(ui.buttons(actions.toArray(new TextView[0])));
	}

	private void showNotes(Updates.Info info) {
		ScrollView contents = new ScrollView(this);
		// Removes bold and heading markers so the notes read as plain text.
		TextView text = ui.label(info.notes.replace("**", "").replace("## ", ""), 14, ui.text);
		text.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(8));
		text.setTextIsSelectable(true);
		contents.addView(text);
		AlertDialog.Builder dialog = ui.dialog()
			.setTitle(info.versionName)
			.setView(contents)
			.setPositiveButton(Texts.t(this, 24), null);
		if (!info.page.isEmpty())
			dialog.setNeutralButton(Texts.t(this, 83), (d, which) -> open(info.page, 90));
		ui.show(dialog);
	}

	/** Failure stays in the section that offered the link. */
	private void open(String url) { open(url, 80); }

	private void open(String url, int section) {
		// The BROWSABLE category restricts the intent to activities that open web links; when none
		// exists the link is shown as an error note.
		try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
			.addCategory(Intent.CATEGORY_BROWSABLE)); }
		catch (ActivityNotFoundException failure) {
			note(section, url, true);
		}
	}

	private void refreshAbout() {
		about.removeAllViews();
		LinearLayout content = section(about, 80);
		TextView version = ui.label(versionLine(), 14, ui.text);
		version.setTextIsSelectable(true);
		content.addView(version);

		if (!spec.github.isEmpty()) {
			TextView github = ui.label("github.com/" + spec.github, 14, ui.accent);
			// Both the link text and the first button open the project page.
			github.setOnClickListener(v -> open(spec.githubUrl("")));
			content.addView(github);
			List<TextView> actions = new ArrayList<>();
			actions.add(ui.button(Texts.t(this, 82), Ui.SECONDARY,
				() -> open(spec.githubUrl(""))));
			actions.add(ui.button(Texts.t(this, 83), Ui.SECONDARY,
				() -> open(spec.githubUrl("/releases"))));
			content.addView(ui.buttons(actions.toArray(new TextView[0])));
		}
		if (spec.updates) {
			TextView check =
				ui.button(Texts.t(this, checking ? 88 : 87), Ui.SECONDARY,
					() -> checkUpdates(true));
			Ui.enable(check, !checking);
			content.addView(ui.buttons(check));
			content.addView(ui.toggle(Texts.t(this, 96), null,
				Updates.automatic(this), value -> State.put(this, "choices",
					"updates.auto", value ? "1" : "0")));
		}
		content.addView(ui.toggle(Texts.t(this, 47), null,
			"1".equals(State.get(this, "choices", "builtInBrowser", "0")),
			value -> State.put(this, "choices", "builtInBrowser", value ? "1" : "0")));

		// The language button appears only with more than one configured language, showing text 86
		// when none is chosen.
		if (spec.languages.size() > 1) {
			String current = State.get(this, "choices", "language", "");
			TextView language =
				ui.button(Texts.t(this, 85) + ": "
					+ (current.isEmpty() ? Texts.t(this, 86) : current.toUpperCase(Locale.ROOT)),
					Ui.QUIET, this::chooseLanguage);
			content.addView(ui.buttons(language));
		}

		List<Spec.License> licenses = licenses();
		if (!licenses.isEmpty()) {
			TextView licence =
				ui.button(Texts.t(this, 84), Ui.QUIET,
					() -> showLicenses(licenses));
			content.addView(ui.buttons(licence));
		}
		TextView copy =
			ui.button(Texts.t(this, 168), Ui.SECONDARY, this::copyDiagnostics);
		content.addView(ui.buttons(copy));
	}

	/** Copies a diagnostic report with GPU, renderer, texture state and the last error. */
	private void copyDiagnostics() {
		// Each field has a fallback, so the report can be built before the GPU is known.
		String gpuReport = gpu == null ? "not checked" : gpu.renderer + " (" + gpu.vendor
			+ "); GLES DXT=" + (gpu.probed ? Boolean.toString(gpu.s3tc) : "unknown")
			+ "; Vulkan=" + Gpu.version(gpu.vulkan);
		String effective = effectiveRenderer(selected);
		boolean copied = Diagnostics.copy(this, Diagnostics.report(this,
			Texts.of(this, selected.title), gpuReport,
			effective == null ? "not checked" : effective,
			textureState(), lastError));
		// Success shows text 169; failure shows text 170 as an error, which note() gives a
		// copy-again button.
		note(80, Texts.t(this, copied ? 169 : 170), !copied);
	}

	private void chooseLanguage() {
		List<String> values = new ArrayList<>();
		List<String> names = new ArrayList<>();
		// The empty value, labelled text 86, stores no explicit language.
		values.add("");
		names.add(Texts.t(this, 86));
		for (String code : spec.languages) {
			// Languages without their own texts are skipped, except English.
			if (Texts.index(code) == 0 && !"en".equals(code)) continue;
			values.add(code);
			// Each language is named in itself, for example "de" as "Deutsch".
			names.add(new Locale(code).getDisplayLanguage(new Locale(code)));
		}
		ui.show(ui.dialog()
			.setTitle(Texts.t(this, 85))
			.setItems(names.toArray(new String[0]), (dialog, which) -> {
				// Texts.reset and recreate make every text on the screen load again in the new
				// language.
				State.put(this, "choices", "language", values.get(which));
				Texts.reset();
				recreate();
			}));
	}

	/** Licence documents present in the assets; a directory entry lists its files. */
	private List<Spec.License> licenses() {
		// Declared entries plus the licenses/ folder; a folder expands to its files, and a single
		// document is kept only when it can be opened.
		List<Spec.License> result = new ArrayList<>();
		AssetManager assets = getAssets();
		// The licenses/ folder is always listed.
		List<Spec.License> declared = new ArrayList<>(spec.licenses);
		boolean hasDirectory = false;
		for (Spec.License item : declared)
			hasDirectory |= item.path.equals("licenses/");
		if (!hasDirectory) declared.add(new Spec.License("licenses/", null));
		for (Spec.License entry : declared) {
			try {
				if (entry.path.endsWith("/")) {
					String directory = entry.path.substring(0, entry.path.length() - 1);
					String[] children = assets.list(directory);
					if (children == null) continue;
					for (String child : children)
						result.add(new Spec.License(directory + '/' + child, null));
				} else {
					assets.open(entry.path).close();
					result.add(entry);
				}
			} catch (IOException ignored) {
				// Omit one missing document without hiding the rest.
			}
		}
		return result;
	}

	/** Title, or the file name without its extension. */
	private String licenseTitle(Spec.License entry) {
		String title = Texts.of(this, entry.title);
		if (!title.isEmpty()) return title;
		// Example: licenses/foo.txt becomes foo; a name starting with a dot keeps its full name,
		// since the dot is then at index 0.
		String name = entry.path.substring(entry.path.lastIndexOf('/') + 1);
		int extension = name.lastIndexOf('.');
		return extension > 0 ? name.substring(0, extension) : name;
	}

	private void showLicenses(List<Spec.License> licenses) {
		String[] names = new String[licenses.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = licenseTitle(licenses.get(i));

		ui.show(ui.dialog()
			.setTitle(Texts.t(this, 84))
			.setItems(names, (dialog, which) -> {
				String text;
				// A document that cannot be read shows the error message in place of its text.
				try { text = Spec.asset(this, licenses.get(which).path); }
				catch (IOException failure) { text = failure.getMessage(); }
				ScrollView contents = new ScrollView(this);
				TextView body = ui.label(text, 12, ui.text);
				body.setTypeface(Typeface.MONOSPACE);
				body.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8));
				body.setTextIsSelectable(true);
				contents.addView(body);
				ui.show(ui.dialog()
					.setTitle(names[which])
					.setView(contents)
					.setPositiveButton(Texts.t(this, 24), null));
			}));
	}
}
