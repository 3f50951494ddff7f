import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The hero's status from the map menu's 状态: the figures the save record keeps and the kept
 * items. 返回 (-7) goes back to the map with its menu open.
 */
public class StatusMenu extends Screen {

    public int update() {
        return GameState.CODE_REPAINT;
    }

    public void paint(Graphics g) {
        int[] stats = this.game.stats;
        int[] slots = this.game.slots;
        String[] lines = {
            "等级 " + stats[5] + "   杀死 " + stats[13],
            "体力 " + stats[0] + "/" + stats[6],
            "攻击 " + (stats[3] + slots[72]) + "   防御 " + (stats[4] + slots[73]),
            "经验 " + stats[9] + "/" + stats[10]
        };
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameState.screenWidth, GameState.centerY + 64);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(255, 255, 255);
        g.drawString("状态", GameState.centerX, GameState.centerY - 62, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], GameState.centerX - 60, GameState.centerY - 48 + i * 13,
                    Graphics.TOP | Graphics.LEFT);
        }
        // The kept items, two to a row; 99 is an empty slot.
        for (int i = 0; i < 6; i++) {
            if (slots[64 + i] != 99) {
                this.game.selectWeapon(slots[64 + i]);
                g.drawString(this.game.weaponName, GameState.centerX - 60 + (i % 2) * 62,
                        GameState.centerY + 6 + (i / 2) * 13, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.drawString("返回", GameState.screenWidth - 3, (GameState.centerY + 64) - (12 + 1),
                Graphics.RIGHT | Graphics.TOP);
    }

    public int handleKey(int key, int keyCode) {
        if (key == -7) {
            return GameState.STATE_MAP_MENU;
        }
        return GameState.CODE_NONE;
    }

    public StatusMenu(GameState gameState) {
        this.game = gameState;
        // totals the kept items' bonuses into slots[72] and slots[73]
        this.game.sumItemBonuses();
    }
}
