// Stand-in for the Instagram scraper library's exception (me.postaddict.instagramscraper).
package me.postaddict.instagramscraper.exception;

public class InstagramException extends Exception {
    public InstagramException(String message) {
        super(message);
    }
}
