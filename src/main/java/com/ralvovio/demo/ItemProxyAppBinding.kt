/*
 * Holds one app row's root view together with its icon, app name, package name and checkbox views.
 * Each view is found once by its id, so it does not have to be looked up again later.
 */
package com.ralvovio.demo

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.viewbinding.ViewBinding

/**
 * The view binding of item_proxy_app, in the form that view binding generates.
 */
class ItemProxyAppBinding private constructor(
    private val rootView: View,
    val icon: ImageView,
    val appName: TextView,
    val packageName: TextView,
    val checkbox: CheckBox,
) : ViewBinding {
    override fun getRoot(): View = rootView

    companion object {
        /**
         * Takes a row view that is already inflated; each field is the child view with the
         * matching id.
         */
        @JvmStatic
        fun bind(view: View): ItemProxyAppBinding = ItemProxyAppBinding(
            view,
            view.findViewById(R.id.icon),
            view.findViewById(R.id.appName),
            view.findViewById(R.id.packageName),
            view.findViewById(R.id.checkbox),
        )
    }
}
