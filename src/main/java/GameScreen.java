/*
 * Runs the game's map, event, dialogue, menu, shop, status and battle screens on one full-screen
 * canvas. A background thread requests a repaint about every 150 ms while the canvas is shown, and
 * paint either hands the last key to the topmost pending event or moves the hero, then draws the
 * map, effects, hero and top event. Events are byte arrays whose slots hold follow-up id [0],
 * parent id [1], id [2], scene [3], type [4] and flags [5], with type-specific data from slot 6
 * on. They are loaded per map, queued in activeEntries, started by executeEntry, drawn each frame
 * by drawEntry and closed by finishEntry or applyChoice. Flag 8 marks an event done, and its id
 * goes into doneIds, which is saved with the party, inventory and position as one record in the
 * "Hero" record store. The screens share cursor, scrollTop, frameCounter, busy and the party
 * arrays, so only the topmost visible event should drive them at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable {
	/**
	 * super(false) keeps key events flowing to keyPressed and keyReleased. The thread starts at
	 * once, but run only repaints after showNotify sets running, so nothing is drawn before the
	 * canvas is shown.
	 */
	GameScreen() {
		super(false);
		this.setFullScreenMode(true);
		this.thread = new Thread(this);
		thread.start();
		instance = this;
	}

	/**
	 * Busy-waits with Thread.yield until 150 ms have passed, then asks for a repaint while the
	 * canvas is visible. The loop never ends, so the thread lives as long as the application.
	 */
	public final void run() {
		while (true) {
			long now = System.currentTimeMillis();
			while (System.currentTimeMillis() - now < 150)
				Thread.yield();
			if (running)
				this.repaint();
		}
	}

	/**
	 * Anchor 20 is TOP|LEFT. The string is drawn four times in white shifted one pixel left,
	 * right, up and down, then once in black at the true position, which leaves a one-pixel white
	 * outline around black text.
	 */
	public final static void drawOutlinedText(Graphics g, String s, int x,
			int y) {
		g.setColor(0xffffff);
		g.drawString(s, x - 1, y, 20);
		g.drawString(s, x + 1, y, 20);
		g.drawString(s, x, y - 1, 20);
		g.drawString(s, x, y + 1, 20);
		g.setColor(0);
		g.drawString(s, x, y, 20);
	}

	/**
	 * Returns true only when paint should go on to the map-level key handling below. With a
	 * visible event queued the key goes to dispatchKey instead, and a true result there only asks
	 * for a map redraw. Otherwise tryMove returns 2 for non-direction keys and 3 for a step that
	 * was not blocked, both of which set bit 2; a blocked step returns 1, so paint clears the key.
	 */
	public final boolean shouldHandleKey(int key) {
		if (this.hasActiveEntry()) {
			if (this.dispatchKey(key))
				this.needsRedraw = true;
			return false;
		}
		// 如果主角不是在原地踏步而是有移动
		if ((this.tryMove(key) & 2) != 0)
			return true;
		return false;
	}

	/**
	 * Only records the key; paint acts on it on the next repaint. keyUp false keeps lastKey alive
	 * across frames, so a held direction key keeps walking.
	 */
	public final void keyPressed(int i) {
		lastKey = i;
		keyUp = false;
	}

	/**
	 * keyUp lets paint clear lastKey once the held key has been used; the map is also marked for a
	 * full redraw.
	 */
	public final void keyReleased(int i) {
		needsRedraw = true;
		keyUp = true;
	}

	/**
	 * Stops repaint requests from run while another Displayable is current.
	 */
	public final void hideNotify() {
		this.running = false;
	}

	/**
	 * KEY_NUM0 serves as the "no key" value throughout paint. The map is flagged dirty because the
	 * screen may have been covered while hidden.
	 */
	public final void showNotify() {
		System.gc();
		lastKey = Canvas.KEY_NUM0;
		this.running = true;
		needsRedraw = true;
		this.repaint();
	}

	public final void paint(Graphics g) {
		// The key is copied first because keyPressed can change lastKey from the event thread
		// while this frame runs.
		int key = lastKey;
		// Reached when an event took the key or a step was blocked: the key is dropped so it is
		// not applied again, and the frame is drawn.
		if (!shouldHandleKey(key)) {
			lastKey = Canvas.KEY_NUM0;
			renderFrame(g);
			return;
		}
		// The star key opens the status screen: a type-11 event with id -5 in scene 0.
		// executeEntry resets its cursor and leaves it queued, so it is drawn and receives keys
		// until closed.
		if (key == Canvas.KEY_STAR) {
			byte[] entry = new byte[27];
			initEntry(entry, (byte) -5, (byte) 0, (byte) 11);
			entry[11] = 5;
			addEntry(entry);
			if (executeEntry(entry))
				removeEntry(entry);
			lastKey = Canvas.KEY_NUM0;
			key = Canvas.KEY_NUM0;
		}
		// On the world map, key code 20 or pound at certain tiles builds a type-4 map-change event
		// with id -6: slot 11 is the target scene, 12 the target map and 13 the transition style,
		// here 2. The hero's position is rounded to the nearest tile, so heroX 40 gives (40 + 8) /
		// 16 = 3.
		if (mapId == 0) {
			if (key == 20 || key == Canvas.KEY_POUND) {
				int x = (heroX + 8) / 16;
				int y = (heroY + 8) / 16;
				byte[] entry = new byte[27];
				initEntry(entry, (byte) -6, (byte) 0, (byte) 4);
				entry[13] = 2;
				if (x == 2 && y == 7)
					entry[12] = 2;
				if (x == 3 && y == 9) {
					if (specialUnlocked)
						entry[12] = 14;
					else
						entry[12] = 4;
				}
				if (x == 5 && y == 9) {
					entry[11] = 2;
					entry[12] = 8;
				}
				if (x == 6 && y == 8)
					entry[12] = 13;
				if (x == 7 && y == 11)
					entry[12] = 9;
				if (x == 8 && y == 8) {
					entry[11] = 1;
					entry[12] = 15;
				}
				if (x == 8 && y == 4)
					entry[12] = 23;
				if (x == 9 && y == 0)
					entry[12] = 27;

				// At any other tile slot 12 stays 0, nothing is queued, and the pound key falls
				// through to the menu below.
				if (entry[12] > 0) {
					addEntry(entry);
					if (executeEntry(entry))
						removeEntry(entry);
					lastKey = Canvas.KEY_NUM0;
					key = Canvas.KEY_NUM0;
				}
			}
		}
		// Pound not used by the world map opens MenuScreen, which gets a back reference to this
		// screen; paint returns without drawing because the display is switching.
		if (key == Canvas.KEY_POUND) {
			MenuScreen menuScreen = new MenuScreen();
			menuScreen.gameScreen = this;
			menuScreen.updateMenuLabels();
			display.setCurrent(menuScreen);
			return;
		}
		// While the key is held lastKey is kept, so the next frame repeats the move.
		if (keyUp) {
			lastKey = Canvas.KEY_NUM0;
		}
		renderFrame(g);
	}

	/**
	 * Draw order gives depth: the map is repainted only when flagged dirty, effects whose bottom
	 * edge is at or above the hero's foot line go behind the hero, the rest in front, and the
	 * topmost event on top of everything.
	 */
	public final void renderFrame(Graphics g) {
		redrawIfDirty(g);
		drawEffects(g, heroY + hitOffsetY + hitH, false);
		drawHero(g);
		drawEffects(g, heroY + hitOffsetY + hitH, true);
		drawTopEntry(g);
	}

	/**
	 * cameraX and cameraY are relative to the map origin here. A tile byte's low 7 bits index
	 * tiles; 127 means draw nothing, and bit 0x80 mirrors the tile. Tiles outside
	 * the map use floor[floorTile], so floorTile must be 0-16. A camera offset of 20 draws the
	 * first column, 1, at x = 16 - 20 = -4.
	 */
	protected final void drawMap(Graphics g, int tileWidth, int tileHeight,
			int cameraX, int cameraY, int w, int h) {
		// Visible tile range. With the camera 20 pixels into the map, tileWidth 16 and a 176-pixel
		// view, x1 = 1 and x2 = (20 + 175) / 16 = 12.
		int x1 = cameraX / tileWidth;
		int x2 = (cameraX + w - 1) / tileWidth;
		int y1 = cameraY / tileHeight;
		int y2 = (cameraY + h - 1) / tileHeight;
		byte[] floor = { 22, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
				16, 16, 16, 16 };
		for (int y = y1; y <= y2; y++) { // 背景
			for (int x = x1; x <= x2; x++) {
				byte tile;
				// Tiles outside the loaded window, including negative indices when the camera sits
				// left of or above the map, take the fill tile for the current floor.
				if (x >= mapCols || y >= mapRows || x < 0 || y < 0)
					tile = floor[floorTile];// 如果超出地图部分的地板
				else {
					tile = mapTiles[y * mapCols + x];
				}
				if (127 == (tile & 0x7f))
					continue;
				// Screen position uses the camera fields minus the map origin; redrawIfDirty
				// passes the same relative values as parameters.
				int cx = tileWidth * x - (this.cameraX - mapMinX);
				int cy = tileHeight * y - (this.cameraY - mapMinY);
				Image s = tiles[tile & 0x7f];
				// Tile slots that failed to load stay null and are skipped rather than drawn.
				if (null != s)
					if ((tile & 0x80) != 0)
						g.drawRegion(s, 0, 0, s.getWidth(), s.getHeight(), Sprite.TRANS_MIRROR,
								cx, cy, 20);
					else
						g.drawImage(s, cx, cy, 20);
			}
		}
		// Map 5 gets an extra 32x16 slice of companionImage, turned a quarter, at tile (3, 4); the
		// clip limits it to that slice and is then restored.
		if (mapId == 5) {
			int cx = tileWidth * 3 - (this.cameraX - mapMinX);
			int cy = tileHeight * 4 - (this.cameraY - mapMinY);
			// The clip cuts the rotated image down to one 32x16 region at the tile's screen
			// position; restoring the full-screen clip afterwards keeps later drawing unaffected.
			g.setClip(cx, cy, 32, 16);
			g.drawRegion(companionImage, 0, 0, companionImage.getWidth(),
					companionImage.getHeight(), Sprite.TRANS_ROT270, cx, cy, 20);
			g.setClip(0, 0, this.getWidth(), this.getHeight());
		}
	}

	/**
	 * Maps an effect or portrait sheet code to its image: 0x7f is the tile set indexed by the
	 * frame's low 7 bits, -4 the companion sheet, -5 the hero sheet and -6 a loaded battle frame.
	 * Any other code returns null, which the drawing code skips.
	 */
	public final Image getSprite(int sheet, int frame) {
		if (sheet == 0x7f) // 地图tiles
			return tiles[frame & 0x7f];
		else if (sheet == -4)
			return companionImage;
		else if (sheet == -5)
			return heroImage;
		else if (sheet == -6)
			return Hero.images[frame];
		return null;
	}

	// 逐个NPC纵向偏移量
	public final int getSpriteOffsetY(int sheet, int frame) {
		// Sheets -4, -5 and -7 stack frames vertically, heroH pixels apart. Frame n is reached by
		// shifting the image up n * heroH: frame 3 at heroH 32 is -96.
		return (sheet == -5 || sheet == -4 || sheet == -7) ? -(frame * heroH) : 0;
	}

	// 初始化游戏地图
	public final void reset() {
		// mapId must be set before loadMap because loadStage keeps only the zones and events whose
		// map matches this.mapId. runTriggers then queues the entry events listed for scene 0, map
		// 1.
		mapId = 1;
		loadMap(0, 1);
		runTriggers(0, 1);
	}

	// 读取文本
	protected final String readText(byte[] entry, int maxLength) {
		// check status
		int textId = entry[16] & 0xff;
		if (texts[textId].length() == textPos)
			return null;

		// read new segment
		if (maxLength > texts[textId].length() - textPos)
			maxLength = texts[textId].length() - textPos;
		// Returns the next chunk of at most maxLength characters. A 20-character text read 9 at a
		// time yields characters 0-9, 9-18, 18-20 and then null.
		textPos += maxLength;
		return texts[textId].substring(textPos - maxLength, textPos);
	}

	// 文本结束
	protected final boolean isTextDone(byte[] entry) {
		return texts[entry[16] & 0xff].length() == textPos;
	}

	// 派发按键给最上层的待办事件
	public final boolean dispatchKey(int key) {
		// Walks down from the top of the queue past empty slots and done events (flag 8) to find
		// the topmost visible one. An id of 255 (byte -1) marks an event that ignores keys.
		if (activeCount <= 0)
			return false;
		// find top visible entry
		byte[] current;
		int index = activeCount;
		do {
			current = activeEntries[index - 1];
			--index;
		} while ((current == null || (current[5] & 8) != 0) && index > 0);
		// The loop stops at index 0 even if that slot is empty, so a null check is needed here.
		if (current == null || (current[2] & 0xff) == 255)
			return false;

		// process and render
		boolean topNeedsRedraw = processKey(current, key);

		// kill runtime only events
		for (int i = 0; i < activeCount; ++i)
			if (activeEntries[i] != null && (activeEntries[i][5] & 1) != 0)
				activeEntries[i] = null;

		// update topNeedsRedraw
		if (current[4] == 3 || current[4] == 8)
			topNeedsRedraw = false;
		return topNeedsRedraw;
	}

	// 清除待办事件
	public final void clearEntries() {
		// Only the counters are reset; stale references stay in the arrays and are overwritten as
		// new events and ids are added.
		doneCount = 0;
		activeCount = 0;
	}

	public final boolean hasActiveEntry() {
		if (activeCount <= 0)
			return false;
		// Done events stay in the queue until addEntry reuses their slot, so a nonzero activeCount
		// alone does not mean something is showing.
		for (int i = 0; i < activeCount; ++i)
			if (activeEntries[i] != null && (activeEntries[i][5] & 8) == 0)
				return true;
		return false;
	}

	public final boolean isBlocked(int direction, short x, short y, short w,
			short h) {
		int x1, y1;
		x1 = y1 = 0;
		// Picks a probe point on the leading edge of the hit box: direction 3 (up) uses the top
		// centre, 0 (down) the bottom centre, 1 (left) the left middle and 2 (right) the right
		// middle. Hit box (34, 50) of 12x12 moving down probes (40, 60), which is tile (2, 3).
		if (direction == 3) {
			x1 = x + (w / 2);
			y1 = y + 1;
		} else if (direction == 0) {
			x1 = x + (w / 2);
			y1 = y + h - 1;
		} else if (direction == 1) {
			x1 = x + 1;
			y1 = y + (h / 2);
		} else if (direction == 2) {
			x1 = x + w - 1;
			y1 = y + (h / 2);
		}

		// check collisions
		short index = 0;
		for (; index < zoneCount; ++index) {
			// triggerAt queues the zone's events as a side effect, so blocked here means a zone
			// fired at that tile, which stops the step so the event can play.
			if (triggerAt(zones[index], x1 / tileWidth, y1 / tileHeight,
					false))
				return true;
		}
		return false;
	}

	public final byte[] findEntryById(byte targetId) {
		// -1 is the "no event" id used in parent and follow-up slots. The queue is searched before
		// the map's loaded events; both hold the same array objects, so changes made through the
		// result are seen everywhere.
		if (targetId == -1)
			return null;
		int i;
		for (i = 0; i < activeCount; ++i) {
			if (activeEntries[i] != null && activeEntries[i][2] == targetId)
				return activeEntries[i];
		}
		for (i = 0; i < npcCount; ++i) {
			if (npcs[i] != null && npcs[i][2] == targetId)
				return npcs[i];
		}
		return null;
	}

	public final void drawTopEntry(Graphics g) {
		if (activeCount <= 0)
			return;
		byte[] current;
		// Finds the topmost visible event the same way as dispatchKey.
		int index = activeCount;
		do {
			current = activeEntries[index - 1];
			--index;
		} while ((current == null || (current[5] & 8) != 0) && index > 0);
		if (current != null && (current[5] & 8) == 0) {
			// Flag 0x10 means started; an event queued by triggerAt or runTriggers without running
			// is executed here the first time it reaches the top.
			if ((current[5] & 0x10) == 0)
				executeEntry(current);
			boolean needRedraw = drawEntry(g, current);
			byte type = current[4];
			// Events that finished while drawing are removed before the next event is considered.
			for (int i = 0; i < activeCount; ++i) {
				if (activeEntries[i] != null && (activeEntries[i][5] & 1) != 0)
					activeEntries[i] = null;
			}
			// When the top event ended this frame, the next one down is drawn at once, so a chain
			// of instant events resolves in one frame. Battles are left out and stay on screen
			// until the next frame.
			if (needRedraw && type != 3)
				drawTopEntry(g);
		}
	}

	public final void updateNpcs() {
		// Rebuilds the map effects after loading: done events are skipped, and updateEffect
		// ignores any event without flag 2.
		for (int i = 0; i < npcCount; ++i) {
			byte[] entry = npcs[i];
			if ((entry[5] & 8) != 0)
				continue;
			updateEffect(entry, true);
		}
	}

	public final boolean processKey(byte[] entry, int key) {
		// busy is set by beginWait while an animation or map change runs; the key is swallowed and
		// true is returned so paint redraws.
		if (busy) {
			return true;
		}
		int gameAction = getGameAction(key);
		// Dialogue: any confirm key turns the page. When the text is exhausted flag 1 is set
		// first, so finishEntry closes the dialogue instead of moving to the next page.
		if (entry[4] == 2) { // 说话
			if (key == Canvas.KEY_NUM5 || key == 20
					|| key == Canvas.KEY_STAR || key == Canvas.KEY_POUND) {
				if (isTextDone(entry))
					entry[5] |= 1;
				finishEntry(entry);
			}
		}

		else if (entry[4] == 8) { // 菜单
			// Menu: slot 11 is the item count and slot 1 the parent event, such as the battle,
			// shop or status screen that opened the menu.
			byte[] parent = findEntryById(entry[1]);
			if (key == Canvas.KEY_NUM5 || key == Canvas.KEY_POUND
					|| key == 20) {
				entry[5] |= 1;
			} else if (key == Canvas.KEY_STAR) {
				// A cursor of 255 means cancel; finishEntry turns it into choice 255 for the
				// parent.
				cursor = 255;
				entry[5] |= 1;
			} else if (Canvas.UP == gameAction) { // 上移
				--cursor;
				if (cursor < scrollTop) {
					// 如果从第一行上移一行到最后一行
					if (cursor < 0) {
						// Moving up from the first item wraps to the last and scrolls so it sits
						// on the bottom row. With 10 items and pageSize 7, cursor 0 moves to 9 and
						// scrollTop to 3.
						cursor = (short) (entry[11] - 1);
						if (entry[11] >= pageSize)
							scrollTop = (short) (cursor + 1 - pageSize);
						else
							// 如果选项总数不足一页则是从选项0开始
							scrollTop = 0;
					} else
						scrollTop = cursor;
				}
			} else if (Canvas.DOWN == gameAction) { // 下移
				// Moving down past the last item wraps to the top. From cursor 6 with scrollTop 0
				// and pageSize 7 the cursor goes to 7, which is off the page, so scrollTop becomes
				// 1.
				++cursor;
				// 如果从最后一行下移一行到第一行
				if (cursor > entry[11] - 1) {
					cursor = 0;
					scrollTop = 0;
				}
				// 超出显示区域而菜单本身行数大于显示区域的
				else if (cursor >= scrollTop + pageSize) {
					if (entry[11] >= pageSize) {
						scrollTop = (short) (cursor + 1 - pageSize);
					}
					// 如果选项总数不足一页则是从选项0开始
					else
						scrollTop = 0;
				}
			} else if (Canvas.LEFT == gameAction) {
				// In a shop (parent type 15) left switches to the buy list and right to the sell
				// list; tradeMode 0 is buy, 1 is sell, and the menu's item pairs are rebuilt.
				if (null != parent && parent[4] == 15 && tradeMode == 1) {
					tradeMode = 0;
					fillItemMenu(entry, parent);
				}
			}

			else if (Canvas.RIGHT == gameAction) {
				if (null != parent && parent[4] == 15) {
					if (tradeMode == 0) {
						tradeMode = 1;
						fillSellMenu(entry, parent);
					}
				} else
					return false;
			}

			else
				return false;
			// Other menus return false here, so dispatchKey does not ask for a map redraw; shop
			// menus return true.
			finishEntry(entry);
			if (null != parent && parent[4] != 15)
				return false;
			return true;
		}

		else if (entry[4] == 3) { // 战斗
			// Slot 7 of a battle event is its phase, and the phases below are the values this
			// class sets and tests: 0 starting, 1 waiting for a command, 5 enemy attacking, 6
			// member attacking, 7 skill menu, 8 enemy hit, 9 party hit, 11 heal shown, 12 item
			// menu, 14 choosing a heal target, 15 the sequence ending in returnToMenu.
			// restoreKinds sorts items 0 to 5 into HP (0) and MP (1) restorers.
			int[] restoreKinds = { 0, 1, 0, 0, 1, 1 }; // 0: 补血 1: 补气
			if (key == Canvas.KEY_STAR) {
				// 取消法术或物品选择
				if (entry[7] == 12 || entry[7] == 7 || entry[7] == 14) {
					// Cancelling the target choice gives back the MP that applyChoice already took
					// for the skill.
					if (entry[7] == 14)
						mp[activeMember] += getSkillCost(currentSkill);
					entry[7] = 1;
				}
			}
			// 使用补血药
			else if (key == Canvas.KEY_NUM1
					&& (memberFlags[activeMember] & 1) == 0) {
				for (byte i = 0; i < 6; ++i) {
					if (itemCounts[i] > 0 && restoreKinds[i] == 0) {
						lastDamage = useItem((short) i, activeMember);
						beginWait();
						targetMember = activeMember;
						entry[7] = 11;
						break;
					}
				}
			}

			// 使用补气药
			else if (key == Canvas.KEY_NUM3
					&& (memberFlags[activeMember] & 1) == 0) {
				for (byte i = 0; i < 6; ++i) {
					if (itemCounts[i] > 0 && restoreKinds[i] == 1) {
						lastDamage = useItem((short) i, activeMember);
						beginWait();
						targetMember = activeMember;
						entry[7] = 11;
						break;
					}
				}
			}

			else if ((key == Canvas.KEY_NUM5 || key == 20 || key == Canvas.KEY_POUND)
					&& (memberFlags[activeMember] & 1) == 0) {
				if (entry[7] == 1) {
					// 如果选择绝技
					if (actionIndex == 1) {
						critHit = false;
						entry[7] = 7;
						// A skill menu holds its entries as pairs from slot 12: the index into
						// menuItems, then the skill id that finishEntry hands back as the choice.
						// Only skills whose cost fits the member's current MP are listed, so slot
						// 11 is overwritten with the number actually added.
						byte[] menu = new byte[10 + 2 * skillCounts[activeMember] + 10];
						initEntry(menu, (byte) -5, (byte) 0, (byte) 8);
						pageSize = 7;
						menuTop = 4;
						message = "\u6ca1\u6709\u53ef\u7528\u7edd\u6280";
						menu[11] = (byte) skillCounts[activeMember];
						byte count = 0;
						for (byte i = 0; i < skillCounts[activeMember]; ++i) {
							if (getSkillCost(learnedSkills[activeMember][i]) <= mp[activeMember]) {
								// menuItems is filled at the learned-skill index rather than the
								// listed position, and the pair's first byte stores that same
								// index, so drawing finds the right name.
								menuItems[i] = texts[skillNameIds[learnedSkills[activeMember][i]]];
								menu[11 + count * 2 + 1] = i;
								menu[11 + count * 2 + 2] = (byte) learnedSkills[activeMember][i];
								++count;
							}
						}
						menu[11] = count;
						// The menu's parent is this battle, so the choice goes back through
						// applyChoice to phase 7.
						menu[1] = entry[2];
						addEntry(menu);
						if (executeEntry(menu))
							removeEntry(menu);
						return true;
					} else if (actionIndex == 0) { // 普通攻击
						// Normal attack uses skill id 99. A crit happens when the clock in
						// milliseconds divides by 6, so about one attack in six.
						battleTimer = 0;
						entry[7] = 6;
						if (System.currentTimeMillis() % 6 == 0)
							critHit = true;
						else
							critHit = false;
						currentSkill = 99;
						beginWait();
					} else if (actionIndex == 3) {
						// Action 3 ends the battle at once; cursor 2 selects the third result text
						// in finishEntry.
						entry[5] |= 1;
						cursor = 2;
						return finishEntry(entry);
					} else if (actionIndex == 2) { // 使用物品
						entry[7] = 12;
						// Item menu for battle: items 0 to 9 with a nonzero count, each pair
						// holding the list position and the item index.
						byte[] menu = new byte[54];
						initEntry(menu, (byte) -5, (byte) 0, (byte) 8);
						pageSize = 7;
						menuTop = 4;
						message = "\u6ca1\u6709\u53ef\u7528\u7269\u54c1";
						byte count = 0;
						for (byte i = 0; i < 10; ++i) {
							if (itemCounts[i] > 0) {
								menuItems[count] = texts[itemIds[i]] + "  "
										+ itemCounts[i] + "个";
								menu[11 + count * 2 + 1] = count;
								menu[11 + count * 2 + 2] = i;
								++count;
							}
						}
						menu[11] = count;
						menu[1] = entry[2];
						addEntry(menu);
						if (executeEntry(menu))
							removeEntry(menu);
						return true;
					} else
						entry[5] |= 1;
				} else if (entry[7] == 14) {
					// Confirming a heal target applies the skill's amount to targetMember and
					// shows the heal animation.
					if (currentSkill == SK_HEAL)
						healTarget(700);
					else if (currentSkill == SK_RESTORE)
						healTarget(800);
					entry[7] = 11;
					beginWait();
				}
				return true;
			}
			// 战斗处于待命阶段
			else if (entry[7] == 1) {
				if (Canvas.LEFT == gameAction
						&& (memberFlags[activeMember] & 1) == 0) {
					--actionIndex;
					if (actionIndex < 0)
						actionIndex = (short) (actionCount - 1);
				}

				else if (Canvas.RIGHT == gameAction
						&& (memberFlags[activeMember] & 1) == 0) {
					++actionIndex;
					if (actionIndex >= actionCount)
						actionIndex = 0;
				}

				else if (Canvas.UP == gameAction) {
					// In the command phase up and down pick which member acts, skipping members
					// whose slot is -1 (dead).
					do {
						++activeMember;
						if (activeMember >= partySize) {
							activeMember = 0;
						}
					} while (memberSlots[activeMember] == -1);
				}

				else if (Canvas.DOWN == gameAction) {
					do {
						--activeMember;
						if (activeMember < 0) {
							activeMember = partySize - 1;
						}
					} while (memberSlots[activeMember] == -1);
				}
			}

			// 选择治疗对象
			else if (entry[7] == 14) {
				if (Canvas.UP == gameAction) { // 上移
					do {
						++targetMember;
						if (targetMember >= partySize) {
							targetMember = 0;
						}
					} while (memberSlots[targetMember] == -1);
				}

				else if (Canvas.DOWN == gameAction) { // 下移
					do {
						--targetMember;
						if (targetMember < 0) {
							targetMember = partySize - 1;
						}
					} while (memberSlots[targetMember] == -1);
				}
			} else
				return false;
			// finishEntry only moves phase 0 to 1 here; false keeps dispatchKey from asking for a
			// map redraw.
			finishEntry(entry);
			return false;
		}

		else if (entry[4] == 11) { // 状态
			if (key == Canvas.KEY_NUM5 || key == Canvas.KEY_POUND
					|| key == 20) {
				// Confirm on the status screen opens the full inventory (all 50 item slots) as a
				// menu with id -3 whose parent is this screen.
				byte[] menu = new byte[112];
				message = "\u6ca1\u6709\u53ef\u7528\u7269\u54c1";
				initEntry(menu, (byte) -3, (byte) 0, (byte) 8);
				pageSize = 7;
				menuTop = 4;
				byte count = 0;
				for (byte i = 0; i < 50; ++i) {
					if (itemCounts[i] > 0) {
						menuItems[count] = texts[itemIds[i]] + ":" + itemCounts[i]
								+ "个";
						menu[11 + count * 2 + 1] = count;
						menu[11 + count * 2 + 2] = i;
						++count;
					}
				}
				menu[11] = count;
				menu[1] = entry[2];
				addEntry(menu);
				if (executeEntry(menu))
					removeEntry(menu);
			}

			else if (key == Canvas.KEY_STAR) {
				// Star closes the status screen by setting flag 1; dispatchKey then drops it from
				// the queue.
				entry[7] = -1;
				entry[5] |= 1;
			}

			else if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
				// Left and right flip charIndex between 0 and 1; with a one-member party it is
				// forced back to 0.
				charIndex = (1 - charIndex);
			} else
				return false;
			if (partySize == 1)
				charIndex = 0;
			finishEntry(entry);
		} else
			return false;
		return true;
	}

	public final boolean triggerAt(byte[] zone, int x, int y,
			boolean depthOrder) {
		boolean processed = false;
		// Zone layout: [0] map, [1] flags with bit 1 set once its battle is won, [2]-[5] left,
		// top, right and bottom tiles inclusive, [6] id count, [7..] event ids. The tile must lie
		// inside and the zone must not be spent.
		if (zone[2] <= x && zone[3] <= y && zone[4] >= x
				&& zone[5] >= y && (zone[1] & 1) == 0) {
			// currentZone is kept so a battle started here can clear or set the zone's spent bit.
			currentZone = zone;
			byte count = zone[6];
			for (short i = 0; i < count; ++i) {
				byte[] event = findEntryById(zone[6 + i + 1]);
				if (event != null && (event[5] & 8) == 0) {
					// When storyProgress is 3 and the zone's first id is 113 to 116, event 71
					// replaces the listed event, and events 118 and 117 are queued after it.
					if (storyProgress == 3 && zone[7] > 112
							&& zone[7] < 117)
						event = findEntryById((byte) 71);
					processed = true;
					addEntry(event);
					// Map changes, movement, effects, battles and type-19 events are only queued
					// here, with flag 1 cleared, and drawTopEntry starts them. Other types run at
					// once and leave the queue if they finished.
					if (event[4] == 4
							|| event[4] == 13
							|| event[4] == 14
							|| event[4] == 3
							|| event[4] == 19) {
						event[5] &= ~1;
					} else if (executeEntry(event)) {
						removeEntry(event);
					}
					if (storyProgress == 3 && zone[7] > 112
							&& zone[7] < 117) {
						addEntry(findEntryById((byte) 118));
						addEntry(findEntryById((byte) 117));
					}
				}
			}
			return processed;
		}

		return false;
	}

	protected final void beginWait() {
		// Resets the animation counter and blocks key input until endWait.
		frameCounter = 0;
		busy = true;
	}

	protected final void endWait() {
		busy = false;
	}

	// 执行当前事件
	protected final boolean executeEntry(byte[] entry) {
		// Marks the event started (0x10) and not finished (1). Event 74 drops the party to one
		// member.
		entry[5] |= 0x10;
		entry[5] &= ~1;
		if (entry[2] == 74) {
			partySize = 1;
			charIndex = 0;
		}
		// Dialogue: slot 12 is the page number. finishEntry with flag 1 clear moves it to page 1
		// and returns false, so the dialogue stays queued.
		if (entry[4] == 2) {
			entry[12] = 0;
			textPos = 0;
			return finishEntry(entry);
		}

		// Shop: opens a buy menu with id -3 whose parent is the shop and returns false, so the
		// shop stays underneath while the menu is in use.
		if (entry[4] == 15) { // 交易
			tradeMode = 0;
			byte[] menu = new byte[112];
			initEntry(menu, (byte) -3, (byte) 0, (byte) 8);
			pageSize = 6;
			menuTop = 20;
			fillItemMenu(menu, entry);
			addEntry(menu);
			if (executeEntry(menu))
				removeEntry(menu);
			return false;
		}

		// Types 4, 13, 16 and 17 start a timed sequence that drawEntry runs frame by frame; type
		// 13 also sets an 8-pixel step.
		if (entry[4] == 13)
			moveStep = 8;
		if (entry[4] == 4 || entry[4] == 13 || entry[4] == 17
				|| entry[4] == 16) {
			beginWait();
			return false;
		}

		// Effect event: with slot 13 equal to 1 a new effect record is placed at the hero's
		// position, using sheet slot 11, frame slot 12 and this event's scene.
		if (entry[4] == 14) {
			if (entry[13] != 1) {
				int newSheet;
				if (entry[13] == 2)
					newSheet = -4;
				else
					newSheet = -1;
				// Otherwise the newest live effect with frame slot 12 and the same scene gets its
				// sheet changed, to -4 when slot 13 is 2 and to -1 in any other case, which
				// drawEffects skips.
				for (int i = effectCount - 1; i >= 0; --i) {
					if (effects[i * effectStride + 0] != -1
							&& effects[i * effectStride + 1] == entry[12]
							&& effects[i * effectStride + 5] == entry[3]) {
						effects[i * effectStride + 0] = (short) newSheet;
						break;
					}
				}
			} else {
				// 在主角位置增加特效
				effects[effectCount * effectStride + 0] = (short) entry[11];
				effects[effectCount * effectStride + 1] = (short) entry[12];
				effects[effectCount * effectStride + 2] = heroX;
				effects[effectCount * effectStride + 3] = heroY;
				effects[effectCount * effectStride + 4] = 0;
				effects[effectCount * effectStride + 5] = (short) entry[3];
				++effectCount;
			}
			entry[5] |= 1;
			// Flag 0x20 makes completion permanent: markDone records the id so it is marked done
			// when a map is loaded again and is saved.
			if ((entry[5] & 0x20) != 0)
				markDone(entry);
			return true;
		}

		if (entry[4] == 3) { // 进入战斗
			// Battle start: the hero's step counter, menu cursor and active member reset. For
			// certain battle ids, events 2, 1, -14 and -15 are queued with this battle or id -64
			// as parent, so they draw underneath it.
			stuckCount = 0;
			cursor = 0;
			activeMember = 0;
			if (entry[2] == 3) {
				byte[] companion = findEntryById((byte) 2);
				companion[5] &= ~1;
				companion[1] = 3;
				addEntry(companion);
			}
			if ((entry[2] & 0xff) == 174 || (entry[2] & 0xff) == 175
					|| (entry[2] & 0xff) == 178 || (entry[2] & 0xff) == 180) {
				byte[] companion = findEntryById((byte) 1);
				companion[1] = entry[2];
				companion[5] &= ~1;
				addEntry(companion);
			}
			if ((entry[2] & 0xff) == 192) {
				byte[] companion = findEntryById((byte) -14);
				companion[1] = -64;
				addEntry(companion);
				byte[] companion2 = findEntryById((byte) -15);
				companion2[1] = -64;
				addEntry(companion2);
			}
			// A 27-byte snapshot of the battle event and the member slots is kept because the
			// battle changes slots 7, 11-26 and memberSlots; finishEntry copies them back
			// afterwards.
			savedEntry = new byte[27];
			System.arraycopy(entry, 0, savedEntry, 0, 27);
			System.arraycopy(memberSlots, 0, savedMemberSlots, 0, 2);
			currentZone[1] &= ~1;
			entry[7] = 0;
			// Enemy HP comes from the enemy index in slot 11 and doubles under flag 0x20. A
			// nonzero money reward in slot 12 gets 0 to 2 added, depending on the clock.
			enemyHp = getMaxHp((short) entry[11]);
			if ((entry[5] & 0x20) != 0)
				enemyHp *= 2;
			if (entry[12] != 0)
				entry[12] = (byte) (entry[12] + System.currentTimeMillis() % 3);
			rewardExp = 0;
			// The enemy's tier picks its battle sheet: tiers 0 to 7 load image 10 + tier / 2,
			// tiers 8 and 9 load image 14. Both battleImages slots share one image.
			short tier = enemyTiers[entry[11]];
			if (tier / 2 < 4) {
				Image image = Hero.loadImage(10 + tier / 2);
				battleImages[0] = image;
				battleImages[1] = image;
			}
			if (tier / 2 == 4) {
				Image image = Hero.loadImage(14);
				battleImages[0] = image;
				battleImages[1] = battleImages[0];
			}
			// Garbage collection runs between loads to free memory before the next large image is
			// created; frames 0-3, 10 and 11 are cut from fixed rectangles of images 7 and 8.
			System.gc();
			Image image = Hero.loadImage(7);
			Hero.images[0] = Image.createImage(image, 0, 0, 45, 48, 0);
			Hero.images[1] = Image.createImage(image, 0, 49, 47, 49, 0);
			Hero.images[10] = Image.createImage(image, 3, 100, 27, 16, 0);
			System.gc();
			Image image1 = Hero.loadImage(8);
			Hero.images[2] = Image.createImage(image1, 31, 0, 26, 48, 0);
			Hero.images[3] = Image.createImage(image1, 0, 0, 30, 48, 0);
			Hero.images[11] = Image.createImage(image1, 57, 0, 22, 26, 0);
			System.gc();
			Hero.images[8] = Hero.loadImage(9);
			Hero.images[7] = Hero.loadImage(16);
			// Phase 0 with flag 1 clear makes finishEntry move to phase 1 and return false, so the
			// battle stays queued.
			return finishEntry(entry);
		}

		// Menus and the status screen open with the cursor on the first entry.
		if (entry[4] == 8 || entry[4] == 11) {
			cursor = 0;
			scrollTop = 0;
			entry[5] &= ~1;
			return finishEntry(entry);
		}

		if (entry[4] == 12) { // 恢复全队
			// Restores HP and MP to the maximum for every current party member.
			for (int i = 0; i < partySize; i++) {
				hp[i] = maxHp[i];
				mp[i] = maxMp[i];
			}
			if ((entry[5] & 0x20) != 0)
				markDone(entry);
			return true;
		}

		// Gain event: slot 11 is the pair count, pairs from slot 12 hold an item index and an
		// amount. Item index 99 means money in hundreds, so pair (99, 3) adds 300.
		if (entry[4] == 5) { // 获得物品
			entry[5] |= 1;
			eventCount++;
			texts[8] = "\u5f97\u5230";
			for (int i = 0; i < entry[11]; i++) {
				if (i > 0)
					texts[8] = texts[8] + "\u548c";
				if (entry[11 + i * 2 + 1] == 99) {
					money += entry[11 + i * 2 + 2] * 100;
					texts[8] = texts[8] + (entry[11 + i * 2 + 2] * 100)
							+ "\u4e24\u94f6\u5b50";
				} else {
					itemCounts[entry[11 + i * 2 + 1]] += entry[11 + i * 2 + 2];
					// An item text may be "title/nname"; the part after the marker is the display
					// name.
					int j = texts[itemIds[entry[11 + i * 2 + 1]]].indexOf("/n");
					String s;
					if (j == -1)
						s = texts[itemIds[entry[11 + i * 2 + 1]]];
					else
						s = texts[itemIds[entry[11 + i * 2 + 1]]].substring(j + 2);
					texts[8] = texts[8] + entry[11 + i * 2 + 2] + " \u4e2a" + s;
				}
			}
			// The gathered message in texts[8] is shown through a new dialogue: portrait sheet -5
			// frame 0, one text id, text index 8.
			byte[] dialogue = new byte[27];
			initEntry(dialogue, (byte) -5, (byte) 0, (byte) 2);
			dialogue[13] = -5;
			dialogue[14] = 0;
			dialogue[15] = 1;
			dialogue[16] = 8;
			addEntry(dialogue);
			if (executeEntry(dialogue))
				removeEntry(dialogue);
			if ((entry[5] & 2) != 0)
				updateEffect(entry, false);
			if ((entry[5] & 0x20) != 0)
				markDone(entry);
			return true;
		}

		// Type 19 events are not finished here; drawEntry completes them. Event id 142 also
		// unlocks the alternative world-map destination in paint.
		if (entry[4] == 19) {
			if ((entry[2] & 0xff) == 142)
				specialUnlocked = true;
			return false;
		}
		return true;
	}

	public final void drawFrame(Graphics g, int x, int w, int y, int h) {
		// Rectangle outline; note the argument order is x, width, y, height.
		g.setColor(0x80ff);
		g.drawRect(x, y, w, h);
	}

	public final void drawCaption(Graphics g, String s) {
		g.setFont(MenuScreen.font);
		g.setColor(0);
		int lineChars = 11;
		int y = 146;
		int x = 4;

		int lineSpacing = 17;

		if (s.length() > lineChars) {
			g.drawString(s.substring(0, lineChars), x, y, Graphics.TOP
					| Graphics.LEFT);
			g.drawString(s.substring(lineChars, s.length()), x, y
					+ lineSpacing, Graphics.TOP | Graphics.LEFT);
		} else
			g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// 战斗::绘画背景
	public final void drawBattleBackground(Graphics g, int x, int y, int w,
			int h) {
		int tileIndex;
		// The battle floor tile depends on the current floor: below 7 uses tile 26, below 10 tile
		// 3, the rest tile 53. It covers the whole screen whatever the arguments.
		if (floorTile < 7)
			tileIndex = 26;
		else if (floorTile < 10)
			tileIndex = 3;
		else
			tileIndex = 53;

		for (int i = 0; i < this.getWidth() / tileWidth + 1; ++i)
			for (int j = 0; j < this.getHeight() / tileHeight + 1; ++j)
				g.drawImage(tiles[tileIndex], i * tileWidth, j * tileHeight, 20);

		// The command panel is image 8 along the bottom. The portrait clip is 16x16, and the
		// companion sheet is shifted up 164 pixels within it.
		int panelY = this.getHeight() - Hero.images[8].getHeight();
		g.drawImage(Hero.images[8], 0, panelY, 20);
		g.setClip(12, 4 + panelY, 16, 16);
		if (activeMember == 1)
			g.drawImage(companionImage, 12, panelY - 160, 20);
		else
			g.drawImage(heroImage, 12, panelY + 4, 20);

		g.setClip(0, 0, this.getWidth(), this.getHeight());
		if ((memberFlags[activeMember] & 1) == 0) {
			g.setColor(0xff, 0, 0);
			// A red box marks the chosen action, 33 pixels apart: actionIndex 2 puts it at x 100.
			// It is only shown when the active member can still act.
			g.drawRect(34 + 33 * actionIndex, 9 + panelY, 29, 12);
		}
	}

	/**
	 * Draws one frame of an event and returns true when the event finished during this frame.
	 * Anything other than a menu draws its parent first, so a dialogue opened over a battle or
	 * status screen appears on top of it.
	 */
	public final boolean drawEntry(Graphics g, byte[] entry) {
		boolean dirty = false;
		// 先画出父事件
		if (entry[1] != -1 && entry[4] != 8)
			drawEntry(g, findEntryById(entry[1]));
		// Dialogue, menu and status screens wait for keys, so they end any pending wait.
		if (entry[4] == 2 || entry[4] == 8 || entry[4] == 11)
			endWait();
		// Types 7 and 14 finish on their first frame; clearing 0x10 lets them start again if
		// queued later.
		if (entry[4] == 7 || entry[4] == 14) {
			entry[5] |= 1;
			entry[5] &= ~0x10;
			dirty = true;
		}
		if (entry[4] == 19) {
			// Slot 11's low three bits count the event ids listed from slot 12; each is marked
			// done and its map effect removed. Ids with no loaded event get a blank 27-byte array
			// only so the id is recorded.
			for (int i = 0; i < (entry[11] & 0x7); ++i) {
				byte[] child = findEntryById(entry[12 + i]);
				if (null != child) {
					markDone(child);
					updateEffect(child, false);
				} else {
					child = new byte[27];
					child[2] = entry[12 + i];
					markDone(child);
				}
			}
			entry[5] |= 1;
			dirty = true;
		}
		if (entry[4] == 17) { // 黑底文字
			++frameCounter;
			if (frameCounter > 1 && frameCounter < 15) {
				// draw a black background
				g.setColor(0);
				g.fillRect(0, 0, this.getWidth(), this.getHeight());
				g.setFont(MenuScreen.font);
				int textLength = texts[entry[11] & 0xff].length();
				for (int i = 0; i < textLength / 7 + 1 && i * 7 < textLength; ++i) {
					int end = (i + 1) * 7 > textLength ? textLength : (i + 1) * 7;
					String part = texts[entry[11] & 0xff].substring(i * 7, end);
					if (null != part && part.length() > 0) {
						drawOutlinedText(g, part, 20,
								this.getHeight() / 2 + 17 * i);
					}
				}
			}
			if (frameCounter > 15) {
				endWait();
				entry[5] |= 1;
				entry[5] &= ~0x10;
				dirty = true;
			}
		}

		if (entry[4] == 4 && busy) { // 切换地图
			int transitionFrames = 7;
			// Map change over 7 frames: frame 0 draws black with a loading notice, frame 1 loads
			// the target map, frames 2 to 6 draw the wipe chosen by slot 13's low four bits, and
			// frame 7 ends the wait and queues the new map's entry events.
			if (frameCounter >= transitionFrames) {
				endWait();
				entry[5] |= 1;
				entry[5] &= ~0x10;
				dirty = true;
				runTriggers(sceneId, mapId);
			} else if (frameCounter <= 0) {
				// draw a black background
				g.setColor(0);
				g.fillRect(0, 0, this.getWidth(), this.getHeight());
				// The counter only leaves frame 0 when slot 13's high four bits are 0.
				if ((entry[13] & 0xf0) == 0) {
					++frameCounter;
					drawOutlinedText(g, "\u5730\u56fe\u8f7d\u5165\u4e2d\u2026\u2026",
							this.getWidth() / 8, this.getHeight() / 2);
				}
			} else if (frameCounter == 1) {
				++frameCounter;
				// mapId must be set before loadMap, which filters zones and events by it.
				mapId = entry[12];
				// 读取地图
				loadMap(entry[11], entry[12]);
			} else {
				++frameCounter;
				// paint special effects
				g.setColor(0);
				// Shrinking black box: at frame 4 on a 176-pixel-wide screen it starts at x 176 *
				// 4 / 2 / 7 = 50 and is 176 - 100 = 76 wide.
				if ((entry[13] & 0xf) == 1) { // 收缩
					g.fillRect(this.getWidth() * frameCounter / 2 / transitionFrames,
							this.getHeight() * frameCounter / 2 / transitionFrames,
							this.getWidth() - this.getWidth()
									* frameCounter / transitionFrames,
							this.getHeight() - this.getHeight()
									* frameCounter / transitionFrames);
				} else if ((entry[13] & 0xf) == 2) { // 展开
					// r counts the frames left; four black bands around the edges narrow as r
					// falls, opening the view from the centre.
					int r = transitionFrames - frameCounter;
					g.fillRect(0, 0, this.getWidth(),
							this.getHeight() * r / 2 / transitionFrames);
					g.fillRect(0, this.getHeight() * r / 2
							/ transitionFrames,
							this.getWidth() * r / 2 / transitionFrames,
							this.getHeight()
									- this.getHeight() * r * 2 / 2
									/ transitionFrames);
					g.fillRect(this.getWidth() - this.getWidth() * r
							/ 2 / transitionFrames, this.getHeight()
							* r / 2 / transitionFrames,
							this.getWidth() * r / 2 / transitionFrames,
							this.getHeight()
									- this.getHeight() * r * 2 / 2
									/ transitionFrames);
					g.fillRect(0, this.getHeight() - this.getHeight()
							* r / 2 / transitionFrames - 1,
							this.getWidth(), this.getHeight()
									* r / 2
									/ transitionFrames);
				} else if ((entry[13] & 0xf) == 3) { // 从上向下展开
					g.fillRect(0, this.getHeight() * frameCounter
							/ transitionFrames, this.getWidth(),
							this.getHeight() - this.getHeight()
									* frameCounter / transitionFrames);
				} else if ((entry[13] & 0xf) == 4) { // 从下向上展开
					g.fillRect(0, 0, this.getWidth(), this.getHeight()
							- this.getHeight() * frameCounter
							/ transitionFrames);
				} else if ((entry[13] & 0xf) == 5) { // 从左向右展开
					g.fillRect(this.getWidth() * frameCounter
							/ transitionFrames, 0, this.getWidth()
							- this.getWidth() * frameCounter
							/ transitionFrames, this.getHeight());
				} else if ((entry[13] & 0xf) == 6) { // 从右向左展开
					g.fillRect(0, 0, this.getWidth()
							- this.getWidth() * frameCounter
							/ transitionFrames, this.getHeight());
				}
			}
		}

		if (entry[4] == 2) { // 对话
			// Without a portrait, text starts 16 pixels further left, at x 8; with a portrait it
			// starts at x 24.
			int x1 = 16;
			g.setColor(0xffffff);
			g.fillRoundRect(4, DS_Y, DS_WIDTH, DS_HEIGHT, 6, 6);
			g.setColor(0x2a5cad);
			g.drawRoundRect(4, DS_Y, DS_WIDTH, DS_HEIGHT, 6, 6);
			// 画头像
			if (entry[13] != -1 && entry[14] != -1) {
				// The portrait is a 16x32 window into a vertically stacked sheet, moved to the
				// right frame by getSpriteOffsetY.
				Image s = getSprite(entry[13], entry[14]);
				int sy = getSpriteOffsetY(entry[13], entry[14]);
				g.setClip(4 + DS_PORTRAIT_X, DS_Y + DS_PORTRAIT_Y, 16, 32);
				g.drawImage(s, 4 + DS_PORTRAIT_X, DS_Y + DS_PORTRAIT_Y + sy, 20);
				g.setClip(0, 0, this.getWidth(), this.getHeight());
				x1 = 0;
			}
			// The page is rebuilt from the start each frame: the text is read entry[12] * 2 times,
			// 9 characters per read, so only the last two reads survive. On page 2 the lines show
			// characters 18 to 35.
			textPos = 0;
			String[] lines = new String[DS_LINES];
			// read dialog content before drawing it
			for (short i = 0; i < entry[12]; ++i) {
				for (short j = 0; j < DS_LINES; ++j)
					lines[j] = readText(entry, DS_LINE_CHARS);
			}
			// draw all lines
			for (int j = 0; j < DS_LINES; ++j) {
				String line = lines[j];
				// A null line means the text ran out; lines after it are not drawn.
				if (line == null)
					break;
				g.setColor(textColor);
				g.setFont(MenuScreen.font);
				g.drawString(line, 4 + DS_TEXT_X - x1,
						DS_Y + DS_PORTRAIT_Y + j * DS_LINE_HEIGHT, 20);
			}
		}

		if (entry[4] == 8) { // 菜单
			byte[] parent = findEntryById(entry[1]);

			// 画面
			g.setColor(0xcfc2bc);
			g.fillRect(0, 0, MB_FULLWIDTH, MB_FULLHEIGHT);
			drawFrame(g, 0, MB_FULLWIDTH, 0, MB_FULLHEIGHT);
			drawFrame(g, 0, MB_FULLWIDTH, 144, 38);
			// 画商店装饰
			if (null != parent && parent[4] == 15) {
				g.setFont(MenuScreen.font);
				if (tradeMode == 0) { // 买
					drawOutlinedText(g, "\u4e70", 1, 1);
					g.setColor(0x80ff);
					g.drawString("\u5356", 15, 2, 20);
				} else { // 卖
					g.setColor(0x80ff);
					g.drawString("\u4e70", 2, 2, 20);
					drawOutlinedText(g, "\u5356", 14, 1);
				}
				g.setColor(0xffffff);
				g.fillTriangle(30, 7, 35, 2, 35, 12);
				g.fillTriangle(43, 7, 38, 2, 38, 12);
				g.setColor(0xff0000);
				g.drawString("\u91d1\u94b1:" + money, 45, 1, 20);
			}
			// 显示提示
			if (entry[11] == 0)
				drawCaption(g, message);
			for (int i = scrollTop; i < scrollTop + pageSize
					&& i < entry[11]; ++i) {
				String title, info;
				// Each visible row takes its text through the pair's first byte; the part before
				// "/n" is shown in the caption for the selected row only.
				String s = menuItems[entry[11 + i * 2 + 1] & 0xff];
				int j = s.indexOf("/n");
				if (-1 == j) {
					title = "";
					info = s;
				} else {
					title = s.substring(0, j);
					info = s.substring(j + 2);
				}
				if (s == null)
					break;
				g.setFont(MenuScreen.font);
				if (i == cursor) {
					drawCaption(g, title);
					// 显示指示光标
					g.setColor(selectedColor);
					// Resource image 2 marks the selected row, placed by its position on the page.
					g.drawImage(Hero.loadImage(2), 2, menuTop + 6 + (i - scrollTop)
							* MB_LINE_HEIGHT, 20);
				} else { // 不是当前
					g.setColor(normalColor);
				}
				// 绘制选项内容
				g.drawString(info, MB_OFFSETX, menuTop
						+ (i - scrollTop) * MB_LINE_HEIGHT, 20);
			}
			// 绘制下栏的说明
			g.setFont(MenuScreen.font);
			drawOutlinedText(g, "\u8fd4\u56de", 2, MB_FULLHEIGHT - 19);
			drawOutlinedText(g, "\u786e\u5b9a", MB_FULLWIDTH - 34, MB_FULLHEIGHT - 19);
		}

		if (entry[4] == 3) { // 战斗
			// The phase is copied so a change made during this frame can be detected at the end
			// and restart frameCounter.
			byte turn = entry[7];
			int baseX = 0;
			int enemyX = 10;
			int partyOffsetX = 70;
			int baseY = 0;
			int enemyY = 25;
			int width = this.getWidth();
			int bgHeight = this.getHeight() - 12;
			int partyOffsetY = 95;
			drawBattleBackground(g, baseX, baseY, width, bgHeight);

			g.setFont(MenuScreen.font);
			drawOutlinedText(g, texts[nameIds[entry[11]]], 2, 2);
			int nameWidth = MenuScreen.font.stringWidth(texts[nameIds[entry[11]]]);
			int w1 = this.getWidth() - 6 - nameWidth;
			int h1 = 9;
			g.setColor(0);
			g.drawRect(3 + nameWidth, 4, w1 + 1, h1);
			g.setColor(0xff0000);
			// The enemy HP bar is scaled to maximum HP, doubled under flag 0x20. With a 100-pixel
			// bar, 250 of 500 HP fill 50 pixels.
			if ((entry[5] & 0x20) != 0)
				g.fillRect(4 + nameWidth, 5, w1 * enemyHp
						/ (getMaxHp((short) entry[11]) * 2), h1 - 1);
			else
				g.fillRect(4 + nameWidth, 5, w1 * enemyHp
						/ getMaxHp((short) entry[11]), h1 - 1);

			int barLength = 50;
			g.setColor(0xff0000);
			// Bars for the active member's HP and MP, 50 pixels at full.
			g.fillRect(48, this.getHeight() - 22, barLength * hp[activeMember]
					/ maxHp[activeMember], 7);// 生命指示
			g.setColor(0xff);
			g.fillRect(115, this.getHeight() - 22, barLength * mp[activeMember]
					/ maxMp[activeMember], 7);// 气力指示

			// 画怪物
			if (turn != 5) {
				short tier = enemyTiers[entry[11]];
				// During phase 8 the enemy jitters by one pixel on alternate frames.
				int delta = frameCounter % 2;
				if (turn != 8)
					delta = 0;
				if (tier / 2 < 4) {
					int height = battleImages[0].getHeight();
					// Odd tiers draw the sheet's top part above its bottom strip of spriteHeights
					// pixels, and then that bottom strip moved up into place; even tiers draw only
					// the bottom strip. Width and strip height come from spriteWidths and
					// spriteHeights at tier / 2.
					if ((tier & 1) > 0) {
						g.setClip(baseX + enemyX + delta, baseY + enemyY, spriteWidths[tier / 2],
								height - spriteHeights[tier / 2]);
						g.drawImage(battleImages[0], baseX + enemyX + delta, baseY + enemyY, 20);
						g.setClip(baseX + enemyX + delta, baseY + enemyY + height
										- spriteHeights[tier / 2],
								spriteWidths[tier / 2],
								spriteHeights[tier / 2]);
						g.drawImage(battleImages[0], baseX + enemyX + delta,
								baseY + enemyY + spriteHeights[tier / 2] - height, 20);
					} else {
						g.setClip(baseX + enemyX + delta, baseY + enemyY, spriteWidths[tier / 2],
								spriteHeights[tier / 2]);
						g.drawImage(battleImages[0], baseX + enemyX + delta,
								baseY + enemyY + spriteHeights[tier / 2] - height, 20);
					}
				}
				if (tier / 2 == 4) {
					// Tier 8 shows the bottom 32 pixels of image 14, tier 9 the top 32.
					if (tier == 8) {
						int height = battleImages[0].getHeight();
						g.setClip(baseX + enemyX + delta, baseY + enemyY, spriteWidths[tier / 2],
								spriteHeights[tier / 2]);
						g.drawImage(battleImages[0], baseX + enemyX + delta,
								baseY + enemyY + spriteHeights[4] - height, 20);
					} else {
						g.setClip(baseX + enemyX + delta, baseY + enemyY, spriteWidths[tier / 2],
								spriteHeights[tier / 2]);
						g.drawImage(battleImages[0], baseX + enemyX + delta, baseY + enemyY, 20);
					}
				}
				g.setClip(0, 0, this.getWidth(), this.getHeight());
			}

			// 画出对战的主角
			int offsetX = baseX + width - partyOffsetX + 12;
			int offsetY = partyOffsetY + baseY + enemyY + 13;
			// The command and target phases wait for keys, so they end any pending wait.
			if (turn == 1 || turn == 14)
				endWait();
			frameCounter += 1;
			for (int index = partySize - 1; index >= 0; --index) {
				int px = offsetX + index * 20;
				int py = offsetY - index * 20;
				if (memberSlots[index] == -1)
					continue;

				if (turn == 1 && activeMember == index) {
					// A bobbing arrow marks the member taking commands; in phase 14 a sideways
					// arrow marks the heal target.
					int arrowY = py - 10 - frameCounter % 2 * 2;
					g.setColor(0x2222ff);
					g.fillTriangle(px + 4, arrowY - 1, px + 16, arrowY - 1, px + 10,
							arrowY + 5);
					g.setColor(0xffff22);
					g.fillTriangle(px + 6, arrowY, px + 14, arrowY, px + 10, arrowY + 4);
				}
				if (turn == 14 && targetMember == index) {
					int arrowX = px - 10 - frameCounter % 2 * 2;
					int arrowY = py + 10;
					g.setColor(0x2222ff);
					g.fillTriangle(arrowX - 1, arrowY - 2, arrowX - 1, arrowY + 10,
							arrowX + 7, arrowY + 4);
					g.setColor(0xffff22);
					g.fillTriangle(arrowX, arrowY, arrowX, arrowY + 8, arrowX + 5, arrowY + 4);
				}

				// 画出队员
				if (turn == 9 && (targetIndex == index
						|| targetIndex == 255)) {
					// 被攻击时抖动
					g.drawImage(Hero.images[index * 2], px
							+ frameCounter % 2 * 2, py, 20);
				} else if (!(turn == 6 && activeMember == index))
					g.drawImage(Hero.images[index * 2], px, py, 20);

				// 出招动画
				if (turn == 6 && activeMember == index) {
					// The attacking member is marked as having acted this round; heal and summon
					// clear the mark again.
					memberFlags[activeMember] |= 1;
					if (currentSkill == 99) { // 普通攻击
						// Each attack style draws its pose and effect frames and, on a set frame,
						// picks 0 to 2 (normal) or 0 to 3 (skills) extra damage from the clock and
						// moves to phase 8, where damage is shown and applied.
						if (index == 1) {
							g.drawImage(Hero.images[index * 2 + 1], px - 75,
									py - 65, 20);
							g.drawImage(Hero.images[index + 10], px - 75, py - 75, 24);
						} else {
							g.drawImage(Hero.images[index * 2 + 1], offsetX
									- 19 - 80, offsetY - 13 - 70
									- activeMember * 20, 20);
						}
						if (frameCounter == 2) {
							randomBonus = (int) (System.currentTimeMillis() % 3);
							entry[7] = 8;
						}
					}
					else if (currentSkill == SK_RESTORE
							|| currentSkill == SK_HEAL) {
						g.drawImage(Hero.images[index * 2], px, py, 20);
						targetMember = activeMember;
						int amount = 0;
						if (currentSkill == SK_HEAL)
							amount = 700;
						else if (currentSkill == SK_RESTORE)
							amount = 800;
						// With one member alive the heal goes to the caster at once; otherwise
						// phase 14 lets the player pick the target.
						if (countAlive() == 1) {
							healTarget(amount);
							entry[7] = 11;
						} else {
							entry[7] = 14;
						}
						memberFlags[activeMember] &= ~1;
					} else if (currentSkill == SK_ATTACK) {
						for (int l = 0; l < 3; l++)
							g.drawRegion(Hero.images[index + 10], 0, 0,
									Hero.images[index + 10].getWidth(), Hero.images[index + 10].getHeight(),
									Sprite.TRANS_ROT90, offsetX - 90 - l * 12,
									offsetY - 73 - 20, 20);
						g.drawImage(Hero.images[index * 2 + 1], offsetX - 79,
								offsetY - 73 - activeMember * 30, 20);
						if (frameCounter == 4) {
							randomBonus = (int) (System.currentTimeMillis() % 4);
							entry[7] = 8;
						}
					}

					else if (currentSkill == SK_BLAST) {
						g.drawRegion(Hero.images[index + 10], 0, 0,
								Hero.images[index + 10].getWidth(), Hero.images[index + 10].getHeight(),
								frameCounter % 2 == 0 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR,
								20, offsetY - 73 - frameCounter * 15, 20);

						g.drawImage(Hero.images[index * 2 + 1], offsetX - 79,
								offsetY - 73 - activeMember * 20, 20);
						if (frameCounter == 4) {
							randomBonus = (int) (System.currentTimeMillis() % 4);
							entry[7] = 8;
						}
					}

					else if (currentSkill == SK_SPIN) {
						g.drawRegion(Hero.images[index + 10], 0, 0,
								Hero.images[index + 10].getWidth(), Hero.images[index + 10].getHeight(),
								Sprite.TRANS_NONE, 20, offsetY - 73 - frameCounter * 15, 20);

						g.drawImage(Hero.images[index * 2 + 1], offsetX - 55,
								offsetY - 23 - activeMember * 20, 20);
						if (frameCounter == 4) {
							randomBonus = (int) (System.currentTimeMillis() % 4);
							entry[7] = 8;
						}
					}

					else if (currentSkill == SK_WAVE) {
						g.drawImage(Hero.images[index * 2 + 1], px - 77, py - 73, 20);

						for (int i = 0; i < 3; ++i) {
							if (frameCounter - i * 2 <= 1
									&& frameCounter - i * 2 >= 0) {
								g.setClip(px - 90 - i * 20, py - 68 - i * 15, 18, 18);
								g.drawImage(Hero.images[11], px - 90 - i * 20,
										py - 68 - i * 15, 20);
							}
						}

						if (frameCounter == 5) {
							randomBonus = (int) (System.currentTimeMillis() % 4);
							entry[7] = 8;
						}
					}

					else if (currentSkill == SK_FLAME) {
						g.drawImage(Hero.images[index * 2 + 1], px - 17,
								py - 13, 20);

						// Flame positions come in groups of three: frame 2 uses entries 0-2, frame
						// 3 entries 3-5, and frame 3 also hands over to phase 8, so the index
						// never passes 5.
						int x[] = { 10, 30, 10, 18, 20, 18 };
						int y[] = { baseY + enemyY + 28, baseY + enemyY + 20,
								baseY + enemyY + 12, baseY + enemyY + 8,
								baseY + enemyY + 6, baseY + enemyY + 4 };

						if (frameCounter > 1) {
							for (int i = 0; i < 3; ++i)
								g.drawImage(Hero.images[7], x[(frameCounter - 2) * 3
										+ i], y[(frameCounter - 2) * 3 + i], 20);
						}

						if (frameCounter == 3) {
							randomBonus = (int) (System.currentTimeMillis() % 4);
							entry[7] = 8;
						}
					}

					else if (currentSkill == SK_SUMMON) {
						int max = 200;
						// Summon heals a lone survivor by 1400; with two alive it heals each by
						// 200 while a white ring grows for 7 frames, then returns to phase 1.
						if (countAlive() == 1) {
							g.drawImage(Hero.images[index * 2], px, py, 20);
							targetMember = activeMember;
							healTarget(1400);
							entry[7] = 11;
						} else {
							g.drawImage(Hero.images[index * 2], offsetX,
									offsetY, 20);
							targetMember = 0;
							healTarget(max);
							targetMember = 1;
							healTarget(max);
							if (frameCounter < 7) {
								g.setColor(0xffffff);
								g.drawArc(offsetX - 15 + (6 - frameCounter) * 5,
										offsetY + 20 - frameCounter * 5,
										frameCounter * 10, frameCounter * 10, 0, 360);
							} else
								entry[7] = 1;
						}

						memberFlags[activeMember] &= ~1;
					} else
						endWait();

				}

				// 回复效果
				else if (turn == 11 && targetMember == index) {
					// Heal display: a ring grows for 4 frames with the restored amount rising
					// above the member. Bit 0x8000 of lastDamage marks an HP heal, drawn yellow;
					// without it the number is blue. The low 15 bits are the amount.
					if (frameCounter < 4) {
						g.setColor(0xffffff);
						g.drawArc(px + (3 - frameCounter) * 5,
								py + 20 - frameCounter * 5,
								frameCounter * 10, frameCounter * 10, 0, 360);
						String s;
						s = "+" + (lastDamage & 0x7fff);
						if ((lastDamage & 0x8000) != 0)
							g.setColor(0xffff00);
						else
							g.setColor(0xff);
						g.drawString(s, px - 6, py - 6 - frameCounter * 3, 20);
					} else
						entry[7] = 1;
				}

				// 敌方攻击结算
				else if (turn == 9
						&& (targetIndex == index || targetIndex == 255)) {
					// Party damage is applied once, on frame 3; earlier frames only show the
					// number. A member whose HP reaches 0 gets slot -1 and is skipped from then
					// on.
					if (frameCounter >= 3) {
						if (targetIndex == 255) {
							for (int k = 0; k < partySize; ++k) {
								if (memberSlots[k] == -1)
									continue;
								int damage = calcDamageTaken((short) entry[11],
										currentSkill, k) + randomBonus;
								this.hp[k] -= damage;
								if (this.hp[k] <= 0) {
									this.hp[k] = 0;
									memberSlots[k] = -1;
								}
							}
						} else {
							int damage = calcDamageTaken((short) entry[11],
									currentSkill, targetIndex) + randomBonus;
							// Against battle id -64 without flag 0x40, the hit equals member 0's
							// current HP. Events 6, 9, 8, 7, 4 and 3 are queued with -64 as
							// parent, and the battle waits in phase 1.
							if (entry[2] == -64
									&& (entry[5] & 0x40) == 0)
								damage = this.hp[0];

							this.hp[targetIndex] -= damage;
							if (entry[2] == -64
									&& (entry[5] & 0x40) == 0) {
								byte[] child = findEntryById((byte) 6);
								child[1] = -64;
								addEntry(child);
								child = findEntryById((byte) 9);
								child[1] = -64;
								addEntry(child);
								child = findEntryById((byte) 8);
								child[1] = -64;
								addEntry(child);
								child = findEntryById((byte) 7);
								child[1] = -64;
								addEntry(child);
								child = findEntryById((byte) 4);
								child[1] = -64;
								addEntry(child);
								child = findEntryById((byte) 3);
								child[1] = -64;
								addEntry(child);

								entry[7] = 1;
								beginWait();
								return false;
							}

							if (this.hp[targetIndex] <= 0) {
								this.hp[targetIndex] = 0;
								memberSlots[targetIndex] = -1;
							}
						}
						int firstAlive;
						for (firstAlive = 0; firstAlive < partySize; ++firstAlive) {
							if (memberSlots[firstAlive] != -1)
								break;
						}

						// With no member alive, cursor 1 selects the defeat result in finishEntry.
						if (firstAlive == partySize) { // 队伍全部阵亡
							entry[5] |= 1;
							cursor = 1;
							return finishEntry(entry);
						}

						// If the active member died, command passes to the next living member. A
						// new round then starts with every member able to act again.
						if (targetIndex == 255) {
							for (int pindex = 0; pindex < partySize; ++pindex) {
								if (activeMember == pindex
										&& memberSlots[pindex] == -1)
									nextActiveMember();
							}
						} else {
							if (memberSlots[targetIndex] == -1
									&& activeMember == targetIndex)
								nextActiveMember();
						}
						entry[7] = 1;
						for (int k = 0; k < 2; ++k)
							memberFlags[k] = 0;
					}

					else {
						int damage = calcDamageTaken((short) entry[11], currentSkill, index)
								+ randomBonus;
						if (entry[2] == -64
								&& (entry[5] & 0x40) == 0)
							damage = this.hp[0];

						g.setColor(0xffffff);
						g.drawString("-" + damage, px - 6, py - 6 - frameCounter * 3,
								20);
					}
				}
			}

			// 怪物受伤
			if (turn == 8) {
				// Damage from calcDamage plus the extra roll, times 1.7 on a crit: 400 becomes
				// 680.
				if (frameCounter < 5) {
					int damage = calcDamage((short) entry[11], currentSkill)
							+ randomBonus;
					if (critHit)
						damage = damage * 170 / 100;
					g.setColor(0xffffff);
					g.drawString("-" + damage, baseX + enemyX + 16, baseY + enemyY
							- frameCounter * 2, 20);
				}
				// Damage is applied once, on frame 5. rewardExp accumulates the kill reward,
				// which is later paid out as experience.
				if (frameCounter == 5) {
					int damage = calcDamage((short) entry[11], currentSkill)
							+ randomBonus;
					if (critHit)
						damage = damage * 170 / 100;
					enemyHp -= damage;
					if (enemyHp <= 0) {
						rewardExp += getExpReward((short) entry[11]);
						enemyHp = 0;
					}

					if (enemyHp == 0) { // 一方死
						cursor = 0;
						entry[5] |= 1;
						return finishEntry(entry);
					}
					// With the enemy still alive the next member who has not acted gets phase 1,
					// or the enemy attacks when all have acted.
					selectMemberTurn(entry);
				}
			}

			// 怪物出招
			if (turn == 5) {
				short tier = enemyTiers[entry[11]];
				// The attacking enemy is drawn further right and 67 pixels lower, using the same
				// strip layout as its idle drawing.
				int ex = 60 - battleImages[1].getWidth()
						+ spriteWidths[tier / 2] + 70; // 敌方位置
				if (tier / 2 == 4)
					ex -= battleImages[1].getWidth();
				int ey = 67; // 敌方Y坐标
				int height = battleImages[1].getHeight();
				if (tier / 2 < 4) {
					if ((tier & 1) > 0) {
						g.setClip(ex + enemyX, ey + enemyY, 100, height
								- spriteHeights[tier / 2]);
						g.drawImage(battleImages[1], ex + enemyX
								- spriteWidths[tier / 2], ey + enemyY, 20);
						g.setClip(ex + enemyX, ey + enemyY + height
								- spriteHeights[tier / 2], 100,
								spriteHeights[tier / 2]);
						g.drawImage(battleImages[1],
								ex + enemyX - spriteWidths[tier / 2],
								ey + enemyY + spriteHeights[tier / 2] - height,
								20);
					} else {
						g.setClip(ex + enemyX, ey + enemyY, 100, spriteHeights[tier / 2]);
						g.drawImage(battleImages[1], ex + enemyX
								- spriteWidths[tier / 2], ey + enemyY
								+ spriteHeights[tier / 2] - height, 20);
					}
				}
				if (tier / 2 == 4) {
					if (tier == 8) {
						g.setClip(ex + enemyX, ey + enemyY, 100,
								spriteHeights[4]);
						g.drawImage(battleImages[1], ex + enemyX, ey
								+ enemyY + spriteHeights[4] - height, 20);
					} else {
						g.setClip(ex + enemyX, ey + enemyY, 100,
								spriteHeights[4]);
						g.drawImage(battleImages[1], ex + enemyX, ey
								+ enemyY, 20);
					}
				}
				g.setClip(0, 0, this.getWidth(), this.getHeight());

				// On frame 4 the enemy picks its target and the party-hit phase begins.
				if (frameCounter >= 4) {
					randomBonus = (int) (System.currentTimeMillis() % 4);
					entry[7] = 9;
					// 从队伍中随机一人作为攻击目标
					if (System.currentTimeMillis() / 10 % 9 != 0) {
						// About eight times in nine a single member is hit: the clock picks a
						// start index and the search moves forward past dead members. Otherwise
						// 255 hits the whole party. Battle -64 without flag 0x40 always targets
						// member 0.
						targetIndex = (int) (System.currentTimeMillis() % partySize);
						while (memberSlots[targetIndex] == -1) {
							++targetIndex;
							if (targetIndex == partySize)
								targetIndex = 0;
						}
					} else
						targetIndex = 255; // 攻击整个队伍

					if (entry[2] == -64
							&& ((entry[5] & 0x40) == 0))
						targetIndex = 0;
				}
			}

			if (turn == 15) {
				// Phase 15 clears member 1 on frame 1, draws a shrinking ring, a moving line and a
				// growing white disc, then fills the screen white, ends the event and calls
				// Hero.instance.returnToMenu().
				if (frameCounter == 1) {
					memberSlots[1] = -1;
				} else if (frameCounter < 4) {
					g.setColor(0xff0000);
					g.drawArc(offsetX + 20 + frameCounter * 5,
							offsetY - 20 + frameCounter * 5,
							(4 - frameCounter) * 10,
							(4 - frameCounter) * 10, 0, 360);
				} else if (frameCounter < 7) {
					int dt = frameCounter - 4;
					g.setColor(0xff0000);
					g.drawLine(offsetX + 20 + 20 - dt * 15, offsetY - 20 + 20 - dt * 5,
							offsetX + 20 + 20 - 80 - dt * 15, offsetY - 20 + 20 - 40 - dt * 5);
				}
				else if (frameCounter < 15) {
					g.setColor(0xffffff);
					g.fillArc(this.getWidth() / 2 - (frameCounter - 6) * 20,
							this.getHeight() / 2 - (frameCounter - 6) * 20,
							(frameCounter - 6) * 40,
							(frameCounter - 6) * 40, 0, 360);
				} else {
					g.setColor(0xffffff);
					g.fillRect(0, 0, this.getWidth(),
							this.getHeight());
					entry[5] |= 1;
					entry[5] &= ~0x10;
					dirty = true;
					Hero.instance.returnToMenu();
				}
			}

			// A phase change during this frame restarts frameCounter, so every phase animates from
			// frame 0.
			if (turn != entry[7])
				frameCounter = 0;
		}

		if (entry[4] == 11) { // 状态
			g.setColor(133, 110, 97);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());

			int fontHeight = MenuScreen.font.getHeight();
			g.setColor(0xb39c73);
			int x1 = 2;
			int y1 = 35;
			g.drawRect(0, 33, this.getWidth() - 1, this.getHeight() - 34);
			g.setColor(133, 110, 97);
			// The tab of the selected member is 17 pixels wide; charIndex 1 moves it to x 17.
			g.fillRect(charIndex * 17, 0, 17, 33);
			g.setColor(0xb39c73);
			g.drawLine(charIndex * 17, 32, charIndex * 17, 0);
			g.drawLine(charIndex * 17, 0, charIndex * 17 + 17, 0);
			g.drawLine(charIndex * 17 + 17, 0, charIndex * 17 + 17, 32);

			// 显示人物头像
			g.setClip(1, 1, 16, 32);
			g.drawImage(heroImage, 1, 1, Graphics.TOP | Graphics.LEFT);

			if (partySize > 1) {
				g.setClip(19, 1, 16, 32);
				g.drawImage(companionImage, 19, -159, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(0, 0, this.getWidth(), this.getHeight());
			g.setColor(0xffffff);
			g.fillTriangle(38, 7, 43, 2, 43, 12);
			g.fillTriangle(51, 7, 46, 2, 46, 12);

			g.setColor(0xffffff);
			g.setFont(MenuScreen.font);

			// MenuScreen.level is added to the stored level only for display.
			g.drawString("\u7ea7\u522b:"
					+ (level[charIndex] + MenuScreen.level) + "  " + "\u7ecf\u9a8c\u503c:"
					+ totalExp[charIndex], x1, y1, Graphics.TOP | Graphics.LEFT);
			int y2 = y1 + fontHeight;
			g.drawString("\u751f\u547d\u503c:"
					+ hp[charIndex] + "/" + maxHp[charIndex], x1, y2,
					Graphics.TOP | Graphics.LEFT);
			int y3 = y2 + fontHeight;
			g.drawString("\u6c14\u529b\u503c:"
					+ mp[charIndex] + "/" + maxMp[charIndex], x1, y3,
					Graphics.TOP | Graphics.LEFT);
			int y4 = y3 + fontHeight;

			// Attack uses the same base formula as calcDamage. At level 10 with bonus 8: (30 + 100
			// + 250) * 108 / 100 = 410; member 1 is further scaled by (50 + level) / 100. Defence
			// at level 10 with bonus 6 is 20 * 10 * 106 / 100 = 212.
			int attack = (level[charIndex] * level[charIndex] * 3 / 10 + 10
					* level[charIndex] + 250)
					* (100 + attackBonus[charIndex]) / 100;
			if (charIndex == 1)
				attack = attack * (50 + level[charIndex]) / 100;
			g.drawString("\u653b\u51fb\u529b:"
					+ attack
					+ "  \u9632\u5fa1\u529b:"
					+ (20 * level[charIndex] * (100 + defenseBonus[charIndex]) / 100),
					x1, y4, Graphics.TOP | Graphics.LEFT);
			int y5 = y4 + fontHeight;

			g.drawString("\u91d1\u94b1:" + money, x1, y5,
					Graphics.TOP | Graphics.LEFT);
			int y6 = y5 + fontHeight;
			String s;
			// equipment[c][1] is the weapon and [0] the armour; names use the part after "/n" when
			// present.
			int j = texts[itemIds[equipment[charIndex][1]]].indexOf("/n");
			if (-1 == j)
				s = texts[itemIds[equipment[charIndex][1]]];
			else
				s = texts[itemIds[equipment[charIndex][1]]].substring(j + 2);
			g.drawString("\u6b66\u5668:" + s, x1,
					y6, Graphics.TOP | Graphics.LEFT);
			int y7 = y6 + fontHeight;
			j = texts[itemIds[equipment[charIndex][0]]].indexOf("/n");
			if (-1 == j)
				s = texts[itemIds[equipment[charIndex][0]]];
			else
				s = texts[itemIds[equipment[charIndex][0]]].substring(j + 2);
			g.drawString("\u8863\u670d:" + s, x1,
					y7, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u8fd4\u56de", x1, this.getHeight() - fontHeight,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("\u67e5\u770b\u7269\u54c1", this.getWidth() - 68,
					this.getHeight() - fontHeight, Graphics.TOP | Graphics.LEFT);
		}
		// A finished event with flag 0x20 is recorded as done for good and its map effect removed.
		if (dirty && (entry[5] & 0x20) != 0) {
			markDone(entry);
			updateEffect(entry, false);
		}
		return dirty;
	}

	/**
	 * Closes or advances an event after input. It returns true when the event is finished and its
	 * caller may remove it; false keeps it queued.
	 */
	protected final boolean finishEntry(byte[] entry) {
		if (entry[4] == 2) {
			if ((entry[5] & 1) != 0) {
				// When a dialogue closes, its follow-up id in slot 0 is marked done and its map
				// effect removed; an id with no loaded event is recorded through a blank 27-byte
				// array.
				if (entry[0] != (byte) -1) {
					byte[] followUp = findEntryById(entry[0]);
					if (null != followUp) {
						markDone(followUp);
						updateEffect(followUp, false);
					} else {
						followUp = new byte[27];
						followUp[2] = entry[0];
						markDone(followUp);
					}
				}

				if ((entry[5] & 2) != 0
						&& (entry[5] & 0x20) != 0)
					updateEffect(entry, false);
				if ((entry[5] & 0x20) != 0) {
					markDone(entry);
				}

				// Clearing 0x10 lets the same dialogue start again if it is queued later.
				entry[5] &= ~0x10;
				if ((entry[2] & 0xff) == 198)
					Hero.instance.returnToMenu();
				// Dialogue ids 1 and 6 answer their parent battle with choice 0 or 1; in phase 1
				// those lead to the enemy's attack phase (5) and phase 15.
				if (entry[1] != (byte) -1 && entry[2] == 1)
					applyChoice((short) 0, findEntryById(entry[1]));
				if (entry[1] != (byte) -1 && entry[2] == 6)
					applyChoice((short) 1, findEntryById(entry[1]));
				return true;
			}
			// Dialogue not yet finished: the next page is shown.
			++entry[12];
			return false;
		}

		if (entry[4] == 8) {
			if ((entry[5] & 1) != 0) {
				short choice;
				// The choice is the second byte of the pair at the cursor, so cursor 2 reads slot
				// 17. Cancel (255) and an empty menu both give choice 255.
				if (this.cursor == 255)
					choice = 255;
				else
					choice = (short) entry[11 + this.cursor * 2 + 2];

				if (entry[11] == 0)
					choice = 255;
				if (entry[1] != (byte) -1) {
					byte[] parent = findEntryById(entry[1]);
					// When the parent accepts the choice, the menu detaches from it and is done.
					// Otherwise flag 1 is cleared so the menu stays open, and the sell list is
					// rebuilt because counts changed.
					if (applyChoice(choice, parent)) {
						entry[1] = -1;
						return true;
					}
					entry[5] &= ~1;
					if (null != parent && parent[4] == 15
							&& tradeMode == 1) {
						fillSellMenu(entry, parent);
					}
					return false;
				} else
					return true;
			}
			return false;
		}

		// battle finish
		if (entry[4] == 3) {
			// Battle end: cursor 0 is a win, 1 a defeat and 2 the result chosen by action 3.
			if ((entry[5] & 1) != 0) {
				// 进入第二阶段
				if ((entry[5] & 0x40) != 0 && 0 == cursor) {
					// A won battle with flag 0x40 continues as a second phase with double HP and
					// the next tier's sheet. The tier increment stays in enemyTiers until the stage
					// is loaded again.
					entry[5] &= ~0x41;
					entry[7] = 1;
					enemyHp = getMaxHp((short) entry[11]) * 2;
					memberFlags[0] &= ~1;
					memberFlags[1] &= ~1;

					// The tier change persists in enemyTiers, so loading image 10 + tier / 2 can
					// move to the next sheet. Battle -64 also brings both members back into their
					// slots.
					enemyTiers[entry[11]]++;
					Image s = Hero.loadImage(10 + enemyTiers[entry[11]] / 2);
					battleImages[0] = s;
					battleImages[1] = s;

					if (entry[2] == -64) {
						byte[] child = findEntryById((byte) 1);
						child[1] = -64;
						addEntry(child);

						child = findEntryById((byte) 2);
						child[1] = -64;
						addEntry(child);
						memberSlots[0] = 0;
						memberSlots[1] = 1;
					}

					System.gc();

					return false;
				} else {
					// Clearing 0x10 lets the battle start again; the battle images are released.
					entry[5] &= ~0x10;
					battleImages[0] = null;
					battleImages[1] = null;
					System.gc();

					String resultText = "";
					if (0 == cursor) {

						String s1 = "\u6218\u6597\u80dc\u5229\u3002\u5f97\u5230 ";
						// 增加剧情
						if (entry[2] > 112 && entry[2] < 117) {
							storyProgress++;
						}
						// The money reward is slot 12 times 10, read unsigned; item rewards are
						// pairs from slot 14, their count in slot 13.
						if (entry[12] != 0) {
							s1 = s1 + ((entry[12] & 0xff) * 10)
									+ " \u4e24\u94f6\u5b50";
							money += (entry[12] & 0xff) * 10;
						}
						for (int i = 0; i < entry[13]; ++i) {
							int j = texts[itemIds[entry[13 + i * 2 + 1]]].indexOf("/n");
							String s;
							if (-1 == j)
								s = texts[itemIds[entry[13 + i * 2 + 1]]];
							else
								s = texts[itemIds[entry[13 + i * 2 + 1]]].substring(j + 2);
							s1 = s1 + "\uff0c" + entry[13 + i * 2 + 2] + " \u4e2a" + s;
							itemCounts[entry[13 + i * 2 + 1]] += entry[13 + i * 2 + 2];
						}

						String s2 = s1 + "\uff0c";
						// Experience comes from rewardExp: the active member gets all of it, the
						// other 4/5, and a dead member 4/5 again. 100 gives 100 and 80, or 64 if
						// the second member is dead.
						int[] exps = new int[2];
						exps[activeMember] = rewardExp;
						exps[1 - activeMember] = rewardExp * 4 / 5;

						// 队伍中有阵亡成员
						if (memberSlots[0] == -1)
							exps[0] = exps[0] * 4 / 5;
						if (memberSlots[1] == -1)
							exps[1] = exps[1] * 4 / 5;
						String s3 = addExp(exps[0], 0);
						if (partySize > 1)
							s3 = s3 + "\uff0c" + addExp(exps[1], 1);
						resultText = s2 + s3;

						// 设置为已遇敌
						currentZone[1] |= 1;

						if ((entry[5] & 0x20) != 0)
							markDone(entry);
						if ((entry[5] & 2) != 0)
							updateEffect(entry, false);
					}

					if (1 == cursor)
						resultText = "\u770b\u6765\u6211\u8fd8\u9700\u8981\u597d\u597d\u7ec3\u529f\u3002";
					if (2 == cursor)
						resultText = "\u5e08\u7236\u6559\u5bfc\u6211\uff1a\u4e09\u5341\u516d\u8ba1\u8d70\u4e3a\u4e0a\u3002";
					// 恢复原来事件属性
					for (int i = 11; i < 27; ++i)
						entry[i] = savedEntry[i];
					if ((savedEntry[5] & 0x40) != 0)
						entry[5] |= 0x40;
					savedEntry = null;
					System.arraycopy(savedMemberSlots, 0, memberSlots, 0, 2);
					// Winning battle 71 makes the party two members, advances the story and queues
					// events 124 down to 119; winning battle 146 queues event 34 and events 153
					// down to 150.
					if (entry[2] == 71 && 0 == cursor) {
						partySize = 2;
						storyProgress++;
						for (byte i = 124; i > 118; --i) {
							addEntry(findEntryById(i));
						}
					}
					if ((entry[2] & 0xff) == 146 && 0 == cursor) {
						addEntry(findEntryById((byte) 34));
						for (short i = 153; i > 149; --i) {
							addEntry(findEntryById((byte) i));
						}
					}

					// The result text goes into texts[7] and is shown in a dialogue with the hero
					// portrait.
					byte[] dialogue = new byte[27];
					initEntry(dialogue, (byte) -5, (byte) 0, (byte) 2);
					dialogue[13] = -5;
					dialogue[14] = 0;
					texts[7] = resultText;
					dialogue[15] = 1;
					dialogue[16] = 7;
					addEntry(dialogue);
					if (executeEntry(dialogue))
						removeEntry(dialogue);

					// Battle frames are released so the map has memory again; they are reloaded at
					// the next battle start.
					Hero.images[0] = null;
					Hero.images[1] = null;
					Hero.images[2] = null;
					Hero.images[3] = null;
					Hero.images[11] = null;
					Hero.images[10] = null;
					Hero.images[8] = null;
					System.gc();

					return true;
				}
			} else {
				if (entry[7] == 0) {
					entry[7] = 1;
					for (int j = 0; j < 2; ++j)
						memberFlags[j] = 0;
					return false;
				}

			}
			return false;
		}

		return false;
	}

	// 菜单事件选项响应
	protected final boolean applyChoice(short choice, byte[] parent) {
		// Applies a menu choice to its parent event. True means the menu is finished; false keeps
		// it open, as with shop purchases.
		if (parent[4] == 3) {
			if (parent[7] == 7) {
				// A skill choice takes its MP cost now and starts the attack animation (phase 6);
				// cancel returns to commands.
				if (choice == 255) // 取消绝技
					parent[7] = 1;
				else {
					currentSkill = choice;
					if (currentSkill != 99)
						mp[activeMember] -= getSkillCost(currentSkill);
					parent[7] = 6;
					beginWait();
				}
			} else if (parent[7] == 12) {
				// 判断返回
				if (choice == 255)
					parent[7] = 1;
				else if (choice == 7 && parent[2] == 3) {
					--itemCounts[choice];
					rewardExp += getExpReward((short) parent[11]);
					cursor = 0;
					parent[5] |= 1;
					finishEntry(parent);
				} else {
					lastDamage = useItem(choice, activeMember);
					// useItem returns -1 for equipment and max-HP or max-MP items and -2 for
					// unusable ones; neither shows the heal animation, so the battle returns to
					// commands.
					if (lastDamage != -1 && lastDamage != -2) {
						beginWait();
						targetMember = activeMember;
						parent[7] = 11;
					} else {
						parent[7] = 1;
					}
				}
			} else if (parent[7] == 0) {
				return finishEntry(parent);
			} else if (parent[7] == 1) {
				if (choice == 0)
				{
					parent[7] = 5;
					beginWait();
				}
				else if (choice == 1) {
					parent[7] = 15;
					beginWait();
				}
			}
			return true;
		}

		if (parent[4] == 11) { // 状态
			// Status screen: the item is used on the member shown. Items above 9 are equipment and
			// get the equip message.
			if (choice == 255)
				return true;
			else if (useItem(choice, charIndex) == -2)
				texts[7] = "\u6b64\u7269\u54c1\u65e0\u6cd5\u4f7f\u7528\uff01";
			else {
				String s = texts[itemIds[choice]];
				int j = texts[itemIds[choice]].indexOf("/n");
				if (-1 != j)
					s = texts[itemIds[choice]].substring(j + 2);
				texts[7] = "\u4f7f\u7528\u4e86\u4e00\u4e2a" + s;
				if (choice > 9)
					texts[7] = "\u88c5\u5907" + s;
			}

			// Sending the confirm key to the status screen opens a new inventory menu with the
			// updated counts, while returning true closes the old one.
			processKey(parent, Canvas.KEY_NUM5);

			byte[] dialogue = new byte[27];
			initEntry(dialogue, (byte) -5, (byte) 0, (byte) 2);
			// The message dialogue's parent id -3 is the inventory menu, so it is drawn over that
			// menu.
			dialogue[1] = (byte) -3;
			dialogue[13] = -1;
			dialogue[14] = -1;
			dialogue[15] = 1;
			dialogue[16] = 7;
			addEntry(dialogue);
			if (executeEntry(dialogue))
				removeEntry(dialogue);
			return true;
		}

		if (parent[4] == 15) { // 交易
			if (choice != 255) {
				String s = null;
				if (tradeMode == 0) {
					// 钱不够
					if (itemPrices[choice] > money)
						texts[7] = "\u4f60\u7684\u94f6\u4e24\u4e0d\u591f\uff01";
					else {
						int j = texts[itemIds[choice]].indexOf("/n");
						if (-1 == j)
							s = texts[itemIds[choice]];
						else
							s = texts[itemIds[choice]].substring(j + 2);
						texts[7] = "\u8d2d\u4e70\u4e86\u4e00\u4e2a" + s;
						++itemCounts[choice];
						money -= itemPrices[choice];
					}
				}

				else {
					// 不能买卖的物品
					if (itemPrices[choice] == 0)
						texts[7] = "\u6b64\u7269\u54c1\u4e0d\u80fd\u4e70\u5356\uff01";
					else {
						int j = texts[itemIds[choice]].indexOf("/n");
						if (-1 == j)
							s = texts[itemIds[choice]];
						else
							s = texts[itemIds[choice]].substring(j + 2);
						texts[7] = "\u5356\u51fa\u4e86\u4e00\u4e2a" + s;
						--itemCounts[choice];
						money += itemPrices[choice] / 2;
					}
				}

				byte[] dialogue = new byte[27];
				initEntry(dialogue, (byte) -5, (byte) 0, (byte) 2);
				dialogue[1] = (byte) -3;
				dialogue[13] = -1;
				dialogue[14] = -1;
				dialogue[15] = 1;
				dialogue[16] = 7;
				addEntry(dialogue);
				if (executeEntry(dialogue))
					removeEntry(dialogue);
				// The shop menu stays open after a purchase or sale; cancel (255) closes the shop.
				return false;
			}
			parent[5] |= 1;
			if ((parent[5] & 0x20) != 0)
				markDone(parent);
			return true;
		}
		parent[5] |= 1;
		finishEntry(parent);
		return false;
	}

	// 触发效果绘制
	public final void updateEffect(byte[] entry, boolean draw) {
		// Only events with flag 2 have a map effect, and scenes with high nibble 0xf are never
		// placed on the map.
		if ((entry[5] & 2) == 0)
			return;
		if ((entry[3] & 0xf0) == 0xf0)
			return;
		// 根据对应事件更新特效列表
		int sheet = 0;
		int lift = 0;
		// Bits 6-7 of slot 6 pick the sheet: 01 is the companion sheet (-4) raised 16 pixels for
		// its 32-pixel height, 10 is sheet -8, 00 is the tile set. The low 6 bits are the frame;
		// slot 10 is the tile column and slot 9 the row.
		if ((entry[6] & 0xc0) == 0x40) {
			sheet = -4;
			lift = 16;
		} else if ((entry[6] & 0xc0) == 0x80) {
			sheet = -8;
			lift = 0;
		} else if ((entry[6] & 0xc0) == 0x0) {
			sheet = 127; // tiles
			lift = 0;
		}
		byte code = (byte) (entry[6] & 0x3f);
		if (!draw) { // 删除
			// Removal matches sheet, frame, position and scene and sets the sheet to -1. The slot
			// is not reused, and effectCount keeps counting it until the next map load.
			for (int j = 0; j < effectCount; ++j) {
				if (effects[j * effectStride + 0] != -1
						&& effects[j * effectStride + 0] == sheet
						&& effects[j * effectStride + 1] == code
						&& effects[j * effectStride + 2] == entry[10] * 16
						&& effects[j * effectStride + 3] == entry[9] * 16 - lift
						&& effects[j * effectStride + 5] == entry[3])
					effects[j * effectStride + 0] = -1;
			}
			return;
		}
		// 显示
		effects[effectCount * effectStride + 0] = (short) sheet;
		effects[effectCount * effectStride + 1] = (short) code;
		// Effect record: [0] sheet, [1] frame, [2] x, [3] top y, [4] bottom y used for depth, [5]
		// scene. Sheet -4 at row 5, column 3 gives x 48, y 64 and bottom 96.
		effects[effectCount * effectStride + 2] = (short) (entry[10] * 16);
		effects[effectCount * effectStride + 3] = (short) (entry[9] * 16 - lift);
		effects[effectCount * effectStride + 4] = (short) (entry[9] * 16 + 16);
		effects[effectCount * effectStride + 5] = (short) entry[3];
		++effectCount;
	}

	// 初始化待办事件: [0] 后续事件id, [1] 父事件id, [2] id, [3] 场景, [4] 类型, [5] 标志
	public static final void initEntry(byte[] entry, byte id, byte scene,
			byte type) {
		// Follow-up and parent start at -1, meaning none; flags start clear.
		entry[2] = id;
		entry[3] = scene;
		entry[4] = type;
		entry[5] = 0;
		entry[1] = -1;
		entry[0] = -1;
	}

	// 添加待办事件，用于显示与反馈
	public final void addEntry(byte[] entry) {
		short i;
		// The first empty or done slot is reused, so a finished event in the middle of the queue
		// is overwritten before the queue grows. The queue has 30 slots.
		for (i = 0; i < activeCount; ++i) {
			if (activeEntries[i] == null
					|| (activeEntries[i][5] & 8) != 0) {
				activeEntries[i] = entry;
				return;
			}
		}
		activeEntries[activeCount++] = entry;
	}

	// 删除待办事件
	public final void removeEntry(byte[] entry) {
		short i;
		// Clears only the first slot holding this same array.
		for (i = 0; i < activeCount; ++i) {
			if (activeEntries[i] == entry) {
				activeEntries[i] = null;
				break;
			}
		}
	}

	public final void resetZones() {
		// 重置地图触发区域
		for (short i = 0; i < zoneCount; ++i) {
			// Clears every loaded zone's spent bit, so their battles can fire again.
			zones[i][1] &= ~1;
		}
	}

	// 读取地图索引
	protected final void loadStage(short stage) {
		try {
			// The old map is released before loading to free memory.
			mapTiles = null;
			System.gc();
			DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/a4.oe"));
			// read file header
			in.read();
			in.read();
			in.read();

			// event entry part
			int zoneTotal = in.read() * 256 + in.read();
			zoneCount = 0;
			for (int i = 0; i < zoneTotal; ++i) {
				byte zoneMap = (byte) in.read();
				byte left = (byte) in.read();
				byte top = (byte) in.read();
				byte spanX = (byte) in.read();
				byte spanY = (byte) in.read();
				byte idCount = (byte) in.read();
				byte[] zone = new byte[idCount + 7];
				zone[0] = zoneMap;
				zone[1] = 0;
				zone[2] = left;
				zone[3] = top;
				zone[4] = (byte) (spanX + left);
				zone[5] = (byte) (spanY + top);
				zone[6] = idCount;
				for (int i2 = 0; i2 < zone[6]; ++i2)
					zone[6 + i2 + 1] = (byte) in.read();
				if (zone[0] == mapId || (zone[0] & 0xf0) == 0xf0)
					zones[zoneCount++] = zone;
			}

			// floor part
			int stageCount = in.read();
			// Stage table with 5 bytes per stage: floor index, then minimum and maximum corners in
			// tiles, stored here in pixels; the entries after this stage are skipped.
			in.skipBytes(stage * 5);
			floorTile = in.read();
			mapMinX = in.read() * 16;
			mapMinY = in.read() * 16;
			mapMaxX = in.read() * 16;
			mapMaxY = in.read() * 16;
			in.skipBytes((stageCount - 1 - stage) * 5);

			// entrance part
			int entranceCount = in.read();
			int entryIndex;
			for (entryIndex = 0; entryIndex < entranceCount; ++entryIndex) {
				// Entrances take 7 bytes each and are read until one matches the current scene and
				// map; if none matches, the last one read stays in effect.
				int entranceScene = in.read();
				int entranceMap = in.read();
				spawnX = in.read() * 16;
				spawnY = in.read() * 16;
				cameraX = (short) (in.read() * 16);
				cameraY = (short) (in.read() * 16);
				// The camera starts scrollMargin pixels up and left of the spawn point, pinned to
				// the map origin when the map is smaller than the screen and kept from passing the
				// right or bottom edge. Spawn x 160 gives camera x 112.
				if (spawnX - scrollMargin < mapMinX)
					cameraX = (short) mapMinX;
				else
					cameraX = (short) (spawnX - scrollMargin);
				if (mapMaxX - mapMinX + tileWidth < this.getWidth())
					cameraX = (short) mapMinX;
				else if (cameraX > mapMaxX - this.getWidth() + tileWidth)
					cameraX = (short) (mapMaxX - this.getWidth() + tileWidth);
				if (spawnY - scrollMargin < mapMinY)
					cameraY = (short) mapMinY;
				else
					cameraY = (short) (spawnY - scrollMargin);
				if (mapMaxY - mapMinY + tileHeight < this.getHeight())
					cameraY = (short) mapMinY;
				else if (cameraY > mapMaxY - this.getHeight() + tileHeight)
					cameraY = (short) (mapMaxY - this.getHeight() + tileHeight);
				heroDir = (short) in.read();
				if (entranceScene == this.sceneId && entranceMap == this.mapId)
					break;
			}
			in.skipBytes((entranceCount - 1 - entryIndex) * 7);

			// map events part
			int triggerCount = in.read();
			// Trigger records are length-prefixed: scene, map, then event ids.
			triggers = new byte[triggerCount][];
			for (int l = 0; l < triggerCount; ++l) {
				int len = in.read();
				triggers[l] = new byte[len];
				in.readFully(triggers[l], 0, len);
			}

			// items part
			int itemKinds = in.read();
			itemIds = new short[itemKinds];
			itemPrices = new int[itemKinds];
			for (int i2 = 0; i2 < itemKinds; ++i2) {
				itemIds[i2] = (short) (in.read() * 256 + in.read());
				// Prices are two bytes, the first worth 1024 and the second 4: bytes (1, 10) give
				// 1064.
				itemPrices[i2] = in.read() * 1024 + in.read() * 4;
			}

			// enemy part
			int enemyCount = in.read();
			enemyTiers = new short[enemyCount];
			enemyLevels = new short[enemyCount];
			nameIds = new short[enemyCount];
			for (int i2 = 0; i2 < enemyCount; ++i2) {
				nameIds[i2] = (short) (in.read() * 256 + in.read());
				enemyLevels[i2] = (short) in.read();
				enemyTiers[i2] = (short) in.read();
			}

			// 动态事件
			effectCount = 0;
			try {
				// Events: a 16-bit count, then id, scene, type and flags, the effect bytes when
				// flag 2 is set, and type-specific fields. Errors in this part are swallowed, so a
				// short resource leaves the events read so far.
				int eventTotal = in.read() * 256 + in.read();
				npcCount = 0;
				for (int i = 0; i < eventTotal; ++i) {
					byte[] event = new byte[27];
					event[2] = (byte) in.read();
					event[3] = (byte) in.read();
					event[4] = (byte) in.read();
					event[5] = (byte) in.read();
					if ((event[5] & 2) != 0) {
						event[6] = (byte) in.read();
						event[9] = (byte) in.read();
						event[10] = (byte) in.read();
					}
					event[0] = -1;
					event[1] = -1;
					if (event[4] == 3) { // 战斗
						event[11] = (byte) in.read();
						event[12] = (byte) in.read();
						event[13] = (byte) in.read();
						for (int i2 = 0; i2 < event[13]; ++i2) {
							event[13 + i2 * 2 + 1] = (byte) in.read();
							event[13 + i2 * 2 + 2] = (byte) in.read();
						}
					}
					if (event[4] == 16)
						event[11] = (byte) in.read();
					if (event[4] == 2) { // 对话
						event[15] = (byte) in.read();
						for (int i2 = 0; i2 < (event[15] & 0xff); ++i2)
							event[15 + i2 + 1] = (byte) in.read();
						event[13] = (byte) in.read();
						event[14] = (byte) in.read();
					}
					if (event[4] == 4) {
						event[11] = (byte) in.read();
						event[12] = (byte) in.read();
						event[13] = (byte) in.read();
					}
					if (event[4] == 5) {
						event[11] = (byte) in.read();
						for (int i2 = 0; i2 < event[11]; ++i2) {
							event[11 + i2 * 2 + 1] = (byte) in.read();
							event[11 + i2 * 2 + 2] = (byte) in.read();
						}
					}
					if (event[4] == 14) {
						event[11] = (byte) in.read();
						event[12] = (byte) in.read();
						event[13] = (byte) in.read();
					}
					if (event[4] == 15) {
						event[11] = (byte) in.read();
						for (int i2 = 0; i2 < event[11]; ++i2) {
							event[11 + i2 + 1] = (byte) in.read();
						}
					}
					if (event[4] == 17) {
						event[11] = (byte) in.read();
					}
					if (event[4] == 19) { // 联合效果
						event[11] = (byte) in.read();
						for (int i2 = 0; i2 < (event[11] & 7); ++i2) {
							event[12 + i2] = (byte) in.read();
						}
					}

					// 将符合上下文条件的添加
					if (event[3] == this.mapId
							|| (event[3] & 0xf0) == 0xf0) {
						npcs[npcCount] = event;
						npcCount++;
					}
				}
				in.close();
			} catch (Exception e) {
			}
			// Events whose id is in doneIds are marked done, so finished events stay finished
			// across map loads and saved games.
			for (int i = 0; i < npcCount; ++i) {
				for (int i2 = 0; i2 < doneCount; ++i2) {
					if (doneIds[i2] == npcs[i][2]) {
						npcs[i][5] |= 8;
						break;
					}
				}
			}
			System.gc();

			// init map
			DataInputStream mapIn = new DataInputStream(this.getClass().getResourceAsStream("/a4.om"));
			// Map file: a header whose fourth byte counts the passable tile codes, then those
			// codes and the tile threshold, then one block per floor with a 4-byte header and
			// width-times-height tiles. Floors before this one are skipped.
			byte[] header = new byte[4];
			mapIn.readFully(header);
			passable = new byte[header[3]];
			mapIn.readFully(passable);
			tileThreshold = (byte) mapIn.read();
			for (int floorIndex = 0; floorIndex < floorTile; ++floorIndex) {
				mapIn.readFully(header);
				mapIn.skipBytes(header[2] * header[3]);
			}

			mapIn.readFully(header);
			tileBase = header[0];
			short rowWidth = (short) header[2];
			mapCols = (short) ((mapMaxX - mapMinX) / 16 + 1);
			mapRows = (short) ((mapMaxY - mapMinY) / 16 + 1);
			mapTiles = new byte[mapCols * mapRows];
			// Only the stage window is copied: skip to its top-left tile, then read mapCols bytes
			// per row and skip the rest of the row.
			mapIn.skipBytes(rowWidth * (mapMinY / 16) + mapMinX / 16);
			for (int tileRow = 0; tileRow < mapRows; ++tileRow) {
				mapIn.readFully(mapTiles, tileRow * mapCols, mapCols);
				mapIn.skipBytes(rowWidth - mapCols);
			}
			for (int i = 0; i < mapTiles.length; ++i) {
				// Tile codes at or above the threshold are moved down by the threshold and up by
				// the floor's tile base.
				if ((mapTiles[i] & 0x7f) >= tileThreshold)
					mapTiles[i] = (byte) (mapTiles[i] - tileThreshold + tileBase);
			}

			mapIn.close();
			System.gc();
		} catch (Exception e) {
		}

		// The world map uses a 16x16 hero stepping whole tiles; other maps use a 16x32 sprite with
		// a 12x12 hit box at its feet, offset (2, 18), and 8-pixel steps.
		if (stage == 0) { // 世界地图
			heroW = 16;
			heroH = 16;
			hitOffsetX = 0;
			hitOffsetY = 0;
			hitW = 16;
			hitH = 16;
			mapTiles[94] = 21;
			moveStep = 16;
		} else {
			heroW = 16;
			heroH = 32;
			hitOffsetX = 2;
			hitOffsetY = 18;
			hitW = 12;
			hitH = 12;
			moveStep = 8;
		}

	}

	public final void loadStrings() {
		byte[] utf16 = new byte[514];
		byte[] utf8 = new byte[1000];
		try {
			DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/a4d.od"));
			in.read(); // unneeded headers
			in.read();
			in.read();

			// Strings come in groups: a 16-bit first index, a count, then each string as a
			// character count and that many UTF-16 characters, low byte first.
			int total = in.read() * 256 + in.read();
			int count;
			for (int loaded = 0; loaded < total; loaded += count) {
				int first = in.read() * 256 + in.read();
				count = in.read();
				for (int i = 0; i < count; ++i) {
					int toffset = 0;
					int len = in.read();
					in.readFully(utf16, 0, len * 2);
					// UTF-16 转为 UTF-8
					for (short i2 = 0; i2 < len; ++i2) {
						// A char below 0x80 becomes one byte, one below 0x800 the 2-byte and any
						// other the 3-byte UTF-8 form. utf16 holds up to 257 chars; utf8 fits
						// 255 * 3 = 765 bytes plus the terminator.
						if (utf16[i2 * 2 + 1] == 0 && utf16[i2 * 2] >= 0)
							utf8[toffset++] = utf16[i2 * 2];
						else if ((utf16[i2 * 2 + 1] & 0xf8) == 0) {
							// Two-byte form for characters below 0x800: U+00E9 has low byte 0xE9
							// and high byte 0, so it becomes 0xC3 0xA9.
							utf8[toffset++] = (byte) (0xc0 | ((utf16[i2 * 2 + 1] << 2) & 0x1c)
									| ((utf16[i2 * 2] >> 6) & 3));
							utf8[toffset++] = (byte) (0x80 | (utf16[i2 * 2] & 0x3f));
						} else {
							utf8[toffset++] = (byte) (0xe0 | (utf16[i2 * 2 + 1] >> 4) & 0xf);
							utf8[toffset++] = (byte) (0x80
									| ((utf16[i2 * 2 + 1] << 2) & 0x3c)
									| ((utf16[i2 * 2] >> 6) & 3));
							utf8[toffset++] = (byte) (0x80 | (utf16[i2 * 2] & 0x3f));
						}

					}
					utf8[toffset] = 0x0;
					// The built bytes are decoded as UTF-8 into the text table at index first + i.
					texts[first + i] = new String(utf8, 0, toffset, "UTF-8");
				}
			}

			in.close();
		} catch (Exception e) {
		}
		// Three fixed strings are assigned to Hero's text fields, and MenuScreen.title takes text
		// 3, so this must run after the string table is read.
		Hero.storyText = "\u3010\u524d\u90e8 \u5267\u60c5\u7b80\u4ecb\u3011\n\u6155\u5bb9\u5929\u548c\u51b0\u83b2\u5728\u83b7\u5f97\u4e0a\u53e4\u795e\u5175\u201c\u706b\u9f99\u795e\u5f29\u201d\u540e\uff0c\u56de\u5230\u4eac\u57ce\u6551\u51fa\u88ab\u56f4\u56f0\u7684\u5bb0\u76f8\uff0c\u4e4b\u540e\u53c8\u8ba1\u5212\u53bb\u793e\u7a37\u575b\u4e0e\u592a\u76d1\u91d1\u540c\u8d35\u51b3\u4e00\u6b7b\u6218\u3002\u8fd9\u6b21\u4ed6\u4eec\u80fd\u5426\u987a\u5229\u7684\u5b8c\u6210\u4efb\u52a1\u5462\uff1f\u8ba9\u6211\u4eec\u548c\u4e3b\u89d2\u4e00\u8d77\u5f00\u59cb\u65b0\u7684\u5192\u9669\u5427\u3002";
		Hero.helpText = "  \u5728\u6e38\u620f\u4e2d\uff0c\u65b9\u5411\u952e\u62162\uff0c4\uff0c6\uff0c8\u952e\u63a7\u5236\u4e3b\u89d2\u884c\u8d70\uff0c\u6309\u4e2d\u952e\u62165\u952e\u786e\u5b9a\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de\u4e3b\u9009\u5355\uff0c\u5de6\u8f6f\u952e\u53ef\u67e5\u770b\u4e3b\u89d2\u72b6\u6001\u3002\u5728\u6218\u6597\u4e2d1\u952e\u8865\u8840\uff0c3\u952e\u8865\u6c14\uff0c\u5728\u573a\u666f\u7f29\u7565\u56fe\u4e2d\u4f7f\u7528\u4e2d\u952e\u53ef\u8fdb\u5165\u5df2\u5b8c\u6210\u7684\u573a\u666f\u3002";
		Hero.companyText = "Sample Games\u5236\u4f5c\u3002\n\u67d0\u6e38\u620f\u516c\u53f8\u8363\u8a89\u51fa\u54c1\u3002\n\u5ba2\u670d\u7535\u8bdd\uff1a\n000-00000000\n00000000000\nEmail\uff1a\nsupport@games.example\n\u7f51\u5740\uff1a\nwww.games.example\nWAP\u7f51\u7ad9\uff1a\nwap.games.example\n\n";
		MenuScreen.title = texts[3];
	}

	// 加载地图贴图
	public static final void loadTiles() {
		tileSheet = Hero.loadImage(6);

		// The tile sheet is cut into 16x16 tiles in row-major order, the column count rounded up:
		// a 128-pixel-wide sheet gives 8 columns.
		int iw = (tileSheet.getWidth() + 15) / 16;
		int ih = (tileSheet.getHeight() + 15) / 16;
		tiles = new Image[iw * ih];
		for (int k = 0; k < iw * ih; k++)
			tiles[k] = Image.createImage(tileSheet, k % iw * tileWidth, k / iw
					* tileHeight, 16, 16, 0);
		tileSheet = null;
	}

	public final void loadMap(int sceneId, int mapId) {
		// sceneId must be set before loadStage, which chooses the entrance by scene and map.
		this.sceneId = (short) sceneId;
		loadStage((short) mapId);
		updateNpcs();

		// 游戏图象初始化
		heroX = (short) spawnX;
		heroY = (short) spawnY;
	}

	public final boolean isWalkable(int x, int y) {
		// The map spans from its minimum corner to its maximum corner plus one tile; anything
		// outside is not walkable.
		if (x < mapMinX || x >= mapMaxX + tileWidth || y < mapMinY
				|| y >= mapMaxY + tileHeight)
			return false;

		byte tile = mapTiles[mapCols * ((y - mapMinY) / tileHeight)
				+ (x - mapMinX) / tileWidth];
		// The world map accepts a fixed set of tile codes, others the passable list from the map
		// file, and map 0x1b also four extra codes. The mirror bit is ignored.
		if (mapId == 0) {
			if ((tile & 0x7f) == 0x20 || (tile & 0x7f) == 21
					|| (tile & 0x7f) == 0x21 || (tile & 0x7f) == 13
					|| (tile & 0x7f) == 31 || (tile & 0x7f) == 5)
				return true;
			return false;
		} else {
			for (short i = 0; i < passable.length; ++i)
				if ((tile & 0x7f) == passable[i])
					return true;
			if (mapId == 0x1b)
				if ((tile & 0x7f) == 49 || (tile & 0x7f) == 57
						|| (tile & 0x7f) == 15 || (tile & 0x7f) == 14)
					return true;
			return false;
		}
	}

	public final void redrawIfDirty(Graphics g) {
		if (needsRedraw) {
			// The camera is passed relative to the map origin, as drawMap expects.
			drawMap(g, tileWidth, tileHeight, cameraX - mapMinX, cameraY - mapMinY, this
					.getWidth(), this.getHeight());
			needsRedraw = false;
		}
	}

	// above 为真时绘制底边低于 offset 的特效，否则绘制其余特效
	public final void drawEffects(Graphics g, int offset, boolean above) {
		for (int i = 0; i < effectCount; ++i) {
			// show dead
			if (effects[i * effectStride + 0] == -1)
				continue;
			// Effects in scenes with high nibble 0xf are never drawn.
			if ((effects[i * effectStride + 5] & 0xf0) == 0xf0)
				continue;
			// Splits effects by bottom edge against the hero's foot line, so renderFrame can draw
			// them behind or in front of the hero.
			if (above ? (effects[i * effectStride + 4] > offset)
					: (effects[i * effectStride + 4] <= offset)) {
				String s = "";
				int w = 16;
				int h = 16;
				short sheet = effects[i * effectStride + 0];
				if (sheet == -4 || sheet == -7)
					h = 32;
				// Sheet -11 draws text from the text table as white on a black box sized to the
				// string.
				if (sheet == -11) { // 文字
					s = texts[effects[i * effectStride + 1]];
					w = MenuScreen.font.stringWidth(s);
					h = MenuScreen.font.getHeight();
				}

				// check bound
				if (effects[i * effectStride + 2] <= cameraX - w
						|| effects[i * effectStride + 2] >= cameraX
								+ this.getWidth()
						|| effects[i * effectStride + 3] <= cameraY - h
						|| effects[i * effectStride + 3] >= cameraY
								+ this.getHeight())
					continue;

				// paint effect
				if (sheet == -11) {
					g.setColor(0);
					g.fillRect(effects[i * effectStride + 2] - cameraX,
							effects[i * effectStride + 3] - cameraY, w, h);
					g.setColor(0xffffff);
					g.setFont(MenuScreen.font);
					g.drawString(s, effects[i * effectStride + 2]
							- cameraX, effects[i * effectStride + 3]
							- cameraY, Graphics.TOP | Graphics.LEFT);

				} else {
					Image img = getSprite(sheet, effects[i * effectStride + 1]);
					int sy = getSpriteOffsetY(sheet, effects[i * effectStride + 1]);
					g.setClip(effects[i * effectStride + 2] - cameraX,
							effects[i * effectStride + 3] - cameraY, w, h);
					if (null != img) {
						// Sheet -8 is drawn mirrored; the clip limits each effect to its 16x16 or
						// 16x32 box.
						if (sheet == -8)
							g.drawRegion(img, 0, 0, img.getWidth(), img
									.getHeight(), Sprite.TRANS_MIRROR,
									effects[i * effectStride + 2]
											- cameraX,
									effects[i * effectStride + 3]
											- cameraY + sy,
									Graphics.TOP | Graphics.LEFT);
						else
							g.drawImage(img, effects[i * effectStride + 2]
									- cameraX, effects[i * effectStride + 3]
									- cameraY + sy, Graphics.TOP | Graphics.LEFT);
					}
					g.setClip(0, 0, this.getWidth(), this.getHeight());

				}
			}
		}
	}

	// 根据摄像机坐标和摄像机最大范围更新摄像机
	// 摄像机移动时返回 true
	public final boolean scrollCamera(int x, int y, int w, int h) {
		boolean dirty = false;
		short tCameraX = cameraX;
		short tCameraY = cameraY;
		// The camera moves one pixel at a time until the hero is scrollMargin pixels inside the
		// view or the map edge is reached. On a 176-pixel screen with 16-pixel hero width the
		// right limit is 176 - 48 - 16 = 112, so a hero 120 pixels into the view moves the camera
		// 8 pixels.
		while (x - tCameraX < scrollMargin && tCameraX > mapMinX) {
			--tCameraX;
			dirty = true;
		}
		while (x - tCameraX > this.getWidth() - scrollMargin - w
				&& tCameraX < mapMaxX - this.getWidth() + tileWidth) {
			++tCameraX;
			dirty = true;
		}

		while (y - tCameraY < scrollMargin && tCameraY > mapMinY) {
			--tCameraY;
			dirty = true;
		}

		while (y - tCameraY > this.getHeight() - scrollMargin - h && tCameraY < mapMaxY - this.getHeight() + tileHeight) {
			++tCameraY;
			dirty = true;
		}
		cameraX = tCameraX;
		cameraY = tCameraY;

		if (dirty)
			needsRedraw = true;
		return dirty;
	}

	public final void initNewGame() {
		// Starting equipment and bonuses for both members; HP and MP use the current levels, so
		// level 1 gives 35 each.
		equipment[0][0] = 29;
		equipment[0][1] = 19;
		equipment[1][0] = 13;
		equipment[1][1] = 10;
		defenseBonus[0] = 6;
		attackBonus[0] = 8;
		defenseBonus[1] = 8;
		attackBonus[1] = 8;
		totalExp[0] = expProgress[0] = 0;
		totalExp[1] = 0;
		expProgress[1] = -600;
		money = 0;
		for (int k = 0; k < 2; ++k) {
			memberSlots[k] = k;
			maxHp[k] = hp[k] = 15 * level[k] * level[k] + 20 * level[k];
			maxMp[k] = mp[k] = 20 * level[k] * level[k] + 15 * level[k];
		}
		for (int k = 0; k < 50; ++k)
			itemCounts[k] = 0;
		// The game starts with 512 money, 5 of item 0, 2 of item 1 and 1 of item 36.
		money = 512;
		itemCounts[0] = 5;
		itemCounts[1] = 2;
		itemCounts[36] = 1;
	}

	public final byte tryMove(int key) {
		// Non-direction keys return 2 with no move. A direction turns the hero and flips the walk
		// frame even when the step is blocked; blocked returns 1, otherwise 3.
		if (key == Canvas.KEY_POUND || key == Canvas.KEY_STAR || key == 20)
			return 2;
		int gameAction = getGameAction(key);
		short newx = heroX;
		short newy = heroY;
		if (Canvas.UP == gameAction) {
			heroDir = 3;
			newy -= moveStep;
		} else if (Canvas.DOWN == gameAction) {
			heroDir = 0;
			newy += moveStep;
		} else if (Canvas.LEFT == gameAction) {
			heroDir = 1;
			newx -= moveStep;
		} else if (Canvas.RIGHT == gameAction) {
			heroDir = 2;
			newx += moveStep;
		} else
			return 2;
		// make a new animation
		animPhase = (short) (1 - animPhase);
		byte result = 1;

		if (!isBlockedAt(heroDir, newx, newy)) {
			result |= 2;
			// Every step for which tryStep returns true counts; after 20 all zones re-arm, so won
			// battles can fire again.
			if (tryStep(newx, newy, key)) {
				++stuckCount;
				if (stuckCount >= 20) {
					// 如果超出次数则重新激活所有事件。
					resetZones();
					stuckCount = 0;
				}
			}

			// A camera move already flags a redraw; otherwise the map is redrawn to erase the
			// hero's old position.
			if (!scrollCamera(heroX, heroY, heroW, heroH))
				needsRedraw = true;
		} else {
			needsRedraw = true;
		}
		return result;
	}

	// 碰撞盒位置是否触发地图事件
	protected final boolean isBlockedAt(int dir, int newx, int newy) {
		// Converts the hero position to the hit box before testing zones.
		if (isBlocked(dir, (short) (newx + hitOffsetX), (short) (newy + hitOffsetY), hitW, hitH))
			return true;
		return false;
	}

	public final void drawHero(Graphics g) {
		Image img; // 主角图象
		int sx, sy; // 主角图象偏移
		if (mapId == 0) { // 世界地图
			img = Hero.swordImage;
			sx = 0;
			sy = 0;
		} else {
			// The hero sheet holds two walk frames per direction, stacked heroH apart: direction
			// 2, phase 1 is frame 5, drawn 160 pixels up when heroH is 32.
			img = getSprite(-5, heroDir * 2 + animPhase);
			sx = 0;
			sy = getSpriteOffsetY(-5, heroDir * 2 + animPhase);
		}
		int x = heroX - cameraX;
		int y = heroY - cameraY;
		g.setClip(x, y, heroW, heroH);
		g.drawImage(img, x + sx, y + sy, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, this.getWidth(), this.getHeight());
	}

	public final boolean tryStep(short x, short y, int key) {
		int[] check = new int[4];
		int dir;
		short sideX;
		short sideY;
		int xx = x + hitOffsetX;
		int yy = y + hitOffsetY;
		// 判断是哪个方向有碰撞
		if (x - heroX < 0) { // 向左
			check[0] = xx;
			check[1] = yy;
			check[2] = xx;
			check[3] = yy + hitH - 1;
			sideX = 0;
			sideY = moveStep;
			dir = 0;
		} else if (y - heroY < 0) { // 向上
			check[0] = xx;
			check[1] = yy;
			check[2] = xx + hitW - 1;
			check[3] = yy;
			sideY = 0;
			sideX = moveStep;
			dir = 2;
		} else if (x - heroX > 0) { // 向右
			check[0] = xx + hitW - 1;
			check[1] = yy;
			check[2] = xx + hitW - 1;
			check[3] = yy + hitH - 1;
			sideX = 0;
			sideY = moveStep;
			dir = 0;
		} else if (y - heroY > 0) { // 向下
			check[0] = xx;
			check[1] = yy + hitH - 1;
			check[2] = xx + hitW - 1;
			check[3] = yy + hitH - 1;
			sideY = 0;
			sideX = moveStep;
			dir = 2;
		} else
			return false;
		// 判断是否有碰撞
		boolean c1 = isWalkable(check[0], check[1]);
		boolean c2 = isWalkable(check[2], check[3]);

		// 如果两个点都不可通过，或者只有一个可通过
		if (false == c1 || false == c2) {
			int newX = sideX;
			int newY = sideY;

			if (turnAround) // 避让时交替反向行走
			{
				newX = -sideX;
				newY = -sideY;
				if (--dir < 0) {
					dir += 4;
				}
			}

			// 判断避让方向是否可通过
			if (!isWalkable(heroX + hitOffsetX + (sideX == 0 ? 0 : sideX - 1) + newX,
					heroY + hitOffsetY + (sideY == 0 ? 0 : sideY - 1) + newY)
					|| !isWalkable(heroX + hitOffsetX + newX, heroY + hitOffsetY
							+ newY) || isBlockedAt(dir, heroX + newX, heroY + newY))
			{ // 无法避让
				// When the sidestep is also blocked the side flips for next time, and true still
				// counts as a step for tryMove.
				turnAround = !turnAround;
				return true;
			}
			// 转向
			x = (short) (heroX + newX);
			y = (short) (heroY + newY);
			heroDir = (short) dir;
		}

		// 设置英雄的坐标
		boolean scrolled = false;
		// The new position is only taken while the hero's box stays inside the map window; the
		// result is true if either coordinate changed.
		if (x >= mapMinX && x + heroW <= mapMinX + mapCols * tileWidth
				&& x != heroX) {
			scrolled = true;
			heroX = x;
		}
		if (y >= mapMinY && y + heroH <= mapMinY + mapRows * tileHeight
				&& y != heroY) {
			scrolled = true;
			heroY = y;
		}
		return scrolled;
	}

	public final short getMaxHp(short enemy) {
		// Enemy HP is 25 * level^2 + 20 * level: level 4 gives 480.
		short lvl = enemyLevels[enemy];
		return (short) (25 * lvl * lvl + 20 * lvl);
	}

	public final int calcDamage(short enemy, short skill) {
		short lvl = enemyLevels[enemy];
		// Normal attack damage grows with the member's level and weapon bonus. Skills use member
		// 0's level with a cap each; at level 5 the first skill does 7 * 25 + 300 = 475.
		int damage = (level[activeMember] * level[activeMember] * 3 / 10
				+ 10 * level[activeMember] + 250)
				* (100 + attackBonus[activeMember]) / 100;
		if (skill == SK_ATTACK) {
			damage = 7 * level[0] * level[0] + 300;
			if (damage > 2323)
				damage = 2323;
		} else if (skill == SK_BLAST) {
			damage = 8 * level[0] * level[0] + 8 * level[0] + 450;
			if (damage > 4096)
				damage = 4096;
		} else if (skill == SK_SPIN) {
			damage = 8 * level[0] * level[0] + 15 * level[0] + 650;
			if (damage > 6025)
				damage = 6025;
		} else if (skill == SK_WAVE) {
			damage = 8 * level[0] * level[0] + 25 * level[0] + 700;
			if (damage > 8153)
				damage = 8153;
		} else if (skill == SK_FLAME) {
			damage = 7 * level[0] * level[0] + 30 * level[0] + 1600;
			if (damage > 14000)
				damage = 14000;
		}

		// Each level above the enemy adds 13% and each below removes 13%; a rate under 15 drops to
		// 10. Level 10 against 12 gives 74%, and member 1 is further scaled by (50 + level) / 100.
		int rate = 100 + (level[activeMember] - lvl) * 13;
		if (rate < 15)
			rate = 10;
		if (activeMember == 1)
			rate = rate * (50 + level[activeMember]) / 100;
		rate = damage * rate / 100;
		if (rate < 0)
			rate = 0;
		return rate;
	}

	public final int calcDamageTaken(short enemy, short skill, int member) {
		short lvl = enemyLevels[enemy];
		// Damage taken is (enemy level + 8)^2, scaled by the level gap and reduced by the defence
		// bonus. Enemy and member both level 2 with defence 6: 100 * 94 / 100 = 94.
		int value = (lvl + 8) * (lvl + 8);
		int rate = 100 + (lvl - level[member]) * 13;
		if (rate < 15)
			rate = 10;
		rate = value * (rate * (100 - defenseBonus[member]) / 100) / 100;
		return rate;
	}

	public final short getSkillCost(short skill) {
		// Costs grow with member 0's level up to a cap per skill: the first skill at level 5 costs
		// 175 + 170 + 100 = 445. Healing skills have fixed costs.
		int lvl = level[0];
		if (skill == SK_ATTACK) {
			if (lvl > 17)
				lvl = 17;
			return (short) (7 * lvl * lvl + 34 * lvl + 100);
		} else if (skill == SK_HEAL) {
			return 1000;
		} else if (skill == SK_BLAST) {
			if (lvl > 21)
				lvl = 21;
			return (short) (8 * lvl * lvl + 10 * lvl + 600);
		} else if (skill == SK_SPIN) {
			if (lvl > 25)
				lvl = 25;
			return (short) (7 * lvl * lvl + 40 * lvl + 700);
		} else if (skill == SK_WAVE) {
			if (lvl > 29)
				lvl = 29;
			return (short) (7 * lvl * lvl + 56 * lvl + 700);
		} else if (skill == SK_FLAME) {
			if (lvl > 40)
				lvl = 40;
			return (short) (7 * lvl * lvl + 60 * lvl + 1100);
		} else if (skill == SK_RESTORE) {
			return 1000;
		} else if (skill == SK_SUMMON) {
			return 3000;
		}

		return 0;
	}

	public final int getExpReward(short enemy) {
		short enemyLevel = enemyLevels[enemy];
		// Level 5: 3 * 25 * 1000 = 75000, times 1.1 five times with truncation is 120787, divided
		// by 10000 gives 12. The result is scaled 5% per level the enemy's doubled level exceeds
		// the party's summed levels, with a floor of 15%.
		int xp = enemyLevel * enemyLevel * 3 * 1000;
		for (short i = 0; i < enemyLevel; ++i)
			xp = xp * 11 / 10;
		xp = xp / 10000;
		short scale = (short) (100 + (enemyLevel * 2 - level[0] - level[1]) * 5);
		if (scale < 20)
			scale = 15;
		xp = xp * scale / 100;
		return xp;
	}

	public final String addExp(int exp, int memberIndex) {
		totalExp[memberIndex] += exp;
		// Progress gains three points more than the experience reported.
		expProgress[memberIndex] += exp + 3;
		String str = partyNames[memberIndex] + "\u83b7\u5f97"
				+ exp + "\u70b9\u7ecf\u9a8c";
		int lvl = level[memberIndex];
		// The level-up threshold: at level 10, rate is 436, rate2 grows from 1000 to 1226 over
		// four steps, and the threshold is 436 * 1226 / 1000 = 534.
		int rate = lvl * 6 * (100 * (lvl - 30) * (lvl - 20) * (lvl - 20) / 88 + 3000) / 100;
		int rate2 = 1000;
		for (int i = 1; i < lvl / 2; ++i) {
			rate2 = rate2 * (190 + lvl) / 190;
		}
		rate2 = rate * (rate2 * lvl / 10) / 1000;
		int newLevel = level[memberIndex] + 1;
		if (expProgress[memberIndex] >= rate2) { // update level
			// At most one level is gained per call; if the leftover still reaches the next
			// threshold it drops to 1.
			expProgress[memberIndex] -= rate2;
			if (expProgress[memberIndex] >= rate2)
				expProgress[memberIndex] = 1;
			applyLevelUp(newLevel, memberIndex);
			hp[memberIndex] = maxHp[memberIndex];
			mp[memberIndex] = maxMp[memberIndex];
			str += ("\u3002" + partyNames[memberIndex] + "\u5347\u4e3a" + (newLevel + MenuScreen.level) + "\u7ea7");

			// learnLevels marks member 0's skills with positive and member 1's with negative
			// levels; a skill is learned when the new level reaches its mark. Member 0 going from
			// 13 to 14 learns skill 5.
			for (int i = 0; i < learnLevels.length; ++i) {
				int levels = learnLevels[i];
				if (memberIndex == 1)
					levels = -levels;
				if (levels > level[memberIndex] && levels <= newLevel) {
					learnedSkills[memberIndex][skillCounts[memberIndex]] = (short) i;
					skillCounts[memberIndex]++;
					int j = texts[skillNameIds[i]].indexOf("/n");
					String s;
					if (j == -1)
						s = texts[skillNameIds[i]];
					else
						s = texts[skillNameIds[i]].substring(j + 2);
					str += ("\uff0c\u5b66\u4f1a" + s);
				}
			}
			// The level is stored only after the skill loop, which compares against the old level.
			level[memberIndex] = newLevel;
			return str;
		}
		return str;
	}

	public final void applyLevelUp(int newLevel, int memberIndex) {
		// Growth is the difference of the base formulas between the two levels: level 1 to 2 adds
		// 100 - 35 = 65 HP. Member 1 gets four fifths.
		int hpTotal = 15 * newLevel * newLevel + 20 * newLevel - 15
				* level[memberIndex] * level[memberIndex]
				- 20 * level[memberIndex];
		int mpTotal = 20 * newLevel * newLevel + 15 * newLevel - 20
				* level[memberIndex] * level[memberIndex]
				- 15 * level[memberIndex];
		if (memberIndex == 1) {
			maxHp[memberIndex] += hpTotal * 4 / 5;
			maxMp[memberIndex] += mpTotal * 4 / 5;
		} else {
			maxHp[memberIndex] += hpTotal;
			maxMp[memberIndex] += mpTotal;
		}
	}

	public final short useItem(short index, int member) {
		// 判断此人物是否可使用
		if (member == 0 && index > 9 && index < 16)
			return -2;
		if (member == 1 && index > 15)
			return -2;
		if (index > 35)
			return -2;
		if (itemCounts[index] <= 0)
			return 0;

		byte[] bonuses = { 8, 20, 50, -8, -15, -70, 2, 4, 6, 8, 12, 10, 20, 30, 50, 100,
				-1, -2, -4, -6, -12, -10, -20, -25, -30, -45 };
		itemCounts[index]--;
		// Items 10 and up are equipment, looked up in bonuses at index - 10. A negative value is
		// armour setting defence, a positive one a weapon setting attack; item 13 gives defence 8.
		// The old piece goes back into the inventory.
		if (index > 9) // 穿装备
		{
			if (bonuses[index - 10] < 0) // 装衣服
			{
				defenseBonus[member] = (short) -bonuses[index - 10];
				itemCounts[equipment[member][0]]++;
				equipment[member][0] = index;
			} else {
				attackBonus[member] = (short) bonuses[index - 10];
				itemCounts[equipment[member][1]]++;
				equipment[member][1] = index; // 装兵器
			}
			return -1;
		}
		// 增加最高血或气
		else if (index == 8 || index == 9)
		{
			// Items 8 and 9 raise max HP or MP by 20%.
			if (index == 8)
				maxHp[member] = maxHp[member] * 120 / 100;
			if (index == 9)
				maxMp[member] = maxMp[member] * 120 / 100;
			return -1;
		} else {
			// 加血加气
			int amount = 0;
			// Restoring items are capped at what is missing; an HP restore returns its amount with
			// bit 0x8000 set.
			if (index == 0 || index == 2 || index == 3 || index == 6) {
				amount = 800;
				if (index == 2)
					amount = 1500;
				if (index == 6)
					amount = 2500;
				if (index == 3)
					amount = maxHp[member] * 30 / 100;
				if (maxHp[member] - hp[member] < amount)
					amount = (short) (maxHp[member] - hp[member]);
				hp[member] += amount;
				amount |= 0x8000;
			}
			if (index == 1 || index == 4 || index == 5 || index == 6
					|| index == 7) {
				amount = 1000;
				if (index == 5)
					amount = 3500;
				if (index == 6)
					amount = 2500;
				if (index == 7)
					amount = 500;
				if (index == 4)
					amount = maxMp[member] * 30 / 100;
				if (maxMp[member] - mp[member] < amount)
					amount = (short) (maxMp[member] - mp[member]);
				mp[member] += amount;
			}
			return (short) (amount);
		}
	}

	// 存档记录: 场景与地图、摄像机、进度标志、主角位置、金钱、
	// 两名队员的属性装备与绝技、物品数量、已完成事件列表
	public final boolean saveGame() {
		try {
			// Opening the store first means the delete cannot fail on a missing store, so the
			// store always ends up holding one record.
			RecordStore.openRecordStore("Hero", true).closeRecordStore();
			RecordStore.deleteRecordStore("Hero");
			RecordStore store = RecordStore.openRecordStore("Hero", true);

			ByteArrayOutputStream data = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(data);

			// The field order here must match loadGame exactly; DataOutputStream writes
			// big-endian.
			output.writeShort(sceneId);
			output.writeShort(mapId);
			output.writeShort(cameraX);
			output.writeShort(cameraY);
			output.writeBoolean(specialUnlocked);

			output.writeByte(MenuScreen.pendingLevelDigits);
			output.writeShort(MenuScreen.level);

			output.writeShort(eventCount);
			output.writeByte(storyProgress);
			output.writeByte(partySize);
			output.writeShort(heroX);
			output.writeShort(heroY);
			output.writeShort(heroDir);
			output.writeInt(money);
			// members

			for (int index = 0; index < 2; ++index) {
				output.writeInt(maxHp[index]);
				output.writeInt(hp[index]);
				output.writeInt(maxMp[index]);
				output.writeInt(mp[index]);
				output.writeInt(level[index]);
				output.writeInt(statPoints[index]);
				output.writeInt(totalExp[index]); // total
				output.writeInt(expProgress[index]);
				// equipments
				for (int slot = 0; slot < 2; ++slot)
					output.writeShort(equipment[index][slot]);
				output.writeShort(attackBonus[index]);
				output.writeShort(defenseBonus[index]);
				// skills
				output.writeShort(skillCounts[index]);
				for (short k = 0; k < skillCounts[index]; ++k)
					output.writeShort(learnedSkills[index][k]);
			}

			// inventory
			for (int index = 0; index < 50; ++index) {
				output.writeShort(itemCounts[index]);
			}
			// events
			output.writeShort(doneCount);
			for (short i = 0; i < doneCount; ++i)
				output.writeByte(doneIds[i]);

			data.flush();
			// commit contents
			byte[] contents = data.toByteArray();
			store.addRecord(contents, 0, contents.length);
			data.close();
			output.close();
			store.closeRecordStore();

			return true;
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Load game data from the record store
	 * 
	 * @return true for successfully load
	 */
	public final boolean loadGame() {
		RecordStore store = null;
		try {

			// Only the first record is read; an empty store returns false and leaves the game
			// state untouched.
			store = RecordStore.openRecordStore("Hero", true);

			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			if (enumeration.numRecords() == 0) { // no records
				enumeration.destroy();
				store.closeRecordStore();
				return false;
			}

			byte[] data = enumeration.nextRecord(); // read only one record

			ByteArrayInputStream input = new ByteArrayInputStream(data);
			DataInputStream dstream = new DataInputStream(input);

			// Fields are read in the order saveGame writes them; an error part-way returns false
			// with the fields read so far already applied.
			sceneId = dstream.readShort();
			mapId = dstream.readShort();
			cameraX = dstream.readShort();
			cameraY = dstream.readShort();
			specialUnlocked = dstream.readBoolean();
			MenuScreen.pendingLevelDigits = dstream.readByte();
			MenuScreen.level = dstream.readShort();
			eventCount = dstream.readShort();
			storyProgress = dstream.readByte();

			partySize = dstream.readByte();
			heroX = dstream.readShort();
			heroY = dstream.readShort();
			heroDir = dstream.readShort();
			money = dstream.readInt();

			for (int k = 0; k < 2; ++k) {
				maxHp[k] = dstream.readInt();
				hp[k] = dstream.readInt();
				maxMp[k] = dstream.readInt();
				mp[k] = dstream.readInt();
				level[k] = dstream.readInt();
				statPoints[k] = dstream.readInt();
				totalExp[k] = dstream.readInt();
				expProgress[k] = dstream.readInt();
				for (int i2 = 0; i2 < 2; ++i2)
					equipment[k][i2] = dstream.readShort();

				attackBonus[k] = dstream.readShort();
				defenseBonus[k] = dstream.readShort();
				skillCounts[k] = dstream.readShort();
				for (int l = 0; l < skillCounts[k]; ++l)
					learnedSkills[k][l] = dstream.readShort();
			}
			// inventory
			for (int item = 0; item < 50; ++item) {
				itemCounts[item] = dstream.readShort();
			}
			// event frame
			doneCount = dstream.readShort();
			for (int l = 0; l < doneCount; ++l) {
				doneIds[l] = dstream.readByte();
			}

			input.close();
			dstream.close();

			enumeration.destroy();

			store.closeRecordStore();
			return true;

		} catch (Exception e) {
			try {
				store.closeRecordStore();
			} catch (Exception e2) {
			}
		}
		return false;
	}

	public final void markDone(byte[] entry) {
		// Sets the done flag and records the id once; doneIds holds 200 ids and is saved with the
		// game.
		entry[5] |= 8;
		short n = 0;
		for (; n < doneCount; ++n) {
			if (doneIds[n] == entry[2])
				break;
		}
		if (n == doneCount)
			doneIds[doneCount++] = entry[2];
	}

	// 下一个出招
	public final void nextActiveMember() {
		// Moves to the next living member, wrapping past the end of the party.
		do {
			++activeMember;
			if (activeMember >= partySize) {
				activeMember = 0;
			}
		} while (memberSlots[activeMember] == -1);
	}

	public final void fillItemMenu(byte[] menu, byte[] parent) {
		// Shop lists come from the shop event: slot 11 is the count and slots 12 onward the item
		// indices. Each row shows name and price.
		for (byte i = 0; i < parent[11]; ++i) {
			menuItems[i] = texts[itemIds[parent[11 + i + 1]]] + "   "
					+ itemPrices[parent[11 + i + 1]];
			menu[11 + i * 2 + 1] = i;
			menu[11 + i * 2 + 2] = parent[11 + i + 1];
		}
		menu[11] = parent[11];
		menu[1] = parent[2];
		// Keeps the cursor in range when the list shrinks.
		if (cursor >= parent[11]) {
			cursor = 0;
			scrollTop = 0;
		}
	}

	public final void fillSellMenu(byte[] menu, byte[] parent) {
		message = "\u6ca1\u6709\u53ef\u5356\u7269\u54c1";
		byte count = 0;
		// The sell list holds every owned item; an empty list shows the sell message.
		for (byte i = 0; i < 50; ++i) {
			if (itemCounts[i] > 0) {
				menuItems[count] = texts[itemIds[i]] + ":" + itemCounts[i]
						+ "个";
				menu[11 + count * 2 + 1] = count;
				menu[11 + count * 2 + 2] = i;
				++count;
			}
		}
		menu[11] = count;
		menu[1] = parent[2];
		if (cursor >= count) {
			cursor = 0;
			scrollTop = 0;
		}
	}

	// 轮到谁操作
	public final void selectMemberTurn(byte[] entry) {
		int index;
		for (index = 0; index < partySize; ++index) {
			// Finds a living member who has not acted; with none left the enemy attacks (phase 5),
			// otherwise commands pass on.
			if (!(memberSlots[index] == -1 || (memberFlags[index] & 1) != 0))
				break;
		}

		// 如果没有成员可出招则轮到怪物
		if (index == partySize) {
			entry[7] = 5;
		} else {
			entry[7] = 1;
			nextActiveMember();
		}
	}

	public final int countAlive() {
		int count = 0;
		for (int i = 0; i < partySize; ++i) {
			if (memberSlots[i] == -1)
				continue;
			++count;
		}

		return count;
	}

	public final void healTarget(int amount) {
		lastDamage = (short) amount;
		// Heals targetMember by at most the missing HP and flags the result with bit 0x8000 for
		// the heal display.
		if (lastDamage > maxHp[targetMember] - this.hp[targetMember]) {
			lastDamage = (short) (maxHp[targetMember] - this.hp[targetMember]);
		}
		this.hp[targetMember] += lastDamage;
		lastDamage |= 0x8000; // mask for cure
	}

	public final void runTriggers(int targetScene, int targetStage) {
		for (int k = 0; k < triggers.length; ++k) {
			// Queues every not-done event listed for the given scene and stage; ids start at slot
			// 2 of each trigger record.
			if (targetScene == (triggers[k][0] & 0xff)
					&& targetStage == (triggers[k][1] & 0xff)) {
				for (int l = 0; l < triggers[k].length - 2; ++l) {
					byte[] event = findEntryById(triggers[k][2 + l]);
					if ((event[5] & 8) == 0)
						addEntry(event);
				}
			}
		}
	}

	static Display display;

	static GameScreen instance;

	short mapId; // 地图id
	short sceneId; // 场景id

	// 交互
	int lastKey = Canvas.KEY_NUM0; // 当前键盘状态
	boolean keyUp = true; // indicates whether a key is upping

	// 显示::文字
	static String[] texts = new String[200];
	/**
	 * Row texts for the current menu, indexed by the first byte of each menu pair.
	 */
	static String[] menuItems = new String[50];

	static Image tileSheet;
	static Image[] tiles; // 地图tiles

	// the absolute coordinates
	short cameraX;
	short cameraY;

	short mapRows; // 地图行数
	short mapCols; // 地图列数

	static short tileWidth = 16;
	static short tileHeight = 16;

	byte[] mapTiles;
	int floorTile;
	int spawnX, spawnY; // 主角创建时的坐标

	int mapMinX; // 地图X边际
	int mapMaxX;
	int mapMinY; // 地图Y边际
	int mapMaxY;

	/**
	 * Minimum distance, in pixels, the camera keeps between the hero and the view edge.
	 */
	short scrollMargin = 48; // 画面移动边际

	boolean needsRedraw;

	short effectCount; // 地图特效记录数
	/**
	 * Six shorts per effect record, so the 300-short array holds 50 records.
	 */
	int effectStride = 6;
	short[] effects = new short[300]; // 地图特效记录

	// 对话框
	static short DS_WIDTH = 168;
	static short DS_HEIGHT = 45;
	static short DS_Y = 158;
	static short DS_LINE_HEIGHT = 19;
	static short DS_PORTRAIT_X = 2;
	static short DS_TEXT_X = 20;
	static short DS_PORTRAIT_Y = 4;
	static short DS_LINES = 2;
	static short DS_LINE_CHARS = 9;
	static int textColor;

	// 菜单
	static short MB_FULLWIDTH = 175;
	static short MB_FULLHEIGHT = 203;
	static short MB_LINE_HEIGHT = 19;
	static short MB_OFFSETX = 20;
	static short menuTop;
	static int magicKey = -788529153;
	static int selectedColor = 255;
	static int normalColor;

	byte[][] triggers;
	short npcCount;
	/**
	 * Events loaded for the current map, searched by findEntryById after the active queue.
	 */
	byte[][] npcs = new byte[60][];
	short activeCount;
	/**
	 * Pending events; the topmost visible one receives keys and is drawn over the rest.
	 */
	byte[][] activeEntries = new byte[30][];
	short doneCount;
	/**
	 * Ids of finished events, marked done on every map load and saved with the game.
	 */
	byte[] doneIds = new byte[200];
	byte[][] zones = new byte[60][];
	short zoneCount;
	/**
	 * Snapshot of a battle event, taken when it starts and restored when it ends.
	 */
	byte[] savedEntry;

	// 敌人数据
	short[] enemyTiers;
	short[] enemyLevels;
	short[] nameIds;

	short[] spriteWidths = { 43, 34, 38, 35, 43 };
	short[] spriteHeights = { 43, 55, 42, 47, 32 };
	Image[] battleImages = new Image[2];

	// 战斗参数
	boolean busy;
	short frameCounter;
	/**
	 * Low 15 bits hold the last restore amount; bit 0x8000 marks an HP restore.
	 */
	short lastDamage;
	/**
	 * Selected menu row; 255 means cancel.
	 */
	int cursor; // 当前选项
	int scrollTop; // 第一个显示项目序号
	short rewardExp; // 战斗所得经验
	short battleTimer;
	short actionIndex;
	short currentSkill; // 当前使用的绝技
	int textPos;
	String message;
	int charIndex;
	/**
	 * Shop mode: 0 buy, 1 sell.
	 */
	int tradeMode;
	boolean critHit; // 是否暴击
	int enemyHp; // 当前怪物血量
	int randomBonus;

	static byte[] currentZone;
	static short pageSize;
	static short actionCount = 4;
	static Image heroImage;
	static Image companionImage;
	static short[] itemIds;
	static int[] itemPrices;

	byte[] passable;
	byte tileThreshold;
	byte tileBase;

	String[] partyNames = { "\u6155\u5bb9\u5929", "\u51b0\u83b2" };
	short partySize = 2;
	/**
	 * Slot -1 marks a dead member; battles restore the slots from savedMemberSlots at the end.
	 */
	int[] memberSlots = new int[2];
	int[] savedMemberSlots = new int[2];
	/**
	 * Bit 1 marks a member who has acted in this round.
	 */
	int[] memberFlags = new int[2];
	int activeMember; // 当前出招者
	int targetMember; // 被治疗者
	int targetIndex; // 被攻击者

	int[] maxHp = new int[2]; // 最高血
	int[] hp = new int[2];
	int[] maxMp = new int[2];
	int[] mp = new int[2];
	int[] level = new int[2]; // 等级
	int[] statPoints = new int[2];
	int[] totalExp = new int[2]; // 经验
	int[] expProgress = new int[2];
	int money;
	short[] itemCounts = new short[50];
	short[][] equipment = new short[2][2];
	short[] skillCounts = new short[2];
	short[] attackBonus = new short[2];
	short[] defenseBonus = new short[2];

	// skill sheet
	static short SK_ATTACK = 3;
	static short SK_HEAL = 4;
	static short SK_BLAST = 5;
	static short SK_SPIN = 6;
	static short SK_WAVE = 7;
	static short SK_FLAME = 8;
	static short SK_RESTORE = 9;
	static short SK_SUMMON = 10;
	/**
	 * Text index of each skill's name, indexed by skill id.
	 */
	static short[] skillNameIds = {
			0, 0, 0, 175,
			171, 176, 177, 178,
			179, 180, 181
	};
	short[][] learnedSkills = new short[2][10];
	short[] learnLevels = { // 正数为第一人, 负数为第二人
			0, 0, 0, 0,
			0, 14, 17, 22,
			27, -13, -22
	};

	short heroX; // 主角在地图中的X坐标
	short heroY; // 主角在地图中的Y坐标
	short heroDir;
	short moveStep;
	short animPhase;
	short heroW;
	short heroH;
	short hitOffsetX;
	short hitOffsetY;
	short hitW;
	short hitH;
	short stuckCount;

	boolean running;
	Thread thread;
	byte storyProgress;
	static short eventCount;
	boolean specialUnlocked;
	/**
	 * Flips after each failed sidestep so the next try uses the other side.
	 */
	boolean turnAround; // 避让时是否反向
}
