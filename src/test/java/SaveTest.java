/*
 * Tests the in-game # menu (continue, help, company, save) and the record store "Hero". gameMenu
 * opens the menu from the game and confirms the item at a given index. One test saves from a new
 * game, moves the hero elsewhere, and loads both from the game menu and from the title; it also
 * checks that an empty or too-short store makes loading fail and leaves the store closed. The
 * round-trip test changes many fields, saves, resets the game and expects loadGame to restore
 * them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    static GameScreen game() {
        return Phone.game();
    }

    /** # in the game, then the menu item at that index. */
    static MenuScreen gameMenu(int item) {
        // # opens the menu from the game; pressing DOWN item times from index 0 moves to the item
        // before 5 confirms it.
        Phone.press(Phone.POUND);
        MenuScreen menu = Phone.menu();
        Phone.press(Phone.DOWN, item);
        Phone.press(Phone.FIVE);
        return menu;
    }

    @Test
    public void inGameMenuContinuesAndShowsHelpAndCompanyInfo() {
        Phone.newGame();
        MenuScreen menu = gameMenu(0);
        // In-game the first label is continue and index 2 is save.
        assertEquals("继续游戏", menu.menuLabels[0]);
        assertEquals("保存进度", menu.menuLabels[2]);
        assertSame(game(), Phone.current());

        menu = gameMenu(3);
        assertSame(Hero.helpText, menu.text);
        Phone.press(Phone.STAR);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIVE);
        assertSame(Hero.companyText, menu.text);
        Phone.press(Phone.STAR);
        Phone.press(Phone.STAR);
        assertSame("* goes back to the game", game(), Phone.current());
    }

    @Test
    public void saveThenLoadInGameAndFromTheTitlePutsTheHeroBack() throws Exception {
        // Deletes any old store and creates an empty one, so loading from the title finds no
        // records.
        try {
            RecordStore.deleteRecordStore("Hero");
        } catch (RecordStoreNotFoundException none) {
        }
        RecordStore store = RecordStore.openRecordStore("Hero", true);
        store.closeRecordStore();
        MenuScreen title = Phone.titleMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIVE);
        assertEquals("没有可用的记录！", title.message);
        assertClosed(store);
        store = RecordStore.openRecordStore("Hero", true);
        // A two-byte record is too short to load, so loadGame is expected to return false.
        store.addRecord(new byte[] {0, 1}, 0, 2);
        store.closeRecordStore();
        assertFalse("a broken record", game().loadGame());
        assertClosed(store);

        Phone.newGame();
        // Two RIGHT presses from the start move the hero to x 64, the position that is saved.
        Phone.press(Phone.RIGHT, 2);
        MenuScreen menu = gameMenu(2);
        assertEquals("保存成功！", menu.message);
        Phone.press(Phone.FIVE);
        Phone.press(Phone.STAR);

        // The world map is loaded before the load, so mapId 1 and 20 columns can only come back
        // from the save.
        Phone.enter(0, 0);
        gameMenu(1);
        assertSame(game(), Phone.current());
        assertEquals(1, game().mapId);
        assertEquals("map 1's tiles", 20, game().mapCols);
        assertEquals(64, game().heroX);
        assertEquals(32, game().heroY);
        // Walking works right after the load: one RIGHT press moves from 64 to 72.
        Phone.press(Phone.RIGHT);
        assertEquals(72, game().heroX);

        Phone.enter(0, 2);
        Phone.titleMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIVE);
        assertSame(game(), Phone.current());
        assertEquals(1, game().mapId);
        assertEquals(20, game().mapCols);
        assertEquals(64, game().heroX);
        // One DOWN press moves from the loaded y 32 to 40.
        Phone.press(Phone.DOWN);
        assertEquals(40, game().heroY);
    }

    /** The same store object that loadGame opened (MIDP hands out one per name) is closed. */
    static void assertClosed(RecordStore store) throws Exception {
        // getNumRecords throws RecordStoreNotOpenException on a closed store, which is the
        // expected result; returning normally fails the test.
        try {
            store.getNumRecords();
            fail("loadGame left the record store open");
        } catch (RecordStoreNotOpenException closed) {
        }
    }

    @Test
    public void saveAndLoadRoundTrip() {
        Phone.newGame();
        GameScreen g = game();
        g.money = 4321;
        g.level[1] = 17;
        g.itemCounts[42] = 3;
        g.learnedSkills[0][0] = 6;
        g.skillCounts[0] = 1;
        // Marking a 27-byte entry done raises doneCount, which must survive the round trip.
        g.markDone(new byte[27]);
        int done = g.doneCount;
        g.storyProgress = 2;
        g.partySize = 1;
        g.specialUnlocked = true;
        MenuScreen.level = 7;
        MenuScreen.pendingLevelDigits = 20;
        assertTrue(g.saveGame());

        // Resets the game and the static menu fields so that every value checked afterwards has to
        // come from loadGame.
        g.initNewGame();
        g.clearEntries();
        g.partySize = 2;
        g.specialUnlocked = false;
        MenuScreen.level = 0;
        MenuScreen.pendingLevelDigits = 14;
        assertTrue(g.loadGame());
        assertEquals(4321, g.money);
        assertEquals(17, g.level[1]);
        assertEquals(3, g.itemCounts[42]);
        assertEquals(1, g.skillCounts[0]);
        assertEquals(6, g.learnedSkills[0][0]);
        assertEquals(done, g.doneCount);
        assertEquals(2, g.storyProgress);
        assertEquals(1, g.partySize);
        assertTrue(g.specialUnlocked);
        assertEquals(7, MenuScreen.level);
        assertEquals(20, MenuScreen.pendingLevelDigits);
        // Equipment {29, 19} for member 0 is expected after the load.
        assertArrayEquals(new short[] {29, 19}, g.equipment[0]);
    }
}
