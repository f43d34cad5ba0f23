import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static; the single instance only receives lifecycle calls from the platform, and
 * it is kept in instance so exit can destroy it.
 */
public final class MainMidlet extends MIDlet {

	/**
	 * Marker for "none" shared by image slots, the current screen, the running cue, the scroll
	 * buffer image and the dialog's menu and content slots.
	 */
	private static final int IDLE = -1;

	/**
	 * State 1 paints and advances the loader. The literal 2 used throughout is the running-screen
	 * state. The default 0 paints and updates nothing.
	 */
	private static final int LOADING = 1;

	/**
	 * Set by the constructor. exit needs it because destroyApp and notifyDestroyed are instance
	 * methods.
	 */
	public static MainMidlet instance;

	/**
	 * Created once by startApp; a non-null value is how startApp tells a first start from a resume
	 * after pause.
	 */
	public static GameCanvas canvas;

	/**
	 * Read by paintState, updateState, handleKey and handleAuxKey to pick between the loader
	 * (LOADING) and the screen system (2).
	 */
	private static int state;

	/**
	 * Image state per slot: type marker, then widths, then heights.
	 */
	private static int[] imageInfo = new int[42];

	/**
	 * Images.
	 */
	private static Image[] images = new Image[14];

	/**
	 * Graphics for currently active image.
	 */
	private static Graphics imageGraphics;

	/**
	 * Font data: state, space correction and baseline per slot.
	 */
	private static int[] fontInfo = new int[4];

	/**
	 * Fonts.
	 */
	private static final Font[] fonts = new Font[1];

	/**
	 * Sine table for a full turn in 64 steps, scaled by 256.
	 */
	private static final int[] sineTable = { 0, 25, 49, 74, 97, 120, 142, 162,
			181, 197, 212, 225, 236, 244, 251, 254, 256, 254, 251, 244, 236,
			225, 212, 197, 181, 162, 142, 120, 97, 74, 49, 25, -1, -26, -50,
			-75, -98, -121, -143, -163, -182, -198, -213, -226, -237, -245,
			-252, -255, -256, -255, -252, -245, -237, -226, -213, -198, -182,
			-163, -143, -121, -98, -75, -50, -26 };

	/**
	 * Resource paths.
	 */
	private static final String[] resourcePaths = { "/a", // 0
			"/b", // 1
			"/c", // 2
			"/d", // 3
			"/e", // 4
			"/f", // 5
			"/g", // 6
			"/h", // 7
			"/i", // 8
			"/j", // 9
			"/k", // 10
			"/l", // 11
			"/m", // 12
			"/n", // 13
			"/o", // 14
			"/p", // 15
			"/q", // 16
			"/r", // 17
			"/s", // 18
			"/t", // 19
			"/u", // 20
			"/v", // 21
			"/w", // 22
			"/x", // 23
			"/y", // 24
			"/z", // 25
			"/0", // 26
			"/1", // 27
			"/2", // 28
			"/3", // 29
			"", // 30
			"/4", // 31
			"/5", // 32
			"/6", // 33
			"/7", // 34
			"/8", // 35
			"/9", // 36
			"/_", // 37
			"/$", // 38
			"/@", // 39
			"/ab", // 40
			"/bb", // 41
			"/cb", // 42
			"/db", // 43
			"/eb", // 44
			"/fb", // 45
			"/gb", // 46
			"/hb", // 47
			"/ib", // 48
			"/jb", // 49
			"/kb", // 50
			"/lb", // 51
			"/mb", // 52
			"/nb", // 53
			"/ob", // 54
			"/pb", // 55
			"/qb", // 56
			"/rb", // 57
			"/sb", // 58
			"/tb", // 59
	};

	/**
	 * Player name.
	 */
	public static String playerName;

	/**
	 * Sound enabled.
	 */
	public static boolean soundOn;

	/**
	 * Vibrate enabled.
	 */
	public static boolean vibraOn;

	/**
	 * Extra content unlocked.
	 */
	public static boolean extrasUnlocked;

	/**
	 * Cheat key codes.
	 */
	private static final int[][] cheatSequences = {
			{ Canvas.KEY_NUM5, Canvas.KEY_NUM3, Canvas.KEY_NUM8,
					Canvas.KEY_NUM3, Canvas.KEY_NUM5, Canvas.KEY_NUM7 },
			{ Canvas.KEY_NUM9, Canvas.KEY_NUM2, Canvas.KEY_NUM5,
					Canvas.KEY_NUM5, Canvas.KEY_NUM3, Canvas.KEY_NUM7 },
			{ Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM4,
					Canvas.KEY_NUM9, Canvas.KEY_NUM4, Canvas.KEY_NUM6 } };

	/**
	 * Cheat names.
	 */
	private static final String[] cheatNames = { "All Levels", "GOD mode",
			"Win Level", };

	/**
	 * Cheat status.
	 */
	private static final boolean[] cheatEnabled = new boolean[2];

	/**
	 * Key counters for cheat detection.
	 */
	private static final int[] cheatProgress = new int[3];

	/**
	 * Cheat active.
	 */
	private static int activeCheat = IDLE;

	/**
	 * Cheat display time.
	 */
	private static int cheatTimer;

	// ///////////////////////////////////////////////////////

	/**
	 * Animation table entries: frame count and start offset per state.
	 */
	private static final short[][] animEntries = new short[8][];

	/**
	 * Animation table frame indices.
	 */
	private static final byte[][] animFrames = new byte[8][];

	/**
	 * Sprite sheet data.
	 */
	private static final int[] spriteSheetInfo = new int[27];

	/**
	 * Box data.
	 */
	private static final short[][] frameBoxes = new short[9][];

	/**
	 * Offset data.
	 */
	private static final int[][] frameOffsets = new int[9][];

	/**
	 * Images.
	 */
	private static final Image[][] frameImages = new Image[9][];

	/**
	 * Sound enabled.
	 */
	private static boolean soundEnabled;

	/**
	 * Loaded sounds.
	 */
	private static final int[] musicLoaded = new int[11];

	/**
	 * Sound players.
	 */
	private static Player[] musicPlayers = new Player[11];

	/**
	 * Current sound id.
	 */
	private static int currentMusic;

	/**
	 * Grid columns per sprite slot, indexed by resource id minus 10. Slot 0 is the arrow sprite,
	 * drawn as frame 0 up and frame 1 down, slot 1 is the message box pattern, and slot 2 is the
	 * tile set as an 8 by 8 grid.
	 */
	public static final int[] columnCounts = { 1, 1, 8 };

	/**
	 * Grid rows per sprite slot, parallel to columnCounts. The arrow image is cut into 2 rows of 1
	 * column, so each arrow frame is half the image height.
	 */
	public static final int[] rowCounts = { 2, 1, 8 };

	/**
	 * Sprite data.
	 */
	private static final int[] spriteInfo = new int[18];

	/**
	 * Random number generator.
	 */
	private static Random random = new Random();

	/**
	 * Vibration enabled.
	 */
	private static boolean vibrateEnabled;

	/**
	 * Player of the last vibration, closed when the next one starts.
	 */
	private static Player vibratePlayer;

	/**
	 * Loading data.
	 */
	private static int loadingMode;

	/**
	 * Index of the next loading step to run. It is incremented after each step, so after step N it
	 * reads N + 1.
	 */
	private static int loadProgress;

	/**
	 * Step count reported by the active mode's step function. advanceLoading refreshes it on every
	 * step and compares the progress against it.
	 */
	private static int loadTotal;

	/**
	 * Set by paintLoading and cleared by beginLoading, so a step runs only after the progress text
	 * has been drawn at least once.
	 */
	private static boolean loadingPainted;

	/**
	 * Default high scores.
	 */
	public static final int[] defaultScores = { 2500, 1500, 1000, };

	/**
	 * Fallback names copied into highScoreNames together with defaultScores whenever the high
	 * score record cannot be read.
	 */
	public static final String[] defaultNames = { "ACE!", "ACE!", "ACE!", };

	/**
	 * High scores.
	 */
	private static final int[] highScores = new int[3];

	/**
	 * Parallel to highScores and kept in the same order, highest score first, by insertScore.
	 */
	private static final String[] highScoreNames = new String[3];

	// ///////////////////////////////////////////////////////

	/**
	 * Tile set index.
	 */
	private static int tileSetIndex;

	/**
	 * Level width in tiles.
	 */
	private static int mapWidth;

	/**
	 * Level height in tiles.
	 */
	private static int mapHeight;

	/**
	 * Tile data with one byte per tile. Tiles are arranged in rows, so the
	 * position at (x, y) can be read by obtaining the value at y * mapWidth +
	 * x. 0 = empty tile, any other value = index inside the tile set plus one.
	 */
	private static byte[] mapData;

	/**
	 * Base size for tiled image.
	 */
	private static int scrollViewWidth;

	/**
	 * Height of the wrapped scroll buffer; initScrollTile creates the buffer image at
	 * scrollViewWidth by scrollViewHeight.
	 */
	private static int scrollViewHeight;

	/**
	 * Tiled image.
	 */
	private static int scrollTile = IDLE;

	/**
	 * Graphics for the tiled image.
	 */
	private static Graphics scrollBuffer;

	/**
	 * Tiled image sizes.
	 */
	private static int bufferWidth;

	/**
	 * Height of the scroll buffer image. Map rows wrap modulo this value inside the buffer.
	 */
	private static int bufferHeight;

	/**
	 * World pixel x that the scroll buffer currently shows. Integer.MIN_VALUE after initScrollTile
	 * makes the next scroll redraw the whole buffer.
	 */
	private static int scrollX;

	/**
	 * World pixel y of the scroll buffer, handled like scrollX.
	 */
	private static int scrollY;

	// ///////////////////////////////////////////////////////

	/**
	 * Game mode.
	 */
	public static int gameMode = -1;

	/**
	 * Screen.
	 */
	private static int screen = IDLE;

	// ///////////////////////////////////////////////////////

	/**
	 * Texts.
	 */
	private static final String[] briefingTexts = {
			"<l3>My name is Vinc9 and I am the onboard computer which will help you pilot your Mech. Move using the FORWARD/BACK buttons, move your gun using the UP/DOWN controls and toggle auto fire using the ACTION button.",
			"<l3>My sensors have detected a flying hostile object. Shoot it down to receive a charge which will regenerate your shields.",
			"<l3>I need more time to repair all this damage. Next time be more careful.",
			"<l3>Before us is an enemy with strong shields. Use the 3 key to fire. You will have to wait for a recharge to use it again.",
			"<l3>Caution! We are coming up on a large group on enemies.",
			"<l3>We are coming up on an enemy with a high-speen gun. Our time here will have to be kept down to a minimum.",
			"<r2>Well done! Now, we have to get to the second island.",
			"<l3>The satellite communication system has been damaged...",
			"<r2>Vinc9, status report?",
			"<l3>Repair procedures will take a few hours. Communication with the base is impossible.",
			"<l3>Sensors have detected a mine field.",
			"<r2>Ok, you can count on me.",
			"<l3>We are coming up on an enemy recharging all weapons systems.",
			"<l3>All systems go. Established communications with base.",
			"<r2>%N checking in. reporting heave enemy activity.",
			"<l0>Cadet %N, your mission is critical to our entire operation",
			"<l3>We are entering the old industrial part of the city.",
			"<l3>I am picking up a faint help signal. It could be one of ours.",
			"<r2>Ok, lets check it out.",
			"<l3>I have detected the remains of a Mech. I'm also getting a reading that ...",
			"<r2>It's a trap!",
			"<l3>We are coming up on another enemy. Select weapon - 1.",
			"<l3>Caution! That old steel mill in the enemies base!",
			"<r2>Vinc9, were you able to get in touch with our agent in the city?",
			"<l3>I'm trying again, but someone is jamming the signal/",
			"<l3>Caution! We are coming up on well fortified enemy outpost.",
			"<l3>We are coming up on an enemy with a force field generator.",
			"<l3>I was able to intercept the following transmission:",
			"<l1>... $%cc/ ...  Code red, code red ... #@.. 0 ...",
			"<r2>Code red! The city is in the state of rebellion!",
			"<l3>Caution! Concentrated enemy forces around the bridge to the second island!",
			"<l0>%N, our intelligence tell us you are near a central communication base. Use this opportunity to contact our agent.",
			"<r2>Understood. As soon as I reach the target I will hook up to the transmitter.",
			"<r2>I can see the communications centre, but its getting hot…",
			"<l3>Good work %N. I'm breaking into the system...",
			"<l1> ... this is agent Vans, I declare code red for the planet Fetto ...",
			"<r2>This is cadet %N can you hear me agent Vans?",
			"<l1>Be careful, the city has been overrun by unknown hostile forces. Calling all allied forces to intervene. The lab at ... #$# d .'/ ...",
			"<r2>Lets go, there is no time to waste!", "<r2>The way is clear!",
			"<l3>We are coming up on another island…",
			"<r2>Nice welcome...", "<l3>This is only the beginning!",
			"<r2>The city doesn’t look so good...",
			"<l1>%N I've broken into the system - a trap is waiting for you...",
			"<r2>Ok, we'll be careful.",
			"<l3>Caution! You are coming up on a heavily fortified enemy outpost.",
			"<l3>%N we are nearing the end of the bridge. I am detecting a large number of enemy forces.",
			"<r2>What else is new...", "<l1>%N rebels have sent an elite squadron of commandos!",
			"<r2>That’s something new...",
			"<l1>%N head for the power grid complex. We'll meet there.",
			"<r2>No problemo!",
			"<l3>My sensors are picking up more and more enemy forces... this is the end...",
			"<l3>My analysis shows that you are not using the gun to its full potential, I suggest…",
			"<r2>Wrrrr!", "<l3>If this keeps up we wont get anywhere. Can you...",
			"<r2>Yes I can. Can you please stop.",
			"<l3>Mines everywhere….mines and tanks…",
			"<r2>What's going on Vinc, are your circuits overheating? He, he, he ...",
			"<l1>Good thing you're here. You’re taking me with you.",
			"<r2>Vinc - please roll out the red carpet...",
			"<l3>Of course, did I maybe forgot to mention that we are surrounded?",
			"<l1>We're almost there. The lab is behind that reactor.",
			"<l0>%N we have sent reinforcements your way. Good Luck!",
			"<l3>And to think things looked so good...",
			"<r2>Here he goes again. What a robot.", "<r2>Uff, that was close!",
			"<l0>%N, you are no longer a cadet. You are being promoted for a perfect mission.",
			"<l0>%N, you are no longer a cadet. You are being promoted for a perfect mission.",
			"<l3>Can nobody see that I'm charred?",
			"<l1>Good thing project HUMANO never got into the hands of terrorists.",
			"<l0>Lets meet at the base, new missions await.", "<r2>Yes sir!",
			"<l3>Somebody do something, I'm starting to smoke...!", };

	/**
	 * Mission texts.
	 */
	public static final String[] missionTexts = {
			"%N!, your mission is to reach the lab in the city.",
			"Communications error...",
			"You must reach the first bridge leading to the city of Fetto.",
			"Reach the city - our agent should be in place. Get in touch with him.",
			"Neutralize the rebels and contact our agent.",
			"Good work cadet %N. You must now reach the second the second part of the city.",
			"Considering the critical situation we are sending in extra forces. Continue your mission %N.",
			"Sensors are detecting a high concentration of enemy forces at the next bride. Caution advised cadet %N.",
			"Our forces are taking the rest of the city. You must take control of the lab at all costs.", };

	/**
	 * Cue positions.
	 */
	private static int[] cueTimes;

	/**
	 * Command indices per cue.
	 */
	private static byte[][] cueData;

	/**
	 * Commands.
	 */
	private static byte[][] cueCommands;

	/**
	 * Next cue index.
	 */
	private static int cueIndex;

	/**
	 * Running cue index.
	 */
	private static int activeCue;

	/**
	 * Current command index.
	 */
	private static int cueStep;

	/**
	 * Pending actions.
	 */
	private static int pendingCueCount;

	// ///////////////////////////////////////////////////////

	/**
	 * Background image per stage.
	 */
	private static final int[] stageBackgrounds = { 4, 4, 4, 5, 6,
			5, 6, 5, 6, };

	/**
	 * Level width in tiles, read as the first unsigned short of the stage's tile resource.
	 */
	public static int levelWidth;

	/**
	 * Level height in tiles, read right after the width.
	 */
	public static int levelHeight;

	/**
	 * Row-major tile bytes of the current stage, levelWidth * levelHeight long. setMapData points
	 * mapData at this array and clearMapData drops only that pointer, so a resumed game can attach
	 * it again.
	 */
	public static byte[] levelTiles;

	/**
	 * Image resource id of the current stage's background, taken from stageBackgrounds in
	 * loadStage and drawn behind every map tile.
	 */
	public static int backgroundId;

	// ///////////////////////////////////////////////////////

	/**
	 * Screen types.
	 */
	private static final int[] screenTypes = new int[8];

	// ///////////////////////////////////////////////////////

	/**
	 * Menu title image.
	 */
	private static int menuTitleId;

	/**
	 * Soft key texts.
	 */
	private static String[] menuLabels = new String[2];

	/**
	 * Soft key actions.
	 */
	private static int[] menuActions = new int[2];

	/**
	 * Number of dialogs created so far.
	 */
	private static int dialogCount;

	/**
	 * Soft key menu slot of the open dialog.
	 */
	private static int dialogMenuId = IDLE;

	/**
	 * Dialog title.
	 */
	private static String dialogTitle;

	/**
	 * Dialog content slot.
	 */
	private static int dialogContentId = IDLE;

	// ///////////////////////////////////////////////////////

	/**
	 * Message lines.
	 */
	private static String[] wrappedLines;

	/**
	 * Typing position.
	 */
	private static int scrollLine;

	/**
	 * Number of characters of line scrollLine already typed into the game message box.
	 */
	private static int scrollChar;

	/**
	 * First visible message line. It follows the typing while lines are still being typed and is
	 * moved by up and down keys afterwards.
	 */
	private static int scrollTop;

	// ///////////////////////////////////////////////////////

	/**
	 * List items.
	 */
	private static String[] listItems;

	/**
	 * List actions.
	 */
	private static int[] listValues;

	/**
	 * Current selection.
	 */
	private static int listSelection;

	/**
	 * Current scroll offset.
	 */
	private static int listScroll;

	// ///////////////////////////////////////////////////////

	private static int listX;

	/**
	 * Top of the list area, set by setListBounds during layout.
	 */
	private static int listY;

	/**
	 * Width of the list area; items are centred at listX + listWidth / 2.
	 */
	private static int listWidth;

	/**
	 * Height of the list area, used to spread the visible rows evenly.
	 */
	private static int listHeight;

	// ///////////////////////////////////////////////////////

	private static int textX;

	/**
	 * Top of the scrolling text area before the arrow margin is applied.
	 */
	private static int textY;

	/**
	 * Wrap width of the scrolling text, also used to centre images and right-align scores.
	 */
	private static int textWidth;

	/**
	 * Full height of the scrolling text area, including the room for arrows.
	 */
	private static int textHeight;

	/**
	 * Top of the text viewport: textY, or 7 pixels lower when the text overflows and the up arrow
	 * needs room.
	 */
	private static int clipY;

	/**
	 * Height of the text viewport, 14 pixels less than textHeight when arrows are shown. It is
	 * also the page size used by pageDown.
	 */
	private static int clipHeight;

	/**
	 * Hint text.
	 */
	private static String hintText;

	/**
	 * Hint action.
	 */
	private static int hintAction;

	// ///////////////////////////////////////////////////////

	/**
	 * Text.
	 */
	private static String scrollText;

	/**
	 * Text lines.
	 */
	private static String[] scrollTextLines;

	/**
	 * Scroll position.
	 */
	private static int scrollPos;

	/**
	 * Maximum scrolling.
	 */
	private static int scrollMax;

	// ///////////////////////////////////////////////////////

	/**
	 * Letters for keypad keys.
	 */
	private static final String[] keypadLetters = { " 0", ".,1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", };

	/**
	 * Maximum name length.
	 */
	private static int maxNameLength;

	/**
	 * Name.
	 */
	private static StringBuffer nameBuffer;

	/**
	 * Current index inside the name.
	 */
	private static int cursorPos;

	/**
	 * Current idle time.
	 */
	private static int idleTicks;

	/**
	 * Animation counter.
	 */
	private static int blinkTicks;

	/**
	 * Action to execute after pressing SOFT1.
	 */
	private static int nameSubmitAction;

	// ///////////////////////////////////////////////////////

	private static int nameX;

	/**
	 * Top of the name line, centred vertically in the layout area by setNameLayout.
	 */
	private static int nameY;

	/**
	 * Width in which the name is centred.
	 */
	private static int nameWidth;

	/**
	 * Font height captured at layout time and used for the vertical centring of the name.
	 */
	private static int charHeight;

	/**
	 * Number of live effects, kept packed at the front of effects; entries from effectCount
	 * onwards are free for reuse.
	 */
	private static int effectCount;

	/**
	 * Pool of 24 reusable sprite objects for shots and other short-lived effects, created per
	 * stage by createEffectPool.
	 */
	private static GameSprite[] effects;

	/**
	 * Count of kind 0 effects spawned, the denominator of getAccuracy.
	 */
	private static int shotsFired;

	/**
	 * Count of kind 0 shots that hit a sprite, the numerator of getAccuracy.
	 */
	private static int hitsScored;

	/**
	 * Animation index per explosion slot, with -1 marking a free slot; 8 slots are created by
	 * createExplosionPool.
	 */
	private static int[] explosionAnims;

	/**
	 * Explosion x in screen pixels, already centred on the sheet width.
	 */
	private static int[] explosionX;

	/**
	 * Explosion y in screen pixels, already lifted by the sheet height.
	 */
	private static int[] explosionY;

	/**
	 * Current frame within each explosion's animation.
	 */
	private static int[] explosionFrame;

	/**
	 * Camera position in world units, 256 per tile, which scaleX turns into pixels at 16 per tile.
	 */
	private static int cameraX;

	/**
	 * Position the camera eases toward. updateGame only ever raises it, so the view never scrolls
	 * back.
	 */
	private static int cameraGoal;

	// ///////////////////////////////////////////////////////

	/**
	 * Main menu labels.
	 */
	private static final String[] mainMenuLabels = { "Resume", "New Game", "Gadgets", "High Scores", "Settings", "Help", "Credits", "Quit", };

	/**
	 * Main menu items.
	 */
	private static final int[] mainMenuOrder = { 0, 2, 1, 3, 4, 5, 6, 7 };

	/**
	 * Settings ids.
	 */
	private static final int[] settingsValueIds = { 10, 11, 12 };

	// ///////////////////////////////////////////////////////

	private static int mainMenuId;

	/**
	 * Slot of the settings list, so fillSettingsMenu can refresh its labels in place.
	 */
	private static int settingsMenuId;

	/**
	 * Slot of the name entry, read when the nick is saved.
	 */
	private static int nickMenuId;

	/**
	 * Main menu list scroll, saved when the main menu is left and restored when a sub-screen
	 * returns to it.
	 */
	private static int savedMenuScroll;

	/**
	 * 0 for the winning ending and 1 for the losing one; showFinalScore reuses it to pick the same
	 * title.
	 */
	private static int endingType;

	/**
	 * Code of the screen that opened a shared screen: 1 main menu, 2 settings, 7 new game, 11
	 * ending, 12 final score. handleMenuAction reads it to decide where to return.
	 */
	private static int openedFrom;

	/**
	 * Mission flow: 0 none, 1 briefing, 2 playing, 3 debriefing. Any nonzero value makes
	 * isGameInProgress true and offers Resume.
	 */
	private static int flowState;

	/**
	 * Zero-based mission number, 0 to 8. It selects briefing text, stage resources and the
	 * background.
	 */
	public static int missionIndex;

	/**
	 * Number of missions unlocked by completing them; it is the only value written to the save
	 * game.
	 */
	private static int highestMission;

	/**
	 * Score of the current run, reset by beginMission and raised by addPoints and completeMission.
	 */
	private static int points;

	/**
	 * The player's sprite, replaced with a new object by startLevel.
	 */
	public static GameSprite player;

	/**
	 * Camera position copied each tick while no cue runs; getMaxCamera measures its right limit
	 * from here.
	 */
	private static int cameraLeft;

	/**
	 * Slot of the game view, so cue messages can be shown on it.
	 */
	public static int gameScreenId;

	/**
	 * Charge bar colours.
	 */
	private static final int[] lineColors = { 0xff3119, 0xfff200, 0xa5a5ff, 0x00ffff };

	/**
	 * Maximum charge.
	 */
	private static final int[] weaponMaxCharge = { 10000, 10000, 10000, 10000 };

	/**
	 * Sound resource per weapon.
	 */
	private static final int[] weaponSounds = { 57, 58, 59, 59 };

	/**
	 * Active weapon.
	 */
	private static int activeWeapon;

	/**
	 * Unlock status.
	 */
	private static boolean[] weaponUnlocked;

	/**
	 * Weapon states: 0 = ready, 1 = recharging.
	 */
	private static int[] weaponStates;

	/**
	 * Charge levels.
	 */
	private static int[] weaponCharge;

	/**
	 * HUD animation frame.
	 */
	private static int animFrame;

	// ///////////////////////////////////////////////////////

	/**
	 * Sprites.
	 */
	private static GameSprite[] sprites;

	// ///////////////////////////////////////////////////////

	public MainMidlet() {
		// Runs before startApp; nothing else here needs an instance.
		instance = this;
	}

	/**
	 * Called when MIDlet is started. Checks whether the MIDlet have been
	 * already started and initialize/resumes the MIDlet.
	 */
	public final void startApp() {
		// The first start builds the canvas and begins the startup loading; later calls after a
		// pause only resume its loop. The canvas stays current: setting it again makes the host
		// send showNotify and then hideNotify, which would pause the loop once more.
		if (canvas == null) {
			// Loading starts before the canvas exists. beginLoading runs step 0, which in every
			// mode only counts steps, so no drawing or screen is needed yet.
			beginLoading(0);
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			// Started only after the canvas is current, so the first frames go to a displayed
			// canvas.
			canvas.startThread();
		} else {
			// A later startApp is a resume after pauseApp; the canvas and all static state are
			// kept.
			canvas.resume();
		}
	}

	/**
	 * Called when MIDlet is paused.
	 */
	public final void pauseApp() {
		// pauseApp can come before the first startApp has built the canvas, hence the null check.
		if (canvas != null)
			canvas.pause();
	}

	public static final void exit() {
		// destroyApp stops the canvas thread and saves progress before the platform is told the
		// MIDlet is gone.
		instance.destroyApp(false);
		instance.notifyDestroyed();
	}

	/**
	 * Called to signal the MIDlet to terminate.
	 * 
	 * @param unconditional
	 *            if true, then the MIDlet has to be unconditionally terminated
	 *            and all resources has to be released.
	 */
	public final void destroyApp(final boolean unconditional) {
		// Null when the MIDlet is destroyed before it was ever started.
		if (canvas != null)
			canvas.stopThread();
		// Progress is written even when no canvas ran; with no load, highestMission is 0.
		saveGame();
	}

	/**
	 * Switches the game state.
	 * 
	 * @param newState
	 *            new game state
	 */
	public static final void setState(final int newState) {
		// Takes effect on the next update and paint; nothing else is reset here.
		state = newState;
	}

	/**
	 * Draws the game graphics.
	 * 
	 * @param graphics
	 *            graphics
	 */
	public static final void paintScreen(final Graphics graphics) {
		// The cheat message is painted after the state so it covers whatever screen is shown.
		paintState(graphics, state);
		paintCheatOverlay(graphics);
	}

	/**
	 * Draws the given game state.
	 * 
	 * @param graphics
	 *            graphics
	 * @param currentState
	 *            game state
	 */
	public static final void paintState(final Graphics graphics,
			final int currentState) {
		// Any other state value, such as the initial 0, draws nothing.
		if (currentState == LOADING)
			paintLoading(graphics);
		else if (currentState == 2)
			paintCurrentScreen(graphics);
	}

	/**
	 * Called when the user presses a key.
	 * 
	 * @param key
	 *            key code
	 */
	public static final void handleKey(final int key) {
		// Cheat sequences are tracked before the screen sees the key, and only in state 2, so key
		// presses during loading count toward nothing.
		if (state == 2) {
			checkCheatCombo(key);
			handleScreenKey(key);
		}
	}

	/**
	 * Updates the game state.
	 */
	public static final void updateState() {
		// One loader step or one screen tick per call; other states do nothing.
		if (state == LOADING)
			updateLoading();
		else if (state == 2)
			updateScreen();
	}

	/**
	 * Called when the user presses a soft key.
	 * 
	 * @param key
	 *            soft key index
	 */
	public static final void handleAuxKey(final int key) {
		// Soft keys are ignored while loading.
		if (state == 2)
			handleScreenAux(key);
	}

	/**
	 * Saves game status.
	 */
	public static final void saveGame() {
		// The old save is removed first: record 1 is deleted, then the whole store, with every
		// failure ignored, so the new record is added to a fresh store and gets record id 1, which
		// loadGame reads.
		try {
			RecordStore store = null;
			try {
				(store = RecordStore.openRecordStore("SaveGameStore", false))
						.deleteRecord(1);
				store.closeRecordStore();
			} catch (final Exception e) {
				// If opening failed, store is still null; the exception from closing it is
				// swallowed here like any other.
				try {
					store.closeRecordStore();
				} catch (final Exception e2) {
				}
			}
			// Fails quietly when the store does not exist.
			RecordStore.deleteRecordStore("SaveGameStore");
		} catch (final Exception e) {
		}
		// isSaveAllowed returns true in this code, so a save always follows the delete.
		if (isSaveAllowed()) {
			RecordStore store = null;
			try {
				final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				final DataOutputStream outStream = new DataOutputStream(byteStream);
				// writeProgress writes a single int; loadGame must read the same layout through
				// readProgress.
				writeProgress(outStream);
				outStream.close();
				final byte[] bytes = byteStream.toByteArray();
				(store = RecordStore.openRecordStore("SaveGameStore", true))
						.addRecord(bytes, 0, bytes.length);
				store.closeRecordStore();
			} catch (final Exception e) {
				try {
					store.closeRecordStore();
				} catch (final Exception e2) {
				}
			}
		}
	}

	/**
	 * Loads game status.
	 */
	public static final void loadGame() {
		// Any failure, such as a missing store or record, leaves highestMission at its current
		// value.
		RecordStore store = null;
		try {
			final byte[] record = (store = RecordStore.openRecordStore(
					"SaveGameStore", false)).getRecord(1);
			final DataInputStream inStream = new DataInputStream(
					new ByteArrayInputStream(record));
			readProgress(inStream);
			inStream.close();
			store.closeRecordStore();
		} catch (final Exception e) {
			try {
				store.closeRecordStore();
			} catch (final Exception e2) {
			}
		}
	}

	/**
	 * Fills an array with a value.
	 * 
	 * @param array
	 *            array
	 * @param value
	 *            value
	 */
	public static final void fillArray(final int[] array, final int value) {
		// Fills from the last index down to 0 inside the loop header.
		for (int index = array.length; --index >= 0; array[index] = value)
			;
	}

	/**
	 * Loads an image from the given bytes.
	 * 
	 * @param slot
	 *            target slot
	 * @param data
	 *            image data
	 * @param offset
	 *            data offset
	 * @param length
	 *            data length
	 */
	private static final void loadImage(final int slot, final byte[] data,
			final int offset, final int length) {
		// imageInfo holds three rows of 14: the header marker at slot, the width at 14 + slot and
		// the height at 28 + slot.
		images[slot] = createImageFromBytes(data, offset, length);
		imageInfo[14 + slot] = images[slot].getWidth();
		imageInfo[28 + slot] = images[slot].getHeight();
	}

	/**
	 * Creates a mutable image.
	 * 
	 * @param slot
	 *            target slot
	 * @param width
	 *            image width
	 * @param height
	 *            image height
	 */
	private static final void createBlankImage(final int slot, final int width,
			final int height) {
		// Creates a mutable image whose graphics can be drawn into, as the scroll buffer is.
		images[slot] = Image.createImage(width, height);
		imageInfo[14 + slot] = images[slot].getWidth();
		imageInfo[28 + slot] = images[slot].getHeight();
		// -1 marks a mutable image; drawImage and drawImageAligned accept it like the two decoded
		// header values.
		imageInfo[0 + slot] = -1;
	}

	/**
	 * Loads an image. Only PNG and JPEG headers are accepted.
	 * 
	 * @param slot
	 *            target slot
	 * @param resId
	 *            resource id
	 */
	private static final void loadImageSlot(final int slot, final int resId) {
		// The first four bytes are read as a big-endian marker and stored even if they match
		// neither accepted value; only a match reads the whole resource and decodes it. If the
		// stream cannot be opened, the marker stays 0 and ensureImageLoaded will try again later.
		try {
			final InputStream stream = openResourceStream(resId);
			try {
				// The stream is closed before decoding because readResourceBytes opens the
				// resource again from the start.
				imageInfo[0 + slot] = readInt32(stream);
			} finally {
				stream.close();
			}
			// A stored marker that matches neither value leaves images[slot] null;
			// ensureImageLoaded then sees a nonzero marker and does not retry.
			if (imageInfo[0 + slot] == -1991225785
					|| imageInfo[0 + slot] == -2555936) {
				// readResourceBytes returns null on failure, and the resulting exception on
				// data.length is swallowed below.
				final byte[] data = readResourceBytes(resId);
				loadImage(slot, data, 0, data.length);
			}
		} catch (final Exception e) {
		}
	}

	/**
	 * Loads an image.
	 * 
	 * @param resId
	 *            resource id
	 */
	public static final int ensureImage(final int resId) {
		// The slot is the resource id itself, so only ids 0 to 13 fit the 14 image slots. Unlike
		// ensureImageLoaded, this reloads even if the slot is already filled.
		final int slot;
		loadImageSlot(slot = resId, resId);
		return slot;
	}

	/**
	 * Allocates a new image.
	 * 
	 * @param width
	 *            image width
	 * @param height
	 *            image height
	 */
	public static final int allocBlankImage(final int width, final int height) {
		// Slot 13 is the only blank-image slot, so a second allocation replaces the image made by
		// the first.
		createBlankImage(13, width, height);
		return 13;
	}

	/**
	 * Releases an image.
	 * 
	 * @param slot
	 *            image index
	 */
	public static final void releaseImage(final int slot) {
		// IDLE is skipped so releaseScrollTile can run before any buffer was made; resetting the
		// marker to 0 lets ensureImageLoaded load the slot again.
		if (slot != IDLE) {
			imageInfo[0 + slot] = 0;
			images[slot] = null;
		}
	}

	/**
	 * Gets the width of an image.
	 * 
	 * @param slot
	 *            image index
	 */
	public static final int getImageWidth(final int slot) {
		// Width recorded at load time, read without touching the Image object.
		return imageInfo[14 + slot];
	}

	/**
	 * Gets the height of an image.
	 * 
	 * @param slot
	 *            image index
	 */
	public static final int getImageHeight(final int slot) {
		return imageInfo[28 + slot];
	}

	/**
	 * Gets the image.
	 * 
	 * @param slot
	 *            image index
	 */
	public static final Image getImage(final int slot) {
		return images[slot];
	}

	/**
	 * Gets the graphics of an image.
	 * 
	 * @param slot
	 *            image index
	 */
	public static final Graphics getImageGraphics(final int slot) {
		// Also makes this image's graphics the active imageGraphics.
		return beginImageDraw(slot);
	}

	/**
	 * Draws an image.
	 * 
	 * @param slot
	 *            image index
	 * @param anchor
	 *            anchor
	 */
	public static final void drawImage(final int slot, final Graphics graphics,
			final int x, final int y, final int anchor) {
		// Accepted images use the platform anchor directly. Any other marker takes the
		// drawImageAligned path, whose own marker check then draws nothing.
		if (imageInfo[0 + slot] == -1991225785
				|| imageInfo[0 + slot] == -2555936 || imageInfo[0 + slot] == -1)
			graphics.drawImage(getImage(slot), x, y, anchor);
		else
			drawImageAligned(slot, graphics, 0, 0, imageInfo[14 + slot],
					imageInfo[28 + slot], 0, x, y, anchor);
	}

	/**
	 * Draws an image segment.
	 * 
	 * @param slot
	 *            image index
	 * @param sx
	 *            image segment x position
	 * @param sy
	 *            image segment y position
	 * @param sw
	 *            image segment width
	 * @param sh
	 *            image segment height
	 * @param transform
	 *            unused
	 * @param dx
	 *            target x position
	 * @param dy
	 *            target y position
	 * @param anchor
	 *            anchor
	 */
	public static final void drawImageAligned(final int slot,
			final Graphics graphics, final int sx, final int sy,
			final int sw, final int sh, final int transform, int dx, int dy,
			final int anchor) {
		// Anchor bits follow Graphics: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER. The shift uses
		// the full image size, not the segment size; for example, a 40 pixel wide image with
		// HCENTER at dx 64 starts at 44.
		if ((anchor & 8) != 0)
			dx -= imageInfo[14 + slot];
		else if ((anchor & 1) != 0)
			dx -= imageInfo[14 + slot] >> 1;
		if ((anchor & 32) != 0)
			dy -= imageInfo[28 + slot];
		else if ((anchor & 2) != 0)
			dy -= imageInfo[28 + slot] >> 1;
		// Only images that were created or decoded are drawn; the segment is cut out by
		// drawImageClipped.
		if (imageInfo[0 + slot] == -1
				|| imageInfo[0 + slot] == -1991225785
				|| imageInfo[0 + slot] == -2555936)
			drawImageClipped(graphics, getImage(slot), sx, sy, sw, sh, dx, dy);
	}

	/**
	 * Returns an image id, loading the image on first use.
	 * 
	 * @param resId
	 *            resource id
	 */
	public static final int ensureImageLoaded(final int resId) {
		// Marker 0 means the slot was never loaded or has been released, so loading happens at
		// most once until releaseImage.
		final int slot = resId;
		if (imageInfo[0 + slot] == 0)
			loadImageSlot(slot, resId);
		return slot;
	}

	// ///////////////////////////////////////////////////////

	/**
	 * Clears the active image.
	 */
	public static final void clearImageGraphics(final Graphics graphics) {
		// The argument is ignored; only the static reference to the active image graphics is
		// dropped.
		imageGraphics = null;
	}

	/**
	 * Draws to the given image.
	 * 
	 * @param slot
	 *            image index
	 */
	public static final Graphics beginImageDraw(final int slot) {
		// Graphics can only be obtained from a mutable image, such as one from allocBlankImage.
		imageGraphics = getImage(slot).getGraphics();
		return imageGraphics;
	}

	/**
	 * Draws an image segment.
	 * 
	 * @param image
	 *            image
	 * @param sx
	 *            image segment x position
	 * @param sy
	 *            image segment y position
	 * @param sw
	 *            image segment width
	 * @param sh
	 *            image segment height
	 * @param dx
	 *            target image x position
	 * @param dy
	 *            target image y position
	 */
	public static final void drawImageClipped(final Graphics graphics,
			final Image image, final int sx, final int sy, final int sw,
			final int sh, final int dx, final int dy) {
		// The current clip is saved so it can be restored after the segment is drawn.
		final int tempX = graphics.getClipX();
		final int tempY = graphics.getClipY();
		final int width = graphics.getClipWidth();
		final int height = graphics.getClipHeight();
		// Intersecting the clip with the target rectangle keeps the rest of the image from
		// showing.
		graphics.clipRect(dx, dy, sw, sh);
		// The whole image is drawn shifted by -sx, -sy with TOP|LEFT (20), so source point (sx,
		// sy) lands at (dx, dy); for example, sx 16 and dx 50 draw the image at x 34.
		graphics.drawImage(image, dx - sx, dy - sy, 20);
		// The caller's clip is put back, so nested calls such as those inside drawMapRegion keep
		// their own clip.
		graphics.setClip(tempX, tempY, width, height);
	}

	// ///////////////////////////////////////////////////////

	/**
	 * Fills a rectangle with a color.
	 * 
	 * @param x
	 *            rectangle x
	 * @param y
	 *            rectangle y
	 * @param w
	 *            rectangle width
	 * @param h
	 *            rectangle height
	 * @param color
	 *            color
	 */
	public static final void fillRect(final Graphics graphics, final int x,
			final int y, final int w, final int h, final int color) {
		// The colour stays set on the graphics after the call.
		graphics.setColor(color);
		graphics.fillRect(x, y, w, h);
	}

	/**
	 * Loads a font.
	 * 
	 * @param slot
	 *            font index
	 * @param face
	 *            font face
	 * @param style
	 *            font style
	 * @param size
	 *            font size
	 */
	public static final void loadFont(final int slot, final int face,
			final int style, final int size) {
		// fontInfo packs state at slot, spacing correction at 1 + slot and baseline at 2 + slot;
		// only slot 0 is used, so these are indices 0, 1 and 2.
		fonts[slot] = Font.getFont(face, style, size);
		// The correction is the width of two spaces minus twice one space width, the extra spacing
		// the font adds between characters; wrapWords adds it twice per gap.
		fontInfo[1 + slot] = fonts[slot].stringWidth("  ")
				- 2 * fonts[slot].charWidth(' ');
		// -1 marks a system font; every measuring and drawing method checks for it.
		fontInfo[0 + slot] = -1;
		fontInfo[2 + slot] = fonts[slot].getBaselinePosition();
	}

	/**
	 * Loads a font. If a font file exists it is only opened and closed,
	 * otherwise a system font is created.
	 * 
	 * @param slot
	 *            font index
	 * @param resId
	 *            resource id
	 */
	private static final void tryLoadFont(final int slot, final int resId) {
		// On an exception the state stays 0, so ensureFont tries again on its next call.
		try {
			final InputStream stream;
			if ((stream = openResourceStream(resId)) != null)
				stream.close();
			else
				loadDefaultFont(slot, resId);
		} catch (final Exception e) {
		}
	}

	/**
	 * Gets the width of a string for a specific font.
	 * 
	 * @param slot
	 *            font index
	 * @param text
	 *            string
	 */
	public static final int fontStringWidth(final int slot, final String text) {
		// Returns 0 before the font is loaded, so any wrapping done then sees every word as zero
		// wide.
		if (fontInfo[0 + slot] == -1)
			return fonts[slot].stringWidth(text);
		return 0;
	}

	/**
	 * Gets the width of a character for a specific font.
	 * 
	 * @param slot
	 *            font index
	 * @param ch
	 *            character
	 */
	public static final int fontCharWidth(final int slot, final char ch) {
		// Like fontStringWidth, gives 0 for a slot that has not been loaded.
		if (fontInfo[0 + slot] == -1)
			return fonts[slot].charWidth(ch);
		return 0;
	}

	/**
	 * Gets the height of rendered text for a specific font.
	 * 
	 * @param slot
	 *            font index
	 */
	public static final int fontHeight(final int slot) {
		// Also 0 for an unloaded slot, which would make line spacing collapse.
		if (fontInfo[0 + slot] == -1)
			return fonts[slot].getHeight();
		return 0;
	}

	/**
	 * Gets the spacing correction of a specific font.
	 * 
	 * @param slot
	 *            font index
	 */
	public static final int getSpaceCorrection(final int slot) {
		return fontInfo[1 + slot];
	}

	/**
	 * Gets the baseline position of a specific font.
	 * 
	 * @param slot
	 *            font index
	 */
	public static final int getFontBaseline(final int slot) {
		return fontInfo[2 + slot];
	}

	/**
	 * Draws a string.
	 * 
	 * @param slot
	 *            font index
	 * @param text
	 *            string
	 * @param x
	 *            x position
	 * @param y
	 *            y position
	 * @param anchor
	 *            anchor
	 */
	public static final void drawText(final int slot, final Graphics graphics,
			final String text, final int x, int y, int anchor) {
		// Nothing is drawn unless the slot holds a system font.
		if (fontInfo[0 + slot] == -1) {
			// drawString does not take VCENTER for text, so it is turned into TOP after moving y
			// up by half the font height. For example, with a 14 pixel font, y 63 and
			// HCENTER|VCENTER (3) become y 56 and TOP|HCENTER (17).
			if ((anchor & 2) != 0) {
				y -= fontHeight(slot) >> 1;
				anchor = anchor & ~2 | 16;
			}
			// The font is set on every call because other code may draw with the same graphics in
			// between.
			graphics.setFont(fonts[slot]);
			graphics.drawString(text, x, y, anchor);
		}
	}

	/**
	 * Returns a font id, loading the font on first use.
	 * 
	 * @param resId
	 *            resource id
	 */
	public static final int ensureFont(final int resId) {
		// Font slots are resource id minus 30, so resource 30 is the only font, in slot 0.
		final int slot = resId - 30;
		if (fontInfo[0 + slot] == 0)
			tryLoadFont(slot, resId);
		return slot;
	}

	// ///////////////////////////////////////////////////////

	public static final int readInt32(final InputStream stream) {
		// Big-endian: the first byte is the most significant. At end of stream read returns -1,
		// which & 255 turns into 255, so a short stream gives 0xFF bytes instead of an error.
		try {
			return (stream.read() & 255) << 24
					| (stream.read() & 255) << 16
					| (stream.read() & 255) << 8
					| stream.read() & 255;
		} catch (final Throwable thrown) {
			// The Throwable is passed on unchanged; the throw keyword lets the compiler see that
			// the method ends here.
			throw rethrowUnchecked(thrown);
		}
	}

	// ///////////////////////////////////////////////////////

	public static final Image createImageFromBytes(final byte[] data,
			final int offset, final int length) {
		// Decoding failures come out of Image.createImage as exceptions to the caller.
		return Image.createImage(data, offset, length);
	}

	// ///////////////////////////////////////////////////////

	public static final int alignX(int x, final int width,
			final int anchor) {
		// Same anchor bits as drawImageAligned: RIGHT subtracts the width and HCENTER half of it;
		// for example, x 64 with width 10 and HCENTER gives 59.
		if ((anchor & 8) != 0)
			x -= width;
		else if ((anchor & 1) != 0)
			x -= width / 2;
		return x;
	}

	public static final int alignY(int y, final int height,
			final int anchor) {
		// BOTTOM subtracts the full height and VCENTER half; TOP and BASELINE leave y unchanged.
		if ((anchor & 32) != 0)
			y -= height;
		else if ((anchor & 2) != 0)
			y -= height / 2;
		return y;
	}

	/**
	 * Gets the sine of an angle given in 1/256 degrees, scaled by 256.
	 */
	public static final int sinOf(final int angle) {
		// 92160 is 360 * 256, one full turn, so 64 * angle / 92160 picks one of 64 table steps,
		// and wrapValue folds negative and large angles into 0..63. For example, angle 23040 (90
		// degrees) gives index 16 and the value 256.
		return sineTable[wrapValue(64 * angle / 92160, 0, 64)];
	}

	/**
	 * Gets the cosine of an angle given in 1/256 degrees, scaled by 256.
	 */
	public static final int cosOf(final int angle) {
		// Adding a quarter turn (23040) shifts sine into cosine.
		return sinOf(angle + 23040);
	}

	// ///////////////////////////////////////////////////////

	private static final InputStream openResource(final String name) {
		// Absolute paths starting with "/" are looked up from the root of the application's
		// resources; a missing resource gives null.
		return resourcePaths.getClass().getResourceAsStream(name);
	}

	/**
	 * Reads one entry of a packed resource.
	 */
	private static final byte[] readSubResource(final String path,
			final int index) throws IOException {
		// A packed file starts with a table of 4-byte entries, each a 2-byte absolute start offset
		// and a 2-byte length. After reading entry index the stream is at index * 4 + 4, so the
		// second skip moves it to start; for index 2 it reads bytes 8 to 11 and then skips start -
		// 12.
		DataInputStream stream;
		(stream = new DataInputStream(openResource(path))).skip(index << 2);
		// Offsets and lengths are unsigned 16-bit, so a packed file and each entry stay under 64
		// KiB.
		final int start = stream.readUnsignedShort();
		final int length = stream.readUnsignedShort();
		stream.skip(start - (index << 2) - 4);
		final byte[] data = new byte[length];
		stream.readFully(data);
		stream.close();
		return data;
	}

	public static final InputStream openResourceStream(final int resId) {
		String path;
		// Paths in the form name:index refer to one entry of a packed file, served from memory;
		// others are opened directly.
		if ((path = resourcePaths[resId]).indexOf(':') != -1)
			return new ByteArrayInputStream(readResourceBytes(resId));
		else
			return openResource(path);
	}

	/**
	 * Returns null on any failure, so callers must expect null.
	 */
	public static final byte[] readResourceBytes(final int resId) {
		try {
			String path;
			// The part before the colon is the packed file path and the part after it is the entry
			// index, parsed as a decimal number.
			if ((path = resourcePaths[resId]).indexOf(':') != -1)
				return readSubResource(
						path.substring(0, path.indexOf(':')),
						Integer.parseInt(path.substring(path.indexOf(':') + 1)));
			final InputStream stream = openResourceStream(resId);
			final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			final byte[] buffer = new byte[256];
			int count;
			// read returns -1 at end of stream, which ends the loop; 0 would end it too.
			while ((count = stream.read(buffer, 0, buffer.length)) > 0)
				byteStream.write(buffer, 0, count);
			stream.close();
			return byteStream.toByteArray();
		} catch (final Exception e) {
			return null;
		}
	}

	// ///////////////////////////////////////////////////////

	/**
	 * Creates a standard font.
	 */
	public static final void loadDefaultFont(final int slot, final int resId) {
		// Only resource 30 has a built-in font: proportional, bold, medium.
		if (resId == 30)
			loadFont(slot, Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	}

	public static final void setPlayerName(final String name) {
		playerName = name;
	}

	public static final void toggleSound() {
		// Only the in-memory flag and playback change here; saveSettings must run for the change
		// to survive a restart.
		soundOn = !soundOn;
		setSoundEnabled(soundOn);
	}

	public static final void toggleVibra() {
		// Like toggleSound, this is not saved until saveSettings runs.
		vibraOn = !vibraOn;
		setVibraEnabled(vibraOn);
	}

	public static final boolean hasPlayerName() {
		// Both null and the empty string count as no name.
		if (playerName != null && playerName.length() > 0)
			return true;
		return false;
	}

	public static final void loadSettings() {
		// Defaults are set first so that a missing or unreadable record still leaves usable
		// values.
		soundOn = true;
		vibraOn = true;
		extrasUnlocked = false;
		playerName = "";
		RecordStore store = null;
		try {
			final byte[] record = (store = RecordStore.openRecordStore(
					"SettingsStore", false)).getRecord(1);
			// The store is closed before parsing because the record bytes are already in memory.
			store.closeRecordStore();
			final DataInputStream stream = new DataInputStream(
					new ByteArrayInputStream(record));
			// Field order must match saveSettings: UTF name, sound, vibration, extras. A truncated
			// record keeps the fields read before the failure.
			playerName = stream.readUTF();
			soundOn = stream.readBoolean();
			vibraOn = stream.readBoolean();
			extrasUnlocked = stream.readBoolean();
		} catch (final Exception e) {
			try {
				store.closeRecordStore();
			} catch (final Exception e2) {
			}
		}
		// Applied even when loading failed, so the sound and vibration gates always match the
		// flags.
		setSoundEnabled(soundOn);
		setVibraEnabled(vibraOn);
	}

	public static final void saveSettings() {
		RecordStore store = null;
		// Builds the record in memory first, so the store is only touched once the bytes are
		// ready.
		try {
			final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			final DataOutputStream outStream = new DataOutputStream(byteStream);
			outStream.writeUTF(playerName);
			outStream.writeBoolean(soundOn);
			outStream.writeBoolean(vibraOn);
			outStream.writeBoolean(extrasUnlocked);
			outStream.close();
			final byte[] bytes = byteStream.toByteArray();
			// Record 1 is overwritten when it exists; otherwise the first record is added, which
			// in a new store gets id 1.
			if ((store = RecordStore.openRecordStore("SettingsStore", true))
					.getNumRecords() >= 1)
				store.setRecord(1, bytes, 0, bytes.length);
			else
				store.addRecord(bytes, 0, bytes.length);
			store.closeRecordStore();
		} catch (final Exception e) {
			try {
				store.closeRecordStore();
			} catch (final Exception e2) {
			}
		}
	}

	// ///////////////////////////////////////////////////////

	/**
	 * Tracks typed keys and triggers a cheat when a sequence completes.
	 */
	public static final void checkCheatCombo(final int key) {
		// Each sequence has its own progress counter and is checked against every key. A key that
		// does not match resets that sequence to 0 and is not counted as a new start, so for 5 3 8
		// 3 5 7, pressing 5 3 5 leaves progress 0 and 5 must be pressed again.
		for (int index = cheatSequences.length; --index >= 0;)
			if (cheatSequences[index][cheatProgress[index]] == key) {
				if (++cheatProgress[index] == cheatSequences[index].length) {
					// Reset before acting, so the same code can be entered again straight away.
					cheatProgress[index] = 0;
					// The first two sequences toggle a flag. The third acts only when
					// tryWinLevelCheat accepts it, and otherwise the feedback message is skipped.
					if (index < 2)
						toggleCheat(index);
					else if (!tryWinLevelCheat(index))
						continue;
					// The message shows the cheat's name for 12 painted frames.
					activeCheat = index;
					cheatTimer = 12;
				}
			} else
				cheatProgress[index] = 0;
	}

	/**
	 * Draws the cheat feedback message.
	 */
	public static final void paintCheatOverlay(final Graphics graphics) {
		// The timer is counted down in paint, not update, so it counts frames actually drawn.
		if (cheatTimer > 0) {
			--cheatTimer;
			// Blanks the 128 by 127 screen so the message is readable over any screen.
			fillRect(graphics, 0, 0, 128, 127, 0);
			final StringBuffer buffer = new StringBuffer(cheatNames[activeCheat]);
			// Only the two toggle cheats show On or Off; the third shows just its name.
			if (activeCheat < 2)
				buffer.append(' ').append(cheatEnabled[activeCheat] ? "On" : "Off");
			graphics.setColor(0xffffff);
			// 64, 63 with anchor 65 (BASELINE|HCENTER) puts the text in the middle of the screen.
			drawText(ensureFont(30), graphics, buffer.toString(), 64, 63, 65);
		}
	}

	/**
	 * Returns whether given cheat is enabled.
	 */
	public static final boolean isCheatEnabled(final int index) {
		return cheatEnabled[index];
	}

	private static final boolean tryWinLevelCheat(final int index) {
		// Accepted only while the game view is shown (mode 5, set by openGameScreen); it ends the
		// mission at once.
		if (getGameMode() == 5 && index == 2) {
			completeMission();
			return true;
		}
		return false;
	}

	private static final void toggleCheat(final int index) {
		// Flipping lets the same sequence switch the cheat off again.
		cheatEnabled[index] = !cheatEnabled[index];
	}

	// ///////////////////////////////////////////////////////

	private static final void loadAnimTable(final int index,
			final InputStream stream) throws IOException {
		// Layout: entry count N, frame byte count M, then N pairs of unsigned shorts (frame count,
		// start offset into the frame bytes), then M frame bytes.
		final DataInputStream dataStream = new DataInputStream(stream);
		animEntries[index] = new short[dataStream.readUnsignedShort() << 1];
		animFrames[index] = new byte[dataStream.readUnsignedShort()];
		// Values are stored in shorts, so offsets above 32767 would turn negative.
		for (int i = 0; i < animEntries[index].length; i++)
			animEntries[index][i] = (short) dataStream.readUnsignedShort();
		dataStream.readFully(animFrames[index]);
	}

	private static final void loadAnimTableRes(final int slot,
			final int resId) {
		try {
			final InputStream stream = openResourceStream(resId);
			loadAnimTable(slot, stream);
			stream.close();
		} catch (final Exception e) {
		}
	}

	public static final int getAnimLength(final int index, final int i) {
		// Pairs are stored flat, so entry i's frame count is at 2 * i.
		return animEntries[index][i << 1];
	}

	public static final int getAnimFrame(final int index, final int i,
			final int offset) {
		// The start offset at 2 * i + 1 plus the step gives the frame byte. For example, with
		// entries {3, 0, 2, 3} and frames {5, 6, 7, 1, 2}, entry 1 step 1 reads frames[4], which
		// is 2.
		return animFrames[index][animEntries[index][(i << 1) + 1] + offset];
	}

	/**
	 * Table slots are resource id minus 22, so resources 22 to 29 fill slots 0 to 7.
	 */
	public static final int ensureAnimTable(final int resId) {
		// Animation table slots are resource id minus 22, covering resources 22..29 in 8 slots.
		final int slot = resId - 22;
		// A null table means it has not been loaded; a failed load leaves it null, so the next
		// call tries again.
		if (animEntries[slot] == null)
			loadAnimTableRes(slot, resId);
		return slot;
	}

	// ///////////////////////////////////////////////////////

	private static final void loadFrameSet(final int index,
			final DataInputStream stream, final int count) {
		// Each call appends one frame set: count images, four shorts per frame (width, height, x
		// offset, y offset) and one int tag. The existing lengths are taken first so the new data
		// goes right after the old.
		try {
			final int imageOffset = frameImages[index] != null ? frameImages[index].length
					: 0;
			final int boxOffset = frameBoxes[index] != null ? frameBoxes[index].length
					: 0;
			final int offsetOffset = frameOffsets[index] != null ? frameOffsets[index].length
					: 0;
			// The first set creates the arrays; later sets copy into grown arrays, so frame
			// numbers from earlier sets keep their meaning.
			if (frameImages[index] == null) {
				frameImages[index] = new Image[count];
				frameBoxes[index] = new short[count << 2];
				frameOffsets[index] = new int[1];
			} else {
				final Image[] newImages = new Image[imageOffset + count];
				System.arraycopy(frameImages[index], 0, newImages, 0,
						imageOffset);
				frameImages[index] = newImages;
				final short[] newBoxes = new short[boxOffset + (count << 2)];
				System.arraycopy(frameBoxes[index], 0, newBoxes, 0, boxOffset);
				frameBoxes[index] = newBoxes;
				final int[] newOffsets = new int[offsetOffset + 1];
				System.arraycopy(frameOffsets[index], 0, newOffsets, 0,
						offsetOffset);
				frameOffsets[index] = newOffsets;
			}
			// The set's tag goes at index offsetOffset, the number of earlier sets, so tag i
			// belongs to set i.
			frameOffsets[index][offsetOffset] = stream.readInt();
			for (int i = 0; i < count; i++) {
				// Per frame: signed byte x offset, signed byte y offset, int image length, then
				// the image bytes.
				frameBoxes[index][boxOffset + (i << 2) + 2] = stream.readByte();
				frameBoxes[index][boxOffset + (i << 2) + 3] = stream.readByte();
				final byte[] data = new byte[stream.readInt()];
				stream.readFully(data);
				frameImages[index][imageOffset + i] = createImageFromBytes(
						data, 0, data.length);
				// Width and height come from the decoded image, not from the stream.
				frameBoxes[index][boxOffset + (i << 2) + 0] = (short) frameImages[index][imageOffset + i]
						.getWidth();
				frameBoxes[index][boxOffset + (i << 2) + 1] = (short) frameImages[index][imageOffset + i]
						.getHeight();
			}
		} catch (final Throwable thrown) {
			// Any failure, including a bad image, is passed on unchanged to the caller.
			throw rethrowUnchecked(thrown);
		}
	}

	/**
	 * Reads the header that follows the marker: frames per set, then sheet width and height.
	 */
	private static final void loadSpriteSheet(final int index,
			final InputStream stream) throws IOException {
		final DataInputStream dataStream;
		// Every set in this sheet has the same frame count, which findFrameOffset relies on.
		final int frameCountPerSet = (dataStream = new DataInputStream(stream)).readUnsignedShort();
		// spriteSheetInfo holds three rows of 9: marker at index, width at 9 + index, height at 18
		// + index.
		spriteSheetInfo[9 + index] = dataStream.readUnsignedShort();
		spriteSheetInfo[18 + index] = dataStream.readUnsignedShort();
		// Sets follow for as long as each is introduced by the fixed tag. Reaching the end of the
		// stream throws EOFException, which loadSpriteSheetRes swallows while keeping the sets
		// already read.
		while (dataStream.readInt() == 1178878292)
			loadFrameSet(index, dataStream, frameCountPerSet);
	}

	/**
	 * Loads a sprite sheet.
	 * 
	 * @param index
	 *            sheet index
	 * @param resId
	 *            resource id
	 */
	private static final void loadSpriteSheetRes(final int index,
			final int resId) {
		// The marker is stored before the sheet is read, so ensureSheet does not try again even if
		// reading fails later.
		try {
			final InputStream stream = openResourceStream(resId);
			try {
				spriteSheetInfo[0 + index] = readInt32(stream);
				if (spriteSheetInfo[0 + index] == 1397772851)
					loadSpriteSheet(index, stream);
			} finally {
				// Closed in finally so the resource is released even when parsing throws.
				stream.close();
			}
		} catch (final Exception e) {
		}
	}

	// ///////////////////////////////////////////////////////

	public static final void drawFrame(final int index, final Graphics graphics,
			final int frame, final int x, final int y) {
		// The frame's stored offset is subtracted so (x, y) is the frame's anchor point, not its
		// top-left corner.
		final int drawX = x - frameBoxes[index][(frame << 2) + 2];
		final int drawY = y - frameBoxes[index][(frame << 2) + 3];
		graphics.drawImage(frameImages[index][frame], drawX, drawY, 20);
	}

	/**
	 * Maps a frame to its copy in the frame set stored for a direction.
	 */
	private static final int findFrameOffset(final int index, final int base,
			final int offset) {
		// Looks for the set whose tag equals offset. Set i starts at frame i * total / sets, so
		// with 2 sets of 10 frames and tags {0, 2}, frame 3 in direction 2 maps to 13. With no
		// matching tag the frame is returned unchanged.
		int i = frameOffsets[index].length;
		while (--i >= 0)
			if (frameOffsets[index][i] == offset)
				return base + i * frameImages[index].length
						/ frameOffsets[index].length;
		return base;
	}

	/**
	 * Draws a frame.
	 * 
	 * @param index
	 *            sheet index
	 * @param frame
	 *            frame index
	 * @param x
	 *            x position
	 * @param y
	 *            y position
	 * @param dir
	 *            direction
	 */
	public static final void drawAnimFrame(final int index,
			final Graphics graphics, final int frame, final int x, final int y,
			final int dir) {
		// A nonzero direction picks the copy from the set tagged with it. The position is moved by
		// the difference between the transformed and the plain offsets, then the copy is drawn by
		// the direction 0 branch at its own offset.
		if (dir != 0)
			drawAnimFrame(
					index,
					graphics,
					findFrameOffset(index, frame, dir),
					x - getFrameOffsetX(index, frame, dir)
							+ getFrameOffsetX(index, frame, 0),
					y - getFrameOffsetY(index, frame, dir)
							+ getFrameOffsetY(index, frame, 0), 0);
		else {
			// Direction 0 subtracts the frame's own offset and draws the image as stored.
			final int drawX = x - getFrameOffsetX(index, frame, dir);
			final int drawY = y - getFrameOffsetY(index, frame, dir);
			graphics.drawImage(frameImages[index][frame], drawX, drawY, 20);
		}
	}

	/**
	 * Gets the frame width of a transformed frame.
	 * 
	 * @param index
	 *            sheet index
	 * @param frame
	 *            frame index
	 * @param dir
	 *            direction
	 */
	public static final int getFrameWidth(final int index, final int frame,
			final int dir) {
		// Directions 4 to 7 swap width and height; all others keep the stored box.
		switch (dir) {
		case 4:
		case 5:
		case 6:
		case 7:
			// Stored height, returned as the width for the swapped directions.
			return frameBoxes[index][(frame << 2) + 1];
		default:
			return frameBoxes[index][(frame << 2) + 0];
		}
	}

	/**
	 * Gets the frame height of a transformed frame.
	 * 
	 * @param index
	 *            sheet index
	 * @param frame
	 *            frame index
	 * @param dir
	 *            direction
	 */
	public static final int getFrameHeight(final int index, final int frame,
			final int dir) {
		switch (dir) {
		case 4:
		case 5:
		case 6:
		case 7:
			return frameBoxes[index][(frame << 2) + 0];
		default:
			return frameBoxes[index][(frame << 2) + 1];
		}
	}

	/**
	 * Gets the x offset of a transformed frame.
	 * 
	 * @param index
	 *            sheet index
	 * @param frame
	 *            frame index
	 * @param dir
	 *            direction
	 */
	public static final int getFrameOffsetX(final int index, final int frame,
			final int dir) {
		// Reads the frame's box once; each direction combines these values differently.
		final short offX = frameBoxes[index][(frame << 2) + 2];
		final short offY = frameBoxes[index][(frame << 2) + 3];
		final short boxW = frameBoxes[index][(frame << 2) + 0];
		final short boxH = frameBoxes[index][(frame << 2) + 1];
		switch (dir) {
		// Directions 2 and 3 mirror the offset across the sheet width. For example, sheet width
		// 32, box width 20 and offX 4 give -(32 - 20 + 4) = -16.
		case 2:
		case 3:
			return -(spriteSheetInfo[9 + index] - boxW + offX);
		case 4:
		case 6:
			// Swapped directions take the y offset as the x offset.
			return offY;
		case 5:
		case 7:
			return -(spriteSheetInfo[18 + index] - boxH + offY);
		default:
			return offX;
		}
	}

	/**
	 * Gets the y offset of a transformed frame.
	 * 
	 * @param index
	 *            sheet index
	 * @param frame
	 *            frame index
	 * @param dir
	 *            direction
	 */
	public static final int getFrameOffsetY(final int index, final int frame,
			final int dir) {
		// Same box fields as getFrameOffsetX, read for the vertical result.
		final short offX = frameBoxes[index][(frame << 2) + 2];
		final short offY = frameBoxes[index][(frame << 2) + 3];
		final short boxW = frameBoxes[index][(frame << 2) + 0];
		final short boxH = frameBoxes[index][(frame << 2) + 1];
		switch (dir) {
		// Directions 1 and 3 mirror vertically across the sheet height, as 2 and 3 mirror
		// horizontally in getFrameOffsetX.
		case 1:
		case 3:
			return -(spriteSheetInfo[18 + index] - boxH + offY);
		case 4:
		case 5:
			return offX;
		// Directions 6 and 7 take the mirrored x offset as their y offset.
		case 6:
		case 7:
			return -(spriteSheetInfo[9 + index] - boxW + offX);
		default:
			return offY;
		}
	}

	/**
	 * Sheet width from the header; spawnExplosion centres explosions with it.
	 */
	public static final int getSheetWidth(final int index) {
		return spriteSheetInfo[9 + index];
	}

	/**
	 * Horizontal extent for a direction: the sheet height for the swapped directions 4 to 7.
	 */
	public static final int getSheetSpan(final int index, final int dir) {
		switch (dir) {
		case 4:
		case 5:
		case 6:
		case 7:
			return spriteSheetInfo[18 + index];
		default:
			return spriteSheetInfo[9 + index];
		}
	}

	/**
	 * Sheet height from the header; spawnExplosion lifts explosions by it.
	 */
	public static final int getSheetHeight(final int index) {
		return spriteSheetInfo[18 + index];
	}

	/**
	 * Vertical extent for a direction, the counterpart of getSheetSpan.
	 */
	public static final int getSheetSpanRotated(final int index, final int dir) {
		switch (dir) {
		case 4:
		case 5:
		case 6:
		case 7:
			return spriteSheetInfo[9 + index];
		default:
			return spriteSheetInfo[18 + index];
		}
	}

	// ///////////////////////////////////////////////////////

	public static final int ensureSheet(final int resId) {
		// Sheet slots are resource id minus 13, so resources 13 to 21 fill slots 0 to 8.
		final int slot = resId - 13;
		// Marker 0 means not yet tried; any stored marker, even one that did not match, stops
		// further attempts.
		if (spriteSheetInfo[0 + slot] == 0)
			loadSpriteSheetRes(slot, resId);
		return slot;
	}

	// ///////////////////////////////////////////////////////

	private static final void loadMidi(final int slot, final int resId) {
		try {
			// A failure leaves the player null; playMusic and stopMusic swallow the exception that
			// follows.
			musicPlayers[slot] = Manager.createPlayer(openResourceStream(resId), "audio/midi");
		} catch (final Exception e) {
		}
	}

	/**
	 * Loads a sound.
	 * 
	 * @param slot
	 *            sound index
	 * @param resId
	 *            resource id
	 */
	public static final void loadMusic(final int slot, final int resId) {
		try {
			loadMidi(slot, resId);
			// Marked loaded even if loadMidi failed quietly, so that resource is not tried again.
			musicLoaded[0 + slot] = 1;
		} catch (final Exception e) {
		}
	}

	/**
	 * Plays a sound.
	 * 
	 * @param musicId
	 *            sound index
	 * @param loops
	 *            number of loops
	 */
	public static final void playMusic(final int musicId, final int loops) {
		// When sound is off nothing is stopped or started, but the request is not queued either.
		if (soundEnabled)
			try {
				// Only one player is tracked as current; it is stopped before the next starts, so
				// two tracks never overlap through this method.
				if (currentMusic >= 0) {
					musicPlayers[currentMusic].stop();
					currentMusic = IDLE;
				}
				// A loop count of -1 repeats without end, which showTitle uses for the title
				// music.
				musicPlayers[musicId].setLoopCount(loops);
				musicPlayers[musicId].start();
				// Recorded only after start succeeds, so a failed start leaves no current player.
				currentMusic = musicId;
			} catch (final Exception e) {
			}
	}

	/**
	 * Plays a sound once.
	 * 
	 * @param musicId
	 *            sound index
	 */
	public static final void playMusicOnce(final int musicId) {
		playMusic(musicId, 1);
	}

	/**
	 * Stops a sound.
	 * 
	 * @param musicId
	 *            sound index
	 */
	public static final void stopMusic(final int musicId) {
		try {
			// A missing player throws, and that is swallowed here.
			musicPlayers[musicId].stop();
		} catch (final Exception e) {
		}
	}

	/**
	 * Enables sound.
	 * 
	 * @param enabled
	 *            sound is enabled
	 */
	public static final void setSoundEnabled(final boolean enabled) {
		// Gates playMusic only; already playing players are not stopped here.
		soundEnabled = enabled;
	}

	/**
	 * Returns a sound id, loading the sound on first use.
	 * 
	 * @param resId
	 *            resource id
	 */
	public static final int ensureMusic(final int resId) {
		// Sound slots are resource id minus 49, so resources 49 to 59 fill the 11 slots.
		final int slot = resId - 49;
		if (musicLoaded[0 + slot] == 0)
			loadMusic(slot, resId);
		return slot;
	}

	// ///////////////////////////////////////////////////////

	/**
	 * Splits a string on specific chars.
	 */
	public static final String[] splitString(final String text, final char separator) {
		// The part count is separators plus one. Text that ends in a separator leaves its last
		// part null, and an empty text gives one null part. drawTextLine and measureTextLine
		// treat a null line as a blank line.
		int count = 1;
		// One pass counts separators so the array can be sized before splitting; for "a\nb" the
		// count is 2.
		for (int index = text.length(); --index >= 0;)
			if (text.charAt(index) == separator)
				++count;
		final String[] parts = new String[count];
		int start = 0;
		int partIndex = 0;
		// Text ending in a separator stops here with the last part never assigned, which gives the
		// null part.
		while (start < text.length()) {
			int sep;
			if ((sep = text.indexOf(separator, start)) == -1) {
				// The last piece runs to the end of the text; for "a\nb" it is "b".
				parts[partIndex] = text.substring(start);
				break;
			}
			parts[partIndex] = text.substring(start, sep);
			start = sep + 1;
			++partIndex;
		}
		return parts;
	}

	// ///////////////////////////////////////////////////////

	/**
	 * Wraps a single paragraph.
	 */
	private static final String wrapWords(final String text, final int fontId, final int maxWidth) {
		// Greedy wrap of one paragraph. Words are separated by space, tab, CR or LF, and each line
		// holds as many words as fit within maxWidth.
		final StringBuffer buffer = new StringBuffer(text.length());
		// Added twice to a space's width, once on each side of the gap, to match the measured
		// spacing of the font.
		final int spaceCorrection = getSpaceCorrection(fontId);
		int lineWidth = 0;
		int wordEnd;
		for (int wordStart = 0; wordStart < text.length(); wordStart = wordEnd) {
			// Skips the whitespace before the next word.
			while (wordStart < text.length() && " \t\n\r".indexOf(text.charAt(wordStart)) != -1)
				++wordStart;
			if ((wordEnd = indexOfAnyChar(text, " \t\n\r", wordStart)) == -1)
				wordEnd = text.length();
			String word;
			int wordWidth;
			// A word wider than the line is cut one character at a time until it fits; the rest
			// becomes the next word, since the outer loop resumes at wordEnd.
			while (true) {
				word = text.substring(wordStart, wordEnd);
				if ((wordWidth = fontStringWidth(fontId, word)) <= maxWidth)
					break;
				--wordEnd;
			}
			// No gap before the first word of a line.
			final int gap = lineWidth > 0 ? fontCharWidth(fontId, ' ')
					+ 2 * spaceCorrection : 0;
			// For example, with maxWidth 112, a line at 100, a gap of 4 and a 10 pixel word give
			// 114, so the word starts a new line.
			if (lineWidth + gap + wordWidth > maxWidth) {
				buffer.append('\n');
				lineWidth = 0;
			}
			if (lineWidth > 0) {
				buffer.append(' ');
				lineWidth += gap;
			}
			buffer.append(word);
			lineWidth += wordWidth;
		}
		return buffer.toString();
	}

	/**
	 * Wraps a text, keeping its line breaks.
	 */
	public static final String wrapText(final String text, final int fontId,
			final int maxWidth) {
		// Wraps each paragraph between '\n' characters on its own and keeps the original breaks.
		final StringBuffer buffer = new StringBuffer(text.length());
		int newline;
		// The loop includes start == length so that text ending in '\n' still produces its
		// trailing empty paragraph.
		for (int start = 0; start <= text.length(); start = newline + 1) {
			if ((newline = text.indexOf(10, start)) == -1)
				newline = text.length();
			buffer.append(wrapWords(text.substring(start, newline), fontId,
					maxWidth));
			if (newline < text.length())
				buffer.append(text.charAt(newline));
		}
		return buffer.toString();
	}

	// ///////////////////////////////////////////////////////

	/**
	 * Gets the index of the first occurrence of any of the given chars.
	 */
	public static final int indexOfAnyChar(final String text, final String chars, final int from) {
		// Takes the earliest match among all the given chars, starting from text.length() as "not
		// found".
		int best = text.length();
		int index = chars.length();
		while (--index >= 0) {
			int found;
			if ((found = text.indexOf(chars.charAt(index), from)) > 0)
				best = Math.min(found, best);
		}
		// -1 when none of the chars occur.
		if (best < text.length())
			return best;
		return -1;
	}

	/**
	 * Finds and replaces all occurrences of a substring with an other.
	 */
	public static final String replaceAllText(final String text, final String target,
			final String replacement) {
		// No match returns the same string.
		int index;
		if ((index = text.indexOf(target)) < 0)
			return text;
		// Recurses on the text after each match, so replacement text is never scanned again; "%N
		// and %N" with "Ann" becomes "Ann and Ann".
		return new StringBuffer().append(text.substring(0, index)).append(replacement).append(replaceAllText(
				text.substring(index + target.length()), target, replacement)).toString();
	}

	/**
	 * Formats a string using parameters in the format "%1".
	 */
	public static final String formatText(final String text, final String[] args) {
		// "%%" is collapsed to "%" before arguments, so "Loading: %1%%" with "42" becomes
		// "Loading: 42%". A literal "%%1" therefore also ends up as an argument reference.
		String result = replaceAllText(text, "%%", "%");
		// Arguments are replaced from the last to the first, so "%10" is replaced before "%1"
		// could match its first two characters.
		for (int index = args.length; --index >= 0;)
			result = replaceAllText(
					result,
					new StringBuffer().append("%")
							.append(Integer.toString(index + 1)).toString(),
					args[index]);
		return result;
	}

	// ///////////////////////////////////////////////////////

	/**
	 * Sets up a sprite grid on an image.
	 * 
	 * @param slot
	 *            sprite index
	 * @param resId
	 *            image index
	 * @param columns
	 *            frames per row
	 * @param rows
	 *            frames per column
	 */
	private static final void setupSprite(final int slot, final int resId, final int columns, final int rows) {
		// spriteInfo holds six rows of 3: marker at slot, columns at 3 +, rows at 6 +, frame width
		// at 9 +, frame height at 12 + and image slot at 15 +.
		spriteInfo[15 + slot] = resId;
		spriteInfo[3 + slot] = columns;
		spriteInfo[6 + slot] = rows;
		// Frame size is the image size divided by the grid; for example, a 64 by 16 image cut into
		// 1 column and 2 rows gives 64 by 8 frames.
		spriteInfo[9 + slot] = getImageWidth(resId) / columns;
		spriteInfo[12 + slot] = getImageHeight(resId) / rows;
	}

	/**
	 * Loads a sprite.
	 * 
	 * @param slot
	 *            sprite index
	 * @param resId
	 *            resource id
	 */
	private static final void loadSprite(final int slot, final int resId) {
		try {
			final InputStream stream = openResourceStream(resId);
			// The marker is stored first, so ensureSprite stops retrying even if loading the image
			// fails.
			spriteInfo[0 + slot] = readInt32(stream);
			stream.close();
			// The image goes into the image slot with the same id as the resource, and its size
			// must already be recorded when setupSprite divides it.
			setupSprite(slot, ensureImage(resId), columnCounts[slot], rowCounts[slot]);
		} catch (final Exception e) {
		}
	}

	/**
	 * Gets the width of a sprite frame.
	 * 
	 * @param slot
	 *            sprite index
	 */
	public static final int getSpriteWidth(final int slot) {
		// Frame width from setupSprite; 0 until the sprite is loaded.
		return spriteInfo[9 + slot];
	}

	/**
	 * Gets the height of a sprite frame.
	 * 
	 * @param slot
	 *            sprite index
	 */
	public static final int getSpriteHeight(final int slot) {
		// Frame height from setupSprite; 0 until the sprite is loaded.
		return spriteInfo[12 + slot];
	}

	// ///////////////////////////////////////////////////////

	/**
	 * Draws sprite frame at the specified position.
	 * 
	 * @param slot
	 *            sprite index
	 * @param frame
	 *            frame index
	 * @param x
	 *            position
	 * @param y
	 *            position
	 */
	public static final void drawSpriteFrame(final int slot, final Graphics graphics, final int frame, final int x, final int y) {
		// Frames are numbered row by row. With 8 columns of 16 pixel frames, frame 10 is at source
		// x 32, y 16.
		final int srcX = frame % spriteInfo[3 + slot] * spriteInfo[9 + slot];
		final int srcY = frame / spriteInfo[3 + slot] * spriteInfo[12 + slot];
		// Anchor 0 sets none of the adjusting bits, so (x, y) is the frame's top-left corner.
		drawImageAligned(spriteInfo[15 + slot], graphics, srcX, srcY, spriteInfo[9 + slot], spriteInfo[12 + slot], 0, x, y, 0);
	}

	/**
	 * Fills an area with a pattern.
	 * 
	 * @param slot
	 *            sprite index
	 * @param x
	 *            position
	 * @param y
	 *            position
	 * @param w
	 *            area width
	 * @param h
	 *            area height
	 * @param frame
	 *            frame index
	 */
	public static final void fillSpritePattern(final int slot, final Graphics graphics, final int x, int y, final int w, int h, final int frame) {
		// The caller's clip is saved so it can be restored after tiling.
		final int tempX = graphics.getClipX();
		final int tempY = graphics.getClipY();
		final int width = graphics.getClipWidth();
		final int height = graphics.getClipHeight();
		// Clipping to the area cuts off the last column and row when the area is not a whole
		// number of frames.
		graphics.clipRect(x, y, w, h);
		while (h > 0) {
			int cx = x;
			// Frames are laid left to right until the width is covered, then the next row starts
			// one frame height lower.
			for (int remaining = w; remaining > 0; cx += spriteInfo[9 + slot]) {
				drawSpriteFrame(slot, graphics, frame, cx, y);
				remaining -= spriteInfo[9 + slot];
			}
			h -= spriteInfo[12 + slot];
			y += spriteInfo[12 + slot];
		}
		graphics.setClip(tempX, tempY, width, height);
	}

	// ///////////////////////////////////////////////////////

	/**
	 * Returns a sprite id, loading the sprite on first use.
	 * 
	 * @param resId
	 *            resource id
	 */
	public static final int ensureSprite(final int resId) {
		// Sprite slots are resource id minus 10, so resources 10 to 12 fill the 3 slots.
		final int slot = resId - 10;
		if (spriteInfo[0 + slot] == 0)
			loadSprite(slot, resId);
		return slot;
	}

	// ///////////////////////////////////////////////////////

	/**
	 * Wraps a value into a range.
	 */
	public static final int wrapValue(final int value, final int min, final int max) {
		// Java's % keeps the sign of the dividend, so a negative remainder is shifted up by the
		// range; wrapValue(-1, 0, 4) is 3 and wrapValue(5, 0, 4) is 1.
		int wrapped;
		if ((wrapped = min + (value - min) % (max - min)) >= min)
			return wrapped;
		else
			return wrapped + (max - min);
	}

	/**
	 * Clamps a value into a range.
	 */
	public static final int clampValue(final int value, final int min, final int max) {
		// When min exceeds max, min wins; setScrollPos relies on this to turn a negative scrollMax
		// into position 0.
		return Math.max(min, Math.min(value, max));
	}

	/**
	 * Gets whether two integer ranges overlap.
	 */
	public static final boolean rangesOverlap(final int start1, final int end1,
			final int start2, final int end2) {
		// Both ends count, so touching ranges such as 0 to 10 and 10 to 20 overlap.
		if (start2 >= start1 && start2 <= end1 || start1 >= start2
				&& start1 <= end2)
			return true;
		return false;
	}

	/**
	 * Gets whether two rectangles overlap.
	 */
	public static final boolean rectsOverlap(final int x1, final int y1,
			final int w1, final int h1, final int x2, final int y2,
			final int w2, final int h2) {
		// Ends are x + w and y + h, so rectangles that only share an edge count as overlapping.
		if (rangesOverlap(x1, x1 + w1, x2, x2 + w2) && rangesOverlap(y1, y1 + h1, y2, y2 + h2))
			return true;
		return false;
	}

	/**
	 * Gets the next random number inside the given range.
	 */
	public static final int randomRange(final int min, final int max) {
		// The remainder lies strictly between -(max - min) and max - min, and its absolute value
		// between 0 and max - min - 1; for 2 and 5 the result is 2, 3 or 4. max must exceed min.
		return min + Math.abs(random.nextInt() % (max - min));
	}

	// ///////////////////////////////////////////////////////

	/**
	 * Starts the vibration.
	 * @param duration duration in milliseconds
	 */
	public static final void playVibrate(final int duration) {
		// Only plays when vibration is enabled; otherwise the request is dropped.
		if (vibrateEnabled) {
			try {
				// An iMelody text is built with the duration divided by 8 placed in the melody
				// line.
				final String melody = new StringBuffer().append(
						"BEGIN:IMELODY\nVERSION:1.2\nFORMAT:CLASS1.0\nNAME:Vibrate\nBEAT:900\nSTYLE:S1\nMelody:(vibeonr5vibeoff@").append(duration / 8).append(
						")\nEND:IMELODY").toString();
				// The previous vibration player is closed first, so only one is held at a time.
				if (vibratePlayer != null)
					vibratePlayer.close();
				(vibratePlayer = Manager.createPlayer(new ByteArrayInputStream(melody.getBytes()), "audio/imelody")).start();
			} catch (final Exception e) {
			}
		}
	}

	/**
	 * Sets vibration enabled.
	 * @param enabled enabled
	 */
	public static final void setVibraEnabled(final boolean enabled) {
		// Checked by playVibrate; a vibration already started is not stopped.
		vibrateEnabled = enabled;
	}

	// ///////////////////////////////////////////////////////

	/**
	 * Starts a loading.
	 * 
	 * @param mode
	 *            loading mode
	 */
	public static final void beginLoading(final int mode) {
		// Sets the mode for runLoadStep and restarts the step count at 0.
		loadingMode = mode;
		loadProgress = 0;
		loadingPainted = false;
		setState(LOADING);
		// Step 0 runs at once; in every mode it only counts steps, which fills loadTotal before
		// the first paint.
		advanceLoading();
	}

	private static final void advanceLoading() {
		// Runs the step, then moves on. For startup the total is 7, so steps 0 to 7 run and after
		// step 7 progress is 8, which switches to state 2.
		loadTotal = runLoadStep(loadProgress++);
		if (loadProgress > loadTotal)
			setState(2);
	}

	public static final void paintLoading(final Graphics graphics) {
		// Blanks the 128 by 127 screen behind the progress text.
		fillRect(graphics, 0, 0, 128, 127, 0);
		// Integer percentage; 3 of 7 steps show 42.
		final int percent = loadTotal > 0 ? loadProgress * 100 / loadTotal : 0;
		graphics.setColor(0xffffff);
		drawText(ensureFont(30), graphics, formatText("Loading: %1%%", new String[] { Integer.toString(percent) }), 64, 63, 65);
		// The next update may now run one step.
		loadingPainted = true;
	}

	/**
	 * Advances one loading step once the loading screen has been drawn.
	 */
	public static final void updateLoading() {
		// Until a frame with the progress text has been painted, updates run no step.
		if (loadingPainted)
			advanceLoading();
	}

	private static final int runLoadStep(final int step) {
		// Mode numbers as started in this code: 0 startup, 1 back to menu, 2 resume game, 3 new
		// stage, 4 debriefing, 5 game over.
		if (loadingMode == 0)
			return loadStepStartup(step);
		else if (loadingMode == 1)
			return loadStepMenu(step);
		else if (loadingMode == 2)
			return loadStepGame(step);
		else if (loadingMode == 3)
			return loadStepNewStage(step);
		else if (loadingMode == 4)
			return loadStepDebriefing(step);
		else if (loadingMode == 5)
			return loadStepEnd(step);
		// An unknown mode reports 0 steps, so the first step ends loading.
		return 0;
	}

	/**
	 * Startup loading; ends on the title screen.
	 * 
	 * @param step
	 *            loading step
	 */
	private static final int loadStepStartup(final int step) {
		// Step 1 reads settings, scores and progress, step 2 loads the arrow sprite, steps 3 to 6
		// load the menu assets, and the last step shows the title.
		final int spriteSteps = loadStepSprites(0);
		if (step != 0)
			if (step <= 1) {
				loadSettings();
				loadHighScores();
				loadGame();
			} else if (step <= 2)
				ensureSprite(10);
			else if (step <= 2 + spriteSteps)
				loadStepSprites(step - 2);
			else
				showTitle();
		// 2 + 4 + 1 = 7 for the four menu asset steps.
		return 2 + spriteSteps + 1;
	}

	/**
	 * Loading that ends on the main menu.
	 * 
	 * @param step
	 *            loading step
	 */
	private static final int loadStepMenu(final int step) {
		// Step 1 drops the level map, steps 2 to 5 reload menu assets, and step 6 opens the main
		// menu.
		final int spriteSteps = loadStepSprites(0);
		if (step != 0)
			if (step <= 1)
				unloadLevelData();
			else if (step <= 1 + spriteSteps)
				loadStepSprites(step - 1);
			else
				openMainMenu();
		return 1 + spriteSteps + 1;
	}

	/**
	 * Loading that resumes the running game.
	 * 
	 * @param step
	 *            loading step
	 */
	private static final int loadStepGame(final int step) {
		// Step 1 does nothing. Steps 2 to 14 load game assets, each one pointing the map at the
		// kept level tiles again, and step 15 reopens the game view with the existing level and
		// player.
		final int assetSteps = loadStepAssets(0);
		if (step != 0)
			if (step <= 1)
				;
			else if (step <= 1 + assetSteps) {
				loadStepAssets(step - 1);
				// Repeated after every asset step; the tile sprite is loaded in the first of them,
				// so its size is right from then on.
				setMapData(levelWidth, levelHeight, ensureSprite(12), levelTiles, 128, 127);
			} else
				openGameScreen();
		return 1 + assetSteps + 1;
	}

	/**
	 * Loading that ends on the game over screen.
	 * 
	 * @param step
	 *            loading step
	 */
	private static final int loadStepEnd(final int step) {
		// Like loadStepMenu, but the last step shows the losing ending.
		final int spriteSteps = loadStepSprites(0);
		if (step != 0)
			if (step <= 1)
				unloadLevelData();
			else if (step <= 1 + spriteSteps)
				loadStepSprites(step - 1);
			else
				endGame(1);
		return 1 + spriteSteps + 1;
	}

	/**
	 * 13 steps: step 1 sprites 11 and 12, steps 2 to 10 the sheets 13 to 21, step 11 the animation
	 * tables, step 12 the sounds 52 to 59, and step 13 the images 8 and 9.
	 */
	private static final int loadStepAssets(final int step) {
		if (step != 0)
			if (step <= 1) {
				// Garbage collection is asked for before the large loads, while the old data is
				// unreferenced.
				System.gc();
				ensureSprite(11);
				ensureSprite(12);
			} else if (step <= 10)
				ensureSheet(13 + (step - 2));
			else if (step == 11) {
				for (int i = 22; i < 30; i++)
					ensureAnimTable(i);
			} else if (step == 12) {
				for (int i = 52; i <= 59; i++)
					ensureMusic(i);
			} else if (step == 13) {
				ensureImageLoaded(8);
				ensureImageLoaded(9);
			}
		return 13;
	}

	/**
	 * Unloads the level data.
	 */
	private static final void unloadLevelData() {
		// Only the map pointer and the scroll buffer are released; levelTiles stays for a later
		// resume.
		clearMapData();
	}

	/**
	 * Loads the menu images, sprites and sounds.
	 * 
	 * @param step
	 *            loading step
	 */
	private static final int loadStepSprites(final int step) {
		// Four steps: title images 1 and 0, images 3 and 2, the arrow sprite, then the menu
		// sounds.
		if (step == 1) {
			System.gc();
			ensureImageLoaded(1);
			ensureImageLoaded(0);
		} else if (step == 2) {
			ensureImageLoaded(3);
			ensureImageLoaded(2);
		} else if (step == 3)
			ensureSprite(10);
		else if (step == 4) {
			ensureMusic(51);
			ensureMusic(49);
			ensureMusic(50);
		}
		// Called with 0 by its callers only to learn this count.
		return 4;
	}

	/**
	 * Loading that starts a new stage.
	 * 
	 * @param step
	 *            loading step
	 */
	private static final int loadStepNewStage(final int step) {
		// 1 + 13 + 1 = 15 steps; there is no final screen step because loadStepStage opens the
		// game view itself.
		final int assetSteps = loadStepAssets(0);
		final int extraSteps = loadStepStage(0);
		if (step != 0)
			if (step <= 1)
				;
			else if (step <= 1 + assetSteps)
				loadStepAssets(step - 1);
			else if (step <= 1 + assetSteps + extraSteps)
				loadStepStage(step - 1 - assetSteps);
		return 1 + assetSteps + extraSteps;
	}

	/**
	 * Loading that ends on the debriefing.
	 * 
	 * @param step
	 *            loading step
	 */
	private static final int loadStepDebriefing(final int step) {
		// Like loadStepMenu, but the last step shows the debriefing.
		final int spriteSteps = loadStepSprites(0);
		if (step != 0)
			if (step <= 1)
				unloadLevelData();
			else if (step <= 1 + spriteSteps)
				loadStepSprites(step - 1);
			else
				showDebriefing();
		return 1 + spriteSteps + 1;
	}

	// ///////////////////////////////////////////////////////

	/**
	 * Returns the high score for the given index.
	 */
	public static final int getHighScore(final int index) {
		// Index 0 is the best score.
		return highScores[index];
	}

	/**
	 * Returns the high score name for the given index.
	 */
	public static final String getHighScoreName(final int index) {
		// Same order as getHighScore.
		return highScoreNames[index];
	}

	/**
	 * Returns the score slot for a given score.
	 */
	public static final int findScoreSlot(final int score) {
		// A score must be strictly greater to take a slot, so a tie ranks below the existing
		// entry; with 2500, 1500 and 1000, a score of 1500 gets slot 2 and 999 gets -1.
		for (int i = 0; i < 3; i++)
			if (score > highScores[i])
				return i;
		return -1;
	}

	private static final void insertScore(final int score, final String name,
			final int slot) {
		// Entries below the slot move down one place, and the last one drops off.
		for (int i = highScores.length; --i > slot;) {
			highScoreNames[i] = highScoreNames[i - 1];
			highScores[i] = highScores[i - 1];
		}
		highScoreNames[slot] = name;
		highScores[slot] = score;
		// Every new entry is written to storage at once.
		saveHighScores();
	}

	/**
	 * Adds a new score entry.
	 */
	public static final void submitScore(final int score, final String name) {
		int slot;
		// Scores that do not rank are ignored.
		if ((slot = findScoreSlot(score)) != -1)
			insertScore(score, name, slot);
	}

	/**
	 * Loads high score records.
	 */
	public static final void loadHighScores() {
		// Tracks whether all three entries were read; a failure part way still falls back to the
		// defaults.
		boolean loaded = false;
		RecordStore store = null;
		try {
			final byte[] record = (store = RecordStore.openRecordStore(
					"HighScoresStore", false)).getRecord(1);
			// Entries are a UTF name followed by an int score, in rank order, matching
			// saveHighScores.
			final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record, 0, record.length));
			for (int i = 0; i < 3; i++) {
				highScoreNames[i] = stream.readUTF();
				highScores[i] = stream.readInt();
			}
			stream.close();
			store.closeRecordStore();
			loaded = true;
		} catch (final Exception e) {
			try {
				store.closeRecordStore();
			} catch (final Exception e2) {
			}
		}
		if (!loaded) {
			// Defaults replace whatever was partly read.
			System.arraycopy(defaultScores, 0, highScores, 0, 3);
			System.arraycopy(defaultNames, 0, highScoreNames, 0, 3);
		}
	}

	/**
	 * Saves high score records.
	 */
	public static final void saveHighScores() {
		RecordStore store = null;
		try {
			// Created if missing; record 1 is then set or added below.
			store = RecordStore.openRecordStore("HighScoresStore", true);
			final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			final DataOutputStream outStream = new DataOutputStream(byteStream);
			for (int i = 0; i < 3; i++) {
				outStream.writeUTF(highScoreNames[i]);
				outStream.writeInt(highScores[i]);
			}
			outStream.close();
			final byte[] bytes = byteStream.toByteArray();
			// Record 1 is overwritten when it exists, otherwise added as the first record.
			if (store.getNumRecords() >= 1)
				store.setRecord(1, bytes, 0, bytes.length);
			else
				store.addRecord(bytes, 0, bytes.length);
			store.closeRecordStore();
		} catch (final Exception e) {
			try {
				store.closeRecordStore();
			} catch (final Exception e2) {
			}
			// After a failed write the store is deleted, so the next load falls back to the
			// defaults instead of reading a damaged record.
			try {
				RecordStore.deleteRecordStore("HighScoresStore");
			} catch (final Exception e2) {
			}
		}
	}

	// ///////////////////////////////////////////////////////

	/**
	 * Sets the tile data.
	 * 
	 * @param width
	 *            level width
	 * @param height
	 *            level height
	 * @param tileSet
	 *            tile set index
	 * @param data
	 *            level data
	 * @param viewWidth
	 *            buffer width
	 * @param viewHeight
	 *            buffer height
	 */
	public static final void setMapData(final int width, final int height, final int tileSet, final byte[] data, final int viewWidth, final int viewHeight) {
		// Only references and sizes are kept; the scroll buffer is not touched, so a later scroll
		// draws with the new data.
		mapWidth = width;
		mapHeight = height;
		tileSetIndex = tileSet;
		mapData = data;
		scrollViewWidth = viewWidth;
		scrollViewHeight = viewHeight;
	}

	/**
	 * Clears the tile data.
	 */
	public static final void clearMapData() {
		// Releasing the buffer image makes the next scroll create a fresh buffer and redraw it
		// completely.
		mapData = null;
		releaseScrollTile();
	}

	/**
	 * Initializes the tiled image.
	 */
	private static final void initScrollTile() {
		// The buffer is exactly the view size, so each world pixel maps to buffer position (x mod
		// width, y mod height).
		bufferWidth = scrollViewWidth;
		bufferHeight = scrollViewHeight;
		scrollTile = allocBlankImage(bufferWidth, bufferHeight);
		scrollBuffer = getImageGraphics(scrollTile);
		// Positions this far out never overlap the first requested view, so scrollBackground
		// redraws the whole buffer.
		scrollY = Integer.MIN_VALUE;
		scrollX = Integer.MIN_VALUE;
	}

	/**
	 * Releases the tiled image.
	 */
	public static final void releaseScrollTile() {
		releaseImage(scrollTile);
		scrollTile = IDLE;
		clearImageGraphics(scrollBuffer);
		scrollBuffer = null;
	}

	/**
	 * Draws a region from the level.
	 */
	private static final void drawMapRegion(final Graphics graphics, final int x, final int y, final int startCol, final int startRow, final int cols, final int rows) {
		// startCol and startRow are map pixel positions and cols and rows pixel sizes; they are
		// turned into a tile range clamped to the map. With 16 pixel tiles, start 100 and size 60
		// cover tile columns 6 to 9.
		final int tw = getSpriteWidth(tileSetIndex);
		final int th = getSpriteHeight(tileSetIndex);
		final int firstCol = Math.max(startCol / tw, 0);
		final int lastCol = Math.min((startCol + cols - 1) / tw, mapWidth - 1);
		final int firstRow = Math.max(startRow / th, 0);
		final int lastRow = Math.min((startRow + rows - 1) / th, mapHeight - 1);
		final int oldClipX = graphics.getClipX();
		final int oldClipY = graphics.getClipY();
		final int oldClipWidth = graphics.getClipWidth();
		final int oldClipHeight = graphics.getClipHeight();
		// Clipped to the target rectangle so partly covered tiles do not spill into the other
		// parts of the wrapped buffer.
		graphics.setClip(x, y, cols, rows);
		final int backId;
		// The background image is drawn under every tile cell, repeating horizontally every
		// backWidth pixels through col * tw % backWidth.
		final int backWidth = getImageWidth(backId = ensureImageLoaded(backgroundId));
		int py = y + (firstRow * th - startRow);
		for (int row = firstRow; row <= lastRow; py += th, row++) {
			// The first tile starts left of x by the part of it before startCol; for start 100 and
			// 16 pixel tiles that is x - 4.
			int px = x + (firstCol * tw - startCol);
			int mapIndex = row * mapWidth + firstCol;
			for (int col = firstCol; col <= lastCol; mapIndex++, px += tw, col++) {
				drawImageAligned(backId, graphics, col * tw % backWidth, py, tw, th, 0, px, py, 20);
				final int fg;
				// & 0xff reads tile values above 127 as positive; 0 leaves just the background.
				if ((fg = mapData[mapIndex] & 0xff) != 0)
					drawSpriteFrame(tileSetIndex, graphics, fg - 1, px, py);
			}
		}
		// The caller's clip is restored for the next region.
		graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}

	/**
	 * Draws a level region into the wrapped buffer.
	 */
	private static final void drawMapWrapped(final Graphics graphics, final int x, final int y, final int width, final int height) {
		// Positions of the region's start and end inside the wrapped buffer.
		final int startX = x % bufferWidth;
		final int startY = y % bufferHeight;
		final int endX = (x + width) % bufferWidth;
		final int endY = (y + height) % bufferHeight;
		// For example, with bufferWidth 128, x = 100 and width 60, endX is 32, so the region is
		// drawn as 28 columns at buffer x 100 and 32 columns at buffer x 0.
		if (startX < endX) {
			// Neither axis wraps, so one region is drawn.
			if (startY < endY)
				drawMapRegion(graphics, startX, startY, x, y, width, height);
			else if (startY >= endY) {
				// Only the vertical axis wraps: the top part is drawn at the buffer bottom and the
				// rest at buffer y 0.
				drawMapRegion(graphics, startX, startY, x, y, width, bufferHeight - startY);
				drawMapRegion(graphics, startX, 0, x, y + bufferHeight - startY, width, endY);
			}
		} else if (startX >= endX) {
			if (startY < endY) {
				// Only the horizontal axis wraps. This branch also takes a region exactly one
				// buffer wide: with x 200 and width 128 both ends are at 72, drawn as 56 and 72
				// columns.
				drawMapRegion(graphics, startX, startY, x, y, bufferWidth - startX, height);
				drawMapRegion(graphics, 0, startY, x + bufferWidth - startX, y, endX, height);
			} else if (startY >= endY) {
				// Both axes wrap, so the region is split into four corner parts.
				drawMapRegion(graphics, startX, startY, x, y, bufferWidth - startX, bufferHeight - startY);
				drawMapRegion(graphics, 0, startY, x + bufferWidth - startX, y, endX, bufferHeight - startY);
				drawMapRegion(graphics, startX, 0, x, y + bufferHeight - startY, bufferWidth - startX, endY);
				drawMapRegion(graphics, 0, 0, x + bufferWidth - startX, y + bufferHeight - startY, endX, endY);
			}
		}
	}

	/**
	 * Updates the wrapped buffer for a new position and draws it.
	 */
	private static final void scrollBackground(final Graphics graphics, final int x, final int y, final int newX, final int newY, final int width, final int height) {
		// The buffer is created lazily at the view size on the first draw after a clear.
		if (scrollTile == IDLE)
			initScrollTile();
		// If the new view still overlaps the previous one, only the newly exposed strips are
		// drawn; otherwise the whole buffer is redrawn.
		if (newX <= scrollX + bufferWidth && newY <= scrollY + bufferHeight
				&& newX + bufferWidth >= scrollX && newY + bufferHeight >= scrollY) {
			int dx;
			// Moving right draws a dx wide strip beyond the old right edge; moving left draws one
			// before the old left edge.
			if ((dx = newX - scrollX) > 0)
				drawMapWrapped(scrollBuffer, scrollX + bufferWidth, newY, dx, bufferHeight);
			else if (dx < 0)
				drawMapWrapped(scrollBuffer, scrollX + dx, newY, -dx, bufferHeight);
			int dy;
			// Vertical movement draws full-width strips in the same way, at the new x.
			if ((dy = newY - scrollY) > 0)
				drawMapWrapped(scrollBuffer, newX, scrollY + bufferHeight, bufferWidth, dy);
			else if (dy < 0)
				drawMapWrapped(scrollBuffer, newX, scrollY + dy, bufferWidth, -dy);
		} else
			drawMapWrapped(scrollBuffer, newX, newY, bufferWidth, bufferHeight);
		// Recorded before blitting so the next call measures movement from here.
		scrollX = newX;
		scrollY = newY;
		// The buffer's wrap point for this view; with a 128 pixel buffer, x 200 gives 72.
		final int sx = newX % bufferWidth;
		final int sy = newY % bufferHeight;
		// Four blits unwrap the buffer: buffer x 72 to 127 goes to the screen's left and buffer x
		// 0 to 71 follows it, with the same split vertically.
		drawImageAligned(scrollTile, graphics, sx, sy, bufferWidth - sx, bufferHeight - sy, 0, x, y, 20);
		drawImageAligned(scrollTile, graphics, 0, sy, sx, bufferHeight - sy, 0, x + (bufferWidth - sx), y, 20);
		drawImageAligned(scrollTile, graphics, sx, 0, bufferWidth - sx, sy, 0, x, y + (bufferHeight - sy), 20);
		drawImageAligned(scrollTile, graphics, 0, 0, sx, sy, 0, x + (bufferWidth - sx), y + (bufferHeight - sy), 20);
	}

	/**
	 * Draws the background for the current clip area.
	 */
	public static final void drawBackground(final Graphics graphics) {
		// Called after renderWorld has translated the graphics by the camera, and the clip is
		// reported in translated coordinates, so the clip origin is both the world position to
		// show and the place to draw it.
		scrollBackground(graphics, graphics.getClipX(), graphics.getClipY(), graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
	}

	// ///////////////////////////////////////////////////////

	public static final void setScreen(final int slot,
			final int mode) {
		// The mode decides which branch of handleMenuAction receives this screen's actions.
		gameMode = mode;
		screen = slot;
		// Every screen is laid out to the full 128 by 127 area; dialogs then place their content
		// themselves.
		layoutScreenSlot(screen, 0, 0, 128, 127);
	}

	public static final void releaseScreen() {
		// Releasing a dialog also frees its menu and content slots.
		if (screen != IDLE) {
			releaseScreenSlot(screen);
			screen = IDLE;
		}
	}

	public static final int getGameMode() {
		// 5 while the game view is shown, as set by openGameScreen.
		return gameMode;
	}

	// ///////////////////////////////////////////////////////

	public static final void paintCurrentScreen(final Graphics graphics) {
		// No screen between release and the next setScreen, so the frame stays as it was.
		if (screen != IDLE)
			drawScreenSlot(screen, graphics);
	}

	public static final void handleScreenAux(final int key) {
		// Soft keys with no screen are dropped.
		if (screen != IDLE)
			handleScreenSlotSoftKey(screen, key);
	}

	public static final void handleScreenKey(final int key) {
		// Keys with no screen are dropped.
		if (screen != IDLE)
			handleScreenSlotKey(screen, key);
	}

	public static final void updateScreen() {
		// Ticks with no screen are skipped.
		if (screen != IDLE)
			updateScreenSlot(screen);
	}

	// ///////////////////////////////////////////////////////

	private static final void drawCornerText(final Graphics graphics, final String text, int x, int y, final int anchor) {
		// Soft key labels are inset 5 pixels from the side; a bottom anchor lifts them by the font
		// height plus 2.
		final int fontId;
		final int textW = fontStringWidth(fontId = ensureFont(30), text);
		if ((anchor & 8) != 0)
			x -= 5 + textW;
		else
			x += 5;
		final int fh = fontHeight(fontId);
		if ((anchor & 32) != 0)
			y -= 2 + fh;
		graphics.setColor(0);
		// Drawn TOP|LEFT in black after the manual alignment.
		drawText(fontId, graphics, text, x, y, 20);
	}

	public static final void drawSoftLabel(final Graphics graphics, final String text, final int side) {
		// Side 8 (RIGHT) places the label bottom-right with 40 (BOTTOM|RIGHT); side 4 (LEFT)
		// places it bottom-left with 36. Other values draw nothing.
		if (side == 8)
			drawCornerText(graphics, text, 128, 127, 40);
		else if (side == 4)
			drawCornerText(graphics, text, 0, 127, 36);
	}

	public static final void drawScrollArrows(final Graphics graphics, final int x, final int y, final int w, final int h, final boolean up, final boolean down) {
		// The up arrow hangs from the top edge (TOP|HCENTER) and the down arrow sits on the bottom
		// edge (BOTTOM|HCENTER).
		if (up)
			drawArrow(graphics, x + w / 2, y, true, 16 | 1);
		if (down)
			drawArrow(graphics, x + w / 2, y + h, false, 32 | 1);
	}

	private static final void drawArrow(final Graphics graphics, final int x, final int y, final boolean up, final int anchor) {
		final int arrowId;
		// Frame 0 is the up arrow and frame 1 the down arrow. Alignment is done with alignX and
		// alignY because drawSpriteFrame always draws from the top-left.
		drawSpriteFrame(arrowId = ensureSprite(10), graphics, up ? 0 : 1, alignX(x, getSpriteWidth(arrowId), anchor), alignY(y, getSpriteHeight(arrowId), anchor));
	}

	// ///////////////////////////////////////////////////////

	/**
	 * Loads the level cues.
	 */
	public static final void loadCues(final DataInputStream stream) {
		// Layout: cue count; per cue its trigger position in tiles, a byte count and that many
		// command indices; then the command count; per command a length and its bytes. Reading
		// restarts the cue script from the first cue.
		try {
			cueIndex = 0;
			activeCue = IDLE;
			final int cueCount;
			cueTimes = new int[cueCount = stream.readUnsignedShort()];
			cueData = new byte[cueCount][];
			for (int i = 0; i < cueCount; i++) {
				cueTimes[i] = stream.readUnsignedShort();
				final int length = stream.readUnsignedShort();
				stream.readFully(cueData[i] = new byte[length]);
			}
			final int commandCount;
			cueCommands = new byte[commandCount = stream.readUnsignedShort()][];
			for (int i = 0; i < commandCount; i++) {
				final int length = stream.readUnsignedShort();
				stream.readFully(cueCommands[i] = new byte[length]);
			}
		} catch (final Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	public static final void tryStartCue() {
		// Cues start one at a time, in file order, once the camera reaches the cue's position; a
		// running cue holds back the next.
		if (activeCue == IDLE && cueIndex < cueTimes.length && getCameraX() >= getCueTime(cueIndex))
			startCue(cueIndex++);
	}

	/**
	 * Returns current cue.
	 */
	public static final int getActiveCue() {
		return activeCue;
	}

	/**
	 * Returns cue start position.
	 */
	public static final int getCueTime(final int index) {
		// Trigger positions are stored in tiles; shifting by 8 gives world units, so 20 tiles
		// become 5120.
		return cueTimes[index] << 8;
	}

	// ///////////////////////////////////////////////////////

	private static final void startCue(final int index) {
		// cueStep counts through the cue's command list; nextCueStep moves it on.
		activeCue = index;
		cueStep = 0;
		// Every cue starts with its first command index.
		runCueStep(cueData[index][0]);
	}

	// ///////////////////////////////////////////////////////

	public static final void clearActiveCue() {
		// Lets tryStartCue start the next cue and the camera follow the player again.
		activeCue = IDLE;
	}

	// ///////////////////////////////////////////////////////

	private static final void runCueStep(final int commandId) {
		byte kind;
		// The first byte of a command picks its kind: 0 shows a message, 1 spawns sprites, 2 ends
		// the mission.
		if ((kind = cueCommands[commandId][0]) == 0)
			runDialogCue(cueCommands[commandId]);
		else if (kind == 1)
			runCueSequence(cueCommands[commandId]);
		else if (kind == 2)
			runEndCue(cueCommands[commandId]);
	}

	// ///////////////////////////////////////////////////////

	private static final void runDialogCue(final byte[] command) {
		// Byte 1 indexes briefingTexts; the player's name replaces %N, and the leading tag is
		// stripped by showMessage.
		final String text = substituteName(briefingTexts[command[1]]);
		// The cue waits until closeMessage calls skipCue.
		showMessage(gameScreenId, text);
	}

	// ///////////////////////////////////////////////////////

	public static final void skipCue() {
		// Moves the running cue to its next command.
		nextCueStep();
	}

	// ///////////////////////////////////////////////////////

	private static final void runCueSequence(final byte[] command) {
		// The counter is cleared first; runCueCommand raises it once for each spawn that must
		// finish before the cue moves on.
		pendingCueCount = 0;
		int i = 1;
		// Each command reads its own bytes and returns where the next one starts.
		while (i < command.length)
			i = runCueCommand(command, i);
		// With no spawn to wait for, such as only mines and turrets, the cue moves on at once.
		if (pendingCueCount == 0)
			nextCueStep();
	}

	// ///////////////////////////////////////////////////////

	/**
	 * Spawns one sprite described by the command bytes and returns the next
	 * read position.
	 */
	private static final int runCueCommand(final byte[] command, int index) {
		// Every spawn starts with a type byte and a variant byte; the rest depends on the type.
		final byte type = command[index++];
		final byte variant = command[index++];
		final GameSprite spawned = new GameSprite();
		if (type == 0) {
			// Type 0 layout: variant, 2-byte unsigned delay, x offset byte, signed y byte. The spawn
			// x is offsetTiles tiles past the cue start, or 8 tiles (2048) when offsetTiles is 0.
			final int delay = ((command[index++] & 0xff) << 8)
					+ (command[index++] & 0xff);
			// For example, with cue time 20 tiles (5120), offsetTiles 3 gives x 5888, and a y byte
			// of 4 gives 1024.
			final byte offsetTiles = command[index++];
			spawned.spawnRaider(getCueTime(activeCue) + (offsetTiles != 0 ? offsetTiles << 8 : 2048),
					command[index++] << 8,
					variant, delay, offsetTiles);
		} else if (type == 1) {
			// Type 1 reads a 2-byte unsigned delay and spawns 8 tiles (2048) past the cue start at
			// height 1280.
			final int delay = ((command[index++] & 0xff) << 8)
					+ (command[index++] & 0xff);
			spawned.spawnSwooper(getCueTime(activeCue) + 2048, 1280, variant, delay);
		} else if (type == 2) {
			// Type 2 reads a 2-byte delay and spawns 8 tiles past the cue start.
			final int delay = ((command[index++] & 0xff) << 8)
					+ (command[index++] & 0xff);
			spawned.spawnChaser(getCueTime(activeCue) + 2048, variant, delay);
		} else if (type == 3) {
			// Type 3 reads one signed byte, a tile offset from the cue start, and has no delay.
			final int spawnX = (command[index++] << 8) + getCueTime(activeCue);
			spawned.spawnMine(spawnX, variant);
		} else if (type == 4) {
			// Type 4 reads a 2-byte delay and spawns 8 tiles past the cue start at height 896.
			final int delay = ((command[index++] & 0xff) << 8) + (command[index++] & 0xff);
			spawned.spawnTurret(getCueTime(activeCue) + 2048, 896, variant, delay);
		}
		// Added even for an unknown type byte, as a sprite never given a spawn call.
		addSprite(spawned);
		// Mines (3) and turrets (4) do not hold up the cue; every other spawn adds one pending
		// action.
		if (type != 4 && type != 3)
			beginPendingAction();
		return index;
	}

	// ///////////////////////////////////////////////////////

	private static final void runEndCue(final byte[] command) {
		// The command's bytes are not read; the mission ends as soon as this command runs.
		completeMission();
	}

	// ///////////////////////////////////////////////////////

	private static final void nextCueStep() {
		// After the last command the cue is cleared so the next one can start.
		if (++cueStep < cueData[activeCue].length)
			runCueStep(cueData[activeCue][cueStep]);
		else
			clearActiveCue();
	}

	// ///////////////////////////////////////////////////////

	public static final void beginPendingAction() {
		// One pending action per spawn that the cue must wait for.
		++pendingCueCount;
	}

	public static final void endPendingAction() {
		// Moves the cue on when the count reaches zero; <= 0 also lets surplus calls advance it.
		if (--pendingCueCount <= 0)
			nextCueStep();
	}

	// ///////////////////////////////////////////////////////

	public static final void loadStage(final int stage) {
		// The previous stage is released first so its pools and map are not kept.
		unloadStage();
		backgroundId = stageBackgrounds[stage];
		// Stages 0 to 8 use tile resources 31 to 39 and cue resources 40 to 48.
		loadLevelData(31 + stage, 40 + stage);
		// Explosions, sprites, effects and weapons are created fresh for each stage.
		createExplosionPool();
		createSpriteList();
		createEffectPool();
		initWeapons();
	}

	public static final void unloadStage() {
		// Releases in roughly the reverse of loadStage's order; levelTiles is dropped last, so a
		// resume after this would have no level.
		releaseWeapons();
		releaseEffectPool();
		releaseSprites();
		releaseExplosionPool();
		clearMapData();
		levelTiles = null;
	}

	// ///////////////////////////////////////////////////////

	private static final void loadLevelData(final int tileResId, final int cueResId) {
		// Any failure is swallowed and leaves the level as far as it was read.
		try {
			DataInputStream cueStream;
			// Cues are read before the tiles because they come from a separate resource.
			loadCues(cueStream = new DataInputStream(openResourceStream(cueResId)));
			cueStream.close();
			DataInputStream tileStream;
			levelWidth = (tileStream = new DataInputStream(openResourceStream(tileResId))).readUnsignedShort();
			levelHeight = tileStream.readUnsignedShort();
			// Width times height bytes, row by row.
			tileStream.readFully(levelTiles = new byte[levelWidth * levelHeight]);
			tileStream.close();
		} catch (final Exception e) {
		}
	}

	// ///////////////////////////////////////////////////////

	public static final void renderWorld(final Graphics graphics, final int x, final int y) {
		// Translating by the negative camera position lets everything draw in world pixels.
		graphics.translate(-x, -y);
		// Drawing order gives the layering: background, player, explosions, sprites, then effects
		// on top.
		drawBackground(graphics);
		player.drawAll(graphics);
		drawExplosions(graphics);
		drawSprites(graphics);
		drawEffects(graphics);
		// The translation is undone so the HUD and message box draw in screen pixels.
		graphics.translate(x, y);
	}

	public static final void updateWorld() {
		// The player moves first, then explosions, sprites and effects; updateEffects also
		// resolves shot hits.
		player.updatePlayer();
		updateExplosions();
		updateSprites();
		updateEffects();
	}

	// ///////////////////////////////////////////////////////

	public static final int getLevelWidth() {
		// Width in tiles; multiply by 256 for world units or 16 for pixels.
		return levelWidth;
	}

	public static final int scaleX(final int value) {
		// 256 world units per tile become 16 pixels, so this is value / 16; 5120 gives 320.
		return value * 16 >> 8;
	}

	public static final int scaleYInverse(final int value) {
		// World y is measured upward from 1792 (7 tiles); y 1024 gives (768 * 16) >> 8 = 48
		// pixels, and y 0 gives 112.
		return (1792 - value) * 16 >> 8;
	}

	// ///////////////////////////////////////////////////////

	public static final int allocScreenSlot(final int type) {
		// Scans from the highest index down and returns the first free slot, or -1 when all 8 are
		// used; the first allocation gets 7, the next 6.
		int index = screenTypes.length;
		while (--index >= 0)
			if (screenTypes[index] == 0) {
				screenTypes[index] = type;
				break;
			}
		return index;
	}

	public static final void releaseScreenSlot(final int slot) {
		// A dialog owns its menu and content slots, so they are freed with it.
		if (screenTypes[slot] == 2)
			releaseDialog(slot);
		screenTypes[slot] = 0;
	}

	public static final void drawScreenSlot(final int slot, final Graphics graphics) {
		// Types: 1 menu, 2 dialog, 3 list, 4 scrolling text, 5 name entry, 6 game view. A free
		// slot draws nothing.
		if (screenTypes[slot] == 1)
			drawMenu(slot, graphics);
		else if (screenTypes[slot] == 2)
			drawDialog(slot, graphics);
		else if (screenTypes[slot] == 3)
			drawListMenu(slot, graphics);
		else if (screenTypes[slot] == 4)
			drawScrollText(slot, graphics);
		else if (screenTypes[slot] == 5)
			drawNameEntry(slot, graphics);
		else if (screenTypes[slot] == 6)
			drawGameScreen(slot, graphics);
	}

	public static final void handleScreenSlotKey(final int slot, final int input) {
		// Scrolling text (4) takes no plain keys; it reads the held key state each tick instead.
		if (screenTypes[slot] == 1)
			handleMenuPress(slot, input);
		else if (screenTypes[slot] == 2)
			handleDialogKey(slot, input);
		else if (screenTypes[slot] == 3)
			handleListKey(slot, input);
		else if (screenTypes[slot] == 5)
			handleNameKey(slot, input);
		else if (screenTypes[slot] == 6)
			gameKeyPressed(slot, input);
	}

	public static final void handleScreenSlotSoftKey(final int slot, final int input) {
		// Every type, including scrolling text, handles soft keys.
		if (screenTypes[slot] == 1)
			activateMenuItem(slot, input);
		else if (screenTypes[slot] == 2)
			handleDialogSoftKey(slot, input);
		else if (screenTypes[slot] == 3)
			handleListFire(slot, input);
		else if (screenTypes[slot] == 4)
			handleScrollKey(slot, input);
		else if (screenTypes[slot] == 5)
			handleNameAction(slot, input);
		else if (screenTypes[slot] == 6)
			gameSoftKey(slot, input);
	}

	public static final void updateScreenSlot(final int slot) {
		// Menus and lists (1 and 3) have no per-tick work.
		if (screenTypes[slot] == 2)
			updateDialog(slot);
		else if (screenTypes[slot] == 4)
			scrollByLine(slot);
		else if (screenTypes[slot] == 5)
			handleNameTick(slot);
		else if (screenTypes[slot] == 6)
			updateGameScreen(slot);
	}

	public static final void layoutScreenSlot(final int slot, final int x, final int y, final int w, final int h) {
		// Menus and the game view use fixed positions, so they ignore layout.
		if (screenTypes[slot] == 2)
			layoutDialog(slot, x, y, w, h);
		else if (screenTypes[slot] == 3)
			setListBounds(slot, x, y, w, h);
		else if (screenTypes[slot] == 4)
			setTextArea(slot, x, y, w, h);
		else if (screenTypes[slot] == 5)
			setNameLayout(slot, x, y, w, h);
	}

	public static final void runScreenSlotAction(final int slot, final int option) {
		// The slot is not used; the action is read against the mode of the current screen.
		handleMenuAction(gameMode, option);
	}

	// ///////////////////////////////////////////////////////

	public static final int allocMenu(final int title) {
		// Menu state is a single shared set, so a new menu clears both soft keys and replaces any
		// earlier menu's labels.
		menuTitleId = title;
		menuLabels[0] = menuLabels[1] = null;
		menuActions[0] = menuActions[1] = -1;
		// Soft keys must be assigned with setMenuItem after this.
		return allocScreenSlot(1);
	}

	public static final void drawMenu(final int slot,
			final Graphics graphics) {
		// The title image fills from the top-left and image 7 sits on the bottom edge as the soft
		// key bar, with the labels drawn on top.
		drawImage(menuTitleId, graphics, 0, 0, 20);
		drawImage(ensureImageLoaded(7), graphics, 0, 127, 36);
		if (menuLabels[0] != null)
			drawSoftLabel(graphics, menuLabels[0], 4);
		if (menuLabels[1] != null)
			drawSoftLabel(graphics, menuLabels[1], 8);
	}

	public static final void handleMenuPress(final int slot,
			final int key) {
		// A key that maps to fire (bit 16) acts as the left soft key; any other key acts as the
		// right one.
		final boolean pressed = (GameCanvas.keyToAction(key) & 16) != 0;
		activateMenuItem(slot, pressed ? 0 : 1);
	}

	public static final void setMenuItem(final int slot, final int index,
			final String label, final int action) {
		// Index 0 is the left soft key and index 1 the right one.
		menuLabels[index] = label;
		menuActions[index] = action;
	}

	public static final void activateMenuItem(final int slot,
			final int index) {
		// -1 means no action is set for that soft key.
		if (menuActions[index] != -1)
			runScreenSlotAction(slot, menuActions[index]);
	}

	// ///////////////////////////////////////////////////////

	public static final int createMenu(final String title) {
		// The counter lets handleDialogSoftKey detect that a handler replaced the dialog.
		++dialogCount;
		// The menu slot is allocated before the dialog slot, so it gets the higher index, and
		// image 1 serves as the dialog background.
		dialogMenuId = allocMenu(ensureImageLoaded(1));
		dialogTitle = title;
		dialogContentId = IDLE;
		return allocScreenSlot(2);
	}

	public static final void releaseDialog(final int slot) {
		// The content is released first, then the menu.
		if (dialogContentId != IDLE) {
			releaseScreenSlot(dialogContentId);
			dialogContentId = IDLE;
		}
		releaseScreenSlot(dialogMenuId);
		dialogMenuId = IDLE;
	}

	public static final void setDialogContent(final int slot,
			final int value) {
		// Must be set before setScreen, because the dialog lays out its content only then.
		dialogContentId = value;
	}

	public static final void drawDialog(final int slot,
			final Graphics graphics) {
		// The menu draws the background and soft labels; the title is centred at the top
		// (TOP|HCENTER) and the content is drawn last.
		drawMenu(dialogMenuId, graphics);
		final int fontId = ensureFont(30);
		graphics.setColor(0);
		drawText(fontId, graphics, dialogTitle, 64, 3, 16 | 1);
		if (dialogContentId != IDLE)
			drawScreenSlot(dialogContentId, graphics);
	}

	public static final void handleDialogKey(final int slot, final int key) {
		// Plain keys go only to the content.
		if (dialogContentId != IDLE)
			handleScreenSlotKey(dialogContentId, key);
	}

	public static final void handleDialogSoftKey(final int slot,
			final int key) {
		final int previousDialogCount = dialogCount;
		if (dialogContentId != IDLE)
			handleScreenSlotSoftKey(dialogContentId, key);
		// Only handle the soft key here if the content did not open a new dialog
		if (previousDialogCount == dialogCount)
			activateMenuItem(dialogMenuId, key);
	}

	/**
	 * Only the content has per-tick work.
	 */
	public static final void updateDialog(final int slot) {
		if (dialogContentId != IDLE)
			updateScreenSlot(dialogContentId);
	}

	public static final void layoutDialog(final int slot, final int x,
			final int y, final int w, final int h) {
		// The content always gets the fixed area at 18, 34, 92 by 64, whatever area the dialog was
		// given.
		if (dialogContentId != IDLE)
			layoutScreenSlot(dialogContentId, 18, 34, 92, 64);
	}

	// ///////////////////////////////////////////////////////

	public static final int createGameScreen() {
		// No message is open when the game view starts.
		wrappedLines = null;
		return allocScreenSlot(6);
	}

	public static final void drawGameScreen(final int slot,
			final Graphics graphics) {
		// The world is drawn first, with no vertical camera offset.
		renderWorld(graphics, getCameraTarget(), getCameraOffset());
		final int hudId = ensureImageLoaded(8);
		drawHud(graphics);
		// The left half of image 8 is the energy frame, drawn at 2, 15.
		drawImageAligned(hudId, graphics, 0, 0, getImageWidth(hudId) / 2, getImageHeight(hudId), 0, 2, 15, 20);
		// The right half is the fill, cut to energy * 29 / 400 pixels above the bottom 5; 400
		// energy fills 29 pixels and 200 fills 14.
		final int barTop = getImageHeight(hudId) - 5 - player.energy * 29 / 400;
		drawImageAligned(hudId, graphics, getImageWidth(hudId) / 2, barTop, getImageWidth(hudId) / 2, getImageHeight(hudId) - barTop, 0, 2, 15 + barTop, 0);
		// While a message is shown, the world stays drawn behind a three-line box placed above the
		// soft key bar.
		if (wrappedLines != null) {
			final int fontId = ensureFont(30);
			final int okImage = ensureImageLoaded(7);
			final int visible = Math.min(3, wrappedLines.length);
			final int boxHeight = 3 * fontHeight(fontId) + 10;
			final int boxY = 127 - boxHeight - 3 - getImageHeight(okImage);
			fillSpritePattern(ensureSprite(11), graphics, 3, boxY, 122, boxHeight, 0);
			graphics.setColor(0);
			graphics.drawRect(3, boxY, 122, boxHeight);
			graphics.setColor(0xffffff);
			int lineY = boxY + 5;
			int first;
			int last;
			if (scrollLine < wrappedLines.length) {
				first = Math.max(Math.min(scrollLine, wrappedLines.length - 1) - visible + 1, 0);
				last = scrollLine;
				scrollTop = first;
			} else
				last = Math.min((first = scrollTop) + visible, wrappedLines.length);
			for (int line = first; line < last; line++) {
				drawText(fontId, graphics, wrappedLines[line], 8, lineY, 20);
				lineY += fontHeight(fontId);
			}
			if (scrollLine < wrappedLines.length) {
				final String partial = wrappedLines[scrollLine].substring(0, scrollChar);
				drawText(fontId, graphics, partial, 8, lineY, 20);
				// A cursor block is drawn after every other typed character, so it blinks while
				// typing.
				if (scrollChar % 2 == 0)
					graphics.fillRect(8 + fontStringWidth(fontId, partial), lineY, fontCharWidth(fontId, ' '), fontHeight(fontId));
			}
			drawImage(okImage, graphics, 0, 127, 36);
			drawSoftLabel(graphics, "Ok", 8);
		}
	}

	/**
	 * Types the message one character per tick, or runs the game when no
	 * message is shown.
	 */
	public static final void updateGameScreen(final int slot) {
		if (wrappedLines != null) {
			// One character per tick; a line is finished when its whole length has been shown.
			if (scrollLine < wrappedLines.length && ++scrollChar >= wrappedLines[scrollLine].length()) {
				scrollLine++;
				scrollChar = 0;
			}
		} else
			updateGame();
	}

	private static final void closeMessage() {
		// Closing the message moves the running cue on.
		wrappedLines = null;
		skipCue();
	}

	public static final void gameSoftKey(final int slot, final int key) {
		if (wrappedLines != null) {
			// Only the right soft key (Ok) closes a message.
			if (key == 1)
				closeMessage();
		} else {
			// With no message, either soft key leaves the game for the menu; flowState stays at
			// playing, so Resume is offered.
			releaseScreen();
			beginLoading(1);
		}
	}

	public static final void gameKeyPressed(final int slot, final int key) {
		if (wrappedLines != null) {
			final int action;
			// Fire first completes the typing, showing the last page; a second fire closes the
			// message.
			if ((action = GameCanvas.keyToAction(key)) == 16) {
				if (scrollLine < wrappedLines.length) {
					scrollLine = wrappedLines.length;
					scrollChar = 0;
					final int visible = Math.min(3, wrappedLines.length);
					scrollTop = wrappedLines.length - visible;
					return;
				}
				closeMessage();
				return;
			}
			// Up and down scroll by one line within the lines that exist.
			if (action == 1) {
				scrollTop = Math.max(scrollTop - 1, 0);
				return;
			}
			if (action == 2) {
				final int visible = Math.min(3, wrappedLines.length);
				// Stops where the last page is shown.
				scrollTop = Math.min(scrollTop + 1, wrappedLines.length - visible);
			}
		} else
			handleGameKey(key);
	}

	public static final void showMessage(final int slot, String text) {
		final int fontId = ensureFont(30);
		// A leading tag such as "<l3>" is dropped up to its '>'.
		if (text.startsWith("<"))
			text = text.substring(text.indexOf('>') + 1);
		// Wrapped to 112 pixels, the inner width of the message box.
		wrappedLines = splitString(wrapText(text, fontId, 112), '\n');
		scrollTop = 0;
		scrollLine = 0;
		scrollChar = 0;
	}

	// ///////////////////////////////////////////////////////

	public static final int createList() {
		// List data is a single shared set, so a new list replaces the previous one.
		listItems = null;
		listValues = null;
		listSelection = 0;
		listScroll = 0;
		return allocScreenSlot(3);
	}

	public static final void setListItems(final int slot, final String[] items, final int[] values) {
		listItems = items;
		listValues = values;
	}

	public static final void scrollListTo(final int slot, final int value) {
		// Selection is clamped to the items, and the 3-row window moves only as far as needed;
		// selecting 5 with scroll 1 sets scroll to 3.
		listSelection = clampValue(value, 0, listValues.length - 1);
		if (listSelection < listScroll)
			listScroll = listSelection;
		else if (listSelection > listScroll + 3 - 1)
			listScroll = listSelection - 3 + 1;
	}

	public static final void selectListValue(
			final int slot, final int value) {
		// Selects by action value; a value not in the list leaves the selection as it was.
		for (int index = listValues.length; --index >= 0;)
			if (listValues[index] == value) {
				scrollListTo(slot, index);
				break;
			}
	}

	public static final int getListScroll(final int slot) {
		return listScroll;
	}

	public static final void setListScroll(final int slot,
			final int scroll) {
		// Used to restore a remembered position; the selection is not changed.
		listScroll = scroll;
	}

	public static final void drawListMenu(final int slot,
			final Graphics graphics) {
		// Arrows show whether there are items above or below the selection.
		drawScrollArrows(graphics, listX, listY, listWidth, listHeight, listSelection > 0, listSelection < listValues.length - 1);
		final int fontId = ensureFont(30);
		final int visible = Math.min(3, listValues.length);
		final int lineGap = fontHeight(fontId) - getFontBaseline(fontId);
		// Up to 3 rows are spread evenly over the height minus 14 pixels for arrows; with 64
		// pixels and a 14 pixel font the gap is (64 - 14 - 42) / 4 = 2.
		final int spacing = (listHeight - 14 - visible * fontHeight(fontId)) / (visible + 1);
		final int rowH = fontHeight(fontId);
		int rowY = listY + 7 + spacing + lineGap / 2;
		for (int row = listScroll; row < listScroll + visible; row++) {
			// The selected row is white and the others black.
			graphics.setColor(row == listSelection ? 0xffffff : 0);
			drawText(fontId, graphics, listItems[row], listX + listWidth / 2, rowY, 16 | 1);
			rowY += rowH + spacing;
		}
		// Only the left soft key is labelled; the dialog draws its own labels underneath.
		drawSoftLabel(graphics, "Select", 4);
	}

	public static final void handleListKey(final int slot, final int key) {
		int action;
		// Fire plays sound 49 and runs the selected item's action.
		if ((action = GameCanvas.keyToAction(key)) == 16) {
			playMusicOnce(ensureMusic(49));
			runScreenSlotAction(slot, listValues[listSelection]);
		} else if (action == 1) {
			playMusicOnce(ensureMusic(50));
			scrollListTo(slot, listSelection - 1);
		} else if (action == 2) {
			playMusicOnce(ensureMusic(50));
			scrollListTo(slot, listSelection + 1);
		}
	}

	public static final void handleListFire(final int slot, final int key) {
		// The left soft key does the same as fire.
		if (key == 0) {
			playMusicOnce(ensureMusic(49));
			runScreenSlotAction(slot, listValues[listSelection]);
		}
	}

	public static final void setListBounds(final int slot, final int x, final int y, final int w, final int h) {
		// Only stored here; drawListMenu uses it on each draw.
		listX = x;
		listY = y;
		listWidth = w;
		listHeight = h;
	}

	// ///////////////////////////////////////////////////////

	public static final int createScrollText(final String text) {
		// The position is set to 0 now; setTextArea, called at layout, computes the real scroll
		// range.
		scrollText = text;
		setScrollPos(0);
		// No hint until setHint, so the last page shows no label.
		hintText = null;
		hintAction = -1;
		return allocScreenSlot(4);
	}

	// ///////////////////////////////////////////////////////

	public static final void setHint(final int slot, final String hint, final int action) {
		// Shown on the left soft key once the end of the text is reached.
		hintText = hint;
		hintAction = action;
	}

	// ///////////////////////////////////////////////////////

	private static final int drawTextLine(final Graphics graphics,
			final String line, final int y) {
		// Returns the height used, so the caller knows where the next line starts; a null line is
		// a blank line.
		final int fontId, lineH = fontHeight(fontId = ensureFont(30));
		if (line == null)
			return lineH;
		// Marker lines are replaced by images 2 or 3, centred in the text width.
		if (line.equals("<%jabler%>") || line.equals("<%mee%>")) {
			final int imageId;
			drawImage(imageId = ensureImageLoaded(line.equals("<%jabler%>") ? 2 : 3), graphics, textWidth / 2, y, 16 | 1);
			return getImageHeight(imageId);
		} else if (line.startsWith("<%highscore")) {
			final int index = Integer.parseInt(line.substring(11, 12));
			graphics.setColor(0);
			drawText(fontId, graphics, getHighScoreName(index), 0, y, 20);
			graphics.setColor(0xffffff);
			drawText(fontId, graphics, Integer.toString(getHighScore(index)), textWidth, y, 8 | 16);
		} else {
			graphics.setColor(0);
			drawText(fontId, graphics, line, 0, y, 20);
		}
		return lineH;
	}

	/**
	 * Must give the same heights as drawTextLine so the scroll range matches what is drawn.
	 */
	private static final int measureTextLine(final String line) {
		final int lineH = fontHeight(ensureFont(30));
		if (line == null)
			return lineH;
		if (line.equals("<%jabler%>") || line.equals("<%mee%>"))
			return getImageHeight(ensureImageLoaded(line.equals("<%jabler%>") ? 2 : 3));
		return lineH;
	}

	// ///////////////////////////////////////////////////////

	public static final void drawScrollText(final int slot, final Graphics graphics) {
		// Arrows show when there is text above or below.
		drawScrollArrows(graphics, textX, textY, textWidth, textHeight, scrollPos > 0, scrollPos < scrollMax);
		graphics.setClip(textX, clipY, textWidth, clipHeight);
		graphics.translate(textX, clipY);
		// scrollPos is in 1/256 pixels, so the text starts 1/256 of it above the viewport.
		int offset = -(scrollPos >> 8);
		// Stops once a line would start below the viewport.
		for (int i = 0; i < scrollTextLines.length && offset < clipHeight; offset += drawTextLine(graphics, scrollTextLines[i], offset), i++)
			;
		graphics.translate(-textX, -clipY);
		// The clip is reset to the full screen, not to the previous clip.
		graphics.setClip(0, 0, 128, 127);
		// The left label reads More until the end is reached, then shows the hint if there is one.
		if (scrollPos < scrollMax)
			drawSoftLabel(graphics, "More", 4);
		else if (hintText != null)
			drawSoftLabel(graphics, hintText, 4);
	}

	public static final void handleScrollKey(final int slot, final int key) {
		// The left soft key pages down, and at the end runs the hint's action.
		if (key == 0) {
			if (scrollPos < scrollMax)
				pageDown(slot);
			else if (hintAction != -1)
				runScreenSlotAction(slot, hintAction);
		}
	}

	// ///////////////////////////////////////////////////////

	private static final void setScrollPos(final int pos) {
		// Always kept between 0 and scrollMax.
		scrollPos = clampValue(pos, 0, scrollMax);
	}

	private static final void scrollBy(final int delta) {
		setScrollPos(scrollPos + delta);
	}

	public static final void pageDown(final int slot) {
		// One viewport height, in 1/256 pixels.
		scrollBy(clipHeight << 8);
	}

	public static final void scrollByLine(final int slot) {
		// Runs every tick from the held key state: 1 scrolls up and 2 down by 35 * font height in
		// 1/256 pixels, about 1.9 pixels a tick with a 14 pixel font.
		final int action = GameCanvas.keyState;
		final int step = 35 * fontHeight(ensureFont(30));
		if (action == 1)
			scrollBy(-step);
		else if (action == 2)
			scrollBy(step);
	}

	// ///////////////////////////////////////////////////////

	public static final void setTextArea(final int slot, final int x, final int y, final int w, final int h) {
		textX = x;
		textY = y;
		textWidth = w;
		textHeight = h;
		// Wrapping needs the font to be loaded first, or every width measures 0.
		scrollTextLines = splitString(wrapText(scrollText, ensureFont(30), textWidth), '\n');
		int totalHeight = 0;
		// Sums the height of every line, images included.
		for (int index = scrollTextLines.length; --index >= 0; totalHeight += measureTextLine(scrollTextLines[index]))
			;
		// Leave room for the arrows when the text does not fit
		if (totalHeight > textHeight) {
			clipY = textY + 7;
			clipHeight = textHeight - 14;
		} else {
			clipY = textY;
			clipHeight = textHeight;
		}
		// - binds tighter than <<, so this is (total - clip) * 256; 200 and 50 give 38400, and
		// text that fits gives a negative value, which clamps to 0.
		scrollMax = totalHeight - clipHeight << 8;
		// Re-clamps the current position against the new range.
		setScrollPos(scrollPos);
	}

	// ///////////////////////////////////////////////////////

	public static final int startNameEntry(final int maxLength, final String name, final int submitAction) {
		// A single shared name buffer; a new entry replaces the previous one.
		maxNameLength = maxLength;
		nameBuffer = new StringBuffer(name);
		// The cursor starts after the existing name, so the next key appends.
		cursorPos = nameBuffer.length();
		idleTicks = 0;
		nameSubmitAction = submitAction;
		return allocScreenSlot(5);
	}

	// ///////////////////////////////////////////////////////

	public static final void drawNameEntry(final int slot, final Graphics graphics) {
		final int fontId = ensureFont(30);
		final String text = getNameText(slot);
		// The name is centred in nameWidth.
		final int startX = (nameWidth - fontStringWidth(fontId, text)) / 2;
		graphics.translate(nameX, nameY);
		drawText(fontId, graphics, text, startX, 0, 20);
		// The cursor block is as wide as the character under it plus 1, or a space past the end.
		final int cursorW = fontCharWidth(fontId, cursorPos < text.length() ? text.charAt(cursorPos) : ' ') + 1;
		final int cursorXPos = startX + fontStringWidth(fontId, text.substring(0, cursorPos));
		if (isCursorVisible())
			fillRect(graphics, cursorXPos, 0, cursorW, fontHeight(fontId), 0xffffff);
		graphics.translate(-nameX, -nameY);
		// The clip is reset to the full screen for the labels.
		graphics.setClip(0, 0, 128, 127);
		// Save is offered only when the name is not empty; Clear is always shown.
		if (getNameText(slot).length() > 0)
			drawSoftLabel(graphics, "Save", 4);
		drawSoftLabel(graphics, "Clear", 8);
	}

	// ///////////////////////////////////////////////////////

	public static final String getNameText(final int slot) {
		return nameBuffer.toString();
	}

	// ///////////////////////////////////////////////////////

	/**
	 * Enters or cycles a letter for a keypad key.
	 */
	private static final void typeNameChar(final int key) {
		// KEY_NUM0 to KEY_NUM9 are consecutive, so the difference picks the key's letter group.
		final int group = key - Canvas.KEY_NUM0;
		// At the end, the first letter of the group is added and the cursor now sits on it, so
		// another press of the same key cycles it.
		if (cursorPos >= nameBuffer.length()) {
			if (nameBuffer.length() < maxNameLength)
				nameBuffer.append(keypadLetters[group].charAt(0));
		} else {
			// If the character under the cursor belongs to this key, it cycles to the next letter
			// and wraps; "A" under key 2 becomes "B", and "C" becomes "2" after the letters.
			for (int i = 0; i < keypadLetters[group].length(); i++)
				if (keypadLetters[group].charAt(i) == nameBuffer.charAt(cursorPos)) {
					nameBuffer.setCharAt(cursorPos, keypadLetters[group].charAt(wrapValue(i + 1, 0, keypadLetters[group].length())));
					return;
				}
			// A different key adds its first letter at the end and moves the cursor onto it; "A"
			// with the cursor on it and key 3 gives "AD".
			if (nameBuffer.length() < maxNameLength)
				nameBuffer.append(keypadLetters[group].charAt(0));
			advanceNameCursor();
		}
	}

	// ///////////////////////////////////////////////////////

	public static final void handleNameKey(final int slot, final int key) {
		// Only digit keys type; any key press resets the idle count.
		if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
			typeNameChar(key);
			idleTicks = 0;
		}
	}

	public static final void handleNameAction(final int slot,
			final int action) {
		// The left soft key saves only a non-empty name; the right one deletes.
		if (action == 0) {
			if (getNameText(slot).length() > 0)
				runScreenSlotAction(slot, nameSubmitAction);
		} else if (action == 1)
			backspaceName();
	}

	// ///////////////////////////////////////////////////////

	public static final void handleNameTick(final int slot) {
		// After more than 12 ticks without a key, the cursor moves past the last letter, so the
		// next key starts a new one.
		++blinkTicks;
		if (++idleTicks > 12)
			advanceNameCursor();
	}

	// ///////////////////////////////////////////////////////

	private static final void backspaceName() {
		// At the end, the cursor first steps back one, then everything from the cursor on is cut;
		// "ABC" with the cursor at 3 becomes "AB".
		if (cursorPos >= nameBuffer.length())
			cursorPos = Math.max(cursorPos - 1, 0);
		nameBuffer.setLength(cursorPos);
	}

	private static final void advanceNameCursor() {
		if (cursorPos < nameBuffer.length())
			++cursorPos;
	}

	private static final boolean isCursorVisible() {
		// Bit 2 of the counter switches every 4 ticks, so the cursor shows for 4 ticks and hides
		// for 4.
		if ((blinkTicks >> 2 & 1) != 0)
			return true;
		return false;
	}

	// ///////////////////////////////////////////////////////

	public static final void setNameLayout(final int slot, final int x, final int y, final int w, final int h) {
		// The name is centred vertically using the font height.
		final int fontId = ensureFont(30);
		nameWidth = w;
		charHeight = fontHeight(fontId);
		nameX = x;
		nameY = y + (h - charHeight) / 2;
	}

	// ///////////////////////////////////////////////////////

	public static final void createEffectPool() {
		// Accuracy counters start again with each stage.
		hitsScored = 0;
		shotsFired = 0;
		effectCount = 0;
		effects = new GameSprite[24];
		int index = effects.length;
		while (--index >= 0)
			effects[index] = new GameSprite();
	}

	public static final void releaseEffectPool() {
		effects = null;
	}

	// ///////////////////////////////////////////////////////

	public static final void spawnEffect(final int kind, final int x, final int y,
			final int speedX, final int speedY, final int anchor) {
		// The next free pool entry is used; with all 24 in use, the effect is dropped.
		if (effectCount < effects.length) {
			final GameSprite effect;
			(effect = effects[effectCount++]).spawn(kind, x, y, speedX, speedY, anchor);
			effect.active = true;
			// Only kind 0 counts as a shot for accuracy.
			if (kind == 0)
				++shotsFired;
		}
	}

	public static final void releaseEffect(final GameSprite effect) {
		// The entry is only flagged; updateEffects moves it behind the live ones.
		effect.active = false;
	}

	// ///////////////////////////////////////////////////////

	public static final void incHits() {
		++hitsScored;
	}

	public static final int getAccuracy() {
		// Integer percent; 7 hits of 9 shots give 77, and no shots give 0.
		if (shotsFired > 0)
			return 100 * hitsScored / shotsFired;
		return 0;
	}

	// ///////////////////////////////////////////////////////

	public static final void drawEffects(final Graphics graphics) {
		// Only the first effectCount entries are live.
		int count = effectCount;
		while (--count >= 0)
			effects[count].drawNow(graphics);
	}

	public static final void updateEffects() {
		// Each live effect is updated before any is removed, so one that becomes inactive this
		// tick was still moved.
		int count = effectCount;
		while (--count >= 0)
			effects[count].update();
		count = effectCount;
		// Move inactive effects behind the active ones
		while (--count >= 0)
			if (!effects[count].active) {
				// Walking down from the top, the entry at effectCount - 1 has already been checked
				// and is live, so swapping keeps the live entries packed.
				final GameSprite temp = effects[effectCount - 1];
				effects[effectCount - 1] = effects[count];
				effects[count] = temp;
				--effectCount;
			}
		// Hits are tested after moving, on the packed list.
		processEffectCollisions();
	}

	public static final void processEffectCollisions() {
		int count = effectCount;
		while (--count >= 0) {
			final GameSprite effect;
			// Kinds 0 to 3 are the player's shots and test against sprites; any higher kind can
			// hurt the player.
			if ((effect = effects[count]).active)
				if (effect.kind <= 3)
					checkSpriteHit(effect);
				else if (player.isAlive()
						&& player.collidesWith(effect)) {
					// The effect is used up on the first player hit.
					player.applyDamage(effect.getDamage());
					effect.destroy();
				}
		}
	}

	// ///////////////////////////////////////////////////////

	public static final void createExplosionPool() {
		// Eight slots, all marked free with -1.
		explosionAnims = new int[8];
		fillArray(explosionAnims, -1);
		explosionX = new int[8];
		explosionY = new int[8];
		explosionFrame = new int[8];
	}

	public static final void releaseExplosionPool() {
		explosionAnims = null;
		explosionY = null;
		explosionX = null;
		explosionFrame = null;
	}

	// ///////////////////////////////////////////////////////

	public static final void spawnExplosion(final int x, final int y, final int anim) {
		int slot;
		// Takes the first free slot; when all 8 are busy the explosion is dropped.
		for (slot = 0; slot < explosionAnims.length && explosionAnims[slot] != -1; ++slot)
			;
		if (slot < explosionAnims.length) {
			// The sheet size is needed for positioning, so it is loaded here if not yet loaded.
			final int sheetId = ensureSheet(21);
			explosionAnims[slot] = anim;
			// The position is centred horizontally, and the sheet's height is subtracted so the
			// explosion stands on its y.
			explosionX[slot] = scaleX(x) - getSheetWidth(sheetId) / 2;
			explosionY[slot] = scaleYInverse(y) - getSheetHeight(sheetId);
			explosionFrame[slot] = 0;
		}
	}

	// ///////////////////////////////////////////////////////

	public static final void drawExplosions(final Graphics graphics) {
		// Sheet 21 is slot 8 and animation table 29 is slot 7.
		final int sheetId = ensureSheet(21);
		final int animId = ensureAnimTable(29);
		int length = explosionAnims.length;
		while (--length >= 0)
			if (explosionAnims[length] != -1)
				drawFrame(sheetId, graphics, getAnimFrame(animId, explosionAnims[length], explosionFrame[length]), explosionX[length], explosionY[length]);
	}

	public static final void updateExplosions() {
		ensureSheet(21);
		final int animId = ensureAnimTable(29);
		int length = explosionAnims.length;
		while (--length >= 0)
			if (explosionAnims[length] != -1) {
				// The frame advances each tick and wraps to 0 at the animation's length; a 4-frame
				// explosion frees its slot on the 4th update.
				explosionFrame[length] = (explosionFrame[length] + 1)
						% getAnimLength(animId, explosionAnims[length]);
				if (explosionFrame[length] == 0)
					explosionAnims[length] = -1;
			}
	}

	// ///////////////////////////////////////////////////////

	public static final int getCameraTarget() {
		// The camera in pixels, clamped so the 128 pixel view stays inside the level; a 100 tile
		// level stops at 1472.
		return clampValue(scaleX(cameraX), 0, getLevelWidth() * 16 - 128);
	}

	public static final int getCameraOffset() {
		// The view never scrolls vertically.
		return 0;
	}

	public static final int getCameraX() {
		// In world units, compared with cue positions in tryStartCue.
		return cameraX;
	}

	public static final void setCameraGoal(final int goal) {
		cameraGoal = goal;
	}

	public static final int getCameraGoal() {
		return cameraGoal;
	}

	public static final void snapCamera(final int value) {
		// Setting both makes the camera jump with no easing.
		cameraGoal = value;
		cameraX = value;
	}

	public static final void easeCamera() {
		// Moves a sixth of the remaining distance each tick; from 0 toward 600 it goes to 100,
		// then 183, and integer division stops it once within 5 units.
		cameraX += (cameraGoal - cameraX) / 6;
	}

	// ///////////////////////////////////////////////////////

	public static final void openGameScreen() {
		// Mode 5 marks the game view; the win-level cheat checks for it.
		gameScreenId = createGameScreen();
		setScreen(gameScreenId, 5);
	}

	public static final void showTitle() {
		// With a game in progress, the left key resumes it (action 0); otherwise it starts one
		// (action 2). The right key opens the menu (action 20).
		final int menu = allocMenu(ensureImageLoaded(0));
		if (isGameInProgress())
			setMenuItem(menu, 0, "Resume", 0);
		else
			setMenuItem(menu, 0, "Start", 2);
		setMenuItem(menu, 1, "Menu", 20);
		setScreen(menu, 0);
		// The title music loops until handleMenuAction stops it.
		playMusic(ensureMusic(51), -1);
	}

	private static final void fillMainMenu() {
		// Starts from all 8 entries and subtracts Resume without a running game and Gadgets
		// without the extras.
		int count = mainMenuOrder.length;
		if (!isGameInProgress())
			count--;
		if (!extrasUnlocked)
			count--;
		final String[] labels = new String[count];
		final int[] values = new int[count];
		int index = 0;
		for (int i = 0; i < mainMenuLabels.length; i++)
			// "Resume" needs a running game, "Gadgets" needs the finished game
			if (mainMenuOrder[i] == 0 ? isGameInProgress() : mainMenuOrder[i] != 1 || extrasUnlocked) {
				labels[index] = mainMenuLabels[i];
				values[index] = mainMenuOrder[i];
				index++;
			}
		// The list then holds only the offered items, in label order.
		setListItems(mainMenuId, labels, values);
	}

	public static final void openMainMenu() {
		// The right soft key returns to the title (21); the left one is left to the list, which
		// fires the selected item.
		final int menu = createMenu("Menu");
		mainMenuId = createList();
		fillMainMenu();
		setDialogContent(menu, mainMenuId);
		setMenuItem(menu, 1, "Back", 21);
		setScreen(menu, 1);
	}

	private static final void fillSettingsMenu() {
		// Rebuilt after every toggle so the labels show the current values; the actions 10, 11 and
		// 12 stay the same.
		final String[] labels = {
				formatText("Nick: %1", new String[] { hasPlayerName() ? playerName : "<none>" }),
				formatText("Sound: %1", new String[] { soundOn ? "On" : "Off" }),
				formatText("Vibra: %1", new String[] { vibraOn ? "On" : "Off" }) };
		setListItems(settingsMenuId, labels, settingsValueIds);
	}

	public static final void openSettingsMenu() {
		// Settings run in mode 2, where a toggle keeps the screen open.
		final int menu = createMenu("Settings");
		settingsMenuId = createList();
		fillSettingsMenu();
		setDialogContent(menu, settingsMenuId);
		setMenuItem(menu, 1, "Back", 21);
		setScreen(menu, 2);
	}

	public static final void openHelp() {
		final int menu = createMenu("Help");
		// Help text is a scrolling text with only a Back key.
		setDialogContent(menu, createScrollText("As a new cadet of the New Worlds Armored Infantry you are taking part in a reconnaissance mission. At your disposal a heavy Mech, class Raptor. Good Luck.\n\nControls:\n4 (left), 6 (right)  - movement;\n2 (up), 8 (down) - gun up/down;\n5 (action) - autofire;\n3 - special weapon;\n1 - toggle weapon;"));
		setMenuItem(menu, 1, "Back", 21);
		setScreen(menu, 3);
	}

	public static final void openCredits() {
		final int menu = createMenu("Credits");
		// Credits use the same scrolling text; its marker lines become images.
		setDialogContent(menu, createScrollText("Xybermech:\nRaptor\n1.0.5\n\nLicense:\n\n<%mee%>\n\nXybermech Trademark:\n\nBrand Holder\n\nDistribution:\n\n<%jabler%>\n\nDevelopment:\n\nSample Studio\n\nGame Engine:\n\nGEM Sapphire\nSample Studio\n\nProject:\nAlex Doe\n\nTechnology:\nSam Roe\n\nProgramming:\nChris Poe\n \nGraphics:\nJordan Moe\n  \nSound:\nTaylor Loe\n  \nTesting:\nMorgan Zoe"));
		setMenuItem(menu, 1, "Back", 21);
		setScreen(menu, 4);
	}

	public static final void showNickEntry(final int arg) {
		// openedFrom 2 returns to settings after saving, and anything else starts a new game.
		openedFrom = arg;
		final int menu = createMenu("Enter Nick");
		// Names hold at most 6 characters; Save triggers action 22.
		nickMenuId = startNameEntry(6, playerName, 22);
		setDialogContent(menu, nickMenuId);
		setScreen(menu, 6);
	}

	public static final void showMissionSelect() {
		final int menu = createMenu("New Game");
		final int count;
		// Missions up to one past the highest completed are offered, at most 9; with 2 completed,
		// missions 1 to 3 are listed.
		final int[] values = new int[count = Math.min(getHighestMission() + 1, 9)];
		final String[] labels = new String[count];
		for (int i = 0; i < count; i++) {
			// Values from 100 tell a mission choice apart from the Back action in mode 7.
			values[i] = 100 + i;
			labels[i] = formatText("Mission %1", new String[] { Integer.toString(i + 1) });
		}
		final int list;
		setListItems(list = createList(), labels, values);
		setDialogContent(menu, list);
		// The newest available mission is selected first.
		scrollListTo(list, count - 1);
		setMenuItem(menu, 1, "Back", 21);
		setScreen(menu, 7);
	}

	public static final void showGadgets(final int arg) {
		openedFrom = arg;
		final int menu = createMenu("Gadgets");
		setDialogContent(menu, createScrollText("Congratatulations! You have completed the game: Raptor Heavy Squad.\nNow, you can download free mobile gadgets connecting to the links below via your WAP browser:\n\nWallpaper:\nwww.gadgets.example/raptor/raptor4.gif\n\nRingtone:\nwww.gadgets.example/raptor/raptor.mid"));
		// From the ending (11), Continue goes on to the score check; otherwise the key returns to
		// the menu.
		if (arg == 11)
			setMenuItem(menu, 1, "Continue", 24);
		else
			setMenuItem(menu, 1, "Menu", 20);
		setScreen(menu, 13);
	}

	public static final void showMissionBriefing() {
		// The briefing hint runs action 24, which in mode 8 loads the stage.
		final int menu = createMenu(formatText("Mission %1", new String[] { Integer.toString(missionIndex + 1) }));
		final int text = createScrollText(substituteName(missionTexts[missionIndex]));
		setDialogContent(menu, text);
		// The hint appears only once the text has been scrolled to its end.
		setHint(text, "Continue", 24);
		setMenuItem(menu, 1, "Menu", 20);
		setScreen(menu, 8);
	}

	public static final void showDebriefingScreen() {
		final int menu = createMenu("Debriefing");
		// Accuracy and the points so far, including the bonus added by completeMission.
		final int text = createScrollText(formatText("Mission successful \nAccuracy: %1%%\nPoints: %2",
				new String[] { Integer.toString(getAccuracy()), Integer.toString(getPoints()) }));
		setDialogContent(menu, text);
		setHint(text, "Continue", 24);
		setMenuItem(menu, 1, "Menu", 20);
		setScreen(menu, 9);
	}

	public static final void showHighScores(final int arg) {
		// From the final score (12) Continue returns to the title; from the menu Back returns
		// there.
		openedFrom = arg;
		final int menu = createMenu("High Scores");
		setDialogContent(menu, createScrollText("<%highscore0%>\n<%highscore1%>\n<%highscore2%>"));
		if (arg == 12)
			setMenuItem(menu, 1, "Continue", 24);
		else
			setMenuItem(menu, 1, "Back", 21);
		setScreen(menu, 10);
	}

	public static final void showEnding(final int type) {
		endingType = type;
		// Type 0 is the winning ending and any other value the losing one.
		final int menu = createMenu(type == 0 ? "Bravo!" : "Game Over");
		setDialogContent(menu, createScrollText(substituteName(type == 0
				? "You've proven your bravery and combat abilities %N.\nYou have been awarded the Purple Dominium Star. Soon you will be deployed to a new campaign on a planet Kylo. Stay alert!"
				: "You fought bravely %N. After your body is reconstructed you may continue your mission.")));
		setMenuItem(menu, 1, "Continue", 24);
		setScreen(menu, 11);
	}

	public static final void showFinalScore(final boolean best) {
		// best decides whether the right key shows the scores (action 3) or continues (action 24).
		final int menu = createMenu(endingType == 0 ? "Bravo!" : "Game Over");
		setDialogContent(menu, createScrollText(formatText(substituteName(best ? "You joined the best players:\nPoints: %1" : "You should try harder %N:\nPoints: %1"),
				new String[] { Integer.toString(getPoints()) })));
		if (best)
			setMenuItem(menu, 1, "Scores", 3);
		else
			setMenuItem(menu, 1, "Continue", 24);
		setScreen(menu, 12);
	}

	// ///////////////////////////////////////////////////////

	/**
	 * Handles a menu action for the screen shown in the given mode.
	 */
	public static final void handleMenuAction(final int mode, final int action) {
		// Each branch handles the screen of one mode: 0 title, 1 main menu, 2 settings, 3 help, 4
		// credits, 6 nick entry, 7 mission select, 8 briefing, 9 debriefing, 10 high scores, 11
		// ending, 12 final score, 13 gadgets. Most branches release the screen first so the next
		// one can allocate slots; the game view (mode 5) has no branch.
		if (mode == 0) {
			// The title music stops whichever way the title is left.
			stopMusic(ensureMusic(51));
			releaseScreen();
			if (action == 2)
				startNewGame();
			else if (action == 20)
				openMainMenu();
			else
				resumeGame();
		} else if (mode == 1) {
			releaseScreen();
			// Remembered so returning sub-screens can restore the menu's scroll position.
			savedMenuScroll = getListScroll(mainMenuId);
			if (action == 21)
				showTitle();
			else if (action == 0)
				resumeGame();
			else if (action == 2)
				startNewGame();
			else if (action == 1)
				showGadgets(1);
			else if (action == 6)
				openCredits();
			else if (action == 3)
				showHighScores(1);
			else if (action == 4)
				openSettingsMenu();
			else if (action == 5)
				openHelp();
			else
				exit();
		} else if (mode == 2) {
			// The nick item leaves settings for name entry; the toggles stay on the screen.
			if (action == 10) {
				releaseScreen();
				showNickEntry(2);
			} else if (action == 11) {
				toggleSound();
				fillSettingsMenu();
				playMusicOnce(ensureMusic(49));
			} else if (action == 12) {
				toggleVibra();
				fillSettingsMenu();
				playVibrate(100);
			} else {
				releaseScreen();
				saveSettings();
				openMainMenu();
				selectListValue(mainMenuId, 4);
				setListScroll(mainMenuId, savedMenuScroll);
			}
		} else if (mode == 8) {
			releaseScreen();
			if (action == 24)
				beginLoading(3);
			else
				openMainMenu();
		} else if (mode == 7) {
			releaseScreen();
			// Values from 100 are mission choices; Back returns to the menu with New Game (value
			// 2) selected.
			if (action >= 100)
				beginMission(action - 100);
			else {
				openMainMenu();
				selectListValue(mainMenuId, 2);
				setListScroll(mainMenuId, savedMenuScroll);
			}
		} else if (mode == 9) {
			releaseScreen();
			// Continue goes to the next mission.
			if (action == 24)
				nextMission();
			else {
				openMainMenu();
				selectListValue(mainMenuId, 24);
			}
		} else if (mode == 13) {
			releaseScreen();
			// Gadgets opened from the menu return there; from the ending they go on to the score
			// check.
			if (openedFrom == 1) {
				openMainMenu();
				selectListValue(mainMenuId, 1);
				setListScroll(mainMenuId, savedMenuScroll);
			} else
				finishHighScore();
		} else if (mode == 3) {
			releaseScreen();
			openMainMenu();
			selectListValue(mainMenuId, 5);
			setListScroll(mainMenuId, savedMenuScroll);
		} else if (mode == 4) {
			releaseScreen();
			openMainMenu();
			selectListValue(mainMenuId, 6);
			setListScroll(mainMenuId, savedMenuScroll);
		} else if (mode == 10) {
			releaseScreen();
			if (openedFrom == 1) {
				openMainMenu();
				selectListValue(mainMenuId, 3);
				setListScroll(mainMenuId, savedMenuScroll);
			} else
				showTitle();
		} else if (mode == 6) {
			// Only a save reaches here; Clear is handled by the name entry itself.
			if (action == 22) {
				setPlayerName(getNameText(nickMenuId));
				saveSettings();
				releaseScreen();
				if (openedFrom == 2) {
					openSettingsMenu();
					selectListValue(mainMenuId, 10);
				} else
					startNewGame();
			}
		} else if (mode == 11) {
			// The winning ending shows the gadgets before the score; the losing one goes straight
			// to the score.
			releaseScreen();
			if (endingType == 0)
				showGadgets(11);
			else
				finishHighScore();
		} else if (mode == 12) {
			releaseScreen();
			// Continue returns to the title; Scores shows the table.
			if (action == 24)
				showTitle();
			else
				showHighScores(12);
		}
	}

	// ///////////////////////////////////////////////////////

	public static final void addPoints(final int amount) {
		// No upper bound; the sum is an int.
		points += amount;
	}

	public static final int getPoints() {
		return points;
	}

	public static final String substituteName(final String text) {
		// Every %N is replaced with the current player name.
		return replaceAllText(text, "%N", playerName);
	}

	public static final int getHighestMission() {
		// The all-levels cheat reports 9, which unlocks every mission in the selection list.
		if (isCheatEnabled(0))
			return 9;
		return highestMission;
	}

	public static final void resumeGame() {
		// Flow 1 shows the briefing again, 3 the debriefing, and anything else reloads game assets
		// and reopens the game view.
		if (flowState == 1)
			showBriefing();
		else if (flowState == 3)
			showDebriefing();
		else
			beginLoading(2);
	}

	public static final void startNewGame() {
		// A name is required first. The mission list appears only once at least one mission has
		// been completed; otherwise mission 1 starts.
		if (hasPlayerName()) {
			if (getHighestMission() > 0)
				showMissionSelect();
			else
				beginMission(0);
		} else
			showNickEntry(7);
	}

	public static final void beginMission(final int mission) {
		// Flow and points restart; highestMission is kept.
		resetFlow();
		points = 0;
		missionIndex = mission;
		showBriefing();
	}

	public static final void resetFlow() {
		setFlowState(0);
	}

	public static final void endGame(final int type) {
		// Winning sets and saves the extras flag once, which adds Gadgets to the menu.
		setFlowState(0);
		if (type == 0 && !extrasUnlocked) {
			extrasUnlocked = true;
			saveSettings();
		}
		showEnding(type);
	}

	public static final void showBriefing() {
		// Resume shows the briefing again while flow is 1.
		setFlowState(1);
		showMissionBriefing();
	}

	public static final int loadStepStage(final int step) {
		// One step: load the stage, attach the map to the tile sprite and start play.
		if (step != 0 && step <= 1) {
			loadStage(missionIndex);
			setMapData(levelWidth, levelHeight, ensureSprite(12), levelTiles, 128, 127);
			startLevel();
		}
		return 1;
	}

	private static final void startLevel() {
		// The camera starts at the level's left edge and the player is created fresh at 0, 0.
		cameraLeft = 0;
		snapCamera(0);
		player = new GameSprite();
		player.initPlayer(0, 0);
		setFlowState(2);
		playMusicOnce(ensureMusic(52));
		openGameScreen();
	}

	public static final void completeMission() {
		// Completing mission n unlocks mission n + 1, and the record never goes down.
		if (missionIndex + 1 > highestMission)
			highestMission = missionIndex + 1;
		// Bonus is 10 per accuracy percent plus the remaining energy; 80 percent and 250 energy
		// add 1050.
		points += 10 * getAccuracy() + player.energy;
		releaseScreen();
		// The game view is released before loading the debriefing.
		beginLoading(4);
	}

	public static final void showDebriefing() {
		setFlowState(3);
		showDebriefingScreen();
	}

	public static final void finishHighScore() {
		// A ranking score is stored under the player's name before the result is shown.
		if (findScoreSlot(points) >= 0) {
			submitScore(points, playerName);
			showFinalScore(true);
		} else
			showFinalScore(false);
	}

	public static final void nextMission() {
		// There are 9 missions; completing the last one shows the winning ending.
		if (++missionIndex < 9)
			showBriefing();
		else
			endGame(0);
	}

	private static final void setFlowState(final int value) {
		// Not saved; after a restart no game is in progress.
		flowState = value;
	}

	public static final boolean isGameInProgress() {
		// Any flow other than 0 offers Resume in the menus.
		if (flowState != 0)
			return true;
		return false;
	}

	public static final void updateGame() {
		// The world and weapons update before the camera, so the camera follows this tick's
		// position.
		updateWorld();
		updateWeaponCharge();
		if (getActiveCue() == IDLE) {
			// While no cue runs, the goal stays at least one tile (256 units) behind the player
			// and never moves back.
			setCameraGoal(Math.max(player.x - 256, getCameraGoal()));
			easeCamera();
			cameraLeft = getCameraX();
		}
		// Checked after the camera moves, so a cue starts on the tick its position is reached.
		tryStartCue();
	}

	public static final int getCameraLeft() {
		return cameraLeft;
	}

	public static final int getMaxCamera() {
		// The right edge of the view, 8 tiles (2048 units, 128 pixels) past cameraLeft, and never
		// beyond the level.
		return Math.min(cameraLeft + 2048, getLevelWidth() << 8);
	}

	public static final void handleGameKey(final int key) {
		// The key is turned into an action bit mask before it reaches the player.
		player.onKey(GameCanvas.keyToAction(key));
	}

	public static final boolean isSaveAllowed() {
		// Always allows saving in this code.
		return true;
	}

	public static final void writeProgress(final DataOutputStream stream) {
		try {
			// The only saved value; readProgress must read the same int.
			stream.writeInt(highestMission);
		} catch (final Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	public static final void readProgress(final DataInputStream stream) {
		try {
			// Any read failure is passed on unchanged; loadGame swallows it.
			highestMission = stream.readInt();
		} catch (final Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	// ///////////////////////////////////////////////////////

	public static final void initWeapons() {
		// No active weapon until unlockWeapon; the HUD then shows frame 18 only.
		activeWeapon = -1;
		animFrame = 0;
		weaponUnlocked = new boolean[4];
		weaponStates = new int[4];
		weaponCharge = new int[4];
		int i = 4;
		// Every weapon starts locked.
		while (--i >= 0)
			weaponUnlocked[i] = false;
	}

	public static final void releaseWeapons() {
		// Dropping the arrays makes any weapon access fail until initWeapons runs again.
		weaponUnlocked = null;
		weaponStates = null;
		weaponCharge = null;
	}

	public static final void drawHud(final Graphics graphics) {
		// With no weapon, only the base HUD frame is drawn.
		if (activeWeapon == -1) {
			drawAnimFrame(ensureSheet(19), graphics, 18, 0, 0, 0);
			return;
		}
		final int sheetId = ensureSheet(19);
		final int animId = ensureAnimTable(27);
		// The HUD animation for the active weapon cycles through that weapon's frame count from
		// animation table 27.
		animFrame = (animFrame + 1) % getAnimLength(animId, activeWeapon);
		drawAnimFrame(sheetId, graphics, getAnimFrame(animId, activeWeapon, animFrame), 0, 0, 0);
		drawImage(ensureImageLoaded(9), graphics, 0, 0, 20);
		// The charge bar is up to 26 pixels wide in the weapon's colour; 5000 of 10000 gives 13
		// pixels.
		fillRect(graphics, 20, 5, getWeaponCharge() * 26 / getWeaponMaxCharge(), 5, lineColors[activeWeapon]);
	}

	public static final void updateWeaponCharge() {
		// A recharging weapon gains 83 each tick, so an empty one needs 121 ticks to reach 10000,
		// then becomes ready.
		if (activeWeapon != -1 && getWeaponState() == 1) {
			weaponCharge[activeWeapon] = clampValue(weaponCharge[activeWeapon] + 83, 0, getWeaponMaxCharge());
			if (getWeaponCharge() == getWeaponMaxCharge())
				setWeaponState(0);
		}
	}

	public static final void unlockWeapon(final int weapon) {
		// The new weapon becomes active, ready and fully charged.
		activeWeapon = weapon;
		setWeaponState(0);
		weaponCharge[weapon] = getWeaponMaxCharge();
		weaponUnlocked[weapon] = true;
	}

	public static final int getActiveWeapon() {
		return activeWeapon;
	}

	/**
	 * Fires the active weapon if it is charged.
	 */
	public static final boolean fireSpecial() {
		// Firing empties the charge and starts recharging, so the weapon cannot fire again until
		// it is full.
		if (activeWeapon != -1 && weaponStates[activeWeapon] == 0) {
			weaponCharge[activeWeapon] = 0;
			weaponStates[activeWeapon] = 1;
			// Each weapon has its own firing sound.
			playMusicOnce(ensureMusic(weaponSounds[activeWeapon]));
			return true;
		}
		return false;
	}

	public static final void setWeaponState(final int value) {
		// These helpers all act on the active weapon, so activeWeapon must not be -1.
		weaponStates[activeWeapon] = value;
	}

	public static final int getWeaponState() {
		return weaponStates[activeWeapon];
	}

	public static final int getWeaponCharge() {
		return weaponCharge[activeWeapon];
	}

	public static final int getWeaponMaxCharge() {
		return weaponMaxCharge[activeWeapon];
	}

	/**
	 * Switches to the next unlocked weapon.
	 */
	public static final void cycleWeapon() {
		if (activeWeapon != -1) {
			// Tries up to 4 steps forward, wrapping, and ends on the first unlocked weapon; with 1
			// and 3 unlocked, 1 moves to 3. With only one unlocked, the loop comes back to it.
			int weapon = activeWeapon;
			int i = 4;
			do {
				if (--i < 0)
					return;
				weapon = wrapValue(weapon + 1, 0, 4);
			} while (!weaponUnlocked[weapon]);
			activeWeapon = weapon;
		}
	}

	public static final void rechargeWeapons() {
		// Only unlocked weapons are refilled and made ready.
		int i = 4;
		while (--i >= 0)
			if (weaponUnlocked[i]) {
				weaponCharge[i] = weaponMaxCharge[i];
				weaponStates[i] = 0;
			}
	}

	// ///////////////////////////////////////////////////////

	public static final void createSpriteList() {
		// Starts at 16 entries; addSprite grows it as needed.
		sprites = new GameSprite[16];
	}

	public static final void releaseSprites() {
		sprites = null;
	}

	public static final void addSprite(final GameSprite sprite) {
		int i;
		// Reuses the first empty entry, including those left by removeSprite.
		for (i = 0; i < sprites.length && sprites[i] != null; i++)
			;
		if (i == sprites.length) {
			// A full array doubles, so the 17th sprite lands at index 16 of a 32-entry array.
			final GameSprite[] grown = new GameSprite[sprites.length << 1];
			System.arraycopy(sprites, 0, grown, 0, sprites.length);
			sprites = grown;
		}
		sprites[i] = sprite;
	}

	public static final void removeSprite(final GameSprite sprite) {
		// The entry is set to null rather than compacted, leaving a hole for addSprite to reuse.
		int length = sprites.length;
		while (--length >= 0)
			if (sprites[length] == sprite) {
				sprites[length] = null;
				break;
			}
	}

	public static final void drawSprites(final Graphics graphics) {
		int length = sprites.length;
		while (--length >= 0) {
			final GameSprite sprite;
			// Layer 0 is drawn before layer 1, so layer 1 appears on top. Sprites still waiting out
			// their spawn delay are hidden.
			if ((sprite = sprites[length]) != null && sprite.spawnDelay <= 0 && sprite.layer == 0)
				sprite.paint(graphics);
		}
		length = sprites.length;
		while (--length >= 0) {
			final GameSprite sprite;
			if ((sprite = sprites[length]) != null && sprite.spawnDelay <= 0 && sprite.layer == 1)
				sprite.paint(graphics);
		}
	}

	/**
	 * Visits entries from the end down; removals during think only null entries, so the loop stays
	 * in range.
	 */
	public static final void updateSprites() {
		int length = sprites.length;
		while (--length >= 0) {
			final GameSprite sprite;
			if ((sprite = sprites[length]) != null) {
				// A delayed sprite counts down by 83 a tick and starts thinking on the tick after
				// its delay reaches zero or below; a delay of 200 passes 117, 34 and -49, then
				// thinks.
				if (sprite.spawnDelay <= 0) {
					sprite.think();
					continue;
				}
				sprite.spawnDelay -= 83;
			}
		}
	}

	/**
	 * Applies a player shot to the first sprite it hits.
	 */
	public static final void checkSpriteHit(final GameSprite shot) {
		// Sprites that report canFire false are skipped for hits.
		int length = sprites.length;
		while (--length >= 0) {
			final GameSprite target;
			if ((target = sprites[length]) == null || !target.canFire() || !target.collidesWith(shot))
				continue;
			// Only the first sprite hit takes damage, since the loop then breaks.
			target.takeDamage(shot.getDamage());
			// Kind 3 shots pass through and are not used up; kind 0 hits count toward accuracy.
			if (shot.kind != 3) {
				if (shot.kind == 0)
					incHits();
				shot.destroy();
			}
			break;
		}
	}

	/**
	 * T is inferred as RuntimeException at each call site, and the cast to T is not checked at run
	 * time, so any Throwable, checked or not, is thrown unchanged. The return type lets callers
	 * write throw so the compiler sees the path end.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
		throw (T) thrown;
	}

}
