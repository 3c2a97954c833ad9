// Stand-in for the view accessors the kotlinx.android.synthetic compiler plugin (no longer part of
// Kotlin) generated for layout activity_main_burger, used on an Activity: each finds its view by id.
package kotlinx.android.synthetic.main.activity_main_burger

import android.app.Activity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.telrivik.skitracks.R

/**
 * Each accessor here finds its view anew on every use, whereas the plugin cached views found in an
 * activity.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.drawer_layout: DrawerLayout get() = findViewById(R.id.drawer_layout)
val Activity.nav_view: NavigationView get() = findViewById(R.id.nav_view)
val Activity.vp_ma_pager: ViewPager get() = findViewById(R.id.vp_ma_pager)
val Activity.tbl_ma_tabbar: TabLayout get() = findViewById(R.id.tbl_ma_tabbar)
val Activity.fab_controls: FloatingActionButton get() = findViewById(R.id.fab_controls)
val Activity.fab_save: FloatingActionButton get() = findViewById(R.id.fab_save)
val Activity.fab_clear: FloatingActionButton get() = findViewById(R.id.fab_clear)
