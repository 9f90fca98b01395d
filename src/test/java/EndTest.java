/*
 * Walks a new game into the final dialogue on map 2 and pages through it. The test then expects
 * the menu to show the end password with no game attached and the game already reset. It also
 * checks that starting again from that menu returns to map 1 using the same GameScreen object.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class EndTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void finalDialogueShowsTheEndCodeAndTheMenuStartsAgain() {
        Phone.newGame();
        GameScreen game = Phone.game();
        game.money = 9999;
        Phone.enter(0, 2);
        Phone.press(Phone.DOWN, 8);
        Phone.press(Phone.RIGHT, 16);
        assertTrue(Phone.walk(Phone.DOWN, 2));
        // Byte 2 of the entry is read unsigned, because 198 does not fit in a signed byte.
        assertEquals(198, Phone.top()[2] & 0xff);
        Phone.talk();

        MenuScreen menu = Phone.menu();
        assertTrue(menu.text, menu.text.contains("您的通关密码是："));
        assertNull(menu.gameScreen);
        // Money set to 9999 before the dialogue is back to the new-game value of 512 afterwards.
        assertEquals("the next game is reset", 512, game.money);
        Phone.press(Phone.STAR);
        assertNull(menu.text);
        assertEquals("开始游戏", menu.menuLabels[0]);
        Phone.press(Phone.FIVE);
        assertSame(Hero.storyText, menu.text);
        Phone.press(Phone.STAR);
        // Starting again reuses the same GameScreen object, placed back at map 1 with heroX 48.
        assertSame(game, Phone.current());
        assertEquals(1, game.mapId);
        assertEquals(48, game.heroX);
    }
}
