/*
 * Tests the two list filters of the Ersatz EPG fix dialog. filterEpgRows narrows the suggestion
 * rows by channel name or matched XMLTV name. filterXmlChannels searches and orders the XMLTV
 * channels offered in the picker.
 */
package com.calvivo.ui.screens.settings

import com.calvivo.data.local.db.entity.ChannelEntity
import com.calvivo.data.network.parser.EpgMatchSuggestion
import com.calvivo.data.network.parser.XmlTvChannelInfo
import com.calvivo.domain.model.SourceType
import com.calvivo.domain.model.StreamProtocol
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ErsatzEpgFixDialogTest {
    /**
     * Builds an unconfirmed suggestion for a channel whose ids and name are all the given name,
     * with score 80; a null xml means the row has no match.
     */
    private fun row(name: String, xml: XmlTvChannelInfo?) = EpgMatchSuggestion(
        ChannelEntity(name, SourceType.ERSATZ_TV, name, null, name, null, "", "http://127.0.0.1/$name", StreamProtocol.HTTP),
        xml, 80, false, confirmed = false,
    )

    private val rds = XmlTvChannelInfo("rds.ca", listOf("Réseau des Sports"))
    private val rows = listOf(row("Télé-Québec HD", null), row("RDS", rds), row("Noovo", null))

    @Test
    fun `row filter ignores accents and case, matches the Ersatz name or the matched XMLTV name, blank shows all`() {
        fun names(filter: String) = filterEpgRows(rows, filter).map { it.ersatzChannel.name }
        assertEquals(listOf("Télé-Québec HD", "RDS", "Noovo"), names("  "))
        // "TELE QUEBEC" finds "Télé-Québec HD", so accents, case and the hyphen do not stop a
        // match.
        assertEquals(listOf("Télé-Québec HD"), names("TELE QUEBEC"))
        // RDS is found through the display name of its matched XMLTV channel, not its own name.
        assertEquals(listOf("RDS"), names("réseau"))
        assertEquals(emptyList<String>(), names("TVA"))
    }

    @Test
    fun `picker search matches the id or any display name, Montreal candidates first, then by name`() {
        val cftm = XmlTvChannelInfo("cftm.ca", listOf("TVA", "Canal Sud"))
        val zeta = XmlTvChannelInfo("zeta.ca", listOf("Zeta"))
        val all = listOf(zeta, rds, cftm)
        fun ids(q: String) = filterXmlChannels(all, q).map { it.id }
        // With an empty query all channels stay. cftm.ca comes first, ahead of "Réseau des Sports"
        // and "Zeta", which follow in name order.
        assertEquals(listOf("cftm.ca", "rds.ca", "zeta.ca"), ids(""))
        // "Canal Sud" is cftm.ca's second display name, so every display name is searched.
        assertEquals(listOf("cftm.ca"), ids("canal sud"))
        // "CA" matches every id through its ".ca" suffix, keeping the same order.
        assertEquals(listOf("cftm.ca", "rds.ca", "zeta.ca"), ids("CA"))
        assertEquals(listOf("rds.ca"), ids("Réseau"))
    }
}
