// Stand-in for the view accessors the kotlinx.android.synthetic compiler plugin (no longer part of
// Kotlin) generated for layout activity_paired_devices, used on an Activity: each finds its view by
// id.
package kotlinx.android.synthetic.main.activity_paired_devices

import android.app.Activity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.telrivik.skitracks.R

/**
 * Looked up anew each use; the plugin cached views per activity.
 */
val Activity.tb_apd_toolbar: Toolbar get() = findViewById(R.id.tb_apd_toolbar)
val Activity.srl_apd_refresh: SwipeRefreshLayout get() = findViewById(R.id.srl_apd_refresh)
val Activity.rv_apd_devices: RecyclerView get() = findViewById(R.id.rv_apd_devices)
