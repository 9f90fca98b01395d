/*
 * Selects the last title item (UP from the first) and confirms it, expecting the MIDlet context to
 * be gone afterwards.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitDestroysTheMidlet() {
        Phone.start();
        final MenuScreen menu = Phone.titleMenu();
        Phone.press(Phone.UP);
        assertNotNull(MIDletBridge.getMIDletContext(Hero.instance));
        Phone.ui(() -> menu.keyPressed(Phone.FIVE));
        assertNull(MIDletBridge.getMIDletContext(Hero.instance));
    }
}
