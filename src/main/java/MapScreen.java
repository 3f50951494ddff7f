/*
 * Runs the battlefield selection map: a cursor moves over 15 fixed points, and each paint
 * hit-tests it to set GameState.level, with a main menu drawn over the map when open. update marks
 * a frame ready, and paint draws the map layer only when update has run since the last paint. At
 * the end of each paint it sets painted, which handleKey needs before it accepts the next key.
 * Cursor, scroll, menu page and index, stats and level all live in the shared GameState, which the
 * constructor seeds from the current level before loading the map images. handleKey and
 * keyRepeated return a GameState code: a repaint request, a screen to switch to, or none.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * game, graphics2, directGraphics and frameCounter are inherited fields; the constructor sets
 * game, and paint sets the two graphics fields on each call.
 */
public class MapScreen extends Screen {
    /**
     * Set at the end of each paint and cleared by handleKey, so at most one key press is handled
     * per painted frame; keyRepeated does not check it.
     */
    boolean painted;
    /**
     * Holds firstCode or lastCode: update sets lastCode and paint resets it to firstCode, so the
     * map layer is drawn only on paints that follow an update.
     */
    int paintState;
    /**
     * 16 on screens taller than 128 pixels, else 0; added to the marker and cursor icon y, but not
     * to the hit test or the map image.
     */
    int yOffset;
    /**
     * 0 when idle; restoreHealth sets 1, and each map paint advances it to 7 and then back to 0,
     * so the rising text shows on seven paints.
     */
    int strengthFrame;
    private final byte firstCode = 0;
    private final byte lastCode = 1;
    String selectedName;
    Image mapImage;
    Image menuIcon;
    Image lockedImage;
    Image markerImage;
    Image tempImage;
    /**
     * Battlefield points; index i is level i + 1, so level 1 sits at (22, 117) and level 15 at
     * (64, 10).
     */
    private static byte[] xPositions = new byte[]{22, 69, 107, 85, 41, 26, 58, 101, 110, 75, 24, 52, 83, 114, 64};
    /**
     * These y values are unscrolled; drawing subtracts mapScroll and adds 16 plus yOffset.
     */
    private static byte[] yPositions = new byte[]{117, 114, 106, 94, 91, 76, 71, 70, 53, 45, 31, 25, 24, 14, 10};
    
    public int update() {
        // frameCounter advances only when a paint has used the previous update, so two updates
        // with no paint between them count one frame.
        if (this.paintState == firstCode) {
            super.frameCounter++;
        }
        this.paintState = lastCode;
        return GameState.CODE_REPAINT;
    }
    
    public void paint(Graphics g) {
        this.graphics2 = g;
        this.directGraphics = DirectUtils.getDirectGraphics(this.graphics2);
        
        // The map layer needs a prior update; the menu overlay further down is drawn on every
        // paint.
        if (this.paintState == lastCode) {
            // find the battlefield under the cursor
            for (int i = 0; i < 15; i++) {
                // A point is hit when cursorX is within 6 pixels of its x (strict bounds at 7). It
                // also needs cursorY above y - 2 and below y + 15, so the cursor sits just under the
                // point.
                boolean isInRange = (this.game.cursorX - 7 < xPositions[i] && this.game.cursorX + 7 > xPositions[i]);
                
                // A miss on x sets -1 and scanning goes on; a point matched on x but not y leaves
                // level as it was. Example: cursor (22, 120) against point 0 at (22, 117) passes x
                // (15 < 22 < 29) and y (122 > 117, 105 < 117), so level becomes 1 and the loop
                // stops.
                if (!isInRange) {
                    GameState.level = -1;
                } else if (this.game.cursorY + 2 <= yPositions[i] || this.game.cursorY - 15 >= yPositions[i]) {
                    continue;
                } else {
                    GameState.level = i + 1;
                    break;
                }
            }
            
            // The map is shifted up by mapScroll; the +16 balances its largest value of 28.
            this.graphics2.drawImage(this.mapImage, GameState.centerX, GameState.centerY - this.game.mapScroll + 16,
                    Graphics.VCENTER | Graphics.HCENTER);
            // A black panel 126 pixels wide and 16 rows high with an orange outline goes at the
            // top for the name, then a 12-row black strip along the bottom for the key labels.
            drawPanel(GameState.centerX - 64, GameState.centerY - 64, 16);
            this.graphics2.setColor(0);
            this.graphics2.fillRect(GameState.centerX - 64, GameState.centerY + 52, GameState.screenWidth, 12);
            this.graphics2.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            // 16777215 is 0xFFFFFF, white.
            this.graphics2.setColor(16777215);
            
            if (GameState.level == -1) {
                this.graphics2.drawString("\u8fd9\u91cc\u4e0d\u662f\u4e00\u4e2a\u6218\u573a ", 
                        GameState.centerX, GameState.centerY - 61,
                        Graphics.TOP | Graphics.HCENTER);
            } else if (GameState.level == 15 && this.game.battleCount < 189) {
                // Point 15 stays closed until battleCount reaches 189; handleKey applies the same
                // 189 test before letting it be entered.
                this.graphics2.drawString("\u4f60\u4ecd\u7136\u4e0d\u80fd ", 
                        GameState.centerX, GameState.centerY - 61,
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                // Point 15 gets lockedImage at its exact x; every other point gets markerImage one
                // pixel to the left.
                if (GameState.level != 15) {
                    this.graphics2.drawImage(this.markerImage, 
                            xPositions[GameState.level - 1] - 1, 
                            yPositions[GameState.level - 1] - this.game.mapScroll + 16 + this.yOffset,
                            Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    this.graphics2.drawImage(this.lockedImage, 
                            xPositions[GameState.level - 1], 
                            yPositions[GameState.level - 1] - this.game.mapScroll + 16 + this.yOffset,
                            Graphics.VCENTER | Graphics.HCENTER);
                }
                
                // levelNames uses the same level - 1 index as the point tables.
                this.selectedName = GameState.levelNames[GameState.level - 1];
                this.graphics2.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                this.graphics2.setColor(255, 255, 255);
                this.graphics2.drawString(this.selectedName, GameState.centerX, 
                        GameState.centerY - 61, Graphics.TOP | Graphics.HCENTER);
                // The bottom-left label appears only when an open point is under the cursor; the
                // bottom-right label after this block is drawn in every case.
                this.graphics2.drawString("\u9009\u62e9", GameState.centerX - 62, 
                        GameState.centerY + 62, Graphics.BOTTOM | Graphics.LEFT);
            }
            
            this.graphics2.drawString("\u4e3b\u83dc\u5355", GameState.centerX + 62, 
                    GameState.centerY + 62, Graphics.BOTTOM | Graphics.RIGHT);
            // Anchored by its bottom centre, so the icon's tip lands on cursorY after the same
            // scroll shift as the map.
            this.graphics2.drawImage(this.menuIcon, this.game.cursorX, 
                    this.game.cursorY + this.yOffset - this.game.mapScroll + 16,
                    Graphics.BOTTOM | Graphics.HCENTER);
            
            if (this.strengthFrame > 0) {
                // The text rises 3 pixels per paint: the offset 23 - 3 * strengthFrame runs from
                // 20 at frame 1 to 2 at frame 7, with no yOffset added.
                this.graphics2.drawString("\u52a0\u4f53\u529b", this.game.cursorX, 
                        this.game.cursorY - this.game.mapScroll + 23 - this.strengthFrame * 3,
                        Graphics.BOTTOM | Graphics.LEFT);
                if (this.strengthFrame == 7) {
                    this.strengthFrame = 0;
                } else {
                    this.strengthFrame++;
                }
            }
        }
        
        // menuOpen 1 overlays the menu even on paints where the map layer was skipped.
        if (this.game.menuOpen == 1) {
            this.game.drawMenu(this.graphics2, this.game.menuPage, this.game.menuIndex, 1);
        }
        
        // Lets handleKey accept one key and rearms paintState for the next update.
        this.painted = true;
        this.paintState = firstCode;
    }
    
    /**
     * In MIDP, drawRect(x, y, 127, height - 1) covers 128 by height pixels, so the outline runs
     * one pixel past the 126-wide fill on the right.
     */
    public void drawPanel(int x, int y, int height) {
        this.graphics2.setColor(0, 0, 0);
        this.graphics2.fillRect(x, y, 126, height);
        this.graphics2.setColor(255, 192, 0);
        this.graphics2.drawRect(x, y, 127, height - 1);
    }
    
    public int handleKey(int key, int keyCode) {
        // Keys that arrive before the next paint are dropped, because each accepted key clears
        // painted.
        if (this.painted) {
            this.painted = false;
            
            // menuOpen 0 means the map cursor is active; any other value routes keys to the menu
            // chosen by menuPage.
            if (this.game.menuOpen == 0) {
                // key is matched against the MIDP digit codes 50, 52, 53, 54 and 56 (the 2, 4, 5,
                // 6 and 8 keys) and against negative codes that share their cases.
                switch (key) {
                    case -7:
                        this.game.playBgm();
                        this.game.menuOpen = 1;
                        return GameState.CODE_REPAINT;
                        
                    case -6:
                    case -5:
                    case 53:
                        this.game.confirmSelect();
                        // screen to open for the selected battlefield
                        switch (GameState.level) {
                            // Points 1 to 5, 6 to 11 and 12 to 14 open three battle states; a miss
                            // (-1) or a closed point 15 leaves the switch and returns CODE_NONE.
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                return GameState.STATE_BATTLE_1;
                                
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                                return GameState.STATE_BATTLE_2;
                                
                            case 12:
                            case 13:
                            case 14:
                                return GameState.STATE_BATTLE_3;
                                
                            case 15:
                                if (this.game.battleCount >= 189) {
                                    return GameState.STATE_BATTLE_3;
                                }
                                break;
                        }
                        break;
                        
                    case -4:
                    case 54:
                        moveRight();
                        // restoreHealth may fire on any step, and the repaint returned here shows
                        // its text.
                        restoreHealth();
                        return GameState.CODE_REPAINT;
                        
                    case -3:
                    case 52:
                        moveLeft();
                        restoreHealth();
                        return GameState.CODE_REPAINT;
                        
                    case -2:
                    case 56:
                        moveDown();
                        restoreHealth();
                        return GameState.CODE_REPAINT;
                        
                    case -1:
                    case 50:
                        moveUp();
                        restoreHealth();
                        return GameState.CODE_REPAINT;
                        
                    default:
                        break;
                }
            } else {
                // menuPage 0 is the six-entry main menu; every other page goes to handleMenuPage.
                switch (this.game.menuPage) {
                    case 0:
                        switch (key) {
                            case -7:
                                this.game.quitGame();
                                break;
                                
                            case -6:
                            case -5:
                            case 53:
                                // After an unlisted menuIndex, control falls through to
                                // quitGame below.
                                switch (this.game.menuIndex) {
                                    // Index 0 returns to the map cursor; 2 and 3 open pages 1 and
                                    // 2 at their first entry; 4 opens page 3 without resetting
                                    // menuIndex.
                                    case 0:
                                        this.game.menuOpen = 0;
                                        return GameState.CODE_REPAINT;
                                        
                                    case 1:
                                        this.game.playBgm();
                                        return GameState.STATE_STATUS;
                                        
                                    case 2:
                                        this.game.menuPage = 1;
                                        this.game.menuIndex = 0;
                                        return GameState.CODE_REPAINT;
                                        
                                    case 3:
                                        this.game.menuPage = 2;
                                        this.game.menuIndex = 0;
                                        return GameState.CODE_REPAINT;
                                        
                                    case 4:
                                        this.game.menuPage = 3;
                                        return GameState.CODE_REPAINT;
                                        
                                    case 5:
                                        break;
                                }
                                this.game.quitGame();
                                break;
                                
                            case -2:
                            case 56:
                                // Moves down with wrap, so 5 becomes 0; no repaint code is
                                // returned here, so the result is CODE_NONE.
                                this.game.menuIndex = (this.game.menuIndex + 1) % 6;
                                break;
                                
                            case -1:
                            case 50:
                                // Adding 5 mod 6 steps back one without a negative remainder: 0
                                // becomes 5 and 3 becomes 2.
                                this.game.menuIndex = (this.game.menuIndex + 5) % 6;
                                break;
                        }
                        break;
                        
                    default:
                        return handleMenuPage(key);
                }
            }
        }
        return GameState.CODE_NONE;
    }
    
    /**
     * This is the same cursor movement as handleKey, but with no painted check, so a held key keeps
     * moving.
     */
    public int keyRepeated(int keyCode) {
        // Only cursor movement repeats; while the menu is open, held keys do nothing.
        if (this.game.menuOpen == 0) {
            switch (keyCode) {
                case -4:
                case 54:
                    moveRight();
                    restoreHealth();
                    return GameState.CODE_REPAINT;
                    
                case -3:
                case 52:
                    moveLeft();
                    restoreHealth();
                    return GameState.CODE_REPAINT;
                    
                case -2:
                case 56:
                    moveDown();
                    restoreHealth();
                    return GameState.CODE_REPAINT;
                    
                case -1:
                case 50:
                    moveUp();
                    restoreHealth();
                    return GameState.CODE_REPAINT;
            }
        }
        return GameState.CODE_NONE;
    }
    
    private void moveUp() {
        this.game.playSfx();
        // Any value above 15 drops by 5, so 17 becomes 12; only a value at or below 15 is pinned
        // to 15.
        if (this.game.cursorY > 15) {
            this.game.cursorY -= 5;
        } else {
            this.game.cursorY = 15;
        }
        
        // The scroll follows cursorY from 51 to 78 (cursorY 60 gives 10) and is held at 0 above and
        // 28 below.
        if (this.game.cursorY > 50 && this.game.cursorY < 79) {
            this.game.mapScroll = this.game.cursorY - 50;
        } else if (this.game.cursorY > 50) {
            this.game.mapScroll = 28;
        } else {
            this.game.mapScroll = 0;
        }
    }
    
    private void moveDown() {
        this.game.playSfx();
        // Likewise 124 becomes 129; only a value at or above 125 is pinned to 125.
        if (this.game.cursorY < 125) {
            this.game.cursorY += 5;
        } else {
            this.game.cursorY = 125;
        }
        
        // Same mapping as in moveUp: cursorY 80 gives 28 and 45 gives 0.
        if (this.game.cursorY > 50 && this.game.cursorY < 79) {
            this.game.mapScroll = this.game.cursorY - 50;
        } else if (this.game.cursorY > 50) {
            this.game.mapScroll = 28;
        } else {
            this.game.mapScroll = 0;
        }
    }
    
    private void moveLeft() {
        this.game.playSfx();
        // cursorX is pinned to 3 only once it is at or below 3, so 4 steps to -1.
        if (this.game.cursorX > 3) {
            this.game.cursorX -= 5;
        } else {
            this.game.cursorX = 3;
        }
    }
    
    private void moveRight() {
        this.game.playSfx();
        // 125 steps to 130; the pin to 126 applies only from 126 up.
        if (this.game.cursorX < 126) {
            this.game.cursorX += 5;
        } else {
            this.game.cursorX = 126;
        }
    }
    
    public void restoreHealth() {
        // When chance(3) is true, 30 is added to stats[0] and capped at stats[6], so 90 with a cap
        // of 100 ends at 100.
        if (this.game.chance(3)) {
            // Starts the rising text that paint draws and counts down.
            this.strengthFrame = 1;
            this.game.stats[0] += 30;
            if (this.game.stats[0] > this.game.stats[6]) {
                this.game.stats[0] = this.game.stats[6];
            }
            this.game.playBgm();
        }
    }
    
    /**
     * menuOpen becomes game.menuOpen, so callers choose whether the screen opens on the map cursor
     * or on the menu.
     */
    public MapScreen(GameState gameState, int menuOpen) {
        this.game = gameState;
        this.game.menuOpen = menuOpen;
        this.game.menuIndex = 0;
        // Level 0 becomes 1, so the cursor placement below starts on the first point.
        if (GameState.level == 0) {
            GameState.level = 1;
        }
        
        super.frameCounter = 0;
        this.game.frameDelay = 50;
        this.strengthFrame = 0;
        this.paintState = firstCode;
        
        // On taller screens the marker and cursor are drawn 16 pixels lower.
        if (GameState.screenHeight > 128) {
            this.yOffset = 16;
        } else {
            this.yOffset = 0;
        }
        
        // Integer maths from left to right forms the product before halving; stats[5] = 10 gives
        // 10 * 3 * 110 / 2 = 1650.
        this.game.stats[10] = this.game.stats[5] * 3 * (this.game.stats[5] + 100) / 2;
        
        // Puts the cursor on the current point. Points 1 to 8 have y of 70 or more and start with
        // scroll 28, later points with 0; the move methods give a different value for the same y
        // (70 gives 20 there).
        if (GameState.level > 0) {
            this.game.cursorX = xPositions[GameState.level - 1];
            this.game.cursorY = yPositions[GameState.level - 1];
            
            if (GameState.level > 8) {
                this.game.mapScroll = 0;
            } else {
                this.game.mapScroll = 28;
            }
        }
        
        InputStream mapStream = null;
        
        try {
            mapStream = this.getClass().getResourceAsStream("/map.dat");
            // map.dat holds four images back to back: 2947, then 2947 + 294 = 3241, + 198 = 3439,
            // + 186 = 3625, which fills the buffer exactly.
            byte[] mapData = new byte[3625];
            GameState.readAll(mapStream, mapData);
            mapStream.close();
            this.mapImage = Image.createImage(mapData, 0, 2947);
            this.lockedImage = Image.createImage(mapData, 2947, 294);
            this.menuIcon = Image.createImage(mapData, 3241, 198);
            this.markerImage = Image.createImage(mapData, 3439, 186);
        } catch (Exception ex) {
            // On failure the error is printed, and any image not yet created stays null.
            System.out.println(ex);
        } finally {
            // Closes the stream when an exception skipped the close inside try.
            try {
                if (mapStream != null) {
                    mapStream.close();
                }
            } catch (Exception ex) {}
        }
        
        InputStream tempStream = null;
        
        try {
            tempStream = this.getClass().getResourceAsStream("/battle/img_tempuse.dat");
            byte[] tempData = new byte[792];
            GameState.readAll(tempStream, tempData);
            tempStream.close();
            // Only the last 212 bytes, offsets 580 to 792, become tempImage; errors here are
            // ignored and leave it null.
            this.tempImage = Image.createImage(tempData, 580, 212);
        } catch (Exception ex) {
        } finally {
            try {
                if (tempStream != null) {
                    tempStream.close();
                }
            } catch (Exception ex) {}
        }
        
        // Sounds are set up last, after both loads, whether or not they succeeded.
        this.game.initSounds();
    }
}
