/*
 * Splits a track's time-ordered locations into analysis sections, one per recorded track section.
 * Each is marked lift or run and gets metrics from GeoUtils. A single cursor, shared by all
 * sections, only moves forward through the locations. Both lists must therefore be sorted by time,
 * and each location lands in at most one section. With no sections, all locations form one run
 * whose name comes from string resources.
 */
package com.telrivik.skitracks.utils;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.dataobjects.ActivityType;
import com.telrivik.skitracks.dataobjects.CCTrack;
import com.telrivik.skitracks.dataobjects.CCTrackLocation;
import com.telrivik.skitracks.dataobjects.CCTrackSection;
import com.telrivik.skitracks.dataobjects.SegmentKind;
import com.telrivik.skitracks.ui.analysis.CCAnalysisSection;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

public class SectionBuilder {

    /**
     * Returns an empty list when both lists are empty. A section whose time window holds no
     * locations still yields an entry, with an empty location list.
     */
    public static ArrayList<CCAnalysisSection> buildSections(CCTrack track, List<CCTrackSection> sections, List<CCTrackLocation> locations, ActivityType activityType) {

        ArrayList<CCAnalysisSection> analysisSections = new ArrayList<>();

        Timber.d("Filtered Locations: %d", locations.size());

        int sectionCount = 0;

        if(sections.size() > 0) {

            // This cursor is never reset between sections, so each section starts where the
            // previous one stopped reading.
            int firstLocation = 0;

            boolean firstLoop = true;

            for(CCTrackSection section : sections) {

                ArrayList<CCTrackLocation> sectionLocations = new ArrayList<>();
                boolean complete = false;

                while(!complete) {

                    // skip locations recorded before the first section starts
                    if(firstLoop) {
                        // Runs only once, for the first section, and skips locations recorded
                        // before that section starts.
                        for(CCTrackLocation trackLocation : locations) {
                            if(trackLocation.getTimestamp() < section.getStartTime()) {
                                firstLocation++;
                            } else {
                                break;
                            }
                        }
                        firstLoop = false;
                    }

                    // Once the locations run out, this section and every later one are completed
                    // with whatever they have collected, possibly nothing.
                    if(firstLocation == locations.size()) {
                        complete = true;
                        break;
                    }

                    CCTrackLocation location = locations.get(firstLocation);

                    // A location that falls in the gap before this section's start is skipped.
                    if(location.getTimestamp() < section.getStartTime() && location.getTimestamp() <= section.getFinishTime()) {
                        firstLocation++;
                    } else if(location.getTimestamp() >= section.getStartTime() && location.getTimestamp() <= section.getFinishTime()) {
                        sectionLocations.add(location);
                        firstLocation++;
                        // A location exactly at the finish time is included and ends the section
                        // at once. Otherwise reading continues until a later location appears.
                        if(section.getFinishTime() == location.getTimestamp()) {
                            complete = true;
                            break;
                        }
                    } else if(location.getTimestamp() > section.getFinishTime()) {
                        complete = true;
                        break;
                    }

                }

                CCAnalysisSection analysisSection = new CCAnalysisSection();
                analysisSection.section = section;
                // Any legacy type other than SegmentKind.LIFT counts as a run.
                analysisSection.kind = section.getLegacyType() == SegmentKind.LIFT ? CCAnalysisSection.SectionKind.LIFT : CCAnalysisSection.SectionKind.RUN;
                analysisSection.locations = sectionLocations;

                // The last argument is the section span divided by 200, but at least 5. A span of
                // 4000 gives 20, and a span of 600 gives 3, which is raised to 5.
                analysisSection.metrics = GeoUtils.computeMetrics(track, analysisSection.locations, 100f, Math.max(5, (float) (analysisSection.section.getFinishTime() - analysisSection.section.getStartTime()) / 200f));

                analysisSection.activityType = activityType;

                analysisSections.add(analysisSection);
            }

        } else if (locations.size() > 0) {
            CCAnalysisSection section = new CCAnalysisSection();
            section.locations = locations;

            section.section = new CCTrackSection();
            if (activityType.isAlpine()) {
                // sectionCount is still 0 here, so the single section's name is formatted with 0.
                section.section.setName(CoreApplication.getAppContext().getString(R.string.segment_name_format,
                        CoreApplication.getAppContext().getString(R.string.ski_run), sectionCount));
            } else {
                section.section.setName(CoreApplication.getAppContext().getString(R.string.segment_name_format,
                        CoreApplication.getAppContext().getString(R.string.descent), sectionCount));
            }
            // The start and finish times come from the first and last location. The branch
            // condition guarantees the list is not empty.
            section.section.setStartTime(section.locations.get(0).getTimestamp());
            section.section.setFinishTime(section.locations.get(section.locations.size()-1).getTimestamp());
            section.kind = CCAnalysisSection.SectionKind.RUN;
            section.metrics = GeoUtils.computeMetrics(track, section.locations, 100f, Math.max(5, (float) (section.section.getFinishTime() - section.section.getStartTime()) / 200f));
            section.activityType = activityType;
            analysisSections.add(section);
        }

        return analysisSections;

    }
}
