package android.content.pm

/** Shim for Android's `PackageInfo`. */
class PackageInfo(
    /** Semantic version name (e.g. `"1.7.9"`). */
    val versionName: String? = "1.7.9",
    /**
     * Integer build number. Deprecated on Android in favour of [longVersionCode].
     */
    @Deprecated("Use longVersionCode")
    val versionCode: Int = 34,
    /** Integer build number as a `Long`. */
    val longVersionCode: Long = 34,
)
