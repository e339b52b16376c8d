/*
 * Checks two small model helpers. DateFormats formats a millisecond time as an RFC date and parses
 * it back, with null for null or an unrecognised pattern. MPLatLngBounds.Builder grows a box from
 * the points it includes.
 */
package com.quadarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    @Test
    public void rfcDatesRoundTripAndUnknownFormatsGiveNull() {
        long time = 1_700_000_123_000L;
        // The RFC text has second precision, so the round trip holds here only because this time
        // ends in 000 ms.
        assertEquals(time, DateFormats.parseDate(DateFormats.formatRfc(time)).getTime());
        assertEquals(time, DateFormats.parseDate("Tue, 14 Nov 2023 22:15:23 GMT").getTime());
        assertNotNull(DateFormats.parseDate("2023-11-14"));
        assertNull(DateFormats.parseDate("14/11/2023"));
        assertNull(DateFormats.parseDate(null));
    }

    @Test
    public void boundsContainAndCentre() {
        MPLatLngBounds bounds = new MPLatLngBounds.Builder().include(new MPLatLng(50, 50)).include(new MPLatLng(45, 45)).build();
        assertEquals(new MPLatLng(45, 45), bounds.getSouthWest());
        // The centre is the midpoint of each axis: (45 + 50) / 2 = 47.5.
        assertEquals(new MPLatLng(47.5, 47.5), bounds.getCenter());
        // The point lies on the north edge, so edges count as inside.
        assertTrue(bounds.contains(new MPLatLng(50, 45)));
        assertFalse(bounds.contains(new MPLatLng(50.1, 47)));
        // A builder with no included point cannot make bounds.
        assertThrows(IllegalArgumentException.class, () -> new MPLatLngBounds.Builder().build());
    }
}
