import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts a MIDlet of the suite in MicroEmulator, in process, and reaches its objects by reflection. */
public final class Emu {
    private Emu() {
    }

    /** Starts the MIDlet as the user does, with the suite's JAD properties and the built classes. */
    public static MIDlet start(String midletClass) throws Exception {
        return start(midletClass, new File("target/classes"));
    }

    /** The same, with the suite's classes and resources looked up in the folders given, in order. */
    public static MIDlet start(String midletClass, File... classPath) throws Exception {
        java.util.List<String> args = new java.util.ArrayList<String>();
        for (File f : classPath) {
            args.add("--appclasspath");
            args.add(f.getAbsolutePath());
        }
        args.add("--propertiesjad");
        args.add(new File("suite.jad").getAbsolutePath());
        args.add(midletClass);
        Headless.main(args.toArray(new String[0]));
        return midlet();
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static boolean exited(MIDlet m) {
        return midlet() != m;
    }

    public static Displayable current() {
        return Display.getDisplay(midlet()).getCurrent();
    }

    /** Waits up to ms for the display to show a Displayable of that simple class name. */
    public static Displayable waitFor(String simpleName, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            if (d != null && d.getClass().getSimpleName().equals(simpleName)) {
                return d;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("not shown: " + simpleName + ", current " + current());
    }

    /** Fires the command with that label on the Displayable, as its soft key does. */
    public static void press(Displayable d, String label) throws Exception {
        Vector commands = (Vector) call(d, Displayable.class, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                ((CommandListener) call(d, Displayable.class, "getCommandListener")).commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    public static Object get(Object o, String name) throws Exception {
        Class c = o instanceof Class ? (Class) o : o.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static void set(Object o, String name, Object value) throws Exception {
        Class c = o instanceof Class ? (Class) o : o.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(o, value);
                return;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls the method of that name and argument count, declared on the object's class or above. */
    public static Object call(Object o, String name, Object... args) throws Exception {
        return call(o, o instanceof Class ? (Class) o : o.getClass(), name, args);
    }

    private static Object call(Object o, Class c, String name, Object... args) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(o, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        if (e.getCause() instanceof Error) {
                            throw (Error) e.getCause();
                        }
                        throw (Exception) e.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Loads a class of the suite through the MIDlet's own class loader. */
    public static Class suiteClass(String name) throws Exception {
        return Class.forName(name, true, midlet().getClass().getClassLoader());
    }
}
