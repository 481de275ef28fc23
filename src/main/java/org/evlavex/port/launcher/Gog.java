/*
 * Reads a GOG installer by running a bundled native helper, first to list its files and later to
 * extract the ones a catalog part needs. inspect() checks the executable header, runs the helper
 * in metadata mode under a 30-second timeout and hands its output to parse(), which builds an Info
 * with lower-cased relative paths and sizes. distributions() and contains() pick the catalog
 * entries that Info can satisfy. A Job re-inspects the installer, extracts into a sibling ".part"
 * folder while a watcher thread reports progress and handles cancelling, checks the result against
 * the listing, and then swaps the folder into place.
 */
package org.evlavex.port.launcher;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

final class Gog {
    /**
     * Listing of one installer: the id and declared file count and byte total from the header
     * line, plus each file's size keyed by its lower-cased relative path, kept in listing order.
     */
    static final class Info {
        final File setup;
        String id;
        int count;
        long bytes;
        boolean split;
        final Map<String, Long> files = new LinkedHashMap<>();

        Info(File file) {
            setup = file;
        }
    }

    static final class Job extends Work.Job {
        final Context context;
        final Info info;
        final Spec.Distribution distribution;
        final Spec.Part part;
        volatile Process process;
        long completed;
        File writing;

        /**
         * Progress totals count only the files the part's needed patterns select, so byte progress
         * and item counts both ignore files that will not be extracted.
         */
        Job(Context context, Info info, Spec.Distribution distribution,
            File target) {
            super(Texts.t(context, 183), target);
            this.context = context.getApplicationContext();
            this.info = info;
            this.distribution = distribution;
            part = distribution.parts.get(0);
            for (Map.Entry<String, Long> entry : info.files.entrySet())
                if (Install.wanted(entry.getKey(), part.needed)) {
                    total += entry.getValue();
                    itemsTotal++;
                }
        }

        @Override
        void work() throws Exception {
            check();
            // The installer is listed again and must match exactly, so a file replaced or edited
            // since it was first inspected is refused rather than partly extracted.
            Info current = inspect(context, info.setup);
            if (!current.id.equals(info.id) || !current.files.equals(info.files))
                throw new Failure(Failure.CHANGED, info.setup.getPath());
            String setup = info.setup.getCanonicalPath();
            // The installer must not sit inside the target or its reserved ".part" and ".old"
            // siblings, since commit() moves those folders and the cleanup deletes them.
            for (String suffix : new String[] { "", Install.PART, Install.OLD }) {
                String path = new File(target.getPath() + suffix).
                        getCanonicalPath();
                if (setup.equals(path) || setup.startsWith(path + File.separator))
                    throw new Failure(Failure.UNSAFE, info.setup.getPath());
            }
            if (Install.isLink(target)) throw new Failure(Failure.UNSAFE, target.getPath());
            PortHooks hooks = PortHooks.of(context);
            String detected = hooks.installationProblem(context,
                    distribution.id, part.id, target);
            if (detected != null) throw new IOException(detected);
            // A 64 MiB margin is added to the wanted bytes, e.g. 2 GiB of files needs 2 GiB plus
            // 64 MiB free beside the target.
            long required = total + 64L * 1024L * 1024L;
            long free = Storage.free(target.getParentFile());
            if (free < required) throw new Failure(Failure.FULL, null, required, free);
            File partial = new File(target.getPath() + Install.PART);
            File previous = new File(target.getPath() + Install.OLD);
            // The reserved siblings must be absent before work starts; commit() and the final
            // cleanup assume they belong to this job alone.
            if (partial.exists() || Install.isLink(partial) || previous.exists()
                    || Install.isLink(previous))
                throw new Failure(Failure.READ_ONLY, "Reserved import path already exists: " +
                        partial + " / " + previous);
            File parent = partial.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs())
                throw new Failure(Failure.READ_ONLY, parent.getPath());
            // mkdir rather than mkdirs, so the staging folder is created fresh by this call and
            // its parent was ensured just above.
            if (!partial.mkdir())
                throw new Failure(Failure.READ_ONLY, partial.getPath());
            State.put(context, "choices", "importing",
                    target.getAbsolutePath());
            Thread watcher = null;
            try {
                List<String> command = new ArrayList<>();
                Collections.addAll(command, executable(context), "--extract",
                        "--test", "--exclude-temp", "--color=0", "--progress=0",
                        "--no-extract-unknown", "--collisions=error",
                        "--output-dir", partial.getAbsolutePath());
                // Each wanted file is passed as its own include filter with a leading slash, so
                // the helper extracts only the selected part.
                for (String file : info.files.keySet())
                    if (Install.wanted(file, part.needed)) {
                        command.add("--include");
                        command.add("/" + file);
                    }
                command.add(info.setup.getAbsolutePath());
                process = new ProcessBuilder(command).redirectErrorStream(true).
                        start();
                // Polls every 100 ms while the helper runs: on cancel it kills the process, which
                // also ends the output loop below; otherwise it reports bytes done as the finished
                // files plus the current size of the file being written. It shares completed and
                // writing with the reader under the job's lock.
                watcher = new Thread(() -> {
                    try {
                        while (process.isAlive()) {
                            if (cancelled) {
                                process.destroyForcibly();
                                return;
                            }
                            synchronized (this) {
                                done = completed + (writing == null ? 0L :
                                        writing.length());
                            }
                            Thread.sleep(100L);
                        }
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                    }
                }, "gog-cancel");
                watcher.setDaemon(true);
                watcher.start();
                List<String> tail = new ArrayList<>();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream(), "UTF-8"))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        check();
                        // Output lines are capped at 4096 characters, and only the last six are
                        // kept for an error message.
                        if (line.length() > 4096)
                            throw new IOException("GOG output line exceeds limit");
                        if (tail.size() == 6) tail.remove(0);
                        tail.add(line);
                        // A line such as ` - "data/a.pak"` names the file now being written; the
                        // name runs from index 4 to the next quote, and an empty name (end at 4)
                        // is skipped.
                        if (!line.startsWith(" - \"")) continue;
                        int end = line.indexOf('"', 4);
                        if (end <= 4) continue;
                        file = line.substring(4, end).replace('\\', '/');
                        // The canonical path must stay under the staging folder, so a name holding
                        // ".." or an absolute path stops the job before anything further happens.
                        File destination = new File(partial, file);
                        if (!destination.getCanonicalPath().startsWith(
                                partial.getCanonicalPath() + File.separator))
                            throw new Failure(Failure.UNSAFE, file);
                        synchronized (this) {
                            // Starting a new file means the previous one is finished, so its final
                            // length moves into completed and progress never counts a file twice.
                            if (writing != null) completed += writing.length();
                            writing = destination;
                            done = completed + writing.length();
                        }
                        itemsDone++;
                    }
                }
                check();
                if (process.waitFor() != 0)
                    throw new IOException(Texts.t(context, 179) + "\n" +
                            tail(tail));
                // Two-way check: validate() rejects any extracted file that is unlisted, unwanted
                // or the wrong size, and the loop below requires every wanted listed file to exist
                // with its listed size.
                validate(partial, "");
                for (Map.Entry<String, Long> entry : info.files.entrySet())
                    if (Install.wanted(entry.getKey(), part.needed)) {
                        File candidate = Install.child(partial, entry.getKey());
                        if (candidate == null || !candidate.isFile() ||
                                candidate.length() != entry.getValue())
                            throw new Failure(Failure.CORRUPT, entry.getKey());
                    }
                List<String> missing = Install.missing(part, partial);
                if (!missing.isEmpty())
                    throw new IOException(Texts.fmt(context, 3,
                            String.join(", ", missing)));
                // The hooks look at the staged folder before commit, so a failed check leaves the
                // existing target untouched.
                String problem = hooks.installationProblem(context,
                        distribution.id, part.id, partial);
                if (problem != null) throw new IOException(problem);
                hooks.verifyInstallation(context, distribution.id, part.id,
                        partial);
                check();
                commit(partial, target, previous);
                if (!part.fixed)
                    Install.choose(context, distribution, part, target);
                // Totals are forced to their end values, because the watcher's last sample may
                // have come before the final file was fully counted.
                done = total;
                itemsDone = itemsTotal;
            } catch (IOException exception) {
                // Once cancelled, an I/O error from the killed process is reported as a
                // cancellation rather than as a failure.
                if (cancelled) throw new Failure(Failure.CANCELLED, null);
                throw exception;
            } finally {
                if (process != null && process.isAlive())
                    process.destroyForcibly();
                if (watcher != null) watcher.interrupt();
                // Runs on every exit path, so a failed or cancelled import leaves no staging
                // folder behind.
                Install.delete(partial);
            }
        }

        /**
         * Swaps the staged folder in: the old target is moved to ".old", the staged one is moved
         * to the target, and ".old" is deleted only after that succeeds. If the second move fails
         * and the target is gone, the old folder is moved back before the error propagates.
         */
        private void commit(File partial, File target, File previous)
                throws IOException {
            if (previous.exists() || Install.isLink(previous))
                throw new Failure(Failure.READ_ONLY, previous.getPath());
            boolean existing = target.exists();
            if (existing) Files.move(target.toPath(), previous.toPath());
            try {
                Files.move(partial.toPath(), target.toPath());
            } catch (IOException error) {
                if (existing && !target.exists())
                    Files.move(previous.toPath(), target.toPath());
                throw error;
            }
            if (existing) Install.delete(previous);
        }

        /**
         * Walks the staged tree recursively, building keys such as "data/maps/a.pak" from the
         * prefix. Symbolic links anywhere are refused. Keys are lower-cased to look them up,
         * because the listing map stores lower-cased paths.
         */
        private void validate(File directory, String prefix)
                throws IOException {
            check();
            if (Install.isLink(directory))
                throw new Failure(Failure.UNSAFE, directory.getPath());
            File[] children = directory.listFiles();
            if (children == null)
                throw new IOException("GOG output is missing: " + directory);
            for (File child : children) {
                check();
                if (Install.isLink(child))
                    throw new Failure(Failure.UNSAFE, child.getPath());
                String key = prefix + child.getName();
                if (child.isDirectory()) validate(child, key + "/");
                else {
                    Long expected = info.files.get(key.toLowerCase(Locale.ROOT));
                    if (expected == null || !Install.wanted(key.toLowerCase(Locale.ROOT),
                            part.needed) || child.length() != expected)
                        throw new Failure(Failure.CORRUPT, key);
                }
            }
        }
    }

    private static String executable(Context context) {
        // The helper is shipped as a native library, so it is run from the app's native library
        // folder under the name the Spec gives.
        return new File(context.getApplicationInfo().nativeLibraryDir,
                Spec.get(context).gogInstaller).getAbsolutePath();
    }

    static Info inspect(Context context, File file) throws IOException {
        // Installers smaller than 2 bytes or larger than 8 GiB are refused before the helper runs.
        if (!file.isFile() || !file.canRead() || file.length() < 2L ||
                file.length() > 8L * 1024L * 1024L * 1024L)
            throw new IOException(Texts.t(context, 179));
        // The installer must start with an MZ executable header.
        try (FileInputStream input = new FileInputStream(file)) {
            if (input.read() != 'M' || input.read() != 'Z')
                throw new IOException(Texts.t(context, 179));
        }
        Process process = new ProcessBuilder(executable(context), "--port-info",
                file.getAbsolutePath()).redirectErrorStream(true).start();
        // A daemon thread kills the helper if it has not exited within 30 seconds; the kill closes
        // its output, which ends the read loop below.
        Thread timeout = new Thread(() -> {
            try {
                if (!process.waitFor(30L, TimeUnit.SECONDS))
                    process.destroyForcibly();
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }, "gog-metadata-timeout");
        timeout.setDaemon(true);
        timeout.start();
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // At most 4096 characters per line and 101024 lines are accepted, which bounds the
                // memory used by a hostile or broken listing.
                if (line.length() > 4096 || lines.size() >= 101024)
                    throw new IOException("GOG metadata exceeds limits");
                lines.add(line);
            }
            if (process.waitFor() != 0)
                throw new IOException(Texts.t(context, 179) + "\n" +
                        tail(lines));
            return parse(file, lines);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IOException("GOG inspection interrupted", error);
        } finally {
            // Stops the helper and the timeout thread whether the listing succeeded or failed.
            process.destroy();
            timeout.interrupt();
        }
    }

    /**
     * Accepts one header line "GOG2, id, count, bytes, split flag", which must come before any
     * "FILE, size, path" line; other lines are ignored. For example, a header with count 2 and
     * bytes 300, followed by files of 100 and 200 bytes, passes the final check.
     */
    static Info parse(File file, List<String> lines) throws IOException {
        Info info = new Info(file);
        long byteTotal = 0L;
        try {
            for (String line : lines)
                if (line.startsWith("GOG2\t")) {
                    String[] fields = line.split("\t", -1);
                    // A second header, a non-numeric id or an id longer than 20 digits is
                    // rejected.
                    if (fields.length != 5 || info.id != null ||
                            !fields[1].matches("[0-9]{1,20}"))
                        throw new IOException("Invalid GOG metadata");
                    info.id = fields[1];
                    info.count = Integer.parseInt(fields[2]);
                    info.bytes = Long.parseLong(fields[3]);
                    if ((!"0".equals(fields[4]) && !"1".equals(fields[4])) ||
                            info.count < 1 || info.count > 100000 ||
                            info.bytes < 1L ||
                            info.bytes > 32L * 1024L * 1024L * 1024L)
                        throw new IOException("Invalid GOG size");
                    info.split = "1".equals(fields[4]);
                } else if (line.startsWith("FILE\t")) {
                    String[] fields = line.split("\t", -1);
                    // Quotes and control characters are refused in paths, since extraction output
                    // uses quotes to delimit file names.
                    if (info.id == null || fields.length != 3 ||
                            fields[2].length() > 2048 ||
                            fields[2].matches(".*[\\p{Cntrl}\"].*"))
                        throw new IOException("Invalid GOG file path");
                    String relative = Install.relative(fields[2]);
                    long size = Long.parseLong(fields[1]);
                    // Install.relative must return the path unchanged, so only paths already in
                    // normal form pass. The put also rejects paths that differ only in case,
                    // because keys are lower-cased.
                    if (relative == null || relative.isEmpty() ||
                            !relative.equals(fields[2]) || size < 0L ||
                            size > 32L * 1024L * 1024L * 1024L ||
                            info.files.put(relative.toLowerCase(Locale.ROOT),
                                    size) != null || info.files.size() > 100000)
                        throw new IOException("Invalid or duplicate GOG file");
                    byteTotal += size;
                    if (byteTotal > 32L * 1024L * 1024L * 1024L)
                        throw new IOException("GOG payload exceeds 32 GiB");
                }
        } catch (NumberFormatException error) {
            throw new IOException("Invalid GOG number", error);
        }
        // The listed files must agree with the header in both number and total size, which catches
        // truncated output.
        if (info.id == null || info.files.size() != info.count ||
                byteTotal != info.bytes)
            throw new IOException("Incomplete GOG metadata");
        return info;
    }

    private static String tail(List<String> lines) {
        // Returns up to the last six lines, or fewer if the list is shorter.
        int start = Math.max(0, lines.size() - 6);
        return String.join("\n", lines.subList(start, lines.size()));
    }

    /**
     * A required entry ending in "/" is satisfied by any listed file under that folder; any other
     * entry needs that exact file with a non-zero size. An empty required list always passes.
     */
    static boolean contains(Info info, Spec.Part part) {
        for (String required : part.required) {
            String key = required.toLowerCase(Locale.ROOT);
            if (key.endsWith("/")) {
                boolean found = false;
                for (String file : info.files.keySet())
                    if (file.startsWith(key)) {
                        found = true;
                        break;
                    }
                if (!found) return false;
            } else {
                Long length = info.files.get(key);
                if (length == null || length == 0L) return false;
            }
        }
        return true;
    }

    /**
     * Only single-part distributions are considered. A part with a folder group qualifies only if
     * every part in the catalog sharing that group is present too. Just the first such
     * distribution in catalog order is kept per group, because selected.add fails for later ones.
     */
    static List<Spec.Distribution> distributions(Info info, Spec catalog) {
        List<Spec.Distribution> eligible = new ArrayList<>();
        Set<String> selected = new HashSet<>();
        for (Spec.Distribution distribution : catalog.distributions) {
            if (distribution.parts.size() != 1) continue;
            Spec.Part part = distribution.parts.get(0);
            if (!contains(info, part)) continue;
            if (!part.folderGroup.isEmpty()) {
                boolean complete = true;
                for (Spec.Distribution candidate : catalog.distributions)
                    for (Spec.Part peer : candidate.parts)
                        if (part.folderGroup.equals(peer.folderGroup) &&
                                !contains(info, peer)) complete = false;
                if (!complete || !selected.add(part.folderGroup)) continue;
            }
            eligible.add(distribution);
        }
        return eligible;
    }
}
