/*
 * Converts text into an alternating list of off and on times in milliseconds for flashing
 * International Morse. Each letter or digit is looked up as a dot-dash string, and every dot or
 * dash adds two entries: the off gap before it, then its lit time, both multiples of UNIT. The gap
 * before the very first element is always 0, and the list always ends with an on entry.
 */
package com.dordatro.flashlight.morse;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns text into International Morse timing for the torch.
 */
public final class MorseEncoder {
    /** Length of a dot in milliseconds; every other duration is a multiple of it. */
    public static final long UNIT = 200;

    /**
     * Indexed by upper - 'A', so entry 0 is A and the 26 entries run in alphabet order.
     */
    private static final String[] LETTERS = {".-", "-...", "-.-.", "-..", ".", "..-.", "--.", "....", "..",
            ".---", "-.-", ".-..", "--", "-.", "---", ".--.", "--.-", ".-.", "...", "-", "..-", "...-", ".--",
            "-..-", "-.--", "--.."};
    /**
     * Indexed by c - '0', so entry 0 is the digit 0.
     */
    private static final String[] DIGITS = {"-----", ".----", "..---", "...--", "....-", ".....", "-....",
            "--...", "---..", "----."};

    private MorseEncoder() {
    }

    /**
     * Durations in milliseconds, starting with an off entry: even indices keep the torch off, odd
     * ones on. A dot is 1 unit, a dash 3, the gap inside a letter 1, between letters 3, between
     * words 7. Letters in either case and digits are encoded; other characters are skipped.
     */
    public static long[] encode(String text) {
        List<Long> durations = new ArrayList<>();
        // Off time in units before the next element: 0 at the start, 1 inside a letter, 3 after a
        // letter, 7 once whitespace follows emitted output.
        long gap = 0;
        for (char c : text.toCharArray()) {
            char upper = Character.toUpperCase(c);
            String code = upper >= 'A' && upper <= 'Z' ? LETTERS[upper - 'A']
                    : c >= '0' && c <= '9' ? DIGITS[c - '0'] : null;
            // Whitespace before any output is ignored, and repeated whitespace still gives 7, not
            // 14: for " EE  T" this yields 0,U, 3U,U, 7U,3U.
            if (Character.isWhitespace(c) && !durations.isEmpty()) {
                gap = 7;
            }
            // Skipped characters leave gap as it was, so "S#O" spaces its letters by 3 units as
            // "SO" does.
            if (code == null) {
                continue;
            }
            for (char element : code.toCharArray()) {
                durations.add(gap * UNIT);
                durations.add((element == '.' ? 1 : 3) * UNIT);
                gap = 1;
            }
            // After the last letter this 3 is never written out, so no off entry trails the
            // message.
            gap = 3;
        }
        long[] result = new long[durations.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = durations.get(i);
        }
        return result;
    }
}
