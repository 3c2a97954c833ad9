/*
 * Robolectric test that starts MainActivity and then WearActivity. For each screen it runs pending
 * main-looper work, lays the window out at a fixed size, prints the visible texts and writes a
 * PNG. tearDown resets Parse after the run so a later test in the same JVM can start the app
 * again.
 */
package com.telrivik.skitracks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.parse.ParseTestSupport;
import com.telrivik.skitracks.ui.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (build/run.sh): Robolectric creates the Application the manifest
 * names, then the phone's launcher activity and the watch screen start; what each shows is printed
 * and drawn to target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

  @After
  public void tearDown() {
    ParseTestSupport.reset();
  }

  @Test
  public void run() throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The phone is drawn at 480 by 800 pixels. With ARGB_8888 at 4 bytes per pixel, that bitmap
    // takes 480 × 800 × 4 = 1,536,000 bytes.
    show("phone", main, 480, 800, null);
    // the drawer, as the toolbar's menu button opens it
    ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
    // Only the navigation view's texts are printed, but the screenshot still draws the whole
    // window, with the drawer over the content.
    show("phone-drawer", main, 480, 800, main.findViewById(R.id.nav_view));
    show("watch", Robolectric.buildActivity(WearActivity.class).setup().get(), 320, 320, null);
    ((CoreApplication) CoreApplication.getAppContext()).getDataStore().close();
  }

  /** Lays out and draws the activity's window at width x height; prints the texts of part (or all). */
  private static void show(String name, Activity activity, int width, int height, View part)
      throws Exception {
    // Idling the main looper first makes the layout reflect any work posted during setup or by the
    // drawer call.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    View root = activity.getWindow().getDecorView();
    // EXACTLY specs force the decor view to the given size, whatever its content asks for.
    root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, width, height);
    System.out.println("== " + name + ": " + activity.getClass().getName() + " (" + activity.getTitle() + ")");
    print(part != null ? part : root, "  ");
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File dir = new File("target/screenshots");
    dir.mkdirs();
    File png = new File(dir, name + ".png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("   screenshot: " + png.getAbsolutePath());
  }

  private static void print(View view, String indent) {
    // A hidden view ends the walk for its whole subtree, so texts inside a hidden container are
    // never printed.
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      // Children get the same indent as their parent, so the output is a flat list in depth-first
      // order.
      for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
    }
  }
}
