/*
 * Plain holder for a user's email, object id and display name, filled by ParseUserMapper from a
 * ParseUser.
 */
package com.telrivik.skitracks.onboarding;

public class UserProfile {
    /**
     * Each field stays null until its setter runs.
     */
    private String email;
    private String objectId;
    private String name;

    public String getEmail() {
        return email;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUsername(String username) {

    }
}
