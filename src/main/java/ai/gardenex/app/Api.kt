/*
 * Talks to the control-plane server over HTTP with JSON. Each public suspend method builds a JSON
 * body and hands it to the single private request helper, then turns the reply into one of the
 * nested data classes. request runs on the IO dispatcher and adds the bearer token and device id
 * headers when an auth pair is given. It turns every non-2xx reply into an ApiException that
 * carries the server's code, message and HTTP status. A device first gets its token and device id
 * from activate, recover or redeemPairing, and the authenticated calls then take that pair, while
 * a separate text codec stores gateway lists as a line-per-row cache.
 */
package ai.gardenex.app

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * uVPN control-plane client.
 */
object Api {
    // The "uvpn.api.base" system property points the client at another control plane.
    private val BASE = System.getProperty("uvpn.api.base") ?: BuildConfig.API_BASE
    /**
     * Log tag for failed-request warnings and ignored feedback failures; request paths are passed
     * through redactPath before they reach the log.
     */
    private const val TAG = "uvpn.api"

    /**
     * Result of activate, recover and redeemPairing; deviceToken and deviceId form the pair that
     * authenticated calls pass as token to deviceId, and the entitlement fields take defaults in
     * parseActivation when the server omits them.
     */
    data class Activation(
        val deviceId: String,
        val deviceToken: String,
        val assignedIp: String,
        val status: String,
        val plan: String,
        val periodEnd: Long,
        val deviceLimit: Int,
        val deviceNumber: Int,
        val role: String
    )

    /**
     * Thrown by request for any non-2xx reply; code is null when the body has no code string, and
     * status is the HTTP status. Transport failures such as timeouts are not wrapped and surface
     * as their own exceptions.
     */
    class ApiException(val code: String?, message: String, val status: Int = 0) : Exception(message) {
        /**
         * True for HTTP 401 or 403, or for either of the two codes whatever the status, so an
         * exception built with the default status 0 still counts when its code is DEVICE_REVOKED.
         */
        val deviceCredentialRejected: Boolean
            get() = status == 401 || status == 403 ||
                code == "DEVICE_REVOKED" || code == "DEVICE_NOT_FOUND"
    }

    /**
     * Gateway chosen by route; leaseExpiresAt is 0 when the reply has no tunnelLease, and reason
     * and model are empty when selection is missing.
     */
    data class GatewayPick(
        val id: String,
        val city: String,
        val country: String,
        val endpoint: String,
        val publicKey: String,
        val dns: String,
        val reason: String,
        val model: String,
        val leaseExpiresAt: Long = 0
    )

    /**
     * Reply of renewTunnelLease; both fields are 0 when the server omits them.
     */
    data class Lease(val expiresAt: Long, val activeTunnels: Int)
    data class Pairing(val code: String, val expiresAt: Long, val devicesUsed: Int, val deviceLimit: Int)

    /** `deviceNumber` is taken from the API's `device_slot`. */
    data class Device(val id: String, val label: String, val role: String, val deviceNumber: Int)
    /**
     * One gateway location, filled by gateways or by decodeLocations; the coordinates are null for
     * legacy cache rows or when the server sends none.
     */
    data class GatewayInfo(
        val locationId: String, val city: String, val country: String,
        val availability: String, val countryCode: String,
        val latitude: Double? = null, val longitude: Double? = null
    )

    // ── cache codec ───────────────────────────
    // The current 7-field format adds latitude/longitude. Legacy 5-field rows
    // still decode (no coords).
    private const val FIELD = "\u001f"
    /**
     * The only field counts decodeLocations accepts; a row with any other count is dropped.
     */
    private const val LEGACY_FIELDS = 5
    private const val CURRENT_FIELDS = 7

    /**
     * Writes one row per gateway, with fields joined by the unit-separator character and rows
     * joined by newline. A null coordinate becomes an empty field, which decodeLocations reads
     * back as null, so a row with latitude 59.9 and no longitude ends in 59.9 followed by an empty
     * seventh field. An empty list encodes to an empty string.
     */
    fun encodeLocations(items: List<GatewayInfo>): String =
        items.joinToString("\n") {
            listOf(
                it.locationId, it.city, it.country, it.availability,
                it.countryCode, it.latitude?.toString().orEmpty(),
                it.longitude?.toString().orEmpty()
            ).joinToString(FIELD)
        }

    /** Cache -> gateways. Rows with an unexpected field count are dropped. */
    fun decodeLocations(value: String?): List<GatewayInfo> =
        (value ?: "").lineSequence().mapNotNull { row ->
            val f = row.split(FIELD)
            // Splitting a blank line gives one field, so blank lines fall to the else branch and
            // an empty or null cache decodes to an empty list.
            when (f.size) {
                LEGACY_FIELDS -> GatewayInfo(f[0], f[1], f[2], f[3], f[4])
                CURRENT_FIELDS -> GatewayInfo(
                    f[0], f[1], f[2], f[3], f[4],
                    latitude = f[5].toDoubleOrNull(), longitude = f[6].toDoubleOrNull()
                )
                else -> null
            }
        }.toList()

    /**
     * True when any non-blank row has the legacy 5-field layout.
     */
    fun locationsCacheIsLegacy(value: String?): Boolean =
        (value ?: "").lineSequence().any { it.isNotBlank() && it.split(FIELD).size == LEGACY_FIELDS }

    /**
     * Builds the connection, writes the optional body, then reads responseCode, which sends the
     * request, so the body must be written before that read. It returns the parsed reply, or an
     * empty object when a 2xx body is missing or is not JSON object text, so a caller's getString
     * on it then throws JSONException.
     */
    private suspend fun request(
        path: String, method: String, body: JSONObject?, auth: Pair<String, String>? = null
    ): JSONObject = withContext(Dispatchers.IO) {
        // path is appended to BASE unchanged, so every caller passes a path that starts with a
        // slash.
        val conn = (URL(BASE + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Timeouts are in milliseconds: 15 s to connect and 25 s for reads.
            connectTimeout = 15000
            readTimeout = 25000
            setRequestProperty("content-type", "application/json")
            setRequestProperty("user-agent", "uVPN-Android/${BuildConfig.VERSION_NAME}")
            // Authenticated calls pass token to deviceId; the token goes in the bearer header and
            // the device id in its own header.
            if (auth != null) {
                setRequestProperty("authorization", "Bearer ${auth.first}")
                setRequestProperty("x-uvpn-device", auth.second)
            }
            // doOutput is set before outputStream is opened; the JSON text is written as UTF-8,
            // which is Kotlin's default for toByteArray.
            if (body != null) {
                doOutput = true
                outputStream.use { it.write(body.toString().toByteArray()) }
            }
        }
        val status = conn.responseCode
        // Error replies are read from errorStream; when the chosen stream is null, the text falls
        // back to an empty JSON object.
        val text = (if (status in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.use { it.readText() } ?: "{}"
        // A non-JSON body such as an HTML error page parses to an empty object, so the error path
        // below can still build an exception.
        val json = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
        if (status !in 200..299) {
            Log.w(TAG, "$method ${redactPath(path)} -> $status")
            // Example: a 403 with body {"code":"DEVICE_REVOKED"} becomes
            // ApiException("DEVICE_REVOKED", "Request failed (403)", 403).
            throw ApiException(
                json.optString("code").ifEmpty { null },
                json.optString("error").ifEmpty { "Request failed ($status)" },
                status
            )
        }
        json
    }

    /** Pairing session tokens are embedded in the URL — redact them from
     * logged request paths, keeping any follow-up segment. */
    private fun redactPath(path: String): String =
        if (path.startsWith("/v1/pairing/session/") && path.removePrefix("/v1/pairing/session/") != "approve") {
            // Example: /v1/pairing/session/abc/approve is logged as /v1/pairing/session/…/approve
            // and /v1/pairing/session/abc as /v1/pairing/session/…; the literal approve path used
            // by approvePairingByCode carries no token and is logged unchanged.
            val tail = path.removePrefix("/v1/pairing/session/").substringAfter('/', "")
            if (tail.isEmpty()) "/v1/pairing/session/…" else "/v1/pairing/session/…/$tail"
        } else path

    /**
     * Registers this device with an access code and its two public keys. With Android's org.json,
     * put with a null label removes the key, so an absent label is left out of the body.
     */
    suspend fun activate(
        code: String, publicKey: String, identityPublicKey: String, label: String?
    ): Activation {
        val body = JSONObject()
            .put("code", code).put("publicKey", publicKey)
            .put("identityPublicKey", identityPublicKey)
            .put("platform", "android").put("label", label)
        return parseActivation(request("/v1/activate", "POST", body))
    }

    /**
     * Sends the same body as activate plus confirmRevokeAll set to true, posts it to the recover
     * endpoint and parses the reply the same way.
     */
    suspend fun recover(
        code: String, publicKey: String, identityPublicKey: String, label: String?
    ): Activation {
        val body = JSONObject()
            .put("code", code).put("publicKey", publicKey)
            .put("identityPublicKey", identityPublicKey)
            .put("platform", "android").put("label", label)
            .put("confirmRevokeAll", true)
        return parseActivation(request("/v1/recover", "POST", body))
    }

    /**
     * Joins with a pairing code, such as one returned by createPairing, in place of an access
     * code; the rest of the body matches activate.
     */
    suspend fun redeemPairing(
        pairingCode: String, publicKey: String, identityPublicKey: String, label: String?
    ): Activation {
        val body = JSONObject()
            .put("pairingCode", pairingCode).put("publicKey", publicKey)
            .put("identityPublicKey", identityPublicKey)
            .put("platform", "android").put("label", label)
        return parseActivation(request("/v1/pairing/redeem", "POST", body))
    }

    /**
     * A missing entitlement object becomes an empty one, so each entitlement field takes its
     * default. deviceId, deviceToken and assignedIp are required and throw JSONException when
     * absent.
     */
    private fun parseActivation(j: JSONObject): Activation {
        val e = j.optJSONObject("entitlement") ?: JSONObject()
        // deviceNumber tries deviceNumber, then devicesUsed, then 1: an entitlement of
        // {"devicesUsed":2} gives 2, and an empty one gives 1.
        return Activation(
            deviceId = j.getString("deviceId"),
            deviceToken = j.getString("deviceToken"),
            assignedIp = j.getString("assignedIp"),
            status = e.optString("status", "unknown"),
            plan = e.optString("plan", "uVPN"),
            periodEnd = e.optLong("periodEnd", 0),
            deviceLimit = e.optInt("deviceLimit", 3),
            deviceNumber = e.optInt("deviceNumber", e.optInt("devicesUsed", 1)),
            role = j.optString("role", "secondary")
        )
    }

    /**
     * Asks the server to pick a gateway for the given network type; locationId is sent only when
     * it is non-null, to pin the choice to one location.
     */
    suspend fun route(
        token: String, deviceId: String, networkType: String, locationId: String? = null
    ): GatewayPick {
        val body = JSONObject().put("networkType", networkType)
        if (locationId != null) body.put("locationId", locationId)
        val j = request("/v1/route", "POST", body, token to deviceId)
        val gw = j.getJSONObject("gateway")
        val sel = j.optJSONObject("selection") ?: JSONObject()
        // A missing dns array falls back to a one-element array holding the fixed default. An
        // empty array also yields that default through optString(0, …), and only the first entry
        // is kept.
        val dns = gw.optJSONArray("dns") ?: JSONArray().put("10.77.0.1")
        return GatewayPick(
            id = gw.getString("id"),
            city = gw.getString("city"),
            country = gw.getString("country"),
            endpoint = gw.getString("endpoint"),
            publicKey = gw.getString("publicKey"),
            dns = dns.optString(0, "10.77.0.1"),
            reason = sel.optString("reason", ""),
            model = sel.optString("model", ""),
            leaseExpiresAt = j.optJSONObject("tunnelLease")?.optLong("expiresAt", 0) ?: 0L
        )
    }

    /**
     * Sends no auth headers. A reply without a gateways array gives an empty list, but an entry
     * missing any required string field throws JSONException and fails the whole call.
     */
    suspend fun gateways(): List<GatewayInfo> {
        val j = request("/v1/gateways", "GET", null)
        val arr = j.optJSONArray("gateways") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            arr.getJSONObject(i).let {
                // Each coordinate is null when its key is absent or JSON null; getDouble throws on
                // a non-numeric value.
                GatewayInfo(
                    locationId = it.getString("locationId"),
                    city = it.getString("city"),
                    country = it.getString("country"),
                    availability = it.getString("availability"),
                    countryCode = it.getString("countryCode"),
                    latitude = if (it.has("latitude") && !it.isNull("latitude")) it.getDouble("latitude") else null,
                    longitude = if (it.has("longitude") && !it.isNull("longitude")) it.getDouble("longitude") else null
                )
            }
        }
    }

    /**
     * Posts an empty JSON object as the body; pairingCode and expiresAt are required, while the
     * counts default to 1 and 3.
     */
    suspend fun createPairing(token: String, deviceId: String): Pairing {
        val j = request("/v1/pairing", "POST", JSONObject(), token to deviceId)
        return Pairing(
            code = j.getString("pairingCode"),
            expiresAt = j.getLong("expiresAt"),
            devicesUsed = j.optInt("devicesUsed", 1),
            deviceLimit = j.optInt("deviceLimit", 3)
        )
    }

    /**
     * Pending pairing session as read by pairingSession; the three nullable strings are null when
     * the server omits them or sends them empty.
     */
    data class PairingSession(
        val deviceType: String?, val label: String?, val platform: String?,
        val expiresAt: Long, val approved: Boolean,
        val devicesUsed: Int, val deviceLimit: Int,
        // -1 = absent from the wire
        val slotsAvailable: Int
    )

    suspend fun pairingSession(token: String, deviceId: String, sessionToken: String): PairingSession {
        /**
         * The session token is percent-encoded, so characters such as a slash or a space cannot
         * change the path.
         */
        val j = request("/v1/pairing/session/${encodePathSegment(sessionToken)}", "GET", null, token to deviceId)
        /**
         * slotsAvailable tells absent (-1) from present, and a present but non-numeric value
         * becomes 0; deviceLimit defaults to 5 in this reply.
         */
        return PairingSession(
            deviceType = j.optString("deviceType").ifEmpty { null },
            label = j.optString("label").ifEmpty { null },
            platform = j.optString("platform").ifEmpty { null },
            expiresAt = j.optLong("expiresAt", 0),
            approved = j.optBoolean("approved", false),
            devicesUsed = j.optInt("devicesUsed", 0),
            deviceLimit = j.optInt("deviceLimit", 5),
            slotsAvailable = if (j.has("slotsAvailable")) j.optInt("slotsAvailable", 0) else -1
        )
    }

    /**
     * The server's reply is discarded, and any non-2xx reply throws ApiException.
     */
    suspend fun approvePairingSession(token: String, deviceId: String, sessionToken: String) {
        request("/v1/pairing/session/${encodePathSegment(sessionToken)}/approve", "POST", JSONObject(), token to deviceId)
    }

    /**
     * Approves by pairing code instead of session token, so the code travels in the body and the
     * path holds no token to redact.
     */
    suspend fun approvePairingByCode(token: String, deviceId: String, pairingCode: String) {
        request(
            "/v1/pairing/session/approve", "POST",
            JSONObject().put("pairingCode", pairingCode), token to deviceId
        )
    }

    // Form encoding with spaces written as %20 so the result fits a path segment.
    // URLEncoder writes a literal "+" as "%2B", so the replace only rewrites encoded spaces.
    // For example "a b+c" becomes "a%20b%2Bc".
    private fun encodePathSegment(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /**
     * Reads the device list from the entitlement snapshot rather than from a separate endpoint. A
     * reply without a devices array gives an empty list, and a device without an id throws
     * JSONException.
     */
    suspend fun devices(token: String, deviceId: String): List<Device> {
        val j = entitlement(token, deviceId)
        val arr = j.optJSONArray("devices") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            arr.getJSONObject(i).let {
                Device(
                    id = it.getString("id"),
                    label = it.optString("label", "Android device"),
                    role = it.optString("role", "secondary"),
                    // falls back to the 1-based list position when device_slot is absent
                    deviceNumber = it.optInt("device_slot", i + 1)
                )
            }
        }
    }

    /**
     * Sends this device's public keys and label under its existing credentials; the reply is
     * ignored.
     */
    suspend fun claimIdentity(
        token: String, deviceId: String, publicKey: String,
        identityPublicKey: String, label: String?
    ) {
        request(
            "/v1/device/identity", "POST",
            JSONObject().put("publicKey", publicKey)
                .put("identityPublicKey", identityPublicKey)
                .put("platform", "android").put("label", label),
            token to deviceId
        )
    }

    /**
     * targetDeviceId goes in the body, while the deviceId header identifies the calling device.
     */
    suspend fun revokeDevice(token: String, deviceId: String, targetDeviceId: String) {
        request(
            "/v1/devices/revoke", "POST",
            JSONObject().put("deviceId", targetDeviceId), token to deviceId
        )
    }

    /**
     * Returns the new access code; a reply without accessCode makes getString throw.
     */
    suspend fun replaceAccessCode(token: String, deviceId: String): String {
        val j = request("/v1/manage/replace-code", "POST", JSONObject(), token to deviceId)
        return j.getString("accessCode")
    }

    // ── tunnel lease ───────
    suspend fun renewTunnelLease(token: String, deviceId: String): Lease {
        // Posts an empty body; a reply without expiresAt gives a lease that expires at 0.
        val j = request("/v1/tunnel/lease", "POST", JSONObject(), token to deviceId)
        return Lease(j.optLong("expiresAt", 0), j.optInt("activeTunnels", 0))
    }

    suspend fun tunnelEstablished(token: String, deviceId: String) {
        request("/v1/tunnel/established", "POST", JSONObject(), token to deviceId)
    }

    /**
     * reason defaults to lifecycle_stop, and passing null leaves the key out of the body.
     */
    suspend fun releaseTunnel(token: String, deviceId: String, reason: String? = "lifecycle_stop") {
        request("/v1/tunnel/release", "POST", JSONObject().put("reason", reason), token to deviceId)
    }

    /**
     * Returns null when the reply has no ip or an empty one.
     */
    suspend fun publicIp(token: String, deviceId: String): String? =
        request("/v1/ip", "GET", null, token to deviceId).optString("ip").ifEmpty { null }

    /**
     * Token-less reachability probe. Throws on transport failure/non-2xx.
     */
    suspend fun connectivityProbe() {
        // Any 2xx reply counts as reachable; the body is not inspected.
        request("/health", "GET", null)
    }

    /**
     * Reports how a session on a gateway went: handshake time, session length, whether it dropped,
     * and the network type.
     */
    suspend fun feedback(
        token: String, deviceId: String, gatewayId: String, handshakeMs: Long,
        sessionSeconds: Long, dropped: Boolean, networkType: String
    ) {
        try {
            val body = JSONObject().put("gatewayId", gatewayId)
                .put("handshakeMs", handshakeMs).put("sessionSeconds", sessionSeconds)
                .put("dropped", dropped).put("networkType", networkType)
            request("/v1/route/feedback", "POST", body, token to deviceId)
        } catch (e: Exception) {
            // best-effort telemetry: failures are only logged
            Log.d(TAG, "feedback failed, ignoring")
        }
    }

    /**
     * Exchanges a return token for a URL. Every failure, whether an ApiException or a transport
     * error, returns null just as an empty returnUrl does, so callers cannot tell these cases
     * apart.
     */
    suspend fun resolveReturn(token: String, deviceId: String, returnToken: String): String? =
        try {
            val body = JSONObject().put("token", returnToken)
            request("/v1/return/resolve", "POST", body, token to deviceId)
                .optString("returnUrl").ifEmpty { null }
        } catch (e: Exception) { null }

    /** Raw entitlement snapshot. */
    suspend fun entitlement(token: String, deviceId: String): JSONObject =
        request("/v1/entitlement", "GET", null, token to deviceId)
}
