/*
 * Renders text in which chosen parts are colored and respond to taps.
 */
package com.brivoto.vpn.ui.widget

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

class SpannableTextView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    class SpannableTextContent(val text: String, val isClickable: Boolean)

    fun setSpannableText(text: String, spanText: String, color: Int, clickSpan: () -> Unit) {
        /**
         * Only the first match of spanText is clickable, and text that lacks spanText gives one
         * part, so the destructuring throws. For example, "Read Terms now" with "Terms" gives
         * "Read ", "Terms" and " now".
         */
        val (before, after) = text.split(spanText, limit = 2)
        val parts = listOf(
            SpannableTextContent(before, false), SpannableTextContent(spanText, true), SpannableTextContent(after, false)
        )
        setSpannableTextMulti(parts, color) { _, _ -> clickSpan() }
    }

    fun setSpannableTextMulti(list: List<SpannableTextContent>, color: Int, clickSpan: (String, Int) -> Unit) {
        val builder = SpannableStringBuilder()
        list.forEachIndexed { index, content ->
            if (!content.isClickable) builder.append(content.text)
            else builder.append(content.text, object : ClickableSpan() {
                // The callback gets the part's text and its index in the list.
                override fun onClick(widget: View) = clickSpan(content.text, index)

                // Sets only the color and skips the base draw state, so the link is drawn with no
                // underline.
                override fun updateDrawState(paint: TextPaint) {
                    paint.color = color
                }
            }, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        text = builder
        // Without LinkMovementMethod the spans would be drawn but would never receive taps.
        movementMethod = LinkMovementMethod.getInstance()
    }
}
