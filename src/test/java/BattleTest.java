/*
 * Runs battles through the Phone helpers and checks their outcomes. meetBandit or meetOnMapTwo
 * starts a new game and walks the hero onto a battle tile, and readyForCommand then waits until
 * the battle entry takes commands. After that, command or fightOut send keys until no entry is
 * active. The static battle array keeps the entry that readyForCommand found, so tests can still
 * read it after the fight ends; fightOut sets enemyHit and secondPhase for the tests to check
 * afterwards. The last test calls the damage, reward and experience methods directly and checks
 * worked numbers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class BattleTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    static GameScreen game() {
        return Phone.game();
    }

    /**
     * Entry captured by readyForCommand; only meaningful after one of the meet helpers, and still
     * read after the battle has finished.
     */
    static byte[] battle;
    /**
     * Reset at the start of each fightOut and only ever set to true during its loop.
     */
    static boolean enemyHit, secondPhase;

    /** The battle on map 1 at (6, 9), from a new game. */
    static void meetBandit() {
        Phone.newGame();
        // From the new-game start: three steps down, six right, then down until an event starts,
        // within ten presses.
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.RIGHT, 6);
        assertTrue(Phone.walk(Phone.DOWN, 10));
        readyForCommand();
    }

    /** A battle on map 2, walked into from the left of its tile. */
    static void meetOnMapTwo(int heroX) {
        Phone.newGame();
        // Loads map 2 directly, places the hero on row 32 at heroX and steps right; heroX picks
        // the battle (136 for the plain fight, 72 for the two-phase one).
        Phone.enter(0, 2);
        Phone.at(heroX, 32);
        assertTrue(Phone.walk(Phone.RIGHT, 2));
        readyForCommand();
    }

    static void readyForCommand() {
        battle = Phone.top();
        // Fails here if the walk started an entry other than type 3.
        assertEquals(3, battle[4]);
        // Waits up to 20 frames for byte 7 to reach 1 with the game not busy, the state in which
        // command and fightOut send their keys.
        assertTrue(Phone.until(() -> battle[7] == 1 && !game().busy, 20));
    }

    /** Moves the battle command cursor (it keeps its place from battle to battle) and confirms. */
    static void command(int index) {
        // At most four RIGHT presses; if the index is not reached by then, 5 still confirms
        // wherever the cursor stands.
        for (int i = 0; i < 4 && game().actionIndex != index; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIVE);
    }

    /** Attacks (healing below 700 HP) until the battle and its message are over. */
    static void fightOut() {
        enemyHit = secondPhase = false;
        // Snapshot taken on every pass, so a drop in either member's HP between two passes counts
        // as an enemy hit.
        int[] hp = game().hp.clone();
        // The 3000-pass cap ends a stuck battle instead of hanging; each pass presses a key or
        // paints at least one frame.
        for (int i = 0; i < 3000 && game().hasActiveEntry(); i++) {
            byte[] top = Phone.top();
            enemyHit |= game().hp[0] < hp[0] || game().hp[1] < hp[1];
            // Set once a type 3 entry is on top with bit 0x40 of byte 5 clear while the captured
            // battle entry also has that bit clear.
            secondPhase |= top[4] == 3 && (top[5] & 0x40) == 0 && (battle[5] & 0x40) == 0;
            hp = game().hp.clone();
            if (top[4] == 3 && top[7] == 1 && !game().busy) {
                // Heals with key 1 only while the active member is under 700 HP and item slot 0 is
                // still owned; otherwise it attacks with command 0.
                boolean low = game().hp[game().activeMember] < 700 && game().itemCounts[0] > 0;
                if (low) {
                    Phone.press(Phone.ONE);
                } else {
                    command(0);
                }
            } else if (top[4] == 2) {
                Phone.press(Phone.FIVE);
            } else {
                Phone.frame();
            }
        }
    }

    @Test
    public void victoryPaysGoldTheDropAndExperience() {
        meetBandit();
        int money = game().money;
        command(0);
        // Confirming the attack moves byte 7 of the entry from 1 to 6.
        assertEquals("attack", 6, battle[7]);
        fightOut();
        assertTrue(GameScreen.texts[7], GameScreen.texts[7].startsWith("战斗胜利。得到 "));
        // The gold reward is expected to lie between 50 and 70, inclusive.
        assertTrue(game().money >= money + 50 && game().money <= money + 70);
        assertEquals(1, game().itemCounts[2]);
        assertTrue(game().totalExp[0] > 0 && game().totalExp[1] > 0);
        // Byte 12 of the finished entry is expected back at 5, ready for the next time this battle
        // is met.
        assertEquals("restored for the next time", 5, battle[12]);
    }

    @Test
    public void theEnemyStrikesBackAndDefeatsTheParty() {
        meetOnMapTwo(136);
        fightOut();
        assertTrue(enemyHit);
        assertEquals("看来我还需要好好练功。", GameScreen.texts[7]);
        assertEquals(0, game().hp[0]);
        assertEquals(1, game().memberSlots[1]);
    }

    @Test
    public void fleeEndsTheBattle() {
        meetOnMapTwo(136);
        command(3);
        assertEquals("师父教导我：三十六计走为上。", GameScreen.texts[7]);
    }

    @Test
    public void aWonFirstPhaseGoesOnAsASecondPhase() {
        meetOnMapTwo(72);
        // Starting from heroX 72 reaches the entry whose byte 2 is 31, not the one at 136.
        assertEquals(31, battle[2]);
        fightOut();
        assertTrue(secondPhase);
        assertEquals("the next tier's sheet", 1, game().enemyTiers[1]);
        assertTrue(GameScreen.texts[7].startsWith("战斗胜利"));
        // Bit 8 of byte 5 is the done flag that Phone.top skips.
        assertTrue("done", (battle[5] & 8) != 0);
    }

    @Test
    public void skillAndItemMenusAndKeysOneAndThree() {
        meetBandit();
        // With no skills for member 0, the skill list opens empty and shows its message.
        game().skillCounts[0] = 0;
        command(1);
        assertEquals(8, Phone.top()[4]);
        assertEquals("no skill learned yet", 0, Phone.top()[11]);
        assertEquals("没有可用绝技", game().message);
        Phone.press(Phone.STAR);
        assertEquals(1, battle[7]);

        command(2);
        assertEquals(12, battle[7]);
        assertEquals("金疮药 and 回气丹", 2, Phone.top()[11]);
        Phone.press(Phone.STAR);
        assertEquals(1, battle[7]);

        // Key 1 heals from 100 to 900 HP by using one of slot 0's five items; key 3 raises MP from
        // 100 to 1100 and uses slot 1, leaving one.
        game().hp[0] = 100;
        game().mp[0] = 100;
        Phone.press(Phone.ONE);
        assertEquals(900, game().hp[0]);
        assertEquals(4, game().itemCounts[0]);
        assertTrue(Phone.until(() -> battle[7] == 1 && !game().busy, 20));
        Phone.press('3');
        assertEquals(1100, game().mp[0]);
        assertEquals(1, game().itemCounts[1]);
    }

    @Test
    public void healingSkillLetsTheHealerChooseATarget() {
        meetBandit();
        // Gives member 1 skill 9 as its only skill, so the list holds just that one.
        game().learnedSkills[1][0] = 9;
        game().skillCounts[1] = 1;
        game().hp[0] = 100;
        // UP switches the acting member from 0 to 1.
        Phone.press(Phone.UP);
        assertEquals(1, game().activeMember);
        command(1);
        assertEquals("回天术 in the list", 1, Phone.top()[11]);
        Phone.press(Phone.FIVE);
        // State 14 is target choice; the target starts on the healer (1), and DOWN moves it to
        // member 0, who is then healed from 100 to 900.
        assertTrue(Phone.until(() -> battle[7] == 14 && !game().busy, 20));
        assertEquals(1, game().targetMember);
        Phone.press(Phone.DOWN);
        assertEquals(0, game().targetMember);
        Phone.press(Phone.FIVE);
        assertEquals(900, game().hp[0]);
        assertEquals(11, battle[7]);
    }

    @Test
    public void itemSevenWinsBattleThreeAndTheWinTeachesSkills() {
        // Starts from a password game and skips the story, then gives one item of slot 7 before
        // walking to battle 3 on map 2.
        Phone.typeCode("10325");
        Phone.press(Phone.POUND);
        Phone.press(Phone.STAR);
        Phone.until(() -> !game().hasActiveEntry(), 60);
        game().itemCounts[7] = 1;
        Phone.enter(0, 2);
        Phone.press(Phone.DOWN, 8);
        Phone.press(Phone.RIGHT, 8);
        assertTrue(Phone.walk(Phone.DOWN, 2));
        // The hint entry (byte 2 is 2) comes first and is paged through with talk before the
        // battle begins.
        assertEquals("the hint first", 2, Phone.top()[2]);
        assertEquals(3, Phone.top()[1]);
        Phone.talk();
        readyForCommand();
        assertEquals(3, battle[2]);
        command(2);
        byte[] list = Phone.top();
        // Row r of the list keeps its item slot at byte 13 + 2r (byte 11 holds the row count);
        // moves the cursor down until that row's slot is 7, within ten presses.
        for (int i = 0; i < 10 && list[11 + game().cursor * 2 + 2] != 7; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIVE);
        String message = GameScreen.texts[7];
        assertTrue(message, message.contains("慕容天升为39级，学会天罡剑气"));
        assertTrue(message, message.contains("冰莲升为38级，学会回天术"));
        // Each newly learned skill is the last one in its member's list: 5 for member 0 and 9 for
        // member 1.
        assertEquals(5, game().learnedSkills[0][game().skillCounts[0] - 1]);
        assertEquals(9, game().learnedSkills[1][game().skillCounts[1] - 1]);
        assertEquals(0, game().itemCounts[7]);
    }

    @Test
    public void damageRewardAndExperienceRules() {
        Phone.newGame();
        GameScreen g = game();
        short normal = 99;
        // Integer arithmetic: 380 * 108 / 100 = 410, then 410 * 165 / 100 = 676.
        assertEquals("(380 * 108%) * (100 + 5 * 13)%", 676, g.calcDamage((short) 0, normal));
        g.activeMember = 1;
        assertEquals("member 1 scaled by (50 + 9)%", 349, g.calcDamage((short) 0, normal));
        g.activeMember = 0;
        assertEquals("a rate under 15 becomes 10", 41, g.calcDamage((short) 2, normal));
        assertEquals(54, g.calcDamageTaken((short) 0, normal, 0));
        assertEquals(5179, g.getExpReward((short) 3));

        // Zero experience leaves level 10 unchanged.
        g.addExp(0, 0);
        assertEquals(10, g.level[0]);
        // 5000 experience raises only one level per call, and progress ends at 1.
        g.addExp(5000, 0);
        assertEquals("one level a call", 11, g.level[0]);
        assertEquals("the rest is dropped", 1, g.expProgress[0]);
        g.level[1] = 12;
        g.expProgress[1] = 0;
        g.skillCounts[1] = 0;
        // Member 1 going from level 12 to 13 learns skill 9 into an empty list, so the count
        // becomes 1.
        g.addExp(2000, 1);
        assertEquals(13, g.level[1]);
        assertEquals("a negative learn level is member 1's", 9, g.learnedSkills[1][0]);
        assertEquals(1, g.skillCounts[1]);
    }
}
