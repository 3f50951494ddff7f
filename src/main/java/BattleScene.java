/*
 * Runs one battle: a loading sequence run one step at a time, an intro card, the fight with an
 * arrow-input special attack, a pause menu, a defeat screen, a results tally, and a short saving
 * screen before the map returns. The host drives it through three calls: update advances
 * frameCounter, handleKey turns presses into state changes or queued commands, and paint both
 * draws and runs the game logic for whatever state2 holds. redrawFlag and drawPhase make these
 * calls take turns, so each painted frame sees at most one counted key and one frameCounter step.
 * Per-enemy data lives in parallel arrays whose first five entries are the live fighters, and a
 * 15-entry spawn list feeds them in order until 15 kills open the results. Hero values such as hit
 * points, gauge, experience and kill count live in game.stats, while game.slots serves as shared
 * scratch and flag storage.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends Screen, which supplies g, directGraphics, game, frameCounter and state2. state2 picks
 * the branch in both paint and handleKey, and apart from one direct write in handleKey it changes
 * only through setState.
 */
public class BattleScene extends Screen {
   /**
    * Created once and reused by the loading caption, the intro card's bottom bar, the defeat
    * screen, the results text and the saving screen; other spots build an equal font with
    * Font.getFont each time.
    */
   private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
   /**
    * Horizontal placement for each of the five heroImgs. When the hero faces left the offset is
    * added and the image is anchored on its left edge. When the hero faces right it is subtracted
    * and the image is mirrored and anchored on its right edge, so both views sit the same distance
    * from heroX.
    */
   int attackOffsetX[] = {-14, -9, -12, -19, -26};
   int attackOffsetY[] = {-28, -27, -27, -26, -27};
   /**
    * Offsets for the seven skillImgs drawn beside the hero by drawSkillEffect. X is mirrored the
    * same way as attackOffsetX, and Y is added to heroY unchanged.
    */
   int skillOffsetX[] = {-32, -26, -28, -31, -35, -39, -38};
   int skillOffsetY[] = {-20, -22, -20, -20, -18, -36, -21};
   /**
    * Offsets for the two banner images that drawBanner places around the hero during the strong
    * attack.
    */
   int bannerOffsetX[] = {-23, -54};
   int bannerOffsetY[] = {-25, -29};
   /**
    * Arm offsets per enemy pose 0-3. The next pairs give leg offsets per fxIndex / 2 (0-2) and
    * effect-piece offsets per pose 0-3. All are relative to enemyX and enemyY, with X mirrored for
    * flipped enemies.
    */
   int armOffsetX[] = {-10, -10, -11, -14};
   int armOffsetY[] = {-14, -14, -19, -20};
   int legOffsetX[] = {-28, -28, -23};
   int legOffsetY[] = {-15, -17, -16};
   int effectOffsetX[] = {-9, -9, -15, -11};
   int effectOffsetY[] = {-22, -22, -22, -21};
   /**
    * Text drawn on the intro card: the stage name first, then the final-stage prompt on stage 15.
    */
   String currentText;
   Random random;
   /**
    * Results-screen step: 0 while a dropped item is shown and waits for a key, 1 while the score
    * counts up. Loading sets it to 1, so without a drop the tally starts at once.
    */
   int phase;
   /**
    * 1 from the moment the '0' attack starts until its arrows are all matched, one is missed or
    * time runs out. Paint state 11 reads it so each of these outcomes is handled only once.
    */
   int attackPending;
   int level;
   int bonusKill;
   /**
    * 1 while the '*' refill pickup lies at bonusX, bonusY. drawSprites blinks it and paint clears
    * it when the hero touches it.
    */
   int bonusPending;
   int bonusX;
   int bonusY;
   /**
    * Index of the enemy struck last. Paint draws the top health bar and face for this enemy while
    * its hp is 0 or more.
    */
   int enemyIndex;
   /**
    * 1 when the hero faces left, 0 for right. Hit boxes, lunges and mirrored drawing all branch on
    * it.
    */
   int facingLeft;
   /**
    * Makes the defeat screen play its sound once rather than on every frame.
    */
   int initDone;
   /**
    * Number of arrows in the '0' attack, 3 or 5. comboIndex is the last arrow slot entered and
    * starts at -1.
    */
   int comboMax;
   int comboIndex;
   /**
    * Reset on each spawn pass. Once spawning is over, readyForResults counts it up while the
    * dumpling lies uncollected.
    */
   int spawnTimer;
   /**
    * The four decimal digits of the last number passed to splitDigits, most significant first.
    */
   int digits[] = new int[4];
   /**
    * Play-area bounds. Hero movement and enemy targets are clamped to them, and enemies spawn 30
    * px beyond the X bounds and walk in.
    */
   public final int minY;
   public final int maxY;
   public final int minX;
   public final int maxX;
   /**
    * Bonus points from the dropped item, shown times 10 on the results screen.
    */
   int bonusScore;
   /**
    * 0 while the intro card shows, 1 once the player starts the fight.
    */
   int screenMode;

   private static final int KEY_UP = -1;
   private static final int KEY_DOWN = -2;
   private static final int KEY_LEFT = -3;
   private static final int KEY_RIGHT = -4;
   private static final int KEY_SOFT_LEFT = -6;
   private static final int KEY_SOFT_RIGHT = -7;
   private static final int KEY_FIRE = -5;

   private static final byte ACT_IDLE = 0;
   /**
    * The state2 value that paint treats as the loading sequence and handleKey ignores.
    */
   private static final byte STATE_LOADING = 13;
   private static final byte ACT_SWING = 1;
   private static final byte ACT_KICK = 2;
   private static final byte ACT_GUARD = 3;
   private static final byte ACT_DODGE = 4;
   private static final byte ACT_THROW = 5;
   private static final byte ACT_SPECIAL = 6;
   private static final byte ACT_DEFEND = 8;
   private static final byte ACT_CHARGE = 10;
   private static final byte ACT_RUSH = 11;
   private static final byte ACT_FINISH = 12;
   private static final byte ACT_ULTIMATE = 16;
   private static final byte ACT_HEAL = 14;
   /**
    * The state2 value for the pause menu, used by both handleKey and paint.
    */
   private static final byte STATE_MENU = 15;
   private static final byte ACT_FRAME_MAX = 120;
   private static final byte ACT_FLEE = 13;
   private static final byte ACT_ESCAPE = 22;
   private static final byte ACT_PARRY = 2;
   private static final byte ACT_STAND = 15;
   private static final byte ACT_SIDESTEP = 4;
   private static final byte ACT_BLOCK = 7;
   private static final byte ACT_COUNTER = 12;
   private static final byte ACT_TAUNT = 35;
   private static final byte ACT_BREAK = 16;
   private static final byte ACT_LURE = 17;
   private static final byte ACT_SHOUT = 18;
   private static final byte ACT_RETREAT = 20;
   /**
    * battleCount marks, in ascending order, at which storyLine moves on; the list ends with -1.
    * After the last real mark, the lookup yields 220 or -1, and later battleCount values match
    * neither. Paint also clamps storyLine to 14 before it indexes battleLines.
    */
   private final int STORY_STEPS[] = {
      7, 15, 24, 34, 45, 57, 70, 84, 99, 115, 
      132, 150, 169, 189, 220, -1
   };
   /**
    * Working cells: 0 the sprite count, 1-3 the selection sort's index, key and id, 4 the sprite
    * being drawn, 5 and 6 the cached hero position, and 7 whether the hero is left (0) or right
    * (1) of the enemy being drawn.
    */
   int sortBuffer[] = new int[8];
   /**
    * Sprite ids 0-12 sit in entries 0-12 and their Y sort keys in entries 30-42; drawSprites sorts
    * both halves together.
    */
   int drawOrder[] = new int[80];
   /**
    * One-element array holding the hero's action. Values: 0 idle and 1 walk frame, 2 hit, 3 down,
    * 7 charging, 30-32 and 70-80 chain steps, 50 to 52 the three specials, 60 dazed after a failed
    * arrow input, and 100 while arrows are awaited.
    */
   int heroState[] = new int[1];
   private static final byte HERO_IDLE = 0;
   private static final byte HERO_WALK = 1;
   private static final byte HERO_HIT = 2;
   private static final byte HERO_DOWN = 3;
   private static final byte HERO_CMD_A = 50;
   private static final byte HERO_CMD_B = 51;
   private static final byte HERO_CMD_C = 52;
   private static final byte HERO_CMD_D = 60;
   private static final byte MENU_SLOT_1 = 1;
   private static final byte MENU_SLOT_0 = 0;
   private static final byte MENU_SLOT_2 = 2;
   private static final byte MENU_SLOT_3 = 3;
   private static final byte MENU_SLOT_4 = 4;
   private static final byte MENU_SLOT_5 = 5;
   private static final byte MENU_SLOT_6 = 6;
   private static final byte MENU_SLOT_7 = 7;
   /**
    * Grades 1-4 for results rolls 16-30. A roll reaches this table only when it is below the
    * largest DROP_CHANCES value, 31, so rn - 16 stays within the 15 entries.
    */
   private static final byte DROP_GRADES[] = {
      1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 
      2, 2, 3, 3, 4
   };
   /**
    * Item chance out of 100, by hero level band (stats[5] - 1) / 4, capped at 4. For example,
    * stats[5] 9 gives band 2, so a roll of 0-27 (28 of 100) drops an item.
    */
   private static final byte DROP_CHANCES[] = {
      16, 24, 28, 30, 31
   };
   /**
    * Frames spent in the current hero state. Moves and hits reset it, and updateHero advances it
    * at the end of each call.
    */
   int stateTimer[] = new int[1];
   /**
    * Hits taken since the last knockdown; the third one knocks the hero down and resets it.
    */
   int hitCounter[] = new int[1];
   /**
    * Hero position; hero images are anchored at their bottom on this point.
    */
   int heroX[] = new int[1];
   int heroY[] = new int[1];
   /**
    * Kill total when the battle began. A defeat writes it back to stats[13], undoing this battle's
    * kills.
    */
   int startKills;
   /**
    * Next loading step. paint increments it as it runs each step, so it also gives the green bar
    * width: 10 px per finished step.
    */
   int drawStep;
   /**
    * Per-frame tables for the three-arrow attack in updateCombat. Row 0 picks the attack pose
    * (heroImgs 3 or 4) and row 1 the skillImgs index, both by frameCounter. Only frames 3-9 read
    * them; frame 6, for example, draws pose 1 with skill image 3.
    */
   private static final int SKILL_TABLE[][] = {
      {
         0, 1, 0, 0, 1, 0, 1, 0, 1, 0, 
         1, 0, 1
      }, {
         0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 
         0, 0, 0
      }
   };
   private static final byte MAX_ENEMIES = 15;
   /**
    * Enemy kind 0-3. Types 0 and 1 are the regular kinds picked at random, type 2 has more hit
    * points, and type 3 can charge across the screen.
    */
   int enemyType[] = new int[MAX_ENEMIES];
   // first half: current hp, second half: max hp
   int enemyHp[] = new int[MAX_ENEMIES * 2];
   /**
    * How a hit shows, read by drawEnemyEffect: 0 sparks once, 1 shows no spark and recovers at
    * once, 3 sparks every frame.
    */
   int enemyEffect[] = new int[MAX_ENEMIES];
   int enemyFrame[] = new int[MAX_ENEMIES];
   /**
    * Spawn list: the kind for each of the 15 spawns in order, 0 regular and 2 or 3 for the
    * stronger types.
    */
   int enemySpawnKind[] = new int[MAX_ENEMIES];
   /**
    * Frames since the enemy's last reaction. On the timed path (down, or hit with the timer at 3
    * or more), 5 means fall and 15 means resolve.
    */
   int enemyAiTimer[] = new int[MAX_ENEMIES];
   /**
    * Consecutive hits on this enemy; the third causes a stagger.
    */
   int enemyHitCount[] = new int[MAX_ENEMIES];
   /**
    * Enemy action: 0 and 1 are walk poses, 2 hit, 3 down, 4 attacking or retargeting, and 5 and 6
    * belong to type 3's charge.
    */
   int enemyState[] = new int[MAX_ENEMIES];
   private static final byte SIDE_LEFT = 0;
   private static final byte SIDE_RIGHT = 1;
   private static final byte DIR_0 = 0;
   private static final byte DIR_1 = 1;
   private static final byte DIR_2 = 2;
   private static final byte DIR_3 = 3;
   private static final byte DIR_4 = 4;
   private static final byte DIR_5 = 5;
   private static final byte DIR_6 = 6;
   /**
    * Only indexes 0-4 hold fighters; the arrays are 15 long to match the spawn count.
    */
   int enemyX[] = new int[MAX_ENEMIES];
   int enemyY[] = new int[MAX_ENEMIES];
   /**
    * Next position, worked out by updateEnemies before it is committed.
    */
   int enemyTargetX[] = new int[MAX_ENEMIES];
   int enemyTargetY[] = new int[MAX_ENEMIES];
   /**
    * Goal for wandering. enemyWanderY 0 marks an enemy that is chasing the hero instead, and the
    * clamp in updateEnemies leaves 0 alone for that reason.
    */
   int enemyWanderX[] = new int[MAX_ENEMIES];
   int enemyWanderY[] = new int[MAX_ENEMIES];
   private static final byte SPAWN_DELAY_A = 10;
   private static final byte SPAWN_DELAY_B = 15;
   private static final byte SPAWN_DELAY_C = 20;
   private static final byte SPAWN_DELAY_D = 70;
   /**
    * Experience per kill, indexed (level - 1) * 3 + tier, with tier 0 for types 0-1, 1 for
    * type 2 and 2 for type 3.
    */
   private static final byte KILL_EXPERIENCE[] = {
      12, 15, 20, 15, 20, 30, 25, 40, 50
   };
   /**
    * Damage an enemy deals to the hero before defence, using the same (level - 1) * 3 + tier index
    * as KILL_EXPERIENCE. Level 2 with a type 2 enemy gives index 4, so 20 points.
    */
   private static final byte HERO_DAMAGE[] = {
      12, 15, 20, 15, 20, 30, 25, 40, 50
   };
   /**
    * Starting and maximum hit points by the same index; level 3 type 3 reads index 8, which is
    * 500. The level field is the index here, so these nine-entry tables fit levels 1-3.
    */
   private static final short ENEMY_HP[] = {
      50, 100, 200, 100, 200, 300, 250, 350, 500
   };
   private static final byte MAX_DEPTH = 15;
   public static final byte MAX_LEVEL = 5;
   private static final byte DEFAULT_LEVEL = 5;
   private static final int NO_SKILL = 99;
   /**
    * Up to five pending commands, oldest first.
    */
   int commandQueue[] = new int[5];
   /**
    * Index of the last queued command, -1 when empty.
    */
   byte queueSize;
   /**
    * [0] is the action updateHero runs this frame; [1] is the step remembered for chains and
    * latched moves.
    */
   int aiState[] = new int[2];
   /**
    * Set when paint finishes; handleKey counts a key only while it is set.
    */
   boolean redrawFlag;
   private static final byte DRAW_A = 0;
   private static final byte DRAW_B = 1;
   /**
    * 1 after update has advanced frameCounter, 0 once paint has drawn that frame.
    */
   byte drawPhase;
   /**
    * Story progress shown on the results screen.
    */
   int progressPercent;
   /**
    * Rise of the level-up flash image, at 5 px per step.
    */
   byte flashTimer;
   /**
    * The random tip is picked once per scene; tipIndex holds it.
    */
   byte tipPicked;
   int tipIndex;
   /**
    * Filled during the loading steps from packed resource files.
    */
   Image enemyBodyImgs[] = new Image[2];
   Image enemyArmImgs[] = new Image[4];
   Image enemyLegImgs[] = new Image[3];
   Image enemyFxImgs[] = new Image[6];
   Image hitImgs[] = new Image[2];
   Image heroImgs[] = new Image[5];
   Image skillImgs[] = new Image[7];
   Image faceImgs[] = new Image[3];
   Image battleSheet;
   Image comboImg;
   Image countImg;
   Image loadingImgs[] = new Image[2];
   Image numberImgs[] = new Image[11];
   Image hpBarImgs[] = new Image[3];
   /**
    * Single holder for whichever overlay loadTempUseImage cut last. Several effects reload it and
    * clear it when they finish.
    */
   Image skillEffectImg;
   Image bgImg;
   /**
    * Loaded lazily while the dumpling is on the field, and dropped when it is collected.
    */
   Image dumplingImg;
   Image bannerImgs[] = new Image[2];
   Image effectImgs[] = new Image[6];
   /**
    * Arrow and daze images: 0 the target arrows, 1 a matched arrow, 2 the mark over a dazed hero.
    */
   Image ddrImgs[] = new Image[9];
   /**
    * One opening line per storyLine 0-14, passed to game.drawWrappedText on the intro card.
    */
   private static String battleLines[] = {
      "\u590f\u5019\u6566:\u4f60\u5c31\u662f\u4e07\u592b\u83ab\u654c/\u7684\u5f20\u98de\u5417?]", 
      "\u5f20\u8fbd:\u9601\u4e0b\u5c31\u662f\u5f20\u98de\u5427,/\u53ef\u4f60\u7684\u547d\u4e5f\u5230\u6b64\u4e3a\u6b62!]", 
      "\u90ed\u6c5c:\u4f60\u5c31\u662f\u4e09\u5144\u5f1f\u4e2d\u7684/\u5f20\u98de\u5417?\u8ba9\u6211\u8bc1\u5b9e\u4e00\u4e0b/\u4f60\u7684\u5b9e\u529b]", "\u5415\u5e03:\u6211\u53eb\u5415\u5e03,\u5949\u7236\u4eb2\u4e4b/\u547d\u6765\u62ff\u4f60\u7684\u4eba\u5934]", "\u674e\u5112:\u5929\u8fd0\u638c\u63e1\u5728\u8463\u4e1e\u76f8/\u624b\u91cc,\u4f60\u80c6\u6562\u53cd\u6297!!?]", "\u8bb8\u891a:\u4ef2\u5eb7\u8bb8\u891a\u6ca1/\u542c\u8bf4\u8fc7\uff1f]", "\u5f90\u6643:\u6211\u5c31\u662f\u9b4f\u56fd\u5de6\u5c06\u519b/\u5f90\u6643\uff01\u6765\u9886\u7565\u4e00\u4e0b\u6211\u65a7/\u5934\u7684\u5389\u5bb3\u5427\uff01]", "\u66f9\u5f70:\u5bf9\u6297\u9b4f\u56fd,\u4e0d\u4f1a/\u6709\u597d\u4e0b\u573a\uff01]", "\u5178\u97e6:\u4f11\u60f3\u5f97\u5bf8\u8fdb\u5c3a\u4e86,/\u5148\u628a\u6211\u6253\u5012\u518d\u8d70\u5427\uff01]", "\u66f9\u6d2a:\u4e0d\u5bb9\u6613,\u6211\u4e0d\u4f1a\u7ed9/\u4f60\u5360\u4fbf\u5b9c\uff01\u6765\uff01]", "\u8cc8\u96e8:\u65e0\u540d\u5c0f\u5352\u7adf\u6562/\u51fa\u9762?!]", "\u66f9\u6d2a:\u5475\u5475...\u6765\u4e86\u4e00\u5806\u5462]", "\u590f\u5019\u6566:\u53c8\u89c1\u5230\u4f60\u4e86,/\u5f20\u98de]", "\u4eb2\u536b\u5175\u961f\u957f\uff1a\u547c\u547c...\u4e3e\u4e16/\u95fb\u540d\u7684\u5f20\u98de\u4e5f\u4e0d\u8fc7\u5982\u6b64]", "\u66f9\u64cd:\u4e0d\u6127\u662f\u4e07\u592b\u83ab\u654c/\u7684\u5f20\u98de,\u53ef\u6211\u4e5f\u4e0d\u4f1a\u7518\u4f11]"
   };
   /**
    * Tips shown when no story line is due. tipIndex comes from randomRange(0, 27), so it picks one
    * of the first 27.
    */
   private static String scrollText[] = {
      "\u58eb\u5175\uff1a\u5f20\u5c06\u519b\u6765\u4e86\uff0c/\u5927\u5bb6\u4e0d\u8981\u62c5\u5fc3]", "\u5f20\u98de\uff1a\u8d76\u7d27\u653e\u9a6c\u8fc7\u6765\uff01]", "\u5f20\u98de\uff1a\u5509\uff0c\u592a\u9ebb\u70e6\u4e86\uff0c/\u4f60\u4eec\u4e00\u8d77\u4e0a\u5427\uff01]", 
      "\u5f20\u98de\uff1a\u53c8\u6765\u4e86\uff0c/\u5feb\u62ff\u9152\u6765\uff01\uff01]", "\u58eb\u5175\uff1a\u5f20\u5c06\u519b\u53c8\u559d\u9189\u4e86]", "\u5f20\u98de\uff1a\u4f60\u5b8c\u4e86\uff01\uff01]", "\u5f20\u98de:\u554a!\u6211\u5c31\u662f\u5f20\u7ffc\u5fb7]", "\u58eb\u5175\uff1a\u5f20\u5c06\u519b\uff0c/\u8bf7\u60a8\u5fcd\u4e00\u5fcd]", 
      "\u5178\u97e6:\u4f11\u60f3\u5f97\u5bf8\u8fdb\u5c3a\u4e86,/\u5148\u628a\u6211\u6253\u5012\u518d\u8d70\u5427\uff01]", "\u5218\u5907\uff1a\u54c8\u54c8\uff0c\u5144\u5f1f\uff0c/\u4f60\u771f\u662f\u529b\u5927\u65e0\u7a77\u554a\uff01]", "\u5f20\u98de\uff1a\u8700\u56fd\u7684\u547d\u8fd0\u5c31/\u4ea4\u7ed9\u6211\u4e86\uff01\uff01\uff01]", 
      "\u9b4f\u519b\uff1a\u5929\u554a\uff01\uff01\u5f20\u98de\u54e6\uff01\uff01\uff01]", "\u5f20\u98de\uff1a\u8fc7\u6765\u53d7\u6b7b\u5427\uff01\uff01]", "\u5f20\u98de:\u6765\u6765,\u6211\u81ea\u5df1\u6765\u89e3\u51b3!]", "\u8bf8\u845b\u4eae\uff1a\u654c\u4eba\u4e5f\u662f\u4eba\uff0c/\u8bf7\u4e0d\u8981\u592a\u72e0\u4e86]", 
      "\u5f20\u98de\uff1a\u6295\u964d\u8005\u514d\u6b7b\uff01]", "\u58eb\u5175\uff1a\u8be5\u6b7b\u7684\u6218\u4e89\u6ca1\u5b8c/\u6ca1\u4e86\u7684...\u5feb\u70b9\u7ed3\u675f\u5427\uff01]", "\u9b4f\u519b\u504f\u5c06\uff1a\u4e0a\uff01\u4e0d\u8981/\u8ba9\u4ed6\u8fc7\u6765\uff01]", 
      "\u9b4f\u519b\u504f\u5c06\uff1a\u628a\u5f20\u98de\u5e72\u6389\uff0c\u6211/\u5c31\u53ef\u4ee5\u626c\u540d\u56db\u6d77\u4e86\uff01\uff01]", "\u5f20\u98de\uff1a\u53ea\u6709\u8d76\u5feb\u5e72\u6389\u9b4f/\u519b\uff0c\u624d\u80fd\u518d\u559d\u4e00\u676f\u4e86]", "\u5f20\u98de\uff1a\u5c0f\u95ee\u9898\uff0c\u5168\u90fd/\u4ea4\u7ed9\u6211\u4e86\uff01]", 
      "\u5f20\u98de\uff1a\u62ff\u6211\u7684\u86c7\u77db\u6765\uff01]", "\u5173\u7fbd\uff1a\u53c8\u559d\u9189\u4e86\u5417\uff01\uff01/\u8282\u5236\u4e00\u70b9\u5427]", "\u8bf8\u845b\u4eae\uff1a\u6211\u76f8\u4fe1/\u5c06\u519b\u7684\u52c7\u731b]", 
      "\u5f20\u98de\uff1a\u6211\u662f\u71d5\u4eba/\u5f20\u76ca\u5fb7\uff01\uff01]", "\u9b4f\u519b\u504f\u5c06\uff1a\u7ed3\u5c40\u53ef\u6ca1\u90a3/\u4e48\u5bb9\u6613\u770b\u5230\u7684\uff01\uff01]", 
      "\u5f20\u98de\uff1a\u53eb\u6211\u9152\u9b3c\uff1f\u6211/\u53ef\u662f\u9152\u795e\u554a\uff01\uff01\uff01]", "\u9b4f\u519b\u504f\u5c06\uff1a\u7ec8\u4e8e\u6709\u673a\u4f1a/\u626c\u540d\u56db\u6d77\u4e86\uff01\uff01]", "\u9b4f\u519b\u88e8\u5c06\uff1a\u4f60\u4e5f\u592a\u4e0d/\u81ea\u91cf\u4e86\uff0c\u6740\u4e86\u4f60\uff01]", 
      "\u9b4f\u519b\u504f\u5c06\uff1a\u5982\u679c\u628a\u90a3\u4e2a\u5bb6\u4f19/\u6293\u5230\uff0c\u4e3b\u516c\u4e00\u5b9a\u4f1a\u5f88\u9ad8\u5174!!]", "\u9b4f\u519b\u88e8\u5c06\uff1a\u771f\u4e0d\u8d70\u8fd0\uff0c/\u649e\u5230\u5f20\u98de\u4e86]", "\u9b4f\u519b\u7985\u5c06\uff1a\u6709\u4e07\u592b\u4e0d\u6321\u4e4b\u52c7/\u7684\u5f20\u98de\u4e5f\u4e0d\u8fc7\u5982\u6b64\uff0c\u4e0a\uff01]", 
      "\u9b4f\u519b\u53c2\u8c0b\uff1a\u6218\u4e89\u4e0d\u80fd\u5355/\u9760\u6b66\u529b\u7684]"
   };
   /**
    * Tone data for the seven Sound objects built in loading step 0, where the pairing of data and
    * fields is listed.
    */
   private static final byte soundDataStart[] = {
      2, 74, 58, 109, -115, -95, -123, -63, -67, -63, 
      -107, -71, -71, -107, -36, 32, 0, 11, 36, -53, 
      -120, 43, 0, 16, 25, 6, 16, -127, 88, 0, 
      0, -53, 64, -84, 11, 64, 6, 6, 90, 4, 
      24, 66, 0, 32, 50, -16, 32, -62, 16, 0, 
      2, 21, -127, 104, 21, -127, 104, 0, -128, -53, 
      64, -125, 8, 64, 0, 8, 90, 4, 25, 68, 
      -76, 0, 0};
   private static final byte soundDataHit[] = {
      2, 74, 58, 85, -51, -47, -123, -55, -48, 4, 
      0, 27, 32, -53, -122, -96, 66, 6, -96, 106, 
      10, 35, 2, 16, 39, 2, 16, 42, 64, 0
   };
   private static final byte soundDataBgm[] = {
      2, 74, 58, 89, -107, -71, -111, -91, -71, -100, 
      4, 0, 29, 30, -53, 102, -96, 66, 6, -96, 
      106, 6, 32, 66, 6, -120, -125, 80, 53, 3, 
      80, 0
   };
   private static final byte soundDataBlock[] = {
      2, 74, 58, 85, -123, -55, -55, -67, -36, 4, 
      0, 27, 32, -53, -54, 49, 115, 87, -78, 78, 
      -28, -82, -109, -105, 33, 115, 87, 0
   };
   private static final byte soundDataPunch[] = {
      2, 74, 58, 64, 4, 0, 25, 28, -62, -16, 
      33, 3, -112, 33, 5, 19, -127, 8, 18, -127, 
      8, 21, 0, 0, -1, 0
   };
   private static final byte soundDataAttack[] = {
      2, 74, 58, 64, 8, 2, 13, 28, -62, -76, 
      45, 66, -12, 45, 64, 0, 33, 90, 22, -95, 
      122, 21, -96, 0, -1, 0
   };
   private static final byte soundDataVictory[] = {
      2, 74, 58, 81, -79, -39, 85, 64, 4, 0, 
      19, 28, -62, 48, 43, 3, 16, 45, 3, 16, 
      81, 22, 0, 0, -1, 0
   };
   /**
    * Built in loading step 0. A failure there leaves them null, and the catch in each play helper
    * keeps that silent.
    */
   Sound startSound;
   Sound attackSound;
   Sound bgmSound;
   Sound hurtSound;
   Sound punchSound;
   Sound blockSound;
   Sound victorySound;

   /**
    * Each play helper plays only when GameState.soundOn is 1 and swallows any exception, so a
    * sound problem never interrupts the battle. play(1) plays the tune once.
    */
   public void playHitSound() {
      try {
         if (GameState.soundOn == 1) {
            victorySound.play(1);
         }
      } catch (Exception e) {
      }
   }

   public void playBlockSound() {
      try {
         if (GameState.soundOn == 1) {
            blockSound.play(1);
         }
      } catch (Exception e) {
      }
   }

   public void playPunchSound() {
      try {
         if (GameState.soundOn == 1) {
            punchSound.play(1);
         }
      } catch (Exception e) {
      }
   }

   public void playHurtSound() {
      try {
         if (GameState.soundOn == 1) {
            hurtSound.play(1);
         }
      } catch (Exception e) {
      }
   }

   public void playBgm() {
      try {
         if (GameState.soundOn == 1) {
            bgmSound.play(1);
         }
      } catch (Exception e) {
      }
   }

   /**
    * Loops the intro tune: in the Nokia Sound API a loop count of 0 repeats until stop is called,
    * which stopMenuSound does when the player leaves the intro card.
    */
   public void playMenuSound() {
      try {
         if (GameState.soundOn == 1) {
            startSound.play(0);
         }
      } catch (Exception e) {
      }
   }

   public void playAttackSound() {
      try {
         if (GameState.soundOn == 1) {
            attackSound.play(1);
         }
      } catch (Exception e) {
      }
   }

   /**
    * Stops the intro tune and drops the object, but only when sound is on; with sound off,
    * playMenuSound never started it.
    */
   public void stopMenuSound() {
      try {
         if (GameState.soundOn == 1) {
            startSound.stop();
            startSound = null;
         }
      } catch (Exception e) {
      }
   }
   
   /**
    * queueSize holds the last index, so -1 means empty and queueSize() adds 1 to give the count.
    */
   public void clearQueue()
   {
      queueSize = -1;
   }

   public int queueSize()
   {
      return queueSize + 1;
   }
   
   /**
    * Drops the command when five are already waiting. With three queued, for example, queueSize
    * goes from 2 to 3 and the command lands in commandQueue[3].
    */
   public void enqueue(int cmd)
   {
      if (queueSize() < 5)
         commandQueue[++queueSize] = cmd;
   }

   /**
    * Returns 99 when empty, the value handleCommand treats as no command. Otherwise it passes the
    * head through game.slots[0], lowers queueSize, then shifts the rest down one. With [30, 70]
    * queued it returns 30 and leaves [70].
    */
   public int dequeue()
   {
      if (queueSize() <= 0)
         return 99;
      game.slots[0] = commandQueue[0];
      queueSize--;
      for(int i = 0; i <= queueSize; i++)
         commandQueue[i] = commandQueue[i + 1];
      return game.slots[0];
   }

   /**
    * Like dequeue but without removing: 99 when empty, else the head, which is also left in
    * game.slots[0].
    */
   public int peekQueue()
   {
      if (queueSize() <= 0)
         return 99;
      else
      {
         game.slots[0] = commandQueue[0];
         return game.slots[0];
      }
   }   

   /**
    * Lets the next key press through handleKey.
    */
   public void requestRedraw()
   {
      redrawFlag = true;
   }

   /**
    * Cuts seven images from one packed file whose slices sit back to back: 0+900, 900+168,
    * 1068+388, 1456+663, 2119+279, 2398+225 and 2623+190, ending exactly at the 2813-byte buffer
    * size. A failure leaves the images not yet cut as null. The finally closes the stream again if
    * the early close was skipped.
    */
   void loadBattleImages()
   {
      InputStream in = null;
      try {
         in = getClass().getResourceAsStream("/battle/img_battleTotal.dat");
         byte data[] = new byte[2813];
         GameState.readAll(in, data);
         in.close();
         bgImg = Image.createImage(data, 0, 900);
         battleSheet = Image.createImage(data, 900, 168);
         bannerImgs[0] = Image.createImage(data, 1068, 388);
         bannerImgs[1] = Image.createImage(data, 1456, 663);
         hpBarImgs[0] = Image.createImage(data, 2119, 279);
         hpBarImgs[1] = Image.createImage(data, 2398, 225);
         comboImg = Image.createImage(data, 2623, 190);
         // The image drawn after the kill count comes from its own PNG rather than the pack.
         countImg = Image.createImage("/count.png");
         data = null;
      } catch (Exception e) {
      } finally {
         try {
            if (in != null)
               in.close();
         } catch (Exception ex) {
         }
      }
   }

   /**
    * Same pattern for enemy parts: fifteen slices back to back from byte 0 to byte 3883, giving
    * two bodies, four arms, three legs and six effect pieces.
    */
   public void loadEnemyImages()
   {
      InputStream in = null;
      try {
         in = getClass().getResourceAsStream("/battle/img_enemyTotal.dat");
         byte data[] = new byte[5115];
         GameState.readAll(in, data);
         in.close();
         enemyBodyImgs[0] = Image.createImage(data, 0, 177);
         enemyBodyImgs[1] = Image.createImage(data, 177, 202);
         enemyArmImgs[0] = Image.createImage(data, 379, 316);
         enemyArmImgs[1] = Image.createImage(data, 695, 311);
         enemyArmImgs[2] = Image.createImage(data, 1006, 312);
         enemyArmImgs[3] = Image.createImage(data, 1318, 347);
         enemyLegImgs[0] = Image.createImage(data, 1665, 211);
         enemyLegImgs[1] = Image.createImage(data, 1876, 204);
         enemyLegImgs[2] = Image.createImage(data, 2080, 186);
         enemyFxImgs[0] = Image.createImage(data, 2266, 262);
         enemyFxImgs[1] = Image.createImage(data, 2528, 282);
         enemyFxImgs[2] = Image.createImage(data, 2810, 268);
         enemyFxImgs[3] = Image.createImage(data, 3078, 288);
         enemyFxImgs[4] = Image.createImage(data, 3366, 249);
         enemyFxImgs[5] = Image.createImage(data, 3615, 268);
         data = null;
      } catch (Exception e) {
      } finally {
         try {
            if (in != null)
               in.close();
         } catch (Exception ex) {
         }
      }
   }

   /**
    * drawSprites calls this on every frame while the dumpling is on the field, so the image is
    * re-read each time; paint nulls it on pickup.
    */
   public void loadDumplingImage()
   {
      try {
         dumplingImg = Image.createImage("/battle/img_dumpling.png");
      } catch (Exception e) {
      }
   }

   /**
    * Two loading-screen images of 449 and 259 bytes, filling the 708-byte buffer exactly.
    */
   public void loadLoadingImages()
   {
      InputStream in = null;
      try {
         in = getClass().getResourceAsStream("/loading.dat");
         byte data[] = new byte[708];
         GameState.readAll(in, data);
         in.close();
         loadingImgs[0] = Image.createImage(data, 0, 449);
         loadingImgs[1] = Image.createImage(data, 449, 259);
         data = null;
      } catch (Exception e) {
      } finally {
         try {
            if (in != null)
               in.close();
         } catch (Exception ex) {
         }
      }
   }

   /**
    * Reads the whole 1029-byte pack on every call and keeps one slice in skillEffectImg. Param 0
    * gives bytes 265-579, 1 bytes 0-264, 2 bytes 580-791, and any other value bytes 792-1028. The
    * '*' attack passes 4 and so gets the last slice. The level-up flash and the pickup effect call
    * this once per frame.
    */
   public void loadTempUseImage(int param){
	      InputStream in = null;
	      try {
	         in = getClass().getResourceAsStream("/battle/img_tempuse.dat");
	         byte data[] = new byte[1029];
	         GameState.readAll(in, data);
	         in.close();
	         if(param == 0){
	        	 skillEffectImg=Image.createImage(data, 265, 315);
	         }else if(param == 1){
	        	 skillEffectImg=Image.createImage(data, 0, 265);
	         }else if (param == 2) {
	        	 skillEffectImg=Image.createImage(data, 580, 212);
			}else{
				skillEffectImg=Image.createImage(data, 792, 237);
			}
	         data = null;
	      } catch (Exception e) {
	      } finally {
	         try {
	            if (in != null)
	               in.close();
	         } catch (Exception ex) {
	         }
	      }
	   }

   /**
    * Three face images back to back at 0, 262 and 512, stored as [0], [2] and [1]. Paint uses [1]
    * for the hero and [0] or [2] for enemies by type.
    */
   public void loadFaceImages()
   {
      InputStream in = null;
      try {
         in = getClass().getResourceAsStream("/battle/img_face.dat");
         byte data[] = new byte[771];
         GameState.readAll(in, data);
         in.close();
         faceImgs[0] = Image.createImage(data, 0, 262);
         faceImgs[2] = Image.createImage(data, 262, 250);
         faceImgs[1] = Image.createImage(data, 512, 259);
         data = null;
      } catch (Exception e) {
      } finally {
         try {
            if (in != null)
               in.close();
         } catch (Exception ex) {
         }
      }
   }

   /**
    * Sets up a fresh battle and leaves everything heavy to the loading steps in paint. The battle
    * is counted and the story advanced here, so the intro card compares against the new
    * battleCount.
    */
   public BattleScene(GameState game, int level)
   {
      // The play band runs from 15 px above to 45 px below the screen centre, with 5 px side
      // margins.
      minY = GameState.centerY - 15;
      maxY = GameState.centerY + 45;
      minX = 5;
      maxX = GameState.screenWidth - 5;
      tipPicked = 0;
      random = new Random();
      screenMode = 0;
      drawStep = 0;
      initDone = 0;
      this.level = level;
      this.game = game;
      // No level-up flash is running at the start.
      this.game.slots[19] = 0;
      drawPhase = 0;
      // update raises this to 0 before the first painted frame.
      frameCounter = -1;
      this.game.setFrameDelay(50);
      startKills = this.game.stats[13];
      // battleCount counts battles entered. When it equals the next STORY_STEPS value, storyLine
      // moves on to the next line. The closing -1 matches no battleCount of 0 or more.
      if (this.game.battleCount == STORY_STEPS[this.game.storyLine])
         this.game.storyLine++;
      // Example: with storyLine 0 and battleCount 6, nothing advances and battleCount becomes 7,
      // which equals STORY_STEPS[0], so the intro card shows battleLines[0]. The next battle
      // advances storyLine to 1 and shows a tip, because 8 is not 15.
      this.game.battleCount++;
      requestRedraw();
      // While loading, paint loads one resource per frame.
      setState(STATE_LOADING);
   }

   /**
    * frameCounter advances at most once per painted frame. drawPhase goes to 1 here and back to 0
    * when paint finishes.
    */
   public int update()
   {
      game.setFrameDelay(50);
      if (drawPhase == 0)
      {
         frameCounter++;
         drawPhase = 1;
      }
      // Asks for a repaint on every tick, even when paint has not yet used the previous frame.
      return GameState.CODE_REPAINT;
   }

   /**
    * Keys count only once per painted frame: this clears redrawFlag, and paint sets it again
    * after drawing. Returns 101 unless a branch returns its own code.
    */
   public int handleKey(int keyCode, int gameAction)
   {
      if (redrawFlag)
      {
         redrawFlag = false;
         // Intro card: state 0 with screenMode 0. Keys during loading reach the else branch with
         // state 13, which has no case, so they are ignored.
         if (screenMode == 0 && state2 == 0)
         {
            switch(keyCode)
            {
            // The right soft key skips the fight and returns to the map.
            case -7:
               stopMenuSound();
               System.gc();
               game.timer = 0;
               return GameState.STATE_MAP;

            // Start: the intro tune stops, and state 1 flashes the overlay loaded in loading step
            // 1 before the fight begins.
            case -6:
            case -5:
            case 53: // '5'
               screenMode = 1;
               frameCounter = -1;
               stopMenuSound();
               setState(1);
               playAttackSound();
               return GameState.CODE_REPAINT;

            default:
               break;
            }
         } else
         {
            switch(state2)
            {
            // Fight controls. Keys are ignored while the hero is hit (2) or down (3).
            case 2: // '\002'
               if (heroState[0] != 2 && heroState[0] != 3)
               {
                  switch(keyCode)
                  {
                  // In this case state2 is 2, so the test passes and the right soft key opens the
                  // pause menu at its first entry.
                  case -7:
                     if (state2 != STATE_MENU && state2 != 1)
                     {
                        game.menuIndex = 0;
                        setState(STATE_MENU);
                        break;
                     }
                     setState(2);
                     skillEffectImg = null;
                     break;

                  // Each direction clears the queue first, so the newest direction replaces
                  // anything pending. Command 0 moves right, 1 left, 2 up and 3 down.
                  case 54: // '6'
                  case -4:
                     clearQueue();
                     enqueue(0);
                     break;

                  case 52: // '4'
                  case -3:
                     clearQueue();
                     enqueue(1);
                     break;

                  case 56: // '8'
                  case -2:
                     clearQueue();
                     enqueue(3);
                     break;

                  case 50: // '2'
                  case -1:
                     clearQueue();
                     enqueue(2);
                     break;

                  case 42: // '*'
                     // stats[16] counts the uses of the '*' attack, drawn by drawArrowIcons. It
                     // refills to 3 on death, and the bonus pickup adds one, up to 3.
                     if (game.stats[16] != 0 && heroState[0] != 3)
                     {
                        loadTempUseImage(4);
                        setState(6);
                        heroState[0] = 52;
                        game.stats[16]--;
                        frameCounter = -1;
                     }
                     break;

                  // The '0' attack needs at least 40 gauge points (stats[2], range 0-120).
                  // stats[2] / 40 of 1 gives three arrows; 2 or 3 gives five. For example, 85
                  // gives 2 and so five arrows.
                  case 48: // '0'
                     if (game.stats[2] >= 40 && heroState[0] != 3)
                     {
                        switch(game.stats[2] / 40)
                        {
                        case 1: // '\001'
                           comboMax = 3;
                           break;

                        case 2: // '\002'
                        case 3: // '\003'
                           comboMax = 5;
                           break;

                        default:
                           break;
                        }
                        attackPending = 1;
                        frameCounter = 0;
                        heroState[0] = 100;
                        comboIndex = -1;
                        // Target directions 0-3 go into slots[50..54]. The entered ones,
                        // slots[55..59], start at 99, meaning not entered yet.
                        for(int j = 0; j < 5; j++)
                        {
                           game.slots[50 + j] = randomRange(0, 4);
                           game.slots[55 + j] = 99;
                        }

                        game.playSfx();
                        setState(11);
                     }
                     break;

                  // Starts the 30 chain or continues it; handleCommand moves through its steps.
                  case 49: // '1'
                  case 51: // '3'
                     game.playSfx();
                     enqueue(30);
                     break;

                  // '5' stops a walk when the remembered step is a movement (0-5); otherwise it
                  // starts charging the gauge with command 7.
                  case 53: // '5'
                     if (aiState[1] >= 0 && aiState[1] <= 5)
                     {
                        enqueue(6);
                        break;
                     }
                     game.playSfx();
                     enqueue(7);
                     break;

                  // Starts the 70 chain or continues it. Pressed right after the second 30 step,
                  // it switches to the 76-80 finisher.
                  case 55: // '7'
                  case 57: // '9'
                     game.playBgm();
                     enqueue(70);
                     break;

                  default:
                     break;
                  }
               }
               break;

            // Defeat screen: the right soft key goes to the main menu; the left soft key or fire
            // continues on the map.
            case 10: // '\n'
               switch(keyCode)
               {
               case -7:
                  game.endBattle();
                  return GameState.STATE_MAIN_MENU_CONTINUE;

               case -6:
               case -5:
                  game.endBattle();
                  game.continueGame();
                  return GameState.STATE_MAP;

               default:
                  break;
               }
               break;

            case 11: // '\013'
               // comboIndex moves to the next arrow slot, stopping at comboMax, before the
               // direction is stored.
               if (comboIndex < comboMax)
                  comboIndex++;
               game.playSfx();
               switch(keyCode)
               {
               // Directions are stored as 0 up, 1 left, 2 down, 3 right. paint uses the same
               // values, times 90, to rotate the arrows. Any other key stores 4, which never
               // matches.
               case 54: // '6'
               case -4:
                  game.slots[55 + comboIndex] = 3;
                  return GameState.CODE_REPAINT;

               case 52: // '4'
               case -3:
                  game.slots[55 + comboIndex] = 1;
                  return GameState.CODE_REPAINT;

               case 56: // '8'
               case -2:
                  game.slots[55 + comboIndex] = 2;
                  return GameState.CODE_REPAINT;

               case 50: // '2'
               case -1:
                  game.slots[55 + comboIndex] = 0;
                  return GameState.CODE_REPAINT;

               default:
                  game.slots[55 + comboIndex] = 4;
                  break;
               }
               break;

            case 12: // '\f'
               // Results: while the item popup is up (phase 0), any confirm key closes it and lets
               // the count start.
               if (phase == 0)
               {
                  switch(keyCode)
                  {
                  case -7:
                  case -6:
                  case -5:
                  case 53: // '5'
                     phase = 1;
                     // The item code in slots[43] splits into group code / 5 (0-5) and grade code
                     // % 5 (0-4). slots[64 + group] holds the equipped code for that group, or 99
                     // for none, which is read as grade 0. For item 12 the group is 2 and the
                     // grade 2; with code 11 equipped (grade 1), the new item is equipped.
                     int n = game.slots[64 + game.slots[43] / 5] % 5;
                     if (game.slots[64 + game.slots[43] / 5] == 99)
                        n = 0;
                     // Equal grades also replace. Setting slots[43] to 99 marks the item as taken.
                     if (n <= game.slots[43] % 5)
                     {
                        game.slots[64 + game.slots[43] / 5] = game.slots[43];
                        game.slots[43] = 99;
                     }
                     break;

                  default:
                     break;
                  }
                  break;
               }
               // While the score is still counting (timer below 2), confirm jumps straight to the
               // final score.
               if (game.timer < 2)
               {
                  switch(keyCode)
                  {
                  case -7:
                  case -6:
                  case -5:
                  case 53: // '5'
                     game.shownScore = game.score;
                     game.timer = 2;
                     break;

                  default:
                     break;
                  }
                  break;
               }
               // A confirm after the count has finished moves to the saving screen, state 16.
               System.gc();
               game.timer = 0;
               state2 = 16;
               frameCounter = 0;
               break;

            // Pause menu, split into pages by game.menuPage.
            case STATE_MENU:
               switch(game.menuPage){
               case 0:
                  switch(keyCode)
                  {
                  case 56: // '8'
                  case -2:
                     // Five entries that wrap; adding 4 mod 5 steps back one, so 0 goes to 4.
                     game.menuIndex = (game.menuIndex + 1) % 5;
                     break;
                  case 50: // '2'
                  case -1:
                     game.menuIndex = (game.menuIndex + 4) % 5;
                     break;
                  case 53: // '5'
                  case -6:
                  case -5:
                     // Entry 0 resumes and entries 1-3 open pages. Entry 4 falls out of the switch
                     // to quitGame.
                     switch(game.menuIndex){
                     case 0:
                        setState(2);
                        return GameState.CODE_REPAINT;
                     case 1:
                        game.menuPage = 1;
                        game.menuIndex = 0;
                        return GameState.CODE_REPAINT;
                     case 2:
                        game.menuPage = 2;
                        game.menuIndex = 0;
                        return GameState.CODE_REPAINT;
                     case 3:
                        game.menuPage = 3;
                        return GameState.CODE_REPAINT;
                     case 4:
                        break;
                     default:
                        break;
                     }
                     game.quitGame();
                     break;
                  case -7:
                     game.quitGame();
                     break;
                  }
                  break;
               // Settings page with entries 0-2. Each toggle flips a GameState flag and stays on
               // the page.
               case 1:
                  switch(keyCode)
                  {
                  case 56: // '8'
                  case -2:
                     if(game.menuIndex < 2)
                        game.menuIndex++;
                     break;
                  case 50: // '2'
                  case -1:
                     if(game.menuIndex > 0)
                        game.menuIndex--;
                     break;
                  case 53: // '5'
                  case -6:
                  case -5:
                     switch(game.menuIndex){
                     case 0:
                        // DeviceControl.setLights(0, level) sets the backlight to 0 or 100.
                        if(GameState.lightOn == 1){
                           DeviceControl.setLights(0, 0);
                           GameState.lightOn = 0;
                        }
                        else{
                           DeviceControl.setLights(0, 100);
                           GameState.lightOn = 1;
                        }
                        return GameState.CODE_REPAINT;
                     case 1:
                        if(GameState.soundOn == 1){
                           GameState.soundOn = 0;
                        }
                        else{
                           GameState.soundOn = 1;
                        }
                        return GameState.CODE_REPAINT;
                     case 2:
                        if(GameState.vibrateOn == 1){
                           GameState.vibrateOn = 0;
                        }
                        else{
                           GameState.vibrateOn = 1;
                        }
                        return GameState.CODE_REPAINT;
                     case 3:
                        game.menuPage = 0;
                        game.menuIndex = 0;
                        return GameState.CODE_REPAINT;
                     default:
                        break;
                     }
                     game.menuPage = 0;
                     game.menuIndex = 0;
                     return GameState.CODE_REPAINT;
                  case -7:
                     game.menuPage = 0;
                     game.menuIndex = 0;
                     return GameState.CODE_REPAINT;
                  }
                  break;
               case 2:
                  switch(keyCode){
                  case -7:
                     game.menuPage = 0;
                     game.menuIndex = 0;
                     break;
                  case -6:
                  case -5:
                     // Confirm cycles menuIndex through 0-2.
                     game.menuIndex = (game.menuIndex + 1) % 3;
                     break;
                  }
                  return GameState.CODE_REPAINT;
               // Only the right soft key leaves page 3.
               case 3:
                  if (keyCode == -7) {
                     game.menuPage = 0;
                     return GameState.CODE_REPAINT;
                  }
                  break;
               }
               break;

            default:
               break;
            }
         }
      }
      return GameState.CODE_NONE;
   }

   public void paint(Graphics graphics)
   {
      // The Graphics from the first call is kept and reused, and DirectGraphics is wrapped around
      // it once.
      if (g == null)
         g = graphics;
      if (directGraphics == null)
         directGraphics = DirectUtils.getDirectGraphics(g);
      if (state2 == STATE_LOADING)
      {
         // resources are loaded one step per frame while the progress bar grows
         switch(drawStep++)
         {
         // Step 0 resets per-battle flags, builds the sounds, starts the intro tune, loads the
         // loading images and plans the spawn list.
         case 0: // '\0'
            enemyIndex = 0;
            // slots[43] 99 means no item dropped. slots[20] and slots[19] run the level-up flash,
            // slots[31] marks the dumpling, slots[35] its pickup effect and slots[37] the item
            // drop.
            game.slots[43] = 99;
            phase = 1;
            facingLeft = 0;
            comboMax = 0;
            comboIndex = 0;
            spawnTimer = 0;
            game.slots[20] = 0;
            bonusPending = 0;
            game.slots[31] = 0;
            game.slots[37] = 0;
            game.slots[35] = 0;
            game.slots[19] = 0;
            try
            {
               // Field and data names do not pair up one to one: attackSound holds soundDataHit,
               // hurtSound soundDataBlock and blockSound soundDataAttack, and playHitSound plays
               // victorySound.
               startSound = new Sound(soundDataStart, Sound.FORMAT_TONE);
               startSound.init(soundDataStart, Sound.FORMAT_TONE);
               attackSound = new Sound(soundDataHit, Sound.FORMAT_TONE);
               attackSound.init(soundDataHit, Sound.FORMAT_TONE);
               bgmSound = new Sound(soundDataBgm, Sound.FORMAT_TONE);
               bgmSound.init(soundDataBgm, Sound.FORMAT_TONE);
               hurtSound = new Sound(soundDataBlock, Sound.FORMAT_TONE);
               hurtSound.init(soundDataBlock, Sound.FORMAT_TONE);
               punchSound = new Sound(soundDataPunch, Sound.FORMAT_TONE);
               punchSound.init(soundDataPunch, Sound.FORMAT_TONE);
               blockSound = new Sound(soundDataAttack, Sound.FORMAT_TONE);
               blockSound.init(soundDataAttack, Sound.FORMAT_TONE);
               victorySound = new Sound(soundDataVictory, Sound.FORMAT_TONE);
               victorySound.init(soundDataVictory, Sound.FORMAT_TONE);
            }
            catch(Exception e) {}
            // Starts the looping intro tune that plays under the loading screen and the intro
            // card.
            playMenuSound();
            loadLoadingImages();
            // The hero starts centred, 20 px below the centre line, idle and facing right.
            heroX[0] = GameState.centerX;
            heroY[0] = GameState.centerY + 20;
            heroState[0] = 0;
            facingLeft = 0;
            // aiState 99 and 6 form the idle pair, the same one idleHero sets.
            aiState[1] = 99;
            aiState[0] = 6;
            clearQueue();
            // On a new scene every enemy position is still 0, so every slot is marked free with hp
            // -1.
            for(int i = 0; i < 15; i++)
            {
               if (enemyX[i] == 0 && enemyY[i] == 0)
                  enemyHp[i] = -1;
               enemyEffect[i] = 0;
            }

            // Every spawn starts as kind 0.
            for(int i = 0; i < 15; i++)
               enemySpawnKind[i] = 0;

            // GameState.level, the stage number, decides how many stronger enemies are mixed in.
            // Stages 1 and 6 fix two type-2 spawns at positions 6 and 13.
            if (GameState.level == 1 || GameState.level == 6)
            {
               enemySpawnKind[6] = 2;
               enemySpawnKind[13] = 2;
            } else
            if (GameState.level == 5 || GameState.level == 10 || GameState.level == 15)
            {
               // Stages 5, 10 and 15 get five type-2 picks and four type-3 picks at random
               // positions. randomRange(0, 14) returns 0-13 and picks can repeat or overwrite each
               // other, so these counts are upper limits. Position 14 is set only by stage 15's
               // extra line.
               for(int i = 0; i < 5; i++)
               {
                  int slot = randomRange(0, 14);
                  enemySpawnKind[slot] = 2;
               }

               for(int i = 0; i < 4; i++)
               {
                  int slot = randomRange(0, 14);
                  enemySpawnKind[slot] = 3;
               }
               if (GameState.level == 15)
                  enemySpawnKind[14] = 3;
            } else
            {
               // Other stages get one to three type-2 picks and zero to two type-3 picks, again at
               // positions 0-13 that may collide.
               int count = randomRange(1, 4);
               for(int i = 0; i < count; i++)
               {
                  int slot = randomRange(0, 14);
                  enemySpawnKind[slot] = 2;
               }

               count = randomRange(0, 3);
               for(int i = 0; i < count; i++)
               {
                  int slot = randomRange(0, 14);
                  enemySpawnKind[slot] = 3;
               }
            }
            // Kill counts 1-14 at which the bonus (bonusKill) and the dumpling (slots[30])
            // appear.
            bonusKill = randomRange(1, 15);
            game.slots[30] = randomRange(1, 15);
            break;

         // Steps 1-9 each load one group of images, one step per painted frame.
         case 1: // '\001'
            loadTempUseImage(0);
            break;

         case 2: // '\002'
            game.loadImages(skillImgs, "/battle/img_sgumgi.dat", 1);
            break;

         case 3: // '\003'
            game.loadImages(heroImgs, "/battle/img_shero.dat", 2);
            break;

         case 4: // '\004'
            game.loadImages(numberImgs, "/img_LargeNum.dat", 3);
            break;

         case 5: // '\005'
            game.loadImages(hitImgs, "/battle/img_damage.dat", 5);
            break;

         case 6: // '\006'
            game.loadImages(effectImgs, "/battle/img_explode.dat", 0);
            game.loadImages(ddrImgs, "/battle/img_DDR.dat", 4);
            break;

         case 7: // '\007'
            loadEnemyImages();
            break;

         case 8: // '\b'
            loadBattleImages();
            break;

         case 9: // '\t'
            loadFaceImages();
            // The last step ends loading; state 0 with screenMode 0 is the intro card.
            setState(0);
            break;

         default:
            break;
         }
         // Loading screen: red background, a 100 px black bar, a caption and the two loading
         // images.
         g.setColor(229, 0, 0);
         g.fillRect(0, 0, GameState.screenWidth, GameState.centerY + 64);
         g.setColor(0);
         g.fillRect(GameState.centerX - 49, GameState.centerY + 28, 100, 4);
         g.setColor(0xffffff);
         g.setFont(font);
         g.drawString("\u6B63\u5728\u52A0\u8F7D...", GameState.centerX - 50, GameState.centerY + 14, Graphics.LEFT | Graphics.TOP);
         g.drawRect(GameState.centerX - 50, GameState.centerY + 27, 101, 5);
         g.setColor(0, 255, 0);
         // drawStep has already moved past the step just run, so after step 0 the bar is 10 px and
         // after step 9 it is 100 px, the full width.
         g.fillRect(GameState.centerX - 49, GameState.centerY + 28, drawStep * 10, 4);
         g.drawImage(loadingImgs[0], GameState.centerX, GameState.centerY - 25, Graphics.VCENTER | Graphics.HCENTER);
         g.drawImage(loadingImgs[1], GameState.centerX, GameState.centerY + 50, Graphics.VCENTER | Graphics.HCENTER);
      } else
      if (drawPhase == 1)
      {
         // Intro card. loadingImgs is released since loading is over.
         if (screenMode == 0)
         {
            if (loadingImgs != null)
               loadingImgs = null;
            drawField();
            drawPanel(GameState.centerX - 63, GameState.centerY - 63, 16);
            currentText = GameState.levelNames[GameState.level - 1];
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.setColor(0xffffff);
            g.drawString(currentText, GameState.centerX, GameState.centerY - 61, Graphics.TOP | Graphics.HCENTER);
            // Alternates heroImgs 0 and 1 each frame, shifting the second 3 px left, and draws
            // them mirrored.
            directGraphics.drawImage(heroImgs[frameCounter % 2], GameState.centerX - 3 * (frameCounter % 2), GameState.centerY - 15, Graphics.VCENTER | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
            g.setColor(0);
            g.fillRect(GameState.centerX - 64, GameState.centerY + 52, GameState.screenWidth, 12);
            g.setFont(font);
            g.setColor(0xffffff);
            g.drawString("\u9009\u62E9", GameState.centerX - 62, GameState.centerY + 62, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("\u8FD4\u56DE", GameState.centerX + 62, GameState.centerY + 62, Graphics.RIGHT | Graphics.BOTTOM);
            // Stage 15 shows a fixed prompt instead of a story line or a tip.
            if (GameState.level == 15)
            {
               drawPanel(GameState.centerX - 63, (GameState.centerY + 33) - 12, 30);
               g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
               g.setColor(0xffffff);
               currentText = "\u6700\u540E\u4E00\u5173\u4F60\u51C6\u5907\u597D\u4E86\u5417?";
               g.drawString(currentText, GameState.centerX + 1, (GameState.centerY + 39) - 3, Graphics.TOP | Graphics.HCENTER);
            } else
            {
               // battleLines has 15 entries, so storyLine is clamped to 0-14 before indexing.
               if (game.storyLine > 14)
                  game.storyLine = 14;
               if (game.storyLine < 0)
                  game.storyLine = 0;
               // A story line shows when this battle reached the next STORY_STEPS mark; otherwise
               // a random tip shows.
               if (game.battleCount == STORY_STEPS[game.storyLine])
               {
                  int textX;
                  int textY;
                  switch(game.storyLine)
                  {
                  case 2: // '\002'
                  case 6: // '\006'
                     drawPanel(GameState.centerX - 63, GameState.centerY + 7, 44);
                     textX = -60;
                     textY = 10;
                     break;

                  default:
                     drawPanel(GameState.centerX - 63, GameState.centerY + 21, 30);
                     textX = -60;
                     textY = 24;
                     break;
                  }
                  g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                  g.setColor(0xffffff);
                  game.drawWrappedText(g, battleLines[game.storyLine], textX, textY, 14);
               } else
               {
                  // Picked once per scene so the tip does not change each frame; randomRange(0,
                  // 27) yields 0-26.
                  if (tipPicked == 0)
                  {
                     tipIndex = game.randomRange(0, 27);
                     tipPicked = 1;
                     if (tipIndex > 28 || tipIndex < 0)
                        tipIndex = 28;
                  }
                  drawPanel(GameState.centerX - 63, GameState.centerY + 21, 30);
                  g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                  g.setColor(0xffffff);
                  game.drawWrappedText(g, scrollText[tipIndex], -60, 24, 14);
               }
            }
         } else
         {
            switch(state2)
            {
            // State 1 shows the start overlay on frames 0 and 2. It then releases the overlay,
            // zeroes the spawn count slots[4] and the kill count slots[5], and begins the fight.
            case 1: // '\001'
               drawField();
               if (frameCounter < 3)
               {
                  if (frameCounter % 2 == 0)
                     g.drawImage(skillEffectImg, GameState.centerX, GameState.centerY, Graphics.BOTTOM | Graphics.HCENTER);
                  break;
               }
               skillEffectImg = null;
               game.slots[4] = 0;
               game.slots[5] = 0;
               setState(2);
               break;

            case 2: // '\002'
               drawField();
               // slots[3] counts free slots (hp -1) among the five live ones.
               game.slots[3] = 0;
               for(int i = 0; i < 5; i++)
                  if (enemyHp[i] == -1)
                     game.slots[3]++;

               // Defeat happens when hero hp is gone and stateTimer is above 9. Enemies are hidden
               // through slots[44], kills since the start are undone, hit points refill to
               // stats[6], the '*' uses refill to 3, and the record is saved before the defeat
               // screen opens.
               if (game.stats[0] <= 0 && stateTimer[0] > 9)
               {
                  vibrate();
                  game.slots[44] = 1;
                  for(int i = 0; i < 5; i++)
                  {
                     enemyHp[i] = -1;
                     enemyState[i] = game.chance(50) ? 0 : 1;
                  }

                  heroState[0] = 3;
                  drawSprites();
                  game.stats[13] = startKills;
                  // Experience drops by a fifth of the amount needed for the next level, floored
                  // at 0; with stats[10] at 463 that is 92.
                  game.stats[9] -= (game.stats[10] * 2) / 10;
                  if (game.stats[9] < 0)
                     game.stats[9] = 0;
                  game.stats[0] = game.stats[6];
                  game.stats[16] = 3;
                  game.saveRecord();
                  frameCounter = 0;
                  setState(10);
                  return;
               }
               // Spawn when a slot is free or nothing has spawned yet. slots[4] counts spawns and
               // slots[5] kills, both stopping at 15.
               if (game.slots[3] != 0 || game.slots[4] == 0)
               {
                  if (game.slots[5] < 15)
                  {
                     for(int i = 0; i < 5; i++)
                        if (enemyHp[i] == -1)
                        {
                           // Once all 15 have spawned, free slots stay empty until the last kill.
                           if (game.slots[4] == 15)
                              break;
                           enemyX[i] = game.chance(50) ? minX - 30 : maxX + 30;
                           enemyY[i] = randomRange(minY, maxY);
                           // The wander goal set here survives spawnEnemy, which picks a new side
                           // and row and resets enemyState to 0.
                           enemyWanderX[i] = game.chance(50) ? minX : maxX;
                           enemyWanderY[i] = randomRange(minY, maxY);
                           enemyState[i] = game.chance(50) ? 0 : 1;
                           enemyFrame[i] = 0;
                           // spawnEnemy sets position, type and HP from the next kind in spawn
                           // order.
                           spawnEnemy(enemySpawnKind[game.slots[4]], i);
                           game.slots[4]++;
                        }

                     spawnTimer = 0;
                  } else
                  if (game.slots[5] == 15 && readyForResults() == 1)
                  {
                     // All 15 are defeated and readyForResults agreed, so the results screen
                     // opens.
                     playBgm();
                     setState(12);
                     return;
                  }
               }
               // While the level-up flash runs (slots[20] non-zero), the hero and enemies freeze
               // but are still drawn.
               if (game.slots[20] == 0)
               {
                  updateHero();
                  updateEnemies();
               }
               drawSprites();
               // slots[21] is zeroed on each kill, so the kill counter shows for five frames after
               // it.
               if (game.slots[21] < 5)
               {
                  game.slots[21]++;
                  drawNumber(GameState.screenWidth - 28, GameState.centerY + 24, game.stats[13]);
                  g.drawImage(countImg, GameState.screenWidth - 18, GameState.centerY + 27, Graphics.LEFT | Graphics.TOP);
               }
               // stats[14] holds the kind of the last hit, 1-7, set in updateHero. Kinds 3 and up
               // show the bar image and slots[8] at once. slots[9] then counts 1 to 4 over later
               // frames, so the display lingers four frames after stats[14] falls back, and the
               // last step clears it.
               if (game.stats[14] != 0 && game.stats[14] != 1 && game.stats[14] != 2)
               {
                  for(int j = 0; j < 4; j++)
                     g.drawImage(numberImgs[10], 11 - j * 3, 17, Graphics.LEFT | Graphics.TOP);

                  game.slots[8] = game.stats[14];
                  game.slots[9] = 1;
                  drawHpBar();
                  drawLevelNumber();
               } else
               {
                  switch(game.slots[9])
                  {
                  case 1: // '\001'
                     g.drawImage(numberImgs[10], 11, 17, Graphics.LEFT | Graphics.TOP);
                     drawHpBar();
                     drawLevelNumber();
                     game.slots[9] = 2;
                     break;

                  case 2: // '\002'
                     drawHpBar();
                     drawLevelNumber();
                     game.slots[9] = 3;
                     break;

                  case 3: // '\003'
                     drawHpBar();
                     drawLevelNumber();
                     game.slots[9] = 4;
                     break;

                  case 4: // '\004'
                     drawHpBar();
                     drawLevelNumber();
                     game.slots[8] = 0;
                     game.slots[9] = 0;
                     game.stats[14] = 0;
                     break;

                  default:
                     break;
                  }
               }
               drawComboEffect();
               // Level-up flash, started by a level gain in updateEnemies. The sound plays and
               // flashTimer resets on its first frame, the image rises 5 px per frame for five
               // frames, and the flash ends after eight frames. Near either screen edge the image
               // anchors to that edge so it stays visible.
               if (game.slots[19] == 1)
               {
                  if (game.slots[20] == 0)
                  {
                     playHitSound();
                     flashTimer = 0;
                  }
                  if (game.slots[20] < 5)
                     flashTimer++;
                  loadTempUseImage(1);
                  if (heroX[0] > GameState.screenWidth - 30)
                  {
                     g.drawImage(skillEffectImg, GameState.screenWidth, flashTimer * -5 + heroY[0] - 5, Graphics.TOP | Graphics.RIGHT);
                  } else
                  if (heroX[0] < 30)
                  {
                     g.drawImage(skillEffectImg, 0, flashTimer * -5 + heroY[0] - 5, Graphics.TOP | Graphics.LEFT);
                  } else
                  {
                     g.drawImage(skillEffectImg, heroX[0], flashTimer * -5 + heroY[0] - 5, Graphics.TOP | Graphics.HCENTER);
                  }
                  game.slots[20]++;
                  if (game.slots[20] == 8)
                  {
                     game.slots[19] = 0;
                     skillEffectImg = null;
                     game.slots[20] = 0;
                  }
               }
               // Walking into the dumpling heals 30 up to the maximum and starts its three-frame
               // pickup effect through slots[35].
               if (game.slots[31] == 1 && hitTest(game.slots[33], game.slots[34]))
               {
                  game.slots[35] = 1;
                  game.slots[31] = 0;
                  dumplingImg = null;
                  game.stats[0] += 30;
                  if (game.stats[0] > game.stats[6])
                     game.stats[0] = game.stats[6];
               }
               // The bonus pickup returns one '*' use, up to 3.
               if (bonusPending == 1 && hitTest(bonusX, bonusY))
               {
                  bonusPending = 0;
                  if (game.stats[16] < 3)
                     game.stats[16]++;
               }
               // Pickup effect: rises 5 px per frame for three frames, counted in slots[36].
               if (game.slots[35] == 1)
               {
                  loadTempUseImage(2);
                  g.drawImage(skillEffectImg, heroX[0], -5 * game.slots[36] + (heroY[0] - 30), Graphics.LEFT | Graphics.TOP);
                  game.slots[36]++;
                  if (game.slots[36] == 3)
                  {
                     game.slots[35] = 0;
                     skillEffectImg = null;
                     game.slots[36] = 0;
                  }
               }
               break;

            // State 3 is the three-arrow attack (heroState 51), scripted by updateCombat; enemies
            // keep moving meanwhile.
            case 3: // '\003'
               drawField();
               updateEnemies();
               drawSprites();
               updateCombat();
               drawComboEffect();
               break;

            // State 4 is the strong attack. Five arrows always mean at least 80 gauge, so a
            // five-arrow success lands here. Enemies do not move.
            case 4: // '\004'
               drawField();
               drawSprites();
               updateStrongAttack();
               break;

            // State 6 is the '*' attack, scripted by advanceAttack.
            case 6: // '\006'
               drawField();
               drawArrowIcons();
               advanceAttack();
               drawSprites();
               break;

            // State 8 is a type-3 enemy's charge, run inside drawSprites; nothing else moves.
            case 8: // '\b'
               drawField();
               drawSprites();
               break;

            // State 10 is the defeat screen.
            case 10: // '\n'
               if (initDone == 0)
               {
                  playPunchSound();
                  initDone++;
               }
               drawMessageBox();
               g.setColor(0xffffff);
               g.setFont(font);
               g.drawString("\u54E6...\u6211\u7684\u5929\u54EA...", 8, GameState.centerY - 56, Graphics.LEFT | Graphics.TOP);
               g.setColor(0);
               g.fillRect(0, GameState.centerY + 52, GameState.screenWidth, 12);
               g.setColor(0xffffff);
               g.drawString("\u7EE7\u7EED", 2, GameState.centerY + 55 - 4, Graphics.LEFT | Graphics.TOP);
               g.drawString("\u4E3B\u83DC\u5355", GameState.screenWidth - 2, GameState.centerY + 55 - 4, Graphics.RIGHT | Graphics.TOP);
               break;

            // State 11 draws the target arrows rotated by direction times 90, which DirectGraphics
            // takes as a rotation. Three arrows start 18 px left of centre and five start 36 px
            // left, 18 px apart, so the fifth sits 36 px right.
            case 11: // '\013'
               drawField();
               drawMessageBox();
               for(int i = 0; i < comboMax; i++)
                  directGraphics.drawImage(ddrImgs[0], (GameState.centerX - (comboMax == 3 ? 18 : 36)) + i * 18, GameState.centerY - 64 + 12, Graphics.VCENTER | Graphics.HCENTER, game.slots[50 + i] * 90);
               // Once any arrow is entered, each entered one is checked every frame, and matches
               // are drawn highlighted.
               if (game.slots[55] != 99)
               {
                  for(int i = 0; i < comboIndex + 1; i++)
                     if (game.slots[50 + i] == game.slots[55 + i])
                        directGraphics.drawImage(ddrImgs[1], (GameState.centerX - (comboMax == 3 ? 18 : 36)) + i * 18, GameState.centerY - 64 + 12, Graphics.VCENTER | Graphics.HCENTER, game.slots[55 + i] * 90);
                     else
                     {
                        // Any mismatch dazes the hero, costs 40 gauge points and calls off the
                        // attack.
                        resetTurn();
                        attackPending = 0;
                        if (game.stats[2] >= 40)
                           game.stats[2] -= 40;
                     }

               }
               // All arrows matched. With 80+ gauge, which five arrows imply, the strong attack
               // runs (state 4) at a cost of 80; otherwise state 3 runs at a cost of 40. The
               // mismatch check above runs first, so a wrong last arrow has already cleared
               // attackPending.
               if (comboIndex == comboMax - 1 && attackPending == 1)
               {
                  if (game.stats[2] >= 80)
                  {
                     attackPending = 0;
                     setState(4);
                     heroState[0] = 50;
                     frameCounter = -1;
                     game.stats[2] -= 80;
                  } else
                  {
                     attackPending = 0;
                     setState(3);
                     heroState[0] = 51;
                     frameCounter = 0;
                     game.stats[2] -= 40;
                  }
               }
               // Input neither finished nor failed by frame 15 counts as a failure, with the same
               // 40-point cost.
               if (frameCounter == 15 && attackPending == 1)
               {
                  resetTurn();
                  if (game.stats[2] >= 40)
                     game.stats[2] -= 40;
               }
               drawSprites();
               break;

            // Results: the first frame (timer 0) rolls the drop and books the score; later frames
            // count shownScore up.
            case 12: // '\f'
               g.setFont(font);
               game.drawBackground(g);
               g.setColor(255, 255, 255);
               if (game.timer == 0)
               {
                  int rn = randomRange(0, 100);
                  // Level band as described at DROP_CHANCES.
                  int n = (game.stats[5] - 1) / 4;
                  if (n > 4)
                     n = 4;
                  if (rn < DROP_CHANCES[n])
                  {
                     // The group is 0-5, times 5. Rolls under 16 keep grade 0. Rolls 16-30 add
                     // DROP_GRADES[rn - 16], grade 1-4, so the higher grades need the larger
                     // thresholds of higher levels.
                     n = randomRange(0, 6) * 5;
                     game.slots[43] = n;
                     if (rn >= 16)
                        game.slots[43] = n + DROP_GRADES[rn - 16];
                     game.slots[37] = 1;
                     phase = 0;
                  }
                  game.shownScore = game.score;
                  n = 0;
                  // The item bonus is (grade + 1) * 10. For example, code 13 has grade 3 and gives
                  // 40, shown as 400; the battle itself is worth 15 more.
                  if (game.slots[43] != 99)
                     n = ((game.slots[43] % 5) + 1) * 10;
                  bonusScore = n;
                  game.score = (game.score + 15 + bonusScore);
                  game.timer = 1;
                  // 189 is STORY_STEPS[13]: story progress in percent, e.g. battleCount 57
                  // shows 30%.
                  progressPercent = (game.battleCount * 100) / 189;
               }
               // Counts one point per frame, and timer 2 marks the count as finished. While an
               // item popup is up (phase 0), counting waits.
               if (phase == 1)
                  if (game.score > game.shownScore){
                	  game.shownScore++;

                  }else
                     game.timer = 2;
               g.drawString("\u6740\u6B7B", GameState.centerX - 50, 50, Graphics.LEFT | Graphics.TOP);
               g.drawString("\u9053\u5177", GameState.centerX - 50, 67, Graphics.LEFT | Graphics.TOP);
               g.drawString("\u5F97\u5206", GameState.centerX - 50, 84, Graphics.LEFT | Graphics.TOP);
               g.drawString("\u8FDB\u5EA6", GameState.centerX - 50, 101, Graphics.LEFT | Graphics.TOP);
               g.setColor(0xffff00);
               g.drawString("\u603B\u5206", GameState.centerX, 24, Graphics.HCENTER | Graphics.TOP);
               g.drawString(String.valueOf(game.stats[13]), GameState.centerX + 45, 50, Graphics.RIGHT | Graphics.TOP);
               g.drawString(String.valueOf(bonusScore * 10), GameState.centerX + 45, 67, Graphics.RIGHT | Graphics.TOP);
               g.drawString(String.valueOf(game.shownScore * 10), GameState.centerX + 45, 84, Graphics.RIGHT | Graphics.TOP);
               g.drawString(String.valueOf(progressPercent) + "%", GameState.centerX + 45, 101, Graphics.RIGHT | Graphics.TOP);
               g.setColor(0xffffff);
               g.drawString("\u8BF7\u6309\u4EFB\u610F\u952E...", GameState.centerX - 30, GameState.centerY + 62, Graphics.LEFT | Graphics.BOTTOM);
               // Popup frame and the dropped item's name. Codes outside 0-29 are forced to 1
               // before game.selectWeapon.
               if (phase == 0)
               {
                  g.setColor(192, 160, 0);
                  g.drawRect(GameState.centerX - 55, GameState.centerY - 13, 108, 24);
                  g.setColor(255, 255, 0);
                  g.drawRect(GameState.centerX - 56, GameState.centerY - 14, 110, 26);
                  g.setColor(0, 64, 128);
                  g.fillRect(GameState.centerX - 54, GameState.centerY - 12, 107, 23);
                  if (game.slots[43] < 0 || game.slots[43] > 29)
                     game.slots[43] = 1;
                  game.selectWeapon(game.slots[43]);
                  g.setColor(0xffffff);
                  g.drawString(game.weaponName, GameState.centerX, GameState.centerY - 4, Graphics.HCENTER | Graphics.TOP);
               }
               break;

            case STATE_MENU:
               drawField();
               drawSprites();
               game.drawMenu(g, game.menuPage, game.menuIndex, 0);
               break;

            // Saving screen: draws its message, and after frame 3 it saves and switches to the
            // map.
            case 16: // '\020'
               if (frameCounter > 3)
               {
                  game.saveRecord();
                  game.setScreen(GameState.STATE_MAP);
               }
               fillScreenBlack();
               g.setColor(0xffffff);
               g.setFont(font);
               g.drawString("\u6E38\u620F\u4FDD\u5B58", GameState.centerX - 29, (GameState.centerY - 9) + 15, Graphics.LEFT | Graphics.TOP);
               break;

            // Any other state falls through to the results screen.
            default:
               setState(12);
               break;
            }
            // status bars for the fighting states
            if (state2 == 2 || state2 == 3 || state2 == 8)
            {
            	if (state2 != 1 && state2 != 10)
            	{
            		if (game.stats[0] >= 0)
            		{
            			// Hero hp bar: 10 px per 50 hp of hp % 500, with slots[16] counting full
            			// 500s as a number. For hp 730 the bar is 46 px and the number is 1. A
            			// maximum over 500 caps the frame at 100 px.
            			if (game.stats[0] > 500)
            			{
            				game.slots[15] = ((game.stats[0] % 500) * 10) / 50;
            				game.slots[16] = game.stats[0] / 500;
            			} else
            			{
            				game.slots[15] = ((game.stats[0] % 500) * 10) / 50;
            				game.slots[16] = 0;
            			}
            			if (game.stats[6] > 500)
            				game.slots[14] = 100;
            			else
            				game.slots[14] = (game.stats[6] * 10) / 50;
            			g.setColor(128, 0, 0);
            			g.fillRect(17, GameState.centerY + 39, game.slots[14], 2);
            			// The fill turns orange while the hero is hit.
            			if (heroState[0] == 2)
            			{
            				g.setColor(255, 64, 0);
            				g.fillRect(17, GameState.centerY + 39, game.slots[15], 2);
            			} else
            			{
            				g.setColor(0, 255, 255);
            				g.fillRect(17, GameState.centerY + 39, game.slots[15], 2);
            				g.setColor(0, 0, 255);
            				g.fillRect(17, GameState.centerY + 40, game.slots[15], 1);
            			}
            			g.setColor(0, 0, 0);
            			g.drawRect(17, GameState.centerY + 38, game.slots[14], 3);
            			g.drawImage(faceImgs[1], 3, GameState.centerY + 38, Graphics.LEFT | Graphics.TOP);
            			if (game.slots[16] != 0)
            				drawNumber(GameState.screenWidth - 8, GameState.centerY + 48, game.slots[16]);
            			g.drawRect(2, GameState.centerY + 37, 13, 13);
            		}
            		// Gauge 0-120 maps to 0-30 px, and the colours depend on which third is
            		// reached. 85 gives 21 px, in the top band.
            		game.slots[17] = (game.stats[2] * 30) / 120;
            		if (game.slots[17] < 10)
            		{
            			g.setColor(255, 255, 255);
            			g.drawLine(18, GameState.centerY + 46, 17 + game.slots[17], GameState.centerY + 46);
            			g.setColor(255, 255, 0);
            			g.fillRect(18, GameState.centerY + 47, game.slots[17] - 1, 1);
            		} else
            			if (game.slots[17] < 20)
            			{
            				g.setColor(255, 255, 0);
            				g.drawLine(18, GameState.centerY + 46, 17 + game.slots[17], GameState.centerY + 46);
            				g.setColor(255, 160, 0);
            				g.fillRect(18, GameState.centerY + 47, game.slots[17] - 1, 1);
            				g.setColor(255, 255, 255);
            				g.drawLine(18, GameState.centerY + 46, 27, GameState.centerY + 46);
            				g.setColor(255, 255, 0);
            				g.fillRect(18, GameState.centerY + 47, 9, 1);
            			} else
            				if (game.slots[17] <= 30)
            				{
            					g.setColor(255, 160, 0);
            					g.drawLine(18, GameState.centerY + 46, 17 + game.slots[17], GameState.centerY + 46);
            					g.setColor(255, 0, 0);
            					g.fillRect(18, GameState.centerY + 47, game.slots[17] - 1, 1);
            					g.setColor(255, 255, 0);
            					g.drawLine(28, GameState.centerY + 46, 37, GameState.centerY + 46);
            					g.setColor(255, 160, 0);
            					g.fillRect(28, GameState.centerY + 64 - 17, 9, 1);
            					g.setColor(255, 255, 255);
            					g.drawLine(18, GameState.centerY + 46, 27, GameState.centerY + 46);
            					g.setColor(255, 255, 0);
            					g.fillRect(18, GameState.centerY + 47, 9, 1);
            				}
            		g.setColor(0, 0, 0);
            		g.drawRect(17, GameState.centerY + 45, 30, 3);
            		g.setColor(128, 0, 0);
            		g.fillRect(97, GameState.centerY + 46, 20, 2);
            		// Experience bar, 20 px wide: stats[9] * 20 / stats[10]. 150 of 463 gives 6
            		// px.
            		if (game.stats[9] > 0)
            		{
            			game.stats[11] = (game.stats[9] * 20) / game.stats[10];
            			g.setColor(192, 255, 0);
            			g.drawLine(97, (GameState.centerY + 64) - 18, 97 + game.stats[11], (GameState.centerY + 64) - 18);
            			g.setColor(0, 192, 0);
            			g.fillRect(97, (GameState.centerY + 64) - 17, game.stats[11], 1);
            		}
            		g.setColor(0, 0, 0);
            		g.drawRect(97, (GameState.centerY + 64) - 19, 20, 3);
            		// Top bar for the enemy hit last, while its hp is 0 or more: 10 px per 50 hp,
            		// with the frame sized from max hp. For example, 130 of 200 gives 26 px inside
            		// 40.
            		if (enemyHp[enemyIndex] >= 0)
            		{
            			game.slots[11] = (enemyHp[enemyIndex] * 10) / 50;
            			game.slots[10] = (enemyHp[enemyIndex + 15] * 10) / 50;
            			// Face image 0 for types 0-1 and 2 for types 2-3; for any other type
            			// slots[13] keeps its old value.
            			switch(enemyType[enemyIndex])
            			{
            			case 0: // '\0'
            			case 1: // '\001'
            				game.slots[13] = 0;
            				break;

            			case 2: // '\002'
            			case 3: // '\003'
            				game.slots[13] = 2;
            				break;

            			default:
            				break;
            			}
            			g.setColor(128, 0, 0);
            			g.fillRect(17, (GameState.centerY - 64) + 2, game.slots[10], 4);
            			g.setColor(255, 160, 0);
            			g.drawLine(17, (GameState.centerY - 64) + 3, 17 + game.slots[11], (GameState.centerY - 64) + 3);
            			g.setColor(255, 0, 0);
            			g.fillRect(17, (GameState.centerY - 64) + 4, game.slots[11], 1);
            			g.setColor(0, 0, 0);
            			g.drawRect(17, (GameState.centerY - 64) + 2, game.slots[10], 4);
            			g.drawImage(faceImgs[game.slots[13]], 3, (GameState.centerY - 64) + 2, Graphics.LEFT | Graphics.TOP);
            			g.drawRect(2, (GameState.centerY - 64) + 1, 13, 13);
            		}
            	}
            	drawArrowIcons();
            }
         }
         // Frame done, so the next update may advance frameCounter.
         drawPhase = 0;
      }
      // Runs on every paint, loading frames included, so handleKey may take the next key.
      requestRedraw();
   }

   /**
    * Fills the given slot with a new enemy of the given spawn kind, on a random side and row, in
    * pose 0. Hit points come from ENEMY_HP at (level - 1) * 3 plus the tier and are written both
    * as current hp and as maximum at index + 15. Level 2 with kind 3 reads index 5, which is 300.
    * Kinds outside 0-3 leave type and hp unchanged.
    */
   public void spawnEnemy(int kind, int index)
   {
      enemyX[index] = game.chance(50) ? minX - 30 : maxX + 30;
      enemyY[index] = randomRange(minY, maxY);
      enemyState[index] = 0;
      int base = (level - 1) * 3;
      switch(kind)
      {
      case 0: // '\0'
      case 1: // '\001'
         if (game.chance(50))
            enemyType[index] = 1;
         else
            enemyType[index] = 0;
         enemyHp[index] = ENEMY_HP[base];
         enemyHp[index + 15] = ENEMY_HP[base];
         break;

      case 2: // '\002'
         enemyType[index] = 2;
         enemyHp[index] = ENEMY_HP[base + 1];
         enemyHp[index + 15] = ENEMY_HP[base + 1];
         break;

      case 3: // '\003'
         enemyType[index] = 3;
         enemyHp[index] = ENEMY_HP[base + 2];
         enemyHp[index + 15] = ENEMY_HP[base + 2];
         break;

      default:
         break;
      }
   }

   /**
    * Puts the hero into dazed state 60 and returns to the fight. aiState 60 keeps the hero dazed
    * while no command arrives, and updateHero ends the daze after three frames.
    */
   public void resetTurn()
   {
      setState(2);
      stateTimer[0] = 0;
      heroState[0] = 60;
      aiState[1] = 60;
      aiState[0] = 60;
   }

   /**
    * Black bordered box across the top of the screen, behind the arrows and the defeat text.
    */
   public void drawMessageBox()
   {
      g.setColor(0, 0, 0);
      g.fillRect(2, GameState.centerY - 62, GameState.screenWidth - 4, 19);
      g.setColor(0xffc080);
      g.drawRect(2, GameState.centerY - 62, GameState.screenWidth - 4, 19);
   }

   /**
    * Draws the sky in three blue bands, the background image, four green ground bands, and the
    * bottom bar with its two soft-key labels.
    */
   public void drawField()
   {
      g.setColor(0, 0, 255);
      g.fillRect(0, GameState.centerY - 64, GameState.screenWidth, 10);
      g.setColor(0, 64, 255);
      g.fillRect(0, (GameState.centerY - 64) + 10, GameState.screenWidth, 10);
      g.setColor(0, 128, 255);
      g.fillRect(0, (GameState.centerY - 64) + 20, GameState.screenWidth, 25);
      g.drawImage(bgImg, 0, GameState.centerY - 43, Graphics.LEFT | Graphics.TOP);
      g.setColor(0, 128, 0);
      g.fillRect(0, (GameState.centerY - 64) + 45, GameState.screenWidth, 20);
      g.setColor(0, 160, 0);
      g.fillRect(0, (GameState.centerY - 64) + 65, GameState.screenWidth, 40);
      g.setColor(0, 192, 0);
      g.fillRect(0, (GameState.centerY - 64) + 105, GameState.screenWidth, 50);
      g.setColor(128, 224, 0);
      g.fillRect(0, (GameState.centerY - 64) + 155, GameState.screenWidth, (GameState.centerY + 64) - 155);
      g.setColor(0);
      g.fillRect(GameState.centerX - 64, GameState.centerY + 52, GameState.screenWidth, 12);
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
      g.setColor(0xffffff);
      g.drawString("*:\u7BAD", GameState.centerX - 62, GameState.centerY + 62, Graphics.LEFT | Graphics.BOTTOM);
      g.drawString("\u4E3B\u83DC\u5355", GameState.centerX + 62, GameState.centerY + 62, Graphics.RIGHT | Graphics.BOTTOM);
   }

   public void drawHpBar()
   {
      g.drawImage(hpBarImgs[0], 28, GameState.centerY - 45, Graphics.LEFT | Graphics.TOP);
   }

   /**
    * Draws slots[8] at the top left with drawNumber.
    */
   public void drawLevelNumber()
   {
      drawNumber(16, (GameState.centerY - 64) + 17, game.slots[8]);
   }

   /**
    * slots[22] counts the hits of the current move. While it is non-zero the count shows and is
    * copied into slots[23]. Once the move ends and slots[22] is cleared, the copy is drawn once
    * more and both are zeroed.
    */
   public void drawComboEffect()
   {
      if (game.slots[22] != 0)
      {
         for(int i = 0; i < 4; i++)
         {
            g.drawImage(numberImgs[10], 11 - i * 3, (GameState.centerY - 64) + 32, Graphics.LEFT | Graphics.TOP);
         }

         game.slots[23] = game.slots[22];
         drawMpBar();
         drawMpNumber();
      } else
      if (game.slots[23] != 0)
      {
         g.drawImage(numberImgs[10], 11, (GameState.centerY - 64) + 32, Graphics.LEFT | Graphics.TOP);
         drawMpBar();
         drawMpNumber();
         game.slots[23] = 0;
         game.slots[22] = 0;
      }
   }

   public void drawMpBar()
   {
      g.drawImage(hpBarImgs[1], 28, GameState.centerY - 33, Graphics.LEFT | Graphics.TOP);
   }

   public void drawMpNumber()
   {
      drawNumber(16, (GameState.centerY - 64) + 32, game.slots[23]);
   }

   /**
    * Returns 1 unless the dumpling (slots[31]) or the item-drop flag (slots[37]) is set. In that
    * case it returns 1 only on the call where spawnTimer reaches 20, giving the player 20 frames
    * to collect.
    */
   public int readyForResults()
   {
      game.slots[78] = 1;
      if (game.slots[31] == 1 || game.slots[37] == 1)
      {
         spawnTimer++;
         if (spawnTimer == 20)
            game.slots[78] = 1;
         else
            game.slots[78] = 0;
      }
      return game.slots[78];
   }

   /**
    * One frame of hero logic. First come the dazed, hit and down timers, then one queued command
    * through handleCommand, then the movement or action in aiState[0], and last the hit detection
    * for attacking states.
    */
   public void updateHero()
   {
		// Dazed: shows one to three marks that grow with stateTimer, then returns to idle after
		// three frames. The queue is cleared, so presses during the daze are lost.
		if (heroState[0] == 60) {
			if (stateTimer[0] <= 2) {
				for (int i = 0; i < stateTimer[0] + 1; i++)
				{
					g.drawImage(ddrImgs[2], (heroX[0] - 10) + i * 5, heroY[0] - 40, Graphics.LEFT | Graphics.TOP);
				}
			} else {
				stateTimer[0] = 0;
				idleHero();
			}
			clearQueue();
		} else if(heroState[0] == 3 || (heroState[0] == 2 && stateTimer[0] >= 3)){
			if (stateTimer[0] == 6) 
				heroState[0] = 3;
			else if (stateTimer[0] > 15) 
			{
				stateTimer[0] = 0;
				heroState[0] = 0;
			}
			stateTimer[0]++;
			clearQueue();
			return;
		}
		// Only the head of the queue is looked at each frame.
		handleCommand(peekQueue());
		switch (aiState[0]) {
		case 0:
			// Right: the first frame only turns a left-facing idle or walking hero. Later frames
			// step 5 px, up to maxX, and toggle heroState between 0 and 1 as the walk pose.
			if(facingLeft == 1 && (heroState[0] == 0 || heroState[0] == 1)) {
				facingLeft = 0;
				break;
			}
			if (heroX[0]+5 < maxX) 
				heroX[0] += 5;
			else 
				heroX[0] = maxX;
			facingLeft = 0;
			if (heroState[0] == 0)
				heroState[0] = 1;
			else 
				heroState[0] = 0;
			stateTimer[0] = 0;
			break;
		case 1:
			if(facingLeft == 0 && (heroState[0] == 0 || heroState[0] == 1)) {
				facingLeft = 1;
				break;
			}
			if (heroX[0]-5 > minX)
				heroX[0] -= 5;
			else 
				heroX[0] = minX;
			facingLeft = 1;
			if (heroState[0] == 0)
				heroState[0] = 1;
			else 
				heroState[0] = 0;
			stateTimer[0] = 0;
			break;
		case 2:
			// Up and down step 4 px, clamped to minY and maxY, with the same walk toggle; they do
			// not change facing.
			if (heroY[0] - 4 > minY) 
				heroY[0] -= 4;
			else 
				heroY[0] = minY;
			if (heroState[0] == 0) 
				heroState[0] = 1;
			else 
				heroState[0] = 0;
			stateTimer[0] = 0;
			break;
		case 3:
			if (heroY[0] + 4 < maxY) 
				heroY[0] += 4;
			else 
				heroY[0] = maxY;
			if (heroState[0] == 0) 
				heroState[0] = 1;
			else
				heroState[0] = 0;
			stateTimer[0] = 0;
			break;
		// Stop: the hero goes idle unless heroState is 20.
		case 6:
			if (heroState[0] != 20) 
				heroState[0] = 0;
			break;
		// Charging; the gauge gain happens at the end of updateHero.
		case 7:
			heroState[0] = 7;
			break;
		// Chain steps set heroState and lunge 4, 7 or 12 px in the facing direction. 73 plays
		// without a lunge, and 33 has no case, so the previous pose stays.
		case 30:
			heroState[0] = 30;
			moveSmall();
			break;
		case 31:
			heroState[0] = 31;
			moveMedium();
			break;
		case 32:
			heroState[0] = 32;
			moveLarge();
			break;
		case 70:
			heroState[0] = 70;
			moveSmall();
			break;
		case 71:
			heroState[0] = 71;
			moveMedium();
			break;
		case 72:
			heroState[0] = 72;
			moveMedium();
			break;
		case 73:
			heroState[0] = 73;
			break;
		case 76:
			heroState[0] = 76;
			moveLarge();
			break;
		case 77:
			heroState[0] = 77;
			moveMedium();
			break;
		case 78:
			heroState[0] = 78;
			moveMedium();
			break;
		case 79:
			heroState[0] = 79;
			moveMedium();
			break;
		case 80:
			heroState[0] = 80;
			moveLarge();
			break;
		default:
			break;
		}
		switch (heroState[0]) {
		case 30:
		case 31:
		case 32:
		case 70:
		case 71:
		case 76:
		case 77:
		case 78:
		case 79:
		case 80:
			// Hit box: a living enemy within 4 px of the hero's row, and from 10 px behind to 35 px
			// ahead of the hero in its facing direction.
			for (int i = 0; i < 5; i++) {
				if (enemyHp[i] > 0 && (enemyState[i] != 3 || heroState[0] == 21 || heroState[0] == 22
								|| heroState[0] == 23 || heroState[0] == 24) && enemyY[i] >= heroY[0] - 2 - 2
						&& enemyY[i] <= heroY[0] + 2 + 2
						&& ((facingLeft == 1 && enemyX[i] <= heroX[0] + 10 && enemyX[i] >= heroX[0] - 35) 
								|| (facingLeft == 0 && enemyX[i] >= heroX[0] - 10 && enemyX[i] < heroX[0] + 35))) {
					// knock the enemy back
					switch (heroState[0]) {
					case 30:
					case 70:
						enemyX[i] = (facingLeft == 1) ? enemyX[i] - 4 : enemyX[i] + 4;
						break;
					case 31:
					case 32:
					case 71:
					case 77:
					case 78:
					case 79:
						enemyX[i] = (facingLeft == 1) ? enemyX[i] - 12 : enemyX[i] + 12;
						break;
					case 76:
					case 80:
						enemyX[i] = (facingLeft == 1) ? enemyX[i] - 7 : enemyX[i] + 7;
						break;
					default:
						break;
					}
					// slots[62] holds the enemy index only briefly and is then reused for the
					// damage.
					game.slots[62] = i;
					enemyIndex = i;
					// Refreshes the item bonuses: slots[72] is added to damage here, and slots[73]
					// to defence in applyDamage.
					game.sumItemBonuses();
					// Steps 30-32 do half of stats[3] plus the bonus; the others do the full
					// amount. With stats[3] 14 and a bonus of 4, a 30 step does 11 and a 71 step
					// 18. HP floors at 0.
					switch (heroState[0]) {
					case 30:
					case 31:
					case 32:
						game.slots[62] = (game.stats[3] / 2);
						game.slots[62] += game.slots[72];
						enemyHp[i] -= game.slots[62];
						if (enemyHp[i] <= 0)
							enemyHp[i] = 0;
						break;
					default:
						game.slots[62] = game.stats[3];
						game.slots[62] += game.slots[72];
						enemyHp[i] -= game.slots[62];
						if (enemyHp[i] <= 0)
							enemyHp[i] = 0;
						break;
					}
					// Each landed hit adds one gauge point, capped at 120.
					if (game.stats[2] < 120)
						game.stats[2]++;
					enemyState[i] = 2;
					// Steps 30 and 32 use effect 1 (no spark, quick recovery); the others use 0
					// (one spark).
					switch (heroState[0]) {
					case 30:
					case 32:
						enemyEffect[i] = 1;
						enemyHitCount[i]++;
						game.slots[22]++;
						break;
					default:
						enemyEffect[i] = 0;
						enemyHitCount[i]++;
						game.slots[22]++;
						break;
					}
					// Records the hit kind for paint. Step 80 also grants 20 gauge points, capped
					// at 120.
					switch (heroState[0]) {
					case 30:
						game.stats[14] = 1;
						break;
					case 31:
						game.stats[14] = 2;
						break;
					case 76:
						game.stats[14] = 3;
						break;
					case 77:
						game.stats[14] = 4;
						break;
					case 78:
						game.stats[14] = 5;
						break;
					case 79:
						game.stats[14] = 6;
						break;
					case 80:
						game.stats[14] = 7;
						game.stats[2] += 20;
						if (game.stats[2] > 120)
							game.stats[2] = 120;
						break;
					default:
						break;
					}
					// Reaction: the third hit in a row staggers (timer 3) and resets the count.
					// Steps 31 and 76-79 stagger at once; 32, 71 and 80 knock down; a kill also
					// knocks down; otherwise the timer restarts at 0. Timer 3 puts the enemy on
					// the timed path in updateEnemies, where it falls at 5 and resolves at 15.
					if (enemyHitCount[i] > 2 && enemyHp[i] != 0) {
						enemyAiTimer[i] = 3;
						enemyHitCount[i] = 0;
					} else if (enemyHitCount[i] < 3 && enemyHp[i] != 0
							&& (heroState[0] == 31 || heroState[0] == 90 || heroState[0] == 76
									|| heroState[0] == 77 || heroState[0] == 78 || heroState[0] == 79)) {
						enemyAiTimer[i] = 3;
						enemyHitCount[i] = 0;
					} else if (enemyHitCount[i] < 3 && enemyHp[i] != 0
							&& (heroState[0] == 32 || heroState[0] == 91 || heroState[0] == 71
									|| heroState[0] == 80)) {
						enemyAiTimer[i] = 3;
						enemyState[i] = 3;
					} else if (enemyHp[i] == 0) {
						enemyAiTimer[i] = 3;
						enemyState[i] = 3;
					} else 
						enemyAiTimer[i] = 0;
				}
			}
			break;
		// Outside attacking states the hit displays are cleared.
		default:
			game.stats[14] = 0;
			game.slots[22] = 0;
			break;
		}
		// Charging adds one gauge point per frame, and at 120 the hero drops to idle. From 0, a
		// full gauge takes 120 frames.
		if (heroState[0] == 7) {
			if (game.stats[2] < 120)
				game.stats[2]++;
			else if (heroState[0] == 7)
				heroState[0] = 0;
		}
		// stateTimer grows on every frame that reaches here; moves reset it to 0.
		stateTimer[0]++;
	}

	/**
	 * Turns the queued command (99 means none) into aiState. aiState[1] remembers the current
	 * step, and aiState[0] is what updateHero runs this frame.
	 */
	public void handleCommand(int i) {
		if (i != 99)
		{
			// Any command other than 20-23 clears slots[6], the enemy index that drawHitMark
			// compares against.
			if (i != 20 && i != 21 && i != 22 && i != 23) 
				game.slots[6] = 99;
			switch (i) {
			// Movement commands latch: with an empty queue, later frames keep aiState[1] at 0-5
			// and the hero keeps walking until another command arrives, such as '5', which then
			// queues 6.
			case 0:
				aiState[1] = 0;
				aiState[0] = 0;
				clearQueue();
				break;
			case 1:
				aiState[1] = 1;
				aiState[0] = 1;
				clearQueue();
				break;
			case 2:
				aiState[1] = 2;
				aiState[0] = 2;
				clearQueue();
				break;
			case 3:
				aiState[1] = 3;
				aiState[0] = 3;
				clearQueue();
				break;
			// Stop: 99 is not a latched step, so the next empty frame idles.
			case 6:
				aiState[1] = 99;
				aiState[0] = 6;
				clearQueue();
				break;
			// Charging also latches through the empty-queue branch.
			case 7:
				aiState[1] = 7;
				aiState[0] = 7;
				clearQueue();
				break;
			case 30:
				// Chain 30 runs 30, 31, 32, 33, then back to idle. Only the first two steps take
				// the command off the queue. From 31 on, the command stays queued, so one more
				// press plays 32 and 33 on the following frames, and endChain then clears the
				// queue.
				switch (aiState[1]) {
				case 30:
					aiState[1] = 31;
					aiState[0] = 31;
					dequeue();
					break;
				case 31:
					aiState[1] = 32;
					aiState[0] = 32;
					break;
				case 32:
					aiState[1] = 33;
					aiState[0] = 33;
					break;
				case 33:
					endChain();
					break;
				default:
					aiState[1] = 30;
					aiState[0] = 30;
					dequeue();
					break;
				}
				break;
			// Dazed command; it too is kept on empty frames.
			case 60:
				aiState[1] = 60;
				aiState[0] = 60;
				clearQueue();
				break;
			// Chain 70 runs 70-73 like chain 30. From step 31 it branches to 76-80; steps 76 to 79
			// keep the command queued so they play on successive frames, and 80 clears it. For
			// example, '1', '1', '7' on consecutive frames give 30, 31, then 76, 77, 78, 79 and
			// 80.
			case 70:
				switch (aiState[1]) {
				case 31:
					aiState[1] = 76;
					aiState[0] = 76;
					break;
				case 70:
					aiState[1] = 71;
					aiState[0] = 71;
					dequeue();
					break;
				case 71:
					aiState[1] = 72;
					aiState[0] = 72;
					break;
				case 72:
					aiState[1] = 73;
					aiState[0] = 73;
					break;
				case 73:
					endChain();
					break;
				case 76:
					aiState[1] = 77;
					aiState[0] = 77;
					break;
				case 77:
					aiState[1] = 78;
					aiState[0] = 78;
					break;
				case 78:
					aiState[1] = 79;
					aiState[0] = 79;
					break;
				case 79:
					aiState[1] = 80;
					aiState[0] = 80;
					clearQueue();
					break;
				default:
					aiState[1] = 70;
					aiState[0] = 70;
					dequeue();
					break;
				}
				break;
			default:
				break;

			}
		} else
			switch (aiState[1]) {
			// No command: movement steps keep going.
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				break;
			// Charging continues.
			case 7:
				heroState[0] = 0;
				aiState[1] = 7;
				aiState[0] = 7;
				break;
			// The daze continues until updateHero ends it.
			case 60:
				heroState[0] = 60;
				aiState[1] = 60;
				aiState[0] = 60;
				break;
			// Everything else, chain steps included, returns to idle, so a chain breaks on any
			// frame without a queued command.
			default:
				idleHero();
				break;
			}
	}

	/**
	 * The three lunge sizes, 4, 7 and 12 px, clamp to the X bounds and reset stateTimer.
	 */
	public void moveSmall() {
		if (facingLeft == 1) {
			if (heroX[0] - 4 > minX)
				heroX[0] -= 4;
			else
				heroX[0] = minX;
		} else if (heroX[0] + 4 < maxX)
			heroX[0] += 4;
		else
			heroX[0] = maxX;
		stateTimer[0] = 0;
	}

	public void moveMedium() {
		if (facingLeft == 1) {
			if (heroX[0] - 7 > minX)
				heroX[0] -= 7;
			else
				heroX[0] = minX;
		} else if (heroX[0] + 7 < maxX)
			heroX[0] += 7;
		else
			heroX[0] = maxX;
		stateTimer[0] = 0;
	}

	public void moveLarge() {
		if (facingLeft == 1) {
			if (heroX[0] - 12 > minX)
				heroX[0] -= 12;
			else
				heroX[0] = minX;
		} else if (heroX[0] + 12 < maxX)
			heroX[0] += 12;
		else
			heroX[0] = maxX;
		stateTimer[0] = 0;
	}

	/**
	 * Clears the queue and idles the hero, but leaves a downed hero down.
	 */
	public void idleHero() {
		clearQueue();
		if (heroState[0] != 3) {
			heroState[0] = 0;
			aiState[1] = 99;
			aiState[0] = 6;
		}
	}

	/**
	 * Ends a chain. aiState 99 matches no case in updateHero, so nothing moves that frame, and the
	 * next empty frame idles.
	 */
	public void endChain() {
		clearQueue();
		aiState[1] = 99;
		aiState[0] = 99;
		heroState[0] = 0;
	}

	/**
	 * Turns 0 into 1 and 1 into 0.
	 */
	public int flipDirection(int i) {
		return (i + 1) % 2;
	}

	/**
	 * Enemy logic for the five live slots. The first loop runs each slot's reaction timers,
	 * including removal and rewards for the defeated. The second loop moves the enemies that are
	 * alive and on their feet and lets them attack.
	 */
	public void updateEnemies() {
		for (int i = 0; i < 5; i++) {
			if (enemyHp[i] >= 0) {
				// Unless it is hit or down, an enemy starts each frame in pose 0 (except while
				// heroState is 20-23).
				if (heroState[0] != 20 && heroState[0] != 21 && heroState[0] != 22
						&& heroState[0] != 23 && enemyState[i] != 3 && enemyState[i] != 2)
					enemyState[i] = 0;
				// A hit enemy that is still alive recovers when the hero is in states 0-5, so the
				// hit pose lasts as long as the hero's attack does.
				if (enemyState[i] == 2 && enemyHp[i] > 0
						&& (heroState[0] == 1 || heroState[0] == 0 || heroState[0] == 2
								|| heroState[0] == 3 || heroState[0] == 4 || heroState[0] == 5))
					enemyState[i] = 0;
				// Ordinary path: aiTimer runs 0, 1, then resets, flipping the walk pose to 1 for
				// one frame each cycle. Downed enemies, and hit ones whose timer has reached 3,
				// take the timed path below.
				if (enemyState[i] != 3 && (enemyState[i] != 2 || enemyAiTimer[i] < 3)) {
					if (enemyAiTimer[i] == 1) {
						enemyAiTimer[i] = -1;
						if (enemyState[i] == 0)
							enemyState[i] = 1;
						else if (enemyState[i] != 2)
							enemyState[i] = 0;
					} else if (enemyAiTimer[i] == 2)
						enemyAiTimer[i] = -1;
				} else
					switch (enemyAiTimer[i]) {
					case 5:
						enemyState[i] = 3;
						break;
					// At 15 a defeated enemy is removed and rewarded; hp -1 frees the slot for
					// spawning. A living one stands up with its timer back at 0.
					case 15:
						if (enemyHp[i] <= 0) {
							// enemy defeated: award experience and maybe drop items
							enemyHp[i] = -1;
							enemyAiTimer[i] = -1;
							// slots[5] is the kill count. When it matches slots[30], the dumpling
							// appears somewhere in the lower field.
							game.slots[5]++;
							if (game.slots[5] == game.slots[30]) {
								game.slots[32] = 0;
								game.slots[31] = 1;
								// X lies between 5 and maxX - 6, and Y runs from the centre line
								// to 38 px below it.
								game.slots[33] = randomRange(5, maxX - 5);
								game.slots[34] = randomRange(GameState.centerY, (GameState.centerY + 64) - 25);
							}
							// Experience per kill comes from KILL_EXPERIENCE, using the same level
							// and tier indexing as ENEMY_HP.
							int j = (level - 1) * 3;
							switch (enemyType[i]) {
							case 0:
							case 1:
								game.slots[18] = KILL_EXPERIENCE[j];
								break;
							case 2:
								game.slots[18] = KILL_EXPERIENCE[j + 1];
								break;
							case 3:
								game.slots[18] = KILL_EXPERIENCE[j + 2];
								break;
							default:
								break;
							}
							// Level up when experience reaches stats[10]. The surplus carries
							// over, stats[5] rises, the flash starts, maximum hp gains 10-15 and
							// hp refills, stats[3] gains 1 on odd levels, and stats[4] gains 1 on
							// every fifth level.
							game.stats[9] += game.slots[18];
							if (game.stats[9] >= game.stats[10]) {
								game.stats[9] -= game.stats[10];
								if (game.stats[9] < 0)
									game.stats[9] = 0;
								game.stats[5]++;
								game.slots[19] = 1;
								game.stats[6] += randomRange(10, 16);
								game.stats[0] = game.stats[6];
								game.stats[3] += game.stats[5] % 2;
								if (game.stats[5] % 5 == 0)
									game.stats[4]++;
								// The next requirement is L * 3 * (L + 100) / 2 for the new level
								// L; L 3 gives 463.
								game.stats[10] = ((game.stats[5] * 3) * (game.stats[5] + 100)) / 2;
							}
							game.slots[76] = 0;
							game.stats[13]++;
							// Restarts the five-frame kill counter display.
							game.slots[21] = 0;
							// The '*' bonus pickup appears at the kill count stored in bonusKill.
							if (game.slots[5] == bonusKill) {
								bonusPending = 1;
								bonusX = randomRange(5, maxX - 5);
								bonusY = randomRange(GameState.centerY, (GameState.centerY + 64) - 25);
							}
							break;
						}
						enemyState[i] = 0;
						enemyAiTimer[i] = -1;
						break;
					default:
						break;
					}
				enemyAiTimer[i]++;
			}
		}

		// Only standing enemies (hp above 0, state 0 or 1) act.
		for (int i = 0; i < 5; i++) {
			if (enemyHp[i] > 0 && enemyState[i] <= 1) {
				setEnemyStats(i);
				// An attack needs the random test on slots[24], a hero on his feet within 2 px of
				// the enemy's row, and a hero on either side within slots[25] + 13 px but not at
				// the same X. Type 0 on level 2 tests 20 with a 29 px reach. The enemy then
				// switches to its attack pose (4).
				if (game.chance(game.slots[24]) && heroState[0] != 3 && heroState[0] != 2
						&& heroY[0] >= enemyY[i] - 2 && heroY[0] <= enemyY[i] + 2
						&& ((heroX[0] >= (enemyX[i] - game.slots[25]) - 13 && heroX[0] < enemyX[i])
								|| (heroX[0] <= (enemyX[i] + game.slots[25]) + 13 && heroX[0] > enemyX[i]))) {
					enemyState[i] = 4;
					enemyAiTimer[i] = 0;
					// The same test again, plus hero hp above 0. Damage then lands only on an
					// idle, walking, dazed or charging hero, so the hero's own attack states are
					// immune.
					if (game.stats[0] > 0 && heroState[0] != 3 && heroState[0] != 2
							&& heroY[0] >= enemyY[i] - 2 && heroY[0] <= enemyY[i] + 2
							&& ((heroX[0] >= (enemyX[i] - game.slots[25]) - 13 && heroX[0] < enemyX[i])
									|| (heroX[0] <= (enemyX[i] + game.slots[25]) + 13 && heroX[0] > enemyX[i]))) {
						enemyAiTimer[i] = 0;
						if (heroState[0] <= 1 || heroState[0] == 60 || heroState[0] == 7) {
							heroState[0] = 2;
							setEnemyDamage(i);
							applyDamage(i);
							// The first two hits stagger (stateTimer 0). The third hit, or one
							// that empties hp, knocks the hero down with stateTimer 3 and resets
							// hitCounter.
							if (++hitCounter[0] <= 2 && game.stats[0] != 0)
								stateTimer[0] = 0;
							else {
								stateTimer[0] = 3;
								hitCounter[0] = 0;
								heroState[0] = 3;
							}
						}
					}
				}
				cacheHeroPosition();
				// Chasing and wandering use different distances. A chaser gives up once the hero
				// is more than 10 px off its row or 65 px away, and picks a random wander goal. A
				// wanderer starts chasing when the hero comes within 8 px and 52 px, or picks a
				// new goal on coming within 10 px (X and Y summed) of the old one. A type-3 enemy
				// that gives up or reaches a goal starts its charge, switching the scene to state
				// 8 with frameCounter 0.
				if (enemyWanderY[i] == 0) {
					if (sortBuffer[6] < enemyY[i] - 10 || sortBuffer[6] > enemyY[i] + 10 || sortBuffer[5] < enemyX[i] - 65
							|| sortBuffer[5] > enemyX[i] + 65) {
						enemyWanderX[i] = randomRange(minX, maxX + 1);
						enemyWanderY[i] = randomRange(minY, maxY + 1);
						enemyState[i] = 4;
						switch (enemyType[i]) {
						case 3:
							if (enemyState[i] != 5) {
								setState(8);
								enemyState[i] = 6;
								frameCounter = 0;
							}
							break;
						default:
							break;
						}
					}
				} else if (sortBuffer[6] >= enemyY[i] - 8 && sortBuffer[6] <= enemyY[i] + 8 && sortBuffer[5] >= enemyX[i] - 52
						&& sortBuffer[5] <= enemyX[i] + 52)
					enemyWanderY[i] = 0;
				else if (Math.abs(enemyWanderX[i] - enemyX[i]) + Math.abs(enemyWanderY[i] - enemyY[i]) < 10) {
					enemyWanderX[i] = randomRange(minX, maxX + 1);
					enemyWanderY[i] = randomRange(minY, maxY + 1);
					enemyState[i] = 4;
					switch (enemyType[i]) {
					case 3:
						if (enemyState[i] != 5) {
							setState(8);
							enemyState[i] = 6;
							frameCounter = 0;
						}
						break;
					default:
						break;
					}
				}
				// Wander goals are clamped to the bounds, while Y 0 is left alone as the chase
				// mark.
				if (enemyWanderX[i] < minX)
					enemyWanderX[i] = minX;
				else if (enemyWanderX[i] > maxX)
					enemyWanderX[i] = maxX;
				if (enemyWanderY[i] < minY && enemyWanderY[i] != 0)
					enemyWanderY[i] = minY;
				else if (enemyWanderY[i] > maxY)
					enemyWanderY[i] = maxY;
				// Downed hero: the enemy steps away 3 px in X and 2 in Y. Chasing: it steps 3 and
				// 2 px toward a point 22 px beside the hero, left of him for slot 0 and right of
				// him for the others. Wandering: it steps 2 and 1 px toward the goal.
				if (heroState[0] == 3) {
					enemyTargetX[i] = enemyX[i] - signOf(heroX[0] - enemyX[i]) * 3;
					enemyTargetY[i] = enemyY[i] - signOf(heroY[0] - enemyY[i]) * 2;
				} else if (enemyWanderY[i] == 0) {
					int k = (i > 0) ? 22 : -22;
					enemyTargetX[i] = enemyX[i] + signOf((heroX[0] + k) - enemyX[i]) * 3;
					enemyTargetY[i] = enemyY[i] + signOf(heroY[0] - enemyY[i]) * 2;
				} else {
					enemyTargetX[i] = enemyX[i] + signOf(enemyWanderX[i] - enemyX[i]) * 2;
					enemyTargetY[i] = enemyY[i] + signOf(enemyWanderY[i] - enemyY[i]);
				}
				if (enemyTargetY[i] < minY) 
					enemyTargetY[i] = minY;
				else if (enemyTargetY[i] > maxY)
					enemyTargetY[i] = maxY;
				// If the point (slots[1], slots[2]) lies within 1 px of the target row and 13 px
				// of the target X, the vertical step is cancelled.
				if (game.slots[2] >= enemyTargetY[i] - 1 && game.slots[2] <= enemyTargetY[i] + 1 && game.slots[1] >= enemyTargetX[i] - 13 && game.slots[1] <= enemyTargetX[i] + 13)
					enemyTargetY[i] = enemyY[i];
				// Commits the move.
				enemyX[i] = enemyTargetX[i];
				enemyY[i] = enemyTargetY[i];
			}
		}
	}

	/**
	 * Sign of i: 1, 0 or -1.
	 */
	public int signOf(int i) {
		if (i > 0)
			return 1;
		if (i == 0)
			return 0;
		return -1;
	}

	/**
	 * Writes the attack-test value to slots[24] and the reach to slots[25] for the enemy's type.
	 * Type 3 ignores level, with 70 and 20 px. Unknown types leave both at 0.
	 */
	public void setEnemyStats(int i) {
		game.slots[24] = 0;
		game.slots[25] = 0;
		switch (enemyType[i]) {
		case 0:
			game.slots[24] = level * 5 + 10;
			game.slots[25] = 16;
			break;
		case 1:
			game.slots[24] = level * 5 + 15;
			game.slots[25] = 17;
			break;
		case 2:
			game.slots[24] = level * 5 + 20;
			game.slots[25] = 18;
			break;
		case 3:
			game.slots[24] = 70;
			game.slots[25] = 20;
			break;
		default:
			break;
		}
	}

	/**
	 * Puts the base damage of this enemy's attack into slots[46], chosen by the level field and
	 * type tier as in HERO_DAMAGE.
	 */
	public void setEnemyDamage(int i) {
		int j = (level - 1) * 3;
		switch (enemyType[i]) {
		case 0:
		case 1:
			game.slots[46] = HERO_DAMAGE[j];
			break;
		case 2:
			game.slots[46] = HERO_DAMAGE[j + 1];
			break;
		case 3:
			game.slots[46] = HERO_DAMAGE[j + 2];
			break;
		default:
			break;
		}
	}

	/**
	 * Reduces slots[46] by the percentage stats[4] plus item defence slots[73], then subtracts the
	 * result from hero hp, floored at 0. 20 damage with 10% defence gives 18.
	 */
	public void applyDamage(int i) {
		game.sumItemBonuses();
		game.slots[48] = (game.slots[46] * (100 - (game.stats[4] + game.slots[73]))) / 100;
		if (game.stats[0] - game.slots[48] <= 0)
			game.stats[0] = 0;
		else
			game.stats[0] -= game.slots[48];
	}

	/**
	 * Copies the hero position into sortBuffer[5] and sortBuffer[6].
	 */
	public void cacheHeroPosition() {
		sortBuffer[5] = heroX[0];
		sortBuffer[6] = heroY[0];
	}

	/**
	 * Draws every sprite back to front by Y after a selection sort, and also runs the type-3
	 * charge script. Ids 0-4 are enemies, 9 the hero, 11 the bonus pickup and 12 the dumpling; ids
	 * 5-8 and 10 take part in the sort but draw nothing.
	 */
	public void drawSprites() {
		sortBuffer[0] = 13;
		sortBuffer[1] = 0;
		sortBuffer[2] = 0;
		sortBuffer[3] = 0;
		// Enemy keys are their Y. The hero, id 10 and the bonus take heroY, id 8 takes slots[39],
		// and the dumpling takes its Y from slots[34].
		for (int i = 0; i < 5; i++) {
			drawOrder[i + 30] = enemyY[i];
			drawOrder[i] = i;
		}

		drawOrder[5] = 5;
		drawOrder[6] = 6;
		drawOrder[7] = 7;
		drawOrder[38] = game.slots[39];
		drawOrder[8] = 8;
		drawOrder[39] = heroY[0];
		drawOrder[9] = 9;
		drawOrder[40] = heroY[0];
		drawOrder[10] = 10;
		drawOrder[41] = heroY[0];
		drawOrder[11] = 11;
		drawOrder[42] = game.slots[34];
		drawOrder[12] = 12;
		// sort sprite ids by their y coordinate so lower sprites are drawn last
		for (int i = 0; i < sortBuffer[0] - 1; i++) {
			sortBuffer[1] = i;
			sortBuffer[2] = drawOrder[i + 30];
			sortBuffer[3] = drawOrder[i];
			for (int j = i + 1; j < sortBuffer[0]; j++)
				if (sortBuffer[2] > drawOrder[j + 30]) {
					sortBuffer[2] = drawOrder[j + 30];
					sortBuffer[3] = drawOrder[j];
					sortBuffer[1] = j;
				}

			// Swaps the smallest remaining key and its id into position i; for 13 entries the sort
			// makes 78 key comparisons.
			drawOrder[sortBuffer[1] + 30] = drawOrder[i + 30];
			drawOrder[sortBuffer[1]] = drawOrder[i];
			drawOrder[i + 30] = sortBuffer[2];
			drawOrder[i] = sortBuffer[3];
		}

		// The strong attack, and any enemy in a charge state, flash the field black and white on
		// alternating frames, underneath the sprites drawn next.
		if (heroState[0] == 50) {
			if (frameCounter % 2 == 0)
				fillScreenBlack();
			else
				fillWhite();
		}
		for (int i = 0; i < sortBuffer[0]; i++) {
			sortBuffer[4] = drawOrder[i];
			if (sortBuffer[4] >= 0 && sortBuffer[4] <= 8
					&& (enemyState[sortBuffer[4]] == 5 || enemyState[sortBuffer[4]] == 6)) {
				if (frameCounter % 2 == 0)
					fillScreenBlack();
				else
					fillWhite();
			}
		}
		for (int i = 0; i < sortBuffer[0]; i++) {
			sortBuffer[4] = drawOrder[i];
			switch (sortBuffer[4]) {
			case 0: // '\0'
			case 1: // '\001'
			case 2: // '\002'
			case 3: // '\003'
			case 4: // '\004'
				// Enemies are skipped after a defeat (slots[44]) and when their slot is free.
				if (game.slots[44] == 0 && enemyHp[sortBuffer[4]] != -1) {
					cacheHeroPosition();
					// 0 when the hero is left of the enemy; drawEnemyFrame and drawHitEffect treat
					// 0 as unflipped.
					sortBuffer[7] = sortBuffer[5] < enemyX[sortBuffer[4]] ? 0 : 1;
					// This sheet is centred on the sprite's position under each enemy.
					g.drawImage(battleSheet, enemyX[sortBuffer[4]], enemyY[sortBuffer[4]], Graphics.HCENTER | Graphics.VCENTER);
					// Types 0 and 1 pass their own type, so their bodies differ. fxIndex is 4 when
					// walking and 5 when hit or down, and pose 3 is used when attacking.
					switch (enemyType[sortBuffer[4]]) {
					case 0:
					case 1:
						switch (enemyState[sortBuffer[4]]) {
						case 0:
						case 1:
							drawEnemyFrame(sortBuffer[7], enemyType[sortBuffer[4]], 4, enemyState[sortBuffer[4]], sortBuffer[4], 0, 0);
							break;
						case 2:
						case 3:
							drawEnemyFrame(sortBuffer[7], enemyType[sortBuffer[4]], 5, 2, sortBuffer[4], 0, 0);
							break;
						case 4:
							drawEnemyFrame(sortBuffer[7], enemyType[sortBuffer[4]], 4, 3, sortBuffer[4], 0, 0);
							break;
						default:
							break;
						}
						drawEnemyEffect();
						drawHitMark();
						break;

					// Type 2 uses the type-0 body with pieces 2 and 3.
					case 2:
						switch (enemyState[sortBuffer[4]]) {
						case 0:
						case 1:
							drawEnemyFrame(sortBuffer[7], 0, 2, enemyState[sortBuffer[4]], sortBuffer[4], 0, 0);
							break;
						case 2:
						case 3:
							drawEnemyFrame(sortBuffer[7], 0, 3, 2, sortBuffer[4], 0, 0);
							break;
						case 4:
							drawEnemyFrame(sortBuffer[7], 0, 2, 3, sortBuffer[4], 0, 0);
							break;
						default:
							break;
						}
						drawEnemyEffect();
						drawHitMark();
						break;

					// Type 3 also uses the type-0 body, with pieces 0 and 1 and its own charge
					// script.
					case 3:
						switch (enemyState[sortBuffer[4]]) {
						// State 5 draws nothing; it only records the slot and the side.
						case 5:
							game.slots[28] = sortBuffer[4];
							game.slots[29] = sortBuffer[7];
							continue;

						case 6:
							// boss charge attack across the screen
							game.slots[28] = sortBuffer[4];
							game.slots[29] = sortBuffer[7];
							// The script runs on frameCounter, which was reset to 0 when the
							// charge began.
							switch (frameCounter) {
							case 0:
							case 1:
							case 2:
								drawEnemyFrame(game.slots[29], 0, 0, 3, game.slots[28], 0, 0);
								if (frameCounter < 2) {
									if (facingLeft == 0)
										g.drawImage(effectImgs[frameCounter], enemyX[game.slots[28]], enemyY[game.slots[28]], Graphics.BOTTOM | Graphics.HCENTER);
									else
										directGraphics.drawImage(effectImgs[frameCounter], enemyX[game.slots[28]], enemyY[game.slots[28]], Graphics.BOTTOM | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
									if (flipDirection(facingLeft) == 0)
										g.drawImage(effectImgs[frameCounter], enemyX[game.slots[28]], enemyY[game.slots[28]], Graphics.BOTTOM | Graphics.HCENTER);
									else
										directGraphics.drawImage(effectImgs[frameCounter], enemyX[game.slots[28]], enemyY[game.slots[28]], Graphics.BOTTOM | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
								}
								continue;

							// Frame 3 draws afterimages, then the enemy jumps to 30 px from the
							// edge on the hero's side. Its old X is kept in slots[60] to mark the
							// swept band.
							case 3:
								drawEnemyFrame(game.slots[29], 0, 0, 3, game.slots[28], -5, 0);
								drawEnemyFrame(game.slots[29], 0, 0, 3, game.slots[28], -10, 0);
								game.slots[60] = enemyX[game.slots[28]];
								if (game.slots[29] == 0)
									enemyX[game.slots[28]] = 30;
								else
									enemyX[game.slots[28]] = GameState.screenWidth - 30;
								continue;

							case 4:
								drawEnemyFrame(game.slots[29], 0, 0, 3, game.slots[28], 15, 0);
								drawEnemyFrame(game.slots[29], 0, 0, 3, game.slots[28], 5, 0);
								drawEnemyFrame(game.slots[29], 0, 0, 3, game.slots[28], -5, 0);
								continue;

							// From frame 5 on: afterimages, one damage check, then the charger
							// stands and the fight resumes. The hero is struck when he is on his
							// feet, within 2 px of its row, and between the old X and that edge.
							default:
								drawEnemyFrame(game.slots[29], 0, 0, 3, game.slots[28], 10, 0);
								drawEnemyFrame(game.slots[29], 0, 0, 3, game.slots[28], 5, 0);
								drawEnemyFrame(game.slots[29], 0, 0, 3, game.slots[28], 0, 0);
								if (game.stats[0] != -1 && heroState[0] != 3 && heroState[0] != 2
										&& heroY[0] >= enemyY[game.slots[28]] - 2
										&& heroY[0] <= enemyY[game.slots[28]] + 2)
									if (game.slots[29] == 0 && heroX[0] >= 0 && heroX[0] <= game.slots[60]
											|| game.slots[29] == 1 && heroX[0] >= game.slots[60]
												&& heroX[0] <= GameState.screenWidth) {
										// A fixed 40 damage, reduced by defence as in applyDamage
										// (36 with 10%). The hero is knocked down with the same
										// timing as a third hit.
										game.slots[46] = 40;
										game.slots[45] = (game.slots[46] * (100 - (game.stats[4] + game.slots[73]))) / 100;
										if (game.stats[0] - game.slots[45] < 0)
											game.stats[0] = 0;
										else
											game.stats[0] -= game.slots[45];
										stateTimer[0] = 3;
										hitCounter[0] = 0;
										heroState[0] = 3;
									}
								enemyState[game.slots[28]] = 0;
								setState(2);
								continue;
							}

						default:
							switch (enemyState[sortBuffer[4]]) {
							case 0:
							case 1:
								drawEnemyFrame(sortBuffer[7], 0, 0, enemyState[sortBuffer[4]], sortBuffer[4], 0, 0);
								break;
							case 2:
							case 3:
								drawEnemyFrame(sortBuffer[7], 0, 1, 2, sortBuffer[4], 0, 0);
								break;
							case 4:
								drawEnemyFrame(sortBuffer[7], 0, 0, 3, sortBuffer[4], 0, 0);
								break;
							default:
								break;
							}
							drawEnemyEffect();
							drawHitMark();
							continue;
						}

					default:
						break;
					}
				}
				break;

			// Hero: shadow first, then the body for the current state.
			case 9: // '\t'
				g.drawImage(battleSheet, heroX[0], heroY[0], Graphics.HCENTER | Graphics.VCENTER);
				drawHeroByState();
				break;

			// Drawn on three of every four frames, so it blinks.
			case 11: // '\013'
				if (bonusPending == 1 && frameCounter % 4 != 0)
					g.drawImage(comboImg, bonusX, bonusY, Graphics.BOTTOM | Graphics.HCENTER);
				break;

			// The dumpling blinks the same way.
			case 12: // '\f'
				if (game.slots[31] == 1) {
					loadDumplingImage();
					if (frameCounter % 4 != 0)
						g.drawImage(dumplingImg, game.slots[33], game.slots[34], Graphics.BOTTOM | Graphics.HCENTER);
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Builds one enemy from parts. The body is drawn only in poses 0 and 1, then the piece picked
	 * by fxIndex, then the arm picked by pose. Pose 3 adds a leg for type 0 or skillImgs[3]
	 * otherwise. Flipped draws mirror every x offset and dx and anchor on the right edge.
	 * pose must be 0-3 to index the offset tables.
	 */
	public void drawEnemyFrame(int facing, int type, int fxIndex, int pose, int index, int dx, int dy) {
		if (pose == 0 || pose == 1)
			if (type == 0) {
				if (facing == 0)
					g.drawImage(enemyBodyImgs[type], (enemyX[index] + 9) + dx, (enemyY[index] - 13) + dy,
							Graphics.LEFT | Graphics.TOP);
				else
					directGraphics.drawImage(enemyBodyImgs[type], (enemyX[index] - 9) - dx, (enemyY[index] - 13) + dy,
							Graphics.RIGHT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
			} else if (facing == 0)
				g.drawImage(enemyBodyImgs[type], (enemyX[index] - 19) + dx, (enemyY[index] - 9) + dy,
						Graphics.LEFT | Graphics.TOP);
			else
				directGraphics.drawImage(enemyBodyImgs[type], (enemyX[index] + 19) - dx, (enemyY[index] - 9) + dy,
						Graphics.RIGHT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
		if (facing == 0)
			g.drawImage(enemyFxImgs[fxIndex], (enemyX[index] + effectOffsetX[pose]) + dx,
					(enemyY[index] + effectOffsetY[pose]) + dy, Graphics.LEFT | Graphics.TOP);
		else
			directGraphics.drawImage(enemyFxImgs[fxIndex], (enemyX[index] - effectOffsetX[pose]) - dx,
					(enemyY[index] + effectOffsetY[pose]) + dy, Graphics.RIGHT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
		if (facing == 0)
			g.drawImage(enemyArmImgs[pose], (enemyX[index] + armOffsetX[pose]) + dx,
					(enemyY[index] + armOffsetY[pose]) + dy, Graphics.LEFT | Graphics.TOP);
		else
			directGraphics.drawImage(enemyArmImgs[pose], (enemyX[index] - armOffsetX[pose]) - dx,
					(enemyY[index] + armOffsetY[pose]) + dy, Graphics.RIGHT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
		// The leg is picked by fxIndex / 2: pieces 4 and 5 give leg 2, 2 and 3 give leg 1, and 0
		// and 1 give leg 0. Types 0 and 1 pass their own type, so a type-1 attacker draws
		// skillImgs[3] instead of a leg.
		if (pose == 3)
			if (type == 0) {
				if (facing == 0)
					g.drawImage(enemyLegImgs[fxIndex / 2], (enemyX[index] + legOffsetX[fxIndex / 2]) + dx,
							(enemyY[index] + legOffsetY[fxIndex / 2]) + dy, Graphics.LEFT | Graphics.TOP);
				else
					directGraphics.drawImage(enemyLegImgs[fxIndex / 2], (enemyX[index] - legOffsetX[fxIndex / 2]) - dx,
							(enemyY[index] + legOffsetY[fxIndex / 2]) + dy, Graphics.RIGHT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
			} else if (facing == 0)
				g.drawImage(skillImgs[3], (enemyX[index] - 30) + dx, (enemyY[index] - 20) + dy,
						Graphics.LEFT | Graphics.TOP);
			else
				directGraphics.drawImage(skillImgs[3], (enemyX[index] + 30) - dx, (enemyY[index] - 20) + dy,
						Graphics.RIGHT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
	}

	/**
	 * Settles how a hit enemy looks, by enemyEffect. 1 returns to idle at once. 2 keeps the hit
	 * state without a spark. 3 keeps the hit state and sparks every frame; the screen-wide attacks
	 * set it. Anything else sparks once and returns to idle. Returning to idle calls off a
	 * stagger, so the reaction timer starts again.
	 */
	public void drawEnemyEffect() {
		if (enemyState[sortBuffer[4]] == 2)
			switch (enemyEffect[sortBuffer[4]]) {
			case 1:
				enemyState[sortBuffer[4]] = 0;
				enemyAiTimer[sortBuffer[4]] = 0;
				break;

			case 2:
				break;

			case 3:
				drawHitEffect(sortBuffer[7], enemyX[sortBuffer[4]], enemyY[sortBuffer[4]], frameCounter % 2);
				break;

			default:
				drawHitEffect(sortBuffer[7], enemyX[sortBuffer[4]], enemyY[sortBuffer[4]], frameCounter % 2);
				enemyState[sortBuffer[4]] = 0;
				enemyAiTimer[sortBuffer[4]] = 0;
				break;
			}
	}

	/**
	 * Draws one of the two hit sparks by frame parity, 13 px toward the side given by facing.
	 */
	public void drawHitEffect(int facing, int x, int y, int frame) {
		// An attack's first frame is -1, which draws the second image.
		frame = Math.abs(frame);
		if (facing == 1)
			directGraphics.drawImage(hitImgs[frame], x - 13, y, Graphics.BOTTOM | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
		else
			g.drawImage(hitImgs[frame], x + 13, y, Graphics.BOTTOM | Graphics.HCENTER);
	}

	/**
	 * A downed enemy whose index is in slots[6] gets one burst when slots[7] is 1; clearing
	 * slots[7] keeps the burst to one frame.
	 */
	public void drawHitMark() {
		if (enemyState[sortBuffer[4]] == 3 && game.slots[7] == 1 && game.slots[6] == sortBuffer[4]) {
			g.drawImage(effectImgs[0], enemyX[sortBuffer[4]], enemyY[sortBuffer[4]],
					Graphics.BOTTOM | Graphics.HCENTER);
			g.drawImage(effectImgs[0], enemyX[sortBuffer[4]], enemyY[sortBuffer[4]],
					Graphics.BOTTOM | Graphics.HCENTER);
			game.slots[7] = 0;
		}
	}

	/**
	 * Picks the hero image and the skill overlay for heroState. Attack poses 0 and 1 are heroImgs
	 * 3 and 4.
	 */
	public void drawHeroByState() {
		switch (heroState[0]) {
		case 7:
			drawHero();
			drawHeroEffect(frameCounter % 3);
			break;

		case 30: // '\036'
			drawHeroAttack(0, 0);
			drawSkillEffect(0);
			break;

		case 31: // '\037'
			drawHeroAttack(1, 0);
			drawSkillEffect(1);
			break;

		case 32: // ' '
			drawHeroAttack(0, 0);
			drawSkillEffect(6);
			break;

		// The hero is hidden in state 50; updateStrongAttack draws it instead.
		case 50: // '2'
			break;

		case 51: // '3'
			drawHero();
			break;

		case 52: // '4'
			drawHero();
			break;

		case 60: // '<'
			drawHeroAttack(1, 0);
			break;

		case 70: // 'F'
			drawHeroAttack(0, 0);
			drawSkillEffect(4);
			break;

		case 71: // 'G'
			drawHeroAttack(1, 0);
			drawSkillEffect(5);
			break;

		case 72: // 'H'
			drawHeroAttack(0, 0);
			drawSkillEffect(6);
			break;

		case 73: // 'I'
			drawHero();
			break;

		case 76: // 'L'
			drawHeroAttack(0, 0);
			drawSkillEffect(0);
			break;

		case 77: // 'M'
			drawHeroAttack(1, 0);
			drawSkillEffect(1);
			break;

		case 78: // 'N'
			drawHeroAttack(0, 0);
			drawSkillEffect(4);
			break;

		case 79: // 'O'
			drawHeroAttack(1, 0);
			drawSkillEffect(5);
			break;

		case 80: // 'P'
			drawHeroAttack(0, 0);
			drawSkillEffect(6);
			break;

		case 100: // 'd'
			drawHeroAttack(1, 0);
			break;

		// Idle, walk and hit use heroImgs 0-2 by state, and down reuses the hit image; a hit hero
		// also shows a spark. Other unlisted states draw nothing.
		default:
			if (heroState[0] != 7) {
				switch (heroState[0]) {
				case 0: // '\0'
				case 1: // '\001'
				case 2: // '\002'
					if (facingLeft == 0)
						directGraphics.drawImage(heroImgs[heroState[0]], heroX[0] - attackOffsetX[heroState[0]], heroY[0],
								Graphics.RIGHT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
					else
						g.drawImage(heroImgs[heroState[0]], heroX[0] + attackOffsetX[heroState[0]], heroY[0],
								Graphics.LEFT | Graphics.BOTTOM);
					break;
				case 3: // '\003'
					if (facingLeft == 0)
						directGraphics.drawImage(heroImgs[2], heroX[0] - attackOffsetX[2], heroY[0],
								Graphics.RIGHT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
					else
						g.drawImage(heroImgs[2], heroX[0] + attackOffsetX[2], heroY[0],
								Graphics.LEFT | Graphics.BOTTOM);
					break;
				default:
					break;
				}
			}
			if (heroState[0] == 2)
				drawHitEffect(facingLeft, heroX[0], heroY[0], frameCounter % 2);
			break;
		}
	}

	/**
	 * Idle image facing the current way, used by the specials and by resetHero.
	 */
	public void drawHero() {
		if (facingLeft == 0)
			directGraphics.drawImage(heroImgs[0], heroX[0] - attackOffsetX[0], heroY[0],
					Graphics.RIGHT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
		else
			g.drawImage(heroImgs[0], heroX[0] + attackOffsetX[0], heroY[0],
					Graphics.LEFT | Graphics.BOTTOM);
	}

	/**
	 * Puts every living enemy into the hit state with a constant spark and timer 3, so
	 * updateEnemies fells them at 5 and resolves them at 15.
	 */
	public void markEnemiesHit() {
		for(int i = 0; i < 5; i++)
			if (enemyHp[i] > 0) {
				enemyState[i] = 2;
				enemyEffect[i] = 3;
				enemyAiTimer[i] = 3;
			}

	}

	/**
	 * Knocks every living enemy down at the end of a special.
	 */
	public void knockEnemiesDown() {
		for(int i = 0; i < 5; i++)
			if (enemyHp[i] > 0)
				enemyState[i] = 3;

	}

	/**
	 * One icon per remaining '*' use, 5 px apart along the bottom bar.
	 */
	public void drawArrowIcons() {
		if (game.stats[16] > 0) {
			for(int i = 0; i < game.stats[16]; i++)
				g.drawImage(comboImg, 65 + i * 5, GameState.centerY + 64 - 19, Graphics.LEFT | Graphics.TOP);

		}
	}

	/**
	 * Returns to the fight in idle after a scripted attack.
	 */
	public void resetHero() {
		drawHero();
		setState(2);
		heroState[0] = 0;
	}

	/**
	 * For i 0 or 1, draws effect image i twice, once in each orientation, so the burst spreads
	 * both ways. i 2 and above draw nothing, which updateCombat and updateStrongAttack use as a
	 * pause frame.
	 */
	public void drawHeroEffect(int i) {
		if (i < 2) {
			if (facingLeft == 0)
				g.drawImage(effectImgs[i], heroX[0], heroY[0], Graphics.BOTTOM | Graphics.HCENTER);
			else
				directGraphics.drawImage(effectImgs[i], heroX[0], heroY[0], Graphics.BOTTOM | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
			if (flipDirection(facingLeft) == 1)
				directGraphics.drawImage(effectImgs[i], heroX[0], heroY[0], Graphics.BOTTOM | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
			else
				g.drawImage(effectImgs[i], heroX[0], heroY[0], Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	/**
	 * The only write path for state2 apart from the save transition in handleKey.
	 */
	public void setState(int state) {
		state2 = state;
	}

	/**
	 * Fills the play area (height centerY + 64) with black; fillWhite is the white counterpart
	 * used for the flashes.
	 */
	public void fillScreenBlack() {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, GameState.screenWidth, GameState.centerY + 64);
	}

	public void fillWhite() {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, GameState.screenWidth, GameState.centerY + 64);
	}

	/**
	 * Attack pose 0 or 1 (heroImgs 3 or 4), shifted dx px backward from the facing direction.
	 */
	public void drawHeroAttack(int pose, int dx) {
		if (facingLeft == 0)
			directGraphics.drawImage(heroImgs[pose + 3], (heroX[0] - dx) - attackOffsetX[pose + 3], heroY[0],
					Graphics.RIGHT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
		else
			g.drawImage(heroImgs[pose + 3], heroX[0] + dx + attackOffsetX[pose + 3], heroY[0],
					Graphics.LEFT | Graphics.BOTTOM);
	}

	/**
	 * Skill overlay i beside the hero, mirrored when the hero faces right.
	 */
	public void drawSkillEffect(int i) {
		if (facingLeft == 0)
			directGraphics.drawImage(skillImgs[i], heroX[0] - skillOffsetX[i], heroY[0] + skillOffsetY[i],
					Graphics.RIGHT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
		else
			g.drawImage(skillImgs[i], heroX[0] + skillOffsetX[i], heroY[0] + skillOffsetY[i],
					Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Script for the three-arrow attack, one case per frameCounter value counted from state 11's
	 * reset to 0.
	 */
	public void updateCombat()
	{
		switch(frameCounter)
		{
		// Frames 0-2 wind up with the burst and clear the hit count.
		case 0: // '\0'
			drawHeroAttack(0, 0);
			drawHeroEffect(0);
			game.slots[22] = 0;
			break;

		case 1: // '\001'
			drawHeroAttack(0, 0);
			drawHeroEffect(1);
			break;

		case 2: // '\002'
			drawHeroAttack(0, 0);
			drawHeroEffect(2);
			break;

		// Frames 3-8 add an effect sound, then fall through into frame 9's work.
		case 3: // '\003'
		case 4: // '\004'
		case 5: // '\005'
		case 6: // '\006'
		case 7: // '\007'
		case 8: // '\b'
			game.playSfx();
			// fall through

		case 9: // '\t'
			// Every frame from 3 to 9 lunges 7 px, 49 px in all, and hits enemies on the hero's
			// row within 42 px ahead.
			game.playBgm();
			moveMedium();
			drawHeroAttack(SKILL_TABLE[0][frameCounter], 0);
			drawSkillEffect(SKILL_TABLE[1][frameCounter]);
			for(int i = 0; i < 5; i++)
			{
				// Skips free or downed enemies, those more than 4 px off the hero's row, and those
				// outside heroX - 42..heroX when facing left or heroX..heroX + 42 when facing
				// right.
				if (enemyHp[i] < 0 || enemyState[i] == 3 || enemyY[i] < (heroY[0] - 2) - 2 || enemyY[i] > heroY[0] + 2 + 2 || (facingLeft != 1 || enemyX[i] > heroX[0] || enemyX[i] < (heroX[0] - 7) - 35) && (facingLeft != 0 || enemyX[i] < heroX[0] || enemyX[i] > heroX[0] + 7 + 35))
					continue;
				game.slots[62] = i;
				enemyIndex = i;
				game.slots[22]++;
				enemyState[i] = 2;
				enemyX[i] = facingLeft == 1 ? enemyX[i] - 7 : enemyX[i] + 7;
				game.sumItemBonuses();
				// Half of stats[3] plus the item bonus. HP floors at 0, and a kill knocks the
				// enemy down.
				game.slots[61] = game.stats[3] / 2;
				game.slots[61] += game.slots[72];
				if (enemyHp[i] - game.slots[61] > 0)
					enemyHp[i] -= game.slots[61];
				else
					enemyHp[i] = 0;
				if (enemyHp[i] == 0)
					enemyState[i] = 3;
			}
			break;

		// From frame 10 on, the fight resumes.
		default:
			resetHero();
			break;
		}
	}

	/**
	 * Returns a value from i up to but not including j; randomRange(0, 4), for example, gives 0-3.
	 * j must be above i.
	 */
	public int randomRange(int i, int j)
	{
		return i + Math.abs(random.nextInt()) % (j - i);
	}

	/**
	 * True when (j, k) touches the hero: X from 18 px ahead to 12 px behind, both ends excluded,
	 * and Y within 3 px.
	 */
	public boolean hitTest(int j, int k)
	{
		if ((facingLeft == 1 && j > heroX[0] - 18 && j < heroX[0] + 12 || facingLeft == 0 && j < heroX[0] + 18 && j > heroX[0] - 12) && k > heroY[0] - 4 && k < heroY[0] + 4)
			return true;
		else
			return false;
	}

	/**
	 * Frame script for the '*' attack (state 6). frameCounter is advanced by update alone. On
	 * frame 4 every living enemy loses 10 + level HP, e.g. 16 at level 6, floored at 0.
	 * Past frame 7 all living enemies are knocked down and the fight resumes.
	 */
	public void advanceAttack()
	{
		switch(frameCounter)
		{
		case 0: // '\0'
			drawHeroEffect(0);
			break;

		case 1: // '\001'
			drawHeroEffect(1);
			break;

		case 2: // '\002'
			drawHeroEffect(2);
			break;

		// Frames 3-7 scatter copies of skillEffectImg, which was loaded with param 4 when the
		// attack began; frame 4 deals the damage.
		case 3: // '\003'
			vibrate();
			drawRandomEffects(5);
			break;

		case 4: // '\004'
			drawRandomEffects(10);
			markEnemiesHit();
			for(int i = 0; i < 5; i++)
				if (enemyHp[i] > 0)
				{
					enemyHp[i] -= 10 + game.stats[5];
					if (enemyHp[i] < 0)
						enemyHp[i] = 0;
				}

			playHurtSound();
			break;

		case 5: // '\005'
		case 6: // '\006'
		case 7: // '\007'
			drawRandomEffects(15);
			break;

		// skillEffectImg is released after the knockdown.
		default:
			knockEnemiesDown();
			resetHero();
			skillEffectImg = null;
			break;
		}
	}

	/**
	 * Draws count copies of skillEffectImg at random spots; slots[26] and slots[27] hold each spot
	 * briefly.
	 */
	public void drawRandomEffects(int count)
	{
		for(int j = 0; j < count; j++)
		{
			game.slots[26] = randomRange(0, GameState.screenWidth);
			game.slots[27] = randomRange(0, GameState.centerY + 64);
			g.drawImage(skillEffectImg, game.slots[26], game.slots[27], Graphics.BOTTOM | Graphics.HCENTER);
		}

	}

	/**
	 * Strong-attack script (heroState 50, state 4). The hero image comes only from here, because
	 * state 50 hides the hero in drawSprites.
	 */
	public void updateStrongAttack()
	{
		switch(frameCounter)
		{
		case 0: // '\0'
			drawHeroAttack(0, 0);
			drawHeroEffect(0);
			break;

		case 1: // '\001'
			drawHeroAttack(0, 0);
			drawHeroEffect(1);
			break;

		case 2: // '\002'
			drawHeroAttack(0, 0);
			drawHeroEffect(2);
			break;

		// Frames 3 and 4 show the two banners in front of the hero.
		case 3: // '\003'
			drawHeroAttack(1, 0);
			playBlockSound();
			drawBanner(0, 0, 0);
			break;

		case 4: // '\004'
			drawBanner(1, 0, 0);
			break;

		// Frames 5, 7 and 9 are the slashes: the hero turns and jumps to a random row, a banner
		// enters from the edge, and every living enemy loses stats[17]. Over the three slashes
		// that is 90 for stats[17] 30. markEnemiesHit makes the hits show.
		case 5: // '\005'
		case 7: // '\007'
		case 9: // '\t'
			vibrate();
			facingLeft = flipDirection(facingLeft);
			heroY[0] = randomRange(minY + 10, (GameState.centerY + 64) - 10);
			if (facingLeft == 0)
				drawBanner(1, -25, 0);
			else
				drawBanner(1, GameState.screenWidth + 25, 0);
			markEnemiesHit();
			for(int i = 0; i < 5; i++)
				if (enemyHp[i] > 0)
				{
					game.slots[61] = game.stats[17];
					enemyHp[i] -= game.slots[61];
					if (enemyHp[i] < 0)
						enemyHp[i] = 0;
				}
			break;

		// Frames 6 and 8 draw three banners 20 px apart at random distances.
		case 6: // '\006'
		case 8: // '\b'
			for(int i = 0; i < 3; i++){
				if (facingLeft == 1)
					drawBanner(1, (heroX[0] - minX) - randomRange(40, 70) + i * 20, 0);
				else
					drawBanner(1, -heroX[0] + maxX - randomRange(40, 70) + i * 20, 0);
			}
			break;

		case 10: // '\n'
			drawBanner(1, facingLeft != 1 ? 0 : heroX[0] - GameState.screenWidth, 0);
			break;

		// Frame 11 places the hero 10 px behind the centre, relative to facing, for the closing
		// pose.
		case 11: // '\013'
			heroX[0] = facingLeft != 1 ? GameState.centerX - 10 : GameState.centerX + 10;
			drawHeroAttack(1, 0);
			drawBanner(0, 0, 0);
			break;

		// From frame 12 on, enemies fall and the fight resumes.
		default:
			knockEnemiesDown();
			resetHero();
			break;
		}
	}

	/**
	 * Draws banner index at the hero with bannerOffset, mirrored when the hero faces right; dx
	 * moves it forward in the facing direction.
	 */
	public void drawBanner(int index, int dx, int dy)
	{
		if (facingLeft == 0)
			directGraphics.drawImage(bannerImgs[index], (heroX[0] + dx) - bannerOffsetX[index], heroY[0] + bannerOffsetY[index] + dy, Graphics.RIGHT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
		else
			g.drawImage(bannerImgs[index], (heroX[0] - dx) + bannerOffsetX[index], heroY[0] + bannerOffsetY[index] + dy, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Draws a right-aligned number of up to four digits, 10 px per digit, with the ones digit at
	 * x. 305 splits to 0, 3, 0, 5: the leading zero is skipped, then 3 goes at x - 20, 0 at x - 10
	 * and 5 at x. Zero draws a single 0. Values that splitDigits rejects leave all digits 0, so
	 * nothing is drawn.
	 */
	public void drawNumber(int x, int y, int value)
	{
		int started = 0;
		splitDigits(value);
		if (value == 0)
		{
			g.drawImage(numberImgs[0], x, y, Graphics.LEFT | Graphics.TOP);
			return;
		}
		for(int d = 0; d < 4; d++)
		{
			if (started == 0)
			{
				// skip leading zeros
				if (digits[d] > 0)
				{
					g.drawImage(numberImgs[digits[d]], x - (3 - d) * 10, y, Graphics.LEFT | Graphics.TOP);
					started = 1;
				}
				continue;
			}
			g.drawImage(numberImgs[digits[d]], x - (3 - d) * 10, y, Graphics.LEFT | Graphics.TOP);
		}

	}

	/**
	 * Splits value into thousands, hundreds, tens and ones. Negative values and values of 10000 or
	 * more leave all four at 0.
	 */
	public void splitDigits(int value)
	{
		for(int j = 0; j < 4; j++)
			digits[j] = 0;

		if (value < 0)
			return;
		if (value >= 10000)
		{
			return;
		} else
		{
			digits[0] = value / 1000;
			int rest = value - digits[0] * 1000;
			digits[1] = rest / 100;
			rest = rest - digits[1] * 100;
			digits[2] = rest / 10;
			rest = rest - digits[2] * 10;
			digits[3] = rest;
			return;
		}
	}

	/**
	 * Black panel 126 px wide, with a gold border one pixel narrower and shorter so it lies inside
	 * the fill.
	 */
	public void drawPanel(int x, int y, int height)
	{
		g.setColor(0, 0, 0);
		g.fillRect(x, y, 126, height);
		g.setColor(0xffc000);
		g.drawRect(x, y, 125, height - 1);
	}

	/**
	 * Vibrates at strength 50 for 1000 ms when vibration is enabled; errors are ignored.
	 */
	public void vibrate()
	{
		try
		{
			if (GameState.vibrateOn == 1)
				DeviceControl.startVibra(50, 1000L);
		}
		catch(Exception e) { }
	}
}
