/*
 * Checks encode against the timing rules with U = UNIT: a letter, a five-element digit, letter and
 * word gaps, and the handling of case and unknown characters.
 */
package com.dordatro.flashlight.morse;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class MorseEncoderTest {
    private static final long U = MorseEncoder.UNIT;

    @Test
    public void lettersAndDigitsAreDotsAndDashesWithOneUnitGaps() {
        assertArrayEquals(new long[]{0, U, U, 3 * U}, MorseEncoder.encode("A"));
        // The digit 0 is five dashes, with one-unit gaps between them.
        assertArrayEquals(new long[]{0, 3 * U, U, 3 * U, U, 3 * U, U, 3 * U, U, 3 * U}, MorseEncoder.encode("0"));
    }

    @Test
    public void lettersAreThreeUnitsApartAndWordsSeven() {
        // The leading space adds nothing, E gives 0,U, the second E comes after 3U, and the double
        // space still gives a single 7U before T's dash.
        assertArrayEquals(new long[]{0, U, 3 * U, U, 7 * U, 3 * U}, MorseEncoder.encode(" EE  T"));
    }

    @Test
    public void caseIsIgnoredAndUnknownCharactersSkipped() {
        assertArrayEquals(MorseEncoder.encode("SOS 5"), MorseEncoder.encode("s#o!s 5?"));
        // Input with only unknown characters gives an empty array.
        assertArrayEquals(new long[0], MorseEncoder.encode("#!"));
    }
}
