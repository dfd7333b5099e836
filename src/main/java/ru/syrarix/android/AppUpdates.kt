/*
 * Decides where the app sends the user for an update, downloads and checks an update APK, and
 * starts its installation, with a Compose dialog tying these steps together. The dialog reads the
 * download state it is given, and its confirm button either installs a ready file, asks the caller
 * to download, or opens an external update page. downloadUpdate streams the APK into the cache,
 * and isMatchingUpdate must accept the file before it is kept. installUpdate then hands the file
 * to the system installer, or opens the permission settings.
 */
package ru.syrarix.android

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * 128 MiB, which is 134,217,728 bytes; it caps both the declared Content-Length and the running
 * byte count.
 */
private const val MAX_UPDATE_BYTES = 128L * 1024 * 1024
private const val APK_MIME = "application/vnd.android.package-archive"
private const val DOWNLOAD_PAGE = "https://vendor.example/app.php"

/** The downloaded file is not this app, not the announced version, or not signed like it. */
class InvalidUpdateException : Exception()

/**
 * Returns the release's download URL only when it survives approvedUpdateUrl and its host is in
 * the set below; a missing URL, a rejected URL or any other host yields the fixed download page.
 */
internal fun externalUpdateUrl(release: Release): String {
    val fallback = DOWNLOAD_PAGE
    val approved = release.downloadUrl?.let(::approvedUpdateUrl)
    if (approved == null) return fallback
    val host = approved.toUri().host
    /**
     * The host must match exactly, so other subdomains of these hosts fall back too.
     */
    val trusted = host in setOf("rustore.ru", "www.rustore.ru", "play.google.com")
    return if (trusted) approved else fallback
}

// Прямой ссылки на APK нет: обновление открывается через страницу приложения или магазин.
fun Release.directApkUrl(): String? = null

/**
 * Runs on the IO dispatcher and returns the verified APK at a versioned path, reporting
 * whole-number percentages only when the server sends a length. Any failed check throws, and the
 * partial file is removed in the finally block.
 */
suspend fun downloadUpdate(
    context: Context,
    release: Release,
    onProgress: suspend (Int?) -> Unit,
): File = withContext(Dispatchers.IO) {
    // requireNotNull throws IllegalArgumentException when the release has no direct URL, before
    // any file or network work.
    val apkUrl = requireNotNull(release.directApkUrl())
    val directory = File(context.cacheDir, "app-updates")
    // mkdirs returns false on failure, so check throws IllegalStateException instead of failing
    // later on file creation.
    check(directory.isDirectory || directory.mkdirs())
    val target = File(directory, "syrarix-${release.latest}.apk")
    // A file kept from an earlier run is reused only if it still verifies against this release.
    if (target.isFile && context.isMatchingUpdate(target, release)) return@withContext target

    // The temporary file is created in the same directory as the target, so the rename below stays
    // within one filesystem.
    val temporary = File.createTempFile("download-", ".apk", directory)
    val connection = URL(apkUrl).openConnection() as HttpURLConnection
    try {
        // Redirects are not followed, so any 3xx response fails the HTTP 200 check.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        // Asking for the identity encoding keeps the bytes read comparable with Content-Length.
        connection.setRequestProperty("Accept-Encoding", "identity")
        check(connection.responseCode == HttpURLConnection.HTTP_OK)
        val length = connection.contentLengthLong
        // -1 means the length is unknown and is allowed; a length of 0 or above the cap is
        // rejected.
        check(length == -1L || length in 1..MAX_UPDATE_BYTES)
        var copied = 0L
        var lastProgress = -1
        temporary.outputStream().buffered().use { output ->
            connection.inputStream.use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    // Cancelling the coroutine throws here, and the finally block still deletes
                    // the partial file.
                    ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    copied += read
                    // Stops as soon as the stream passes the cap or the declared length, without
                    // writing those extra bytes.
                    check(copied <= MAX_UPDATE_BYTES && (length < 0 || copied <= length))
                    output.write(buffer, 0, read)
                    if (length > 0) {
                        // For example, with length 2,000,000 and 1,000,000 bytes copied, this is
                        // 50, and onProgress runs only when the value changes, so at most 101
                        // times.
                        val percent = (copied * 100 / length).toInt()
                        if (percent != lastProgress) {
                            lastProgress = percent
                            onProgress(percent)
                        }
                    }
                }
            }
        }
        // A stream that ends early, shorter than the declared length, fails here.
        check(length < 0 || copied == length)
        if (!context.isMatchingUpdate(temporary, release)) throw InvalidUpdateException()
        check(temporary.renameTo(target))
        // Removes older versioned APKs; temporary download files do not match the pattern.
        directory.listFiles()?.forEach {
            if (it != target && it.name.matches(Regex("""syrarix-\d+\.apk"""))) it.delete()
        }
        target
    } finally {
        connection.disconnect()
        // After a successful rename the temporary path no longer exists, so this only removes a
        // failed download.
        temporary.delete()
    }
}

/**
 * Accepts the archive only if it parses, has this app's package name, carries exactly the
 * release's version code above 106, and is signed by the same set of signers as the installed app.
 */
private fun Context.isMatchingUpdate(apk: File, release: Release): Boolean {
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageManager.GET_SIGNING_CERTIFICATES
    } else {
        @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    }
    val archive = packageManager.getPackageArchiveInfo(apk.path, flags) ?: return false
    val installed = packageManager.getPackageInfo(packageName, flags)
    val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        archive.longVersionCode
    } else {
        @Suppress("DEPRECATION") archive.versionCode.toLong()
    }
    val installedSigners = installed.signersOf()
    return archive.packageName == packageName &&
        version == release.latest.toLong() &&
        version > 106 &&
        installedSigners.isNotEmpty() &&
        archive.signersOf() == installedSigners
}

/**
 * Collects signers into a Set, so order and duplicates do not affect the comparison.
 */
private fun PackageInfo.signersOf(): Set<Signature> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        signingInfo?.apkContentsSigners.orEmpty().toSet()
    } else {
        @Suppress("DEPRECATION") signatures.orEmpty().toSet()
    }

internal fun installUpdate(context: Context, apk: File, canInstall: Boolean) {
    val intent = if (canInstall) {
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.updates",
            apk,
        )
        Intent(Intent.ACTION_VIEW).setDataAndType(uri, APK_MIME)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    } else {
        // Opens this app's page for allowing installs from unknown sources.
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            "package:${context.packageName}".toUri(),
        )
    }
    context.startActivity(intent)
}

@Composable
fun AppUpdateDialog(
    release: Release,
    download: UpdateDownload?,
    allowInstall: Boolean,
    onDownload: () -> Unit,
    onDismiss: () -> Unit,
    onError: (String) -> Unit,
) {
    val context = LocalContext.current
    val direct = release.directApkUrl() != null
    // A download is shown only when a direct URL exists and the download belongs to the latest
    // version, so stale state from older releases is ignored.
    val current = download?.takeIf { direct && it.version == release.latest }
    val readyApk = current?.apk?.takeIf(File::isFile)
    // Install is offered only when the file still exists, the caller allows it, and the system
    // already grants install permission.
    val canInstall = readyApk != null && allowInstall &&
        context.packageManager.canRequestPackageInstalls()
    AppAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Доступно обновление") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Версия ${release.versionName}")
                if (release.notes.isNotBlank()) Text(release.notes)
                if (current?.downloading == true) {
                    val percent = current.percent
                    Text(percent?.let { "Скачано $it%" } ?: "Скачиваем обновление…")
                    if (percent == null) {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    } else {
                        // The progress lambda maps 0–100 to 0–1, and an unknown percent shows the
                        // indeterminate bar instead.
                        LinearProgressIndicator({ percent / 100f }, Modifier.fillMaxWidth())
                    }
                } else if (readyApk != null) {
                    Text(
                        if (canInstall) {
                            "Обновление скачано. Подтвердите установку в Android."
                        } else {
                            "Обновление скачано. Разрешите Кдвито устанавливать обновления в настройках Android и вернитесь сюда."
                        },
                    )
                } else {
                    current?.error?.let { Text(it) }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = current?.downloading != true,
                onClick = {
                    try {
                        // A ready file takes priority over downloading, and without a direct URL
                        // the external page opens in whatever app handles the link.
                        when {
                            // The permission is queried again at click time, without allowInstall,
                            // so a grant made in settings meanwhile is picked up.
                            readyApk != null -> installUpdate(
                                context,
                                readyApk,
                                context.packageManager.canRequestPackageInstalls(),
                            )
                            direct -> onDownload()
                            else -> context.startActivity(
                                Intent(Intent.ACTION_VIEW, externalUpdateUrl(release).toUri()),
                            )
                        }
                    } catch (error: Exception) {
                        // Any exception from starting an activity or building the file URI ends
                        // here with one fixed message.
                        onError("Не удалось открыть обновление. APK доступен на странице приложения на vendor.example.")
                    }
                },
            ) { Text(when {
                readyApk != null && canInstall -> "Установить"
                readyApk != null -> "Разрешить установку"
                // After an error the click falls through to the direct branch, so the retry label
                // starts a new download.
                current?.error != null -> "Повторить"
                direct -> "Скачать обновление"
                else -> "Обновить"
            }) }
        },
        dismissButton = if (!release.required) {
            { TextButton(onDismiss) { Text("Позже") } }
        } else null,
    )
}
