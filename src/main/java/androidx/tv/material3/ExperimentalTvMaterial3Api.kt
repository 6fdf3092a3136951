/*
 * Binary retention keeps the marker in compiled classes, so opt-in checks still apply across
 * modules, though reflection cannot see it.
 */
package androidx.tv.material3

import kotlin.RequiresOptIn
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Marker annotation for tv-material3 APIs that are experimental; using them requires opt-in.
 */
@Retention(AnnotationRetention.BINARY)
@RequiresOptIn(
    message = "TV Material3 API",
)
annotation class ExperimentalTvMaterial3Api
