/*
 * Represents each stage of an app update as one sealed value, so a `when` over it can be
 * exhaustive and each branch reads only the fields that stage carries.
 */
package com.calvivo.data.update

import java.io.File

sealed interface AppUpdateState {
    /**
     * Idle is a singleton data object with no fields, so any two Idle values are equal.
     */
    data object Idle : AppUpdateState
    data class Checking(val message: String) : AppUpdateState
    data class UpToDate(val versionName: String, val versionCode: Int) : AppUpdateState
    data class UpdateAvailable(
        val versionCode: Int,
        val versionName: String,
        val downloadUrl: String,
        val releaseNotes: String,
        val fileSizeBytes: Long,
    ) : AppUpdateState
    data class Downloading(
        val versionName: String,
        val progressPercent: Int,
    ) : AppUpdateState
    data class ReadyToInstall(
        val versionName: String,
        val installerFile: File,
    ) : AppUpdateState
    data class Error(val errorMessage: String) : AppUpdateState
}
