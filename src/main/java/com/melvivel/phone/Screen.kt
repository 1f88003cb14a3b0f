/*
 * Defines a fixed set of five screen values as an enum.
 */
package com.melvivel.phone

enum class Screen { HOME, CONNECT, LIBRARY, POMOSHCH, KAMERY }
