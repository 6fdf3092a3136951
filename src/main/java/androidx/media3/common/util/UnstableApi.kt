/*
 * Marker annotation kept in compiled classes but invisible to reflection.
 */
package androidx.media3.common.util

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Retention(AnnotationRetention.BINARY)
annotation class UnstableApi
