// Stand-in for the uVPN control-plane server, used by the start and the tests.
package ai.gardenex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves every path that Api calls, on loopback, from in-memory state, with gateways read from
 * [gatewaysFile]. An account exists only once [registerAccount] sells its access code: none
 * ships with the server. Errors are non-2xx `{"code", "error"}` bodies, and 401 is kept for a
 * rejected device credential.
 */
class ControlPlane(private val gatewaysFile: File = File("stubs/gateways.json")) {
    private class Account(var code: String, val plan: String, val periodEnd: Long, val deviceLimit: Int)

    private class Device(
        val id: String, val token: String, val account: Account, val role: String, val slot: Int,
        val assignedIp: String, var label: String, var publicKey: String?, var identityPublicKey: String?
    ) {
        var revoked = false
        var leaseUntil = 0L
        var established = false
        var gateway: JSONObject? = null
    }

    private class Pairing(val account: Account, val expiresAt: Long, var used: Boolean = false)

    private class Session(
        val code: String, val label: String, val deviceType: String, val platform: String,
        val expiresAt: Long, var approved: Boolean = false
    )

    /** A refused request: HTTP status, error code and message. */
    private class Failure(val status: Int, val code: String, message: String) : Exception(message)

    private fun fail(status: Int, code: String, message: String): Nothing = throw Failure(status, code, message)

    private val gateways = JSONObject(gatewaysFile.readText()).getJSONArray("gateways")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private val accounts = mutableListOf<Account>()
    private val devices = mutableListOf<Device>()
    private val pairings = HashMap<String, Pairing>()
    private val sessions = HashMap<String, Session>()
    private val returnTokens = HashMap<String, String>()
    private val feedbackLog = CopyOnWriteArrayList<JSONObject>()
    private val releaseLog = CopyOnWriteArrayList<String>()
    private var failedActivations = 0
    private var lastIp = 1
    private val random = SecureRandom()
    private var server: HttpServer? = null

    /** Route feedback bodies as received, each with the sender's `deviceId` added. */
    val feedback: List<JSONObject> get() = feedbackLog.toList()

    /** Reasons sent to /v1/tunnel/release, in order; "" when none was sent. */
    val releaseReasons: List<String> get() = releaseLog.toList()

    /** Starts serving on loopback ([port] 0 picks a free one) and returns the base URL. */
    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return "http://localhost:${s.address.port}"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Sells an access code: the only way an account comes to exist. */
    @Synchronized
    fun registerAccount(code: String, plan: String = "monthly", periodEnd: Long = now() + 30 * 86_400L, deviceLimit: Int = 3) {
        require(accounts.none { it.code == code }) { "access code already registered" }
        accounts += Account(code, plan, periodEnd, deviceLimit)
    }

    /**
     * Simulates a new device asking to join. Returns its session token (the QR payload) and its
     * typed 8-character code; an activated primary device approves either.
     */
    @Synchronized
    fun openPairingSession(
        label: String, deviceType: String = "phone", platform: String = "android", ttlSeconds: Long = 600
    ): Pair<String, String> {
        val token = randomHex(16)
        val code = newPairingCode()
        sessions[token] = Session(code, label, deviceType, platform, now() + ttlSeconds)
        return token to code
    }

    /** A one-use token that /v1/return/resolve turns back into [url]. */
    @Synchronized
    fun issueReturnToken(url: String): String = randomHex(16).also { returnTokens[it] = url }

    private fun handle(ex: HttpExchange) {
        val (status, answer) = try {
            val text = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
            val body = try {
                JSONObject(text.ifBlank { "{}" })
            } catch (e: Exception) {
                fail(400, "BAD_REQUEST", "Body is not JSON")
            }
            synchronized(this) { 200 to dispatch(ex.requestMethod, ex.requestURI.path, ex, body) }
        } catch (f: Failure) {
            f.status to obj("code" to f.code, "error" to f.message)
        } catch (e: Exception) {
            500 to obj("code" to "INTERNAL", "error" to e.toString())
        }
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("content-type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun dispatch(method: String, path: String, ex: HttpExchange, body: JSONObject): JSONObject {
        val me by lazy { auth(ex) }
        return when ("$method $path") {
            "GET /health" -> obj("ok" to true)
            "GET /v1/gateways" -> obj("gateways" to JSONArray(gateways.map { g ->
                obj(*PUBLIC_FIELDS.map { it to g.get(it) }.toTypedArray())
            }))
            "POST /v1/activate" -> activate(body, recover = false)
            "POST /v1/recover" -> activate(body, recover = true)
            "POST /v1/pairing" -> {
                val code = newPairingCode()
                pairings[code] = Pairing(me.account, now() + 600)
                obj(
                    "pairingCode" to code, "expiresAt" to pairings[code]!!.expiresAt,
                    "devicesUsed" to live(me.account).size, "deviceLimit" to me.account.deviceLimit
                )
            }
            "POST /v1/pairing/redeem" -> {
                val p = pairings[normalize(body.optString("pairingCode"))]
                    ?: fail(404, "PAIRING_INVALID", "Unknown pairing code")
                if (p.used) fail(409, "PAIRING_USED", "Pairing code already used")
                if (p.expiresAt <= now()) fail(410, "PAIRING_EXPIRED", "Pairing code expired")
                checkSlot(p.account)
                p.used = true
                activation(addDevice(p.account, "secondary", body))
            }
            "POST /v1/pairing/session/approve" -> {
                val code = normalize(body.optString("pairingCode"))
                approve(me, sessions.values.firstOrNull { it.code == code })
            }
            "GET /v1/entitlement" -> obj("entitlement" to entitlement(me.account), "devices" to JSONArray(
                live(me.account).map { obj("id" to it.id, "label" to it.label, "role" to it.role, "device_slot" to it.slot) }
            ))
            "POST /v1/device/identity" -> {
                body.optString("publicKey").ifEmpty { null }?.let { me.publicKey = it }
                body.optString("identityPublicKey").ifEmpty { null }?.let { me.identityPublicKey = it }
                body.optString("label").ifEmpty { null }?.let { me.label = it }
                JSONObject()
            }
            "POST /v1/devices/revoke" -> {
                if (me.role != "primary") fail(409, "NOT_PRIMARY", "Only the primary device can do this")
                val target = live(me.account).firstOrNull { it.id == body.optString("deviceId") }
                    ?: fail(404, "DEVICE_NOT_FOUND", "No such device on this account")
                revoke(target)
                JSONObject()
            }
            "POST /v1/manage/replace-code" -> {
                if (me.role != "primary") fail(409, "NOT_ELIGIBLE", "Only the primary device can do this")
                requireActive(me)
                var code: String
                do code = randomCode(20) while (accounts.any { it.code == code })
                me.account.code = code
                obj("accessCode" to code)
            }
            "POST /v1/route" -> route(me, body.optString("locationId").ifEmpty { null })
            "POST /v1/tunnel/lease" -> {
                requireActive(me).leaseUntil = now() + LEASE
                val tunnels = live(me.account).count { it.leaseUntil > now() }
                obj("expiresAt" to me.leaseUntil, "activeTunnels" to tunnels)
            }
            "POST /v1/tunnel/established" -> {
                me.established = true
                JSONObject()
            }
            "POST /v1/tunnel/release" -> {
                me.leaseUntil = 0
                me.gateway = null
                me.established = false
                releaseLog += body.optString("reason")
                JSONObject()
            }
            "GET /v1/ip" -> obj("ip" to (me.gateway?.getString("exitIp") ?: ""))
            "POST /v1/route/feedback" -> {
                feedbackLog += JSONObject(body.toString()).put("deviceId", me.id)
                JSONObject()
            }
            "POST /v1/return/resolve" -> {
                auth(ex)
                val url = returnTokens.remove(body.optString("token"))
                    ?: fail(404, "RETURN_TOKEN_INVALID", "Unknown return token")
                obj("returnUrl" to url)
            }

            else -> sessionRoute(method, path, { me })
        }
    }

    /** GET /v1/pairing/session/{token} and POST /v1/pairing/session/{token}/approve. */
    private fun sessionRoute(method: String, path: String, me: () -> Device): JSONObject {
        val m = Regex("/v1/pairing/session/([^/]+)(/approve)?").matchEntire(path)
        if (m == null || method != (if (m.groupValues[2].isEmpty()) "GET" else "POST")) {
            fail(404, "NOT_FOUND", "No route for $method $path")
        }
        val session = sessions[m.groupValues[1]]
        if (method == "POST") return approve(me(), session)
        val account = me().account
        val s = pending(session, approving = false)
        val used = live(account).size
        return obj(
            "deviceType" to s.deviceType, "label" to s.label, "platform" to s.platform,
            "expiresAt" to s.expiresAt, "approved" to s.approved, "devicesUsed" to used,
            "deviceLimit" to account.deviceLimit, "slotsAvailable" to maxOf(0, account.deviceLimit - used)
        )
    }

    private fun auth(ex: HttpExchange): Device {
        val token = ex.requestHeaders.getFirst("authorization")?.removePrefix("Bearer ")
        val id = ex.requestHeaders.getFirst("x-uvpn-device")
        val d = devices.firstOrNull { it.id == id && it.token == token }
            ?: fail(401, "DEVICE_NOT_FOUND", "Unknown device")
        if (d.revoked) fail(401, "DEVICE_REVOKED", "Device removed")
        return d
    }

    private fun activate(body: JSONObject, recover: Boolean): JSONObject {
        // Code guessing is limited: after 10 unknown codes every attempt is refused.
        if (failedActivations >= 10) fail(429, "RATE_LIMITED", "Too many attempts")
        val account = accounts.firstOrNull { it.code == body.optString("code").trim() }
        if (account == null) {
            failedActivations++
            fail(404, "INVALID_CODE", "Invalid access code")
        }
        if (account.periodEnd <= now()) fail(410, "CODE_EXPIRED", "Subscription ended")
        if (recover) {
            if (!body.optBoolean("confirmRevokeAll")) fail(400, "CONFIRM_REQUIRED", "confirmRevokeAll required")
            live(account).forEach { revoke(it) }
        }
        checkSlot(account)
        val primary = recover || live(account).none { it.role == "primary" }
        return activation(addDevice(account, if (primary) "primary" else "secondary", body))
    }

    /** [s] if it exists and has not expired; approving also needs it not yet approved. */
    private fun pending(s: Session?, approving: Boolean): Session {
        if (s == null) fail(404, "PAIRING_INVALID", "Unknown pairing request")
        if (approving && s.approved) fail(409, "PAIRING_USED", "Already approved")
        if (!s.approved && s.expiresAt <= now()) fail(410, "PAIRING_EXPIRED", "Pairing request expired")
        return s
    }

    private fun approve(me: Device, session: Session?): JSONObject {
        val s = pending(session, approving = true)
        if (me.role != "primary") fail(409, "NOT_PRIMARY", "Only the primary device can do this")
        checkSlot(me.account)
        s.approved = true
        addDevice(me.account, "secondary", obj("label" to s.label))
        return JSONObject()
    }

    private fun route(me: Device, locationId: String?): JSONObject {
        requireActive(me)
        val open = gateways.filter { it.optString("availability") == "available" }
        if (open.isEmpty()) fail(503, "NO_GATEWAYS", "No gateway available")
        if (live(me.account).count { it !== me && it.leaseUntil > now() } >= me.account.deviceLimit) {
            fail(409, "TUNNEL_LIMIT", "Too many tunnels")
        }
        val pinned = open.firstOrNull { it.getString("locationId") == locationId }
        val gw = pinned ?: open.first()
        val reason = if (pinned != null) "pinned" else if (locationId != null) "pinned_unavailable" else "smart"
        me.leaseUntil = now() + LEASE
        me.gateway = gw
        me.established = false
        return obj(
            "gateway" to obj("id" to gw.get("locationId"), "dns" to JSONArray().put("10.77.0.1"))
                .apply { listOf("city", "country", "endpoint", "publicKey").forEach { put(it, gw.get(it)) } },
            "selection" to obj("reason" to reason, "model" to "nearest"),
            "tunnelLease" to obj("expiresAt" to me.leaseUntil)
        )
    }

    private fun now() = System.currentTimeMillis() / 1000

    private fun requireActive(d: Device): Device {
        if (d.account.periodEnd <= now()) fail(402, "NOT_ACTIVE", "Subscription not active")
        return d
    }

    /** The account's devices that are not revoked, by slot. */
    private fun live(a: Account) = devices.filter { it.account === a && !it.revoked }.sortedBy { it.slot }

    private fun checkSlot(a: Account) {
        if (live(a).size >= a.deviceLimit) fail(409, "DEVICE_LIMIT", "No free device slot")
    }

    /** Adds a device in the account's lowest free slot. */
    private fun addDevice(a: Account, role: String, body: JSONObject): Device {
        val taken = live(a).map { it.slot }
        val slot = generateSequence(1) { it + 1 }.first { it !in taken }
        // 10.77.0.1 is the gateways' DNS; devices take .2 to .254 in turn.
        lastIp = lastIp % 253 + 1
        val d = Device(
            "dev_" + randomHex(8), randomHex(32), a, role, slot, "10.77.0.$lastIp",
            body.optString("label").ifEmpty { "Android device" },
            body.optString("publicKey").ifEmpty { null }, body.optString("identityPublicKey").ifEmpty { null }
        )
        devices += d
        return d
    }

    private fun revoke(d: Device) {
        d.revoked = true
        d.leaseUntil = 0
        d.gateway = null
    }

    private fun entitlement(a: Account) = obj(
        "status" to if (a.periodEnd > now()) "active" else "expired", "plan" to a.plan,
        "periodEnd" to a.periodEnd, "deviceLimit" to a.deviceLimit, "devicesUsed" to live(a).size
    )

    private fun activation(d: Device) = obj(
        "deviceId" to d.id, "deviceToken" to d.token, "assignedIp" to d.assignedIp, "role" to d.role,
        "entitlement" to entitlement(d.account).put("deviceNumber", d.slot)
    )

    private fun newPairingCode(): String {
        var code: String
        do code = randomCode(8) while (code in pairings || sessions.values.any { it.code == code })
        return code
    }

    /** Typed codes may carry spaces, dashes or lower case. */
    private fun normalize(code: String) = code.uppercase().filter { it.isLetterOrDigit() }

    private fun randomCode(length: Int) = String(CharArray(length) { ALPHABET[random.nextInt(ALPHABET.length)] })

    private fun randomHex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v) } }

    private companion object {
        const val ALPHABET = "ABCDEFGHJKMNPQRSTVWXYZ0123456789"
        const val LEASE = 48 * 3_600L
        val PUBLIC_FIELDS = listOf("locationId", "city", "country", "availability", "countryCode", "latitude", "longitude")
    }
}
