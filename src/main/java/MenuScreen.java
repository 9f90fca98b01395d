/*
 * Draws and drives the title menu, scrolling text pages, one-shot result messages and a numeric
 * password entry on a full-screen canvas. keyPressed handles each key by the first mode that
 * applies, in this order: loading, popup image, password input, result message, then menu or text
 * navigation. paint checks popupImage, inputMode, text and showingMessage to choose what to draw.
 * Menu actions and password decoding write into the game world reached through Hero.instance.world
 * and usually pass the display to it through showText, whose return screen is the world. wrapText
 * splits text into StringBuffer lines, and paint scrolls through them using scrollOffset and
 * atTextEnd.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class MenuScreen extends GameCanvas {

    /**
     * Holds StringBuffer lines produced by wrapText; paint casts each element back to
     * StringBuffer.
     */
    Vector textLines = new Vector();

    /**
     * When non-null, the menu treats a game as in progress: item 0 resumes it, item 2 saves it,
     * and '*' returns to it.
     */
    Displayable gameScreen;

    /**
     * System face, plain style, small size; all menu text and line wrapping use this font.
     */
    static Font font = Font.getFont(0, 0, 8);
    static Image cursorImage;

    public static Image popupImage;

    Image tileImage;

    /**
     * Written when a new game starts from the menu or from a password; for a password it is 14 +
     * level - (level + 4) / 8.
     */
    static int pendingLevelDigits = 0x0D;

    String[] menuLabels = {"开始游戏", "读取进度", "保存进度", "帮助信息", "公司信息", "退出程序"};

    static String title;

    int selectedIndex;

    /**
     * -1 means no item is skipped during up/down navigation.
     */
    int disabledIndex = -1; // 已禁用项索引

    boolean showingMessage; // 显示操作结果消息

    String message;
    String messageLine2 = "";
    String messageLine3 = "";

    static int menuX = 35, menuY = 25;
    static int itemSpacing = 26;
    static int itemHeight = 23;

    String text;
    Displayable returnScreen;
    int scrollOffset;
    boolean atTextEnd;

    /**
     * Level offset decoded from a password, 0 to 25; showLevelCode adds it times 4000 to the new
     * code.
     */
    static short level;

    boolean inputMode = false;
    /**
     * Caps input at 12 digits, which is more than an int can hold, so long inputs fail to parse
     * and are treated as invalid.
     */
    int[] digitBuffer = new int[12]; // 存放输入的数字
    int digitCount = 0;

    public MenuScreen() {
        super(false);
        setFullScreenMode(true);
    }

    /**
     * The wrap width is the screen width minus 22, leaving room for the 12-pixel left margin used
     * by paint; scrolling restarts at the top each time.
     */
    public void showText(String content, Displayable nextScreen) {
        text = content;
        textLines = new Vector();
        wrapText(text + "\n\n    【按左软键返回】", getWidth() - 22, font, textLines);
        returnScreen = nextScreen;
        scrollOffset = 0;
        repaint();
    }

    /**
     * Digits are joined as written, so leading zeros are kept in the shown string even though
     * parseInt drops them.
     */
    public String getDigits() {
        String str = "";
        for (int i = 0; i < digitCount; i++) {
            str += digitBuffer[i];
        }
        return str;
    }

    public void keyPressed(int keyCode) {
        if (Hero.loading) {
            return; // 加载时,所有按键均屏蔽
        }

        if (popupImage != null) {
            popupImage = null;
            repaint();
            System.gc();
            return; // 显示图片时,按任意键关闭图片
        }
        if (inputMode) {
            // An empty buffer makes confirm do nothing, and input mode stays on.
            if (keyCode == 20 || keyCode == GameCanvas.KEY_POUND) { // 确认键或#
                String str = getDigits();
                if (!str.trim().equals("")) {
                    int levelCode;
                    try {
                        levelCode = Integer.parseInt(str);
                    } catch (NumberFormatException e) {
                        levelCode = -1; // 超出范围的输入按无效密码处理
                    }

                    // The low 16 bits minus bits 16–23 give a value whose byte 1 is the level and
                    // whose two low nibbles are def and atk. For example, 9989 = 0x2705 gives
                    // level 39, def 0 and atk 5.
                    int statBonus = (levelCode & 0xFFFF) - (levelCode >> 16 & 0xFF);
                    int level = (statBonus >> 8) & 0xFF;

                    int def = (statBonus >> 4) & 0x0F;
                    int atk = statBonus & 0x0F;

                    // Out-of-range codes or stats above 5 fall back to level 15, which becomes
                    // offset 0 below. Otherwise, 39 becomes 24, so world levels become 13 and 12.
                    if (levelCode < 0 || levelCode > 0xFFFFFF || atk > 5 || def > 5) {
                        level = 15;
                        atk = def = 0;
                    }
                    if (level > 40) {
                        level = 40;
                    }
                    level -= 15;
                    if (level < 0) {
                        level = 0;
                    }
                    MenuScreen.level = (short) level;
                    pendingLevelDigits = 14 + level - (level + 4) / 8;

                    Hero.instance.world.level[0] = 10 + (level + 4) / 8;
                    Hero.instance.world.level[1] = 9 + level / 8;

                    Hero.instance.world.initNewGame();
                    // Each stat nibble only has an effect at exactly 5; lower values give no
                    // bonus.
                    if (def == 5) {
                        Hero.instance.world.equipment[0][0] = 30;
                        Hero.instance.world.attackBonus[0] = 12;
                    }
                    if (atk == 5) {
                        Hero.instance.world.equipment[0][1] = 20;
                        Hero.instance.world.defenseBonus[0] = 12;
                    }
                    Hero.instance.world.clearEntries();
                    Hero.instance.world.reset();

                    inputMode = false;

                    // Shows the story first; leaving it with '*' switches to the world.
                    showText(Hero.storyText, Hero.instance.world);

                }
            }
            // '*' works as backspace and leaves input mode only once the buffer is empty.
            if (keyCode == GameCanvas.KEY_STAR) { // *键
                if (digitCount == 0) {
                    // 输入缓冲区为空则返回菜单页
                    inputMode = false;
                } else {
                    digitCount--;
                }
            }
            if (keyCode >= GameCanvas.KEY_NUM0 && keyCode <= GameCanvas.KEY_NUM9) { // 0-9数字键
                if (digitCount < digitBuffer.length) {
                    digitBuffer[digitCount] = keyCode - GameCanvas.KEY_NUM0;
                    digitCount++;
                }
            }
            repaint();
            return;
        }
        if (showingMessage) { // 显示操作结果时,按任意键返回
            showingMessage = false;
            repaint();
            return;
        }
        if (keyCode == GameCanvas.KEY_NUM5 || keyCode == 20 || keyCode == GameCanvas.KEY_POUND) { // 5键、确认键或#
            // With text on screen, confirm pages down until paint reports that the last line is
            // visible.
            if (text == null) { // 无说明信息
                activate(selectedIndex); // 激活当前菜单项
            } else { //有说明信息
                if (!atTextEnd) {
                    scrollOffset++; // 向下翻页
                }
            }
            repaint();
            return;
        }
        // The key is not consumed here, so it also passes through the game-action check below.
        if (keyCode == GameCanvas.KEY_STAR) { // *键,返回游戏页
            if (text != null) { // 正在显示说明文字
                text = null;
                if (returnScreen != null) { // 有返回页面
                    GameScreen.display.setCurrent(returnScreen);
                    returnScreen = null;
                } else {
                    repaint();
                }
            } else {
                if (null != gameScreen) { // 若之前有游戏存在,回游戏页
                    GameScreen.display.setCurrent(gameScreen);
                }
            }
        }

        int gameAction = getGameAction(keyCode);

        // 上键：向上移动选项
        if (Canvas.UP == gameAction) {
            // While text is shown, the selection stays put and only the scroll offset moves. The
            // skip checks run before and after wrapping so a disabled item at either end is still
            // passed over.
            if (text == null) {
                selectedIndex--;    // 向上移动
            }
            if (selectedIndex == disabledIndex) {
                selectedIndex--;    // 跳过禁用项
            }
            if (selectedIndex < 0) {
                selectedIndex = menuLabels.length - 1;  // 环绕到底部
            }
            if (selectedIndex == disabledIndex) {
                selectedIndex--;    // 再次跳过禁用项
            }
            if (scrollOffset > 0) {
                scrollOffset--; // 向上翻页
            }
            // 下键：向下移动选项
        } else if (Canvas.DOWN == gameAction) {
            if (text == null) {
                selectedIndex++;    // 向下移动
            }
            if (selectedIndex == disabledIndex) {
                selectedIndex++;  // 跳过禁用项
            }
            if (selectedIndex > menuLabels.length - 1) {
                selectedIndex = 0;  // 环绕到顶部
            }
            if (selectedIndex == disabledIndex) {
                selectedIndex++;  // 再次跳过禁用项
            }
            // This also runs in menu mode, where scrollOffset is not used for drawing.
            if (!atTextEnd) {
                scrollOffset++; // 向下翻页
            }
        }
        repaint();
    }

    /**
     * The action is chosen from selectedIndex, and each branch is independent.
     */
    protected void activate(int index) {
        // 开始游戏
        if (selectedIndex == 0) {
            // A new game resets both world level values to their base and shows the story before
            // play starts.
            if (null == gameScreen) { // 创建新游戏
                pendingLevelDigits = 0x0E;

                Hero.instance.world.level[0] = 10;
                Hero.instance.world.level[1] = 9;
                Hero.instance.world.initNewGame();

                Hero.instance.world.clearEntries();
                Hero.instance.world.reset();

                showText(Hero.storyText, Hero.instance.world);
            } else {
                GameScreen.display.setCurrent(gameScreen); // 显示现有游戏
            }
        }

        // 读取进度
        if (selectedIndex == 1) {
            // If loading fails, a message replaces the menu until the next key press.
            if (GameScreen.instance.loadGame()) {
                GameScreen game;
                if (null == gameScreen) {
                    game = Hero.instance.world;
                } else {
                    game = (GameScreen) gameScreen;
                }
                // loadStage and updateNpcs run after loadGame. The camera and facing read before
                // them are written back afterwards.
                short camX = game.cameraX, camY = game.cameraY;
                short face = game.heroDir;
                game.loadStage(game.mapId);
                game.updateNpcs();
                game.cameraX = camX;
                game.cameraY = camY;
                game.heroDir = face;
                GameScreen.display.setCurrent(game);
            } else {
                showingMessage = true;
                message = "没有可用的记录！";
            }
        }

        //保存进度
        if (selectedIndex == 2) {
            // With no game in progress, this item is labelled for password entry and opens the
            // digit input instead of saving.
            if (null != gameScreen) {
                showingMessage = true;
                if (GameScreen.instance.saveGame()) {
                    message = "保存成功！";
                } else {
                    message = "存储空间不足！";
                    messageLine2 = "请释放部分空间";
                    messageLine3 = "并重新启动手机";
                }
            } else {
                inputMode = true; // 进入数字输入模式
                digitCount = 0;
                repaint();
            }
        }

        // 帮助信息
        if (selectedIndex == 3) {
            showText(Hero.helpText, null);
        }

        // 公司信息
        if (selectedIndex == 4) {
            showText(Hero.companyText, null);
        }

        // 退出程序
        if (selectedIndex == 5) {
            // destroyApp does nothing here; notifyDestroyed ends the MIDlet.
            Hero.instance.destroyApp(false);
            Hero.instance.notifyDestroyed();
        }
    }

    /**
     * Builds the code from the finished game. For example, world.level[0] = 25 gives 5. With the
     * other terms at 0, the next steps give 500005, and then 0xF0F0 XOR gives 479701. Before
     * display, a multiple of 0x01010101 taken from the clock (0 to 54) is added.
     */
    void showLevelCode() {

        //显示通关密码
        long stat = Hero.instance.world.level[0] - 20;
        if (stat < 0) {
            stat = 0;
        }
        if (stat > 19) {
            stat = 19;
        }

        // Only the amounts above 23 attack equipment and 33 defence equipment count, at 20 and 60
        // points per unit.
        int atk = (Hero.instance.world.equipment[0][1] - 23);
        int def = (Hero.instance.world.equipment[0][0] - 33);
        if (atk < 0) {
            atk = 0;
        }
        if (def < 0) {
            def = 0;
        }
        stat += atk * 20 + def * 60;

        int item = GameScreen.eventCount - 30;
        if (item < 0) {
            item = 0;
        }
        stat += item * 200;

        stat += level * 4000;
        // The last two decimal digits are copied into the hundred-thousands place.
        stat += (int) stat % 100 * 100000L;

        stat ^= 0xF0F0;
        stat += (int) (System.currentTimeMillis() / 100 % 55) * 0x01010101;

        showText("    魔王被消灭了吗？冰莲难道就这样香销玉殒？……这一切就这样结束了吗？欲知后事，敬请期待“傲世奇侠传V.大结局”！"
                + "\n\n您的通关密码是：" + stat + "\n \n请保存下来以便\n在下一部中使用\n", null);
    }

    /**
     * Clears any pending result message whenever the menu becomes visible again.
     */
    protected final void showNotify() {
        System.gc();
        showingMessage = false;
    }

    public void paint(Graphics g) {
        g.setFont(font);

        // A popup image covers the whole screen on white and hides everything else until a key
        // dismisses it.
        if (popupImage != null) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(popupImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }

        // The cursor and tile sheet are decoded on first paint; both entries stay in the resource
        // table, so every new menu can decode them again.
        if (tileImage == null) {
            cursorImage = Hero.loadImage(2);
            tileImage = Hero.loadImage(3);
        }

        // 绘制边框背景
        for (int i = 0; i < getWidth() / 16 + 1; i++) {
            for (int j = 0; j < getHeight() / 16 + 1; j++) {
                g.setClip(i * 16, j * 16, 16, 16);
                g.drawImage(tileImage, i * 16 - 16, j * 16 - 16, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(i * 16, 0, 16, 16);
            g.drawImage(tileImage, i * 16 - 16, 0, Graphics.TOP | Graphics.LEFT);
            g.setClip(i * 16, getHeight() - 16, 16, 16);
            g.drawImage(tileImage, i * 16 - 16, (getHeight() - 16) - 32, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < getHeight() / 16 + 1; i++) {
            g.setClip(0, i * 16, 16, 16);
            g.drawImage(tileImage, 0, i * 16 - 16, Graphics.TOP | Graphics.LEFT);
            g.setClip(getWidth() - 16, i * 16, 16, 16);
            g.drawImage(tileImage, (getWidth() - 16) - 32, i * 16 - 16, Graphics.TOP | Graphics.LEFT);
        }
        // The corners are drawn last, with cells (0,0), (2,0), (0,2) and (2,2).
        g.setClip(0, 0, 16, 16);
        g.drawImage(tileImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(getWidth() - 16, 0, 16, 16);
        g.drawImage(tileImage, (getWidth() - 16) - 32, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, getHeight() - 16, 16, 16);
        g.drawImage(tileImage, 0, (getHeight() - 16) - 32, Graphics.TOP | Graphics.LEFT);
        g.setClip(getWidth() - 16, getHeight() - 16, 16, 16);
        g.drawImage(tileImage, (getWidth() - 16) - 32, (getHeight() - 16) - 32, Graphics.TOP | Graphics.LEFT);

        // Everything after this point is clipped to a 12-pixel side inset and a 10-pixel top and
        // bottom inset, inside the border.
        g.setClip((16 - 4), 10, getWidth() - 2 * (16 - 4), getHeight() - 2 * 10);

        if (inputMode) { // 数字输入模式
            g.drawString("请输入第三部", getWidth() / 2, 10, Graphics.HCENTER | Graphics.TOP);
            g.drawString("通关记录密码", getWidth() / 2, 30, Graphics.HCENTER | Graphics.TOP);
            g.drawString(getDigits(), 43, 55, Graphics.LEFT | Graphics.TOP);

            g.drawString("确定", getWidth() - 46, (getHeight() - 28), Graphics.TOP | Graphics.LEFT);
            if (digitCount > 0) {
                g.drawString("删除", 12, (getHeight() - 28), Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawString("返回", 12, (getHeight() - 28), Graphics.LEFT | Graphics.TOP);
            }
        } else {
            if (text != null) {
                int i = 0;
                for (; i < textLines.size(); i++) {
                    // Lines are spaced font height + 6 apart, with the first visible line's
                    // baseline one font height below y = 10.
                    if (i >= scrollOffset) {
                        g.drawString(((StringBuffer) textLines.elementAt(i)).toString(), 12, 10 + (i - scrollOffset) * (font.getHeight() + 6) + font.getHeight(), Graphics.LEFT | Graphics.BASELINE);
                    }
                    // Stops once the next line's slot would pass the bottom of the screen; when no
                    // break happens, the whole text fits and atTextEnd becomes true.
                    if (10 + (i - scrollOffset + 1) * (font.getHeight() + 6) + 4 > getHeight()) {
                        break;
                    }
                }
                if (i == textLines.size()) {
                    atTextEnd = true;
                } else {
                    atTextEnd = false;
                }
            } else {
                if (!showingMessage) {
                    for (int i = 0; i < menuLabels.length; i++) {
                        if (i == disabledIndex) {
                            g.setColor(0xcdcdcd);
                        } else {
                            g.setColor(0xffffff);
                        }

                        // The colours set just above are replaced here, so every item uses the
                        // same frame colours.
                        g.setColor(0x7E4A58);
                        g.drawRect(menuX, menuY + i * itemSpacing, getWidth() - 2 * menuX, itemHeight);
                        g.setColor(0xAA8F6F);
                        g.drawRect(menuX + 1, menuY + i * itemSpacing + 1, getWidth() - 2 * menuX - 2, itemHeight - 2);
                        g.setColor(0);
                        g.drawString(menuLabels[i], menuX + 26, menuY + i * itemSpacing + 4, Graphics.TOP | Graphics.LEFT);
                    }

                    g.drawImage(cursorImage, menuX + 6, menuY + selectedIndex * itemSpacing + 7, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(0xffffff);
                    g.drawString(message, (getWidth() - font.stringWidth(message)) / 2, getHeight() / 2 - 30, Graphics.TOP | Graphics.LEFT);
                    g.drawString(messageLine2, (getWidth() - font.stringWidth(messageLine2)) / 2, getHeight() / 2 - 10, Graphics.TOP | Graphics.LEFT);
                    g.drawString(messageLine3, (getWidth() - font.stringWidth(messageLine3)) / 2, getHeight() / 2 + 10, Graphics.TOP | Graphics.LEFT);
                    String str = "请按任意键返回";
                    g.drawString(str, (getWidth() - font.stringWidth(str)) / 2, getHeight() / 2 + 30, Graphics.TOP | Graphics.LEFT);
                    // The extra lines are cleared after drawing, so a later repaint of the same
                    // message shows only its first line.
                    messageLine2 = "";
                    messageLine3 = "";
                }
            }
        }
    }

    /**
     * Labels come from each instance's own array, so a renamed item applies only to this menu.
     */
    public void updateMenuLabels() {
        if (gameScreen != null) {
            menuLabels[0] = "继续游戏";
        } else {

            menuLabels[0] = "开始游戏";
            menuLabels[2] = "输入密码";
        }
    }

    /**
     * Breaks lines at each '\n' and before any character that would push the width past maxWidth.
     * The last line is always added, so empty text gives one empty line. A character wider than
     * maxWidth at the start of a line adds an empty line before it.
     */
    static void wrapText(String text, int maxWidth, Font font, Vector dest) {
        int start = 0;

        int lines = 0;
        int lineWidth = 0;
        StringBuffer line = new StringBuffer();

        while (start < text.length()) {
            // 检查是否遇到换行符
            if (text.charAt(start) == '\n') {
                dest.addElement(line);
                line = new StringBuffer();
                lineWidth = 0;
                lines++;
            } else {
                // 如果当前行宽度超过最大宽度，换行
                if (lineWidth + font.charWidth(text.charAt(start)) > maxWidth) {
                    dest.addElement(line);
                    line = new StringBuffer();
                    lineWidth = 0;
                    lines++;
                }

                line.append(text.charAt(start));
                lineWidth += font.charWidth(text.charAt(start));
            }

            start++;
        }
        dest.addElement(line);
    }
}
