/*
 * Uploads chosen photos one at a time, appending each returned asset to the form's photos array
 * while showing progress, which is cleared even when an upload fails.
 */
package ru.syrarix.android

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun NativeModel.uploadPhotos(maxCount:Int,uris:List<Uri>){
    val free=(maxCount-rows(form,"photos").size).coerceAtLeast(0)
    // Duplicate picks are dropped and only free slots are filled: with maxCount 10 and 8 photos
    // already in the form, 5 distinct picks upload just 2.
    val selected=uris.distinct().take(free)
    if(selected.isEmpty()){notice="Можно добавить до $maxCount фотографий.";return}
    try{selected.forEachIndexed{index,uri->
        uploadProgress="Загрузка фото ${index+1} из ${selected.size}"
        val meta=JSONObject().put("kind","photo").put("category_id",form.opt("category_id")?:0)
        val response=api.upload(application,uri,meta,requireNotNull(token))
        val rows=JSONArray(form.optJSONArray("photos")?.toString()?:"[]");rows.put(response.getJSONObject("asset"));edit("photos",rows)
    }
        notice=if(uris.distinct().size>free)"Добавлено ${selected.size} фото. Лимит — $maxCount." else "Фотографии добавлены."}
    finally{uploadProgress=""}
}
