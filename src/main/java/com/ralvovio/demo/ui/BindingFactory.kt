/*
 * Inflates the proxy screen's binding, installs its root as the content view and, when it is a
 * data binding, ties it to the activity lifecycle; callers cast the returned binding.
 */
package com.ralvovio.demo.ui

import androidx.activity.ComponentActivity
import androidx.databinding.ViewDataBinding
import androidx.viewbinding.ViewBinding

import com.ralvovio.demo.ActivityProxyAppBinding

/**
 * ViewBinding的类似于工厂的实现
 */
class BindingFactory(
    private val activity: ComponentActivity,
) : () -> ViewBinding {
    override fun invoke(): ViewBinding {
        val inflate: ViewBinding = ActivityProxyAppBinding.inflate(activity.layoutInflater)
        activity.setContentView(
            inflate.root
        )
        if (inflate is ViewDataBinding) {
            inflate.lifecycleOwner = activity
        }
        return inflate
    }
}
