package com.veltavex.billing;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Pure, Android-free receipt parsing and paper policy: turns a raw ESC/POS
 * feed into readable text or seznik pages.
 */
public final class ReceiptFeed {
    private ReceiptFeed() {}

    /** Paper policy: the saved tear length, clamped to 2–12 mm. */
    public static int tearMm(int savedMm) {
        return Math.max(2, Math.min(12, savedMm));
    }

    /** Split receipt text into print-safe lines. */
    public static List<String> linesOf(String text) {
        String clean = (text == null ? "" : text).replace("\r", "");
        // Preserve interior blank separators, trim only outer padding.
        String[] raw = clean.split("\n", -1);
        int start = 0, end = raw.length;
        while (start < end && raw[start].trim().isEmpty()) start++;
        while (end > start && raw[end - 1].trim().isEmpty()) end--;
        List<String> out = new ArrayList<>();
        for (int i = start; i < end; i++) {
            out.add(raw[i].replace("\\", " ").replace("\"", "'"));
        }
        return out;
    }

    /** Label-stock dot length for {@code lines} printed lines. */
    public static int labelDots(int lines) {
        return 40 + Math.max(1, lines) * 20;
    }

    /**
     * Strips ESC/POS and GS control sequences so the report preview shows the
     * receipt the way it reads — not as escape-sequence garbage. Charset-safe
     * (operates on chars, never re-decodes bytes).
     */
    public static String readable(String escpos) {
        if (escpos == null) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < escpos.length(); i++) {
            char c = escpos.charAt(i);
            if (c == 0x1b) {            // ESC <cmd> [params]
                i = skipEsc(escpos, i);
            } else if (c == 0x1d) {     // GS <cmd> [params]
                i = skipGs(escpos, i);
            } else if (c == '\n' || c >= 0x20) {
                out.append(c);
            }
            // other C0 control bytes are formatting only
        }
        return out.toString();
    }

    private static int skipEsc(String s, int i) {
        if (i + 1 >= s.length()) return i;
        char cmd = s.charAt(i + 1);
        if (cmd == '@' || cmd == 'i') return i + 1;   // reset (ESC @) / partial cut (ESC i)
        // other ESC commands take one parameter byte
        return Math.min(s.length() - 1, i + 2);
    }

    private static int skipGs(String s, int i) {
        if (i + 1 >= s.length()) return i;
        if (s.charAt(i + 1) == 'V') {
            // GS V A m spans four bytes, GS V m three
            return i + 2 < s.length() && s.charAt(i + 2) == 'A'
                    ? Math.min(s.length() - 1, i + 3) : Math.min(s.length() - 1, i + 2);
        }
        return Math.min(s.length() - 1, i + 2);
    }

    /**
     * Render a CUSTOM-seznik job as PAGES for the continuous tape, one seznik
     * page per {@code GS V} document boundary. Image documents ride along
     * verbatim per part.
     */
    public static byte[] seznikPages(String seznik, int paperMm, int tearMm) {
        String s = seznik == null ? "" : seznik;
        boolean cutStock = true;
        if (s.startsWith("\u0001")) {
            cutStock = false;
            s = s.substring(1);
        }
        int widthDots = paperMm >= 80 ? 576 : 360, lineH = 22;
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        int start = 0, i = 0, n = s.length();
        while (i < n) {
            // A whole GS v 0 image is passed over, so cut bytes in its data end no document.
            if (s.charAt(i) == 0x1D && i + 7 < n && s.charAt(i + 1) == 'v' && s.charAt(i + 2) == '0') {
                int xb = (s.charAt(i + 4) & 0xff) | ((s.charAt(i + 5) & 0xff) << 8);
                int rows = (s.charAt(i + 6) & 0xff) | ((s.charAt(i + 7) & 0xff) << 8);
                if (xb > 0 && rows > 0 && rows <= 400 && i + 8 + xb * rows <= n) {
                    i += 8 + xb * rows;
                    continue;
                }
            }
            // GS V m / GS V A m: end of this receipt document
            if (s.charAt(i) == 0x1D && i + 1 < n && s.charAt(i + 1) == 'V') {
                writeSeznikPart(all, s.substring(start, i), widthDots, lineH, cutStock);
                i += 2;                 // GS V
                if (i < n) i += 1;      // m
                start = i;
                continue;
            }
            i++;
        }
        if (start < n) writeSeznikPart(all, s.substring(start), widthDots, lineH, cutStock);
        return all.toByteArray();
    }

    /** Emit one receipt document's seznik page to {@code all}. */
    private static void writeSeznikPart(ByteArrayOutputStream all, String part,
                                        int widthDots, int lineH, boolean cutStock) {
        List<int[]> images = new ArrayList<>();      // {start, xBytes, rows}
        StringBuilder text = new StringBuilder();
        int i = 0, n = part.length();
        while (i < n) {
            char c = part.charAt(i);
            if (c == 0x1D && i + 7 < n && part.charAt(i + 1) == 'v' && part.charAt(i + 2) == '0') {
                int xb = (part.charAt(i + 4) & 0xff) | ((part.charAt(i + 5) & 0xff) << 8);
                int rows = (part.charAt(i + 6) & 0xff) | ((part.charAt(i + 7) & 0xff) << 8);
                int total = 8 + xb * rows;
                if (xb > 0 && rows > 0 && rows <= 400 && i + total <= n) {
                    images.add(new int[] {i, xb, rows});
                    i += total;
                    continue;
                }
            }
            if (c == 0x1b) i = skipEsc(part, i);
            else if (c == 0x1d) i = skipGs(part, i);
            else if (c == '\n' || c >= 0x20) text.append(c);
            i++;
        }
        List<String> lines = linesOf(text.toString());
        if (lines.isEmpty() && images.isEmpty()) return;

        int total = lineH * Math.max(1, lines.size()) + 8 + 4 * 9;
        for (int[] im : images) total += im[2] + 8;
        ascii(all, "! 0 200 200 " + total + " 1\r\nPAGE-WIDTH " + widthDots + "\r\n");
        int y = 0;
        for (int[] im : images) {
            int p = im[0], xb = im[1], rows = im[2];
            ascii(all, "CG " + xb + " " + rows + " 0 " + y + " ");
            int end = p + 8 + xb * rows;
            for (int j = p + 8; j < end; j++) all.write(part.charAt(j) & 0xff);
            all.write(13); all.write(10);
            y += rows + 8;
        }
        for (String line : lines) {
            ascii(all, "TEXT 0 0 0 " + y + " " + line + "\r\n");
            y += lineH;
        }
        ascii(all, "PRINT\r\n");
        if (cutStock) ascii(all, "CUT\r\n");
    }

    private static void ascii(ByteArrayOutputStream out, String str) {
        for (int i = 0; i < str.length(); i++) out.write(str.charAt(i) & 0xff);
    }

    /** True when the job carries a cut command. */
    public static boolean hasCut(byte[] job) {
        String text = new String(job, StandardCharsets.US_ASCII);
        return text.contains("SET CUTTER ON") || text.contains("CUT\r\n")
                || text.contains("\u001dV");
    }
}
