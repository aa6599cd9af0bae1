/*
 * Binds one screen entry to a list row. The row's child views are looked up once, when the holder
 * is created. Each bind then loads the preview image with Glide, with loading and error
 * placeholders, and fills in the name and a date line. Clicks go back to the shared listener: a
 * row click reports the adapter position, and the optional more button passes its own view.
 */
package com.evbetia.player.app.presentation.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.evbetia.android.player.R
import com.evbetia.player.app.presentation.listener.IScreensElementClickListener
import com.evbetia.player.app.service.content.ScreenEntity

import java.text.SimpleDateFormat
import java.util.Calendar

class ScreensViewHolder(
    itemView: View,
    private val clickListener: IScreensElementClickListener
) : BaseScreensViewHolder(itemView) {

    private lateinit var container: View
    private lateinit var image: ImageView
    private lateinit var title: TextView
    private lateinit var date: TextView
    private lateinit var time: TextView
    /**
     * Nullable because findViewById returns null when the layout has no button_more, and the safe
     * calls then skip click wiring and visibility changes.
     */
    private var moreButton: ImageView? = null

    init {
        initViews()
    }

    private fun initViews() {
        container = itemView.findViewById(R.id.container)
        image = itemView.findViewById(R.id.image)
        moreButton = itemView.findViewById(R.id.button_more)
        moreButton?.setOnClickListener { clickListener.onMoreClick(it) }
        title = itemView.findViewById(R.id.title)
        date = itemView.findViewById(R.id.date)
        time = itemView.findViewById(R.id.time)
    }

    override fun setShowMoreButtonVisibility(isVisible: Boolean) {
        moreButton?.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    override fun bind(screenEntity: ScreenEntity) {
        setData(screenEntity)
    }

    private fun setData(screenEntity: ScreenEntity) {
        Glide.with(image)
            .load(screenEntity.fullPreviewUrl)
            .placeholder(R.drawable.screen_element_loading_placeholder)
            .error(R.drawable.screen_element_error_placeholder)
            .into(image)

        title.text = screenEntity.name
        // A null or zero timestamp counts as never modified and shows a dash. Any other value is
        // formatted in the device's default time zone as day/month/two-digit year after the word
        // Updated.
        if (screenEntity.modified == null || screenEntity.modified == 0L) {
            date.text = "-"
        } else {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = (screenEntity.modified as Long)
            val simpleDate = SimpleDateFormat("dd/MM/yy")
            date.text = "Updated " + simpleDate.format(calendar.time)
        }

        // The time field is always a dash here, whatever the entity holds.
        time.text = "-"

        // adapterPosition is read when the click happens, not at bind, so the listener gets the
        // row's current position.
        container.setOnClickListener {
            clickListener.onElementClick(
                adapterPosition
            )
        }
    }

}
