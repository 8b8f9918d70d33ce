/*
 * Receives the selected apps gathered by loadApps on the io scheduler and persists them through
 * ProxySettings.
 */
package com.ralvovio.demo.ui

import com.ralvovio.demo.AppInfo
import com.ralvovio.demo.ProxySettings

object SaveSelectionCallback : (Any?) -> Unit {

    /**
     * 保存
     */
    private fun saveList(apps: MutableList<AppInfo>) {
        ProxySettings.saveSelectedPackages(apps)
    }

    override fun invoke(p1: Any?) {
        saveList(p1 as MutableList<AppInfo>)
    }
}
