package com.telrivik.skitracks.importexport.sync.tasks

/**
 * Outcome of a SyncTask; Error carries the cause for the caller to report.
 */
sealed class SyncResult {
    object Success : SyncResult()
    data class Error(val exception: Exception) : SyncResult()
}
