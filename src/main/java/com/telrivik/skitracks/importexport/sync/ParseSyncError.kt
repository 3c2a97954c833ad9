package com.telrivik.skitracks.importexport.sync

/**
 * Base of the errors a sync step reports; the cause, when there is one, is the Parse, JSON or I/O
 * failure underneath.
 */
open class ParseSyncError(message: String? = null, cause: Throwable? = null) : Exception(message, cause)

class ParseUnauthenticatedErrorParse(message: String? = null) : ParseSyncError(message)
class ParseUserActivitiesRetrievalError(message: String, cause: Throwable) : ParseSyncError(message, cause)
class ParseActivityDataCreationFormatErrorParse(message: String, cause: Throwable) : ParseSyncError(message, cause)
class ParseActivityDataCreationFileErrorParse(message: String, cause: Throwable) : ParseSyncError(message, cause)
class ParseActivityDataErrorParse(message: String, cause: Throwable) : ParseSyncError(message, cause)
class ParseActivityDataNotSaved(message: String) : ParseSyncError(message)
class ParseActivityDataDownloadErrorParse(message: String?) : ParseSyncError(message)
class ParseActivityDataNotInActivityErrorParse(objectId: String?) : ParseSyncError(objectId)
class ParseActivityDataParsingErrorParse(message: String, cause: Throwable) : ParseSyncError(message, cause)
class ParseActivityRecordSaveErrorParse(message: String, cause: Throwable) : ParseSyncError(message, cause)
class ParseMediaRetrievalErrorParse(message: String, cause: Throwable) : ParseSyncError(message, cause)
class ParseMediaNotFoundErrorParse : ParseSyncError()
class ParseMediaRecordSaveErrorParse(message: String?) : ParseSyncError(message)
class ParseMediaDataErrorParse(message: String?) : ParseSyncError(message)
class ParseMediaDataNotSaved : ParseSyncError()
