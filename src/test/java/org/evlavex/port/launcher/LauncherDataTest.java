package org.evlavex.port.launcher;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The launcher's data layer: State records, Spec read from the shipped port.json, and Texts. */
@RunWith(RobolectricTestRunner.class)
public class LauncherDataTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Two threads updating one record at once keep every change of both. */
    @Test public void concurrentUpdatesKeepBothChanges() throws Exception {
        List<Thread> threads = new ArrayList<>();
        for (String key : new String[] { "a", "b" }) {
            threads.add(new Thread(() -> {
                for (int i = 0; i < 100; i++) {
                    int n = i;
                    State.update(app, "shared", p -> {
                        p.setProperty("count", Long.toString(State.getLong(p, "count", 0) + 1));
                        p.setProperty(key, Integer.toString(n));
                    });
                }
            }));
        }
        for (Thread thread : threads) thread.start();
        for (Thread thread : threads) thread.join(20000);
        assertEquals("200", State.get(app, "shared", "count", null));
        assertEquals("99", State.get(app, "shared", "a", null));
        assertEquals("99", State.get(app, "shared", "b", null));
        // Only the record and the lock remain: every temporary file was renamed over it.
        String[] names = State.folder(app).list();
        Arrays.sort(names);
        assertEquals(Arrays.asList("shared.properties", "state.lock"), Arrays.asList(names));
    }

    /** The shipped port.json: one distribution whose activity is in the app, its game part on shared storage. */
    @Test public void specReadsTheShippedPort() {
        Spec spec = Spec.get(app);
        assertEquals("EvlaVex", spec.label);
        assertTrue(spec.allFilesAccess && spec.localNetwork && spec.autoLaunch);
        assertEquals(1, spec.distributions.size());
        Spec.Distribution grief = spec.distribution("grief");
        assertEquals("org.evlavex.port.GameActivity", grief.activity);
        assertTrue(Launch.present(app, grief));
        assertEquals("EvlaVex", Texts.of(app, grief.title));
        assertTrue(grief.intro);
        assertFalse(grief.introDefault);
        Spec.Part game = grief.part("game");
        assertFalse(game.fixed);
        assertTrue(game.mount);
        assertEquals("evlavex.exe", game.marker);
        assertEquals(Arrays.asList("evlavex.exe", "gs00.dat", "gs01.dat"), game.required);
        assertTrue(game.needed.isEmpty());
        // With no folder chosen, the part is the folder PortSettings keeps the game in.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "EvlaVex/game"),
                Launch.folder(app, "grief", "game"));
        assertEquals("gles", spec.mode(spec.defaultMode).kind);
        assertEquals(Arrays.asList("gles"), grief.renderers);
        assertEquals(null, spec.mode(null));
        assertTrue(spec.options("grief").isEmpty() && spec.textureBackend.isEmpty()
                && spec.gogInstaller.isEmpty() && spec.github.isEmpty());
    }

    /** A language without its own texts: port.json texts fall back to English; failures name their detail. */
    @Test public void textsFallBackToEnglishAndNameTheFailure() throws Exception {
        State.put(app, "choices", "language", "de");
        Texts.reset();
        try {
            assertEquals("Game", Texts.of(app, new JSONObject().put("fr", "Jeu").put("en", "Game")));
            assertEquals("Spiel", Texts.of(app, new JSONObject().put("en", "Game").put("de", "Spiel")));
            assertEquals("Jeu", Texts.of(app, new JSONObject().put("fr", "Jeu")));
            assertEquals("Play", Texts.t(app, 0));
            for (int code : new int[] { Failure.UNSAFE, Failure.METHOD, Failure.ENCRYPTED,
                    Failure.CORRUPT, Failure.READ_ONLY, Failure.IO, Failure.CHANGED })
                assertTrue(code + "", Texts.failure(app, new Failure(code, "data/gs01.dat"))
                        .contains("data/gs01.dat"));
            assertEquals("Not enough free space: 1,5 MB needed, 200 kB free.",
                    Texts.failure(app, new Failure(Failure.FULL, null, 1_500_000, 200_000)));
        } finally {
            State.put(app, "choices", "language", null);
            Texts.reset();
        }
    }
}
