/*
 * Turns each AppSettings value into a GuideSettingsSlice and passes it downstream. The provider
 * mode depends on the source type, and the license fields are copied as they are.
 */
package com.calvivo.ui.viewmodel

import com.calvivo.data.local.datastore.AppSettings
import com.calvivo.domain.model.SourceType

import kotlinx.coroutines.flow.FlowCollector

internal class GuideSettingsSliceCollector(private val collector: FlowCollector<GuideSettingsSlice>, private val sourceType: SourceType) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        // ERSATZ_TV reads guide1ProviderMode, and every other source type uses guide2ProviderMode.
        val emitValue = GuideSettingsSlice(
            providerMode = if (sourceType == SourceType.ERSATZ_TV) value.guide1ProviderMode else value.guide2ProviderMode,
            isLicenseActive = value.isLicenseActive,
            isLicenseSuspended = value.isLicenseSuspended,
            licenseLastVerifiedEpochMillis = value.licenseLastVerifiedEpochMillis
        )
        collector.emit(emitValue)
    }
}
