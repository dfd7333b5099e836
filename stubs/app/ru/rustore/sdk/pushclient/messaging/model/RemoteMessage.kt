// Stands in for RuStore's received push (not served by any registry): only its data map, which the
// app's DevicePushService reads.
package ru.rustore.sdk.pushclient.messaging.model

class RemoteMessage(val data: Map<String, String>)
