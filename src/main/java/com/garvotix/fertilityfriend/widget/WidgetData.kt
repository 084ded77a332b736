/*
 * Holds the widget's snapshot of cycle, phase, ovulation, pregnancy and refresh state, read from
 * JSON by Gson, with each @SerializedName key matching its property name.
 */
package com.garvotix.fertilityfriend.widget

import com.google.gson.annotations.SerializedName

/**
 * Every constructor parameter has a default, so Kotlin also emits a no-argument constructor that
 * Gson can use. Keys missing from the JSON then keep these defaults: an absent cycleLength stays
 * 28, periodLength stays 5, and nullable fields stay null.
 */
data class WidgetData(
    @SerializedName("currentCycleDay") val currentCycleDay: Int = 0,
    @SerializedName("cycleLength") val cycleLength: Int = 28,
    @SerializedName("periodLength") val periodLength: Int = 5,
    @SerializedName("nextPeriodDate") val nextPeriodDate: String? = null,
    @SerializedName("nextPeriodDaysUntil") val nextPeriodDaysUntil: Int? = null,
    @SerializedName("lastUpdated") val lastUpdated: String = "",
    @SerializedName("timelineVersion") val timelineVersion: Int = 0,
    @SerializedName("isVip") val isVip: Boolean = false,
    @SerializedName("phases") val phases: PhaseData? = null,
    @SerializedName("currentPhase") val currentPhase: String? = null,
    @SerializedName("ovulationDay") val ovulationDay: Int? = null,
    @SerializedName("ovulationStatus") val ovulationStatus: String? = null,
    @SerializedName("dpo") val dpo: Int? = null,
    @SerializedName("hasData") val hasData: Boolean = false,
    @SerializedName("specialStatus") val specialStatus: String? = null,
    @SerializedName("needsRefresh") val needsRefresh: Boolean = false,
    @SerializedName("pregnancy") val pregnancy: PregnancyData? = null
)
