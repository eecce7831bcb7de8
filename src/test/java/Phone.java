import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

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

    static final int LEFT = -6, RIGHT = -7;

    static synchronized void start() throws Exception {
        if (stub != null) return;
        File jad = new File(System.getProperty("twhii.jad", "target/twhii.jad"));
        stub = new Stub(0, new File("stubs/seed.json"), Launch.jadVersion(jad));
        stub.useAsProxy();
        PhoneHttp.install();
        Message.addListener((level, title, text, error) -> {
            if (text.startsWith("MIDlet requests that the device handle the following URL: ")) {
                synchronized (requested) {
                    requested.add(text.substring(text.indexOf(": ") + 2));
                }
            }
        });
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getAbsolutePath(), "Main"});
        waitFor(() -> Main.display != null && current() instanceof Login);
        midlet = (Main) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the MIDlet again, as after switching the phone off and on: RMS stays. */
    static void restart() {
        midlet.startApp();
    }

    static Displayable current() {
        return Main.display == null ? null : Main.display.getCurrent();
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out on " + current());
            pause(50);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void press(int keyCode) {
        call(current(), Canvas.class, "keyPressed", keyCode);
    }

    static void press(int gameAction, int times) {
        for (int i = 0; i < times; i++) press(((Canvas) current()).getKeyCode(gameAction));
    }

    static void fire() {
        press(Canvas.FIRE, 1);
    }

    /** Types text into the current form's field and chooses its command with that label. */
    static void type(String text, String label) {
        Form form = (Form) current();
        ((TextField) form.get(0)).setString(text);
        command(label);
    }

    static void command(String label) {
        Displayable d = current();
        for (Object c : (Vector) call(d, Displayable.class, "getCommands")) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) call(d, Displayable.class, "getCommandListener")).commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** Signs in as the seed's member through the Login form and waits for the accounts screen. */
    static void signIn(String email, String password) {
        press(Canvas.UP, (Integer) get(current(), "selected"));
        fire();
        type(email, "Ok");
        press(Canvas.DOWN, 1);
        fire();
        type(password, "Ok");
        press(Canvas.DOWN, 1);
        fire();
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
        return (String) get(get(screen, "title"), "title");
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
