/*
 * Answers package and feature queries with fixed values that ignore their arguments, so callers
 * written for Android's package manager run without a real package database.
 */
package android.content.pm

/** Shim for Android's `PackageManager`. All queries return fixed defaults. */
class PackageManager {
    companion object {
        const val MATCH_DEFAULT_ONLY = 0
        const val FEATURE_LEANBACK = "android.software.leanback"
    }

    /**
     * Always false, so every feature check, including leanback, reports absent.
     */
    fun hasSystemFeature(featureName: String): Boolean = false

    /**
     * Returns a fixed [PackageInfo] reporting version `1.7.9` (versionCode 34).
     */
    @Suppress("UNUSED_PARAMETER")
    fun getPackageInfo(packageName: String, flags: Int): PackageInfo = PackageInfo("1.7.9", 34, 34)

    fun canRequestPackageInstalls(): Boolean = true

    /** Always returns an empty list. */
    @Suppress("UNUSED_PARAMETER")
    fun queryIntentActivities(intent: Any?, flags: Int): List<ResolveInfo> = emptyList()
}
