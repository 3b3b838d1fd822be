/*
 * Listens for posted status-bar notifications and drops ongoing ones, group summaries and those
 * from packages not in NotificationStore's monitored set. It then extracts a title and body and
 * passes them to NotificationStore.parseAndEnqueue. When that reports an addition,
 * MainActivity.notifyNotificationReceived is called.
 */
package net.caltazo.vrsilva.financas

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

class FinancasNotificationService : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        if (sbn == null) return
        val notification = sbn.notification ?: return
        // Ongoing notifications and group summaries are dropped, so only individual notifications
        // are parsed.
        if (sbn.isOngoing || (notification.flags and Notification.FLAG_GROUP_SUMMARY) != 0) return

        val pkg = sbn.packageName?.trim().orEmpty()
        if (pkg.isEmpty()) return

        val monitored = NotificationStore.getMonitoredPackagesSet(applicationContext)
        // The package is lowercased before lookup, so a monitored entry containing uppercase
        // letters never matches.
        if (!monitored.contains(pkg.lowercase())) return

        val extras = notification.extras ?: return
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        val bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString().orEmpty()
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
        // Expanded text is preferred; the short text is used when no big text is set.
        val body = bigText.ifBlank { text }
        if (title.isBlank() && body.isBlank()) return

        // Falls back to the package name if the label lookup throws.
        val appName = try {
            applicationContext.packageManager.getApplicationLabel(
                applicationContext.packageManager.getApplicationInfo(pkg, 0)
            ).toString()
        } catch (e: Exception) { pkg }

        val added = NotificationStore.parseAndEnqueue(applicationContext, pkg, appName, title, body)
        if (added) MainActivity.notifyNotificationReceived()
    }
}
