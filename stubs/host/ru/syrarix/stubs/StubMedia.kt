// Stands in for the app server's media: the public images (public-image.php, /uploads/...),
// chat attachments (chat-attachment.php), sticker art (mobile-sticker-art.php) that ListingImage,
// AppMediaCache and ChatMedia fetch, and the uploads of NativeApi.upload / saveAvatar
// (mobile-upload.php, mobile-avatar.php), which it keeps in StubData.media and serves back.
package ru.syrarix.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater
import org.json.JSONObject

internal class StubMedia(private val data: StubData) {

    fun serve(exchange: HttpExchange, req: Req) {
        val found = synchronized(data) {
            when (req.path) {
                "/chat-attachment.php" -> {
                    val message = data.messages.firstOrNull { it.id == req.long("message") }
                    message?.takeIf { !it.deleted && message.media.any { m -> m.optString("file") == req.str("file") } }
                        ?.let { data.media[req.str("file")] }
                }
                "/mobile-sticker-art.php" -> data.stickerPacks.flatMap { it.stickers }.firstOrNull { it.first == req.long("sticker") }
                    ?.let { Media("image/webp", StubImages.sticker(it.first)) }
                "/public-image.php", "/image-preview.php", "/media.php" -> data.media[req.str("path")]
                else -> data.media[req.path]
            }
        }
        if (found == null) return StubServer.plain(exchange, 404, "")
        exchange.responseHeaders.set("Content-Type", found.mime)
        // Chat media are private to the session; public images may be kept by the app's cache.
        exchange.responseHeaders.set("Cache-Control", if (req.path == "/chat-attachment.php") "private, max-age=600" else "public, max-age=3600")
        exchange.sendResponseHeaders(200, found.bytes.size.toLong())
        exchange.responseBody.use { it.write(found.bytes) }
    }

    /** mobile-upload.php: photos for listings, chat attachments (which become a message), avatars. */
    fun upload(req: Req): JSONObject {
        val me = req.me()
        val file = req.file ?: throw Fail(422, "file_required", "Выберите файл")
        if (file.bytes.isEmpty()) throw Fail(422, "empty_file", "Пустой файл")
        // The extension follows the type (the app names every part "photo.<ext>", unknown types "jpg").
        val ext = mapOf("image/jpeg" to "jpg", "image/png" to "png", "image/webp" to "webp", "audio/mp4" to "m4a", "video/mp4" to "mp4", "application/pdf" to "pdf",
            "text/plain" to "txt", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" to "docx")[file.mime.substringBefore(';').trim()]
            ?: file.name.substringAfterLast('.', "bin").lowercase()
        return when (req.str("kind")) {
            "chat" -> {
                val chat = data.chats[req.long("conversation")]?.takeIf { it.has(me.id) }
                    ?: throw Fail(404, "chat_not_found", "Переписка не найдена")
                if (chat.blockedFor(me.id)) throw Fail(403, "chat_blocked", "Переписка заблокирована")
                val key = req.str("request_key")
                data.messages.firstOrNull { key.isNotEmpty() && it.requestKey == key && it.senderId == me.id }?.let { sent ->
                    return jo("message" to "Вложение отправлено", "conversation" to chat.id, "message_id" to sent.id, "asset" to sent.media.firstOrNull())
                }
                val messageId = data.id()
                val caption = req.str("caption", req.str("body"))
                // A sticker the app uploads (a webp with a sticker caption) is kept under a sticker name.
                val path = if (ext == "webp" && caption.startsWith("Стикер ")) "/uploads/chat/${chat.id}/sticker-${hex(16)}.webp" else "/uploads/chat/${chat.id}/${req.str("media", "photo")}-$messageId.$ext"
                data.media[path] = Media(file.mime, file.bytes, me.id)
                val kind = when (req.str("media")) { "video" -> "video"; "voice" -> "voice"; "file" -> "file"; else -> "photo" }
                val item = jo(
                    "kind" to kind, "file" to path, "url" to "$APP/chat-attachment.php?message=$messageId&file=$path",
                    "name" to file.name, "filename" to file.name, "bytes" to file.bytes.size, "mime" to file.mime,
                )
                val message = Message(messageId, chat.id, me.id, caption, System.currentTimeMillis(), req.long("reply_to"), listOf(item)).also { it.requestKey = key }
                data.messages += message
                chat.deletedFor.clear()
                data.notify(chat.other(me.id), "Новое сообщение", "${me.name}: вложение", me.name, "$SITE/profile.php?section=messages&chat_id=${chat.id}")
                jo("message" to "Вложение отправлено", "conversation" to chat.id, "message_id" to messageId, "asset" to item)
            }
            else -> {
                val assetId = data.id()
                val folder = if (req.str("kind") == "avatar") "avatars" else "listings"
                val path = "/uploads/$folder/u$assetId.$ext"
                data.media[path] = Media(file.mime, file.bytes, me.id)
                if (req.str("kind") == "avatar") me.avatar = "$SITE$path"
                jo("asset" to jo("id" to assetId.toString(), "preview" to data.photoUrl(path), "url" to data.photoUrl(path), "path" to path), "message" to "Фото загружено")
            }
        }
    }

    /** mobile-avatar.php with a file: the edited avatar plus its crop, kept for avatar.source. */
    fun saveAvatar(req: Req): JSONObject {
        val me = req.me()
        val file = req.file ?: throw Fail(422, "file_required", "Выберите фото")
        val revision = req.int("revision") + 1
        val path = "/uploads/avatars/${me.id}-r$revision.jpg"
        data.media[path] = Media(file.mime, file.bytes, me.id)
        me.avatar = "$SITE$path"
        me.settings.put("avatar", jo("revision" to revision, "crop" to jo("avatar_zoom" to req.str("avatar_zoom", "1").toDouble(), "avatar_x" to req.str("avatar_x", "0.5").toDouble(), "avatar_y" to req.str("avatar_y", "0.5").toDouble())))
        return jo("avatar" to me.avatar, "revision" to revision, "message" to "Фото профиля обновлено")
    }
}

/** Small generated pictures: PNG for photos and avatars, a one-colour lossless WebP for sticker art. */
internal object StubImages {
    fun png(width: Int, height: Int, seed: Long): ByteArray {
        val base = (seed * 2654435761L).toInt()
        val raw = ByteArrayOutputStream()
        for (y in 0 until height) {
            raw.write(0)
            for (x in 0 until width) {
                val band = if ((x / 24 + y / 24) % 2 == 0) 0 else 28
                raw.write(((base shr 16) and 0x7F) + 64 + band * x / width)
                raw.write(((base shr 8) and 0x7F) + 64 + band * y / height)
                raw.write((base and 0x7F) + 64 + band)
            }
        }
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, body: ByteArray) {
            out.write(int32(body.size)); val typed = type.toByteArray() + body
            out.write(typed); out.write(int32(CRC32().apply { update(typed) }.value.toInt()))
        }
        chunk("IHDR", int32(width) + int32(height) + byteArrayOf(8, 2, 0, 0, 0))
        val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
        val packed = ByteArrayOutputStream(); val buffer = ByteArray(8192)
        while (!deflater.finished()) packed.write(buffer, 0, deflater.deflate(buffer))
        chunk("IDAT", packed.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    /** 64x64 lossless WebP of one ARGB colour: five one-symbol prefix codes, so the pixels take no bits. */
    fun webp(argb: Int): ByteArray {
        val bits = BitWriter()
        bits.write(0x2F, 8); bits.write(63, 14); bits.write(63, 14); bits.write(1, 1); bits.write(0, 3)
        bits.write(0, 1); bits.write(0, 1); bits.write(0, 1) // no transform, no colour cache, no meta codes
        // green, red, blue, alpha, distance
        listOf((argb shr 8) and 0xFF, (argb shr 16) and 0xFF, argb and 0xFF, (argb ushr 24) and 0xFF, 0).forEach { symbol ->
            bits.write(1, 1); bits.write(0, 1)
            if (symbol < 2) { bits.write(0, 1); bits.write(symbol, 1) } else { bits.write(1, 1); bits.write(symbol, 8) }
        }
        val payload = bits.bytes()
        val pad = payload.size % 2
        val out = ByteArrayOutputStream()
        out.write("RIFF".toByteArray()); out.write(le32(4 + 8 + payload.size + pad)); out.write("WEBP".toByteArray())
        out.write("VP8L".toByteArray()); out.write(le32(payload.size)); out.write(payload); if (pad == 1) out.write(0)
        return out.toByteArray()
    }

    /** The art of sticker [id]: its own opaque colour. */
    fun sticker(id: Long) = webp(0xFF000000.toInt() or ((id * 0x2F4A7B).toInt() and 0xFFFFFF))

    private class BitWriter {
        private val out = ByteArrayOutputStream(); private var acc = 0L; private var count = 0
        fun write(value: Int, n: Int) { acc = acc or ((value.toLong() and ((1L shl n) - 1)) shl count); count += n; while (count >= 8) { out.write((acc and 0xFF).toInt()); acc = acc ushr 8; count -= 8 } }
        fun bytes(): ByteArray { if (count > 0) out.write((acc and 0xFF).toInt()); acc = 0; count = 0; return out.toByteArray() }
    }

    private fun int32(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
    private fun le32(v: Int) = byteArrayOf(v.toByte(), (v ushr 8).toByte(), (v ushr 16).toByte(), (v ushr 24).toByte())
}
