/*
 * Covers the notification side of the FinancasNative bridge and FinancasNotificationService:
 * listener-access checks, the installed-app list, the monitored package set, parsing of posted
 * notifications into pending transactions, and the pending queue. Notifications are fed either as
 * StatusBarNotifications passed to a service made by Robolectric.setupService or through the
 * bridge's simulateTestNotification. The queue is read back as a JSON array from
 * getPendingNotifications. Whether the page was told is read from the WebView's last evaluated
 * script, so tests evaluate a marker first when they must show that nothing new was sent.
 */
package net.caltazo.vrsilva.financas

import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationTest {

	/**
	 * This is the exact script the page gets when something is queued. The guard makes it harmless
	 * if the page defines no handler.
	 */
	private val told = "window.onNativeNotificationReceived && window.onNativeNotificationReceived()"
	private lateinit var activity: MainActivity
	private lateinit var bridge: FinancasNativeBridge

	@Before
	fun launch() {
		activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
		bridge = shadowOf(activity.webView).getJavascriptInterface("FinancasNative") as FinancasNativeBridge
	}

	/**
	 * The JSON string is parsed into objects in the bridge's order, which the tests treat as
	 * newest first.
	 */
	private fun pending(): List<JSONObject> =
		JSONArray(bridge.getPendingNotifications()).let { array -> (0 until array.length()).map { array.getJSONObject(it) } }

	private fun pageLastTold() = shadowOf(activity.webView).lastEvaluatedJavascript

	/**
	 * Each call sets up a new service instance, so anything that persists between posts lives
	 * outside the service object. The id is fixed at 1 and the post time at zero for every post,
	 * so repeats differ only by their content.
	 */
	private fun post(pkg: String, title: String, text: String, configure: Notification.Builder.() -> Unit = {}) {
		val notification = Notification.Builder(activity, "bank").setContentTitle(title).setContentText(text)
			.apply(configure).build()
		val service = Robolectric.setupService(FinancasNotificationService::class.java)
		service.onNotificationPosted(
			StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification, Process.myUserHandle(), null, 0L)
		)
	}

	@Test
	fun listenerAccessIsReadAndItsSettingsOpened() {
		// The secure setting holds colon-separated flattened component names. Access counts only
		// when this app's own service component is in the list, not merely some listener.
		val key = "enabled_notification_listeners"
		val own = ComponentName(activity, FinancasNotificationService::class.java).flattenToString()
		assertFalse(bridge.isNotificationListenerEnabled())
		Settings.Secure.putString(activity.contentResolver, key, "com.other/.Listener")
		assertFalse(bridge.isNotificationListenerEnabled())
		Settings.Secure.putString(activity.contentResolver, key, "com.other/.Listener:$own")
		assertTrue(bridge.isNotificationListenerEnabled())

		// Opening the settings must start the system notification-listener settings screen.
		bridge.openNotificationListenerSettings()
		assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).nextStartedActivity.action)
	}

	@Test
	fun launchableAppsAreListedOnceWithoutThisAppAndMonitoredOnesStoredClean() {
		val packages = shadowOf(activity.packageManager)
		// Two launcher activities in one package check that a package is listed only once, and
		// this app itself must not appear in the expected list.
		for (component in listOf("com.nu.production/.Main", "com.nu.production/.Cards", "com.example.notes/.Main")) {
			val name = ComponentName.unflattenFromString(component)!!
			packages.addActivityIfNotPresent(name)
			packages.addIntentFilterForActivity(name, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
		}
		val apps = JSONArray(bridge.getInstalledApps())
		val hints = (0 until apps.length()).map { apps.getJSONObject(it).let { app -> app.getString("packageName") to app.getBoolean("isBankHint") } }
		// isBankHint is true for the bank package and false for the notes app.
		assertEquals(listOf("com.example.notes" to false, "com.nu.production" to true), hints.sortedBy { it.first })

		// Entries are trimmed and lower-cased, blanks are dropped, and case-insensitive duplicates
		// are removed in first-seen order. A package that is not installed is still kept.
		bridge.setMonitoredPackages("[\" com.nu.production \", \"\", \"COM.NU.PRODUCTION\", \"br.com.intermedium\"]")
		assertEquals("[\"com.nu.production\",\"br.com.intermedium\"]", bridge.getMonitoredPackages())
	}

	@Test
	fun bankNotificationIsParsedQueuedAndThePageTold() {
		// Monitored names match the posting package case-insensitively.
		bridge.setMonitoredPackages("[\"Com.Nu.Production\"]")
		post("com.nu.production", "Compra aprovada", "Compra de R$ 45,90 em PADARIA SAO JOSE 10/12 14:32")
		post("com.nu.production", "Pix recebido", "Você recebeu um Pix de R$ 150,00")

		// The newer income entry comes first, so destructuring names the entries in reverse post
		// order.
		val (income, expense) = pending()
		// "R$ 45,90" with a comma decimal gives 45.9. The merchant text before the date and time
		// is lower-cased into the keyword, and tipo and mode both carry the classification.
		assertEquals(listOf(45.9, "despesa", "expense", "padaria sao jose"),
			listOf(expense.getDouble("amount"), expense.getString("tipo"), expense.getString("mode"), expense.getString("keyword")))
		assertEquals(listOf(150.0, "receita", "income"),
			listOf(income.getDouble("amount"), income.getString("tipo"), income.getString("mode")))
		assertEquals(told, pageLastTold())
	}

	@Test
	fun otherAppsOngoingSummariesAmountlessAndRepeatsQueueNothing() {
		bridge.setMonitoredPackages("[\"com.nu.production\"]")
		post("com.nu.production", "Compra aprovada", "R$ 10,00 no Uber")
		// A marker script lets the last assertion show that none of the following posts told the
		// page.
		activity.webView.evaluateJavascript("0", null)

		// Each of these is ignored in turn: an unmonitored package, an ongoing notification, a
		// group summary, one with no amount, and an exact repeat of the first post.
		post("com.example.notes", "Compra aprovada", "R$ 20,00 no Uber")
		post("com.nu.production", "Compra aprovada", "R$ 30,00 no Uber") { setOngoing(true) }
		post("com.nu.production", "Compra aprovada", "R$ 40,00 no Uber") { setGroup("g").setGroupSummary(true) }
		post("com.nu.production", "Fatura fechada", "Confira seu app")
		post("com.nu.production", "Compra aprovada", "R$ 10,00 no Uber")
		assertEquals(1, pending().size)
		assertEquals("0", pageLastTold())
	}

	@Test
	fun queueKeepsTheNewestHundredNewestFirst() {
		// 101 entries go into a cap of 100, so the oldest (amount 1) is dropped, leaving 101 first
		// and 2 last.
		for (amount in 1..101) bridge.simulateTestNotification("Compra", "R$ $amount,00 no mercado", "", "")
		val queue = pending()
		assertEquals(100, queue.size)
		assertEquals(listOf(101.0, 2.0), listOf(queue.first().getDouble("amount"), queue.last().getDouble("amount")))
	}

	@Test
	fun pendingQueueIsListedDismissedAndCleared() {
		bridge.simulateTestNotification("Compra", "R$ 10,00 no Uber", "", "")
		bridge.simulateTestNotification("Compra", "R$ 20,00 no Uber", "", "")
		val (newest, oldest) = pending()
		// Dismissing by id removes only that entry and keeps the other.
		bridge.dismissNotification(newest.getString("id"))
		assertEquals(listOf(oldest.getString("id")), pending().map { it.getString("id") })
		bridge.clearAllNotifications()
		assertEquals("[]", bridge.getPendingNotifications())
	}

	@Test
	fun testNotificationIsQueuedEvenWhenRepeatedAndThePageTold() {
		// Repeats through the test path are not deduplicated. Blank package and app-name arguments
		// fall back to the fixed defaults shown in the expected strings.
		repeat(2) { bridge.simulateTestNotification("Pix recebido", "Você recebeu R$ 10,00", " ", "") }
		assertEquals(List(2) { "com.nu.production Nubank" }, pending().map { it.getString("packageName") + " " + it.getString("appName") })
		assertEquals(told, pageLastTold())

		activity.webView.evaluateJavascript("0", null)
		// A test notification without an amount is neither queued nor announced.
		bridge.simulateTestNotification("Teste", "Sem valor", "", "")
		assertEquals(2, pending().size)
		assertEquals("0", pageLastTold())
	}

	@Test
	fun amountsWithThousandsSeparatorsOrADecimalPointAreReadWhole() {
		// Comma decimals give 2500,00 to 2500, and a bare integer gives 1500. A dot before two
		// digits is a decimal point, so 12.50 gives 12.5. A dot before three digits is a thousands
		// separator, so 1.234 gives 1234 and 1.234,56 gives 1234.56.
		val amounts = listOf("Pix recebido R$ 2500,00", "Compra de R$1500 no mercado", "R$ 12.50 no Uber", "R$ 1.234,56", "R$ 1.234", "R$ 50,00")
			.map { text ->
				bridge.clearAllNotifications()
				bridge.simulateTestNotification("", text, "", "")
				pending().single().getDouble("amount")
			}
		assertEquals(listOf(2500.0, 1500.0, 12.5, 1234.56, 1234.0, 50.0), amounts)
	}
}
