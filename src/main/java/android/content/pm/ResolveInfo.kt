package android.content.pm

/**
 * Shim for Android's `ResolveInfo`. [activityInfo] defaults to null.
 */
class ResolveInfo(val activityInfo: ActivityInfoHolder? = null)
