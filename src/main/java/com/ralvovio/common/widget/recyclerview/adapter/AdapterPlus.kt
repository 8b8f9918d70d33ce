/*
 * Base adapter that keeps its rows in a plain list and leaves holder creation to subclasses,
 * handing them one LayoutInflater built from the constructor's context. RecyclerView's
 * two-argument onCreateViewHolder forwards to the abstract one. setData and clearData change the
 * list and then redraw every row.
 */
package com.ralvovio.common.widget.recyclerview.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ralvovio.demo.BaseViewHolder

/**
 * A RecyclerView adapter over [data] that binds each holder to its item.
 */
abstract class AdapterPlus<T : Any>(context: Context) : RecyclerView.Adapter<BaseViewHolder<T>>() {
    private val inflater = LayoutInflater.from(context)

    val data = mutableListOf<T>()

    abstract fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
        inflater: LayoutInflater,
    ): BaseViewHolder<T>

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<T> {
        return onCreateViewHolder(parent, viewType, inflater)
    }

    override fun onBindViewHolder(holder: BaseViewHolder<T>, position: Int) {
        // Set before bind, so the holder's lateinit item is already filled when bind reads it.
        holder.item = data[position]
        holder.bind(position, data[position])
    }

    override fun getItemCount(): Int = data.size

    /**
     * Shows [list], after the rows already shown when [append] is true, in their place otherwise.
     */
    fun setData(list: List<T>, append: Boolean) {
        if (!append) {
            data.clear()
        }
        data.addAll(list)
        notifyDataSetChanged()
    }

    fun clearData() {
        data.clear()
        notifyDataSetChanged()
    }

    fun refreshItem(position: Int) {
        notifyItemChanged(position)
    }

    fun inflate(layout: Int, parent: ViewGroup): View {
        // attachToRoot is false because RecyclerView adds the row view itself; the parent only
        // supplies the layout params.
        return inflater.inflate(layout, parent, false)
    }
}
