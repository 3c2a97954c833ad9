package com.telrivik.skitracks.importexport.sync.parse.mapper

import com.parse.ParseObject

/**
 * Extension function to allow for operations on optional values
 * to keep the ParseObjects consistent without null fields
 */
fun ParseObject.putOrRemove(key: String, value: Any?) {
    // Null removes the key, so a value cleared locally is also cleared remotely instead of being
    // kept as null.
    if (value == null) remove(key)
    else put(key, value)
}
