/*
 * Groups the firmware update's progress views, so one call ends the indeterminate spinner, moves
 * the bar and shows the number.
 */
package com.example.myapplication.bluetooth.dfu

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.example.myapplication.R

/**
 * The firmware update's progress views: the bar, two status texts and the percentage beside the bar.
 */
class ProgressBarWrapper(private val mProgressBar: ProgressBar, val mText1: TextView?, val mText2: TextView?) {
    /**
     * Looked up from the bar's root view, so it is null when the layout has no such view, and the
     * percentage text is then skipped.
     */
    val mTextPercentage: TextView? = mProgressBar.rootView.findViewById(R.id.textViewPercentage)

    fun setIndeterminate(isIndeterminate: Boolean) {
        mProgressBar.isIndeterminate = isIndeterminate
    }

    /**
     * For example, 42 sets the bar to 42 and shows "42%".
     */
    fun setProgress(percent: Int) {
        mProgressBar.isIndeterminate = false
        mProgressBar.progress = percent
        mTextPercentage?.text = "$percent%"
        mTextPercentage?.visibility = View.VISIBLE
    }
}
