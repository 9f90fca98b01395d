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

    /** A fresh title menu, as returnToMenu shows it, past the title image. */
    static MenuScreen titleMenu() {
        ui(() -> {
            MenuScreen title = new MenuScreen();
            title.updateMenuLabels();
            GameScreen.display.setCurrent(title);
        });
        if (MenuScreen.popupImage != null) {
            press(FIVE);
        }
        return menu();
    }

    /** From a fresh title menu: 开始游戏, past the story, until the start events are over. */
    static void newGame() {
        titleMenu();
        press(FIVE);
        press(STAR);
        until(() -> !game().hasActiveEntry(), 60);
    }

    /** From a fresh title menu: 输入密码 and the digits, not yet confirmed. */
    static MenuScreen typeCode(String digits) {
        titleMenu();
        press(DOWN, 2);
        press(FIVE);
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
        return menu();
    }

    /** Loads a map as a map switch does, without the transition. */
    static void enter(final int scene, final int map) {
        ui(() -> {
            game().mapId = (short) map;
            game().loadMap(scene, map);
        });
    }

    /** Puts the hero at a spot of the current map, between frames. */
    static void at(final int x, final int y) {
        ui(() -> {
            game().heroX = (short) x;
            game().heroY = (short) y;
        });
    }

    /** Presses the key until an event starts; false if none does within max presses. */
    static boolean walk(int key, int max) {
        for (int i = 0; i < max; i++) {
            press(key);
            if (game().hasActiveEntry()) {
                return true;
            }
        }
        return false;
    }

    /** The topmost entry that is not done, as dispatchKey finds it. */
    static byte[] top() {
        GameScreen g = game();
        for (int i = g.activeCount - 1; i >= 0; i--) {
            byte[] entry = g.activeEntries[i];
            if (entry != null && (entry[5] & 8) == 0) {
                return entry;
            }
        }
        return null;
    }

    static boolean topIs(int type) {
        byte[] entry = top();
        return entry != null && entry[4] == type;
    }

    /** Turns dialogue pages with 5 until no dialogue is on top. */
    static void talk() {
        for (int i = 0; i < 20 && topIs(2); i++) {
            press(FIVE);
        }
    }

    static int screenPixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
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
