/*
 * Holds one analysed slice of a track: the section, the metrics computed over it, the track
 * locations inside it, the kind of section and the activity type. It is Parcelable so it can be
 * passed between Android components. writeToParcel and the protected Parcel constructor must
 * handle the fields in the same order: kind, section, metrics, locations, then activityType.
 */
package com.telrivik.skitracks.ui.analysis;

import android.os.Parcel;
import android.os.Parcelable;

import com.telrivik.skitracks.dataobjects.ActivityType;
import com.telrivik.skitracks.dataobjects.CCTrackLocation;
import com.telrivik.skitracks.dataobjects.CCTrackMetrics;
import com.telrivik.skitracks.dataobjects.CCTrackSection;

import java.util.ArrayList;
import java.util.List;

public class CCAnalysisSection implements android.os.Parcelable {
    public enum SectionKind {
        LIFT,
        RUN,
        DISTANCE,
        TIME;
    }

    public ActivityType activityType;
    public CCTrackSection section; // which section of the track do we analyze

    public CCTrackMetrics metrics; // metrics calculated over the section
    public List<CCTrackLocation> locations; // locations from the track within the section

    public SectionKind kind; // type of section built off

    public CCAnalysisSection() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each enum is written as its ordinal, with -1 standing for null; the constructor turns -1
        // back into null and any other value into values()[n].
        dest.writeInt(this.kind == null ? -1 : this.kind.ordinal());
        dest.writeParcelable(this.section, flags);
        dest.writeParcelable(this.metrics, flags);
        dest.writeList(this.locations);
        dest.writeInt(this.activityType != null ? this.activityType.ordinal() : -1);
    }

    protected CCAnalysisSection(Parcel in) {
        int tmpKind = in.readInt();
        this.kind = tmpKind == -1 ? null : SectionKind.values()[tmpKind];
        this.section = in.readParcelable(CCTrackSection.class.getClassLoader());
        this.metrics = in.readParcelable(CCTrackMetrics.class.getClassLoader());
        // locations is always rebuilt as a new ArrayList that readList fills, whatever list type
        // was written.
        this.locations = new ArrayList<>();
        in.readList(this.locations, CCTrackLocation.class.getClassLoader());
        int tmpActivityType = in.readInt();
        this.activityType = tmpActivityType == -1 ? null : ActivityType.values()[tmpActivityType];
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel; newArray lets
     * arrays of sections be unparcelled.
     */
    public static final Parcelable.Creator<CCAnalysisSection> CREATOR = new Parcelable.Creator<CCAnalysisSection>() {
        @Override
        public CCAnalysisSection createFromParcel(Parcel source) {
            return new CCAnalysisSection(source);
        }

        @Override
        public CCAnalysisSection[] newArray(int size) {
            return new CCAnalysisSection[size];
        }
    };
}
