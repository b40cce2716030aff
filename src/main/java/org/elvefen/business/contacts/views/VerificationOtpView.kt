/*
 * Shows a row of read-only TextView boxes that mirror the digits typed into one tiny transparent
 * EditText, so the user sees separate boxes while the keyboard edits a single field. The init
 * block reads the box count and size, then setupViews builds the boxes and field and attaches a
 * TextWatcher that sends every change through updateSlots. updateSlots redraws the boxes and hands
 * a full-length code to the listener. setCode and clear write into the same field, so they take
 * the same path as typing.
 */
package org.elvefen.business.contacts.views

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.MainThread
import androidx.appcompat.content.res.AppCompatResources
import org.thoughtcrime.securesms.R

/**
 * A custom OTP input view consisting of a series of TextViews that visually represent
 * a single hidden EditText for input.
 */
class VerificationOtpView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * These defaults are overwritten in init, and a missing attribute falls back to the same
     * values.
     */
    private var otpLength = 6
    private var otpFieldHeight = dpToPx(50)
    private var otpFieldWidth = dpToPx(50) // 0 for weight-based

    /**
     * Box i shows character i of the hidden field's text.
     */
    private val slots = mutableListOf<TextView>()
    private lateinit var hiddenEditText: EditText
    /**
     * Only one listener is kept, so a later setOnCompleteListener replaces the earlier one.
     */
    private var listener: OnCodeEnteredListener? = null

    interface OnCodeEnteredListener {
        fun onCodeComplete(code: String)
    }

    init {
        val arr = context.obtainStyledAttributes(attrs, R.styleable.VerificationOtpView)
        otpLength = arr.getInt(R.styleable.VerificationOtpView_otpFieldCount, 6)
        otpFieldHeight = arr.getDimensionPixelSize(R.styleable.VerificationOtpView_otpFieldHeight, dpToPx(50))
        otpFieldWidth = arr.getDimensionPixelSize(R.styleable.VerificationOtpView_otpFieldWidth, dpToPx(50))
        // The values are already copied into fields, and setupViews must run after this so the
        // boxes use them.
        arr.recycle()

        setupViews()
    }

    private fun setupViews() {
        removeAllViews()

        // Container for slots
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        addView(container, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        for (i in 0 until otpLength) {
            // A positive width gives fixed-size boxes, and zero gives each box an equal share of
            // the row through weight 1. With 8 dp on each side, neighbouring boxes sit 16 dp
            // apart.
            val params = if (otpFieldWidth > 0) {
                LinearLayout.LayoutParams(otpFieldWidth, otpFieldHeight).apply {
                    marginStart = dpToPx(8)
                    marginEnd = dpToPx(8)
                }
            } else {
                LinearLayout.LayoutParams(0, otpFieldHeight, 1f).apply {
                    marginStart = dpToPx(8)
                    marginEnd = dpToPx(8)
                }
            }
            
            val slot = TextView(context).apply {
                layoutParams = params
                gravity = Gravity.CENTER
                textSize = 18f
                setTextColor(AppCompatResources.getColorStateList(context, R.color.signal_text_primary))
                setBackgroundResource(R.drawable.labeled_edit_text_background_inactive)
            }
            slots.add(slot)
            container.addView(slot)
        }

        // Hidden EditText
        hiddenEditText = EditText(context).apply {
            layoutParams = LayoutParams(1, 1) // Hidden but functional
            setBackgroundColor(Color.TRANSPARENT)
            setTextColor(Color.TRANSPARENT)
            isCursorVisible = false
            inputType = InputType.TYPE_CLASS_NUMBER
            // Caps typed text at otpLength characters, so the text never has more characters than
            // there are boxes.
            filters = arrayOf(InputFilter.LengthFilter(otpLength))
        }
        addView(hiddenEditText)

        hiddenEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Runs after every edit, including the setText calls made by setCode and clear.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateSlots(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // A tap on the view focuses the hidden field and opens the keyboard, unless the view is
        // disabled.
        setOnClickListener {
            focusAndShowKeyboard()
        }
    }

    private fun updateSlots(code: String) {
        // For example, the text "12" with six boxes fills boxes 0 and 1 and blanks the other four,
        // so deletions also empty boxes.
        slots.forEachIndexed { index, slot ->
            slot.text = if (index < code.length) code[index].toString() else ""
        }
        
        // Fires again on every change that leaves exactly otpLength characters, and a disabled
        // view reports nothing.
        if (isEnabled && code.length == otpLength) {
            listener?.onCodeComplete(code)
        }
    }

    @MainThread
    fun setOnCompleteListener(listener: OnCodeEnteredListener) {
        this.listener = listener
    }

    /**
     * Set a programmatic code value.
     */
    @MainThread
    fun setCode(code: String) {
        // Longer input is cut to otpLength, and a full-length code reports completion if the view
        // is enabled.
        hiddenEditText.setText(code.take(otpLength))
    }

    @MainThread
    fun clear() {
        // Re-enables first so input is accepted again, and the empty text then blanks every box.
        isEnabled = true
        hiddenEditText.setText("")
    }

    @MainThread
    fun focusAndShowKeyboard() {
        if (!isEnabled) return
        hiddenEditText.requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(hiddenEditText, InputMethodManager.SHOW_IMPLICIT)
    }

    @MainThread
    fun clearFocusAndHideKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the hidden field's window token because that field holds focus and the keyboard.
        imm.hideSoftInputFromWindow(hiddenEditText.windowToken, 0)
        hiddenEditText.clearFocus()
        this.clearFocus()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Guards calls that arrive before setupViews has assigned the lateinit field.
        if (::hiddenEditText.isInitialized) {
            hiddenEditText.isEnabled = enabled
        }
    }

    private fun dpToPx(dp: Int): Int {
        // The result is truncated: 50 dp at density 2.625 gives 131.25, which becomes 131 px.
        val density = context.resources.displayMetrics.density
        return (dp * density).toInt()
    }
}
