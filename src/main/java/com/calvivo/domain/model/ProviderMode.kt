/*
 * The provider a guide reads its channels from, stored by name in the settings; shortBadge names it
 * in sync error messages.
 */
package com.calvivo.domain.model

enum class ProviderMode(val shortBadge: String) {
    ERSATZ_TV("ErsatzTV"),
    M3U_XMLTV("M3U/XMLTV"),
    XTREAM_CODES("Xtream"),
    STALKER_PORTAL("Stalker"),
}
