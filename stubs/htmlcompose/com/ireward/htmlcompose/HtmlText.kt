// Stands in for the com.ireward.htmlcompose library, which no registry serves: the same
// HtmlText(text, modifier, style) call, showing HTML as text with bold, italic and underline.
package com.ireward.htmlcompose

import android.graphics.Typeface
import android.text.Html
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

@Composable
fun HtmlText(text: String, modifier: Modifier = Modifier, style: TextStyle = TextStyle.Default) {
    val annotated = remember(text) { htmlToAnnotatedString(text) }
    Text(text = annotated, modifier = modifier, style = style)
}

private fun htmlToAnnotatedString(html: String): AnnotatedString {
    // Html.fromHtml parses the markup; its spans become SpanStyles over the same ranges.
    val spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)
    return buildAnnotatedString {
        append(spanned.toString().trimEnd())
        for (span in spanned.getSpans(0, spanned.length, Any::class.java)) {
            val start = spanned.getSpanStart(span)
            val end = minOf(spanned.getSpanEnd(span), length)
            if (start >= end) continue
            val spanStyle = when {
                span is UnderlineSpan -> SpanStyle(textDecoration = TextDecoration.Underline)
                span is StyleSpan && span.style == Typeface.BOLD -> SpanStyle(fontWeight = FontWeight.Bold)
                span is StyleSpan && span.style == Typeface.ITALIC -> SpanStyle(fontStyle = FontStyle.Italic)
                span is StyleSpan && span.style == Typeface.BOLD_ITALIC ->
                    SpanStyle(fontWeight = FontWeight.Bold, fontStyle = FontStyle.Italic)
                else -> null
            }
            spanStyle?.let { addStyle(it, start, end) }
        }
    }
}
