/*
 * Stops the channel that is playing when its guide can no longer be shown. Each Triple of
 * settings, ErsatzTV count and manual count is checked against the playing channel's source type.
 * Playback is cleared when that guide has zero channels. It is also cleared when the license
 * pushed that guide and the license is either inactive or today falls outside its start and expiry
 * dates. Nothing happens when no channel is playing.
 */
package com.calvivo.ui.viewmodel

import com.calvivo.data.local.datastore.AppSettings
import com.calvivo.domain.model.SourceType
import java.time.LocalDate
import kotlinx.coroutines.flow.FlowCollector

internal class PlayingChannelWatcher(
    private val viewModel: MainTvViewModel
) : FlowCollector<Triple<AppSettings, Int, Int>> {
    override suspend fun emit(value: Triple<AppSettings, Int, Int>) {
        // CONTEXT: Ogni volta che cambiano impostazioni o numero di canali, valuto di nuovo se quello in onda è ancora valido.
        val (settings, ersatzCount, manualCount) = value
        val playing = viewModel._playingChannel.value ?: return

        // Trims the value and keeps its first 10 characters, so a value shaped like
        // "YYYY-MM-DDThh:mm" becomes "YYYY-MM-DD".
        fun toYmd(s: String): String = s.trim().take(10)

        val todayYmd = LocalDate.now().toString()
        val startYmd = toYmd(settings.licenseStartsAt)
        val expiryYmd = toYmd(settings.licenseExpiresAt)

        fun dateWindowBlocked(): Boolean {
            // A bound applies only when exactly 10 characters remain, so blank or short values
            // never block. The ISO dates compare correctly as text, and both end days count as
            // inside the window.
            if (startYmd.length == 10 && todayYmd < startYmd) return true
            if (expiryYmd.length == 10 && todayYmd > expiryYmd) return true
            return false
        }

        when (playing.sourceType) {
            // CONTEXT: Se la Guida 1 impostata dalla licenza non è più valida o non ha canali, fermo il canale in onda.
            SourceType.ERSATZ_TV -> {
                // The license date window matters only if the license pushed Guide 1; an empty
                // guide stops playback either way.
                val blockEr = settings.guide1PushedByLicense && (
                    !settings.isLicenseActive || dateWindowBlocked()
                )
                if (blockEr ||
                    ersatzCount == 0
                ) {
                    viewModel._playingChannel.value = null
                }
            }
            // CONTEXT: Stessa uscita forzata per la Guida 2.
            SourceType.MANUAL -> {
                val blockMan = settings.guide2PushedByLicense && (
                    !settings.isLicenseActive || dateWindowBlocked()
                )
                if (blockMan ||
                    manualCount == 0
                ) {
                    viewModel._playingChannel.value = null
                }
            }
        }
    }
}
