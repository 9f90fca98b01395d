/*
 * Covers the title menu's password input, the help and company text pages, and selection
 * wrap-around. startLevels types a code, confirms it with # and returns the starting levels.
 * Passwords set the static MenuScreen.level and pendingLevelDigits, which the tests read after
 * each start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    /**
     * Returns a copy of the levels so that the next start cannot change the values already
     * returned.
     */
    static int[] startLevels(String code) {
        Phone.typeCode(code);
        Phone.press(Phone.POUND);
        return Phone.game().level.clone();
    }

    @Test
    public void passwordStartRaisesLevelsAndEquipment() {
        MenuScreen menu = Phone.typeCode("6998");
        assertTrue(menu.inputMode);
        // * deletes the last digit and then 7 is typed, so "6998" becomes "6997".
        Phone.press(Phone.STAR);
        Phone.press('7');
        assertEquals("6997", menu.getDigits());
        Phone.press(Phone.POUND);

        GameScreen world = Hero.instance.world;
        assertFalse(menu.inputMode);
        assertSame(Hero.storyText, menu.text);
        // MenuScreen.level 12 gives member 0 level 12 and member 1 level 10, with equipment {30,
        // 20} and attack and defense bonuses of 12.
        assertEquals(12, MenuScreen.level);
        assertArrayEquals(new int[] {12, 10}, world.level);
        assertArrayEquals(new short[] {30, 20}, world.equipment[0]);
        assertEquals(12, world.attackBonus[0]);
        assertEquals(12, world.defenseBonus[0]);
        Phone.press(Phone.STAR);
        assertSame(world, Phone.current());
        assertEquals(1, world.mapId);
    }

    @Test
    public void starDeletesDigitsThenLeavesTheInput() {
        MenuScreen menu = Phone.typeCode("1");
        Phone.press(Phone.STAR);
        assertTrue(menu.inputMode);
        assertEquals("", menu.getDigits());
        Phone.press(Phone.STAR);
        assertFalse(menu.inputMode);
        assertNull(menu.text);
    }

    @Test
    public void passwordDecodingRejectsAndClamps() {
        // bits 4-7 (def) above 5: a plain new game
        assertArrayEquals(new int[] {10, 9}, startLevels("12345678"));
        // A rejected code leaves level 0 and pendingLevelDigits 14, the same as a plain new game.
        assertEquals(0, MenuScreen.level);
        assertEquals(14, MenuScreen.pendingLevelDigits);
        // twelve digits overflow int and count as invalid
        assertArrayEquals(new int[] {10, 9}, startLevels("999999999999"));
        // level 0x32 = 50 is clamped to 40, then 40 - 15 = 25
        assertArrayEquals(new int[] {13, 12}, startLevels("12885"));
        assertEquals(25, MenuScreen.level);
        // level 5 is below 15 and clamps to 0, with both bonuses
        assertArrayEquals(new int[] {10, 9}, startLevels("1365"));
        assertEquals(0, MenuScreen.level);
        assertEquals(12, Phone.game().attackBonus[0]);
    }

    @Test
    public void helpAndCompanyPagesScrollAndStarReturns() {
        MenuScreen menu = Phone.titleMenu();
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIVE);
        assertSame(Hero.helpText, menu.text);
        Phone.press(Phone.STAR);
        assertNull(menu.text);
        // Leaving a text page keeps the selected index (3, help).
        assertEquals(3, menu.selectedIndex);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIVE);
        assertSame(Hero.companyText, menu.text);
        int pages = 0;
        // Scrolls down page by page until atTextEnd, with at most 30 presses, so the scroll offset
        // equals the number of presses.
        while (!menu.atTextEnd && pages < 30) {
            Phone.press(Phone.DOWN);
            pages++;
        }
        assertTrue(pages > 0 && menu.atTextEnd);
        assertEquals(pages, menu.scrollOffset);
        Phone.press(Phone.DOWN);
        assertEquals("no scrolling past the end", pages, menu.scrollOffset);
        Phone.press(Phone.UP);
        assertEquals(pages - 1, menu.scrollOffset);
        assertEquals("text mode keeps the selection", 4, menu.selectedIndex);
        Phone.press(Phone.STAR);
        assertNull(menu.text);

        // From index 4 two DOWN presses pass the last item (5) and wrap to 0.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals("down wraps to the top", 0, menu.selectedIndex);
    }
}
