/*
 * Starts one-time playback of the last played channel at launch, once the settings, the ersatz
 * channel list and the manual channel list arrive together as a Triple. Each emission either
 * selects and plays the remembered channel, waits for a later emission, or gives up when autoplay
 * is off. Cancelling the scope ends the collection.
 */
package com.calvivo.ui.viewmodel

import com.calvivo.data.local.datastore.AppSettings
import com.calvivo.data.local.db.entity.ChannelEntity
import com.calvivo.domain.model.SourceType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Waits for catalog + settings on launch and starts playback of the last channel when enabled.
 */
internal class StartupAutoPlayCollector(
    private val viewModel: MainTvViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<Triple<AppSettings, List<ChannelEntity>, List<ChannelEntity>>> {
    override suspend fun emit(
        value: Triple<AppSettings, List<ChannelEntity>, List<ChannelEntity>>,
    ) {
        val (settings, ersatz, manual) = value
        // With autoplay on but a blank saved id, neither branch runs, so collection keeps going
        // and nothing plays.
        if (!viewModel.hasTriggeredStartupAutoPlay &&
            settings.autoPlayLastChannel &&
            settings.lastPlayedChannelId.isNotBlank()
        ) {
            // If the stored source name matches no SourceType, valueOf throws and the lookup falls
            // back to ERSATZ_TV.
            val preferredType =
                runCatching {
                    SourceType.valueOf(settings.lastPlayedSourceType)
                }.getOrDefault(SourceType.ERSATZ_TV)

            // The remembered source is searched first, so an id that appears in both lists
            // resolves to the source it was last played from.
            val primaryList = if (preferredType == SourceType.ERSATZ_TV) ersatz else manual
            val secondaryList = if (preferredType == SourceType.ERSATZ_TV) manual else ersatz

            val target =
                primaryList.firstOrNull { it.channelId == settings.lastPlayedChannelId }
                    ?: secondaryList.firstOrNull { it.channelId == settings.lastPlayedChannelId }

            // With no match the flag stays unset, so a later emission with fuller lists can still
            // find the channel.
            if (target != null) {
                viewModel.hasTriggeredStartupAutoPlay = true
                when (target.sourceType) {
                    // The selection follows the found channel's own sourceType, which may differ
                    // from the stored preference.
                    SourceType.ERSATZ_TV -> viewModel.ersatzSelectedChannelId.value = target.channelId
                    SourceType.MANUAL -> viewModel.manualSelectedChannelId.value = target.channelId
                }
                viewModel._playingChannel.value = target
                // The flag is set before cancelling, so no later emission plays the channel again.
                scope.cancel()
            }
        } else if (!settings.autoPlayLastChannel) {
            // Autoplay is off: stop waiting for further emissions.
            viewModel.hasTriggeredStartupAutoPlay = true
            scope.cancel()
        }
    }
}
