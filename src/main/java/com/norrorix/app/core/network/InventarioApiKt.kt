/*
 * Rounds a Double to two decimal places.
 */
package com.norrorix.app.core.network

import kotlin.math.roundToLong

/**
 * Scales by 100, rounds to the nearest Long, then divides back: 3.14159 → 314 → 3.14; NaN throws.
 */
internal fun r2(v: Double): Double = (v * 100).roundToLong() / 100.0
