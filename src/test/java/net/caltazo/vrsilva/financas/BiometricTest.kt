/*
 * Checks, under Robolectric, the biometric side of the JavaScript bridge that MainActivity
 * registers on its WebView as "FinancasNative": how credentials are stored, trimmed and cleared,
 * which flags report them, and what each outcome of the system prompt sends back to the page. Each
 * test gets a fresh activity and bridge from launch and calls bridge methods directly. The page's
 * side is read from the last script the shadow WebView evaluated. Prompt results come through the
 * main looper, so pageResult idles it before reading.
 */
package net.caltazo.vrsilva.financas

import android.app.QueuedWork
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class BiometricTest {

	private lateinit var activity: MainActivity
	private lateinit var bridge: FinancasNativeBridge

	@Before
	fun launch() {
		// This replaces any provider already registered under the AndroidKeyStore name, so it runs
		// before the activity is built and whatever setup does with that key store finds it.
		AndroidKeyStoreProvider.install()
		activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
		// The bridge is looked up under the same name the page uses, so the tests call the very
		// object the page would.
		bridge = shadowOf(activity.webView).getJavascriptInterface("FinancasNative") as FinancasNativeBridge
	}

	private fun pageResult(): String {
		// Queued main-looper work runs first because prompt results are posted rather than
		// evaluated inline. If nothing new was evaluated, the previous script is returned.
		shadowOf(Looper.getMainLooper()).idle()
		return shadowOf(activity.webView).lastEvaluatedJavascript
	}

	/**
	 * This builds the exact call the bridge should evaluate, guarded so pages without the handler
	 * are left alone. The arguments are success, token, username and error message.
	 */
	private fun result(args: String) = "window.onNativeBiometricResult && window.onNativeBiometricResult($args)"

	@Test
	fun credentialsAreKeptTrimmedAndEncrypted() {
		assertTrue(bridge.isNativeApp())
		// Padding on both the username and the token shows that each is trimmed before it is
		// stored.
		bridge.setBiometricCredentials("  ana  ", "  tok-123 ", true)
		assertEquals("ana", bridge.getBiometricUsername())
		assertTrue(bridge.isBiometricEnabled())
		assertTrue(bridge.hasBiometricCredentials())

		// QueuedWork.waitToFinish flushes pending SharedPreferences writes to the XML file so its
		// raw text can be inspected.
		QueuedWork.waitToFinish()
		val file = File(activity.applicationInfo.dataDir, "shared_prefs/financas_secure_prefs.xml").readText()
		// Neither the token value nor the key name may show up in the file, which holds only if
		// both keys and values are encrypted.
		assertFalse(file.contains("tok-123") || file.contains("bio_token"))

		bridge.clearBiometricCredentials()
		assertEquals("", bridge.getBiometricUsername())
		assertFalse(bridge.isBiometricEnabled() || bridge.hasBiometricCredentials())
	}

	@Test
	fun enabledNeedsFlagAndTokenWhileCredentialsNeedTokenAndUsername() {
		// In turn: a token with the flag off gives credentials but not enabled; a blank token
		// trims to empty and voids both; a blank username still counts as enabled but not as
		// having credentials.
		bridge.setBiometricCredentials("ana", "tok", false)
		assertFalse(bridge.isBiometricEnabled())
		assertTrue(bridge.hasBiometricCredentials())

		bridge.setBiometricCredentials("ana", "   ", true)
		assertFalse(bridge.isBiometricEnabled() || bridge.hasBiometricCredentials())

		bridge.setBiometricCredentials(" ", "tok", true)
		assertTrue(bridge.isBiometricEnabled())
		assertFalse(bridge.hasBiometricCredentials())
	}

	@Test
	fun promptHandsThePageTokenAndUsernameOrTheError() {
		// The token mixes both quote kinds. Inside the double-quoted JS string the double quote
		// must come out backslash-escaped while the single quote passes as is.
		bridge.setBiometricCredentials("ana", "to'k\"1", true)
		assertTrue(bridge.isBiometricAvailable())

		bridge.authenticateBiometric()
		// Idling here lets the prompt open, so the shadow has a current session to complete.
		pageResult()
		ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
		assertEquals(result("true, \"to'k\\\"1\", \"ana\", ''"), pageResult())

		bridge.authenticateBiometric()
		pageResult()
		ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Muitas tentativas")
		assertEquals(result("false, '', '', \"Muitas tentativas\""), pageResult())

		bridge.authenticateBiometric()
		pageResult()
		ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelado")
		// A user cancel yields an empty error string, whereas lockout passes its message through.
		assertEquals(result("false, '', '', \"\""), pageResult())
	}

	@Test
	fun noTokenOrNoBiometricsAnswersAtOnce() {
		// No prompt session is completed here, so the failure comes straight from
		// authenticateBiometric. Its message is single-quoted, unlike the prompt errors.
		bridge.authenticateBiometric()
		assertEquals(result("false, '', '', 'Nenhuma credencial biométrica salva.'"), pageResult())

		bridge.setBiometricCredentials("ana", "tok", true)
		val manager = activity.getSystemService(BiometricManager::class.java)
		// When the shadow BiometricManager reports that it cannot authenticate, both the
		// availability flag and the authenticate path fail, even with credentials saved.
		Shadow.extract<ShadowBiometricManager>(manager).setCanAuthenticate(false)
		assertFalse(bridge.isBiometricAvailable())
		bridge.authenticateBiometric()
		assertEquals(result("false, '', '', 'Biometria indisponível neste aparelho.'"), pageResult())
	}
}
