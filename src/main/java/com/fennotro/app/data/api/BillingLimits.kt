/*
 * Plan limits; omitted constructor arguments take defaults, for example storyHours 24 and pins 3.
 */
package com.fennotro.app.data.api

data class BillingLimits(
    val uploadBytes: Long = 0,
    val docBytes: Long = 0,
    val storyHours: Int = 24,
    val storiesPerDay: Int = 10,
    val pins: Int = 3
)
