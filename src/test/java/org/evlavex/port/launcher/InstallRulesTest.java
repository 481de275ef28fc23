package org.evlavex.port.launcher;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Rules the import and clean-up jobs rest on: archive paths, the archive plan, globs, re-validation. */
@RunWith(RobolectricTestRunner.class)
public class InstallRulesTest {
    private static final long T = 1_600_000_000_000L;

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void unsafeArchivePathsAreRefused() throws Exception {
        assertEquals("Game/Data/a.bin", Install.relative("Game\\Data\\a.bin"));
        assertEquals("Game/a.bin", Install.relative("./Game//./a.bin"));
        // Dots inside a name are no traversal.
        assertEquals("..a/b..", Install.relative("..a/b.."));
        for (String unsafe : new String[] {"Game/../../x", "Game\\..\\..\\x", "/etc/x", "\\\\server\\x",
                "C:x", "a\u0000.exe"}) {
            assertNull(unsafe, Install.relative(unsafe));
        }
        // One unsafe name anywhere fails the whole archive, even outside every part's root.
        try {
            Install.plan(zip("Game/evlavex.exe", "Game/gs00.dat", "Extras/../../evil.sh"),
                    Arrays.asList(dist("grief", part("evlavex.exe", false, "evlavex.exe gs00.dat", ""))));
            fail("planned an archive with an unsafe name");
        } catch (Failure refused) {
            assertEquals(Failure.UNSAFE, refused.code);
            assertEquals("Extras/../../evil.sh", refused.detail);
        }
    }

    @Test public void planTakesTheShallowestCompleteRootAndOnlyNeededFiles() throws Exception {
        Zip zip = zip("backup/EVLAVEX.EXE", "Pack/readme.txt", "Pack/Game/evlavex.exe", "Pack/Game/Save/",
                "Pack/Game/Save/slot1.sav", "Pack/Game/GS00.DAT", "Pack/Game/manual.pdf");
        Spec.Part game = part("evlavex.exe", false, "evlavex.exe gs00.dat save/", "*.exe *.dat save/");
        Spec.Part absent = part("evlavex.exe", false, "evlavex.exe gs02.dat", "");
        List<Install.ArchivePart> plans = Install.plan(zip, Arrays.asList(dist("grief", game, absent)));
        // backup/ is shallower but lacks gs00.dat; a part whose required file is nowhere gets no plan.
        assertEquals(1, plans.size());
        assertEquals("pack/game/", plans.get(0).root);
        // Below the root names keep their case; folders, files outside the root and unneeded ones stay out.
        assertEquals(Arrays.asList("evlavex.exe", "Save/slot1.sav", "GS00.DAT"), plans.get(0).paths);
    }

    @Test public void partsSharingARootMergeUnlessFixed() throws Exception {
        Zip zip = zip("Game/evlavex.exe", "Game/Movie/intro.avi", "Game/gs00.dat", "Game/readme.txt");
        Spec.Part full = part("evlavex.exe", false, "evlavex.exe gs00.dat", "*.exe *.dat");
        // A folder marker puts the root at the folder that holds it.
        Spec.Part movies = part("Movie/", false, "movie/intro.avi", "*.exe movie/");
        Spec.Part tools = part("evlavex.exe", true, "evlavex.exe", "");
        List<Install.ArchivePart> plans = Install.plan(zip,
                Arrays.asList(dist("grief", full), dist("demo", movies), dist("tools", tools)));
        assertEquals(2, plans.size());
        Install.ArchivePart merged = plans.get(0);
        assertEquals(2, merged.served().size());
        assertSame(movies, merged.served().get(1).part);
        // A path both parts want is planned and counted once, and the plan stays in archive order.
        assertEquals(Arrays.asList("evlavex.exe", "Movie/intro.avi", "gs00.dat"), merged.paths);
        assertEquals("Game/evlavex.exe".length() + "Game/Movie/intro.avi".length() + "Game/gs00.dat".length(),
                merged.size);
        // The fixed part keeps its own plan, of every file under the same root.
        assertSame(tools, plans.get(1).part);
        assertEquals(4, plans.get(1).paths.size());
    }

    @Test public void globsMatchWithinSegmentsAndPruneOnlyHopelessFolders() {
        Glob data = new Glob("\\Data\\");
        assertTrue(data.matches("data/maps/a.bin"));
        assertTrue(data.matches("DATA\\a.bin"));
        assertFalse(data.matches("database/a.bin"));
        assertFalse(new Glob("*.sav").matches("saves/a.sav"));
        assertTrue(new Glob("**/*.sav").matches("a.sav"));
        assertTrue(new Glob("**/*.sav").matches("saves/old/a.sav"));
        assertTrue(new Glob("gs0?.dat").matches("GS01.DAT"));
        assertFalse(new Glob("gs0?.dat").matches("gs011.dat"));
        // Regular-expression characters are literal.
        assertFalse(new Glob("a.b").matches("axb"));
        assertTrue(new Glob("save (1)+.dat").matches("save (1)+.dat"));
        // Clean-up descends only where a pattern could still match below.
        Glob saves = new Glob("saves/*.sav");
        assertTrue(saves.mayMatchBelow("Saves"));
        assertFalse(saves.mayMatchBelow("saves/old"));
        assertFalse(saves.mayMatchBelow("movies"));
        assertTrue(new Glob("logs/").mayMatchBelow("logs/a/b"));
        // "**" inside a segment crosses folders as matches() does.
        assertTrue(new Glob("**.log").matches("logs/a.log"));
        assertTrue(new Glob("**.log").mayMatchBelow("logs"));
    }

    @Test public void cleanupDeletesOnlyFilesUnchangedSinceTheScan() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Spec.Category category = new Spec.Category();
        category.globs.add(new Glob("saves/**/*.sav"));
        List<Spec.Category> saves = Collections.singletonList(category);
        // Unchanged: matched files go with the folders they empty; other files, link targets and the root stay.
        File root = folder.newFolder("game");
        File outside = write(folder.newFile("outside.sav"), "x");
        File a = write(new File(root, "saves/a.sav"), "a"), b = write(new File(root, "saves/old/b.sav"), "b");
        File notes = write(new File(root, "saves/notes.txt"), "n");
        Files.createSymbolicLink(new File(root, "saves/link.sav").toPath(), outside.toPath());
        Cleanup.Job job = new Cleanup.Job(context, Cleanup.scan(root, saves));
        assertEquals(2, job.plan.files.size());
        job.run();
        assertNull(job.failure);
        assertFalse(a.exists() || b.getParentFile().exists());
        assertTrue(notes.exists() && outside.exists() && root.isDirectory());

        // Any change to the last file after the scan stops the job before its first delete.
        List<Change> changes = Arrays.asList(
                last -> write(last, "bb"),
                last -> last.setLastModified(T + 2_000),
                // Another file of the same size and time.
                last -> Files.move(write(new File(last + "~"), "b").toPath(), last.toPath(),
                        StandardCopyOption.REPLACE_EXISTING),
                File::delete,
                // Its folder moved to a sibling whose name starts with the root's, a link left behind.
                last -> {
                    Path dir = last.getParentFile().toPath(), sibling = Paths.get(dir.getParent() + "2");
                    Files.createDirectories(sibling);
                    Files.createSymbolicLink(dir, Files.move(dir, sibling.resolve("saves")));
                });
        for (int i = 0; i < changes.size(); i++) {
            File tree = new File(folder.getRoot(), "g" + i);
            File first = write(new File(tree, "saves/a.sav"), "a");
            File last = write(new File(tree, "saves/b.sav"), "b");
            Cleanup.Plan plan = Cleanup.scan(tree, saves);
            changes.get(i).apply(last);
            Cleanup.Job stale = new Cleanup.Job(context, plan);
            stale.run();
            assertEquals("change " + i, Failure.CHANGED, stale.failure.code);
            assertTrue("change " + i, first.exists());
        }
    }

    private interface Change {
        void apply(File file) throws IOException;
    }

    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        file.setLastModified(T);
        return file;
    }

    /** An archive of these entries, each holding its own name; a name ending in '/' is a folder. */
    private Zip zip(String... names) throws IOException {
        File file = folder.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) out.write(name.getBytes());
                out.closeEntry();
            }
        }
        return new Zip(FileChannel.open(file.toPath()));
    }

    private static Spec.Part part(String marker, boolean fixed, String required, String needed) {
        Spec.Part part = new Spec.Part();
        part.id = "game";
        part.marker = marker;
        part.fixed = fixed;
        part.required.addAll(Arrays.asList(required.split(" ")));
        for (String glob : needed.isEmpty() ? new String[0] : needed.split(" ")) part.needed.add(new Glob(glob));
        return part;
    }

    private static Spec.Distribution dist(String id, Spec.Part... parts) {
        Spec.Distribution distribution = new Spec.Distribution();
        distribution.id = id;
        distribution.parts.addAll(Arrays.asList(parts));
        return distribution;
    }
}
