package com.telrivik.skitracks.importexport.sync.tasks

/**
 * Outcome of a SyncTask; Failure carries the cause for the caller to report.
 */
sealed class SyncResult {
    object Success : SyncResult()
    data class Failure(val exception: Exception) : SyncResult()
}
