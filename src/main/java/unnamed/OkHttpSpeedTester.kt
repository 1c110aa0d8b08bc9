/*
 * Probes a list of server URLs at the same time and returns the first one that answers
 * successfully, with its elapsed time. Each public method launches one IO coroutine per URL. An
 * AtomicBoolean gate lets only the first success send on a channel, and the method waits up to
 * three seconds to receive it before cancelling every probe. Probes run through a suspending
 * wrapper around OkHttp's asynchronous call, so cancellation aborts requests in flight. One probe
 * is a plain HEAD request; the other is an authenticated empty POST whose JSON reply is checked
 * for a success marker.
 */
package unnamed

import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resumeWithException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject

class OkHttpSpeedTester {

    /**
     * responseTime is milliseconds from probe start to response, and both public methods set
     * isFirst to true.
     */
    data class FirstResult(
        val serverUrl: String,
        val responseTime: Long,
        val isFirst: Boolean = false
    )

    /**
     * Two-second per-phase timeouts bound individual probes, while the overall race is capped
     * separately at three seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.SECONDS)
        .writeTimeout(2, TimeUnit.SECONDS)
        .build()

    /** Like execute(), but cancelling the coroutine cancels the call at once. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        enqueue(object : Callback {
            // If the coroutine is already cancelled when the response arrives, the lambda closes
            // the response so its connection is released.
            override fun onResponse(call: Call, response: Response) = continuation.resume(response) { response.close() }
            override fun onFailure(call: Call, e: IOException) = continuation.resumeWithException(e)
        })
    }

    private suspend fun testConnection(url: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .head()
                .url(url)
                .build()

            // use closes the response, and only a 2xx status counts as reachable.
            client.newCall(request).await().use { response ->
                response.isSuccessful
            }
        } catch (e: Exception) {
            // Timeouts and connection errors both report false here instead of propagating.
            false
        }
    }

    private suspend fun testAuthenticatedWebApi(serverUrl: String, path: String, token: String): Boolean =
        withContext(Dispatchers.IO) {
            // Trailing slashes are stripped before joining, so serverUrl "host/" with path "/ping"
            // yields "host/ping".
            val url = serverUrl.trimEnd('/') + path
            @Suppress("DEPRECATION")
            val request = Request.Builder()
                .url(url)
                .post(RequestBody.create(null, ByteArray(0)))
                .addHeader("Cache-Control", "no-cache")
                .addHeader("token", token)
                .addHeader("Authorization", "Bearer $token")
                .build()
            // Only call failures are caught here; the response itself is closed by use below.
            val response = try {
                client.newCall(request).await()
            } catch (_: Exception) {
                return@withContext false
            }
            try {
                response.use {
                    // A non-2xx status fails even if the body reports success.
                    if (!it.isSuccessful) return@use false
                    val body = it.body?.string()?.trim().orEmpty()
                    // A successful status with an empty body is treated as success.
                    if (body.isEmpty()) return@use true
                    val json = JSONObject(body)
                    // Succeeds if errcode or code reads as "0", code is the integer 0, or success
                    // is true. The Int.MIN_VALUE fallback keeps a missing code from matching 0. A
                    // body that is not a JSON object throws and ends as false below.
                    json.optString("errcode") == "0" ||
                        json.optString("code") == "0" ||
                        json.optInt("code", Int.MIN_VALUE) == 0 ||
                        json.optBoolean("success", false)
                }
            } catch (_: Exception) {
                false
            }
        }

    suspend fun getFirstSuccessfulServer(serverUrls: List<String>): FirstResult? = coroutineScope {
        // A rendezvous channel: send suspends until receive takes the value, and the gate below
        // lets at most one value through.
        val channel = Channel<FirstResult>()

        val hasFirst = AtomicBoolean(false)

        val jobs = serverUrls.map { server ->
            launch(Dispatchers.IO) {
                val startTime = System.nanoTime()
                try {
                    val isSuccess = testConnection(server)
                    val endTime = System.nanoTime()
                    // compareAndSet lets only the first successful probe send; later successes are
                    // discarded.
                    if (isSuccess && hasFirst.compareAndSet(false, true)) {
                        // For example, a start and end 1,250,000,000 ns apart give 1250 ms.
                        val responseTime = TimeUnit.NANOSECONDS.toMillis(endTime - startTime)
                        channel.send(FirstResult(server, responseTime, true))
                    }
                } catch (e: Exception) {
                   // 忽略异常
                }
            }
        }

        // Yields null if nothing succeeds within 3000 ms, including when the list is empty or
        // every probe fails.
        val firstResult = withTimeoutOrNull(3000) {
            channel.receive()
        }

        // Cancelling the remaining probes lets coroutineScope return now instead of waiting for
        // slow servers to time out.
        jobs.forEach { it.cancel() }
        channel.close()

        firstResult
    }

    suspend fun getFirstSuccessfulAuthenticatedWebApiServer(
        serverUrls: List<String>,
        token: String,
        path: String
    ): FirstResult? = coroutineScope {
        // A blank token returns null at once, without any network request.
        if (token.isBlank()) return@coroutineScope null
        val channel = Channel<FirstResult>()
        val hasFirst = AtomicBoolean(false)
        val jobs = serverUrls.map { server ->
            launch(Dispatchers.IO) {
                val startTime = System.nanoTime()
                try {
                    val isSuccess = testAuthenticatedWebApi(server, path, token)
                    val endTime = System.nanoTime()
                    if (isSuccess && hasFirst.compareAndSet(false, true)) {
                        val responseTime = TimeUnit.NANOSECONDS.toMillis(endTime - startTime)
                        channel.send(FirstResult(server, responseTime, true))
                    }
                } catch (_: Exception) {
                }
            }
        }
        // This is the same first-success race as the unauthenticated method, with the same
        // three-second cap and null on timeout.
        val firstResult = withTimeoutOrNull(3000) {
            channel.receive()
        }
        jobs.forEach { it.cancel() }
        channel.close()
        firstResult
    }

}
