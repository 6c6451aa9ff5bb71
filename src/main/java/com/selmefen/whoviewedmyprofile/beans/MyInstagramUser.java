/*
 * Value object for one listed account: its id, picture URL and username, plus two display flags.
 * The id has no setter, so it is fixed at construction, while the other fields can be changed in
 * place after the object is created.
 */
package com.selmefen.whoviewedmyprofile.beans;

/**
 * One row of the lists: hidden rows show a placeholder, canBeFollowed picks the Follow/Unfollow label.
 */
public class MyInstagramUser {

    private String id;
    private String profilePictureURL;
    private String username;
    private boolean hidden;
    private boolean canBeFollowed;

    /**
     * The four-argument form leaves canBeFollowed false, so such a row gets the label chosen for
     * false.
     */
    public MyInstagramUser(String id, String profilePictureURL, String username, boolean hidden) {
        this.id = id;
        this.profilePictureURL = profilePictureURL;
        this.username = username;
        this.hidden = hidden;
    }

    public MyInstagramUser(String id, String profilePictureURL, String username, boolean hidden, boolean canBeFollowed) {
        // Delegates to the shorter constructor, so both forms set the first four fields the same
        // way.
        this(id, profilePictureURL, username, hidden);
        this.canBeFollowed = canBeFollowed;
    }

    public String getId() {
        return id;
    }
    public String getProfilePictureURL() {
        return profilePictureURL;
    }
    public void setProfilePictureURL(String profilePictureURL) {
        this.profilePictureURL = profilePictureURL;
    }
    public String getUsername() {
        return username;
    }
    public void setUsername(String username) {
        this.username = username;
    }
    public boolean isHidden() {
        return hidden;
    }
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
    public boolean isCanBeFollowed() {
        return canBeFollowed;
    }
    public void setCanBeFollowed(boolean canBeFollowed) {
        this.canBeFollowed = canBeFollowed;
    }
}
