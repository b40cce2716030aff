/*
 * Lists Transaction records, one row each, showing category, product, id, amount, a formatted date
 * and a status badge. setData swaps the whole list by reporting every old row as removed and every
 * new one as inserted. Tapping the id copies it to the clipboard and shows a toast. The badge
 * icon, tint and tooltip are chosen by matching the status string against the companion constants.
 */
package org.elvefen.payment.adapters

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.request.models.Transaction
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.LayoutTransactionsItemBinding
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class TransactionsAdapter : RecyclerView.Adapter<TransactionsAdapter.ItemViewHolder>() {

    inner class ItemViewHolder(val binding: LayoutTransactionsItemBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Taken from the row view and used for resources, the clipboard service and toasts.
         */
        val context: Context = itemView.context

        fun bind(items: Transaction) {
            binding.subscription.text = items.categoryText
            binding.type.text = items.productTypeTitle
            // The shown text keeps the "ID:" prefix, and that full text is what the click below
            // copies.
            binding.idn.text = "ID:${items.id}"
            binding.price.text = items.amount?.priceText
            // A null date leaves the field empty; otherwise the value is read as seconds (see
            // convertUnitToDate).
            binding.date.text = items.date?.let { convertUnitToDate(it.toLong()) }
            binding.duration.text = items.productIdText

            binding.idn.setOnClickListener {
                copyIdToClipboard(binding.idn.text.toString(), context)
            }

            // A null status, or one not listed below such as TransactionStatusUnknown, leaves the
            // badge cleared, so nothing from a previously shown row remains.
            binding.badge.setImageDrawable(null)
            binding.badge.imageTintList = null
            // Tooltips exist only from API 26 (Android O), so every tooltip change is guarded by
            // this check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) binding.badge.tooltipText = null
            items.status?.let {
                when (it) {
                    TransactionStatusSuccess -> {
                        binding.badge.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_fluent_checkmark_circle_24_regular))
                        binding.badge.imageTintList = AppCompatResources.getColorStateList(context, R.color.signal_colorPrimary)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) binding.badge.tooltipText = context.getString(R.string.status_success)
                    }

                    TransactionStatusFailed -> {
                        binding.badge.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_fluent_dismiss_circle_24_regular))
                        binding.badge.imageTintList = AppCompatResources.getColorStateList(context, R.color.signal_alert_primary)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) binding.badge.tooltipText = context.getString(R.string.status_error)
                    }

                    // Pending and created statuses share the clock badge and the pending text.
                    TransactionStatusPending, TransactionStatusCreated -> {
                        binding.badge.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_fluent_clock_24_regular))
                        binding.badge.imageTintList = AppCompatResources.getColorStateList(context, R.color.signal_text_primary)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) binding.badge.tooltipText = context.getString(R.string.status_pending)
                    }
                }
            }
        }
    }

    val items: ArrayList<Transaction> = arrayListOf()

    /**
     * Removal of all old rows is reported before the insertion, so both notifications match the
     * list's actual size at that moment. An empty argument just empties the list.
     */
    fun setData(transactions: ArrayList<Transaction>) {
        val itemsSize = items.size
        items.clear()
        notifyItemRangeRemoved(0, itemsSize)

        items.addAll(transactions)
        notifyItemRangeInserted(0, items.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val binding = LayoutTransactionsItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ItemViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val items = items[position]
        holder.bind(items)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        return items.size.toLong()
    }

    /**
     * In bind, these values are compared by plain string equality; TransactionStatusUnknown has no
     * branch there.
     */
    companion object {
        // Payment statuses
        const val TransactionStatusCreated = "TransactionStatusCreated"
        const val TransactionStatusPending = "TransactionStatusPending"
        const val TransactionStatusSuccess = "TransactionStatusSuccess"
        const val TransactionStatusFailed = "TransactionStatusFailed"
        const val TransactionStatusUnknown = "TransactionStatusUnknown"
    }

    /**
     * Puts the text on the system clipboard as plain text labeled "Payment Id", replacing the
     * current clip, then confirms with a short toast.
     */
    private fun copyIdToClipboard(textToCopy: String, context: Context) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Payment Id", textToCopy)
        clipboard.setPrimaryClip(clip)

        val message = context.getString(R.string.copied_successfully)
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    private fun convertUnitToDate(time: Long): String {
        // Multiplies by 1000 because Date takes milliseconds, so a value of 90 becomes 90,000 ms.
        // The result is formatted as day.month.year with 24-hour time, in the device's locale and
        // time zone.
        val date = Date(time * 1000)
        val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
        return sdf.format(date)
    }
}
