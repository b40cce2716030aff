/*
 * Shows campaign records as list rows and reports row actions to an AdvertisementInterface.
 * setData swaps the whole backing list and redraws it, and onBindViewHolder passes each record to
 * ItemViewHolder.bind. bind loads the first file of the first media through Glide, or shows a
 * placeholder, and fills in the budget, audience, id and creation time. The status code then sets
 * the status label's text, icon and colour, and decides whether the row is clickable, shows a pay
 * button or shows a rejection reason. Holders are reused, so bind resets the image request and the
 * row click listener before it sets new values.
 */
package org.elvefen.targeting.advertisement.adapter

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.elvefen.request.models.Campaigns
import org.elvefen.targeting.advertisement.AdvertisementInterface
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.LayoutAdvertisementBinding

class AdvertisementAdapter constructor(
    private val listener: AdvertisementInterface,
) : RecyclerView.Adapter<AdvertisementAdapter.ItemViewHolder>() {

    /**
     * Status codes compared against Campaigns.status in bind; codes not listed here match no
     * branch there.
     */
    companion object {
        const val MODERATING = 2
        const val APPROVED = 3
        const val PAID = 4
        const val UNPAID = 5
        const val ACTIVATE = 6
        const val REJECTED = 7
        const val EXHAUSTED = 8
        const val CANCELED = 9
    }

    /**
     * Public so the fragment view holder can read the last item's id as a paging cursor; setData
     * is the only place the adapter changes it.
     */
    val items: ArrayList<Campaigns> = ArrayList()

    /**
     * Replaces all rows and redraws the whole list, so scroll position is kept but no item
     * animations run.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setData(
        data: List<Campaigns>,
    ) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = LayoutAdvertisementBinding.inflate(inflater, parent, false)

        return ItemViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        items[position].let {
            holder.bind(it)
        }
    }

    /**
     * Copies the text it is given and confirms with a short toast; bind passes the displayed id
     * label, so the label's surrounding wording is copied too.
     */
    private fun copyIdToClipboard(textToCopy: String, context: Context) {
        val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipData = ClipData.newPlainText("Campaign Id", textToCopy)
        clipboardManager.setPrimaryClip(clipData)
        Toast.makeText(context, context.getString(R.string.copied_successfully), Toast.LENGTH_SHORT).show()
    }

    /**
     * Parses an ISO zoned date-time and prints it as day.month.year - hour:minute in the value's
     * own zone, not the device's; input that does not parse throws DateTimeParseException.
     */
    private fun formatTimestamp(input: String): String {
        val zonedDateTime = ZonedDateTime.parse(input)

        val dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm")
        return zonedDateTime.format(dateFormatter)
    }


    /**
     * Inner class so bind can reach the adapter's listener, status constants and helper methods.
     */
    inner class ItemViewHolder constructor(
        private val binding: LayoutAdvertisementBinding,
    ) : RecyclerView.ViewHolder(binding.root) {

        private val context = binding.root.context

        fun bind(data: Campaigns) {
            // Cancels any load still running for this reused view, so an image from a previous row
            // cannot arrive after the new row is bound.
            Glide.with(context).clear(binding.image)
            // getOrNull(0) gives null for missing or empty lists, which falls through to the
            // placeholder.
            val media = data.content?.medias?.getOrNull(0)
            val file = media?.files?.getOrNull(0)
            val size = file?.size
            // Media type 1 shows the file itself, type 2 its preload image
            when (media?.type) {
                1 -> {
                    if (file != null) {
                        file.filename?.let {
                            // Height and width are appended as query parameters; for example, a
                            // size of 300 by 200 gives name?h=300&w=200, and a null size gives
                            // h=null&w=null.
                            loadImage("$it?h=${size?.height}&w=${size?.width}")
                        } ?: setPlaceholder()
                    } else {
                        setPlaceholder()
                    }
                }

                2 -> {
                    if (file != null) {
                        file.preloadFilename?.let {
                            loadImage("$it?h=${size?.height}&w=${size?.width}")
                        } ?: setPlaceholder()
                    } else {
                        setPlaceholder()
                    }
                }

                else -> setPlaceholder()
            }

            // Picks the string resource by day count, 1, 2 to 4, or more; both values are passed
            // as floats, so the resource's format specifiers must accept floating-point arguments.
            when (data.durationDay) {

                1 -> {
                    binding.budgetText.text =
                        String.format(
                            Locale.getDefault(),
                            context.getString(R.string.budget) + " " + context.getString(
                                R.string.tmt_to_one_day,
                                data.prices?.totalBudget?.toFloat(),
                                data.durationDay.toFloat()
                            )
                        )
                }

                2, 3, 4 -> {
                    binding.budgetText.text =
                        String.format(
                            Locale.getDefault(),
                            context.getString(R.string.budget) + " " + context.getString(
                                R.string.tmt_to_some_days,
                                data.prices?.totalBudget?.toFloat(),
                                data.durationDay.toFloat()
                            )
                        )
                }

                else -> {
                    // Also taken when durationDay is null, hence the null-safe conversion here
                    // only.
                    binding.budgetText.text =
                        String.format(
                            Locale.getDefault(),
                            context.getString(R.string.budget) + " " + context.getString(
                                R.string.tmt_to_days,
                                data.prices?.totalBudget?.toFloat(),
                                data.durationDay?.toFloat()
                            )
                        )
                }
            }


            // Falls back to an empty text, so a reused row never keeps the previous title.
            binding.audienceTitle.text = data.audienceTitle ?: ""
            // A null id is shown as the text "null" through the string template.
            binding.idn.text = context.getString(R.string.idn, "${data.id}")
            binding.idn.setOnClickListener { copyIdToClipboard(binding.idn.text.toString(), context) }
            // createdAt is converted with a template, so a null value reaches formatTimestamp as
            // the string "null".
            binding.date.text = formatTimestamp("${data.createdAt}")

            // Cleared first because only PAID, ACTIVATE and EXHAUSTED set a row click listener,
            // and a reused holder may still carry one.
            binding.root.setOnClickListener(null)
            // A status outside the listed codes runs no branch, so the status, pay and reason
            // views keep whatever the previous bind set.
            when (data.status) {
                MODERATING -> {
                    binding.status.text = context.getString(R.string.status_moderating)
                    binding.status.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        AppCompatResources.getDrawable(context, R.drawable.ic_fluent_clock_16_regular),
                        null, null, null
                    )
                    binding.status.setTextColor(
                        AppCompatResources.getColorStateList(context, R.color.orange_700)
                    )
                    // compoundDrawableTintList exists from API 23; on older devices the icon is
                    // shown untinted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        binding.status.compoundDrawableTintList = ColorStateList.valueOf(context.getColor(R.color.orange_700))
                    }
                    binding.pay.isVisible = false
                    binding.reason.isVisible = false
                }

                PAID, ACTIVATE -> {
                    binding.status.text = context.getString(R.string.status_approved)
                    binding.status.setTextColor(
                        AppCompatResources.getColorStateList(context, R.color.signal_colorPrimary)
                    )
                    binding.status.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        AppCompatResources.getDrawable(context, R.drawable.ic_fluent_checkmark_circle_16_regular),
                        null, null, null
                    )
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        binding.status.compoundDrawableTintList = ColorStateList.valueOf(context.getColor(R.color.signal_colorPrimary))
                    }
                    binding.pay.isVisible = false
                    binding.reason.isVisible = false
                    // Only approved, active and exhausted rows open on tap, with the id passed as
                    // text.
                    binding.root.setOnClickListener { listener.onClick("${data.id}") }
                }

                // Approved campaigns still await payment
                APPROVED, UNPAID -> {
                    binding.status.text = context.getString(R.string.status_unpaid)
                    binding.status.setTextColor(
                        AppCompatResources.getColorStateList(context, R.color.signal_alert_primary)
                    )
                    binding.status.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        AppCompatResources.getDrawable(context, R.drawable.ic_fluent_error_circle_16_regular),
                        null, null, null
                    )
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        binding.status.compoundDrawableTintList = ColorStateList.valueOf(context.getColor(R.color.signal_alert_primary))
                    }
                    binding.pay.isVisible = true
                    // Disabled when there is no id, and the click handler checks the id again.
                    binding.pay.isEnabled = data.id != null
                    binding.reason.isVisible = false
                    // The id goes through toLong before becoming text, and the price passed on is
                    // the displayed budget text, including its label, not a number.
                    binding.pay.setOnClickListener {
                        data.id?.let { id ->
                            listener.payment("${id.toLong()}", binding.budgetText.text.toString())
                        }
                    }
                }

                REJECTED -> {
                    binding.status.text = context.getString(R.string.status_rejected)
                    binding.status.setTextColor(
                        AppCompatResources.getColorStateList(context, R.color.signal_alert_primary)
                    )
                    binding.status.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        AppCompatResources.getDrawable(context, R.drawable.ic_fluent_dismiss_circle_16_regular),
                        null, null, null
                    )
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        binding.status.compoundDrawableTintList = ColorStateList.valueOf(context.getColor(R.color.signal_alert_primary))
                    }
                    binding.pay.isVisible = false
                    // A null or empty reason hides the reason view instead of showing the template
                    // with no reason.
                    if (!data.rejectedReason.isNullOrEmpty()) {
                        binding.reason.isVisible = true
                        binding.reason.text = context.getString(R.string.reject_reason, data.rejectedReason)
                    } else {
                        binding.reason.isVisible = false
                    }
                }

                EXHAUSTED -> {
                    binding.status.text = context.getString(R.string.status_expired)
                    binding.status.setTextColor(
                        AppCompatResources.getColorStateList(context, R.color.signal_accent_green)
                    )
                    binding.status.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        AppCompatResources.getDrawable(context, R.drawable.ic_fluent_clock_16_regular),
                        null, null, null
                    )
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        binding.status.compoundDrawableTintList = ColorStateList.valueOf(context.getColor(R.color.signal_accent_green))
                    }
                    binding.pay.isVisible = false
                    binding.reason.isVisible = false
                    binding.root.setOnClickListener { listener.onClick("${data.id}") }
                }

                CANCELED -> {
                    binding.status.text = context.getString(R.string.canceled)
                    binding.status.setTextColor(
                        AppCompatResources.getColorStateList(context, R.color.signal_alert_primary)
                    )
                    binding.status.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        AppCompatResources.getDrawable(context, R.drawable.ic_fluent_dismiss_circle_16_regular),
                        null, null, null
                    )
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        binding.status.compoundDrawableTintList = ColorStateList.valueOf(context.getColor(R.color.signal_alert_primary))
                    }
                    binding.pay.isVisible = false
                    binding.reason.isVisible = false
                }
            }
        }

        /**
         * Caches both source and resized data on disk, scales down to fit inside the view and
         * rounds corners by 16 pixels. The listener returns true in both callbacks, so Glide does
         * not set the result on the target itself. It sets the finished drawable, or the
         * placeholder on failure.
         */
        private fun loadImage(url: String) {
            Glide.with(context)
                .load(url)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .downsample(DownsampleStrategy.CENTER_INSIDE)
                .transform(RoundedCorners(16))
                .listener(object : RequestListener<Drawable> {
                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any?,
                        target: Target<Drawable>,
                        dataSource: DataSource,
                        isFirstResource: Boolean,
                    ): Boolean {
                        binding.image.setImageDrawable(resource)
                        return true
                    }

                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean,
                    ): Boolean {
                        setPlaceholder()
                        return true
                    }

                })
                .into(binding.image)
        }

        /**
         * Shared by missing media, an unknown media type and failed loads.
         */
        internal fun setPlaceholder() {
            binding.image.setImageDrawable(
                AppCompatResources.getDrawable(context, R.drawable.ic_fluent_image_48_regular_1)
            )
        }

    }

}
