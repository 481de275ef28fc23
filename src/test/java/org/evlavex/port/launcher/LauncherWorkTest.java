/*
 * Robolectric tests that drive the launcher and the file browser through their real views.
 * backgroundWork leaves behind the folders of an interrupted import, opens the launcher through
 * the LauncherPlayTest helpers, and checks the recovery. It then builds a zip, returns its path as
 * a picker result, and inspects the running job, its panel and its service notification while it
 * is paused behind the Spec class lock, then stops it. fileBrowser lays out a folder tree, reads
 * the rows through cells, then withdraws all-files access and checks the request text. confirm
 * idles the main looper so that work posted by a click runs before the next assertion.
 */
package org.evlavex.port.launcher;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.evlavex.port.launcher.LauncherPlayTest.await;
import static org.evlavex.port.launcher.LauncherPlayTest.click;
import static org.evlavex.port.launcher.LauncherPlayTest.open;
import static org.evlavex.port.launcher.LauncherPlayTest.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launcher jobs 7 (background work) and 8 (the file browser) of issue 6. */
@RunWith(RobolectricTestRunner.class)
public class LauncherWorkTest {
    /** Crash recovery at start, then an import that shows while it runs and is stopped. */
    @Test public void backgroundWork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // A crash left an import's staging folder and the backup of the folder it replaced.
        File game = new File(Environment.getExternalStorageDirectory(), "EvlaVex/game");
        File staging = new File(game + ".part"), backup = new File(game + ".old");
        // Both mkdirs calls must succeed. "half" marks staging content and "kept" marks backup
        // content, so the later checks can tell which folder ended up as the game folder.
        assertTrue(new File(staging, "half").mkdirs() && new File(backup, "kept").mkdirs());
        State.put(app, "choices", "importing", game.getAbsolutePath());
        LauncherActivity launcher = open();
        assertTrue(texts(launcher).contains(Texts.t(launcher, 33)));
        assertTrue(new File(game, "kept").isDirectory());
        assertFalse(staging.exists() || backup.exists());
        assertNull(State.get(launcher, "choices", "importing", null));

        // Three 4096-byte zero-filled members under an EvlaVex/ folder, written to the shared
        // Download folder.
        File zip = new File(Environment.getExternalStorageDirectory(), "Download/game.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[] {"evlavex.exe", "gs00.dat", "gs01.dat"}) {
                out.putNextEntry(new ZipEntry("EvlaVex/" + name));
                out.write(new byte[4096]);
            }
        }
        // Tapping text 7 makes the launcher start an activity for result. receiveResult answers
        // that exact intent with the zip path in the "path" extra.
        click(launcher, Texts.t(launcher, 7));
        shadowOf(launcher).receiveResult(shadowOf(launcher).getNextStartedActivityForResult().intent,
                LauncherActivity.RESULT_OK, new Intent().putExtra("path", zip.getPath()));
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        Work.Job job;
        // Spec.get is synchronized on Spec: holding it keeps the unpack job at its first step.
        synchronized (Spec.class) {
            // Confirming inside the lock lets the job start but stops it at Spec.get, so its panel
            // and notification can be checked while it is still running.
            confirm();
            String title = Texts.t(launcher, 34);
            await(() -> texts(launcher).contains(title.toUpperCase()));
            job = Work.current;
            // The work panel sits in the game-files card, below its heading.
            View stop = launcher.getWindow().getDecorView().findViewWithTag(Texts.t(launcher, 25));
            // Three getParent calls climb from the stop view to the card. That card's first child
            // must carry the "fold:" tag built from text 5.
            ViewGroup card = (ViewGroup) stop.getParent().getParent().getParent();
            assertEquals("fold:" + Texts.t(launcher, 5), card.getChildAt(0).getTag());

            // Robolectric only records started services, so the intent is taken here and the
            // service is created and started by hand to read its foreground notification.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(Work.WorkService.class.getName(), started.getComponent().getClassName());
            Work.WorkService service = Robolectric.buildService(Work.WorkService.class, started)
                    .create().startCommand(0, 1).get();
            Notification shown = shadowOf(service).getLastForegroundNotification();
            assertEquals(title, shown.extras.getString(Notification.EXTRA_TITLE));
            assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
            // Stop and its confirmation happen while the lock is still held, so the cancel is
            // requested before the job passes its first step.
            click(launcher, Texts.t(launcher, 25));
            confirm();
        }
        // Leaving the synchronized block lets the job run on, meet the cancel and end.
        await(() -> Work.current == null);
        assertEquals(Failure.CANCELLED, job.failure.code);
        TextView note = find(launcher.getWindow().getDecorView(), Texts.t(launcher, 114));
        // The cancel note is shown in the accent colour, and lastError stays empty.
        assertEquals(new Ui(launcher).accent, note.getCurrentTextColor());
        assertEquals("", State.get(launcher, "choices", "lastError", ""));
        // Nothing of the stopped import stays behind.
        assertArrayEquals(new String[] {"game"}, game.getParentFile().list());
    }

    /** Listing order, hidden and filtered entries, the game-folder mark, and the missing access. */
    @Test public void fileBrowser() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "Download");
        for (String folder : new String[] {"zeta", "Game", ".cache"}) assertTrue(new File(root, folder).mkdirs());
        for (String file : new String[] {"a.zip", "notes.txt", ".trash.zip",
                "Game/evlavex.exe", "Game/gs00.dat", "Game/gs01.dat"})
            try (FileOutputStream out = new FileOutputStream(new File(root, file))) {
                out.write(1);
            }
        // setup carries the activity through create, start and resume with mode 2 and the Download
        // folder as its start.
        ActivityController<FileBrowserActivity> controller = Robolectric.buildActivity(FileBrowserActivity.class,
                new Intent().putExtra(FileBrowserActivity.MODE, 2).putExtra(FileBrowserActivity.START, root.getPath()))
                .setup();
        FileBrowserActivity browser = controller.get();
        ListView list = find(browser.getWindow().getDecorView(), ListView.class);
        // Folders come before files, each title made of an icon, two spaces and the name.
        assertEquals(Arrays.asList("📁  Game", "📁  zeta", "📦  a.zip"), cells(list, 0));
        String mark = Texts.fmt(browser, 57, "Game files");
        // The details are awaited rather than read at once. Game gets text 57 formatted with "Game
        // files", zeta an empty line, and a.zip its size of 1 byte.
        await(() -> cells(list, 1).equals(Arrays.asList(mark, "", Texts.size(browser, 1))));

        // Access to all files withdrawn: the browser asks for it instead of listing.
        shadowOf(browser.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), browser.getPackageName(), AppOpsManager.MODE_IGNORED);
        // Pausing and resuming makes the browser meet the ignored mode instead of its earlier
        // listing.
        controller.pause().resume();
        assertEquals(0, list.getAdapter().getCount());
        // In place of the list: the text that asks for the access when tapped.
        TextView request = find((View) list.getParent(), Texts.t(browser, 40));
        request.performClick();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(browser).getNextStartedActivityForResult().intent.getAction());
    }

    /** Answers the dialog on screen with its positive button. */
    private static void confirm() {
        // Presses the positive button of the latest dialog, so an earlier dialog still on screen
        // is never the one answered.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One line of each listed cell: 0 its title, 1 its detail. */
    private static List<String> cells(ListView list, int line) {
        List<String> result = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            result.add(((TextView) ((ViewGroup) adapter.getView(i, null, list)).getChildAt(line)).getText().toString());
        return result;
    }

    /** The shown view with that text, or of that class. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Object what) {
        // Hidden views and all their children are skipped, so text that is not visible never
        // matches. The search goes depth first and returns the first match: a Class compares with
        // the view's exact class, a String with a TextView's text.
        if (!view.isShown()) return null;
        if (what.equals(view.getClass()) || view instanceof TextView && what.equals(((TextView) view).getText().toString()))
            return (T) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), what);
                if (found != null) return found;
            }
        return null;
    }
}
