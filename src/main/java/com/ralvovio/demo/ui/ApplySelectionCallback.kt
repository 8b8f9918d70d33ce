/*
 * Success handler for the auto menu action: marks each displayed app whose package is in the
 * fetched name list as selected, adds it to the shared set, reorders, saves and redraws.
 */
package com.ralvovio.demo.ui

class ApplySelectionCallback(
    private val activity: ProxyAppActivity,
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        applySelection(p1 as MutableList<String>)
    }

    /**
     * 应用选择
     */
    private fun applySelection(packageNames: MutableList<String>) {
        this.activity.adapter.data.forEach {
            if (packageNames.contains(it.packageName)) {
                it.isSelected = true
                this.activity.adapter.getSelectedPackages().add(it.packageName)
            }
        }
        activity.adapter.data.sortWith(ProxyAppActivity.ItemOrder())
        // This saves the new selection through loadApps before the list is redrawn.
        ProxyAppActivity.refreshSelection(this.activity)
        this.activity.hideLoading()
        this.activity.adapter.notifyDataSetChanged()
    }

}
