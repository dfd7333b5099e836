package ru.syrarix.android

import org.json.JSONObject

internal suspend fun NativeModel.walletPayment(
    fields:JSONObject,
    action:String,
    onResult:(JSONObject)->Unit
){
    val request=fields.copyJson().put("action",action).put("scope","personal")
    content.optJSONObject("order")?.let{request.put("order",it.text("id"))}
    // request as it was before the request key was added; used to drop the cached key afterwards
    val fingerprint=request.toString()
    // Only create sends a request key.
    if(action=="create")request.put("request_key",keyFor(request))
    val response=api.call("wallet.payment",null,request,requireNotNull(token))
    val order=response.getJSONObject("order")
    // This is reached only when the call returns, so a failed call leaves the cached key in place.
    requestKeys.remove(fingerprint)
    if(action=="create")
        // After create, the new order id goes into the destination params.
        destination=destination.copy(params=JSONObject(destination.params).put("order",order.text("id")).toString())
    content=content.copyJson().put("order",order)
    onResult(order)
}
