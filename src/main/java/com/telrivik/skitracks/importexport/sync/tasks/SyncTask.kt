/*
 * A single sync step that reports its outcome as a SyncResult.
 */
package com.telrivik.skitracks.importexport.sync.tasks

interface SyncTask {
    fun run(): SyncResult
}
