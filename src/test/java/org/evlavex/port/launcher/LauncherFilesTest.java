/*
 * Drives the launcher activity under Robolectric through its file tasks on emulated shared
 * storage: reporting what the game-data check finds, choosing a folder, importing a zip and using
 * a zip in place. Each test builds inputs with files or zip, opens the launcher with open, and
 * hands picks back through browse, which runs the real FileBrowserActivity and feeds its result
 * intent to the launcher. Jobs started from dialogs are caught through the static Work.current,
 * which start reads and tearDown clears, while LauncherPlayTest.await idles the main looper until
 * background work has posted. Results are read back from the "choices" State record and from the
 * texts on screen.
 */
package org.evlavex.port.launcher;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.evlavex.port.launcher.LauncherPlayTest.await;
import static org.evlavex.port.launcher.LauncherPlayTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launcher jobs 1-4: opening, choosing a game folder, importing a zip, mounting a zip in place. */
@RunWith(RobolectricTestRunner.class)
public class LauncherFilesTest {
    /** What the game-data check says about the files a test makes: right names, wrong exe. */
    private static final String HASH = "Requires the original Japanese evlavex.exe v1.00";
    /**
     * The exact card text when a folder holds the right names but evlavex.exe fails the check:
     * only the HASH line is missing, followed by the hint to add files.
     */
    private static final String CARD = "Missing: " + HASH + "\nAdd them under Game files.";

    /**
     * Shared storage root on which every test creates its folders and zips.
     */
    private final File storage = Environment.getExternalStorageDirectory();
    /**
     * The default folder for part game of grief, which Launch.folder returns while no folder is
     * chosen; imports unpack here.
     */
    private final File game = new File(storage, "EvlaVex/game");
    private LauncherActivity launcher;

    @Before public void setUp() {
        // A job would otherwise first wait for the notification request's answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
    }

    @After public void tearDown() {
        // Work.current is static and outlives a test; clearing it keeps start from returning an
        // earlier test's job and keeps the mount test's wait for null from ending at once.
        Work.current = null;
    }

    /**
     * All three required names are present but the exe content is wrong, so the card lists only
     * the HASH line and Play stays disabled.
     */
    @Test public void openingShowsWhatIsMissingWithTheFilesOpen() throws Exception {
        files(game, "evlavex.exe", "gs00.dat", "gs01.dat");
        open();
        List<String> shown = texts(launcher);
        assertTrue(shown.toString(), shown.contains(CARD));
        assertTrue(shown.contains("▾ GAME FILES"));
        assertTrue(shown.contains(game.getPath()));
        assertTrue(shown.contains("Missing: " + HASH));
        assertTrue(shown.contains("Choose folder"));
        assertFalse(button("Play").isEnabled());
    }

    /**
     * A folder with only evlavex.exe is refused with the two missing names listed; the complete
     * folder is then recorded by its absolute path.
     */
    @Test public void choosingAFolderUsesARecognisedOneInPlace() throws Exception {
        File partial = files(new File(storage, "Other"), "evlavex.exe");
        File found = files(new File(storage, "Games/EvlaVex"), "evlavex.exe", "gs00.dat", "gs01.dat");
        open();
        browse("Choose folder", partial, -1);
        String error = "No files of EvlaVex were found in " + partial.getPath() + ".\nMissing: gs00.dat, gs01.dat";
        await(() -> texts(launcher).contains(error));
        // The "" default tells an absent choice from a stored path, so this proves the refused
        // folder was not recorded.
        assertEquals("", State.get(launcher, "choices", "part.grief.game", ""));

        browse("Choose folder", found, -1);
        await(() -> found.getAbsolutePath().equals(State.get(launcher, "choices", "part.grief.game", "")));
        // Used in place: nothing was copied to the default folder.
        assertFalse(game.exists());
        List<String> shown = texts(launcher);
        assertTrue(shown.toString(), shown.contains(CARD));
        assertTrue(shown.contains(found.getPath()));
        assertFalse(button("Play").isEnabled());
    }

    /**
     * Three picks in turn: text bytes that fail zip parsing, an archive whose "../escape.txt"
     * entry would leave the target folder, and a valid archive whose four entries unpack into
     * game.
     */
    @Test public void importingAZipUnpacksItOrRefusesIt() throws Exception {
        File notZip = new File(storage, "Download/a/notes.zip");
        notZip.getParentFile().mkdirs();
        Files.write(notZip.toPath(), "no zip at all, just words".getBytes(StandardCharsets.UTF_8));
        File climbing = zip(new File(storage, "Download/b/climb.zip"), "EvlaVex/evlavex.exe", "../escape.txt");
        File archive = zip(new File(storage, "Download/c/EvlaVex.zip"),
                "EvlaVex/evlavex.exe", "EvlaVex/gs00.dat", "EvlaVex/gs01.dat", "EvlaVex/readme.txt");
        open();
        browse("Choose zip", notZip, 0);
        await(() -> texts(launcher).contains("This file is not a zip archive."));
        browse("Choose zip", climbing, 0);
        await(() -> texts(launcher).contains("A path leaves its folder and was refused: ../escape.txt"));

        browse("Choose zip", archive, 0);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog plan = ShadowAlertDialog.getLatestAlertDialog();
        // size adds the uncompressed lengths of all four entries, readme.txt included: gs00.dat
        // and gs01.dat give 24 B each, evlavex.exe 27 B and readme.txt 26 B, so 101 B.
        long size = 0;
        for (String name : new String[] {"evlavex.exe", "gs00.dat", "gs01.dat", "readme.txt"})
            size += content("EvlaVex/" + name).length;
        String message = shadowOf(plan).getMessage().toString();
        // The plan dialog's first line names the total byte count and the target folder.
        assertTrue(message, message.startsWith("Game files: " + size + " B → " + game.getPath() + "\n"));
        Work.Job job = start(plan, AlertDialog.BUTTON_POSITIVE);
        assertTrue(job instanceof Install.UnpackJob);
        // When the unpack job ends the launcher shows the delete-archive question, so a newer
        // latest dialog marks the job as finished.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != plan);

        // On success done reaches total and every entry, readme.txt too, counts as an item.
        assertEquals(null, job.failure);
        assertEquals(size, job.total);
        assertEquals(size, job.done);
        assertEquals(4, job.itemsDone);
        assertEquals("data of EvlaVex/gs01.dat",
                new String(Files.readAllBytes(new File(game, "gs01.dat").toPath()), StandardCharsets.UTF_8));
        // Unpacking into the default folder also records it as the chosen folder for the part.
        assertEquals(game.getAbsolutePath(), State.get(launcher, "choices", "part.grief.game", ""));
        assertTrue(texts(launcher).contains(CARD));
        assertFalse(button("Play").isEnabled());

        AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The game files are in " + game.getPath() + ".\nDelete the archive EvlaVex.zip ("
                + archive.length() + " B)?", shadowOf(delete).getMessage().toString());
        // The click's effect is posted, so the looper is idled before checking that the archive
        // file is gone.
        delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(archive.exists());
    }

    /**
     * The zip helper stores gs00.dat and deflates the others, so using the archive in place
     * unpacks only evlavex.exe and gs01.dat into a sidecar folder and leaves gs00.dat inside the
     * zip.
     */
    @Test public void mountingAZipRecordsItOnceItsIndexExists() throws Exception {
        File archive = zip(new File(storage, "Download/EvlaVex.zip"),
                "EvlaVex/evlavex.exe", "EvlaVex/gs00.dat", "EvlaVex/gs01.dat");
        open();
        browse("Choose zip", archive, 0);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog plan = ShadowAlertDialog.getLatestAlertDialog();
        // The two deflated entries hold 27 B and 24 B, so 51 B is both what the plan promises to
        // unpack and what job.done reaches.
        long compressed = content("EvlaVex/evlavex.exe").length + content("EvlaVex/gs01.dat").length;
        assertTrue(shadowOf(plan).getMessage().toString().endsWith("The zip can also be used in place; "
                + "only its compressed files (" + compressed + " B) are unpacked."));
        Work.Job job = start(plan, AlertDialog.BUTTON_NEUTRAL);
        // The mount job is done once Work.current is cleared again.
        await(() -> Work.current == null);
        assertEquals(null, job.failure);
        assertEquals(compressed, job.done);

        File sidecar = new File(State.folder(launcher), "mount-grief-game");
        File index = new File(State.folder(launcher), "mount-grief-game.zmi");
        // Two records: the .mount key keeps the zip's path, while the part's own key points at the
        // sidecar folder under State.folder.
        assertEquals(archive.getAbsolutePath(), State.get(launcher, "choices", "part.grief.game.mount", ""));
        assertEquals(sidecar.getAbsolutePath(), State.get(launcher, "choices", "part.grief.game", ""));
        // The compressed files are unpacked beside it; the stored one stays in the zip, which stays.
        assertTrue(new File(sidecar, "evlavex.exe").isFile());
        assertFalse(new File(sidecar, "gs00.dat").exists());
        assertTrue(archive.isFile());
        Spec spec = Spec.get(launcher);
        Spec.Distribution grief = spec.distribution("grief");
        assertTrue(index.isFile());
        assertTrue(Install.ready(launcher, spec, grief));
        // A mounted part is judged by its index: the card names the zip, lists nothing missing and is ready.
        LauncherPlayTest.click(launcher, "fold:Game files");
        List<String> shown = texts(launcher);
        assertTrue(shown.toString(), shown.contains("Game files found.") && shown.contains(archive.getAbsolutePath()));
        assertFalse(shown.toString(), shown.toString().contains("Missing"));
        assertTrue(button("Play").isEnabled());
        // Deleting the index makes the part not ready even though the zip and sidecar remain, so
        // readiness rests on the .zmi file.
        assertTrue(index.delete());
        assertFalse(Install.ready(launcher, spec, grief));
    }

    /** Opens the launcher from the home screen and waits for its start-up check. */
    private void open() throws Exception {
        // MAIN plus the LAUNCHER category is the intent the home screen sends for the app icon.
        Intent icon = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class);
        launcher = Robolectric.buildActivity(LauncherActivity.class, icon).setup().get();
        // "Checking…" stays on screen while the start-up check runs; waiting for it to go keeps
        // later asserts from reading the cards too early.
        await(() -> !texts(launcher).contains("Checking…"));
    }

    /**
     * Taps a button that opens the file browser, lets the browser choose (its current folder, or
     * the entry at that index) and hands its result back to the launcher.
     */
    private void browse(String caption, File at, int entry) throws Exception {
        button(caption).performClick();
        ShadowActivity shadow = shadowOf(launcher);
        // The launcher starts the browser for a result; peeking returns that request without
        // consuming it, so receiveResult can answer it later.
        Intent asked = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(FileBrowserActivity.class.getName(), asked.getComponent().getClassName());
        // The user walks to that folder.
        Intent walked = new Intent(asked).putExtra("start", (entry < 0 ? at : at.getParentFile()).getPath());
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, walked).setup().get();
        // The folder case taps the button tagged "Use this folder"; the file case clicks the list
        // row at position entry.
        if (entry < 0) ((View) browser.getWindow().getDecorView().findViewWithTag("Use this folder")).performClick();
        else find(browser.getWindow().getDecorView(), ListView.class).performItemClick(null, entry, entry);
        assertTrue(browser.isFinishing());
        // The browser must finish with the picked absolute path under the "path" extra, which is
        // what the launcher reads.
        assertEquals(at.getAbsolutePath(), shadowOf(browser).getResultIntent().getStringExtra("path"));
        // Delivers the browser's code and intent to the launcher as the answer to the original
        // request.
        shadow.receiveResult(asked, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
    }

    /** Taps a dialog button that starts a job and returns the job, before the launcher handles its end. */
    private static Work.Job start(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The dialog hands the tap on through the main looper.
        for (int i = 0; i < 20 && Work.current == null; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(Work.current != null);
        return Work.current;
    }

    private TextView button(String caption) {
        // Buttons and other tappable views carry their caption as the view tag.
        return (TextView) launcher.getWindow().getDecorView().findViewWithTag(caption);
    }

    /**
     * Depth-first search that returns the first view of the given type, or null when the tree
     * holds none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    private static byte[] content(String name) {
        // Bytes depend only on the entry name, so tests can compute sizes and compare unpacked
        // contents, e.g. "data of EvlaVex/gs01.dat".
        return ("data of " + name).getBytes(StandardCharsets.UTF_8);
    }

    /** A folder holding the named files; the game's names are recognised, their contents fail the check. */
    private static File files(File folder, String... names) throws IOException {
        folder.mkdirs();
        // Files get the bytes of the "EvlaVex/" entry with the same name, matching what the zips
        // hold.
        for (String name : names) Files.write(new File(folder, name).toPath(), content("EvlaVex/" + name));
        return folder;
    }

    /** A zip of the named entries; gs00.dat is stored, the others deflated. */
    private static File zip(File file, String... names) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                byte[] data = content(name);
                ZipEntry entry = new ZipEntry(name);
                // A STORED entry needs its size and CRC set before putNextEntry, as
                // ZipOutputStream writes them into the local header; deflated entries get them
                // computed.
                if (name.endsWith("gs00.dat")) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(data.length);
                    entry.setCrc(crc.getValue());
                }
                out.putNextEntry(entry);
                out.write(data);
                out.closeEntry();
            }
        }
        return file;
    }
}
