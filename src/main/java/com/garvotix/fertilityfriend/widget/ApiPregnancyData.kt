/*
 * Carries pregnancy progress (week, day within the week, trimester, an optional due date and total
 * weeks) mapped from snake_case JSON keys through Gson annotations.
 */
package com.garvotix.fertilityfriend.widget

import com.google.gson.annotations.SerializedName

data class ApiPregnancyData(
    @SerializedName("week_number") val weekNumber: Int = 0,
    @SerializedName("day_of_week") val dayOfWeek: Int = 0,
    @SerializedName("trimester") val trimester: Int = 1,
    @SerializedName("due_date") val dueDate: String? = null,
    @SerializedName("total_weeks") val totalWeeks: Int = 40
)
