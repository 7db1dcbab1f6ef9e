package com.galvalia.kaidan.ui.dashboard

import org.junit.Assert.assertEquals
import org.junit.Test

class SeriesOfTest {
    /** The dashboard's "App <series>" scope: numbers the app made carry the series before or after the sequence. */
    @Test fun seriesOfAppNumbersOnly() {
        assertEquals(listOf("A1", "A1", "", ""), listOf("CS-A1-00042", "IV-00042-A1", "CS-000002", "IV-S00001").map(::seriesOf))
    }
}
