/*
 * Runs the MIDlet: it loads a packed resource file into one shared byte-array table, shows a
 * splash and menu while the loading runs, and builds the single GameScreen that the menu later
 * opens. Loading happens in stages through loadSprites bit masks, so the splash images are
 * available first. loadImage turns a table entry into an Image and frees most early entries after
 * they are decoded. The static loading flag stays true until the last stage finishes, and
 * MenuScreen ignores keys while it is set.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Hero extends MIDlet {

    /**
     * Set by the constructor so MenuScreen can reach the world and lifecycle calls through the
     * class.
     */
    static Hero instance;
    static String storyText, helpText, companyText, gameTitle;
    static Image swordImage;
    static Image[] images = new Image[12];

    Display display;
    GameScreen world;
    public static boolean loading = true; // 正在加载
    /**
     * One slot per entry of the resource file, sized by the first loadSprites call; a slot stays
     * null until a mask loads it.
     */
    static byte[][] resourceData = null; //资源包原始数据

    public Hero() {
        instance = this;
        display = Display.getDisplay(this);
    }

    public void startApp() {
        // Any later startApp call finds the table already built and leaves the running state
        // alone.
        if (resourceData != null) {
            return; // 已初始化
        }

        //加载标题页
        loadSprites(0, 3);

        loading = true;
        MenuScreen menuScreen = new MenuScreen();
        menuScreen.updateMenuLabels();
        MenuScreen.popupImage = loadImage(0);
        display.setCurrent(menuScreen);
        long startTime = System.currentTimeMillis();


        GameScreen.display = display;
        world = new GameScreen();
        world.loadStrings();
        //加载资源包中第2至第6项
        loadSprites(0, 124);

        // Busy-waits until at least 2000 ms have passed since the first popup image was shown,
        // then swaps in the next one.
        while (System.currentTimeMillis() - startTime < 2000L) {
        }
        MenuScreen.popupImage = loadImage(1);
        menuScreen.repaint();

        GameScreen.heroImage = loadImage(4);
        GameScreen.loadTiles();
        System.gc();//下面继续加载其他图片
        GameScreen.companionImage = loadImage(5);
        System.gc();
        // The mask sets bits 7 through 23, so every remaining entry up to index 23 that exists is
        // read.
        loadSprites(0, 0xFFFF80);//加载其他图片

        // 所有资源已加载
        loading = false;
        System.gc();
    }

    /**
     * The level code is built before initNewGame and clearEntries run, because showLevelCode reads
     * the finished game's level and equipment values.
     */
    public final void returnToMenu() {
        MenuScreen menu = new MenuScreen();
        menu.updateMenuLabels(); // 更新菜单标签
        display.setCurrent(menu);
        menu.showLevelCode();

        //全部重开
        world.initNewGame();
        world.clearEntries();
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }

    /**
     * Decodes the whole entry as an image; entries below 7 other than 2 and 3 are nulled
     * afterwards, so asking for them a second time fails.
     */
    public final static Image loadImage(int type) {
        Image img = Image.createImage(resourceData[type], 0, resourceData[type].length);
        if (type < 7 && type != 0x02 && type != 0x03) {
            resourceData[type] = null;
        }
        return img;
    }

    /**
     * Bit k of mask selects entry startIdx + k; entries below startIdx are never read, only
     * skipped.
     */
    public final void loadSprites(int startIdx, int mask) {
        try {
            swordImage = Image.createImage("/sword.png");

            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/a4p.op"));

            in.read();
            in.read();
            in.read();
            // Of the five header bytes, only the fourth is used, and it gives the entry count.
            int entryCount = in.read();
            in.read();
            if (resourceData == null) {
                resourceData = new byte[entryCount][];
            }
            short[] entryLen = new short[entryCount];
            int bit = 1;
            for (int i = 0; i < entryCount; i++) { //read entry lengths
                // Lengths are stored big-endian in two bytes; for example, the bytes 0x01 0x20
                // give 288.
                entryLen[i] = (short) ((in.read() * 256) + in.read());
                if (i >= startIdx) {
                    if ((bit & mask) > 0) {
                        resourceData[i] = new byte[entryLen[i]];
                    }
                    bit <<= 1;
                }
            }

            bit = 1;
            // Each selected bit is cleared once its entry is read, so the loop stops as soon as
            // the mask is empty instead of walking the rest of the file.
            for (int i = 0; i < entryCount && mask > 0; i++) {
                // Every entry's data is preceded by one byte that is discarded.
                in.read();
                if (i >= startIdx) {
                    if ((bit & mask) > 0) {
                        in.readFully(resourceData[i]);
                        mask &= ~bit;
                    } else {
                        in.skipBytes(entryLen[i]);
                    }
                    bit <<= 1;
                } else {
                    in.skipBytes(entryLen[i]);
                }
            }
            in.close();
            entryLen = null;
            in = null;
            System.gc();
        } catch (Exception e) {
        }
    }

}
