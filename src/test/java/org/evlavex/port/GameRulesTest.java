/*
 * Tests four game-side jobs under Robolectric: session-log rotation across simulated process
 * starts, the hand-off of a pending LAN game into one launch intent, settings clamping and legacy
 * migration, and the filtering of discovered LAN rooms. The tests share the application's files
 * directory and external storage, so they write their own inputs before acting. SessionLog keeps a
 * static flag and installs a JVM-wide uncaught-exception handler. newProcess clears that flag to
 * act as a fresh process start, and the Before and After pair puts the previous handler back after
 * each test.
 */
package org.evlavex.port;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdServiceInfo;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.evlavex.port.launcher.State;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the game side's jobs rest on: SessionLog's rotation, LauncherHooks.prepare's one-launch
 * LAN and profile, PortSettings' clamping and legacy migration, LanDiscovery.players.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameRulesTest {
    /**
     * The Robolectric application whose files directory, external storage and activity manager the
     * tests use.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default handler that was in place before the test, kept so that restoreHandler can
     * reinstall it.
     */
    private Thread.UncaughtExceptionHandler handler;

    @Before public void saveHandler() {
        handler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After public void restoreHandler() {
        // SessionLog.begin installs its handler for the whole JVM.
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /**
     * Three process starts: evlavex.log shifts to evlavex.1.log, then on to evlavex.2.log. An exit
     * record from the previous process is appended to the log being rotated away.
     */
    @Test public void sessionLogRotatesPerProcessStart() throws Exception {
        File dir = app.getFilesDir();
        File log = new File(dir, "evlavex.log"), one = new File(dir, "evlavex.1.log");
        // Clears the static flag so this first begin acts as a process start, whatever an earlier
        // call in this JVM left behind.
        newProcess();
        SessionLog.begin(app, dir);
        String first = read(log);
        assertTrue(first.startsWith("[session] "));
        // A second call in the same process changes nothing.
        SessionLog.begin(app, dir);
        // No rotation happened, since the flag was already set.
        assertFalse(one.exists());

        // The next process: the previous one's native crash goes into its log, once.
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // A native crash of this process name, status 11, timestamped now, which the next begin
        // finds as the previous process's exit.
        ApplicationExitInfo crash = ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(Application.getProcessName()).setTimestamp(System.currentTimeMillis())
                .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setStatus(11).setDescription("SIGSEGV").build();
        shadowOf(manager).addApplicationExitInfo(crash);
        newProcess();
        SessionLog.begin(app, dir);
        // The rotated copy keeps the first session's text and has the exit report appended after
        // it.
        assertTrue(read(one).startsWith(first + "[exit] the game process ended"));
        assertTrue(read(one).contains(": native crash, signal 11, \"SIGSEGV\", memory 0 MiB PSS"));
        assertTrue(read(one).contains("[exit] Android kept a tombstone"));
        String second = read(log);
        // The fresh log also notes the exit, on its own line after its session header.
        assertTrue(second.startsWith("[session] ") && second.contains("\n[session] [exit] "));

        // On a third start the crash was already reported, so only the rotation happens and the
        // new log has no exit line.
        String older = read(one);
        newProcess();
        SessionLog.begin(app, dir);
        assertEquals(older, read(new File(dir, "evlavex.2.log")));
        assertEquals(second, read(one));
        assertFalse(read(log).contains("[exit]"));
    }

    /**
     * prepareLan stores a pending LAN game for profile "tester". prepare moves it into the
     * intent's extras on the next launch only.
     */
    @Test public void prepareTurnsPendingLanIntoOneLaunch() {
        LauncherHooks.prepareLan(app, false, "127.0.0.1", 6113, 3, "tester");
        PortSettings qa = new PortSettings(app, "tester");
        qa.qaFlags(1);
        // With QA flag 1 set, prepare refuses. The pending entry survives the refusal, because the
        // following prepare still receives it.
        assertThrows(IllegalStateException.class, () -> new LauncherHooks().prepare(app, "grief", new Intent()));
        qa.qaFlags(0);
        Intent intent = new Intent();
        new LauncherHooks().prepare(app, "grief", intent);
        assertTrue(intent.getBooleanExtra("lan", false));
        assertFalse(intent.getBooleanExtra("lanHost", true));
        assertEquals("127.0.0.1", intent.getStringExtra("lanAddress"));
        assertEquals(6113, intent.getIntExtra("lanPort", 0));
        assertEquals(3, intent.getIntExtra("lanPlayers", 0));
        assertEquals("tester", intent.getStringExtra("userdata"));
        // Without the game's Russian data the game runs in Japanese.
        assertEquals("jp", intent.getStringExtra("language"));

        // The pending entry was consumed, so a second launch gets no LAN or profile extras.
        Intent next = new Intent();
        new LauncherHooks().prepare(app, "grief", next);
        assertFalse(next.hasExtra("lan") || next.hasExtra("userdata"));
        assertNull(State.get(app, "choices", "pending.lan", null));
    }

    /**
     * Each bad value falls back or clamps: scale 5 to 1.6, "up" size 0.1 to 0.5, a non-number or
     * NaN to the defaults 0.65 and 24, port 70000 to 6112, and 4 players to 2. qaFlags 13 reads as
     * 5, dropping the bit of value 8.
     */
    @Test public void settingsClampAndRefuseBadValues() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "EvlaVex/settings.properties");
        file.getParentFile().mkdirs();
        // Written as ISO 8859-1, the encoding that java.util.Properties files use.
        Files.write(file.toPath(), ("controlScale=5\nupScale=0.1\ncontrolAlpha=x\ncontrolMargin=NaN\n"
                + "lanPort=70000\nlanPlayers=4\nqaFlags=13\n").getBytes(StandardCharsets.ISO_8859_1));
        PortSettings settings = new PortSettings(app);
        assertEquals(1.6f, settings.controlScale(), 0f);
        assertEquals(0.5f, settings.controlSize("up"), 0f);
        assertEquals(0.65f, settings.controlAlpha(), 0f);
        assertEquals(24f, settings.controlMargin(), 0f);
        assertEquals(6112, settings.lanPort());
        assertEquals(2, settings.lanPlayers());
        assertEquals(5, settings.qaFlags());
        // Without the property, the legacy unlock-stages file sets QA flag 1.
        PortSettings qa = new PortSettings(app, "tester");
        // Written only after the profile exists, so the file lands in that profile's data folder.
        Files.write(new File(qa.dataDirectory(), "unlock-stages").toPath(), new byte[] {1});
        assertEquals(1, qa.qaFlags());
        // Positions are clamped into the screen when stored; non-finite ones are dropped.
        settings.controlPosition("up", 1.5f, -1f);
        settings.controlPosition("down", Float.NaN, 0.5f);
        // A new instance, so the checks read what was stored rather than any in-memory copy.
        settings = new PortSettings(app);
        assertEquals(1f, settings.controlX("up", 0.3f), 0f);
        assertEquals(0f, settings.controlY("up", 0.3f), 0f);
        assertEquals(0.3f, settings.controlY("down", 0.3f), 0f);
        // A profile name is a folder name: nothing that climbs out of qa/.
        for (String name : new String[] {"..", "a/b", "x y"})
            assertThrows(IllegalArgumentException.class, () -> new PortSettings(app, name));
    }

    /**
     * The legacy copy lives in the app's external files folder, and the current root is EvlaVex on
     * external storage.
     */
    @Test public void legacySettingsAndDataMigrate() throws Exception {
        File legacy = app.getExternalFilesDir(null);
        write(new File(legacy, "settings.properties"), "lanPort=7000\n");
        write(new File(legacy, "userdata/save/slot1.dat"), "old");
        write(new File(legacy, "userdata/keep.dat"), "old");
        File root = new File(Environment.getExternalStorageDirectory(), "EvlaVex");
        // A file already in the current root, which migration must not overwrite.
        write(new File(root, "userdata/keep.dat"), "new");
        // A QA profile neither reads nor copies the legacy copy.
        PortSettings qa = new PortSettings(app, "tester");
        qa.migrateLegacyData();
        assertEquals(6112, qa.lanPort());
        // The QA profile's data folder stays empty after migration.
        assertEquals(0, qa.dataDirectory().list().length);

        PortSettings settings = new PortSettings(app);
        // Before migration the default profile still reads the legacy settings.
        assertEquals(7000, settings.lanPort());
        settings.migrateLegacyData();
        assertEquals("old", read(new File(root, "userdata/save/slot1.dat")));
        assertEquals("new", read(new File(root, "userdata/keep.dat")));
        // A fresh instance still reads 7000, now from the moved settings.
        assertEquals(7000, new PortSettings(app).lanPort());
        // Once the settings have moved, the legacy copy is no longer read.
        write(new File(legacy, "settings.properties"), "lanPort=7001\n");
        new PortSettings(app).migrateLegacyData();
        assertEquals(7000, new PortSettings(app).lanPort());
    }

    /**
     * A room is accepted only with this service type, a routable IPv4 address, a nonzero port,
     * protocol "1" and 2 or 3 players. The type match ignores case and a leading or trailing dot.
     * Loopback, IPv6, multicast, port 0, another protocol and 4 or 23 players all yield 0, as does
     * null.
     */
    @Test public void discoveryAcceptsOnlyValidRooms() throws Exception {
        assertEquals(3, LanDiscovery.players(room("_evlavex._udp", "10.0.0.2", 6112, "1", "3")));
        assertEquals(2, LanDiscovery.players(room("._evlavex._udp", "10.0.0.2", 6112, "1", "2")));
        assertEquals(2, LanDiscovery.players(room("_EVLAVEX._udp.", "10.0.0.2", 6112, "1", "2")));
        assertEquals(0, LanDiscovery.players(null));
        assertEquals(0, LanDiscovery.players(room("_other._udp", "10.0.0.2", 6112, "1", "2")));
        assertEquals(0, LanDiscovery.players(room("_evlavex._udp", "127.0.0.1", 6112, "1", "2")));
        assertEquals(0, LanDiscovery.players(room("_evlavex._udp", "::2", 6112, "1", "2")));
        assertEquals(0, LanDiscovery.players(room("_evlavex._udp", "224.0.0.251", 6112, "1", "2")));
        assertEquals(0, LanDiscovery.players(room("_evlavex._udp", "10.0.0.2", 0, "1", "2")));
        assertEquals(0, LanDiscovery.players(room("_evlavex._udp", "10.0.0.2", 6112, "2", "2")));
        assertEquals(0, LanDiscovery.players(room("_evlavex._udp", "10.0.0.2", 6112, "1", "4")));
        assertEquals(0, LanDiscovery.players(room("_evlavex._udp", "10.0.0.2", 6112, "1", "23")));
    }

    /**
     * Builds a discovered room with the service type, address, port and TXT attributes that
     * players inspects.
     */
    private static NsdServiceInfo room(String type, String host, int port, String protocol, String players)
            throws Exception {
        NsdServiceInfo room = new NsdServiceInfo();
        room.setServiceName("room");
        room.setServiceType(type);
        // A literal address: no lookup is made.
        room.setHost(InetAddress.getByName(host));
        room.setPort(port);
        room.setAttribute("protocol", protocol);
        room.setAttribute("players", players);
        return room;
    }

    /** SessionLog begins once per process; a new process starts with the flag clear. */
    private static void newProcess() throws Exception {
        // Reaches the private static flag by reflection and clears it; null is the receiver
        // because the field is static.
        Field begun = SessionLog.class.getDeclaredField("begun");
        begun.setAccessible(true);
        begun.setBoolean(null, false);
    }

    /**
     * Creates missing parent folders first, since the tests write into nested paths that do not
     * exist yet.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads the whole file as UTF-8, matching how write stores text.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
