package android.os

/** Desktop stand-in for Android's saved-state bundle; nothing is ever saved in it. */
class Bundle
