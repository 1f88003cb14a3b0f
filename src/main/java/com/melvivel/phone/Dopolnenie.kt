/*
 * Holds one shared volatile RazdelKamery reference, which stays null until assigned.
 */
package com.melvivel.phone

object Dopolnenie {
    @Volatile var kamery: RazdelKamery? = null
}
