// Stand-in for the device's AndroidKeyStore, which a phone has and Robolectric lacks: a
// java.security.Provider under that name whose key store and AES key generator keep real random
// keys in memory, with only the members that MasterKeys and Tink call.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "AndroidKeyStore stand-in") {
	init {
		put("KeyStore.$NAME", KeyStore::class.java.name)
		put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
	}

	companion object {
		const val NAME = "AndroidKeyStore"
		private val keys = ConcurrentHashMap<String, SecretKey>()

		private fun unsupported(): Nothing = throw UnsupportedOperationException()

		/** Puts the provider in place, as a device has it before the app runs. */
		fun install() {
			Security.removeProvider(NAME)
			Security.addProvider(AndroidKeyStoreProvider())
		}
	}

	class AesKeyGenerator : KeyGeneratorSpi() {
		private var spec: KeyGenParameterSpec? = null
		private var random = SecureRandom()

		override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
			spec = params as KeyGenParameterSpec
			if (random != null) this.random = random
		}

		// Not called by MasterKeys or Tink.
		override fun engineInit(random: SecureRandom?) = unsupported()
		override fun engineInit(keysize: Int, random: SecureRandom?) = unsupported()

		override fun engineGenerateKey(): SecretKey {
			val spec = this.spec ?: throw IllegalStateException("not initialized")
			val bytes = ByteArray(spec.keySize / 8).also { random.nextBytes(it) }
			return SecretKeySpec(bytes, "AES").also { keys[spec.keystoreAlias] = it }
		}
	}

	class KeyStore : KeyStoreSpi() {
		override fun engineLoad(stream: InputStream?, password: CharArray?) {}

		override fun engineContainsAlias(alias: String) = keys.containsKey(alias)

		override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]

		override fun engineDeleteEntry(alias: String) {
			keys.remove(alias)
		}

		// Not called by MasterKeys or Tink.
		override fun engineAliases(): Enumeration<String> = unsupported()
		override fun engineSize(): Int = unsupported()
		override fun engineIsKeyEntry(alias: String): Boolean = unsupported()
		override fun engineIsCertificateEntry(alias: String): Boolean = unsupported()
		override fun engineGetCertificate(alias: String): Certificate = unsupported()
		override fun engineGetCertificateChain(alias: String): Array<Certificate> = unsupported()
		override fun engineGetCertificateAlias(cert: Certificate): String = unsupported()
		override fun engineGetCreationDate(alias: String): Date = unsupported()
		override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = unsupported()
		override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()
		override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
		override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
	}
}
