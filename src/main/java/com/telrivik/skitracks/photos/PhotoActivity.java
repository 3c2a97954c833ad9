/*
 * Shows track photos once PhotosStoragePermission lets showPhotos run. With a photo-number extra
 * it opens a full-screen display fragment at that photo; otherwise it opens a gallery of one
 * track's photos or of all thumbnails. Clicking a gallery photo adds a display fragment to the
 * back stack over the hidden gallery. PhotoOptionsFragment forwards save, share and discard here,
 * and this class acts on the display fragment found by its tag. LocalTrackStorage is injected in
 * onCreate before the permission check starts, because showPhotos depends on it.
 */
package com.telrivik.skitracks.photos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.SkiTracksApplication;
import com.telrivik.skitracks.TrackingActivity;
import com.telrivik.skitracks.database.TrackPhotoManager;
import com.telrivik.skitracks.dataobjects.CCTrackPhoto;
import com.telrivik.skitracks.di.component.AppComponent;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.utils.permission.PhotosStoragePermission;

import timber.log.Timber;

import java.util.ArrayList;

public class PhotoActivity
    extends TrackingActivity
    implements PhotoGalleryFragment.PhotoGalleryListener,
    PhotoDisplayFragment.PhotoDisplayListener,
    PhotoOptionsFragment.PhotoOptionsListener {

  /**
   * Assigned by PhotoActivityComponent during onCreate; package-visible so the injector can write
   * it.
   */
  LocalTrackStorage trackPhotoSync;
  /**
   * Shared by showPhotos, onPhotoClicked and the delete dialog; stays null on the specific-photo
   * path.
   */
  PhotoGalleryFragment galleryFragment;
  /**
   * One callback loads the photos and the other closes the activity; PhotosStoragePermission
   * decides which to run after start() is called in onCreate.
   */
  private PhotosStoragePermission permissionHelper =
      new PhotosStoragePermission(
          this,
          this,
          () -> {
            showPhotos();
            return null;
          },
          () -> {
            finish();
            return null;
          },
          378);

  private void showPhotos() {
    CCTrackPhoto selectedPhoto = null;
    ArrayList<CCTrackPhoto> photos = null;

    // With a photo number, that track's photos are loaded and one is picked by position, and no
    // gallery is created.
    if (getIntent().hasExtra(EXTRA_SPECIFIC_PHOTO_NUMBER)) {
      Timber.d("Show gallery for recording track image");

      photos = new ArrayList<>(trackPhotoSync.getAllTrackPhotosForTrack(getIntent().getIntExtra(EXTRA_TRACK_ID, -1)));

      // The extra is 1-based: a number of 3 selects index 2, the third photo in the track's list.
      int photoSelected = getIntent().getIntExtra(EXTRA_SPECIFIC_PHOTO_NUMBER, -1) - 1;
      selectedPhoto = photos.get(photoSelected);
    } else {

      //show gallery view
      if (!getIntent().hasExtra(EXTRA_TRACK_ID)) {
        //no track id, show all photos
        photos = new ArrayList<>(trackPhotoSync.getTrackPhotoThumbnails());
      } else {
        //specific track, only load that track's photos
        photos =
            new ArrayList<>(
                trackPhotoSync.getAllTrackPhotosForTrack(
                    getIntent().getIntExtra(EXTRA_TRACK_ID, -1)));
      }

      // ignore photos which have since been deleted or moved
      TrackPhotoManager.getInstance().removeMissingPhotos(photos);

      // After the activity is recreated the fragment manager restores the gallery under its tag,
      // and reusing it avoids stacking a second copy.
      if (galleryFragment == null) {
        galleryFragment =
            (PhotoGalleryFragment)
                getSupportFragmentManager().findFragmentByTag("photogalleryfragment");
        // A gallery restored by the fragment manager has lost its photo list
        if (galleryFragment != null) {
          galleryFragment.photos = photos;
        }
      }
      if (galleryFragment == null) {
        galleryFragment = PhotoGalleryFragment.newInstance(photos);
      }

      if (galleryFragment == null) {
        Toast.makeText(this, getResources().getString(R.string.no_photos), Toast.LENGTH_SHORT)
            .show();
      } else if (!galleryFragment.isAdded()) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.photo_fragment_container, galleryFragment, "photogalleryfragment");
        transaction.commit();
      }
    }

    // Only the specific-photo branch sets selectedPhoto, so the gallery path never reaches this
    // block.
    if (selectedPhoto != null) {
      // ignore photos which have since been deleted or moved
      TrackPhotoManager.getInstance().removeMissingPhotos(photos);

      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      PhotoDisplayFragment displayFragment = PhotoDisplayFragment.newInstance(photos, selectedPhoto);
      // replace clears the container first, and no back-stack entry is added, so Back leaves the
      // activity rather than returning to an earlier fragment.
      transaction.replace(R.id.photo_fragment_container, displayFragment, "photodisplayfragment");
      transaction.commit();
    }
  }

  /**
   * Extra keys shared by both intent factories and by showPhotos.
   */
  private static final String EXTRA_TRACK_ID = "track_id";
  private static final String EXTRA_SPECIFIC_PHOTO_NUMBER = "specific_photo_number";

  public static Intent createIntentForTrack(Context context, int track) {
    return new Intent(context, PhotoActivity.class).putExtra(EXTRA_TRACK_ID, track);
  }

  public void popBackStack() {
    // Undoes the transaction from onPhotoClicked, removing the display fragment and showing the
    // hidden gallery again.
    getSupportFragmentManager().popBackStack();
  }

  @Override
  public void hideControls() {
    // Found by the same tag that showControls uses when adding it.
    PhotoOptionsFragment fragment =
        (PhotoOptionsFragment)
            getSupportFragmentManager().findFragmentByTag("photooptionsfragment");

    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    transaction.remove(fragment);
    transaction.commit();
  }

  @Override
  public void showControls() {
    // Each call adds a new options fragment; hideControls removes the one it finds by tag.
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    transaction.add(
        R.id.photo_fragment_container, new PhotoOptionsFragment(), "photooptionsfragment");
    transaction.commit();
  }



  @Override
  public void onSaveClicked() {
    PhotoDisplayFragment displayFragment =
        (PhotoDisplayFragment)
            getSupportFragmentManager().findFragmentByTag("photodisplayfragment");
    // The display fragment is tagged "photodisplayfragment" by both showPhotos and onPhotoClicked.
    displayFragment.exportToGallery();
  }

  /**
   * Activity Lifecycle
   **/

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_photo);

    // The application context is cast to SkiTracksApplication to reach its AppComponent.
    SkiTracksApplication application = (SkiTracksApplication) CoreApplication.getAppContext();

    // Must come before permissionHelper.start(), because showPhotos reads trackPhotoSync.
    injectComponent(application.getComponent());

    permissionHelper.start();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Paired with CoreApplication.onWarmUp in onResume.
    CoreApplication.onPreload();
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Forwarded so the helper can pick which of its two callbacks to run.
    permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public void onResume() {
    super.onResume();
    CoreApplication.onWarmUp();
  }

  @Override
  public void onShareClicked() {
    Timber.d("Showing Photo Options share Dialog");
    PhotoDisplayFragment displayFragment =
        (PhotoDisplayFragment)
            getSupportFragmentManager().findFragmentByTag("photodisplayfragment");
    displayFragment.emailPhoto();
  }

  /**
   * PhotoOptionsListener
   */
  @Override
  public void onDiscardClicked() {

    // Nothing is deleted until the user confirms; the negative button has no listener, so it only
    // dismisses the dialog.
    new AlertDialog.Builder(this)
        .setTitle(getResources().getString(R.string.delete_photo_title))
        .setMessage(getResources().getString(R.string.delete_photo_message))
        .setPositiveButton(
            getResources().getString(R.string.delete_photo_title),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                Timber.d("Delete Photo");
                PhotoDisplayFragment displayFragment =
                    (PhotoDisplayFragment)
                        getSupportFragmentManager().findFragmentByTag("photodisplayfragment");
                // The photo deleted is the page the pager is currently showing.
                int pos = displayFragment.pager.getCurrentItem();
                CCTrackPhoto photo =
                    displayFragment.pagerAdapter.photos.get(pos);

                TrackPhotoManager.getInstance().deletePhoto(photo);

                // On the gallery path the photo is removed from the gallery list, the thumbnails
                // are refreshed and Back returns to the gallery. On the specific-photo path the
                // photo is removed from the pager adapter and the pager is refreshed in place.
                PhotoGalleryFragment currentGallery = galleryFragment;

                if (currentGallery != null) {
                  currentGallery.photos.remove(photo);
                  currentGallery.updateThumbnails(currentGallery.photos);

                  popBackStack();
                } else {
                  displayFragment.pagerAdapter.photos.remove(photo);
                  displayFragment.pagerAdapter.setPhotos(
                      displayFragment.pagerAdapter.photos);
                  displayFragment.pagerAdapter.notifyDataSetChanged();
                }
              }
            })
        .setNegativeButton(getResources().getString(R.string.cancel), null)
        .show();
  }

  /**
   * num is a 1-based position within the track's photos; showPhotos subtracts 1 from it.
   */
  public static Intent createIntentForPhoto(Context context, int track, int num) {
    return new Intent(context, PhotoActivity.class)
        .putExtra(EXTRA_TRACK_ID, track)
        .putExtra(EXTRA_SPECIFIC_PHOTO_NUMBER, num);
  }

  @Override
  public void onPhotoClicked(CCTrackPhoto item) {
    // The display fragment pages through the gallery's photo list, starting at item.
    PhotoDisplayFragment fragment =
        PhotoDisplayFragment.newInstance(galleryFragment.photos, item);

    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    // The first two animations play when the display fragment is shown and the last two when Back
    // reverses it.
    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
        R.anim.slide_in_left, R.anim.slide_out_right);
    transaction.add(
        R.id.photo_fragment_container, fragment, "photodisplayfragment");
    transaction.hide(galleryFragment);
    // The back-stack entry lets Back or popBackStack remove the display fragment and show the
    // gallery again.
    transaction.addToBackStack(null);
    transaction.commit();
  }

  @Override
  public void sendIntent(Intent intent) {
    // The chooser asks the user to pick a target app each time.
    startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
  }

  private void injectComponent(AppComponent appComponent) {
    // Creates a PhotoActivityComponent around the app component, which assigns trackPhotoSync
    // through inject.
    PhotoActivityComponent.Builder builder = PhotoActivityComponent.builder();

    builder.appComponent(appComponent);

    builder.build().inject(this);
  }

  /**
   * Implemented by PhotoActivityComponent.
   */
  interface Injector {
    void inject(PhotoActivity activity);
  }
}
