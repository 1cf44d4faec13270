package ai.gardenex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.wireguard.android.backend.Tunnel
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The launcher. Unactivated it shows activation; activated it owns the connection on Home and
 * hosts the Locations and Settings tabs under the bottom navigation.
 */
class MainActivity : DestinationActivity() {

    val clock = Handler(Looper.getMainLooper())
    internal val tunnelMonitor = TunnelMonitorTask(this)
    val sessionClock = SessionClock()
    val locationSwitches = LocationSwitchStateMachine()
    var visualState = ConnectionVisualState.DISCONNECTED
        private set
    var previewMode = false
    var monitorFailures = 0
    var currentPick: Api.GatewayPick? = null
    var userRequestedDisconnect = false
    var manualSwitchInFlight = false

    private val activationGate = ActivationRequestGate()
    private val networkMonitor = UnderlyingNetworkMonitor()
    private var destination = Destination.HOME
    private var restoring = false
    private var handshakeMs = 0L
    private var publicIp: String? = null
    private lateinit var control: ConnectControl
    private lateinit var nav: BottomNavigationView
    private lateinit var tabHost: FrameLayout
    private lateinit var codeInput: SegmentedCodeInput

    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) scope.launch { doConnect() }
        else renderVisualState(ConnectionVisualState.ERROR, getString(R.string.error_vpn_permission))
    }
    private val sessionTick = object : Runnable {
        override fun run() {
            val s = sessionClock.elapsedSeconds()
            text(R.id.sessionTimer).text = String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
            clock.postDelayed(this, 1_000)
        }
    }
    private val leaseTick = Runnable { scope.launch { renewLeaseWhileConnected() } }
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = runOnUiThread {
            onNetworkChange(
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) networkMonitor.onUsableNetwork(network.networkHandle)
                else networkMonitor.onUnusableNetwork(network.networkHandle),
            )
        }

        override fun onLost(network: Network) = runOnUiThread {
            onNetworkChange(networkMonitor.onUnusableNetwork(network.networkHandle))
        }
    }
    private val airplaneReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) =
            onNetworkChange(networkMonitor.onAirplaneModeChanged(intent.getBooleanExtra("state", false)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        TunnelManager.init(this)
        control = findViewById(R.id.connectControl)!!
        nav = findViewById(R.id.bottomNav)!!
        codeInput = findViewById(R.id.codeInput)!!
        val content = findViewById<View>(R.id.connectionContent)!!
        tabHost = FrameLayout(this).also { (content.parent as ViewGroup).addView(it) }

        control.sizingLabels = listOf(R.string.state_connect_action, R.string.connecting, R.string.disconnect,
            R.string.disconnecting, R.string.reconnect).map(::getString)
        control.setOnClickListener { onControlTap() }
        findViewById<View>(R.id.locationCard)!!.setOnClickListener { showTab(Destination.LOCATIONS) }
        findViewById<View>(R.id.publicIpCopy)!!.setOnClickListener { publicIp?.let { copyToClipboard(it) } }
        nav.setOnItemSelectedListener { item ->
            Destination.fromMenuId(item.itemId)?.let { showTab(it, fromNav = true) }
            true
        }
        bindActivation()

        getSystemService(ConnectivityManager::class.java).registerNetworkCallback(
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), networkCallback,
        )
        ContextCompat.registerReceiver(this, airplaneReceiver, IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED)

        // A tunnel still up from before a restart keeps its session timer.
        if (TunnelManager.currentState() == Tunnel.State.UP && store.sessionStartedElapsedRealtime > 0) {
            sessionClock.restore(store.sessionStartedElapsedRealtime)
            renderVisualState(ConnectionVisualState.CONNECTED)
            scheduleTunnelMonitor()
        } else {
            renderVisualState(ConnectionVisualState.DISCONNECTED)
        }
        refreshSelectedLocationFromStore()
        if (store.isActivated) showTab(Destination.restore(savedInstanceState, Destination.HOME)) else showActivation()
        if (savedInstanceState == null) handleLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleLink(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Destination.save(outState, destination)
    }

    override fun onDestroy() {
        clock.removeCallbacksAndMessages(null)
        getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(networkCallback)
        unregisterReceiver(airplaneReceiver)
        super.onDestroy()
    }

    private fun text(id: Int): TextView = findViewById(id)!!

    private fun handleLink(intent: Intent) {
        if (intent.getBooleanExtra(EXTRA_RESTORE, false)) showRestore()
        val uri = intent.data ?: return
        if (uri.scheme == "uvpn" && uri.host == "return") uri.getQueryParameter("token")?.let { store.returnToken = it }
        val pairToken = pairLinkToken(uri) ?: return
        if (store.isActivated) {
            open(this, "devices", pairToken)
        } else {
            showActivation()
            activate { Api.redeemPairing(pairToken, TunnelManager.ensureKeys(store), DeviceIdentity.publicKey(), deviceLabel()) }
        }
    }

    // ── activation ───────────────────────────────

    private fun bindActivation() {
        val row = findViewById<View>(R.id.codeCellRow)!!
        row.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            codeInput.fitCodeShape(row.width.toFloat(), row.paddingStart.toFloat())
        }
        codeInput.addTextChangedListener(object : TextWatcher {
            private var editing = false
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(e: Editable) {
                if (editing) return
                val caret = AccessCode.normalisedCaret(e.toString(), codeInput.selectionStart)
                val formatted = AccessCode.format(e.toString())
                if (formatted != e.toString()) {
                    editing = true
                    e.replace(0, e.length, formatted)
                    editing = false
                }
                codeInput.setSelection(AccessCode.caretAfterFormat(caret).coerceAtMost(formatted.length))
                showInlineError(null)
            }
        })
        findViewById<View>(R.id.activateButton)!!.setOnClickListener { submitCode() }
        text(R.id.activationSecondaryLink).setOnClickListener {
            if (restoring) {
                restoring = false
                if (store.isActivated) showTab(Destination.HOME) else showActivation()
            } else {
                showRestore()
            }
        }
        findViewById<View>(R.id.connectNowButton)!!.setOnClickListener {
            showTab(Destination.HOME)
            startConnect()
        }
    }

    private fun submitCode() {
        when (val result = AccessCode.validate(codeInput.text.toString())) {
            AccessCode.Result.Empty -> showInlineError(getString(R.string.activation_code_empty))
            is AccessCode.Result.InvalidCharacters -> showInlineError(getString(R.string.activation_code_bad_characters))
            is AccessCode.Result.WrongLength -> showInlineError(getString(R.string.activation_code_wrong_length))
            is AccessCode.Result.Valid -> if (restoring) {
                askRecover(result.normalised)
            } else {
                activate { Api.activate(result.normalised, TunnelManager.ensureKeys(store), DeviceIdentity.publicKey(), deviceLabel()) }
            }
        }
    }

    /** Runs one activation-like call at a time and lands activated, or shows its refusal. */
    private fun activate(call: suspend () -> Api.Activation) {
        if (!activationGate.begin()) return
        showInlineError(null)
        findViewById<View>(R.id.activationProgress)!!.visibility = View.VISIBLE
        findViewById<View>(R.id.activateButton)!!.isEnabled = false
        scope.launch {
            try {
                val activation = call()
                store.deviceId = activation.deviceId
                store.deviceToken = activation.deviceToken
                store.assignedIp = activation.assignedIp
                LeaseRenewal.ensureScheduled(this@MainActivity)
                restoring = false
                showSuccess(activation)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                showInlineError(activationErrorText(e))
                if (e is Api.ApiException && e.code == "DEVICE_LIMIT") restoreAccess(this@MainActivity)
            } finally {
                activationGate.finish()
                findViewById<View>(R.id.activationProgress)?.visibility = View.GONE
                findViewById<View>(R.id.activateButton)?.isEnabled = true
            }
        }
    }

    private fun activationErrorText(e: Exception): String = when {
        e !is Api.ApiException -> getString(if (e is java.io.IOException) R.string.error_unreachable else R.string.error_activation_generic)
        e.code?.startsWith("PAIRING_") == true -> pairErrorText(e)
        else -> getString(when (e.code) {
            "INVALID_CODE" -> R.string.error_bad_code
            "CODE_EXPIRED" -> R.string.error_code_expired
            "CODE_USED" -> R.string.error_code_used
            "DEVICE_LIMIT" -> R.string.error_device_limit
            "DEVICE_REVOKED" -> R.string.error_device_revoked
            "NOT_ACTIVE" -> R.string.error_not_active
            "PRIMARY_BOUND" -> R.string.error_primary_bound
            "RATE_LIMITED" -> R.string.error_rate_limited
            else -> R.string.error_activation_generic
        })
    }

    private fun showInlineError(error: String?) {
        text(R.id.activationInlineError).apply {
            text = error
            visibility = if (error == null) View.GONE else View.VISIBLE
        }
        findViewById<View>(R.id.codeCellRow)!!.setBackgroundResource(if (error == null) R.drawable.code_cell else R.drawable.code_cell_error)
    }

    private fun showPanel(panel: Int) {
        for (id in listOf(R.id.activationScroll, R.id.activationSuccessScroll, R.id.connectionContent)) {
            findViewById<View>(id)!!.visibility = if (id == panel) View.VISIBLE else View.GONE
        }
        tabHost.visibility = View.GONE
        nav.visibility = if (panel == R.id.connectionContent) View.VISIBLE else View.GONE
    }

    private fun showActivation(error: String? = null) {
        showPanel(R.id.activationScroll)
        text(R.id.activationTitle).text = getString(if (restoring) R.string.restore_access_title else R.string.enter_access_code_title)
        text(R.id.activationSubtitle).text = getString(if (restoring) R.string.restore_access_subtitle else R.string.enter_access_code_subtitle)
        text(R.id.activateButton).text = getString(if (restoring) R.string.recover_access else R.string.activate_uvpn)
        text(R.id.activationSecondaryLink).text = getString(when {
            !restoring -> R.string.restore_access_title
            store.isActivated -> R.string.back
            else -> R.string.back_to_activation
        })
        if (error != null) showInlineError(error)
    }

    private fun showRestore() {
        restoring = true
        showActivation()
        val typed = AccessCode.validate(codeInput.text.toString())
        if (typed is AccessCode.Result.Valid) askRecover(typed.normalised)
    }

    private fun askRecover(code: String) = showSheet(
        getString(R.string.recover_access_question), getString(R.string.recover_access_explanation),
        getString(R.string.revoke_and_recover), getString(R.string.keep_devices),
    ) {
        activate { Api.recover(code, TunnelManager.ensureKeys(store), DeviceIdentity.publicKey(), deviceLabel()) }
    }

    private fun showSuccess(a: Api.Activation) {
        showPanel(R.id.activationSuccessScroll)
        text(R.id.activationPlanText).text = getString(when (a.plan) {
            "monthly" -> R.string.plan_monthly
            "six_month" -> R.string.plan_six_month
            "twelve_month" -> R.string.plan_twelve_month
            "annual" -> R.string.plan_annual
            else -> R.string.plan_generic
        })
        text(R.id.activationExpiryText).text = if (a.periodEnd > 0) {
            getString(R.string.access_active_until, DateFormat.getDateInstance().format(Date(a.periodEnd * 1000)))
        } else {
            getString(R.string.uvpn_access_fallback)
        }
        text(R.id.activationDeviceText).text = getString(R.string.device_x_of_y, a.deviceNumber, a.deviceLimit)
    }

    private fun deviceLabel(): String = Build.MODEL

    // ── tabs ─────────────────────────────────────

    private fun showTab(d: Destination, fromNav: Boolean = false) {
        destination = d
        showPanel(R.id.connectionContent)
        if (!fromNav && nav.selectedItemId != d.menuId) nav.selectedItemId = d.menuId
        findViewById<View>(R.id.connectionContent)!!.visibility = if (d == Destination.HOME) View.VISIBLE else View.GONE
        tabHost.removeAllViews()
        tabHost.visibility = if (d == Destination.HOME) View.GONE else View.VISIBLE
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), resources.getDimensionPixelSize(R.dimen.scroll_bottom_slack))
        }
        when (d) {
            Destination.HOME -> return
            Destination.LOCATIONS -> locationsTab(column)
            Destination.SETTINGS -> settingsTab(column)
        }
        tabHost.addView(ScrollView(this).apply { addView(column) })
    }

    private fun locationsTab(column: LinearLayout) {
        val search = EditText(this).apply {
            hint = getString(R.string.search_locations)
            setSingleLine(true)
            setTextColor(cFg)
            setHintTextColor(cMuted)
            setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0)
        }
        val map = WorldMapView(this).apply { contentDescription = getString(R.string.world_map_description) }
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        column.addView(copy(getString(R.string.choose_location), 26f, cFg))
        column.addView(search)
        column.addView(map, LinearLayout.LayoutParams(-1, dp(170)))
        column.addView(list)
        scope.launch { loadLocations(map, search, list) }
    }

    fun chooseLocation(id: String?) {
        val generation = locationSwitches.request(LocationSelection(store.pinnedGateway), LocationSelection(id)) ?: return
        store.rememberRecentLocation(id)
        when {
            // The switch under way picks up the newer request itself.
            manualSwitchInFlight -> Unit
            visualState == ConnectionVisualState.CONNECTED -> {
                manualSwitchInFlight = true
                scope.launch { runLocationSwitch(generation) }
            }
            else -> {
                store.pinnedGateway = id
                locationSwitches.complete(generation)
                refreshSelectedLocationFromStore()
            }
        }
        showTab(Destination.HOME)
    }

    fun refreshSelectedLocationFromStore() {
        val id = store.pinnedGateway
        val gateways = Api.decodeLocations(store.locationsCache)
        val gateway = gateways.firstOrNull { it.locationId == id }
        text(R.id.locationText).text = gateway?.let { getString(R.string.city_country, it.city, it.country) } ?: getString(R.string.smart_route)
        findViewById<CircleFlagView>(R.id.locationFlag)!!.countryCode = gateway?.countryCode.orEmpty()
        findViewById<GlobeView>(R.id.globe)!!.apply {
            nodes = GlobeView.nodesFor(gateways, id)
            val node = nodes.firstOrNull { it.emphasised }
            centreLatitude = GlobeView.viewLatitudeFor(node)
            centreLongitude = GlobeView.viewLongitudeFor(node)
        }
    }

    private fun settingsTab(column: LinearLayout) {
        val summary = AccessSummary(copy(getString(R.string.checking_access), 18f, cFg), copy("", 14f, cMuted))
        val killSwitch = settingsRow(R.drawable.ic_row_kill_switch, getString(R.string.kill_switch), getString(R.string.kill_switch_checking)) {
            showSheet(getString(R.string.kill_switch), getString(R.string.kill_switch_explanation),
                getString(R.string.kill_switch_action), getString(R.string.back)) {
                if (!KillSwitch.openAndroidVpnSettings(this)) say(getString(R.string.kill_switch_settings_unavailable), error = true)
            }
        }
        KillSwitch.readState(this) { state ->
            killSwitch.findViewWithTag<TextView>(SUBTITLE).text = getString(when (state) {
                KillSwitch.State.LOCKED_DOWN -> R.string.kill_switch_locked_down
                KillSwitch.State.ALWAYS_ON -> R.string.kill_switch_always_on
                KillSwitch.State.OFF -> R.string.kill_switch_off
                KillSwitch.State.UNKNOWN -> R.string.kill_switch_unknown
            })
        }
        val language = AppCompatDelegate.getApplicationLocales()[0]?.let { it.getDisplayName(it) } ?: getString(R.string.system_default)
        column.addView(copy(getString(R.string.settings), 26f, cFg))
        column.addView(copy(getString(R.string.settings_intro), 14f, cMuted))
        column.addView(rowGroup(listOf(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(12))
            addView(summary.title)
            addView(summary.detail)
        })))
        val sections = listOf(
            R.string.section_access to listOf(
                settingsRow(R.drawable.ic_row_devices, getString(R.string.devices), getString(R.string.devices_subtitle), onClick = OpenDevicesSettings(this)),
                settingsRow(R.drawable.ic_row_replace_code, getString(R.string.replace_code_title), getString(R.string.replace_code_row_subtitle), onClick = OpenReplaceCodeSettings(this)),
                settingsRow(R.drawable.ic_row_restore, getString(R.string.restore_access_title), getString(R.string.restore_access_row_subtitle), onClick = RestoreAccessFromSettings(this)),
            ),
            R.string.section_protection to listOf(
                killSwitch,
                settingsRow(R.drawable.ic_row_privacy, getString(R.string.vpn_disclosure_title), getString(R.string.vpn_disclosure_review_subtitle), onClick = ShowVpnDisclosureAction(this)),
            ),
            R.string.section_preferences to listOf(
                settingsRow(R.drawable.ic_row_language, getString(R.string.language), language, onClick = OpenLanguageSettings(this)),
            ),
            R.string.section_help to listOf(
                settingsRow(R.drawable.ic_row_support, getString(R.string.support), getString(R.string.support_subtitle), onClick = OpenSupportSettings(this)),
                settingsRow(R.drawable.ic_row_privacy, getString(R.string.privacy), getString(R.string.privacy_subtitle), onClick = OpenPrivacySettings(this)),
                settingsRow(R.drawable.ic_row_terms, getString(R.string.terms), getString(R.string.terms_subtitle), onClick = OpenTermsSettings(this)),
            ),
            R.string.section_app to listOf(
                settingsRow(R.drawable.ic_row_about, getString(R.string.about_uvpn), getString(R.string.about_subtitle), onClick = OpenAboutSettings(this)),
            ),
        )
        for ((label, rows) in sections) {
            column.addView(sectionLabel(getString(label)))
            column.addView(rowGroup(rows))
        }
        val token = store.deviceToken ?: return
        val id = store.deviceId ?: return
        scope.launch { runLoadAccessSummary(summary, token, id) }
    }

    // ── connection ───────────────────────────────

    private fun onControlTap() {
        when (visualState) {
            ConnectionVisualState.CONNECTED -> scope.launch { doDisconnect() }
            ConnectionVisualState.DISCONNECTED, ConnectionVisualState.ERROR, ConnectionVisualState.CONNECTION_LOST -> startConnect()
            // A tap while the ring is in motion does nothing.
            else -> Unit
        }
    }

    /** The disclosure first, then Android's VPN consent, then the connection. */
    fun startConnect() {
        if (store.vpnDisclosureVersion < VpnDisclosure.VERSION) {
            VpnDisclosure.show(this) { startConnect() }
            return
        }
        val consent = VpnService.prepare(this)
        if (consent != null) vpnPermission.launch(consent) else scope.launch { doConnect() }
    }

    fun renderVisualState(state: ConnectionVisualState, text: String? = null) {
        visualState = state
        control.visualState = state
        val (heading, detail, action) = when (state) {
            ConnectionVisualState.DISCONNECTED -> Triple(R.string.state_ready_heading, R.string.state_disconnected_detail, R.string.state_connect_action)
            ConnectionVisualState.CONNECTING -> Triple(R.string.state_connecting_heading, R.string.starting_secure_connection, R.string.connecting)
            ConnectionVisualState.SWITCHING -> Triple(R.string.switching_location, R.string.securing_connection, R.string.connecting)
            ConnectionVisualState.VERIFYING -> Triple(R.string.state_checking_heading, R.string.making_sure, R.string.connecting)
            ConnectionVisualState.CONNECTED -> Triple(R.string.state_protected_heading, R.string.state_protected_detail, R.string.disconnect)
            ConnectionVisualState.DISCONNECTING -> Triple(R.string.disconnecting, R.string.state_disconnected_detail, R.string.disconnecting)
            ConnectionVisualState.ERROR -> Triple(R.string.not_protected, R.string.state_disconnected_detail, R.string.reconnect)
            ConnectionVisualState.CONNECTION_LOST -> Triple(R.string.state_lost_heading, R.string.tap_to_reconnect, R.string.reconnect)
        }
        text(R.id.stateLine).text = getString(heading)
        text(R.id.stateDetail).text = text ?: getString(detail)
        control.actionText = getString(action)
        val connected = state == ConnectionVisualState.CONNECTED
        for (id in listOf(R.id.sessionCaption, R.id.sessionTimer, R.id.publicIpRow, R.id.routeText)) {
            findViewById<View>(id)!!.visibility = if (connected) View.VISIBLE else View.GONE
        }
        clock.removeCallbacks(sessionTick)
        if (connected) sessionTick.run()
    }

    suspend fun doConnect() {
        val token = store.deviceToken ?: return
        val id = store.deviceId ?: return
        userRequestedDisconnect = false
        monitorFailures = 0
        renderVisualState(ConnectionVisualState.CONNECTING)
        try {
            val keysMadeNow = store.privateKey == null || store.publicKey == null
            val publicKey = TunnelManager.ensureKeys(store)
            // New keys are registered before the gateway is asked to accept them.
            if (keysMadeNow) Api.claimIdentity(token, id, publicKey, DeviceIdentity.publicKey(), deviceLabel())
            val pick = Api.route(token, id, networkType(), store.pinnedGateway)
            currentPick = pick
            if (pick.leaseExpiresAt > 0) {
                store.recordLease(pick.leaseExpiresAt, System.currentTimeMillis() / 1000, SystemClock.elapsedRealtime())
                LeaseRenewal.ensureScheduled(this)
                clock.removeCallbacks(leaseTick)
                clock.postDelayed(leaseTick, LEASE_CHECK_MS)
            }
            val started = SystemClock.elapsedRealtime()
            TunnelManager.connect(store, pick)
            if (!TunnelManager.awaitFreshHandshake()) {
                runCatching { TunnelManager.disconnect() }
                endSession(dropped = false)
                manualSwitchInFlight = false
                renderVisualState(ConnectionVisualState.ERROR, getString(R.string.error_connect_generic))
                return
            }
            handshakeMs = SystemClock.elapsedRealtime() - started
            renderVisualState(ConnectionVisualState.VERIFYING)
            Api.tunnelEstablished(token, id)
            store.sessionStartedElapsedRealtime = sessionClock.start()
            manualSwitchInFlight = false
            val place = getString(R.string.city_country, pick.city, pick.country)
            text(R.id.routeText).text = getString(if (pick.reason == "pinned") R.string.manual_selection else R.string.automatic_choice) + " · " + place
            renderVisualState(ConnectionVisualState.CONNECTED)
            UvpnForegroundService.showConnected(this, place)
            scheduleTunnelMonitor()
            text(R.id.publicIpText).text = getString(R.string.checking_exit_ip)
            publicIp = runCatching { Api.publicIp(token, id) }.getOrNull()
            text(R.id.publicIpText).text = publicIp ?: getString(R.string.ip_available_placeholder)
            openReturnLink(token, id)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            manualSwitchInFlight = false
            connectFailed(e)
        }
    }

    private suspend fun connectFailed(e: Exception) {
        runCatching { TunnelManager.disconnect() }
        currentPick = null
        stopLeaseRenewal()
        if (e is Api.ApiException && e.deviceCredentialRejected) {
            // A revoked or unknown device goes back to activation.
            store.clearDevice()
            renderVisualState(ConnectionVisualState.DISCONNECTED)
            showActivation(getString(R.string.error_device_revoked_connect))
            return
        }
        val text = when {
            e is Api.ApiException -> when (e.code) {
                "NOT_ACTIVE" -> R.string.error_not_active_connect
                "TUNNEL_LIMIT" -> R.string.error_tunnel_limit
                "NO_GATEWAYS" -> R.string.error_no_gateways
                else -> R.string.error_connect_generic
            }
            // A transport failure: the control plane answering means it was passing.
            runCatching { Api.connectivityProbe() }.isSuccess -> R.string.error_connect_generic
            getSystemService(ConnectivityManager::class.java).activeNetwork != null -> R.string.error_unreachable
            else -> R.string.no_internet
        }
        renderVisualState(ConnectionVisualState.ERROR, getString(text))
    }

    private suspend fun doDisconnect() {
        userRequestedDisconnect = true
        renderVisualState(ConnectionVisualState.DISCONNECTING)
        val failed = runCatching { TunnelManager.disconnect() }.isFailure
        endSession(dropped = false)
        renderVisualState(ConnectionVisualState.DISCONNECTED, if (failed) getString(R.string.error_disconnect) else null)
    }

    suspend fun unexpectedDisconnect(text: String) {
        clock.removeCallbacks(tunnelMonitor)
        cleanupAfterUnexpectedDisconnect()
        renderVisualState(ConnectionVisualState.CONNECTION_LOST, text)
        UvpnForegroundService.showConnectionLost(this)
        endSession(dropped = true)
    }

    /** Releases the tunnel, reports the session and stops its timer, lease renewal and monitor. */
    private suspend fun endSession(dropped: Boolean) {
        val pick = currentPick
        val seconds = sessionClock.elapsedSeconds()
        currentPick = null
        sessionClock.reset()
        store.sessionStartedElapsedRealtime = 0L
        stopLeaseRenewal()
        clock.removeCallbacks(tunnelMonitor)
        val token = store.deviceToken ?: return
        val id = store.deviceId ?: return
        runCatching { Api.releaseTunnel(token, id) }
        if (pick != null) Api.feedback(token, id, pick.id, handshakeMs, seconds, dropped, networkType())
    }

    fun scheduleTunnelMonitor() {
        clock.removeCallbacks(tunnelMonitor)
        clock.postDelayed(tunnelMonitor, MONITOR_MS)
    }

    fun stopLeaseRenewal() {
        clock.removeCallbacks(leaseTick)
        LeaseRenewal.cancel(this)
        store.clearLease()
    }

    /** While connected, renews a lease that is due; a refusal that [leaseFailureAction] calls terminal ends the session. */
    private suspend fun renewLeaseWhileConnected() {
        if (visualState != ConnectionVisualState.CONNECTED) return
        val token = store.deviceToken ?: return
        val id = store.deviceId ?: return
        if (LeaseRenewal.shouldRenew(store)) {
            try {
                val lease = Api.renewTunnelLease(token, id)
                store.recordLease(lease.expiresAt, System.currentTimeMillis() / 1000, SystemClock.elapsedRealtime())
            } catch (e: Api.ApiException) {
                if (leaseFailureAction(e.code) == LeaseFailureAction.TERMINATE) {
                    unexpectedDisconnect(getString(R.string.error_authorisation_lapsed))
                    return
                }
            } catch (e: java.io.IOException) {
                // Tried again at the next check.
            }
        }
        clock.postDelayed(leaseTick, LEASE_CHECK_MS)
    }

    private fun onNetworkChange(change: UnderlyingNetworkMonitor.Change) {
        if (change == UnderlyingNetworkMonitor.Change.LOST && visualState == ConnectionVisualState.CONNECTED) {
            scope.launch {
                clock.removeCallbacks(tunnelMonitor)
                disconnectAfterPhysicalNetworkLost()
                renderVisualState(ConnectionVisualState.ERROR, getString(R.string.no_internet))
                endSession(dropped = true)
            }
        } else if (change == UnderlyingNetworkMonitor.Change.RESTORED && visualState == ConnectionVisualState.ERROR) {
            renderVisualState(ConnectionVisualState.DISCONNECTED)
        }
    }

    private fun networkType(): String {
        val cm = getSystemService(ConnectivityManager::class.java)
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "unknown"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "unknown"
        }
    }

    /** Opens the page a `uvpn://return` link asked for, once. */
    private suspend fun openReturnLink(token: String, id: String) {
        val returnToken = store.returnToken ?: return
        val url = Api.resolveReturn(token, id, returnToken)
        store.returnToken = null
        if (url != null) runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    companion object {
        const val EXTRA_RESTORE = "uvpn_restore_access"
        private const val MONITOR_MS = 30_000L
        private const val LEASE_CHECK_MS = 60 * 60 * 1000L

        /** Asks for the access code again and, once the user confirms, recovers access with it. */
        fun restoreAccess(activity: DestinationActivity) {
            if (activity is MainActivity) {
                activity.showRestore()
            } else {
                activity.startActivity(Intent(activity, MainActivity::class.java).putExtra(EXTRA_RESTORE, true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            }
        }
    }
}

/** Renders the locations list for the current search text; the map always shows every location. */
internal fun renderLocations(
    map: WorldMapView, activity: DestinationActivity, search: EditText, list: LinearLayout,
    gateways: List<Api.GatewayInfo>, cached: Boolean,
) = with(activity) {
    val selected = store.pinnedGateway
    val query = search.text.toString().trim()
    map.nodes = WorldMapView.nodesFor(gateways, selected)
    list.removeAllViews()
    if (cached) list.addView(copy(getString(R.string.saved_locations), 13f, cMuted))
    fun choose(id: String?) = (activity as MainActivity).chooseLocation(id)
    fun row(g: Api.GatewayInfo) = settingsRow(0, getString(R.string.city_country, g.city, g.country), when {
        g.locationId == selected && g.availability == "available" -> getString(R.string.selected_available)
        g.locationId == selected -> getString(R.string.selected)
        g.availability == "available" -> getString(R.string.available)
        else -> g.availability
    }, showChevron = false) { choose(g.locationId) }.apply {
        removeViewAt(0)
        addView(CircleFlagView(context).apply { countryCode = g.countryCode }, 0, LinearLayout.LayoutParams(dp(28), dp(28)))
    }
    if (query.isEmpty()) {
        list.addView(rowGroup(listOf(settingsRow(R.drawable.ic_nav_locations, getString(R.string.smart_route_recommended),
            getString(if (selected == null) R.string.selected else R.string.smart_route_description), showChevron = false) { choose(null) })))
        val recent = store.recentLocations.mapNotNull { id -> gateways.firstOrNull { it.locationId == id } }
        if (recent.isNotEmpty()) {
            list.addView(sectionLabel(getString(R.string.recent)))
            list.addView(rowGroup(recent.map(::row)))
        }
    }
    val matches = gateways.filter { query.isEmpty() || it.city.contains(query, true) || it.country.contains(query, true) }
    list.addView(sectionLabel(getString(R.string.all_locations)))
    list.addView(if (matches.isEmpty()) copy(getString(R.string.no_locations_match), 15f, cMuted) else rowGroup(matches.map(::row)))
}
