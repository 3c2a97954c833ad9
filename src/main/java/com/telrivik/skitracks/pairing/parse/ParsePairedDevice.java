/*
 * Wraps one Parse row of paired-device data: the getters read its columns by the keys shared with
 * ParsePairedDeviceRepository, and pairing claims the row for the signed-in user and then saves it
 * synchronously on the calling thread.
 */
package com.telrivik.skitracks.pairing.parse;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import com.telrivik.skitracks.pairing.PairedDevice;

public class ParsePairedDevice implements PairedDevice {

    private ParseObject parseObject;

    ParsePairedDevice(ParseObject object) {
        parseObject = object;
    }

    @Override
    public String getManufacturer() {
        return parseObject.getString(ParsePairedDeviceRepository.manufacturerKey);
    }

    @Override
    public String getModel() {
        return parseObject.getString(ParsePairedDeviceRepository.modelKey);
    }

    @Override
    public boolean pairWithCurrentUser() {

        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser == null) return false;

        parseObject.put(ParsePairedDeviceRepository.userIdKey, currentUser);
        // delete the pairCode
        parseObject.remove(ParsePairedDeviceRepository.pairCodeKey);

        // Once saved without its pair code, the row no longer matches a findByPairCode query; if
        // the save fails, false is returned but the user and removal stay on the wrapped object.
        try {
            parseObject.save();
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public String getId() {
        return parseObject.getObjectId();
    }
}
