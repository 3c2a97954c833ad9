/*
 * Copies a ParseUser's object id, email, username and "name" field into a new UserProfile,
 * returning null for a null user.
 */
package com.telrivik.skitracks.onboarding.parse;

import com.telrivik.skitracks.onboarding.UserProfile;
import com.parse.ParseUser;

public class ParseUserMapper {
    public UserProfile toUserProfile(ParseUser parseUser) {
        if (parseUser != null) {
            UserProfile user = new UserProfile();
            user.setObjectId(parseUser.getObjectId());
            user.setEmail(parseUser.getEmail());
            user.setUsername(parseUser.getUsername());
            // Reads the custom "name" key that ParseUserService.signUp writes.
            user.setName(parseUser.getString("name"));
            return user;
        }
        return null;
    }
}
