/*
 * Robolectric helpers and tests for the proxy-app screen. install puts fake apps on the package
 * manager, and start opens the screen the way the launcher does, then waits until no dialog is
 * showing. rows reads every list row as a line of text. The tests check row order, search, row
 * taps, the proxy switch, the Auto and Reset menu items, and the stored settings. Each test stores
 * its preferences and installs its apps before calling start, so the screen finds them when it
 * opens.
 */
package com.ralvovio.demo.ui

import android.Manifest.permission.INTERNET
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import com.ralvovio.demo.AppInfo
import com.ralvovio.demo.ProxySettings
import com.ralvovio.demo.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Puts an app on Robolectric's package manager. */
fun install(packageName: String, label: String, vararg permissions: String) {
    // Filtering by INTERNET reads requestedPermissions, and nonLocalizedLabel is the label the
    // rows show; install("a.b", "A", INTERNET) gives a.b one requested permission.
    shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
        this.packageName = packageName
        requestedPermissions = arrayOf(*permissions)
        applicationInfo = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
        }
    })
}

/** Runs the main looper until [done], while io work goes on, for at most 10 s. */
fun await(done: () -> Boolean) {
    // Polls every 10 ms against a 10 s deadline; on timeout it returns quietly, and the caller's
    // next assertion reports the failure.
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        // Idling the main looper delivers the work that the main-thread scheduler has posted there
        // from other threads.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
}

/**
 * True only while the most recently created dialog is showing; false when no dialog has been
 * created.
 */
fun loadingShown() = ShadowDialog.getLatestDialog()?.isShowing == true

/** Starts the manifest's MAIN/LAUNCHER activity, as Android's launcher does, and lets the loading finish. */
@Suppress("UNCHECKED_CAST")
fun start(): ProxyAppActivity {
    val app = RuntimeEnvironment.getApplication()
    // Resolves the manifest's MAIN/LAUNCHER activity for the app's own package; the !! throws if
    // the manifest declares none.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val type = Class.forName(intent.component!!.className) as Class<ProxyAppActivity>
    // setup() takes the activity through create, start and resume and makes it visible.
    val activity = Robolectric.buildActivity(type, intent).setup().get()
    await { !loadingShown() }
    return activity
}

/** What each row on the screen shows, in order: checkbox, label, package name and a disabled mark. */
fun rows(activity: ProxyAppActivity): List<String> {
    val list = activity.findViewById<RecyclerView>(R.id.recyclerView)!!
    // Example: a checked, enabled Chrome row reads "[x] Chrome com.android.chrome"; a row whose
    // view is disabled gets " (disabled)" appended.
    return (0 until list.adapter!!.itemCount).map {
        // Rows that are off screen have no holder, so each one is scrolled into view and laid out
        // before it is read.
        list.scrollToPosition(it)
        shadowOf(Looper.getMainLooper()).idle()
        val row = list.findViewHolderForAdapterPosition(it)!!.itemView
        val checked = if (row.findViewById<CheckBox>(R.id.checkbox)!!.isChecked) "[x]" else "[ ]"
        val label = row.findViewById<TextView>(R.id.appName)!!.text
        val packageName = row.findViewById<TextView>(R.id.packageName)!!.text
        "$checked $label $packageName" + if (row.isEnabled) "" else " (disabled)"
    }
}

fun switchProxy(activity: ProxyAppActivity) = activity.findViewById<SwitchCompat>(R.id.switchProxy)!!

@RunWith(RobolectricTestRunner::class)
class ProxyAppActivityTest {
    /**
     * Firefox requests no permissions, while Zebra and Chrome request INTERNET, so those two are
     * the apps Auto is expected to pick.
     */
    private fun installApps() {
        install("org.mozilla.firefox", "Firefox")
        install("com.example.zebra", "Zebra", INTERNET)
        install("com.android.chrome", "Chrome", INTERNET)
    }

    /**
     * With no packages the stored list is an empty string.
     */
    private fun store(enabled: Boolean, vararg packages: String) {
        ProxySettings.setProxyEnabled(enabled)
        ProxySettings.saveSelectedPackages(packages.map { AppInfo(it, it, null) })
    }

    /**
     * An empty store splits into a single empty line, which the filter drops, giving an empty set.
     */
    private fun saved() = ProxySettings.getSavedPackages().lines().filter { it.isNotEmpty() }.toSet()

    private fun clickMenu(activity: ProxyAppActivity, title: String) {
        // The menu's list sits in its own window, so it is searched for among the window manager's
        // root views, not the activity's views.
        activity.findViewById<View>(R.id.moreButton)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        fun lists(v: View): List<ListView> = when (v) {
            is ListView -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { lists(v.getChildAt(it)) }
            else -> emptyList()
        }
        // last() takes the most recently added list, which is the menu that has just opened.
        val menu = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.flatMap(::lists).last()
        // Matches the item by its title, such as "Auto" or "Reset"; first() throws if no item has
        // that title.
        val i = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as MenuItem).title == title }
        // Drives the list's item-click handling with the item's position and id.
        menu.performItemClick(null, i, menu.adapter.getItemId(i))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun opensWithStoredSelectionCheckedFirstThenByLabel() {
        // With the proxy stored on and Zebra selected, Zebra comes first and checked, and the rest
        // follow by label. The rest include the demo package itself, which Robolectric installs.
        installApps()
        store(true, "com.example.zebra")
        val activity = start()
        assertFalse(loadingShown())
        assertTrue(switchProxy(activity).isChecked)
        assertEquals(
            listOf(
                "[x] Zebra com.example.zebra",
                "[ ] Chrome com.android.chrome",
                "[ ] Firefox org.mozilla.firefox",
                "[ ] Proxy apps com.ralvovio.demo",
            ), rows(activity)
        )
    }

    @Test
    fun searchFiltersByLabelOrPackageIgnoringCase() {
        installApps()
        val activity = start()
        val search = activity.findViewById<SearchView>(R.id.searchView)!!
        // The proxy flag defaults to off here, so every row is expected disabled. "proxy APPS"
        // matches a label and "MOZILLA" matches a package name, with case ignored.
        search.setQuery("proxy APPS", false)
        assertEquals(listOf("[ ] Proxy apps com.ralvovio.demo (disabled)"), rows(activity))
        search.setQuery("MOZILLA", false)
        assertEquals(listOf("[ ] Firefox org.mozilla.firefox (disabled)"), rows(activity))
        // An empty query brings back all four rows.
        search.setQuery("", false)
        assertEquals(4, rows(activity).size)
    }

    @Test
    fun tappingRowFlipsAndStoresSelection() {
        installApps()
        store(true)
        val activity = start()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)!!
        // With nothing selected the order is by label alone: Chrome, Firefox, Proxy apps, Zebra,
        // so position 1 is Firefox.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The tapped row flips in place and stays at position 1 on this screen.
        assertEquals("[x] Firefox org.mozilla.firefox", rows(activity)[1])
        await { saved() == setOf("org.mozilla.firefox") }
        assertEquals(setOf("org.mozilla.firefox"), saved())
        // A second launch reads the stored selection and lists Firefox first.
        assertEquals("[x] Firefox org.mozilla.firefox", rows(start())[0])

        // Tapping the same row again clears it, and the stored list becomes empty.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("[ ] Firefox org.mozilla.firefox", rows(activity)[1])
        await { saved().isEmpty() }
        assertEquals(emptySet<String>(), saved())
    }

    @Test
    fun proxySwitchStoresFlagAndRebindsRows() {
        installApps()
        store(true, "com.android.chrome")
        val activity = start()
        // Turning the proxy off stores false and redraws the rows unchecked and disabled, while
        // the saved packages stay; turning it back on shows Chrome checked again.
        switchProxy(activity).performClick()
        assertFalse(ProxySettings.isProxyEnabled())
        assertEquals("[ ] Chrome com.android.chrome (disabled)", rows(activity)[0])
        assertEquals(setOf("com.android.chrome"), saved())
        switchProxy(activity).performClick()
        assertTrue(ProxySettings.isProxyEnabled())
        assertEquals("[x] Chrome com.android.chrome", rows(activity)[0])
    }

    @Test
    fun autoChecksAppsThatRequestInternet() {
        installApps()
        // The proxy is stored off with Firefox selected; Auto is expected to replace the selection
        // with the two INTERNET apps, turn the proxy on and list them first by label.
        store(false, "org.mozilla.firefox")
        val activity = start()
        clickMenu(activity, "Auto")
        // Waits until the dialog has closed and two names are stored before asserting.
        await { !loadingShown() && saved().size == 2 }
        assertFalse(loadingShown())
        assertTrue(switchProxy(activity).isChecked && ProxySettings.isProxyEnabled())
        assertEquals(setOf("com.android.chrome", "com.example.zebra"), saved())
        assertEquals(
            listOf(
                "[x] Chrome com.android.chrome",
                "[x] Zebra com.example.zebra",
                "[ ] Firefox org.mozilla.firefox",
                "[ ] Proxy apps com.ralvovio.demo",
            ), rows(activity)
        )
    }

    @Test
    fun resetClearsSelectionAndTurnsProxyOff() {
        installApps()
        store(true, "com.android.chrome")
        val activity = start()
        // Reset empties the stored selection and turns the proxy off, so re-enabling afterwards
        // shows Chrome unchecked.
        clickMenu(activity, "Reset")
        assertFalse(switchProxy(activity).isChecked || ProxySettings.isProxyEnabled())
        assertEquals(emptySet<String>(), saved())
        switchProxy(activity).performClick()
        assertEquals("[ ] Chrome com.android.chrome", rows(activity)[0])
    }

    @Test
    fun ordersSelectedFirstThenByLabel() {
        val apps = listOf("b", "C", "a", "d").map { AppInfo(it, it, null, isSelected = it == "d" || it == "C") }
        val sorted = apps.toMutableList()
        // sortWith is stable, so sorting by label first and then by ItemOrder keeps label order
        // inside each group: C, d, then a, b.
        sorted.sortWith(ProxyAppActivity.PinyinComparator())
        sorted.sortWith(ProxyAppActivity.ItemOrder())
        assertEquals(listOf("C", "d", "a", "b"), sorted.map { it.label })
        // AppInfo's own ordering looks only at isSelected; b and a are both unselected, so they
        // compare as equal.
        assertEquals(0, apps[0].compareTo(apps[2]))
    }

    @Test
    fun storedSelectionRoundTrips() {
        // Stored as "a.b\nc.d". Saving null removes the key, so the read falls back to the
        // default, and the proxy flag stays as it was.
        store(true, "a.b", "c.d")
        assertEquals(listOf("a.b", "c.d"), ProxySettings.getSavedPackages().lines())
        ProxySettings.saveSelectedPackages(null)
        assertEquals("", ProxySettings.getSavedPackages())
        assertTrue(ProxySettings.isProxyEnabled())
    }
}
