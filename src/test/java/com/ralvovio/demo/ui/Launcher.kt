package com.ralvovio.demo.ui

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs the app in its host, Robolectric, as Android's launcher does, with the installed apps given
 * as -Dapps=package=Label,... and prints what the screen shows. The default test run leaves it out (by its name).
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun launch() {
        System.getProperty("apps", "").split(',').filter { it.isNotBlank() }.forEach {
            val (packageName, label) = it.split('=', limit = 2)
            install(packageName.trim(), label.trim())
        }
        val activity = start()
        println("Proxy: " + if (switchProxy(activity).isChecked) "on" else "off")
        rows(activity).forEach(::println)
    }
}
