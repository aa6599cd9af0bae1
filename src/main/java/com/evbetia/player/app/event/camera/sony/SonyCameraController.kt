/*
 * Controls a Sony camera device through a cloud console REST API, and turns raw payloads pushed by
 * the device into application events. Payloads are queued onto one background thread, optionally
 * gunzipped, parsed, converted into events and passed to the EventsHandler fetched from Koin.
 * Control calls (start, stop, endpoint setup) need setCredentials first; each one goes through
 * withAitriosContext, which gets a fresh OAuth token and picks a module before the action runs.
 * Every configuration change reads the module's current configuration, deep-merges the requested
 * fragment into it, then PATCHes the whole configuration back.
 */
package com.evbetia.player.app.event.camera.sony

import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.event.EventsHandler
import java.io.ByteArrayInputStream
import java.io.IOException
import java.time.Duration
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import okhttp3.FormBody
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.koin.java.KoinJavaComponent

class SonyCameraController {

    data class Config(
        val clientId: String,
        val clientSecret: String,
        val deviceId: String
    )

    // Allow override via AppContext; falls back to the default console if not available
    private fun consoleBase(): String {
        /**
         * A null value (through the !!) or any failure reading the shared store gives the built-in
         * default base URL.
         */
        return try {
            AppContext.getInstance().sharedStore.sonyConsoleBase!!
        } catch (t: Throwable) {
            "https://us.console.aitrios.sony-semicon.com/api/v2"
        }
    }

    // Internal runtime context for Sony calls
    data class Ctx(
        val client: OkHttpClient,
        val cfg: Config,
        val token: String,
        val moduleId: String
    )

    /**
     * Stays null until setCredentials runs; withAitriosContext throws while it is null. It is a
     * plain var without synchronization.
     */
    private var cfg: Config? = null
    /**
     * A single worker thread, so payloads are handled one at a time in the order they were
     * submitted.
     */
    private val exec: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Media type for the JSON PATCH bodies sent by patchConfig.
     */
    private val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()

    /** Raw payload (possibilmente gzip), elaborato in background */
    fun handleRawPayloadBytes(
        sourceId: String,
        data: ByteArray,
        contentEncoding: String? = null
    ) {
        // Returns at once; every failure inside is caught and logged, so the returned Future is
        // never needed.
        exec.submit {
            // Only the value gzip, in any case, triggers decompression; null or any other encoding
            // is parsed as is.
            val isGzip = contentEncoding?.equals("gzip", ignoreCase = true) == true
            try {
                val bytes = if (isGzip) ungzip(data) else data
                val status = SonyParser().parse(bytes.inputStream())

                // A failure here becomes an empty event list, so the summary log line below still
                // runs.
                val events = try {
                    SonyAudienceProvider().generateEvents(status)
                } catch (t: Throwable) {
                    AppContext.logger().warn(
                        "AitriosController",
                        "generateEvents failed: ${t.message}",
                        t
                    )
                    emptyList()
                }

                try {
                    // The handler is looked up from Koin for each payload, and only when there is
                    // something to dispatch.
                    if (events.isNotEmpty()) {
                        val handler = KoinJavaComponent.get<EventsHandler>(EventsHandler::class.java)
                        handler.onEvent(events)
                    }
                    AppContext.logger().info(
                        "AitriosController",
                        "source=$sourceId size=${bytes.size} path=${if (isGzip) "gzip->parser" else "parser"} events=${events.joinToString(",")}"
                    )
                } catch (t: Throwable) {
                    AppContext.logger().warn(
                        "AitriosController",
                        "Event dispatch failed: ${t.message}",
                        t
                    )
                }
            } catch (t: Throwable) {
                // Catches failures in decompression or parsing, which skip both event generation
                // and dispatch.
                AppContext.logger().warn(
                    "AitriosController",
                    "onRawPayload error (bytes=${data.size}, gzip=$isGzip): ${t.message}",
                    t
                )
            }
        }
    }

    /**
     * Any failure while decompressing, such as data that is not really gzip, returns the input
     * bytes unchanged, and the parser then sees them raw.
     */
    private fun ungzip(data: ByteArray): ByteArray {
        return try {
            GZIPInputStream(ByteArrayInputStream(data)).use { it.readBytes() }
        } catch (_: Throwable) {
            data
        }
    }

    /** Setta le credenziali Sony (OAuth + device). */
    fun setCredentials(clientId: String, clientSecret: String, deviceId: String) {
        this.cfg = Config(clientId, clientSecret, deviceId)
    }

    /** Aggiorna solo l'endpoint dei metadati e, opzionalmente, avvia il job di invio. */
    @Throws(IOException::class)
    fun configureMetadataEndpoint(hostIp: String, port: Int, alsoStart: Boolean = false): Boolean {
        val endpoint = "http://$hostIp:$port"
        // When alsoStart is true, the endpoint patch and the process_state patch share one token
        // and module lookup.
        return withAitriosContext { ctx ->
            if (!patchMetadataEndpoint(ctx, endpoint)) return@withAitriosContext false
            logInfo("Updated metadata.endpoint -> $endpoint")
            // With alsoStart false, a successful patch alone returns true.
            if (alsoStart) setProcessState(ctx, 2) else true
        }
    }

    /** Esegue azioni specifiche per device Sony. */
    fun applyActionWithConfig(
        action: String,
        vendor: String,
        deviceId: String,
        clientId: String,
        clientSecret: String,
        hostIp: String,
        port: Int = 8080
    ): Boolean {
        // Credentials are left untouched for any vendor other than Sony, matched in any case.
        if (!vendor.equals("Sony", ignoreCase = true)) {
            logWarn("applyActionWithConfig ignored: unsupported vendor '$vendor'")
            return false
        }
        // Stored before the action runs, so they stay set for later start or stop calls even if
        // this action fails.
        setCredentials(clientId, clientSecret, deviceId)
        return try {
            // Matched in any case, so START and Stop both work.
            when (action.lowercase()) {
                "start" -> {
                    // Two separate context rounds run here, each fetching its own token and module
                    // id: one for the endpoint patch, one for start.
                    if (!configureMetadataEndpoint(hostIp, port, alsoStart = false)) return false
                    start()
                }
                "stop" -> stop()
                else -> {
                    logWarn("Unknown action '$action'")
                    false
                }
            }
        } catch (t: Throwable) {
            // Turns missing credentials, network errors and token failures into a false result
            // instead of an exception.
            logWarn("applyActionWithConfig error: ${t.message}")
            false
        }
    }

    /** Avvia il job di invio metadati mettendo process_state=2. */
    @Throws(IOException::class)
    fun start(): Boolean {
        // A value of 2 means running. The round trip is token, module lookup, GET property, then
        // PATCH.
        return withAitriosContext { ctx -> setProcessState(ctx, 2) }
    }

    /** Stoppa il job di invio metadati mettendo process_state=1. */
    @Throws(IOException::class)
    fun stop(): Boolean {
        // A value of 1 means stopped. It goes through the same read-merge-patch path as start.
        return withAitriosContext { ctx -> setProcessState(ctx, 1) }
    }

    // ===== Internals =====

    private fun getModuleProperty(c: Ctx): JSONObject? {
        val url = "${consoleBase()}/devices/${c.cfg.deviceId}/modules/${c.moduleId}/property"
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${c.token}")
            .get()
            .build()
        val res = c.client.newCall(req).execute()
        res.use {
            if (!res.isSuccessful) {
                logWarn("Get module property failed: HTTP ${res.code} ${res.body?.string()}")
                return null
            }
            // A non-success HTTP status, or a missing or unparsable body, gives null.
            val txt = res.body?.string() ?: return null
            return try { JSONObject(txt) } catch (_: Exception) { null }
        }
    }

    /**
     * Recursive merge into a copy of base, so neither input is changed. Nested objects on both
     * sides are merged key by key; any other overlay value, arrays included, replaces the base
     * value. Example: base {"a":{"x":1,"y":2}} with overlay {"a":{"y":3}} gives
     * {"a":{"x":1,"y":3}}.
     */
    private fun mergeJson(base: JSONObject, overlay: JSONObject): JSONObject {
        val out = JSONObject(base.toString())
        val it = overlay.keys()
        while (it.hasNext()) {
            val k = it.next()
            val vOverlay = overlay.opt(k)
            val vBase = out.opt(k)
            if (vOverlay is JSONObject && vBase is JSONObject) {
                out.put(k, mergeJson(vBase, vOverlay))
            } else {
                out.put(k, vOverlay)
            }
        }
        return out
    }

    /**
     * Reads the device record and picks a module id from its modules array, in two passes over the
     * array.
     */
    private fun getActiveModuleId(client: OkHttpClient, cfg: Config, token: String): String? {
        val url = "${consoleBase()}/devices/${cfg.deviceId}"
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        val res = client.newCall(req).execute()
        res.use {
            if (!res.isSuccessful) {
                logWarn("GetDevice failed: HTTP ${res.code} ${res.message}")
                return null
            }
            // A missing body parses as an empty object, which leaves no modules and returns null.
            val json = JSONObject(res.body?.string() ?: "{}")
            val modules: JSONArray = json.optJSONArray("modules") ?: JSONArray()
            // Try to find enabled module first (state == true), fallback to first non-system module
            for (i in 0 until modules.length()) {
                val m = modules.optJSONObject(i) ?: continue
                val id = m.optString("module_id", "")
                // The $system module is skipped in both passes.
                if (id != "\$system") {
                    val prop = m.optJSONObject("property")
                    val state = prop?.optBoolean("state", false) ?: false
                    if (state) return id
                }
            }
            // Reached only when no non-system module has property.state true; takes the first
            // non-system module.
            for (i in 0 until modules.length()) {
                val m = modules.optJSONObject(i) ?: continue
                val id = m.optString("module_id", "")
                if (id != "\$system") return id
            }
            return null
        }
    }

    /**
     * Sends the full merged configuration, not just the desired fragment. If the current property
     * cannot be read, nothing is sent.
     */
    private fun patchConfig(c: Ctx, desired: JSONObject): Boolean {
        val url = "${consoleBase()}/devices/${c.cfg.deviceId}/modules/${c.moduleId}/property"
        // GET current config to avoid overwriting unrelated keys
        val current = getModuleProperty(c) ?: run {
            logWarn("Current module property unavailable, configuration not updated")
            return false
        }
        // A module with no configuration yet is treated as an empty one, so the result is just the
        // desired fragment.
        val currentCfg = current.optJSONObject("configuration") ?: JSONObject()
        val mergedCfg = mergeJson(currentCfg, desired)
        val body = JSONObject().put("configuration", mergedCfg)
        val req = Request.Builder()
            .url(url)
            .patch(body.toString().toRequestBody(JSON))
            .header("Authorization", "Bearer ${c.token}")
            .build()
        val res = c.client.newCall(req).execute()
        res.use {
            if (!res.isSuccessful) {
                val b = res.body?.string()
                logWarn("UpdateModuleConfiguration failed: HTTP ${res.code} $b")
                return false
            }
            return true
        }
    }

    /**
     * Sets edge_app.common_settings.port_settings.metadata.endpoint; sibling keys survive because
     * of the merge in patchConfig.
     */
    private fun patchMetadataEndpoint(c: Ctx, endpoint: String): Boolean {
        val desired = JSONObject().put(
            "edge_app", JSONObject().put(
                "common_settings", JSONObject().put(
                    "port_settings", JSONObject().put(
                        "metadata", JSONObject().put("endpoint", endpoint)
                    )
                )
            )
        )
        return patchConfig(c, desired)
    }

    /**
     * Sets edge_app.common_settings.process_state and leaves the other common_settings keys as
     * they are.
     */
    private fun setProcessState(c: Ctx, state: Int): Boolean {
        val desired = JSONObject().put(
            "edge_app", JSONObject().put(
                "common_settings", JSONObject().put("process_state", state)
            )
        )
        val ok = patchConfig(c, desired)
        if (!ok) logWarn("Setting process_state=$state failed")
        return ok
    }

    private fun fetchAccessToken(client: OkHttpClient, cfg: Config): String {
        // HTTP Basic credentials are the UTF-8 string clientId:clientSecret, Base64-encoded.
        val basic = Base64.getEncoder()
            .encodeToString("${cfg.clientId}:${cfg.clientSecret}".toByteArray(Charsets.UTF_8))
        val headers = mapOf(
            "accept" to "application/json",
            "authorization" to "Basic $basic",
            "cache-control" to "no-cache",
            "content-type" to "application/x-www-form-urlencoded",
        )
        // OAuth client-credentials grant with scope system.
        val form = FormBody.Builder()
            .add("grant_type", "client_credentials")
            .add("scope", "system")
            .build()
        val req = Request.Builder()
            .url("https://auth.aitrios.sony-semicon.com/oauth2/default/v1/token")
            .post(form)
            .headers(headers.toHeaders())
            .build()
        val res = client.newCall(req).execute()
        res.use {
            if (!res.isSuccessful) {
                // Unlike the other helpers, a failure here throws instead of returning false, so
                // it propagates out of start, stop and configureMetadataEndpoint.
                throw RuntimeException("Token request failed: HTTP ${res.code} ${res.body?.string()}")
            }
            val json = JSONObject(res.body?.string() ?: "{}")
            val token = json.optString("access_token", "")
            // An empty or missing access_token is treated as a failure.
            if (token.isBlank()) throw IllegalStateException("No access_token in token response")
            return token
        }
    }

    private fun withAitriosContext(action: (Ctx) -> Boolean): Boolean {
        // Order matters: the credentials are checked first, then the token is fetched, and the
        // token is needed for the module lookup.
        val localCfg = cfg ?: throw IllegalStateException("Call setCredentials() first")
        // A new client is built on every call. The 30-second call timeout covers each whole
        // request, including reading the response.
        val client = httpClient()
        val token = fetchAccessToken(client, localCfg)
        val moduleId = getActiveModuleId(client, localCfg, token)
        if (moduleId == null) {
            logWarn("No active module found for device ${localCfg.deviceId}")
            return false
        }
        return action(Ctx(client, localCfg, token, moduleId))
    }

    private fun httpClient(): OkHttpClient =
        OkHttpClient.Builder()
            .callTimeout(Duration.ofSeconds(30))
            .build()

    /**
     * Both log helpers use the AitriosController tag, the same tag used by the payload path.
     */
    private fun logInfo(msg: String) {
        AppContext.logger().info("AitriosController", msg)
    }

    private fun logWarn(msg: String) {
        AppContext.logger().warn("AitriosController", msg)
    }
}
