package org.evlavex.port.launcher;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

/** Rules the import job rests on: reading a zip's directory, classifying failures, and the progress meter. */
public class ZipRulesTest {
    private static final byte[] PAYLOAD = "payload".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] NAME = "evlavex.exe".getBytes(StandardCharsets.US_ASCII);
    private static final Charset CP866 = Charset.forName("IBM866");

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final List<Zip> opened = new ArrayList<>();

    @After public void close() throws IOException {
        for (Zip zip : opened) zip.close();
    }

    @Test public void directoryIsFoundBehindPrependedBytesAndPastAComment() throws Exception {
        // A self-extractor: a stub in front, offsets counted from the archive's own start.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[4096]);
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (String name : new String[] {"Game/evlavex.exe", "Game/gs00.dat"}) {
                out.putNextEntry(new ZipEntry(name));
                for (int i = 0; i < 200; i++) out.write(name.getBytes());
                out.closeEntry();
            }
            // A comment holding an end-record signature whose own comment would not fit.
            out.setComment("PK\u0005\u0006 and more than eighteen bytes after it");
        }
        Zip zip = read(bytes.toByteArray());
        assertEquals(2, zip.entries.size());
        for (Zip.Entry entry : zip.entries) assertEquals(entry.name.repeat(200), content(zip, entry));
        // The local header's own extra length, which differs from the central one, places the data.
        Zip stub = read(zip(100, -1, NAME, 0, 0, 0, new byte[0]));
        assertEquals(100, stub.entries.get(0).header);
        assertEquals("payload", content(stub, stub.entries.get(0)));
    }

    @Test public void zip64RecordsGiveTheRealCountSizeAndOffset() throws Exception {
        // Record right before the locator, then with extensible data, found where the locator says.
        for (int gap : new int[] {0, 6}) {
            Zip zip = read(zip(0, gap, NAME, 0, 0, 0, new byte[0]));
            assertEquals(1, zip.entries.size());
            Zip.Entry entry = zip.entries.get(0);
            // Only the fields stored as their maximum are in the extra field: size and offset.
            assertEquals(PAYLOAD.length, entry.size);
            assertEquals(0, entry.header);
            assertEquals("payload", content(zip, entry));
        }
        // An impossible count is refused before anything is sized by it.
        byte[] huge = zip(0, 0, NAME, 0, 0, 0, new byte[0]);
        ByteBuffer.wrap(huge).order(ByteOrder.LITTLE_ENDIAN).putLong(huge.length - 22 - 20 - 56 + 32, 0x7fffffffL);
        assertFailure(Failure.NOT_ZIP, huge);
    }

    @Test public void splitArchivesAreRefused() throws Exception {
        byte[] plain = zip(0, -1, NAME, 0, 0, 0, new byte[0]);
        // The end record on a later disk, and a member starting on another disk.
        assertFailure(Failure.SPLIT, patch(plain, plain.length - 22 + 4, 1));
        assertFailure(Failure.SPLIT, patch(plain, 30 + NAME.length + 4 + PAYLOAD.length + 34, 1));
        // The ZIP64 locator counting several disks.
        byte[] big = zip(0, 0, NAME, 0, 0, 0, new byte[0]);
        assertFailure(Failure.SPLIT, patch(big, big.length - 22 - 4, 3));
    }

    @Test public void namesDecodeByFlagHostAndUnicodePath() throws Exception {
        // CP866 from DOS and NTFS hosts, even when the bytes also read as UTF-8.
        byte[] dream = "сон.sav".getBytes(CP866);
        assertEquals("сон.sav", name(dream, 0, 0, new byte[0]));
        assertEquals("сон.sav", name(dream, 10, 0, new byte[0]));
        assertEquals("Сохранения/сон.sav", name("Сохранения\\сон.sav".getBytes(CP866), 0, 0, new byte[0]));
        // Other hosts, and the UTF-8 flag on any host, read UTF-8 first.
        byte[] dash = "Save—1.sav".getBytes(StandardCharsets.UTF_8);
        assertEquals("Save—1.sav", name(dash, 3, 0, new byte[0]));
        assertEquals("Save—1.sav", name(dash, 0, 0x800, new byte[0]));
        // An Info-ZIP path counts only beside the raw name whose CRC it carries.
        byte[] raw = "SAVE~1.SAV".getBytes(StandardCharsets.US_ASCII);
        byte[] unicode = "Сохранение 1.sav".getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        crc.update(raw);
        byte[] path = le((short) 0x7075, (short) (5 + unicode.length), new byte[] {1}, (int) crc.getValue(), unicode);
        assertEquals("Сохранение 1.sav", name(raw, 3, 0, path));
        assertEquals("OTHER~1.SAV", name("OTHER~1.SAV".getBytes(StandardCharsets.US_ASCII), 3, 0, path));
    }

    @Test public void dosTimesAreLocalWallClockAndExtraTimesOverrideThem() throws Exception {
        int date = (41 << 9) | (6 << 5) | 15, time = (13 << 11) | (45 << 5) | 15;
        assertEquals(LocalDateTime.of(2021, 6, 15, 13, 45, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                Zip.dosTime(date, time));
        // Impossible dates and times give no time rather than a rolled-over one.
        assertEquals(0, Zip.dosTime((41 << 9) | (13 << 5) | 15, time));
        assertEquals(0, Zip.dosTime(date, (13 << 11) | (45 << 5) | 31));
        assertEquals(0, Zip.dosTime((41 << 9) | (2 << 5) | 30, time));
        // The directory's date field, then the Unix and NTFS extra times, which win.
        assertEquals(Zip.dosTime(date, 0), entry(date, new byte[0]).time);
        assertEquals(1_600_000_000_000L, entry(date, le((short) 0x5455, (short) 5, new byte[] {1}, 1_600_000_000)).time);
        long ticks = 116444736000000000L + 1_600_000_000_123L * 10_000;
        assertEquals(1_600_000_000_123L,
                entry(date, le((short) 0x000a, (short) 32, 0, (short) 1, (short) 24, ticks, 0L, 0L)).time);
    }

    @Test public void failuresAreClassifiedByTheirErrno() {
        Failure cancelled = new Failure(Failure.CANCELLED, null);
        assertSame(cancelled, Failure.of(cancelled));
        Failure full = Failure.of(new IOException("write failed: ENOSPC (No space left on device)"));
        assertEquals(Failure.FULL, full.code);
        assertNull(full.detail);
        assertEquals(Failure.FULL, Failure.of(new IOException("/x/gs00.dat: No space left on device")).code);
        String denied = "/storage/x: open failed: EACCES (Permission denied)";
        Failure readOnly = Failure.of(new FileNotFoundException(denied));
        assertEquals(Failure.READ_ONLY, readOnly.code);
        assertEquals(denied, readOnly.detail);
        assertEquals(Failure.READ_ONLY, Failure.of(new IOException("rename failed: EROFS (Read-only file system)")).code);
        assertEquals(Failure.READ_ONLY, Failure.of(new IOException("/x (Permission denied)")).code);
        Failure other = Failure.of(new EOFException("the packed data ends early"));
        assertEquals(Failure.IO, other.code);
        assertEquals("the packed data ends early", other.detail);
        assertEquals("java.lang.NullPointerException", Failure.of(new NullPointerException()).detail);
    }

    @Test public void speedIsSmoothedAndRemainingTimeWaitsForASettledRate() {
        WorkProgress meter = new WorkProgress();
        meter.update(0, 0, 10_000);
        meter.update(1_000, 1_000, 10_000);
        meter.update(2_000, 3_000, 10_000);
        assertEquals(1_250, meter.bytesPerSecond);
        // Less than half a second later: no sample.
        meter.update(2_200, 3_500, 10_000);
        assertEquals(1_250, meter.bytesPerSecond);
        // Four samples, but under five seconds: no estimate yet.
        meter.update(3_000, 4_000, 10_000);
        assertEquals(1_187, meter.bytesPerSecond);
        assertEquals(-1, meter.remainingSeconds);
        // 1140.6 B/s with 4,000 B left.
        meter.update(5_000, 6_000, 10_000);
        assertEquals(60, meter.percent);
        assertEquals(4, meter.remainingSeconds);
        // Three seconds without a byte: no speed, and a fresh start must settle again.
        meter.update(8_000, 6_000, 10_000);
        assertEquals(0, meter.bytesPerSecond);
        assertEquals(-1, meter.remainingSeconds);
        meter.update(8_500, 6_500, 10_000);
        assertEquals(1_000, meter.bytesPerSecond);
        assertEquals(-1, meter.remainingSeconds);
        // A rewound count restarts the measurement.
        meter.update(9_000, 200, 10_000);
        assertEquals(0, meter.bytesPerSecond);
        assertEquals("1:02:05", WorkProgress.duration(3_725));
        assertEquals("2:05", WorkProgress.duration(125));
    }

    /**
     * A one-member archive storing "payload" behind {@code junk} bytes. A {@code gap} of 0 or more adds
     * ZIP64 records with that much extensible data and moves the size and the offset into the ZIP64
     * extra field. The local header carries a 4-byte extra the central record lacks.
     */
    private static byte[] zip(int junk, int gap, byte[] name, int host, int flags, int date, byte[] extra) {
        boolean big = gap >= 0;
        CRC32 crc = new CRC32();
        crc.update(PAYLOAD);
        ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        b.position(junk);
        b.putInt(0x04034b50).putShort((short) 20).putShort((short) flags).putInt(0).putShort((short) date)
                .putInt((int) crc.getValue()).putInt(PAYLOAD.length).putInt(PAYLOAD.length)
                .putShort((short) name.length).putShort((short) 4).put(name).putInt(0xcafe).put(PAYLOAD);
        int central = b.position() - junk;
        b.putInt(0x02014b50).putShort((short) (host << 8 | 20)).putShort((short) 20).putShort((short) flags)
                .putInt(0).putShort((short) date).putInt((int) crc.getValue()).putInt(PAYLOAD.length)
                .putInt(big ? -1 : PAYLOAD.length).putShort((short) name.length)
                .putShort((short) (extra.length + (big ? 20 : 0))).putInt(0).putShort((short) 0).putInt(0)
                .putInt(big ? -1 : 0).put(name);
        if (big) b.putShort((short) 1).putShort((short) 16).putLong(PAYLOAD.length).putLong(0);
        b.put(extra);
        int size = b.position() - junk - central;
        if (big) {
            int record = b.position() - junk;
            b.putInt(0x06064b50).putLong(44 + gap).putShort((short) 45).putShort((short) 45).putLong(0)
                    .putLong(1).putLong(1).putLong(size).putLong(central).put(new byte[gap]);
            b.putInt(0x07064b50).putInt(0).putLong(record).putInt(1);
        }
        b.putInt(0x06054b50).putInt(0).putShort((short) (big ? -1 : 1)).putShort((short) (big ? -1 : 1))
                .putInt(big ? -1 : size).putInt(big ? -1 : central).putShort((short) 0);
        return Arrays.copyOf(b.array(), b.position());
    }

    /** Little-endian bytes of shorts, ints, longs and byte arrays. */
    private static byte[] le(Object... values) {
        ByteBuffer b = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
        for (Object value : values) {
            if (value instanceof Short) b.putShort((Short) value);
            else if (value instanceof Integer) b.putInt((Integer) value);
            else if (value instanceof Long) b.putLong((Long) value);
            else b.put((byte[]) value);
        }
        return Arrays.copyOf(b.array(), b.position());
    }

    private static byte[] patch(byte[] zip, int at, int value) {
        byte[] copy = zip.clone();
        copy[at] = (byte) value;
        return copy;
    }

    private Zip read(byte[] bytes) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), bytes);
        Zip zip = new Zip(FileChannel.open(file.toPath()));
        opened.add(zip);
        return zip;
    }

    private void assertFailure(int code, byte[] bytes) throws IOException {
        try {
            read(bytes);
            fail("read a directory that should fail with " + code);
        } catch (Failure failure) {
            assertEquals(code, failure.code);
        }
    }

    private String name(byte[] raw, int host, int flags, byte[] extra) throws IOException {
        return read(zip(0, -1, raw, host, flags, 0, extra)).entries.get(0).name;
    }

    private Zip.Entry entry(int date, byte[] extra) throws IOException {
        return read(zip(0, -1, NAME, 0, 0, date, extra)).entries.get(0);
    }

    private static String content(Zip zip, Zip.Entry entry) throws IOException {
        try (InputStream in = zip.open(entry)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }
}
