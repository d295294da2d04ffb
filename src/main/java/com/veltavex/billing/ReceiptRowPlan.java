package com.veltavex.billing;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Splits a captured ESC/POS receipt body into drawing EVENTS — bytes-only,
 * no Android/Graphics types. A UTF-8 name line followed by a money-shaped
 * ASCII line becomes one item event; control sequences are kept verbatim.
 */
final class ReceiptRowPlan {
    /** One drawing event. */
    static final class Event {
        final String kind, text, money, keep;   // kind: raw|ascii|item|title
        final boolean big, center, nl;
        Event(String kind, String text, String money, String keep, boolean big, boolean center, boolean nl) {
            this.kind = kind; this.text = text; this.money = money; this.keep = keep;
            this.big = big; this.center = center; this.nl = nl;
        }
    }

    /** Scan result of one line. */
    static final class LineBits { boolean big, center, unicode; String keep = "", text = ""; }

    static ArrayList<Event> plan(String body, int cols) {
        ArrayList<Event> out = new ArrayList<>();
        if (body == null || body.isEmpty()) return out;
        int i = 0, n = body.length();
        while (i < n) {
            if (isRaster(body, i)) {
                int end = rasterEnd(body, i);
                out.add(new Event("raw", body.substring(i, end), null, "", false, false, false));
                i = end;
                continue;
            }
            int s = i;
            while (i < n && body.charAt(i) != '\n' && !isRaster(body, i)) i++;
            String line = body.substring(s, i);
            boolean nl = i < n && body.charAt(i) == '\n';
            if (nl) i++;
            LineBits b = inspect(line);
            if (!b.unicode) {   // plain ASCII line passes through
                out.add(new Event("ascii", line, null, b.keep, b.big, false, nl));
                continue;
            }
            StringBuilder nameB = new StringBuilder(b.text.trim());
            String money = null;
            boolean center = b.center;
            int j = i;
            while (j < n && !isRaster(body, j)) {
                int s2 = j;
                while (j < n && body.charAt(j) != '\n' && !isRaster(body, j)) j++;
                String l2 = body.substring(s2, j);
                boolean nl2 = j < n && body.charAt(j) == '\n';
                if (nl2) j++;
                LineBits b2 = inspect(l2);
                if (!b2.unicode) {
                    if (isItemMoney(b2.text, cols)) { money = b2.text; i = j; }
                    break;
                }
                String more = b2.text.trim();
                if (!more.isEmpty()) {
                    if (nameB.length() > 0) nameB.append(' ');
                    nameB.append(more);
                }
                center = false;
                i = j;
            }
            if (money != null) {
                out.add(new Event("item", nameB.toString().trim(), money, b.keep, b.big, false, false));
                continue;
            }
            String name = nameB.toString().trim();
            if (name.isEmpty()) {   // nothing printable: pass the line through as ASCII
                out.add(new Event("ascii", line, null, b.keep, b.big, false, nl));
            } else {
                out.add(new Event("title", name, null, b.keep, b.big, center, false));
            }
        }
        return out;
    }

    /** True when an ASCII line is an item-cell money line: exactly {@code cols}
     *  chars, starting with a space, made of spaces, digits, '.' and ',' with
     *  at least one digit, ending on a digit. */
    static boolean isItemMoney(String s, int cols) {
        if (s == null || cols < 8 || s.length() != cols) return false;
        if (s.charAt(0) != ' ') return false;   // real money lines are space-padded
        char last = s.charAt(s.length() - 1);
        if (last < '0' || last > '9') return false;
        boolean digit = false;
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == ' ') continue;
            if (c >= '0' && c <= '9') { digit = true; continue; }
            if (c == '.' || c == ',') continue;
            return false;
        }
        return digit;
    }

    /**
     * Dot limit for an item name: the money line's leading spaces at 12 dots
     * each, less a 6-dot gap, at least 36 — so the name never overlaps the
     * first digit.
     */
    static int nameLimitDots(String money) {
        int lead = 0;
        while (lead < money.length() && money.charAt(lead) == ' ') lead++;
        return Math.max(36, lead * 12 - 6);
    }

    /** Escape-inspects one line: keep = the ESC/GS control sequences verbatim,
     *  text = the remaining bytes decoded as UTF-8, unicode = any char > 0x7F. */
    static LineBits inspect(String line) {
        LineBits b = new LineBits();
        StringBuilder keep = new StringBuilder();
        ByteArrayOutputStream txt = new ByteArrayOutputStream();
        int k = 0;
        while (k < line.length()) {
            char c = line.charAt(k);
            if (c == 0x1B && k + 1 < line.length()) {
                int span = line.charAt(k + 1) == '@' ? 1 : 2;
                if (k + 1 + span > line.length()) span = line.length() - k - 1;
                if (line.charAt(k + 1) == '!' && k + 2 < line.length()
                        && (line.charAt(k + 2) & 0x30) != 0) b.big = true;
                keep.append(line, k, Math.min(line.length(), k + 1 + span));
                k += 1 + span;
                continue;
            }
            if (c == 0x1D && k + 1 < line.length()) {
                char code = line.charAt(k + 1);
                int span = (code == 'L' || code == 'W') ? 3 : 2;
                if (k + 1 + span > line.length()) span = line.length() - k - 1;
                keep.append(line, k, Math.min(line.length(), k + 1 + span));
                k += 1 + span;
                continue;
            }
            txt.write(c & 0xff);
            k++;
        }
        b.keep = keep.toString();
        byte[] bytes = txt.toByteArray();
        if (bytes.length == 0) return b;
        b.text = new String(bytes, StandardCharsets.UTF_8);
        for (int m = 0; m < b.text.length(); m++) {
            if (b.text.charAt(m) > 0x7F) { b.unicode = true; break; }
        }
        int lead = 0;
        while (lead < b.text.length() && b.text.charAt(lead) == ' ') lead++;
        b.center = lead >= 2;
        return b;
    }

    private static boolean isRaster(String s, int k) {
        return k + 7 < s.length() && s.charAt(k) == 0x1D && s.charAt(k + 1) == 'v' && s.charAt(k + 2) == '0';
    }

    private static int rasterEnd(String s, int k) {
        int xb = (s.charAt(k + 4) & 0xff) | ((s.charAt(k + 5) & 0xff) << 8);
        int rows = (s.charAt(k + 6) & 0xff) | ((s.charAt(k + 7) & 0xff) << 8);
        int total = 8 + Math.max(0, xb) * Math.max(0, rows);
        return Math.min(s.length(), k + total);
    }

    /** Raw UTF-8 bytes mapped onto chars 0..255. */
    static String utf8Units(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        char[] chars = new char[bytes.length];
        for (int k = 0; k < bytes.length; k++) chars[k] = (char) (bytes[k] & 0xff);
        return new String(chars);
    }

    /** Fixed-width money line: 12 + 4 + 7 + 7 columns. */
    private static String row(String itemCol, String qty, String rate, String amt) {
        return left(itemCol, 12) + right(qty, 4) + right(rate, 7) + right(amt, 7);
    }

    private static String right(String s, int w) {
        StringBuilder b = new StringBuilder();
        for (int k = s.length(); k < w; k++) b.append(' ');
        b.append(s);
        return b.toString();
    }

    private static String left(String s, int w) {
        StringBuilder b = new StringBuilder(s);
        while (b.length() < w) b.append(' ');
        return b.toString();
    }

    /** Plain-java self check of the row planning cases (exit nonzero on any
     *  failure) for JDK-only verification. */
    public static void main(String[] args) {
        int fails = 0;
        String money = row("", "3", "240.00", "720.00");
        if (money.length() != 30) {
            System.out.println("FAIL money width " + money.length());
            fails++;
        }
        String bill = utf8Units("\u09ae\u099f\u09a8") + "\n"
                + utf8Units("\u09ac\u09bf\u09b0\u09bf\u09af\u09bc\u09be\u09a8\u09bf") + "\n" + money + "\n"
                + row("Chicken", "2", "160.00", "320.00") + "\n" + left("Biryani", 12) + "\n";
        ArrayList<Event> ev = plan(bill, 30);
        if (ev.size() != 3) {
            System.out.println("FAIL event count " + ev.size());
            fails++;
        } else {
            Event e = ev.get(0);
            if (!"item".equals(e.kind)
                    || !"\u09ae\u099f\u09a8 \u09ac\u09bf\u09b0\u09bf\u09af\u09bc\u09be\u09a8\u09bf".equals(e.text)
                    || !money.equals(e.money)) {
                System.out.println("FAIL bengali row " + e.kind + " " + e.text);
                fails++;
            }
            e = ev.get(1);
            if (!"ascii".equals(e.kind) || !e.text.startsWith("Chicken") || !e.nl) {
                System.out.println("FAIL english row");
                fails++;
            }
            e = ev.get(2);
            if (!"ascii".equals(e.kind) || !e.text.startsWith("Biryani")) {
                System.out.println("FAIL wrap line");
                fails++;
            }
        }

        String mixedMoney = row("", "2", "160.00", "320.00");
        ArrayList<Event> mixed = plan(utf8Units("Chicken \u09ae\u09be\u099f\u09a8 Special Platter") + "\n"
                + mixedMoney + "\n", 30);
        if (mixed.size() != 1 || !"item".equals(mixed.get(0).kind) || !mixed.get(0).text.contains("\u09ae\u09be\u099f\u09a8")
                || !mixedMoney.equals(mixed.get(0).money)) {
            System.out.println("FAIL mixed");
            fails++;
        }

        String phone = "Ph: 01710000000";
        ArrayList<Event> title = plan("  " + utf8Units("\u09ae\u099f\u09a8 \u09b9\u09be\u0989\u09b8") + "\n" + phone + "\nBILL-8\n", 30);
        if (title.size() != 3 || !"title".equals(title.get(0).kind) || !title.get(0).center
                || !"ascii".equals(title.get(1).kind)) {
            System.out.println("FAIL title/phone " + title.size() + " "
                    + (!title.isEmpty() ? title.get(0).kind : ""));
            fails++;
        }

        String total = "TOTAL" + right("1040.00", 25);
        if (total.length() != 30 || isItemMoney(total, 30)) {
            System.out.println("FAIL total detected as money");
            fails++;
        }
        ArrayList<Event> after = plan(utf8Units("\u09a6\u0987") + "\n" + money + "\n" + total + "\n", 30);
        if (after.size() != 2 || !"item".equals(after.get(0).kind) || !"\u09a6\u0987".equals(after.get(0).text)
                || !"ascii".equals(after.get(1).kind)) {
            System.out.println("FAIL short+total");
            fails++;
        }

        if (nameLimitDots(money) >= 180) {
            System.out.println("FAIL name overlaps first digit " + nameLimitDots(money));
            fails++;
        }

        ArrayList<Event> logo = plan("\u001dv0\u0000\u0001\u0000\u0001\u0000\u00ff" + "Shop\n", 30);
        if (logo.size() != 2 || !"raw".equals(logo.get(0).kind) || logo.get(0).text.length() != 9
                || !"ascii".equals(logo.get(1).kind)) {
            System.out.println("FAIL raster " + logo.size());
            fails++;
        }

        System.out.println(fails == 0 ? "OK rows" : "FAILS " + fails);
        if (fails != 0) System.exit(1);
    }
}
