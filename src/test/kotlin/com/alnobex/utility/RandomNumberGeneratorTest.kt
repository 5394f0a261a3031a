package com.alnobex.utility

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RandomNumberGeneratorTest {
    @Test
    fun spacerFallsBetweenGroups() {
        val id = RandomNumberGenerator().randomUUID(8, 4, '-')
        assertEquals(9, id.length)
        assertEquals('-', id[4])
        assertTrue(id.removeRange(4, 5).all { it.isUpperCase() || it.isDigit() })
    }
}
