/*
 * Plain JUnit checks of the distance and text-shaping helpers, run without Android.
 */
package ralleren.ncs;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HelpersTest {

    @Test
    public void distanceIsGreatCircleMetres() {
        // One degree of latitude should come to about 111195 m, within 50 m. Identical points
        // should give exactly 0.
        assertEquals(111195, DistanceCalculator.CalculateDistance(40, -74, 41, -74), 50);
        assertEquals(0, DistanceCalculator.CalculateDistance(40, -74, 40, -74), 0);
    }

    @Test
    public void farsiShapesLettersByNeighbours() {
        // pe-ye-kaf: initial, medial, final; gaf-re-dal-shin: re and dal join nothing after them
        assertEquals("\uFB58\uFBFF\uFB8F", Farsi.Convert("\u067E\u06CC\u06A9"));
        assertEquals("\uFB94\uFEAE\uFEA9\uFEB5", Farsi.Convert("\u06AF\u0631\u062F\u0634"));
        // Text with no shapeable letters should come back unchanged.
        assertEquals("Unable: %s miles", Farsi.Convert("Unable: %s miles"));
    }
}
