/*
 * Keeps per-category auto-load policies, a roaming switch and per-source gallery flags in one
 * private preferences file. It weighs a policy against the active network to allow or refuse
 * automatic loading.
 */
package ru.syrarix.android

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

/** Local media policies; the default depends on the media category. */
object MediaPreferences {
    private fun store(context: Context) = context.getSharedPreferences("media-preferences", Context.MODE_PRIVATE)

    fun policy(context: Context, media: CachedMedia): AutoMedia {
        val raw = store(context).getString("load.${media.name}", null)
        // Files default to Manual; every other category defaults to Always when nothing valid is
        // stored.
        val byDefault = if (media == CachedMedia.Files) AutoMedia.Manual else AutoMedia.Always
        // An unrecognised or absent stored name falls back to that default rather than throwing.
        return AutoMedia.entries.firstOrNull { it.name == raw } ?: byDefault
    }
    fun setPolicy(context: Context, media: CachedMedia, policy: AutoMedia) =
        store(context).edit().putString("load.${media.name}", policy.name).apply()
    fun roaming(context: Context) = store(context).getBoolean("roaming", false)
    fun setRoaming(context: Context, enabled: Boolean) = store(context).edit().putBoolean("roaming", enabled).apply()

    /**
     * Manual always refuses and Wi-Fi always allows. A Wifi policy refuses on any other network,
     * and roaming cellular defers to the roaming switch.
     */
    fun canLoad(context: Context, media: CachedMedia): Boolean {
        val policy = policy(context, media)
        if (policy == AutoMedia.Manual) return false
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val cap = connectivity?.getNetworkCapabilities(connectivity.activeNetwork)
        if (cap?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) return true
        if (policy == AutoMedia.Wifi) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            cap?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true &&
            !cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
        ) return roaming(context)
        // Also reached with no active network, so Always reports true while offline.
        return true
    }

    /**
     * Gallery saving is off below API 29 and for None, whatever is stored.
     */
    fun gallery(context: Context, source: GallerySource) =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && source != GallerySource.None && store(context).getBoolean("gallery.${source.name}", false)
    fun setGallery(context: Context, source: GallerySource, enabled: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && source != GallerySource.None)
            store(context).edit().putBoolean("gallery.${source.name}", enabled).apply()
    }
}
