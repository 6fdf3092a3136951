/*
 * Sync progress states: idle, syncing, discovering, success with counts and optional host info, or
 * error with message.
 */
package com.calvivo.data.repository

sealed interface SyncState {
    data object Idle : SyncState

    data class Syncing(val message: String) : SyncState

    data class Discovering(val message: String) : SyncState

    data class Success(val channelsCount: Int, val programsCount: Int, val hostInfo: String? = null) : SyncState

    data class Error(val errorMessage: String) : SyncState
}
