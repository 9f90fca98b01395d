/*
 * Starts the emulator on a separate thread so the test can watch the splash while Phone.start
 * runs. It checks that a key pressed during loading is ignored, that the splash shows for at least
 * 1.5 seconds, and that a title image follows. A key then opens the six-item menu, and UP wraps
 * from the first item to the last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashForTwoSecondsThenTitleThenMenuOnAnyKey() throws Exception {
        Thread host = new Thread(Phone::start);
        host.start();
        // Polls every 10 ms until the MIDlet exists and the splash image is set.
        while (Hero.instance == null || MenuScreen.popupImage == null) {
            Thread.sleep(10);
        }
        Image splash = MenuScreen.popupImage;
        long shown = System.currentTimeMillis();
        assertTrue(Hero.loading);
        ((MenuScreen) Phone.current()).keyPressed(Phone.FIVE);
        assertSame("keys wait for the loading", splash, MenuScreen.popupImage);
        // join returns when Phone.start returns, after loading has finished.
        host.join();
        // At least 1500 ms must pass between first seeing the splash and the end of loading.
        assertTrue(System.currentTimeMillis() - shown >= 1500);
        assertFalse(Hero.loading);
        assertNotNull(MenuScreen.popupImage);
        assertTrue("the title follows the splash", splash != MenuScreen.popupImage);

        Phone.press(Phone.DOWN);
        assertNull(MenuScreen.popupImage);
        assertArrayEquals(new String[] {"开始游戏", "读取进度", "输入密码", "帮助信息", "公司信息", "退出程序"},
                Phone.menu().menuLabels);
        Phone.press(Phone.UP);
        // UP from index 0 wraps to the last item, index 5.
        assertTrue(Phone.menu().selectedIndex == 5);
    }
}
