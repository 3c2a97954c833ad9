/*
 * Drives photo capture and the photo gallery under Robolectric. Setup grants the camera and
 * storage permissions and registers an activity for the image-capture intent so the main screen
 * can start a camera. takePhoto plays the camera's part: it writes a solid-colour JPEG to the
 * output URI the app handed out and answers RESULT_OK. The tests then open the gallery from the
 * drawer and check thumbnails, paging, save, share, discard and repair of missing files. They read
 * the latest image name from the TrackPhotoManager singleton right after each capture.
 */
package com.telrivik.skitracks.photos;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.database.Cursor;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import androidx.gridlayout.widget.GridLayout;
import android.widget.ImageView;

import com.google.android.material.navigation.NavigationView;
import com.telrivik.skitracks.AppTestCase;
import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics give bitmaps real pixels, which the colour checks on thumbnails and pages depend
 * on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest extends AppTestCase {
  private MainActivity main;

  @Before
  public void openMainWithCamera() {
    // Granting these up front means no permission prompt stops the capture.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    ResolveInfo camera = new ResolveInfo();
    camera.activityInfo = new ActivityInfo();
    camera.activityInfo.packageName = "com.example.camera";
    camera.activityInfo.name = "CameraActivity";
    // Without an activity that resolves ACTION_IMAGE_CAPTURE the app would find no camera to
    // start.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
    idle();
  }

  /** The camera action of the main screen; the camera app writes its picture and answers RESULT_OK. */
  private void takePhoto(int color) throws Exception {
    shadowOf(main).clickMenuItem(R.id.menu_camera);
    ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
    // 432 is the request code the capture result must come back under.
    assertEquals(432, camera.requestCode);
    Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
    picture.eraseColor(color);
    // The picture goes to the EXTRA_OUTPUT URI the app chose, as a real camera app would write it.
    try (OutputStream out = main.getContentResolver().openOutputStream((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
      picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    // Clearing the recorded activities makes the next getNextStartedActivity return the gallery or
    // chooser, not this camera intent.
    shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
    shadowOf(main).clearNextStartedActivities();
    idle();
    // Waiting over a second gives two photos in a row distinct names.
    Thread.sleep(1100); // image names are made to the second
  }

  private PhotoActivity openPhotos() {
    NavigationView nav = main.findViewById(R.id.nav_view);
    main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_photos));
    // Robolectric only records the gallery intent, so the activity is built from it.
    PhotoActivity photos = Robolectric.buildActivity(PhotoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    idle();
    return photos;
  }

  /** Opens the first photo of the gallery and taps it, so the Save/Share/Discard controls show. */
  private PhotoDisplayFragment openFirstWithControls(PhotoActivity photos) {
    GridLayout grid = photos.findViewById(R.id.imageGridLayout);
    grid.getChildAt(0).performClick();
    idle();
    // The single tap is delivered to the fragment directly, without a real gesture, to show the
    // option buttons.
    PhotoDisplayFragment display = (PhotoDisplayFragment) photos.getSupportFragmentManager().findFragmentByTag("photodisplayfragment");
    display.onSingleTapUp(null);
    idle();
    return display;
  }

  @Test
  public void photoTakenWhileRecordingShowsInGalleryWithThumbnail() throws Exception {
    takePhoto(Color.RED);
    // The name of the image just taken; the thumbnail is stored under the same name.
    String name = com.telrivik.skitracks.database.TrackPhotoManager.getInstance().imageFileName;
    assertTrue(new File(CoreApplication.THUMBNAILS_DIR, name).exists());

    PhotoActivity photos = openPhotos();
    GridLayout grid = photos.findViewById(R.id.imageGridLayout);
    assertEquals(1, grid.getChildCount());
    Bitmap thumb = ((BitmapDrawable) ((ImageView) grid.getChildAt(0)).getDrawable()).getBitmap();
    // The thumbnail is scaled down from the 640-pixel-wide picture.
    assertTrue(thumb.getWidth() < 640);
    int pixel = thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2);
    // The thresholds allow for JPEG compression shifting the solid red.
    assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60);

    // the phone turned: the gallery comes back once, with its photo
    PhotoActivity turned = Robolectric.buildActivity(PhotoActivity.class, photos.getIntent()).setup().recreate().get();
    idle();
    assertEquals(1, turned.getSupportFragmentManager().getFragments().size());
    assertEquals(1, ((GridLayout) turned.findViewById(R.id.imageGridLayout)).getChildCount());
  }

  @Test
  public void viewerPagesThroughTwoPhotos() throws Exception {
    takePhoto(Color.RED);
    takePhoto(Color.BLUE);
    PhotoDisplayFragment display = openFirstWithControls(openPhotos());
    // Both photos are pages of the viewer.
    assertEquals(2, display.pager.getAdapter().getCount());
    int first = centre(display, 0);
    display.pager.setCurrentItem(1);
    idle();
    int second = centre(display, 1);
    // With XOR, exactly one page is red and exactly one is blue, whichever order the pages come
    // in.
    assertTrue(Color.red(first) > 200 ^ Color.red(second) > 200);
    assertTrue(Color.blue(first) > 200 ^ Color.blue(second) > 200);
  }

  private static int centre(PhotoDisplayFragment display, int page) {
    // The page index is used as a child index of the pager.
    ImageView view = (ImageView) display.pager.getChildAt(page);
    Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
    return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
  }

  @Test
  public void saveCopiesThePhotoToTheGalleryWithValidNameAndDate() throws Exception {
    long before = System.currentTimeMillis();
    takePhoto(Color.RED);
    PhotoActivity photos = openPhotos();
    openFirstWithControls(photos).getView();
    ByteArrayOutputStream entry = new ByteArrayOutputStream(); // the bytes the media store receives for its first entry
    // The shadow resolver captures the bytes written to media entry 1, the first entry the save
    // inserts.
    shadowOf(photos.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), entry);
    photos.findViewById(R.id.photo_options_save_btn).performClick();
    idle();
    File[] saved = new File(CoreApplication.GALLERY_DIR).listFiles();
    assertEquals(1, saved.length);
    // The name is made only of digits and timestamp characters, followed by .jpg.
    assertTrue(saved[0].getName(), saved[0].getName().matches("[0-9T.+Z-]+\\.jpg"));
    String image = com.telrivik.skitracks.database.TrackPhotoManager.getInstance().imageFileName;
    // The gallery copy has the same size as the stored original.
    assertEquals(new File(CoreApplication.IMAGES_DIR, image).length(), saved[0].length());
    assertEquals(saved[0].length(), entry.size());
    Cursor row = photos.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        new String[] {MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATE_TAKEN}, null, null, null);
    assertTrue(row.moveToFirst());
    assertEquals(saved[0].getName(), row.getString(0));
    long taken = row.getLong(1);
    // DATE_TAKEN is compared in whole seconds against the start, so a value rounded down to the
    // second still passes.
    assertTrue(taken / 1000 >= before / 1000 && taken <= System.currentTimeMillis());
  }

  @Test
  public void shareHandsThePhotoToAShareIntent() throws Exception {
    takePhoto(Color.RED);
    PhotoActivity photos = openPhotos();
    openFirstWithControls(photos);
    photos.findViewById(R.id.photo_options_share_btn).performClick();
    idle();
    Intent chooser = shadowOf(photos).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser carries the send intent under EXTRA_INTENT.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("image/jpeg", send.getType());
    Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
    String image = com.telrivik.skitracks.database.TrackPhotoManager.getInstance().imageFileName;
    assertTrue(stream.toString(), stream.toString().endsWith(image));
    // The URI must actually open for reading, not just name the file.
    assertNotNull(photos.getContentResolver().openInputStream(stream));
  }

  @Test
  public void discardRemovesFileThumbnailAndRow() throws Exception {
    takePhoto(Color.RED);
    String image = com.telrivik.skitracks.database.TrackPhotoManager.getInstance().imageFileName;
    PhotoActivity photos = openPhotos();
    openFirstWithControls(photos);
    photos.findViewById(R.id.photo_options_discard_btn).performClick();
    idle();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Confirms the dialog the discard opens.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertFalse(new File(CoreApplication.IMAGES_DIR, image).exists());
    assertFalse(new File(CoreApplication.THUMBNAILS_DIR, image).exists());
    // The storage row for the photo is gone as well as its files.
    assertTrue(app.getComponent().getLocalTrackStorage().getTrackPhotoThumbnails().isEmpty());
    assertEquals(0, ((GridLayout) photos.findViewById(R.id.imageGridLayout)).getChildCount());
  }

  @Test
  public void galleryDropsAPhotoWhoseFileIsGoneAndRemakesAMissingThumbnail() throws Exception {
    takePhoto(Color.RED);
    String lost = com.telrivik.skitracks.database.TrackPhotoManager.getInstance().imageFileName;
    takePhoto(Color.BLUE);
    String kept = com.telrivik.skitracks.database.TrackPhotoManager.getInstance().imageFileName;
    // The first photo loses its image file and the second loses only its thumbnail.
    assertTrue(new File(CoreApplication.IMAGES_DIR, lost).delete());
    assertTrue(new File(CoreApplication.THUMBNAILS_DIR, kept).delete());

    PhotoActivity photos = openPhotos();
    // The gallery drops the photo whose file is gone, deletes its row and makes no thumbnail for
    // it. It rebuilds the missing thumbnail of the photo it keeps.
    assertEquals(1, ((GridLayout) photos.findViewById(R.id.imageGridLayout)).getChildCount());
    assertEquals(1, app.getComponent().getLocalTrackStorage().getTrackPhotoThumbnails().size());
    assertFalse(new File(CoreApplication.THUMBNAILS_DIR, lost).exists());
    assertTrue(new File(CoreApplication.THUMBNAILS_DIR, kept).exists());
  }
}
