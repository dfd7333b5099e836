/*
 * Builds a logout request whose session is the token's text before its first dot, or the whole
 * token if it has none.
 */
package ru.syrarix.android

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Logout request for a session, with a proof derived from its token. */
data class SessionRevocation(val session: String, val proof: String) {
  companion object {
    fun forToken(token: String): SessionRevocation {
      val session = token.substringBefore('.')
      // The HMAC key is the SHA-256 digest of the whole token, and the 32-byte MAC becomes 64
      // lowercase hex characters.
      val key = MessageDigest.getInstance("SHA-256").digest(token.toByteArray(Charsets.US_ASCII))
      val mac = Mac.getInstance("HmacSHA256")
      mac.init(SecretKeySpec(key, "HmacSHA256"))
      val proof = mac.doFinal("syrarix/mobile-session/logout/v1:$session"
        .toByteArray(Charsets.US_ASCII)).joinToString("") { "%02x".format(it) }
      return SessionRevocation(session, proof)
    }
  }
}
