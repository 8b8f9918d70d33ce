/*
 * Gives ProxySettings the application context when the app process starts.
 */
package com.ralvovio.demo

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        ProxySettings.context = this
    }
}
