/*
 * Draws square ARGB bitmaps of a ring: renderCycleWheel draws a cycle or pregnancy wheel, and
 * renderLockedWheel draws a grey ring with a padlock. Both use the same geometry: a stroke 12% of
 * the bitmap side and a radius that keeps the stroke inside the bitmap. Arcs start at 12 o'clock
 * (-90°) and run clockwise. renderCycleWheel paints a background ring, then one of three arc
 * layouts (pregnancy trimesters, phase arcs or a plain period split), then a marker dot, center
 * text and a small watermark, each drawn over the last. Dark mode, read from the context's
 * configuration, only changes the grey tones and text colors.
 */
package com.garvotix.fertilityfriend.widget

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.cos
import kotlin.math.sin

object WheelRenderer {

    // ── Colors ──────────────────────────────────────────────────────
    private const val COLOR_PERIOD = "#f4b3c4"     // pink — period phase
    private const val COLOR_FERTILE = "#6B9E52"    // green — fertile window
    private const val COLOR_LUTEAL = "#ffe1c5"     // peach — estimated luteal
    private const val COLOR_FOLLICULAR = "#D3D3D3"  // gray — before ovulation
    private const val COLOR_MARKER = "#E91E63"     // marker dot — current CD

    // ── Pregnancy trimester colors (pastel) ─────────────────────────
    // 1st trimester — Thistle
    private const val COLOR_TRIMESTER_1 = "#D8BFD8"
    // 2nd trimester — Sky Blue
    private const val COLOR_TRIMESTER_2 = "#A8D8EA"
    // 3rd trimester — Sandy
    private const val COLOR_TRIMESTER_3 = "#FFE4A1"

    /**
     * True only when the night bits of uiMode equal UI_MODE_NIGHT_YES, so an undefined night mode
     * counts as light.
     */
    private fun isDarkMode(context: Context): Boolean {
        val nightMode = context.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK
        return nightMode == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * Render the cycle wheel bitmap.
     * @param size — bitmap size in px
     * @param subtitle — optional smaller text below the center text
     * @param title — optional text replacing the default center text (not used for pregnancy)
     */
    fun renderCycleWheel(context: Context, data: WidgetData, viewType: String, size: Int, subtitle: String? = null, title: String? = null): Bitmap {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val isDark = isDarkMode(context)

        // With size 200 the stroke is 24 and the radius 88, so the ring's outer edge reaches 88 +
        // 12 = 100, the bitmap edge, and the stroke is not clipped.
        val strokeWidth = size * 0.12f
        val radius = (size - strokeWidth) / 2f
        val cx = size / 2f
        val cy = size / 2f
        val rect = RectF(cx - radius, cy - radius, cx + radius, cy + radius)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            this.strokeWidth = strokeWidth
            strokeCap = Paint.Cap.BUTT
        }

        // ── Background ring ──
        paint.color = Color.parseColor(if (isDark) "#333333" else "#E8E8E8")
        // A full grey circle is drawn first, so any part of the ring that the arcs below leave
        // uncovered still shows a track.
        canvas.drawCircle(cx, cy, radius, paint)

        val phases = data.phases
        // The phase data's own cycle length wins over the top-level one, and clamping to 1 keeps
        // the sweep and marker divisions from dividing by zero or going negative.
        val cycleLen = (phases?.cycleLength?.toFloat() ?: data.cycleLength.toFloat()).coerceAtLeast(1f)
        val pregnancy = data.pregnancy

        // ── Pregnancy wheel (3 trimester arcs) ──
        if (data.specialStatus == "pregnant" && pregnancy != null) {
            // Both the status string and the pregnancy data are needed; a pregnant status without
            // data falls through to the cycle layouts.
            drawPregnancyWheel(canvas, rect, paint, pregnancy, cx, cy, radius, strokeWidth)

        } else if (phases != null) {
            drawPhaseArcs(canvas, rect, paint, data, viewType, cycleLen)

        } else {
            // Fallback — simple period/no-period split
            val periodSweep = data.periodLength / cycleLen * 360f
            // Example: periodLength 5 in a 28-day cycle gives 5/28*360 ≈ 64.3° of pink from the
            // top, and the remaining 295.7° is grey.
            paint.color = Color.parseColor(COLOR_PERIOD)
            canvas.drawArc(rect, -90f, periodSweep, false, paint)
            paint.color = Color.parseColor(COLOR_FOLLICULAR)
            canvas.drawArc(rect, -90f + periodSweep, 360f - periodSweep, false, paint)
        }

        // ── Current day marker (not for pregnant) ──
        if (data.currentCycleDay > 0 && data.specialStatus != "pregnant") {
            // Day 1 sits at the top, because the angle is (day-1)/cycleLen of a turn shifted by
            // -90°. Day 15 of 28 gives 14/28*360-90 = 90°, the 6 o'clock point, and days past
            // cycleLen wrap past the top again.
            val markerAngle = Math.toRadians(
                ((data.currentCycleDay - 1).toFloat() / cycleLen * 360f - 90f).toDouble()
            )
            // The dot is centered on the ring's midline; canvas y grows downward, so increasing
            // angles move clockwise.
            val markerX = cx + radius * cos(markerAngle).toFloat()
            val markerY = cy + radius * sin(markerAngle).toFloat()

            val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor(COLOR_MARKER)
                style = Paint.Style.FILL
            }
            // The radius is half the stroke plus 1px, so the dot overhangs the ring by 1px on each
            // side.
            canvas.drawCircle(markerX, markerY, (strokeWidth + 2) / 2f, markerPaint)
        }

        // ── Center text ──
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (isDark) Color.WHITE else Color.DKGRAY
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }

        // A null subtitle and an empty one both choose the large single-line layout.
        val noSubtitle = subtitle.isNullOrEmpty()

        if (data.specialStatus == "pregnant" && pregnancy != null) {
            // Week and day, e.g. weekNumber 20 and dayOfWeek 3 give "20w 3d"; the title parameter
            // is ignored in this branch.
            val text = "${pregnancy.weekNumber}w ${pregnancy.dayOfWeek}d"
            if (!noSubtitle) {
                // Has subtitle — compact layout
                textPaint.textSize = strokeWidth
                // The text size equals the stroke width (12% of size), and the baseline sits 2%
                // above center so that the subtitle fits 10% below it.
                canvas.drawText(text, cx, cy - size * 0.02f, textPaint)
                drawSubtitle(canvas, subtitle!!, cx, cy + size * 0.1f, size, isDark)
            } else {
                // No subtitle — large centered text
                textPaint.textSize = size * 0.14f
                // drawText places text on its baseline, so dropping the baseline a third of the
                // text size below center roughly centers the glyphs vertically.
                canvas.drawText(text, cx, cy + textPaint.textSize / 3, textPaint)
            }
        } else {
            // title replaces the default "CD NN" text
            val effectiveText = title ?: "CD ${data.currentCycleDay}"
            if (!noSubtitle) {
                // Has subtitle — compact layout
                textPaint.textSize = size * 0.14f
                canvas.drawText(effectiveText, cx, cy - size * 0.02f, textPaint)
                drawSubtitle(canvas, subtitle!!, cx, cy + size * 0.10f, size, isDark)
            } else {
                // No subtitle — large centered day number
                textPaint.textSize = size * 0.14f
                canvas.drawText(effectiveText, cx, cy + textPaint.textSize / 3, textPaint)
            }
        }

        // ── Brand watermark at bottom ──
        val brandPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor(if (isDark) "#444444" else "#CCCCCC")
            textAlign = Paint.Align.CENTER
            textSize = size * 0.06f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        // The watermark baseline is 30% of the size below center, inside the ring: on a 200px
        // bitmap that is 60px down, while the ring's inner edge is 76px from center.
        canvas.drawText("FF", cx, cy + size * 0.30f, brandPaint)

        return bitmap
    }

    /**
     * Shared by both renderers; the default text size is 8% of the bitmap side, and the locked
     * wheel passes 6% for its second line.
     */
    private fun drawSubtitle(canvas: Canvas, text: String, cx: Float, cy: Float, size: Int, isDark: Boolean, textSize: Float = size * 0.08f) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor(if (isDark) "#AAAAAA" else "#888888")
            textAlign = Paint.Align.CENTER
            this.textSize = textSize
            typeface = Typeface.DEFAULT
        }
        canvas.drawText(text, cx, cy, paint)
    }

    /**
     * Day counts become angles by day/cl*360. Start offsets use fertileStart-1 while end offsets
     * use periodEnd and fertileEnd, so these arcs treat those days as 1-based inclusive bounds.
     */
    private fun drawPhaseArcs(
        canvas: Canvas, rect: RectF, paint: Paint,
        data: WidgetData, viewType: String, cl: Float
    ) {
        // Draws nothing if phases is null, although renderCycleWheel only calls this when phases
        // is set.
        val phases = data.phases ?: return
        // Pink covers days 1 through periodEnd, starting at the top in both branches below.
        val periodSweep = phases.periodEnd / cl * 360f
        paint.color = Color.parseColor(COLOR_PERIOD)
        canvas.drawArc(rect, -90f, periodSweep, false, paint)

        // Fertile and luteal arcs only for the VIP ovulation view with ovulation detected
        // (or predicted and not yet past the fertile window); otherwise gray after the period
        val ovDetected = viewType == "ovulation" && data.isVip
            && (data.ovulationStatus == "detected" ||
                (data.ovulationStatus == "predicted" && data.currentCycleDay <= phases.fertileEnd))

        // Example: with status predicted and fertileEnd 16, day 16 still shows the full layout and
        // day 17 falls back to pink plus one grey arc.
        if (!ovDetected) {
            paint.color = Color.parseColor(COLOR_FOLLICULAR)
            canvas.drawArc(rect, -90f + periodSweep, 360f - periodSweep, false, paint)
            return
        }

        // Example with cl 28, periodEnd 5, fertileStart 11 and fertileEnd 16: the period ends at
        // ≈64.3°, and the fertile window starts at 10/28*360 ≈ 128.6° and ends at ≈205.7°.
        val periodEnd = phases.periodEnd / cl * 360f
        val fertileStart = (phases.fertileStart - 1) / cl * 360f
        val fertileEnd = phases.fertileEnd / cl * 360f

        // Follicular gap between period and fertile
        val gapSweep = (phases.fertileStart - phases.periodEnd - 1) / cl * 360f
        // With those numbers gapSweep is (11-5-1)/28*360 ≈ 64.3°, filling 64.3° to 128.6°. A
        // fertile window starting the day after the period ends gives 0, and no arc is drawn.
        if (gapSweep > 0f) {
            paint.color = Color.parseColor(COLOR_FOLLICULAR)
            canvas.drawArc(rect, -90f + periodEnd, gapSweep, false, paint)
        }

        // Fertile window (green)
        val fertileSweep = (phases.fertileEnd - phases.fertileStart + 1) / cl * 360f
        // The window is an inclusive day count: 16-11+1 = 6 days ≈ 77.1°, ending exactly at
        // fertileEnd's angle.
        paint.color = Color.parseColor(COLOR_FERTILE)
        canvas.drawArc(rect, -90f + fertileStart, fertileSweep, false, paint)

        // Luteal phase (estimated, peach)
        val lutealSweep = (cl.toInt() - phases.fertileEnd) / cl * 360f
        // The luteal arc runs from fertileEnd to the whole-day cycle end, (28-16)/28*360 ≈ 154.3°,
        // which closes the circle; a fertile window that reaches the cycle end leaves nothing to
        // draw.
        if (lutealSweep > 0f) {
            paint.color = Color.parseColor(COLOR_LUTEAL)
            canvas.drawArc(rect, -90f + fertileEnd, lutealSweep, false, paint)
        }
    }

    // ── Pregnancy wheel — 3 trimester arcs with trimester-specific colors ──
    private fun drawPregnancyWheel(
        canvas: Canvas, rect: RectF, paint: Paint,
        pregnancy: PregnancyData, cx: Float, cy: Float,
        radius: Float, strokeWidth: Float
    ) {
        // The sweeps are fractions of totalWeeks, so the full circle is the whole pregnancy. With
        // 40 weeks, trimester 1 gets 108°, trimester 2 126° and trimester 3 the remaining 126°.
        val totalWeeks = pregnancy.totalWeeks.toFloat()

        // Trimester 1: first 12 weeks (Thistle)
        val t1Sweep = 12f / totalWeeks * 360f
        paint.color = Color.parseColor(COLOR_TRIMESTER_1)
        canvas.drawArc(rect, -90f, t1Sweep, false, paint)

        // Trimester 2: next 14 weeks (Sky Blue)
        val t2Sweep = 14f / totalWeeks * 360f
        paint.color = Color.parseColor(COLOR_TRIMESTER_2)
        canvas.drawArc(rect, -90f + t1Sweep, t2Sweep, false, paint)

        // Trimester 3: remaining weeks (Sandy)
        val t3Sweep = 360f - t1Sweep - t2Sweep
        // The third sweep is whatever is left of 360°, so the arcs end back at the top whatever
        // totalWeeks is.
        paint.color = Color.parseColor(COLOR_TRIMESTER_3)
        canvas.drawArc(rect, -90f + t1Sweep + t2Sweep, t3Sweep, false, paint)

        // Current week marker dot (position within total pregnancy, not current trimester)
        val markerAngle = Math.toRadians(
            ((pregnancy.weekNumber + pregnancy.dayOfWeek / 7.0f) / totalWeeks * 360f - 90f).toDouble()
        )
        // Week 20, day 3 of 40 gives (20+3/7)/40*360-90 ≈ 93.9°, just past 6 o'clock.
        val markerX = cx + radius * cos(markerAngle).toFloat()
        val markerY = cy + radius * sin(markerAngle).toFloat()

        val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor(COLOR_MARKER)
            style = Paint.Style.FILL
        }
        canvas.drawCircle(markerX, markerY, (strokeWidth + 2) / 2f, markerPaint)
    }

    /**
     * Render the locked wheel bitmap — grey wheel with lock icon.
     */
    fun renderLockedWheel(context: Context, size: Int, subtitle: String? = null, subtitle2: String? = null): Bitmap {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val isDark = isDarkMode(context)

        val cx = size / 2f
        val cy = size / 2f
        // Uses the same stroke and radius formulas as renderCycleWheel, so locked and unlocked
        // wheels line up at the same size.
        val strokeWidth = size * 0.12f
        val radius = (size - strokeWidth) / 2f

        // Grey ring
        val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            this.strokeWidth = strokeWidth
            color = Color.parseColor(if (isDark) "#333333" else "#E0E0E0")
        }
        canvas.drawCircle(cx, cy, radius, ringPaint)

        // Lock icon — drawn from a rounded rect and an arc
        val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.GRAY
            style = Paint.Style.STROKE
            this.strokeWidth = size * 0.03f
        }
        // All padlock parts scale from lockSize, 15% of the bitmap side.
        val lockSize = size * 0.15f

        // Lock body (rounded rect)
        val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.GRAY
            style = Paint.Style.FILL
        }
        val lockTop = if (subtitle != null) cy - size * 0.04f else cy
        // The body is 1.2 lockSize wide and 0.9 lockSize tall, running from 0.1 above lockTop to
        // 0.8 below it, with corners rounded by 0.1 lockSize.
        canvas.drawRoundRect(
            cx - lockSize * 0.6f, lockTop - lockSize * 0.1f,
            cx + lockSize * 0.6f, lockTop + lockSize * 0.8f,
            lockSize * 0.1f, lockSize * 0.1f,
            bodyPaint
        )

        // Lock shackle (arc)
        canvas.drawArc(cx - lockSize * 0.4f, lockTop - lockSize * 0.7f,
            cx + lockSize * 0.4f, lockTop + lockSize * 0.1f,
            180f, 180f, false, iconPaint)

        // Subtitle text
        if (!subtitle.isNullOrEmpty()) {
            // The subtitle baseline is 16% of the size below center; the second line sits 7%
            // lower, at 23%.
            drawSubtitle(canvas, subtitle, cx, cy + size * 0.16f, size, isDark)
        }

        // Second, smaller subtitle line
        if (!subtitle2.isNullOrEmpty()) {
            drawSubtitle(canvas, subtitle2, cx, cy + size * 0.23f, size, isDark, size * 0.06f)
        }

        return bitmap
    }
}
