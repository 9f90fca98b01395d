/*
 * Tests the status screen and the shop by pressing keys, and also calls useItem directly. choose
 * finds the list row for an item slot, moves the cursor there and confirms. Row r's slot sits at
 * byte 13 + 2r of the top entry, and byte 11 holds the number of rows. Item slots 0 to 49 are
 * filled so the tests can check that every owned kind is listed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StatusShopTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    static GameScreen game() {
        return Phone.game();
    }

    /** On the open item list (status or shop), picks the row that holds the item slot. */
    static void choose(int item) {
        byte[] list = Phone.top();
        int row = 0;
        // Counts rows until the row holding this slot, then presses DOWN until the game cursor
        // reaches that row.
        while (list[11 + row * 2 + 2] != item) {
            row++;
        }
        while (game().cursor != row) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIVE);
    }

    @Test
    public void statusScreenShowsBothMembersAndUsesOrEquipsItems() {
        Phone.newGame();
        // HP 100 and one slot-17 item set up the heal and equip checks below.
        game().hp[0] = 100;
        game().itemCounts[17] = 1;
        Phone.press(Phone.STAR);
        assertEquals(11, Phone.top()[4]);
        Phone.press(Phone.RIGHT);
        assertEquals(1, game().charIndex);
        Phone.press(Phone.LEFT);
        assertEquals(0, game().charIndex);

        Phone.press(Phone.FIVE);
        assertEquals(8, Phone.top()[4]);
        // A new game owns slots 0, 1 and 36; with slot 17 added, the list shows four rows.
        assertEquals("items 0, 1, 17 and 36", 4, Phone.top()[11]);
        choose(0);
        assertEquals("使用了一个金疮药", GameScreen.texts[7]);
        assertEquals(900, game().hp[0]);
        assertEquals(4, game().itemCounts[0]);
        Phone.talk();

        choose(17);
        assertEquals("装备铁剑", GameScreen.texts[7]);
        // Equipping slot 17 puts it in member 0's second equipment place, gives attack bonus 4 and
        // returns the old slot 19 to the bag.
        assertArrayEquals(new short[] {29, 17}, game().equipment[0]);
        assertEquals(4, game().attackBonus[0]);
        assertEquals("the old sword goes to the bag", 1, game().itemCounts[19]);
        Phone.talk();

        choose(36);
        assertEquals("此物品无法使用！", GameScreen.texts[7]);
        assertEquals(1, game().itemCounts[36]);
        Phone.talk();
        Phone.press(Phone.STAR);
        Phone.press(Phone.STAR);
        assertTrue(!game().hasActiveEntry());

        // With all 50 slots owned, the count byte must reach 50 when the list is reopened.
        for (int i = 0; i < 50; i++) {
            game().itemCounts[i] = 1;
        }
        Phone.press(Phone.STAR);
        Phone.press(Phone.FIVE);
        assertEquals("every kind owned is listed", 50, Phone.top()[11]);
    }

    @Test
    public void useItemRules() {
        Phone.newGame();
        GameScreen g = game();
        for (int i = 0; i < 50; i++) {
            g.itemCounts[i] = 1;
        }
        // -2 is returned for items the member cannot use and for key items; 0 is returned for a
        // slot that is not owned.
        assertEquals("member 0 cannot use her things", -2, g.useItem((short) 12, 0));
        assertEquals("member 1 cannot use his", -2, g.useItem((short) 16, 1));
        assertEquals("key items", -2, g.useItem((short) 36, 0));
        g.itemCounts[2] = 0;
        assertEquals("none owned", 0, g.useItem((short) 2, 0));

        g.hp[0] = g.maxHp[0] - 100;
        // For healing items, bit 0x8000 is set together with the amount healed: 100 when 100 HP is
        // missing, and 30% of the maximum from 0 HP.
        assertEquals("capped at what is missing", (short) (100 | 0x8000), g.useItem((short) 0, 0));
        g.hp[0] = 0;
        assertEquals("30% of the maximum", (short) (g.maxHp[0] * 30 / 100 | 0x8000), g.useItem((short) 3, 0));
        int maxMp = g.maxMp[1];
        // -1 is returned for an item that raises member 1's maximum MP by 20% (maxMp * 120 / 100).
        assertEquals(-1, g.useItem((short) 9, 1));
        assertEquals(maxMp * 120 / 100, g.maxMp[1]);

        // Armour slot 14 replaces slot 13, which goes back to the bag (1 + 1 = 2), and sets
        // defense bonus 15.
        assertEquals(-1, g.useItem((short) 14, 1));
        assertEquals(14, g.equipment[1][0]);
        assertEquals(15, g.defenseBonus[1]);
        assertEquals("the old armour comes back", 2, g.itemCounts[13]);
        assertEquals(0, g.itemCounts[14]);
    }

    @Test
    public void shopBuysSellsAtHalfPriceAndRefuses() {
        Phone.newGame();
        // Route to the shop: three down, twenty right, three up, then right until the shop entry
        // starts.
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.RIGHT, 20);
        Phone.press(Phone.UP, 3);
        assertTrue(Phone.walk(Phone.RIGHT, 2));
        // Byte 1 of the top entry is an id; findEntryById finds the entry with that id, and its
        // byte 2 is 15.
        assertEquals(15, game().findEntryById(Phone.top()[1])[2]);

        choose(0);
        assertEquals("购买了一个金疮药", GameScreen.texts[7]);
        // Buying slot 0 costs 100: 512 - 100 = 412.
        assertEquals(412, game().money);
        assertEquals(6, game().itemCounts[0]);
        Phone.talk();
        choose(11);
        assertEquals("你的银两不够！", GameScreen.texts[7]);
        assertEquals(412, game().money);
        Phone.talk();

        // RIGHT switches tradeMode to 1 (sell) and LEFT back to 0 (buy).
        Phone.press(Phone.RIGHT);
        assertEquals(1, game().tradeMode);
        choose(36);
        assertEquals("此物品不能买卖！", GameScreen.texts[7]);
        assertEquals(1, game().itemCounts[36]);
        Phone.talk();
        choose(0);
        assertEquals("卖出了一个金疮药", GameScreen.texts[7]);
        // Selling returns half of 100: 412 + 50 = 462.
        assertEquals("half of 100", 462, game().money);
        assertEquals(5, game().itemCounts[0]);
        Phone.talk();

        Phone.press(Phone.LEFT);
        assertEquals(0, game().tradeMode);
        for (int i = 0; i < 50; i++) {
            game().itemCounts[i] = 1;
        }
        Phone.press(Phone.RIGHT);
        // With all 50 slots owned, the sell list shows 50 rows.
        assertEquals("every kind owned is for sale", 50, Phone.top()[11]);
        Phone.press(Phone.STAR);
        assertTrue(!game().hasActiveEntry());
    }
}
