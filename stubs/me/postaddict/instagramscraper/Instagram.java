// Stand-in for the Instagram scraper client (me.postaddict.instagramscraper) and the Instagram service:
// a social graph loaded from the JSON file named by system property instagram.graph
// (default stubs/instagram-graph.json); answers are computed from it, follow/unfollow change it in memory.
// System property instagram.username, when set, overrides the graph's signed-in account.
package me.postaddict.instagramscraper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.postaddict.instagramscraper.exception.InstagramException;
import me.postaddict.instagramscraper.model.Account;
import me.postaddict.instagramscraper.model.Media;

public class Instagram {

    public String sessionUsername;

    private final Map<Long, Node> nodes = new LinkedHashMap<>();
    private final Map<String, List<Long>> likers = new HashMap<>();

    private static class Node {
        long id;
        String username, pic;
        boolean priv;
        Set<Long> follows = new LinkedHashSet<>(), requested = new LinkedHashSet<>();
        List<String> posts = new ArrayList<>(); // shortcodes, newest first
    }

    public Instagram() {
        try {
            String path = System.getProperty("instagram.graph", "stubs/instagram-graph.json");
            JSONObject graph = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
            JSONArray accounts = graph.getJSONArray("accounts");
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject a = accounts.getJSONObject(i);
                Node n = new Node();
                n.id = a.getLong("id");
                n.username = a.getString("username");
                n.pic = a.optString("profilePicUrl", "");
                n.priv = a.optBoolean("private");
                addIds(a.optJSONArray("follows"), n.follows);
                addIds(a.optJSONArray("requested"), n.requested);
                JSONArray posts = a.optJSONArray("posts");
                for (int j = 0; posts != null && j < posts.length(); j++) {
                    JSONObject p = posts.getJSONObject(j);
                    List<Long> ids = new ArrayList<>();
                    addIds(p.optJSONArray("likers"), ids);
                    n.posts.add(p.getString("shortcode"));
                    likers.put(p.getString("shortcode"), ids);
                }
                nodes.put(n.id, n);
            }
            sessionUsername = System.getProperty("instagram.username", graph.getString("signedIn"));
        } catch (IOException | JSONException e) {
            throw new RuntimeException("Instagram stand-in: cannot load graph", e);
        }
    }

    private static void addIds(JSONArray ids, Collection<Long> to) throws JSONException {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            to.add(ids.getLong(i));
        }
    }

    private Node node(long id) throws InstagramException {
        Node n = nodes.get(id);
        if (n == null) {
            throw new InstagramException("Account with id " + id + " not found");
        }
        return n;
    }

    private Node node(String username) throws InstagramException {
        for (Node n : nodes.values()) {
            if (n.username.equals(username)) {
                return n;
            }
        }
        throw new InstagramException("Account with username " + username + " not found");
    }

    private Account account(Node n) throws InstagramException {
        Node me = node(sessionUsername);
        Account a = new Account();
        a.id = n.id;
        a.username = n.username;
        a.profilePicUrl = n.pic;
        a.followsCount = n.follows.size();
        for (Node other : nodes.values()) {
            if (other.follows.contains(n.id)) {
                a.followedByCount++;
            }
        }
        a.followed_by_viewer = me.follows.contains(n.id);
        a.requested_by_viewer = me.requested.contains(n.id);
        return a;
    }

    private List<Account> accounts(Collection<Long> ids, int count) throws InstagramException {
        List<Account> result = new ArrayList<>();
        for (Long id : ids) {
            if (result.size() >= count) {
                break;
            }
            result.add(account(node(id)));
        }
        return result;
    }

    /**
     * Unlike the real client, which makes network calls and can fail with IOException, none of
     * these methods ever throws it. An unknown account or post gives InstagramException instead.
     * Building an Account also throws InstagramException if the signed-in username is not in the
     * graph, because account() looks that user up to set the viewer flags.
     */
    public synchronized Account getAccountByUsername(String username) throws IOException, InstagramException {
        return account(node(username));
    }

    public synchronized Account getAccountById(long id) throws IOException, InstagramException {
        return account(node(id));
    }

    public synchronized Account getAccountLittleById(long id) throws IOException, InstagramException {
        return account(node(id));
    }

    public synchronized List<Media> getMedias(String username, int count) throws IOException, InstagramException {
        List<Media> result = new ArrayList<>();
        for (String code : node(username).posts) {
            if (result.size() >= count) {
                break;
            }
            Media m = new Media();
            m.shortcode = code;
            m.likesCount = likers.get(code).size();
            result.add(m);
        }
        return result;
    }

    public synchronized List<Account> getLikersByMediaCode(String shortcode, int count) throws IOException, InstagramException {
        if (!likers.containsKey(shortcode)) {
            throw new InstagramException("Media " + shortcode + " not found");
        }
        return accounts(likers.get(shortcode), count);
    }

    public synchronized List<Account> getFollowersByUserId(long id, int count) throws IOException, InstagramException {
        List<Long> ids = new ArrayList<>();
        for (Node n : nodes.values()) {
            if (n.follows.contains(id)) {
                ids.add(n.id);
            }
        }
        return accounts(ids, count);
    }

    public synchronized List<Account> getFollowsByUserId(long id, int count) throws IOException, InstagramException {
        return accounts(node(id).follows, count);
    }

    // Following a private account makes a pending request instead.
    public synchronized void followUserById(long id) throws IOException, InstagramException {
        Node me = node(sessionUsername);
        if (node(id).priv) {
            me.requested.add(id);
        } else {
            me.follows.add(id);
        }
    }

    // Also withdraws a pending request.
    public synchronized void unfollowUserById(long id) throws IOException, InstagramException {
        Node me = node(sessionUsername);
        me.follows.remove(id);
        me.requested.remove(id);
    }
}
