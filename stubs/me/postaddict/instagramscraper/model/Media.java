// Stand-in for the Instagram scraper library's post model (me.postaddict.instagramscraper).
package me.postaddict.instagramscraper.model;

public class Media {
    public int likesCount;
    public String shortcode;
}
