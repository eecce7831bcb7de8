/*
 * Timer task that starts one update pass for its stream, pausing 2 s first when the stream already
 * shows statuses.
 */
import java.util.TimerTask;

class TweetStream$Updater extends TimerTask {

    private final TweetStream stream;

    public TweetStream$Updater(TweetStream stream) {

        this.stream = stream;
    }

    public void run() {

        if (stream.tweets.size() > 0) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
        }

        new TweetStream$_update(stream);
    }
}
