/*
 * Checks single rules the jobs depend on: the save record, item choice after a win, level-up,
 * damage, the command queue, arrow input, kills of downed enemies and the story line. Several
 * tests enter battle 1 directly through setScreen and call BattleScene's methods or set its
 * fields. Others play through fight and key codes, so the rule is reached the way the game reaches
 * it. Expected figures are written as the arithmetic they come from.
 */
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

/**
 * The rules the jobs rest on, run on the screens the game itself creates.
 */
public class RulesTest extends Phone {

    /** The arrow keys by the direction codes that slots[50..54] hold. */
    private static final int[] ARROW_KEYS = { -1, -3, -2, -4 };

    @Test
    public void saveRecordKeepsEveryFieldItHolds() throws Exception {
        onPhone(() -> {
            // Every field the record holds is set away from its new-game value, with kept-item
            // slot 3 left empty at 99.
            game.score = 70000;
            game.battleCount = 300;
            game.stats[9] = 100000;
            game.stats[13] = 1234;
            game.stats[0] = 600;
            game.stats[6] = 650;
            game.stats[5] = 12;
            game.stats[3] = 21;
            game.storyLine = 4;
            GameState.level = 9;
            for (int i = 0; i < 6; i++) {
                game.slots[64 + i] = i == 3 ? 99 : i * 5 + 2;
            }
            GameState.soundOn = 1;
            GameState.lightOn = 0;
            GameState.vibrateOn = 1;
            game.saveRecord();
            game.resetGame();
            // a score and battle count from play since the save are replaced, not mixed in
            game.score = 1;
            game.battleCount = 1;
            // The option flags are flipped as well, so their asserted values can only come from
            // the record.
            GameState.soundOn = 0;
            GameState.lightOn = 1;
            GameState.vibrateOn = 0;
            assertEquals(1, game.loadRecord());
            assertEquals(70000, game.score);
            assertEquals(300, game.battleCount);
            assertEquals(100000, game.stats[9]);
            assertEquals(1234, game.stats[13]);
            assertEquals(600, game.stats[0]);
            assertEquals(650, game.stats[6]);
            // stats[15] reads 500 though never set here. stats[10] is not set either, but comes
            // back as the level-12 need, 12 × 3 × 112 / 2 = 2016. The needs asserted across these
            // tests, 151, 306 and 2016, all fit level × 3 × (100 + level) / 2.
            assertEquals(500, game.stats[15]);
            assertEquals(21, game.stats[3]);
            assertEquals(4, game.storyLine);
            assertEquals(9, GameState.level);
            assertEquals(12 * 3 * 112 / 2, game.stats[10]);
            for (int i = 0; i < 6; i++) {
                assertEquals(i == 3 ? 99 : i * 5 + 2, game.slots[64 + i]);
            }
            assertEquals(1, GameState.soundOn);
            assertEquals(0, GameState.lightOn);
            assertEquals(1, GameState.vibrateOn);
        });
    }

    @Test
    public void anOfferedItemIsKeptUnlessItsGradeIsLower() throws Exception {
        onPhone(() -> {
            game.setScreen(GameState.STATE_BATTLE_1);
            BattleScene battle = (BattleScene) current();
            frames(10);
            // After ten frames the battle is put straight into results state 12.
            battle.setState(12);
            // {kept, offered, kept after the key}: an empty group counts as grade 0
            int[][] cases = { { 99, 10, 10 }, { 13, 11, 13 }, { 11, 11, 11 }, { 11, 12, 12 } };
            for (int[] c : cases) {
                game.slots[66] = c[0];
                game.slots[43] = c[1];
                // Each case resets phase and requests a redraw, so every -5 starts from the same
                // step.
                battle.phase = 0;
                battle.requestRedraw();
                game.keyPressed(-5);
                // Tracing the cases: an empty slot takes 10; a lower 11 leaves 13 kept and stays
                // offered in slots[43]; an equal 11 and a higher 12 both leave slots[43] at 99.
                assertEquals(c[2], game.slots[66]);
                assertEquals(c[2] == c[0] && c[0] != c[1] ? c[1] : 99, game.slots[43]);
            }
        });
    }

    @Test
    public void levelUpCarriesTheRemainderAndRaisesTheNeed() throws Exception {
        onPhone(() -> {
            game.setScreen(GameState.STATE_BATTLE_1);
            BattleScene battle = (BattleScene) current();
            // A type-0 enemy lies at 0 HP in state 3 with its timer at 15, and the others are
            // gone. One updateEnemies counts the kill: 145 + 12 = 157 passes 151, so level rises
            // to 2, 6 is carried over, the need becomes 306 and HP is refilled.
            game.stats[9] = 145;
            game.stats[10] = 151;
            battle.enemyType[0] = 0;
            battle.enemyHp[0] = 0;
            battle.enemyState[0] = 3;
            battle.enemyAiTimer[0] = 15;
            for (int i = 1; i < 5; i++) {
                battle.enemyHp[i] = -1;
            }
            battle.updateEnemies();
            assertEquals(2, game.stats[5]);
            assertEquals(145 + 12 - 151, game.stats[9]);
            assertEquals(3 * 2 * 102 / 2, game.stats[10]);
            assertEquals(game.stats[6], game.stats[0]);
        });
    }

    @Test
    public void damageIsCutByDefencePercentAndStopsAtZero() throws Exception {
        onPhone(() -> {
            game.setScreen(GameState.STATE_BATTLE_1);
            BattleScene battle = (BattleScene) current();
            battle.enemyType[0] = 2;
            game.stats[4] = 10;
            game.slots[65] = 7;
            game.stats[0] = 100;
            // With enemy type 2, defence 10 and slots[65] at 7, the asserted cut is 13 percent: 15
            // × 87 / 100 = 13 in integer division, leaving 87.
            battle.setEnemyDamage(0);
            battle.applyDamage(0);
            assertEquals(100 - 15 * (100 - 13) / 100, game.stats[0]);
            // At 5 HP the same 13-point hit stops at 0.
            game.stats[0] = 5;
            battle.applyDamage(0);
            assertEquals(0, game.stats[0]);
        });
    }

    @Test
    public void commandQueueHoldsFiveInOrder() throws Exception {
        onPhone(() -> {
            game.setScreen(GameState.STATE_BATTLE_1);
            BattleScene battle = (BattleScene) current();
            battle.clearQueue();
            // An empty queue dequeues 99. Of six commands only the first five are kept, and peek
            // and dequeue return them in order.
            assertEquals(99, battle.dequeue());
            for (int cmd = 1; cmd <= 6; cmd++) {
                battle.enqueue(cmd);
            }
            assertEquals(5, battle.queueSize());
            for (int cmd = 1; cmd <= 5; cmd++) {
                assertEquals(cmd, battle.peekQueue());
                assertEquals(cmd, battle.dequeue());
            }
            assertEquals(99, battle.dequeue());
        });
    }

    @Test
    public void arrowInputSpendsTheGaugeOrDazes() throws Exception {
        onPhone(() -> {
            BattleScene battle = fight();
            // {gauge, state reached}: a full match spends 80 on state 4, or 40 on state 3
            int[][] matches = { { 90, 4 }, { 50, 3 } };
            for (int[] m : matches) {
                battle.setState(2);
                battle.heroState[0] = 0;
                game.stats[2] = m[0];
                // Key 48 opens arrow input in state2 11. slots[50 + i] hold the comboMax direction
                // codes, which ARROW_KEYS maps to keys. Both gauges end at 10: 90 - 80 and 50 -
                // 40.
                press(48);
                assertEquals(11, battle.state2);
                for (int i = 0; i < battle.comboMax; i++) {
                    press(ARROW_KEYS[game.slots[50 + i]]);
                }
                assertEquals(m[1], battle.state2);
                assertEquals(10, game.stats[2]);
            }
            // a wrong first or last arrow dazes and costs 40, and no attack follows
            for (int wrong : new int[] { 0, 2 }) {
                battle.setState(2);
                battle.heroState[0] = 0;
                game.stats[2] = 50;
                press(48);
                for (int i = 0; i < wrong; i++) {
                    press(ARROW_KEYS[game.slots[50 + i]]);
                }
                // (code + 1) % 4 always differs from the wanted direction. The hero is dazed with
                // heroState 60, the fight is back in state2 2, and the gauge is 50 - 40.
                press(ARROW_KEYS[(game.slots[50 + wrong] + 1) % 4]);
                assertEquals(2, battle.state2);
                assertEquals(60, battle.heroState[0]);
                assertEquals(10, game.stats[2]);
            }
            // a wrong arrow in the last frame allowed costs 40 once
            battle.setState(2);
            battle.heroState[0] = 0;
            game.stats[2] = 90;
            press(48);
            // Frames run until frameCounter reaches 14 before the wrong arrow, and a final gauge
            // of 90 - 40 = 50 shows the charge was taken once.
            while (battle.frameCounter < 14) {
                frames(1);
            }
            press(ARROW_KEYS[(game.slots[50] + 1) % 4]);
            assertEquals(50, game.stats[2]);
        });
    }

    @Test
    public void anEnemyWhoseStaggerWasCalledOffIsCountedWhenPutDownAtZeroHp() throws Exception {
        onPhone(() -> {
            BattleScene battle = fight();
            // enemies never attack, so no attack restarts the reaction timer
            game.random = new Random() {
                // Only the no-argument nextInt is fixed at 100.
                public int nextInt() {
                    return 100;
                }
            };
            battle.enemyHp[0] = 200;
            // the chain's second step staggers, the spark calls the stagger off, and the enemy
            // stands for longer than a reaction takes
            press(49, 49);
            frames(15);
            // the 40-point attack leaves it down at 0 HP
            int kills = game.stats[13];
            battle.enemyHp[0] = 1;
            inReach(battle);
            // A gauge of 50 gives the 40-point attack after the full sequence; 30 frames let it
            // end before the kill is checked.
            game.stats[2] = 50;
            press(48);
            for (int i = 0; i < battle.comboMax; i++) {
                press(ARROW_KEYS[game.slots[50 + i]]);
            }
            frames(30);
            assertEquals(-1, battle.enemyHp[0]);
            assertEquals(kills + 1, game.stats[13]);
        });
    }

    @Test
    public void theFullGaugeAttackRightAfterAVolleyThatLeftAnEnemyAtZeroHpRunsToItsEnd() throws Exception {
        onPhone(() -> {
            BattleScene battle = fight();
            int kills = game.stats[13];
            battle.enemyHp[0] = 5;
            // The volley takes 10 + level, more than the enemy's 5 HP, and the loop waits for
            // state2 2.
            press(42);
            while (battle.state2 != 2) {
                frames(1);
            }
            // the enemy still sparks at 0 HP when the 80-point attack starts
            game.stats[2] = 90;
            press(48);
            for (int i = 0; i < battle.comboMax; i++) {
                press(ARROW_KEYS[game.slots[50 + i]]);
            }
            // The full sequence on a gauge of 90 starts state 4. The test waits that state out
            // plus 15 frames, then expects the enemy removed and counted once.
            assertEquals(4, battle.state2);
            while (battle.state2 == 4) {
                frames(1);
            }
            frames(15);
            assertEquals(2, battle.state2);
            assertEquals(-1, battle.enemyHp[0]);
            assertEquals(kills + 1, game.stats[13]);
        });
    }

    @Test
    public void aBattleAtAStoryMarkMovesToTheNextLine() throws Exception {
        onPhone(() -> {
            // Two entries into battle 1 raise battleCount from 6 to 8; the first leaves storyLine
            // at 0, and the second moves it to 1.
            game.battleCount = 6;
            game.setScreen(GameState.STATE_BATTLE_1);
            assertEquals(0, game.storyLine);
            game.setScreen(GameState.STATE_BATTLE_1);
            assertEquals(1, game.storyLine);
            assertEquals(8, game.battleCount);
        });
    }
}
