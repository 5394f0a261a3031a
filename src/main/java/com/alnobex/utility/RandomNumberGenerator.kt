package com.alnobex.utility

import java.security.SecureRandom

class RandomNumberGenerator {

    private val ALPHABET= "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
    private val rng = SecureRandom()

    fun randomChar():Char {
        return ALPHABET[rng.nextInt(ALPHABET.length)]
    }

    // Builds a random string of the given length, inserting spacerChar after every `spacing` characters
    // (spacing 0: no spacer)
    fun randomUUID (length: Int, spacing: Int, spacerChar: Char):String {
        val sb = StringBuilder()
        var spacer = 0
        var len = length
        while (len > 0) {
            // The check runs before each character is added, so spacers fall only between
            // characters. For example, length 8 and spacing 4 give 9 characters, such as
            // "AB3D-9XQ2".
            if (spacing > 0 && spacer == spacing) {
                sb.append(spacerChar)
                spacer = 0
            }
            len--
            spacer++
            sb.append(randomChar())
        }
        return sb.toString()
    }
}
