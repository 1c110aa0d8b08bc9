/*
 * Provides a coroutine dispatcher that runs blocks by posting them to a Handler on the main
 * looper. It skips the post when the caller is already on that looper.
 */
package com.github.shadowsocks.utils

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineDispatcher
import java.util.concurrent.RejectedExecutionException
import kotlin.coroutines.CoroutineContext

/** Android Main [CoroutineDispatcher] for Kotlin coroutines. */
object AppDispatchers {
    val main: CoroutineDispatcher = HandlerContext(Handler(Looper.getMainLooper()))

    private class HandlerContext(private val handler: Handler) : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) {
            // Handler.post returns false when the target looper is exiting, so without this throw
            // the block would be dropped silently.
            if (!handler.post(block)) {
                throw RejectedExecutionException("Main handler is closed")
            }
        }

        // Returning false on the main looper makes the coroutine resume inline instead of being
        // reposted.
        override fun isDispatchNeeded(context: CoroutineContext): Boolean =
            Looper.myLooper() != handler.looper
    }
}
