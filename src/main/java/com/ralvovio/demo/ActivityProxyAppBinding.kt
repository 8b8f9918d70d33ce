/*
 * Wraps the proxy-app screen's layout, holding its root and the four child views, each looked up
 * once by id. inflate builds the layout from scratch, while bind wraps a view that is already
 * inflated.
 */
package com.ralvovio.demo

import android.view.LayoutInflater
import android.view.View
import android.widget.Button

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

/**
 * The view binding of activity_proxy_app, in the form that view binding generates.
 */
class ActivityProxyAppBinding private constructor(
    private val rootView: View,
    val switchProxy: SwitchCompat,
    val searchView: SearchView,
    val moreButton: Button,
    val recyclerView: RecyclerView,
) : ViewBinding {
    override fun getRoot(): View = rootView

    companion object {
        /**
         * Inflated with no parent, so the root's own layout_ attributes are not turned into layout
         * params.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityProxyAppBinding =
            bind(inflater.inflate(R.layout.activity_proxy_app, null, false))

        @JvmStatic
        fun bind(view: View): ActivityProxyAppBinding = ActivityProxyAppBinding(
            view,
            view.findViewById(R.id.switchProxy),
            view.findViewById(R.id.searchView),
            view.findViewById(R.id.moreButton),
            view.findViewById(R.id.recyclerView),
        )
    }
}
