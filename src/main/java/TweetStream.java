/*
 * Runs one list screen from fetch to display. A Timer runs Updater tasks whose _update passes fill
 * pending, and loadPending moves those statuses to the top. redraw is the single painter: it walks
 * rows from topIndex and rebuilds the entity tables for each row. For the selected row it copies
 * them into selEntities, lImgMap and selectables, which keyPressed reads. busy keeps redraw from
 * painting while an overlay such as a dialog, editor, menu or image owns the screen, and dialogs
 * raised meanwhile wait in pendingDialog.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import utils.Collections;
import utils.Entity;
import utils.json.JSONArray;
import utils.json.JSONException;
import utils.json.JSONObject;

/**
 * Canvas that lists one stream of tweets as JSONObjects in tweets, drawing each row with
 * selectable entities and routing keys to whichever overlay is open. type picks the source. 0..2
 * share unread counts in Gui.unreadCounts and caches in Main.lists. 2 and 6 are drawn as direct messages, and
 * 5 is a conversation.
 */
class TweetStream extends GameCanvas {

    /**
     * Source selector: 0 home, 1 mentions, 2 DM inbox, 3 public, 4 retweets of me, 5 conversation,
     * 6 sent DMs. Streams built from a URL keep -1 and fetch baseUrl.
     */
    int type = -1;
    /**
     * Search page number, raised by one for each load-more on a search URL.
     */
    int page = 1;
    String baseUrl;
    private Image heart;
    private Image tweetIcon;
    private Image done;
    private Image image;
    /**
     * Per-row table built during redraw. The key is the offset in the row text where an entity
     * starts, and the value is {end offset, target, kind} with an optional fourth slot for a url.
     * It is cleared for each row and again in refreshScreen.
     */
    private Hashtable entityMap;
    /**
     * Copy of entityMap for the selected row. It survives refreshScreen's clearing so the FIRE
     * handler can look entities up.
     */
    private Hashtable selEntities;
    /**
     * Query parameters for the stream's own source. _update mutates this table on every request.
     */
    Hashtable params;
    /**
     * Row offset to image url for thumbnails and media. lImgMap holds the selected row's copy.
     */
    private Hashtable urlMap;
    private Hashtable lImgMap;
    /**
     * Entity start offsets for the row being drawn, led by -1 slots for the username and avatar so
     * they line up with selectables.
     */
    private Vector indices;
    /**
     * Items reachable with subSel in the selected row: the avatar url when images are shown, -1
     * for the username, then the entity start offsets.
     */
    private Vector selectables;
    Vector tweets;
    /**
     * New statuses not yet shown, newest first. newCount mirrors its size.
     */
    private Vector pending;
    private Vector menuItems;
    private String viaUrl;
    /**
     * Raw body of the last reply, passed from _update to parseResponse or storeCached and emptied
     * after use.
     */
    String response;
    /**
     * Since id for sources outside 0..2, taken from the first status of the last reply.
     */
    String lastId;
    private int rowY;
    private int lineH;
    private int width;
    private int height;
    /**
     * Index of the selected row. It equals count when the Load more row is selected.
     */
    int selected;
    /**
     * Boundary used for row shading. It starts from the source's unread count in setup and becomes
     * newCount when pending statuses are loaded.
     */
    private int seenCount;
    private int newCount;
    /**
     * Index of the first row drawn under the title.
     */
    int topIndex;
    int count;
    /**
     * Y of the selected row from the last redraw, used to place the tweet options popup.
     */
    private int selY;
    /**
     * Index into selectables for the highlighted item, or -1 when the row itself is selected.
     */
    private int subSel = -1;
    /**
     * Largest value DOWN may move subSel to within the selected row.
     */
    private int subCount;
    private boolean selFav;
    /**
     * True while DOWN walks the items of the selected row instead of moving between rows.
     */
    private boolean subMode;
    String selId;
    /**
     * Row index and status id captured when a tweet option is chosen, read later by the worker
     * threads.
     */
    int selIndex;
    /**
     * While one of these three is set, keys go to the tweet editor, and TweetTweets reads them to
     * choose between a DM and an update.
     */
    boolean composeDm;
    boolean composeQuote;
    boolean composeReply;
    private boolean dialogOpen;
    /**
     * Back-only streams map the right soft key to leaving and skip refreshing the other timelines.
     */
    boolean backOnly;
    /**
     * While set, redraw paints nothing and showDialog queues its text.
     */
    private boolean busy;
    private boolean tweetMenuOpen;
    /**
     * Pass guard shared with _update. stopUpdates clears it to make a running pass drop its
     * result.
     */
    boolean updating;
    private boolean composing;
    private boolean isMine;
    private boolean mentionsMe;
    /**
     * Set when showDialog was called while busy. refreshScreen shows pendingText at the end of the
     * next redraw.
     */
    private boolean pendingDialog;
    private String pendingText;
    private boolean optionsOpen;
    private int optionSel;
    /**
     * Start of the done-mark flash. A redraw more than 3000 ms later turns flash off.
     */
    private long flashTime;
    private boolean flash;
    /**
     * True from the Load more key until parseResponse appends the older statuses.
     */
    boolean loadingMore;
    /**
     * Off-screen graphics of this canvas, also used by the worker threads for the loader.
     */
    Graphics gfx;
    private Title title;
    private Menu menu;
    Tweet tweet;
    private DrawImg imageView;
    private ImageManager images;
    Loader loader;
    private TweetOptions tweetOptions;
    private Timer timer;
    private TweetStream$Updater updater;
    private GameCanvas parent;

    /**
     * Stream over a given URL with the caller's params, so type stays -1. The timer starts its
     * first pass at once.
     */
    public TweetStream(GameCanvas aParent, String str, String aBaseUrl, Hashtable aParams) {
        super(false);
        baseUrl = aBaseUrl;
        params = aParams;
        tweets = new Vector();
        setup(aParent, str, type);
        startTimer();
    }

    /**
     * Like the URL constructor, but a back-only stream shows Back on the right soft key and only
     * fetches its own source.
     */
    public TweetStream(GameCanvas aParent, String str, String aBaseUrl, Hashtable aParams, boolean backOnly) {
        super(false);
        this.backOnly = backOnly;
        baseUrl = aBaseUrl;
        params = aParams;
        tweets = new Vector();
        setup(aParent, str, type);
        startTimer();
    }

    /**
     * Conversation screen: str is the status id to start from, and the chain is loaded once on its
     * own thread.
     */
    public TweetStream(GameCanvas aParent, String str) {
        super(false);
        tweets = new Vector();
        backOnly = true;
        setup(aParent, "Conversation", 5);
        Thread t = new Thread(new TweetStream$Conversation(this, str));
        t.start();
    }

    /**
     * Stream for a fixed source type. params starts with retweets and entities, and _update adds
     * count and paging keys per request.
     */
    public TweetStream(GameCanvas aParent, String str, int aType) {
        super(false);
        tweets = new Vector();
        setup(aParent, str, aType);
        params = new Hashtable();
        params.put("include_rts", "1");
        params.put("include_entities", "1");
        System.out.println("start: " + Runtime.getRuntime().freeMemory());
        startTimer();
    }

    private void startTimer() {
        // A new Updater is needed each time because a cancelled TimerTask cannot be scheduled
        // again.
        updater = new TweetStream$Updater(this);
        timer = new Timer();
        // Period is Main.updateInterval * 60000 ms, so 5 gives 300000 ms. Delay 0 starts the first update
        // immediately.
        timer.schedule(updater, 0, Main.updateInterval * 60 * 1000);
    }

    /**
     * Shows a Vector the caller already holds, as a back-only stream. tweets is that same Vector,
     * so row removals here change the caller's list.
     */
    public TweetStream(GameCanvas aParent, String str, Vector cachedTweets) {
        super(false);
        tweets = cachedTweets;
        backOnly = true;

        setup(aParent, str, type);
    }

    /**
     * Shared by all constructors. tweets must already be set, because count is read from it.
     * Creating the tables here, before the first redraw, means redraw never sees a null table.
     */
    private void setup(GameCanvas aParent, String str, int aType) {

        type = aType;
        parent = aParent;

        images = ImageManager.getInstance();

        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();

        count = tweets.size();

        tweetIcon = images.getImage("tweet");
        done = images.getImage("done");
        heart = images.getImage("heart");
        image = images.getImage("image");

        // Title height. Rows start below it, and redraw resets rowY to it on every paint.
        rowY = lineH = (Collections.ttlFontHgt + 11);
        pending = new Vector();
        menuItems = new Vector();
        indices = new Vector();
        selectables = new Vector();
        lImgMap = new Hashtable();
        urlMap = new Hashtable();
        entityMap = new Hashtable();
        selEntities = new Hashtable();
        gfx = getGraphics();

        // Making this the current display happens before the first redraw, which paints into this
        // canvas's graphics.
        Main.display.setCurrent(this);

        title = new Title(this, str);

        String[] strings = new String[0];

        menu = new Menu(this, strings);

        resetMenu();

        loader = new Loader(this);

        // For sources 0..2 the unread count becomes seenCount and is reset to 0 in Gui.unreadCounts.
        if (type >= 0 && type < 3) {
            seenCount = ((Integer) Gui.unreadCounts.elementAt(type)).intValue();
            Gui.unreadCounts.setElementAt(new Integer(0), type);
        }

        redraw();
    }

    /**
     * Only a width change relayouts. A call with the same width returns before height is stored.
     */
    public void sizeChanged(int w, int h) {
        if (w == this.width) return;

        width = w;
        height = h;

        title.refresh(this);
        menu.refresh(this);

        redraw();
    }

    /**
     * Paints the title with unread badges, then the rows from topIndex until the screen is full,
     * then the Load more row. isMine is recomputed while rows are drawn, so it is only meaningful
     * for the selected row after a paint that reached it.
     */
    private void redraw() {

        // An open menu or overlay owns the screen. Each close path clears busy and calls redraw
        // itself.
        if (Menu.menuOpen || busy) return;

        title.draw(gfx);

        gfx.setFont(Collections.txtFont);

        // The done mark replaces the unread badges. Nothing clears the flash except a redraw more
        // than 3 s after it was set.
        if (flash) {
            gfx.drawImage(done, width - 2, (Collections.ttlFontHgt + 10) / 2 + 8, Graphics.RIGHT | Graphics.BOTTOM);

            if (System.currentTimeMillis() - flashTime > 3000) flash = false;
        } else {
            int x = width - 2;

            // Badges are laid out right to left from DMs (2) to home (0). Each takes 12 px for its
            // icon plus its count's width and a 5 px gap.
            for (int i = 2; i > -1; i--) {

                int unread;

                if ((unread = ((Integer) Gui.unreadCounts.elementAt(i)).intValue()) > 0) {

                    Image badge = null;

                    switch (i) {
                        case 0:
                            badge = images.getImage("tweet");
                            break;
                        case 1:
                            badge = images.getImage("mention");
                            break;
                        default:
                            badge = images.getImage("dm");
                    }

                    gfx.drawImage(badge, x, 5, Graphics.RIGHT | Graphics.TOP);

                    x -= 12;

                    gfx.drawString("" + unread, x, 5, Graphics.RIGHT | Graphics.TOP);

                    x -= Collections.txtFont.stringWidth("" + unread) + 5;
                }
            }
        }

        isMine = false;

        rowY = lineH;

        // The clip keeps row painting below the title bar. refreshScreen widens it again to the
        // full screen.
        gfx.setClip(0, lineH + 1, width, height - lineH);

        for (int i = topIndex; i < count; i++) {

            rowY += 5;

            try {

                JSONObject tweet = (JSONObject) tweets.elementAt(i);
                String retweeter = "";
                boolean isRetweet = false;

                // For a retweet the inner status is drawn, and the outer user's name becomes the
                // retweeter. isRetweet flags rows that the logged-in user retweeted.
                try {
                    JSONObject tmp = tweet.getJSONObject("retweeted_status");
                    JSONObject retweetUser = tweet.getJSONObject("user");
                    retweeter = retweetUser.getString("screen_name");
                    if (retweeter.equalsIgnoreCase(Login.username)) {
                        System.out.println("Retweeter: " + retweeter);
                        isRetweet = true;
                    }
                    if (isRetweet && selected == i) isMine = true;
                    tweet = tmp;
                } catch (JSONException e) {
                }

                String createdAt = tweet.getString("created_at");

                String idStr = tweet.getString("id_str");

                String text = Functions.clean(tweet.getString("text"));

                // The output of Functions.clean is stored back into the status, so later paints
                // and the Quote option read it.
                tweet.put("text", text);

                String source = "";
                String replyScreen = "";
                String rtCount = "0";
                String replyId = "";
                String profileImage = "";
                String username = "";
                boolean favorited = false;

                // DM rows take the name and avatar from the sender in the inbox (2) and from the
                // recipient in sent messages (6).
                if (type == 2 || type == 6) {

                    String dmSender = (type == 2) ? "sender" : "recipient";

                    try {

                        JSONObject user = tweet.getJSONObject(dmSender);

                        username = user.getString("screen_name");
                        profileImage = user.getString("profile_image_url");

                    } catch (JSONException e) {
                    }

                } else {

                    source = tweet.getString("source");

                    try {
                        replyScreen = tweet.getString("in_reply_to_screen_name");
                        replyId = tweet.getString("in_reply_to_status_id_str");
                        favorited = tweet.getBoolean("favorited");
                    } catch (JSONException e) {
                    }

                    try {
                        int retweets = tweet.getInt("retweet_count");
                        rtCount = retweets + "";
                    } catch (JSONException e) {
                    }

                    // Search results carry from_user and profile_image_url at the top level.
                    // Timeline statuses carry a user object, which overrides them when present.
                    try {
                        username = tweet.getString("from_user");
                        profileImage = tweet.getString("profile_image_url");
                    } catch (JSONException e) {
                    }

                    try {
                        JSONObject user = tweet.getJSONObject("user");
                        username = user.getString("screen_name");
                        profileImage = user.getString("profile_image_url");
                    } catch (JSONException e) {
                    }

                    // isRetweet also covers the user's own statuses, which get the same side bar
                    // and offer Delete through isMine.
                    if (username.equalsIgnoreCase(Login.username)) isRetweet = true;
                    if (isRetweet && selected == i) isMine = true;
                }

                entityMap.clear();
                urlMap.clear();
                indices.removeAllElements();

                JSONObject entities;

                try {

                    entities = tweet.getJSONObject("entities");

                    JSONArray listURLs = new JSONArray();
                    JSONArray hashedTags = new JSONArray();
                    JSONArray screenNames = new JSONArray();
                    JSONArray media = new JSONArray();

                    try {
                        listURLs = entities.getJSONArray("urls");
                    } catch (JSONException e) {
                    }

                    try {
                        hashedTags = entities.getJSONArray("hashtags");
                    } catch (JSONException e) {
                    }

                    try {
                        screenNames = entities.getJSONArray("user_mentions");
                    } catch (JSONException e) {

                    }

                    try {
                        media = entities.getJSONArray("media");
                    } catch (JSONException e) {

                    }

                    // URL entities store {end, short url, "url", expanded url}. The non-null
                    // fourth slot makes FIRE open a page for the expanded link.
                    for (int j = 0; j < listURLs.length(); j++) {

                        JSONObject o = listURLs.getJSONObject(j);
                        String t = o.getString("url");
                        String expand = o.getString("expanded_url");

                        String thumb = null;
                        int index;

                        // known photo hosts get a thumbnail url
                        if ((index = expand.indexOf("://")) != -1) {

                            index += 3;
                            int m;

                            if ((m = expand.indexOf(".com")) != -1) {

                                String account = expand.substring((index), m);
                                String photoId = expand.substring(expand.lastIndexOf('/') + 1);

                                if (account.equalsIgnoreCase("twitpic")) {

                                    thumb = "http://twitpic.com/show/thumb/" + photoId;

                                } else if (account.equalsIgnoreCase("yfrog")) {

                                    thumb = "http://yfrog.com/" + photoId + ":small";
                                }
                            }
                        }

                        JSONArray indices = o.getJSONArray("indices");

                        int start = indices.getInt(0);
                        int end = indices.getInt(1);

                        String[] vals = new String[4];

                        vals[0] = "" + end;
                        vals[1] = t;
                        vals[2] = "url";
                        vals[3] = expand;

                        entityMap.put(new Integer(start), vals);

                        if (thumb != null) {
                            urlMap.put(new Integer(start), thumb);
                        }

                        this.indices.addElement(new Integer(start));
                    }

                    // Media entries always go into urlMap as well, so FIRE on them opens the image
                    // view.
                    for (int k = 0; k < media.length(); k++) {

                        JSONObject o = media.getJSONObject(k);

                        String t = o.getString("media_url");

                        JSONArray indices = o.getJSONArray("indices");

                        int start = indices.getInt(0);
                        int end = indices.getInt(1);

                        String[] vals = new String[3];

                        vals[0] = "" + end;
                        vals[1] = t;
                        vals[2] = "url";

                        urlMap.put(new Integer(start), t);
                        entityMap.put(new Integer(start), vals);
                        this.indices.addElement(new Integer(start));
                    }
                    mentionsMe = false;

                    for (int j = 0; j < screenNames.length(); j++) {

                        JSONObject o = screenNames.getJSONObject(j);
                        String t = o.getString("screen_name");

                        // A mention of the logged-in user flags the row, except in sources 1 and
                        // 4.
                        if (t.equalsIgnoreCase(Login.username) && type != 1 && type != 4) {
                            mentionsMe = true;
                        }

                        JSONArray indices = o.getJSONArray("indices");

                        String[] vals = new String[3];

                        int start = indices.getInt(0);
                        int end = indices.getInt(1);

                        vals[0] = "" + end;

                        vals[1] = t;
                        vals[2] = "usr";

                        entityMap.put(new Integer(start), vals);
                        this.indices.addElement(new Integer(start));
                    }

                    for (int j = 0; j < hashedTags.length(); j++) {

                        JSONObject o = hashedTags.getJSONObject(j);

                        String t = o.getString("text");

                        JSONArray indices = o.getJSONArray("indices");

                        int start = indices.getInt(0);
                        int end = indices.getInt(1);

                        String[] vals = new String[3];

                        vals[0] = "" + end;
                        vals[1] = "#" + t;
                        vals[2] = "hash";

                        entityMap.put(new Integer(start), vals);
                        this.indices.addElement(new Integer(start));
                    }

                } catch (JSONException e) {
                }

                if (selected == i) {

                    selY = rowY;
                    selFav = favorited;

                    int ind1Size = indices.size();

                    // sort the entity offsets ascending
                    for (int l = 0; l < ind1Size; l++) {

                        Integer in = (Integer) indices.elementAt(l);

                        for (int m = 0; m < ind1Size; m++) {

                            Integer in2 = (Integer) indices.elementAt(m);

                            // The offset is moved ahead of the first larger one. Because the
                            // insert shifts later elements, the old copy is removed at l+1 when it
                            // lay after the insert point.
                            if (in.intValue() < in2.intValue()) {

                                indices.insertElementAt(in, m);

                                if (l > m) {
                                    indices.removeElementAt(l + 1);
                                } else {
                                    indices.removeElementAt(l);
                                }
                                break;
                            }
                        }
                    }

                    // selectables is rebuilt only while painting the selected row, so it always
                    // describes that row.
                    selectables.removeAllElements();

                    for (int l = 0; l < ind1Size; l++) {
                        selectables.addElement(indices.elementAt(l));
                    }

                    // Slot 0 is the username, or with Main.showImages the avatar URL followed by the
                    // username. Entity offsets therefore start at index 1 or 2.
                    selectables.insertElementAt(new Integer(-1), 0);

                    if (Main.showImages) {
                        selectables.insertElementAt(profileImage, 0);
                    }
                }

                // Every row gets the same leading slots, so for the selected row
                // indices.elementAt(subSel) and selectables.elementAt(subSel) name the same item.
                indices.insertElementAt(new Integer(-1), 0);

                if (Main.showImages) {
                    indices.insertElementAt(new Integer(-1), 0);
                }

                String geoTagged = null;

                JSONObject locationObj;
                try {
                    // geoTagged is the first and second coordinate joined by a comma; for example,
                    // 1.5 and 2.0 give "1.5,2.0".
                    locationObj = tweet.getJSONObject("geo");

                    JSONArray coords = locationObj.getJSONArray("coordinates");

                    double lt = coords.getDouble(0);
                    double lg = coords.getDouble(1);

                    geoTagged = "" + lt + "," + lg;
                } catch (JSONException e) {
                }

                // Offsets below tweetLength are tweet text. Everything appended after them is
                // metadata, drawn grey, and URL prefixes are not hidden there.
                int tweetLength = text.length();

                text += " " + Since.at(createdAt);

                if (type != 2 && type != 6) {

                    text += ", ";

                    // adds [map] coord link
                    if (geoTagged != null) {

                        int spot = text.length();

                        text += "[map], ";

                        // The end offset leaves out the trailing ", ". With spot 50 the text grows
                        // to 57, so the end is 55 and the link covers "[map]".
                        int length = text.length() - 2;

                        String[] placeHolders = {"" + length, geoTagged, "location"};

                        entityMap.put(new Integer(spot), placeHolders);

                        if (selected == i) {

                            indices.addElement(new Integer(spot));
                            selectables.addElement(new Integer(spot));
                        }
                    }

                    // The reply link appears only when both the screen name and the status id hold
                    // real values, not empty or "null".
                    if (!replyScreen.equals("null") && !replyScreen.equals("") && !replyId.equals("") && !replyId.equals("null")) {

                        int spot = text.length();

                        text += "in reply to " + replyScreen + ", ";

                        int length = text.length() - 2;

                        String[] placeHolders = {"" + length, replyId, "reply"};

                        entityMap.put(new Integer(spot), placeHolders);

                        if (selected == i) {

                            indices.addElement(new Integer(spot));
                            selectables.addElement(new Integer(spot));
                        }
                    }

                    text += "via ";

                    int spot = text.length();

                    text += extractVia(source, selected);
                    int length = text.length();

                    // The via link carries viaUrl with a null fourth slot, so FIRE opens the url
                    // directly instead of showing a page.
                    String[] placeHolders = {"" + length, viaUrl, "url", null};

                    entityMap.put(new Integer(spot), placeHolders);

                    if (selected == i) {
                        indices.addElement(new Integer(spot));
                        selectables.addElement(new Integer(spot));
                    }

                    // The count link stores idStr, the inner status id, which FIRE uses to list
                    // that status's retweeters.
                    if (!rtCount.equals("0")) {

                        text += ". RTd ";

                        spot = text.length();

                        if (rtCount.equals("1")) {
                            text += "once";
                        } else {
                            text += "" + rtCount;
                            text += " times";
                        }

                        length = text.length();

                        String[] placeHolders1 = {"" + length, idStr, "rt"};

                        entityMap.put(new Integer(spot), placeHolders1);

                        if (selected == i) {
                            indices.addElement(new Integer(spot));
                            selectables.addElement(new Integer(spot));
                        }
                    }

                    if (retweeter.length() > 0) {

                        if (rtCount.equals("0")) {

                            text += ". RTd by ";

                        } else {

                            text += ", to you by ";
                        }

                        spot = text.length();

                        text += retweeter;

                        length = text.length();

                        String[] placeHolders2 = {"" + length, retweeter, "usr"};
                        entityMap.put(new Integer(spot), placeHolders2);

                        if (selected == i) {
                            indices.addElement(new Integer(spot));
                            selectables.addElement(new Integer(spot));
                        }
                    }
                }

                // The selected row's tables are copied out because refreshScreen clears entityMap
                // and urlMap after each paint.
                if (selected == i) {

                    Enumeration e = entityMap.keys();

                    selEntities.clear();

                    while (e.hasMoreElements()) {

                        Integer start = (Integer) e.nextElement();

                        String[] value = (String[]) entityMap.get(start);

                        selEntities.put(start, value);
                    }

                    e = urlMap.keys();

                    lImgMap.clear();

                    while (e.hasMoreElements()) {

                        Integer start = (Integer) e.nextElement();

                        String value = (String) urlMap.get(start);

                        lImgMap.put(start, value);
                    }
                }

                int endIndex = -1;
                int xOffSet = -1;

                if (selected == i) {
                    // subCount equals the last index in selectables. With images shown and 3
                    // entities, the slots run 0..4 and subCount is 4.
                    subCount = entityMap.size();
                    if (Main.showImages) subCount++;
                }

                int xWithOutAv;

                if (Main.showImages) {
                    // With avatars, text starts right of a box two text lines wide plus 10 px.
                    xWithOutAv = (Collections.txtFontHgt << 1) + 10;
                } else {
                    xWithOutAv = 10;
                }

                // Each fill runs to the bottom of the screen. The rows below paint over the rest.
                int tY = (height - rowY);
                boolean inEntity = false;
                int skipTo = 0;

                // Later fills win: the selected colour over the white of new rows, over the grey
                // of older ones.
                if (selected <= seenCount) {
                    gfx.setColor(0xF1F1F1);
                    gfx.fillRect(0, rowY - 5, width, tY);
                }

                if (i >= seenCount) {
                    gfx.setColor(0xFFFFFF);
                    gfx.fillRect(0, rowY - 5, width, tY);
                }

                if (i == selected) {
                    gfx.setColor(0xE5F0F6);
                    gfx.fillRect(0, rowY - 5, width, tY);
                }

                // Both marks use the same 4 px bar at the left edge, and the retweet colour is
                // painted last.
                if (mentionsMe) {
                    gfx.setColor(0xF2733B);
                    gfx.fillRect(0, rowY - 5, 4, tY);
                }

                if (isRetweet) {
                    gfx.setColor(0xF8BB18);
                    gfx.fillRect(0, rowY - 5, 4, tY);
                }

                if (selected == i) {
                    gfx.setGrayScale(0);
                    int arrowX = width - 10;
                    gfx.drawLine(arrowX, rowY + Collections.txtFontHgt / 2 - 3, arrowX + 3, rowY + Collections.txtFontHgt / 2);
                    gfx.drawLine(arrowX, rowY + Collections.txtFontHgt / 2 + 3, arrowX + 3, rowY + Collections.txtFontHgt / 2);
                }

                // The avatar url asks an external resize service for an image two text lines high,
                // minus 3 px.
                String urlAv = "http://src.sencha.io/png/" + ((Collections.txtFontHgt << 1) - 3) + "/" + profileImage;

                if (Main.showImages) {

                    Image avatar = images.getImage(urlAv);

                    int avHeight = Collections.txtFontHgt << 1;

                    // With images shown, slot 0 is the avatar, so its box is filled as the
                    // highlighted item.
                    if (selected == i && subSel == 0) {
                        gfx.setColor(0x4084F2);
                        gfx.fillRect(5, rowY, Collections.txtFontHgt << 1, avHeight);
                    }

                    if (avatar != null) {
                        avHeight = avatar.getHeight() + 3;

                        gfx.drawImage(avatar, 7, rowY + 2, Graphics.LEFT | Graphics.TOP);
                    }
                    gfx.setColor(0x005942);
                    gfx.drawRect(5, rowY, Collections.txtFontHgt << 1, avHeight);
                }

                int x = xWithOutAv;
                gfx.setGrayScale(0);

                gfx.setFont(Collections.menuFont);

                gfx.drawString(username, x, rowY, Graphics.LEFT | Graphics.TOP);

                if (favorited) {
                    gfx.drawImage(heart, x + Collections.menuFont.stringWidth(username) + 5, rowY + (Collections.menuFontHgt - 10) / 2, Graphics.LEFT | Graphics.TOP);
                }

                // The username is slot 1 with images shown and slot 0 without them.
                if ((selected == i && Main.showImages && subSel == 1) || (selected == i && !Main.showImages && subSel == 0)) {
                    gfx.drawLine(x, rowY + Collections.txtFontHgt, x + Collections.menuFont.stringWidth(username), rowY + Collections.txtFontHgt);
                }

                rowY += Collections.menuFontHgt;
                rowY++;

                Entity entity = new Entity();

                gfx.setFont(Collections.txtFont);

                StringBuffer toPrint = new StringBuffer();
                boolean foundImageURL = false;

                for (int ci = 0; ci < text.length(); ci++) {
                    if (!inEntity) {
                        if (entityMap.containsKey(new Integer(ci))) {
                            String[] value = (String[]) entityMap.get(new Integer(ci));
                            endIndex = Integer.parseInt(value[0]);
                            gfx.drawString(toPrint.toString(), x, rowY, Graphics.LEFT | Graphics.TOP);
                            x += Collections.txtFont.stringWidth(toPrint.toString());

                            toPrint.delete(0, toPrint.length());

                            if (tweetLength > ci) {
                                gfx.setColor(0x006AB9);
                            }

                            // xOffSet records where the highlighted entity begins, so it can be
                            // underlined when its end is reached.
                            if (subSel > -1 && (selected == i && new Integer(ci).equals(indices.elementAt(subSel)))) {
                                xOffSet = x;
                            }

                            if (value[2].equals("url")) {
                                if (value[1].indexOf("://") != -1 && ci < tweetLength) {
                                    if (urlMap.containsKey(new Integer(ci))) {
                                        foundImageURL = true;
                                    }
                                    inEntity = true;
                                    skipTo = ci + value[1].indexOf("/") + 1;
                                    continue;
                                }
                            }
                        }

                        if (text.charAt(ci) == ' ') {
                            gfx.drawString(toPrint.toString(), x, rowY, Graphics.LEFT | Graphics.TOP);
                            x += Collections.txtFont.stringWidth(toPrint.toString());

                            toPrint.delete(0, toPrint.length());

                            String sub = text.substring(ci + 1);
                            String nxtWord = null;
                            int endAt = sub.indexOf(" ");

                            if (endAt != -1) {
                                nxtWord = sub.substring(0, endAt);
                            } else {
                                nxtWord = sub.substring(0, (sub.length()));
                            }

                            // A line wraps before any word that would pass width - 10. x is set
                            // back by one space width because the space itself is appended next.
                            // An underline in progress is drawn up to the break and continues from
                            // the left margin.
                            if (x + Collections.txtFont.stringWidth(nxtWord) >= (width - 10)) {
                                if (xOffSet != -1) {
                                    gfx.drawLine(xOffSet, rowY + Collections.txtFontHgt, x, rowY + Collections.txtFontHgt);
                                    xOffSet = xWithOutAv;
                                }

                                x = xWithOutAv - Collections.txtFont.charWidth(' ');
                                rowY += Collections.txtFontHgt;
                            }
                        } else if (text.charAt(ci) == '&') {

                            if (text.indexOf(';', ci) != -1) {
                                String key = text.substring(ci, text.indexOf(';', ci) + 1);

                                if (entity.isEntity(key)) {
                                    toPrint.append(entity.getEntity(key));
                                    skipTo = ci + key.length() - 1;
                                    inEntity = true;
                                    continue;
                                }
                            }
                        }

                        toPrint.append(text.charAt(ci));

                        // At the entity's last character the pending text is drawn, an image icon
                        // follows links with a thumbnail, and any underline is finished before the
                        // colour returns to black.
                        if (ci == (endIndex - 1)) {

                            if (ci != (text.length()) && text.charAt(ci) != ' ') {
                                gfx.drawString(toPrint.toString(), x, rowY, Graphics.LEFT | Graphics.TOP);
                                x += Collections.txtFont.stringWidth(toPrint.toString());
                                if (foundImageURL) {
                                    gfx.drawImage(image, x + 1, rowY, Graphics.LEFT | Graphics.TOP);
                                    x += 11;
                                    foundImageURL = false;
                                }

                                toPrint.delete(0, toPrint.length());
                            }

                            if (xOffSet != -1) {
                                gfx.drawLine(xOffSet, rowY + Collections.txtFontHgt, x, rowY + Collections.txtFontHgt);
                                xOffSet = -1;
                            }

                            gfx.setGrayScale(0);
                        }
                        if (tweetLength <= ci) {
                            gfx.setColor(0xACA899);
                        }
                    } else {
                        if (ci == skipTo) {
                            inEntity = false;
                        }
                    }
                }

                gfx.drawString(toPrint.toString(), x, rowY, Graphics.LEFT | Graphics.TOP);

                rowY += Collections.txtFontHgt + 5;

                gfx.drawLine(0, rowY, width, rowY);
                rowY++;

                // The paint stops once a row passes the top of the menu bar. Rows below are not
                // drawn, and neither is the Load more row.
                if (rowY > height - (Collections.menuFontHgt + 11)) {
                    refreshScreen();
                    return;
                }

            } catch (JSONException e) {
            }
        }


        // The Load more row is highlighted when selected equals count. Conversations have no such
        // row.
        if (tweets.size() > 0 && type != 5) {

            rowY += 4;

            if (selected == count) {
                gfx.setColor(0xE5F0F6);
            } else {
                gfx.setColor(0xFFFFFF);
            }

            gfx.fillRect(0, rowY - 4, width, Collections.txtFontHgt + 9);

            gfx.setColor(0xC04444);

            if (loadingMore) {
                gfx.drawString("Loading...", 10, rowY, Graphics.LEFT | Graphics.TOP);
            } else {
                gfx.drawString("Load more...", 10, rowY, Graphics.LEFT | Graphics.TOP);
            }
            gfx.setColor(0xACA899);
            rowY += Collections.txtFontHgt + 5;
            gfx.drawLine(0, rowY, width, rowY);
        }


        gfx.setColor(0xFFFFFF);
        gfx.fillRect(0, rowY + 1, width, height - rowY);

        refreshScreen();
    }

    /**
     * Popup for DM streams offering "Compose new" and a switch to the other DM list, labelled
     * "Inbox" in type 6. busy keeps redraw from painting over it, and optionsKey redraws it on
     * each move.
     */
    private void drawOptions() {

        busy = true;
        optionsOpen = true;

        int menuY = height - Collections.menuFontHgt - 13;
        int menuHeight = ((Collections.txtFontHgt + 4) << 1) + 4;
        int menuWidth = 0;

        String[] options = {"Compose new", "Sent"};

        if (type == 6) {
            options[1] = "Inbox";
        }

        // The popup width is the wider label plus 15 px.
        for (int i = 1; i > -1; i--) {

            int aWidth = Collections.menuFont.stringWidth(options[i]) + 15;

            if (aWidth > menuWidth) {
                menuWidth = aWidth;
            }
        }

        String[] menuStrs = {"", "", "Cancel"};
        menu.reset(menuStrs);

        gfx.setColor(0x3A3939);
        gfx.fillRoundRect(width - menuWidth, menuY - menuHeight, menuWidth + 7, menuHeight, 7, 7);
        gfx.setColor(0x434445);
        gfx.drawRoundRect(width - menuWidth, menuY - menuHeight, menuWidth + 7, menuHeight, 7, 7);

        gfx.setFont(Collections.txtFont);

        int y = (height - ((Collections.txtFontHgt + 4) << 1) - Collections.menuFontHgt - 16);
        int x = width - menuWidth;

        for (int i = 0; i <= 1; i++) {

            y++;

            if (i == optionSel) {
                gfx.setColor(0);
                gfx.fillRect(x, y, width - x, Collections.txtFontHgt + 4);
            }

            if (i != 0) {
                gfx.setColor(0x444444);
                gfx.drawLine(x, y, width, y);
            }

            y++;
            gfx.setColor(0xFFFFFF);
            gfx.drawString(options[i], x + 4, y, Graphics.LEFT | Graphics.TOP);
            y += Collections.txtFontHgt + 2;

            if (i != 1) {
                gfx.setColor(0);
                gfx.drawLine(x, y, width, y);
            }
        }

        menu.draw(gfx);
        flushGraphics();
    }

    /**
     * Ends every paint. The per-row tables are cleared here, while the selected-row copies remain.
     * A dialog queued while busy is drawn now, and showDialog then flushes the screen itself.
     */
    private void refreshScreen() {

        entityMap.clear();
        urlMap.clear();
        indices.removeAllElements();

        gfx.setClip(0, 0, width, height);

        menu.draw(gfx);

        if (newCount > 0) {
            gfx.drawImage(tweetIcon, width - 5, height - 5 - Collections.txtFontHgt, Graphics.TOP | Graphics.RIGHT);
            gfx.setFont(Collections.txtFont);
            gfx.setGrayScale(255);
            gfx.drawString("*" + newCount, width - 17, height - 5, Graphics.RIGHT | Graphics.BOTTOM);
        }

        if (pendingDialog) {
            showDialog(pendingText);
        } else flushGraphics();
    }

    /**
     * The right label is "Options" for DM streams and "Back" for back-only ones. While statuses
     * are pending it stays empty, and refreshScreen draws the pending count there.
     */
    private void resetMenu() {

        String[] menuStrs = {"Menu", "", ""};

        if (newCount == 0) {
            if (type == 2 || type == 6) {
                menuStrs[2] = "Options";
            }

            if (backOnly) {
                menuStrs[2] = "Back";
            }
        }
        menu.reset(menuStrs);
    }

    /**
     * -7 closes the popup. FIRE on the second entry saves this stream, stops its updates and opens
     * the other DM list with this canvas as its parent.
     */
    private void optionsKey(int code) {

        if (code == -7) {
            busy = false;
            optionsOpen = false;
            resetMenu();
            redraw();
            return;
        }

        switch (getGameAction(code)) {
            case Canvas.UP:
                optionSel = (optionSel == 0) ? 1 : 0;
                drawOptions();
                break;
            case Canvas.DOWN:
                optionSel = (optionSel == 1) ? 0 : 1;
                drawOptions();
                break;
            case Canvas.FIRE:
                if (optionSel == 0) return;

                saveAndExit();

                if (type == 2) {
                    new TweetStream(this, "DM/Sent", 6);
                } else {
                    new TweetStream(this, "DM", 2);
                }
                break;
        }
    }

    /**
     * Routes a key to the first owner in a fixed order: image view, dialog, reply/quote/DM editor,
     * new-tweet editor, menu, tweet options, DM options, then the list. In the list, -6 opens the
     * menu, -7 backs out or loads pending, and FIRE acts on the selected row or item.
     */
    public void keyPressed(int keyCode) {

        // The image view gets every key, and -7 also closes it.
        if (imageView != null) {
            imageView.keyPressed(keyCode);
            if (keyCode == -7) {
                imageView = null;
                busy = false;
                redraw();
            }
            return;
        }

        if (dialogOpen) {

            if (keyCode == -7) {
                dialogOpen = false;
                busy = false;
                resetMenu();
                redraw();
            }
            return;
        }

        if (composeDm || composeQuote || composeReply) {
            switch (keyCode) {
                case -6:
                    new TweetStream$TweetTweets(this);
                    // falls through: sending also closes the editor
                case -7:
                    composeReply = false;
                    composeQuote = false;
                    composeDm = false;
                    busy = false;
                    resetMenu();
                    redraw();
                    return;
                default:
                    tweet.keyPressed(keyCode);
                    return;
            }
        }

        if (composing) {
            switch (keyCode) {
                case -6:
                    Thread t = new Thread(new TweetStream$postTweet(this));
                    t.start();
                    // falls through: sending also closes the editor
                case -7:
                    busy = false;
                    composing = false;
                    resetMenu();
                    redraw();
                    return;
                default:
                    tweet.keyPressed(keyCode);
                    return;
            }
        }

        if (Menu.menuOpen) {
            menuKey(keyCode);
            return;
        }

        if (tweetMenuOpen) {
            tweetOptionsKey(keyCode);
            return;
        }

        if (optionsOpen) {
            optionsKey(keyCode);
            return;
        }

        // -7 loads pending statuses first when any are waiting. Only with nothing pending does it
        // leave the stream or open the DM options.
        if (keyCode == -7) {

            if (backOnly) {

                if (newCount > 0) {
                    loadPending();
                    redraw();

                } else {

                    stopUpdates();

                    // The references are dropped so the collector can reclaim them before control
                    // returns to the parent screen.
                    menuItems = null;
                    pending = null;
                    tweets = null;
                    done = null;
                    image = null;
                    tweetIcon = null;
                    heart = null;
                    lImgMap = null;
                    urlMap = null;
                    params = null;
                    selEntities = null;
                    entityMap = null;
                    selectables = null;
                    indices = null;

                    System.gc();

                    Main.display.setCurrent(parent);
                }

            } else if (type == 2 || type == 6) {
                if (newCount > 0) {
                    loadPending();
                    redraw();
                } else {
                    optionSel = 0;
                    drawOptions();
                }
            } else {
                loadPending();
                redraw();
            }

        } else if (keyCode == -6) {

            busy = true;

            menu.menuClicked(gfx);

        } else if (getGameAction(keyCode) == Canvas.FIRE) {

            // Clearing updating lets the new pass past _update's guard even while a timer pass is
            // running. The row then shows "Loading..." until parseResponse clears loadingMore.
            if (selected == count) {

                if (loadingMore) return;

                loadingMore = true;
                updating = false;

                Thread t = new Thread(new TweetStream$Updater(this));
                t.start();

                redraw();

            } else if (!subMode) {

                // The first FIRE on a row enters item mode with slot 0 highlighted.
                subSel = 0;
                subMode = true;
                redraw();

            } else {

                if (subSel == 0 && Main.showImages) {

                    String avatarImage = (String) selectables.elementAt(0);

                    // Removing "_normal" from the avatar url asks for the larger avatar, which is
                    // then resized to the screen width minus 10.
                    avatarImage = "http://src.sencha.io/png/" + (width - 10) + "/" + Functions.replace(avatarImage, "_normal", "");

                    imageView = new DrawImg(this, gfx, avatarImage);
                    return;
                }

                // On the username, search results open a profile by from_user. Timeline rows pass
                // the user object, and the retweeted status's user wins when there is one.
                if ((subSel == 1 && Main.showImages) || (subSel == 0 && !Main.showImages)) {

                    JSONObject u = (JSONObject) tweets.elementAt(selected);

                    try {

                        String username = u.getString("from_user");

                        stopUpdates();

                        new User(username, this);

                        return;

                    } catch (JSONException e) {
                    }

                    JSONObject user = null;

                    try {

                        user = u.getJSONObject("user");

                    } catch (JSONException e) {
                    }

                    try {
                        user = u.getJSONObject("retweeted_status").getJSONObject("user");
                    } catch (JSONException e) {
                    }

                    stopUpdates();

                    new User(user, this);

                } else {
                    // Entity slots dispatch on the kind in the third value: user, reply chain,
                    // hashtag search, link, retweeters or map.
                    Integer ind = (Integer) selectables.elementAt(subSel);

                    String[] values = (String[]) selEntities.get(ind);

                    if (values[2].equalsIgnoreCase("usr")) {

                        stopUpdates();

                        new User(values[1], this);

                    } else if (values[2].equalsIgnoreCase("reply")) {

                        stopUpdates();

                        new TweetStream(this, values[1]);

                    } else if (values[2].equalsIgnoreCase("hash")) {

                        stopUpdates();

                        Hashtable params = new Hashtable();

                        params.put("q", values[1]);
                        // 20 results per page. This table is handed to the new search stream.
                        params.put("rpp", "20");

                        new TweetStream(this, values[1], "http://search.twitter.com/search.json", params, true);

                    } else if (values[2].equalsIgnoreCase("url")) {

                        // Links with a thumbnail or media url open in the image view instead of
                        // leaving the application.
                        if (lImgMap.containsKey(ind)) {

                            String iViewImage = (String) lImgMap.get(ind);

                            busy = true;

                            imageView = new DrawImg(this, gfx, iViewImage);

                            return;
                        }

                        if (values[3] == null) {
                            Functions.visitURL(values[1]);
                        } else {
                            new Page(values[1], "<a href=\"" + values[3] + "\">" + values[3] + "</a>", this);
                        }

                    } else if (values[2].equalsIgnoreCase("rt")) {

                        stopUpdates();

                        Hashtable params = new Hashtable();

                        params.put("include_entities", "1");
                        params.put("count", "20");

                        new UserList(this, "Retweeters", "http://api.twitter.com/1/statuses/" + values[1] + "/retweeted_by.json", params, true);

                    } else if (values[2].equalsIgnoreCase("location")) {

                        new Map(values[1], this);
                    }
                }
            }
        } else {

            int act = getGameAction(keyCode);

            switch (act) {

                case Canvas.UP:

                    // UP first walks back through the row's items, then moves to the previous row.
                    // The view scrolls up unless it is already at the top or the Load more row was
                    // selected.
                    if (subSel > 0) {
                        subSel--;
                        redraw();
                        return;
                    }

                    if (selected > 0) {

                        subSel = -1;
                        subCount = 0;

                        if (topIndex != 0 && selected != count) {
                            topIndex--;
                            rowY = lineH;
                        }

                        selected--;

                        redraw();

                    }

                    break;

                case Canvas.RIGHT:

                    // The popup lists Reply and Delete for DMs. For statuses, Retweet and DM are
                    // hidden and Delete is offered only when isMine is set.
                    if (selected != count) {

                        if (tweets.size() < 1) {
                            break;
                        }

                        menuItems.removeAllElements();

                        if (type == 2 || type == 6) {

                            menuItems.addElement("Reply");
                            menuItems.addElement("Delete");

                        } else {

                            menuItems.addElement("Reply");

                            if (!isMine) {
                                menuItems.addElement("Retweet");
                            }

                            menuItems.addElement("Quote");

                            if (!isMine) {
                                menuItems.addElement("DM");
                            }

                            if (selFav) {
                                menuItems.addElement("Unfav");
                            } else {
                                menuItems.addElement("Fav");
                            }

                            if (isMine) {
                                menuItems.addElement("Delete");
                            }
                        }

                        int menuHeight = ((Collections.txtFontHgt + 4) * menuItems.size()) + 4;

                        // The popup is moved up one menu-bar height at a time until it ends above
                        // the menu bar.
                        while (selY + menuHeight >= (height - Collections.menuFontHgt - 11)) {
                            selY -= Collections.menuFontHgt + 11;
                        }

                        int lY = selY;

                        String[] menuStrs = {"", "", "Cancel"};
                        menu.reset(menuStrs);

                        redraw();

                        tweetOptions = new TweetOptions(menuItems, lY, gfx, this);

                        tweetMenuOpen = true;
                        busy = true;
                    }

                    break;

                case Canvas.DOWN:

                    // Outside item mode DOWN moves to the next row. Inside it, DOWN walks the
                    // items and, after the last one, leaves item mode and moves on.
                    if (!subMode) {
                        nextTweet();
                        return;
                    }

                    if (subSel < subCount) {
                        subSel++;
                        redraw();

                    } else {

                        subMode = false;
                        nextTweet();
                    }
            }
        }
    }

    /**
     * topIndex follows selected so the selected row stays at the top. Stepping onto the Load more
     * row does not scroll.
     */
    private void nextTweet() {

        if (selected < count) {

            subSel = -1;
            selected++;

            if (selected != count) {
                topIndex++;
            }

            redraw();
        }
    }

    /**
     * A stopped timer is restarted when the screen is shown again, for example after returning
     * from a profile. A selection outside 0..count-1, including the Load more row, resets to the
     * first row.
     */
    public void showNotify() {

        if (timer == null) {
            startTimer();
        }

        count = tweets.size();

        if (selected > (count - 1)) {
            selected = 0;
            topIndex = 0;
            subSel = -1;
        }

        redraw();
    }

    /**
     * Holding UP or DOWN moves whole rows and sets subSel to 0 on each step. Overlays ignore
     * repeats, except the menu and the DM options popup.
     */
    public void keyRepeated(int keyCode) {

        if (imageView != null) return;

        if (dialogOpen) return;

        if (composeQuote || composeDm || composeReply) return;

        if (composing) return;

        if (Menu.menuOpen) {
            menuKey(keyCode);
            return;
        }

        if (tweetMenuOpen) return;

        if (optionsOpen) {
            optionsKey(keyCode);
            return;
        }

        switch (getGameAction(keyCode)) {

            case Canvas.UP:

                if (selected > 0) {

                    subSel = 0;
                    subCount = 0;

                    if (topIndex != 0 && selected != count) {
                        topIndex--;
                        rowY = lineH;
                    }

                    selected--;

                } else return;

                break;

            case Canvas.DOWN:

                if (selected < count) {

                    subSel = 0;

                    selected++;

                    if (selected != count) {
                        topIndex++;
                    }

                } else return;
                break;

            default:
                return;
        }

        redraw();
    }

    /**
     * Opens the new-tweet editor. While composing is set, keyPressed sends keys to it, and -6
     * posts the text through postTweet.
     */
    public void composeTweet() {
        composing = true;
        busy = true;
        tweet = new Tweet("New tweet", gfx, this);
    }

    /**
     * Removes display-only fields from the user, recipient and sender objects, and from the
     * retweeted status's user, plus a few status fields. The status is changed in place and the
     * same object is returned.
     */
    private static JSONObject stripUser(JSONObject tweet) {

        String[] usernames = {"user", "recipient", "sender"};

        for (int i = 0; i < usernames.length; i++) {
            try {
                JSONObject user = tweet.getJSONObject(usernames[i]);
                user.remove("contributors_enabled");
                user.remove("default_profile");
                user.remove("default_profile_image");
                user.remove("follow_request_sent");
                user.remove("geo_enabled");
                user.remove("is_translator");
                user.remove("lang");
                user.remove("notifications");
                user.remove("profile_background_color");
                user.remove("profile_sidebar_fill_color");
                user.remove("profile_use_background_image");
                user.remove("profile_text_color");
                user.remove("profile_background_tile");
                user.remove("profile_background_image_url_https");
                user.remove("profile_link_color");
                user.remove("profile_sidebar_border_color");
                user.remove("profile_image_url_https");
                user.remove("profile_background_image_url");
                user.remove("show_all_inline_media");
                user.remove("time_zone");
            } catch (JSONException e) {
            }
        }

        tweet.remove("truncated");
        tweet.remove("place");
        tweet.remove("contributors");
        tweet.remove("coordinates");

        try {
            JSONObject rs = tweet.getJSONObject("retweeted_status");

            // For a retweet the outer text is removed, because redraw draws the inner status's
            // text.
            tweet.remove("text");

            try {

                JSONObject user = rs.getJSONObject("user");

                user.remove("contributors_enabled");
                user.remove("default_profile");
                user.remove("default_profile_image");
                user.remove("follow_request_sent");
                user.remove("geo_enabled");
                user.remove("is_translator");
                user.remove("lang");
                user.remove("notifications");
                user.remove("profile_background_color");
                user.remove("profile_sidebar_fill_color");
                user.remove("profile_use_background_image");
                user.remove("profile_text_color");
                user.remove("profile_background_tile");
                user.remove("profile_background_image_url_https");
                user.remove("profile_link_color");
                user.remove("profile_sidebar_border_color");
                user.remove("profile_image_url_https");
                user.remove("profile_background_image_url");
                user.remove("show_all_inline_media");
                user.remove("time_zone");

            } catch (JSONException e) {
            }

            rs.remove("truncated");
            rs.remove("place");
            rs.remove("coordinates");
            rs.remove("contributors");

        } catch (JSONException e) {
        }

        return tweet;
    }

    // strips the tags from the source html and keeps its href as viaUrl
    private String extractVia(String source, int pos) {

        // Decodes &lt;, &gt; and &quot;, then returns the text outside tags, so '<a
        // href="u">App</a>' gives "App". The quoted href is kept in viaUrl.
        viaUrl = null;

        source = Functions.replace(Functions.replace(Functions.replace(source, "&lt;", "<"), "&gt;", ">"), "&quot;", "\"");

        StringBuffer sbHTML = new StringBuffer();
        String tagSource;
        String quote = "";
        char mark;
        int i;
        int start = 0;
        boolean insideTag = false;
        boolean insideHref = false;

        for (i = 0; i < source.length(); i++) {

            mark = source.charAt(i);

            if (mark == '<') {

                insideTag = true;

            } else if (mark == '>') {

                insideTag = false;

            } else if (mark == 'h' && (source.charAt(i - 1) == ' ') && insideTag && (source.substring(i, i + 4).equalsIgnoreCase("href"))) {

                if ((tagSource = source.substring(i + 5, i + 6)).equals("\"") || tagSource.equals("'")) {
                    quote = tagSource;
                    start = i + 6;
                } else {
                    start = i + 5;
                }
                insideHref = true;

            } else {

                if (!insideTag) {
                    sbHTML.append(mark);
                }

                // The matching quote ends the href. viaUrl is kept only when pos equals selected.
                if (insideHref && i > start && (new Character(mark).toString().equals(quote))) {

                    if (pos == selected) {
                        viaUrl = source.substring(start, i);
                    }

                    insideHref = false;
                }
            }
        }

        // Without an href the via link falls back to this url.
        if (viaUrl == null) viaUrl = "http://twitter.com/";

        return sbHTML.toString();
    }

    /**
     * Puts the pending statuses above the current rows in their existing order and moves the
     * selection to the top. busy keeps redraw out while the list changes. For example, 3 pending
     * on 38 rows give 41, cut to 40 by dropping the oldest, with seenCount 3.
     */
    private void loadPending() {

        busy = true;

        int len = pending.size() - 1;
        JSONObject tweet;

        if (len > -1) {

            for (int i = len; i >= 0; i--) {

                tweet = (JSONObject) pending.elementAt(i);

                tweets.insertElementAt(tweet, 0);
            }

            subSel = -1;
            pending.removeAllElements();
            seenCount = newCount;
            newCount = 0;
            selected = 0;
            topIndex = 0;
            subMode = false;

            if (tweets.size() > 40) tweets.setSize(40);

            count = tweets.size();
        }

        busy = false;
    }

    /**
     * FIRE or -6 saves and stops this stream before the menu acts, except while Login.username is null
     * for items whose menu.selected digit is in the fixed list.
     */
    private void menuKey(int keyCode) {

        if (keyCode == -6 || getGameAction(keyCode) == Canvas.FIRE) {

            if (Login.username != null || "1.234569".indexOf(menu.selected + "") == -1) {
                saveAndExit();
            }

            menu.keyPressed(keyCode);

        } else if (keyCode == -7 || keyCode == -11) {
            Menu.menuOpen = false;
            busy = false;
            redraw();
        } else {
            menu.keyPressed(keyCode);
        }
    }

    /**
     * -7, LEFT and RIGHT close the popup. FIRE captures selId and selIndex, using the inner status
     * for retweets, then acts on the chosen entry. Other keys move the popup's selection.
     */
    private void tweetOptionsKey(int keyCode) {

        if (keyCode == -7 || getGameAction(keyCode) == Canvas.LEFT || getGameAction(keyCode) == Canvas.RIGHT) {
            tweetMenuOpen = false;
            busy = false;
            tweetOptions = null;
            resetMenu();
            redraw();
            return;

        } else if (getGameAction(keyCode) == Canvas.FIRE) {

            JSONObject tweet = (JSONObject) tweets.elementAt(selected);

            try {

                tweet = tweet.getJSONObject("retweeted_status");

            } catch (JSONException e) {
            }

            try {
                selId = tweet.getString("id_str");
                selIndex = selected;
            } catch (JSONException e) {
            }

            String selOption = (String) menuItems.elementAt(tweetOptions.selected);

            System.out.println("before removing tweetmenu: " + Runtime.getRuntime().freeMemory());

            menuItems.removeAllElements();

            System.out.println("after removing tweetmenu: " + Runtime.getRuntime().freeMemory());

            flash = false;

            if (selOption.equalsIgnoreCase("reply")) {

                // A DM reply needs no prefix; TweetTweets reads the recipient from the selected
                // row when it sends.
                if (type == 2 || type == 6) {
                    tweetMenuOpen = false;
                    composeDm = true;
                    busy = true;
                    this.tweet = new Tweet("Reply DM", gfx, this);
                    return;
                }

                String username = "";

                try {
                    username = tweet.getString("from_user");
                } catch (JSONException e) {
                }

                try {
                    JSONObject user = tweet.getJSONObject("user");
                    username = user.getString("screen_name");
                } catch (JSONException e) {
                }

                // The prefix starts with the author. For example, author "ann" mentioning "Bob"
                // and the logged-in user gives "@ann @Bob ".
                String toSend = "@" + username + " ";

                try {

                    JSONObject entities = tweet.getJSONObject("entities");

                    JSONArray mentions = entities.getJSONArray("user_mentions");

                    for (int j = 0; j < mentions.length(); j++) {

                        JSONObject o = mentions.getJSONObject(j);

                        String screen = o.getString("screen_name");

                        // Reply addresses the author and each other mentioned user once, leaving
                        // out the logged-in user; names compare without regard to case.
                        if (!screen.equalsIgnoreCase(Login.username) && toSend.toLowerCase().indexOf("@" + screen.toLowerCase() + " ") == -1) {
                            toSend += "@" + screen + " ";
                        }
                    }

                } catch (JSONException e) {
                }

                tweetMenuOpen = false;
                composeReply = true;
                busy = true;
                this.tweet = new Tweet("Reply", gfx, this, toSend);

            } else if (selOption.equalsIgnoreCase("retweet")) {

                // Retweet, Fav, Unfav and Delete close the popup and repaint before their thread
                // starts, so the loader draws over the list.
                tweetMenuOpen = false;
                busy = false;

                resetMenu();
                redraw();

                Thread t = new Thread(new TweetStream$retweetThread(this));
                t.start();

            } else if (selOption.equalsIgnoreCase("dm")) {

                tweetMenuOpen = false;
                composeDm = true;
                busy = true;
                this.tweet = new Tweet("DM/New", gfx, this, "");

            } else if (selOption.equalsIgnoreCase("quote")) {

                // The quote is the author's name plus the text, wrapped in double quotes: "ann"
                // with "hi" gives "\"@ann hi\"". The user object's name wins over from_user.
                String toSend = "";

                try {

                    String username = tweet.getString("from_user");

                    toSend = "@" + username + " ";
                    toSend += tweet.getString("text");

                } catch (JSONException e) {
                }

                try {

                    JSONObject user = tweet.getJSONObject("user");

                    String username = user.getString("screen_name");

                    toSend = "@" + username + " ";
                    toSend += tweet.getString("text");

                } catch (JSONException e) {
                }

                composeQuote = true;
                tweetMenuOpen = false;
                busy = true;
                this.tweet = new Tweet("Quote", gfx, this, "\"" + toSend + "\"");

            } else if (selOption.equalsIgnoreCase("fav")) {

                tweetMenuOpen = false;
                busy = false;

                resetMenu();
                redraw();

                Thread t = new Thread(new TweetStream$favThread(this));
                t.start();

            } else if (selOption.equalsIgnoreCase("unfav")) {

                tweetMenuOpen = false;
                busy = false;

                resetMenu();
                redraw();

                Thread t = new Thread(new TweetStream$unFavThread(this));
                t.start();

            } else if (selOption.equalsIgnoreCase("delete")) {

                tweetMenuOpen = false;
                busy = false;

                resetMenu();
                redraw();

                Thread t = new Thread(new TweetStream$deleteThread(this));
                t.start();
            }

        } else tweetOptions.keyPressed(keyCode);
    }

    private void showDialog(String text) {

        // While an overlay owns the screen, the text is queued, and refreshScreen shows it at the
        // end of the next full paint.
        if (busy) {
            pendingDialog = true;
            pendingText = text;
            return;
        }

        dialogOpen = true;
        busy = true;
        pendingDialog = false;

        // drawn into a 3px clip only to count the wrapped lines
        gfx.setClip(0, 0, width, 3);

        FormattedString.draw(text, gfx, 8, 3, width - 16, Collections.txtFont);

        gfx.setClip(0, 0, width, height);

        // FormattedString.count comes from the first draw and gives the number of wrapped lines.
        int textHeight = FormattedString.count * Collections.txtFontHgt;

        // The box is placed so its bottom sits just above the menu bar.
        int y = height - (Collections.ttlFontHgt + 11) - (textHeight + 12);

        gfx.setColor(0xF6C7BB);
        gfx.fillRoundRect(1, y, width - 2, textHeight + 10, 7, 7);

        gfx.setColor(0);

        FormattedString.draw(text, gfx, 8, y + 5, width - 16, Collections.txtFont);

        String[] menuStrs = {"", "", "Back"};
        menu.reset(menuStrs);
        menu.draw(gfx);

        flushGraphics();
    }

    /**
     * Clearing updating also makes a running _update pass drop its result at its next check.
     * Nulling the timer lets showNotify start a new one.
     */
    private void stopUpdates() {

        updating = false;

        if (timer != null) {
            timer.cancel();
            updater.cancel();
        }
        timer = null;
        updater = null;
    }

    /**
     * Stops updates, merges pending statuses and, for sources 0..2, writes the list back as the
     * shared cache. The cache is cut to 10 rows and the unread count is reset.
     */
    private void saveAndExit() {

        stopUpdates();

        Menu.menuOpen = false;
        busy = false;

        loadPending();

        redraw();

        if (type >= 0 && type < 3) {

            if (tweets.size() > 10) {
                tweets.setSize(10);
                selected = 0;
                count = 10;
                topIndex = 0;
            }

            Main.lists.setElementAt(tweets, type);

            Gui.unreadCounts.setElementAt(new Integer(0), type);
        }

        System.gc();
    }

    /**
     * For the stream's own threads: the redraw runs on the event thread, where keys and
     * showNotify draw, so two redraws never share the per-frame state at once.
     */
    static void redraw(final TweetStream t) {
        Main.display.callSerially(new Runnable() {
            public void run() {
                t.redraw();
            }
        });
    }

    static void stopUpdates(TweetStream t) {
        t.stopUpdates();
    }

    /**
     * Reads t.response either as a search object with a "results" array or as a plain array. In
     * load-more mode statuses are appended and the first new one is selected. Otherwise they go to
     * pending, and the first status of the reply becomes the since id.
     */
    static void parseResponse(TweetStream t) {

        try {

            JSONArray s;

            try {
                JSONObject res = new JSONObject(t.response);
                s = res.getJSONArray("results");

            } catch (JSONException e) {

                s = new JSONArray(t.response);
            }

            t.response = "";

            if (s == null) {

                return;
            }

            int len = s.length();

            if (t.loadingMore) {

                // With 20 rows and new results, selected and topIndex become 20, the first
                // appended row. With none they stay at 19.
                t.selected = t.tweets.size() - 1;

                if (len != 0) t.selected++;

                t.topIndex = t.selected;

                for (int i = 0; i < len; i++) {

                    JSONObject tweet = s.getJSONObject(i);

                    t.tweets.addElement(stripUser(tweet));
                }

                t.seenCount = 0;

                t.loadingMore = false;

                t.count = t.tweets.size();

                t.subSel = -1;

            } else {

                for (int i = 0; i < len; i++) {

                    JSONObject tweet = s.getJSONObject(i);

                    // The new batch goes in front of statuses still pending from earlier passes,
                    // keeping the newest first.
                    t.pending.insertElementAt(stripUser(tweet), i);

                    String id = tweet.getString("id_str");

                    if (i == 0) {
                        switch (t.type) {
                            case 0:
                                Gui.homeSinceId = id;
                                break;
                            case 1:
                                Gui.mentionsSinceId = id;
                                break;
                            case 2:
                                Gui.dmSinceId = id;
                                break;
                            default:
                                t.lastId = id;
                        }
                    }
                }
            }

            t.newCount = t.pending.size();

        } catch (JSONException e) {
        }
    }

    static void loadPending(TweetStream t) {
        t.loadPending();
    }

    static void showDialog(TweetStream t, String text) {
        t.showDialog(text);
    }

    /**
     * Runs only while free heap is at most 256000 bytes after a collection. The first round clears
     * the image cache. The second also cuts each other cached timeline by 3 statuses if it has
     * more than 2. The loop gives up after these two rounds.
     */
    static void trimMemory(TweetStream t) {

        System.gc();

        int attempts = 0;
        long freeMem;

        while ((freeMem = Runtime.getRuntime().freeMemory()) <= 256000) {

            if (attempts == 0) {

                t.images.clearMemory();

            } else if (attempts == 1) {

                t.images.clearMemory();

                for (int i = 0; i < 3; i++) {

                    if (i == t.type) continue;

                    Vector sTweets = (Vector) Main.lists.elementAt(i);

                    if (sTweets.size() > 2) {

                        sTweets.setSize(sTweets.size() - 3);
                        Main.lists.setElementAt(sTweets, i);
                    }
                }
            } else break;

            System.out.println(attempts + " / " + freeMem);

            System.gc();

            attempts++;
        }
    }

    /**
     * Called from worker threads. The flash is painted on the event thread and lasts until a
     * redraw more than 3 s later.
     */
    static void showSaved(TweetStream t) {

        t.flashTime = System.currentTimeMillis();
        t.flash = true;
        redraw(t);
    }

    /**
     * Puts the statuses from t.response at the front of the cached timeline in reply order and
     * records the first one's id as that timeline's since id. The unread count grows by the number
     * received, so 2 unread plus 5 new gives 7. If the response does not parse, the cache and
     * count are left as they were.
     */
    static void storeCached(TweetStream t, int timeline) {

        Vector v = (Vector) Main.lists.elementAt(timeline);
        JSONObject tweet;

        try {

            JSONArray s = new JSONArray(t.response);
            int len = s.length();

            for (int j = 0; j < len; j++) {

                tweet = s.getJSONObject(j);

                v.insertElementAt(stripUser(tweet), j);

                String id = tweet.getString("id_str");

                if (j == 0) {
                    switch (timeline) {
                        case 0:
                            Gui.homeSinceId = id;
                            break;
                        case 1:
                            Gui.mentionsSinceId = id;
                            break;
                        case 2:
                            Gui.dmSinceId = id;
                            break;
                    }
                }
            }

            int unread = ((Integer) Gui.unreadCounts.elementAt(timeline)).intValue();
            unread += len;

            Gui.unreadCounts.setElementAt(new Integer(unread), timeline);
            Main.lists.setElementAt(v, timeline);

        } catch (JSONException w) {
            return;
        }
    }
}
