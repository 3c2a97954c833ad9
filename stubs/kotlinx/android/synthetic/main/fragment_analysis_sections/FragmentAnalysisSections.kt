// Stand-in for the view accessors the kotlinx.android.synthetic compiler plugin (no longer part of
// Kotlin) generated for layout fragment_analysis_sections, used on a Fragment: each finds its view
// by id in the fragment's view.
package kotlinx.android.synthetic.main.fragment_analysis_sections

import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.telrivik.skitracks.R

/**
 * Accessors search anew via requireView(), which throws when the fragment has no view; the plugin
 * cached views and returned null then.
 */
val Fragment.srl_fas_ascent_descent: SwipeRefreshLayout get() = requireView().findViewById(R.id.srl_fas_ascent_descent)
val Fragment.srl_fas_time: SwipeRefreshLayout get() = requireView().findViewById(R.id.srl_fas_time)
val Fragment.srl_fas_distance: SwipeRefreshLayout get() = requireView().findViewById(R.id.srl_fas_distance)
val Fragment.rv_fas_ascent_descent_sections: RecyclerView get() = requireView().findViewById(R.id.rv_fas_ascent_descent_sections)
val Fragment.rv_fas_time_sections: RecyclerView get() = requireView().findViewById(R.id.rv_fas_time_sections)
val Fragment.rv_fas_distance_sections: RecyclerView get() = requireView().findViewById(R.id.rv_fas_distance_sections)
val Fragment.btn_fas_ascents_descents: View get() = requireView().findViewById(R.id.btn_fas_ascents_descents)
val Fragment.btn_fas_time: View get() = requireView().findViewById(R.id.btn_fas_time)
val Fragment.btn_fas_distance: View get() = requireView().findViewById(R.id.btn_fas_distance)
