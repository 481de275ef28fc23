/*
 * Calls the launcher's lower-level file helpers directly: Install's mount of a zip and its .zmi
 * index, the Zip reader on a Deflate64 entry, Storage's mapping between document-provider URIs and
 * file paths, and TurnipDriver's package install. Archives are written into the app cache by zip,
 * whose arguments come as name, bytes and stored-flag triples, and crc gives the checksums that
 * stored entries and the index use. Only the mount test goes through LauncherActivity, by calling
 * onActivityResult and tapping a dialog button, then polling with its own await until
 * Install.mount reports the archive.
 */
package org.evlavex.port.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's file helpers: mounting a zip in place, Deflate64 entries, Storage's document URIs, Turnip drivers. */
@RunWith(RobolectricTestRunner.class)
public class LauncherStorageTest {
    /**
     * Authority of the platform's external-storage document provider; both Storage methods map
     * only URIs under it, as the other-authority case returning null shows.
     */
    private static final String DOCUMENTS = "com.android.externalstorage.documents";
    private final Context app = RuntimeEnvironment.getApplication();

    /** "Use in place" on a picked zip: stored files are indexed at their offset, compressed ones unpacked beside. */
    @Test public void mountIndexesStoredEntriesAndUnpacksTheRest() throws Exception {
        byte[] exe = "stand-in exe, not the game's".getBytes(UTF_8);
        // 400 repetitions of five characters give 2000 compressible bytes for the one deflated
        // entry.
        byte[] data = "gs01 ".repeat(400).getBytes(UTF_8);
        // evlavex.exe and gs00.dat are stored, gs01.dat deflated, so the index is expected to hold
        // two offsets and one sidecar file.
        File archive = zip("game.zip", "EvlaVex/evlavex.exe", exe, true, "EvlaVex/gs00.dat", exe, true,
                "EvlaVex/gs01.dat", data, false);
        // Records the notification question as already asked before the launcher is built.
        State.put(app, "choices", "asked.notifications", "1");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // A zip picked in the built-in browser (request 2, ASK_ZIP) comes back as a "path" extra.
        launcher.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("path", archive.getPath()));
        // Waits until the latest dialog is the plan, recognised by its neutral button showing text
        // 21, before tapping that button.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog()
                .getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString().equals(Texts.t(app, 21)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Spec.Distribution grief = Spec.get(app).distribution("grief");
        // Install.mount stays empty until the mount is recorded, which marks the end of the job.
        await(() -> !Install.mount(app, grief, grief.part("game")).isEmpty());

        assertEquals(archive.getAbsolutePath(), Install.mount(app, grief, grief.part("game")));
        File sidecar = new File(State.folder(app), "mount-grief-game");
        assertEquals(sidecar, Launch.folder(app, "grief", "game"));
        // Index layout: a "zmi\t1" header, the archive length, a 64-hex-digit fingerprint, then
        // one tab-separated line per entry.
        List<String> lines = Files.readAllLines(new File(State.folder(app), "mount-grief-game.zmi").toPath());
        assertEquals("zmi\t1", lines.get(0));
        assertEquals("length\t" + archive.length(), lines.get(1));
        assertTrue(lines.get(2).matches("fingerprint\t[0-9a-f]{64}"));
        Map<String, String[]> items = new HashMap<>();
        // Entry lines are keyed by field 3, the bare name; fields 0 to 2 are offset, size and CRC.
        for (String line : lines.subList(3, lines.size())) items.put(line.split("\t")[3], line.split("\t"));
        assertEquals(3, items.size());
        try (RandomAccessFile in = new RandomAccessFile(archive, "r")) {
            byte[] read = new byte[exe.length];
            // A stored entry's offset points at its data inside the zip, so reading exe.length
            // bytes there returns the original bytes.
            in.seek(Long.parseLong(items.get("evlavex.exe")[0]));
            in.readFully(read);
            assertArrayEquals(exe, read);
        }
        assertEquals(Long.toString(exe.length), items.get("gs00.dat")[1]);
        // The CRC is written as eight zero-padded lowercase hex digits.
        assertEquals(String.format("%08x", crc(exe)), items.get("gs00.dat")[2]);
        // A deflated entry gets offset -1 and its bytes live in the sidecar; a stored one has no
        // copy there.
        assertEquals("-1", items.get("gs01.dat")[0]);
        assertArrayEquals(data, Files.readAllBytes(new File(sidecar, "gs01.dat").toPath()));
        assertFalse(new File(sidecar, "evlavex.exe").exists());
    }

    /** A Deflate64 entry, as 7-Zip wrote it (test data made once with 7z a -tzip -mm=Deflate64). */
    @Test public void zipReadsDeflate64() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 60; i++) text.append("Deflate64 line ").append(i).append('\n');
        // deflate64.zip is a test resource on the classpath.
        File file = new File(getClass().getResource("/deflate64.zip").toURI());
        try (Zip zip = new Zip(FileChannel.open(file.toPath(), StandardOpenOption.READ));
                InputStream in = zip.open(zip.entries.get(0))) {
            // The reader reports the entry's method as Zip.DEFLATE64 and still inflates it to the
            // 60 expected lines.
            assertEquals(Zip.DEFLATE64, zip.entries.get(0).method);
            assertEquals(text.toString(), new String(in.readAllBytes(), UTF_8));
        }
    }

    /** A picked tree URI names its folder, and a folder goes back to its document URI; other places have none. */
    @Test public void storageMapsTreeUrisToFoldersAndBack() {
        File game = new File(Environment.getExternalStorageDirectory(), "EvlaVex/game");
        // A tree URI on the primary volume maps to the same relative path under external storage,
        // and documentOf gives the matching document URI.
        Uri tree = DocumentsContract.buildTreeDocumentUri(DOCUMENTS, "primary:EvlaVex/game");
        assertEquals(game, Storage.treePath(tree));
        assertEquals(DocumentsContract.buildDocumentUri(DOCUMENTS, "primary:EvlaVex/game"), Storage.documentOf(game));
        // A non-primary volume id maps to /storage/<id>/ plus the path, and back to the same
        // "id:path" document id.
        File card = new File("/storage/1A2B-3C4D/Games");
        assertEquals(card, Storage.treePath(DocumentsContract.buildTreeDocumentUri(DOCUMENTS, "1A2B-3C4D:Games")));
        assertEquals("1A2B-3C4D:Games", DocumentsContract.getDocumentId(Storage.documentOf(card)));
        // An empty path after "primary:" maps to the storage root itself.
        assertEquals(Environment.getExternalStorageDirectory(),
                Storage.treePath(DocumentsContract.buildTreeDocumentUri(DOCUMENTS, "primary:")));
        assertNull(Storage.treePath(DocumentsContract.buildTreeDocumentUri("com.example.other", "primary:x")));
        // The app's private files folder lies outside shared storage, so it has no document URI.
        assertNull(Storage.documentOf(app.getFilesDir()));
    }

    /** A driver package installs its library under its meta.json title; one without a library is refused. */
    @Test public void turnipInstallsADriverAndRefusesAPackageWithout() throws Exception {
        byte[] library = "not a real driver".getBytes(UTF_8);
        byte[] meta = "{\"name\":\"Turnip\",\"driverVersion\":\"25.1\",\"libraryName\":\"vulkan.ad07xx.so\"}"
                .getBytes(UTF_8);
        File driver = zip("driver.zip", "meta.json", meta, false, "lib/vulkan.ad07xx.so", library, false);
        // identity is "" while no driver is installed.
        assertEquals("", TurnipDriver.identity(app));
        // install returns the title built from meta.json's name and driverVersion, here "Turnip
        // 25.1", and chosen points at the copied library.
        assertEquals("Turnip 25.1", TurnipDriver.install(app, null, driver));
        assertArrayEquals(library, Files.readAllBytes(TurnipDriver.chosen(app).toPath()));
        assertEquals("Turnip 25.1", TurnipDriver.title(app));
        String identity = TurnipDriver.identity(app);
        assertFalse(identity.isEmpty());

        // meta.json names vulkan.ad07xx.so but the package holds only other files, so libother.so
        // does not count.
        File empty = zip("empty.zip", "readme.txt", library, false, "libother.so", library, false,
                "meta.json", meta, false);
        try {
            TurnipDriver.install(app, null, empty);
            fail("installed a package without its library");
        } catch (IOException refused) {
            // The refusal names the missing library in its message.
            assertTrue(refused.getMessage(), refused.getMessage().contains("vulkan.ad07xx.so"));
        }
        // The refused package leaves the installed driver as it was.
        assertEquals(identity, TurnipDriver.identity(app));
    }

    /** Writes a zip of name, bytes and stored-or-deflated triples. */
    private File zip(String name, Object... entries) throws IOException {
        File file = new File(app.getCacheDir(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Arguments are read three at a time, so their count must be a multiple of three.
            for (int i = 0; i < entries.length; i += 3) {
                byte[] data = (byte[]) entries[i + 1];
                ZipEntry entry = new ZipEntry((String) entries[i]);
                // The third value of a triple selects STORED, which needs size and CRC set up
                // front.
                if ((Boolean) entries[i + 2]) {
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(data.length);
                    entry.setCrc(crc(data));
                }
                out.putNextEntry(entry);
                out.write(data);
                out.closeEntry();
            }
        }
        return file;
    }

    private static long crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    /** Idles the main looper until the condition holds, for up to 5 s. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            // Unlike LauncherPlayTest.await, idle runs only tasks already due and does not advance
            // the clock; the sleep gives background threads time, up to 100 rounds of 50 ms.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
