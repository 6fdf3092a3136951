/*
 * Checks two pieces of UI plumbing. First, language codes are matched case-insensitively to their
 * string tables, with French for unknown codes. Second, DesktopBackDispatcher sends back only to
 * the most recently registered entry whose enabled check passes, falling back to older entries
 * when newer ones are disabled.
 */
package com.calvivo.ui

import androidx.activity.compose.DesktopBackDispatcher
import com.calvivo.ui.i18n.AppLanguage
import com.calvivo.ui.i18n.EnglishStrings
import com.calvivo.ui.i18n.FrenchStrings
import com.calvivo.ui.i18n.stringsForLanguage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartTest {
    @Test
    fun `language code picks its strings and unknown codes fall back to French`() {
        // "EN" in upper case still gives English, so fromCode ignores case.
        assertSame(EnglishStrings, stringsForLanguage(AppLanguage.fromCode("EN")))
        assertSame(FrenchStrings, stringsForLanguage(AppLanguage.fromCode("de")))
        assertEquals("Page 2/5 (120)", EnglishStrings.pageIndicator(2, 5, 120))
    }

    @Test
    fun `back runs the newest enabled handler only`() {
        val dispatcher = DesktopBackDispatcher()
        val calls = mutableListOf<String>()
        var topEnabled = true
        // An Entry takes an enabled check and a lambda returning the action to run, hence the
        // doubled braces.
        dispatcher.register(DesktopBackDispatcher.Entry({ true }, { { calls += "guide" } }))
        dispatcher.register(DesktopBackDispatcher.Entry({ topEnabled }, { { calls += "player" } }))
        assertTrue(dispatcher.dispatchBack())
        topEnabled = false
        // With the newer entry disabled, back falls through to the older "guide" entry and still
        // reports handled.
        assertTrue(dispatcher.dispatchBack())
        assertEquals(listOf("player", "guide"), calls)
        // A dispatcher with no entries reports the back press as unhandled.
        assertFalse(DesktopBackDispatcher().dispatchBack())
    }
}
