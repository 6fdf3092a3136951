/*
 * Comparable value holding the provider mode and license state, including when the license was
 * last verified.
 */
package com.calvivo.ui.viewmodel

import com.calvivo.domain.model.ProviderMode

internal data class GuideSettingsSlice(
    val providerMode: ProviderMode,
    val isLicenseActive: Boolean,
    val isLicenseSuspended: Boolean,
    val licenseLastVerifiedEpochMillis: Long
)
