/*
 * Base activity that remembers the bundle from onCreate and passes it to initViews when a subclass
 * calls initData. It also offers one shared progress dialog through showLoading and hideLoading.
 */
package com.ralvovio.demo.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

/**
 * Base activity: initData() sets up the views, and a progress dialog shows while loading.
 */
open class ParentActivity : AppCompatActivity() {
    private var savedState: Bundle? = null

    /**
     * Built on first use and not cancelable, so the back key cannot close it while loading.
     */
    private val loading by lazy {
        Dialog(this).apply {
            setContentView(ProgressBar(context))
            setCancelable(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedState = savedInstanceState
    }

    open fun initViews(savedInstanceState: Bundle?) {
    }

    fun initData() {
        initViews(savedState)
    }

    fun showLoading() {
        loading.show()
    }

    fun hideLoading() {
        loading.dismiss()
    }

    fun getContext(): Context {
        return this
    }
}
