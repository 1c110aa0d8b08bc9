/*
 * Binds the feedback strings to checkable rows and reports taps to a single listener. The checked
 * row is read from FeedbackActivity.selectedIndex only when a row binds. So after that index
 * changes, the caller must rebind the rows for the check to move.
 */
package com.github.shadowsocks.fragment.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView
import com.github.shadowsocks.FeedbackActivity
import com.github.shadowsocks.R

/**
 * Feedback choices, one checkable row each; the row at FeedbackActivity.selectedIndex is checked.
 */
class FeedbackAdapter(context: Context, private val items: Array<String>) :
    RecyclerView.Adapter<FeedbackAdapter.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)
    private var onItemClick: ((View, Int) -> Unit)? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: CheckedTextView = view.findViewById(android.R.id.text1)
    }

    /**
     * The listener gets the tapped row and its adapter position.
     */
    fun setOnItemClick(listener: (View, Int) -> Unit) {
        onItemClick = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(inflater.inflate(R.layout.item_feedback, parent, false))
        // The listener is set once per holder and reads the position at click time, because a
        // holder is reused for other rows.
        holder.itemView.setOnClickListener { view ->
            val position = holder.bindingAdapterPosition
            // NO_POSITION means the row is no longer bound, so the tap is dropped; with no
            // listener set, taps do nothing.
            if (position != RecyclerView.NO_POSITION) onItemClick?.invoke(view, position)
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.text.text = items[position]
        holder.text.isChecked = position == FeedbackActivity.selectedIndex
    }

    override fun getItemCount(): Int = items.size
}
