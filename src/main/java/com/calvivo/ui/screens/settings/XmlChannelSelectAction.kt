/*
 * Binds one XML channel to the select callback, giving a no-argument action that forwards that
 * channel.
 */
package com.calvivo.ui.screens.settings

import com.calvivo.data.network.parser.XmlTvChannelInfo

internal class XmlChannelSelectAction(
    internal val onSelect: (XmlTvChannelInfo) -> Unit,
    internal val xmlCh: XmlTvChannelInfo,
) : () -> Unit {
	override fun invoke() {
		onSelect(xmlCh)
	}
}
