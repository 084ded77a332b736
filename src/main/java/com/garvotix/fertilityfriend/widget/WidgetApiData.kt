/*
 * Converts the widget payload from the server, read by Gson through its snake_case JSON keys, into
 * the app's WidgetData model. Every parameter has a default, so Kotlin generates a no-argument
 * constructor and keys missing from the JSON keep values such as a 28-day cycle. The nested phase
 * and pregnancy objects are rebuilt as their app-side types.
 */
package com.garvotix.fertilityfriend.widget

import com.google.gson.annotations.SerializedName

data class WidgetApiData(
    @SerializedName("current_cycle_day") val currentCycleDay: Int = 0,
    @SerializedName("cycle_length") val cycleLength: Int = 28,
    @SerializedName("period_length") val periodLength: Int = 5,
    @SerializedName("next_period_date") val nextPeriodDate: String? = null,
    @SerializedName("next_period_days_until") val nextPeriodDaysUntil: Int? = null,
    @SerializedName("is_vip") val isVip: Boolean = false,
    @SerializedName("has_data") val hasData: Boolean = false,
    @SerializedName("phases") val phases: ApiPhaseData? = null,
    @SerializedName("current_phase") val currentPhase: String? = null,
    @SerializedName("ovulation_day") val ovulationDay: Int? = null,
    @SerializedName("ovulation_status") val ovulationStatus: String? = null,
    @SerializedName("dpo") val dpo: Int? = null,
    @SerializedName("special_status") val specialStatus: String? = null,
    @SerializedName("pregnancy") val pregnancy: ApiPregnancyData? = null
) {
    /**
     * Each call stamps lastUpdated with the current epoch milliseconds as text and sets
     * timelineVersion to 0, so converting the same payload twice gives unequal results.
     */
    fun toWidgetData(): WidgetData {
        return WidgetData(
            currentCycleDay = currentCycleDay,
            cycleLength = cycleLength,
            periodLength = periodLength,
            nextPeriodDate = nextPeriodDate,
            nextPeriodDaysUntil = nextPeriodDaysUntil,
            lastUpdated = System.currentTimeMillis().toString(),
            timelineVersion = 0,
            isVip = isVip,
            hasData = hasData,
            phases = phases?.let {
                // This phase cycle length comes from the nested object, not the top-level
                // cycleLength; a missing phases block stays null.
                PhaseData(
                    periodEnd = it.periodEnd,
                    fertileStart = it.fertileStart,
                    fertileEnd = it.fertileEnd,
                    cycleLength = it.cycleLength
                )
            },
            currentPhase = currentPhase,
            ovulationDay = ovulationDay,
            ovulationStatus = ovulationStatus,
            dpo = dpo,
            specialStatus = specialStatus,
            pregnancy = pregnancy?.let {
                // The result is likewise null when the payload has no pregnancy block.
                PregnancyData(
                    weekNumber = it.weekNumber,
                    dayOfWeek = it.dayOfWeek,
                    trimester = it.trimester,
                    dueDate = it.dueDate,
                    totalWeeks = it.totalWeeks
                )
            }
        )
    }
}
