/*
 * Toast keeps its text, and show() publishes it to one shared StateFlow that Compose can observe.
 * A later show replaces the earlier message, and clearToast() empties it.
 */
package android.widget

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

public class Toast private constructor(private val text: String) {
    public companion object {
        // Expose a state that Compose UI can observe
        private val _activeToast = MutableStateFlow<String?>(null)
        public val activeToast: StateFlow<String?> = _activeToast.asStateFlow()

        public fun clearToast(): Unit {
            _activeToast.value = null
        }

        /**
         * Only the text is kept. A null text becomes an empty string.
         */
        public fun makeText(context: Context?, text: CharSequence?, duration: Int): Toast =
            Toast(text?.toString().orEmpty())

        public const val LENGTH_SHORT: Int = 0
        public const val LENGTH_LONG: Int = 1
    }

    /**
     * StateFlow skips equal values, so showing the same text again without clearing first emits
     * nothing new.
     */
    public fun show() {
        // Emit to observers
        _activeToast.value = text
    }
}
