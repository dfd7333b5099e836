/*
 * DeviceAlerts turns server counters into local phone alerts. It keeps two notification channels
 * and schedules a periodic job and a one-shot job that both run DeviceAlertJob. It polls the
 * "alerts" route in sync or takes push data in receivePush, and both paths serialize on syncLock
 * before calling applyEvents. applyEvents compares the incoming ids with per-session high-water
 * marks stored in PREFS and calls post, which applies the app-level options from preferences.
 * clear cancels both jobs, every shown alert and the stored marks, and then clears NativePush.
 */
package ru.syrarix.android

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Network
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.TimeUnit
import kotlin.math.max

@Suppress("DEPRECATION")
object DeviceAlerts {
    /**
     * post sets one of these two actions on the intent that opens MainActivity: OPEN_CHATS for
     * message alerts, OPEN_NOTIFICATIONS for account events.
     */
    const val OPEN_CHATS = "ru.syrarix.android.OPEN_CHATS"
    const val OPEN_NOTIFICATIONS = "ru.syrarix.android.OPEN_NOTIFICATIONS"
    /**
     * Holds the stored session id and the two high-water marks, "message_id" and
     * "notification_id"; clear wipes the whole file.
     */
    private const val PREFS = "device_alerts"
    private const val MESSAGE_CHANNEL = "kd_messages"
    private const val ACCOUNT_CHANNEL = "kd_account_events"
    /**
     * The periodic job and the one-shot job use different ids, so getPendingJob and cancel can
     * target each one separately.
     */
    private const val JOB_ID = 5247
    private const val INITIAL_JOB_ID = 5248
    /**
     * Coroutine mutex shared by sync and receivePush, so a poll and a push never read and write
     * the marks at the same time.
     */
    private val syncLock = Mutex()

    /**
     * readiness checks these states in declaration order and returns the first one that matches.
     */
    enum class Readiness(val label: String) {
        OFF("Уведомления на телефоне выключены"),
        CHANNEL_OFF("Один из каналов уведомлений выключен"),
        QUIET("Для уведомлений отключён звук"),
        READY("Уведомления включены"),
    }

    fun isNewInstall(context: Context): Boolean {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // The two times are equal only while the installed package has never been updated.
        return info.firstInstallTime == info.lastUpdateTime
    }

    fun enabled(context: Context): Boolean {
        // On API 33 and later the runtime POST_NOTIFICATIONS permission must be granted before the
        // app-wide switch counts.
        if (Build.VERSION.SDK_INT >= 33) {
            val granted = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) return false
        }
        val manager = context.getSystemService(NotificationManager::class.java)
        return manager.areNotificationsEnabled()
    }

    fun readiness(context: Context): Readiness {
        if (!enabled(context)) return Readiness.OFF
        val manager = context.getSystemService(NotificationManager::class.java)
        val channels = listOf(MESSAGE_CHANNEL, ACCOUNT_CHANNEL)
            .mapNotNull(manager::getNotificationChannel)
        if (channels.any { it.importance == NotificationManager.IMPORTANCE_NONE }) return Readiness.CHANNEL_OFF
        // Any channel below default importance or without a sound counts as QUIET, even if it
        // still shows alerts.
        if (channels.any { it.importance < NotificationManager.IMPORTANCE_DEFAULT || it.sound == null }) return Readiness.QUIET
        return Readiness.READY
    }

    /**
     * Called before every post and before opening channel settings. Creating a channel whose id
     * already exists does not reset the importance or sound the user chose.
     */
    fun createChannels(context: Context) {
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()
        val manager = context.getSystemService(NotificationManager::class.java)
        listOf(
            MESSAGE_CHANNEL to "Сообщения · ${context.getString(R.string.app_name)}",
            ACCOUNT_CHANNEL to "События · ${context.getString(R.string.app_name)}",
        ).forEach { (id, name) ->
            val channel = NotificationChannel(
                id,
                name,
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.setSound(sound, attributes)
            channel.enableVibration(true)
            // Private lock-screen visibility makes the system show the public version that post
            // builds.
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            manager.createNotificationChannel(channel)
        }
    }

    fun schedule(context: Context, immediate: Boolean = false) {
        val scheduler = context.getSystemService(JobScheduler::class.java)
        val vault = AccountVault(context.applicationContext as Application)
        // Nothing is scheduled without a stored token.
        val token = vault.read() ?: return
        val component = ComponentName(context, DeviceAlertJob::class.java)
        // The periodic job is only scheduled once; an existing one is kept.
        if (scheduler.getPendingJob(JOB_ID) == null) {
            val periodic = JobInfo.Builder(JOB_ID, component)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(TimeUnit.MINUTES.toMillis(15))
                .setPersisted(true)
                .build()
            scheduler.schedule(periodic)
        }
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Do not schedule immediately when this session has already been stored
        // as a baseline; a new session needs one request to establish it.
        val sessionId = token.substringBefore('.')
        val known = preferences.getString("session", null) == sessionId
        // A one-shot sync is queued when the caller asks for it or when PREFS does not yet hold
        // this session's baseline.
        if (immediate || !known) scheduleSync(context)
    }

    // Skips scheduling while an immediate sync job is already pending.
    fun scheduleSync(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java)
        if (scheduler.getPendingJob(INITIAL_JOB_ID) != null) return
        val component = ComponentName(context, DeviceAlertJob::class.java)
        // The job has no period or delay, so it becomes runnable as soon as any network is
        // available.
        val immediate = JobInfo.Builder(INITIAL_JOB_ID, component)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .build()
        scheduler.schedule(immediate)
    }

    /**
     * Synchronized on the same object monitor as applyEvents, so clearing never overlaps a mark
     * update. After clear, the next poll rebuilds the baseline as a new session.
     */
    @Synchronized
    fun clear(context: Context) {
        context.getSystemService(JobScheduler::class.java).cancel(JOB_ID)
        context.getSystemService(JobScheduler::class.java).cancel(INITIAL_JOB_ID)
        context.getSystemService(NotificationManager::class.java).cancelAll()
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        NativePush.clear(context)
    }

    fun openSettings(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        )
    }

    // App-level alert options, independent of the operating system channels.
    fun preferences(context: Context): AlertPreferences {
        // This file is separate from PREFS, so clear keeps these options. Every option defaults to
        // true until it is saved.
        val values = context.getSharedPreferences("device-alert-options", Context.MODE_PRIVATE)
        return AlertPreferences(
            all = values.getBoolean("all", true),
            messages = values.getBoolean("messages", true),
            accountEvents = values.getBoolean("account", true),
            showKind = values.getBoolean("showKind", true),
        )
    }

    fun updatePreferences(context: Context, options: AlertPreferences) {
        context.getSharedPreferences("device-alert-options", Context.MODE_PRIVATE).edit()
            .putBoolean("all", options.all)
            .putBoolean("messages", options.messages)
            .putBoolean("account", options.accountEvents)
            .putBoolean("showKind", options.showKind)
            .apply()
        val manager = context.getSystemService(NotificationManager::class.java)
        // Ids 1, 2 and 3 are the message, account and test alerts. Switching off a kind, or hiding
        // kinds, removes the shown alert of that kind. The test alert is removed only by the
        // master switch.
        if (!options.all || !options.messages || !options.showKind) manager.cancel(1)
        if (!options.all || !options.accountEvents || !options.showKind) manager.cancel(2)
        if (!options.all) manager.cancel(3)
        NativePush.syncRegistration(context)
    }

    fun openChannelSettings(context: Context, chat: Boolean) {
        createChannels(context)
        val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, if (chat) MESSAGE_CHANNEL else ACCOUNT_CHANNEL)
        // If the channel settings screen cannot be started, the app-level notification settings
        // open instead.
        runCatching { context.startActivity(intent) }.getOrElse { openSettings(context) }
    }

    fun test(context: Context) {
        // chat=false with id 3 posts on the account channel, and post skips the per-category
        // switches for id 3.
        if (enabled(context)) post(context, false, "Проверка уведомлений", 3)
    }

    suspend fun sync(context: Context, network: Network? = null) {
        syncLock.withLock {
            // Returns quietly when alerts are disabled or no token is stored.
            if (!enabled(context)) return
            val vault = AccountVault(context.applicationContext as Application)
            val token = vault.read() ?: return
            val sessionId = token.substringBefore('.')
            val body = try {
                NativeApi().call(
                    route = "alerts",
                    token = token,
                    network = network,
                    requestTimeoutMs = 6000,
                )
            } catch (failure: NativeFailure) {
                // On authorization loss for the still-current token, retract shown alerts.
                if (failure.status == 401 && vault.read() == token) {
                    context.getSystemService(NotificationManager::class.java).cancelAll()
                }
                // The failure is rethrown after any cleanup, so the caller still sees the error.
                throw failure
            }
            // Logout or replacement may race an authenticated request. Discard
            // a response whose credential is no longer current.
            if (vault.read() != token || !enabled(context)) return
            applyEvents(
                context,
                sessionId,
                body.getLong("message_id"),
                body.getLong("notification_id"),
                false,
            )
        }
    }

    suspend fun receivePush(context: Context, data: Map<String, String>) {
        syncLock.withLock {
            if (!enabled(context)) return
            val vault = AccountVault(context.applicationContext as Application)
            val token = vault.read() ?: return
            val sessionId = token.substringBefore('.')
            // The push must first pass NativePush.accepts for this session and its signal value.
            if (!NativePush.accepts(context, sessionId, data["signal"])) return

            // A missing or non-numeric id becomes 0, which never exceeds a stored mark.
            val messageId = data["message_id"]?.toLongOrNull() ?: 0L
            val notificationId = data["notification_id"]?.toLongOrNull() ?: 0L
            // A push whose ids are both zero or negative cannot produce an alert, so it is
            // dropped.
            if (messageId <= 0L && notificationId <= 0L) return
            // Only ids above the stored high-water marks produce a notification.
            applyEvents(context, sessionId, messageId, notificationId, true)
        }
    }

    @Synchronized
    private fun applyEvents(
        context: Context,
        sessionId: String,
        messageId: Long,
        notificationId: Long,
        fromPush: Boolean,
    ) {
        val vault = AccountVault(context.applicationContext as Application)
        // The session is checked again here, because the token may change between the caller's
        // read and this point.
        if (vault.read()?.substringBefore('.') != sessionId) return

        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val sameSession = preferences.getString("session", null) == sessionId
        // A new session starts both marks from 0.
        val previousMessage = if (sameSession) preferences.getLong("message_id", 0L) else 0L
        val previousNotification = if (sameSession) preferences.getLong("notification_id", 0L) else 0L
        // A polled zero clears the shown alert of that kind; pushes never
        // cancel the kind they do not carry.
        val manager = context.getSystemService(NotificationManager::class.java)
        // Only a poll reports a kind as empty with 0, so only a poll removes the alert of that
        // kind.
        if (!fromPush && messageId == 0L) manager.cancel(1)
        if (!fromPush && notificationId == 0L) manager.cancel(2)

        // A changed session is a baseline rather than a burst of old/live alarms.
        if (sameSession || fromPush) {
            // Example: the stored message mark is 40. A polled 42 posts an alert and stores 42. A
            // polled 38 posts nothing, and max keeps 40.
            if (messageId > previousMessage) post(context, true, "Новое сообщение", 1)
            if (notificationId > previousNotification) post(context, false, "Новое уведомление", 2)
        }
        // A push in a changed session carries only some kinds, so it leaves the baseline to the
        // next poll.
        if (!sameSession && fromPush) return
        preferences.edit()
            .putString("session", sessionId)
            .putLong("message_id", max(messageId, previousMessage))
            .putLong("notification_id", max(notificationId, previousNotification))
            .apply()
    }

    private fun post(context: Context, chat: Boolean, title: String, id: Int) {
        if (!enabled(context)) return
        // The master switch is checked first, then the per-category switch matching chat.
        val preferences = preferences(context)
        if (!preferences.all) return
        // The test notification (id 3) does not depend on the per-category switches.
        if (id != 3 && if (chat) !preferences.messages else !preferences.accountEvents) return
        createChannels(context)
        val intent = Intent(context, MainActivity::class.java).apply {
            action = if (chat) OPEN_CHATS else OPEN_NOTIFICATIONS
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Using the notification id as the request code keeps a separate PendingIntent for each
        // id. FLAG_UPDATE_CURRENT refreshes an existing one in place.
        val pending = PendingIntent.getActivity(
            context,
            id,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val channel = if (chat) MESSAGE_CHANNEL else ACCOUNT_CHANNEL
        val now = System.currentTimeMillis()
        // Shown on a secure lock screen in place of the private notification.
        val publicNotification = Notification.Builder(context, channel)
            // Lock-screen version without any details of the event.
            .setSmallIcon(R.drawable.ic_syrarix_notification)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText("Откройте приложение, чтобы посмотреть")
            .setWhen(now)
            .setShowWhen(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .build()
        val notification = Notification.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_syrarix_notification)
            .setLargeIcon(Icon.createWithResource(context, R.drawable.syrarix_icon))
            .setColor(0xFF0861F6.toInt())
            .setContentTitle(
                if (preferences.showKind || id == 3) title else context.getString(R.string.app_name)
            )
            .setContentText(
                if (preferences.showKind || id == 3) {
                if (chat) "Открыть чаты" else "Открыть уведомления"
                } else "Откройте приложение, чтобы посмотреть"
            )
            .setWhen(now)
            .setShowWhen(true)
            .setCategory(if (chat) Notification.CATEGORY_MESSAGE else Notification.CATEGORY_STATUS)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(publicNotification)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // notify with the same id replaces the previous alert, so at most one alert of each kind
        // is shown; cancel(1), cancel(2) and cancel(3) refer to these ids.
        context.getSystemService(NotificationManager::class.java).notify(id, notification)
    }
}
