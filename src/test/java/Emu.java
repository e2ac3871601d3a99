import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: starts the built MIDlet jar in MicroEmulator with no window, as org.microemu.app.Headless does, and
 * drives it through the display: keys, commands, painting, and calls into the MIDlet's own classes.
 */
public final class Emu {
    /**
     * The jar comes from the midlet.jar system property, with the build's default.
     */
    static final String JAR = System.getProperty("midlet.jar", "target/mainmidlet-1.0.0.jar");

    final Common common;
    final List<String> platformRequests = new ArrayList<String>();

    private Emu(RecordStoreManager keep) {
        final NoUiDisplayComponent component = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        // An array, because the display needs the context to be built while the context must
        // return the display.
        final DeviceDisplay[] display = new DeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            public org.microemu.DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display[0]; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) {
                // Resources are read through the MIDlet's class, so they come from its jar.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            // URLs are recorded for the tests; false tells the MIDlet it need not exit first.
            public boolean platformRequest(String url) { platformRequests.add(url); return false; }
        };
        display[0] = new J2SEDeviceDisplay(context);
        common = new Common(context);
        List<String> args = new ArrayList<String>();
        // Record stores are kept in memory, so each start is empty unless a store is carried over.
        args.add("--rms");
        args.add("memory");
        args.add(JAR);
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Set before initMIDlet so the restarted MIDlet opens the earlier run's records.
        if (keep != null) {
            common.setRecordStoreManager(keep);
        }
        common.initMIDlet(true);
    }

    /** Starts the MIDlet with empty storage. */
    static Emu start() { return new Emu(null); }

    /** A first launch up to the root menu: the first-run prompt answered Yes. */
    static Emu firstLaunch() {
        Emu emu = start();
        emu.waitFor("TimedAlert");
        emu.command("S60");
        emu.waitFor("GameCanvas");
        return emu;
    }

    /** Waits until the screen is an alert showing this text. */
    Displayable alert(String text) {
        // Polls every 20 ms for up to 15 s.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; sleep(20)) {
            Displayable d = current();
            if (d instanceof javax.microedition.lcdui.Alert && text.equals(((javax.microedition.lcdui.Alert) d).getString())) return d;
        }
        throw new AssertionError("expected alert '" + text + "' but showing " + describe(current()));
    }

    /** Name of the highlighted entry of the current list. */
    Object selected() {
        return on(on(on(call("Navigator", "getInstance"), "getCurrentView"), "selectedItem"), "getName");
    }

    /** Starts the MIDlet again on the storage of an earlier run, as a second launch on the phone. */
    static Emu restart(Emu earlier) { return new Emu(earlier.common.getRecordStoreManager()); }

    DisplayAccess access() { return MIDletBridge.getMIDletAccess().getDisplayAccess(); }

    Displayable current() { return access().getCurrent(); }

    /** Waits until the current screen is of the given class (simple name), and returns it. */
    Displayable waitFor(String simpleName) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            // Only the simple name is compared, so the package does not matter.
            if (d != null && d.getClass().getSimpleName().equals(simpleName)) return d;
            sleep(50);
        }
        throw new AssertionError("expected " + simpleName + " but showing " + describe(current()));
    }

    /** Waits until the current screen changes from the given one. */
    Displayable waitChange(Displayable from) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            // Null means nothing is shown yet and does not count as a change.
            if (d != null && d != from) return d;
            sleep(50);
        }
        throw new AssertionError("screen stayed " + describe(from));
    }

    static String describe(Displayable d) { return d == null ? "nothing" : d.getClass().getName() + " '" + d.getTitle() + "'"; }

    /** Presses and releases the key of a game action (Canvas.UP, Canvas.DOWN, Canvas.FIRE...). */
    void key(int gameAction) {
        // Game actions map to the emulated device's own key codes.
        int code = DeviceFactory.getDevice().getInputMethod().getKeyCode(gameAction);
        access().keyPressed(code);
        access().keyReleased(code);
        sleep(100);
    }

    @SuppressWarnings("unchecked")
    static Vector<Command> commands(Displayable d) {
        try {
            // getCommands is not public on Displayable, so it is reached by reflection.
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector<Command>) m.invoke(d);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** Fires the current screen's command whose label is the given text. */
    void command(String label) {
        Displayable d = current();
        for (Command c : commands(d)) {
            if (label.equals(c.getLabel())) {
                access().commandAction(c, d);
                // Gives the MIDlet time to act on the command before the test goes on.
                sleep(100);
                return;
            }
        }
        throw new AssertionError("no command '" + label + "' on " + describe(d) + " " + labels(d));
    }

    static List<String> labels(Displayable d) {
        List<String> l = new ArrayList<String>();
        for (Command c : commands(d)) l.add(c.getLabel());
        return l;
    }

    /** Paints the current screen into an image the size of the display, as the phone would. */
    Image paint() {
        Image img = Image.createImage(176, 208);
        access().paint(img.getGraphics());
        return img;
    }

    /** Calls a static method of one of the MIDlet's classes, e.g. call("Navigator", "getInstance"). */
    Object call(String cls, String method, Object... args) {
        // The MIDlet's classes are loaded by its own class loader, so names are resolved there.
        try { return invoke(loader().loadClass(cls), null, method, args); } catch (ClassNotFoundException e) { throw new RuntimeException(e); }
    }

    /** Creates an object of one of the MIDlet's classes through its constructor taking this many arguments. */
    Object create(String cls, Object... args) {
        try {
            for (java.lang.reflect.Constructor<?> c : loader().loadClass(cls).getDeclaredConstructors()) {
                // Only the argument count is matched; a constructor whose parameter types reject
                // the values throws IllegalArgumentException, and the next one is tried.
                if (c.getParameterTypes().length != args.length) continue;
                c.setAccessible(true);
                try { return c.newInstance(args); } catch (IllegalArgumentException e) { continue; }
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Exceptions the constructor throws are unwrapped, so tests see the MIDlet's own
            // exception.
            Throwable t = e.getCause();
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            throw new RuntimeException(t);
        } catch (Exception e) { throw new RuntimeException(e); }
        throw new AssertionError("no constructor of " + cls + " for " + args.length + " arguments");
    }

    /** Calls an instance method of an object of the MIDlet. */
    static Object on(Object target, String method, Object... args) { return invoke(target.getClass(), target, method, args); }

    static Object field(Object target, String name) {
        try {
            // Superclasses are searched too; a field in the subclass hides one of the same name
            // above it.
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getName().equals(name)) { f.setAccessible(true); return f.get(target); }
                }
            }
        } catch (IllegalAccessException e) { throw new RuntimeException(e); }
        throw new AssertionError("no field " + name);
    }

    ClassLoader loader() { return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader(); }

    private static Object invoke(Class<?> cls, Object target, String method, Object[] args) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matching is by name and count only: overloads with the same count are tried in
                // turn until one accepts the argument types.
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        Throwable t = e.getCause();
                        // Unwrapped, so a test fails with the MIDlet's own exception rather than a
                        // reflection wrapper.
                        if (t instanceof RuntimeException) throw (RuntimeException) t;
                        throw new RuntimeException(t);
                    } catch (Exception e) {
                        // A type mismatch or access failure moves on to the next candidate method.
                        continue;
                    }
                }
            }
        }
        throw new AssertionError("no method " + method + " on " + cls);
    }

    /** Ends the running MIDlet as the phone does (destroyApp, then the launcher), so it saves nothing into a later run's storage. */
    void exit() { common.notifyDestroyed(MIDletBridge.getMIDletContext()); }

    /** Waits up to 5 s for the MIDlet to end (notifyDestroyed reached: the emulator's launcher replaces it); true if it did. */
    static boolean ended() {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; sleep(50)) {
            // Once the MIDlet has ended, the emulator's launcher becomes the current MIDlet.
            if (MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher) return true;
        }
        return false;
    }

    /** Picks a row of the current List as the phone's select key does. */
    void select(int row) {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        // The row is selected first, so the select command acts on it.
        list.setSelectedIndex(row, true);
        access().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
        sleep(100);
    }

    static void sleep(long ms) {
        // An interrupt ends the test rather than cutting the wait short in silence.
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
}
