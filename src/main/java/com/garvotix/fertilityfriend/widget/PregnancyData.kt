package com.garvotix.fertilityfriend.widget

import com.google.gson.annotations.SerializedName

/** Pregnancy-mode fields. */
data class PregnancyData(
    @SerializedName("weekNumber")
    val weekNumber: Int = 0,

    @SerializedName("dayOfWeek")
    val dayOfWeek: Int = 0,

    @SerializedName("trimester")
    val trimester: Int = 1,

    @SerializedName("dueDate")
    val dueDate: String? = null,

    @SerializedName("totalWeeks")
    val totalWeeks: Int = 40
)
