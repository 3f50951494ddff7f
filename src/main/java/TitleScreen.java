import javax.microedition.lcdui.Graphics;

/**
 * The title's main menu over GameState.mainMenuItems, the screen the program starts on. While
 * menuPage is 1, 2 or 3 it shows the options, help and about pages as the map's menu does.
 */
public class TitleScreen extends Screen {

    public int update() {
        return GameState.CODE_REPAINT;
    }

    public void paint(Graphics g) {
        this.game.drawBackground(g);
        // Types 1 to 3 draw their own pages and leave the list unread.
        this.game.drawMenu(g, this.game.menuPage, this.game.menuIndex, GameState.mainMenuItems);
    }

    public int handleKey(int key, int keyCode) {
        if (this.game.menuPage != 0) {
            return handleMenuPage(key);
        }
        switch (key) {
            case -7:
                this.game.quitGame();
                break;

            case -6:
            case -5:
            case 53:
                switch (this.game.menuIndex) {
                    case 0:
                        this.game.resetGame();
                        return GameState.STATE_MAP;

                    case 1:
                        // With nothing ever saved the title stays.
                        if (this.game.continueGame() == 1) {
                            return GameState.STATE_MAP;
                        }
                        return GameState.CODE_REPAINT;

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
                        this.game.quitGame();
                        break;
                }
                break;

            case -2:
            case 56:
                this.game.menuIndex = (this.game.menuIndex + 1) % 6;
                return GameState.CODE_REPAINT;

            case -1:
            case 50:
                this.game.menuIndex = (this.game.menuIndex + 5) % 6;
                return GameState.CODE_REPAINT;
        }
        return GameState.CODE_NONE;
    }

    /**
     * selected is the entry highlighted first: 0, 新游戏, at start and 1, 继续游戏, after a lost
     * battle.
     */
    public TitleScreen(GameState gameState, int selected) {
        this.game = gameState;
        this.game.menuPage = 0;
        this.game.menuIndex = selected;
    }
}
