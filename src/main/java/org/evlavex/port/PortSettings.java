/*
 * Stores the port's user settings as a Properties file in a profile folder on shared storage, with
 * a separate folder for each QA profile, and checks that a chosen game folder holds the expected
 * files by name, SHA-256 digest and exact length. The constructor picks the paths and loads the
 * file once into an in-memory Properties. Typed getters read that copy with defaults and range
 * clamping, and every setter updates it and then rewrites the file through save. Digests are
 * cached by path, size and modification time, shared across all instances. migrateLegacyData
 * copies settings and user data from the app's external files folder without overwriting anything
 * already migrated.
 */
package org.evlavex.port;

import android.content.Context;
import android.os.Environment;
import android.system.ErrnoException;
import android.system.Os;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.evlavex.port.launcher.Launch;

/**
 * Holds the port's settings as a Properties file under EvlaVex on shared storage, or under
 * EvlaVex/qa/<profile> for a QA profile, and can migrate the older copy kept in the app's
 * external files folder.
 */
public final class PortSettings {
    /**
     * Expected SHA-256 digests as lowercase hex, compared with fileHash results: the first two by
     * hasRussianData, the third by gameDataProblem.
     */
    private static final String GS02_SHA256 =
            "fae3b559676a2959fad9531937819b1de689da33bb138282a601f4ebcc35d7a3";
    private static final String GS03_SHA256 =
            "77e1670ccbe8fba32aad275a552cc04d964dffbf26ddef329ba3e6ef58a5072c";
    private static final String EXE_SHA256 =
            "ef087f503cf9483bc4757b68724007a657992dd7c8a0a416d8c84c1960133124";
    /**
     * Cache of computed digests keyed by path, length and modification time. It is shared by all
     * instances, and fileHash being synchronized guards it.
     */
    private static final Map<String, String> hashes = new HashMap<>();
    private final File appFiles;
    /**
     * Legacy locations in the app's external files folder, used only as a read fallback and as the
     * migration source.
     */
    private final File legacyFile;
    private final File legacyDataRoot;
    private final File settingsFile;
    private final File dataRoot;
    private final boolean migrateLegacy;
    /**
     * In-memory copy of every setting: getters read it, and each setter changes it and then
     * rewrites the whole file through save.
     */
    private final Properties values = new Properties();

    PortSettings(Context context) {
        this(context, null);
    }

    /**
     * Throws IllegalStateException when there is no external app files folder. Throws
     * IllegalArgumentException when a non-blank profile is not 1 to 64 letters, digits, dots,
     * underscores or hyphens, or is a bare dot or double dot, which keeps the profile to a single
     * folder below qa.
     */
    PortSettings(Context context, String qaProfile) {
        appFiles = context.getExternalFilesDir(null);
        if (appFiles == null) {
            throw new IllegalStateException("External app files are unavailable");
        }
        legacyFile = new File(appFiles, "settings.properties");
        legacyDataRoot = new File(appFiles, "userdata");
        // A null or blank profile means the normal settings, so a profile of spaces behaves like
        // no profile.
        boolean qa = qaProfile != null && !qaProfile.trim().isEmpty();
        if (qa && (!qaProfile.matches("[A-Za-z0-9._-]{1,64}")
                || qaProfile.equals(".") || qaProfile.equals(".."))) {
            throw new IllegalArgumentException("Invalid QA profile name");
        }
        File profileRoot = new File(Environment.getExternalStorageDirectory(),
                "EvlaVex");
        if (qa) {
            profileRoot = new File(profileRoot, "qa/" + qaProfile);
        }
        settingsFile = new File(profileRoot, "settings.properties");
        dataRoot = new File(profileRoot, "userdata");
        migrateLegacy = !qa;
        // A QA profile reads only its own file. The normal profile reads the shared-storage file
        // when it exists and otherwise the legacy file, so settings are visible before migration
        // and the first save writes them to the new location.
        File current = settingsFile.isFile() || qa ? settingsFile : legacyFile;
        if (current.isFile()) {
            try (FileInputStream stream = new FileInputStream(current)) {
                values.load(stream);
            } catch (IOException ignored) {
                // An unreadable settings file must not block the game.
            }
        }
    }

    /**
     * Hashes gs02.dat and gs03.dat in the folder from Launch.folder and returns true only when
     * both match; a missing or unreadable file makes the read throw, which yields false.
     */
    public static boolean hasRussianData(Context context) {
        try {
            File game = Launch.folder(context, "grief", "game");
            return GS02_SHA256.equals(fileHash(new File(game, "gs02.dat")))
                    && GS03_SHA256.equals(fileHash(new File(game, "gs03.dat")));
        } catch (IOException | GeneralSecurityException ignored) {
            return false;
        }
    }

    /**
     * Returns null when the folder holds the expected game files, otherwise
     * the name of a missing file or a description of the problem.
     */
    public static String gameDataProblem(File game) {
        if (game == null) {
            return "Select the game folder";
        }
        // Checks run in a fixed order and the first failure wins: all three files present, then
        // the executable's digest, then the exact byte lengths of the two data files. A folder
        // lacking gs01.dat returns just "gs01.dat".
        for (String required : new String[] {"evlavex.exe", "gs00.dat", "gs01.dat"}) {
            if (!new File(game, required).isFile()) {
                return required;
            }
        }
        try {
            if (!EXE_SHA256.equals(fileHash(new File(game, "evlavex.exe")))) {
                return "Requires the original Japanese evlavex.exe v1.00";
            }
            // Lengths are compared exactly, so a file one byte longer or shorter is rejected
            // without being hashed.
            if (new File(game, "gs00.dat").length() != 637050631L) {
                return "Invalid gs00.dat";
            }
            if (new File(game, "gs01.dat").length() != 30139900L) {
                return "Invalid gs01.dat";
            }
            return null;
        } catch (IOException | GeneralSecurityException ex) {
            return "Cannot read game files: " + ex.getMessage();
        }
    }

    /**
     * Synchronized, so one thread at a time uses the cache map. A cached digest is reused only
     * while the file keeps the same absolute path, length and modification time; any change there
     * forces a full re-read.
     */
    private static synchronized String fileHash(File file)
            throws IOException, GeneralSecurityException {
        String key = file.getAbsolutePath() + ':' + file.length()
                + ':' + file.lastModified();
        String hash = hashes.get(key);
        if (hash != null) {
            return hash;
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            // Reads in 64 KiB chunks until read returns -1.
            for (int read; (read = input.read(buffer)) >= 0;) {
                digest.update(buffer, 0, read);
            }
        }
        byte[] bytes = digest.digest();
        char[] chars = new char[bytes.length * 2];
        char[] hex = "0123456789abcdef".toCharArray();
        // Each byte becomes two lowercase hex digits, high nibble first: 0xA7 masks to 167,
        // 167>>>4 is 10 giving 'a', 167&15 is 7 giving '7'. A 32-byte digest yields 64 characters.
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xff;
            chars[i * 2] = hex[value >>> 4];
            chars[i * 2 + 1] = hex[value & 15];
        }
        hash = new String(chars);
        hashes.put(key, hash);
        return hash;
    }

    String language() {
        // Any stored value other than ru, including an unknown one, reads as jp, and a missing key
        // reads as ru; the setter normalizes the same way before saving.
        return values.getProperty("language", "ru").equals("ru") ? "ru" : "jp";
    }

    void language(String value) {
        values.setProperty("language", value.equals("ru") ? "ru" : "jp");
        save();
    }

    boolean skipLogo() {
        return Boolean.parseBoolean(values.getProperty("skipLogo", "false"));
    }

    /**
     * Returns true only the first time across runs, because it sets and persists the flag before
     * returning; if that save fails, the call throws instead.
     */
    boolean showHomuraHint() {
        if (Boolean.parseBoolean(values.getProperty("homuraHintShown", "false"))) {
            return false;
        }
        values.setProperty("homuraHintShown", "true");
        save();
        return true;
    }

    int qaFlags() {
        String stored = values.getProperty("qaFlags");
        if (stored != null) {
            try {
                // Only the low three bits are kept: a stored 13 reads as 5, and a non-numeric
                // value reads as 0.
                return Integer.parseInt(stored) & 7;
            } catch (NumberFormatException ex) {
                return 0;
            }
        }
        // Falls back to the legacy unlock-stages flag file.
        try (FileInputStream in = new FileInputStream(
                new File(dataRoot, "unlock-stages"))) {
            return in.read() == 1 ? 1 : 0;
        } catch (IOException notSet) {
            return 0;
        }
    }

    void qaFlags(int value) {
        values.setProperty("qaFlags", Integer.toString(value & 7));
        save();
    }

    void skipLogo(boolean value) {
        values.setProperty("skipLogo", Boolean.toString(value));
        save();
    }

    float fpsLimit(float fallback) {
        return number("fps", fallback, 0f, 1000f);
    }

    float fpsLimit() {
        return fpsLimit(0f);
    }

    void setFpsLimit(float fps) {
        values.setProperty("fps", Float.toString(fps));
        save();
    }

    /**
     * Parses the stored value, or the formatted fallback when the key is absent. It returns
     * fallback for unparsable, NaN or infinite values and otherwise clamps into min..max. For
     * controlAlpha a stored 1.2 gives 0.9, a stored 0.05 gives 0.15, and a missing key gives 0.65.
     */
    private float number(String key, float fallback, float min, float max) {
        final float value;
        try {
            value = Float.parseFloat(values.getProperty(key, Float.toString(fallback)));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return fallback;
        }
        return Math.max(min, Math.min(max, value));
    }

    float controlScale() {
        return number("controlScale", 1f, 0.65f, 1.6f);
    }

    void controlScale(float value) {
        values.setProperty("controlScale", Float.toString(value));
        save();
    }

    /**
     * The key is a per-control prefix; its size is stored under the prefix plus Scale, apart from
     * the global controlScale key.
     */
    float controlSize(String key) {
        return number(key + "Scale", 1f, 0.5f, 2.5f);
    }

    void controlSize(String key, float value) {
        values.setProperty(key + "Scale", Float.toString(value));
        save();
    }

    float controlAlpha() {
        return number("controlAlpha", 0.65f, 0.15f, 0.9f);
    }

    void controlAlpha(float value) {
        values.setProperty("controlAlpha", Float.toString(value));
        save();
    }

    float controlMargin() {
        return number("controlMargin", 24f, 0f, 96f);
    }

    void controlMargin(float value) {
        values.setProperty("controlMargin", Float.toString(value));
        save();
    }

    /**
     * Positions are fractions from 0 to 1, stored under the prefix plus X or Y; the caller's
     * fallback is clamped into that range too.
     */
    float controlX(String key, float fallback) {
        return number(key + "X", fallback, 0f, 1f);
    }

    float controlY(String key, float fallback) {
        return number(key + "Y", fallback, 0f, 1f);
    }

    void controlPosition(String key, float x, float y) {
        // Non-finite coordinates are dropped without saving. Finite ones are clamped into 0..1,
        // and both keys are written before a single save.
        if (Float.isNaN(x) || Float.isNaN(y)
                || Float.isInfinite(x) || Float.isInfinite(y)) {
            return;
        }
        values.setProperty(key + "X", Float.toString(Math.max(0f, Math.min(1f, x))));
        values.setProperty(key + "Y", Float.toString(Math.max(0f, Math.min(1f, y))));
        save();
    }

    boolean controlLabels() {
        return Boolean.parseBoolean(values.getProperty("controlLabels", "true"));
    }

    void controlLabels(boolean value) {
        values.setProperty("controlLabels", Boolean.toString(value));
        save();
    }

    boolean leftHanded() {
        return Boolean.parseBoolean(values.getProperty("leftHanded", "false"));
    }

    void leftHanded(boolean value) {
        values.setProperty("leftHanded", Boolean.toString(value));
        save();
    }

    boolean controlsAutoHide() {
        return Boolean.parseBoolean(values.getProperty("controlsAutoHide", "false"));
    }

    void controlsAutoHide(boolean value) {
        values.setProperty("controlsAutoHide", Boolean.toString(value));
        save();
    }

    boolean controlsVisible() {
        return values.getProperty("controlsVisible", "true").equals("true");
    }

    void controlsVisible(boolean value) {
        values.setProperty("controlsVisible", Boolean.toString(value));
        save();
    }

    boolean lanHost() {
        return Boolean.parseBoolean(values.getProperty("lanHost", "true"));
    }

    void lanHost(boolean value) {
        values.setProperty("lanHost", Boolean.toString(value));
        save();
    }

    String lanAddress() {
        return values.getProperty("lanAddress", "192.168.1.101");
    }

    void lanAddress(String value) {
        values.setProperty("lanAddress", value);
        save();
    }

    int lanPort() {
        try {
            int port = Integer.parseInt(values.getProperty("lanPort", Integer.toString(LanDiscovery.PORT)));
            // An unparsable port or one outside 1..65535 falls back to LanDiscovery.PORT.
            return port >= 1 && port <= 65535 ? port : LanDiscovery.PORT;
        } catch (NumberFormatException ignored) {
            return LanDiscovery.PORT;
        }
    }

    /**
     * LAN setters store values as given; range checks happen only in the getters.
     */
    void lanPort(int value) {
        values.setProperty("lanPort", Integer.toString(value));
        save();
    }

    int lanPlayers() {
        try {
            int value = Integer.parseInt(values.getProperty("lanPlayers", "2"));
            // Player counts outside 2..3, and unparsable values, read as 2.
            return value >= 2 && value <= 3 ? value : 2;
        } catch (NumberFormatException ignored) {
            return 2;
        }
    }

    void lanPlayers(int value) {
        values.setProperty("lanPlayers", Integer.toString(value));
        save();
    }

    /**
     * Game files and images stay in the app's external files folder, while user data lives under
     * the profile root; each call creates its folder if needed.
     */
    File gameDirectory() {
        return directory(new File(appFiles, "game"));
    }

    File imagesDirectory() {
        return directory(new File(appFiles, "images"));
    }

    File dataDirectory() {
        return directory(dataRoot);
    }

    /**
     * Always ensures the data folder exists; for a QA profile it stops there. Otherwise it copies
     * the legacy settings only when no new settings file exists yet, then merges the legacy data
     * folder without overwriting files already present.
     */
    void migrateLegacyData() throws IOException {
        directory(dataRoot);
        if (!migrateLegacy) {
            return;
        }
        if (legacyFile.isFile() && !settingsFile.exists()) {
            copyFile(legacyFile, settingsFile);
        }
        copyTree(legacyDataRoot, dataRoot);
    }

    private static File directory(File directory) {
        // mkdirs can return false when the folder was created meanwhile, so isDirectory is checked
        // again before Os.mkdir. Os.mkdir creates only the last path element, with mode 0775, and
        // needs the parent to exist.
        if (!directory.isDirectory() && !directory.mkdirs()
                && !directory.isDirectory()) {
            // Fall back to a direct mkdir when File.mkdirs fails.
            try {
                Os.mkdir(directory.getAbsolutePath(), 0775);
            } catch (ErrnoException ex) {
                throw new IllegalStateException("Cannot create " + directory + ": "
                        + ex.getMessage(), ex);
            }
        }
        // The final check covers an Os.mkdir that returned normally on a path that is still not a
        // directory; callers get an unchecked exception, not an IOException.
        if (!directory.isDirectory()) {
            throw new IllegalStateException("Cannot create " + directory);
        }
        return directory;
    }

    /**
     * A missing source copies nothing and is not an error; a source that is a file, or cannot be
     * listed, fails the migration. Subfolders recurse and existing destination files are skipped,
     * so a rerun after a partial migration fills only the gaps.
     */
    private static void copyTree(File source, File target) throws IOException {
        if (!source.exists()) {
            return;
        }
        if (!source.isDirectory()) {
            throw new IOException("Legacy profile is not a directory: " + source);
        }
        directory(target);
        File[] children = source.listFiles();
        if (children == null) {
            throw new IOException("Cannot list legacy profile: " + source);
        }
        for (File child : children) {
            File destination = new File(target, child.getName());
            if (child.isDirectory()) {
                copyTree(child, destination);
            } else if (!destination.exists()) {
                copyFile(child, destination);
            }
        }
    }

    private static void copyFile(File source, File target) throws IOException {
        directory(target.getParentFile());
        // Data goes to a .part sibling and is synced to disk before the rename, so a crash leaves
        // at most a stray .part file rather than a truncated target.
        File stage = new File(target.getParentFile(), target.getName() + ".part");
        try (FileInputStream input = new FileInputStream(source);
                FileOutputStream output = new FileOutputStream(stage)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) >= 0;) {
                output.write(buffer, 0, read);
            }
            output.getFD().sync();
        } catch (IOException ex) {
            stage.delete();
            throw ex;
        }
        // If the target appeared meanwhile, the copy is discarded and the migration fails instead
        // of replacing it.
        if (target.exists() || !stage.renameTo(target)) {
            stage.delete();
            throw new IOException("Cannot migrate " + source);
        }
    }

    /**
     * Called by every setter on the caller's thread. It writes the whole property set to a .part
     * file, syncs it and renames it over the settings file. Any failure deletes the stage and
     * throws IllegalStateException to the setter's caller, while the in-memory value stays
     * changed.
     */
    private void save() {
        directory(settingsFile.getParentFile());
        File stage = new File(settingsFile.getParentFile(), "settings.properties.part");
        try (FileOutputStream stream = new FileOutputStream(stage)) {
            values.store(stream, "Grief Syndrome Android port");
            stream.getFD().sync();
            if (!stage.renameTo(settingsFile)) {
                throw new IOException("Cannot replace settings");
            }
        } catch (IOException ex) {
            stage.delete();
            throw new IllegalStateException(ex);
        }
    }
}
