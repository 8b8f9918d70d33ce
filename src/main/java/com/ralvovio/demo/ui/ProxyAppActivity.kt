/*
 * Shows installed apps with checkboxes so the user can pick which packages use the proxy, and can
 * switch the proxy on or off. At startup the saved package names go into the adapter's selected
 * set. An observed app list then fills the adapter's items and is marked and sorted before it is
 * shown on the main thread. Clicks and menu actions change that shared set, and each change ends
 * in loadApps, which saves the selected subset. Search queries filter a locked copy of the items.
 */
package com.ralvovio.demo.ui

import android.annotation.SuppressLint
import android.content.Context
import android.icu.text.Collator
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Filter
import android.widget.Filterable

import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager

import com.ralvovio.common.widget.recyclerview.adapter.AdapterPlus
import com.ralvovio.demo.ActivityProxyAppBinding
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import com.ralvovio.demo.AppInfo
import com.ralvovio.demo.BaseViewHolder
import org.apache.commons.collections4.CollectionUtils
import com.ralvovio.demo.ItemProxyAppBinding
import io.reactivex.rxjava3.core.Observable
import com.ralvovio.demo.ProxyManager
import com.ralvovio.demo.ProxySettings
import com.ralvovio.demo.R
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.Comparator
import java.util.HashSet
import java.util.Locale

class ProxyAppActivity : ParentActivity() {
    /**
     * The JVM name keeps this delegated getter apart from the explicit getBinding() below; the
     * first access inflates the layout and sets the content view.
     */
    @get:JvmName("lazyBinding")
    private val binding by lazy { BindingFactory(this).invoke() as ActivityProxyAppBinding }

    lateinit var adapter: ProxyAdapter

    /**
     * Orders apps by label with the collation rules of Locale.CHINA, using the ICU collator from
     * API 24 and java.text's on older devices.
     */
    class PinyinComparator : Comparator<AppInfo> {
        override fun compare(first: AppInfo?, second: AppInfo?): Int {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Collator.getInstance(Locale.CHINA)
                    .compare(first?.label, second?.label)
            } else {
                java.text.Collator.getInstance(Locale.CHINA)
                    .compare(first?.label, second?.label)
            }
        }
    }

    /**
     * Delegates to AppInfo's own ordering, and a null first item compares as equal. It runs after
     * the label sort, and because sortWith is stable, label order is kept among items this treats
     * as equal.
     */
    class ItemOrder : Comparator<AppInfo> {
        override fun compare(first: AppInfo?, second: AppInfo?): Int = first?.compareTo(second!!) ?: 0
    }

    inner class ProxyAdapter(context: Context) : AdapterPlus<AppInfo>(context), Filterable {

        /**
         * Full app list, filled from the observed stream in initViews; the displayed data is a
         * separate list. initViews and the filter both lock on this list.
         */
        private val items = mutableListOf<AppInfo>()
        /**
         * Package names chosen for the proxy; isAppSelected reads only this set, and clicks, menu
         * actions and the startup load all change it.
         */
        private val selectedPackages: HashSet<String> = HashSet()

        inner class ViewHolder(view: View) : BaseViewHolder<AppInfo>(view) {
            private val binding = ItemProxyAppBinding.bind(view)

            init {
                view.setOnClickListener {
                    onItemClicked(
                        this@ProxyAppActivity,
                        this,
                        this@ProxyAdapter,
                        it
                    )
                }
            }

            /**
             * 切换条目的选中状态并保存
             */
            private fun onItemClicked(
                activity: ProxyAppActivity,
                holder: ViewHolder,
                adapter: ProxyAdapter,
                view: View,
            ) {
                // Toggles the package in the shared set, so a selected app is removed and an
                // unselected one added. Only this row is rebound, and refreshSelection then saves
                // the whole selection.
                if (isAppSelected(activity, holder.item)) {
                    adapter.getSelectedPackages().remove(holder.item.packageName)
                } else {
                    adapter.getSelectedPackages().add(holder.item.packageName)
                }
                adapter.refreshItem(holder.position)
                refreshSelection(activity)
            }

            override fun bind(position: Int, item: AppInfo) {
                // With the proxy off, the row is disabled so clicks are ignored, and the box shows
                // unchecked whatever the selection.
                itemView.isEnabled = ProxySettings.isProxyEnabled()
                binding.icon.setImageDrawable(item.icon)
                binding.appName.text = item.label
                binding.packageName.text = item.packageName
                binding.checkbox.isChecked = (ProxySettings.isProxyEnabled() && isAppSelected(this@ProxyAppActivity, item))
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
            inflater: LayoutInflater,
        ): BaseViewHolder<AppInfo> {
            return ViewHolder(inflate(R.layout.item_proxy_app, parent))
        }

        /**
         * Returns the live set, not a copy, so callers change the selection directly.
         */
        fun getSelectedPackages(): HashSet<String> {
            return selectedPackages
        }

        fun getItems(): MutableList<AppInfo> {
            return items
        }

        override fun getFilter(): Filter {
            return filter
        }

        /**
         * performFiltering runs on Filter's worker thread, and publishResults on the thread that
         * called filter().
         */
        private val filter: Filter = object : Filter() {
            override fun performFiltering(cs: CharSequence): FilterResults {
                val results = FilterResults()
                val mutableList = mutableListOf<AppInfo>()
                // The io thread refills the items while loading, so filter a copy taken under their lock.
                val source = synchronized(getItems()) { getItems().toList() }
                // An empty list or empty query keeps every app. Otherwise, for example, "map"
                // keeps a label "Maps" or a package ending in ".maps".
                if (CollectionUtils.isEmpty(source) || TextUtils.isEmpty(
                        cs
                    )
                ) {
                    mutableList.addAll(source)
                } else {
                    for (app in source) {
                        try {
                            // Matching is case-insensitive on either the label or the package name.
                            if (app.label.toString()
                                    .contains(cs, ignoreCase = true) || app.packageName.contains(
                                    cs, ignoreCase = true
                                )
                            ) {
                                mutableList.add(app)
                            }
                        } catch (e: Exception) {
                            // A failing item is printed and left out; the remaining items are
                            // still checked.
                            e.printStackTrace()
                        }
                    }
                }

                // map is used only for its side effect of refreshing each result's isSelected from
                // the shared set.
                mutableList.map {
                    it.isSelected = isAppSelected(this@ProxyAppActivity, it)
                }
                // Same two-step ordering as initViews, so filtered and unfiltered lists agree.
                mutableList.sortWith(PinyinComparator())
                mutableList.sortWith(ItemOrder())

                results.values = mutableList
                results.count = mutableList.size
                return results
            }

            override fun publishResults(s: CharSequence, results: FilterResults) {
                // The displayed data is cleared before the new list is set; if the cast or setData
                // throws, the exception is only printed.
                clearData()
                try {
                    setData(
                        results.values as MutableList<AppInfo>, false
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }


    companion object {
        fun isAppSelected(activity: ProxyAppActivity, app: AppInfo): Boolean {
            return activity.containsPackage(app)
        }

        private fun onProxyToggled(
            activity: ProxyAppActivity,
            button: CompoundButton,
            isChecked: Boolean,
        ) {
            // Persists the flag, then rebinds every row, because bind reads the flag for the
            // enabled and checked state.
            ProxySettings.setProxyEnabled(isChecked)
            activity.adapter.notifyDataSetChanged()
        }

        /**
         * @param activity 上下文
         * @param v 按钮对应的 V
         */
        private fun showPopupMenu(activity: ProxyAppActivity, v: View) {
            PopupMenu(activity.getContext(), v).let {
                it.menuInflater.inflate(R.menu.menu_proxy_app, it.menu)
                it.show()
                it.setOnMenuItemClickListener { item ->
                    onMenuItemClicked(activity, item)
                }
            }
        }

        private fun printError(e: Throwable) {
            e.printStackTrace()
        }

        /**
         * 菜单的点击逻辑
         */
        private fun onMenuItemClicked(
            activity: ProxyAppActivity,
            item: MenuItem,
        ): Boolean {
            var handled = false
            if (item.itemId == R.id.actionAuto) {
                // Auto empties the selection and the saved list, turns the proxy on, then fetches
                // selectable apps. ApplySelectionCallback marks them and hides the loading view,
                // while onLoadError only hides it.
                activity.clearSelection()
                ProxySettings.setProxyEnabled(true)
                ProxySettings.saveSelectedPackages(null)
                // Checking the switch also fires its listener when the state changes, which stores
                // the flag again and rebinds.
                activity.getBinding().switchProxy.isChecked = true
                activity.showLoading()
                ProxyManager.fetchSelectableApps()
                    .subscribe(
                        ApplySelectionCallback(activity), { t ->
                            onLoadError(activity, t)
                        }
                    )
                handled = true
            } else if (item.itemId == R.id.actionReset) {
                // Reset empties the selection and the saved list and turns the proxy off, with no
                // fetch.
                activity.clearSelection()
                ProxySettings.setProxyEnabled(false)
                ProxySettings.saveSelectedPackages(null)
                activity.getBinding().switchProxy.isChecked = false
                handled = true
            }
            return handled
        }

        /**
         * @param activity 上下文
         */
        fun refreshSelection(activity: ProxyAppActivity) {
            // Persists the selection: loadApps saves the selected subset of all items.
            activity.loadApps()
        }

        /**
         * 加载异常
         */
        private fun onLoadError(
            activity: ProxyAppActivity,
            error: Throwable,
        ) {
            // The error itself is dropped; only the loading view is hidden.
            activity.hideLoading()
        }
    }

    /**
     * 取消所有选中项目
     */
    private fun clearSelection() {
        // Clears both the shared set and each row's flag, sorts the rows by label again, and
        // refilters with an empty query so the displayed list is rebuilt from all items.
        this.adapter.getSelectedPackages().clear()
        this.adapter.data.forEach {
            it.isSelected = false
        }
        this.adapter.data.sortWith(PinyinComparator())
        this.adapter.getFilter().filter("")
    }

    private fun containsPackage(packageInfo: AppInfo): Boolean {
        return this.adapter.getSelectedPackages().contains(packageInfo.packageName)
    }

    private fun loadApps() {
        // Walks the full item list, not the filtered view, so an active search does not shrink
        // what is saved. The selected apps reach SaveSelectionCallback on the io scheduler.
        Observable
            .fromIterable(adapter.getItems())
            .filter {
                isAppSelected(this, it)
            }
            .toList()
            .observeOn(Schedulers.io())
            .subscribe(SaveSelectionCallback)
    }

    private fun getBinding(): ActivityProxyAppBinding {
        return binding
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun initViews(savedInstanceState: Bundle?) {
        super.initViews(savedInstanceState)
        this.binding.switchProxy.isChecked = ProxySettings.isProxyEnabled()
        this.binding.switchProxy.setOnCheckedChangeListener { button, isChecked ->
            onProxyToggled(
                this, button, isChecked
            )
        }
        this.binding.recyclerView.layoutManager = LinearLayoutManager(getContext())
        // The adapter must exist before the saved names go into its set and before the stream
        // below uses it.
        this.adapter = ProxyAdapter(getContext())
        this.binding.recyclerView.adapter = adapter
        // Saved names are stored one per line; for example, "a.b\nc.d" adds two packages.
        val savedPackages = ProxySettings.getSavedPackages().lines()
        this.adapter.getSelectedPackages().addAll(savedPackages)
        // The stream's success and error handlers both hide this again.
        showLoading()

        ProxySettings.observeSelection().doOnNext {
            // Replaces items under the lock the filter copies them with. addAll copies the
            // elements, so the sorting in map does not reorder items.
            synchronized(this.adapter.getItems()) {
                this.adapter.getItems().clear()
                this.adapter.getItems().addAll(it)
            }
        }.map { list ->
            list.forEach { m: AppInfo -> m.isSelected = isAppSelected(this, m) }
            list.sortWith(PinyinComparator())
            list.sortWith(ItemOrder())
            list
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                this.adapter.setData(it, false)
                hideLoading()
            }, {
                printError(it)
                hideLoading()
            })
        this.binding.searchView.onActionViewCollapsed()
        this.binding.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit to the SearchView's default handling.
            override fun onQueryTextSubmit(searchText: String): Boolean = false

            override fun onQueryTextChange(searchText: String): Boolean {
                // Filters on every keystroke; the result arrives asynchronously through
                // publishResults.
                adapter.getFilter().filter(searchText)
                return true
            }
        })
        this.binding.moreButton.setOnClickListener {
            showPopupMenu(this, it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reading the binding here inflates the layout and sets the content view before initData
        // runs.
        getBinding()
        initData()
    }
}
