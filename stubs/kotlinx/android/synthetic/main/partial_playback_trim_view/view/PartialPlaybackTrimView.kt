// Stand-in for the view accessors the kotlinx.android.synthetic compiler plugin (no longer part of
// Kotlin) generated for layout partial_playback_trim_view, used on a View: each finds its view by
// id among the view's descendants.
package kotlinx.android.synthetic.main.partial_playback_trim_view.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar
import com.telrivik.skitracks.R

val View.btn_ppv_trim: ImageView get() = findViewById(R.id.btn_ppv_trim)
val View.btn_ppv_trim_action: View get() = findViewById(R.id.btn_ppv_trim_action)
val View.btn_ppv_undo_action: View get() = findViewById(R.id.btn_ppv_undo_action)
val View.cl_ppv_playback: ConstraintLayout get() = findViewById(R.id.cl_ppv_playback)
val View.crs_ppv_trim: CrystalRangeSeekbar get() = findViewById(R.id.crs_ppv_trim)
val View.sb_ppv_seek: CrystalSeekbar get() = findViewById(R.id.sb_ppv_seek)
val View.tv_ppv_timer: TextView get() = findViewById(R.id.tv_ppv_timer)
val View.tv_ppv_trim_start_timer: TextView get() = findViewById(R.id.tv_ppv_trim_start_timer)
