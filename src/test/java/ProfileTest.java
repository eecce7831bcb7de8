/*
 * Opens profiles from a signed-in timeline, mostly through Find User (menu item 9 with a name
 * typed in). It checks a profile's rows, the follow toggle, and error popups on profiles and
 * lists. It also checks that the own profile's counts reach the account service, the in-memory
 * account list and a copy in RMS. Each case sets up the stub's twitter and accounts state
 * directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import utils.json.JSONObject;

/** Profiles, Find User, and the user lists. */
public class ProfileTest {

    static User profile(String name) throws Exception {
        Phone.menu(9);
        Phone.type(name, "Ok");
        // The wait also ends once a popup is shown, as happens for a name the stub does not know.
        Phone.waitFor(() -> Phone.current() instanceof User && (!(Boolean) Phone.get(Phone.current(), "loading")
                || (Boolean) Phone.get(Phone.current(), "popupShown")));
        return (User) Phone.current();
    }

    static String[] labels(User user) {
        return (String[]) Phone.get(user.menu, "labels");
    }

    @Test
    public void ownProfileIsStoredAndSendsItsCounts() throws Exception {
        TweetStream timeline = Phone.openTimeline();
        // Makes dan a follower of ann; the count of 4 checked below includes him.
        Phone.stub.twitter.follows.add("dan ann");
        Phone.menu(5);
        Phone.waitFor(() -> Phone.lastRequest("update_profile.php") != null);
        User me = (User) Phone.current();
        assertEquals("ann", me.screenName);
        assertEquals(4, me.followersCount);
        // The profile reports to the account service with the session token, user, friends and
        // followers as query parameters.
        assertTrue(Phone.lastRequest("update_profile.php").endsWith("?token=session-ann&user=ann&friends=3&followers=4"));
        Phone.waitFor(() -> Phone.stub.accounts.members.getJSONObject(0).getJSONArray("accounts").getJSONObject(0).getInt("followers") == 4);
        Phone.waitFor(() -> Main.accounts.getJSONObject(0).getString("stat").equals("3 friends, 4 followers"));
        // The user object is also kept in an RMS store named after the screen name.
        Db copy = new Db("twhii_ann");
        assertEquals(4, new JSONObject(copy.get()[0]).getInt("followers_count"));
        copy.close();

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.current() == timeline);
        Phone.stub.log.clear();
        Phone.menu(5);
        Phone.waitFor(() -> Phone.current() instanceof User && Phone.current() != me);
        assertFalse((Boolean) Phone.get(Phone.current(), "loading"));
        Phone.waitFor(() -> Phone.lastRequest("users/show.json") != null);
    }

    @Test
    public void eachRowOfAProfileOpensWhatItNames() throws Exception {
        Phone.openTimeline();
        // Set after openTimeline, since fresh turns images off; with images on, the first row
        // opens the avatar.
        Main.showImages = true;
        User bob = profile("bob");
        assertEquals("Bob Baker", Phone.get(bob, "fullName"));
        Phone.fire();
        assertTrue(((DrawImg) Phone.get(bob, "imageView")).url.endsWith("/http://img.example/avatars/bob.png"));
        Phone.press(Phone.SOFT_RIGHT);

        // Each DOWN moves one row: the two links handed to the platform, then the tweets,
        // followers, friends and favourites.
        Phone.press(Canvas.DOWN, 1);
        Phone.fire();
        Phone.waitFor(() -> Phone.requested.contains("http://bob.example.com/"));
        Phone.press(Canvas.DOWN, 1);
        Phone.fire();
        Phone.waitFor(() -> Phone.requested.contains("http://bob.example.com/where"));

        Phone.press(Canvas.DOWN, 1);
        Phone.fire();
        TweetStream tweets = Phone.stream(bob);
        assertEquals("@bob", Phone.title(tweets));
        assertEquals("126", ((JSONObject) tweets.tweets.elementAt(0)).getString("id_str"));
        Phone.press(Phone.SOFT_RIGHT);

        // The followers and friends rows come next in turn, each with its title and its two users
        // in order.
        String[][] lists = {{"@bob/followers", "ann", "dan"}, {"@bob/friends", "ann", "cat"}};
        for (String[] list : lists) {
            Phone.waitFor(() -> Phone.current() == bob);
            Phone.press(Canvas.DOWN, 1);
            Phone.fire();
            Phone.waitFor(() -> Phone.current() instanceof UserList && ((UserList) Phone.current()).users.size() == 2);
            UserList users = (UserList) Phone.current();
            assertEquals(list[0], Phone.title(users));
            assertEquals(list[1], ((JSONObject) users.users.elementAt(0)).getString("screen_name"));
            assertEquals(list[2], ((JSONObject) users.users.elementAt(1)).getString("screen_name"));
            Phone.press(Phone.SOFT_RIGHT);
        }

        Phone.waitFor(() -> Phone.current() == bob);
        Phone.press(Canvas.DOWN, 1);
        Phone.fire();
        TweetStream favourites = Phone.stream(bob);
        assertEquals("@bob/Fav", Phone.title(favourites));
        assertEquals("104", ((JSONObject) favourites.tweets.elementAt(0)).getString("id_str"));
    }

    @Test
    public void followAndUnfollowFlipTheLabel() throws Exception {
        Phone.openTimeline();
        User bob = profile("bob");
        // In the seed ann follows bob, so the left key's label starts as Unfollow and flips after
        // each request.
        assertEquals("Unfollow", labels(bob)[0]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> !bob.following);
        assertEquals("Follow", labels(bob)[0]);
        assertFalse(Phone.stub.twitter.follows.contains("ann bob"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> bob.following);
        assertEquals("Unfollow", labels(bob)[0]);
        assertTrue(Phone.stub.twitter.follows.contains("ann bob"));
    }

    @Test
    public void findUserShowsAnUnknownNamesErrorAndListsShowTheirs() throws Exception {
        TweetStream timeline = Phone.openTimeline();
        // The popup is checked through FormattedString.wordWidth, which must equal the width of
        // this message in the text font.
        int width = utils.Collections.txtFont.stringWidth("User not found.");
        User nobody = profile("nobody");
        Phone.waitFor(() -> (Boolean) Phone.get(nobody, "popupShown") && FormattedString.wordWidth == width);
        Phone.press(Phone.SOFT_RIGHT);
        // Two SOFT_RIGHT presses get from the popup back to the timeline.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.current() == timeline);

        User dan = profile("dan");
        assertEquals("Dan Dyer", Phone.get(dan, "fullName"));
        // With dan removed from the stub, the followers request fails; wordWidth is reset so that
        // the wait sees the list's own error.
        Phone.stub.twitter.users.remove("dan");
        Phone.press(Canvas.DOWN, 2);
        FormattedString.wordWidth = 0;
        Phone.fire();
        Phone.waitFor(() -> Phone.current() instanceof UserList && ((UserList) Phone.current()).showingError && FormattedString.wordWidth == width);
        assertNotNull(Phone.lastRequest("statuses/followers/dan.json"));
    }

    @Test
    public void aPartUserObjectAndAnEmptyListLeaveTheScreenShown() throws Exception {
        TweetStream timeline = Phone.openTimeline();
        // A user object holding only a screen name still builds its menu, with Back as the third
        // label, and shows itself.
        User partial = new User(new JSONObject("{\"screen_name\":\"eve\"}"), timeline);
        assertEquals("Back", labels(partial)[2]);
        Phone.waitFor(() -> Phone.current() == partial);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.current() == timeline);

        profile("annbiz");
        // FIRE on annbiz's followers list, which is empty, leaves the same screen shown.
        Phone.press(Canvas.DOWN, 1);
        Phone.fire();
        Phone.waitFor(() -> Phone.current() instanceof UserList);
        UserList followers = (UserList) Phone.current();
        Phone.fire();
        assertTrue(Phone.current() == followers);
    }
}
