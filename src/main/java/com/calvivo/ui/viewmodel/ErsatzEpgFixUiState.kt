/*
 * Holds immutable UI state for matching channels against XMLTV channel info; changes are made by
 * copying the state with new field values.
 */
package com.calvivo.ui.viewmodel

import com.calvivo.data.network.parser.EpgMatchSuggestion
import com.calvivo.data.network.parser.XmlTvChannelInfo

data class ErsatzEpgFixUiState(
    val isOpen: Boolean = false,
    val isLoading: Boolean = false,
    val xmlUrl: String = "https://iptv-epg.org/files/epg-ca.xml",
    val statusMessage: String? = null,
    val errorMessage: String? = null,
    val xmlChannels: List<XmlTvChannelInfo> = emptyList(),
    val rows: List<EpgMatchSuggestion> = emptyList()
)
