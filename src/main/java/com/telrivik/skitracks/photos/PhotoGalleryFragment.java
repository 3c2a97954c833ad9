package com.telrivik.skitracks.photos;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;

import com.telrivik.skitracks.R;
import com.telrivik.skitracks.dataobjects.CCTrackPhoto;
import com.telrivik.skitracks.database.TrackPhotoManager;

import timber.log.Timber;

import java.io.File;
import java.util.ArrayList;

/***
 * Displays a gallery containing photos taken on a track
 */
public class PhotoGalleryFragment extends Fragment {

    public interface PhotoGalleryListener {
        void onPhotoClicked(CCTrackPhoto photo);
    }

    // Interface for parent activity to implement to pass data to us
    public PhotoGalleryListener listener; // Points to our parent activity that implements the gallery callback.

    private GridLayout gridLayout; // Grid layout with rows and columns of image views
    private ArrayList<ImageView> thumbnailViews = new ArrayList<>();
    public ArrayList<CCTrackPhoto> photos;

    /**
     * PhotoGalleryFragment call to create new instance of class
     *
     * @param photos The photos for the gallery
     * @return The new instance of the class, or null if there are no photos
     */
    public static PhotoGalleryFragment newInstance(ArrayList<CCTrackPhoto> photos) {
        PhotoGalleryFragment frag = new PhotoGalleryFragment();
        frag.photos = photos;

        // Returns null for an empty list, so callers must check for null before adding the
        // fragment.
        return frag.photos.size() == 0 ? null : frag;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails early with a clear message when the host activity cannot handle photo clicks.
            listener = (PhotoGalleryListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement" +
                    "PhotoGalleryListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_photo_gallery, container, false);

        gridLayout = view.findViewById(R.id.imageGridLayout);
        if (photos == null) {
            Timber.w("Showing gallery with no photos");
        } else {
            updateThumbnails(photos);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Matches the number of thumbnail views to the photo list, adding or removing views at the
     * end, then loads every thumbnail in order.
     */
    public void updateThumbnails(ArrayList<CCTrackPhoto> photos) {

        int imagesSize = photos.size();

        // Setup the rows and columns
        // TODO: Determine this number dynamically.
        int columns = 4;
        int currentRow = thumbnailViews.size() / columns;
        int currentColumn = thumbnailViews.size() % columns;

        int thumbSize = TrackPhotoManager.getThumbnailSize();

        // Each new view continues after the existing views; the views added in this call get the
        // counted row and column.
        GridLayout.Spec row = GridLayout.spec(currentRow * columns, 3);
        GridLayout.Spec col = GridLayout.spec(currentColumn);

        Timber.i("Before ImagesSize: %d ImageViewsSize: %d", imagesSize, thumbnailViews.size());

        // Create image views for the photos that don't have one yet
        if (imagesSize > thumbnailViews.size()) {

            // Start with the last image view we have
            for (int t = thumbnailViews.size(); t < imagesSize; t++) {

                // Create and add the photo image view
                ImageView thumbnail = new ImageView(getActivity());

                thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The view's position in thumbnailViews picks the photo, so the view list
                        // and the photo list must stay in the same order.
                        listener.onPhotoClicked(PhotoGalleryFragment.this.photos.get(thumbnailViews.indexOf(view)));
                    }
                });

                GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(row, col);

                gridLayout.addView(thumbnail, layoutParams);
                thumbnail.setPadding(3, 3, 3, 3);
                thumbnailViews.add(thumbnail);

                if (++currentColumn == columns) {
                    currentRow++;
                    // The next row starts at currentRow times columns, e.g. the second row starts
                    // at index 4 when there are 4 columns.
                    row = GridLayout.spec(currentRow * columns, 3);
                    currentColumn = 0;
                }

                // Update the column spec
                col = GridLayout.spec(currentColumn);
            }
        } else {
            if (imagesSize < thumbnailViews.size()) {
                // Removes views from the end so that earlier positions, and the click mapping,
                // stay the same.
                for (int i = thumbnailViews.size(); i > imagesSize; i--) {
                    gridLayout.removeViewAt(i - 1);
                    thumbnailViews.get(i - 1).setImageBitmap(null);
                    thumbnailViews.remove(i - 1);
                }
            }
        }

        Timber.i("After ImagesSize: %d ImageViewsSize: %d", imagesSize, thumbnailViews.size());

        int imageIndex = 0;
        for (ImageView thumbnail : thumbnailViews) {

            // Reads this.photos, not the parameter, so the two lists are expected to be the same.
            CCTrackPhoto photo = this.photos.get(imageIndex);

            GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams) thumbnail.getLayoutParams();

            Bitmap bmp = TrackPhotoManager.getInstance().loadImage("Thumbnails" + File.separator + photo.getThumbnail());
            if (bmp == null && TrackPhotoManager.getInstance().originalExists(photo)) {
                // If the thumbnail is missing but the original exists, a new thumbnail is made
                // from it and saved.
                Bitmap orig = TrackPhotoManager.getInstance().loadImage(photo.getThumbnail());
                bmp = TrackPhotoManager.saveThumbnail(orig, photo.getThumbnail());

            } else if (bmp == null) {
                Timber.e("Photo does not exist: %d - %s", photo.getId(), photo.getImage());
                // TODO: Mark photo as "deleted", don't actually delete it
                TrackPhotoManager.getInstance().deletePhoto(photo);
            }

            if (bmp != null) {

                // Adjust the margins so it can be centered
                if (bmp.getWidth() < thumbSize) {
                    // Centers a thumbnail smaller than the cell, e.g. a width of 60 in a cell of
                    // 100 gives a left margin of 20.
                    layoutParams.leftMargin = (thumbSize - bmp.getWidth()) / 2;
                }

                if (bmp.getHeight() < thumbSize) {
                    layoutParams.topMargin = (thumbSize - bmp.getHeight()) / 2;
                }

                thumbnail.setLayoutParams(layoutParams);
                thumbnail.setImageBitmap(bmp);

            } else {
                Timber.e("Could not find a thumbnail for photo %d - %s", photo.getId(), photo.getImage());
            }

            // The index moves forward for every view, so each view keeps its own photo.
            imageIndex++;
        }
    }
}
