/*
 * Runs a Vulkan check on a background thread of a service and stores the results as key=value
 * lines in files under the state folder. Each file begins with a key line tying it to the device
 * build, launcher build and Turnip driver. A stage marker is written before each native pass, and
 * a partial file holds the stock result during the Turnip pass. If the process dies mid-pass,
 * report() later turns the stale marker into a crash report. start() writes the marker before
 * starting the service, and running() treats a fresh marker as a check in progress.
 */
package org.evlavex.port.launcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Checks Vulkan support in a service that ends its own process when done.
 * The stock driver is checked first, then, only if a Turnip mode's libraries
 * are present and the stock driver is Qualcomm, the selected Turnip driver.
 */
public final class Probe extends Service {

    static final String LIBRARY = "portprobe";
    static final String FILE = "lib" + LIBRARY + ".so";
    static final String REPORT = "probe.txt";
    static final String STAGE = "probe.stage";
    static final String PARTIAL = "probe.part";
    /** Age after which an unfinished stage counts as a crash. */
    static final long TIMEOUT_MS = 15_000;

    /** Qualcomm's PCI vendor id. */
    static final int QUALCOMM = 0x5143;

    /**
     * Set under the class lock and never cleared, so repeated start commands within one process
     * start only one check thread; the check ends by killing the process.
     */
    private static boolean started;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int start) {
        synchronized (Probe.class) {
            if (started) {
                return START_NOT_STICKY;
            }
            started = true;
        }
        new Thread(this::check, "vulkan-probe").start();
        return START_NOT_STICKY;
    }

    /**
     * Returns key=value lines; it is passed null for the stock pass and a driver path for the
     * Turnip pass.
     */
    private static native String nativeProbe(String nativeDir, String driver);

    /** Processes stock first, then only a matching Qualcomm Turnip candidate. */
    private void check() {
        var directory = State.folder(this);
        var key = key(this);
        var nativeDir = getApplicationInfo().nativeLibraryDir;
        // The marker names the pass, so if the native call takes the process down, report() can
        // tell which pass did not finish.
        write(new File(directory, STAGE), key + "\nstock\n");

        String stock;
        try {
            // Loading inside the try turns a missing or unloadable library into an error report
            // instead of ending the thread; newlines in the message become spaces to keep the
            // value on one line.
            System.loadLibrary(LIBRARY);
            stock = nativeProbe(nativeDir, null);
        } catch (UnsatisfiedLinkError e) {
            stock = "stock.status=error\nstock.error="
                + String.valueOf(e.getMessage()).replace('\n', ' ').replace('\r', ' ') + "\n";
        }

        var spec = Spec.get(this);
        var turnip = turnipMode(spec);
        // Returns 0 when stock.vendor is absent or not hex, and 0 never equals QUALCOMM, so the
        // Turnip pass is then skipped.
        var vendor = vendor(parse(stock), "stock");
        String result;
        if (turnip != null && vendor == QUALCOMM && Renderers.libraries(this).containsAll(turnip.libraries)) {
            // Keeps the stock result in case the Turnip pass does not finish.
            write(new File(directory, PARTIAL), key + "\n" + stock);
            write(new File(directory, STAGE), key + "\nturnip\n");
            // A chosen driver file overrides the mode's own driver value.
            var candidate = TurnipDriver.chosen(this);
            try {
                result = nativeProbe(nativeDir,
                    candidate != null ? candidate.getAbsolutePath() : turnip.driver);
            } catch (UnsatisfiedLinkError e) {
                result = "turnip.status=error\nturnip.error="
                    + String.valueOf(e.getMessage()).replace('\n', ' ').replace('\r', ' ') + "\n";
            }
        } else {
            result = "turnip.status=skipped\n";
        }

        // The report is written before the marker and partial file are deleted, so a crash in
        // between still leaves a matching report, which report() reads first.
        write(new File(directory, REPORT), key + "\n" + stock + result);
        new File(directory, STAGE).delete();
        new File(directory, PARTIAL).delete();
        Log.i("Launcher", "Vulkan check:\n" + stock + result);
        stopSelf();
        // Ends the probe process once the report is written.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** Identifies the device build, launcher build and Turnip driver a report belongs to. */
    static String key(Context context) { return Build.FINGERPRINT + "|" + Launch.build(context) + "|" + TurnipDriver.identity(context); }

    /**
     * True when at least one mode is of a Vulkan kind; otherwise no check is started or read.
     */
    static boolean needed(Spec spec) {
        for (var mode : spec.modes) {
            if (mode.vulkanKind())
                return true;
        }
        return false;
    }

    static boolean carried(Context context) { return Renderers.libraries(context).contains(FILE); }

    /** Returns the executable Turnip renderer selected by the launcher spec, if any. */
    static Spec.Mode turnipMode(Spec spec) {
        for (var mode : spec.modes) {
            if ("turnip".equals(mode.kind) && !mode.driver.isEmpty())
                return mode;
        }
        return null;
    }

    static Map<String, String> report(Context context) {
        var directory = State.folder(context);
        var key = key(context);
        var text = read(new File(directory, REPORT));
        // A report counts only if its first line equals the current key, so a new fingerprint,
        // launcher build or driver identity makes it stale and lets the check run again.
        if (text != null && text.startsWith(key + "\n")) {
            return parse(text.substring(key.length() + 1));
        }
        var stage = new File(directory, STAGE);
        var marker = read(stage);
        // A matching marker older than TIMEOUT_MS with no report means the process died in that
        // pass; for example, a 20 s old turnip marker yields the partial stock lines plus
        // turnip.status=crash, while a start or stock marker yields a stock crash with Turnip
        // skipped.
        if (marker != null && marker.startsWith(key + "\n") && age(stage) > TIMEOUT_MS) {
            var pass = marker.substring(key.length() + 1).trim();
            var partialText = read(new File(directory, PARTIAL));
            var partial = partialText != null && partialText.startsWith(key + "\n")
                ? partialText.substring(key.length() + 1) : "";
            var crash = partial + ("turnip".equals(pass)
                ? "turnip.status=crash\n"
                : "stock.status=crash\nturnip.status=skipped\n");
            // Saving the crash report lets later calls read it directly and keeps start() from
            // running the check again.
            write(new File(directory, REPORT), key + "\n" + crash);
            stage.delete();
            new File(directory, PARTIAL).delete();
            Log.w("Launcher", "Vulkan check: the " + pass + " stage did not finish");
            return parse(crash);
        }
        return null;
    }

    static boolean running(Context context) {
        if (reported(context))
            return false;
        var stage = new File(State.folder(context), STAGE);
        var marker = read(stage);
        // A check counts as running only while its marker is at most 15 s old; after that,
        // report() treats it as crashed.
        return marker != null && marker.startsWith(key(context) + "\n") && age(stage) <= TIMEOUT_MS;
    }

    private static boolean reported(Context context) {
        var text = read(new File(State.folder(context), REPORT));
        return text != null && text.startsWith(key(context) + "\n");
    }

    static void start(Context context, Spec spec) {
        // Calling report() here can also convert a stale marker into a crash report, which then
        // blocks a restart.
        if (!needed(spec) || !carried(context) || report(context) != null || running(context))
            return;
        // Marks the check as running before the service starts.
        write(new File(State.folder(context), STAGE), key(context) + "\nstart\n");
        try {
            context.startService(new Intent(context, Probe.class));
        } catch (RuntimeException e) {
            Log.w("Launcher", "Vulkan check: " + e);
            // An IllegalStateException writes no report, so a later start() may retry; any other
            // failure is stored as a stock error so it is not retried for this key.
            var error = startFailure(e);
            if (error != null)
                write(new File(State.folder(context), REPORT), key(context) + "\n" + error);
            new File(State.folder(context), STAGE).delete();
        }
    }

    /** Null for an IllegalStateException such as a denied background start; otherwise an error report. */
    static String startFailure(RuntimeException e) {
        if (e instanceof IllegalStateException)
            return null;
        return "stock.status=error\nstock.error="
            + String.valueOf(e.getMessage()).replace('\n', ' ').replace('\r', ' ') + "\nturnip.status=skipped\n";
    }

    static Map<String, String> parse(String text) {
        var map = new HashMap<String, String>();
        if (text == null)
            return map;
        // Lines without '=' or beginning with it are ignored, a repeated key keeps its last value,
        // and "a = b" becomes key "a" and value "b".
        for (var line : text.split("\n")) {
            var equal = line.indexOf('=');
            if (equal > 0)
                map.put(line.substring(0, equal).trim(), line.substring(equal + 1).trim());
        }
        return map;
    }

    static int vendor(Map<String, String> report, String stage) {
        try {
            // Parsed as hex, so "stock.vendor=5143" gives 0x5143, which equals QUALCOMM.
            return Integer.parseInt(report.getOrDefault(stage + ".vendor", ""), 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long age(File file) {
        // Math.abs makes a modification time in the future count as elapsed time too, so a clock
        // set back still lets the marker go stale.
        return Math.abs(System.currentTimeMillis() - file.lastModified());
    }

    static String read(File file) {
        // Null for a missing or unreadable file, which every caller treats as no matching record.
        if (!file.isFile())
            return null;
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    static void write(File file, String text) {
        // The text goes to a sibling .tmp file that is synced before a rename replaces the target;
        // if writing fails, the target is left as it was.
        var temporary = new File(file.getPath() + ".tmp");
        try (var stream = new FileOutputStream(temporary)) {
            stream.write(text.getBytes(StandardCharsets.UTF_8));
            stream.getFD().sync();
        } catch (IOException e) {
            Work.warn("Vulkan check: " + e, e);
            return;
        }
        if (!temporary.renameTo(file))
            Work.warn("Vulkan check: cannot replace " + file, null);
    }

}
