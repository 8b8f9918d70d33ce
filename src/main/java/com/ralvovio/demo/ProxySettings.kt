package com.ralvovio.demo

import android.content.Context

import io.reactivex.rxjava3.core.Observable

/**
 * The stored proxy flag and selection (package names, one per line), and the installed apps.
 */
object ProxySettings {
    private const val KEY_ENABLED = "proxy_enabled"
    private const val KEY_PACKAGES = "selected_packages"

    lateinit var context: Context

    private val prefs get() = context.getSharedPreferences("proxy", Context.MODE_PRIVATE)

    fun isProxyEnabled(): Boolean = prefs.getBoolean(KEY_ENABLED, false)

    fun setProxyEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun getSavedPackages(): String = prefs.getString(KEY_PACKAGES, "")!!

    /**
     * Stores the package names of [apps]; null clears the stored list.
     */
    fun saveSelectedPackages(apps: List<AppInfo>?) {
        prefs.edit().putString(KEY_PACKAGES, apps?.joinToString("\n") { it.packageName }).apply()
    }

    fun observeSelection(): Observable<MutableList<AppInfo>> = Observable.fromCallable {
        val pm = context.packageManager
        pm.getInstalledApplications(0).map {
            AppInfo(it.packageName, it.loadLabel(pm).toString(), it.loadIcon(pm))
        }.toMutableList()
    }
}
