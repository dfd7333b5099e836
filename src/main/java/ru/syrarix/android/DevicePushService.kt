package ru.syrarix.android

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService

/** Receives RuStore pushes: a message's data goes to the device alerts, a new token to the registration. */
class DevicePushService : RuStoreMessagingService() {
    override fun onNewToken(token: String) = NativePush.saveToken(applicationContext, token)

    override fun onMessageReceived(message: RemoteMessage) {
        CoroutineScope(Dispatchers.Main).launch { DeviceAlerts.receivePush(applicationContext, message.data) }
    }
}
