/*
 * Runs a full-screen MIDP side-scrolling brawler. A background thread calls repaint about every
 * 110 ms, and paint hands each frame to the handler for the current gameState: logo, menus,
 * dialogs, help text, play, high scores, and the purchase alerts. Key presses become bit flags
 * that are OR-ed into pressedKey; each handler reads them with isKey and then calls clearKey, so a
 * press is used up in one frame. All state is held in static fields that the screens share: level
 * loading goes through nThread and Scene, player and NPC motion through updatePlayer and
 * updateNPC, and scoring through refreshNextMost and turnNextGate. Form and Alert screens report
 * back through commandAction, which puts this canvas back on the display.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Uses Runnable for the repaint loop and PlayerListener to close the background music once it
 * stops. CommandListener and ItemStateListener serve the name-entry form and the purchase alerts.
 */
class GCanvas extends Canvas implements Runnable, PlayerListener, CommandListener, ItemStateListener {

	// 变量控制游戏循环
	protected static int loop = -1;

	// 游戏资源图片
	static final int SCENE_地图1 = 0;

	static final int SCENE_地图2 = 1;

	static final int SCENE_地图3 = 2;
	
	static final int SCENE_地图4 = 3;

	/**
	 * IMG_ values are keys handed to Scene.loadImage and Scene.drawImage and used to index
	 * Scene.allImage. An image must be loaded through Scene before it is drawn.
	 */
	static final int IMG_血 = 264;

	static final int IMG_确定 = 48;

	static final int IMG_数字黑 = 8;

	static final int IMG_返回 = 40;

	static final int IMG_菜单按钮左 = 832;

	static final int IMG_菜单按钮右 = 834;

	static final int IMG_背景板 = 88;

	static final int IMG_任务面版 = 64;

	static final int IMG_数字白 = 16;

	static final int IMG_主提示 = 824;

	static final int IMG_游戏结束 = 256;

	static final int IMG_状态条 = 1784;

	// 所有的动作ID
	static final int ACT_主角变身死亡 = 0;

	/**
	 * ACT_ values are action ids passed to Scene.loadAct and Scene.paintAct. The arrays further
	 * down group them by character kind so code can pick one by index.
	 */
	static final int ACT_小怪4走 = 1;

	static final int ACT_小怪2走 = 2;

	static final int ACT_主角死亡 = 3;

	static final int ACT_boss1死亡 = 4;

	static final int ACT_主角变身飞 = 5;

	static final int ACT_小怪4死亡 = 6;

	static final int ACT_小怪1死亡 = 7;

	static final int ACT_boss1向上攻击 = 8;

	static final int ACT_主角变身向上攻击 = 9;

	static final int ACT_小怪1走 = 10;

	static final int ACT_boss2走 = 11;

	static final int ACT_主角向下攻击 = 12;

	static final int ACT_小怪3死亡 = 13;

	static final int ACT_小怪2死亡 = 14;

	static final int ACT_主角被攻击 = 15;

	static final int ACT_boss2被攻击 = 16;

	static final int ACT_主角变身动画 = 17;

	static final int ACT_主角变身 = 18;

	static final int ACT_主角走 = 19;

	static final int ACT_主角变身走 = 20;

	static final int ACT_主角向上攻击 = 21;

	static final int ACT_boss2死亡 = 22;

	static final int ACT_boss1向下攻击 = 23;

	static final int ACT_光环 = 24;

	static final int ACT_boss2向上攻击 = 25;

	static final int ACT_boss1被攻击 = 26;

	static final int ACT_主角飞 = 27;

	static final int ACT_boss1走 = 28;

	static final int ACT_小怪4攻击 = 29;

	static final int ACT_boss2向下攻击 = 30;

	static final int ACT_主角变身向下攻击 = 31;

	static final int ACT_小怪3走 = 32;

	static final int ACT_boss2大攻击 = 33;

	// 所有的角色属性ID
	static final int ATTR_跳 = 0;

	private static final boolean OK_LEFT = true;

	/**
	 * Logical screen size used for all layout and clipping. The canvas is switched to full-screen,
	 * but every coordinate assumes a 128x160 area.
	 */
	private static final int SCREENH = 160;

	protected static final int SCREENW = 128;

	/**
	 * Scroll limit for Scene.windowX. When onPlay pushes the window past it, the window and every
	 * character are shifted back by this amount, so the background repeats without limit.
	 */
	private static final int maxWindowsX = 196;

	private static Random ran = new Random();

	/**
	 * Right edge of the visible window in map coordinates, recomputed every play frame.
	 * correctStepX uses it to keep the player 20 px inside the screen.
	 */
	private static int winRightX;// 当前窗口的右边X坐标

	private static boolean needLoad = true;// 是否加载地图资料

	/**
	 * Set once the level data (or the logo-time records) have been read. initLevel waits for it
	 * before configuring a stage, and several reset paths clear it to force a reload.
	 */
	private static boolean loaded = false;// 后台线程加载资料进度

	/**
	 * True from the first logo frame until about 970 ms have passed. At that point onLogo stores
	 * the number of frames drawn into secondStep.
	 */
	private static boolean stepTest = false;

	/**
	 * Frames per logo stage, measured at startup so each stage lasts about a second on any device.
	 * After the logo it is reused as the denominator of the loading bar.
	 */
	private static int secondStep = 50;// 一个画面logo的停留时间

	private static boolean pauseGame = false;// 是否暂停游戏

	private static boolean isInGame = false;// 是否在玩游戏

	private static boolean isSound;// 是否开启声音

	private static int previousKey = 0;// 前一次按键

	/**
	 * Action bits of the most recent key press. Unlike pressedKey it is not cleared each frame, so
	 * updatePlayer and onPlay can see a key that is still held.
	 */
	protected static int currentKey = 0;// 当前按键

	/**
	 * keyPressed sets this to 0x77f, which never equals a single action bit, so while a key is
	 * held it differs from currentKey and the player keeps moving. keyReleased sets it to the
	 * released action, which stops the movement once it matches currentKey.
	 */
	private static int lastReleasedKey = 0;// 按键释放后的值

	/**
	 * Cursor index in whichever menu array onMenu is showing. It wraps at both ends and is reset
	 * to 0 whenever a menu is entered fresh.
	 */
	private static int menuNo = 0;// 所有菜单操作索引

	private static int gameState;// 当前游戏处于什么状态

	private static nThread th;

	private static Graphics gb;

	private static GCanvas instance;

	// 角色相关变量
	private static int activeMaxY;// 角色行动区域的最大Y值

	private static int activeMinY;// 角色行动区域的最小Y值

	private static long currentTime;// logo画面开始计时的时间

	/**
	 * Countdown shared by several phases: attack, hit and jump frames, transformation length,
	 * mission-text reveal, and the loading progress. Any phase that reuses it must set it first.
	 */
	private static int actCyc;// 角色状态的循环时间(动作)、角色死亡时的闪烁时间、过卡集数提示时间

	private static int playerX;// 主角的X坐标

	private static int playerY;// 主角的Y坐标

	/**
	 * When false, playKey ignores input. It is cleared during attacks, transformations, hits,
	 * jumps and death, and set again when those phases end.
	 */
	private static boolean keyDeal;// 处理按键权利

	/**
	 * Marks that drawNPC has already drawn the player between two NPCs in the current frame, so
	 * the player is not drawn a second time after the loop.
	 */
	private static boolean playerDrawn;

	private static int playerBlood;// 主角的血（状态）

	/**
	 * True only during the damaging frames of a player attack. updateNPC tests NPCs against the
	 * attack box only while it is set.
	 */
	private static boolean hitEffect;// 角色出脚（起作用）状态

	private static boolean playerDead;// 角色是否死亡

	/**
	 * True during the late frames of a jump. While it is set, updateNPC damages any NPC whose body
	 * overlaps the player's extended box instead of running the normal contact rules.
	 */
	private static boolean jumpFire;// 跳跃攻击是否有效

	/**
	 * Continues left. The death handler in updatePlayer spends one for each respawn, and the game
	 * ends once it reaches zero, unless lifeInfinite is on.
	 */
	private static int coinNum = 2;

	/**
	 * Fixed-size slots for the NPCs on screen, with null marking an empty slot. It is reallocated
	 * to actNpcMaxNum entries by initLevel, and every loop walks all slots and skips the nulls.
	 */
	private static NPC[] activeNPC;// 活动的敌人（角色NPC）

	/**
	 * Scratch reference written by updateNPC, checkNpcStrike and drawNPC, including as the swap
	 * temporary while sorting. Its value means nothing across calls.
	 */
	private static NPC tmpNpc;// 临时的NPC对象(减少变量申请)

	/**
	 * NPC position minus player position, set by updateNPC for the NPC being processed. npcMove
	 * and checkNpcPlayer read these values, so they must only be called inside that loop for the
	 * same NPC.
	 */
	private static int compDistX;

	private static int compDistY;

	/**
	 * Action bit flags. One key may produce several at once; keys 5 and the centre key yield
	 * TURN|OK, so the same press can confirm in menus and transform in play.
	 */
	static final int MENU = 0x0001;

	static final int CANCEL = 0x0002;

	static final int OK = 0x0004;

	static final int UP = 0x0008;

	static final int DOWN = 0x0010;

	static final int LEFT = 0x0020;

	static final int RIGHT = 0x0040;

	static final int UP_FIRE = 0x0080;

	static final int DOWN_FIRE = 0x0100;

	static final int TURN = 0x0200;

	static final int STAR = 0x400;

	static final int WELL = 0x800;

	static final int FIRE = 0x1000;

	/**
	 * Screen states dispatched by paint. RESULT, CPLAYER, CSCENE and EFFECT have no case there, so
	 * a frame in those states draws nothing.
	 */
	private static final int GM_ST_PLAY = 0;

	private static final int GM_ST_MENU = 1;

	private static final int GM_ST_LOGO = 2;

	private static final int GM_ST_HELP = 3;

	private static final int GM_ST_ABOUT = 4;

	private static final int GM_ST_ASKEXIT = 5;

	private static final int GM_ST_ASKSOUND = 6;

	private static final int GM_ST_ASKRETURN = 7;

	private static final int GM_ST_RESULT = 8;

	private static final int GM_ST_CPLAYER = 9;

	private static final int GM_ST_CSCENE = 10;

	private static final int GM_ST_REPORT = 11;

	private static final int GM_ST_TOPLIST = 12;

	private static final int GM_ST_EFFECT = 13;

	private static final int GM_ST_ASKNEXTGATE = 14;
	
	private static final int GM_ST_ASKMIJI = 15;

	/**
	 * Player states used by the switch in updatePlayer.
	 */
	private static final int PL_ST_STEPPED = 0;

	private static final int PL_ST_STRAPPING = 1;

	private static final int PL_ST_ATTACK = 2;

	private static final int PL_ST_BEATTED = 3;

	private static final int PL_ST_DEAD = 4;

	private static final int PL_ST_RESET = 5;

	/**
	 * PL_ST_STRIKE and PL_ST_JUMP share the value 6, so a player in either state is handled by the
	 * PL_ST_JUMP case.
	 */
	private static final int PL_ST_STRIKE = 6;

	private static final int PL_ST_JUMP = 6;

	/**
	 * NPC states, kept in NPC.state and advanced by the switch near the end of updateNPC.
	 * MO_ST_ATTACT has no case there, so an attacking NPC stands still until its fireCyc runs out.
	 */
	protected static final int MO_ST_GO = 0;

	private static final int MO_ST_BEATTED = 1;

	private static final int MO_ST_DEAD = 2;

	private static final int MO_ST_STRIKE = 3;

	private static final int MO_ST_ATTACT = 4;

	private static final Font gameFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	/**
	 * Logo resource paths read by the constructor and onLogo. The array is set to null when the
	 * logo sequence ends, so it must not be read after that.
	 */
	private static String[] LOGO_NAME = { "/logo.png", "/logo.png", "/logo.png" };

	// 角色与NPC常用的图片/动作总列表
	private static final int[] playerAct = { ACT_主角变身动画, ACT_主角变身走, ACT_主角变身飞, ACT_主角变身向上攻击, ACT_主角变身向下攻击,

	ACT_主角变身死亡, ACT_主角变身, ACT_主角走, ACT_主角向上攻击, ACT_主角向下攻击, ACT_主角被攻击, ACT_主角死亡, ACT_光环 };

	/**
	 * Images that loadRes loads for play, walking the array backwards. A drawing routine that
	 * needs a new image has to be added here, or the Scene.allImage entry stays empty.
	 */
	private static final int[] playImg = { IMG_菜单按钮左, IMG_菜单按钮右, IMG_返回, IMG_确定, IMG_主提示, IMG_数字黑,

	IMG_血, IMG_任务面版, IMG_背景板, IMG_状态条, IMG_游戏结束 };

	/**
	 * Minion actions preloaded by loadRes. Every action that refreshNextMost or updateNPC can
	 * assign must appear here or in bossAct.
	 */
	private static final int[] mostAct = { ACT_小怪1走, ACT_小怪1死亡, ACT_小怪2走, ACT_小怪2死亡, ACT_小怪3走, ACT_小怪3死亡, ACT_小怪4走, ACT_小怪4攻击,
			ACT_小怪4死亡 };

	private static final int[] bossAct = { ACT_boss1走, ACT_boss1向上攻击, ACT_boss1向下攻击, ACT_boss1被攻击, ACT_boss1死亡, ACT_boss2走, ACT_boss2向上攻击, ACT_boss2向下攻击,
			ACT_boss2被攻击, ACT_boss2死亡 };

	// 不同种类角色的动作ID
	private static final int[] mostGO = { ACT_小怪1走, ACT_小怪2走, ACT_小怪3走, ACT_小怪4走, ACT_boss1走, ACT_boss2走 };

	/**
	 * Indexed by NPC type: 0 to 3 are minions and 4 and 5 are the two bosses created in
	 * refreshNextMost. The order must match mostGO.
	 */
	private static final int[] mostDead = { ACT_小怪1死亡, ACT_小怪2死亡, ACT_小怪3死亡, ACT_小怪4死亡, ACT_boss1死亡, ACT_boss2死亡 };

	/**
	 * The two-entry player action arrays are indexed by actIndex, where 0 is normal form and 1 is
	 * transformed form.
	 */
	private static final int[] playerGO = { ACT_主角走, ACT_主角变身走 };

	private static final int[] playerUpFire = { ACT_主角向上攻击, ACT_主角变身向上攻击 };

	private static final int[] playerDownFire = { ACT_主角向下攻击, ACT_主角变身向下攻击 };

	private static final int[] playerBeAtted = { ACT_主角被攻击, ACT_主角变身死亡 };

	private static final int[] playerDeath = { ACT_主角死亡, ACT_主角变身死亡 };

	private static final int[] playerJump = { ACT_主角飞, ACT_主角变身飞 };

	/**
	 * Selects the normal (0) or transformed (1) entry of the player action arrays. It is set by
	 * the TURN branch of playKey and reset to 0 by initPlayerValue.
	 */
	private static int actIndex;// 不变身与变身时人物动作图片的变换

	/**
	 * Boss actions for the current stage, chosen by initLevel for levels 2 and 3. updateNPC
	 * compares an NPC's imageID against bossDnFire and bossUpFire to tell which way the attack
	 * faces.
	 */
	private static int bossGo;// boss行走动作ID

	private static int bossUpFire;// boss向上动作ID

	private static int bossDnFire;// boss向下动作ID

	private static int bossBeAtted;// boss被攻击动作ID

	private static int bossDead;

	private static Image miji;

	/**
	 * Stage index: -1 before any game, then 0 to 3. Starting from the logo menu or buying a stage
	 * moves it up one step, and after stage 3 turnNextGate sets it back to -1.
	 */
	private static int level = -1;// 当前地图等级

	private static int playerState = 0;

	/* ************************主要函数********************************** */
	GCanvas() {
		// Full-screen mode is set before any drawing so the 128x160 layout fills the display.
		setFullScreenMode(true);

		// Only the images that menus and dialogs need are loaded here. Play images arrive later
		// through loadRes.
		Scene.initResource();
		Scene.loadImage(IMG_确定);
		Scene.loadImage(IMG_返回);
		Scene.loadImage(IMG_菜单按钮右);
		Scene.loadImage(IMG_菜单按钮左);
		Scene.loadImage(IMG_背景板);
		Scene.loadImage();
		// A negative vertical window offset. It raises the map, and it feeds the two walkable-band
		// limits computed below.
		Scene.windowY = -24;
		imgGameLogo = getImage(LOGO_NAME[0]);
		miji = getImage("/miji.png");
		instance = this;
		// The state is set before the repaint thread starts, so the first paint goes to onLogo
		// with loop at 0.
		gameState = GM_ST_LOGO;
		(new Thread(this)).start();
		// Bottom of the band that characters may walk in. With windowY at -24 this is 160 - 24 =
		// 136.
		activeMaxY = SCREENH + Scene.windowY;
		// Top of the walking band: four map tiles plus 32 px, shifted by windowY. With a tile
		// height of 16 it would be 64 + 32 - 24 = 72.
		activeMinY = 4 * Scene.mapTileHeight + 32 + Scene.windowY;
	}

	/**
	 * 暂停或恢复游戏
	 * 
	 * @param paused
	 *            暂停标志
	 */
	final static void pause(boolean paused) {
		// Stores the pause flag that paint checks, then brings this canvas back to the front.
		pauseGame = paused;
		if (!pauseGame) {
			// On resume, startTime is moved forward by the length of the pause so the play clock
			// leaves it out. For example, with startTime 10000, pauseTime 25000 and a resume at
			// 31000, startTime becomes 16000 and the elapsed time stays 15 s.
			if (timerOn)
				startTime = startTime + System.currentTimeMillis() - pauseTime;
		}

		// The canvas is made current both when pausing and when resuming, so the display always
		// returns here.
		Display.getDisplay(HMIDlet.instance).setCurrent(instance);
	}

	protected void hideNotify() {
		// Records when the canvas was hidden so the timer can later subtract the gap. A game in
		// progress is sent to the menu so the player comes back to a paused menu rather than live
		// play.
		pauseTime = System.currentTimeMillis();
		// 停止音乐播放
		if (gameState == GM_ST_PLAY && loaded) {
			// initMenu also sets gameState to MENU, so this single call leaves the play screen.
			initMenu();
			menuNo = 0;
		} else if (!formInited && gameState == GM_ST_REPORT) {
			// If the name-entry form has not been built yet, the report state is dropped and the
			// game moves to RESULT with actCyc set to 150.
			form = null;
			nameTextField = null;
			okCommand = null;
			clCommand = null;
			messageItem = null;
			actCyc = 150;
			gameState = GM_ST_RESULT;
		}
		// Pauses the sound-effect players without releasing them. stopAllPlayer always closes the
		// background music.
		stopAllPlayer(false);
	}

	static final void initMenu() {
		// Relabels the first two entries of both menus to match isInGame and isSound. It also
		// forces the menu state, so every caller ends up on the menu screen.
		LOGO_MENU[0] = isInGame ? "继续游戏" : "开始游戏";
		MENU_MENU[0] = isInGame ? "继续游戏" : "开始游戏";
		LOGO_MENU[1] = isSound ? "音效: 开" : "音效: 关";
		MENU_MENU[1] = isSound ? "音效: 开" : "音效: 关";
		gameState = GM_ST_MENU;
	}

	protected void paint(Graphics g) {
		// Returning before loop++ freezes every frame-based timer while the game is paused.
		if (pauseGame) {
			return;
		}
		// Counts frames for the current state. onLogo and turnNextGate measure their timing with
		// it.
		loop++;
		switch (gameState) {
		case GM_ST_PLAY:
			onPlay(g);
			break;
		case GM_ST_MENU:
			onMenu(g);
			break;
		case GM_ST_LOGO:
			onLogo(g);
			break;
		case GM_ST_HELP: {
			String help = "[游戏规则]:\n" + "加油吧!\n" + "\n" + "[操作说明]:\n" + "2/ 上移\n" + "4/ 后退\n" + "6/ 前进\n" + "8/ 下移 \n" +

			"5/ 变身\n" + "1、3 /向上攻击\n" + "7、9 /向下攻击\n" + "左软键弹出菜单\n" + "中间键确定\n" + "右软键返回。\n" + "\n" + "\n" + "\n"

			+ "\n" + "..";
			// showTextBox reads and clears the keys. drawBgAndBtn then paints the bottom bar and
			// the back button over the text.
			showTextBox(g, help, "游戏帮助");
			drawBgAndBtn(g);
			break;
		}
		case GM_ST_ABOUT: {
			String about = "[游戏名]:生死时速\n" + "[容量]:115K\n" + "[版本号]:1.0.0\n" + "[提供商]:示例科技\n" + "\n" + "..";
			showTextBox(g, about, "关于游戏");
			drawBgAndBtn(g);
			break;
		}
		case GM_ST_ASKEXIT:
			onAskExit(g);
			break;
		case GM_ST_ASKSOUND:
			onAskSound(g);
			break;
		case GM_ST_ASKRETURN:
			onAskReturn(g);
			break;
		case GM_ST_REPORT:
			inputPlayerName();
			break;
		case GM_ST_TOPLIST:
			showTopList(g);
			break;
		case GM_ST_ASKNEXTGATE:
			onNextGate();
			break;
		case GM_ST_ASKMIJI:
			onMiji();
			break;
		default:
			break;
		}

	}

	// 某按键是否按下
	protected final static boolean isKey(int key) {
		// Tests the flags gathered since the last clearKey, so a press shows up for exactly one
		// frame of the state that reads it.
		return (pressedKey & key) != 0;
	}

	private final static void onLogo(Graphics g) {

		// After about 970 ms the number of frames drawn so far becomes secondStep, so each logo
		// stage lasts about one second. If 9 frames fit, the first logo shows until frame 9 and
		// the second until frame 27, and secondStep then becomes 22.
		if (stepTest && System.currentTimeMillis() - currentTime >= 970)
		{
			secondStep = loop;
			stepTest = false;
		}
		// On the first frame the Graphics is kept in gb, timing starts, and the first logo is
		// drawn.
		if (loop == 0) {
			gb = g;
			stepTest = true;
			imgGameLogo2 = getImage(LOGO_NAME[1]);
			g.setColor(0xffffff);
			g.fillRect(0, 0, SCREENW, SCREENH);
			g.drawImage(imgGameLogo, SCREENW / 2, SCREENH / 2, Graphics.HCENTER | Graphics.VCENTER);
			currentTime = System.currentTimeMillis();
		} else if (loop > secondStep && loop < 3 * secondStep) {
			// During the second logo stage the records and the purchased-stage count are read. The
			// loaded flag makes this happen only once.
			g.setColor(0xffffff);
			g.fillRect(0, 0, SCREENW, SCREENH);
			g.drawImage(imgGameLogo2, SCREENW / 2, SCREENH / 2, Graphics.HCENTER | Graphics.VCENTER);
			if (!loaded) {
				imgGameLogo = getImage(LOGO_NAME[2]);
				getAllRecord();
				loadSLevel();
				loaded = true;

			}
		} else if (loop == 3 * secondStep)
		{
			// loaded is cleared again so initLevel later waits for the real level load.
			loaded = false;
			imgGameLogo2 = null;
			// The logo images and paths are released because they are never shown again.
			LOGO_NAME = null;
			gameState = GM_ST_ASKSOUND;
			// The calibrated frame count is doubled and increased by 4, and the result becomes the
			// 100% point of the loading bar drawn by drawProcess.
			secondStep = 2 * secondStep + 4;

		}
		// Keys pressed during the logo are thrown away so they cannot carry into the sound
		// question.
		clearKey();

	}

	private final void setSound() {
		// Flips the sound setting, creates or closes the effect players to match, and refreshes
		// the menu labels.
		isSound = !isSound;
		setSoundPlay(isSound);
		initMenu();
	}

	private final void onAskSound(Graphics g) {
		drawBgAndBtn(g);
		// isSound starts false, so OK turns sound on and then starts the background music. Both
		// answers lead to the main menu.
		if (isKey(OK)) {
			setSound();
			playGB();
			initMenu();
		} else if (isKey(CANCEL)) {
			initMenu();
		}
		clearKey();
	}

	private final void onAskReturn(Graphics g) {
		drawBgAndBtn(g);
		if (isKey(OK)) {
			// Confirming ends the current game: stage, player and loading flags are reset, and
			// rtnMainMenu makes the next onMenu frame reload the menu images.
			menuNo = 0;
			level = -1;
			actCyc = 0;
			actIndex = 0;
			turnStrapping = false;// 角色行为个标识符变量复原(以及其他变量)
			isStrapState = false;
			// onMenu checks this flag on its next frame, frees the play images, and loads the menu
			// set again.
			rtnMainMenu = true;// 若为真的话让主菜单回复(音效选项)
			needLoad = true;
			loaded = false;
			newThread = false;
			keyDeal = false;
			isInGame = false;
			initMenu();
		} else if (isKey(CANCEL)) {
			gameState = GM_ST_MENU;
		}
		clearKey();
	}

	private final static void onAskExit(Graphics g) {
		drawBgAndBtn(g);
		if (isKey(OK)) {
			// Exits immediately. No state is saved on this path.
			HMIDlet.quitApp();
		} else if (isKey(CANCEL)) {
			gameState = GM_ST_MENU;
		}
		clearKey();
	}

	static final Image getImage(final String name) {
		// Returns null when the resource cannot be loaded, and callers draw the result without
		// checking.
		try {
			return Image.createImage(name);
		} catch (Throwable ex) {
		}
		return null;
	}

	/**
	 * Set once the cheat purchase succeeds. From then on, the '#' key during play opens the cheat
	 * menu directly instead of the purchase prompt.
	 */
	private static boolean isBuyMiji = false;

	// 按键及游戏菜单索引
	protected static int pressedKey;

	private static int releasedKey;

	protected void keyPressed(int code) {
		int act = getAction(code);
		// The '#' key in play leaves the game at once: it opens the cheat purchase prompt, or the
		// cheat menu if the cheats were already bought.
		if (gameState == GM_ST_PLAY && act == WELL) {
			if (!isBuyMiji) {
				gameState = GM_ST_ASKMIJI;
			} else {
				showCipherMenu = true;
				gameState = GM_ST_MENU;
			}
			// Stores the time play stopped so that resuming from the menu can push startTime
			// forward by the gap.
			if (timerOn)
				pauseTime = System.currentTimeMillis();
			clearKey();
		}
		previousKey = currentKey;
		currentKey = act;
		// A sentinel that matches no single action, so movement keeps running until keyReleased
		// writes the real released action.
		lastReleasedKey = 0x77f;// 2047-128
		// Presses are OR-ed together, so several keys pressed between two frames are all seen by
		// that frame.
		pressedKey = pressedKey | act;
	}

	protected void keyReleased(int code) {
		int act = getAction(code);
		// Only the most recent release is kept in lastReleasedKey. updatePlayer compares it with
		// currentKey to stop walking.
		lastReleasedKey = act;
		releasedKey = releasedKey | act;

	}

	private final static int getAction(int code) {
		// Maps key codes to action flags. The number keys 1 and 3, and 7 and 9, share the up and
		// down attacks. Codes not listed return 0, which sets no flag.
		switch (code) {
		case KEY_NUM1:
		case KEY_NUM3:
			return UP_FIRE;

		case KEY_NUM2:
			return UP;
		case KEY_NUM4:
			return LEFT;
		case KEY_NUM5:
			// One press gives both TURN and OK, so the same key confirms in menus and transforms
			// in play.
			return TURN | OK;
		case KEY_NUM6:
			return RIGHT;
		case KEY_NUM7:
		case KEY_NUM9:
			return DOWN_FIRE;
		case KEY_NUM8:
			return DOWN;
		case KEY_STAR:
			return STAR;
		case KEY_POUND:
			return WELL;
		// Negative codes are handled as the device's arrow, select and soft keys.
		case -4:
			return RIGHT;
		case -3:
			return LEFT;
		case -1:
			return UP;
		case -2:
			return DOWN;
		case -5:
			return TURN | OK;
		case -6:
			// The left soft key is MENU during play and OK on every other screen. The result
			// therefore depends on gameState when the key is pressed.
			if (gameState == GM_ST_PLAY) {
				return MENU;
			} else {
				return OK;
			}
		case -7:
			return CANCEL;
		default:
			break;
		}
		return 0;
	}

	protected final static void clearKey() {
		// Clears only the per-frame flags. currentKey and lastReleasedKey survive, so held-key
		// movement continues.
		pressedKey = 0;
		releasedKey = 0;
	}

	// 多线程逻辑循环
	public void run() {
		while (true) {
			try {
				// All logic runs inside paint, so this sleep sets the game speed: about 9 frames
				// per second, plus the time each paint takes.
				Thread.sleep(110);
			} catch (Throwable ex) {
			}
			repaint();
		}
	}

	// 游戏大菜单
	private static final String[] LOGO_MENU = { "", "", "排行榜", "帮助", "关于", " 退出游戏" };

	/**
	 * Entry positions are tied to the case numbers in onMenu. Entries 0 and 1 are filled in by
	 * initMenu.
	 */
	private static final String[] MENU_MENU = { "", "", "帮助", "返回主菜单", "退出游戏" };

	/**
	 * Toggles for infinite lives and one-hit enemies, plus a way back. onMenu outlines the entries
	 * that are switched on.
	 */
	private static final String[] CIPHER_MENU = {"无限生命", "秒敌状态", "返回菜单" };

	/**
	 * The array onMenu is currently showing. It is chosen again every frame from showCipherMenu
	 * and isInGame.
	 */
	private static String[] menu;

	private static Image imgGameLogo;

	private static Image imgGameLogo2;
	
	/**
	 * While true, onMenu shows CIPHER_MENU instead of the game menus.
	 */
	private static boolean showCipherMenu;
	
	/**
	 * When set, refreshNextMost gives each new minion 1 spare blood, so it dies on the second hit.
	 */
	private static boolean invincible;

	// 菜单光标
	protected static int menuLoopDisp = 0;

	// 无限生命
	private static boolean lifeInfinite = false;

	/**
	 * Direction in which menuLoopDisp is moving. onMenu bounces it between 0 and 4, and drawStatus
	 * between 0 and 2, so the two screens share the same bobbing counter.
	 */
	protected static boolean arrowCleft;

	/**
	 * Asks the next onMenu frame to drop the play images, reload the menu images, and reset the
	 * loading flags.
	 */
	private static boolean rtnMainMenu = false;

	/**
	 * Text read by readTXT from /read.txt. It is appended to the purchase message that sendSMS
	 * sends.
	 */
	private static String strLine;

	// 帮助和关于显示用
	private static TextBox tb;

	// 声音播放器
	private static Player GBsound;

	/**
	 * Effect players created by initSound. They stay null if creation fails, and play skips null
	 * players.
	 */
	private static Player PassSound;

	private static Player DeadSound;

	private static Player KickSound;

	private final void onMenu(Graphics g) {
		// Runs once after a game ends: it swaps the play images for the menu set and clears every
		// flag that would skip loading the next stage.
		if (rtnMainMenu) {
			Scene.clearImage();
			Scene.loadImage(IMG_确定);
			Scene.loadImage(IMG_返回);
			Scene.loadImage(IMG_菜单按钮右);
			Scene.loadImage(IMG_菜单按钮左);
			Scene.loadImage(IMG_背景板);
			Scene.loadImage();
			level = -1;
			needLoad = true;
			loaded = false;
			newThread = false;
			keyDeal = false;
			isInGame = false;
			rtnMainMenu = false;
		}
		// The cheat menu takes priority over the game menu, which takes priority over the title
		// menu.
		if (showCipherMenu) {
			menu = CIPHER_MENU;
		} else if (isInGame) {
			menu = MENU_MENU;
		} else {
			menu = LOGO_MENU;
		}
		// Left and right also move the cursor, which matters on the title screen where only one
		// entry shows at a time. The cursor wraps at both ends.
		if (isKey(UP) || isKey(LEFT)) {
			menuNo--;
			if (menuNo < 0) {
				menuNo = menu.length - 1;
			}
		} else if (isKey(DOWN) || isKey(RIGHT)) {
			menuNo++;
			if (menuNo > menu.length - 1) {
				menuNo = 0;
			}
		}
		// The width of the selected entry places the two arrow images on either side of it.
		int stringWidth = gameFont.stringWidth(menu[menuNo]) + 2;
		int stringHeight = gameFont.getHeight() + 2;
		// menuLoopDisp moves by one per frame between 0 and 4 and reverses at each end, which
		// makes the arrows bob in and out.
		if (arrowCleft && --menuLoopDisp <= 0 || !arrowCleft && ++menuLoopDisp >= 4) {
			arrowCleft = !arrowCleft;
		}
		int x;
		int y;
		// The title screen shows only the selected entry, centred at (59,138) over the logo image.
		// The logo is loaded again if an earlier screen released it.
		if (!isInGame && !showCipherMenu) {
			x = 59;
			y = 138;
			if (imgGameLogo == null) {
				imgGameLogo = getImage("/logo.png");
			}
			g.drawImage(imgGameLogo, 0, 0, Graphics.TOP | Graphics.LEFT);

			drawColorStr(g, menu[menuNo], x, y);
			if (showCipherMenu) {
				if (lifeInfinite && menuNo == 0 || invincible && menuNo == 1) {
					g.drawRect(x - stringWidth / 2, y - 1, stringWidth, 20);
				}
			}
			drawBgAndBtn(g);
		} else {
			// The in-game and cheat menus list every entry down from y=32, with one line height
			// between entries.
			drawBgAndBtn(g);
			x = 64;
			y = 32;
			for (int i = 0; i < menu.length; i++) {
				drawColorStr(g, menu[i], x, y + stringHeight * i);
			}
			// Cheats that are switched on get a white outline around their entry.
			if (showCipherMenu) {
				g.setColor(0xffffff);
				if (lifeInfinite) {
					g.drawRect(x - gameFont.stringWidth(menu[0]) / 2, y + 0 * stringHeight - 1, gameFont.stringWidth(menu[0]), stringHeight - 2);
				}
				if (invincible) {
					g.drawRect(x - gameFont.stringWidth(menu[1]) / 2, y + 1 * stringHeight - 1, gameFont.stringWidth(menu[1]), stringHeight - 2);
				}
			}
			// Moves y to the selected row so the arrows line up with it.
			y += menuNo * stringHeight;
		}
		// The arrows sit 5 px beyond the text and bob inward by menuLoopDisp.
		int leftX = x - stringWidth / 2 - 5;
		int rightX = x + stringWidth / 2 + 5;
		Scene.drawImage(g, IMG_菜单按钮左, leftX + menuLoopDisp, y + (stringHeight - 2) / 2, Graphics.VCENTER | Graphics.RIGHT);
		Scene.drawImage(g, IMG_菜单按钮右, rightX - menuLoopDisp, y + (stringHeight - 2) / 2, Graphics.VCENTER | Graphics.LEFT);

		// OK acts on the selected entry of whichever menu is showing.
		if (isKey(OK)) {
			if (showCipherMenu) {
				switch (menuNo) {
				case 0:
					lifeInfinite = !lifeInfinite;
					break;
				case 1:
					invincible = !invincible;
					// Turning on one-hit enemies also clears the game-over flag and lifts a
					// negative continue count to 0, which takes the game-over screen away.
					if (coinNum < 0) {
						coinNum = 0;
					}
					noCoin = false;
					break;
				case 2:
					menuNo = 0;
					showCipherMenu = false;
					gameState = GM_ST_MENU;
					break;
				default:
					break;
				}
			} else if (isInGame) {
				switch (menuNo) {
				case 0:
					// Resumes play. The timer is pushed forward by the time spent in the menu.
					initPlay();
					if(timerOn)startTime = startTime+System.currentTimeMillis() - pauseTime;
					menuNo = 0;
					break;
				case 1:
					setSound();
					break;
				case 2:
					gameState = GM_ST_HELP;
					break;
				case 3:
					gameState = GM_ST_ASKRETURN;
					break;
				case 4:
					gameState = GM_ST_ASKEXIT;
					break;
				default:
					break;
				}
			} else {
				switch (menuNo) {
				case 0:
					if (imgGameLogo != null) {
						imgGameLogo = null;
					}
					// Starting from the title moves level up one step. From -1 this gives stage 0;
					// onPlay then sees needLoad and loads it.
					if (level == -1) {
						level = 0;
					} else if (level == 0) {
						level = 1;
					} else if (level == 1) {
						level = 2;
					} else if (level == 2) {
						level = 3;
					}
					isInGame = true;
					initMenu();
					// Play always starts with the map window at its left edge.
					Scene.windowX = 0;// 进入游戏将地图左上至地图坐标
					gameState = GM_ST_PLAY;
					break;
				case 1:
					setSound();
					break;
				case 2:
					// The leaderboard needs the white digits, the background, and its own header
					// image, which replaces the logo.
					imgGameLogo = null;
					Scene.loadImage(IMG_数字白);
					Scene.loadImage(IMG_背景板);
					Scene.loadImage();
					imgGameLogo = getImage("/ban.png");
					gameState = GM_ST_TOPLIST;
					break;
				case 3:
					gameState = GM_ST_HELP;
					break;
				case 4:
					gameState = GM_ST_ABOUT;
					break;
				case 5:
					gameState = GM_ST_ASKEXIT;
					break;
				default:
					break;
				}
			}
		} else if (isKey(CANCEL)) {
			// Cancel leaves the cheat menu back to the game menu. In the game menu it resumes
			// play; on the title menu it does nothing.
			if (showCipherMenu) {
				gameState = GM_ST_MENU;
				showCipherMenu = false;
				menuNo = 0;
			} else if (isInGame) {
				initPlay();
				menuNo = 0;
			}

		}
		// Keys are cleared after handling so OK is not acted on again by the screen just entered.
		clearKey();

	}

	private static void showTopList(Graphics g) {
		// Shows the saved records. When reached right after a game, the newly inserted row blinks
		// and Cancel leaves the game entirely.
		g.drawImage(imgGameLogo, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(Scene.allImage[IMG_返回], SCREENW, SCREENH, Graphics.BOTTOM | Graphics.RIGHT);
		if (isInGame) {
			// On every other frame an outline is drawn around the row at y = 37 + 23 ×
			// newRecordOrder.
			if (loop % 2 < 1) {
				g.setColor(0x99ccff);
				g.drawRect(2, 37 + 23 * newRecordOrder, 123, 19);
			}
			// Leaving the leaderboard after a game resets the stage and loading flags like a
			// return to the main menu.
			if (isKey(CANCEL)) {

				imgGameLogo = null;

				actCyc = 0;
				rtnMainMenu = true;
				loaded = false;
				needLoad = true;
				newThread = false;
				isInGame = false;
				initMenu();
				return;
			}
		} else if (isKey(CANCEL)) {
			imgGameLogo = null;
			gameState = GM_ST_MENU;
		}

		// Names start at x=30. Scores are right-aligned, ending at x=96, with 23 px between rows.
		int scoreX = 96, rowY = 65, rowH = 23;
		g.setFont(gameFont);

		g.setColor(0xffffff);
		// Both loops stop at the first record whose score is null or empty, so records must be
		// stored without gaps.
		for (int i = 0; i < allRecords.length; i++) {
			if (allRecords[i][0] == null || allRecords[i][0].equals("")) {
				break;
			}
			g.drawString(allRecords[i][1], 30, rowY - 5 + rowH * i, Graphics.TOP | Graphics.LEFT);
		}
		for (int i = 0; i < allRecords.length; i++) {
			if (allRecords[i][0] == null || allRecords[i][0].equals("")) {
				break;
			}
			// Each of the six score digits is drawn by clipping a 5x8 window and shifting the
			// digit strip left by digit × 6. For '5' in the last place the strip is drawn at 96 -
			// 30 = 66, so only that glyph shows. Scores must therefore be six-character digit
			// strings, as strScore always is.
			g.setClip(scoreX - 0, rowY + rowH * i, 5, 8);
			g.drawImage(Scene.allImage[IMG_数字白], scoreX - 0 - Integer.parseInt(allRecords[i][0].substring(5, 6)) * 6, rowY + rowH * i, Graphics.TOP | Graphics.LEFT);
			g.setClip(scoreX - 7, rowY + rowH * i, 5, 8);
			g.drawImage(Scene.allImage[IMG_数字白], scoreX - 7 - Integer.parseInt(allRecords[i][0].substring(4, 5)) * 6, rowY + rowH * i, Graphics.TOP | Graphics.LEFT);
			g.setClip(scoreX - 14, rowY + rowH * i, 5, 8);
			g.drawImage(Scene.allImage[IMG_数字白], scoreX - 14 - Integer.parseInt(allRecords[i][0].substring(3, 4)) * 6, rowY + rowH * i, Graphics.TOP | Graphics.LEFT);
			g.setClip(scoreX - 21, rowY + rowH * i, 5, 8);
			g.drawImage(Scene.allImage[IMG_数字白], scoreX - 21 - Integer.parseInt(allRecords[i][0].substring(2, 3)) * 6, rowY + rowH * i, Graphics.TOP | Graphics.LEFT);
			g.setClip(scoreX - 28, rowY + rowH * i, 5, 8);
			g.drawImage(Scene.allImage[IMG_数字白], scoreX - 28 - Integer.parseInt(allRecords[i][0].substring(1, 2)) * 6, rowY + rowH * i, Graphics.TOP | Graphics.LEFT);
			g.setClip(scoreX - 35, rowY + rowH * i, 5, 8);
			g.drawImage(Scene.allImage[IMG_数字白], scoreX - 35 - Integer.parseInt(allRecords[i][0].substring(0, 1)) * 6, rowY + rowH * i, Graphics.TOP | Graphics.LEFT);
		}
	}

	protected static void loadRes() {
		// Stage 0 (or -1) clears and reloads everything: shared images, every player, minion and
		// boss action, the scene, and the purchase text. Later stages swap only the scene data and
		// keep the rest.
		if (level == 0||level== -1) {
			Scene.clearImage();
			System.gc();
			if (Scene.allImage[IMG_背景板] == null) {
				Scene.loadImage(IMG_背景板);
				Scene.loadImage();
			}
			// The background image may already be loaded from the menu, so it is loaded only when
			// missing before the play images are added.
			for (int i = playImg.length - 1; i >= 0; i--) {
				Scene.loadImage(playImg[i]);
			}
			for (int i = playerAct.length - 1; i >= 0; i--) {
				Scene.loadAct(playerAct[i]);
			}
			for (int i = mostAct.length - 1; i >= 0; i--) {
				Scene.loadAct(mostAct[i]);
			}
			for (int i = bossAct.length - 1; i >= 0; i--) {
				Scene.loadAct(bossAct[i]);
			}
			// Scene.loadImage() with no argument is called after each group of loadImage and
			// loadScene calls, here and elsewhere.
			Scene.loadScene(level);
			Scene.loadImage();
			readTXT();
			// Setting loaded lets initLevel go on to configure the stage.
			loaded = true;
		} else {
			// A garbage collection runs before the new scene is loaded to make room for its data.
			System.gc();
			Scene.loadScene(level);
			Scene.loadImage();
			loaded = true;
		}

	}

	public static void readTXT() {
		// Reads the purchase text from /read.txt. A single read of up to 32 bytes is taken, and
		// the bytes are decoded with the platform's default encoding.
		InputStream ins = "".getClass().getResourceAsStream("/read.txt");
		byte[] preByte = new byte[32];
		try {
			// Only what this one read returns is used, so the text must fit in 32 bytes.
			int len = ins.read(preByte);
			strLine = new String(preByte, 0, len);
		} catch (IOException e) {
			// Ignore
		} finally {
			try {
				if (ins != null)
					ins.close();
			} catch (IOException e) {
				// Ignore
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// 初始化游戏数据参数
	private final static void initPlay() {
		// Returns to play with input enabled. It does not reset the level or the player.
		gameState = GM_ST_PLAY;
		// 按键生效
		keyDeal = true;
	}

	// 帮助和关于时的文本显示
	private final static void showTextBox(Graphics g, String text, String title) {
		// The text box is built once for each visit. Help and About share it, so it is thrown away
		// on exit and rebuilt with the other text next time.
		if (tb == null) {
			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			tb = new TextBox(font, text, 0, 20, SCREENW, SCREENH);
		}
		if (isKey(UP)) {
			tb.up();
		}

		if (isKey(DOWN)) {
			tb.down();
		}
		g.setColor(0xffffff);
		g.fillRect(0, 0, SCREENW, SCREENH);
		g.setColor(0x000000);
		g.drawString(title, SCREENW >> 1, 18, Graphics.HCENTER | Graphics.BOTTOM);
		// Text is drawn from the box's own scroll position, which up and down move.
		tb.draw(g, 0);
		if (isKey(CANCEL)) {
			gameState = GM_ST_MENU;
			// Dropping the box forces the next help or about screen to build a fresh one.
			tb = null;
		}
		clearKey();
	}

	// 开关声音
	protected final void setSoundPlay(boolean on) {
		// Turning sound on creates new effect players; turning it off closes them.
		if (on) {
			initSound();
		} else {
			stopAllPlayer(true);
		}
	}

	// 全部声音初始化
	private final static void initSound() {
		// Creates the three effect players. Any failure is printed, and the remaining players stay
		// null.
		try {
			Class c = "".getClass();
			PassSound = Manager.createPlayer(c.getResourceAsStream("/pass.mid"), "audio/midi");
			DeadSound = Manager.createPlayer(c.getResourceAsStream("/dead.wav"), "audio/x-wav");
			KickSound = Manager.createPlayer(c.getResourceAsStream("/kick.wav"), "audio/x-wav");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final void playGB() {
		try {
			// A new background music player is made each time. The listener closes it when it ends
			// or stops, so it is never reused.
			GBsound = Manager.createPlayer(getClass().getResourceAsStream("/gb.mid"), "audio/midi");
			GBsound.addPlayerListener(this);
			// The loop count of 1 plays the music once.
			play(GBsound, 1);
		} catch (Exception e) {
		}

	}

	// 播发器是否需要释放，或暂停
	private final static void stopPlayer(Player player, boolean close) {
		// Does nothing for null or closed players. Otherwise it closes or stops the player.
		if (player != null && player.getState() != Player.CLOSED)
			try {
				if (close) {
					player.close();
					// This assignment clears only the parameter. The static field still holds the
					// closed player.
					player = null;
				} else {
					player.stop();
				}
			} catch (MediaException e) {
				e.printStackTrace();
			}
	}

	protected final static void stopAllPlayer(boolean close) {
		// The background music is always closed. Effects are closed only when close is true and
		// are merely stopped otherwise.
		stopPlayer(GBsound, true);// 背景音乐总是释放
		stopPlayer(PassSound, close);
		stopPlayer(DeadSound, close);
		stopPlayer(KickSound, close);
	}

	private final static void play(Player sound, int loopCount) {
		// Sound is skipped when it is switched off or the player could not be created.
		if (!isSound || sound == null)
			return;
		// A player that has already been used is stopped before being started again.
		if (sound.getState() != Player.UNREALIZED)
			stopPlayer(sound, false);
		try {
			sound.setLoopCount(loopCount);
			sound.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void playerUpdate(Player player, String event, Object object) {
		// Releases the background music once it ends or is stopped. The effect players never
		// register this listener.
		if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED) {
			stopPlayer(GBsound, true);
		}
	}

	// 游戏进行时的时间
	private static boolean timerOn;// 是否计时

	/**
	 * Milliseconds from startTime to the last once-a-second update. turnNextGate turns it into the
	 * time bonus.
	 */
	private static long usedTime;

	private static long currTime;

	private static long second;

	private static long minute;

	private static String strSecond = "00";

	private static String strMinute = "00";

	/**
	 * When play was last left (hidden or menu). Resume paths add the time since then to startTime.
	 */
	private static long pauseTime;

	/**
	 * While true, onPlay only shows the mission briefing; gameplay starts when a key is pressed
	 * after the text is complete.
	 */
	private static boolean showMsg = false;

	/**
	 * Set when the player dies with no continues left. onPlay then draws the game-over image
	 * unless infinite lives are on.
	 */
	private static boolean noCoin = false;

	/**
	 * Milliseconds since the last clock update. The clock updates only once this reaches 1000.
	 */
	private static long dTime;

	/**
	 * How far Scene.windowX has passed maxWindowsX this frame. A non-negative value means the
	 * window and characters must be wrapped back.
	 */
	private static int correctRockX;

	/**
	 * Start of stage timing in milliseconds. Pauses, menus and transformed time move it forward so
	 * they are not counted.
	 */
	private static long startTime;

	/**
	 * Walking step set by playKey: ±5 px per frame along one axis.
	 */
	private static int addX;

	private static int addY;

	// 角色的相关属性
	private static int hitAreaX;

	/**
	 * Size of the player's attack box, checked against NPC distances when an attack lands. playKey
	 * and initPlayerValue set different sizes for each form.
	 */
	private static int hitAreaY;

	/**
	 * True while the player is transformed. The play clock does not run during this time, and
	 * attacks use the larger box.
	 */
	private static boolean isStrapState;

	/**
	 * True while the transformation animation runs. Player and NPC updates are suspended until
	 * actCyc counts down.
	 */
	private static boolean turnStrapping;

	/**
	 * How far the player's body reaches forward and backward. It is added to each NPC's own reach
	 * to decide contact and pushes.
	 */
	private static int playerFrontX;

	private static int playerBackX;

	private static int playerExtendY;

	// 主角被撞开时的位移
	private static int strikeAddX;

	/**
	 * Current knock-back speed of the player, from -10 to 10 px per frame. It moves one step
	 * toward zero each frame while isStriking.
	 */
	private static int strikeAddY;

	/**
	 * Whether the current attack hits NPCs above (up) or below (down) the player.
	 */
	private static boolean isUpFire;

	/**
	 * Ensures initLevel creates only one nThread for each stage load. Reset paths clear it so the
	 * next load makes a new one.
	 */
	private static boolean newThread;

	/**
	 * Mission briefing text, revealed one character at a time. After the briefing it is replaced
	 * by the completion text that turnNextGate shows.
	 */
	private static String sceneMsg;

	private static int sceneMsgLength;

	// 游戏各阶段执行方法
	private final static void onPlay(Graphics g) {
		// The first play frames only show the loading screen until initLevel finishes. The timer
		// is armed so it starts once the briefing ends.
		if (needLoad) {
			clearKey();
			initLevel(g);
			isInGame = true;
			rtnMainMenu = false;
			timerOn = true;
			return;
		} else if (showMsg) {
			// The briefing is revealed 11 characters per line on up to four lines, so the text
			// must stay within 44 characters or the last substring call fails.
			Scene.paintBG(g);
			g.drawImage(Scene.allImage[IMG_任务面版], 0, 86, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xffffff);
			g.setFont(gameFont);
			if (actCyc <= 11) {
				g.drawString(sceneMsg.substring(0, actCyc), 1, 84, Graphics.TOP | Graphics.LEFT);
			} else if (actCyc > 11 && actCyc <= 22) {
				g.drawString(sceneMsg.substring(0, 11), 1, 84, Graphics.TOP | Graphics.LEFT);
				g.drawString(sceneMsg.substring(11, actCyc), 1, 102, Graphics.TOP | Graphics.LEFT);
			} else if (actCyc > 22 && actCyc <= 33) {
				g.drawString(sceneMsg.substring(0, 11), 1, 84, Graphics.TOP | Graphics.LEFT);
				g.drawString(sceneMsg.substring(11, 22), 1, 102, Graphics.TOP | Graphics.LEFT);
				g.drawString(sceneMsg.substring(22, actCyc), 1, 120, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString(sceneMsg.substring(0, 11), 1, 84, Graphics.TOP | Graphics.LEFT);
				g.drawString(sceneMsg.substring(11, 22), 1, 102, Graphics.TOP | Graphics.LEFT);
				g.drawString(sceneMsg.substring(22, 33), 1, 120, Graphics.TOP | Graphics.LEFT);
				g.drawString(sceneMsg.substring(33, actCyc), 1, 138, Graphics.TOP | Graphics.LEFT);
			}
			drawStatus(g);
			// One more character appears every second frame, capped at the text length.
			if (loop % 2 == 0) {
				actCyc++;
				if (actCyc > sceneMsgLength) {actCyc=sceneMsgLength;}
			}
			// A key press skips to the next multiple of 15 characters (7 goes to 15, 15 to 30).
			// When the text is already complete, it starts the stage.
			if (pressedKey != 0) {
				if (actCyc < sceneMsgLength) {
					actCyc = actCyc + 15 - actCyc % 15;
					if (actCyc > sceneMsgLength) {actCyc=sceneMsgLength;}
				} else if (actCyc == sceneMsgLength) {
					// Play starts here: the player is reset, the completion text is put in place,
					// and timing begins from now.
					initPlayerValue();
					sceneMsg = "任务完成！" + "按任意键购买下一关...";
					showMsg = false;
					// Both timing stamps start now, so the first clock update happens one second
					// into play.
					startTime = System.currentTimeMillis();
					currTime= startTime;
				}
			}
			clearKey();
			return;
		} else {
			// Each frame the window moves 26 px right, and the player and NPCs move by the same
			// amount. Their screen positions stay the same while the background scrolls under
			// them.
			Scene.windowX += 26;// 窗口右移
			// How far the window has run past the scroll limit.
			correctRockX = Scene.windowX - maxWindowsX;
			if (correctRockX >= 0) {
				// Wraps the window back to the overshoot, subtracting the same amount from every
				// character so screen offsets are kept. With windowX at 216 and a player at 250,
				// the window becomes 20 and the player 80, still 60 px in.
				playerX = playerX - Scene.windowX + 26 + correctRockX;
				for (int i = 0; i < actNpcMaxNum; i++) {
					if (activeNPC[i] != null) {
						activeNPC[i].npcX = activeNPC[i].npcX - Scene.windowX + 26 + correctRockX;
					}
				}
				Scene.windowX = 0 + correctRockX;
			} else {
				// Without a wrap, characters simply follow the 26 px scroll.
				playerX += 26;// 角色位置随窗口移动校正
				for (int i = 0; i < actNpcMaxNum; i++) {
					if (activeNPC[i] != null) {
						activeNPC[i].npcX += 26;// NPC的位置也相应修正
					}
				}
			}

			// The right edge is computed after scrolling, so correctStepX clamps against this
			// frame's window.
			winRightX = Scene.windowX + SCREENW;// 窗口最右边X坐标
			Scene.paintBG(g);// 绘出地图
			if(timerOn){
				// The clock is refreshed at most once per second. Minutes and seconds are taken
				// from usedTime.
				dTime = System.currentTimeMillis() - currTime;
				if (dTime >= 1000) {
					currTime = System.currentTimeMillis();
					// In transformed form the whole interval is added to startTime, so transformed
					// time is left out of the stage time.
					if(isStrapState)startTime-=dTime;
					usedTime = currTime - startTime;
					// Splits the elapsed seconds into minutes and seconds, and builds zero-padded
					// strings of both.
					second = usedTime / 1000;
					minute = second / 60;
					second %= 60;
					if (second < 10) {
						strSecond = "0" + Long.toString(second);
					} else {
						strSecond = Long.toString(second);
					}
					if (minute < 10) {
						strMinute = "0" + Long.toString(minute);
					} else {
						strMinute = Long.toString(minute);
					}
				}
				// Input, player and NPC updates run only while the clock runs. After the last
				// enemy dies the world stops.
				playKey();
				// Updates pause while the transformation animation plays.
				if (!turnStrapping) {
					updatePlayer();
					updateNPC();
				}
			}
			// drawNPC also draws the player at the right depth among the NPCs.
			drawNPC(g);
			if (turnStrapping) {
				if (isStrapState) {
					// Only the transformation into the strong form shows the effect, with frame
					// index 2 - actCyc: frame 0 when actCyc is 2 and frame 1 when it is 1.
					Scene.paintAct(g, ACT_主角变身动画, 0, 2 - (actCyc), 64 + Scene.windowX, 80);
				}
				// When the countdown ends the player gets control back and walks in the chosen
				// form. Reverting takes 10 frames; transforming takes 2.
				if (--actCyc < 1)
				{
					clearKey();
					keyDeal = true;
					turnStrapping = false;
					playerState = PL_ST_STEPPED;
					imageID = playerGO[actIndex];
				}
			}
			// The completion overlay is drawn over the frozen stage until the player goes on.
			if (gatePass) {
				turnNextGate(g);
			}
			// Game over shows only when the continues ran out and infinite lives are off.
			if (noCoin&&!lifeInfinite)
				g.drawImage(Scene.allImage[IMG_游戏结束], SCREENW >> 1, SCREENH >> 1, Graphics.VCENTER | Graphics.HCENTER);
			drawStatus(g);
			// The left soft key (MENU during play) stops the clock and opens the in-game menu.
			if ((currentKey & MENU) != 0) {
				if(timerOn)pauseTime = System.currentTimeMillis();
				menuNo = 0;
				initMenu();
			}
			clearKey();
		}
	}

	// /////////////////////////读取画面/////////////////////////
	private static void drawProcess(Graphics g) {
		// Loading bar. actCyc goes up once per frame, and the fill width is actCyc × 100 /
		// secondStep, capped at 100 px.
		g.setColor(0xff);
		g.drawRect(13, 80, 101, 4);
		// With secondStep 22 the bar is half full after 11 frames and full after 22.
		int present = actCyc++ * 100 / (secondStep);
		g.setColor(0xEEEE00);
		g.fillRect(14, 81, present > 100 ? 100 : present, 3);
		g.setColor(0xffffff);
		g.drawString("加载中...", (SCREENW - gameFont.stringWidth("加载中...")) / 2, 90, Graphics.TOP | Graphics.LEFT);
	}

	// 游戏中的按键处理
	private static void playKey() {
		// Only one action is taken per frame, in this order: walk left, right, up, down,
		// transform, attack up, attack down.
		if (keyDeal) {
			if (isKey(LEFT)) {
				playerState = PL_ST_STEPPED;
				addX = -5;
				imageID = playerGO[actIndex];
			} else if (isKey(RIGHT)) {
				playerState = PL_ST_STEPPED;
				addX = 5;
				imageID = playerGO[actIndex];
			} else if (isKey(UP)) {
				playerState = PL_ST_STEPPED;
				addY = -5;
				imageID = playerGO[actIndex];
			} else if (isKey(DOWN)) {
				playerState = PL_ST_STEPPED;
				addY = 5;
				imageID = playerGO[actIndex];
			} else if (isKey(TURN)) {
				// Transformation locks input and starts the turnStrapping countdown that onPlay
				// runs.
				imageID = ACT_主角变身;
				keyDeal = false;
				hitEffect = false;
				turnStrapping = true;
				// Each press flips the form and sets the body and attack box sizes for it.
				isStrapState = !isStrapState;
				if (isStrapState) {
					actIndex = 1;
					playerFrontX = 30;
					playerBackX = 20;
					playerExtendY = 8;
					hitAreaX = 50;
					hitAreaY = 44;
					// The strong form gets a two-frame countdown and a wide 50x44 attack box.
					actCyc = 2;
				} else {
					actIndex = 0;
					playerFrontX = 25;
					playerBackX = 15;
					hitAreaY = 34;
					hitAreaX = 8;
					playerExtendY = 0;
					// Returning to normal form uses a ten-frame countdown and a narrow 8x34 box.
					actCyc = 10;
				}
			} else if (isKey(UP_FIRE)) {
				// An attack plays the kick sound and locks input for 4 frames. updatePlayer makes
				// it damaging while the counter passes 3, 2 and 1.
				play(KickSound, 1);
				keyDeal = false;
				isUpFire = true;
				playerState = PL_ST_ATTACK;
				// addY is set to 4 but is not read while playerState is ATTACK, because only the
				// STEPPED case moves the player.
				actCyc = 4;
				addY = 4;
				imageID = playerUpFire[actIndex];
			} else if (isKey(DOWN_FIRE)) {
				play(KickSound, 1);
				keyDeal = false;
				isUpFire = false;
				playerState = PL_ST_ATTACK;
				actCyc = 4;
				addY = 4;
				imageID = playerDownFire[actIndex];
			}
		}

	}

	private static void drawStatus(Graphics g) {
		// Draws the status bar, the bobbing hint, one blood image per remaining hit point, the
		// time, the score and the continues.
		g.drawImage(miji, 72, 146, Graphics.TOP | Graphics.LEFT);
		g.drawImage(Scene.allImage[IMG_主提示], 3, SCREENH - menuLoopDisp, Graphics.BOTTOM | Graphics.LEFT);
		// Bounces menuLoopDisp between 0 and 2, lifting the hint image by that many pixels.
		if (arrowCleft && --menuLoopDisp <= 0 || !arrowCleft && ++menuLoopDisp >= 2) {
			arrowCleft = !arrowCleft;
		}
		g.drawImage(Scene.allImage[IMG_状态条], 0, 0, Graphics.TOP | Graphics.LEFT);

		// One blood image every 6 px from x=87, so 5 blood fills 30 px.
		for (int i = 0; i < playerBlood; i++) {
			g.drawImage(Scene.allImage[IMG_血], 87 + 6 * i, 17, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(96, 7, 5, 8);
		g.drawImage(Scene.allImage[IMG_数字黑], 47, 7, Graphics.TOP | Graphics.LEFT);

		// Minutes and seconds are drawn with drawNumber, which does not zero-pad.
		drawNumber(g, (int) minute, IMG_数字黑, 2, 84, 7, 5, 8);
		drawNumber(g, (int) second, IMG_数字黑, 2, 104, 7, 5, 8);

		// 分数与剩余游戏币
		drawNumber(g, score, IMG_数字黑, 2, 38, 7, 5, 8);
		// drawNumber also resets the clip to the full screen when it finishes.
		drawNumber(g, coinNum, IMG_数字黑, 2, 50, 18, 5, 8);

	}

	private final static void drawNumber(final Graphics g, int num, int imageid, int dis, int x, int y, int w, int h) {
		// Draws a non-negative number digit by digit from a strip image, clipping a w×h window for
		// each digit and shifting the strip left by digit × w. For 42 at x=38 with w=5 and dis=2,
		// '4' is drawn at 38 and '2' at 45.
		int nx = x;
		String s = num + "";
		for (int i = 0, n; i < s.length(); nx = nx + w + dis) {
			// substring(i++, i) takes the character at the old i, because the first argument is
			// evaluated before the second.
			n = Integer.parseInt(s.substring(i++, i));
			g.setClip(nx, y, w, h);
			Scene.drawImage(g, imageid, nx - n * w, y, Graphics.TOP | Graphics.LEFT);
		}
		// The clip is restored so later drawing is not confined to the last digit cell.
		g.setClip(0, 0, SCREENW, SCREENH);
	}

	// 获得数据，初始化相关总量
	private static void initLevel(Graphics g) {
		// Runs every frame while needLoad is set: it draws the loading screen, drives nThread, and
		// configures the stage once loading has finished.
		drawBgAndBtn(g);// 绘制背景图片

		drawProcess(g);

		// One loader thread per load; newThread blocks a second one.
		if (!newThread) {
			newThread = true;
			th = new nThread();
		}
		// load is called every frame until the loader reports loaded.
		th.load();
		// 异步线程加载图片资源
		if (!loaded) {
			return;
		}
		// On the first frame after loading, actCyc jumps to 200000 and the method returns, giving
		// one more frame of the bar. The next frame sees actCyc ≥ 100000 and goes on with the
		// setup.
		if (actCyc < 100000) {
			actCyc = 200000;
			return;
		}
		Scene.windowX = 0;// 过卡时，窗口与角色修正
		strMinute = "00";
		strSecond = "00";
		// Per-stage settings: time limit in seconds, two minion types, total minions, NPCs on
		// screen at once, and bosses. Only stage 0 resets the score and continues.
		if (level == 0) {
			noCoin = false;
			gateStandtime = 360;
			score = 0;
			mostType[0] = 0;
			mostType[1] = 1;
			mostNpcNum = 21;
			actNpcMaxNum = 4;
			// With 0 bosses, refreshNextMost declares the stage clear as soon as the minion pool
			// runs out.
			bossNpcNum = 0;// boss数量设为0，将不产生boss
			coinNum = 2;
			sceneMsg = "一群路霸沿路抢劫，快去消灭他们吧！在６分钟内消灭２０个路霸会有额外奖励哦！";
		} else if (level == 1) {
			gateStandtime = 420;
			mostType[0] = 1;
			mostType[1] = 2;
			mostNpcNum = 26;
			actNpcMaxNum = 5;
			bossNpcNum = 0;
			sceneMsg = "一群强盗在打家劫舍，快去消灭他们吧！在７分钟内消２５个强盗会有额外奖励哦！";
		} else if (level == 2) {
			gateStandtime = 480;
			mostType[0] = 0;
			mostType[1] = 2;
			mostNpcNum = 21;
			bossNpcNum = 3;
			actNpcMaxNum = 5;
			bossGo = ACT_boss1走;
			bossUpFire = ACT_boss1向上攻击;
			bossDnFire = ACT_boss1向下攻击;
			bossBeAtted = ACT_boss1被攻击;
			bossDead = ACT_boss1死亡;
			sceneMsg = "两个危险的家伙从监狱里逃了出来，去消灭他们及其党羽吧！８分钟内完成任务会有额外奖励哦！";
		} else if (level == 3) {
			gateStandtime = 600;
			mostType[0] = 2;
			mostType[1] = 3;
			mostNpcNum = 21;
			actNpcMaxNum = 4;
			bossNpcNum = 3;
			bossGo = ACT_boss2走;
			bossUpFire = ACT_boss2向上攻击;
			bossDnFire = ACT_boss2向下攻击;
			bossBeAtted = ACT_boss2被攻击;
			bossDead = ACT_boss2死亡;
			sceneMsg = "两个疯子装扮成骑士在路上威胁路人的安全，去消灭他们吧！１０分钟内完成任务会有额外奖励哦！";
		}
		// Stored once because the briefing reveal compares actCyc with it every frame.
		sceneMsgLength=sceneMsg.length();
		// Five blood means the player survives five hits and dies on the sixth, since death comes
		// when blood falls below 0.
		playerBlood = 5;
		// Timing is zeroed here; the real start is taken when the briefing is dismissed.
		startTime = 0;
		pauseTime = 0;
		actCyc = 0;
		gatePass = false;
		showMsg = true;

		actNpcNum = 0;// 当前这一批怪物的剩余数量
		activeNPC = null;
		// Fresh slots for this stage. The following refreshNextMost(0) finds the batch count at 0
		// and spawns the first batch; it also uses up one minion from the pool, so 21 on stage 0
		// leaves 20.
		activeNPC = new NPC[actNpcMaxNum];
		refreshNextMost(0);// 第一批NPC显示

		// Cleared last, so an exception during setup would retry on the next frame.
		needLoad = false;
	}

	private static void initPlayerValue() {
		// Puts the player back at a starting pose, with full blood and 20 frames of blinking
		// invulnerability. It runs when play starts and after each continue.
		actCyc = 0;
		actIndex = 0;
		playerExtendY = 0;
		imageID = ACT_主角走;
		playerState = PL_ST_STEPPED;
		playerBlood = 5;
		playerDead = false;
		frameNo = 0;
		drawPlayer = true;
		hitEffect = false;

		turnStrapping = false;
		isStrapState = false;

		keyDeal = true;
		// The player respawns 50 px into the current window, at y=128.
		playerX = Scene.windowX + 50;
		playerY = 128;
		addX = 0;
		addY = 0;
		playerFrontX = 31;// 角色正面攻击X坐标
		playerBackX = 20;
		hitAreaY = 40;// 角色正面攻击Y坐标
		hitAreaX = 8;
		playerExtendY = 0;
		// The player cannot be hit for 20 frames, and border checks are skipped while it counts
		// down.
		invinTime = 20;
		clearKey();
	}

	// 角色的各种行动换成代码
	private final static void updatePlayer() {
		// The knock-back step runs before the state switch, so a push moves the player even during
		// an attack or a hit.
		if (playerDead) {
			playerState = PL_ST_DEAD;
		} else if (isStriking) {
			// The push speed is clamped to ±10 px per frame and then moves one step toward zero
			// each frame. A push of -8 moves the player -8, -7, -6 and so on.
			if (strikeAddX > maxStrikeAddX) {
				strikeAddX = maxStrikeAddX;
			} else if (strikeAddX < minStrikeAddX) {
				strikeAddX = minStrikeAddX;
			}
			if (strikeAddY > maxStrikeAddY) {
				strikeAddY = maxStrikeAddY;
			} else if (strikeAddY < minStrikeAddY) {
				strikeAddY = minStrikeAddY;
			}
			playerY += strikeAddY;
			playerX = correctStepX(playerX + strikeAddX);// correctStepX()为窗口限制
			// Horizontal moves go through correctStepX, so a push cannot carry the player off
			// screen.
			if (strikeAddX > 0) {
				strikeAddX--;
			} else {
				strikeAddX++;
			}
			if (strikeAddY > 0) {
				strikeAddY--;
			} else {
				strikeAddY++;
			}
			// The push ends after strikeCyc frames even if the speed has not reached zero.
			if (strikeCyc < 1) {
				strikeAddX = 0;
				strikeAddY = 0;
				isStriking = false;
			}
			strikeCyc--;
		}
		// Acts on the state set by input, collisions or a previous frame.
		switch (playerState) {
		case PL_ST_STEPPED:// 行走状态
			if (isStriking) {
				break;
			}
			// The player walks only while the last pressed key is still held. A push blocks
			// walking for as long as it lasts.
			if (lastReleasedKey != currentKey && (currentKey == LEFT || currentKey == RIGHT)) {
				playerX = correctStepX(playerX + addX);
			} else if (lastReleasedKey != currentKey && (currentKey == UP || currentKey == DOWN)) {
				playerY += addY;
			} else {
				addX = 0;
				addY = 0;
			}
			break;
		case PL_ST_ATTACK:
			// With actCyc starting at 4, the hit is live for frames 3, 2 and 1. At 0 the player
			// walks again and input is re-enabled.
			if (--actCyc > 1 && actCyc < 4) {
				hitEffect = true;
			} else if (actCyc < 1) {
				imageID = playerGO[actIndex];
				playerState = PL_ST_STEPPED;
				hitEffect = false;
				keyDeal = true;
			}
			break;
		case PL_ST_BEATTED:
			// Damage is applied when the four-frame hit reaches 3. If blood falls below 0 the
			// player dies.
			if (--actCyc == 3) {
				hitEffect = false;
				// With 5 blood the sixth hit takes it to -1 and kills the player.
				if (--playerBlood < 0) {
					play(DeadSound, 1);
					isStriking = false;
					keyDeal = false;
					playerDead = true;
					playerState = PL_ST_DEAD;
					imageID = playerDeath[actIndex];
					// Game over is flagged at the moment of death when no continues are left.
					if (!lifeInfinite&&coinNum < 1) {
						noCoin = true;
					}
					break;
				}
			}
			if (actCyc < 1) {
				keyDeal = true;
				playerState = PL_ST_STEPPED;
				imageID = playerGO[actIndex];
			}
			break;
		case PL_ST_JUMP:
			// A 12-frame jump. Its damaging phase starts when the counter reaches 3 and ends at 0.
			if (--actCyc == 3) {
				jumpFire = true;
			} else if (actCyc < 1) {
				keyDeal = true;
				jumpFire = false;
				playerState = PL_ST_STEPPED;
				imageID = playerGO[actIndex];
			}
			break;
		case PL_ST_RESET:
			// A reset state means a continue was used: full player reset on the next update.
			initPlayerValue();
			break;
		case PL_ST_DEAD:// 角色死亡
			// A dead player slides 10 px left per frame and blinks.
			playerX -= 10;
			drawPlayer = !drawPlayer;
			// Once 40 px past the left edge, the death is settled: a continue is spent or the game
			// ends.
			if (playerX < Scene.windowX - 40) {
				// The check uses the old value, so with 2 continues the player respawns twice and
				// the third death ends the game.
				if (!lifeInfinite&&coinNum-- <= 0) {
					coinNum = 0;
					// The game goes to name entry only when the score beats the last stored
					// record, or the last slot is empty.
					if (score > 0 && (allRecords[Record.maxSize - 1][0] == null || (Integer.parseInt(allRecords[Record.maxSize - 1][0])) < score)) {
						gameState = GM_ST_REPORT;
						formInited = false;
					} else {
						rtnMainMenu = true;
						isInGame = false;
						initMenu();
						System.gc();
					}
					
				} else {
					// A continue: the next update resets the player.
					playerState = PL_ST_RESET;
					playerDead = false;
				}
			}
			break;
		default:
			break;
		}
		// On stage 2, standing on a tile whose attribute is ATTR_跳 starts a 12-frame jump. The
		// tile is looked up as row × mapWidth + column from the player's position.
		if (level == 2 && playerState != PL_ST_JUMP && playerState != PL_ST_DEAD && Scene.attrMask[0][playerY / Scene.mapTileHeight * Scene.mapWidth + playerX / Scene.mapTileWidth] == ATTR_跳) {
			keyDeal = false;
			hitEffect = false;
			playerState = PL_ST_JUMP;
			imageID = playerJump[actIndex];
			actCyc = 12;
		}
		// While invulnerable the player blinks every frame and is not held to the walking band.
		if (invinTime > 0) {
			drawPlayer = !drawPlayer;
			if (--invinTime == 0) {
				drawPlayer = true;
			}
		} else {
			// Keeps the player inside the walking band, bouncing it back from the edge.
			checkPlayerBorderline();
		}
	}

	// 角色能否受伤害
	private static boolean canBeAttacted() {
		// The player can be hurt only when walking or attacking, with no invulnerability frames
		// left.
		if (playerState != PL_ST_BEATTED && playerState != PL_ST_DEAD && playerState != PL_ST_JUMP && invinTime < 1) {
			return true;
		} else {
			return false;
		}
	}

	// 角色的移动限制
	private static int correctStepX(final int x) {
		// Keeps x at least 20 px inside both edges of the current window.
		if (x > winRightX - 20) {
			return winRightX - 20;
		}
		if (x < Scene.windowX + 20) {
			return Scene.windowX + 20;
		}
		return x;
	}

	private static int playerInjureX = 6;

	private static int hitArea = 5;

	private static final int maxStrikeAddX = 10;

	private static final int minStrikeAddX = -10;

	private static final int maxStrikeAddY = 10;

	private static final int minStrikeAddY = -10;

	/**
	 * Frames a push lasts, for the player and for NPCs.
	 */
	private static int npcStrikeCyc = 8;

	private static boolean isStriking;

	private static int strikeCyc;

	/**
	 * Extra speed added each time a push is renewed, so repeated bumps push harder, up to the ±10
	 * clamp.
	 */
	private static final int strikeAddSpeed = 3;

	/**
	 * Vertical distance beyond which a collision also pushes along y.
	 */
	private static final int strikeAreaY = 4;// 被挤开的碰撞区

	/**
	 * Frames of invulnerability left after a respawn.
	 */
	private static int invinTime;

	private static final int strikeInitAddSpeed = 5;

	/**
	 * The player's current action. drawPlayer restarts the animation when it differs from
	 * preImage.
	 */
	private static int imageID;

	/**
	 * The action drawn last frame. A change resets frameNo to 0 so a new action starts at its
	 * first frame.
	 */
	private static int preImage;// 用于切换图片时绘画动画帧的回址

	private static int frameNo;

	private static boolean drawPlayer;

	/**
	 * Hit effect at the player, drawn once by drawPlayer and then cleared.
	 */
	private static BEA aureole;

	// 怪物行动等换成代码（角色NPC的行动）
	private static int npctype;

	/**
	 * Absolute distances between the current NPC and the player, read by npcMove and the contact
	 * checks.
	 */
	private static int absDistX;

	private static int absDistY;

	private static void updateNPC() {
		// NPC-to-NPC pushes are set before each NPC's own logic, so a push can override walking
		// this frame.
		checkNpcStrike();
		for (int i = 0; i < actNpcMaxNum; i++) {
			if (activeNPC[i] != null) {
				tmpNpc = activeNPC[i];
				npctype = tmpNpc.type;
				// A positive X means the NPC is right of the player; a positive Y means it is
				// below.
				compDistX = tmpNpc.npcX - playerX;
				compDistY = tmpNpc.npcY - playerY;
				absDistX = Math.abs(compDistX);
				absDistY = Math.abs(compDistY);
				// A per-NPC counter that wraps back to 0 after 75.
				if (tmpNpc.timer++ == 75) {
					tmpNpc.timer = 0;
				}
				/*****************************************************************************************************************************
				 * 跳跃攻击
				 *****************************************************************************************************************************/
				if (jumpFire) {
					// During the damaging phase of a jump, any living NPC that is not already
					// reeling and overlaps the player's body takes one hit.
					if (tmpNpc.state != MO_ST_BEATTED && !tmpNpc.dead) {
						if ((compDistX < 0 && absDistY < playerExtendY + 12 && absDistX < playerBackX + tmpNpc.frontStrikeArea)
								|| (compDistX >= 0 && absDistY < playerExtendY + 12 && absDistX < playerFrontX + tmpNpc.backStrikeArea)) {
							tmpNpc.spareBlood--;
							tmpNpc.state = MO_ST_BEATTED;
							tmpNpc.aureole = new BEA(tmpNpc.npcX, tmpNpc.npcY - 16);
							tmpNpc.actCyc = 5;
						}
					}
				} else {
					/*****************************************************************************************************************************
					 * 主角攻击NPC
					 *****************************************************************************************************************************/
					if (hitEffect && tmpNpc.state != MO_ST_BEATTED && !tmpNpc.dead
							&& (
							// 向上攻击
							(isUpFire && compDistY < 0 && absDistY < hitAreaY && absDistX < hitAreaX) ||
							// 向下攻击
									(!isUpFire && compDistY > 0 && absDistY < hitAreaY && absDistX < hitAreaX))) {
						// A landed attack also pushes the NPC and the player apart, then takes one
						// blood and leaves the NPC reeling for 5 frames.
						checkNpcPlayer(tmpNpc);
						tmpNpc.spareBlood--;
						tmpNpc.state = MO_ST_BEATTED;
						// In the strong form the hit effect sits on the NPC; in the normal form it
						// sits at the player's x.
						if (isStrapState) {
							tmpNpc.aureole = new BEA(tmpNpc.npcX, tmpNpc.npcY - 16);
						} else 
							tmpNpc.aureole = new BEA(playerX, tmpNpc.npcY - 12);
						tmpNpc.actCyc = 5;
					}
					/*****************************************************************************************************************************
					 * 角色NPC
					 *****************************************************************************************************************************/
					// 碰撞区内主角受伤并被弹开
					if (absDistY <= tmpNpc.strikeAreaY + playerExtendY) {

						// Contact when the NPC is right of the player. The player is hurt only
						// within the NPC's own reach, but both are pushed whenever the two reaches
						// overlap.
						if (compDistX >= 0) {
							if (absDistX <= tmpNpc.backStrikeArea + playerFrontX) {
								// The hit effect appears on the side facing the NPC.
								if (absDistX <= tmpNpc.backStrikeArea && canBeAttacted()) {
									playerState = PL_ST_BEATTED;
									keyDeal = false;
									actCyc = 4;
									aureole = new BEA(playerX + 8, playerY - 16);
									imageID = playerBeAtted[actIndex];
								}
								// Contact pushes both bodies apart even when the player takes no
								// damage.
								checkNpcPlayer(tmpNpc);
							}
						} else {
							if (absDistX <= tmpNpc.frontStrikeArea + playerBackX) {
								if (absDistX <= tmpNpc.frontStrikeArea && canBeAttacted()) {
									playerState = PL_ST_BEATTED;
									keyDeal = false;
									actCyc = 4;
									aureole = new BEA(playerX - 8, playerY - 16);
									imageID = playerBeAtted[actIndex];
								}
								checkNpcPlayer(tmpNpc);
							}
						}
					}
				}
				// A dead NPC stays in the dead state; its slot is freed only after it has slid off
				// screen.
				if (tmpNpc.dead) {
					tmpNpc.state = MO_ST_DEAD;
				} else if (npctype > 2) {
					/*****************************************************************************************************************************
					 * 小怪4 BOSS1 BOSS2 攻击
					 *****************************************************************************************************************************/
					if (tmpNpc.isFire) {
						// An attack lasts fireCyc frames. It hurts the player on any frame the
						// player is inside the NPC's fire area and can be hurt.
						if (tmpNpc.fireCyc < 1) {
							tmpNpc.isFire = false;
							tmpNpc.state = 0;
							tmpNpc.imageID = mostGO[npctype];
						} else if (absDistX <= tmpNpc.fireAreaX && absDistY <= tmpNpc.fireAreaY && canBeAttacted()) {
							// Minion type 3 hits only a player on its right. A boss down-attack
							// hits only a player below it, and an up-attack only one above it.
							if (tmpNpc.imageID == ACT_小怪4攻击) {
								if (compDistX < 0) {
									playerState = PL_ST_BEATTED;
									keyDeal = false;
									actCyc = 4;
									aureole = new BEA(playerX - 16, tmpNpc.npcY);
									imageID = playerBeAtted[actIndex];
								}
							} else if (tmpNpc.imageID == bossDnFire) {
								if (compDistY < 0) {
									playerState = PL_ST_BEATTED;
									keyDeal = false;
									actCyc = 4;
									aureole = new BEA(tmpNpc.npcX - 6, playerY - 16);
									imageID = playerBeAtted[actIndex];
								}
							} else if (tmpNpc.imageID == bossUpFire) {
								if (compDistY > 0) {
									playerState = PL_ST_BEATTED;
									keyDeal = false;
									actCyc = 4;
									aureole = new BEA(tmpNpc.npcX - 6, playerY - 16);
									imageID = playerBeAtted[actIndex];
								}
							}
						}
						// Counts down every frame; at zero the next frame turns the attack off and
						// the NPC walks again.
						tmpNpc.fireCyc--;
					} else if (tmpNpc.state != MO_ST_BEATTED) {
						// Minion type 3 starts an attack only when the player is to its right and
						// slightly beyond its fire area.
						if (npctype < 4) {
							if (compDistX < 0 && absDistX <= tmpNpc.fireAreaX + 6 && absDistY <= tmpNpc.fireAreaY + 3) {
								tmpNpc.isFire = true;// 发动攻击的状态
								tmpNpc.state = MO_ST_ATTACT;// 同表现为是怪物攻击状态
								tmpNpc.imageID = ACT_小怪4攻击;
								// 攻击持续时间
								tmpNpc.fireCyc = 4;
							}
						} else {
							// Bosses attack on either side and aim down when the player is below
							// them, up otherwise.
							if (absDistX <= tmpNpc.fireAreaX + 6 && absDistY <= tmpNpc.fireAreaY + 3) {
								tmpNpc.isFire = true;// 发动攻击的状态
								tmpNpc.state = MO_ST_ATTACT;// 同表现为是怪物攻击状态
								// 攻击持续时间
								tmpNpc.fireCyc = 4;
								if (compDistY < 0) {
									tmpNpc.imageID = bossDnFire;
								} else {
									tmpNpc.imageID = bossUpFire;
								}
							}
						}

					}
				}
				// Movement for this frame follows the NPC's state after all the checks above.
				switch (tmpNpc.state) {
				case MO_ST_GO:
					npcMove(tmpNpc);
					break;
				case MO_ST_BEATTED:
					// An NPC dies once spareBlood falls below 0, so 2 blood takes three hits.
					if (tmpNpc.spareBlood < 0) {
						tmpNpc.dead = true;
						tmpNpc.state = MO_ST_DEAD;
						tmpNpc.imageID = mostDead[tmpNpc.type];
					} else {
						if (tmpNpc.actCyc < 1) {
							tmpNpc.state = MO_ST_GO;
						}
						tmpNpc.actCyc--;
					}
					break;
				case MO_ST_DEAD:
					// Dead NPCs slide 10 px left per frame while blinking.
					tmpNpc.npcX-=10;
					tmpNpc.draw = !tmpNpc.draw;
					if (tmpNpc.npcX < Scene.windowX) {
						// Once off the left edge the slot is freed, and refreshNextMost adds the
						// NPC's score and may spawn the next batch or the bosses.
						activeNPC[i] = null;
						refreshNextMost(tmpNpc.haveScore);// 在NPC死了后，重新刷新下一拨怪物
					}
					break;
				case MO_ST_STRIKE:
					// The push speed is clamped to ±10, applied, and then moved one step toward
					// zero, the same way the player is pushed.
					if (tmpNpc.strikeAddX > maxStrikeAddX) {
						tmpNpc.strikeAddX = maxStrikeAddX;
					} else if (tmpNpc.strikeAddX < minStrikeAddX) {
						tmpNpc.strikeAddX = minStrikeAddX;
					}
					if (tmpNpc.strikeAddY > maxStrikeAddY) {
						tmpNpc.strikeAddY = maxStrikeAddY;
					} else if (tmpNpc.strikeAddY < minStrikeAddY) {
						tmpNpc.strikeAddY = minStrikeAddY;
					}
					tmpNpc.npcX += tmpNpc.strikeAddX;
					tmpNpc.npcY += tmpNpc.strikeAddY;
					if (tmpNpc.strikeAddX > 0) {
						tmpNpc.strikeAddX--;
					} else {
						tmpNpc.strikeAddX++;
					}
					if (tmpNpc.strikeAddY > 0) {
						tmpNpc.strikeAddY--;
					} else {
						tmpNpc.strikeAddY++;
					}
					// The push ends after actCyc frames and the NPC returns to walking.
					if (tmpNpc.actCyc < 1) {
						tmpNpc.state = MO_ST_GO;
						tmpNpc.strikeAddX = 0;
						tmpNpc.strikeAddY = 0;
					} else {
						tmpNpc.actCyc--;
					}
					break;
				default:
					break;
				}
				// Every NPC ends the frame inside the walking band, bouncing back when it crosses
				// an edge.
				checkNpcBorderline(tmpNpc);// NPC 的行动范围不能超越对应限制
			}
		}
	}

	// NPC的跟随主角行动 等行动代码
	private final static void npcMove(NPC npc) {
		// Moves the NPC toward the player. It closes the vertical gap until the bodies share a
		// row, and the horizontal gap until it reaches its reach plus the player's reach. The four
		// branches cover the four quadrants: backStrikeArea applies when the NPC is right of the
		// player and frontStrikeArea when it is left.
		if (compDistY >= 0) {
			if (compDistX >= 0) {
				// Far apart vertically: move diagonally, or only vertically once horizontally
				// close.
				if (absDistY > npc.strikeAreaY + playerExtendY) {
					if (absDistX > npc.backStrikeArea + playerFrontX) {
						npc.npcX -= npc.addX;
						npc.npcY -= npc.addY;
					} else {
						npc.npcY -= npc.addY;
					}
				} else if (absDistY > npc.strikeAreaY) {
					if (absDistX > npc.backStrikeArea + playerFrontX) {
						npc.npcX -= npc.addX;
					} else if (absDistX > npc.backStrikeArea) {
						npc.npcX -= npc.addX;
						npc.npcY -= npc.addY;
					} else {
						npc.npcY -= npc.addY;
					}
				} else {
					if (absDistX > npc.backStrikeArea) {
						npc.npcX -= npc.addX;
					}
				}
			} else {
				if (absDistY > npc.strikeAreaY + playerExtendY) {
					if (absDistX > npc.frontStrikeArea + playerBackX) {
						npc.npcX += npc.addX;
						npc.npcY -= npc.addY;
					} else {
						npc.npcY -= npc.addY;
					}
				} else if (absDistY > npc.strikeAreaY) {
					if (absDistX > npc.frontStrikeArea + playerBackX) {
						npc.npcX += npc.addX;
					} else if (absDistX > npc.frontStrikeArea) {
						npc.npcX += npc.addX;
						npc.npcY -= npc.addY;
					} else {
						npc.npcY -= npc.addY;
					}
				} else {
					if (absDistX > npc.frontStrikeArea) {
						npc.npcX += npc.addX;
					}
				}
			}
		} else {
			// Same rules mirrored for an NPC above the player, which moves down instead of up.
			if (compDistX >= 0) {
				if (absDistY > npc.strikeAreaY + playerExtendY) {
					if (absDistX > npc.backStrikeArea + playerFrontX) {
						npc.npcX -= npc.addX;
						npc.npcY += npc.addY;
					} else {
						npc.npcY += npc.addY;
					}
				} else if (absDistY > npc.strikeAreaY) {
					if (absDistX > npc.backStrikeArea + playerFrontX) {
						npc.npcX -= npc.addX;
					} else if (absDistX > npc.backStrikeArea) {
						npc.npcX -= npc.addX;
						npc.npcY += npc.addY;
					} else {
						npc.npcY += npc.addY;
					}
				} else {
					if (absDistX > npc.backStrikeArea) {
						npc.npcX -= npc.addX;
					}
				}
			} else {
				if (absDistY > npc.strikeAreaY + playerExtendY) {
					if (absDistX > npc.frontStrikeArea + playerBackX) {
						npc.npcX += npc.addX;
						npc.npcY += npc.addY;
					} else {
						npc.npcY += npc.addY;
					}
				} else if (absDistY > npc.strikeAreaY) {
					if (absDistX > npc.frontStrikeArea + playerBackX) {
						npc.npcX += npc.addX;
					} else if (absDistX > npc.frontStrikeArea) {
						npc.npcX += npc.addX;
						npc.npcY += npc.addY;
					} else {
						npc.npcY += npc.addY;
					}
				} else {
					if (absDistX > npc.frontStrikeArea) {
						npc.npcX += npc.addX;
					}
				}
			}
		}
	}

	// NPC的碰撞体检查位置检查
	private final static void checkNpcBorderline(NPC npc) {
		// An NPC past the bottom edge is set back onto it and pushed upward with more speed. From
		// rest with addY 2 it gets -(2 + 3) = -5.
		if (npc.npcY > activeMaxY) {
			npc.npcY = activeMaxY;
			npc.state = MO_ST_STRIKE;
			npc.actCyc = npcStrikeCyc;
			// An existing downward push is reversed and sped up; an upward one just gets faster.
			if (npc.strikeAddY != 0) {
				if (npc.strikeAddY < 0) {
					npc.strikeAddY -= strikeAddSpeed;
				} else {
					npc.strikeAddY = -(npc.strikeAddY + strikeAddSpeed);
				}
			} else {
				npc.strikeAddY = -(npc.addY + strikeAddSpeed);
			}

			// The horizontal push always points away from the player, increased by strikeAddSpeed.
			if (npc.strikeAddX != 0) {
				if (npc.npcX > playerX) {
					npc.strikeAddX = -(Math.abs(npc.strikeAddX) + strikeAddSpeed);
				} else {
					npc.strikeAddX = Math.abs(npc.strikeAddX) + strikeAddSpeed;
				}
			} else {
				if (npc.npcX > playerX) {
					npc.strikeAddX = -strikeAddSpeed;
				} else {
					npc.strikeAddX = strikeAddSpeed;
				}
			}
		} else if (npc.npcY < activeMinY) {
			// Top edge: the same bounce, pointing downward.
			npc.npcY = activeMinY;
			npc.state = MO_ST_STRIKE;
			npc.actCyc = npcStrikeCyc;
			if (npc.strikeAddY != 0) {
				if (npc.strikeAddY > 0) {
					npc.strikeAddY += strikeAddSpeed;
				} else {
					npc.strikeAddY = -(npc.strikeAddY - strikeAddSpeed);
				}
			} else {
				npc.strikeAddY = strikeAddSpeed;
			}

			if (npc.strikeAddX != 0) {
				if (npc.npcX > playerX) {
					npc.strikeAddX = -(Math.abs(npc.strikeAddX) + strikeAddSpeed);
				} else {
					npc.strikeAddX = Math.abs(npc.strikeAddX) + strikeAddSpeed;
				}
			} else {
				if (npc.npcX > playerX) {
					npc.strikeAddX = -strikeAddSpeed;
				} else {
					npc.strikeAddX = strikeAddSpeed;
				}
			}
		}
	}

	// 检查角色的位置
	private final static void checkPlayerBorderline() {
		// Clamps the player into the walking band and starts a bounce of at least 5 px per frame
		// back inward.
		if (playerY > activeMaxY) {
			playerY = activeMaxY;
			strikeCyc = npcStrikeCyc;
			isStriking = true;
			if (strikeAddY != 0) {
				if (strikeAddY < 0) {
					strikeAddY -= strikeAddSpeed;
				} else {
					strikeAddY = -(strikeAddY + strikeAddSpeed);
				}
			} else {
				strikeAddY = -5;
			}
		} else if (playerY < activeMinY) {
			playerY = activeMinY;
			strikeCyc = npcStrikeCyc;
			isStriking = true;
			if (strikeAddY != 0) {
				if (strikeAddY > 0) {
					strikeAddY += strikeAddSpeed;
				} else {
					strikeAddY = -(strikeAddY - strikeAddSpeed);
				}
			} else {
				strikeAddY = 5;
			}
		}
	}

	// boss，mobs间的位置检查碰撞
	private final static void checkNpcStrike() {
		// Pushes apart every pair of overlapping NPCs. Only the outer NPC is changed in each pass,
		// but every pair is visited in both orders, so both NPCs get pushed.
		int disX;
		int disY;
		for (int j = 0; j < actNpcMaxNum; j++) {
			if (activeNPC[j] != null) {
				tmpNpc = activeNPC[j];
				for (int i = 0; i < actNpcMaxNum; i++) {
					if (i == j || activeNPC[i] == null)
						continue;
					disX = tmpNpc.npcX - activeNPC[i].npcX;
					disY = tmpNpc.npcY - activeNPC[i].npcY;
					// Two NPCs overlap vertically when their y gap is within the average of their
					// strikeAreaY values. Heights of 12 and 8 allow a 10 px gap.
					if (Math.abs(disY) <= (tmpNpc.strikeAreaY + activeNPC[i].strikeAreaY) / 2) {
						// The NPC on the right is pushed further right, the one on the left
						// further left, starting at 5 px and growing by 3 on each renewed contact.
						if (disX >= 0 && disX < tmpNpc.backStrikeArea + activeNPC[i].frontStrikeArea) { // 右方的NPC
							if (tmpNpc.strikeAddX != 0) {
								if (tmpNpc.strikeAddX > 0) {
									tmpNpc.strikeAddX = tmpNpc.strikeAddX + strikeAddSpeed;
								} else {
									tmpNpc.strikeAddX = -(tmpNpc.strikeAddX - strikeAddSpeed);
								}
							} else {
								tmpNpc.strikeAddX = 5;
							}
							tmpNpc.actCyc = npcStrikeCyc;
							tmpNpc.state = MO_ST_STRIKE;
						} else if (disX < 0 && -disX < tmpNpc.frontStrikeArea + activeNPC[i].backStrikeArea) {
							if (tmpNpc.strikeAddX != 0) {
								if (tmpNpc.strikeAddX < 0) {
									tmpNpc.strikeAddX = tmpNpc.strikeAddX - strikeAddSpeed;
								} else {
									tmpNpc.strikeAddX = -(tmpNpc.strikeAddX + strikeAddSpeed);
								}
							} else {
								tmpNpc.strikeAddX = -5;
							}
							tmpNpc.actCyc = npcStrikeCyc;
							tmpNpc.state = MO_ST_STRIKE;
						}
						// Vertically separated overlaps also push along y: the lower NPC goes down
						// and the upper one goes up.
						if (disY >= strikeAreaY) { // 下方碰撞体,方向为上
							if (tmpNpc.strikeAddY != 0) {
								if (tmpNpc.strikeAddY > 0) {
									tmpNpc.strikeAddY = tmpNpc.strikeAddY + strikeAddSpeed;
								} else {
									tmpNpc.strikeAddY = -(tmpNpc.strikeAddY - strikeAddSpeed);
								}
							} else {
								tmpNpc.strikeAddY = 5;
							}
							tmpNpc.actCyc = npcStrikeCyc;
							tmpNpc.state = MO_ST_STRIKE;
						} else if (disY <= -strikeAreaY) { // 上方碰撞体,方向为下
							if (tmpNpc.strikeAddY != 0) {
								if (tmpNpc.strikeAddY < 0) {
									tmpNpc.strikeAddY = tmpNpc.strikeAddY - strikeAddSpeed;
								} else {
									tmpNpc.strikeAddY = -(tmpNpc.strikeAddY + strikeAddSpeed);
								}
							} else {
								tmpNpc.strikeAddY = -5;
							}
							tmpNpc.actCyc = npcStrikeCyc;
							tmpNpc.state = MO_ST_STRIKE;
						}
					}
				}
			}
		}

	}

	// NPC与角色的碰撞反弹
	private final static void checkNpcPlayer(NPC npc) {
		// Pushes an NPC and the player apart after contact or a hit, with growing speed. A jump
		// outside its damaging phase is left alone.
		if (playerState == PL_ST_JUMP && !jumpFire) {
			return;
		}
		// The NPC is always pushed for npcStrikeCyc frames; the player usually is too.
		npc.state = MO_ST_STRIKE;
		npc.actCyc = npcStrikeCyc;
		strikeCyc = npcStrikeCyc;
		isStriking = true;
		// NPC on the right: the NPC goes right and the player goes left.
		if (compDistX >= 0) {// 用户左边
			if (npc.strikeAddX != 0) {
				if (npc.strikeAddX > 0) {
					npc.strikeAddX = npc.strikeAddX + strikeAddSpeed;
				} else {
					npc.strikeAddX = -(npc.strikeAddX - strikeAddSpeed);
				}
			} else {
				npc.strikeAddX = 5;
			}
			if (strikeAddX != 0) {
				if (strikeAddX < 0) {
					strikeAddX = strikeAddX - strikeAddSpeed;
				} else {
					strikeAddX = -(strikeAddX + strikeAddSpeed);
				}
			} else {
				strikeAddX = -5;
			}
		} else {// 用户右边
			if (npc.strikeAddX != 0) {
				if (npc.strikeAddX < 0) {
					npc.strikeAddX = npc.strikeAddX - strikeAddSpeed;
				} else {
					npc.strikeAddX = -(npc.strikeAddX + strikeAddSpeed);
				}
			} else {
				npc.strikeAddX = -5;
			}

			// Colliding with a dead NPC makes the player jump instead of being pushed.
			if (npc.dead && playerState != PL_ST_JUMP) {
				keyDeal = false;
				hitEffect = false;
				playerState = PL_ST_JUMP;
				imageID = playerJump[actIndex];
				actCyc = 12;
			} else {
				if (strikeAddX != 0) {
					if (strikeAddX > 0) {
						strikeAddX = strikeAddX + strikeAddSpeed;
					} else {
						strikeAddX = -(strikeAddX - strikeAddSpeed);
					}
				} else {
					strikeAddX = 5;
				}
			}
		}
		// Vertical pushes apply when the y gap reaches strikeAreaY: the lower body goes down and
		// the upper one goes up.
		if (compDistY >= strikeAreaY) {
			if (npc.strikeAddY != 0) {
				if (npc.strikeAddY > 0) {
					npc.strikeAddY = npc.strikeAddY + strikeAddSpeed;
				} else {
					npc.strikeAddY = -(npc.strikeAddY - strikeAddSpeed);
				}
			} else {
				npc.strikeAddY = 5;
			}
			if (npc.dead && playerState != PL_ST_JUMP) {
				keyDeal = false;
				hitEffect = false;
				playerState = PL_ST_JUMP;
				imageID = playerJump[actIndex];
				actCyc = 12;
			} else {
				if (strikeAddY != 0) {
					if (strikeAddY < 0) {
						strikeAddY = strikeAddY - strikeAddSpeed;
					} else {
						strikeAddY = -(strikeAddY + strikeAddSpeed);
					}
				} else {
					strikeAddY = -5;
				}
			}
		} else if (compDistY <= -strikeAreaY) {
			if (npc.strikeAddY != 0) {
				if (npc.strikeAddY < 0) {
					npc.strikeAddY = npc.strikeAddY - strikeAddSpeed;
				} else {
					npc.strikeAddY = -(npc.strikeAddY + strikeAddSpeed);
				}
			} else {
				npc.strikeAddY = -5;
			}
			if (npc.dead && playerState != PL_ST_JUMP) {
				keyDeal = false;
				hitEffect = false;
				playerState = PL_ST_JUMP;
				imageID = playerJump[actIndex];
				actCyc = 12;
			} else {
				if (strikeAddY != 0) {
					if (strikeAddY > 0) {
						strikeAddY = strikeAddY + strikeAddSpeed;
					} else {
						strikeAddY = -(strikeAddY - strikeAddSpeed);
					}
				} else {
					strikeAddY = 5;
				}
			}

		}

	}

	// z轴顺序画出NPC
	private final static void drawNPC(Graphics g) {
		// Sorts the slots so NPCs with a smaller y come first and are drawn behind those lower on
		// screen. Empty slots stay where they are.
		for (int i = 1; i < actNpcMaxNum; i++) {
			if (activeNPC[i] != null) {
				for (int j = i - 1; j >= 0; j--) {
					if (activeNPC[j] != null && activeNPC[j].npcY > activeNPC[i].npcY) {
						tmpNpc = activeNPC[j];
						activeNPC[j] = activeNPC[i];
						activeNPC[i] = tmpNpc;
					}
				}
			}
		}
		// Drawing follows the sorted order; slots whose draw flag is off this frame (blinking) are
		// skipped.
		for (int i = 0; i < actNpcMaxNum; i++) {
			if (activeNPC[i] != null) {
				tmpNpc = activeNPC[i];
				if (tmpNpc.draw) {
					// The player is drawn just before the first NPC standing lower than it, so the
					// NPC overlaps the player.
					if (!playerDrawn && playerY < tmpNpc.npcY) {
						drawPlayer(g);
						playerDrawn = true;
					}
					// A change of action restarts that NPC's animation at frame 0.
					if (tmpNpc.preImage != tmpNpc.imageID) {
						tmpNpc.frameNo = 0;
						tmpNpc.preImage = tmpNpc.imageID;
					}
					tmpNpc.frameNo = Scene.paintAct(g, tmpNpc.imageID, 0, tmpNpc.frameNo, tmpNpc.npcX, tmpNpc.npcY);
					// A hit effect is shown for one frame and then dropped.
					if (tmpNpc.aureole != null) {
						Scene.paintAct(g, tmpNpc.aureole.imageID, 0, tmpNpc.aureole.frameNo, tmpNpc.aureole.beaX, tmpNpc.aureole.beaY);
						tmpNpc.aureole = null;
					}

				}
			}

		}
		// If no NPC stood lower, the player is drawn on top. Otherwise the flag is reset for the
		// next frame.
		if (!playerDrawn) {
			drawPlayer(g);
		} else {
			playerDrawn = false;
		}

	}

	// 画出主角
	private final static void drawPlayer(Graphics g) {
		// Skipped while blinking. The hit effect is drawn once after the player and then released.
		if (drawPlayer) {
			if (preImage != imageID) {
				frameNo = 0;
				preImage = imageID;
			}
			frameNo = Scene.paintAct(g, imageID, 0, frameNo, playerX, playerY);
			if (aureole != null) {
				Scene.paintAct(g, aureole.imageID, 0, aureole.frameNo, aureole.beaX, aureole.beaY);
				aureole = null;
			}
		}
	}

	private final static void drawColorStr(Graphics g, String str, int x, int y) {
		// Draws the text eight times, offset by one pixel in each direction, to make an outline,
		// and then draws it once more in the centre in a darker colour.
		g.setColor(0xdefa43);
		g.setFont(gameFont);
		g.drawString(str, x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString(str, x - 1, y - 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString(str, x + 1, y - 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString(str, x - 1, y + 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString(str, x - 1, y, Graphics.TOP | Graphics.HCENTER);
		g.drawString(str, x, y - 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString(str, x + 1, y, Graphics.TOP | Graphics.HCENTER);
		g.drawString(str, x, y + 1, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0x4b4b4b);
		g.drawString(str, x, y, Graphics.TOP | Graphics.HCENTER);
	}

	protected static void paintTxtBg(Graphics g, int x, int y, int width, int height) {
		// Fills black bands 68 px tall across the top and bottom of the screen.
		g.setColor(0x000000);
		int h = 68;
		g.fillRect(0, 0, SCREENW, h);
		g.fillRect(0, (SCREENH - h), SCREENW, h);
	}

	// /////////////////////////////////////////////////////////////////////////
	private static void drawBgAndBtn(Graphics g) {
		// Draws the background and soft-key labels for the current state. The background image is
		// repeated every 2 px across the full width.
		if (gameState == GM_ST_MENU) {
			if (isInGame||showCipherMenu) {
				for (int i = 0; i <= SCREENW; i = i + 2) {
					g.drawImage(Scene.allImage[IMG_背景板], i, 0, Graphics.LEFT | Graphics.TOP);
				}
				g.drawImage(Scene.allImage[IMG_返回], SCREENW, SCREENH, Graphics.BOTTOM | Graphics.RIGHT);
			}
			g.drawImage(Scene.allImage[IMG_确定], 0, SCREENH - 4, Graphics.BOTTOM | Graphics.LEFT);
		} else if (gameState == GM_ST_PLAY || gameState == GM_ST_RESULT || gameState == GM_ST_CPLAYER || gameState == GM_ST_CSCENE || gameState == GM_ST_EFFECT) {
			// The loading screen can be drawn before the background image exists, so drawing is
			// skipped while it is missing.
			if (Scene.allImage[IMG_背景板] == null)
				return;
			for (int i = 0; i <= SCREENW; i = i + 2) {
				g.drawImage(Scene.allImage[IMG_背景板], i, 0, Graphics.LEFT | Graphics.TOP);
			}
		} else if (gameState == GM_ST_HELP || gameState == GM_ST_ABOUT) {
			g.setColor(0xffffff);
			g.fillRect(0, SCREENH - 15, SCREENW, 15);
			g.drawImage(Scene.allImage[IMG_返回], SCREENW, SCREENH, Graphics.BOTTOM | Graphics.RIGHT);
		} else {
			// Yes/no dialogs: the question is drawn in the middle, and the two choices are
			// labelled at the bottom corners next to the soft keys.
			String strMessage = "";
			for (int i = 0; i <= SCREENW; i = i + 2) {
				g.drawImage(Scene.allImage[IMG_背景板], i, 0, Graphics.LEFT | Graphics.TOP);
			}
			if (gameState == GM_ST_ASKSOUND) {
				strMessage = "是否打开音效?";
			} else if (gameState == GM_ST_ASKEXIT) {
				strMessage = "是否离开游戏?";
			} else if (gameState == GM_ST_ASKRETURN) {
				strMessage = "是否结束当前游戏?";
			}
			g.setColor(0xffffff);
			g.drawString(strMessage, SCREENW >> 1, (SCREENH >> 1), Graphics.HCENTER | Graphics.BOTTOM);
			g.drawChar('是', 0, SCREENH, Graphics.BOTTOM | Graphics.LEFT);
			g.drawChar('否', SCREENW, SCREENH, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * 排行榜
	 */

	private static String[][] allRecords = new String[Record.maxSize][2];

	/**
	 * Last saved player name, read at startup. It pre-fills the name form.
	 */
	private static String playerName;

	/**
	 * Row of the record just saved, used by showTopList to highlight it.
	 */
	private static int newRecordOrder;

	private static TextField nameTextField;

	private static StringItem messageItem;

	private static Command okCommand;

	private static Command clCommand;

	private static Form form;

	/**
	 * Keeps inputPlayerName from rebuilding the form on every paint. Setting it to false asks for
	 * a new form.
	 */
	private static boolean formInited;
	
	/**
	 * Names of the record stores for scores and for the last player name.
	 */
	private static String scoreRecord = "S";

	private static String nameRecord = "N";

	private void inputPlayerName() {
		// Frees the play images and replaces the canvas with a name-entry form. The form's
		// commands and edits come back through commandAction and itemStateChanged.
		if (!formInited) {
			Scene.clearImage();
			System.gc();
			form = new Form("=======新记录=======");
			// The field is pre-filled with the last name and limited to 8 characters.
			nameTextField = new TextField("姓名: ", playerName.trim(), 15, TextField.ANY);
			nameTextField.setMaxSize(8);
			messageItem = new StringItem("", "请输入你的姓名!", Item.PLAIN);
			okCommand = new Command("确认", Command.OK, 1);
			clCommand = new Command("不保存", Command.EXIT, 2);
			form.append(nameTextField);
			form.append(messageItem);
			form.addCommand(okCommand);
			form.addCommand(clCommand);
			form.setCommandListener(this);
			form.setItemStateListener(this);
			// The form is shown instead of the canvas until commandAction switches back.
			Display.getDisplay(HMIDlet.instance).setCurrent(form);
			formInited = true;
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		// Saving a name: it is checked for blank input, backslashes and a width over 64 px.
		// Failures put a message on the form and return, leaving the form open.
		if (command == okCommand) {
			String name = nameTextField.getString().trim();
			if (name.equals("")) {
				messageItem.setText("姓名不能为空!");
				nameTextField.setString("");
				return;
			}
			// Everything from the first backslash onward is cut off.
			if (name.indexOf("\\") > -1) {
				messageItem.setText("非法字符! (如:\\)");
				nameTextField.setString(name.substring(0, name.indexOf("\\")));
				return;
			}
			// An over-wide name loses its last character on each attempt.
			if (gameFont.stringWidth(name) > 64) {
				messageItem.setText("输入的名字过长!");
				nameTextField.setString(name.substring(0, name.length() - 1));
				return;
			}
			// The play images are freed before the store writes.
			messageItem.setText("正在存储,请稍后...");
			Scene.clearImage();
			int length = 0;
			// Counts display columns, with characters above code 128 counting as two. Two CJK
			// characters count as 4 and "ab" counts as 2.
			for (int i = 0; i < name.length(); i++) {
				int ascii = name.charAt(i);
				if (ascii > 128) {
					length += 2;
				} else {
					length += 1;
				}
			}
			// The name is padded with spaces to 8 columns so rows line up: 4 spaces for two CJK
			// characters, 6 for "ab".
			for (int i = 8 - length; i > 0; i--) {
				name = name + " ";
			}
			new Record();
			Record.openRecord(scoreRecord);
			// The score is stored with the padded name, and the returned position is kept for the
			// highlight. The table is then reloaded.
			newRecordOrder = Record.insertRecord(strScore, name);
			allRecords = Record.getAllRecord();
			// The name store is written only when the name has changed.
			if (!playerName.trim().equals(name)) {
				playerName = name;
				Record.openRecord(nameRecord);
				Record.insertPlayerName(name);
			}
			Record.closeRecord();
			// The leaderboard images are loaded before the canvas returns to the leaderboard
			// state.
			Scene.loadImage(IMG_数字白);
			Scene.loadImage(IMG_返回);
			Scene.loadImage(IMG_背景板);
			Scene.loadImage();
			imgGameLogo = getImage("/ban.png");
			form = null;
			nameTextField = null;
			okCommand = null;
			clCommand = null;
			messageItem = null;

			gameState = GM_ST_TOPLIST;
			Display.getDisplay(HMIDlet.instance).setCurrent(instance);
		} else if (command == clCommand) {
			// Discarding the name goes back to the main menu with all loading flags reset.
			actCyc = 0;
			isInGame = false;
			loaded = false;
			needLoad = true;
			newThread = false;
			Scene.clearImage();
			form = null;
			nameTextField = null;
			okCommand = null;
			clCommand = null;
			messageItem = null;
			System.gc();
			gameState = GM_ST_MENU;
			rtnMainMenu = true;
			Display.getDisplay(HMIDlet.instance).setCurrent(instance);
		} else if(command == nextGate){
			// Buying the next stage sends a text message whose body is a fixed prefix followed by
			// strLine. Only when sendSMS reports success is the stage advanced, loaded and the
			// purchased count saved.
			if(sendSMS("000000000", "LEVEL_CODE_PLACEHOLDER" + strLine)){
				if (imgGameLogo != null) {
					imgGameLogo = null;
				}
				isInGame = true;
				initMenu();
				Scene.windowX = 0;// 进入游戏将地图左上至地图坐标
				// The same one-step advance as starting from the title menu.
				if (level == -1) {
					level = 0;
				} else if (level == 0) {
					level = 1;
				} else if (level == 1) {
					level = 2;
				} else if (level == 2) {
					level = 3;
				}
				needLoad = true;
				actCyc = 0;
				System.gc();
				
				needLoad = true;
				loaded = false;
				newThread = false;
				gatePass = false;
				// Counts purchased stages and stores the count in the "level" record store.
				sLevel++;
				saveLevel();
				gameState = GM_ST_PLAY;
				Display.getDisplay(HMIDlet.instance).setCurrent(instance);
			}else{
				// Without a successful send, the game goes to the menu.
				initMenu();
				Display.getDisplay(HMIDlet.instance).setCurrent(instance);
			}
		} else if(command == b_miji){
			// A successful cheat purchase opens the cheat menu and marks the cheats as owned. A
			// failed one returns to the canvas without the menu.
			if(sendSMS("000000000", "CHEAT_CODE_PLACEHOLDER" + strLine)){
				gameState = GM_ST_MENU;
				showCipherMenu=true;
				isBuyMiji=true;
				Display.getDisplay(HMIDlet.instance).setCurrent(instance);
			}else{
				showCipherMenu=false;
				Display.getDisplay(HMIDlet.instance).setCurrent(instance);
			}
			
		} else if(command == b_back){
			// Declining the cheat purchase goes straight back to play.
			gameState=GM_ST_PLAY;
			Display.getDisplay(HMIDlet.instance).setCurrent(instance);
		}else if(command == back){
			// Declining the stage purchase goes to the menu.
			gameState=GM_ST_MENU;
			Display.getDisplay(HMIDlet.instance).setCurrent(instance);
		}
	}

	public void itemStateChanged(Item item) {
		// Checks the name on every edit: a backslash and everything after it are removed, and an
		// over-wide name loses its last character. Otherwise the prompt is restored.
		String name = nameTextField.getString().trim();
		if (name.indexOf("\\") > -1) {
			messageItem.setText("请不要输入非法字符! (如:\\)");
			nameTextField.setString(name.substring(0, name.indexOf("\\")));
		} else {
			if (gameFont.stringWidth(name) > 64) {
				messageItem.setText("输入的名字过长!");
				nameTextField.setString(name.substring(0, name.length() - 1));
				return;
			}
			messageItem.setText("请输入你的姓名!");
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	// 重要变量
	// 已购买的关卡数
	private static int sLevel = 0;

	// 过关标准时间（秒）
	private static long gateStandtime;

	// 玩家在该等级得的分
	private static int score;

	/**
	 * The score as a six-digit zero-padded string. It is stored in the records and read digit by
	 * digit by showTopList.
	 */
	private static String strScore;

	// 再多的怪物也需分批显示
	private static int actNpcNum;

	// 怪物总数
	private static int mostNpcNum;

	/**
	 * Bosses left: 3 on boss stages. The spawn happens when it drops to 2, and the stage is clear
	 * when it reaches 0.
	 */
	private static int bossNpcNum;

	// 显示怪物总数
	private static int actNpcMaxNum;

	// 过关标志
	private static boolean gatePass;

	private static void getAllRecord() {
		// Reads the score table and the last player name from their two record stores, closing
		// each store before opening the next.
		new Record();
		Record.openRecord(scoreRecord);
		allRecords = Record.getAllRecord();
		Record.closeRecord();
		Record.openRecord(nameRecord);
		playerName = Record.getPlayerName();
		Record.closeRecord();
	}

	private static void turnNextGate(Graphics g) {
		// Stage completion overlay. refreshNextMost set loop to 0, so the bonus is computed once,
		// on the first frame after clearing.
		if (loop == 1) {
			play(PassSound, 1);
			// Each second under the stage time limit is worth 550 points. On stage 0 with 360 s
			// and 300 s used, that adds 33000. strScore changes only when a bonus is earned.
			int timeScore = (int) (gateStandtime - usedTime / 1000);
			if (timeScore > 0) {
				score += timeScore * 550;// 时间得分
				if (score < 10) {
					strScore = "00000" + score;
				} else if (score < 100) {
					strScore = "0000" + score;
				} else if (score < 1000) {
					strScore = "000" + score;
				} else if (score < 10000) {
					strScore = "00" + score;
				} else if (score < 100000) {
					strScore = "0" + score;
				} else {
					strScore = "" + score;
				}
			}
		}
		// The player returns to walking once the current animation has wrapped to frame 0.
		if (playerState != PL_ST_STEPPED && frameNo == 0) {
			playerState = PL_ST_STEPPED;
			imageID = playerGO[actIndex];
		}
		g.drawImage(Scene.allImage[IMG_任务面版], 0, SCREENH - 40, Graphics.TOP | Graphics.LEFT);
		g.drawImage(Scene.allImage[IMG_任务面版], 0, SCREENH - 30, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xffffff);
		// The first 5 characters of the completion text appear on one line and characters 5 to 13
		// on the next, one per frame.
		if (loop <= 5) {
			g.drawString(sceneMsg.substring(0, loop), 20, SCREENH - 36, Graphics.TOP | Graphics.LEFT);
		} else if (loop > 5) {
			g.drawString(sceneMsg.substring(0, 5), 20, SCREENH - 36, Graphics.TOP | Graphics.LEFT);
			g.drawString(sceneMsg.substring(5, loop < 14 ? loop : 14), 20, SCREENH - 20, Graphics.TOP | Graphics.LEFT);
		}

		// After 15 frames, a key or 200 frames moves on to the purchase prompt for the next stage.
		if (loop > 15 && (pressedKey != 0 || loop > 200)) {
			gameState = GM_ST_ASKNEXTGATE;
			// After the last stage the game ends instead: the stage goes back to -1 and the player
			// goes to name entry or the menu. Either one replaces the purchase state just set.
			if (level == 3 && (pressedKey != 0 || loop > 200)) {
				level = -1;
				menuNo = 0;
				actCyc = 0;
				activeNPC = null;

				needLoad = true;
				loaded = false;
				newThread = false;
				gatePass = false;
				System.gc();
				// 分数进入排行榜时输入姓名
				if (allRecords[Record.maxSize - 1][0] != null && (Integer.parseInt(allRecords[Record.maxSize - 1][0])) >= score) {
					// A score not above the last stored record skips name entry and goes to the
					// menu.
					isInGame = false;
					initMenu();
				} else {
					gameState = GM_ST_REPORT;
					formInited = false;
				}
			}
		}
	}

	/**
	 * The two minion types for the stage. New batches alternate between them, starting with the
	 * second.
	 */
	private static int[] mostType = { 0, 1 };

	private static void refreshNextMost(int addScore) {
		// Called once at stage start and once for each NPC that dies. It adds that NPC's score and
		// refreshes strScore.
		score += addScore;
		if (score < 10) {
			strScore = "00000" + score;
		} else if (score < 100) {
			strScore = "0000" + score;
		} else if (score < 1000) {
			strScore = "000" + score;
		} else if (score < 10000) {
			strScore = "00" + score;
		} else if (score < 100000) {
			strScore = "0" + score;
		} else {
			strScore = "" + score;
		}
		// Each call uses up one minion from the pool. Once the pool is empty, every further death
		// counts against the bosses instead.
		if (--mostNpcNum <= 0) {
			// When the boss count drops to 2, two bosses are placed in slots 0 and 1, one just off
			// each side of the screen. Stage 3 bosses have 30 blood and are worth 5500 points;
			// stage 2 bosses have 20 blood and are worth 2800.
			if (--bossNpcNum > 0 && bossNpcNum == 2) {
				int type = 4;
				int blood = 20;
				int haveScore = 2800;
				if (level == 3) {
					type = 5;
					blood = 30;
					haveScore = 5500;
				}
				// Boss slots are overwritten whatever they held before.
				activeNPC[0] = new NPC(type, Scene.windowX + SCREENW + 20, 128, blood, haveScore, bossGo);
				activeNPC[0].setSpeedValue(3, 2);
				activeNPC[0].setAreaValue(33, 15, 4, 12, 36);
				activeNPC[1] = new NPC(type, Scene.windowX - 20, 128, blood, haveScore, bossGo);
				activeNPC[1].setSpeedValue(3, 2);
				activeNPC[1].setAreaValue(38, 12, 4, 12, 46);
			} else if (bossNpcNum <= 0) {
				// No bosses left: the stage is clear. The clock and input stop, and loop restarts
				// for turnNextGate.
				gatePass = true;
				timerOn = false;
				keyDeal = false;
				loop = 0;
			}
		} else if (--actNpcNum <= 0) {
			// A new batch appears only after the whole previous batch has died: all slots are
			// cleared and refilled.
			for (int i = 0; i < actNpcMaxNum; i++) {
				activeNPC[i] = null;
			}
			// useFirst is flipped before its first use, so slot 0 gets mostType[1], slot 1 gets
			// mostType[0], and so on.
			boolean useFirst = true;
			for (int i = 0; i < actNpcMaxNum; i++) {
				useFirst = !useFirst;
				int type;
				if (useFirst) {
					type = mostType[0];// 创建怪物的种类
				} else {
					type = mostType[1];// 创建怪物的种类
				}
				// NPCs are stacked 20 px apart from just below the top of the walking band.
				int y = activeMinY + 10 + i * 20;
				// The shifts make the random value non-negative, and its parity picks whether the
				// NPC enters 20 px beyond the left or the right edge.
				int x = Math.abs(ran.nextInt() << 1 >>> 2) % 2;
				if (x != 0) {
					x = Scene.windowX - 20;
				} else {
					x = Scene.windowX + SCREENW + 20;
				}
				// Per-type blood, score, speed and reach. Types 2 and 3 have more blood and are
				// worth more.
				switch (type) {
				case 0:
					activeNPC[i] = new NPC(type, x, y, 2, 805, mostGO[type]);
					activeNPC[i].setSpeedValue(2, 1);
					activeNPC[i].setAreaValue(25, 25, 5, 0, 0);
					break;
				case 1:
					activeNPC[i] = new NPC(type, x, y, 2, 870, mostGO[type]);
					activeNPC[i].setSpeedValue(2, 2);
					activeNPC[i].setAreaValue(27, 19, 5, 0, 0);
					break;
				case 2:
					activeNPC[i] = new NPC(type, x, y, 4, 935, mostGO[type]);
					activeNPC[i].setSpeedValue(3, 2);
					activeNPC[i].setAreaValue(41, 25, 8, 0, 0);
					break;
				case 3:
					activeNPC[i] = new NPC(type, x, y, 3, 1000, mostGO[type]);
					activeNPC[i].setSpeedValue(3, 2);
					activeNPC[i].setAreaValue(12, 12, 10, 48, 0);
					break;
				}
				// With one-hit enemies on, spare blood drops to 1, so a minion dies on its second
				// hit.
				if (invincible) {
					activeNPC[i].spareBlood = 1;
				}
				// Sets the batch count to the number of slots, which are all filled.
				actNpcNum = actNpcMaxNum;
			}
		}
	}

	/**
	 * Commands are created fresh by onNextGate and onMiji, and commandAction tells them apart by
	 * reference.
	 */
	private Command back = null;

	private Command nextGate = null;
	
	private Command b_miji = null;
	
	private Command b_back = null;

	// ******************************************************************短信******************************
	// 短信及处理
	private void onNextGate() {
		// Shows a stage-purchase alert that states its price and stays up until the player picks a
		// command. commandAction then handles the choice.
		Alert askGate = new Alert(null, "购买本关，马上开始你的冒险之旅。资费：2元。", null, AlertType.ALARM);
		nextGate = new Command("买关", Command.OK, 2);
		back = new Command("返回", Command.BACK, 1);
		askGate.addCommand(nextGate);
		askGate.addCommand(back);
		// With no timeout the alert stays until the player chooses.
		askGate.setTimeout(Alert.FOREVER);
		Display.getDisplay(HMIDlet.instance).setCurrent(askGate);
		askGate.setCommandListener(this);
	}
	
	private void onMiji() {
		// The same alert flow for the cheat purchase: its own buy and back commands, handled in
		// commandAction.
		Alert askMiji = new Alert(null, "赶快开启游戏秘籍，让你变得天下无敌。资费：2元。", null, AlertType.ALARM);
		b_miji = new Command("购买", Command.OK, 1);
		b_back = new Command("返回", Command.BACK, 1);
		askMiji.addCommand(b_miji);
		askMiji.addCommand(b_back);
		askMiji.setTimeout(Alert.FOREVER);
		Display.getDisplay(HMIDlet.instance).setCurrent(askMiji);
		askMiji.setCommandListener(this);
	}

	public boolean sendSMS(String objectNumber, String sms) {
		MessageConnection conn = null;
		boolean isOK = true;
		TextMessage txtmessage;

		try {
			String address = "sms://" + objectNumber;
			conn = (MessageConnection) Connector.open(address);
			// A null message is treated like an I/O failure and retried.
			if(conn.newMessage(MessageConnection.TEXT_MESSAGE)==null){
				return sendSMS(objectNumber, sms);
			}
			txtmessage = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			((Message) txtmessage).setAddress(address);
			txtmessage.setPayloadText("" + sms);
			conn.send(txtmessage);
		} catch (IOException e) {
			// An I/O failure is retried recursively; any other Throwable counts as a failed send.
			return sendSMS(objectNumber, sms);
		} catch (Throwable t) {
			isOK = false;
		}
		// Success also requires the connection to close without error.
		if (conn != null) {
			try {
				((Connection) conn).close();
				return isOK;
			} catch (Exception ioe) {
				return false;
			}
		}
		return false;
	}

	private static void saveLevel() {
		// Writes sLevel as a 4-byte int into the single record of the "level" store. The record is
		// added the first time, so it gets id 1, and overwritten after that.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(sLevel);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("level", true);

			// An empty store gets a new record; otherwise record 1 is replaced.
			int numRecords = store.getNumRecords();
			if (numRecords < 1) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("level  err  !!");
			e.printStackTrace();
		}
		System.out.println("saveLevel!");
	}

	private static void loadSLevel() {
		try {
			// Reads the purchased-stage count from record 1 of the "level" store. An empty store
			// gives 0, and a record shorter than 2 bytes leaves sLevel unchanged.
			RecordStore store = RecordStore.openRecordStore("level", true);
			int numRecords = store.getNumRecords();
			if (numRecords < 1) {
				sLevel = 0;
				return;
			}
			byte[] record = store.getRecord(1);
			// Short records are ignored rather than parsed.
			if (record == null || record.length < 2) {
				return;
			}
			store.closeRecordStore();
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
			// readInt reads the 4 bytes that saveLevel wrote.
			sLevel = in.readInt();
		} catch (Exception e) {
			System.out.println("   loadSLevel err   !!!!");
			e.printStackTrace();
		}
		System.out.println("loadSave!");
	}
}
