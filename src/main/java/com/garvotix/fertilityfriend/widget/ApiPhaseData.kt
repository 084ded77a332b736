/*
 * Carries cycle-day limits for the period and fertile window, plus cycle length, mapped from
 * snake_case JSON keys through Gson annotations.
 */
package com.garvotix.fertilityfriend.widget

import com.google.gson.annotations.SerializedName

data class ApiPhaseData(
    @SerializedName("period_end") val periodEnd: Int = 5,
    @SerializedName("fertile_start") val fertileStart: Int = 10,
    @SerializedName("fertile_end") val fertileEnd: Int = 16,
    @SerializedName("cycle_length") val cycleLength: Int = 28
)
