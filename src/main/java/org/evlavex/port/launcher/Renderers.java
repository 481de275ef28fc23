package org.evlavex.port.launcher;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Decides which renderer modes can be offered on this device, from the carried
 * libraries, the GPU and the Vulkan check report.
 */
final class Renderers {

    private Renderers() {
    }

    /** One mode's verdict. available means selectable; verified means measured. */
    static final class Status {
        final Spec.Mode mode;
        final boolean available;
        final boolean verified;
        /** Why the mode is unavailable or unverified; null when verified. */
        final String reason;

        Status(Spec.Mode mode, boolean available, boolean verified, String reason) {
            this.mode = mode;
            this.available = available;
            this.verified = verified;
            this.reason = reason;
        }
    }

    /** Names of the files in the native library directory. */
    static Set<String> libraries(Context context) {
        var out = new HashSet<String>();
        // list() returns null when the directory cannot be read; the set is then empty.
        var list = new File(context.getApplicationInfo().nativeLibraryDir).list();
        if (list != null)
            Collections.addAll(out, list);
        return out;
    }

    /**
     * Judges every mode of a distribution. {@code gles} makes every mode other
     * than a GLES one unavailable.
     */
    static List<Status> evaluate(Context context, Spec spec, Spec.Distribution distribution, Gpu gpu, boolean gles) {
        var names = libraries(context);
        // The report is read, and a stale marker converted, only when some mode needs Vulkan.
        var report = Probe.needed(spec) ? Probe.report(context) : null;
        // Pending counts only when no report exists yet.
        var pending = report == null && Probe.running(context);
        var rendererProbe = names.contains(Probe.FILE);
        var out = new ArrayList<Status>();
        for (var id : distribution.renderers) {
            var mode = spec.mode(id);
            // Ids the spec does not define are dropped.
            if (mode != null)
                out.add(evaluate(context, mode, gpu, names, gles, rendererProbe, report, pending));
        }
        return out;
    }

    /**
     * Checks run in order: SDK, libraries, GLES kind, the gles flag, GPU, then the report; GLES
     * modes are verified without the report.
     */
    private static Status evaluate(Context context, Spec.Mode mode, Gpu gpu,
            Set<String> names, boolean gles, boolean rendererProbe,
            Map<String, String> report, boolean pending) {
        if (Build.VERSION.SDK_INT < mode.minSdk)
            return new Status(mode, false, false,
                Texts.fmt(context, 63, version(mode.minSdk), Build.VERSION.SDK_INT));
        var missing = new ArrayList<String>();
        for (var library : mode.libraries) {
            if (!names.contains(library))
                missing.add(library);
        }
        if (!missing.isEmpty())
            return new Status(mode, false, false,
                Texts.fmt(context, 64, String.join(", ", missing)));
        if ("gles".equals(mode.kind))
            return new Status(mode, true, true, null);
        if (gles)
            return new Status(mode, false, false, Texts.t(context, 68));
        if ("turnip".equals(mode.kind)) {
            // Turnip needs a Qualcomm GPU, within the mode's Adreno range if it sets one.
            var adrenoOk = gpu.qualcomm() && (mode.adrenoMin <= 0
                || gpu.adreno >= mode.adrenoMin && gpu.adreno <= mode.adrenoMax);
            if (!adrenoOk) {
                var model = gpu.renderer.isEmpty() ? "?" : gpu.renderer;
                return new Status(mode, false, false,
                    Texts.fmt(context, 67, mode.adrenoMin, mode.adrenoMax, model));
            }
        } else {
            if (gpu.vulkan == 0)
                return new Status(mode, false, false, Texts.t(context, 66));
            // Packed Vulkan versions are compared unsigned; a mode version of 0 sets no minimum.
            if (mode.vulkan != 0 && Integer.compareUnsigned(gpu.vulkan, mode.vulkan) < 0)
                return new Status(mode, false, false,
                    Texts.fmt(context, 65, Gpu.version(gpu.vulkan), Gpu.version(mode.vulkan)));
        }
        // Only the Vulkan check report can verify a Vulkan mode.
        if (rendererProbe && report != null)
            return judge(context, mode, report);
        // Available but unverified; the text differs while the check is pending.
        return new Status(mode, true, false, Texts.t(context, pending ? 141 : 140));
    }

    /** Turns the child's structured report into the UI verdict. */
    static Status judge(Context context, Spec.Mode mode, Map<String, String> report) {
        // Every mode other than Turnip reads the stock.* keys.
        var stage = "turnip".equals(mode.kind) ? "turnip" : "stock";
        switch (report.getOrDefault(stage + ".status", "")) {
        case "ok":
            return new Status(mode, true, true, null);
        case "crash":
            return new Status(mode, false, false, Texts.t(context, 142));
        case "error":
            return new Status(mode, false, false,
                Texts.fmt(context, 143, report.getOrDefault(stage + ".error", "?")));
        case "missing":
            var missing = new LinkedHashSet<String>();
            // Comma-separated; blank entries are dropped and duplicates collapse, keeping their
            // order.
            for (var part : report.getOrDefault(stage + ".missing", "").split(",")) {
                if (!part.trim().isEmpty())
                    missing.add(part.trim());
            }
            // BC textures count only for modes that need them.
            if (!mode.needsBC)
                missing.remove("bcTextures");
            return missing.isEmpty()
                ? new Status(mode, true, true, null)
                : new Status(mode, false, false,
                    reasons(context, missing, report.getOrDefault(stage + ".api", "?")));
        // A stock vendor of 0 is unknown rather than non-Qualcomm, so it leaves the mode
        // available.
        case "skipped":
            // The Turnip pass was skipped because the stock driver is not Qualcomm.
            if ("turnip".equals(stage)
                    && Probe.vendor(report, "stock") != Probe.QUALCOMM
                    && Probe.vendor(report, "stock") != 0) {
                return new Status(mode, false, false,
                    Texts.fmt(context, 67, mode.adrenoMin, mode.adrenoMax,
                        report.getOrDefault("stock.device", "?")));
            }
            return new Status(mode, true, false, Texts.t(context, 140));
        }
        // An absent or unknown status leaves the mode available but unverified.
        return new Status(mode, true, false, Texts.t(context, 140));
    }

    /** Joins the texts for the missing features reported by the check. */
    static String reasons(Context context, Set<String> missing, String api) {
        // Sets, so "swapchain" and "androidSurface" give a single line and order is kept.
        var lines = new LinkedHashSet<String>();
        var other = new LinkedHashSet<String>();
        for (var item : missing) {
            switch (item) {
            case "bcTextures":
                lines.add(Texts.t(context, 144));
                break;
            case "robustness2":
                lines.add(Texts.t(context, 145));
                break;
            case "swapchain":
            case "androidSurface":
                lines.add(Texts.t(context, 146));
                break;
            case "vulkan13":
                lines.add(Texts.fmt(context, 149, api));
                break;
            case "notTurnip":
                lines.add(Texts.t(context, 148));
                break;
            default:
                other.add(item);
            }
        }
        if (!other.isEmpty())
            lines.add(Texts.fmt(context, 147, String.join(", ", other)));
        // A set with no entries still yields a reason.
        if (lines.isEmpty())
            lines.add(Texts.t(context, 150));
        return String.join("; ", lines);
    }

    static Status status(List<Status> statuses, String id) {
        for (var status : statuses) {
            if (status.mode.id.equals(id))
                return status;
        }
        return null;
    }

    static String key(Spec.Distribution distribution) {
        return "renderer." + distribution.id;
    }

    /** The explicit choice, or the spec's default mode. */
    static String chosen(Context context, Spec spec, Spec.Distribution distribution, PortHooks hooks) {
        var explicit = explicitChoice(context, spec, distribution, hooks);
        return explicit != null ? explicit : spec.defaultMode;
    }

    /** Only a selection recorded or accepted by the user, never the built-in default. */
    static String explicitChoice(Context context, Spec spec, Spec.Distribution distribution, PortHooks hooks) {
        String current = null;
        try {
            current = hooks.renderer(context);
        } catch (RuntimeException e) {
            Log.w("Launcher", "hooks renderer: " + e);
        }
        // A hook value is used only if the spec defines it; otherwise the stored choice is read.
        if (current == null || spec.mode(current) == null)
            current = State.get(context, "choices", key(distribution), "");
        // Null when neither source names a mode of the spec.
        return spec.mode(current) != null ? current : null;
    }

    static void choose(Context context, Spec.Distribution distribution, PortHooks hooks, String id) {
        // Stored first, so the choice stays recorded even if the hook throws.
        State.put(context, "choices", key(distribution), id);
        try {
            hooks.setRenderer(context, id);
        } catch (RuntimeException e) {
            Log.w("Launcher", "hooks renderer: " + e);
        }
    }

    /**
     * Keeps the chosen mode when it is available and verified, or available and
     * {@code waiting}; otherwise falls back to the preferred mode if verified,
     * then to the first verified mode, and finally to the chosen one.
     */
    static String effective(String preferred, List<Status> statuses, String chosen, boolean waiting) {
        // Example: chosen "a" available but unverified and not waiting, preferred "b" unverified,
        // "c" verified: returns "c".
        var status = status(statuses, chosen);
        if (status != null && status.available && (status.verified || waiting))
            return chosen;
        var first = status(statuses, preferred);
        if (first != null && first.available && first.verified)
            return preferred;
        for (var candidate : statuses) {
            if (candidate.available && candidate.verified)
                return candidate.mode.id;
        }
        // Chosen is returned even when unavailable, because no mode is verified.
        return chosen;
    }

    /**
     * The renderer of a launch of this build that started, never reached the
     * game and recorded no failure; null otherwise.
     */
    static String failed(Context context, Spec.Distribution distribution) {
        return failed(State.read(context, State.launch(distribution.id)), Launch.build(context));
    }

    static String failed(Properties launch, String build) {
        // Only a launch that started and never reached the game qualifies.
        if (!"1".equals(launch.getProperty("started")) || "1".equals(launch.getProperty("reached")))
            return null;
        // A launch that recorded its failure is not counted here.
        if (!launch.getProperty("failed", "").isEmpty())
            return null;
        // Only launches of this build count.
        if (!build.equals(launch.getProperty("build")))
            return null;
        // An empty string when the launch recorded no renderer.
        return launch.getProperty("renderer", "");
    }

    /** Android version number for an API level. */
    static int version(int api) {
        // 33 gives 13, 34 gives 14; 31 and 32 give 12; anything below 28 gives 8.
        if (api >= 33)
            return (api - 20);
        if (api >= 31)
            return 12;
        if (api >= 30)
            return 11;
        if (api >= 29)
            return 10;
        if (api >= 28)
            return 9;
        return 8;
    }
}
