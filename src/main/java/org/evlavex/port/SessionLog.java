/*
 * Keeps a plain-text diagnostic log for each process start. begin rotates up to three log files
 * and appends the system's record of how the previous process ended to the log that process wrote.
 * It then starts the new log with a version and device header that repeats that record's first
 * line. Finally it installs a default uncaught exception handler that logs the stack trace before
 * passing the exception on. Exit records come from ActivityManager on API 30 and later and are
 * reported once each, tracked by timestamp in SharedPreferences. Every write opens the file in
 * append mode, and a failed write only warns in logcat.
 */
package org.evlavex.port;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Keeps a rotating on-device session log: a header per process start, the
 * exit reason of the previous process and any uncaught Java exception.
 */
final class SessionLog {
    private static final String PREFERENCES = "session_log";
    private static final String REPORTED = "reported_exit";
    private static final String LOG = "evlavex.log";
    /**
     * Cap on the bytes of an ANR trace copied into the log, 64 KiB.
     */
    private static final int TRACE_LIMIT = 64 * 1024;

    /**
     * Set on the first begin call and never cleared, so a later call neither rotates again nor
     * installs a second handler; begin being synchronized guards it.
     */
    private static boolean begun;

    private SessionLog() {
    }

    /** Only the first call in a process has any effect. */
    static synchronized void begin(Context context, File dir) {
        if (begun) {
            return;
        }
        begun = true;
        File current = new File(dir, LOG);
        File one = new File(dir, "evlavex.1.log");
        File two = new File(dir, "evlavex.2.log");
        // Rotate: the .1 log becomes .2, the current log becomes .1.
        if (one.exists() && (!two.exists() || two.delete())) {
            rename(one, two);
        }
        if (current.exists()) {
            rename(current, one);
        }

        // The previous process's exit goes into its own log; the new log's
        // header repeats the first line of it.
        String previous = previousExit(context);
        if (previous != null) {
            append(one, previous);
        }
        StringBuilder header = new StringBuilder(header(context));
        if (previous != null) {
            // describe always ends its first line with a newline, so indexOf finds a cut point and
            // only that line is repeated.
            header.append("[session] ")
                    .append(previous, 0, previous.indexOf('\n'))
                    .append('\n');
        }
        append(current, header.toString());

        // Record uncaught Java exceptions before handing them on.
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            append(current, "[java] uncaught exception on thread \""
                    + thread.getName() + "\": " + Log.getStackTraceString(error));
            if (system != null) {
                system.uncaughtException(thread, error);
            } else {
                System.exit(10);
            }
        });
    }

    private static void rename(File from, File to) {
        if (!from.renameTo(to)) {
            Log.w("EvlaVex", "log not moved: " + from + " -> " + to);
        }
    }

    private static void append(File file, String text) {
        // Opens and closes the file for each message, so a write is complete even if the process
        // dies right after. A missing trailing newline is added to keep entries on separate lines.
        try (OutputStream out = new FileOutputStream(file, true)) {
            if (!text.endsWith("\n")) {
                text += "\n";
            }
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException failed) {
            Log.w("EvlaVex", "log " + file + ": " + failed);
        }
    }

    /**
     * A new formatter per call, since SimpleDateFormat is not thread-safe and the crash handler
     * can run on any thread. Times use the device's default zone, and the ROOT locale keeps the
     * digits ASCII.
     */
    private static String time(long epoch) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                .format(new Date(epoch));
    }

    private static String header(Context context) {
        String version = "?";
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists from API 28; older releases use the int versionCode field.
            version = info.versionName + " (" + (Build.VERSION.SDK_INT >= 28
                    ? info.getLongVersionCode() : info.versionCode) + ")";
        } catch (Exception ignored) {
            // The version is diagnostic, never required to start logging.
        }
        // SoC fields exist from API 31, so older releases fall back to the hardware name. The ABI
        // is the first one the device supports for this process's bitness.
        String soc = Build.VERSION.SDK_INT >= 31
                ? Build.SOC_MANUFACTURER + ' ' + Build.SOC_MODEL : Build.HARDWARE;
        String abi = android.os.Process.is64Bit() ? Build.SUPPORTED_64_BIT_ABIS[0]
                : Build.SUPPORTED_32_BIT_ABIS[0];
        return "[session] Grief Syndrome " + version + " started " + time(System.currentTimeMillis())
                + " on " + Build.MANUFACTURER + ' ' + Build.MODEL + " (" + Build.DEVICE
                + "), Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT
                + "), " + soc + ", " + abi + '\n';
    }

    private static String previousExit(Context context) {
        if (Build.VERSION.SDK_INT < 30) {
            return null; // No exit-reason records before Android 11 (API 30).
        }
        try {
            ActivityManager manager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ApplicationExitInfo> reasons =
                    manager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 16);
            String process = Application.getProcessName();
            SharedPreferences memory = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String key = REPORTED + ':' + process;
            for (ApplicationExitInfo info : reasons) {
                if (!process.equals(info.getProcessName())) {
                    continue;
                }
                // Only the newest exit of this process, and only once.
                long timestamp = info.getTimestamp();
                // The last reported timestamp is kept per process name; an exit at or before it
                // was already logged, so nothing is returned.
                if (timestamp <= memory.getLong(key, 0L)) {
                    return null;
                }
                // apply writes asynchronously, but later reads in this process see the new
                // timestamp at once.
                memory.edit().putLong(key, timestamp).apply();
                return describe(info);
            }
        } catch (RuntimeException failed) {
            Log.w("EvlaVex", "exit reasons: " + failed);
        }
        return null;
    }

    private static String describe(ApplicationExitInfo info) {
        int reason = info.getReason();
        int status = info.getStatus();
        // Exit codes 65-71 are engine errors.
        String summary = reason == ApplicationExitInfo.REASON_EXIT_SELF
                ? "exit code " + status
                    + ((status >= 65 && status <= 71) ? " (an engine error, reported above)" : "")
                : (reason == ApplicationExitInfo.REASON_SIGNALED
                        || reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                        ? "signal " : "status ") + status;
        StringBuilder out = new StringBuilder("[exit] the game process ended "
                + time(info.getTimestamp()) + ": " + reason(reason) + ", " + summary);
        if (info.getDescription() != null) {
            out.append(", \"").append(info.getDescription()).append('"');
        }
        // getPss and getRss report KiB, so integer division by 1024 gives whole MiB, rounded down.
        out.append(", memory ").append(info.getPss() / 1024).append(" MiB PSS / ")
                .append(info.getRss() / 1024).append(" MiB RSS\n");
        if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE) {
            out.append("[exit] Android kept a tombstone of this native crash (adb bugreport)\n");
        }
        if (reason == ApplicationExitInfo.REASON_ANR) {
            try (InputStream trace = info.getTraceInputStream()) {
                if (trace != null) {
                    byte[] buffer = new byte[TRACE_LIMIT];
                    int length = 0;
                    // Fills the buffer until it is full or read returns 0 or -1, so at most
                    // TRACE_LIMIT bytes are logged and the count shown is what was actually read.
                    for (int read; length < buffer.length
                            && (read = trace.read(buffer, length, buffer.length - length)) > 0;) {
                        length += read;
                    }
                    out.append("[exit] ANR trace (first ").append(length).append(" bytes):\n")
                            .append(new String(buffer, 0, length, StandardCharsets.UTF_8))
                            .append('\n');
                }
            } catch (IOException | RuntimeException failed) {
                out.append("[exit] ANR trace unavailable: ").append(failed).append('\n');
            }
        }
        return out.toString();
    }

    /**
     * Turns an exit reason constant into log text; any code not listed is shown with its number.
     */
    private static String reason(int code) {
        switch (code) {
            case ApplicationExitInfo.REASON_ANR: return "not responding (ANR)";
            case ApplicationExitInfo.REASON_CRASH: return "Java crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "native crash";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "a dependency died";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return "killed for excessive resource use";
            case ApplicationExitInfo.REASON_EXIT_SELF: return "the game closed itself";
            case ApplicationExitInfo.REASON_FREEZER: return "freezer";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "initialization failure";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "killed by Android for low memory";
            case ApplicationExitInfo.REASON_OTHER: return "other system reason";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE: return "package state changed";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED: return "package updated";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "a permission changed";
            case ApplicationExitInfo.REASON_SIGNALED: return "killed by a signal";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "stopped by the user";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "stopped with the user";
            default: return "unknown reason " + code;
        }
    }
}
