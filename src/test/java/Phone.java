import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import stub.Launch;
import stub.PhoneHttp;
import stub.Stub;

/**
 * The phone for the tests: the MIDlet as packaged (its JAD's properties) in MicroEmulator,
 * headless, in this JVM, against the stub servers, with keys pressed on the current screen.
 */
class Phone {

    static Stub stub;
    static Main midlet;
    /** The URLs the MIDlet handed to platformRequest. */
    static final List<String> requested = new ArrayList<String>();

    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static final File SEED = new File("stubs/seed.json");
    static final File JAD = new File(System.getProperty("twhii.jad", "target/twhii.jad"));

    static synchronized void start() throws Exception {
        if (stub != null) return;
        stub = new Stub(0, SEED, Launch.jadVersion(JAD));
        stub.useAsProxy();
        PhoneHttp.install();
        Message.addListener((level, title, text, error) -> {
            if (text.startsWith("MIDlet requests that the device handle the following URL: ")) {
                synchronized (requested) {
                    requested.add(text.substring(text.indexOf(": ") + 2));
                }
            }
        });
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", JAD.getAbsolutePath(), "Main"});
        waitFor(() -> Main.display != null && current() instanceof Login);
        midlet = (Main) MIDletBridge.getCurrentMIDlet();
    }

    /** A new start with nothing saved, as on a phone where the app was just installed. */
    static void fresh() throws Exception {
        start();
        stub.load(SEED, Launch.jadVersion(JAD));
        Db settings = new Db("twhii_settings");
        settings.clear();
        settings.close();
        Main.token = null;
        Main.showImages = false;
        Login.username = null;
        Displayable before = current();
        restart();
        screen(Login.class, before);
    }

    /** The settings record the MIDlet saved in RMS. */
    static org.json.JSONObject settings() throws Exception {
        Db settings = new Db("twhii_settings");
        String[] records = settings.get();
        settings.close();
        return new org.json.JSONObject(records[0]);
    }

    /** Starts the MIDlet again, as after switching the phone off and on: RMS stays. */
    static void restart() {
        midlet.startApp();
    }

    static Displayable current() {
        return Main.display == null ? null : Main.display.getCurrent();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) dump();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out on " + current() + " " + title(current()));
            pause(50);
        }
    }

    private static void dump() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            System.out.println("DUMP " + e.getKey());
            for (StackTraceElement el : e.getValue()) System.out.println("DUMP   " + el);
        }
        System.out.println("DUMP log " + stub.log);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Presses a key on the current screen, on the emulator's event thread as its keypad does, and
     * waits until it is handled; a key handler that throws fails the test.
     */
    static void press(int keyCode) throws Exception {
        waitFor(() -> current() instanceof Canvas);
        Displayable screen = current();
        RuntimeException[] thrown = new RuntimeException[1];
        Main.display.callSerially(() -> {
            try {
                call(screen, Canvas.class, "keyPressed", keyCode);
            } catch (RuntimeException e) {
                thrown[0] = e;
            }
        });
        settle();
        if (thrown[0] != null) throw new AssertionError("keyPressed threw", thrown[0]);
    }

    static void press(int gameAction, int times) throws Exception {
        waitFor(() -> current() instanceof Canvas);
        for (int i = 0; i < times; i++) press(((Canvas) current()).getKeyCode(gameAction));
    }

    /** Waits until the events queued so far have been handled. */
    static void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Main.display.callSerially(done::countDown);
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void fire() throws Exception {
        press(Canvas.FIRE, 1);
    }

    /** Types text into the current form's field and chooses its command with that label. */
    static void type(String text, String label) throws Exception {
        waitFor(() -> current() instanceof Form);
        Form form = (Form) current();
        ((TextField) form.get(0)).setString(text);
        command(label);
    }

    /**
     * Waits for a screen of that type. Screens made on a network thread (the accounts screen
     * after sign-in) draw themselves after they are shown, so a user's look comes after a short pause.
     */
    static <T> T screen(Class<T> type) throws Exception {
        return screen(type, null);
    }

    /** The same, for a screen other than the one given (the one shown before it). */
    static <T> T screen(Class<T> type, Object before) throws Exception {
        waitFor(() -> type.isInstance(current()) && current() != before);
        pause(300);
        return type.cast(current());
    }

    /** The text in the current form's field. */
    static String field() throws Exception {
        waitFor(() -> current() instanceof Form);
        return ((TextField) ((Form) current()).get(0)).getString();
    }

    static void command(String label) throws Exception {
        Displayable d = current();
        for (Object c : (Vector) call(d, Displayable.class, "getCommands")) {
            if (((Command) c).getLabel().equals(label)) {
                CommandListener listener = (CommandListener) call(d, Displayable.class, "getCommandListener");
                Main.display.callSerially(() -> listener.commandAction((Command) c, d));
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** Signs in as the seed's member through the Login form and waits for the accounts screen. */
    static void signIn(String email, String password) throws Exception {
        press(Canvas.UP, (Integer) get(current(), "selected"));
        fire();
        type(email, "Ok");
        waitFor(() -> current() instanceof Login);
        press(Canvas.DOWN, 1);
        fire();
        type(password, "Ok");
        waitFor(() -> current() instanceof Login);
        press(Canvas.DOWN, 1);
        fire();
    }

    /** Signs in and opens the first account's timeline once it has loaded. */
    static TweetStream openTimeline() throws Exception {
        fresh();
        signIn("ann@example.com", "twhii");
        screen(Gui.class);
        fire();
        return stream(null);
    }

    /**
     * Chooses the menu's item at index, from a screen with the menu on its left key; the menu
     * opens on the last item chosen. A redraw that a network thread finishes just then closes the
     * menu (its draw clears Menu.menuOpen), so the choice is made again when the menu did not stay open.
     */
    static void menu(int index) throws Exception {
        Object screen = current();
        for (int attempt = 0; attempt < 3; attempt++) {
            press(SOFT_LEFT);
            Object menu = get(screen, "menu");
            int selected = (Integer) get(menu, "selected");
            press(index > selected ? Canvas.DOWN : Canvas.UP, Math.abs(index - selected));
            if (Menu.menuOpen && (Integer) get(menu, "selected") == index) {
                fire();
                return;
            }
            pause(500);
        }
        throw new AssertionError("the menu did not stay open");
    }

    /**
     * Waits for a stream screen other than the one given to load. Its update thread draws the
     * rows after it clears updating, so a user's look at the screen comes after a short pause.
     */
    static TweetStream stream(Object before) throws Exception {
        waitFor(() -> current() instanceof TweetStream && current() != before && !((TweetStream) current()).updating
                && ((TweetStream) current()).tweets.size() > 0);
        pause(300);
        return (TweetStream) current();
    }

    private static ServerSocket dropping;

    /** Points the phone's HTTP at a port that drops every connection, as when the network is lost. */
    static void offline() throws Exception {
        if (dropping == null) {
            dropping = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            Thread drop = new Thread(() -> {
                while (true) {
                    try {
                        dropping.accept().close();
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            drop.setDaemon(true);
            drop.start();
        }
        System.setProperty("http.proxyPort", "" + dropping.getLocalPort());
    }

    /** HTTP goes to the stub again. */
    static void online() {
        System.setProperty("http.proxyPort", System.getProperty("https.proxyPort"));
    }

    /** Whether a screen's loading bar stands still: its animation no longer moves on. */
    static boolean stopped(Loader loader) {
        Object animation = get(loader, "animation");
        Object x = get(animation, "x");
        pause(1200);
        return x.equals(get(animation, "x"));
    }

    /** The id of the tweet on a stream's row. */
    static String id(TweetStream stream, int row) throws Exception {
        return ((utils.json.JSONObject) stream.tweets.elementAt(row)).getString("id_str");
    }

    static String lastRequest(String part) {
        synchronized (stub.log) {
            for (int i = stub.log.size() - 1; i >= 0; i--) {
                if (stub.log.get(i).contains(part)) return stub.log.get(i);
            }
        }
        return null;
    }

    static Object get(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    static String title(Object screen) {
        try {
            return screen == null ? "" : (String) get(get(screen, "title"), "title");
        } catch (AssertionError e) {
            return "";
        }
    }

    static Object call(Object target, Class<?> owner, String name, Object... args) {
        try {
            for (Method m : owner.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
            throw new AssertionError("no method " + name);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
        }
    }
}
