package com.telrivik.skitracks.importexport;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.dataobjects.CCTrackLocation;
import com.telrivik.skitracks.dataobjects.CCTrackPhoto;
import com.telrivik.skitracks.dataobjects.CCTrackSection;
import com.telrivik.skitracks.dataobjects.SegmentKind;
import com.telrivik.skitracks.dataobjects.WinterActivityType;
import com.telrivik.skitracks.importexport.skiz.SKIZImporter;

import timber.log.Timber;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Track CSV utility class. These methods write and read the CSV data of SkiTracks .skiz files.
 */
public class TrackCsv {

    private static String csvText(String text) {
        return text == null ? null : text.replace(',', ' ');
    }

    /**
     * Writes one Segments.csv row with the fourth column fixed at 0. Segments without metrics get
     * the short 6-column row. Otherwise a 22-column row is written with nulls as empty fields.
     * Commas inside the name or comment are replaced with spaces so the columns stay aligned on reading.
     */
    private static String formatSegmentRow(CCTrackSection segment, int segmentNumber) {
        if(segment.getMetrics().isEmpty()) {
            return String.format(Locale.US, "%f,%f,%d,%d,%d,%s\n",
                    segment.getStartTime(),
                    segment.getFinishTime(),
                    segment.getLegacyType().getId(),
                    0,
                    segmentNumber, // Segment number
                    csvText(segment.getName()));
        }
        else {
            return String.format(Locale.US, "%f,%f,%d,%d,%d,%s,%s,%s,%s,%s,%s,%.3f,%f,%f,%f,%f,%f,%f,%s,%s,%s,%s\n",
                    segment.getStartTime(),
                    segment.getFinishTime(),
                    segment.getLegacyType().getId(),
                    0,
                    segmentNumber, // Segment number
                    csvText(segment.getName()),
                    segment.getComment() != null ? csvText(segment.getComment()) : "",
                    segment.getType().getKey(),
                    segment.getCategory() != null ? segment.getCategory() : "",
                    segment.getUrl() != null ? segment.getUrl() : "",
                    segment.getUuid() != null ? segment.getUuid() : "",
                    segment.getMetrics().getTime(),
                    segment.getMetrics().getSpeed(),
                    segment.getMetrics().getDistance(),
                    segment.getMetrics().getVertical(),
                    segment.getMetrics().getMaxSpeed(),
                    segment.getMetrics().getSlopeAngle(),
                    segment.getMetrics().getMaxSlopeAngle(),
                    segment.getMetrics().getMinAltitude() != null ? segment.getMetrics().getMinAltitude() : "",
                    segment.getMetrics().getMaxAltitude() != null ? segment.getMetrics().getMaxAltitude() : "",
                    segment.getMetrics().getStartAltitude() != null ? segment.getMetrics().getStartAltitude() : "",
                    segment.getMetrics().getFinishAltitude() != null ? segment.getMetrics().getFinishAltitude() : ""
            );
        }
    }

    /**
     * Render the segment list as a CSV string, one row per segment. Every two consecutive
     * segments share a segment number.
     * @param segments Segments to render
     * @return CSV string containing the segments
     */
    public static String formatSegmentsCsv(List<CCTrackSection> segments) {
        // The numbers run 1,1,2,2,3,... because each pair of rows shares a number.
        int segmentNumber = 1;
        int segmentCount = 0;
        StringBuilder csv = new StringBuilder();
        for(CCTrackSection segment : segments) {
            segmentCount++;
            csv.append(formatSegmentRow(segment, segmentNumber));
            if(segmentCount == 2) {  // every second segment moves on to the next segment number
                segmentCount = 0;
                segmentNumber++;
            }
        }
        return csv.toString();
    }

    /**
     * Read CSV from the SkiTracks 'Segments.csv' file and re-create segment list. This
     * method parses the string format and picks out the various data items. It has to deal
     * with several row layouts, which is why it is complicated.
     * @param inputStream  Input stream to read CSV data.
     * @return List of segments parsed and re-created from a CSV file.
     * @throws IOException I/O exception occurred.
     * @throws SKIZImporter.SKIZImportException Unknown version.
     */
    public static List<CCTrackSection> readSegmentsCsv(InputStream inputStream)
            throws IOException, SKIZImporter.SKIZImportException {
        List<CCTrackSection> segments = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            boolean isVersionLine = true;
            String line;
            while ((line = reader.readLine()) != null) {
                // The first line must be exactly "4". Any other version throws before rows are
                // parsed. Empty input returns an empty list.
                if(isVersionLine) {
                    isVersionLine = false;
                    if(line.equals("4")) {
                        continue;
                    }
                    throw new SKIZImporter.SKIZImportException("Unknown Segments.csv version");
                }

                String[] data = line.split(",", -1);
                CCTrackSection segment = new CCTrackSection();

                // Rows with 6 or fewer columns use the short layout: start, finish, legacy kind,
                // then the name in column 5.
                if (data.length <= 6) {
                    segment.setStartTime(Double.parseDouble(data[0]));
                    segment.setFinishTime(Double.parseDouble(data[1]));
                    segment.setLegacyType(SegmentKind.fromId(Integer.parseInt(data[2])));
                    segment.setName(data[5]);
                } else {
                    // a second column later than the year 2000 holds whole timestamps,
                    // otherwise each timestamp is split over two columns
                    if (Double.valueOf(data[1]) > DateTime.now().withDate(2000, 1, 1).toInstant().getMillis() / 1000d) {
                        segment.setStartTime(Double.valueOf(data[0]));
                        segment.setFinishTime(Double.valueOf(data[1]));
                        parseSegmentExtras(segment, 2, data);
                    } else {
                        segment.setStartTime(Double.parseDouble(String.format(Locale.US, "%s.%s", data[0], data[1])));
                        segment.setFinishTime(Double.parseDouble(String.format(Locale.US, "%s.%s", data[2], data[3])));
                        parseSegmentExtras(segment, 4, data);
                    }
                }

                segments.add(segment);
            }
        }
        finally {
            reader.close();
        }
        return segments;
    }

    /**
     * Parse optional segment extras. This method parses the extras from
     * CSV data and updates a track segment with the information.
     * @param segment Track segment updated with parsed extra data.
     * @param start String index for first parsed data item.
     * @param data Parsed CSV array of data.
     */
    private static void parseSegmentExtras(CCTrackSection segment, int start, String[] data) {
        // The name sits three columns past the kind, skipping the fixed 0 and the segment number.
        // The extras are read only when there are more than 8 columns.
        segment.setLegacyType(SegmentKind.fromId(Integer.parseInt(data[start])));
        segment.setName(data[start + 3]);
        if (data.length > 8) {
            // split(",", -1) never yields null elements, so only the empty-text tests can apply.
            segment.setComment(data[start + 4] == null || data[start + 4].trim().isEmpty() ? null : data[start + 4]);
            segment.setType(data[start + 5] == null || data[start + 5].trim().isEmpty() ? WinterActivityType.WINTER_UNKNOWN : WinterActivityType.Companion.fromKey(data[start + 5]));
            segment.setCategory(data[start + 6] == null || data[start + 6].trim().isEmpty() ? null : data[start + 6]);
            segment.setUrl(data[start + 7] == null || data[start + 7].trim().isEmpty() ? null : data[start + 7]);
            segment.setUuid(data[start + 8] == null || data[start + 8].trim().isEmpty() ? null : data[start + 8]);

            // Index start+14, the slope angle written by formatSegmentRow, is not read back. The
            // duration is derived from the finish time minus the start time, for example 1200.5 -
            // 1000.0 = 200.5.
            CCTrackSection.Metrics metrics = new CCTrackSection.Metrics(
                    Double.valueOf(data[start + 9]),
                    Double.valueOf(data[start + 10]),
                    Double.valueOf(data[start + 11]),
                    Double.valueOf(data[start + 12]),
                    Double.valueOf(data[start + 13]),
                    Double.valueOf(data[start + 15]),
                    data[start + 16] == null || data[start + 16].isEmpty() ? null : Double.valueOf(data[start + 16]),
                    data[start + 17] == null || data[start + 17].isEmpty() ? null : Double.valueOf(data[start + 17]),
                    data[start + 18] == null || data[start + 18].isEmpty() ? null : Double.valueOf(data[start + 18]),
                    data[start + 19] == null || data[start + 19].isEmpty() ? null : Double.valueOf(data[start + 19]),
                    segment.getFinishTime() - segment.getStartTime(),
                    0d,
                    0d
            );
            segment.setMetrics(metrics);
        }
    }

    /**
     * Read CSV from the SkiTracks 'Photos.csv' file and parse photo data into a list.
     * @param inputStream  Input stream to read CSV data.
     * @return A list of parsed photo shots from the exported track.
     */
    public static ArrayList<CCTrackPhoto> readPhotosCsv(InputStream inputStream) {
        ArrayList<CCTrackPhoto> photos = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] data = line.split(",", -1);
                CCTrackPhoto photo;
                // Nine or more columns mean the split-timestamp layout, with seconds and fraction
                // in columns 0 and 1. Otherwise the 8-column layout written by formatPhotosCsv is
                // used.
                if (data.length >= 9) {
                    photo = new CCTrackPhoto(data[7], data[8]);
                    photo.setTimestamp(Double.parseDouble(data[0] + "." + data[1]));
                    photo.setLatitude(Double.parseDouble(data[2]));
                    photo.setLongitude(Double.parseDouble(data[3]));
                    photo.setAltitude(Double.parseDouble(data[4]));
                    photo.setHAccuracy(Double.parseDouble(data[5]));
                    photo.setVAccuracy(Double.parseDouble(data[6]));
                } else {
                    photo = new CCTrackPhoto(data[6], data[7]);
                    photo.setTimestamp(Double.parseDouble(data[0]));
                    photo.setLatitude(Double.parseDouble(data[1]));
                    photo.setLongitude(Double.parseDouble(data[2]));
                    photo.setAltitude(Double.parseDouble(data[3]));
                    photo.setHAccuracy(Double.parseDouble(data[4]));
                    photo.setVAccuracy(Double.parseDouble(data[5]));
                }
                photos.add(photo);
            }
        } catch (IOException e) {
            Timber.e(e, "Parsing Photo CSV");
        }
        return photos;
    }

    /**
     * Read CSV from the SkiTracks 'Locations.csv' file and parse location data into a list.
     * @param inputStream  Input stream to read CSV data.
     * @return A list of parsed locations from the exported track.
     */
    public static ArrayList<CCTrackLocation> readLocationsCsv(InputStream inputStream) throws IOException {
        ArrayList<CCTrackLocation> locations = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] data = line.split(",", -1);
                CCTrackLocation location = new CCTrackLocation();
                // As with photos, 9 or more columns means a timestamp split across columns 0 and
                // 1. The 8-column form matches formatLocationCsv.
                if (data.length >= 9) {
                    location.setTimestamp(Double.parseDouble(data[0] + "." + data[1]));
                    location.setLatitude(Double.parseDouble(data[2]));
                    location.setLongitude(Double.parseDouble(data[3]));
                    location.setAltitude(Double.parseDouble(data[4]));
                    location.setHeading(Double.parseDouble(data[5]));
                    location.setVelocity(Double.parseDouble(data[6]));
                    location.setHorizontalAccuracy(Double.parseDouble(data[7]));
                    location.setVerticalAccuracy(Double.parseDouble(data[8]));
                } else {
                    location.setTimestamp(Double.parseDouble(data[0]));
                    location.setLatitude(Double.parseDouble(data[1]));
                    location.setLongitude(Double.parseDouble(data[2]));
                    location.setAltitude(Double.parseDouble(data[3]));
                    location.setHeading(Double.parseDouble(data[4]));
                    location.setVelocity(Double.parseDouble(data[5]));
                    location.setHorizontalAccuracy(Double.parseDouble(data[6]));
                    location.setVerticalAccuracy(Double.parseDouble(data[7]));
                }
                locations.add(location);
            }
        } finally {
            reader.close();
        }
        return locations;
    }

    /**
     * Render the photos as a CSV string. Photos whose image file is missing are skipped.
     * @param photos List of photos to render CSV for
     * @return CSV string containing photos from the track.
     */
    public static String formatPhotosCsv(List<CCTrackPhoto> photos) {
        StringBuilder csv = new StringBuilder();
        for(CCTrackPhoto photo : photos) {
            // Photos are written only when their image file exists in IMAGES_DIR, so the exported
            // rows can be fewer than the photos.
            if (new File(CoreApplication.IMAGES_DIR + File.separator + photo.getImage()).isFile()) {
                csv.append(String.format(Locale.US, "%f,%f,%f,%f,%f,%f,%s,%s\n",
                        photo.getTimestamp(),
                        photo.getLatitude(),
                        photo.getLongitude(),
                        photo.getAltitude(),
                        photo.getHAccuracy(),
                        photo.getVAccuracy(),
                        photo.getImage(),
                        photo.getThumbnail()));
            }
        }
        return csv.toString();
    }

    /**
     * Render a location as a CSV row.
     * @param location Location to render CSV for
     * @return CSV string containing formatted location
     */
    public static String formatLocationCsv(CCTrackLocation location) {
        return String.format(Locale.US, "%f,%f,%f,%f,%f,%f,%f,%f\n",
                location.getTimestamp(),
                location.getLatitude(),
                location.getLongitude(),
                location.getAltitude(),
                location.getHeading(),
                location.getVelocity(),
                location.getHorizontalAccuracy(),
                location.getVerticalAccuracy());
    }
}
