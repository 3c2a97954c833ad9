/*
 * Shows one ski track on a Google map: either the track being recorded right now or a stored track
 * chosen by the "track_id" argument. Injection happens in onCreate. onCreateView inflates the map,
 * or a fallback screen when Play Services are missing. onActivityCreated waits for the map
 * asynchronously, decides the mode, loads the track, draws the line and pins, and in recording
 * mode subscribes to live locations and recorder state. The chosen analysis tool adds markers
 * through background marker tasks or, for sections, through the activity-scoped view model. In
 * history mode a playback and trim panel moves its own markers through two subjects. Marker
 * references, flags and disposables are shared fields, and onDestroy releases them.
 */
package com.telrivik.skitracks.analysismarkers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import app.scheduling.SchedulerProvider;

import com.telrivik.googleterrain.LatLngBounds2;
import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.SkiTracksApplication;
import com.telrivik.skitracks.analysis.TrackReprocessor;
import com.telrivik.skitracks.analysis.sections.AnalysisSectionItem;
import com.telrivik.skitracks.analysis.sections.DistanceSectionAnalysis;
import com.telrivik.skitracks.analysis.sections.SectionLabelFormatter;
import com.telrivik.skitracks.analysis.sections.TimeSectionAnalysis;
import com.telrivik.skitracks.database.TrackPhotoManager;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackLocation;
import com.telrivik.skitracks.dataobjects.CCTrackPhoto;
import com.telrivik.skitracks.dataobjects.StatType;
import com.telrivik.skitracks.dataobjects.WinterActivityType;
import com.telrivik.skitracks.di.component.AppComponent;
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage;
import com.telrivik.skitracks.photos.PhotoActivity;
import com.telrivik.skitracks.recording.Clock;
import com.telrivik.skitracks.recording.RecordingController;
import com.telrivik.skitracks.recording.RecordingState;
import com.telrivik.skitracks.recording.TrackUpdater;
import com.telrivik.skitracks.recording.location.LocationSourceManager;
import com.telrivik.skitracks.settings.SettingsManager;
import com.telrivik.skitracks.extensions.LocationFormatKt;
import com.telrivik.skitracks.extensions.UnitsKt;
import com.telrivik.skitracks.ui.analysis.CCAnalysisSection;
import com.telrivik.skitracks.ui.analysis.sections.AnalysisSectionDisplayActivity;
import com.telrivik.skitracks.ui.analysis.sections.SectionsViewModel;
import com.telrivik.skitracks.ui.history.map.HistoryMapActivity;
import com.telrivik.skitracks.ui.history.map.playback.PlaybackController;
import com.telrivik.skitracks.ui.history.map.playback.PlaybackTrimView;
import com.telrivik.skitracks.ui.history.map.playback.TrimController;
import com.telrivik.skitracks.utils.AppPreferences;
import com.telrivik.skitracks.utils.BitmapUtils;
import com.telrivik.skitracks.utils.GeoUtils;
import com.telrivik.skitracks.utils.TimeFormats;
import com.telrivik.skitracks.utils.UnitConverter;
import com.telrivik.skitracks.utils.common.TrackFilter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import dagger.Module;
import dagger.Provides;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * Shows a track on a Google map, together with its pins, photo markers, analysis markers and
 * the playback controls
 */
public class TrackMapFragment extends Fragment implements LocationSource, GoogleMap.OnInfoWindowClickListener, TrackPhotoManager.PhotoListener {

    /**
     * Converted from sp to pixels once, at class load, using the application context's display
     * metrics, so the application context must already exist when this class is first touched.
     */
    public static final float TEXT_SIZE_LARGE = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, CoreApplication.getAppContext().getResources().getDisplayMetrics());
    public static final float TEXT_SIZE_SMALL = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, CoreApplication.getAppContext().getResources().getDisplayMetrics());
    public static final float MARGIN_SMALL = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, CoreApplication.getAppContext().getResources().getDisplayMetrics());

    /**
     * Track currently drawn. It is replaced when the map loads, when recording stops, and when the
     * user trims the track in playback.
     */
    private CCTrack track;

    /**
     * Line width in pixels, derived from 4 dp with the same display metrics as the text sizes.
     */
    private static final float POLYLINE_WIDTH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, CoreApplication.getAppContext().getResources().getDisplayMetrics());

    /**
     * Flipped only when the slide animation ends, so while the panel is moving it still holds the
     * state from before the toggle.
     */
    private boolean panelOpen = false;
    /**
     * Stays null until the map callback in onActivityCreated resolves it from the hosting
     * activity's class.
     */
    private TrackMode mode;

    /**
     * Lets the live-location stream add the start pin on its first batch only. It is reset when
     * the map is cleared after recording stops.
     */
    private boolean startPinAdded = false;

    /**
     * Ensures the camera zooms to the live position only once per drawing. It is reset together
     * with the start-pin flag on redraw.
     */
    private boolean cameraPositioned = false;
    private GoogleMap googleMap;
    private Marker startPin;
    private Marker finishPin;
    private ArrayList<Marker> photoMarkers;

    @Inject
    RecordingController recorder;

    @Inject
    TrackUpdater recordingService;

    @Inject
    LocationSourceManager liveLocations;

    @Inject
    LocalTrackStorage trackRepository;

    @Inject
    SettingsManager settings;

    @Inject
    SchedulerProvider schedulerProvider;

    private SectionsViewModel viewModel;
    @Inject
    SectionsViewModel.SectionsViewModelFactory sectionFactory;

    private Disposable liveDisposable;
    private Disposable recordingDisposable;
    private Disposable analysisDisposable;
    private MapView mapView;

    private Marker startPosition;
    private Marker finishPosition;
    private Marker playbackMarker;
    private Polyline trackPolyline;
    /**
     * Markers for the current analysis tool. Created lazily by switchAnalysisSection and emptied
     * whenever the tool is switched or forced.
     */
    private ArrayList<Marker> analysisMarkers;
    private DistanceMarkerTask distanceTask;
    private HourlyMarkerTask timeTask;
    private DurationMarkerTask durationTask;
    private LocationSource.OnLocationChangedListener locationListener;
    /**
     * Maps each section marker to its section so an info-window tap can open that section's detail
     * screen. Cleared together with analysisMarkers.
     */
    private Map<Marker, AnalysisSectionItem> sectionByMarker = new HashMap<>();

    /**
     * Camera target waiting for the map view to be measured. The layout listener reads this field
     * when it fires, so the latest deferred bounds are used.
     */
    private BoundsPadding pendingBounds;

    private ImageButton playbackButton;
    private ConstraintLayout controlContainer;
    private PlaybackTrimView playbackTrimView;
    /**
     * Trim-range changes are pushed here and to playbackEndSubject, then deduplicated and moved
     * onto the main thread before the trim markers are updated.
     */
    private PublishSubject<CCTrackLocation> playbackStartSubject = PublishSubject.create();
    private PublishSubject<CCTrackLocation> playbackEndSubject = PublishSubject.create();

    /**
     * Collects every Rx subscription this fragment makes, so they can all be cleared in onDestroy.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    public TrackMapFragment() {
    }

    /**
     * Stores the id under "track_id", which history mode reads in onActivityCreated and
     * injectDependencies hands to the section view model factory.
     */
    public static TrackMapFragment newInstance(int trackId) {
        Bundle args = new Bundle();
        args.putInt("track_id", trackId);

        TrackMapFragment fragment = new TrackMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /*
     *********** LIFECYCLE METHODS *************
     */

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Injection must run here, before onActivityCreated uses sectionFactory, recorder and the
        // other injected fields.
        SkiTracksApplication application = (SkiTracksApplication) getContext().getApplicationContext();

        injectDependencies(application.getAppComponent());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // When Play Services are unavailable, bindViews is skipped and mapView stays null, which
        // is why the later lifecycle methods check mapView for null.
        int isAvailable = checkPlayServices(CoreApplication.getAppContext());
        if (isAvailable == ConnectionResult.SUCCESS) {
            view = inflater.inflate(R.layout.frag_map, container, false);
            this.bindViews(view);
        } else {
            view = inflater.inflate(R.layout.map_unavailable_layout, container, false);
            TextView errorTxt = (TextView) view.findViewById(R.id.maps_unavailable_txt_view);
            Button updateButton = (Button) view.findViewById(R.id.maps_unavailable_button);

            // Recoverable errors keep the update button, which opens the Play Services store page;
            // other errors hide the button and show a fixed message.
            if (GooglePlayServicesUtil.isUserRecoverableError(isAvailable)) {
                Timber.i("Maps unavailable but user can fix.");

                updateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
                        try {
                            // Devices without a store app cannot handle the market URI, so the
                            // failure is caught and a toast explains how to get the download.
                            startActivity(updateIntent);
                        } catch (ActivityNotFoundException anfe) {
                            Timber.e(anfe, "No PlayStore installed. Could not install Google play Services.");
                            Toast.makeText(getActivity(), getResources().getString(R.string.play_store_download_prompt), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                Timber.w("Maps unavailable on this device");
                errorTxt.setText(getContext().getString(R.string.maps_unavailable));
                updateButton.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        Timber.d("onDestroy");
        // Disposes the recording and live-location subscriptions and detaches the photo listener
        // before the map and tasks are torn down.
        this.releaseSubscriptions();
        // Dropping the polyline reference makes a later draw create a fresh line instead of
        // editing one from the destroyed map.
        this.trackPolyline = null;
        super.onDestroy();

        if (analysisDisposable != null) {
            analysisDisposable.dispose();
        }

        // Each marker task is cancelled and its reference cleared, so its result callback no
        // longer matches a live task.
        if (distanceTask != null) {
            distanceTask.cancel(true);
            distanceTask = null;
        }

        if (durationTask != null) {
            durationTask.cancel(true);
            durationTask = null;
        }

        if (timeTask != null) {
            timeTask.cancel(true);
            timeTask = null;
        }

        if (mapView != null) {
            mapView.onDestroy();
        }

        disposables.clear();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Timber.d("onActivityCreated");
        // Play Services are checked again because mapView is bound only on the success path of
        // onCreateView.
        final int isAvailable = TrackMapFragment.checkPlayServices(CoreApplication.getAppContext());

        //the view model is scoped to the activity
        viewModel = ViewModelProviders.of(getActivity(), sectionFactory).get(SectionsViewModel.class);

        if (isAvailable == ConnectionResult.SUCCESS) {
            mapView.onCreate(savedInstanceState);

            // Everything below needs a ready map, so track loading and drawing wait for this
            // asynchronous callback.
            mapView.getMapAsync(googleMap -> {
                MapsInitializer.initialize(CoreApplication.getAppContext());

                TrackMapFragment.this.googleMap = googleMap;
                TrackMapFragment.this.googleMap.setLocationSource((LocationSource) TrackMapFragment.this);
                TrackMapFragment.this.googleMap.setMyLocationEnabled(true);
                TrackMapFragment.this.googleMap.setOnInfoWindowClickListener((GoogleMap.OnInfoWindowClickListener) TrackMapFragment.this);
                TrackMapFragment.this.googleMap.getUiSettings().setMapToolbarEnabled(false);
                TrackMapFragment.this.googleMap.setMapType(settings.getMapViewType());

                // Mode is computed only on the first callback, so a later callback keeps the mode
                // chosen first.
                if (mode == null) {
                    mode = TrackMapFragment.this.resolveMode();
                }

                if (mode == TrackMode.RECORDING) {
                    track = recorder.getCurrentTrack();
                } else {
                    // History mode loads the stored track and attaches its location list to the
                    // track segment before drawing, because the overlay reads locations from that
                    // segment.
                    int trackId = TrackMapFragment.this.getArguments().getInt("track_id");
                    track = trackRepository.getTrackById(trackId);
                    track.getTrackSegment().setLocations(trackRepository.getTrackLocations(track));
                    // The playback panel exists only for stored tracks; a track being recorded
                    // gets no playback button.
                    TrackMapFragment.this.showPlaybackPanel();
                }

                // Draw the overlay before subscribing to live data, so live batches append to a
                // line that already holds the stored points.
                TrackMapFragment.this.refreshTrackOverlay();
                TrackMapFragment.this.startLiveTracking();
            });
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Timber.d("onPause");
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Timber.d("onResume");
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    /*
     ************* PUBLIC METHODS *************
     */

    /**
     * Refreshes the track overlay. Also called in {@link TrackMapFragment#onActivityCreated(Bundle)}
     * to show the wiggly line.
     */
    @SuppressLint("NewApi")
    public void refreshTrackOverlay() {
        // Rebuilds the line, pins, analysis markers and photo markers from scratch for the current
        // track and moves the camera to fit the trimmed track.
        List<CCTrackLocation> locations;
        List<LatLng> linePoints;

        //Polyline track
        if (trackPolyline != null) {
            // Removes the old line from the map before a new one is created, so repeated refreshes
            // never stack lines.
            trackPolyline.remove();
        }
        trackPolyline = createTrackPolyline();
        linePoints = trackPolyline.getPoints();

        if (this.track != null) {
            // Only points inside the trimmed start and finish times are drawn and fitted, so a
            // trimmed track shows just its kept part.
            locations = TrackFilter.filterLocations(track.getTrackSegment().getLocations(), track.getTrimmedStart(), track.getTrimmedFinish());

            if (locations.size() > 0) {
                CCTrackLocation startLoc = locations.get(0);

                //Add Pins
                this.addStartPin(track, startLoc.getLatitude(), startLoc.getLongitude(), startLoc.getAltitude());

                //Add the polyLine
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                // One pass both widens the bounds builder and appends the points; the list is then
                // written back with setPoints.
                for (CCTrackLocation gpsPoint : locations) {
                    //For generating the pathway line
                    LatLng latLng = new LatLng(gpsPoint.getLatitude(), gpsPoint.getLongitude());
                    builder.include(latLng);
                    if (linePoints != null) {
                        linePoints.add(latLng);
                    }

                }

                if (trackPolyline != null) {
                    trackPolyline.setPoints(linePoints);
                }

                LatLngBounds bounds = builder.build();

                // moveCameraToBounds throws IllegalStateException if the map has no size yet; the
                // fallback uses the full screen size with zero padding instead of the view's size.
                try {
                    moveCameraToBounds(bounds);
                } catch (IllegalStateException e) {
                    Timber.e(e, "Attempting to move camera to bounds with screen width: %d height: %d", mapView.getMeasuredWidth(), mapView.getMeasuredHeight());
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int width = size.x;
                    int height = size.y;
                    int padding = 0;

                    try {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding));
                    } catch (IllegalStateException e2) {
                        Timber.e(e2, "Attempting to move camera to bounds a second time with screen width: %d height: %d", width, height);
                        //Build an alert to report to the user that the Map didn't render
                        AlertDialog.Builder builder3 = new AlertDialog.Builder(getActivity());
                        builder3.setTitle(getResources().getString(R.string.error)).setMessage(getResources().getString(R.string.maps_loading_error)).setPositiveButton(getResources().getString(R.string.ok), null);
                        builder3.create().show();
                    }
                }

                // The finish pin is added only in history mode, because a track being recorded has
                // no fixed end point.
                if (mode == TrackMode.HISTORY) {
                    CCTrackLocation endLoc = locations.get(locations.size() - 1);
                    this.addFinishPin(track, endLoc.getLatitude(), endLoc.getLongitude(), endLoc.getAltitude());
                }

                // Forced, so the current tool's markers are rebuilt for the redrawn track even
                // though the stored tool type has not changed.
                this.switchAnalysisSection(settings.getMapToolType(), true);
            }

            // Old photo markers are removed and the list is dropped; addPhotoMarker then starts a
            // new list.
            if (photoMarkers != null) {
                for (Marker photoMarker : photoMarkers) {
                    photoMarker.remove();
                }
                photoMarkers = null;
            }

            List<CCTrackPhoto> photos = trackRepository.getTrackPhotos(track);

            if (photos.size() > 0) {
                int photoCount = 1;
                for (CCTrackPhoto photo : photos) {
                    // Only photos with a position get a marker; photoCount still advances, so
                    // marker numbers keep matching the photo's position in the list.
                    if (photo.getLatitude() != 0) {
                        // The title has the form "<photo string> <n>", which onInfoWindowClick
                        // parses back into the photo index, for example "Photo 3" gives 3.
                        String title = String.format("%s %s", getResources().getString(R.string.photo), Integer.toString(photoCount));
                        addPhotoMarker(photo, title);
                    }
                    photoCount++;
                }
            }
        }
    }

    /**
     * Moves the camera to show all the recorded points
     */
    public void reloadStats() {
        // Fits the camera to the whole recorded track, but only while the recorder reports
        // RECORDING.
        this.fitTrackBounds();
        // The stored tool type is passed without force; switchAnalysisSection acts only when the
        // type differs from the stored one or force is set.
        this.switchAnalysisSection(settings.getMapToolType(), false);
    }

    /*
     ************* PRIVATE METHODS ************
     */

    private void injectDependencies(AppComponent baseApplicationComponent) {
        Bundle args = getArguments();
        // trackId stays null when the fragment has no arguments; Bundle.getInt returns 0 when the
        // key is absent but arguments exist.
        Integer trackId = null;
        if (args != null) {
            trackId = args.getInt("track_id");
        }

        // Builds an injector from the app component plus this fragment's module, then fills the
        // @Inject fields of this fragment.
        AnalysisInjector.builder()
                .setAppComponent(baseApplicationComponent)
                .setModule(new SectionFactory(trackId))
                .build().attachTo(this);
    }

    /**
     * Creates the polyline needed to represent the user's track
     */
    private Polyline createTrackPolyline() {
        // Red line of POLYLINE_WIDTH pixels with no points yet. Callers fill in the points, and
        // googleMap must already be set.
        return googleMap.addPolyline(new PolylineOptions()
                .color(Color.RED)
                .width(POLYLINE_WIDTH));
    }

    private TrackMode resolveMode() {
        // History mode applies only when the host is exactly HistoryMapActivity; any other host,
        // subclasses included, gets recording mode.
        if (getActivity().getClass().equals(HistoryMapActivity.class)) {
            return TrackMode.HISTORY;
        } else {
            return TrackMode.RECORDING;
        }
    }

    private void setMapType(final int MapType) {
        // The type is stored in settings only when it actually changes and the map is ready;
        // onActivityCreated reapplies it on the next load.
        if (googleMap != null && googleMap.getMapType() != MapType) {
            googleMap.setMapType(MapType);
            settings.setMapViewType(MapType);
        }
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener locationListener) {
        // The map calls this once the my-location layer is enabled; live batches are then
        // forwarded to this listener to move the location dot.
        this.locationListener = locationListener;
    }

    @Override
    public void deactivate() {
        // Called when the map stops the location layer; live updates are still drawn but no longer
        // sent to the dot.
        this.locationListener = null;
    }

    private void startLiveTracking() {
        // Live subscriptions and photo notifications are started only in recording mode; stored
        // tracks stay static.
        if (mode == TrackMode.RECORDING) {
            this.observeRecordingState();
            this.observeLiveLocations();
            TrackPhotoManager.getInstance().setListener(this);
        }
    }

    private void observeLiveLocations() {
        // Locations are grouped into 300 ms batches. Empty batches, and batches arriving when the
        // recorder is not RECORDING, are dropped. Each batch is copied before it reaches the main
        // thread.
        liveLocations.getLocations()
                .buffer(300L, TimeUnit.MILLISECONDS)
                .filter((Predicate<List<CCTrackLocation>>) list -> list.size() > 0 && mode == TrackMode.RECORDING && recorder.getStateSubject().getValue() == RecordingState.RECORDING)
                .map(list -> new ArrayList<>(list))
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.mainThread())
                .subscribe(new io.reactivex.Observer<List<CCTrackLocation>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        //hold a reference to the subscription so it can be released
                        TrackMapFragment.this.liveDisposable = disposable;
                        TrackMapFragment.this.disposables.add(disposable);
                    }

                    @Override
                    public void onNext(List<CCTrackLocation> locations) {
                        // The first batch after a draw places the start pin at its first location,
                        // for a recording that had no points when the overlay was drawn.
                        if (!startPinAdded) {
                            CCTrackLocation startLoc = locations.get(0);
                            TrackMapFragment.this.addStartPin(track, startLoc.getLatitude(), startLoc.getLongitude(), startLoc.getAltitude());
                        }

                        //Add new points to the polyline
                        if (trackPolyline == null) {
                            trackPolyline = TrackMapFragment.this.createTrackPolyline();
                        }
                        List<LatLng> linePoints = trackPolyline.getPoints();

                        for (CCTrackLocation gpsPoint : locations) {
                            //For generating the pathway line
                            LatLng latLng = new LatLng(gpsPoint.getLatitude(), gpsPoint.getLongitude());
                            linePoints.add(latLng);
                        }

                        trackPolyline.setPoints(linePoints);

                        if (locationListener != null) {
                            // Only the first location of each batch moves the location dot, so
                            // within a 300 ms batch the earliest fix is shown.
                            locationListener.onLocationChanged(locations.get(0).toLocation());

                            if (!cameraPositioned && mode == TrackMode.RECORDING) {
                                int isAvailable = checkPlayServices(CoreApplication.getAppContext());
                                if (isAvailable == ConnectionResult.SUCCESS) {
                                    // Zoom level 15 centres on the live position once.
                                    // cameraPositioned is set even if Play Services fail, so the
                                    // zoom is not retried.
                                    TrackMapFragment.this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(locations.get(0).getLatitude(), locations.get(0).getLongitude()), 15));
                                }
                                cameraPositioned = true;
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "Failed to observe recording locations");
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void observeRecordingState() {
        // Only STOPPED states pass the filter, and each one triggers a full redraw of the finished
        // track.
        this.recordingDisposable = recorder.getStateSubject()
                .filter((Predicate<RecordingState>) state -> state == RecordingState.STOPPED)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.mainThread()).subscribe((Consumer<RecordingState>) recordingState -> TrackMapFragment.this.redrawTrackOnMainThread(),
                        (Consumer<Throwable>) throwable -> Timber.e(throwable, "Something went wrong when observing recording state"));
        disposables.add(recordingDisposable);
    }

    private void releaseSubscriptions() {
        if (this.recordingDisposable != null) {
            this.recordingDisposable.dispose();
        }
        if (this.liveDisposable != null) {
            this.liveDisposable.dispose();
        }

        // Detaches this fragment from the shared photo manager so new photos no longer call
        // onPhotoAdded.
        TrackPhotoManager.getInstance().clearListener();
    }

    private void redrawTrackOnMainThread() {
        //Grab a reference to the current track
        final CCTrack track = recorder.getCurrentTrack();

        // Posting to the main looper runs the redraw after the current main-thread work completes.
        Handler handler = new Handler(Looper.getMainLooper());

        // Posting puts the redraw on the main thread; googleMap.clear() clears every marker and line,
        // so the pin flag and camera flag are reset to match.
        handler.post(() -> {
            TrackMapFragment.this.startPinAdded = false;
            googleMap.clear();
            trackPolyline = googleMap.addPolyline(new PolylineOptions()
                    .color(Color.RED)
                    .width(POLYLINE_WIDTH));
            TrackMapFragment.this.track = track;
            TrackMapFragment.this.cameraPositioned = false;
            TrackMapFragment.this.refreshTrackOverlay();
        });
    }

    /**
     * Called only when the map layout was inflated; the fallback layout has none of these views.
     */
    private void bindViews(View view) {
        controlContainer = (ConstraintLayout) view.findViewById(R.id.cl_mf_container);
        mapView = (MapView) view.findViewById(R.id.map_view_track);

        View mapType = view.findViewById(R.id.ib_mf_type);
        // The type picker and the analysis picker both open dialogs whose callbacks return null
        // because they are Kotlin unit-returning lambdas.
        mapType.setOnClickListener(v -> showTypePicker());
        View analysisType = view.findViewById(R.id.ib_mf_analysis);
        analysisType.setOnClickListener(v -> showAnalysisPicker());

        playbackButton = (ImageButton) view.findViewById(R.id.ib_mf_playback);
        playbackButton.setOnClickListener(view12 -> TrackMapFragment.this.togglePlaybackPanel());

        playbackTrimView = view.findViewById(R.id.pv_mf_playback);
    }

    private void showTypePicker() {
        // The picker needs the current map type, so it does nothing until the map is ready.
        if (googleMap == null) {
            return;
        }
        MapDialogs.INSTANCE.showMapTypeDialog(getContext(), googleMap.getMapType(), integer -> {
            setMapType(integer);
            return null;
        });
    }

    private void showAnalysisPicker() {
        StatType selectedAnalysis = settings.getMapToolType();

        // The picked type goes through switchAnalysisSection unforced, so picking the current tool
        // again leaves its markers as they are.
        MapDialogs.INSTANCE.showAnalysisDialog(getContext(), selectedAnalysis, type -> {
            TrackMapFragment.this.switchAnalysisSection(type, false);
            return null;
        });
    }

    /**
     * Helper method to add a pin to the googleMap
     *
     * @param lat       the start point latitude coord
     * @param lon       the start point longitude coord
     */
    private void addStartPin(CCTrack track, double lat, double lon, double altitude) {
        Timber.d("Adding Start Pin With Lat: %f Lon: %f Alt: %f", lat, lon, altitude);
        if (startPin != null) {
            startPin.remove();
            startPin = null;
        }
        // Fallback title without a localised prefix, used when the resources lookup below throws
        // IllegalStateException.
        String markerTitle = String.format("%s %s", "Start ", track.getName());
        try {
            markerTitle = String.format("%s %s", getResources().getString(R.string.start), track.getName());
        } catch (IllegalStateException e) {
            Timber.e(e, "Adding start pin");
        }
        String markerSnippet = UnitConverter.formatDistance(altitude);

        // Snippet is the short trimmed-start date-time followed directly by the formatted
        // altitude, with no separator added here.
        markerSnippet = String.format("%s%s", TimeFormats.formatDateTimeShort(track.getTrimmedStart(), track.getTz()), markerSnippet);

        this.startPin = addPin(R.drawable.ic_map_start, markerTitle, markerSnippet, lat, lon);
        // Marks the pin as placed so the live stream does not add it again.
        this.startPinAdded = true;
    }

    /**
     * Result callback of DistanceMarkerTask. Markers are dropped if the user has switched to
     * another tool since the task started.
     */
    void onDistanceMarkers(ArrayList<MarkerOptions> markerOptions) {
        if (markerOptions != null && settings.getMapToolType() == StatType.DISTANCE) {
            this.addMarkers(markerOptions);
        }
        // Clearing the reference marks the task as finished; onDestroy cancels only tasks still
        // referenced.
        distanceTask = null;
    }

    /**
     * Result callback of DurationMarkerTask; it follows the same tool check and reference reset as
     * the distance callback.
     */
    void onDurationMarkers(ArrayList<MarkerOptions> markerOptions) {
        if (markerOptions != null && settings.getMapToolType() == StatType.DURATION) {
            this.addMarkers(markerOptions);
        }
        durationTask = null;
    }

    /**
     * Result callback of HourlyMarkerTask; markers are kept only if TIME is still the stored tool.
     */
    void onTimeMarkers(ArrayList<MarkerOptions> markerArray) {
        if (markerArray != null && settings.getMapToolType() == StatType.TIME) {
            this.addMarkers(markerArray);
        }

        timeTask = null;
    }

    private void addMarkers(ArrayList<MarkerOptions> markerArray) {
        // analysisMarkers is expected to exist already, because switchAnalysisSection creates it
        // before starting any task.
        if (googleMap != null && markerArray.size() > 0) {
            for (MarkerOptions marker : markerArray) {
                analysisMarkers.add(googleMap.addMarker(marker));
            }
        }
    }

    /*
        Helper method for adding a start or finish pin
     */
    private Marker addPin(int resourceId, String markerTitle, String markerSnippet, double lat, double lon) {
        // zIndex 3 draws pins above the trim and playback markers at 2. A pin is created hidden
        // while a visible trim start marker is on the map.
        return googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(lat, lon))
                .title(markerTitle)
                .snippet(markerSnippet)
                .icon(BitmapDescriptorFactory.fromResource(resourceId))
                .draggable(false)
                .zIndex(3f)
                .visible(startPosition == null || !startPosition.isVisible()));
    }

    private void addFinishPin(CCTrack track, double lat, double lon, double altitude) {

        Timber.d("Adding Finish Pin With Lat: %f Lon: %f Alt: %f", lat, lon, altitude);

        if (finishPin != null) {
            finishPin.remove();
            finishPin = null;
        }

        // Unlike addStartPin, there is no fallback here; the title always uses the localised
        // finish string.
        String markerTitle = String.format("%s %s", getResources().getString(R.string.finish), track.getName());
        String markerSnippet = UnitConverter.formatDistance(altitude);
        markerSnippet = String.format("%s%s", TimeFormats.formatDateTimeShort(track.getTrimmedFinish(), track.getTz()), markerSnippet);

        finishPin = addPin(R.drawable.ic_map_stop, markerTitle, markerSnippet, lat, lon);
    }

    private void addPhotoMarker(CCTrackPhoto photo, String title) {
        if (photoMarkers == null) {
            photoMarkers = new ArrayList<>();
        }

        // The local copy shadows the field; both refer to the same list.
        ArrayList<Marker> photoMarkers = TrackMapFragment.this.photoMarkers;

        // Anchored at its centre so the photo icon sits on the photo's position. The snippet is
        // the photo time plus its altitude.
        photoMarkers.add(googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(photo.getLatitude(), photo.getLongitude()))
                .title(title)
                .snippet(String.format("%s%s", TimeFormats.formatDateTimeShort(photo.getTimestamp(), track.getTz()), UnitConverter.formatDistance(photo.getAltitude())))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_photo_marker))
                .anchor(0.5f, 0.5f)
                .draggable(false)));
    }

    private void fitTrackBounds() {
        if (track != null && recorder.getStateSubject().getValue() == RecordingState.RECORDING) {
            // The bounding box may be null, for example with no locations; in that case the camera
            // is left where it is.
            LatLngBounds2 trackBounds = GeoUtils.boundingBox(track.getLocations());
            if (trackBounds != null) {
                LatLngBounds globalBounds = new LatLngBounds(new LatLng(trackBounds.minLatitude, trackBounds.minLongitude), new LatLng(trackBounds.maxLatitude, trackBounds.maxLongitude));
                moveCameraToBounds(globalBounds);
            }
        }
    }

    private void moveCameraToBounds(LatLngBounds latLngBounds) {
        // Bounds cannot be fitted to an unmeasured view, so the move is deferred to the first
        // layout pass with 50 px padding.
        if (mapView.getMeasuredWidth() == 0) {
            ViewTreeObserver observer = mapView.getViewTreeObserver();
            pendingBounds = new BoundsPadding(latLngBounds, 50);
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself after the first layout pass, so each deferral
                    // moves the camera once.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(pendingBounds.bounds, mapView.getMeasuredWidth(), mapView.getMeasuredHeight(), pendingBounds.padding));
                    mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        } else {
            // A direct move clears any deferred bounds. The padding of 50 px is applied on each
            // side of the measured view.
            pendingBounds = null;
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, mapView.getMeasuredWidth(), mapView.getMeasuredHeight(), 50));
        }
    }

    private void startPlayback() {
        // The playback listener moves the playback marker. The trim listener feeds the trim
        // subjects and, once a trim is saved, swaps in the trimmed track.
        playbackTrimView.attachTrack(track, new PlaybackController.PlaybackListener() {
            @Override
            public void onPlaybackUpdate(CCTrackLocation item, double progress, boolean showsAnimation) {
                Timber.d("Playback update");
                updatePlaybackMarker(item);
            }
        }, new TrimController.TrimListener() {
            @Override
            public void onTrimRangeChanged(kotlin.Pair<Double, CCTrackLocation> start, kotlin.Pair<Double, CCTrackLocation> end) {
                playbackStartSubject.onNext(start.getSecond());
                playbackEndSubject.onNext(end.getSecond());
            }

            @Override
            public void onTrackTrimmed(CCTrack trimmedTrack) {
                // The trimmed track replaces the drawn one and the host is told the data changed,
                // so the redraw shows only the kept range.
                track = trimmedTrack;
                getActivity().setResult(Activity.RESULT_OK);
                refreshTrackOverlay();
            }
        }, trackRepository, recordingService);

        playbackTrimView.setListener(new PlaybackTrimView.PlaybackTrimListener() {
            @Override
            public void onTrimDeactivated() {
                // Leaving trim mode hides the pins and the playback marker and shows the trim
                // start and finish markers. This assumes the pins and the playback marker already
                // exist.
                playbackMarker.setVisible(false);
                startPin.setVisible(false);
                finishPin.setVisible(false);

                if (startPosition != null) {
                    startPosition.setVisible(true);
                }

                if (finishPosition != null) {
                    finishPosition.setVisible(true);
                }
            }

            @Override
            public void onTrimActivated() {
                // The playback marker is shown again only while the panel is open. The trim
                // markers are hidden and the real pins return.
                if (panelOpen) {
                    playbackMarker.setVisible(true);
                }
                hidePlaybackMarkers();
                startPin.setVisible(true);
                finishPin.setVisible(true);
            }
        });

        // Both subscriptions go into disposables, so they end with the fragment in onDestroy.
        disposables.addAll(playbackObservable(playbackStartSubject)
                .subscribe((Consumer<CCTrackLocation>) TrackMapFragment.this::updateStartPosition), playbackObservable(playbackEndSubject)
                .subscribe((Consumer<CCTrackLocation>) TrackMapFragment.this::updateFinishPosition));
    }

    private Observable<CCTrackLocation> playbackObservable(PublishSubject<CCTrackLocation> subject) {
        // distinctUntilChanged skips repeated equal locations, so dragging within the same point
        // does not move the marker again.
        return subject
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Creates the marker on first use at zIndex 2; later calls move it and make it visible again
     * if it was hidden.
     */
    private Marker updateMarker(Marker marker, CCTrackLocation newPosition, int iconResId) {
        if (marker == null) {
            marker = googleMap
                    .addMarker(new MarkerOptions()
                            .position(new LatLng(newPosition.getLatitude(), newPosition.getLongitude()))
                            .icon(BitmapDescriptorFactory.fromResource(iconResId))
                            .draggable(false)
                            .zIndex(2f));
        } else {
            marker.setPosition(new LatLng(newPosition.getLatitude(), newPosition.getLongitude()));

            if (!marker.isVisible()) {
                marker.setVisible(true);
            }
        }

        return marker;
    }

    private void updateStartPosition(CCTrackLocation location) {
        this.startPosition = updateMarker(startPosition, location, R.drawable.ic_map_start);
    }

    private void updateFinishPosition(CCTrackLocation location) {
        this.finishPosition = updateMarker(finishPosition, location, R.drawable.ic_map_stop);
    }

    private void updatePlaybackMarker(CCTrackLocation location) {
        // The first playback marker is visible only if the panel is already open.
        if (playbackMarker == null) {
            Timber.d("Moving to location for first time");
            playbackMarker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(location.getLatitude(), location.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_playback_position))
                    .anchor(0.5f, 0.5f)
                    .draggable(false)
                    .zIndex(2f)
                    .visible(panelOpen));
        } else {
            Timber.d("Updating existing markers visibility");
            playbackMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
            if (!playbackMarker.isVisible()) {
                // A hidden playback marker is reshown only when a trim start marker exists and is
                // hidden, so it stays off while trim markers are shown.
                playbackMarker.setVisible(startPosition != null && !startPosition.isVisible());
            }
        }
    }

    private void switchAnalysisSection(StatType type, boolean force) {
        // Work happens only when the type changes or force is set. The old markers and their
        // section mapping are removed before new ones are requested.
        if (settings.getMapToolType() != type || force) {
            if (analysisMarkers != null) {
                if (analysisMarkers.size() > 0) {
                    for (Marker marker : analysisMarkers) {
                        marker.remove();
                    }

                    sectionByMarker.clear();
                    analysisMarkers.clear();
                }
            } else {
                analysisMarkers = new ArrayList<>();
            }

            if (track != null) {
                // Types other than the four handled cases leave the map without analysis markers
                // and keep the stored tool type unchanged.
                switch (type) {
                    case DISTANCE:
                        // The section observer is detached whenever a marker task is chosen, so
                        // late section data cannot add markers for the wrong tool.
                        viewModel.getDistanceSections().removeObserver(sectionsObserver);
                        distanceTask = new DistanceMarkerTask(this);
                        distanceTask.execute(new TrackTaskParameter(
                                track,
                                TrackFilter.filterLocations(
                                        trackRepository.getTrackLocations(track),
                                        track.getTrimmedStart(),
                                        mode == TrackMode.RECORDING ? track.getStartDate() + recorder.getElapsedSince(Clock.Companion.getClock().getNow()) : track.getTrimmedFinish()), null));
                        // The tool type is stored right after the task starts, and the task
                        // callback checks it before adding markers.
                        settings.setMapToolType(StatType.DISTANCE);
                        break;
                    case DURATION:
                        viewModel.getDistanceSections().removeObserver(sectionsObserver);
                        durationTask = new DurationMarkerTask(this, mode);
                        durationTask.execute(new TrackTaskParameter(
                                track,
                                TrackFilter.filterLocations(
                                        trackRepository.getTrackLocations(track),
                                        track.getTrimmedStart(),
                                        mode == TrackMode.RECORDING ? track.getStartDate() + recorder.getElapsedSince(Clock.Companion.getClock().getNow()) : track.getTrimmedFinish()),
                                Double.valueOf(mode == TrackMode.RECORDING ? recorder.getElapsedSince(Clock.Companion.getClock().getNow()) : track.getDuration())));
                        settings.setMapToolType(StatType.DURATION);
                        break;
                    case TIME:
                        viewModel.getDistanceSections().removeObserver(sectionsObserver);
                        timeTask = new HourlyMarkerTask(this, mode);
                        timeTask.execute(new TrackTaskParameter(
                                track,
                                TrackFilter.filterLocations(
                                        trackRepository.getTrackLocations(track),
                                        track.getTrimmedStart(),
                                        mode == TrackMode.RECORDING ? track.getStartDate() + recorder.getElapsedSince(Clock.Companion.getClock().getNow()) : track.getTrimmedFinish()),
                                Double.valueOf(mode == TrackMode.RECORDING ? recorder.getElapsedSince(Clock.Companion.getClock().getNow()) : track.getDuration())));
                        settings.setMapToolType(StatType.TIME);
                        break;
                    case ANALYSIS:
                        // Sections come from the view model's LiveData. showAnalysisSections
                        // removes this observer on its first call, so each switch uses one
                        // emission.
                        viewModel.getDistanceSections().observe(this, sectionsObserver);
                        settings.setMapToolType(StatType.ANALYSIS);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void showAnalysisSections(List<AnalysisSectionItem> newItems) {
        // Detaching first means only this emission is drawn; the next switch to ANALYSIS observes
        // again.
        viewModel.getDistanceSections().removeObserver(sectionsObserver);

        // The marker options and bitmaps are built on the computation scheduler; only adding
        // markers to the map happens on the main thread.
        Single.just(new ArrayList<>(newItems))
                .map(items -> {
                    List<CCTrackLocation> locations = trackRepository.getTrackLocations(track);
                    List<Pair<AnalysisSectionItem, MarkerOptions>> markers = new ArrayList<>();
                    Map<WinterActivityType, Integer> countMap = new HashMap<>();

                    for (AnalysisSectionItem item : items) {
                        List<CCTrackLocation> sectionLocations = TrackFilter.filterLocations(
                                locations,
                                item.getSection().getStartTime(),
                                item.getSection().getStartTime() + item.getSection().getMetrics().getDuration());

                        // Sections with fewer than two locations in their time window, or zero
                        // duration, get no marker, because no midpoint can be placed.
                        if (sectionLocations.size() < 2 || item.getSection().getMetrics().getDuration() == 0) {
                            continue;
                        }

                        // The marker sits at the location reached after half the section's
                        // distance, so a 1200 m run is marked at about 600 m along it.
                        CCTrackLocation middleLocation = LocationFormatKt.locationAtDistance(
                                sectionLocations, item.getSection().getMetrics().getDistance() / 2);

                        if (middleLocation == null) continue;

                        // Numbering is counted per activity type. For example, run, lift, run
                        // gives run 1, lift 1, run 2.
                        Integer previousRunCount = countMap.get(item.getSection().getType());
                        Integer runNumber = previousRunCount == null ? 1 : previousRunCount + 1;
                        countMap.put(item.getSection().getType(), runNumber);

                        String speedUnit = getString(AppPreferences.isMetricUnits()
                                ? R.string.kmh
                                : R.string.mph_caps);
                        String text;
                        // Ascending sections show the average speed and the vertical; others show
                        // the maximum speed and the distance, each in metric or imperial units.
                        if (item.getSection().getType().isAscending()) {
                            String heightUnit = getString(AppPreferences.isMetricUnits()
                                    ? R.string.m
                                    : R.string.ft);
                            text = String.format(Locale.getDefault(), "%s %s:%.1f %s %s:%.1f %s",
                                    TimeFormats.formatHourMinute(item.getSection().getStartTime(), track.getTz()),
                                    getString(R.string.avg),
                                    UnitsKt.msTo(item.getSection().getMetrics().getAverageSpeed(), AppPreferences.isMetricUnits()),
                                    speedUnit,
                                    getString(R.string.vert),
                                    UnitsKt.metersUsing(item.getSection().getMetrics().getVertical(), AppPreferences.isMetricUnits()),
                                    heightUnit);
                        } else {
                            String distanceUnit = getString(AppPreferences.isMetricUnits()
                                    ? R.string.km
                                    : R.string.mi);
                            text = String.format(Locale.getDefault(), "%s %s:%.1f %s %s:%.1f %s",
                                    TimeFormats.formatHourMinute(item.getSection().getStartTime(), track.getTz()),
                                    getString(R.string.max_caps),
                                    UnitsKt.msTo(item.getSection().getMetrics().getMaxSpeed(), AppPreferences.isMetricUnits()),
                                    speedUnit,
                                    getString(R.string.dist),
                                    UnitsKt.metersTo(item.getSection().getMetrics().getDistance(), AppPreferences.isMetricUnits()),
                                    distanceUnit);
                        }
                        // Ascents and ski lifts are drawn as lift markers; every other type is
                        // drawn as a run marker.
                        CCAnalysisSection.SectionKind sectionKind =
                                item.getSection().getType() == WinterActivityType.WINTER_ASCENT ||
                                        item.getSection().getType() == WinterActivityType.WINTER_SKI_LIFT
                                        ? CCAnalysisSection.SectionKind.LIFT
                                        : CCAnalysisSection.SectionKind.RUN;

                        Bitmap bitmap = BitmapUtils.createMarker(sectionKind, runNumber, item.getActivity());

                        MarkerOptions moptions = new MarkerOptions();
                        moptions.title(item.getSection().getName());
                        moptions.position(new LatLng(middleLocation.getLatitude(), middleLocation.getLongitude()));
                        moptions.snippet(text);

                        com.google.android.gms.maps.model.BitmapDescriptor image = BitmapDescriptorFactory.fromBitmap(bitmap);

                        moptions.icon(image);

                        double anchorV;

                        // Alpine ski runs are anchored at the icon's centre; other markers are
                        // anchored at the bottom centre, so their point rests on the track.
                        if (item.getSection().getType() == WinterActivityType.WINTER_SKI_RUN
                                && item.getActivity().isAlpine()) {
                            anchorV = 0.5;
                        } else {
                            anchorV = 1;
                        }
                        moptions.anchor(0.5f, (float) anchorV);

                        markers.add(new Pair<>(item, moptions));
                    }

                    return markers;
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<List<Pair<AnalysisSectionItem, MarkerOptions>>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // Kept so onDestroy can dispose an unfinished build; it is also added to
                        // disposables.
                        analysisDisposable = disposable;
                        disposables.add(disposable);
                    }

                    @Override
                    public void onSuccess(List<Pair<AnalysisSectionItem, MarkerOptions>> list) {
                        for (Pair<AnalysisSectionItem, MarkerOptions> result : list) {

                            Marker marker = googleMap.addMarker(result.second);
                            // Linking each marker to its item lets onInfoWindowClick open the
                            // section details.
                            sectionByMarker.put(marker, result.first);

                            analysisMarkers.add(marker);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "Failed to show ascent descent section items");
                    }
                });
    }

    /**
     * Method reference that switchAnalysisSection attaches to and detaches from the view model's
     * sections.
     */
    private final Observer<List<AnalysisSectionItem>> sectionsObserver = this::showAnalysisSections;

    private void togglePlaybackPanel() {
        float deltaY;
        float controlsDeltaY;

        //Close the panel here
        if (panelOpen) {
            // Closing slides the panel from 0 to minus its height. Opening slides it from minus
            // its height to 0. For a 200 px panel, the button's top margin changes by -200 when
            // closing and by +200 when opening.
            deltaY = 0;
            controlsDeltaY = -playbackTrimView.getHeight();

            if (playbackMarker != null) {
                playbackMarker.setVisible(false);
            }
        } else {
            //Move this animation up
            deltaY = -playbackTrimView.getHeight();
            controlsDeltaY = playbackTrimView.getHeight();
            if (playbackMarker != null) {
                playbackMarker.setVisible(true);
            }
            // The panel is made visible before the opening slide starts, so the animation is seen.
            playbackTrimView.setVisibility(View.VISIBLE);
        }

        Animation animation = createSlideAnimation(deltaY, deltaY + controlsDeltaY);

        playbackTrimView.startAnimation(animation);
        // The button margin moves by the same amount as the panel, over the same 400 ms, so the
        // controls move with it.
        animatePlaybackControls((int) (controlsDeltaY));
    }

    /**
     * Dagger module made per fragment so the view model factory gets this fragment's track id and
     * a label formatter built from its context.
     */
    @Module
    class SectionFactory {
        private Integer trackId;

        SectionFactory(Integer trackId) {
            this.trackId = trackId;
        }

        @Provides
        SectionsViewModel.SectionsViewModelFactory createSection(final SchedulerProvider schedulerProvider,
                                                                 final RecordingController recordingController,
                                                                 final LocalTrackStorage trackStorage,
                                                                 final TrackReprocessor trackReprocessor) {
            // Needs an attached fragment: injection runs in onCreate, when getContext is
            // available.
            Context context = getContext();
            SectionLabelFormatter labelFormatter = new SectionLabelFormatter(context);

            DistanceSectionAnalysis distance = new DistanceSectionAnalysis(labelFormatter);
            TimeSectionAnalysis time = new TimeSectionAnalysis(labelFormatter);

            return new SectionsViewModel.SectionsViewModelFactory(trackId,
                    schedulerProvider,
                    recordingController,
                    trackStorage,
                    trackReprocessor,
                    distance,
                    time);
        }
    }

    private void animatePlaybackControls(int yDelta) {

        ConstraintSet constraints = new ConstraintSet();
        // Starts from the container's current constraints and changes only the playback button's
        // top margin.
        constraints.clone(controlContainer);

        ConstraintLayout.LayoutParams buttonlayoutParams = (ConstraintLayout.LayoutParams) playbackButton.getLayoutParams();
        int startTop = buttonlayoutParams.topMargin;

        Transition transition = new AutoTransition();
        transition.setDuration(400L);
        ((TransitionSet) transition).setInterpolator(new AccelerateDecelerateInterpolator());
        // The delayed transition animates the margin change applied next to the container.
        TransitionManager.beginDelayedTransition(controlContainer, transition);

        constraints.setMargin(R.id.ib_mf_playback, ConstraintSet.TOP, startTop + yDelta);
        constraints.applyTo(controlContainer);
    }

    private TranslateAnimation createSlideAnimation(float startY, float endY) {
        TranslateAnimation animSlideUpDown = new TranslateAnimation(0, 0, startY, endY);
        animSlideUpDown.setDuration(400);
        animSlideUpDown.setInterpolator(new AccelerateDecelerateInterpolator());
        // fillAfter keeps the panel at its end position after the animation, since the animation
        // does not move the view's layout position.
        animSlideUpDown.setFillAfter(true);
        animSlideUpDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The button is disabled during the slide, so a second tap cannot start a toggle
                // before panelOpen has flipped.
                playbackButton.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                panelOpen = !panelOpen;

                // Closing also ends trim mode and hides the trim markers.
                if (!panelOpen) {
                    TrackMapFragment.this.playbackTrimView.setTrimmed(false);
                    hidePlaybackMarkers();
                }

                playbackButton.setEnabled(true);

                if (playbackMarker != null) {
                    playbackMarker.setVisible(panelOpen);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return animSlideUpDown;
    }

    private void showPlaybackPanel() {
        // In history mode the my-location button is hidden, because a stored track has no live
        // position.
        TrackMapFragment.this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        playbackButton.setVisibility(View.VISIBLE);

        ConstraintSet constraints = new ConstraintSet();
        constraints.clone(controlContainer);
        // Places the map-type button 10 dp below the playback button now that the playback button
        // is visible.
        constraints.connect(R.id.ib_mf_type, ConstraintSet.TOP, R.id.ib_mf_playback, ConstraintSet.BOTTOM,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
        controlContainer.setConstraintSet(constraints);

        // The panel is wired up at once, so playback markers can appear as soon as the panel
        // opens.
        TrackMapFragment.this.startPlayback();
    }

    private void hidePlaybackMarkers() {
        if (startPosition != null) {
            startPosition.setVisible(false);
        }

        if (finishPosition != null) {
            finishPosition.setVisible(false);
        }
    }

    /**
     * Turns seconds into whole hours padded to two digits. For example, 7200 gives "02" and 43200
     * gives "12"; the parameter is used as seconds despite its name.
     */
    static String formatHours(int hour) {
        String answer = String.valueOf(hour / 3600);

        answer = Integer.parseInt(answer) < 10 ? String.format(Locale.getDefault(), "%d%d", 0, Integer.parseInt(answer)) : answer;

        return answer;
    }

    /**
     * DISTANCE returns the unit name. DURATION returns the minutes within the hour, padded to two
     * digits. Every other type returns null.
     */
    static String formatAxisLabel(StatType statType, int axisInterval) {
        Resources resources = CoreApplication.getAppContext().getResources();
        switch (statType) {
            case DISTANCE:
                return AppPreferences.isMetricUnits() ? resources.getString(R.string.km) : resources.getString(R.string.mi);
            case DURATION:
                // Seconds become minutes, then whole hours are removed. For example, 5400 gives 90
                // and then 30, which returns "30"; 300 returns "05".
                int count = axisInterval / 60;
                Timber.d("Count: %d interval: %d", count, axisInterval);
                while (count >= 60) {
                    count -= 60;
                }

                String answer = String.valueOf(count);

                answer = Integer.parseInt(answer) < 10 ? String.format(Locale.getDefault(), "%d%d", 0, Integer.parseInt(answer)) : answer;

                return answer;
        }

        return null;
    }

    private static int checkPlayServices(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Resources res = TrackMapFragment.this.getResources();

        // Photo markers are recognised by the localised photo word in their title; the rest of the
        // title is parsed as the photo's number.
        if (marker.getTitle().contains(res.getString(R.string.photo))) {
            Timber.d("Photo info window pressed");
            int startIndex = Integer.valueOf(marker.getTitle().replace(res.getString(R.string.photo), "").replace(" ", ""));
            if (mapView != null) {
                // The playback marker is dropped before leaving, so playback creates it again when
                // the user returns.
                clearPlaybackMarker();
                Intent photosIntent = PhotoActivity.createIntentForPhoto(getContext(), track.getId(), startIndex);
                // SINGLE_TOP reuses an existing photo screen at the top of the stack instead of
                // stacking a new copy.
                photosIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(photosIntent);
            }
        } else if (sectionByMarker.containsKey(marker)) {
            // Section markers open the detail screen for their section, activity and timezone.
            AnalysisSectionItem item = sectionByMarker.get(marker);
            AnalysisSectionDisplayActivity.Companion launcher = AnalysisSectionDisplayActivity.Companion;
            startActivity(launcher.createIntent(
                    getContext(),
                    new AnalysisSectionDisplayActivity.Configuration(
                            item.getSection(),
                            item.getActivity(),
                            item.getTimezone())));
        }
    }

    @Override
    public void onPhotoAdded() {
        // The newest photo is taken as the last in the list. Its number is the list size, matching
        // the numbering in refreshTrackOverlay.
        if (mode == TrackMode.RECORDING) {
            List<CCTrackPhoto> photos = trackRepository.getTrackPhotos(track);
            addPhotoMarker(photos.get(photos.size() - 1), getResources().getString(R.string.photo) + " " + photos.size());
        }
    }

    private void clearPlaybackMarker() {
        if (playbackMarker != null) {
            if (playbackMarker.isVisible()) {
                // The marker is removed from the map only if visible. The reference is dropped in
                // both cases, so the next playback update creates a new marker.
                playbackMarker.remove();
            }
            playbackMarker = null;
        }
    }

    interface TrackAttachListener {
        void attachTo(TrackMapFragment fragment);
    }

    /**
     * TrackMode This enum defines which mode the activity is currently in.
     */
    public enum TrackMode {
        RECORDING,
        HISTORY,
        LOADING
    }

    /**
     * Holds deferred camera bounds and their padding until the map view has been measured.
     */
    private class BoundsPadding {
        private final int padding;
        private final LatLngBounds bounds;

        BoundsPadding(LatLngBounds bounds, int padding) {
            this.bounds = bounds;
            this.padding = padding;
        }
    }
}
