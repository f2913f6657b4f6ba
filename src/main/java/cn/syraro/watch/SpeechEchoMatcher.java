/*
 * Decides whether recognized speech merely repeats expected text. normalize lowercases, rewrites
 * each run of Arabic or Chinese numerals as Arabic digits and strips whitespace and punctuation;
 * isEcho compares the normalized strings by containment, and shouldIgnore applies that only when
 * barge-in is off.
 */
package cn.syraro.watch;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SpeechEchoMatcher {
    private static final Pattern NUMBER =
            Pattern.compile("[0-9零〇一幺二两三四五六七八九十百千万]+");

    static boolean isEcho(String heard, String expected) {
        final String heardText = normalize(heard);
        final String expectedText = normalize(expected);
        // Empty heard text always counts as an echo; otherwise it must occur inside non-empty
        // expected text, so heard "Table 3." against "Go to table 三!" gives "table3" inside
        // "gototable3".
        return heardText.isEmpty() || !expectedText.isEmpty() && expectedText.contains(heardText);
    }

    static boolean shouldIgnore(String heard, String expected, boolean barge_in) {
        return !barge_in && isEcho(heard, expected);
    }

    static String normalize(String value) {
        String text = value == null ? "" : value.toLowerCase(Locale.ROOT);
        Matcher matcher = NUMBER.matcher(text);
        StringBuffer normalized = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(normalized, Matcher.quoteReplacement(number(matcher.group())));
        }
        matcher.appendTail(normalized);
        text = normalized.toString();
        // \p{Punct} covers only ASCII punctuation, so full-width marks are listed separately.
        return text.replaceAll("[\\s\\p{Punct}，。？！、：；]", "");
    }

    private static String number(final String value) {
        // Without a unit each symbol becomes one digit in order, so 一二〇 gives "120".
        if (!value.matches(".*[十百千万].*")) {
            StringBuilder digits = new StringBuilder();
            for (int i = 0; i < value.length(); i += 1) digits.append(digit(value.charAt(i)));
            return digits.toString();
        }
        long total = 0;
        long section = 0;
        long current = 0;
        for (int i = 0; i < value.length(); i += 1) {
            char raw = value.charAt(i);
            int unit = raw == '十' ? 10 : raw == '百' ? 100 : raw == '千' ? 1_000 : raw == '万' ? 10_000 : 0;
            if (unit == 0) {
                current = current * 10 + digit(raw);
            } else if (unit == 10_000) {
                // 万 multiplies the group built since the last 万 by 10000, a bare 万 counting as
                // one: 两万三千 gives total 20000, then section 3000, returning 23000.
                total += (section + current == 0 ? 1 : section + current) * unit;
                section = current = 0;
            } else {
                // A unit with no digit before it means one: 十二 gives section 10, then current 2,
                // returning 12.
                if (current == 0) current = 1;
                section += current * unit;
                current = 0;
            }
        }
        return Long.toString(total + section + current);
    }

    private static int digit(final char value) {
        if (value >= '0' && value <= '9') return value - '0';
        switch (value) {
            case '一':
            case '幺':
                return 1;
            case '二':
            case '两':
                return 2;
            case '三':
                return 3;
            case '四':
                return 4;
            case '五':
                return 5;
            case '六':
                return 6;
            case '七':
                return 7;
            case '八':
                return 8;
            case '九':
                return 9;
            default:
                return 0;
        }
    }
}
