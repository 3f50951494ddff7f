import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game. GameState keeps the current one in state and calls its hooks: update
 * from run, the others from its own methods of the same name, handleKey from keyPressed.
 * GameState.CODE_REPAINT from update asks for a repaint and from a key hook means the key was
 * taken; CODE_NONE means nothing, and any other value is the next screen for
 * GameState.setScreen.
 */
public abstract class Screen {
    GameState game;
    int frameCounter;
    int state2;
    Graphics g;
    Graphics graphics2;
    DirectGraphics directGraphics;

    public abstract int update();

    public abstract void paint(Graphics graphics);

    public abstract int handleKey(int keyCode, int gameAction);

    /**
     * A held key; screens that take no repeats leave it at CODE_NONE.
     */
    public int keyRepeated(int keyCode) {
        return GameState.CODE_NONE;
    }

    /**
     * Keys of the menu pages that the map and the title share: options (menuPage 1), help (2)
     * and about (3). Returns CODE_REPAINT when a key was acted on and CODE_NONE when it was
     * ignored.
     */
    int handleMenuPage(int key) {
        switch (this.game.menuPage) {
            case 1:
                switch (key) {
                    case -6:
                    case -5:
                    case 53:
                        switch (this.game.menuIndex) {
                            case 0:
                                if (GameState.lightOn == 1) {
                                    DeviceControl.setLights(0, 0);
                                    GameState.lightOn = 0;
                                } else {
                                    DeviceControl.setLights(0, 100);
                                    GameState.lightOn = 1;
                                }
                                return GameState.CODE_REPAINT;

                            case 1:
                                if (GameState.soundOn == 1) {
                                    GameState.soundOn = 0;
                                } else {
                                    GameState.soundOn = 1;
                                }
                                return GameState.CODE_REPAINT;

                            case 2:
                                if (GameState.vibrateOn == 1) {
                                    GameState.vibrateOn = 0;
                                } else {
                                    GameState.vibrateOn = 1;
                                }
                                return GameState.CODE_REPAINT;

                            case 3:
                                this.game.menuPage = 0;
                                this.game.menuIndex = 0;
                                return GameState.CODE_REPAINT;
                        }
                        this.game.menuPage = 0;
                        this.game.menuIndex = 0;
                        return GameState.CODE_REPAINT;

                    case -2:
                    case 56:
                        // In this menu the keys keep menuIndex between 0 and 2 without
                        // wrap-around.
                        if (this.game.menuIndex < 2) {
                            this.game.menuIndex++;
                        }
                        break;

                    case -1:
                    case 50:
                        if (this.game.menuIndex > 0) {
                            this.game.menuIndex--;
                        }
                        break;

                    case -7:
                        this.game.menuPage = 0;
                        this.game.menuIndex = 0;
                        return GameState.CODE_REPAINT;
                }
                break;

            case 2:
                switch (key) {
                    case -6:
                        // Both soft keys step forward through three entries, wrapping 2
                        // back to 0.
                        this.game.menuIndex = (this.game.menuIndex + 1) % 3;
                        break;

                    case -5:
                        this.game.menuIndex = (this.game.menuIndex + 1) % 3;
                        break;

                    case -7:
                        this.game.menuPage = 0;
                        this.game.menuIndex = 0;
                        break;
                }
                return GameState.CODE_REPAINT;

            case 3:
                if (key == -7) {
                    this.game.menuPage = 0;
                    return GameState.CODE_REPAINT;
                }
                break;
        }
        return GameState.CODE_NONE;
    }
}
