/*
 * Wraps a numeric gender code and maps it to a label: 1 is male, 2 is female, anything else is
 * unknown.
 */
package com.evbetia.player.app.event.camera.sony

data class Person(val gender: Int) {

    val genderString: String
        get() {
            val g: String
            when (gender) {
                1 -> g = "male"
                2 -> g = "female"
                else -> g = "unknown"
            }
            return g
        }
}
