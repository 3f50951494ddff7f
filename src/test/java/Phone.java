import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet as MicroEmulator's Headless does (its record store in memory) on a 128 x
 * 160 screen, and plays on the emulator's event thread as the phone does: keys, then run and
 * paint into an off-screen image.
 */
public abstract class Phone {
    MIDlet midlet;
    GameState game;
    Graphics screen;

    interface Steps {
        void play() throws Exception;
    }

    @Before
    public void start() throws Exception {
        Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "128", "160", "Jangbi" });
        for (int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof Jangbi); i++) {
            Thread.sleep(20);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        // The canvas the constructor sets may become current a little after the MIDlet does.
        for (int i = 0; i < 100 && !(Display.getDisplay(midlet).getCurrent() instanceof GameState); i++) {
            Thread.sleep(20);
        }
        game = (GameState) Display.getDisplay(midlet).getCurrent();
        screen = Image.createImage(128, 160).getGraphics();
    }

    @After
    public void stop() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            onPhone(new Steps() {
                public void play() {
                    game.quitGame();
                }
            });
        }
    }

    /**
     * Runs the steps on the event thread, where the game's own frames are queued behind them.
     */
    void onPhone(final Steps steps) throws Exception {
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    steps.play();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            while (!done[0]) {
                done.wait(60000);
            }
        }
        if (failure[0] instanceof Exception) {
            throw (Exception) failure[0];
        }
        if (failure[0] != null) {
            throw (Error) failure[0];
        }
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            game.run();
            game.paint(screen);
        }
    }

    /**
     * Each key is pressed, then one frame runs and paints.
     */
    void press(int... keys) {
        for (int key : keys) {
            game.keyPressed(key);
            frames(1);
        }
    }

    Screen current() throws Exception {
        Field state = GameState.class.getDeclaredField("state");
        state.setAccessible(true);
        return (Screen) state.get(game);
    }

    /**
     * From the title into the first battle's fight, with only enemy 0 on the field, standing in
     * reach in front of the hero.
     */
    BattleScene fight() throws Exception {
        press(-5, -5);
        BattleScene battle = (BattleScene) current();
        frames(11);
        press(-5);
        while (battle.state2 != 2) {
            frames(1);
        }
        game.slots[4] = 15;
        for (int i = 1; i < 5; i++) {
            battle.enemyHp[i] = -1;
        }
        battle.heroState[0] = 0;
        battle.enemyType[0] = 0;
        inReach(battle);
        return battle;
    }

    void inReach(BattleScene battle) {
        battle.facingLeft = 0;
        battle.enemyX[0] = battle.heroX[0] + 20;
        battle.enemyY[0] = battle.heroY[0];
        battle.enemyState[0] = 0;
    }
}
