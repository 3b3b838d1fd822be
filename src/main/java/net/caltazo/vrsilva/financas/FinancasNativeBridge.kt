/*
 * Exposes native Android features to JavaScript running in a WebView. Methods marked
 * @JavascriptInterface let the page store, read and clear a username and token in encrypted
 * preferences, run a biometric prompt, check and open the notification-listener settings, and list
 * launcher apps. Monitored-package and pending-notification storage is handed off to
 * NotificationStore. Synchronous calls return plain values or JSON strings. Results that arrive
 * later are pushed back by evaluating scripts that call window.onNativeBiometricResult or
 * window.onNativeNotificationReceived, and only if the page defined them.
 */
package net.caltazo.vrsilva.financas

import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The activity supplies the context, the UI thread and the host for the biometric prompt; webView
 * is the target of every evaluateJs call.
 */
class FinancasNativeBridge(
    private val activity: AppCompatActivity,
    private val webView: WebView
) {
    companion object {
        private const val SECURE_PREFS_NAME = "financas_secure_prefs"
        private const val KEY_BIO_USERNAME = "bio_username"
        private const val KEY_BIO_TOKEN = "bio_token"
        private const val KEY_BIO_ENABLED = "bio_enabled"

        /**
         * Lowercase substrings are matched against "package name + space + app label" in
         * getInstalledApps. Matching is a plain contains, so short entries such as "inter" or
         * "next" also match any name that includes them.
         */
        private val BANK_HINTS = listOf(
            "nubank", "nu.production", "inter", "itau", "bradesco",
            "santander", "caixa", "bb.com.br", "bancodobrasil",
            "c6bank", "mercadopago", "picpay", "xp.", "btg",
            "neon", "pagbank", "myaccount", "willbank", "sicredi",
            "sicoob", "banrisul", "sofisa", "nomad", "wise", "stone", "next"
        )
    }

    /**
     * Recomputed on every read: each access builds a new EncryptedSharedPreferences instance. If
     * opening fails, the file is deleted and creation is retried once, which discards any stored
     * username and token. Null means the retry also failed, and callers treat that as no
     * credentials.
     */
    private val securePrefs: SharedPreferences?
        get() {
            return try {
                createEncryptedPrefs()
            } catch (e: Exception) {
                // Em caso de falha, apaga o arquivo e tenta recriar do zero.
                try {
                    // Where SharedPreferences keeps its XML file, under the app data directory.
                    val prefsFile = File(activity.applicationInfo.dataDir, "shared_prefs/$SECURE_PREFS_NAME.xml")
                    if (prefsFile.exists()) {
                        prefsFile.delete()
                    }
                    createEncryptedPrefs()
                } catch (_: Exception) {
                    null
                }
            }
        }

    private fun createEncryptedPrefs(): SharedPreferences {
        // Keys are encrypted deterministically with AES256-SIV so that lookups by name still work;
        // values are encrypted with AES256-GCM.
        val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        return EncryptedSharedPreferences.create(
            SECURE_PREFS_NAME,
            masterKey,
            activity.applicationContext,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * On API 30 (R) and above, the device PIN, pattern or password is accepted as well as weak
     * biometrics. Below R only biometrics are allowed, which is why authenticateBiometric adds a
     * negative button there.
     */
    private fun allowedAuthenticators(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL
        } else {
            BiometricManager.Authenticators.BIOMETRIC_WEAK
        }
    }

    internal fun evaluateJs(script: String) {
        activity.runOnUiThread {
            webView.evaluateJavascript(script, null)
        }
    }

    // ── Biometria ──────────────────────────────────────────────────────────

    @JavascriptInterface
    fun isNativeApp(): Boolean = true

    @JavascriptInterface
    fun isBiometricAvailable(): Boolean {
        val manager = BiometricManager.from(activity)
        // Only BIOMETRIC_SUCCESS counts; any other status, such as no enrolled biometric or no
        // hardware, gives false.
        return manager.canAuthenticate(allowedAuthenticators()) == BiometricManager.BIOMETRIC_SUCCESS
    }

    @JavascriptInterface
    fun isBiometricEnabled(): Boolean {
        // True only when the enabled flag is set and a non-blank token is stored. Unlike
        // hasBiometricCredentials, the username is not checked here.
        val prefs = securePrefs ?: return false
        if (!prefs.getBoolean(KEY_BIO_ENABLED, false)) return false
        val token = prefs.getString(KEY_BIO_TOKEN, "")
        return !token.isNullOrBlank()
    }

    @JavascriptInterface
    fun hasBiometricCredentials(): Boolean {
        val prefs = securePrefs ?: return false
        val token = prefs.getString(KEY_BIO_TOKEN, "")
        val username = prefs.getString(KEY_BIO_USERNAME, "")
        return !token.isNullOrBlank() && !username.isNullOrBlank()
    }

    @JavascriptInterface
    fun getBiometricUsername(): String {
        // Returns an empty string, never null, when the preferences can't be opened or no username
        // is stored.
        val prefs = securePrefs ?: return ""
        return prefs.getString(KEY_BIO_USERNAME, "") ?: ""
    }

    @JavascriptInterface
    fun setBiometricCredentials(username: String, token: String, enabled: Boolean) {
        // Does nothing if the preferences can't be opened. Values are trimmed before saving, and
        // apply() writes to disk asynchronously.
        val prefs = securePrefs ?: return
        prefs.edit()
            .putString(KEY_BIO_USERNAME, username.trim())
            .putString(KEY_BIO_TOKEN, token.trim())
            .putBoolean(KEY_BIO_ENABLED, enabled)
            .apply()
    }

    @JavascriptInterface
    fun clearBiometricCredentials() {
        val prefs = securePrefs ?: return
        // clear() removes every key in this preferences file, including the enabled flag.
        prefs.edit()
            .clear()
            .apply()
    }

    @JavascriptInterface
    fun authenticateBiometric() {
        // Returns to JavaScript immediately; the outcome arrives later through
        // onNativeBiometricResult(success, token, username, message). Runs on the UI thread, where
        // BiometricPrompt is created and shown.
        activity.runOnUiThread {
            val prefs = securePrefs
            val token = prefs?.getString(KEY_BIO_TOKEN, "") ?: ""
            val username = prefs?.getString(KEY_BIO_USERNAME, "") ?: ""
            // Unopenable preferences and a missing token both end up as an empty token here, so
            // failure is reported without showing a prompt.
            if (token.isBlank()) {
                evaluateJs("window.onNativeBiometricResult && window.onNativeBiometricResult(false, '', '', 'Nenhuma credencial biométrica salva.')")
                return@runOnUiThread
            }
            if (!isBiometricAvailable()) {
                evaluateJs("window.onNativeBiometricResult && window.onNativeBiometricResult(false, '', '', 'Biometria indisponível neste aparelho.')")
                return@runOnUiThread
            }

            val executor = ContextCompat.getMainExecutor(activity)
            val prompt = BiometricPrompt(
                activity,
                executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)
                        // JSONObject.quote adds double quotes and escapes quotes, backslashes and
                        // control characters, so the token and username become valid JS string
                        // literals in the script.
                        val safeToken = JSONObject.quote(token)
                        val safeUser = JSONObject.quote(username)
                        evaluateJs("window.onNativeBiometricResult && window.onNativeBiometricResult(true, $safeToken, $safeUser, '')")
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        super.onAuthenticationError(errorCode, errString)
                        // User cancel and the negative button send an empty message, which lets
                        // the page tell a deliberate cancel from a real error; for a real error
                        // the system text is passed on.
                        val safeErr = when (errorCode) {
                            BiometricPrompt.ERROR_USER_CANCELED,
                            BiometricPrompt.ERROR_NEGATIVE_BUTTON -> ""
                            else -> errString.toString()
                        }
                        evaluateJs("window.onNativeBiometricResult && window.onNativeBiometricResult(false, '', '', ${JSONObject.quote(safeErr)})")
                    }
                }
            )

            val builder = BiometricPrompt.PromptInfo.Builder()
                .setTitle("Entrar no Finanças")
                .setSubtitle("Confirme sua identidade para acessar sua conta")
                .setAllowedAuthenticators(allowedAuthenticators())
            // Below API 30, DEVICE_CREDENTIAL is not allowed, and the prompt then needs a negative
            // button. On R and above, setting one alongside DEVICE_CREDENTIAL would make build()
            // throw.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                builder.setNegativeButtonText("Usar senha")
            }
            prompt.authenticate(builder.build())
        }
    }

    // ── Notification Listener ──────────────────────────────────────────────

    @JavascriptInterface
    fun isNotificationListenerEnabled(): Boolean {
        // This secure setting lists the enabled listener components as flattened names separated
        // by colons; null means none are enabled.
        val flat = Settings.Secure.getString(activity.contentResolver, "enabled_notification_listeners")
            ?: return false
        val component = ComponentName(activity, FinancasNotificationService::class.java)
            .flattenToString()
        return flat.split(":").any { it.equals(component, ignoreCase = true) }
    }

    @JavascriptInterface
    fun openNotificationListenerSettings() {
        activity.runOnUiThread {
            try {
                // Falls back to the general settings screen if the listener settings screen can't
                // be started.
                activity.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
            } catch (e: Exception) {
                activity.startActivity(Intent(Settings.ACTION_SETTINGS))
            }
        }
    }

    @JavascriptInterface
    fun getMonitoredPackages(): String {
        return NotificationStore.getMonitoredPackagesJson(activity.applicationContext)
    }

    @JavascriptInterface
    fun setMonitoredPackages(jsonArrayStr: String) {
        NotificationStore.setMonitoredPackagesJson(activity.applicationContext, jsonArrayStr)
    }

    @JavascriptInterface
    fun getInstalledApps(): String {
        val pm = activity.packageManager
        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // API 33 (TIRAMISU) replaced the int-flags overload with ResolveInfoFlags; both calls
        // request no extra flags.
        val activities = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.queryIntentActivities(launcherIntent, PackageManager.ResolveInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            pm.queryIntentActivities(launcherIntent, 0)
        }
        val seen = HashSet<String>()
        val result = JSONArray()

        for (ri in activities) {
            val pkg = ri.activityInfo?.packageName?.trim() ?: continue
            // Skips this app itself and any later launcher entry of a package already listed,
            // since one package can have several launcher activities.
            if (pkg == activity.packageName || !seen.add(pkg)) continue
            val appName = try {
                // A blank or unloadable label falls back to the package name.
                ri.loadLabel(pm).toString().trim().ifEmpty { pkg }
            } catch (_: Exception) {
                pkg
            }
            // Example: package "com.nu.production" with label "Nubank" gives "com.nu.production
            // nubank", which contains "nubank", so isBankHint is true.
            val hint = (pkg.lowercase() + " " + appName.lowercase())
            val looksBank = BANK_HINTS.any { hint.contains(it) }
            result.put(JSONObject().apply {
                put("packageName", pkg)
                put("appName", appName)
                put("isBankHint", looksBank)
            })
        }
        // A JSON array of {packageName, appName, isBankHint} objects, in query order.
        return result.toString()
    }

    @JavascriptInterface
    fun getPendingNotifications(): String {
        return NotificationStore.getPendingNotificationsJson(activity.applicationContext)
    }

    @JavascriptInterface
    fun dismissNotification(id: String) {
        NotificationStore.dismissNotification(activity.applicationContext, id)
    }

    @JavascriptInterface
    fun clearAllNotifications() {
        NotificationStore.clearAllNotifications(activity.applicationContext)
    }

    @JavascriptInterface
    fun simulateTestNotification(title: String, text: String, packageName: String, appName: String) {
        // Sends a synthetic notification through the same NotificationStore.parseAndEnqueue call
        // used for real ones. A blank package or app name defaults to the Nubank values.
        val added = NotificationStore.parseAndEnqueue(
            activity.applicationContext,
            packageName.ifBlank { "com.nu.production" },
            appName.ifBlank { "Nubank" },
            title,
            text,
            true
        )
        // The page is told only when NotificationStore reports that the notification was added.
        if (added) {
            evaluateJs("window.onNativeNotificationReceived && window.onNativeNotificationReceived()")
        }
    }
}
