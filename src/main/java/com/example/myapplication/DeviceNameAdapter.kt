/*
 * Backs the RecyclerView of found devices with a list of display names. add appends one row and
 * reports only that insert, clear empties the list, and a tapped row passes its position to the
 * listener set last.
 */
package com.example.myapplication

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The device list: one row per discovered device, in the order found.
 */
class DeviceNameAdapter : RecyclerView.Adapter<DeviceNameAdapter.ViewHolder>() {
    class ViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    private val _deviceNames = ArrayList<String>()
    private var _onItemClickListener: ((Int) -> Unit)? = null

    fun add(deviceName: String) {
        _deviceNames.add(deviceName)
        notifyItemInserted(_deviceNames.size - 1)
    }

    fun clear() {
        _deviceNames.clear()
        // Every row goes at once, so the whole set is reported as changed.
        notifyDataSetChanged()
    }

    /** The listener receives the position of the tapped row. */
    fun setOnItemClickListener(listener: (Int) -> Unit) {
        _onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
        val holder = ViewHolder(view as TextView)
        // The position is read at tap time, because one holder is rebound to other rows as the
        // list scrolls. The listener field is also read on each tap, so a listener set after the
        // rows exist still applies.
        view.setOnClickListener { _onItemClickListener?.invoke(holder.adapterPosition) }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.textView.text = _deviceNames[position]
    }

    override fun getItemCount() = _deviceNames.size
}
