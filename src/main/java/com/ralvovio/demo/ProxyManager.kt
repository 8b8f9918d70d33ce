package com.ralvovio.demo

import android.Manifest
import android.content.pm.PackageManager

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

object ProxyManager {
    /**
     * The package names of the installed apps that request the INTERNET permission, worked out on the io
     * scheduler and delivered on the main thread.
     */
    fun fetchSelectableApps(): Observable<List<String>> = Observable.fromCallable {
        ProxySettings.context.packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS)
            .filter { it.requestedPermissions?.contains(Manifest.permission.INTERNET) == true }
            .map { it.packageName }
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}
