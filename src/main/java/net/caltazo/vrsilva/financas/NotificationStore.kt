/*
 * Keeps, in private shared preferences, a JSON list of monitored package names and a queue of
 * parsed financial notifications for the web layer. parseAndEnqueue turns a notification's title
 * and text into an entry by pulling an amount out with currency regexes, marking it income when an
 * income phrase appears in the accent-stripped text, and building a short keyword from the
 * remaining words. Entries go to the front of the queue, which is capped, and repeats from the
 * same package within a short window are dropped. Queue writes share one lock so concurrent
 * read-modify-write cycles do not lose entries.
 */
package net.caltazo.vrsilva.financas

import android.content.Context
import android.content.SharedPreferences
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object NotificationStore {
	private const val PREFS_NAME = "financas_notifications_prefs"
	private const val KEY_MONITORED_PACKAGES = "monitored_packages"
	private const val KEY_PENDING_NOTIFICATIONS = "pending_notifications"
	/**
	 * The stored queue holds at most this many entries, the newest first.
	 */
	private const val MAX_PENDING = 100
	/**
	 * Window in which an identical title and text from the same package counts as a repeat.
	 */
	private const val DEDUP_WINDOW_MS = 10_000L

	/**
	 * Captures the number after an R$ or BRL prefix, either in grouped form such as 1.234,56 or as
	 * plain digits with up to two decimals after a dot or comma.
	 */
	private val CURRENCY_REGEX = Regex(
		"(?:r\\$\\s*|brl\\s*)(-?\\d{1,3}(?:\\.\\d{3})*(?:,\\d{1,2})?(?![.,]?\\d)|-?\\d+(?:[.,]\\d{1,2})?)",
		RegexOption.IGNORE_CASE
	)
	/**
	 * Used when no currency prefix is present; needs a lead phrase and a comma with two decimals,
	 * e.g. "compra de 89,90".
	 */
	private val FALLBACK_AMOUNT_REGEX = Regex(
		"(?:valor(?:\\s+de)?|compra\\s+de|pix\\s+de|recebeu(?:\\s+um\\s+pix\\s+de)?)\\s+(-?\\d{1,3}(?:\\.\\d{3})*,\\d{2})",
		RegexOption.IGNORE_CASE
	)

	/**
	 * Matched as substrings of the lowercased, accent-stripped text, so accented spellings in
	 * notifications still match.
	 */
	private val INCOME_HINTS = listOf(
		"pix recebido",
		"recebeu um pix",
		"transferencia recebida",
		"credito em conta",
		"deposito recebido",
		"salario",
		"rendimento",
		"cashback recebido",
		"estorno recebido",
		"voce recebeu"
	)

	/**
	 * Removed from keyword candidates; written without accents because they are compared after
	 * normalizeText.
	 */
	private val STOP_WORDS = setOf(
		"compra",
		"aprovada",
		"aprovado",
		"no",
		"na",
		"em",
		"de",
		"do",
		"da",
		"dos",
		"das",
		"para",
		"com",
		"por",
		"cartao",
		"credito",
		"debito",
		"pix",
		"transferencia",
		"recebido",
		"recebida",
		"enviado",
		"enviada",
		"pagamento",
		"fatura",
		"valor",
		"seu",
		"sua",
		"voce",
		"realizou",
		"fez",
		"passou",
		"final",
		"estabelecimento",
		"conta",
		"virtual",
		"fisico",
		"rs",
		"brl",
		"via",
		"qr",
		"code"
	)

	private fun prefs(context: Context): SharedPreferences {
		return context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
	}

	fun getMonitoredPackagesJson(context: Context): String {
		return prefs(context).getString(KEY_MONITORED_PACKAGES, "[]") ?: "[]"
	}

	/**
	 * Lowercases and trims each name for case-insensitive lookups; unreadable JSON yields an empty
	 * set.
	 */
	fun getMonitoredPackagesSet(context: Context): Set<String> {
		return try {
			val array = JSONArray(getMonitoredPackagesJson(context))
			buildSet {
				for (index in 0 until array.length()) {
					val packageName = array.optString(index, "").trim().lowercase(Locale.ROOT)
					if (packageName.isNotEmpty()) {
						add(packageName)
					}
				}
			}
		} catch (_: Exception) {
			emptySet()
		}
	}

	/**
	 * Invalid JSON leaves the stored list untouched; blank entries are dropped.
	 */
	fun setMonitoredPackagesJson(context: Context, jsonArrayStr: String) {
		try {
			val source = JSONArray(jsonArrayStr)
			val sanitized = JSONArray()
			val seen = HashSet<String>()
			for (index in 0 until source.length()) {
				val value = source.optString(index, "").trim()
				if (value.isNotEmpty()) {
					// dedupe case-insensitively but keep the original spelling
					if (seen.add(value.lowercase(Locale.ROOT))) {
						sanitized.put(value)
					}
				}
			}

			prefs(context)
				.edit()
				.putString(KEY_MONITORED_PACKAGES, sanitized.toString())
				.apply()
		} catch (_: Exception) {
			// ignora payload invalido
		}
	}

	fun getPendingNotificationsJson(context: Context): String {
		return prefs(context).getString(KEY_PENDING_NOTIFICATIONS, "[]") ?: "[]"
	}

	/**
	 * A corrupt stored queue is left as is; entries that are not objects are dropped while
	 * filtering.
	 */
	fun dismissNotification(context: Context, id: String) {
		synchronized(this) {
			val array = try {
				JSONArray(getPendingNotificationsJson(context))
			} catch (_: Exception) {
				return
			}
			val filtered = JSONArray()
			for (i in 0 until array.length()) {
				val item = array.optJSONObject(i) ?: continue
				if (item.optString("id") != id) {
					filtered.put(item)
				}
			}
			prefs(context)
				.edit()
				.putString(KEY_PENDING_NOTIFICATIONS, filtered.toString())
				.apply()
		}
	}

	fun clearAllNotifications(context: Context) {
		synchronized(this) {
			prefs(context)
				.edit()
				.putString(KEY_PENDING_NOTIFICATIONS, "[]")
				.apply()
		}
	}

	/**
	 * Returns true only when a new entry was written; an empty message, no amount found, or a
	 * repeat within the window returns false, and force skips only the repeat check.
	 */
	fun parseAndEnqueue(
		context: Context,
		packageName: String,
		appName: String,
		title: String,
		text: String,
		force: Boolean = false
	): Boolean {
		val cleanTitle = title.trim()
		val cleanText = text.trim()
		val rawText = "$cleanTitle $cleanText".trim()

		if (rawText.isEmpty()) {
			return false
		}

		val amount = extractAmount(rawText) ?: return false
		if (amount <= 0.0) {
			return false
		}

		val normalized = normalizeText(rawText)
		val isIncome = INCOME_HINTS.any { normalized.contains(it) }
		val mode = if (isIncome) "income" else "expense"
		val tipo = if (isIncome) "receita" else "despesa"

		val keyword = extractKeyword(cleanTitle, cleanText)
		val now = System.currentTimeMillis()
		// The date uses the device time zone, while createdAt is UTC.
		val dataIso = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(now))
		val createdAt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(now))

		// Holds the same lock as dismiss and clear so a concurrent update cannot overwrite this
		// one.
		synchronized(this) {
			val existing = try {
				JSONArray(getPendingNotificationsJson(context))
			} catch (_: Exception) {
				JSONArray()
			}

			if (!force) {
				for (i in 0 until existing.length()) {
					val item = existing.optJSONObject(i) ?: continue
					val isSameSource = item.optString("packageName").equals(packageName, ignoreCase = true)
					// Entries missing createdAtMs read as 0, so they never count as recent.
					val isRecent = now - item.optLong("createdAtMs", 0L) <= DEDUP_WINDOW_MS
					val sameTitle = item.optString("title") == cleanTitle
					val sameText = item.optString("text") == cleanText
					if (isRecent && isSameSource && sameTitle && sameText) {
						return false
					}
				}
			}

			val item = JSONObject().apply {
				// Twelve characters of a random UUID, prefixed, give a short id that
				// dismissNotification matches exactly.
				put("id", "notif-${UUID.randomUUID().toString().take(12)}")
				put("packageName", packageName)
				put("appName", appName)
				put("title", cleanTitle)
				put("text", cleanText)
				put("amount", amount)
				put("tipo", tipo)
				put("mode", mode)
				put("dataIso", dataIso)
				put("keyword", keyword)
				put("createdAt", createdAt)
				put("createdAtMs", now)
			}

			// New entry first, then up to 99 existing ones; with 100 stored, the oldest is
			// dropped.
			val updated = JSONArray()
			updated.put(item)
			val copyCount = minOf(existing.length(), MAX_PENDING - 1)
			for (i in 0 until copyCount) {
				updated.put(existing.get(i))
			}

			prefs(context)
				.edit()
				.putString(KEY_PENDING_NOTIFICATIONS, updated.toString())
				.apply()
		}

		return true
	}

	/**
	 * Converts Brazilian formats to a Double: "R$ 1.234,56" becomes 1234.56, "R$ 45,90" becomes
	 * 45.9, "R$ 12.500" becomes 12500, and "R$ 12.50" stays 12.5.
	 */
	private fun extractAmount(text: String): Double? {
		val match = CURRENCY_REGEX.find(text) ?: FALLBACK_AMOUNT_REGEX.find(text) ?: return null
		val rawValue = match.groupValues.getOrNull(1) ?: return null

		val normalizedValue = rawValue
			.trim()
			.let { value ->
				when {
					value.contains(".") && value.contains(",") -> value.replace(".", "").replace(",", ".")
					value.contains(",") -> value.replace(",", ".")
					// A dot followed by exactly three digits and no comma is read as a thousands
					// separator.
					value.substringAfterLast(".", "").length == 3 -> value.replace(".", "")
					else -> value
				}
			}

		val parsed = normalizedValue.toDoubleOrNull() ?: return null
		val absValue = kotlin.math.abs(parsed)
		// Signs are discarded, and zero or values of a billion or more give null.
		return absValue.takeIf { it > 0 && it < 1_000_000_000.0 }
	}

	/**
	 * NFD splits accented letters so their combining marks can be removed, e.g. "Crédito" becomes
	 * "credito".
	 */
	private fun normalizeText(input: String): String {
		return Normalizer.normalize(input, Normalizer.Form.NFD)
			.replace("[\\p{InCombiningDiacriticalMarks}]".toRegex(), "")
			.lowercase(Locale.ROOT)
	}

	/**
	 * Removes amounts, dates, times and punctuation, then drops stop words and all-digit words;
	 * "Compra aprovada no MERCADO SOL R$ 45,90" yields "mercado sol". Up to four words are kept,
	 * cut to 80 characters.
	 */
	private fun extractKeyword(title: String, text: String): String {
		val clean = normalizeText("$title $text")
			.replace("r\\$\\s*-?[\\d.,]+".toRegex(), " ")
			.replace("\\b\\d{1,2}/\\d{1,2}(/\\d{2,4})?\\b".toRegex(), " ")
			.replace("\\b\\d{1,2}:\\d{2}\\b".toRegex(), " ")
			.replace("[^a-z0-9\\s]".toRegex(), " ")

		val words = clean.split("\\s+".toRegex())
			.map { it.trim() }
			.filter { word ->
				word.length >= 2 &&
					!STOP_WORDS.contains(word) &&
					word.any { char -> !char.isDigit() }
			}

		return words.take(4).joinToString(" ").take(80)
	}
}
