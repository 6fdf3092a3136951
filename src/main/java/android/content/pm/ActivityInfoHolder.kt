package android.content.pm

/**
 * Shim for Android's `ActivityInfo`. Only the `packageName` field is provided.
 */
class ActivityInfoHolder(val packageName: String)
