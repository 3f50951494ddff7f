/*
 * Plays each job of the game from the title with real key codes on the emulated phone. Each test
 * runs inside onPhone, so its presses and frames run on the event thread the game uses. On the
 * title, -2 steps menuIndex forward, wrapping 5 to 0, -1 steps it back and -5 selects the entry.
 * Most battle tests start from fight, which leaves one enemy standing in reach. Several tests set
 * fields before acting, so the asserted change can only come from the code under test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/**
 * One test a job, played through the keys from the title on.
 */
public class JobsTest extends Phone {

    @Test
    public void startsOnTheTitleMenu() throws Exception {
        onPhone(() -> {
            frames(1);
            // A fresh start shows the title with its first entry, 新游戏, highlighted, as the title's
            // constructor is given 0 at start.
            assertTrue(current() instanceof TitleScreen);
            assertEquals(0, game.menuPage);
            assertEquals(0, game.menuIndex);
        });
    }

    @Test
    public void newGameOpensTheMapOnTheFirstBattlefield() throws Exception {
        onPhone(() -> {
            // Level and hero level are set away from their new-game values, so only resetGame,
            // which entry 0 calls, can bring both back to 1.
            game.stats[5] = 9;
            GameState.level = 6;
            press(-5);
            assertTrue(current() instanceof MapScreen);
            assertEquals(1, GameState.level);
            assertEquals(1, game.stats[5]);
            assertEquals("新野", ((MapScreen) current()).selectedName);
        });
    }

    @Test
    public void continueLoadsTheSavedGameAndStaysWithNoneSaved() throws Exception {
        onPhone(() -> {
            // -2 moves to 继续游戏 at index 1; with nothing in the in-memory record store,
            // continueGame does not return 1 and the title stays.
            press(-2, -5);
            assertTrue(current() instanceof TitleScreen);
            // After a save with level 7 and 40 kills and then a reset, the same entry, still
            // selected, loads those values back and opens the map.
            GameState.level = 7;
            game.stats[13] = 40;
            game.saveRecord();
            game.resetGame();
            press(-5);
            assertTrue(current() instanceof MapScreen);
            assertEquals(7, GameState.level);
            assertEquals(40, game.stats[13]);
        });
    }

    @Test
    public void optionsToggleLightSoundAndVibrate() throws Exception {
        onPhone(() -> {
            // The flags are static and keep their values between tests, so each toggle is checked
            // against the value found; 1 - x holds for flags of 0 or 1.
            int light = GameState.lightOn;
            int sound = GameState.soundOn;
            int vibrate = GameState.vibrateOn;
            // Two steps reach index 2, which opens menuPage 1 with menuIndex 0 on the light entry.
            press(-2, -2, -5);
            assertEquals(1, game.menuPage);
            press(-5);
            assertEquals(1 - light, GameState.lightOn);
            press(-2, -5);
            assertEquals(1 - sound, GameState.soundOn);
            // The last -2 finds menuIndex already at 2, and the options page stops there instead
            // of wrapping.
            press(-2, -5, -2);
            assertEquals(1 - vibrate, GameState.vibrateOn);
            assertEquals(2, game.menuIndex);
            press(-7);
            assertEquals(0, game.menuPage);
        });
    }

    @Test
    public void helpTurnsItsPages() throws Exception {
        onPhone(() -> {
            // Index 3 opens help, whose soft keys cycle three pages: -6 gives 1, then two -5 give
            // 2 and wrap to 0.
            press(-2, -2, -2, -5);
            assertEquals(2, game.menuPage);
            assertEquals(0, game.menuIndex);
            press(-6);
            assertEquals(1, game.menuIndex);
            press(-5, -5);
            assertEquals(0, game.menuIndex);
            press(-7);
            assertEquals(0, game.menuPage);
        });
    }

    @Test
    public void aboutShowsAndGoesBack() throws Exception {
        onPhone(() -> {
            // -1 steps back from 0 to 5 and then to 4, the about entry; on menuPage 3 only -7
            // acts, and it leaves menuIndex at 4.
            press(-1, -1, -5);
            assertEquals(3, game.menuPage);
            press(-5);
            assertEquals(3, game.menuPage);
            press(-7);
            assertEquals(0, game.menuPage);
            assertEquals(4, game.menuIndex);
        });
    }

    @Test
    public void exitFromTheTitleTheMapMenuAndThePauseMenuBringsUpTheLauncher() throws Exception {
        // Each exit ends the MIDlet, so start relaunches it before the next path: from the title,
        // from the map's menu opened by -7, and from a fight's pause menu.
        exitThrough(() -> press(-1));
        start();
        exitThrough(() -> press(-5, -7, -1));
        start();
        exitThrough(() -> {
            fight();
            press(-7, -1);
        });
    }

    /**
     * Takes the steps to the menu's 退出, selects it, and waits for the emulator's launcher.
     */
    private void exitThrough(Steps toExit) throws Exception {
        onPhone(() -> {
            toExit.play();
            game.keyPressed(-5);
        });
        // Polls up to 100 times, 20 ms apart, until the MIDlet is no longer current.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(20);
        }
        // A second notifyDestroyed, as the menus once made, would follow at once and undo it.
        Thread.sleep(200);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void mapCursorNamesBattlefieldsAndLevel15StaysLocked() throws Exception {
        onPhone(() -> {
            press(-5);
            MapScreen map = (MapScreen) current();
            // The map takes held keys through keyRepeated. Three -4 leave level at -1, and one
            // more -4 with three -1 lands on battlefield 5, 江夏.
            for (int key : new int[] { -4, -4, -4 }) {
                game.keyRepeated(key);
            }
            frames(1);
            assertEquals(-1, GameState.level);
            for (int key : new int[] { -4, -1, -1, -1 }) {
                game.keyRepeated(key);
            }
            frames(1);
            assertEquals(5, GameState.level);
            assertEquals("江夏", map.selectedName);
            for (int i = 0; i < 4; i++) {
                game.keyRepeated(-4);
            }
            for (int i = 0; i < 17; i++) {
                game.keyRepeated(-1);
            }
            frames(1);
            assertEquals(15, GameState.level);
            // On battlefield 15, selecting keeps the map while battleCount is 188 and opens the
            // battle once it is 189.
            game.battleCount = 188;
            press(-5);
            assertTrue(current() instanceof MapScreen);
            game.battleCount = 189;
            press(-5);
            assertTrue(current() instanceof BattleScene);
        });
    }

    @Test
    public void statusOpensFromTheMapMenuAndReturnsToIt() throws Exception {
        onPhone(() -> {
            // -5 starts a new game, -7 opens the map menu, -2 moves to its second entry and -5
            // opens status. StatusMenu ignores -5, and its -7 returns STATE_MAP_MENU, so the map
            // comes back with menuOpen at 1.
            press(-5, -7, -2, -5);
            assertTrue(current() instanceof StatusMenu);
            press(-5);
            assertTrue(current() instanceof StatusMenu);
            press(-7);
            assertTrue(current() instanceof MapScreen);
            assertEquals(1, game.menuOpen);
        });
    }

    @Test
    public void battlefieldLoadsTheBattleAndItsIntro() throws Exception {
        onPhone(() -> {
            // The second -5 opens the first battlefield. The battle starts in state2 13 and
            // reaches 0 after nine frames, by which time every image it uses must be loaded.
            press(-5, -5);
            BattleScene battle = (BattleScene) current();
            assertEquals(13, battle.state2);
            frames(9);
            assertEquals(0, battle.state2);
            Image[][] loaded = { battle.enemyBodyImgs, battle.enemyArmImgs, battle.enemyLegImgs,
                battle.enemyFxImgs, battle.hitImgs, battle.heroImgs, battle.skillImgs, battle.faceImgs,
                battle.loadingImgs, battle.numberImgs, battle.bannerImgs,
                { battle.effectImgs[0], battle.effectImgs[1], battle.ddrImgs[0], battle.ddrImgs[1],
                    battle.ddrImgs[2], battle.hpBarImgs[0], battle.hpBarImgs[1], battle.bgImg,
                    battle.battleSheet, battle.comboImg, battle.countImg, battle.skillEffectImg } };
            for (Image[] images : loaded) {
                for (Image image : images) {
                    assertNotNull(image);
                }
            }
            // One more frame shows the battlefield's name; -7 then leaves for the map.
            frames(1);
            assertEquals("新野", battle.currentText);
            press(-7);
            assertTrue(current() instanceof MapScreen);
        });
    }

    @Test
    public void punchLowersAnEnemysHpAndAKillEarnsExperience() throws Exception {
        onPhone(() -> {
            BattleScene battle = fight();
            battle.enemyHp[0] = 200;
            press(49);
            // The expected 200 - 15 / 2 is 193, because integer division drops the half point.
            assertEquals(200 - 15 / 2, battle.enemyHp[0]);
            int kills = game.stats[13];
            // At 1 HP the next punch kills. inReach puts the enemy back in front of the hero, and
            // after 15 frames its HP reads -1, one kill is added and experience stands at 12, what
            // one type-0 enemy earns.
            battle.enemyHp[0] = 1;
            inReach(battle);
            press(49);
            frames(15);
            assertEquals(-1, battle.enemyHp[0]);
            assertEquals(kills + 1, game.stats[13]);
            assertEquals(12, game.stats[9]);
        });
    }

    @Test
    public void arrowVolleyTakesTenPlusLevelFromAStandingEnemy() throws Exception {
        onPhone(() -> {
            BattleScene battle = fight();
            battle.enemyHp[0] = 50;
            // The volley takes 10 plus the hero level stats[5]; at level 1 that is 11, leaving 39,
            // and nine frames bring the fight back to state2 2.
            press(42);
            frames(9);
            assertEquals(2, battle.state2);
            assertEquals(50 - 10 - game.stats[5], battle.enemyHp[0]);
        });
    }

    @Test
    public void pauseMenuOpensAndResumes() throws Exception {
        onPhone(() -> {
            BattleScene battle = fight();
            // -7 pauses into state2 15, and -5 resumes to 2.
            press(-7);
            assertEquals(15, battle.state2);
            press(-5);
            assertEquals(2, battle.state2);
        });
    }

    @Test
    public void winningAllFifteenShowsTheResultsAddsTheScoreAndSaves() throws Exception {
        onPhone(() -> {
            BattleScene battle = fight();
            // With slots[5] set to 14, one punch on the lone enemy at 1 HP wins. The loop waits up
            // to 20 frames for results state 12, and a new game's score must then be 15 plus the
            // battle's bonusScore.
            game.slots[5] = 14;
            battle.enemyHp[0] = 1;
            press(49);
            for (int i = 0; i < 20 && battle.state2 != 12; i++) {
                frames(1);
            }
            frames(1);
            assertEquals(12, battle.state2);
            assertEquals(15 + battle.bonusScore, game.score);
            // Up to four -5 presses step through the results; resetting and then loading the
            // record shows the new score was saved.
            for (int i = 0; i < 4 && battle.state2 == 12; i++) {
                press(-5);
            }
            frames(5);
            assertTrue(current() instanceof MapScreen);
            int score = game.score;
            game.resetGame();
            assertEquals(1, game.continueGame());
            assertEquals(score, game.score);
        });
    }

    @Test
    public void losingRestoresKillsCostsExperienceSavesAndTheNextBattleDrawsEnemies() throws Exception {
        onPhone(() -> {
            BattleScene battle = fight();
            int kills = game.stats[13];
            // Three kills are added mid-battle and HP is set to 0. With stateTimer[0] at 10, one
            // frame enters lost state 10, which takes the three kills back, refills HP to stats[6]
            // and costs 151 * 2 / 10 = 30 experience, leaving 70.
            game.stats[13] += 3;
            game.stats[9] = 100;
            game.stats[0] = 0;
            battle.stateTimer[0] = 10;
            frames(1);
            assertEquals(10, battle.state2);
            assertEquals(kills, game.stats[13]);
            assertEquals(100 - 151 * 2 / 10, game.stats[9]);
            assertEquals(game.stats[6], game.stats[0]);
            // Zeroing experience before -5 shows the 70 comes back on the way to the map, and
            // slots[44] must then read 0.
            game.stats[9] = 0;
            press(-5);
            assertTrue(current() instanceof MapScreen);
            assertEquals(70, game.stats[9]);
            assertEquals(0, game.slots[44]);
        });
    }
}
