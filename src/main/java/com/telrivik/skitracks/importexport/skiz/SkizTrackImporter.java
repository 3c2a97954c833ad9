package com.telrivik.skitracks.importexport.skiz;

import com.telrivik.skitracks.dataobjects.CCTrack;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a .skiz archive into a track in memory, through the same readers as SKIZImporter, without
 * touching the database.
 */
public class SkizTrackImporter {
    public CCTrack importFile(File file) throws IOException, XmlPullParserException, SKIZImporter.SKIZImportException {
        return new SKIZImporter(file, null, null).readTrack();
    }
}
