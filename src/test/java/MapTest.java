/*
 * Checks map behaviour by walking with the Phone helpers: the story-to-map start, walls and camera
 * scrolling, dialogue pages, chest, spring, lever and exit events, and switches to and from the
 * world map. effectAt finds placed objects by scanning the game's flat effect table. Several tests
 * put the hero at a spot with Phone.at or Phone.enter so they do not have to walk the whole route.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MapTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    static GameScreen game() {
        return Phone.game();
    }

    /** Whether a live effect record with this sheet stands at (x, y). */
    static boolean effectAt(int sheet, int x, int y) {
        // Records are six shorts each: index 0 is the sheet, indexes 2 and 3 are x and y, and only
        // the first effectCount records are scanned.
        GameScreen g = game();
        for (int i = 0; i < g.effectCount; i++) {
            short[] e = g.effects;
            if (e[i * 6] == sheet && e[i * 6 + 2] == x && e[i * 6 + 3] == y) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void newGameShowsTheStoryThenMapOneWithItsTextOnBlack() {
        MenuScreen menu = Phone.titleMenu();
        Phone.press(Phone.FIVE);
        assertSame(Hero.storyText, menu.text);
        Phone.press(Phone.STAR);
        assertSame(game(), Phone.current());
        assertEquals(1, game().mapId);
        assertEquals(17, Phone.top()[4]);
        assertTrue("a black frame with the text",
                Phone.until(() -> (Phone.screenPixel(170, 5) & 0xFFFFFF) == 0, 20));
        assertTrue(Phone.until(() -> !game().hasActiveEntry(), 40));
        assertEquals(48, game().heroX);
        assertEquals(32, game().heroY);
    }

    @Test
    public void arrowsWalkWallsBlockTheCameraScrollsAndCornersSidestep() {
        Phone.newGame();
        // Eight LEFT presses from x 48 stop at 16, the edge of the wall column.
        Phone.press(Phone.LEFT, 8);
        assertEquals("the wall in column 0 stops the hero", 16, game().heroX);

        Phone.newGame();
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.RIGHT, 17);
        assertEquals(184, game().heroX);
        assertEquals(56, game().heroY);
        assertEquals(72, game().cameraX);
        int y;
        int presses = 0;
        // Presses DOWN while each press still increases heroY, up to 20 presses; it stops at the
        // first press that moves the hero sideways or not at all.
        do {
            y = game().heroY;
            Phone.press(Phone.DOWN);
        } while (game().heroY > y && ++presses < 20);
        assertEquals("the wall corner at (12, 11) turns the step aside", 192, game().heroX);
        assertEquals(144, game().heroY);
    }

    @Test
    public void dialogueTurnsPagesWithAPortrait() {
        Phone.newGame();
        assertTrue(Phone.walk(Phone.RIGHT, 6));
        byte[] talk = Phone.top();
        assertEquals(11, talk[2]);
        assertEquals(-4, talk[13]);
        assertEquals(1, talk[12]);
        Phone.press(Phone.FIVE);
        assertEquals(2, talk[12]);
        Phone.talk();
        assertTrue(!game().hasActiveEntry());
    }

    @Test
    public void chestGivesMoneyAndAnItemThenVanishes() {
        Phone.newGame();
        int money = game().money;
        // The chest is found by sheet -4 at (48, 80) before the walk and is gone once its dialogue
        // is paged out.
        assertTrue(effectAt(-4, 48, 80));
        assertTrue(Phone.walk(Phone.DOWN, 6));
        assertEquals(money + 300, game().money);
        assertEquals(1, game().itemCounts[7]);
        assertEquals("得到300两银子和1 个清心符", GameScreen.texts[8]);
        Phone.talk();
        assertTrue(!effectAt(-4, 48, 80));
        Phone.press(Phone.DOWN);
        // After the chest is gone, one DOWN press moves the hero onto its tile at y 72.
        assertEquals("a done chest no longer blocks", 72, game().heroY);
    }

    @Test
    public void springRestoresTheParty() {
        Phone.newGame();
        game().hp[0] = 1;
        game().mp[1] = 0;
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.RIGHT, 14);
        assertTrue(Phone.walk(Phone.DOWN, 3));
        assertEquals(game().maxHp[0], game().hp[0]);
        assertEquals(game().maxMp[1], game().mp[1]);
        assertEquals(14, Phone.top()[2]);
    }

    @Test
    public void effectShowsTextAndTheLeverRemovesTheDoor() {
        Phone.newGame();
        // The hidden-passage text shows as a sheet -11 effect at the hero's new spot (48, 128).
        Phone.at(48, 112);
        Phone.walk(Phone.DOWN, 4);
        Phone.frame();
        assertTrue("此处有暗道 at the hero", effectAt(-11, 48, 128));

        Phone.at(224, 96);
        assertTrue(effectAt(-4, 272, 208));
        assertTrue(Phone.walk(Phone.DOWN, 4));
        Phone.talk();
        Phone.frame();
        assertTrue("the door is gone", !effectAt(-4, 272, 208));
        // Placed just above the removed door, four DOWN presses reach y 208.
        Phone.at(272, 176);
        Phone.press(Phone.DOWN, 4);
        assertEquals("through the door", 208, game().heroY);
    }

    @Test
    public void exitSwitchesToTheWorldMapWithATransition() {
        Phone.newGame();
        Phone.at(272, 232);
        assertTrue(Phone.walk(Phone.DOWN, 3));
        assertEquals(4, Phone.top()[4]);
        assertTrue(Phone.until(() -> !game().hasActiveEntry(), 20));
        assertEquals(0, game().mapId);
        // The world map is 12 columns wide and moves 16 pixels per step.
        assertEquals(12, game().mapCols);
        assertEquals(32, game().heroX);
        assertEquals(32, game().heroY);
        assertEquals(16, game().moveStep);
    }

    @Test
    public void worldMapHotspotEntersMapTwoAndPoundElsewhereOpensTheMenu() {
        Phone.newGame();
        Phone.enter(0, 0);
        Phone.press(Phone.POUND);
        MenuScreen menu = Phone.menu();
        assertSame(game(), menu.gameScreen);
        Phone.press(Phone.FIVE);
        assertSame(game(), Phone.current());

        // Five DOWN presses reach y 112, where # enters map 2 instead of opening the menu.
        Phone.press(Phone.DOWN, 5);
        assertEquals(112, game().heroY);
        Phone.press(Phone.POUND);
        assertTrue(Phone.until(() -> !game().hasActiveEntry(), 20));
        assertEquals(2, game().mapId);
        assertEquals(16, game().mapCols);
        assertEquals(32, game().heroY);
        assertNotNull(game().mapTiles);
    }

    @Test
    public void mapTwoExitLoadsTheEntranceOfItsScene() {
        Phone.newGame();
        Phone.enter(0, 2);
        assertTrue(Phone.walk(Phone.UP, 4));
        assertTrue(Phone.until(() -> !game().hasActiveEntry(), 20));
        assertEquals(0, game().mapId);
        assertEquals(1, game().sceneId);
        assertEquals(96, game().heroY);
        // Leaving map 2 upward loads scene 1 of the world map with tile 94 set to 21.
        assertEquals("tile 94 is made walkable", 21, game().mapTiles[94]);
    }
}
