package com.garvotix.fertilityfriend.widget

import com.google.gson.annotations.SerializedName

/** Cycle phase boundaries. */
data class PhaseData(
    @SerializedName("periodEnd")
    val periodEnd: Int = 5,

    @SerializedName("fertileStart")
    val fertileStart: Int = 10,

    @SerializedName("fertileEnd")
    val fertileEnd: Int = 16,

    @SerializedName("cycleLength")
    val cycleLength: Int = 28
)
