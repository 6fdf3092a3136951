package android.app

/** Desktop stand-in for a window that only exposes a placeholder decor view. */
class DesktopWindowStub(
    val decorView: Any = Any(),
)
