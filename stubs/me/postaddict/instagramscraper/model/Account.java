// Stand-in for the Instagram scraper library's account model (me.postaddict.instagramscraper).
// The viewer flags are as seen by the signed-in account.
package me.postaddict.instagramscraper.model;

public class Account {
    public long id;
    public String username;
    public String profilePicUrl;
    public int followedByCount;
    public int followsCount;
    public boolean requested_by_viewer;
    public boolean followed_by_viewer;
}
