/*
 * Stacks one GraphView per ECG series with equal heights and feeds each one its newest points.
 * initializeForECGMode rebuilds the children for a mode, and datasets arrive by series index and
 * are drawn on the UI thread. Each GraphView scales its points to fill itself: the first-to-last
 * time span fills the width, and the lowest-to-highest value span fills the height.
 */
package com.example.myapplication.graph

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/**
 * Holds one ECG graph per series: one in modes 0 and 1, three in mode 3.
 */
class GraphViewContainer(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /** How many of the latest points a graph draws. */
    val kVisiblePoints = 1000

    fun initializeForECGMode(ecgMode: UInt) {
        removeAllViews()
        // An unknown mode makes no graph, so later datasets find no child and are dropped.
        val graphCount = when (ecgMode) {
            0u, 1u -> 1
            3u -> 3
            else -> 0
        }
        repeat(graphCount) {
            // A height of 0 with weight 1 shares the height equally, so three graphs each get a
            // third.
            addView(GraphView(context), LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    /** May be called on any thread; the points are copied here and drawn on the UI thread. */
    fun passGraphDataset(points: List<GraphPoint>, index: Int) {
        // takeLast keeps the newest points: from 1500, points 501 to 1500.
        val latestPoints = ArrayList(points.takeLast(kVisiblePoints))
        // An index with no graph, or a child that is not a GraphView, drops the dataset.
        post { (getChildAt(index) as? GraphView)?.points = latestPoints }
    }
}

/**
 * Draws its points as a line, time along x, the value range filling the height.
 */
class GraphView(context: Context) : View(context) {
    private val _paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.RED
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }

    /**
     * Each new list redraws the view.
     */
    var points: List<GraphPoint> = emptyList()
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        // A line needs two points; with fewer, nothing is drawn.
        if (points.size < 2) {
            return
        }
        val firstTimestamp = points.first().timestamp
        // The 1 ms and 1e-9 floors avoid dividing by zero when all points share one time or one
        // value; a flat line then sits at the bottom.
        val timeRange = maxOf(1L, points.last().timestamp - firstTimestamp).toFloat()
        val minValue = points.minOf { it.value }
        val valueRange = maxOf(1e-9, points.maxOf { it.value } - minValue)
        val path = Path()
        // x example: with a width of 1000 and a span of 4000 ms, a point 1000 ms after the first
        // lands at 250.
        points.forEachIndexed { i, point ->
            val x = (point.timestamp - firstTimestamp) * width / timeRange
            // Flipped because screen y grows downward: the lowest value sits at the bottom and the
            // highest at 0. With values 0 to 2 and a height of 300, a value of 1 lands at 150.
            val y = (height - (point.value - minValue) / valueRange * height).toFloat()
            if (0 == i) path.moveTo(x, y) else path.lineTo(x, y)
        }
        canvas.drawPath(path, _paint)
    }
}
