import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class TweetHandle extends GameCanvas {
    Tweet tweet;
    private GameCanvas previous;
    
    public TweetHandle(GameCanvas before) {
        super(true);
        
        Graphics g = getGraphics();
        previous = before;
        
        // The Tweet constructor shows its edit form right away.
        tweet = new Tweet("New Tweet", g, this);
    }
    
    /**
     * Every key returns to the previous screen. The left soft key first posts the draft through a
     * TweetHandleTweet.
     */
    public void keyPressed(int key) {
        // Left soft key
        if (key == -6) new TweetHandleTweet(this).tweet();
        Main.display.setCurrent(previous);
    }
}
