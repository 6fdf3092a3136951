/*
 * Wraps the view model's stream-URL lookup as a suspend function object that takes a channel and
 * returns its playable URL.
 */
package com.calvivo.ui.navigation

import com.calvivo.data.local.db.entity.ChannelEntity
import com.calvivo.ui.viewmodel.MainTvViewModel

/** Résout l'URL de flux lisible d'une chaîne via le ViewModel. */
internal class ResolveChannelStreamUrl(
    private val viewModel: MainTvViewModel,
) : suspend (ChannelEntity) -> String {
    override suspend operator fun invoke(channel: ChannelEntity): String {
        // Any exception thrown while resolving reaches the caller unchanged.
        return viewModel.resolvePlayableStreamUrl(channel)
    }
}
