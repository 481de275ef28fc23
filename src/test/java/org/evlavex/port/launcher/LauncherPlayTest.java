package org.evlavex.port.launcher;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.evlavex.port.GameActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launcher jobs 5 (starting the game), 6 (options) and 9 (about) of issue 6, and the local-network card. */
@RunWith(RobolectricTestRunner.class)
public class LauncherPlayTest {
    /** Play's start, behind the game-data check: the intent, the launch record, then a refusal. */
    @Test public void startsTheGame() throws Exception {
        LauncherActivity launcher = open();
        State.put(launcher, "choices", "intro.grief", "1");
        State.put(launcher, "choices", "pending.profile", "slot2");
        Launch.start(launcher, Spec.get(launcher).distribution("grief"), "gles", PortHooks.of(launcher));

        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("grief", game.getStringExtra(Launch.EXTRA_DISTRIBUTION));
        assertEquals("gles", game.getStringExtra(Launch.EXTRA_RENDERER));
        assertTrue(game.getBooleanExtra(Launch.EXTRA_SKIP_INTRO, false));
        // The hooks' extras: no Russian data here, and the profile chosen for this launch.
        assertEquals("jp", game.getStringExtra("language"));
        assertEquals("slot2", game.getStringExtra("userdata"));
        Properties record = State.read(launcher, State.launch("grief"));
        assertEquals("1", record.getProperty("started"));
        assertEquals(Launch.build(launcher), record.getProperty("build"));
        assertEquals("gles", record.getProperty("renderer"));
        assertEquals("grief", State.get(launcher, "choices", "last", ""));

        // The game fails before its first frame, as GameActivity records through Launch.failed.
        Launch.recordFailure(State.folder(launcher), "grief", "no surface");
        assertTrue(texts(open()).contains(Texts.fmt(launcher, 134, "no surface")));
    }

    /** The intro and Russian toggles store what Launch.start and the hooks read. */
    @Test public void optionsStoreTheirChoices() throws Exception {
        LauncherActivity launcher = open();
        State.put(launcher, "choices", "option.russian", "1");
        // "1" under intro.grief skips the intro, so the toggle has to say so.
        click(launcher, "Skip the intro");
        assertEquals("1", State.get(launcher, "choices", "intro.grief", null));
        click(launcher, "Skip the intro");
        assertEquals("0", State.get(launcher, "choices", "intro.grief", null));
        // Without the Russian archives the toggle shows off and any change stores "0".
        click(launcher, "Играть на русском");
        assertEquals("0", State.get(launcher, "choices", "option.russian", null));
        View russian = launcher.getWindow().getDecorView().findViewWithTag("Играть на русском");
        assertFalse(russian.createAccessibilityNodeInfo().isChecked());
    }

    /** The local-network card shows only where the system defines the permission, until it is granted. */
    @Test public void localNetworkCardNeedsAKnownPermission() throws Exception {
        String permission = "android.permission.ACCESS_LOCAL_NETWORK";
        LauncherActivity launcher = open();
        assertFalse(texts(launcher).contains(Texts.t(launcher, 42)));
        PermissionInfo defined = new PermissionInfo();
        defined.name = permission;
        shadowOf(launcher.getPackageManager()).addPermissionInfo(defined);
        launcher = open();
        assertTrue(texts(launcher).contains(Texts.t(launcher, 42)));
        click(launcher, Texts.t(launcher, 41));
        ShadowActivity.PermissionsRequest asked = shadowOf(launcher).getLastRequestedPermission();
        assertArrayEquals(new String[] {permission}, asked.requestedPermissions);
        shadowOf(launcher.getApplication()).grantPermissions(permission);
        launcher.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(texts(launcher).contains(Texts.t(launcher, 42)));
    }

    /** Copying diagnostics fills the clipboard; the built-in browser then takes the next pick. */
    @Test public void about() throws Exception {
        // A working system picker, which the launcher otherwise prefers.
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.android.documentsui";
        picker.activityInfo.name = "com.android.documentsui.picker.PickActivity";
        for (int mode : new int[] {Pickers.FOLDER, Pickers.ZIP})
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                    .addResolveInfoForIntent(Pickers.systemIntent(mode, null), picker);
        LauncherActivity launcher = open();

        click(launcher, Texts.t(launcher, 168));
        String report = launcher.getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString();
        assertTrue(report, report.startsWith("Package: org.evlavex.port\n"));
        assertTrue(report, report.contains("\nGame: EvlaVex\n") && report.contains("\nRenderer: gles\n"));
        assertTrue(texts(launcher).contains(Texts.t(launcher, 169)));

        click(launcher, Texts.t(launcher, 7));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(launcher).getNextStartedActivity().getAction());
        click(launcher, Texts.t(launcher, 47));
        click(launcher, Texts.t(launcher, 7));
        Intent pick = shadowOf(launcher).getNextStartedActivity();
        assertEquals(FileBrowserActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(2, pick.getIntExtra(FileBrowserActivity.MODE, 0));
    }

    /** The launcher as its icon opens it, once its start-up work has finished. */
    static LauncherActivity open() throws InterruptedException {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        await(() -> !texts(launcher).contains(Texts.t(launcher, 88)));
        return launcher;
    }

    /** Idles the main looper, letting background threads post, until the condition holds (5 s at most). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void click(Activity activity, String tag) {
        View view = activity.getWindow().getDecorView().findViewWithTag(tag);
        assertTrue(tag, view != null && view.isShown());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts on screen. */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
