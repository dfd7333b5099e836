/*
 * Holds sticker data; message builds its display text from pack and title.
 */
package ru.syrarix.android

data class ChatSticker(val drawable: Int, val title: String, val pack: String, val artworkWidth:Float=1f, val remoteArt:String?=null, val premium:PremiumStickerId?=null, val animated:Boolean?=null) {
val message="Стикер Кдвито «$pack · $title»"
}
