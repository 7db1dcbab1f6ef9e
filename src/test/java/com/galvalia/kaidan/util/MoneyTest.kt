/*
 * Checks half-up rounding to two places, NaN rounding to 0, the RM format, plain() dropping
 * trailing zeros, and Dates.date turning ISO text into day/month/year while returning unparsable
 * text unchanged.
 */
package com.galvalia.kaidan.util

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MoneyTest {
    @Test fun roundsHalfUpWithoutBinaryNoise() {
        // 2.675 has no exact double and sits just below itself, so naive rounding gives 2.67,
        // whereas 2.68 is expected here.
        assertEquals(2.68, Money.round2(2.675), 0.0)
        assertEquals(0.0, Money.round2(Double.NaN), 0.0)
        assertEquals("RM 1,234.50", Money.rm(1234.5))
    }

    @Test fun plainDropsTrailingZeros() {
        assertEquals("3", 3.0.plain())
        assertEquals("2.5", 2.50.plain())
        assertEquals("2.5", plain(2.50))
        assertEquals("1234.50", Money.format2(1234.5))
    }

    @Test fun datesCutIsoAndKeepUnparsable() {
        assertEquals("05/03/2024", Dates.date("2024-03-05T10:00"))
        assertEquals("bad", Dates.date("bad"))
    }
}
