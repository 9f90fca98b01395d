import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Test helper: starts the MIDlet in MicroEmulator in this JVM, as the host does, and sends keys
 * and paints frames on the runtime's event thread, between its own paints.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int ONE = Canvas.KEY_NUM1, FIVE = Canvas.KEY_NUM5, STAR = Canvas.KEY_STAR,
            POUND = Canvas.KEY_POUND;

    static Image screen;

    static void start() {
        if (Hero.instance == null) {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Hero"});
        }
        screen = Image.createImage(176, 208);
    }

    static void ui(final Runnable task) {
        final CountDownLatch done = new CountDownLatch(1);
        final RuntimeException[] failure = new RuntimeException[1];
        Display.getDisplay(Hero.instance).callSerially(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                failure[0] = e;
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("the event thread did not answer");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    static Displayable current() {
        final Displayable[] shown = new Displayable[1];
        ui(() -> shown[0] = Display.getDisplay(Hero.instance).getCurrent());
        return shown[0];
    }

    static MenuScreen menu() {
        return (MenuScreen) current();
    }

    static GameScreen game() {
        return GameScreen.instance;
    }

    /** A key pressed and released, then one frame. */
    static void press(final int key) {
        ui(() -> {
            Displayable shown = Display.getDisplay(Hero.instance).getCurrent();
            if (shown instanceof MenuScreen) {
                ((MenuScreen) shown).keyPressed(key);
            } else {
                ((GameScreen) shown).keyPressed(key);
                ((GameScreen) shown).keyReleased(key);
            }
        });
        frame();
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    static void frame() {
        ui(() -> {
            Displayable shown = Display.getDisplay(Hero.instance).getCurrent();
            if (shown instanceof MenuScreen) {
                ((MenuScreen) shown).paint(screen.getGraphics());
            } else {
                ((GameScreen) shown).paint(screen.getGraphics());
            }
        });
    }

    /** Paints frames until the condition holds; false if it does not within max frames. */
    static boolean until(BooleanSupplier condition, int max) {
        for (int i = 0; i < max; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            frame();
        }
        return condition.getAsBoolean();
    }
}
