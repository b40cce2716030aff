package org.elvefen.comments.view

import android.content.Context
import android.text.InputFilter
import android.text.Spanned
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * The comment field of [CommentsBottomSheet]. It takes at most [MAX_LENGTH] characters; input cut
 * at that limit (typed or pasted) is reported to the error listener, after the edit is applied.
 */
class CommentInputEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    private var onInputError: (() -> Unit)? = null

    init {
        filters = arrayOf(object : InputFilter.LengthFilter(MAX_LENGTH) {
            override fun filter(
                source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int
            ): CharSequence? = super.filter(source, start, end, dest, dstart, dend)
                ?.also { post { onInputError?.invoke() } }
        })
    }

    fun setOnInputErrorListener(listener: () -> Unit) {
        onInputError = listener
    }

    companion object {
        const val MAX_LENGTH = 2000
    }
}
