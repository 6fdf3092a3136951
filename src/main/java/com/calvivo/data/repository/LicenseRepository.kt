/*
 * Manages this device's license against remote license servers, and keeps local settings and IPTV
 * guide sources in line with the result. Activation and verification build a JSON payload from the
 * serial number, device ID, device name and app version. They POST it through
 * postToAvailableServer, which tries the last server that answered before the listed ones, then
 * store the parsed license fields through SettingsDataStore. They then hand the response to
 * applyRemoteConfigAndSync, which clears or syncs the two guide sources through IptvRepository.
 * Progress and outcomes are published on actionState, and preferredServerUrl is state shared by
 * both request helpers. When verification fails, stored start and expiry dates and a three-day
 * offline grace period decide whether the license stays active or pushed configs are revoked.
 */
package com.calvivo.data.repository

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.calvivo.data.local.datastore.SettingsDataStore
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Persistent storage, server connectivity (with automatic failover), and state 
 * reconciliation for hardware-bound application licensing.
 */
class LicenseRepository(
    context: Context,
    internal val settingsDataStore: SettingsDataStore,
    private val iptvRepository: IptvRepository,
    httpClient: OkHttpClient
) {
    /**
     * Holding the application context rather than the passed one avoids keeping a shorter-lived
     * context alive for the repository's lifetime; it serves settings lookups, shared preferences
     * and package info.
     */
    private val appContext = context.applicationContext
    
    /**
     * Last server that returned any HTTP response, whatever its status. Both request helpers read
     * it to order their candidates and write it on contact. It is volatile, so a write from one IO
     * thread is seen by the next call on another thread. It starts null, so the first request
     * follows the listed order.
     */
    @Volatile
    private var preferredServerUrl: String? = null

    /**
     * Derived from the shared client so it keeps that client's configuration, but with short
     * timeouts. An unreachable server gives up after about 2 seconds to connect, and failover
     * reaches the next candidate sooner.
     */
    private val licenseHttpClient: OkHttpClient = httpClient.newBuilder()
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    /**
     * Backing flow written by activation, verification and deactivation; it is internal, so it can
     * also be set from elsewhere in the module.
     */
    internal val _actionState = MutableStateFlow<LicenseActionState>(LicenseActionState.Idle)
    /**
     * Read-only view for observers; it holds the latest state, starting at Idle.
     */
    val actionState: StateFlow<LicenseActionState> = _actionState.asStateFlow()

    /**
     * Resolves a stable, hardware-bound Device ID.
     */
    val deviceId: String by lazy { resolveDeviceId() }

    /**
     * Uses ANDROID_ID when usable, otherwise a random ID persisted in shared preferences.
     */
    @SuppressLint("HardwareIds")
    private fun resolveDeviceId(): String {
        // Set in both branches of the try so the checks below see either the platform value or
        // null.
        var id: String?
        try {
            // Any Throwable from the lookup is caught and treated as no ID, which falls through to
            // the stored random ID.
            id = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (t: Throwable) {
            id = null
        }
        
        // A null or blank value, or one specific fixed value, is replaced by an app-generated ID.
        // Any other value is used upper-cased, so "abc123" becomes "ABC123".
        return if (id.isNullOrBlank() || id == "9774d56d682e549c") {
            // A private preferences file keeps the generated ID across launches, so the ID stays
            // the same until app data is cleared.
            val prefs = appContext.getSharedPreferences("calvivo_device_id", Context.MODE_PRIVATE)
            var storedId = prefs.getString("id", null)
            if (storedId.isNullOrBlank()) {
                // A random UUID without dashes is 32 hex characters. Taking 16 and upper-casing
                // gives a 16-character upper-case hex ID.
                storedId = UUID.randomUUID().toString().replace("-", "").take(16).uppercase()
                // apply() writes in the background. Because deviceId is lazy, this runs at most
                // once per repository instance.
                prefs.edit().putString("id", storedId).apply()
            }
            storedId
        } else {
            id.uppercase()
        }
    }

    /**
     * Resolves the human-readable name of this physical device.
     */
    val deviceName: String by lazy {
        // The lambdas run immediately and turn a null into an empty string. The first letter is
        // upper-cased, so "samsung" becomes "Samsung".
        val manufacturer = { Build.MANUFACTURER?.replaceFirstChar { it.uppercase() } ?: "" }()
        val model = { Build.MODEL ?: "" }()
        // Avoids doubling the brand. Manufacturer "Google" with model "Google Pixel" gives "Google
        // Pixel"; manufacturer "Samsung" with model "SM-G991B" gives "Samsung SM-G991B".
        if (model.startsWith(manufacturer, ignoreCase = true)) {
            // Also taken when the manufacturer is empty, since every string starts with "".
            model
        } else {
            "$manufacturer $model".trim()
        }
    }

    private fun readCurrentAppVersion(): String {
        return try {
            // A null versionName or a failed package lookup falls back to the fixed version
            // string, so payloads always carry an app_version.
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: "1.2.0"
        } catch (t: Throwable) {
            "1.2.0"
        }
    }

    /**
     * Read once, on first use in an activation or verification payload.
     */
    private val currentAppVersion: String by lazy { readCurrentAppVersion() }

    /**
     * Helper to evaluate if a backend response corresponds to a suspended or blocked license.
     */
    private fun isResponseSuspended(valid: Boolean, json: JSONObject?, msg: String): Boolean {
        // A valid response never counts as suspended, whatever flags or message it carries.
        if (valid) return false
        // optString gives "" for a missing key, so a missing mode never equals "SUSPENDED".
        val modeStr = json?.optString("mode")?.uppercase() ?: ""
        // Either boolean flag set to true marks the license suspended. With a null json both
        // comparisons are false.
        val explicitSuspendedFlag = json?.optBoolean("suspended", false) == true ||
                                    json?.optBoolean("device_disabled", false) == true
        // The message is scanned too, so a refusal text containing "suspend" or the accented
        // French word counts without any flag. During activation the message may be the locally
        // built fallback.
        return explicitSuspendedFlag || modeStr == "SUSPENDED" ||
               msg.contains("suspend", ignoreCase = true) ||
               msg.contains("désactivé", ignoreCase = true)
    }

    /**
     * Executes a POST request, trying the last reachable server first and then the hardcoded servers.
     * Returns a Pair(serverUrl, ResponsePayload).
     */
    internal fun postToAvailableServer(endpointPath: String, payload: JSONObject): Pair<String, Pair<Int, String>> {
        // The preferred server comes first, then each listed server not already present. A
        // preferred server that is also listed is tried once, not twice.
        val serversToTry = mutableListOf<String>()
        preferredServerUrl?.let { serversToTry.add(it) }
        // HARDCODED_LICENSE_SERVERS is a getter, so a system property set at runtime takes effect
        // on the next request.
        for (hardcoded in HARDCODED_LICENSE_SERVERS) {
            if (!serversToTry.contains(hardcoded)) {
                serversToTry.add(hardcoded)
            }
        }

        // Keeps the most recent failure, so the caller sees the last server's error rather than a
        // generic one.
        var lastError: Throwable? = null
        for (serverUrl in serversToTry) {
            // Each server gets one attempt. An error from building the URL, running the call or
            // reading the body falls to the catch and moves on to the next server.
            try {
                val fullUrl = serverUrl + endpointPath
                // The body is the payload's JSON text, sent with a UTF-8 JSON content type.
                val request = Request.Builder()
                    .url(fullUrl)
                    .post(
                        payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                    )
                    .build()
                
                // execute() blocks the thread, so callers run this off the main thread; the public
                // callers switch to Dispatchers.IO. use closes the response even though the block
                // returns from inside.
                licenseHttpClient.newCall(request).execute().use { response ->
                    val responseCode = response.code
                    // Any status counts as contact. A 4xx or 5xx response is returned rather than
                    // retried on another server, and the caller decides what it means.
                    val responseBody = response.body?.string() ?: ""
                    // Successfully contacted this server
                    preferredServerUrl = serverUrl
                    // The answering server's URL is returned with (code, body) so callers can
                    // store which server responded.
                    return Pair(serverUrl, Pair(responseCode, responseBody))
                }
            } catch (t: Throwable) {
                lastError = t
            }
        }
        // Reached only when every candidate threw. The French fallback exception is used only if
        // no candidate was tried at all.
        throw lastError ?: IllegalStateException("Aucun serveur de licences joignable")
    }

    /**
     * Executes a GET request, trying the last reachable server first and then the hardcoded servers.
     * Returns a Pair(ResponseCode, ResponseBody).
     */
    private fun getFromAvailableServer(endpointPath: String): Pair<Int, String> {
        // Uses the same candidate order and failover as the POST helper, but returns only (code,
        // body). The answering server still becomes the preferred one for later requests.
        val serversToTry = mutableListOf<String>()
        preferredServerUrl?.let { serversToTry.add(it) }
        for (hardcoded in HARDCODED_LICENSE_SERVERS) {
            if (!serversToTry.contains(hardcoded)) {
                serversToTry.add(hardcoded)
            }
        }

        var lastError: Throwable? = null
        for (serverUrl in serversToTry) {
            try {
                val fullUrl = serverUrl + endpointPath
                val request = Request.Builder()
                    .url(fullUrl)
                    .get()
                    .build()
                
                // This call blocks too; fetchDailyThemeFromServer moves it onto Dispatchers.IO.
                licenseHttpClient.newCall(request).execute().use { response ->
                    val responseCode = response.code
                    val responseBody = response.body?.string() ?: ""
                    preferredServerUrl = serverUrl
                    return Pair(responseCode, responseBody)
                }
            } catch (t: Throwable) {
                lastError = t
            }
        }
        throw lastError ?: IllegalStateException("Aucun serveur de licences joignable")
    }

    /**
     * Fetches the daily thematic configuration independently of license status or sources.
     */
    suspend fun fetchDailyThemeFromServer(): Result<Unit> = withContext(Dispatchers.IO) {
        // Runs on IO because getFromAvailableServer blocks.
        try {
            val (code, body) = getFromAvailableServer("/api/v1/daily-theme")
            // A non-2xx status or a blank body leaves the stored theme untouched and still returns
            // success. Only a transport error or unparsable JSON gives a failure.
            if (code in 200..299 && body.isNotBlank()) {
                val json = JSONObject(body)
                // optJSONObject yields null when the key is missing or is not an object, and that
                // null is passed to the data store as is.
                val dtJson = json.optJSONObject("daily_theme")
                settingsDataStore.updateDailyThemeFromServer(dtJson)
            }
            // verifyLicenseWithServer calls this in demo mode and ignores the returned Result.
            Result.success(Unit)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    /**
     * Reads a string field, returning the fallback for a missing object, a JSON null or the literal "null".
     */
    private fun JSONObject?.optNonNullString(key: String, fallback: String = ""): String {
        // isNull is true both for a missing key and for a JSON null, so both give the fallback.
        if (this == null || isNull(key)) return fallback
        val value = optString(key, fallback)
        // The literal text "null" in any case also yields the fallback, so {"expires_at":"NULL"}
        // gives "".
        return (if (value.equals("null", ignoreCase = true)) null else value) ?: fallback
    }

    /**
     * Revokes all pushed configs and clears the data of each guide source that changed.
     */
    internal suspend fun revokeAllPushedAndClearSources() {
        // The data store reports for each guide whether revocation changed it. Only changed guides
        // lose their source data, so an untouched guide keeps its channels.
        val revoked = settingsDataStore.revokeAllPushedConfigs()
        if (revoked.guide1Changed) {
            iptvRepository.clearErsatzSourceData()
        }
        if (revoked.guide2Changed) {
            iptvRepository.clearManualSourceData()
        }
    }

    /**
     * Parses and applies remote credentials and synchronizes background sources.
     */
    private suspend fun applyRemoteConfigAndSync(json: JSONObject?, isLicenseValid: Boolean) {
        // Any section may be missing or the whole json may be null. Such nulls are passed to the
        // data store, which decides what they mean.
        val deviceConfigJson = json?.optJSONObject("device_config")
        val stalkerConfigJson = json?.optJSONObject("stalker_config")
        val brandingJson = json?.optJSONObject("branding")
        val dailyThemeJson = json?.optJSONObject("daily_theme")

        // Returns a policy saying, for each guide, whether it is active and whether its config
        // changed. Every clear and sync decision below reads it.
        val syncPolicy = settingsDataStore.applyRemoteDeviceConfig(
            deviceConfigJson,
            stalkerConfigJson,
            isLicenseValid,
            brandingJson,
            dailyThemeJson
        )

        // An inactive guide is cleared when its config changed. It is also cleared when no source
        // is configured but channels remain, which removes leftover channels from an earlier
        // config.
        if (!syncPolicy.guide1Active) {
            if (syncPolicy.guide1Changed) {
                iptvRepository.clearErsatzSourceData()
            } else if (!iptvRepository.isErsatzSourceConfigured() && iptvRepository.hasErsatzChannels()) {
                iptvRepository.clearErsatzSourceData()
            }
        }

        // Guide 2 follows the same rules through the manual-source calls.
        if (!syncPolicy.guide2Active) {
            if (syncPolicy.guide2Changed) {
                iptvRepository.clearManualSourceData()
            } else if (!iptvRepository.isManualSourceConfigured() && iptvRepository.hasManualChannels()) {
                iptvRepository.clearManualSourceData()
            }
        }

        // With a valid license, sync each active guide that changed or has no channels yet
        if (isLicenseValid) {
            // An active guide with an unchanged config and existing channels is left alone, so
            // repeated verifications do not resync it. Without a valid license nothing is synced.
            if (syncPolicy.guide1Active) {
                if (syncPolicy.guide1Changed || !iptvRepository.hasErsatzChannels()) {
                    iptvRepository.syncErsatzTvSource(forceSubnetDiscovery = false)
                }
            }
            if (syncPolicy.guide2Active) {
                if (syncPolicy.guide2Changed || !iptvRepository.hasManualChannels()) {
                    iptvRepository.syncManualSource(forceSubnetDiscovery = false)
                }
            }
        }
    }

    /**
     * Activates the license on the server, stores the returned state, applies the
     * pushed remote config and launches background IPTV sync.
     */
    suspend fun activateSerialNumber(serialInput: String) {
        // Trimmed and upper-cased, so " abc-123 " and "ABC-123" send the same serial.
        val cleanSerial = serialInput.trim().uppercase()
        // Blank input is rejected before any network call, and nothing is stored.
        if (cleanSerial.isBlank()) {
            _actionState.value = LicenseActionState.Error("Veuillez saisir un numéro de série.")
            return
        }

        // Processing is published before switching to IO, so the UI can show progress during the
        // server round trip.
        _actionState.value = LicenseActionState.Processing("Vérification et activation du numéro de série...")
        
        withContext(Dispatchers.IO) {
            try {
                // Uses the same four fields as the verification payload.
                val payload = JSONObject().apply {
                    put("serial_number", cleanSerial)
                    put("device_id", deviceId)
                    put("device_name", deviceName)
                    put("app_version", currentAppVersion)
                }

                val (actualServerUrl, response) = postToAvailableServer("/api/v1/license/activate", payload)
                val statusCode = response.first
                val responseBody = response.second

                // A body that is not JSON, such as an HTML error page, leaves jsonResp null. That
                // is treated as a refusal, not as an unreachable server.
                var jsonResp: JSONObject? = null
                try {
                    jsonResp = JSONObject(responseBody)
                } catch (e: Throwable) {
                    jsonResp = null
                }
                
                // Only an explicit true counts. The status code is not checked, so a 2xx response
                // without "valid" is a refusal.
                val isValid = jsonResp?.optBoolean("valid", false) == true
                
                var msg = jsonResp.optNonNullString("message")
                if (msg.isBlank()) {
                    // The fallback includes the status, for example "Activation refusée (Code
                    // 403)".
                    msg = if (isValid) "Licence activée" else "Activation refusée (Code $statusCode)"
                }

                // Properly handle suspension flags from server
                val isSuspended = isResponseSuspended(isValid, jsonResp, msg)

                val customerName = jsonResp.optNonNullString("customer_name")
                // Missing counts become 0 here, unlike verification, which keeps the stored
                // values.
                val maxDevices = jsonResp?.optInt("max_devices", 0) ?: 0
                val usedDevices = jsonResp?.optInt("used_devices", 0) ?: 0
                val startsAt = jsonResp.optNonNullString("starts_at")
                val expiresAt = jsonResp.optNonNullString("expires_at")
                val validityLabel = jsonResp.optNonNullString("validity_label")

                // State is stored for both outcomes. A refused activation replaces the stored
                // license with the refused serial and isActive false, stamped with the current
                // time.
                settingsDataStore.updateLicenseState(
                    serverUrl = actualServerUrl,
                    serialNumber = cleanSerial,
                    isActive = isValid,
                    isSuspended = isSuspended,
                    customerName = customerName,
                    maxDevices = maxDevices,
                    usedDevices = usedDevices,
                    message = msg,
                    startsAt = startsAt,
                    expiresAt = expiresAt,
                    validityLabel = validityLabel,
                    lastVerifiedEpochMillis = System.currentTimeMillis()
                )

                // The result is published before the config sync, so the UI does not wait for the
                // source syncs to finish.
                if (isValid) {
                    _actionState.value = LicenseActionState.Success(msg)
                } else {
                    _actionState.value = LicenseActionState.Error(msg)
                }
                
                // Apply the pushed remote config and sync the sources
                applyRemoteConfigAndSync(jsonResp, isValid)

            } catch (t: Throwable) {
                // Any failure is reported as an unreachable license server
                _actionState.value = LicenseActionState.Error("Serveur de licences injoignable (http://activation.license.example:8080) : ${t.localizedMessage ?: "Erreur réseau"}")
            }
        }
    }

    /**
     * Background/silent validation of the license status and configurations on boot or manual refresh.
     * Enforces a 3-day grace period for offline usage.
     */
    suspend fun verifyLicenseWithServer(silent: Boolean = false) {
        // If reading settings throws or the flow ends empty, runCatching turns that into null and
        // the method returns without touching any state.
        val settings = runCatching { settingsDataStore.settingsFlow.first() }.getOrNull() ?: return
        val cleanSerial = settings.licenseSerialNumber.trim().uppercase()
        
        // Without a serial no verify request is made; the pushed configs are revoked instead.
        if (cleanSerial.isBlank()) {
            // Without a serial number, revoke pushed configs and their source data
            revokeAllPushedAndClearSources()
            // Fetch independent theme even in demo mode
            fetchDailyThemeFromServer()
            
            if (!silent) {
                _actionState.value = LicenseActionState.Error("Aucun numéro de série configuré. Mode Démo actif (2 canaux).")
            }
            return
        }

        // A silent run never touches actionState, but it still writes the data store and syncs
        // sources.
        if (!silent) {
            _actionState.value = LicenseActionState.Processing("Vérification de la licence auprès du serveur...")
        }
        
        withContext(Dispatchers.IO) {
            try {
                val payload = JSONObject().apply {
                    put("serial_number", cleanSerial)
                    put("device_id", deviceId)
                    put("device_name", deviceName)
                    put("app_version", currentAppVersion)
                }

                // The POST gives the server URL that answered, which is stored so later offline
                // writes keep it.
                val (actualServerUrl, response) = postToAvailableServer("/api/v1/license/verify", payload)
                val statusCode = response.first
                val responseBody = response.second

                // A non-2xx status is turned into an exception, so it takes the same offline path
                // as a network failure, including the grace period.
                if (statusCode !in 200..299) {
                    throw IllegalStateException("Erreur HTTP $statusCode du serveur de licences")
                }

                // An unparsable body also throws into the offline path.
                val json = JSONObject(responseBody)
                var isValid = json.optBoolean("valid", false)
                // The default message depends on validity. A missing, null or "null" message gets
                // it.
                val msg = json.optNonNullString("message", if (isValid) "Licence active" else "Mode Démo actif (2 canaux).")

                val isSuspended = isResponseSuspended(isValid, json, msg)

                // Default back to local settings properties if server omits them in 'verify' calls
                val customerName = json.optNonNullString("customer_name", settings.licenseCustomerName)
                // Missing counts keep the stored values. Dates and label are not kept this way:
                // when omitted they are stored as "".
                val maxDevices = json.optInt("max_devices", settings.licenseMaxDevices)
                val usedDevices = json.optInt("used_devices", settings.licenseUsedDevices)
                // A date stored as "" is shorter than 10 characters, which turns off the date
                // checks in the offline path on a later failure.
                val startsAt = json.optNonNullString("starts_at")
                val expiresAt = json.optNonNullString("expires_at")
                val validityLabel = json.optNonNullString("validity_label")

                settingsDataStore.updateLicenseState(
                    serverUrl = actualServerUrl,
                    serialNumber = cleanSerial,
                    isActive = isValid,
                    isSuspended = isSuspended,
                    customerName = customerName,
                    maxDevices = maxDevices,
                    usedDevices = usedDevices,
                    message = msg,
                    startsAt = startsAt,
                    expiresAt = expiresAt,
                    validityLabel = validityLabel,
                    lastVerifiedEpochMillis = System.currentTimeMillis()
                )

                if (!silent) {
                    if (isValid) {
                        _actionState.value = LicenseActionState.Success(msg)
                    } else {
                        _actionState.value = LicenseActionState.Error(msg)
                    }
                }

                // Apply configurations and re-trigger fresh source loads in the background
                applyRemoteConfigAndSync(json, isValid)

            } catch (t: Throwable) {
                // Offline path: any failure above, including non-2xx, bad JSON or a store error,
                // ends here, and the decision rests only on stored settings.
                val now = System.currentTimeMillis()
                // ISO yyyy-MM-dd in the default time zone; plain string comparison of two such
                // dates orders them in time.
                val todayDate = LocalDate.now().toString()
                
                // Only the first 10 characters are kept, so a yyyy-MM-ddTHH:mm:ss timestamp
                // compares by its date. Anything shorter skips the check.
                val armedStart = settings.licenseStartsAt.trim().take(10)
                val armedExpiry = settings.licenseExpiresAt.trim().take(10)
                
                // The comparisons are strict, so the start day itself counts as active and the
                // expiry day itself as still valid.
                val isNotYetActive = armedStart.length == 10 && todayDate < armedStart
                val isExpired = armedExpiry.length == 10 && todayDate > armedExpiry
                
                // Stored license dates take precedence over the offline grace period
                if (isNotYetActive || isExpired) {
                    // Expiry wins over not-yet-active when both hold.
                    val expiredMsg = if (isExpired) {
                        "Cette licence est expirée depuis le $armedExpiry (accès limité à 2 canaux)."
                    } else {
                        "Cette licence n'est pas encore active (début prévu le $armedStart)."
                    }
                    
                    // Forces isActive false and isSuspended true while keeping stored dates,
                    // server and the last verification time.
                    settingsDataStore.updateLicenseState(
                        serverUrl = settings.licenseServerUrl,
                        serialNumber = cleanSerial,
                        isActive = false, // Downgrade to demo mode limits (2 channels)
                        isSuspended = true,
                        customerName = settings.licenseCustomerName,
                        maxDevices = settings.licenseMaxDevices,
                        usedDevices = settings.licenseUsedDevices,
                        message = expiredMsg,
                        startsAt = settings.licenseStartsAt,
                        expiresAt = settings.licenseExpiresAt,
                        validityLabel = settings.licenseValidityLabel,
                        lastVerifiedEpochMillis = settings.licenseLastVerifiedEpochMillis
                    )
                    
                    // Pushed configs and changed guide data are removed, matching the demo-mode
                    // downgrade.
                    revokeAllPushedAndClearSources()
                    
                    if (!silent) {
                        _actionState.value = LicenseActionState.Error(expiredMsg)
                    }
                    // Returns before the grace period, so an expired license is disabled even if
                    // it was verified recently.
                    return@withContext
                }

                // If dates are fine, apply the 3-day Offline Grace Period
                if (settings.isLicenseActive) {
                    // A stored 0 means never verified. Using now makes timeOffline 0, so such a
                    // license gets the full grace period.
                    val lastVerifiedMillis = if (settings.licenseLastVerifiedEpochMillis > 0L) {
                        settings.licenseLastVerifiedEpochMillis
                    } else {
                        now
                    }
                    // A clock set back before the last verification gives a negative span, which
                    // is clamped to 0.
                    val timeOffline = (now - lastVerifiedMillis).coerceAtLeast(0L)
                    
                    // The bound is strict: at exactly 72 hours offline the license is disabled.
                    if (timeOffline < OFFLINE_GRACE_PERIOD_MS) {
                        // License is still valid due to the 3-day grace period tolerance
                        val remainingMillis = OFFLINE_GRACE_PERIOD_MS - timeOffline
                        // Whole hours, rounded down, with a floor of 1. A remainder of 50h30m
                        // gives 50h; 20 minutes gives 1h.
                        val hoursLeft = (remainingMillis / (60 * 60 * 1000)).coerceAtLeast(1)
                        // Ceiling division: 50h gives (50+23)/24 = 3 days, 24h gives 1, 25h gives
                        // 2.
                        val daysLeft = (hoursLeft + 23) / 24 // Round up partial days
                        
                        val gracePeriodMsg = "Mode hors-ligne (Tolérance 3 jours : reste ${daysLeft}j / ${hoursLeft}h avant désactivation)."
                        
                        // lastVerifiedMillis is kept rather than set to now, so the window keeps
                        // counting from the last real verification instead of restarting on each
                        // failure.
                        settingsDataStore.updateLicenseState(
                            serverUrl = settings.licenseServerUrl,
                            serialNumber = cleanSerial,
                            isActive = true,
                            customerName = settings.licenseCustomerName,
                            maxDevices = settings.licenseMaxDevices,
                            usedDevices = settings.licenseUsedDevices,
                            message = gracePeriodMsg,
                            startsAt = settings.licenseStartsAt,
                            expiresAt = settings.licenseExpiresAt,
                            validityLabel = settings.licenseValidityLabel,
                            lastVerifiedEpochMillis = lastVerifiedMillis
                        )
                        
                        if (!silent) {
                            _actionState.value = LicenseActionState.Success(gracePeriodMsg)
                        }
                        return@withContext
                    } else {
                        // Grace period exhausted: disable the license
                        val expiredGraceMsg = "Licence désactivée : serveur de licences injoignable depuis plus de 3 jours (délai hors-ligne expiré). Mode Démo (2 canaux)."
                        
                        // isActive becomes false while lastVerifiedMillis stays as it was, so
                        // every later failed verification lands here again until a server answers.
                        settingsDataStore.updateLicenseState(
                            serverUrl = settings.licenseServerUrl,
                            serialNumber = cleanSerial,
                            isActive = false, // Downgrade to free/demo 2 channels
                            customerName = settings.licenseCustomerName,
                            maxDevices = settings.licenseMaxDevices,
                            usedDevices = settings.licenseUsedDevices,
                            message = expiredGraceMsg,
                            startsAt = settings.licenseStartsAt,
                            expiresAt = settings.licenseExpiresAt,
                            validityLabel = settings.licenseValidityLabel,
                            lastVerifiedEpochMillis = lastVerifiedMillis
                        )
                        
                        // Removes pushed configs and the data of changed guides, as for an expired
                        // license.
                        revokeAllPushedAndClearSources()
                        
                        if (!silent) {
                            _actionState.value = LicenseActionState.Error(expiredGraceMsg)
                        }
                        return@withContext
                    }
                } else {
                    // License not active locally: only report the unreachable server
                    if (!silent) {
                        // Stored state is left as it is; only a message is shown, and only in
                        // non-silent runs.
                        _actionState.value = LicenseActionState.Error("Serveur de licences injoignable : ${t.localizedMessage ?: "Erreur réseau"}")
                    }
                }
            }
        }
    }

    /**
     * Supprime l'activation sur le poste courant : appelle le serveur.
     */
    suspend fun deactivateCurrentDevice() {
        // If settings cannot be read, it returns before Processing is set, so actionState is
        // unchanged.
        val settings = runCatching { settingsDataStore.settingsFlow.first() }.getOrNull() ?: return
        // Normalized as in verification. A blank serial is not rejected here and is passed on as
        // is.
        val cleanSerial = settings.licenseSerialNumber.trim().uppercase()
        
        _actionState.value = LicenseActionState.Processing("Libération de ce poste sur le serveur de licences...")

        withContext(Dispatchers.IO) {
            // This method itself sets only Processing. Everything after it, including any further
            // actionState value, is up to the invoked object, which gets the serial and this
            // repository.
            DeactivateCurrentDevice(cleanSerial, this@LicenseRepository)()
        }
    }

    companion object {
        // The JVM property calvivo.licenseServers (a comma list), read at each request, replaces this list
        val HARDCODED_LICENSE_SERVERS: List<String>
            get() = System.getProperty("calvivo.licenseServers")?.split(',')?.map { it.trim() } ?: listOf(
            "http://activation.license.example:8080",
            "http://portal.license.example:8080",
            "http://192.168.2.232:8080"
        )
        /**
         * The same string as the first entry of the default list. The request helpers read the
         * list, not this constant.
         */
        const val PRIMARY_LICENSE_SERVER_URL = "http://activation.license.example:8080"

        // Grace period for offline license usage: 3 days (72 hours)
        const val OFFLINE_GRACE_PERIOD_DAYS = 3L
        /**
         * 3 × 24 × 3600 × 1000 = 259200000 ms. It is a separate literal from
         * OFFLINE_GRACE_PERIOD_DAYS, so changing one does not change the other.
         */
        const val OFFLINE_GRACE_PERIOD_MS = 259200000L
    }
}
