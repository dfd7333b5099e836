// Stands in for RuStore's messaging service base class (not served by any registry): only the
// members the app's DevicePushService overrides. The push client would start the subclass and call
// these; here nothing delivers pushes, so only the app's own calls and the tests reach them.
package ru.rustore.sdk.pushclient.messaging.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage

abstract class RuStoreMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
