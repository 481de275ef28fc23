package org.evlavex.port.launcher;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * The central directory and the payload it describes.
 */
final class Zip implements Closeable {

/**
 * Stored: the bytes are the file.
 */
static final int STORED   = 0;
/**
 * <p>Raw deflate.
 */
static final int DEFLATE  = 8;
/**
 * Deflate64: deflate with a 64 KiB window.
 */
static final int DEFLATE64 = 9;

private static final Charset DOS = dosCharset();

private final FileChannel channel;
private final long length;

final List<Entry> entries;

Zip(FileChannel channel) throws IOException {
    this.channel = channel;
    length = channel.size();
    entries = directory();
}

@Override
public void close() throws IOException {
    channel.close();
}

/**
 * Reads, and fails on a record that is not all there.
 */
private ByteBuffer read(long at, int count) throws IOException {
    // Every record must lie fully inside the file before anything is read.
    if (at < 0 || count < 0 || at + count > length) throw notZip();
    var buffer = ByteBuffer.allocate(count).order(ByteOrder.LITTLE_ENDIAN);
    while (buffer.hasRemaining())

        if (channel.read(buffer, at + buffer.position()) < 0) throw new EOFException();
    ((Buffer) buffer).flip();
    return buffer;
}

private static Failure notZip() {
    return new Failure(Failure.NOT_ZIP, null);
}

private List<Entry> directory() throws IOException {
    // 22 bytes is the smallest end record, with an empty comment.
    if (length < 22) throw notZip();

    /* The end of the central directory is the last thing in the file save for a trailing
     * comment. */
    int tail = (int) Math.min(length, 65577);
    var end = read(length - tail, tail);
    int at = -1;
    // The scan runs backwards, and a signature only counts when its stated comment fits inside
    // what is left, so signature bytes inside a comment are passed over.
    for (int i = tail - 22; i >= 0 && at < 0; i--)

        if (end.getInt(i) == 0x06054b50 && i + 22 + (end.getShort(i + 20) & 0xffff) <= tail) at = i;
    if (at < 0) throw notZip();

    long count = end.getShort(at + 10) & 0xffff;
    long size = end.getInt(at + 12) & 0xffffffffL;
    long offset = end.getInt(at + 16) & 0xffffffffL;
    int disk = end.getShort(at + 4) & 0xffff;
    int diskStart = end.getShort(at + 6) & 0xffff;
    long tailAt = length - tail + at;

    /* A ZIP64 locator in front of the end record means the real values are in the ZIP64 end
     * record, normally right before the locator, otherwise wherever the locator says. */
    if (at >= 20 && end.getInt(at - 20) == 0x07064b50) {
        // The locator's disk total above one means a split archive.
        if (end.getInt(at - 4) > 1) throw new Failure(Failure.SPLIT, null);
        // The ZIP64 end record is 56 bytes and the locator 20, so with no extensible data the
        // record starts 76 bytes before the end record.
        tailAt -= 76;
        // Otherwise the locator's stored offset is used.
        if (tailAt < 0 || read(tailAt, 4).getInt(0) != 0x06064b50) tailAt = end.getLong(at - 12);

        end = read(tailAt, 56);
        if (end.getInt(0) != 0x06064b50) throw notZip();
        disk = end.getInt(16);
        diskStart = end.getInt(20);
        count = end.getLong(32);
        size = end.getLong(40);
        offset = end.getLong(48);
    }

    if (disk != 0 || diskStart != 0) throw new Failure(Failure.SPLIT, null);

    /* Bytes prepended to the archive shift every offset; the shift is where the directory ends
     * minus where it claims to end. */
    long delta = tailAt - (offset + size);
    // Each central record is at least 46 bytes, so more records than size / 46 cannot fit; the 64
    // MiB cap also keeps the int cast below exact.
    if (delta < 0 || size > 0x4000000 || count > size / 46) throw notZip();

    var central = read(offset + delta, (int) size);
    var entries = new ArrayList<Entry>((int) count);
    int cursor = 0;

    for (long index = 0; index < count; index++) {
        int fixed = cursor + 46;
        if (fixed > central.limit() || central.getInt(cursor) != 0x02014b50) throw notZip();

        int flags = central.getShort(cursor + 8) & 0xffff;
        int method = central.getShort(cursor + 10) & 0xffff;
        long time = dosTime(central.getShort(cursor + 14) & 0xffff,
                            central.getShort(cursor + 12) & 0xffff);
        long crc = central.getInt(cursor + 16) & 0xffffffffL;
        long packed = central.getInt(cursor + 20) & 0xffffffffL;
        long unpacked = central.getInt(cursor + 24) & 0xffffffffL;
        int nameLength = central.getShort(cursor + 28) & 0xffff;
        int extraLength = central.getShort(cursor + 30) & 0xffff;
        int commentLength = central.getShort(cursor + 32) & 0xffff;
        long entryDisk = central.getShort(cursor + 34) & 0xffff;
        long start = central.getInt(cursor + 42) & 0xffffffffL;

        int extra = fixed + nameLength;
        int extraEnd = extra + extraLength;
        int next = extra + extraLength + commentLength;
        if (next > central.limit()) throw notZip();

        byte[] raw = new byte[nameLength];
        ((Buffer) central).position(fixed);
        central.get(raw);
        String unicode = null;
        // A truncated extra block ends the walk and keeps what was read so far.
        while (extra + 4 <= extraEnd) {
            int id = central.getShort(extra) & 0xffff;
            int dataLength = central.getShort(extra + 2) & 0xffff;
            if (extra + 4 + dataLength > extraEnd) break;

            /* ZIP64: the full values of the fields that hold their maximum, in this order. */
            if (id == 0x0001) {
                int field = extra + 4;
                // Only the fields stored as their maximum appear, in the order unpacked, packed,
                // header offset, disk, so each read moves the field cursor only when its field was
                // present.
                if (unpacked == 0xffffffffL && field + 8 <= extra + 4 + dataLength) {
                    unpacked = central.getLong(field);
                    field += 8;
                }
                if (packed == 0xffffffffL && field + 8 <= extra + 4 + dataLength) {
                    packed = central.getLong(field);
                    field += 8;
                }
                if (start == 0xffffffffL && field + 8 <= extra + 4 + dataLength) {
                    start = central.getLong(field);
                    field += 8;
                }
                if (entryDisk == 0xffff && field + 4 <= extra + 4 + dataLength) entryDisk = central.getInt(field)
                        & 0xffffffffL;
            }
            /* The extended timestamp is in Unix epoch seconds. */
            else if (id == 0x5455 && dataLength >= 5 && (central.get(extra + 4) & 1) != 0) time =
                     1000L * (central.getInt(extra + 5) & 0xffffffffL);
            /* The NTFS time counts 100 ns ticks since 1601. */
            else if (id == 0x000a && dataLength >= 32 && (central.getShort(extra + 8) & 0xffff) == 1
                     && (central.getShort(extra + 10) & 0xffff) >= 24) {
                long ticks = central.getLong(extra + 12);
                // 116444736000000000 ticks separate 1601 from 1970, and 10,000 ticks make a
                // millisecond; earlier times keep the DOS time.
                if (ticks > 116444736000000000L) time = (ticks - 116444736000000000L) / 10_000;
            }
            else if (id == 0x7075 && dataLength > 5 && central.get(extra + 4) == 1) {
                /* An Info-ZIP path is only valid beside the name it was taken from, and the check
                 * is made on the bytes before we try to accept them as text. */
                var copy = new CRC32();
                copy.update(raw);
                // The Info-ZIP path carries the CRC-32 of the raw name it translates; on a
                // mismatch the raw name is decoded instead.
                if ((central.getInt(extra + 5) & 0xffffffffL) == copy.getValue()) {
                    byte[] text = new byte[dataLength - 5];
                    ((Buffer) central).position(extra + 9);
                    central.get(text);
                    unicode = new String(text, StandardCharsets.UTF_8);
                }
            }
            extra += 4 + dataLength;
        }

        // A member on another disk is refused like a split archive.
        if (entryDisk != 0) throw new Failure(Failure.SPLIT, null);
        // A ZIP64 value above Long.MAX_VALUE reads as negative.
        if (unpacked < 0 || packed < 0 || start < 0) throw notZip();
        if (unicode == null) {
            // The high byte of "version made by" names the host system.
            int encoding = central.get(cursor + 5) & 0xff;
            unicode = decode(raw, (flags & 0x800) != 0, encoding);
        }

        /* Backslash separators become slashes. */
        entries.add(new Entry(unicode.replace('\\', '/'), method, flags,
                              crc, packed, unpacked, start + delta, time));
        cursor = next;
    }
    return Collections.unmodifiableList(entries);
}

private static Charset dosCharset() {
    // IBM437 may be absent from the runtime; Latin-1 still maps every byte.
    try {return Charset.forName("IBM437");} catch (RuntimeException missing) {
        return StandardCharsets.ISO_8859_1;
    }
}

static String decode(byte[] raw, boolean flagged, int host) {
    if (flagged) return new String(raw, StandardCharsets.UTF_8);
    String legacy = cp866(raw);
    // For MS-DOS, NTFS and VFAT hosts a name that reads fully as CP866 is taken as such; other
    // names are tried as strict UTF-8 first.
    if (legacy != null && (host == 0 || host == 10 || host == 14)) return legacy;
    try {
        return StandardCharsets.UTF_8.newDecoder().onMalformedInput(
                CodingErrorAction.REPORT).onUnmappableCharacter(
                CodingErrorAction.REPORT).decode(ByteBuffer.wrap(raw)).toString();
    } catch (CharacterCodingException invalid) {
        /* Not UTF-8: the CP866 reading if there is one, else the DOS code page. */
        return legacy != null ? legacy : new String(raw, DOS);
    }
}

/** <p>Decodes the CP866 Cyrillic letters; any other byte above 0x7f gives null.
 */
static String cp866(byte[] raw) {
    var text = new StringBuilder(raw.length);
    for (var octet : raw) {
        int value = octet & 0xff;
        if (value < 0x80) text.append((char) value);

        else if (value <= 0xaf) text.append((char) (0x410 + value - 0x80));

        else if (value >= 0xe0 && value <= 0xef) text.append((char) (0x440 + value - 0xe0));
        else if (value >= 0xf0 && value <= 0xf7) text.append("ЁёЄєЇїЎў".charAt(value - 0xf0));
        else return null;
    }
    return text.toString();
}

/** <p>DOS time is local and unzoned; rendering it at the launcher's own offset shows the wall clock
 * the writer had.
 */
static long dosTime(int date, int time) {
    // DOS packs year-since-1980 in 7 bits, month in 4 and day in 5, and hour in 5, minute in 6 and
    // seconds halved in 5, so 31 gives 62 seconds and fails the check.
    int year = 1980 + (date >> 9), month = (date >> 5) & 0xf, day = date & 0x1f;
    int hour = time >> 11, minute = (time >> 5) & 0x3f, second = (time & 0x1f) * 2;
    // An impossible date or time gives 0 rather than a rolled-over calendar value.
    if (month < 1 || month > 12 || day < 1 || hour > 23 || minute > 59 || second > 59) return 0;
    GregorianCalendar calendar =
            new GregorianCalendar(year, month - 1, day, hour, minute, second);
    // A day past the month's end, such as February 30, would roll into the next month.
    return calendar.get(Calendar.DAY_OF_MONTH) == day ? calendar.getTimeInMillis() : 0;
}

static String methodName(int id) {
    return switch (id) {
        case STORED -> "Stored";
        case DEFLATE -> "Deflate";
        case DEFLATE64 -> "Deflate64";
        case 12 -> "BZip2";
        case 14 -> "LZMA";
        case 95 -> "XZ";
        case 93 -> "Zstandard";
        case 98 -> "PPMd";
        case 99 -> "AES";
        default -> "#" + id;
    };
}

long length() {
    return length;
}

/**
 * Where the payload starts. The file's own headers decide this, since the central directory has no word on how many extra bytes sit in front.
 */
long dataOffset(Entry entry) throws IOException {
    var header = read(entry.header, 30);
    if (header.getInt(0) != 0x04034b50) throw new Failure(Failure.CORRUPT, entry.name);
    // The local name and extra lengths can differ from the central ones, so they are read here.
    long at = entry.header + 30 + (header.getShort(26) & 0xffff) + (header.getShort(28) & 0xffff);
    // The whole payload must lie inside the file.
    if (at + entry.packedSize > length) throw new Failure(Failure.CORRUPT, entry.name);
    return at;
}

InputStream open(Entry entry) throws IOException {
    if (entry.encrypted()) throw new Failure(Failure.ENCRYPTED, entry.name);
    if (!supported(entry.method)) throw new Failure(Failure.METHOD, methodName(entry.method));

    var packed = new Range(dataOffset(entry), entry.packedSize);
    return switch (entry.method) {
        /* A stored file must be exactly as long as it claims. */
        case STORED -> {
            if (entry.packedSize != entry.size) throw new Failure(Failure.CORRUPT, entry.name);
            yield packed;
        }
        case DEFLATE -> new Inflating(packed);
        // Only Deflate64 reaches here, as supported() has filtered the rest.
        default -> new Deflate64(packed, true);
    };
}

static boolean supported(int method) {
    return method == STORED || method == DEFLATE || method == DEFLATE64;
}

static final class Entry {
    final String name;
    final int method, flags;
    final long crc, packedSize, size, header, time;

    Entry(String name, int method, int flags, long crc, long packedSize, long size, long header,
          long time) {
        this.name = name;
        this.method = method;
        this.flags = flags;
        this.crc = crc;
        this.packedSize = packedSize;
        this.size = size;
        this.header = header;
        this.time = time;
    }

    boolean directory() {return name.endsWith("/");}
    boolean encrypted() {return (flags & 1) != 0;}
}

/** One payload, read as a stream with the channel's position left untouched.
 */
private final class Range extends InputStream {

    private long position;
    private final long end;

    Range(long position, long length) {
        this.position = position;
        end = position + length;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] target, int offset, int amount) throws IOException {
        // A zero-length request returns 0 even at the end, as InputStream requires.
        if (amount == 0) return 0;
        if (position >= end) return -1;
        int got =
            channel.read(ByteBuffer.wrap(target, offset, (int) Math.min(amount, end - position)),
                         position);
        // The file ended before the payload did.
        if (got < 0) throw new EOFException();
        position += got;
        return got;
    }
}

/** Raw deflate: no wrapper around the data.
 */
private static final class Inflating extends InputStream {

    /**
     * True selects raw deflate with no zlib header or checksum.
     */
    private final Inflater inflater = new Inflater(true);
    private final byte[] input = new byte[64 << 10];
    private final InputStream source;
    private boolean padded;

    Inflating(InputStream source) {
        this.source = source;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] target, int offset, int amount) throws IOException {
        if (amount == 0) return 0;
        try {
            while (true) {
                int produced = inflater.inflate(target, offset, amount);
                if (produced > 0) return produced;
                if (inflater.finished()) return -1;
                if (inflater.needsDictionary()) throw new IOException("a preset dictionary");
                if (inflater.needsInput()) {
                    int got = source.read(input, 0, input.length);
                    if (got > 0) inflater.setInput(input, 0, got);
                    /* A raw inflater may need one dummy byte past the data to finish. */
                    else if (!padded) {
                        padded = true;
                        inflater.setInput(new byte[1], 0, 1);
                    } else throw new EOFException("the packed data ends early");
                }
            }
        } catch (DataFormatException broken) {
            // Format errors reach callers as plain IOExceptions.
            throw new IOException(broken.getMessage());
        }
    }

    @Override
    public void close() {
        // Only the inflater's native memory is freed; the source stream is not closed.
        inflater.end();
    }
}
}
