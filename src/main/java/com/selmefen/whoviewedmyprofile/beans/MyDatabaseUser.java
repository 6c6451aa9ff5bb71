/*
 * Plain data holder for one user's record: the email, the coin balance and two flags. The
 * no-argument constructor and the getter/setter pairs let Firebase map the record to and from this
 * class. A new instance starts with 0 coins and both flags false.
 */
package com.selmefen.whoviewedmyprofile.beans;

/**
 * The user's record under users/<encoded email>.
 */
public class MyDatabaseUser {

    private String email;
    private int coins;
    private boolean reviewed;
    private boolean promoted;

    public MyDatabaseUser() {
    }

    public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = email;
    }
    public int getCoins() {
        return coins;
    }
    public void setCoins(int coins) {
        this.coins = coins;
    }
    public boolean isReviewed() {
        return reviewed;
    }
    public void setReviewed(boolean reviewed) {
        this.reviewed = reviewed;
    }
    public boolean isPromoted() {
        return promoted;
    }
    public void setPromoted(boolean promoted) {
        this.promoted = promoted;
    }
}
