/*
 * Holds one day's snapshot of cycle and pregnancy figures, mapped from JSON keys by Gson
 * annotations, and merges it into a WidgetData through toWidgetData. Fields the entry does not
 * carry, plus pregnancy due date and total weeks, come from the base data passed in.
 */
package com.garvotix.fertilityfriend.widget

import com.google.gson.annotations.SerializedName

/**
 * A single day entry in the widget timeline.
 */
data class TimelineEntry(
    @SerializedName("date") val date: String = "",
    @SerializedName("timelineVersion") val timelineVersion: Int = 0,
    @SerializedName("currentCycleDay") val currentCycleDay: Int = 0,
    @SerializedName("cycleLength") val cycleLength: Int = 28,
    @SerializedName("periodLength") val periodLength: Int = 5,
    @SerializedName("nextPeriodDate") val nextPeriodDate: String? = null,
    @SerializedName("nextPeriodDaysUntil") val nextPeriodDaysUntil: Int = 0,
    @SerializedName("hasData") val hasData: Boolean = false,
    @SerializedName("isVip") val isVip: Boolean = false,
    @SerializedName("phases") val phases: PhaseData? = null,
    @SerializedName("currentPhase") val currentPhase: String? = null,
    @SerializedName("ovulationDay") val ovulationDay: Int? = null,
    @SerializedName("ovulationStatus") val ovulationStatus: String? = null,
    @SerializedName("dpo") val dpo: Int? = null,
    @SerializedName("specialStatus") val specialStatus: String? = null,
    @SerializedName("pregnancyWeek") val pregnancyWeek: Int? = null,
    @SerializedName("pregnancyDay") val pregnancyDay: Int? = null,
    @SerializedName("trimester") val trimester: Int? = null,
    @SerializedName("needsRefresh") val needsRefresh: Boolean = false
) {
    /**
     * Convert a timeline entry into a WidgetData object,
     * keeping the fields this entry does not carry from the provided base data.
     */
    fun toWidgetData(baseData: WidgetData): WidgetData {
        // Starting from copy keeps every WidgetData field not named here. Only phases falls back
        // to the base value when null; the other nullable fields overwrite the base, even with
        // null.
        return baseData.copy(
            currentCycleDay = currentCycleDay,
            cycleLength = cycleLength,
            periodLength = periodLength,
            nextPeriodDate = nextPeriodDate,
            nextPeriodDaysUntil = nextPeriodDaysUntil,
            phases = phases ?: baseData.phases,
            currentPhase = currentPhase,
            ovulationDay = ovulationDay,
            ovulationStatus = ovulationStatus,
            dpo = dpo,
            hasData = hasData,
            specialStatus = specialStatus,
            needsRefresh = needsRefresh,
            pregnancy = if (pregnancyWeek != null && pregnancyDay != null && trimester != null) {
                // Built only when week, day and trimester are all present. With week 12, day 3,
                // trimester 1 and no base pregnancy, dueDate is null and totalWeeks is 40.
                PregnancyData(
                    weekNumber = pregnancyWeek,
                    dayOfWeek = pregnancyDay,
                    trimester = trimester,
                    dueDate = baseData.pregnancy?.dueDate,
                    totalWeeks = baseData.pregnancy?.totalWeeks ?: 40
                )
            } else {
                // If any of the three pregnancy fields is missing, pregnancy is cleared, even when
                // the base data had one.
                null
            }
        )
    }
}
