package org.evlavex.port.launcher;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules behind Play and the card: renderer fallback, refusal, adoption, options, updates. */
@RunWith(RobolectricTestRunner.class)
public class LaunchRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Renderers.Status status(String id, boolean available, boolean verified) {
        Spec.Mode mode = new Spec.Mode();
        mode.id = id;
        return new Renderers.Status(mode, available, verified, null);
    }

    @Test public void effectiveRendererFallsBackToAVerifiedMode() {
        List<Renderers.Status> list =
            Arrays.asList(status("c", true, true), status("p", true, true));
        // A verified choice wins over the verified default.
        assertEquals("c", Renderers.effective("p", list, "c", false));
        // An unverified choice is kept only while its check is awaited, and never when unavailable.
        list = Arrays.asList(status("c", true, false), status("p", true, true));
        assertEquals("c", Renderers.effective("p", list, "c", true));
        assertEquals("p", Renderers.effective("p", list, "c", false));
        list = Arrays.asList(status("c", false, false), status("p", true, true));
        assertEquals("p", Renderers.effective("p", list, "c", true));
        // An unverified default is passed over for the first verified mode.
        list = Arrays.asList(status("c", true, false), status("p", true, false),
            status("v1", true, true), status("v2", true, true));
        assertEquals("v1", Renderers.effective("p", list, "c", false));
        // With nothing verified the choice stands, even one the list does not know.
        list = Arrays.asList(status("p", true, false));
        assertEquals("gone", Renderers.effective("p", list, "gone", false));
    }

    @Test public void launchRecordRefusesOnlyThisBuildsUnreachedFailure() {
        Spec.Distribution grief = Spec.get(context).distribution("grief");
        File folder = State.folder(context);
        String build = Launch.build(context);
        // Started, never reached the game, no failure recorded: its renderer is the suspect.
        Launch.recordStart(folder, "grief", build, "gles");
        assertEquals("gles", Renderers.failed(context, grief));
        assertNull(Launch.refusal(context, grief));
        // A recorded failure refuses, read as one line, and is no longer blamed on the renderer.
        Launch.recordFailure(folder, "grief", " no data\nfound ");
        assertEquals("no data found", Launch.refusal(context, grief));
        assertNull(Renderers.failed(context, grief));
        // A blank reason still refuses.
        Launch.recordFailure(folder, "grief", " ");
        assertEquals("?", Launch.refusal(context, grief));
        // A new start clears the failure; a start without a renderer is still a failed start.
        Launch.recordStart(folder, "grief", build, null);
        assertNull(Launch.refusal(context, grief));
        assertEquals("", Renderers.failed(context, grief));
        // Reaching the game lifts both, even for a failure recorded afterwards.
        State.put(context, State.launch("grief"), "reached", "1");
        assertNull(Renderers.failed(context, grief));
        Launch.recordFailure(folder, "grief", "late");
        assertNull(Launch.refusal(context, grief));
        // Records of another build (an update) count for neither.
        Launch.recordStart(folder, "grief", build + "0", "gles");
        assertNull(Renderers.failed(context, grief));
        Launch.recordFailure(folder, "grief", "old");
        assertNull(Launch.refusal(context, grief));
    }

    @Test public void adoptFillsOnlyUnsetChoicesOfAdoptableKeys() {
        File folder = State.folder(context);
        assertTrue(Launch.adopt(folder, null).isEmpty());
        assertTrue(Launch.adopt(folder, new HashMap<>()).isEmpty());
        assertFalse(new File(folder, "choices.properties").exists());
        // Not taken: a choice made here, null entries, keys no partner may set or lookalikes.
        State.put(context, "choices", "last", "grief");
        Map<String, String> incoming = new LinkedHashMap<>();
        incoming.put("last", "other");
        incoming.put("intro.grief", "1");
        incoming.put("option.russian", "0");
        incoming.put("renderer.grief", "gles");
        incoming.put("part.game", "/x/game");
        incoming.put("option.fog", null);
        incoming.put(null, "1");
        incoming.put("updates.auto", "0");
        incoming.put("lastx", "1");
        incoming.put("option.", "1");
        incoming.put("Option.Fog", "1");
        assertEquals(Arrays.asList("intro.grief", "option.russian", "renderer.grief", "part.game"),
            Launch.adopt(folder, incoming));
        Properties choices = State.read(context, "choices");
        assertEquals(5, choices.size());
        assertEquals("grief", choices.getProperty("last"));
        assertEquals("0", choices.getProperty("option.russian"));
    }

    @Test public void memorySizedOptionDefaultFollowsRam() {
        long gib = 1024L * 1024 * 1024;
        Spec.Option option = new Spec.Option();
        option.key = "hd";
        option.value = "1";
        option.defaultMinRamGiB = 4;
        // The threshold itself qualifies; a byte less does not (and must not overflow to 0).
        assertEquals("1", Launch.memoryDefault(option, 4 * gib));
        assertEquals("0", Launch.memoryDefault(option, 4 * gib - 1));
        // The device's RAM decides until the user chooses; a threshold of 0 means the fixed value.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 2 * gib;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
            .setMemoryInfo(memory);
        assertEquals("0", Launch.option(context, option));
        State.put(context, "choices", "option.hd", "1");
        assertEquals("1", Launch.option(context, option));
        option.key = "other";
        option.value = "0";
        option.defaultMinRamGiB = 0;
        assertEquals("0", Launch.option(context, option));
    }

    private static String json(String text) {
        return text.replace('\'', '"');
    }

    @Test public void updateParseAcceptsSchemaOneForThisApp() throws Exception {
        Updates.Info info = Updates.parse(context, json("{'schema':1,'package':'"
            + context.getPackageName() + "','latest':{'versionCode':7,'versionName':'1.7',"
            + "'apk':{'url':'a.apk','minSdk':30}}}"));
        assertEquals(7, info.versionCode);
        assertEquals("1.7", info.versionName);
        assertEquals("a.apk", info.apkUrl);
        assertEquals(30, info.minSdk);
        // No package means any app; no "latest" offers nothing.
        assertEquals(0, Updates.parse(context, json("{'schema':1}")).versionCode);
        // No schema, another app's file, a "latest" without its versionCode.
        for (String bad : new String[] {"{'latest':{'versionCode':7}}",
                "{'schema':1,'package':'other.app','latest':{'versionCode':7}}",
                "{'schema':1,'latest':{'versionName':'1.7'}}"})
            assertThrows(bad, JSONException.class, () -> Updates.parse(context, json(bad)));
    }

    private void record(long versionCode, int minSdk) {
        State.update(context, "update", p -> {
            p.setProperty("versionCode", Long.toString(versionCode));
            p.setProperty("versionName", "v" + versionCode);
            p.setProperty("minSdk", Integer.toString(minSdk));
        });
    }

    @Test public void updateAvailableOnlyWhenNewerUnskippedAndRunnable() {
        long installed = Updates.installedCode(context);
        record(installed, 0);
        assertNull(Updates.available(context));
        record(installed + 1, 0);
        assertEquals("v" + (installed + 1), Updates.available(context).versionName);
        // A skipped version is hidden; the next shows, on this Android version but not a newer one.
        Updates.skip(context, installed + 1);
        assertNull(Updates.available(context));
        record(installed + 2, Build.VERSION.SDK_INT);
        assertEquals(installed + 2, Updates.available(context).versionCode);
        record(installed + 2, Build.VERSION.SDK_INT + 1);
        assertNull(Updates.available(context));
    }
}
