/*
 * Receivers subclass this and handle each delivered Intent in onReceive.
 */
package android.content

abstract class BroadcastReceiver {
    abstract fun onReceive(context: Context, intent: Intent)
}
