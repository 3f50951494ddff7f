/*
 * Runs the game's canvas. It holds the current Screen and drives it from a loop that re-queues
 * itself through Display.callSerially, and it passes update and key results to setScreen, which
 * swaps in the title, map, battle or status screens. All screens share the stats and slots arrays,
 * the static screen geometry and settings bytes, and the drawing helpers for menus, help, options
 * and the about page. Progress and settings are kept as one 57-byte record that saveRecord writes
 * and loadRecord reads back at matching offsets. show() must run before the loop starts, because
 * it assigns the Display that run() re-queues on.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameState extends FullCanvas implements Runnable {

	private Screen state;
    private Display display;
    private Jangbi midlet;
    
    /**
     * Shared by saveRecord and loadRecord; each one opens the store, uses it and closes it again
     * before returning.
     */
    RecordStore recordStore; 
    final public int margin = 33;
    Graphics graphics;
    
    Random random;
    int timer;
    /**
     * Milliseconds that run() sleeps on every tick; setFrameDelay changes it for later ticks.
     */
    int frameDelay;
    public static int level;
    
    /**
     * A value of 1 means on and any other value means off; these three bytes are saved at record
     * offsets 50 to 52.
     */
    public static byte soundOn;
    public static byte vibrateOn;
    public static byte lightOn;
    
    /**
     * Set once in the constructor, so a size change after start-up is never picked up; every
     * screen draws against these values.
     */
    public static int screenWidth;
    public static int screenHeight;
    
   	public static int centerX;
   	public static int centerY;

    public static final byte CODE_REPAINT = 100;
    public static final byte CODE_NONE = 101;
    
    public static final byte STATE_MAIN_MENU = 0x0a;
    public static final byte STATE_MAIN_MENU_CONTINUE = 0x14;
    public static final byte STATE_SETTINGS = 0x1e;
    public static final byte STATE_HELP = 0x28;
    public static final byte STATE_OPTIONS = 0x33;
    public static final byte STATE_ABOUT = 0x34;
    public static final byte STATE_EXIT = 0x3C;
    public static final int STATE_MAP_MENU = 200;
    public static final int STATE_MAP = 150;
    public static final int STATE_BATTLE_1 = 160;
    public static final int STATE_BATTLE_2 = 161;
    public static final int STATE_BATTLE_3 = 162;
    public static final int STATE_STATUS = 170;
    
    public int menuPage;
    public int menuIndex;
    public int menuOpen;
    
    public final byte stateNone = 0;
    public final byte stateNew = 1;
    public final byte stateLoad = 2;
    public final byte stateSave = 3;
    String weaponName;
    
    /**
     * All 18 entries go into the save record. Entries 0, 6, 9, 13 and 15 take four bytes each, and
     * the rest take one byte each.
     */
    int[] stats;
    /**
     * Entries 64 to 69 hold the six encoded values that are saved and summed by sumItemBonuses.
     * Entries 72 and 73 receive the sums, and entries 75 to 77 are the outputs of decodeSlot.
     */
    int[] slots;
    int shownScore;
    int score;
    int counter;
    int battleCount;
    int storyLine;
    int cursorX;
    int cursorY;
    int mapScroll;
    /**
     * Counts ticks of run() between backlight refreshes.
     */
    int lightTimer;
    
    public static final int OFF = 0;
    public static final int ON = 1;
	          
    public static String[] levelNames = { "新野",
            "合肥",
            "弘农",
            "宛城",
            "江夏",
            "江陵",
            "成都",
            "武陵",
            "桂阳",
            "长安",
            "襄阳",
            "寿春",
            "建业",
            "汉中",
            "洛阳",
           };
    
    public static String[] mainMenuItems = { 
    	"新游戏",
        "继续游戏",
        "选项",
        "帮助",
        "关于",
        "退出"
        };
    
	/**
	 * Picked by the isSaved argument of drawMenu, so only rows 0 and 1 are valid. Row 1 adds a
	 * status entry to row 0.
	 */
	public String[][] menuItems =
    {
	  { "继续游戏",
        "选项",
        "帮助",
        "关于",
        "退出"
        },
        { "继续游戏",
          "状态",
          "选项",
          "帮助",
          "关于",
          "退出"
        }
    };
    
    /**
     * Markup for drawWrappedText: '/' ends a line, a doubled '//' leaves a blank line and ']' ends
     * the page. Each entry is one page, and drawMenu type 2 selects the page by index.
     */
    public String[] helpTexts =
    {
    	"-地图移动部分/   向上 ： 向上 8/   向下： 向下 2/   左移: 4 右移: 6//- 格斗部分/   轻拳 : 按 1, 3]",
    	
    	"   重拳 : 按 7, 9/  蓄气 : 按  5/   必杀技 : 按 0/   射箭支持 : */  连续技 : 1-1-1, 3-3-3/                  1-1-7, 3-3-7]",
    };
    
    /**
     * Tone data in the Nokia Sound FORMAT_TONE encoding, passed to Sound unchanged.
     */
    private static final byte[] BGM_TONE =
    {
        2, 74, 58, 85, -63, -43, -71, -115, -96, 4,
        0, 21, 28, -53, -59, 103, 100, -43, -51, -36,
        -27, -44, 70, -32, 0
    };
    private static final byte[] SFX_TONE =
    {
        2, 74, 58, 64, 4, 0, 7, 28, -62, -12, 0, -1, 0
    };
    
   Sound sfxSound;
   Sound bgmSound;
   
   /**
    * Every exception is swallowed, so when construction fails one or both Sound fields stay null.
    * playBgm and playSfx then absorb the NullPointerException in their own catch blocks.
    */
   public void initSounds(){
	    
	   try { 
		  bgmSound = new Sound(BGM_TONE, Sound.FORMAT_TONE);
		  bgmSound.init(BGM_TONE, Sound.FORMAT_TONE);
	
		  sfxSound = new Sound(SFX_TONE, Sound.FORMAT_TONE);
		  sfxSound.init(SFX_TONE, Sound.FORMAT_TONE); 
	   }catch( Exception e){}
   
   }

   public void playBgm() { 
	   
	   try{  
		
		   if(soundOn == 1){ 
			   // Plays the tone once, and only while the sound setting is on.
			   bgmSound.play(1);
		   }  
	   }catch( Exception e){} 
   }  
     
   public void playSfx() { 
	    
	   try{  
		   if(soundOn == 1){
			   sfxSound.play(1);  
		   }
	   }catch( Exception e){} 
   }  

   /**
    * The map's select sound, the same tone as its other confirmations.
    */
   public void confirmSelect() {
	   playBgm();
   }
    
    /**
     * Row 0 holds the "on" labels and row 1 the "off" labels. The column order is light, sound,
     * vibrate, the same order as temp in drawOptionsMenu.
     */
    private String[][] toggleLabels = 
    {  { "灯  开", "声音  开", "振动  开" }, 
       { "灯  关", "声音  关", "振动  关" }
    };

	String[] weaponNames = 
    {
		"力锤",
		"头龙巾",
		"麒麟牙",
		"激龙",
		"炎玄毬",
		"流星短剑",
		"兵卒枪",
		"青空剑",
		"青囊书",
		"流星短剑",
		"兵卒枪",
		"铁枪",
		"双铁蛇矛",
		"长枪",
		"破君蛇矛",
		"兵卒装甲",
		"将军装甲",
		"金手甲",
		"大斧",
		"流星短剑",
		"兵卒铠甲",
		"将军铠甲",
		"金甲",
		"紫朱甲",
		"藤甲铠",
		"兵卒铁帽",
		"将军铁帽",
		"金手甲",
		"兵卒长靴",
		"将军长靴",
	};
	
    /**
     * Parallel to imageIndices. Entry i of a row is the byte length of the i-th image packed in
     * that row's resource, and loadImages uses it as a length, not as pixel width.
     */
    private short[][] imageWidths = 
    {
       { 217, 220 },
	   { 292, 277, 244, 210, 213, 220, 220 },
       { 494, 484, 441, 399, 407 },
       { 181, 180, 205, 198, 199, 201, 198, 189, 191, 181, 189 },
	   { 218, 213, 193}, 
	   { 244, 245 }, 
	   { 0, 0, 0 },
	   { 180, 175, 188, 187, 153, 172, 204, 187, 188, 190, 185, 185, 179, 180, 187 },
       { 194, 199, 198, 196, 198, 198, 197, 202, 195, 198, 197 },
       { 194, 220, 234, 227, 220, 205, 220 }
    };
    
    /**
     * Entry i gives the slot in the target Image array that receives the i-th packed image. In row
     * 1, for example, the first image goes to m[6] and the fourth to m[0].
     */
    private short[][] imageIndices = 
    {
   	 { 0, 1 },
   	 { 6, 5, 4, 0, 1, 2, 3 },
   	 { 3, 4, 2, 0, 1 },
   	 
   	 { 0, 1, 10, 2, 3, 4, 5, 6, 7, 8, 9 },
   	 { 0, 1, 2 },
   	 { 0, 1 },
   	 { 0, 0, 0 },

   	 { 0, 1, 10, 11, 12, 13, 14, 2, 3, 4, 5, 6, 7, 8, 9 },
   	 { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 },
   	 { 0, 5, 4, 1, 3, 2, 6 }
    };
    
    public GameState(Jangbi midlet) {
    	
    	state = null;
        this.midlet = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = (screenWidth / 2);
        centerY = (screenHeight / 2);
        random = new Random();
        timer = 0;
        frameDelay = 100;

	    // Sizes must cover every index used here: stats up to 17 and slots up to 77.
	    stats = new int[18]; 
		slots = new int[79];

		resetGame();
		
        // Starts on the title screen in its new-game variant, the same as
        // setScreen(STATE_MAIN_MENU).
        state = new TitleScreen(this, 0);
    }

    public void run() {
    	int code = state.update();
    	
        // 100 asks for a repaint and 101 means stay; any other code is a state ID handed to
        // setScreen, so state IDs must avoid 100 and 101.
        if(code == CODE_REPAINT){
        	repaint();
        } else {
        	if(code != CODE_NONE){
        		setScreen(code);
        	}
        }
        
        // keep the backlight on
        if(lightTimer++ > 100){
        	  // lightTimer is tested before it is incremented, so the refresh fires on every 102nd
        	  // tick, roughly ten seconds at the default 100 ms delay. It then restarts from 0.
        	  try{
        	    // Turns light 0, the display backlight, on at full level 100.
        	    DeviceControl.setLights(0,100); 
        	    lightTimer = 0;
        	  } catch  (Exception ex) { }
        	}
        
    	  try{
          	 // Sleeping here runs on the event thread, so frameDelay also delays key handling and
          	 // painting between ticks.
          	 Thread.sleep(frameDelay);
          } catch (Exception ex) { }

      	// Queues this method again after pending events, which makes the game loop without a
      	// separate thread.
      	display.callSerially(this);

    }
    
    public void paint(Graphics graphics) {
    
    	state.paint(graphics);
    	
   	    // On screens taller than 128 pixels, this blacks out a 16-pixel strip at the top and one
   	    // starting at centerY + 64, the line the menus place their soft-key row against. On a
   	    // 208-pixel screen the second strip covers y 168 to 184.
   	    if(screenHeight > 128){
  	      graphics.setColor(0x00000000);
  	      graphics.fillRect(0, 0, screenWidth, 16);
  	      graphics.fillRect(0, centerY + 64, screenWidth, 16);
  	    }
    }

    public void show() {
        display = Display.getDisplay(midlet);
        display.setCurrent(this);
        display.callSerially(this);
    }

	public int randomRange(final int min, final int max) {
       // The result lies in min..max-1, so max must be greater than min. For example,
       // randomRange(0, 101) returns 0 to 100.
       return min + Math.abs(random.nextInt()) % (max - min);
	}

     public void keyPressed(int keyCode) {

    	 if(state == null){
    		 return;
    	 }
    	 // getGameAction also passes the key's Canvas game action, so a screen can react to either
    	 // the numeric key or the direction.
    	 int code = state.handleKey(keyCode, getGameAction(keyCode));
    	 
    	 if(code == CODE_REPAINT){
    	    return;
    	 }

    	 if(code != CODE_NONE){
    	    setScreen(code);
    	 }
    }

    public void keyRepeated(int keyCode) {
        if (state == null) {
            return;
        }
        // Only a repaint request is acted on here; other codes are dropped, so a held key never
        // changes screen.
        int code = state.keyRepeated(keyCode);
        if (code == CODE_REPAINT) {
            repaint();
            return;
        }
    }

    /**
     * The codes are the STATE_ constants. A code with no case leaves state null, and the key
     * handlers then ignore input.
     */
    public void setScreen(int next) {
        state = null;
        switch (next) {
        
            case STATE_MAIN_MENU:
            	state = new TitleScreen(this, 0);
            	break;  
            	
            case STATE_MAIN_MENU_CONTINUE:
                state = new TitleScreen(this, 1);
            	break;   
            	
            case STATE_MAP:
            	state = new MapScreen(this, 0);
            	break;
            	
            case STATE_BATTLE_1:
            	state = new BattleScene(this, 1);
            	break;
            	
            case STATE_BATTLE_2:
            	state = new BattleScene(this, 2);
            	break;

            case STATE_BATTLE_3:
            	state = new BattleScene(this, 3);
            	break;
            	
            case STATE_STATUS:
            	state = new StatusMenu(this);
            	break;
            	
            case STATE_MAP_MENU:
            	state = new MapScreen(this, 1);
            	break;
            	
            default:
            	break;
        }
    }

    /**
     * Sets the starting values of a new game. Entries in stats and slots that are not listed keep
     * their previous values.
     */
    public void resetGame() { 
        stats[0] = 120;
        stats[2] = 120;
        stats[3] = 15;
        stats[4] = 0;
        stats[5] = 1;
        stats[6] = 120;
        stats[7] = 0;
        stats[8] = 0;
        stats[9] = 0;
        stats[11] = 0;
        stats[13] = 0;
        stats[15] = 500;
        stats[16] = 3;
        stats[17] = 50; 
        // slots[44] is cleared here, as endBattle clears it, so a new game starts with enemies
        // visible.
        slots[6] = 99;
        slots[43] = 99;
        slots[44] = 0;
        // 99 marks slots 64..69, the six the save record keeps, empty for sumItemBonuses().
        for (int i = 0; i < 6; i++) {
  	        slots[64 + i] = 99;
        }
	    
        level = 1;
        battleCount = 0;
        storyLine = 0;
        score = 0;
        
    }
    
    /**
     * After a lost battle: slots[44], set on death, hides every enemy in drawSprites until it is
     * cleared here.
     */
    public void endBattle() {
        slots[44] = 0;
    }

    /**
     * Loads the saved game; returns 1 when a record was loaded and 0 when none was ever saved.
     */
    public int continueGame() {
        return loadRecord();
    }

    public void setFrameDelay(final int val) {
		frameDelay = val;
	}
    
    public boolean chance(final int val) {
        // randomRange(0, 101) yields 0..100, so this is true for val out of 101 values; 0 never
        // passes and 101 or more always does.
        return randomRange(0, 101) < val;
    }

    
	public void drawWrappedText(Graphics graphics, String text, final int dx, final int dy,
			final int lineHeight) {
		char chr;
		int textStart = -1;
		int line = 0;
		int textEnd;		
		int p;
		textEnd = p = 0;
		int endIndex = text.length();
		
        if(endIndex == 0) {
        	return;
    	}
        
        // '/' ends a line, ']' ends the text
		do {
			
			chr = text.charAt(textEnd);
			
			if (textStart == -1) {
				// Marks where the next line starts. After a delimiter this is the following
				// character, so "//" gives an empty substring and a blank line.
				textStart = textEnd;
			}

			if (chr == '/') {

				graphics.drawString(text.substring(textStart, p), centerX + dx, centerY + dy + line++ * lineHeight,
						Graphics.TOP | Graphics.LEFT);

				textStart = -1;
			}

			else if (chr == ']') {
				graphics.drawString(text.substring(textStart, p), centerX + dx, centerY + dy + line++ * lineHeight,
						Graphics.TOP | Graphics.LEFT);

				textStart = -1;
				return;
			}
			
			textEnd = ++p;

		} while (textEnd <= endIndex - 1); 

		line++;

		textStart = -1;
	}
	
    public void drawStatusBox(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(centerX - 35, centerY - 30, 35 * 2, 40 * 2);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(centerX - 35, centerY - 30, 35 * 2, 13);
        graphics.drawRect(centerX - 35, centerY - 30 + 13, 35 * 2, 67);
        // This bar sits at centerY + 9, just above the middle menu row that drawMenu draws at
        // centerY + 12. The selected entry is therefore drawn in black on white.
        graphics.fillRect(centerX - 34 , centerY  - 30 + 39, 35 * 2, 13);
    }
    
    public void drawOptionsMenu(Graphics graphics, int index) {
    	// The fourth element is never read by the loop. A setting counts as on only when it equals
    	// 1.
    	int[] temp = new int[]{lightOn, soundOn, vibrateOn, 0};

        graphics.setColor(0, 0, 0);
        graphics.fillRect(centerX - 35, centerY - 5 + 8 - 21, 73, 13 + 13 + 40);

        graphics.fillRect(0, screenHeight - 12, screenWidth, 12);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(centerX - 35, centerY - 5 + 8 - 21, 73, 13);
        graphics.drawRect(centerX - 35, centerY - 5 + 8 - 21 + 13, 73, 13 + 40);
        // The highlight follows index in 13-pixel steps. With index 0 the bar spans centerY - 4 to
        // centerY + 9, and the first label sits at centerY - 1.
        graphics.fillRect(centerX - 35, centerY - 4 + index * 13, 73, 13);
        
        drawSoftKeys(graphics);
        graphics.drawString("选项", centerX - 32, centerY - 2 - 13, Graphics.LEFT
                | Graphics.TOP);
        int i = 0;
        
        while (i < 3) {
        	
            if (index == i) {
                graphics.setColor(0, 0, 0);
            } else {
                graphics.setColor(255, 255, 255);
            }
            if (temp[i] == 1) {
            	 graphics.drawString(toggleLabels[0][i], centerX - 32, centerY + 12 - 13 + i * (13),
                         Graphics.LEFT | Graphics.TOP);
            	
            } else {
                graphics.drawString(toggleLabels[1][i], centerX - 32, centerY + 12 - 13 + i * (13),
                        Graphics.LEFT | Graphics.TOP);
            }
            i++;
        }
    }
    
    public void drawSoftKeys(Graphics graphics) {

        graphics.drawString("选择", 3, (centerY + 64) - (12 + 1), Graphics.LEFT | Graphics.TOP);
                    
        // menuPage 0 labels the right soft key for exit, and any other value labels it for back.
        if(menuPage == 0){ 
        	 graphics.drawString("退出", screenWidth - 3, (centerY + 64) - (12 + 1), Graphics.RIGHT | Graphics.TOP);
        } else {
        	 graphics.drawString("返回", screenWidth - 3, (centerY + 64) - (12 + 1), Graphics.RIGHT | Graphics.TOP);
        }
    }

    public void drawAbout(Graphics graphics) {
    	
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, centerY + 64);
        graphics.setColor(255, 255, 255);
        graphics.drawString("Copyrights(C) 2003", centerX, centerY - 30, Graphics.HCENTER
                | Graphics.TOP);
        graphics.drawString("Sample Studio", centerX, centerY - 15, Graphics.HCENTER
                | Graphics.TOP);
        graphics.drawString("All Rights Reserved.", centerX, centerY, Graphics.HCENTER
                | Graphics.TOP);

        graphics.drawString("返回", screenWidth - 3, (centerY + 64) - (12 + 1), Graphics.RIGHT | Graphics.TOP);
    
    }
    
    
    public void drawMenu(Graphics graphics, int type, int index, int isSaved) {
        // isSaved picks the row of menuItems and must be 0 or 1.
        drawMenu(graphics, type, index, menuItems[isSaved]);
    }

    /**
     * Type 0 draws the entries of temp; the title passes mainMenuItems.
     */
    public void drawMenu(Graphics graphics, int type, int index, String[] temp) {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        
        switch (type) {
	        case 0:
	        {	
	            int count = temp.length;

		        drawStatusBox(graphics); 
			    graphics.setColor(0, 0, 0);
			    graphics.fillRect(0, centerY + 64 - 12, screenWidth, 12);
			    graphics.setColor(255, 255, 255);

	            drawSoftKeys(graphics);

	            graphics.drawString("主菜单", centerX - 32, centerY - 27, Graphics.LEFT
	                    | Graphics.TOP);
	            
	            // the selected entry is drawn in the middle of five visible rows
	            int i = -2;
	            while (i < 3) {
	                if (i == 0) {
	                    graphics.setColor(0, 0, 0);
	                } else {
	                    graphics.setColor(255, 255, 255);
	                }

	                // Adding count keeps the index non-negative before the modulo. With six
	                // entries and index 0, the rows show entries 4, 5, 0, 1, 2, so the list wraps
	                // around.
	                graphics.drawString(temp[(i + count + index) %
	                			count], centerX - 32,
	                			centerY + 12 + i * (13), 
	                            			Graphics.LEFT | Graphics.TOP);

	                i++;
	            }
	      
	        }
	      break;
	
        case 1:
            {
        	  drawOptionsMenu(graphics, index);
            }
          break;
        
        case 2:        	 
        	graphics.setColor(0, 0x40, 0xff);                                                                                                     
        	graphics.fillRect(0, 0, screenWidth, (centerY + 64)- 12);

        	// An out-of-range page falls back to the first help page rather than throwing.
        	if (index >= helpTexts.length || index < 0) {                                                                              
            	index = 0;                                                                                                                    
        	}        	
        	String text = helpTexts[index];
        	                                                                                                                        
        	graphics.setColor(0xffffffff);
        	drawWrappedText(graphics, text, -60, -60, 16);
        	graphics.setColor(0,0,0);                                                                                                             
        	graphics.fillRect(0, centerY + 64 - 12, screenWidth, 12);
        	
        	graphics.setColor(255, 255, 255);                                                                                                     
        	graphics.drawString("返回", screenWidth - 2, (centerY + 64) - 12, Graphics.RIGHT | Graphics.TOP);                                          
        	graphics.drawString("下一屏", 2, (centerY + 64) - 12, Graphics.LEFT | Graphics.TOP);                                          
               
        	
          break;
         
       case 3:
         drawAbout(graphics);
       
          break;

       default:
          break;
          
        }
      }

      
	public void saveRecord(){

		recordStore = null;
		int i;
		// Offsets run from 0 to 56, so the length must stay in step with the layout below and with
		// loadRecord.
		int itemCount = 57;
		byte[] buffer = new   byte[itemCount];
		int mask;
		
		try {
			recordStore = RecordStore.openRecordStore("store", true);
		} catch (Exception e) {
			System.out.println(e);
		}

		// Layout of the 57-byte record: 0..17 stats, 18..23 slots[64..69], 24 level, 25..28
		// stats[9], 29..32 stats[13], 33..36 score, 37..40 battleCount, 41 storyLine, 42..45 stats[0],
		// 46..49 stats[6], 50..52 sound, light, vibrate, 53..56 stats[15]. loadRecord must read
		// the same offsets.
		for(i = 0; i < 18; i++) {
			
			switch(i){ 
			// these five are written below as four-byte values
			case 0:
			case 6:
			case 9:
			case 13:
			case 15:
				buffer[i] = 0;
				break;
			default: 
				// One-byte fields keep only the low eight bits, and loadRecord sign-extends them,
				// so only -128 to 127 round-trips unchanged.
				buffer[i] = (byte) ( stats[i] );
				break;
			}
		}
		
		for(i = 18; i < 24; i++) {
			buffer[i] = (byte) ( slots[46 + i] );
		}

		buffer[24] = (byte) (level);
		
		mask = 0xff;

		for(i = 0; i < 4; i++) {

			// Little-endian: byte i holds bits 8i to 8i+7. A score of 300 (0x12C), for example, is
			// stored as 0x2C, 0x01, 0, 0.
			buffer[25 + i] = (byte) ((stats[9]  & mask) >> (8 * i));
			buffer[29 + i] = (byte) ((stats[13]  & mask) >> (8 * i));
 
			buffer[33 + i] = (byte) ((score  & mask) >> (8 * i));
			buffer[37 + i] = (byte) ((battleCount  & mask) >> (8 * i));
			buffer[42 + i] = (byte) ((stats[0]  & mask) >> (8 * i));
			buffer[46 + i] = (byte) ((stats[6]  & mask) >> (8 * i));
			buffer[53 + i] = (byte) ((stats[15]  & mask) >> (8 * i));
		    
	        mask  <<= 8;
		}
		    
		buffer[41] = (byte) (storyLine );
		
		buffer[50] = soundOn; 
		buffer[51] = lightOn; 
		buffer[52] = vibrateOn;
         
		try {              
			// Record 1 does not exist until the first save, so that save adds it and every later
			// save overwrites it.
			if ( recordStore.getNextRecordID() == 1 ) {
				recordStore.addRecord(buffer, 0, itemCount);   
			} else {
				recordStore.setRecord(1, buffer, 0, itemCount);  
			}
		} catch ( RecordStoreException e ) {
			System.out.println(e);  
		} finally {
			// closed even when the write fails, so the store is not left open
			try {
				recordStore.closeRecordStore( );
			} catch ( RecordStoreException e ) {
				System.out.println(e);
			}
		}
	}
	
	public int loadRecord(){
		int i;  
		int itemCount = 57;
		int mask;
		             
		byte[] buffer = new   byte[itemCount];

		try {
			recordStore = RecordStore.openRecordStore("store", true);  
			// No record has ever been added, so the store is closed and 0 tells the caller that
			// nothing was loaded.
			if( recordStore.getNextRecordID() == 1) {        
				recordStore.closeRecordStore(); 
		        return 0;
		    }        
		    recordStore.getRecord(1, buffer, 0);  
		 } catch ( RecordStoreException e ){
			System.out.println( e );  
		}

		for(i = 0; i < 18; i++) {
			
			switch(i){
			// these five are read below as four-byte values
		    case 0:
		    case 6:
		    case 9:
		    case 13:
		    case 15:
		    	// Zeroed because the loop below ORs each byte into these entries. Leftover values
		    	// would otherwise mix with the loaded ones.
		    	stats[i] = 0; 
		    	break; 
		    	
		    default: 
				stats[i] = buffer[i];
			    break;
			}
		}
		
		for(i = 18; i < 24; i++) {
			slots[46 +  i] = buffer[i];
		}
		                             
		level = buffer[24];

		// score and battleCount are assembled with |= below too, so they start from 0.
		score = 0;
		battleCount = 0;
		mask = 0xff;

		for(i = 0; i < 4; i++) {

			// Masking after the shift discards the sign extension of each byte. Bytes 0x2C, 0x01,
			// 0, 0 give 44 | 256 = 300.
			stats[9] |= (buffer[25 + i] << (8*i)) & mask;
			stats[13] |= (buffer[29 + i] << (8*i)) & mask;
			
			score |= (buffer[33 + i] << (8*i)) & mask;
			battleCount |= (buffer[37 + i] << (8*i)) & mask;
			stats[0] |= (buffer[42 + i] << (8*i)) & mask;
			stats[6] |= (buffer[46 + i] << (8*i)) & mask;
			stats[15] |= (buffer[53 + i] << (8*i)) & mask;
			    
	        mask  <<= 8;
		}

		storyLine = buffer[41];

		soundOn = buffer[50];
		lightOn = buffer[51];
		vibrateOn = buffer[52];

		try {
	        recordStore.closeRecordStore( );
	        
	    } catch ( RecordStoreException e ){
	      	System.out.println( e ); 
	    }

		// Derived from stats[5] rather than stored. With stats[5] = 1 it is (3 * 101) / 2 = 151
		// after integer division.
		stats[10] =  ((stats[5] * 3) * (stats[5]+100)) / 2;
		
		return 1;
	}
	
    public void sumItemBonuses()
    {  
        // Both sums restart from zero, so calling this again does not add the bonuses twice.
        slots[72] = 0;
        slots[73] = 0;
        for (int i = 0; i < 6; i++)
        {
            // 99 is the empty marker that resetGame sets.
            if (slots[64 + i] == 99)
            {
                continue;
            }
            slots[76] = 0;
            decodeSlot(slots[64 + i]);
            switch (slots[77])
            {
                case 0:
                case 2:
                case 3:
                    // An encoded value adds its remainder plus one to the sum for its group. Value
                    // 12, for example, decodes to group 2 and remainder 2, and adds 3 to
                    // slots[72].
                    slots[72] += slots[76] + 1;
                    break;

                default:
                    slots[73] += slots[76] + 1;
                    break;

             }
        }
    }

    public void decodeSlot(int encoded)
    {
        // Splits the value as 5 * group + remainder. Value 12 gives remainder 2 in slots[76] and
        // group 2 in slots[77], and slots[75] keeps the raw value.
        slots[76] = encoded % 5;
        slots[75] = encoded;
        slots[77] = encoded / 5;
    }
     
    public void drawBackground( Graphics g ) {
	    int y = 0; 

		int i = 0; 
		for(; i < 8; i++) {  
			 // Band i is 10 + 2i² pixels tall, so the heights run 10, 12, 18 and on up to 108, 360
			 // pixels in all. Each band darkens by 8, 8 and 16 in red, green and blue.
			 int m = i * ( i * 2);
			 g.setColor(  (86 - i * 8), (88 - i * 8) , (255 - i * 16)   );
			 g.fillRect( 0,  y,  screenWidth, 10 + m );  
			 y += 10 + m;
		}
 
	}  
	
	public void quitGame() {
        
		 // destroyApp runs the MIDlet's own cleanup first, because the platform does not call it
		 // after notifyDestroyed.
		 midlet.destroyApp(false); 
			
		 midlet.notifyDestroyed();

	}
	
	public void selectWeapon(int idx){
	  // The valid range 0 to 29 matches the 30 entries of weaponNames; any other index leaves
	  // weaponName unchanged.
	  if(idx <0 ||  idx > 29 ){ return; }
      weaponName = weaponNames[ idx ];
	}

	/**
	 * Reads until buff is full or the stream ends, since one read may return only part of it.
	 */
	static void readAll(InputStream is, byte[] buff) throws IOException {
		int n = 0;
		int count;
		while (n < buff.length && (count = is.read(buff, n, buff.length - n)) > 0) {
			n += count;
		}
	}

	// the resource holds several images back to back
	public void loadImages(Image[] m, String f, int idx) {
		
		// The whole resource must fit in 10000 bytes; idx 2, the largest set, needs 2225.
		byte[] buff = new byte[10000];
		int offset = 0;
		
        int i = 0;
        InputStream is = null;

        short[] wt = null; 
        short[] id = null;
		
		wt = imageWidths[idx];
        id = imageIndices[idx];

        try
        {	
        	
        	is = getClass().getResourceAsStream(f); 
            // A missing resource makes is null, and the exception is swallowed, so m is left
            // untouched.
            readAll(is, buff); 
            
            is.close();
            
            for(i=0; i < id.length; i ++){ 
               // Images are sliced back to back. In set 0, image 0 takes bytes 0 to 216 and image
               // 1 takes the next 220. m must be long enough for the largest index in
               // imageIndices.
               m[ id[i] ] = Image.createImage(buff, offset, wt[i]);
               offset += wt[i];
            }
            
        }
        catch (Exception e) { }
        finally
        {
            try
            {	
                if (is != null)
                {
                    is.close();
                }
            }
            catch (Exception ignored) { }
        }
    
      }

    
}
