/*
 * Exercises how MainActivity sets up its WebView: which entry it loads depending on network state,
 * how main-frame load errors fall back to the bundled page, and which URLs stay inside or open in
 * other apps. It also covers back navigation, the resume callback to the page and state restored
 * on recreation. Connectivity is faked through the shadow ConnectivityManager before the activity
 * is built, because the entry is chosen during setup. Web client callbacks are called directly on
 * the client taken from the shadow WebView, with hand-built request and error objects.
 */
package net.caltazo.vrsilva.financas

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

	private fun launch(online: Boolean): ActivityController<MainActivity> {
		// Online means the active network gets the internet capability. When online is false
		// nothing is set, and the offline test relies on the default connectivity state being read
		// as offline.
		if (online) {
			val manager = RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
			val capabilities = ShadowNetworkCapabilities.newInstance()
			shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
			shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
		}
		// setup drives the activity through create, start, resume and visible, so the first load
		// has already happened when this returns.
		return Robolectric.buildActivity(MainActivity::class.java).setup()
	}

	/**
	 * Every request built here is a main-frame GET with a gesture, so only that branch of the
	 * client is exercised.
	 */
	private fun request(url: String) = object : WebResourceRequest {
		override fun getUrl(): Uri = Uri.parse(url)
		override fun isForMainFrame() = true
		override fun isRedirect() = false
		override fun hasGesture() = true
		override fun getMethod() = "GET"
		override fun getRequestHeaders(): Map<String, String> = emptyMap()
	}

	private val error = object : WebResourceError() {
		override fun getErrorCode() = -2
		override fun getDescription() = "net::ERR_INTERNET_DISCONNECTED"
	}

	@Test
	fun onlineLaunchLoadsTheRemoteEntryWithTheBridge() {
		val webView = launch(online = true).get().webView
		println("MainActivity loaded: ${shadowOf(webView).lastLoadedUrl}")
		// An online launch must load the remote entry, register the bridge under the name the page
		// looks up, and enable both JavaScript and DOM storage.
		assertEquals("https://finance-app.example/", shadowOf(webView).lastLoadedUrl)
		assertTrue(shadowOf(webView).getJavascriptInterface("FinancasNative") is FinancasNativeBridge)
		assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
	}

	@Test
	fun offlineLaunchLoadsTheBundledPage() {
		val activity = launch(online = false).get()
		assertEquals("file:///android_asset/public/index.html", shadowOf(activity.webView).lastLoadedUrl)
		// Offline, the cache mode must prefer cached content over the network.
		assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, activity.webView.settings.cacheMode)
		// This also proves the asset is packaged, not only that its URL was requested.
		assertTrue(activity.assets.open("public/index.html").reader().readText().contains("Finanças"))
	}

	@Test
	fun mainFrameErrorLoadsTheBundledPageOnce() {
		val webView = launch(online = true).get().webView
		val client = shadowOf(webView).webViewClient
		// The first main-frame failure swaps in the bundled page.
		client.onReceivedError(webView, request("https://finance-app.example/"), error)
		assertEquals("file:///android_asset/public/index.html", shadowOf(webView).lastLoadedUrl)

		webView.loadUrl("https://finance-app.example/")
		// After the remote entry is reloaded, a second failure must not load the fallback again,
		// so the last loaded URL stays the remote one.
		client.onReceivedError(webView, request("https://finance-app.example/"), error)
		assertEquals("https://finance-app.example/", shadowOf(webView).lastLoadedUrl)
	}

	@Test
	fun ownPagesStayInTheWebViewWhileDownloadsAndOtherHostsOpenOutside() {
		val activity = launch(online = true).get()
		val client = shadowOf(activity.webView).webViewClient
		val app = shadowOf(activity)

		// Returning false keeps navigation inside the WebView, and both pages on the app's host
		// and bundled assets qualify.
		assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://finance-app.example/contas")))
		assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("file:///android_asset/public/index.html")))
		assertNull(app.nextStartedActivity)

		// A download path on the app's own host and a page on any other host are both handed off:
		// the client returns true and starts an ACTION_VIEW intent carrying the unchanged URL.
		for (url in listOf("https://finance-app.example/api/apk/download/latest", "https://banco.example/pix")) {
			assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(url)))
			val intent = app.nextStartedActivity
			assertEquals(Intent.ACTION_VIEW, intent.action)
			assertEquals(url, intent.dataString)
		}

		// The download listener also opens the URL outside, with empty user-agent and
		// content-disposition arguments.
		shadowOf(activity.webView).downloadListener
			.onDownloadStart("https://finance-app.example/extrato.pdf", "", "", "application/pdf", 0)
		assertEquals("https://finance-app.example/extrato.pdf", app.nextStartedActivity.dataString)
	}

	@Test
	fun backGoesBackInHistoryElseFinishes() {
		val activity = launch(online = true).get()
		val shadow = shadowOf(activity.webView)
		// With history available, back calls goBack once and the activity keeps running. Without
		// history, goBack is not called again and the activity finishes.
		shadow.setCanGoBack(true)
		activity.onBackPressedDispatcher.onBackPressed()
		assertEquals(1, shadow.goBackInvocations)
		assertFalse(activity.isFinishing)

		shadow.setCanGoBack(false)
		activity.onBackPressedDispatcher.onBackPressed()
		assertEquals(1, shadow.goBackInvocations)
		assertTrue(activity.isFinishing)
	}

	@Test
	fun resumeTellsThePage() {
		val controller = launch(online = true)
		val webView = controller.get().webView
		controller.pause()
		// A marker script evaluated after pause makes sure the script seen afterwards came from
		// resume, not from setup.
		webView.evaluateJavascript("1", null)
		controller.resume()
		assertEquals("window.onNativeAppResume && window.onNativeAppResume()", shadowOf(webView).lastEvaluatedJavascript)
	}

	@Test
	fun recreatedActivityRestoresItsStateInsteadOfLoading() {
		val controller = launch(online = true)
		shadowOf(controller.get().webView).pushEntryToHistory("https://finance-app.example/contas")
		// recreate hands saved instance state to the new activity. The test expects the pushed
		// history entry, not the entry URL, as the last loaded page, showing that state was
		// restored rather than loaded afresh.
		val webView = controller.recreate().get().webView
		assertEquals("https://finance-app.example/contas", shadowOf(webView).lastLoadedUrl)
	}
}
