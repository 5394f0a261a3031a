/*
 * Checks the layout of RandomNumberGenerator.randomUUID: where the spacer goes, and the character
 * set, when a spacing is given and when spacing is 0.
 */
package com.alnobex.utility

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RandomNumberGeneratorTest {
    @Test
    fun spacerFallsBetweenGroups() {
        val id = RandomNumberGenerator().randomUUID(8, 4, '-')
        // Eight characters plus one spacer after the first group of four makes nine.
        assertEquals(9, id.length)
        assertEquals('-', id[4])
        assertTrue(id.removeRange(4, 5).all { it.isUpperCase() || it.isDigit() })
    }

    @Test
    fun idsWithoutSpacingHaveNoSpacer() {
        // chat, group and call room ids are made with spacing 0
        val id = RandomNumberGenerator().randomUUID(16, 0, '&')
        assertEquals(16, id.length)
        assertTrue(id.none { it == '&' })
    }
}
