/*
 * Shows one recorded track from the history: its name, description, statistics, start and finish
 * times, and an altitude-over-distance graph. onCreateView binds the views and builds the graph
 * style and both axes, then fills the graph data. After that, updateActivityIcon picks the icon
 * and title set for the activity type, and displayTrack writes the stats; all of it is read from
 * SessionManager's current track. Graph points are built incrementally: updateGraphData keeps the
 * running distance and smoothed altitude in fields and appends only the points beyond those
 * already stored. The data reaches the graph view only once the view reports ready through
 * onGraphReady.
 */
package com.telrivik.skitracks.history;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telrivik.graphs.AxisType;
import com.telrivik.graphs.GraphAxis;
import com.telrivik.graphs.GraphData;
import com.telrivik.graphs.GraphListener;
import com.telrivik.graphs.GraphStyle;
import com.telrivik.graphs.SSGraphView;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.model.ActivityType;
import com.telrivik.skitracks.model.SkiTrack;
import com.telrivik.skitracks.model.TrackDataListener;
import com.telrivik.skitracks.model.TrackPoint;
import com.telrivik.skitracks.model.TrackStats;
import com.telrivik.skitracks.singletons.SessionManager;
import com.telrivik.skitracks.singletons.SkiTracksApplication;
import com.telrivik.skitracks.utils.AxisScaler;
import com.telrivik.skitracks.utils.DateFormatter;
import com.telrivik.skitracks.utils.DistanceUtils;
import com.telrivik.skitracks.utils.DurationFormatter;
import com.telrivik.skitracks.utils.FontFitTextView;
import com.telrivik.skitracks.utils.UnitConverter;
import com.telrivik.skitracks.utils.UnitSettings;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class HistoryTrackFragment extends Fragment implements GraphListener, TrackDataListener
{
	// Constants
	public static final float graphHeightPx       = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 78, SkiTracksApplication.getAppContext().getResources().getDisplayMetrics());

	// UI elements
    //-------------------------------------------------------------------------------------------------------------
	private FontFitTextView trackName;
	private FontFitTextView trackDescription;
	
	private TextView speedValue;
	private TextView avgDescentValue;
	private TextView distanceValue;
	private TextView ascentValue;
	private TextView verticalValue;
	private TextView ascent2Value;
	private TextView totalVerticalValue;
	private TextView totalAscentValue;
	private TextView deltaAltValue;
	private TextView maxAltValue;
	private TextView minAltValue;
	private TextView runsValue;
	private TextView slopeValue;
	
	private TextView durationValue;
	private TextView startDateValue;
	private TextView finishDateValue;
	
	private TextView mphLabel;
	private TextView kmhLabel;
	private TextView milesLabel;
	private TextView kilometreLabel;
	private TextView feetLabel;
	private TextView metreLabel;
	private TextView feet2Label;
	private TextView metre2Label;
	
	// Graph
    //-------------------------------------------------------------------------------------------------------------
	public SSGraphView graphView;
	public GraphAxis altitudeSeries;
	public GraphAxis distanceSeries;
	public GraphStyle graphStyle;

	/**
	 * Points accumulated so far; updateGraphData appends to it, and refreshGraphSource hands it to
	 * graphView or drops it when asked to clear.
	 */
	private GraphData graphData;
	
	/**
	 * Running state carried between updateGraphData calls: smoothedSpeed holds the smoothed
	 * altitude of the last processed point and totalDistance the distance summed from the first
	 * point, so a later call continues where the previous one stopped.
	 */
	private double smoothedSpeed;
	private double totalDistance;
	
	/**
	 * False until the graph view first reports ready after onCreateView; it guards onGraphReady so
	 * the data source is attached once per created view.
	 */
	private boolean graphReady;
	/**
	 * Copied from UnitSettings.isMetric() in onCreateView. When true, dimInactiveUnits fades the
	 * mph, miles and feet labels, and updateGraphData stores distances through toMetres with
	 * altitudes unconverted.
	 */
	private boolean imperialUnits;
	
	// Track details button
    //-------------------------------------------------------------------------------------------------------------	
	private ImageButton trackDetailsButton;
	
	// Titles
	@InjectView(R.id.tv_t_distance_title)
	TextView mTVDistanceTitle;
	/**
	 * The title fields are assigned by HistoryTrackFragment$$ViewInjector, so they stay
	 * package-private; updateTitles rewrites most of their text per activity type.
	 */
	@InjectView(R.id.tv_t_bottom_distance_title)
	TextView mTVDistanceBottomTitle;
	@InjectView(R.id.tv_t_vertical_title)
	TextView mTVVerticalTitle;
	@InjectView(R.id.tv_t_bottom_vertical_title)
	TextView mTVVerticalBottomTitle;
	@InjectView(R.id.tv_t_runs_title)
	TextView mTVRunsTitle;
	@InjectView(R.id.tv_t_slope_title)
	TextView mTVSlopeTitle;
	@InjectView(R.id.tv_t_ascent_distance_title)
	TextView mTVDistanceAscentTitle;
	@InjectView(R.id.tv_t_ascent_vertical_title)
	TextView mTVVerticalAscentTitle;
	@InjectView(R.id.tv_t_max_speed_title)
	TextView mTVMaxSpeedTitle;
	@InjectView(R.id.tv_t_avg_speed_title)
	TextView mTVAvgSpeedTitle;
	//===============================================================================================
	// Lifecycle
	//===============================================================================================
	
	// UI creation
	//-----------------------------------------------------------------------------------------------
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState)
	{
		// Setup order matters: ButterKnife.inject must precede the title setText calls, the unit
		// labels must be found before dimInactiveUnits, and trackDetailsButton must be found
		// before updateActivityIcon sets its image.
		super.onCreateView(inflater, container, savedInstanceState);

		if (SkiTracksApplication.debugEnabled) Log.i("History Track Fragment", "onCreateView called:" + this.toString());
		
		imperialUnits = UnitSettings.isMetric();
		
		View rootView = inflater.inflate(R.layout.history_frag_track_scroll_layout, container, false);
		ButterKnife.inject(this, rootView);

		// The slope and distance-ascent titles are set only here; the vertical-ascent title is set
		// again by the ski branch of updateTitles.
		mTVSlopeTitle.setText(String.format("\u25E3 %s", getString(R.string.slope)));
		mTVDistanceAscentTitle.setText(String.format("\u25B2 %s", getString(R.string.ascent).toUpperCase()));
		mTVVerticalAscentTitle.setText(String.format("\u25B2 %s", getString(R.string.ascent).toUpperCase()));
		
		// The remaining views are looked up by id rather than injected, and each cast assumes the
		// layout declares that view type for the id.
		trackName = (FontFitTextView)rootView.findViewById(R.id.trackName);
		trackDescription = (FontFitTextView)rootView.findViewById(R.id.trackDescription);
		speedValue = (TextView) rootView.findViewById(R.id.speedValueLbl);
		avgDescentValue = (TextView) rootView.findViewById(R.id.avgDescentValueLbl);
		distanceValue = (TextView) rootView.findViewById(R.id.distanceValueLbl);
		ascentValue = (TextView) rootView.findViewById(R.id.ascentValueLbl);
		verticalValue = (TextView) rootView.findViewById(R.id.verticalValueLbl);
		ascent2Value = (TextView) rootView.findViewById(R.id.ascent2ValueLbl);
		totalVerticalValue = (TextView) rootView.findViewById(R.id.totalVerticalValueLbl);
		totalAscentValue = (TextView) rootView.findViewById(R.id.totalAscentValueLbl);
		deltaAltValue = (TextView) rootView.findViewById(R.id.deltaAltValueLbl);
		maxAltValue = (TextView)rootView.findViewById(R.id.maxAltValueLbl);
		minAltValue = (TextView)rootView.findViewById(R.id.minAltValueLbl);
		runsValue = (TextView)rootView.findViewById(R.id.runsValueLbl);
		slopeValue = (TextView)rootView.findViewById(R.id.slopeValueLbl);

		durationValue = (TextView)rootView.findViewById(R.id.durationValueLbl);
		startDateValue = (TextView)rootView.findViewById(R.id.startDateLbl);
		finishDateValue = (TextView)rootView.findViewById(R.id.finishDateLbl);
		
		mphLabel = (TextView)rootView.findViewById(R.id.mphLbl);
		kmhLabel = (TextView)rootView.findViewById(R.id.kmhLbl);
		
		kilometreLabel = (TextView)rootView.findViewById(R.id.kilometreLbl);
		milesLabel = (TextView)rootView.findViewById(R.id.milesLbl);
		
		feetLabel = (TextView)rootView.findViewById(R.id.feetLbl);
		metreLabel = (TextView)rootView.findViewById(R.id.metreLbl);
		
		feet2Label = (TextView)rootView.findViewById(R.id.feet2Lbl);
		metre2Label = (TextView)rootView.findViewById(R.id.metre2Lbl);
		
	    int backgroundColor     = SkiTracksApplication.getAppContext().getResources().getColor(R.color.skitracks_blue);
		int sliderTextColor     = -1;		
		int axisLabelColor      = 0xff3A45AD;
		int sliderBackgroundColor = 0xffffffff;
		// One dp converted to pixels for the current display density, used as the grid line width.
		float gridWidth         = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, SkiTracksApplication.getAppContext().getResources().getDisplayMetrics());
		graphStyle = new GraphStyle(false, backgroundColor, 0, true, axisLabelColor, axisLabelColor, sliderBackgroundColor, true, sliderTextColor, gridWidth, false);
		
	    graphView = (SSGraphView)rootView.findViewById(R.id.altitude_distance_graph_view);
		// The fragment registers as listener so the view can call onGraphReady back, which is
		// where the data source is first attached.
		graphView.setListener(this);
		graphView.setStyle(graphStyle);
		
		// The altitude axis gets 10sp labels, 9dp and 1.5dp margins and a 0.05 padding fraction.
		// The distance axis below uses the same sizes but no padding, the DISTANCE type and
		// visible labels.
		altitudeSeries = new GraphAxis();
		altitudeSeries.setGridVisible(true);
		altitudeSeries.setLabelTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, SkiTracksApplication.getAppContext().getResources().getDisplayMetrics()));
		altitudeSeries.setPaddingFraction(0.05);
		altitudeSeries.setMargins(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, SkiTracksApplication.getAppContext().getResources().getDisplayMetrics()),
				                  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, SkiTracksApplication.getAppContext().getResources().getDisplayMetrics()));
		
		distanceSeries = new GraphAxis();
		distanceSeries.setGridVisible(true);
		distanceSeries.setType(AxisType.DISTANCE);
		distanceSeries.setLabelTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, SkiTracksApplication.getAppContext().getResources().getDisplayMetrics()));
		distanceSeries.setPaddingFraction(0.0);
		distanceSeries.setMargins(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, SkiTracksApplication.getAppContext().getResources().getDisplayMetrics()),
				                  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, SkiTracksApplication.getAppContext().getResources().getDisplayMetrics()));
		distanceSeries.setLabelsVisible(true);
		
		// Fills graphData and sets both axis ranges before setAxes hands the axes to the view; the
		// data itself is attached later in onGraphReady.
		updateGraphData();
		
		graphView.setAxes(distanceSeries, altitudeSeries);
		// Reset on every view creation so the new graph view receives the data source when it
		// reports ready, even if an earlier view already did.
		graphReady = false;
		
		dimInactiveUnits();
		
		trackDetailsButton = (ImageButton)rootView.findViewById(R.id.trackDetailsBtn);
		
		// updateActivityIcon ends in updateTitles, which calls displayTrack itself, so the track
		// is displayed twice during view creation.
		updateActivityIcon();	

		displayTrack(SessionManager.getInstance().getCurrentTrack()); 
			
		return rootView;
	}
	

	//-----------------------------------------------------------------------------------------------  
    @Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	
	//-----------------------------------------------------------------------------------------------  
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
	}

	
	//-----------------------------------------------------------------------------------------------
	@Override
	public void onDestroy()
	{
		
        // Releases the session's current track when the fragment is destroyed; with no current
        // track nothing is released.
        SkiTrack track = SessionManager.getInstance().getCurrentTrack();
        
        if (track != null){
            track.release();
		}

		super.onDestroy();  

	}
	

	//-----------------------------------------------------------------------------------------------  
	@Override
	public void onDetach()
	{
	    // Assumes the host is a HistoryActivity, since any other host makes this cast throw; the
	    // host is notified before super.onDetach runs.
	    HistoryActivity activity = (HistoryActivity)getActivity();
	    activity.onTrackFragmentDetached();
	    
	    super.onDetach();
	}
	
	
	//-----------------------------------------------------------------------------------------------  
	@Override
	public void onPause()
	{
		if (SkiTracksApplication.debugEnabled) Log.i("History Track Fragment", "onPause Called: " + this.toString());
		super.onPause();  

	}
	
	
	//-----------------------------------------------------------------------------------------------  
	@Override
	public void onResume()
	{
		if (SkiTracksApplication.debugEnabled) Log.i("History Track Fragment", "onResume Called: " + this.toString());
		super.onResume();  

	}

	
	//-----------------------------------------------------------------------------------------------
	@Override
	public void onStart()
	{
		if (SkiTracksApplication.debugEnabled) Log.i("History Track Fragment", "onStart Called: " + this.toString());
		
		// Registering with the current track lets it call the TrackDataListener methods on this
		// fragment; with no current track nothing is registered.
		SkiTrack track = SessionManager.getInstance().getCurrentTrack();
		  
		if (track != null){
		  track.addListener(this);
		}
 
		super.onStart(); 
	}
	
	
	//-----------------------------------------------------------------------------------------------  
	@Override
	public void onStop()
	{
		if (SkiTracksApplication.debugEnabled) Log.i("History Track Fragment", "onStop Called: " + this.toString());

		super.onStop();                   
	}

	//===============================================================================================
	// TrackDataListener Protocol
	//===============================================================================================
	
	// onActivityTypeChanged
	//-----------------------------------------------------------------------------------------------  
	@Override
	public void onActivityTypeChanged(ActivityType activity)
	{
	}
	
	//===============================================================================================
	// GraphListener Protocol
	//===============================================================================================

	// onGraphReady
	//-----------------------------------------------------------------------------------------------  
	@Override
	public void onGraphReady(SSGraphView graph)
	{
		// Only the first ready callback after onCreateView attaches data; passing false hands over
		// the current graphData without discarding it.
		if (!graphReady){
			graphReady = true;
			refreshGraphSource(false);
		}
		
	}	

	//-----------------------------------------------------------------------------------------------  
	public void updateGraphData()
	{
		// Appends graph points for track points not yet processed, converting units per
		// imperialUnits, then rescales both axes. Without a current track nothing happens; with
		// fewer than two points no points are added and the axes keep their ranges.
		SkiTrack currTrack = SessionManager.getInstance().getCurrentTrack();
		
		if (currTrack != null){
			
			ArrayList<TrackPoint> points = currTrack.getPoints();		
			
			// graphData is created on first use. When the track has fewer points than the stored
			// altitudes, the stored points no longer line up with the track, so they are cleared.
			if (graphData == null){
				graphData = new GraphData();
			}
			else if (points.size() < graphData.getAltitudes().size()){
				graphData.clear();
			}
			
			if (points.size() > 1){
				
				// Loop from where we left off to the end of the point list
				
				int i = graphData.getPointCount();
				int size = points.size();
				
				// The loop starts at the count already stored, so repeated calls process only new
				// points, continuing from the totalDistance and smoothedSpeed field values.
				while (i < size){
					
					// Compute graph variables
					
					if (i < 1) {
						// Index 0 restarts the running sums: distance from zero and the smoothed
						// value seeded with the first point's altitude.
						totalDistance = 0;
						smoothedSpeed = 0;
						if (i == 0){
							smoothedSpeed = points.get(0).altitude;
						}
					}
					else {
						TrackPoint currPoint = points.get(i);
						TrackPoint lastPoint = points.get(i-1);
						
						// Adds the segment from the previous point to the running distance, so
						// each entry is the cumulative distance up to that point.
						totalDistance += DistanceUtils.distanceBetween(lastPoint, currPoint, false);
						
						double k1 = 0.80;
						double k2 = 0.20;
						
						// Exponential smoothing of altitude with 80% of the previous value and 20%
						// of the new one. Example: previous 1000 and new altitude 1100 give
						// 0.8*1000 + 0.2*1100 = 1020.
						smoothedSpeed = smoothedSpeed * k1 + currPoint.altitude * k2;
					}
								
					// Each processed point adds one distance and one altitude entry, keeping the
					// two lists aligned by index.
					if (i >= 0){
						
						if (imperialUnits){
							graphData.getDistances().add(UnitConverter.toMetres(totalDistance));
							graphData.getAltitudes().add(smoothedSpeed);
						}
						else {
							graphData.getDistances().add(UnitConverter.toMiles(totalDistance));
							graphData.getAltitudes().add(UnitConverter.toFeet(smoothedSpeed));
						}				
					}
																								
					// Move to next point
					
					i++;
				}
						
				// Scale Y-Axis
							
				altitudeSeries.setRange(AxisScaler.computeRange(graphData.getMinAltitude(), graphData.getMaxAltitude(), altitudeSeries.minValue, altitudeSeries.maxValue, 5));
				
				// computeRange above also receives the axis's current min and max, so the previous
				// range feeds the new one. tickStep is the gap between the first two ticks, taken
				// only when there are more than two ticks; otherwise the earlier tickStep stays.
				// Example: ticks 1000, 1250, 1500 give a step of 250.
				if (altitudeSeries.ticks.size() > 2){			
					altitudeSeries.tickStep = altitudeSeries.ticks.get(1) - altitudeSeries.ticks.get(0);
				}
				
				// Scale X-Axis
							
				distanceSeries.setRange(AxisScaler.computeRange(graphData.getMinDistance(), graphData.getMaxDistance(), distanceSeries.minValue, distanceSeries.maxValue, 5));
				
				// Same rule for the distance axis: for example, ticks 0, 0.5, 1.0 give a step of
				// 0.5.
				if (distanceSeries.ticks.size() > 2){
					distanceSeries.tickStep = distanceSeries.ticks.get(1) - distanceSeries.ticks.get(0);
				}			
			}	
		}
	}
	
	//===============================================================================================
	// TrackDataListener Protocol
	//===============================================================================================

	// setTrackName
	//-----------------------------------------------------------------------------------------------  
	@Override
	public void setTrackName(String trackName)
	{
		// Writes straight to the name view, so onCreateView must have run before this callback
		// arrives.
		this.trackName.setText(trackName);
	}

	//-----------------------------------------------------------------------------------------------  
	public void refreshGraphSource(boolean clear)
	{
		// Does nothing until onCreateView has created the view. With clear true, graphData is
		// dropped and the view is given null; the next updateGraphData call then creates a new
		// GraphData.
		if (graphView != null){
			
			if (clear){
				graphData = null;
			}
			
			graphView.setDataSource(graphData);
		}
	}
	
	
	//-----------------------------------------------------------------------------------------------  
	public void dimInactiveUnits()
	{
		// Start and end alpha are both 0.3, with zero duration and fillAfter, so the labels stay
		// at 30% opacity once it runs. One animation object is shared by the four labels of the
		// inactive unit system.
		AlphaAnimation fadeAnim = new AlphaAnimation(0.3f, 0.3f);
        fadeAnim.setDuration(0);   
        fadeAnim.setFillAfter(true);
        
        if (imperialUnits){
	        mphLabel.startAnimation(fadeAnim);
	        milesLabel.startAnimation(fadeAnim);
	        feetLabel.startAnimation(fadeAnim);
	        feet2Label.startAnimation(fadeAnim);
        }
        else {
	        kmhLabel.startAnimation(fadeAnim);
	        kilometreLabel.startAnimation(fadeAnim);
	        metreLabel.startAnimation(fadeAnim);
	        metre2Label.startAnimation(fadeAnim);      	
        }
	}
	
	
	//===============================================================================================
	// TrackDataListener Protocol
	//===============================================================================================
	
	// setTrackDescription
	//-----------------------------------------------------------------------------------------------  
	@Override
	public void setTrackDescription(String trackDescription)
	{
		// Like setTrackName, this needs the view created by onCreateView.
		this.trackDescription.setText(trackDescription);
	}

	
	//-----------------------------------------------------------------------------------------------  
	private void updateTitles(boolean ski) 
	{
		// Ski activities get triangle-marked descent titles with Total on the bottom rows. Other
		// activities get plain titles, Descent on the bottom rows, and the runs title reused for
		// slope, matching displayTrack, which then puts the max ascent slope in runsValue. Ends by
		// redisplaying the current track.
		if (ski) {
			
			mTVMaxSpeedTitle.setText(String.format("\u25BC %s",getString(R.string.maxspeed)));
			mTVAvgSpeedTitle.setText(String.format("\u25BC %s",getString(R.string.avg)));
			
			mTVDistanceTitle.setText(String.format("\u25BC %s",getString(R.string.skidistance)));
			mTVDistanceBottomTitle.setText(getString(R.string.total));
	
			mTVVerticalTitle.setText(String.format("\u25BC %s",getString(R.string.skivertical)));
			mTVVerticalAscentTitle.setText(String.format("\u25B2 %s",getString(R.string.ascent).toUpperCase()));

			mTVVerticalBottomTitle.setText(getString(R.string.total));
			
			mTVRunsTitle.setText(String.format("\u25BC %s",getString(R.string.runs)));
		}
		else {
			mTVMaxSpeedTitle.setText(getString(R.string.maxspeed));
			mTVAvgSpeedTitle.setText(getString(R.string.avg));
			
			mTVDistanceTitle.setText(getString(R.string.distance).toUpperCase());
			mTVDistanceBottomTitle.setText(String.format("\u25BC %s",getString(R.string.descent).toUpperCase()));
			
			mTVVerticalTitle.setText(getString(R.string.vertical).toUpperCase());
			mTVVerticalBottomTitle.setText(String.format("\u25BC %s",getString(R.string.descent).toUpperCase()));
			
			mTVRunsTitle.setText(String.format("\u25E2 %s",getString(R.string.slope)));
		}
		
		displayTrack(SessionManager.getInstance().getCurrentTrack());
	}
	
	//===============================================================================================
	// Helpers
	//===============================================================================================	
		
    // Activity Icon
    //-----------------------------------------------------------------------------------------------     
	public void updateActivityIcon()
	{
        // Without a current track, the type comes from the activity_preference setting, defaulting
        // to the skiing string; getActivity() must be non-null at that point.
        SkiTrack trk = SessionManager.getInstance().getCurrentTrack();
        
        ActivityType activity;
        
        if (trk != null){
            activity = trk.activityType;
        }
        else {
		    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SkiTracksApplication.getAppContext());
            String activityType = sharedPrefs.getString("activity_preference", getActivity().getString(R.string.activity_skiing));
            activity = ActivityType.fromPreferenceValue(activityType);
        }
		
		// The skiing icon is the default, so any activity type not listed in the switch keeps it.
		int activityImageId = R.drawable.activity_skiing;
		
		switch (activity){
		
			case SKIING: 
				activityImageId = R.drawable.activity_skiing;
				break;
				
			case XCOUNTRY: 
				activityImageId = R.drawable.activity_xcountry;
				break;
				
			case SNOWBOARDING: 
				activityImageId = R.drawable.activity_snowboard;
				break;
				
			case SNOWMOBILE: 
				activityImageId = R.drawable.activity_snowmobile;
				break;
				
			case TELEMARK: 
				activityImageId = R.drawable.activity_telemark;
				break;
				
			case SNOWSHOE: 
				activityImageId = R.drawable.activity_snowshoe;
				break;
				
			case SITSKI: 
				activityImageId = R.drawable.activity_sitski;
				break;
				
			case MONOSKI: 
				activityImageId = R.drawable.activity_monoski;
				break;
			
			case SNOW_BIKE: 
				activityImageId = R.drawable.activity_snowbike;
				break;

			case SNOW_KITING: 
				activityImageId = R.drawable.activity_snowkiting;
				break;

			case SLEDDING: 
				activityImageId = R.drawable.activity_sledding;
				break;

			default:
				break;
		}
		
		trackDetailsButton.setImageResource(activityImageId);	

		// Uses the resolved activity, so the preference fallback above also applies when there is
		// no current track.
		updateTitles(ActivityType.isSkiActivity(activity));
	}
	
	
	// Update display of trackview
    //-----------------------------------------------------------------------------------------------
	public void displayTrack(SkiTrack track)
	{
		// A null track leaves every view unchanged.
		if (track != null){
						
			// The name and description sizes are reset to 22sp and 13sp and refitted on each call,
			// before the new text is set.
			trackName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			trackName.refitText();
			
			trackDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			trackDescription.refitText();
						
			// A null name or description keeps whatever text the view already shows.
			if (track.name != null){
				trackName.setText(track.name);
			}
			
			if (track.description != null){
				trackDescription.setText(track.description);
			}
			
			TrackStats stats = track.getStats();
			
			// Default mapping, used for ski activities: distanceValue shows stats.descentDistance,
			// ascentValue shows stats.ascentDistance, totalAscentValue shows stats.totalDistance,
			// and totalVertical is ascent plus descent vertical. Example: ascentVertical 300 and
			// descentVertical 450 give a total of 750.
			double maxSpeed = stats.maxDescentSpeed;
			double avgSpeed = stats.avgDescentSpeed;
			double totalDistance  = stats.descentDistance;
			double descentDistance = stats.ascentDistance;			
			double ascentDistance = stats.totalDistance;			
			double descentVertical = stats.descentVertical;
			double ascentVertical = stats.ascentVertical;
			double totalVertical = stats.ascentVertical + stats.descentVertical;
			double maxAltitude = stats.maxAltitude;
			double minAltitude = stats.minAltitude;
			double deltaAltitude = stats.maxAltitude - stats.minAltitude;
			double maxSlope = stats.maxDescentSlope;
			
			// The ski check reads SessionManager's current track, not the argument, so that track
			// must be non-null here. Non-ski activities use overall speeds and total distance, put
			// descent distance in totalAscentValue, ascent plus descent vertical in verticalValue,
			// and descent vertical alone in totalVerticalValue.
			if (!ActivityType.isSkiActivity(SessionManager.getInstance().getCurrentTrack().activityType)) {
				
				maxSpeed = stats.maxSpeed;
				avgSpeed = stats.avgSpeed;
				totalDistance = stats.totalDistance;
				ascentDistance = stats.descentDistance;			
				descentVertical = stats.descentVertical + stats.ascentVertical;	
				totalVertical = stats.descentVertical;
				
				// Non-ski tracks show the max ascent slope in runsValue, rounded to whole degrees:
				// 27.6 shows as 28°.
				runsValue.setText(String.format("%.0f\u00B0",stats.maxAscentSlope));
			} else {
				runsValue.setText(String.format("%d",stats.runCount));
			}
			
			// Metric converts speeds with toKmh and distances with toMetres and leaves verticals
			// and altitudes as stored; the imperial branch also converts every height to feet.
			if (UnitSettings.isMetric()){
				maxSpeed = UnitConverter.toKmh(maxSpeed);
				avgSpeed = UnitConverter.toKmh(avgSpeed);
				totalDistance = UnitConverter.toMetres(totalDistance);
				descentDistance = UnitConverter.toMetres(descentDistance);
				ascentDistance = UnitConverter.toMetres(ascentDistance);
			}
			else {
				maxSpeed = UnitConverter.toMph(maxSpeed);
				avgSpeed = UnitConverter.toMph(avgSpeed);
				totalDistance = UnitConverter.toMiles(totalDistance);
				descentDistance = UnitConverter.toMiles(descentDistance);
				ascentDistance = UnitConverter.toMiles(ascentDistance);
				descentVertical = UnitConverter.toFeet(descentVertical);
				ascentVertical = UnitConverter.toFeet(ascentVertical);
				totalVertical = UnitConverter.toFeet(totalVertical);
				
				// -99999 marks a missing altitude
				if (maxAltitude != -99999.0) {
					maxAltitude = UnitConverter.toFeet(maxAltitude);
					minAltitude = UnitConverter.toFeet(minAltitude);
					deltaAltitude = maxAltitude - minAltitude;
				}
			}
			
			// Start and finish times are taken as seconds; the cast to long drops any fraction
			// before multiplying to milliseconds. timeZoneOffset is also in seconds, so an offset
			// of 3600 becomes a fixed zone of 3,600,000 ms, one hour ahead of UTC.
			double duration = stats.duration;
			double startTime = track.getStartTime();
			double finishTime = track.getFinishTime();
			int secondsOffset = track.timeZoneOffset;
						
			// Speeds and distances show one decimal and verticals none; for example, 12.36 shows
			// as 12.4 and 742.6 as 743.
			speedValue.setText(String.format("%.1f", maxSpeed));
			avgDescentValue.setText(String.format("%.1f", avgSpeed));
			distanceValue.setText(String.format("%.1f", totalDistance));
			ascentValue.setText(String.format("%.1f", descentDistance));
			totalAscentValue.setText(String.format("%.1f", ascentDistance));
			verticalValue.setText(String.format("%.0f", descentVertical));
			ascent2Value.setText(String.format("%.0f", ascentVertical));
			totalVerticalValue.setText(String.format("%.0f", totalVertical));
			
			// When altitude is missing, the three altitude views keep their previous text.
			if (maxAltitude != -99999.0){
				maxAltValue.setText(String.format("%.0f", maxAltitude));
				minAltValue.setText(String.format("%.0f", minAltitude));
				deltaAltValue.setText(String.format("%.0f", deltaAltitude));
			}
			
			slopeValue.setText(String.format("%.0f\u00B0",maxSlope));		
			durationValue.setText(DurationFormatter.format(duration));					
			startDateValue.setText(DateFormatter.format(new DateTime((long)startTime * 1000L, DateTimeZone.forOffsetMillis(secondsOffset * 1000))));	
			finishDateValue.setText(DateFormatter.format(new DateTime((long)finishTime * 1000L, DateTimeZone.forOffsetMillis(secondsOffset * 1000))));	
		}
		
	}


}
