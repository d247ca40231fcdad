import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Runs MHPS in the emulator without a window, as the phone's application manager does, and works
 * its screens as a player would: list entries and commands go to the MIDlet's CommandListener, keys
 * to the canvas.
 */
class Phone
{
    static MHPS midlet;
    private static Graphics screen;

    /** The running MIDlet, started once for all tests, on its main menu. */
    static synchronized MHPS start()
    {
        if (midlet == null) {
            Thread host = new Thread(() -> Headless.main(new String[] { "--appclassloader", "system", "MHPS" }));
            host.setDaemon(true);
            host.start();
            waitFor("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() instanceof MHPS);
            midlet = (MHPS) MIDletBridge.getCurrentMIDlet();
        }
        waitFor("the main menu", () -> isMainMenu(current()));
        return midlet;
    }

    /** Ends the MIDlet as its exit entry does: settings are written, the MIDlet is destroyed. */
    static void exit()
    {
        midlet.destroyApp(true);
    }

    /** Starts the MIDlet anew in the same emulator, with its record stores, as the phone does. */
    static MHPS launch()
    {
        MHPS old = midlet;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("a new MIDlet", () -> MIDletBridge.getCurrentMIDlet() != old && MIDletBridge.getCurrentMIDlet() instanceof MHPS);
        midlet = (MHPS) MIDletBridge.getCurrentMIDlet();
        waitFor("the main menu", () -> isMainMenu(current()));
        return midlet;
    }

    static boolean isMainMenu(Displayable d)
    {
        // The state is set just after the menu is shown; until then the menu takes no command.
        return d != null && d == field(midlet, "mainMenu") && (Integer) field(midlet, "state") == 2;
    }

    static Displayable current()
    {
        return midlet.display == null ? null : midlet.display.getCurrent();
    }

    /** Chooses entry index of the list on screen, as the select key does. */
    static void select(int index)
    {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        midlet.commandAction(List.SELECT_COMMAND, list);
        waitFor("a new screen after entry " + index, () -> current() != list);
    }

    static void command(Command command)
    {
        midlet.commandAction(command, current());
    }

    static void back()
    {
        Displayable before = current();
        command((Command) field(midlet, "backCommand"));
        waitFor("a new screen after Back", () -> current() != before);
    }

    /** Presses and releases a key on the canvas. */
    static void key(int code)
    {
        midlet.canvas.keyPressed(code);
        midlet.canvas.keyReleased(code);
    }

    /** Holds a key down for a few frames, for the games that read keys in their own loop. */
    static void hold(int code)
    {
        midlet.canvas.keyPressed(code);
        pause(150);
        midlet.canvas.keyReleased(code);
    }

    static void pause(long ms)
    {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static String text(Form form)
    {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            text.append(((StringItem) form.get(i)).getText());
        }
        return text.toString();
    }

    /** Paints the canvas as the phone does, so that a fault in drawing fails the test. */
    static synchronized void look()
    {
        if (screen == null) {
            screen = Image.createImage(176, 208).getGraphics();
        }
        midlet.canvas.paint(screen);
    }

    /** Moves the game clocks on by the given seconds. */
    static void passTime(int seconds)
    {
        BaseScreen.startTime -= seconds * 1000L;
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition)
    {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (Exception e) {
                // not yet
            }
            assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Loads the board's die to show one face on every roll, or 0 for a fair die again. */
    static void die(int face)
    {
        try {
            Field random = BaseScreen.class.getDeclaredField("random");
            random.setAccessible(true);
            random.set(null, face == 0 ? new Random() : new Random()
            {
                public int nextInt()
                {
                    return face - 1;
                }
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a field that the player sees on screen but the code keeps private. */
    static Object field(Object owner, String name)
    {
        try {
            return declared(owner, name).get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value)
    {
        try {
            declared(owner, name).set(owner, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Field declared(Object owner, String name) throws Exception
    {
        for (Class c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
    }
}
