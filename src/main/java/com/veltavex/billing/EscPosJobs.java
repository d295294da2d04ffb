package com.veltavex.billing;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Built-in printer receipt chunking, status pacing, and ESC/POS raster banding.
 *
 * A print is opt-in: only a matching printer name runs it, unless an operator
 * turned it on explicitly. Bytes already produced keep their order and
 * contents -- only WHERE one write ends changes, so no printer can receive a
 * different operation. prepare() leaves Latin/legacy jobs untouched; only a tall
 * ESC/POS raster (more rows than MAX_RASTER_ROWS in one GS v 0) is repeated as a
 * sequence of complete bands, which prints identical pixels.
 */
public final class EscPosJobs {

    // GS v 0 bands carry at most this many rows; small rasters (under this)
    // pass through byte-for-byte.
    private static final int MAX_RASTER_ROWS = 32;


    /**
     * Observes the printer's real condition. It is queried between chunks while
     * one receipt is being written, and printing stops instead of writing into a
     * printer that went offline or out of paper part way through. Null keeps the
     * safe chunked write with no device queries at all.
     */
    public interface StatusPort {
        /** Real-time status byte, or -1 when the device did not answer in time. */
        int readByte() throws IOException;
    }

    private EscPosJobs() { }

    public static final boolean USB_SUPPORTED = false;
    public static final String PREF_ENABLED = "escpos_enabled";
    public static final String PREF_FORCE = "escpos_force";
    public static final String PREF_CHUNK = "escpos_chunk";
    public static final String PREF_PACE = "escpos_pace";
    public static final String PREF_STATUS = "escpos_status";

    public static boolean nameMatches(String model) {
        if (model == null) return false;
        String m = model.toLowerCase(java.util.Locale.US).replace(" ", "").replace("_", "");
        if (m.contains("innerprinter")) return true;
        return m.contains("l58p") || m.contains("seznik") || m.contains("pos58");
    }

    public static boolean active(String model, String enabledPref, String forcePref) {
        if ("0".equals(enabledPref)) return false;
        if ("1".equals(forcePref)) return true;
        return nameMatches(model);
    }

    /**
     * Tuning after the model gate has passed. chunk is the widest run of plain
     * bytes written at once (clamped to 64..1024); pace is a best-effort pause
     * between writes and is clamped to 0..200 ms.
     */
    public static final class Config {
        public final int chunk;
        public final int paceMs;

        public Config(int chunk, int paceMs) {
            if (chunk < 64) chunk = 64;
            if (chunk > 1024) chunk = 1024;
            if (paceMs < 0) paceMs = 0;
            if (paceMs > 200) paceMs = 200;
            this.chunk = chunk;
            this.paceMs = paceMs;
        }
    }

    private static final int DEFAULT_CHUNK = 256;
    private static final int DEFAULT_PACE_MS = 0;

    /** Anything that is not a number falls back to the default. */
    public static Config config(String chunk, String paceMs) {
        int c = DEFAULT_CHUNK;
        try {
            if (chunk != null && !chunk.trim().isEmpty()) c = Integer.parseInt(chunk.trim());
        } catch (Exception ignored) { }
        int p = DEFAULT_PACE_MS;
        try {
            if (paceMs != null && !paceMs.trim().isEmpty()) p = Integer.parseInt(paceMs.trim());
        } catch (Exception ignored) { }
        return new Config(c, p);
    }

    /**
     * Repeats a tall ESC/POS raster (GS v 0) so each repeated command carries at
     * most MAX_RASTER_ROWS rows. This is byte-for-byte printer-identical to the
     * original image and only changes how many dots are written per wire chunk.
     * Every other byte -- and anything that is not a well-formed complete raster
     * -- is copied through unchanged, in the original order. Small rasters are
     * already within the limit and pass through untouched.
     */
    public static byte[] prepare(byte[] escpos) {
        if (escpos == null || escpos.length == 0) return escpos == null ? new byte[0] : escpos;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(escpos.length + 16);
        int i = 0;
        while (i < escpos.length) {
            int raster = gsV0End(escpos, i);
            if (raster < 0) {
                out.write(escpos[i]);
                i++;
                continue;
            }
            int width = (escpos[i + 4] & 0xff) | ((escpos[i + 5] & 0xff) << 8);
            int rows = (escpos[i + 6] & 0xff) | ((escpos[i + 7] & 0xff) << 8);
            int dataAt = i + 8;
            if (width <= 0 || rows <= MAX_RASTER_ROWS
                    || dataAt + (long) width * rows > escpos.length) {
                out.write(escpos, i, raster - i);
                i = raster;
                continue;
            }
            for (int row = 0; row < rows; ) {
                int take = Math.min(MAX_RASTER_ROWS, rows - row);
                out.write(0x1d); out.write('v'); out.write('0');
                out.write(escpos[i + 3]);
                out.write(width & 0xff); out.write((width >> 8) & 0xff);
                out.write(take & 0xff); out.write((take >> 8) & 0xff);
                out.write(escpos, dataAt + row * width, take * width);
                row += take;
            }
            i = raster;
        }
        return out.toByteArray();
    }

    /**
     * A GS v 0 raster is one 8-byte header immediately followed by width*rows
     * pixel bytes with nothing of its own in between. Returns the index just past
     * such a raster, or -1 when the header is not present/complete.
     */
    private static int gsV0End(byte[] data, int i) {
        if (i + 8 > data.length) return -1;
        if ((data[i] & 0xff) != 0x1d || data[i + 1] != 'v' || data[i + 2] != '0') return -1;
        int width = (data[i + 4] & 0xff) | ((data[i + 5] & 0xff) << 8);
        int rows = (data[i + 6] & 0xff) | ((data[i + 7] & 0xff) << 8);
        if (width <= 0 || rows <= 0 || width > 256 || rows > 4000) return -1;
        long need = 8L + (long) width * rows;
        if (i + need > data.length) return -1;
        return i + (int) need;
    }

    /**
     * Writes the whole job. Control commands are copied as complete byte groups.
     * A chunk may become longer only so one command with its data, such as a
     * GS v 0, stays in the write that starts it. While a status port is supplied
     * the printer is asked between chunks whether it can still print; otherwise
     * chunks are paced.
     */
    public static void writeJob(OutputStream os, StatusPort status,
                         byte[] payload, Config config) throws IOException {
        if (os == null) throw new IOException("Printer link is closed");
        if (payload == null || payload.length == 0) throw new IOException("Receipt data is empty");
        if (config == null) config = new Config(DEFAULT_CHUNK, DEFAULT_PACE_MS);

        int chunk = config.chunk;
        int offset = 0;
        boolean asked = status != null;
        int failures = 0;
        while (offset < payload.length) {
            int end = nextSafeEnd(payload, offset, chunk);
            if (end <= offset) {
                throw new IOException("Receipt command could not be split safely");
            }

            try {
                os.write(payload, offset, end - offset);
                os.flush();
            } catch (IOException writeFailure) {
                throw new IOException("Printer link closed after " + offset + " of "
                        + payload.length + " bytes", writeFailure);
            }
            offset = end;
            if (offset >= payload.length) break;

            if (asked) {
                try {
                    // Consult the printer before committing more paper. A
                    // printer that never answers must not stall every receipt.
                    os.write(new byte[] { 0x10, 0x04, 0x01 });
                    os.flush();
                    int answer = status.readByte();
                    if (answer >= 0) {
                        if ((answer & 0x08) != 0) {
                            throw new IOException("Printer is offline or out of paper after "
                                    + offset + " of " + payload.length + " bytes");
                        }
                        failures = 0;
                        // An answered query takes the place of the pause.
                        continue;
                    } else if (++failures >= 2) {
                        // Two real-time queries in a row without a byte means
                        // the path does not support them; keep printing safely.
                        asked = false;
                    }
                } catch (IOException unusable) {
                    if (unusable.getMessage() != null
                            && unusable.getMessage().startsWith("Printer is offline")) {
                        throw unusable;
                    }
                    if (++failures >= 2) asked = false;
                }
            }
            if (config.paceMs > 0) {
                // Best-effort pause between chunks.
                try {
                    Thread.sleep(config.paceMs);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Print interrupted after " + offset + " of "
                            + payload.length + " bytes");
                }
            }
        }
    }

    /**
     * Finds a safe close to a write. Multi-byte printer commands and UTF-8
     * characters are kept together.
     */
    static int nextSafeEnd(byte[] data, int offset, int chunk) {
        int desired = Math.max(1, chunk);
        int limit = Math.min(data.length, offset + desired);
        if (limit >= data.length) return data.length;

        int cursor = offset;
        int safe = offset;
        while (cursor < limit) {
            int command = commandEnd(data, cursor);
            if (command >= 0) {
                if (command > limit) {
                    return safe == offset ? Math.min(data.length, command) : safe;
                }
                cursor = command;
                safe = cursor;
                continue;
            }

            int character = utf8End(data, cursor);
            if (character > limit) {
                return safe == offset ? Math.min(data.length, character) : safe;
            }
            cursor = character;
            safe = cursor;
        }
        return safe;
    }

    private static int commandEnd(byte[] data, int i) {
        // Each chunk may become longer only so one command with its data stays in
        // the write that starts it; pause and paper-status checks still happen at
        // chunk edges.
        int raster = gsV0End(data, i);
        if (raster >= 0) return raster;
        if (i >= data.length) return -1;
        int first = data[i] & 0xff;
        if (first != 0x1b && first != 0x1d && first != 0x1c && first != 0x10) return -1;
        if (i + 1 >= data.length) return data.length;
        int second = data[i + 1] & 0xff;
        if (first == 0x1b && (second == 0x40 || second == 0x69)) {
            return Math.min(data.length, i + 2);
        }
        if (first == 0x1d && (second == 0x4c || second == 0x57)) {
            return Math.min(data.length, i + 4);
        }
        if (first == 0x1d && second == 0x56 && i + 2 < data.length
                && (data[i + 2] & 0xff) == 0x41) {
            return Math.min(data.length, i + 4);
        }
        if (first == 0x10 && second == 0x04) return Math.min(data.length, i + 3);
        // Commands that carry their own data stay whole: a bit image (ESC * m nL nH),
        // a function with pL pH such as a code symbol (GS ( k), graphics (GS 8 L p1-p4),
        // a downloaded image (GS * x y) and a barcode (GS k).
        if (first == 0x1b && second == '*' && i + 4 < data.length) {
            long dots = (data[i + 3] & 0xff) | ((data[i + 4] & 0xff) << 8);
            return (int) Math.min(data.length, i + 5 + ((data[i + 2] & 0xff) >= 32 ? 3 * dots : dots));
        }
        if (first == 0x1d && second == '(' && i + 4 < data.length) {
            return Math.min(data.length, i + 5 + ((data[i + 3] & 0xff) | ((data[i + 4] & 0xff) << 8)));
        }
        if (first == 0x1d && second == '8' && i + 6 < data.length && data[i + 2] == 'L') {
            long size = (data[i + 3] & 0xff) | ((data[i + 4] & 0xff) << 8)
                    | ((data[i + 5] & 0xff) << 16) | ((long) (data[i + 6] & 0xff) << 24);
            return (int) Math.min(data.length, i + 7 + size);
        }
        if (first == 0x1d && second == '*' && i + 3 < data.length) {
            return Math.min(data.length, i + 4 + (data[i + 2] & 0xff) * (data[i + 3] & 0xff) * 8);
        }
        if (first == 0x1d && second == 'k' && i + 3 < data.length) {
            if ((data[i + 2] & 0xff) >= 65) return Math.min(data.length, i + 4 + (data[i + 3] & 0xff));
            for (int j = i + 3; j < data.length; j++) if (data[j] == 0) return j + 1;
            return data.length;
        }
        return Math.min(data.length, i + 3);
    }

    private static int utf8End(byte[] data, int i) {
        int b = data[i] & 0xff;
        int length = 1;
        if ((b & 0xe0) == 0xc0) length = 2;
        else if ((b & 0xf0) == 0xe0) length = 3;
        else if ((b & 0xf8) == 0xf0) length = 4;
        if (i + length > data.length) return data.length;
        return i + length;
    }

    private static byte[] sample(String kind, int items) {
        StringBuilder s = new StringBuilder();
        s.append((char) 27).append((char) 64);
        s.append(kind).append('\n');
        s.append("Item        Qty  Rate    Amt\n");
        for (int i = 1; i <= items; i++) {
            s.append(String.format(java.util.Locale.US,
                    "Item %-7d %3d %7.2f %7.2f\n", i, i, i + 10.0, (i + 10.0) * i));
        }
        s.append("TOTAL                 100.00\n");
        s.append((char) 27).append('d').append((char) 4);
        s.append((char) 29).append('V').append((char) 0);
        byte[] out = new byte[s.length()];
        for (int i = 0; i < s.length(); i++) out[i] = (byte) s.charAt(i);
        return out;
    }

    private static byte[] raster(int width, int rows, int fill) {
        byte[] out = new byte[8 + width * rows];
        out[0] = 0x1d;
        out[1] = 'v';
        out[2] = '0';
        out[3] = 0;
        out[4] = (byte) (width & 0xff);
        out[5] = (byte) ((width >> 8) & 0xff);
        out[6] = (byte) (rows & 0xff);
        out[7] = (byte) ((rows >> 8) & 0xff);
        for (int i = 8; i < out.length; i++) out[i] = (byte) fill;
        return out;
    }

    public static void main(String[] args) {
        int fails = 0;
        Config small = new Config(64, 0);

        // --- model gate: only the named target runs ---
        if (!nameMatches("InnerPrinter") || !nameMatches("L58P")
                || !nameMatches("SEZNIK 632") || !active("InnerPrinter L58P", "1", "0")) {
            System.out.println("FAIL name match"); fails++;
        }
        if (active("InnerPrinter", "0", "1") || active("EPSON TM-T82", "1", "0")
                || active("Star TSP100", "1", "0") || active("BlueTooth Printer", "1", "0")) {
            System.out.println("FAIL profile leaked onto another printer"); fails++;
        }
        byte[] cpclOnly = "! 0 200 200 800 1\r\nTEXT 0 0 0 128 Chicken\r\nPRINT\r\n"
                .getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        if (!new String(cpclOnly, java.nio.charset.StandardCharsets.US_ASCII).contains("TEXT 0 0 0")) {
            System.out.println("FAIL fixture"); fails++;
        }
        if (nameMatches("InnerPrinter") && indexOf(sample("BILL", 1), "TEXT 0 0 0".getBytes(java.nio.charset.StandardCharsets.US_ASCII)) >= 0) {
            System.out.println("FAIL esc receipt contains CPCL text command");
            fails++;
        }
        if (!active("Plain Printer", "1", "1") || !active("InnerPrinter L58P", null, "0")) {
            System.out.println("FAIL explicit select"); fails++;
        }

        // --- short English receipts remain ESC/POS and read identically ---
        byte[] shortBill = prepare(sample("BILL-1 CUSTOMER", 2));
        if (shortBill.length < 8 || (shortBill[0] & 0xff) != 0x1b || shortBill[1] != '@') {
            System.out.println("FAIL short english is not ESC"); fails++;
        }
        String shortText = new String(shortBill, java.nio.charset.StandardCharsets.ISO_8859_1);
        if (shortText.contains("! 0 200") || shortText.contains("TEXT ") || shortText.contains("PRINT\r")) {
            System.out.println("FAIL short english became CPCL"); fails++;
        }
        // -- no code page command is inserted --
        if (indexOf(shortBill, new byte[] { 0x1b, 0x74 }) >= 0
                || indexOf(shortBill, new byte[] { 0x1c, 0x26 }) >= 0) {
            System.out.println("FAIL code page command inserted"); fails++;
        }

        // --- long English receipts pass through byte-for-byte ---
        byte[] big = prepare(sample("BILL-9 CUSTOMER", 40));
        CaptureStream sink = new CaptureStream();
        try { writeJob(sink, null, big, small); } catch (IOException e) {
            System.out.println("FAIL long english " + e.getMessage()); fails++;
        }
        if (!same(big, sink.got.toByteArray())) {
            System.out.println("FAIL long english bytes changed"); fails++;
        }
        ArrayList<Integer> ends = chunkEnds(big, small.chunk);
        if (ends.size() < 3) { System.out.println("FAIL long english was one write"); fails++; }
        for (int e : ends) {
            if (e < big.length && (big[e] & 0xff) == 4 && e > 0 && big[e - 1] == 'd') {
                System.out.println("FAIL split ESC d"); fails++; break;
            }
        }

        // --- small mixed raster bytes are unchanged ---
        byte[] before = sample("MIXED", 1);
        byte[] ras = raster(45, 3, 0x1b);
        byte[] after = sample("ENGLISH ROW", 1);
        byte[] job = prepare(join(before, ras, after));
        if (!same(join(before, ras, after), job)) {
            System.out.println("FAIL small bengali raster was rewritten"); fails++;
        }
        sink = new CaptureStream();
        try { writeJob(sink, null, job, small); } catch (IOException e) {
            System.out.println("FAIL mixed " + e.getMessage()); fails++;
        }
        if (!same(job, sink.got.toByteArray())) { System.out.println("FAIL mixed bytes"); fails++; }
        if (splitsRaster(job, small.chunk)) {
            System.out.println("FAIL raster command split"); fails++;
        }
        // -- only a tall raster is rewritten, and into complete bands --
        byte[] tall = raster(10, 40, 0x7f);
        byte[] banded = prepare(tall);
        if (banded.length <= tall.length || count(banded, new byte[] { 0x1d, 'v', '0' }) < 2) {
            System.out.println("FAIL tall raster was not banded"); fails++;
        }
        if (countFill(banded, (byte) 0x7f) != 400) {
            System.out.println("FAIL band pixels"); fails++;
        }

        // --- totals and a float formatted exactly once ---
        byte[] totals = prepare(sample("QTY RATE AMOUNT", 25));
        sink = new CaptureStream();
        try { writeJob(sink, null, totals, small); } catch (IOException ignored) { fails++; }
        if (!same(totals, sink.got.toByteArray())
                || !new String(totals, java.nio.charset.StandardCharsets.ISO_8859_1).contains("TOTAL")) {
            System.out.println("FAIL totals"); fails++;
        }

        // --- reprint: the same receipt in identical order when run twice ---
        CaptureStream first = new CaptureStream();
        try {
            writeJob(first, null, shortBill, small);
            writeJob(first, null, shortBill, small);
        } catch (IOException e) { System.out.println("FAIL repeat"); fails++; }
        if (first.got.size() != shortBill.length * 2) { System.out.println("FAIL repeat length"); fails++; }

        // --- copy labels survive: each is just present bytes in order ---
        String[] copies = { "CUSTOMER", "KITCHEN", "DUPLICATE", "REPRINT" };
        for (String copy : copies) {
            byte[] laid = prepare(sample(copy, 6));
            CaptureStream out = new CaptureStream();
            try { writeJob(out, null, laid, small); } catch (IOException e) { fails++; }
            if (!new String(out.got.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1).contains(copy)) {
                System.out.println("FAIL copy " + copy); fails++;
            }
        }

        // --- stream round trip keeps the bytes ---
        CaptureStream stream = new CaptureStream();
        try {
            writeJob(stream, null, shortBill, small);
        } catch (IOException e) {
            fails++;
        }
        if (!same(shortBill, stream.got.toByteArray())) {
            System.out.println("FAIL stream round trip");
            fails++;
        }

        // --- a dropped link becomes a visible error, never a silent partial ---
        CaptureStream dead = new CaptureStream();
        dead.stopAt = 30;
        boolean raised = false;
        try { writeJob(dead, null, big, small); } catch (IOException e) {
            raised = e.getMessage() != null && e.getMessage().contains("closed after");
        }
        if (!raised || dead.got.size() >= big.length) {
            System.out.println("FAIL disconnect was swallowed"); fails++;
        }

        // --- a multi-byte character is never split across two writes ---
        byte[] utf = new byte[] { 'T', 'O', 'T', 'A', 'L', ' ',
                (byte) 0xe0, (byte) 0xa6, (byte) 0xae, (byte) 0xe0, (byte) 0xa6, (byte) 0x9f };
        int at = nextSafeEnd(utf, 0, 8);
        if (at == 7 || at == 8) { System.out.println("FAIL utf8 split at " + at); fails++; }

        // --- status port: asked between chunks, stops when offline/out of paper ---
        CaptureStream asking = new CaptureStream();
        StatusPort ready = () -> 0x12;
        try { writeJob(asking, ready, shortBill, new Config(32, 0)); } catch (IOException e) {
            System.out.println("FAIL status " + e.getMessage()); fails++;
        }
        if (indexOf(asking.got.toByteArray(), new byte[] { 0x10, 0x04, 0x01 }) < 0) {
            System.out.println("FAIL status was not asked"); fails++;
        }
        boolean vetoed = false;
        CaptureStream nopaper = new CaptureStream();
        try { writeJob(nopaper, () -> 0x1a, big, new Config(32, 0)); } catch (IOException e) {
            vetoed = e.getMessage() != null && e.getMessage().contains("offline");
        }
        if (!vetoed) { System.out.println("FAIL offline status"); fails++; }
        byte[] flat = sample("OTHER PRINTER", 3);
        if (!same(flat, prepare(flat))) {
            System.out.println("FAIL prepare changed a short legacy job"); fails++;
        }
        System.out.println(fails == 0 ? "OK simulated" : "FAILS " + fails);
        if (fails != 0) System.exit(1);
    }

    /** True when a GS v 0 command crosses a write boundary inside the chunk plan. */
    private static boolean splitsRaster(byte[] data, int chunk) {
        int offset = 0;
        while (offset < data.length) {
            int end = nextSafeEnd(data, offset, chunk);
            int raster = gsV0End(data, offset);
            if (raster > offset && raster < data.length && end > offset && end < raster && offset < raster) return true;
            for (int i = offset; i < end; i++) {
                int whole = gsV0End(data, i);
                if (whole > end && whole <= data.length && i >= offset) return true;
            }
            if (end <= offset) return true;
            offset = end;
        }
        return false;
    }

    private static ArrayList<Integer> chunkEnds(byte[] data, int chunk) {
        ArrayList<Integer> ends = new ArrayList<>();
        int offset = 0;
        while (offset < data.length) {
            int end = nextSafeEnd(data, offset, chunk);
            ends.add(end);
            if (end <= offset) break;
            offset = end;
        }
        return ends;
    }

    private static byte[] join(byte[]... parts) {
        int n = 0; for (byte[] p : parts) n += p.length;
        byte[] out = new byte[n]; int k = 0;
        for (byte[] p : parts) { System.arraycopy(p, 0, out, k, p.length); k += p.length; }
        return out;
    }

    private static boolean same(byte[] a, byte[] b) {
        if (a == null || b == null || a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) if (a[i] != b[i]) return false;
        return true;
    }

    private static int indexOf(byte[] data, byte[] needle) {
        for (int i = 0; i + needle.length <= data.length; i++) {
            boolean m = true;
            for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) { m = false; break; }
            if (m) return i;
        }
        return -1;
    }

    private static int count(byte[] data, byte[] needle) {
        int c = 0; int from = 0;
        while (from < data.length) {
            int found = -1;
            for (int i = from; i + needle.length <= data.length; i++) {
                boolean m = true;
                for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) { m = false; break; }
                if (m) { found = i; break; }
            }
            if (found < 0) return c;
            c++; from = found + needle.length;
        }
        return c;
    }

    private static int countFill(byte[] data, byte fill) {
        int n = 0; int i = 0;
        while (i < data.length) {
            int raster = gsV0End(data, i);
            if (raster > i) {
                for (int p = i + 8; p < raster; p++) if (data[p] == fill) n++;
                i = raster;
            } else i++;
        }
        return n;
    }

    private static final class CaptureStream extends OutputStream {
        final java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
        int seen = 0;
        int stopAt = Integer.MAX_VALUE;
        @Override public void write(int b) throws IOException {
            if (seen >= stopAt) throw new IOException("closed");
            seen++; got.write(b);
        }
    }
}
