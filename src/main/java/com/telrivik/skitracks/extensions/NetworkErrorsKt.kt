/*
 * True only for a non-null timeout, unknown-host or connect exception, including subclasses of
 * these.
 */
package com.telrivik.skitracks.extensions

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

fun isNetworkError(e: Throwable?): Boolean {
    return e != null && (e is SocketTimeoutException ||
            e is UnknownHostException ||
            e is ConnectException)
}
