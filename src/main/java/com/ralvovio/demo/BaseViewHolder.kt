/*
 * Row holder that keeps its bound item; subclasses fill their views in bind.
 */
package com.ralvovio.demo

import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder<T : Any>(view: View) : RecyclerView.ViewHolder(view) {
    lateinit var item: T

    abstract fun bind(position: Int, item: T)
}
