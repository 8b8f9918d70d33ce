package com.ralvovio.demo

import android.graphics.drawable.Drawable

/**
 * An installed app as a row shows it. Selected apps come before the others; the rest rank equal.
 */
class AppInfo(
    val packageName: String,
    val label: String,
    val icon: Drawable?,
    var isSelected: Boolean = false,
) : Comparable<AppInfo> {
    override fun compareTo(other: AppInfo): Int = other.isSelected.compareTo(isSelected)
}
