/*
 * Queries the PairedDevices table through the Parse SDK, by pair code or by owning user, and wraps
 * each row in a ParsePairedDevice. Both queries run synchronously on the calling thread, and a
 * failed query is printed and treated like an empty result.
 */
package com.telrivik.skitracks.pairing.parse;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import com.telrivik.skitracks.pairing.PairedDevice;
import com.telrivik.skitracks.pairing.PairedDeviceRepository;

import java.util.ArrayList;
import java.util.List;

public class ParsePairedDeviceRepository implements PairedDeviceRepository {

    private static String tableName = "PairedDevices";

    /**
     * Column names are package-private so that ParsePairedDevice reads and writes the same fields.
     */
    static String manufacturerKey = "manufacturer";
    static String modelKey = "model";
    static String pairCodeKey = "pairCode";
    static String userIdKey = "userId";

    @Override
    public PairedDevice findByPairCode(int pairCode) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(tableName);
        query.whereEqualTo(pairCodeKey, pairCode);

        List<ParseObject> results = new ArrayList<>();
        try {
            results = query.find();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // No match or a failed query gives null; with several matches only the first returned row
        // is used, in whatever order the query returns them.
        if (results.size() == 0) return null;

        return new ParsePairedDevice(results.get(0));
    }

    @Override
    public PairedDevice[] listForCurrentUser() {

        int index = 0;
        PairedDevice[] pairedDevices = new PairedDevice[0];

        ParseUser currentUser = ParseUser.getCurrentUser();
        // Without a signed-in user an empty array is returned, never null.
        if (currentUser == null) return pairedDevices;

        ParseQuery<ParseObject> query = ParseQuery.getQuery(tableName);
        query.whereEqualTo(userIdKey, currentUser);
        // Devices updated longest ago come first in the returned array.
        query.addAscendingOrder("updatedAt");

        List<ParseObject> results = new ArrayList<>();
        try {
            results = query.find();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Sized from the results, so a failed query also produces an empty array.
        pairedDevices = new PairedDevice[results.size()];
        for (ParseObject result : results) {
            pairedDevices[index] =  new ParsePairedDevice(result);
            index++;
        }
        return pairedDevices;
    }
}
