// Stand-in for the view accessors the kotlinx.android.synthetic compiler plugin (no longer part of
// Kotlin) generated for layout partial_playback_view, used on a View: each finds its view by id
// among the view's descendants.
package kotlinx.android.synthetic.main.partial_playback_view.view

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar
import com.telrivik.skitracks.R

val View.btn_ppv_toggle: ImageButton get() = findViewById(R.id.btn_ppv_toggle)
val View.btn_ppv_forward: View get() = findViewById(R.id.btn_ppv_forward)
val View.btn_ppv_rewind: View get() = findViewById(R.id.btn_ppv_rewind)
val View.btn_ppv_skip_forward: View get() = findViewById(R.id.btn_ppv_skip_forward)
val View.btn_ppv_skip_back: View get() = findViewById(R.id.btn_ppv_skip_back)
val View.sb_ppv_seek: CrystalSeekbar get() = findViewById(R.id.sb_ppv_seek)
val View.tv_ppv_timer: TextView get() = findViewById(R.id.tv_ppv_timer)
val View.tv_ppv_multiplier: TextView get() = findViewById(R.id.tv_ppv_multiplier)
