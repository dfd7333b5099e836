/*
 * Buys a VIN check package: the body gets count, price and, unless manual, the destination id,
 * plus a request key stored per body text, and on success the returned credits and balance are
 * written into content.
 */
package ru.syrarix.android

import org.json.JSONObject

internal suspend fun NativeModel.purchaseVinPackage(count: Int, price: Int, manual: Boolean) {
    val body = JSONObject().put("count", count).put("price", price)
    if (!manual) body.put("id", destination.id)
    // Retries of an identical purchase reuse the same request key.
    val idempotencyId = "vin.purchase:$body"
    val token = requestKeys[idempotencyId] ?: requestKey().also { requestKeys[idempotencyId] = it }
    body.put("key", token)
    val data = try {
        api.call("vin.purchase", token = requireNotNull(this.token), payload = body)
    } catch (error: NativeFailure) {
        if (error.code == "insufficient_balance") {
            // An insufficient-balance failure that carries a non-negative balance only refreshes
            // the shown balance and returns without an error; any other failure is rethrown.
            val balance = error.data?.optLong("balance", -1)?.takeIf { it >= 0 }
            if (balance != null) {
                content = copyJson(content).put("balance", balance)
                return
            }
        }
        throw error
    }
    // The key is dropped only after success, so a later purchase with the same body gets a fresh
    // key.
    requestKeys.remove(idempotencyId)
    content = copyJson(content)
        .put("credits", data.getInt("credits"))
        .put("balance", data.opt("balance"))
    setNotice("Пакет добавлен. Доступно проверок: ${data.getInt("credits")}.")
}
