/*
 * Outer wrapper for the widget endpoint, holding a success flag and payload.
 */
package com.garvotix.fertilityfriend.widget

import com.google.gson.annotations.SerializedName

data class WidgetApiResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("widget") val widget: WidgetApiData? = null
)
