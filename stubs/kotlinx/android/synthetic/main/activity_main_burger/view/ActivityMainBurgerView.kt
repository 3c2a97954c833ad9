// Stand-in for the view accessors the kotlinx.android.synthetic compiler plugin (no longer part of
// Kotlin) generated for layout activity_main_burger, used on a View: each finds its view by id
// among the view's descendants.
package kotlinx.android.synthetic.main.activity_main_burger.view

import android.view.View
import com.google.android.material.navigation.NavigationView
import com.telrivik.skitracks.R

val View.nav_view: NavigationView get() = findViewById(R.id.nav_view)
