/*
 * Holds plain text only; newPlainText ignores the label and turns null text into an empty string.
 */
package android.content

class ClipData(private val text: String) {
    fun getText(): String = text

    companion object {
        fun newPlainText(label: CharSequence?, text: CharSequence?): ClipData {
            return ClipData(text?.toString().orEmpty())
        }
    }
}
