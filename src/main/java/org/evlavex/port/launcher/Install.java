package org.evlavex.port.launcher;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.CRC32;

/** File transfer: unpack an archive, copy the installations already on disk. */
final class Install {
    static final String PART = ".part";

    static final String OLD = ".old";

    private Install() {
    }

    // ---- archive paths ----

    /** Normalize an archive path to a forward-slash relative path, or null when it
     *  is unsafe (absolute, drive-letter, parent traversal, or a NUL byte). */
    static String relative(String entry) {
        String p = entry.replace('\\', '/');
        if (p.indexOf('\u0000') >= 0 || p.startsWith("/") || p.matches("^[A-Za-z]:.*")) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (String part : p.split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                return null;
            }
            if (out.length() > 0) {
                out.append('/');
            }
            out.append(part);
        }
        return out.toString();
    }

    /** Whether a path falls under any wanted pattern; no patterns means everything. */
    static boolean wanted(String rel, List<Glob> keep) {
        if (keep.isEmpty()) {
            return true;
        }
        for (Glob glob : keep) {
            if (glob.matches(rel)) {
                return true;
            }
        }
        return false;
    }

    /** Walk a slash path down from a root, falling back to a case-insensitive match
     *  of each segment when the exact name does not exist. A missing segment
     *  returns null rather than a path. */
    static File child(File root, String path) {
        File at = root;
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (at == null) {
                return null;
            }
            File exact = new File(at, segment);
            if (exact.exists()) {
                at = exact;
                continue;
            }
            File[] list = at.listFiles();
            File match = null;
            if (list != null) {
                for (File f : list) {
                    if (f.getName().equalsIgnoreCase(segment)) {
                        match = f;
                        break;
                    }
                }
            }
            at = match;
        }
        return at;
    }

    // ---- installed trees ----

    /** Required paths missing from a folder, trailing "/" meaning a directory.
     *  Each path is resolved through {@link #child}, so casing may differ. */
    static List<String> missing(Spec.Part part, File folder) {
        List<String> gone = new ArrayList<>();
        for (String path : part.required) {
            File found = folder != null ? child(folder, path) : null;
            boolean dir = path.endsWith("/");
            boolean present = found != null && (dir ? found.isDirectory() : found.isFile() && found.canRead());
            if (!present) {
                gone.add(path);
            } else if (!dir && found.length() == 0L) {
                /* A present but empty file counts as missing. */
                gone.add(path + " (0 B)");
            }
        }
        return gone;
    }

    static boolean present(Spec.Part part, File folder) {
        return folder != null && folder.isDirectory() && missing(part, folder).isEmpty();
    }

    /** The stored folder key for a part, scoped by its folder group when it has one,
     *  otherwise by its distribution. */
    static String key(Spec.Distribution distribution, Spec.Part part) {
        String group = part.folderGroup.isEmpty() ? distribution.id : part.folderGroup;
        return "part." + group + "." + part.id;
    }

    /** Folders already recorded as holding a part — the user's previous answer. */
    static List<File> legacyFolders(Context ctx, Spec spec, Spec.Part part) {
        List<File> out = new ArrayList<>();
        if (part.folderGroup.isEmpty()) {
            return out;
        }
        for (Spec.Distribution distribution : spec.distributions) {
            for (Spec.Part other : distribution.parts) {
                if (!part.folderGroup.equals(other.folderGroup)) {
                    continue;
                }
                String path = State.get(ctx, "choices", "part." + distribution.id + "." + other.id, "");
                if (path.isEmpty()) {
                    continue;
                }
                File folder = new File(path);
                boolean duplicate = false;
                for (File seen : out) {
                    try {
                        if (seen.getCanonicalFile().equals(folder.getCanonicalFile())) {
                            duplicate = true;
                        }
                    } catch (IOException ex) {
                        duplicate |= seen.equals(folder);
                    }
                }
                if (!duplicate) {
                    out.add(folder);
                }
            }
        }
        return out;
    }

    /** Two or more recorded installations and no chosen one. */
    static boolean ambiguous(Context ctx, Spec spec, Spec.Distribution dist, Spec.Part part) {
        if (part.folderGroup.isEmpty()
                || !State.get(ctx, "choices", key(dist, part), "").isEmpty()) {
            return false;
        }
        return legacyFolders(ctx, spec, part).size() > 1;
    }

    /** The folder used for a part: the recorded choice first, then the legacy folder. */
    static File folder(Context ctx, Spec spec, Spec.Distribution dist, Spec.Part part) {
        if (!part.fixed) {
            String chosen = State.get(ctx, "choices", key(dist, part), "");
            if (!chosen.isEmpty()) {
                return new File(chosen);
            }
            List<File> legacy = legacyFolders(ctx, spec, part);
            if (legacy.size() == 1) {
                return legacy.get(0);
            }
        }
        /* No single recorded folder: fall back to the spec's default. */
        return spec.resolve(ctx, part.folder);
    }

    static String mount(Context ctx, Spec.Distribution dist, Spec.Part part) {
        return State.get(ctx, "choices", key(dist, part) + ".mount", "");
    }

    static void choose(Context ctx, Spec.Distribution dist, Spec.Part part, File folder) {
        State.update(ctx, "choices", p -> {
            p.setProperty(key(dist, part), folder.getAbsolutePath());
            p.remove(key(dist, part) + ".mount");
        });
    }

    /** Every part of a distribution is usable, mounted or on disk. */
    static boolean ready(Context ctx, Spec spec, Spec.Distribution dist) {
        for (Spec.Part part : dist.parts) {
            if (ambiguous(ctx, spec, dist, part)) {
                return false;
            }
            if (!mount(ctx, dist, part).isEmpty()
                    && new File(State.folder(ctx), "mount-" + dist.id + "-" + part.id + ".zmi").isFile()) {
                continue;
            }
            if (!present(part, folder(ctx, spec, dist, part))) {
                return false;
            }
        }
        return true;
    }

    /** A part recognized on disk. */
    static final class Found {
        final Spec.Distribution distribution;
        final Spec.Part part;
        final File folder;

        Found(Spec.Distribution distribution, Spec.Part part, File folder) {
            this.distribution = distribution;
            this.part = part;
            this.folder = folder;
        }
    }

    /** Installed parts near "near": the folder itself and three levels up, then up
     *  to four levels below it. */
    static List<Found> discover(Spec spec, File near) {
        return discover(spec.distributions, near);
    }

    static List<Found> discover(Spec.Distribution distribution, File near) {
        return discover(Collections.singletonList(distribution), near);
    }

    /** For a single-part distribution in a folder group, a folder matches when it
     *  holds the union of the required paths of every part in that group. */
    static List<Found> discover(List<Spec.Distribution> all, Spec.Distribution distribution, File near) {
        if (distribution.parts.size() != 1 || distribution.parts.get(0).folderGroup.isEmpty()) {
            return discover(distribution, near);
        }
        Spec.Part wanted = distribution.parts.get(0);
        Spec.Part requirements = new Spec.Part();
        requirements.id = wanted.id;
        requirements.marker = wanted.marker;
        for (Spec.Distribution candidateDistribution : all) {
            for (Spec.Part candidate : candidateDistribution.parts) {
                if (wanted.folderGroup.equals(candidate.folderGroup)) {
                    for (String path : candidate.required) {
                        if (!requirements.required.contains(path)) {
                            requirements.required.add(path);
                        }
                    }
                }
            }
        }
        Spec.Distribution view = new Spec.Distribution();
        view.id = distribution.id;
        view.parts.add(requirements);
        List<Found> matches = new ArrayList<>();
        for (Found found : discover(view, near)) {
            matches.add(new Found(distribution, wanted, found.folder));
        }
        return matches;
    }

    static List<Found> discover(List<Spec.Distribution> all, File near) {
        /* Each distribution/part pair is reported at most once. */
        List<Found> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        File up = near;
        for (int level = 0; level <= 3 && up != null; level++, up = up.getParentFile()) {
            collect(all, up, out, seen);
        }
        /* Breadth-first crawl below the given folder, staying inside it and
         * examining at most a bounded number of folders. */
        if (near != null && near.isDirectory()) {
            String nearCanonical;
            try {
                nearCanonical = near.getCanonicalPath();
            } catch (IOException ex) {
                return out;
            }
            String prefix = nearCanonical.endsWith(File.separator)
                    ? nearCanonical : nearCanonical + File.separator;
            ArrayDeque<File> pending = new ArrayDeque<>();
            ArrayDeque<Integer> depths = new ArrayDeque<>();
            Set<String> visited = new HashSet<>();
            int examined = 0, maximumExamined = 512;
            pending.add(near);
            depths.add(0);
            while (!pending.isEmpty() && examined++ < maximumExamined) {
                File folder = pending.removeFirst();
                int depth = depths.removeFirst();
                try {
                    String canonical = folder.getCanonicalPath();
                    if (!canonical.equals(nearCanonical) && !canonical.startsWith(prefix)
                            || !visited.add(canonical)) {
                        continue;
                    }
                } catch (IOException ex) {
                    continue;
                }
                collect(all, folder, out, seen);
                if (depth >= 4) {
                    continue;
                }
                File[] children = folder.listFiles(File::isDirectory);
                if (children != null) {
                    Arrays.sort(children);
                    for (File child : children) {
                        if (!child.getName().startsWith(".")) {
                            pending.add(child);
                            depths.add(depth + 1);
                        }
                    }
                }
            }
        }
        return out;
    }

    private static void collect(List<Spec.Distribution> all, File folder, List<Found> out, Set<String> seen) {
        for (Spec.Distribution d : all) {
            for (Spec.Part part : d.parts) {
                String key = d.id + "/" + part.id;
                if (!seen.contains(key) && present(part, folder)) {
                    seen.add(key);
                    out.add(new Found(d, part, folder));
                }
            }
        }
    }

    // ---- archive planning ----

    /** One part's share of an archive: its entries and where they land. */
    static final class ArchivePart {
        final Spec.Distribution distribution;
        final Spec.Part part;
        final String root;
        final List<Zip.Entry> entries = new ArrayList<>();
        final List<String> paths = new ArrayList<>();
        final List<ArchivePart> also = new ArrayList<>();
        long size, compressed;

        ArchivePart(Spec.Distribution distribution, Spec.Part part, String root) {
            this.distribution = distribution;
            this.part = part;
            this.root = root;
        }

        List<ArchivePart> served() {
            List<ArchivePart> out = new ArrayList<>();
            out.add(this);
            out.addAll(also);
            return out;
        }
    }

    /** Plan extraction of every part of the spec found in the archive. */
    static List<ArchivePart> plan(Zip zip, Spec spec) throws IOException {
        return plan(zip, spec.distributions);
    }

    static List<ArchivePart> plan(Zip zip, List<Spec.Distribution> allDistributions) throws IOException {
        List<String> low = new ArrayList<>(zip.entries.size());
        for (Zip.Entry e : zip.entries) {
            String rel = relative(e.name);
            if (rel == null) {
                /* One unsafe entry name fails the whole archive. */
                throw new Failure(Failure.UNSAFE, e.name);
            }
            low.add(rel.toLowerCase(Locale.ROOT) + (e.directory() ? "/" : ""));
        }
        List<ArchivePart> plans = new ArrayList<>();
        for (Spec.Distribution d : allDistributions) {
            for (Spec.Part part : d.parts) {
                String root = root(low, part);
                if (root == null) {
                    continue;
                }
                ArchivePart ap = new ArchivePart(d, part, root);
                for (int i = 0; i < zip.entries.size(); i++) {
                    Zip.Entry e = zip.entries.get(i);
                    if (e.directory() || !low.get(i).startsWith(root)) {
                        continue;
                    }
                    String rel = strip(relative(e.name), root.split("/", -1).length - 1);
                    if (rel.isEmpty() || !wanted(rel, part.needed)) {
                        continue;
                    }
                    if (e.encrypted()) {
                        throw new Failure(Failure.ENCRYPTED, e.name);
                    }
                    if (!Zip.supported(e.method)) {
                        /* Rejected while planning, before anything is written. */
                        throw new Failure(Failure.METHOD, Zip.methodName(e.method));
                    }
                    ap.entries.add(e);
                    ap.paths.add(rel);
                    ap.size += e.size;
                    if (e.method != Zip.STORED) {
                        ap.compressed += e.size;
                    }
                }
                inArchiveOrder(ap);
                plans.add(ap);
            }
        }
        return merge(plans);
    }

    /** Order a plan's entries by their header offset in the archive. */
    private static void inArchiveOrder(ArchivePart part) {
        Integer[] order = new Integer[part.entries.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Arrays.sort(order, (a, b) -> Long.compare(
                part.entries.get(a).header,
                part.entries.get(b).header));
        List<Zip.Entry> entries = new ArrayList<>(part.entries);
        List<String> paths = new ArrayList<>(part.paths);
        part.entries.clear();
        part.paths.clear();
        for (int index : order) {
            part.entries.add(entries.get(index));
            part.paths.add(paths.get(index));
        }
    }

    /** Combine non-fixed parts landing in the same archive root into one plan; the
     *  first entry planned for a path is kept. */
    static List<ArchivePart> merge(List<ArchivePart> plans) {
        List<ArchivePart> out = new ArrayList<>();
        for (ArchivePart plan : plans) {
            ArchivePart into = null;
            /* Parts with a fixed folder are never merged. */
            for (ArchivePart existing : !plan.part.fixed ? out : Collections.<ArchivePart>emptyList()) {
                if (!existing.part.fixed && existing.root.equals(plan.root)) {
                    into = existing;
                    break;
                }
            }
            if (into == null) {
                out.add(plan);
                continue;
            }
            into.also.add(plan);
            /* Paths already planned are skipped. */
            Set<String> seen = new HashSet<>(into.paths);
            for (int i = 0; i < plan.entries.size(); i++) {
                Zip.Entry e = plan.entries.get(i);
                if (seen.add(plan.paths.get(i))) {
                    into.entries.add(e);
                    into.paths.add(plan.paths.get(i));
                    into.size += e.size;
                    if (e.method != Zip.STORED) {
                        into.compressed += e.size;
                    }
                }
            }
            inArchiveOrder(into);
        }
        return out;
    }

    static List<File> distinct(List<ArchivePart> plans, List<File> from) {
        /* A fixed part keeps its path; a repeated non-fixed target gets a numbered
         * suffix. */
        List<File> out = new ArrayList<>();
        Set<String> used = new HashSet<>();
        for (int i = 0; i < from.size(); i++) {
            File file = from.get(i);
            if (plans.get(i).part.fixed || !used.contains(file.getAbsolutePath())) {
                used.add(file.getAbsolutePath());
                out.add(file);
                continue;
            }
            File parent = file.getParentFile();
            String name = file.getName();
            int suffix = 2;
            do {
                file = new File(parent, name + "-" + (suffix++));
            } while (file.exists() || used.contains(file.getAbsolutePath()));
            used.add(file.getAbsolutePath());
            out.add(file);
        }
        return out;
    }

    /** Drop leading path segments from a relative path. */
    static String strip(String path, int segments) {
        int offset = 0;
        for (int i = 0; i < segments; i++) {
            offset = path.indexOf('/', offset) + 1;
        }
        return path.substring(offset);
    }

    /** The shallowest folder holding the marker under which every required path exists. */
    private static String root(List<String> low, Spec.Part part) {
        String marker = part.marker.toLowerCase(Locale.ROOT);
        List<String> roots = new ArrayList<>();
        for (String path : low) {
            int index = -1;
            if (path.equals(marker) || marker.endsWith("/") && path.startsWith(marker)) {
                index = 0;
            }
            if (index < 0) {
                int at = path.indexOf("/" + marker);
                if (at >= 0 && (marker.endsWith("/") || path.endsWith("/" + marker))) {
                    index = at + 1;
                }
            }
            if (index >= 0) {
                String root = path.substring(0, index);
                if (!roots.contains(root)) {
                    roots.add(root);
                }
            }
        }
        roots.sort((a, b) -> Integer.compare(a.split("/", -1).length, b.split("/", -1).length));
        full:
        for (String root : roots) {
            for (String need : part.required) {
                String wanted = root + need.toLowerCase(Locale.ROOT);
                boolean hit = false;
                for (String path : low) {
                    if (need.endsWith("/") ? path.startsWith(wanted) : path.equals(wanted)) {
                        hit = true;
                        break;
                    }
                }
                if (!hit) {
                    continue full;
                }
            }
            return root;
        }
        return null;
    }

    /** A target inside an archive-named folder; kept when empty, suffixed otherwise. */
    static File target(File parent, String name) {
        String[] children = parent.list();
        if (children == null || children.length == 0) {
            return parent;
        }
        File keep = new File(parent, name);
        int n = 2;
        while (keep.exists()) {
            keep = new File(parent, name + "-" + (n++));
        }
        return keep;
    }

    /** Commit a staged tree into place, keeping the previous destination as a backup
     *  until the rename succeeds and restoring it when it fails. */
    static void commit(File staging, File destination) throws IOException {
        File backup = new File(destination.getPath() + OLD);
        if (backup.exists()) {
            delete(backup);
        }
        boolean existed = destination.exists();
        if (existed && !destination.renameTo(backup)) {
            throw new Failure(Failure.READ_ONLY, destination.getPath());
        }
        if (!staging.renameTo(destination)) {
            if (existed) {
                backup.renameTo(destination);
            }
            throw new Failure(Failure.READ_ONLY, destination.getPath());
        }
        if (existed) {
            delete(backup);
        }
    }

    /** Crash-recovery for a destination: discard unfinished staging and restore an
     *  abandoned backup when the destination is missing, otherwise drop it. */
    static boolean recover(File destination) {
        File staging = new File(destination.getPath() + PART);
        File backup = new File(destination.getPath() + OLD);
        boolean changed = false;
        if (staging.exists()) {
            delete(staging);
            changed = true;
        }
        if (backup.exists()) {
            if (!destination.exists()) backup.renameTo(destination); else delete(backup);
            changed = true;
        }
        return changed;
    }

    static void delete(File path) {
        File[] children = path.isDirectory() && !isLink(path) ? path.listFiles() : null;
        if (children != null) for (File c : children) delete(c);
        if (!path.delete() && path.exists()) {
            Work.warn("cannot delete " + path, null);
        }
    }

    static boolean isLink(File path) {
        try {
            return Files.isSymbolicLink(path.toPath());
        } catch (RuntimeException ex) {
            return false;
        }
    }

    static File staging(File destination) throws IOException {
        File staging = new File(destination.getPath() + PART);
        if (staging.exists()) delete(staging);
        if (!staging.mkdirs()) throw new Failure(Failure.READ_ONLY, staging.getParent());
        return staging;
    }

    // ---- jobs ----

    /** Extract the planned parts out of the archive. */
    static final class UnpackJob extends Work.Job {
        final Zip zip;
        final List<ArchivePart> plans;
        final List<File> targets;
        final Context context;

        UnpackJob(Context ctx, Zip zip, List<ArchivePart> plans, List<File> targets) {
            super(Texts.t(ctx, 34), targets.get(0));
            this.context = ctx != null ? ctx.getApplicationContext() : null;
            this.zip = zip;
            this.plans = plans;
            this.targets = targets;
            for (ArchivePart plan : plans) {
                total += plan.size;
                itemsTotal += plan.entries.size();
            }
        }

        @Override
        void work() throws IOException {
            IOException failure = null;
            try {
                for (int index = 0; index < plans.size(); index++) {
                    unpack(plans.get(index), targets.get(index));
                }
            } catch (IOException ex) {
                failure = ex;
            } finally {
                try {
                    zip.close();
                } catch (IOException ignored) {
                }
            }
            /* A failure to close the archive never replaces the unpack failure. */
            if (failure != null) throw failure;
        }

        private void unpack(ArchivePart plan, File target) throws IOException {
            String quarantine = context != null
                    ? PortHooks.of(context).installationProblem(context, plan.distribution.id,
                    plan.part.id, target)
                    : null;
            if (quarantine != null) throw new IOException(quarantine);
            long available = Storage.free(target.getParentFile()), required = plan.size + 67108864L;
            if (available < required) throw new Failure(Failure.FULL, null, required, available);
            File staging = Install.staging(target);
            try {
            byte[] buffer = new byte[1 << 20];
            for (int i = 0; i < plan.entries.size(); i++) {
                Zip.Entry entry = plan.entries.get(i);
                String path = plan.paths.get(i);
                this.file = path;
                File destination = new File(staging, path);
                File directory = destination.getParentFile();
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new Failure(Failure.READ_ONLY, directory.getPath());
                }
                CRC32 crc = new CRC32();
                long written = 0;
                try (InputStream in = zip.open(entry);
                     OutputStream out = new FileOutputStream(destination)) {
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        check();
                        out.write(buffer, 0, read);
                        crc.update(buffer, 0, read);
                        written += read;
                        done += read;
                    }
                }
                if (written != entry.size || crc.getValue() != entry.crc) {
                    throw new Failure(Failure.CORRUPT, path);
                }
                if (entry.time > 0) {
                    destination.setLastModified(entry.time);
                }
                itemsDone++;
            }
            check();
            quarantine = context != null ? PortHooks.of(context).installationProblem(context,
                    plan.distribution.id, plan.part.id, staging) : null;
            if (quarantine != null) throw new IOException(quarantine);
            Install.commit(staging, target);
            } catch (IOException | RuntimeException ex) {
                /* Any failure discards the staging tree. */
                Install.delete(staging); throw ex;
            }
        }

    }

    /** Copy parts from folders on disk into their targets. */
    static final class CopyJob extends Work.Job {
        final List<File> sources;
        final List<File> targets;
        final List<List<Glob>> needed;

        CopyJob(Context ctx, List<File> sources, List<File> targets, List<List<Glob>> needed) {
            super(Texts.t(ctx, 35), targets.get(0));
            this.sources = sources;
            this.targets = targets;
            this.needed = needed;
        }

        @Override
        void work() throws IOException {
            List<List<String>> lists = new ArrayList<>();
            for (int i = 0; i < sources.size(); i++) {
                List<String> files = new ArrayList<>();
                list(sources.get(i), "", files, needed.get(i));
                long size = 0;
                for (String file : files) {
                    size += new File(sources.get(i), file).length();
                }
                long available = Storage.free(targets.get(i).getParentFile());
                long required = size + 67108864L;
                if (available < required) {
                    throw new Failure(Failure.FULL, null, required, available);
                }
                total += size;
                itemsTotal += files.size();
                lists.add(files);
            }
            for (int i = 0; i < sources.size(); i++) {
                copy(sources.get(i), targets.get(i), lists.get(i));
            }
        }

        private void copy(File source, File target, List<String> files) throws IOException {
            File staging = Install.staging(target);
            try {
            byte[] buffer = new byte[1 << 20];
            for (String path : files) {
                this.file = path;
                File from = new File(source, path), to = new File(staging, path);
                File directory = to.getParentFile();
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new Failure(Failure.READ_ONLY, directory.getPath());
                }
                try (InputStream in = new FileInputStream(from);
                     OutputStream out = new FileOutputStream(to)) {
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        check();
                        out.write(buffer, 0, read);
                        done += read;
                    }
                }
                to.setLastModified(from.lastModified());
                itemsDone++;
            }
            check();
            Install.commit(staging, target);
            } catch (IOException | RuntimeException ex) {
                /* Any failure discards the staging tree. */
                Install.delete(staging); throw ex;
            }
        }

        private static void list(File folder, String prefix, List<String> out, List<Glob> keep)
                throws IOException {
            File[] children = folder.listFiles();
            if (children == null) {
                throw new Failure(Failure.IO, folder.getPath());
            }
            Arrays.sort(children);
            for (File child : children) {
                if (Install.isLink(child)) continue;
                String path = prefix + child.getName();
                if (child.isDirectory()) {
                    list(child, path + "/", out, keep);
                } else if (Install.wanted(path, keep)) {
                    out.add(path);
                }
            }
        }
    }

    /** Rename folders already on disk into their targets without copying. */
    static final class MoveJob extends Work.Job {
        final List<File> sources;
        final List<File> targets;

        MoveJob(Context ctx, List<File> sources, List<File> targets) {
            super(Texts.t(ctx, 36), targets.get(0));
            this.sources = sources;
            this.targets = targets;
        }

        @Override
        void work() throws IOException {
            for (int i = 0; i < sources.size(); i++) {
                File source = sources.get(i), target = targets.get(i);
                File directory = target.getParentFile();
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new Failure(Failure.READ_ONLY, directory.getPath());
                }
                File staging = new File(target.getPath() + PART);
                if (staging.exists()) Install.delete(staging);
                if (!source.renameTo(staging)) throw new Failure(Failure.READ_ONLY, source.getPath());
                try { Install.commit(staging, target); } catch (IOException ex) {
                    staging.renameTo(source); throw ex;
                }
            }
        }
    }
}
