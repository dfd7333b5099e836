/*
 * Keeps one account token encrypted in private shared preferences under "data", using an AES-GCM
 * key held in the Android Keystore. save encrypts and commits the token. read decrypts it and
 * returns null on any failure. clear removes the token and can also queue a session revocation
 * under a "revoke_"-prefixed key, which stays there until finishRevocation removes it.
 */
package ru.syrarix.android

import android.app.Application
import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class AccountVault(app: Application) {
    private val store = app.getSharedPreferences("syrarix_secure_account", Context.MODE_PRIVATE)
    private val keyName = "syrarix_account_token"

    /**
     * Returns the existing keystore key. A new GCM key is generated only when none exists and
     * create is true.
     */
    private fun key(create: Boolean): SecretKey? {
        val value = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val current = value.getKey(keyName, null) as? SecretKey
        if (current != null || !create) return current
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        gen.init(
            KeyGenParameterSpec
                .Builder(keyName, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return gen.generateKey()
    }

    /**
     * Any exception, including a failed GCM tag check, yields null. A decrypted value that fails
     * validToken also yields null.
     */
    fun read(): String? = runCatching {
        val encoded = store.getString("data", null) ?: return null
        val secret = key(false) ?: return null
        val bytes = Base64.decode(encoded, Base64.NO_WRAP)
        // Stored as a 12-byte IV followed by the ciphertext and its 16-byte tag.
        require(bytes.size > 28)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, secret, GCMParameterSpec(128, bytes.copyOfRange(0, 12)))
        cipher.doFinal(bytes, 12, bytes.size - 12).toString(Charsets.UTF_8).takeIf { validToken.matches(it) }
    }.getOrNull()

    fun save(token: String) {
        require(validToken.matches(token))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Initialising without parameters lets the cipher choose a fresh IV on every save.
        cipher.init(Cipher.ENCRYPT_MODE, checkNotNull(key(true)))
        check(cipher.iv.size == 12)
        // The IV goes first so read can take it from the first 12 bytes. For example, a
        // 97-character token is stored as 12 + 97 + 16 = 125 bytes.
        val bytes = cipher.iv + cipher.doFinal(token.toByteArray(Charsets.UTF_8))
        check(store.edit().putString("data", Base64.encodeToString(bytes, Base64.NO_WRAP)).commit())
    }

    fun clear(revocation: SessionRevocation? = null) {
        val edit = store.edit().remove("data")
        revocation?.let { edit.putString("revoke_${it.session}", it.proof) }
        // The key is deleted only when the commit fails, which leaves any older stored ciphertext
        // undecryptable.
        if (!edit.commit()) KeyStore.getInstance("AndroidKeyStore").apply {
            load(null)
            deleteEntry(keyName)
        }
    }

    /**
     * Scans every preference entry and keeps the string values whose key starts with "revoke_".
     * The rest of the key becomes the session.
     */
    fun pendingRevocations(): List<SessionRevocation> =
        store.all.mapNotNull { (key, value) ->
            if (!key.startsWith("revoke_") || value !is String) return@mapNotNull null
            SessionRevocation(key.removePrefix("revoke_"), value)
        }

    fun finishRevocation(entry: SessionRevocation) {
        // apply writes in the background, unlike the blocking commit calls in the other methods.
        store.edit().remove("revoke_${entry.session}").apply()
    }
}
