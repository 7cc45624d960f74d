/*
 * Calls the optional replay-finished callback with its result, or does nothing when null.
 */
package com.brivario.zidongdianji.core.replay

internal fun notifyReplayDone(onDone: ((Boolean, String) -> Unit)?, success: Boolean, message: String) {
    onDone?.invoke(success, message)
}
