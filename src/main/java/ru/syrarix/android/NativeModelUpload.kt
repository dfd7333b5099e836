/*
 * Uploads one file through api.upload, tagged with its kind and form category; chat uploads also
 * carry the conversation id and a request key.
 */
package ru.syrarix.android

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun NativeModel.upload(kind:String,uri:Uri,field:String) {
    val meta=JSONObject().put("kind",kind).put("category_id",form.opt("category_id")?:0)
    if(kind=="chat") meta.put("conversation",destination.id).put("request_key",requestKey())
    val response=api.upload(application,uri,meta,requireNotNull(token))
    // Chat and avatar uploads trigger a reload; any other kind stores the returned asset, either
    // appended to a copy of the photos array or as the field's id.
    if(kind!="chat"&&kind!="avatar"){val asset=response.getJSONObject("asset");if(field=="photos"){val rows=JSONArray(form.optJSONArray(field)?.toString()?:"[]");rows.put(asset);edit(field,rows)}else edit(field,asset.getString("id"))} else reload();notice=response.text("message")
}
