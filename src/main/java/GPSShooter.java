/*
 * Runs a game that combines LCDUI menu screens, a scrolling canvas shooter and a 10 by 10 zone
 * board that can follow the player's GPS position. Menus are described by the packedEntries table:
 * startScreen calls leaveScreen to save the closing screen's fields, then showScreen builds the
 * new screen with buildScreen and adds per-screen content, and every command ends in onCommand.
 * Play is a state machine held in gameMode: setGameMode and startPlay enter a state through
 * enterState, tick drives updateState, and paintScreen draws by screenId and gameMode. Progress is
 * kept in numbered record stores, and a two-player game keeps a peer in step with packets built by
 * sendAllState and parsed by onMessage. Game data, object lists and resource tables are mostly
 * static fields shared by all of these paths.
 */
import com.siemens.mp.game.Light;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.location.Coordinates;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;


/**
 * Receives commands from whole screens and from form items, plus location updates from the
 * location API. Both command callbacks reduce a command's priority to a number for onCommand, and
 * locationUpdated only stores accepted readings, which startLocation waits for.
 */
public class GPSShooter extends MIDlet implements CommandListener,ItemCommandListener,LocationListener
{
    /**
     * Screen description table, read by buildScreen in pairs (a, b). The low 4 bits of a pick the
     * element kind, and the low 10 bits of b give the screen index the element belongs to; the
     * other bit fields carry string ids, target values and command flags, decoded case by case in
     * buildScreen. Entries for one screen must stay contiguous, because buildScreen restarts its
     * text-field counter whenever it meets an entry for another screen.
     */
    private int[] packedEntries = {49152032, 1025, 49152048, 1026, 49152064, 1027, 786, 4, -16512779, 1028, -16580059, 4, -16694347,
            1028, -16677179, 1028, -16661627, 1028, -16646139, 1028, -16759003, 4, 8194003, 4, 15122, 5, -16479995,
            1029, 1661010019, 1049605, 8194003, 5, 513, 19, -16776683, 19, 103747, 19, 1661224531, 1049619, 2305, 18,
            16941571, 1042, 1661026403, 1049618, 34834, 20, 1661239395, 1049620, 8194003, 20, 513, 10, -16777147, 10,
            120131, 10, 1661240915, 1049610, 881, 63, -16775467, 63, 349507, 1048639, 1661077075, 1048639, 27666, 6,
            -15808315, 1030, -16627531, 6, -16611963, 6, 1661010019, 1049606, 2241, 59, 17172147, 59, 98403, 1049659,
            14354, 7, -16345867, 7, -16366779, 1031, -16299819, 1031, -16285355, 1031, 8194003, 7, 1661010019, 1049607,
            833, 25, -16776299, 25, 1661042787, 1048601, 2257, 29, -16776283, 29, 1661042787, 1048605, 337, 30,
            1661042787, 1048606, 1, 8, 1661044403, 1048584, 0, 4107, 1825, 12, -16777147, 12, 136515, 12, 1661126227,
            1049612, 1825, 34, 132691, 34, 1661457731, 1049634, 0, 4109, 36626, 16, -16267099, 1040, -16136683, 1040,
            8194003, 16, 1661010019, 1049616, 881, 31, -16771835, 31, 251203, 31, 33818195, 31, 16842851, 1049631,
            35346, 28, -16480715, 28, 8194003, 28, 1661452387, 1049628, 2209, 32, -16775451, 32, 628035, 1056,
            1661404755, 1049632, 30226, 62, -16365675, 62, -16365691, 62, -16365707, 62, 8194003, 62, 1661042787,
            1048638, 30226, 27, -16742507, 27, -16742523, 27, -16742539, 27, 8194003, 27, 1661042787, 1048603, 2305, 60,
            1521, 61, -16775675, 61, 3331395, 61, 1661011539, 1049661, 24850, 39, -13499419, 39, -13417435, 39, 65635,
            1049639, 22802, 48, 1664368739, 1048624, 0, 4137, 1025, 40, 197620, 40, 3294899, 40, 1661583459, 1049640,
            257, 42, 198180, 42, 3376819, 42, 1661583459, 1049642, 0, 4139, 1969, 44, -16775403, 44, 65635, 1049644,
            16914, 45, 1661632611, 1049645, 0, 4142, 0, 4160, 1969, 47, -16775515, 47, 1661011539, 1049647, 3380547, 47};

/**
 * Index of the screen shown now. It is -1 only before the first screen, which lets startApp show
 * screen 33 once and not again on resume; 11 is the game canvas, the only screen where tick runs
 * updateState.
 */
private int screenId;
/**
 * Text-field contents per screen, 65 rows of two. leaveScreen copies a closing form's fields into
 * the row for its screenId, and buildScreen uses the row as the initial text when the screen is
 * built again.
 */
private String[][] fieldTexts;
/**
 * Remembered list selections, each an Integer packing screenId << 8 | selected row; setEntry,
 * getEntry and indexOfId maintain it.
 */
private Vector listSelections;
/**
 * Return path for screen jumps: onCommand pushes the current screenId before a jump flagged 0x400
 * and pops it for command 6.
 */
private Vector screenStack;
/**
 * The a word of the last canvas, form or menu entry buildScreen handled. Its low nibble is the
 * kind (1 form, 2 menu), which leaveScreen uses to decide what to save, and the next nibble is the
 * list type, where 1 means the selection is remembered.
 */
private int flags;
/**
 * Body of the loaded .lng resource without its 2-byte size header. Byte 0 selects the text
 * encoding used by getString, and an offset table follows.
 */
public static byte[] languageData;

/**
 * Game canvas for screen 11. It is kept across visits so returning to screen 11 resumes the
 * running game, and is dropped when play ends.
 */
private GameScreen canvas;

private String alertTitle;
private String alertText;
/**
 * Set by startMode: showScreen then shows loading screen 13 and starts a CommandThread.
 */
private boolean loading;
/**
 * Screen requested by startMode; paintScreen reads it to choose the loading text, and the static
 * accessors expose it to other classes.
 */
private int nextScreen;

/**
 * Current in-game state. updateState and paintScreen2 switch on it, and it changes through
 * setGameMode or startPlay so that enterState runs the new state's entry step.
 */
public static int gameMode;
/**
 * Four setting bytes kept in store ByteStorage1. [0] is a level set in steps of 10 from the gauge
 * on screen 59 and toggled to 0 and back by command 9, [1] is the backlight flag, and [3] keeps
 * the last gauge value so a toggle can restore it.
 */
public static byte[] settings;
/**
 * Row of settings list screen 6 to select again after a toggle rebuilds that screen.
 */
private int settingsRow = 0;

public static SoundPlayer soundPlayer;

/**
 * Displayable last made current by showScreen; commandAction ignores commands from any other
 * displayable.
 */
private Displayable currentDisplayable;
private List menuList;
/**
 * Per list row, the value onCommand receives when that row is selected, kept parallel to the rows
 * of menuList.
 */
private Vector items;
private Form form;
/**
 * For each text field, an Integer packing the entry's b bits above bit 10 with the field's
 * position in the form.
 */
private Vector commands;
/**
 * When set, enterState starts a StateThread after the entry step; startPlay sets it from its
 * gpsMode argument.
 */
public boolean useStateThread;

/**
 * State to reach after a loading pass: startPlay stores it here and switches to state 10, whose
 * paint shows progress.
 */
public int pendingState = -1;
// Connection to the other player
BluetoothPeer connection;
// 0x100000 when hosting, 0x10000 when joining
int connectionState = 0;
/**
 * Row picked on a device list; commands 207 and 208 use it to index connection.connections.
 */
int deviceIndex = -1;
/**
 * Set for a networked game. randomRange then draws from fixedSequence, so both sides produce the
 * same numbers while they make the same calls in the same order.
 */
static boolean twoPlayer = false;

/**
 * Index in entities of this device's player: 0 for a single or hosting player, 1 for the joining
 * side. Screen 39 sets -1, which screen 11 takes as a network setup still to run.
 */
byte localPlayerIndex = 0;
PlayerSprite localPlayer = null;
PlayerSprite remotePlayer = null;
/**
 * campaignLevel kept while a network game runs with campaignLevel -1; screen 60 puts it back.
 */
byte savedCampaignLevel = 0;
/**
 * Weapon and level of the peer's player, received in packet 1001 and applied to remotePlayer when
 * command 204 starts the game.
 */
byte remoteWeaponType = 0;
byte remoteLevel = 0;
boolean locationEnabled = false;
boolean outsideArea = false;
/**
 * Progress of the zone board: 0 builds a new board in state 8, 1 reloads the saved board there and
 * computes pending turns, and 2 is set once startGame has computed them at launch.
 */
public byte phase = 0;
/**
 * When set, command 1 registers a push alarm 780000 ms (13 minutes) ahead before the MIDlet is
 * destroyed.
 */
public boolean alarmSet = false;
/**
 * Set by checkTimeout once more than 70 hours have passed since the saved time; the next entry to
 * screen 11 clears it and ends the board with finish(0).
 */
public static boolean audioOn = false;
/**
 * Raised by the -7 key while turns run in state 9; updateState reads it after the last turn to
 * leave for screen 12.
 */
public static boolean exitRequested = false;

/**
 * Frames counted by drawTimer; every 5 frames blinkOn flips while 10 seconds or less remain.
 */
private byte blinkTimer;
private boolean blinkOn;
/**
 * Position of the gauge item in the screen 59 form, read back by command 24.
 */
private int gaugeIndex = -1;
/**
 * Highest score so far, stored little-endian in four bytes of store ByteStorage2.
 */
public int bestScore = 0;
/**
 * Time state 3 was entered; compensatePause adds the time since then to each player's playTime
 * when the state is left.
 */
public long stateStartTime = 0;

/**
 * Makes the first update of state 11 run a full world update before players are moved alone.
 */
boolean firstFrame;
/**
 * Set while players fly off screen at the end of a round.
 */
static boolean leaving;
/**
 * Set once every player in state 12 has left the top of the screen.
 */
boolean exitComplete;
/**
 * Set when the board holds its real cells; leaving screen 11 clears it.
 */
boolean mapReady;
/**
 * Pause flag for play. It also tells state 0 to restore the saved image set in place of rebuilding
 * the world.
 */
boolean paused;
/**
 * Play with random waves and no board or record updates.
 */
boolean freePlay;
/**
 * Demo play driven by scriptedEvents.
 */
boolean demoMode;
/**
 * Ticks counted in demo play, compared with column 1 of scriptedEvents.
 */
public static int demoTick;

/**
 * Demo input script of {command, tick} pairs. In state 3 with demoMode set, each tick sends every
 * command whose tick equals demoTick to player 0, so pairs sharing a tick fire together; the rows
 * need not be ordered.
 */
int[][] scriptedEvents = {
    {108, 14}, {102, 16}, {103, 23}, {102, 24}, {103, 29},
    {104, 36}, {105, 64}, {102, 65}, {106, 79}, {107, 87},
    {100, 93}, {103, 98}, {104, 103}, {101, 104}, {105, 132},
    {100, 135}, {101, 144}, {109, 164}, {102, 164}, {108, 179},
    {103, 188}, {109, 198}, {104, 204}, {105, 212}, {106, 214},
    {108, 218}, {102, 220}, {103, 224}, {107, 226}, {104, 226},
    {105, 232}, {106, 240}, {107, 246}, {104, 247}, {105, 252},
    {104, 260}, {105, 267}, {102, 268}, {104, 285}, {103, 285},
    {105, 301}, {102, 302}, {104, 326}, {103, 326}, {105, 365},
    {102, 365}, {104, 406}, {103, 406}, {105, 444}, {102, 446},
    {104, 487}, {103, 487}, {105, 534}, {102, 535}, {104, 573},
    {103, 573}, {105, 613}, {102, 613}, {100, 634}, {103, 636},
    {102, 639}, {101, 642}, {106, 649}, {107, 657}, {104, 665},
    {103, 665}, {100, 670}, {105, 671}, {104, 679}, {101, 681},
    {106, 695}, {105, 695}, {107, 710}, {104, 710}, {100, 727},
    {101, 732}, {105, 736}, {102, 737}, {100, 738}, {101, 743},
    {100, 745}, {101, 747}, {106, 750}, {107, 779}, {100, 782},
    {103, 786}, {104, 787}, {105, 789}, {104, 799}, {101, 801},
    {106, 814}, {105, 814}, {102, 821}, {103, 829}, {107, 833},
    {102, 833}, {100, 835}, {103, 841}, {104, 843}, {101, 847},
    {106, 856}, {105, 856}, {109, 864}, {102, 872}, {108, 874},
    {107, 875}, {100, 880}, {104, 885}, {103, 885}, {101, 888},
    {106, 913}, {105, 913}, {102, 917}, {107, 938}, {104, 942},
    {103, 942}, {100, 949}, {105, 953}, {104, 959}, {101, 961},
    {106, 971}, {105, 971}, {107, 981}, {104, 981}, {105, 1002},
    {102, 1002}, {109, 1006}, {100, 1015}, {103, 1015}
};

/**
 * StateThread created by enterState for the state being entered; started after the entry step.
 */
Thread worker = null;
/**
 * State enterState enters; -1 means take gameMode.
 */
int enteringState = -1;

/**
 * Set when the continued board was dropped in state 7; the next state 0 reloads the trip record.
 */
boolean needsReload;

/**
 * Counts computed by generateWaves: main targets across all waves, special targets, and the number
 * of waves.
 */
short mainTargetCount;
short specialTargetCount;
int waveCount;
/**
 * Difficulty 0 to 8 for the current round; it scales entity values in createEntity and picks the
 * difficulty text in buildStatus.
 */
public static byte difficulty;

/**
 * Provider created by startLocation and reset by stopLocation.
 */
LocationProvider locationProvider;
/**
 * Set from the key handler to end startLocation's wait; volatile so the waiting thread sees the
 * change.
 */
volatile boolean locationAborted;

/**
 * Last accepted position in degrees, written by updateLocation(Location).
 */
double latitude = 0.0;
double longitude = 0.0;
volatile int gpsStatus = 0;

/**
 * Squared eccentricity of the WGS84 ellipsoid, used with its 6378137 m equatorial radius in
 * toEarthCoordinates.
 */
double eccentricitySq = 0.006694379990166161;
/**
 * Multiplier taking degrees to radians in toEarthCoordinates.
 */
double degToRad = 0.017444444444444443;
/**
 * Metres per board cell; commands 2 and 25 set 100, 5000 or 20000 from the chosen row.
 */
int areaWidth = 100;
int areaHeight = 100;
/**
 * Bounds of the GPS area in earth-centred metres, laid out by initArea and extended by
 * updateLocation.
 */
int minX = 0;
int maxX = 0;
int minY = 0;
int maxY = 0;
/**
 * Current position in the same metres, measured from the origin by updateLocation.
 */
int mapX = 0;
int mapY = 0;
/**
 * Earth-centred position of the area origin, and the origin latitude and longitude, stored in
 * record 8 and GPSShooterStrings2.
 */
int originX = 0;
int originY = 0;
double originLatitude = 0.0;
double originLongitude = 0.0;
/**
 * Set by updateLocation so state 7 places the picked cell at the GPS position once.
 */
boolean firstMove = true;

/**
 * Tile rows stacked by loadMap, rowLength tile indices each, drawn by drawMap.
 */
private byte[][] tileMap;

/**
 * Horizontal view offset in pixels, kept by clampZpPx within the map width minus the 240-pixel
 * screen.
 */
public static int scrollX;
/**
 * Vertical view offset in pixels, wrapped into 0..mapRows*24-1.
 */
public static int cameraY;
public static int rowLength;
public static int mapRows;
public static int mapPixelWidth;
/**
 * Pixels cameraY moves per frame; resetWaves sets 1.
 */
public static int scrollSpeed;

/**
 * Image index of the tile sheet, read from the first byte of the map resource.
 */
public byte tileSet;
private static String captionText;

/**
 * Caption split by wrapText into lines of at most 169 pixels.
 */
private String[] captionLines;

public static Font font;
/**
 * Blink counters for drawBlinker: animCount is the number of blinks left, animStep the frame step
 * and blinkCount the frames per step.
 */
private int blinkCount;
private int animCount;
private int animStep;
/**
 * Position of the scroll thumb drawn by drawScreen; handleBriefingKeys moves iconY by scrollStep.
 */
private int iconX;
private int iconY;
/**
 * Pixels the thumb moves per line, or -1 when all lines fit; scrollRemainder holds the pixels left
 * over.
 */
private int scrollStep;
private int scrollRemainder;
/**
 * Lines that fit in the 75-pixel text box.
 */
private int visibleLines = 0;
/**
 * Line count from the last successful wrapText call.
 */
private static int lineCount = 0;
/**
 * First caption line shown.
 */
private int firstLine = 0;
/**
 * Four falling marks for the briefing screen: [0] 1 while falling, [1] y position, [2] pixels per
 * frame.
 */
private short[][] slots = new short[4][3];
/**
 * Per campaign level, the briefing pages as pairs of (image index, string id). drawScreen draws
 * the image at briefingLine and getCaption reads the string at briefingLine + 1, and
 * handleBriefingKeys steps briefingLine by 2, one pair per page.
 */
private short[][] strokeTableA = {{45, 155, 45, 156}, {45, 163}, {45, 171, 46, 172}, {45, 182, 45, 183},
    {89, 186, 44, 187, 89, 188, 45, 189, 89, 190, 44, 191, 89, 192, 45, 193, 89, 194, 45, 195, 46, 196, 89, 197},
    {45, 208, 44, 209, 45, 210, 44, 211, 89, 212, 44, 213},
    {44, 222, 89, 223, 46, 224, 44, 225, 89, 226, 44, 227, 46, 228, 44, 229, 89, 230},
    {46, 243, 45, 244, 89, 245, 45, 246, 89, 247, 46, 248, 45, 249},
    {45, 256, 89, 257, 45, 258, 89, 259, 45, 260, 89, 261, 46, 262},
    {45, 272, 89, 273, 45, 274, 89, 275, 45, 276, 46, 277, 89, 278},
    {89, 284, 45, 285, 90, 286, 45, 287, 90, 288, 45, 289, 90, 290, 45, 291, 89, 292, 46, 293, 89, 294},
    {46, 302, 89, 303, 46, 304, 89, 305, 46, 306, 89, 307},
    {89, 320, 46, 321, 90, 322, 89, 323, 90, 324, 89, 325, 45, 326, 89, 327, 90, 328, 45, 329, 89, 330}};
/**
 * Pages shown after a won stage, laid out like strokeTableA and indexed by briefingIndex - 1.
 */
private short[][] strokeTableB = {{45, 154}, {45, 157, 46, 158, 45, 159, 46, 160, 45, 161, 46, 162},
    {46, 164, 46, 165, 46, 166, 45, 167, 44, 168, 45, 169, 46, 170},
    {45, 173, 44, 174, 89, 175, 46, 176, 45, 177, 46, 178, 89, 179, 45, 180, 44, 181}, {89, 184, 45, 185},
    {44, 198, 45, 199, 44, 200, 45, 201, 46, 202, 45, 203, 89, 204, 45, 205, 89, 206, 46, 207},
    {89, 214, 46, 215, 44, 216, 89, 217, 44, 218, 46, 219, 44, 220, 89, 221},
    {45, 231, 46, 232, 89, 233, 45, 234, 89, 235, 45, 236, 89, 237, 46, 238, 89, 239, 44, 240, 89, 241, 46, 242},
    {46, 250, 46, 251, 46, 252, 46, 253, 89, 254, 45, 255},
    {89, 263, 46, 264, 89, 265, 46, 266, 89, 267, 46, 268, 89, 269, 46, 270, 89, 271},
    {89, 279, 44, 280, 89, 281, 46, 282, 89, 283}, {89, 295, 46, 296, 89, 297, 46, 298, 89, 299, 46, 300},
    {44, 308, 89, 309, 44, 310, 89, 311, 44, 312, 89, 313, 44, 314, 89, 315, 44, 316, 46, 317, 89, 318, 44, 319}};
/**
 * String ids for the status header; buildStatus picks a row and labelIndex picks the column.
 */
private short[][] charCodes = {{46, 46}, {46, 47}, {46, 48}, {46, 49}, {46, 50}, {46, 51}};
/**
 * Image drawn with the caption when no page image applies; set by getCaption.
 */
private short captionImage;
/**
 * State 2 or 4 that the briefing was opened from; getCaption reads it.
 */
int previousState;
/**
 * Rows of {image, x, y, frame} for drawHud: headSprites by attackSeries, bodySprites by
 * weaponType, explosionFrames by phase.
 */
public short[][] headSprites;
public short[][] bodySprites;
public short[][] explosionFrames;
/**
 * Frame counter for the phase icon blink in drawHud.
 */
public int animTick;

/**
 * Image table loaded from resource /g: images holds an Image or an int[] of pixels per entry.
 * dataTable columns are [0] byte length, [1] kind, [2] frame width, [3] frame height, [4] columns,
 * [5] rows and [6] frame count, the last three filled when loaded.
 */
public static int imageCount;

public static Object[] images;
public static int[][] dataTable;
/**
 * Images wanted by the next loadMarkedImages call; savedImageUsed is a copy taken when play is
 * paused.
 */
public static boolean[] imageUsed;
public static boolean[] savedImageUsed;
/**
 * Data table loaded from resource /d: resources holds the decoded entries, and dataInfo holds [0]
 * byte length and [1] kind.
 */
public static int dataCount;
public static Object[] resources;
public static int[][] dataInfo;
public static boolean[] dataUsed;
/**
 * Progress numbers for the loading screen: images marked and images passed so far.
 */
public static int progressMax;
public static int loadedImageCount;
/**
 * Script code rows from data entry 1, indexed by a mapData row's script bank.
 */
public static byte[][] byteRows = new byte[0][];
public static byte[] pattern = {0,0,1,1,2,2,1,1};
public static byte[][] patterns = {{0,0,1,1,0,0,2,2},{0,0,1,1,0,0,1,1,2,2,3,3},
    {0,0,1,1,2,2,1,1,2,2,3,3},{0,0,1,1,2,2,1,1},{0,0,1,1,2,2,1,1},
    {0,0,1,1,2,2,1,1},{0,0,0,1,1,1,2,2,2,1,1,1},{0,0,1,1},
    {0,0,0,0,0,1,1,1,1,1,2,2,2,2,2},{0,0,1,1,2,2},{0,0,0,0,1,1},
    {0,0,0,1,1,2,2,1,1},{1,1,1,1,1,1,0,0},{0,0,1,1,0,0,0,0,1,1}};
/**
 * Live particles, int[15] each, laid out as described above updateParticles.
 */
private static Vector cache = new Vector();
/**
 * Object lists: entities holds players, effects player shots, enemies drones and groups,
 * airObjects shots from non-players, and activeList bombs.
 */
public static Vector entities;
public static Vector effects;
public static Vector enemies;
public static Vector airObjects;
public static Vector activeList;
/**
 * Sprites whose indices sendAllState sends in packet 1012 and then clears.
 */
public static Vector messages;
/**
 * Object types by id; createObject and loadResourceForType look rows up by column 0.
 */
static int[][] eventTable = {{0, 0, 4, 5, 4, 4, 0, 0, -1, 0}, {1, 0, 6, 7, 4, 4, 0, 0, -1, 0},
    {2, 0, 8, 9, 4, 4, 0, 0, -1, 0}, {10, 2, -1, -1, 0, 0, 0, 0, -1, -1}, {20, 1, 14, -1, 0, 0, 7, 1, 0, 0},
    {21, 1, 15, -1, 0, 0, 7, 1, 1, 0}, {22, 1, 16, -1, 0, 0, 7, 1, 2, 0}, {23, 1, 17, -1, 0, 0, 7, 1, 3, 0},
    {24, 1, 18, -1, 0, 0, 7, 1, 4, 0}, {25, 1, 19, -1, 0, 0, 7, 1, 5, 0}, {26, 1, 20, -1, 0, 0, 7, 1, 6, 3},
    {27, 1, 21, -1, 0, 0, 7, 1, 7, 0}, {28, 1, 22, -1, 0, 0, 4, 1, -1, 3},
    {29, 1, 23, -1, 0, 0, 7, 1, 7, 3}, {30, 1, 86, -1, 0, 0, 7, 1, 8, 0}, {31, 1, 87, -1, 0, 0, 7, 1, 9, 0},
    {32, 1, 91, -1, 0, 0, 0, 0, -1, 0}, {33, 1, 92, -1, 0, 0, 7, 1, 6, 0},
    {34, 1, 93, -1, 0, 0, 7, 1, 3, 0}, {35, 1, 96, -1, 0, 0, 7, 1, 12, 0},
    {36, 1, 97, -1, 0, 0, 7, 1, 13, 0}, {37, 1, 98, -1, 0, 0, 7, 1, 7, 3},
    {38, 1, 102, -1, 0, 0, 0, 0, -1, 0}, {39, 1, 103, -1, 0, 0, 0, 0, -1, 0},
    {40, 1, 104, -1, 0, 0, 0, 0, -1, 0}, {41, 1, 105, -1, 0, 0, 0, 0, -1, 0},
    {42, 1, 106, -1, 0, 0, 0, 0, -1, 0}, {43, 1, 107, -1, 0, 0, 0, 0, -1, 0},
    {44, 1, 108, -1, 0, 0, 0, 0, -1, 3}, {80, 3, 10, -1, 0, 0, 0, 0, -1, -1},
    {81, 3, 10, -1, 0, 0, 0, 0, -1, -1}, {82, 3, 11, -1, 0, 0, 0, 0, -1, -1},
    {83, 3, -1, -1, 0, 0, 0, 0, -1, -1}, {84, 3, 12, -1, 0, 0, 4, 1, -1, -1},
    {85, 3, 24, -1, 0, 0, 0, 0, -1, -1}, {86, 3, 25, -1, 0, 0, 4, 1, -1, -1},
    {87, 3, 26, -1, 0, 0, 4, 1, -1, -1}, {88, 3, 27, -1, 0, 0, 4, 1, -1, -1},
    {100, 4, 31, -1, 0, 0, 7, 1, 9, -1}, {101, 4, 32, -1, 0, 0, 7, 1, 9, -1},
    {102, 4, 33, -1, 0, 0, 7, 1, 3, -1}, {103, 4, 34, -1, 0, 0, 7, 1, 3, -1},
    {104, 4, 35, -1, 0, 0, 7, 1, 9, -1}, {110, 4, 36, -1, 0, 0, 7, 1, 7, -1},
    {111, 4, 37, -1, 0, 0, 7, 1, 10, -1}, {112, 4, 38, -1, 0, 0, 7, 1, 11, -1},
    {120, 4, 39, -1, 0, 0, 7, 1, 9, -1}, {121, 4, 40, -1, 0, 0, 7, 1, 9, -1},
    {122, 4, 41, -1, 0, 0, 7, 1, 9, -1}, {105, 4, 94, -1, 0, 0, 7, 1, 7, -1}};
public static Random random = new Random();
/**
 * Position in fixedSequence; randomRange advances it before each use.
 */
public static byte fixedIndex = 0;
/**
 * Random table shared by both sides of a network game, sent by command 204 and received in packet
 * 1003.
 */
public static int[] fixedSequence = null;
/**
 * Time read from record 5, the moment the board was last saved; checkTimeout and elapsedDays
 * measure from it.
 */
public long startTime;
/**
 * Rows of {key code, button}. Row i is bit i of pressedKeys, so the table may hold at most 32
 * rows. setMenuItem stops at the last row matching a code, and sendOutputs maps each set row to
 * bit keyMap[i][1] of its button word.
 */
public int[][] keyMap = new int[][] {
    { 52, 1 },
    { -3, 1 },
    { 54, 2 },
    { -4, 2 },
    { 50, 3 },
    { -1, 3 },
    { 56, 4 },
    { -2, 4 },
    { 53, 5 },
    { -5, 5 },
    { -6, 5 },
    { 42, 7 },
    { 35, 10 },
    { 53, 6 },
    { -5, 6 },
    { -6, 6 },
    { 48, 11 },
    { -7, 12 },
    { 55, 8 },
    { 57, 9 }
};
/**
 * Rows of {button, command on press, command while held, command on release}, indexed by the
 * button number that keyMap produces; 0 means no command.
 */
public int[][] buttonMap = new int[][] {
    { 0, 0, 0, 0 },
    { 1, 102, 0, 103 },
    { 2, 104, 0, 105 },
    { 3, 100, 0, 101 },
    { 4, 106, 0, 107 },
    { 5, 108, 0, 109 },
    { 6, 108, 0, 109 },
    { 7, 111, 0, 0 },
    { 8, 112, 0, 0 },
    { 9, 113, 0, 0 },
    { 10, 114, 0, 0 },
    { 11, 0, 0, 0 },
    { 12, 0, 0, 0 }
};
/**
 * One bit per keyMap row for keys held now; handlers clear a bit after acting so a press acts
 * once.
 */
public int pressedKeys;
/**
 * Button word from the previous sendOutputs call, used to detect presses and releases.
 */
public int lastButtons;
/**
 * Object rows from data entry 0; the layout is given in createEntity.
 */
public static short[][] mapData = new short[0][];
/**
 * Before generateWaves, the level's candidate rows (column 0 of each row is a mapData index);
 * afterwards one row of mapData indices per wave.
 */
private short[][] waveTargets;
/**
 * Campaign level reached, 0 to 12; it indexes the briefing tables and goalTable.
 */
private byte campaignLevel;
/**
 * Next wave to spawn in updateGame.
 */
private int nextWave;
/**
 * Map resource number; loadMap reads data entry mapId + 3.
 */
private short mapId;
/**
 * Goal bits: 1 hit every main target, 2 hit hitLimit of them, 0x100 bomb every special target,
 * 0x200 bomb specialTargets of them, and the sign bit a time limit.
 */
public static int goalFlags;
/**
 * Main-target hits needed for goal 2.
 */
public static short hitLimit;
public static short[] mainTargetIds;
public static short specialTargets;
public static short[] specialTargetIds;
/**
 * Milliseconds left on the round timer.
 */
public static long timeLimit;
/**
 * Time of the last timer update; updateGame subtracts the time since then from timeLimit.
 */
public static long stageStartTime;
public static short mainTargetGoal;
public static short specialTargetGoal;
/**
 * Round result: 0 running, 1 ended without the goals, 2 goals met.
 */
private int stageResult;
/**
 * Board result: 0 none, 1 set by finish(0), 2 by any other winner.
 */
private int areaResult;
/**
 * Set when the round's waves were made by generateWaves rather than read from a campaign level.
 */
private static boolean levelLoaded;
/**
 * Row of the page tables in use, copied from campaignLevel by initGame2.
 */
private short briefingIndex;
/**
 * Set when a page turn needs the caption rebuilt on the next update.
 */
private boolean pageChanged;
/**
 * Index into the page pair for the current page; steps by 2.
 */
private short briefingLine;
/**
 * -1 while no round result is due; set to 50 when one is and counted down, and at 0 the result is applied.
 */
public static int countdown = -1;
/**
 * One row per campaign level 0 to 12, read by meetsRequirements.
 */
public static int[][] goalTable = {{0, 0, 0, 0, 0, 0, -1, 0}, {0, 0, 0, 0, 0, 0, -1, 0}, {0, 0, 0, 0, 0, 0, -1, 0},
    {0, 0, 0, 0, 0, 0, -1, 0}, {0, 0, 0, 0, 0, 0, -1, 0}, {0, 0, 5, 0, 0, 0, -1, 0},
    {0, 0, 15, 0, 0, 0, -1, 0}, {0, 0, 30, 0, 0, 0, -1, 0}, {0, 0, 45, 0, 0, 0, -1, 0},
    {0, 0, 60, 0, 0, 0, -1, 0}, {0, 0, 65, 0, 0, 0, -1, 0}, {0, 0, 75, 0, 0, 0, -1, 0},
    {0, 0, 0, 0, 99, 99, -1, 0}};
public byte overlayBlink = 20;
public int[] slotImagesA = new int[] { 57, 58, 59 };
public int[] slotImagesB = new int[] { 60, 61, 62 };
public int[] slotImagesC = new int[] { 63, 64, 65 };
/**
 * slotSizesA, slotSizesB, slotSizesC and unlocksA to unlocksC each hold three entries. An index that
 * is valid in one is valid in all of them, so change their lengths together.
 */
public static byte[] slotSizesA = {1, 1, 1};
/**
 * Positions within each slot of groups B and C; moveColumnB and moveColumnC step through them.
 */
public static byte[] slotSizesB = {3, 3, 3};
public static byte[] slotSizesC = {3, 1, 3};
/**
 * Unlock bits per slot for groups A, B and C, stored in record 4; bit n of entry i unlocks
 * position n of slot i.
 */
public static byte[] unlocksA = {7, 0, 0};
public static byte[] unlocksB = {0, 0, 0};
public static byte[] unlocksC = {0, 0, 0};
/**
 * Loadout choice per group: column is the slot and bit the position in it. Players take shipType
 * from columnA, attack series and type from columnB and bitB, and weapon and level from columnC
 * and bitC.
 */
public static byte columnA = 0;
public static byte bitA = 0;
public static byte columnB = 3;
public static byte bitB = 0;
public static byte bitC = -1;
public static byte columnC = 0;
/**
 * Group the loadout cursor edits, 0 to 2, and the group the view last settled on.
 */
private byte activeColumn;
private byte lastColumn;
/**
 * Vertical offset of the side buttons, 80 pixels per group, moved by updateScroll.
 */
short groupScrollY;
/**
 * Scroll direction while the view slides between groups, 0 when settled.
 */
short scrollDelta;
/**
 * Result of the last moveActiveColumn call; toggleTile swaps a row's images when it is nonzero.
 */
byte lastStep;
/**
 * Linear cursor position per group and the number of positions per group, used by drawArrows.
 */
byte[] cursorPos;
byte[] positionCounts;
private short[] gridLineCoords = new short[] { 93, 26, 93, 94, 89, 30, 157, 30 };
/**
 * Two image ids per group row, swapped by toggleTile.
 */
short[] rowTiles;
/**
 * Drawing positions for the loadout screen: tiles, side buttons, arrows and their slide offsets.
 */
short tileX;
short tileY;
short buttonY;
short leftArrowX;
short rightArrowX;
short arrowSlide;
short arrowY;
short bannerSlide;
/**
 * Sparkle countdown and position for drawSparkle.
 */
short sparkleTimer;
int sparkleX;
int sparkleY;
/**
 * Board rectangle in pixels: top-left cell and the top-left of the last column and row.
 */
private int boardX;
private int boardY;
private int boardRight;
private int boardBottom;
/**
 * Pixel position of the board cursor, always on a cell corner.
 */
private int boardCursorX;
private int boardCursorY;
private byte gridRows = 10;
private byte gridColumns = 10;
/**
 * Board cells indexed [row][column]: below 10 belongs to one side, 10 and up to the other.
 */
private byte[][] grid;
/**
 * Copy of the real board kept while the first campaign levels play on a cleared board.
 */
private byte[][] gridBackup;
/**
 * Cell pitch in pixels: frame size plus a 2-pixel gap.
 */
private int cellWidth;
private int cellHeight;
/**
 * A pickedRow of -1 means no cell is picked; drawBoard tests this before drawPickedCell indexes grid.
 */
private byte pickedRow = -1;
private byte pickedColumn = -1;
/**
 * Cells at 10 and up (countA) and below 10 (countB), counted by checkGridState.
 */
private byte countB;
private byte countA;
/**
 * Ratios from computeRatios between the two counts, one of them 1.
 */
private byte ratioA;
private byte ratioB;
/**
 * Turns still to run on the board; startGame computes them from the time since the last save.
 */
private int movesLeft;
public boolean turnsStarted;
/**
 * Frames counted down in states 7 and 9 before they act; drawPickedCell blinks on its parity.
 */
private byte blinkTick;
/**
 * Hours per unit for elapsedDays, 1 or 2.
 */
private byte hoursPerUnit;
/**
 * Side values (0 or 10) and turn counts for the two halves of a turn cycle, set by startGame.
 */
private byte firstSide;
private byte secondSide;
private byte firstSideTurns;
private byte secondSideTurns;
/**
 * Position within the current turn cycle.
 */
private byte turnStep;
/**
 * Eight groups of three rows, with seven shorts per row. All three rows of a group share the same
 * first value. The groups are not sorted by that value, since 80 is the fourth group.
 * Indexed [series][type][field]. Field 0 is the object type created, 1 the count, 2 the speed, 3
 * the parent's fireDelay, 5 extraData and 6 holdTime.
 */
public static short[][][] presets = {
    {{81, 3, 7, 5, 100, 100, -1}, {81, 5, 7, 5, 150, 100, -1}, {81, 11, 7, 5, 200, 100, -1}},
    {{82, 1, 7, 15, 200, 100, -1}, {82, 1, 9, 8, 250, 100, -1}, {82, 1, 11, 3, 300, 100, -1}},
    {{83, 1, 10, 25, 300, 100, 0}, {83, 1, 15, 25, 400, 100, 10}, {83, 1, 50, 25, 500, 100, 20}},
    {{80, 1, 7, 5, 0, 100, -1}, {80, 1, 7, 5, 0, 100, -1}, {80, 1, 7, 5, 0, 100, -1}},
    {{85, 2, 5, 15, 0, 100, -1}, {85, 3, 7, 10, 0, 100, -1}, {85, 5, 8, 5, 0, 100, -1}},
    {{86, 1, 5, 15, 0, 100, -1}, {86, 1, 7, 10, 0, 100, -1}, {86, 1, 8, 5, 0, 100, -1}},
    {{87, 1, 5, 90, 0, 100, -1}, {87, 1, 7, 40, 0, 100, -1}, {87, 1, 9, 10, 0, 100, -1}},
    {{88, 16, 6, 75, 0, 100, -1}, {88, 16, 7, 25, 0, 250, -1}, {88, 16, 8, 5, 0, 500, -1}}
};

    /**
     * Maps a locale such as "fr-FR" to the resource base name loadLanguage opens ("fr"); a code
     * not in the table is returned unchanged.
     */
    private String mapLanguage(String languageCode)
    {
        String[] allLanguages = new String[]
            {
            "ar-AR", "ar",   "pt-BR", "pt-br",   "bg-BG", "bg",
            "ca-CA", "ca",   "hr-HR", "hr",   "cs-CS", "cs",
            "da-DA", "da",   "nl-NL", "nl",   "en-US", "en",
            "et-ET", "et",   "fa-FA", "fa",   "fi-FI", "fi",
            "fr-FR", "fr",   "de-DE", "de",   "el-EL", "el",
            "he-HE", "he",   "hi-HI", "hi",   "hu-HU", "hu",
            "id-ID", "id",   "it-IT", "it",   "lv-LV", "lv",
            "lt-LT", "lt",   "ms-MS", "ms",   "no-NO", "no",
            "pl-PL", "pl",   "pt-PT", "pt",   "ro-RO", "ro",
            "ru-RU", "ru",   "sr-SR", "sr",   "zh-CN", "zh",
            "sk-SK", "sk",   "sl-SL", "sl",   "es-ES", "es",
            "sv-SV", "sv",   "tl-TL", "tl",   "th-TH", "th",
            "zh-TW", "zh-tw",   "tr-TR", "tr",   "uk-UK", "uk",
            "ur-UR", "ur",   "vi-VI", "vi",
            };
        
        // Entries come in (locale, name) pairs, so the scan steps by 2 and returns the entry after
        // a match.
        for (int idx = 0; idx < allLanguages.length; idx += 2){
            if (languageCode.equals(allLanguages[idx]))
                return allLanguages[idx + 1];
        }
        
        // if the language didn't match, then use the code
        return languageCode;
    }
    
    /**
     * Opens the store without creating it; any exception, such as a store that does not exist,
     * counts as absent.
     */
    private boolean storeExists(int storeId)
    {
        RecordStore store;
        try {
            store =  
                 RecordStore.openRecordStore("ByteStorage" + storeId, false);
        } catch (Exception e) {
            return false;
        }
        
        if (null != store)
        {
            try { store.closeRecordStore(); } catch(Exception e) {}
        }
        
        return true;
    }
    
    /**
     * Removes store ByteStorage<storeId> and its single record; errors are ignored.
     */
    private void deleteStore(int storeId)
    {
        if (!storeExists(storeId)) {return;}
        
        try {
            RecordStore store =
                RecordStore.openRecordStore("ByteStorage" + storeId, false);
            if (store.getNumRecords() == 1) { store.deleteRecord(1); }
            store.closeRecordStore();
            RecordStore.deleteRecordStore("ByteStorage" + storeId);
        } catch(Exception e) {}
    }
    
    /**
     * Returns record 1 of store ByteStorage<storeId>. When the store or record cannot be read it
     * returns the one-byte array {0}, which callers treat as "nothing stored".
     */
    private byte[] readStore(int storeId)
    {
        byte[] bytes = null;
        RecordStore store = null;
        
        try {
            store = RecordStore.openRecordStore("ByteStorage" 
                                                + storeId, false);
            // Record 1 is the only record these stores use.
            bytes = store.getRecord(1);
        } catch(Exception e) {
            bytes = new byte[1]; bytes[0] = 0;
        }
        
        if (null != store)
        {
            try { store.closeRecordStore(); } catch(Exception e) {}
        }
        
        return bytes;
    }
    
    /**
     * Stores bytes as record 1 of ByteStorage<storeId>, creating the store when needed. A new
     * store gets a one-byte placeholder record first, and the record is replaced only when the
     * free space is at least twice the data length.
     */
    private void writeStore(byte[] bytes, int storeId)
    {
        RecordStore store = null;
        boolean forceRedo = false;
        
        try {
            store = RecordStore.openRecordStore("ByteStorage" 
                                                + storeId, true);
            // An empty store has no record 1 to set, so one byte of the data is added as a
            // placeholder.
            if (store.getNumRecords() < 1) 
            { 
                store.addRecord(bytes, 0, 1);
                forceRedo = true;
            }
            if (store.getSizeAvailable() >= bytes.length * 2)
            {
                store.setRecord(1, bytes, 0, bytes.length);
                forceRedo = false;
            }
        } catch(Exception e) { 
            if (e.getMessage().compareTo(
                  "javax/microeditions/rms/RecordStoreNotFoundException") 
                                                                    == 0) {
                
            }
        }
        
        if (null != store)
        {
            try { 
                store.closeRecordStore(); 
                if (forceRedo) {
                  // the full data did not fit, drop the placeholder store
                  deleteStore(storeId);
                }
            } catch(Exception e) {}
        }
    }
    
    /**
     * Reads the saved player name from store RA, record 1; an empty store gives "" and a read
     * error gives null through decodeText.
     */
    public String loadText()
    {
        byte[] bytes = null;
        
        try {
            RecordStore store = RecordStore.openRecordStore("RA", true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return "";
            }
            bytes = store.getRecord(1);
            store.closeRecordStore();
        } catch (Exception e) { /* not fatal */ }
        
        return decodeText(bytes);
    }
    
    /**
     * Rebuilds text from two bytes per character, high byte first, as encodeText writes it; an odd
     * last byte is dropped. For example {0x00, 0x41} gives "A". Null or empty input gives null.
     */
    public String decodeText(byte[] bytes)
    {
        if (null != bytes && bytes.length > 0)
        {
            char[] chars = new char[bytes.length / 2];
            for (int i = 0; i < chars.length; ++i)
            {
                // Adding 256 and taking the remainder turns each signed byte into 0..255 before
                // shifting.
                chars[i] = (char)((char)(((bytes[i * 2] + 256) % 256) << 8) 
                             | (((bytes[i*2 + 1] + 256) % 256)));
            }
            return new String(chars);
        }
        else return null;
    }
    
    /**
     * Saves the name as record 1 of store RA, adding the record when the store is empty; errors
     * are ignored.
     */
    public void saveText(String str)
    {
        byte[] bytes = null;
        if (null != str) { bytes = encodeText(str); }
        if (null == bytes) { return; }
        
        try {
            RecordStore store = RecordStore.openRecordStore("RA", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                  store.setRecord(1, bytes, 0, bytes.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }
    
    /**
     * Writes each char as two bytes, high byte first; null gives an empty array.
     */
    public byte[] encodeText(String s)
    {
        if (null == s) { return new byte[0]; }
        char[] chars = s.toCharArray();
        byte[] bytes = new byte[chars.length * 2];
        for (int i = 0; i < chars.length; ++i)
        {
            bytes[2*i] = (byte) ((chars[i] >> 8) & 0xFF);
            bytes[2*i + 1] = (byte) (chars[i] & 0xFF);
        }
        return bytes;
    }
    
    /**
     * Reads strings saved by writeStrings from store GPSShooterStrings<screenId>: record 1 holds a
     * little-endian count, and records 2 to count + 1 hold one writeUTF string each. Any error
     * returns the strings read so far.
     */
    private Vector readStrings(int screenId)
    {
        Vector v = new Vector();
        try {
            RecordStore store = RecordStore.openRecordStore
                (
                 "GPSShooterStrings" + screenId, false
                );
                
                int previous;
                byte[] bytes;
                
            bytes = store.getRecord(1);
            // The count's low byte comes first, the reverse of the order the other readers here
            // use.
            previous = (((bytes[1] + 256) % 256)<<8) | (((bytes[0] + 256) % 256));
            for (int i = 2; i < previous + 2; ++i) {
                bytes = store.getRecord(i);
                v.addElement(
                             new DataInputStream(
                                                 new ByteArrayInputStream(bytes)
                                                 ).readUTF()
                             );
            }
            store.closeRecordStore(); 
        } catch (Exception e) {}
        
        return v;
    }

    /**
     * Replaces store GPSShooterStrings<screenId> with the strings in v. The old store is deleted
     * first so the records start again at 1, where readStrings expects the count.
     */
    private void writeStrings(int screenId, Vector v)
    {
        try {
            try {
                RecordStore.deleteRecordStore("GPSShooterStrings"
                                              + screenId);
            } catch (Exception e) { /* could not exist */ }
            RecordStore store = RecordStore.openRecordStore
                (
                 "GPSShooterStrings" + screenId, true
                );
                
                byte[] bytes = new byte[2];
                // The count is written little-endian, low byte first.
                bytes[0] = (byte)((v.size()) & 0xFF);
                bytes[1] = (byte)(((v.size()) >> 8) & 0xFF);
                store.addRecord(bytes, 0, bytes.length);
                for (int i = 0; i < v.size(); ++i)
                {
                    ByteArrayOutputStream baos =
                        new ByteArrayOutputStream();
                    new DataOutputStream(
                                         baos
                                         ).writeUTF((String)v.elementAt(i));
                    
                    bytes = baos.toByteArray();
                    store.addRecord(bytes, 0, bytes.length);
                }
                
                store.closeRecordStore();
        } catch(Exception e) {}
    }
    
    /**
     * Loads resource /<language>.lng into languageData. Its first two bytes are the file size, low
     * byte first, including those two bytes, so size - 2 bytes of body follow.
     */
    private void loadLanguage(String language)
    {
        DataInputStream in = null;
        try {
            in = new DataInputStream(getClass().getResourceAsStream
                (
                 "/" + language + ".lng"
                ));
                byte[] header = new byte[2];
                in.readFully(header);
                int size = 
                    (((header[1] + 256) % 256)  << 8 | ((header[0] + 256) % 256))
                     - 2;
                byte[] lang = new byte[size];
                // languageData is replaced only when the whole body is read; otherwise the
                // previous data stays.
                in.readFully(lang);
                languageData = lang;
        } catch (Exception e) {}
        finally {
            if (null != in) 
            {  
                try { in.close(); } catch (Exception e) { /* not fatal */ }
            }
        }
    }
    
    /**
     * Returns string number string from languageData, or "" when the index is past the table.
     * After byte 0 the table holds little-endian offsets: string n starts at the short in bytes
     * 2n+3 and 2n+4 and ends where string n+1 starts. For example getString(0) reads its start
     * from bytes 3-4 and its end from bytes 5-6. Every '\r' becomes '\n', and an unknown encoding
     * byte returns null.
     */
    public static String getString(int string)
    {
        string += 1;
        if ((string * 2) >= 0 
            && (string * 2) < languageData.length)
        {
            String s = null;
            byte[] arr;
            int offset = string * 2;
            // start and end offsets of the entry, little-endian shorts
            int end = 
                ((((languageData[offset + 4] + 256) % 256) << 8) 
                         | (((languageData[offset + 3] + 256) % 256)));
            int start = 
                ((((languageData[offset + 2] + 256) % 256) << 8) 
                         | (((languageData[offset + 1] + 256) % 256)));
            arr = new byte[end - start];
            System.arraycopy(languageData, start, arr, 0, arr.length);
            switch(languageData[0])
            {
            // Encoding 0: one byte per character in the platform default charset.
            case 0: /* single byte */
                s = new String(arr, 0, arr.length).replace('\r', '\n');
                break;
            // Encoding 1: two bytes per character, low byte first.
            case 1: /* unicode */
            {
                StringBuffer sb = new StringBuffer(arr.length / 2);
                for (int i = 0; i < arr.length - 1; i += 2)
                {
                    sb.append((char)((((arr[i + 1] + 256)%256) << 8) | 
                                         ((arr[i] + 256) %256)));
                }
                s = sb.toString().replace('\r', '\n');
                break;
            }
            // Encoding 2: UTF-8 text without a length, so a 2-byte big-endian length is put in
            // front for readUTF; a decoding error leaves s null.
            case 2: /* UTF-8 */
                byte[] arr2 = new byte[arr.length + 2];
                arr2[0] = (byte)(arr.length>>>8);
                arr2[1] = (byte)(arr.length);
                System.arraycopy(arr, 0, arr2, 2, arr.length);
                try {
                    s = new DataInputStream(
                                        new ByteArrayInputStream(arr2)
                                         ).readUTF().replace('\r', '\n');
                } catch (Exception e) {}
                break;
            }
            
            return s;
        }
        else
        {
            return "";
        }
    }
    
    /**
     * screenId is -1 only before anything was shown, so a resume after pauseApp keeps the current
     * screen.
     */
    protected void startApp()
    {
        if (screenId == -1) { startScreen(33); }
    }
    
    protected void pauseApp()
    {
    }
    
    /**
     * Ends the MIDlet whatever the argument.
     */
    protected void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
    
    /**
     * Screen commands carry their target in the priority. The list SELECT_COMMAND, or a priority
     * whose low 10 bits are 500, runs the value stored in items for the selected row; any other
     * command runs its priority's low 14 bits, with BACK type passed as onCommand's second
     * argument.
     */
    public void commandAction(Command cmd, Displayable disp)
    {
        // Commands from a screen that is no longer the current one are dropped.
        if (disp != currentDisplayable) { return; }
        if (cmd == List.SELECT_COMMAND || 
            (cmd.getPriority() & 0x03FF) == 500)
        { 
            if (menuList.getSelectedIndex() > -1)
            {
                onCommand(((Integer)items.elementAt
                        (menuList.getSelectedIndex())).intValue() & 0x3FFF,
                        false);
            }
        }
        else
            onCommand((cmd.getPriority()) & 0x03FFF,
                      cmd.getCommandType() == Command.BACK);
    }
    
    /**
     * Builds the displayable for screen index from every packedEntries pair whose b low 10 bits
     * equal index. Canvas, form and menu entries create the displayable, and later entries add
     * commands, fields, rows, alerts or items to the last one built; entries for other screens are
     * skipped. Returns the last displayable built, or null when the table has no such entry.
     */
    private Displayable buildScreen(int index)
    {
        Item item = null;
        Displayable disp = null;
        int state = 0;
        
        // The whole table is scanned; a second displayable entry for the same screen would replace
        // the first.
        for (int i = 0; i < packedEntries.length; i += 2)
        {
            int a = packedEntries[i];
            int b = packedEntries[i + 1];
            // The label counter restarts at every entry of another screen, so fieldTexts[index] is
            // consumed in order only within a contiguous run.
            if (index != (b & 0x03FF)) {state = 0; continue;}
            // The low nibble of a is the entry kind.
            switch(a & 0x0F)
            {
            case 0: /* canvas */
                // A canvas takes a >>> 14 and a value joining b's flag bits 0x3C00 with a 10-bit
                // field of a.
                disp = new GameScreen
                    (this, a >>> 14, (b & 0x3C00) | ((a >> 4) & 0x03FF));
                
                disp.setCommandListener(this);
                flags = a;
                break;
            case 1: /* form */
                // Bits 4-13 of a are the title string id.
                form = new Form(getString((a >> 4) & 0x03FF));
                disp = form;
                disp.setCommandListener(this);
                commands = new Vector();
                flags = a;
                break;
            case 2: /* menu */
            {
                int menuType;
                // Bits 4-7 of a give the list type: 1 implicit, 2 exclusive, 3 multiple; other
                // values give 0.
                switch((a >> 4) & 0x0F)
                {
                case 1:
                    menuType = List.IMPLICIT;
                    break;
                case 2:
                    menuType = List.EXCLUSIVE;
                    break;
                case 3:
                    menuType = List.MULTIPLE;
                    break;
                default:
                    menuType = 0;
                    break;
                }
                
                // For a menu the title string id sits in bits 8-17 of a, above the type nibble.
                menuList = new List(getString((a >> 8) & 0x03FF),
                                    menuType);
                
                items = new Vector();
                    
                disp = menuList;
                disp.setCommandListener(this);
                    
                flags = a;
                break;
            }
            case 3: /* command */
            {
                int commandType;
                // b >>> 20 equal to 1 makes a BACK command; anything else a SCREEN command.
                switch((b >>> 20))
                {
                case 0x01:
                    commandType = Command.BACK;
                    break;
                default:
                    commandType = Command.SCREEN;
                    break;
                }
                // The command must follow its displayable's entry. Its priority packs a >>> 24 at
                // bit 13 and up, b's 0x400 and 0x800 flags, and the target number in the low 10
                // bits, which onCommand decodes.
                disp.addCommand
                    (new Command
                    (getString((a >> 4) & 0x03FF),
                     commandType,
                     ((a >>> 24) << 13) | (b & 0x3C00) | ((a >> 14) & 0x03FF)));
                break;
            }
            case 4: /* text field */
            {
                int type;
                // a >>> 22 selects the input constraint; values above 5 give ANY.
                switch(a >>> 22)
                {
                case 0:
                    type = TextField.ANY;
                    break;
                case 1:
                    type = TextField.EMAILADDR;
                    break;
                case 2:
                    type = TextField.NUMERIC;
                    break;
                case 3:
                    type = TextField.PASSWORD;
                    break;
                case 4:
                    type = TextField.PHONENUMBER;
                    break;
                case 5:
                    type = TextField.URL;
                    break;
                default:
                    type = TextField.ANY;
                    break;
                }
                    
                // Records the field's entry bits with its position, taken before it is appended.
                commands.addElement
                    (new Integer((b >>> 10) << 8 | form.size()));
                // The initial text comes from fieldTexts in entry order, and the maximum size from
                // bits 14-21 of a.
                form.append
                    (new TextField
                    (getString((a >> 4) & 0x03FF),
                     fieldTexts[index][state++],
                     (a>>14) & 0x00FF, type));
                break;
            }
            case 5: /* string or list entry */
                // A form takes the string as plain text; otherwise it becomes a list row whose
                // value (bits 14-23 of a with b's flag bits) is what onCommand gets when the row
                // is chosen.
                if (null != form) { form.append(getString((a >> 4) & 0x03FF)); }
                else if (null != menuList)
                {
                    menuList.append(getString((a >> 4) & 0x03FF), null);
                    items.addElement(
                                     new Integer(((a >> 14) & 0x03FF) | (b & 0x3C00)));
                }
                break;
            case 6: /* alert */
            {
                Alert alert;
                alert = new Alert(getString((a >> 4) & 0x03FF));
                if (index == 8)
                {
                    char[] dateStr = new String("11/25/05 13:03:57").toCharArray();
                    alert.setString("(c) " +"20" + dateStr[6]
                            + dateStr[7] + 
                            getString((a>>14) & 0x03FF)
                            + "\n" + getAppProperty("MIDlet-Version"));
                } else { alert.setString(getString((a>>14) & 0x03FF)); }

                // The top byte of a is the timeout in 50 ms units, so 40 gives 2000 ms; 0 means
                // the alert waits for the user.
                int time = ((a>>>24)*50);
                if (time == 0) time = Alert.FOREVER;
                alert.setTimeout(time);
                disp = alert;
                break;
            }
            case 7: /* image item */
            {
                // Image items need a form; the image is null, so only the label and the alternate
                // text from b show.
                if ((null == form)) break;
                switch((a>>14) & 0x03FF)
                {
                default:
                    item = new ImageItem(getString((a >> 4) & 0x03FF),
                                         null,
                                         ImageItem.LAYOUT_DEFAULT,
                                         getString((b >> 14) & 0x03FF));
                    form.append(item);
                    break;
                }
                
                break;
            }
            case 8: /* string item */
                if ((null == form)) break;
                // Label from a and text from bits 14-23 of b.
                item = new StringItem
                    (getString((a >> 4) & 0x03FF),
                     getString((b >> 14) & 0x03FF),
                     Item.PLAIN);
                    
                form.append(item);
                break;
            case 9: /* item command */
            {
                // Adds the command to the last item created, which may come from an earlier entry
                // of this screen.
                if ((null == item)) { break; }
                int commandType;
                switch((b >>> 20))
                {
                case 0x01:
                    commandType = Command.BACK;
                    break;
                case 0x02:
                    commandType = Command.OK;
                    break;
                default:
                    commandType = Command.SCREEN;
                    break;
                }
                item.addCommand
                    (new Command
                    (getString((a >> 4) & 0x03FF),
                     commandType,
                     ((a >>> 24) << 13) | (b & 0x3C00) | ((a >> 14) & 0x03FF)));
                break;
            }
            }
            
            // Runs after every entry once any item exists, so item commands reach
            // commandAction(Command, Item).
            if (null != item) { item.setItemCommandListener(this); }
        }
        
        return disp;
    }

    /**
     * Shows a screen without leaveScreen, so screenId and saved fields stay as they were;
     * currentDisplayable is not changed either, so commandAction(Command, Displayable) ignores
     * commands from it.
     */
    private void showForm(int screenIdx)
    {
        Display.getDisplay(this).setCurrent(buildScreen(screenIdx));
    }
    
    /**
     * Item commands act only while the current displayable's class is one of the two form class
     * names; the priority's low 14 bits go to onCommand.
     */
    public void commandAction(Command cmd, Item item)
    {
        if (currentDisplayable.getClass().getName().equals
            (
             "javax.microedition.lcdui.Form"
            ) ||
            currentDisplayable.getClass().getName().equals
            (
             "com.siemens.mp.lcdui.Form"
            ))
        {
            onCommand(cmd.getPriority() & 0x03FFF, false);
        } else {
            return;
        }
    }

    /**
     * Returns the position in listSelections of the entry for screen id, or -1.
     */
    private int indexOfId(int id)
    {
        int ret = -1;
        for (int i = 0; i < listSelections.size(); ++i)
        {
            if (((Integer)listSelections.elementAt(i)).intValue() >>> 8 == id)
            {
                ret = i;
                break;
            }
        }
        
        return ret;
    }
    
    /**
     * Stores value for screen id, replacing an earlier entry. value must fit in 8 bits, since
     * getEntry masks it with 255; for example id 28 with row 3 is stored as 0x1C03.
     */
    private void setEntry(int id, int value)
    {
        int data = (id << 8) | (value);
        Integer in = new Integer(data);

        int test = indexOfId(id);
        if (test == -1) { listSelections.addElement(in); }
        else { listSelections.setElementAt(in, test); }
    }

    /**
     * Returns the remembered row for screen id, or 0 when none was stored.
     */
    private int getEntry(int id)
    {
        int index = indexOfId(id);
        if (index == -1) { return 0; }
        return ((Integer)listSelections.elementAt(index)).intValue() & 255;
    }
        
    public void pushObject(int v)
    {
        screenStack.addElement(new Integer(v));
    }
    
    /**
     * Throws from Vector.lastElement when the stack is empty, so every pop needs an earlier push.
     */
    private int popObject()
    {
        int v = ((Integer)screenStack.lastElement()).intValue();
        screenStack.removeElementAt(screenStack.size() - 1);
        return v;
    }
                
    /**
     * leaveScreen must run while screenId still names the closing screen, because it saves that
     * screen's fields and selection.
     */
    public void startScreen(int index)
    {
        leaveScreen();
        screenId = index;
        showScreen();
    }
    
    /**
     * alertTitle and alertText exist only while showScreen runs and are cleared right after, so the
     * screen must read them during the call.
     */
    public void startScreenText(int index, String str, String alert)
    {
        leaveScreen();
        alertTitle = str;
        alertText = alert;
        screenId = index;
        showScreen();
        alertTitle = null;
        alertText = null;
    }
    
    /**
     * Sets the loading flag before showScreen so the loading screen appears first; mode is kept in
     * nextScreen and screenId.
     */
    public void startMode(int mode, boolean loading)
    {
        leaveScreen();
        this.loading = loading;
        this.nextScreen = mode;
        screenId = mode;
        showScreen();
    }
    
    /**
     * Settles the old state's time, then enters newMode through enterState.
     */
    public void setGameMode(int newMode)
    {
        // Elapsed time is added up before the mode changes; enteringState is reset to -1 either way.
        compensatePause();
        gameMode = newMode;
        enteringState = -1;
        enterState();
    }
    
    /**
     * Starts a loading pass toward mode: the progress counters restart, mode waits in
     * pendingState, and state 10 is entered. enterState has no entry step for 10, so only the
     * StateThread starts, and only when gpsMode is set; paintScreen2 draws the progress bar
     * meanwhile.
     */
    public void startPlay(int mode, boolean gpsMode)
    {
        compensatePause();
        useStateThread = gpsMode;
        progressMax = 0;
        loadedImageCount = 0;
        pendingState = mode;
        gameMode = 10;
        enteringState = -1;
        enterState();
    }

    /**
     * Trims line and removes embedded line breaks; returns null when fewer than len characters
     * remain. For example "  ab\n" with len 3 gives "ab", which is too short, so null.
     */
    String trimLine(String line, int len)
    {
        StringBuffer sb = new StringBuffer(line.trim());
        // remove embedded line breaks
        for (int i = 0; i < sb.length(); ++i) 
        {
            // The index steps back after a deletion so the character moved into place is checked
            // too.
            if ((sb.charAt(i) == '\n') || (sb.charAt(i) == '\r')) 
            { sb.deleteCharAt(i--); }
        }
        line = new String(sb);
        if (line.length() < len) { return null; }
        return line;
    }
    
    /**
     * No list icons are provided; list rows get a null image.
     */
    public Image getImage(boolean tiled, int index)
    {
        return null;
    }

    /**
     * Sends this side's round result, trip record and round counts to the peer as packet 1022. The
     * buffer starts with four zero bytes that the length passed to sendPacket leaves out and that
     * the receiver skips with readInt.
     */
    public void sendPlayerState()
    {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(0);
            // Only the low 8 bits of stageResult are sent.
            dos.writeByte(stageResult);
            // Entity 1 must be a PlayerSprite, or the cast fails and nothing is sent.
            PlayerSprite player = (PlayerSprite)GPSShooter.entities.elementAt(1);
            writeTripRecord(player, dos);
            dos.writeInt(player.bulletHitCount);
            dos.writeInt(player.bombCount);
            byte[] data = baos.toByteArray();
            connection.sendPacket
                (
                 32, 
                 connection.localId, 
                 1022, 
                 data.length - 4, data
                );
        } catch(Exception e) {}
    }
    
    /**
     * Sends the world changes since the last call: packet 1010 carries new objects and players,
     * 1011 carries updates, and 1012 carries the indices of sprites in messages. The four leading
     * zero bytes of each buffer are left out of the length passed.
     */
    public void sendAllState()
    {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(0);
            ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
            DataOutputStream 
            dos2 = new DataOutputStream(baos2);
            dos2.writeInt(0);
            // saveObjects and saveEntities clear each object's stateFlags as they write, so every
            // change goes out once.
            saveObjects(enemies, true, dos, dos2);
            saveObjects(activeList, true, dos, dos2);
            saveEntities(entities, true, dos, dos2);
            byte[] data = baos.toByteArray();
            byte[] data2 = baos2.toByteArray();
            // With nothing new, data holds 4 reserved bytes, two short end markers and one byte
            // marker, 9 bytes in all, so the packet is skipped.
            if (data.length > 9)
            {
                connection.sendPacket
                (
                 32, 
                 connection.localId, 
                 1010, 
                 data.length - 4, data
                );
            }
            // With no updates, data2 holds 4 reserved bytes and three one-byte end markers, 7
            // bytes, so that packet is skipped too.
            if (data2.length > 7)
            {
                connection.sendPacket
                (
                 32, 
                 connection.localId, 
                 1011, 
                 data2.length - 4, data2
                );
            }

            Vector vec = messages;
            if (vec.size() > 0)
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream bis = new DataOutputStream(bos);
                bis.writeInt(0);
                // Indices go out newest first and end with -1, which onMessage 1012 reads as the
                // end.
                for (int idx = vec.size(); --idx >= 0;)
                {
                    GameSprite cd = (GameSprite)vec.elementAt(idx);
                    bis.writeShort(cd.spriteIndex);
                }
                bis.writeShort(-1);
                data = bos.toByteArray();
                connection.sendPacket
                (
                 32, 
                 connection.localId, 
                 1012, 
                 data.length - 4, data
                );
                vec.removeAllElements();
            }
 
        } catch(Exception e) {}
    }

    /**
     * Writes the objects of vector to two streams. New objects (stateFlags bit 1) go to ds as
     * mapIndex, sprite index, x and y, but only when writeAll is set; changed objects (bit 2) go
     * to ds2 in the form loadObjects reads. Group children are written with writeAll false, so
     * they add updates but no new records or end markers.
     */
    public void saveObjects(Vector vector, boolean writeAll, DataOutputStream ds, DataOutputStream ds2) throws IOException {
        int count = vector.size();
        for(int i = 0; i < count; ++i) {
            GameSprite sprite = (GameSprite)vector.elementAt(i);
            if((sprite.stateFlags & 1) != 0 && writeAll) {
                ds.writeShort(sprite.mapIndex);
                ds.writeByte(sprite.spriteIndex);
                ds.writeShort(sprite.screenX);
                ds.writeShort(sprite.screenY);
            }
            if((sprite.stateFlags & 2) != 0) {
                // Only the listed opcodes produce an update record; any other opcode sends
                // nothing.
                switch(sprite.opcode) {
                    default:
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 15:
                    case 17:
                    case 18:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 34:
                        // A -2 byte followed by randomIndex comes before the record. loadObjects
                        // treats a -2 tag as this marker and stores the next byte in fixedIndex.
                        if(sprite.randomIndex != -1) {
                            ds2.writeByte(-2);
                            ds2.writeByte(sprite.randomIndex);
                        }
                        // Update record: sprite index, x, y and the script position; loadObjects
                        // reads the index as its tag, so indices -1 and -2 cannot be told from the
                        // markers.
                        ds2.writeByte(sprite.spriteIndex);
                        ds2.writeShort(sprite.screenX);
                        ds2.writeShort(sprite.screenY);
                        ds2.writeByte(sprite.codeStart);
                        break;
                    // Opcode 28 writes -1 where the script position goes, then the opcode, its
                    // script position and which entity it targets, 0 for entity 0 and 1 otherwise.
                    case 28:
                        ds2.writeByte(sprite.spriteIndex);
                        ds2.writeShort(sprite.screenX);
                        ds2.writeShort(sprite.screenY);
                        ds2.writeByte(-1);
                        ds2.writeByte(28);
                        ds2.writeByte(sprite.codeStart);
                        ds2.writeByte(sprite.target == (GameSprite)entities.elementAt(0) ? 0 : 1);
                        break;
                }
            }
            if(sprite instanceof SpriteGroup) {
                this.saveObjects(((SpriteGroup)sprite).children, false, ds, ds2);
            }
            sprite.stateFlags = 0;
        }
        if(writeAll) {
            ds.writeShort(-1);
            ds2.writeByte(-1);
        }
    }

    /**
     * Writes players: changed ones (bit 2) as an update record in ds2 led by their list index, and
     * otherwise new ones (bit 1) as a full record in ds when writeAll is set. Example of the
     * packed byte: moveX -1, moveY 1 and firing give 0 | 2 << 2 | 0x40 = 0x48.
     */
    public void saveEntities(Vector vector, boolean writeAll, DataOutputStream ds, DataOutputStream ds2) throws IOException {
        int count = vector.size();
        for(int i = 0; i < count; ++i) {
            PlayerSprite player2 = (PlayerSprite)vector.elementAt(i);
            if((player2.stateFlags & 2) != 0) {
                ds2.writeByte(i);
                ds2.writeByte(player2.opcode);
                // movement, state bits, firing and dead flag packed into one byte
                ds2.writeByte((player2.moveX + 1) | (((player2.moveY + 1) << 2) | (player2.stateFlags & 0x30) | (player2.firing ? 1 : 0) << 6 | ((player2.property <= 0 ? 1 : 0) << 7)));
                ds2.writeShort(player2.screenX);
                ds2.writeShort(player2.screenY);
                if((player2.stateFlags & 0x10) != 0) {
                    // Values are sent scaled down: property 20000 >> 9 is 39, which the receiver
                    // turns back into 39 << 9 = 19968.
                    ds2.writeByte((byte)(player2.property >> 9));
                    ds2.writeByte((byte)(player2.energy >> 9));
                    ds2.writeByte((byte)(player2.orbHealth >> 6));
                }
                if((player2.stateFlags & 0x20) != 0) {
                    ds2.writeByte(player2.phase);
                    ds2.writeByte(player2.nextPhase);
                    ds2.writeInt(player2.nextPhaseTimer);
                    ds2.writeShort(player2.nextPhaseSpeed);
                    ds2.writeInt(player2.phaseTimer);
                    ds2.writeShort(player2.phaseSpeed);
                }
                player2.stateFlags = 0;
            }
            else if((player2.stateFlags & 1) != 0 && writeAll) {
                ds.writeByte(player2.shipType);
                ds.writeShort(player2.screenX);
                ds.writeShort(player2.screenY);
                ds.writeByte(player2.savedAttackSeries);
                ds.writeByte(player2.attackType);
                ds.writeByte(player2.attackSeries);
                ds.writeByte(player2.weaponType);
                ds.writeByte(player2.level);
                player2.stateFlags = 0;
            }
        }
        if(writeAll) {
            ds.writeByte(-1);
            ds2.writeByte(-1);
        }
    }

    /**
     * Applies update records written by saveObjects until a -1 tag. A known sprite takes the sent
     * position, and a script position other than -1 restarts its script there through
     * stepScript(true); opcode 28 also retargets it to the sent entity.
     */
    public void loadObjects(Vector vector, DataInputStream dis) throws IOException {
        byte tag;
        while((tag = dis.readByte()) != -1) {
            if(tag == -2) {
                fixedIndex = dis.readByte();
            }
            else {
                GameSprite sprite = findEntityById(vector, tag);
                if(sprite == null) {
                    // The skipped bytes cover the x, y and codeStart of the common 6-byte record;
                    // a -1 codeStart and opcode 28 add the extended form's last two bytes.
                    dis.skip(4L);
                    if(dis.readByte() == -1 && dis.readByte() == 28)
                        dis.skip(2L);
                }
                else {
                    sprite.screenX = dis.readShort();
                    sprite.screenY = dis.readShort();
                    sprite.scriptPos = dis.readByte();
                    if(sprite.scriptPos != -1) {
                        sprite.ready = true;
                        sprite.stepScript(true);
                    }
                    else {
                        sprite.opcode = dis.readByte();
                        switch(sprite.opcode) {
                            default:
                                break;
                            case 28:
                                sprite.scriptPos = dis.readByte();
                                sprite.ready = true;
                                sprite.stepScript(true);
                                sprite.target = (GameSprite)entities.elementAt((int)dis.readByte());
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets up the sprite tables, loads a language, reads the settings and applies the backlight,
     * then reads the resource headers; a missing language set ends the MIDlet.
     */
    public GPSShooter() {
        short[][] frames = new short[][] {
            { 45, 46, 46, 46 }, { 45, 47, 46, 47 }, { 45, 48, 46, 48 }
        };
        this.captionImage = 45;

        // Rows of {image, x, y, frame} for the HUD icons.
        this.headSprites = new short[][] {
            { 36, 22, 296, 1 }, { 37, 21, 294, 1 }, { 38, 22, 295, 0 }, { 95, 22, 295, 0 }
        };

        this.bodySprites = new short[][] {
            { 39, 53, 295, 2 }, { 40, 53, 295, 1 }, { 41, 53, 295, 1 }
        };

        this.explosionFrames = new short[][] {
            { 34, 209, 295, 0 }, { 33, 213, 296, 1 }, { 31, 212, 294, 1 }, { 35, 213, 296, 1 }, { 32, 212, 294, 1 }
        };

        this.animTick = 0;

        System.out.println("Compiled on 11/25/05 13:03:57");

        // The locale's resource is tried first; loadLanguage leaves languageData null when a load
        // fails, so each check below detects a miss.
        loadLanguage(mapLanguage(System.getProperty("microedition.locale")));

        if(languageData == null) {
            loadLanguage("en");
            if(languageData == null) {
                loadLanguage("en-us");
                if(languageData == null)
                    destroyApp(true);
            }
        }

        screenId = -1;
        gameMode = -1;

        screenStack = new Vector();
        listSelections = new Vector();
        fieldTexts = new String[ 65 ][ 2 ];

        // A store that cannot be read gives the one-byte {0} marker, which the next test replaces
        // with defaults.
        settings = this.readStore(1);

        // no stored settings yet: use defaults
        if(settings.length == 1 && settings[0] == 0) {
            settings = new byte[4];
            settings[0] = 70;
            settings[1] = 1;
            settings[2] = 1;
            settings[3] = 20;
        }

        // settings[1] drives the backlight; leaveScreen applies it again when screen 6 closes.
        if(settings[1] == 1) {
            Light.setLightOn();
        }
        else
            Light.setLightOff();

        soundPlayer = new SoundPlayer();
        // Resource headers must be read before any screen loads images or data.
        loadResourceHeaders();
    }

    /**
     * Shows screenId: builds its displayable, runs the per-screen setup in the switch, restores a
     * remembered list selection and makes the screen current, with the alert from startScreenText
     * in front when set. Several cases switch screens themselves and return or call startScreen,
     * which re-enters this method.
     */
    private void showScreen() {
        Thread thread = null;
        Displayable display = null;

        // Screen 11 is not built here: case 11 keeps the existing canvas when there is one.
        if(loading) {
            thread = new CommandThread(this);
            // The loading screen 13 is shown in place of the requested screen, which stays in
            // nextScreen for the thread started at the end.
            screenId = 13;
            display = this.buildScreen(screenId);
            ((GameScreen)display).start(false, true);
        }
        else if(screenId != 11)
            display = this.buildScreen(screenId);

        switch(screenId) {
            default:
                break;
            // Screens 1 to 3 show one image each: the image set is reset, the one image marked and
            // loaded, then the canvas starts.
            case 1:
                resetUsageFlags();
                markImageUsed(88);
                loadMarkedImages();
                ((GameScreen)display).start(true, true);
                break;
            case 2:
                resetUsageFlags();
                markImageUsed(83);
                loadMarkedImages();
                ((GameScreen)display).start(true, true);
                break;
            case 3:
                resetUsageFlags();
                markImageUsed(84);
                loadMarkedImages();
                ((GameScreen)display).start(true, true);
                this.soundPlayer.play(0);
                break;
            // Screen 4 ends any game session: flags and results are cleared, the return stack
            // emptied, the connection closed and the canvas stopped and dropped.
            case 4:
                campaignLevel = 0;
                paused = false;
                demoMode = false;
                freePlay = false;
                stageResult = 0;
                if(this.screenStack != null)
                    this.screenStack.removeAllElements();

                if(this.connection != null) {
                    try {
                        this.connection.disconnect();
                    }
                    catch(Exception ex) {}
                    this.connection = null;
                }

                twoPlayer = false;
                fixedSequence = null;
                this.localPlayerIndex = 0;
                if(this.canvas != null) {
                    this.canvas.rendering = false;
                    this.canvas.looping = false;
                    this.canvas = null;
                }
                break;
            // Settings list: each row from 1 on shows the on or off image by settings[i - 1]. When
            // either image fails to load the method returns before the screen is made current.
            case 6:
                Image onImage = null;
                Image offImage = null;
                try {
                    onImage = Image.createImage("/65002.png");
                    offImage = Image.createImage("/65001.png");
                }
                catch(Exception ex) {}
                if(onImage == null || offImage == null)
                    return;
                int pass = 0;
                pass++;
                // Row i shows settings[i - 1], so the list may have at most settings.length + 1
                // rows.
                for(int i = 1; i < this.menuList.size(); ++i) {
                    if(settings[i - 1] > 0)
                        this.menuList.set(i, this.menuList.getString(i), onImage);
                    else
                        this.menuList.set(i, this.menuList.getString(i), offImage);
                }
                // settingsRow keeps the row that was toggled, since the rebuild would otherwise
                // start at the top.
                this.menuList.setSelectedIndex(this.settingsRow, true);
                break;
            case 8:
                // String 337 carries %1% and %2% markers; three deleteCharAt calls at the same
                // index remove a marker before the replacement is inserted there.
                StringBuffer sb = new StringBuffer(getString(337));
                int j = sb.toString().indexOf("%1%");
                if(j != -1) {
                    sb.deleteCharAt(j);
                    sb.deleteCharAt(j);
                    sb.deleteCharAt(j);
                    sb.insert(j, this.getAppProperty("MIDlet-Version"));
                }
                j = sb.toString().indexOf("%2%");
                if(j != -1) {
                    sb.deleteCharAt(j);
                    sb.deleteCharAt(j);
                    sb.deleteCharAt(j);
                }
                String year = "20" + "05" + " - ";
                byte month = 11;
                year = year + ((month < 10) ? "0" + month : "" + month) + " - ";
                byte day = 25;
                // Nothing is inserted when %2% is absent, since j is then -1.
                if(j != -1)
                    sb.insert(j, year + ((day < 10) ? "0" + day : "" + day));
                this.form.append(sb.toString());
                break;
            // Game screen. On first entry the canvas is created and the start state chosen: a
            // network setup (localPlayerIndex -1) loads data in state 20 and opens the loadout,
            // demo starts play, free play builds random waves from level 13's pools and shows the
            // briefing, and otherwise the board state 8 or, outside the area, the briefing. When
            // checkTimeout has set audioOn the board ends at once.
            case 11:
                if(this.canvas == null) {
                    this.canvas = (GameScreen)this.buildScreen(screenId);
                    if(!audioOn) {
                        if(twoPlayer) {
                            if(this.localPlayerIndex == -1) {
                                this.setGameMode(20);
                                this.startPlay(6, true);
                                this.loadRecord(4);
                            }
                        }
                        else if(demoMode)
                            this.startPlay(0, true);
                        else if(freePlay) {
                            resetDataFlags();
                            markDataUsed(0);
                            markDataUsed(1);
                            markDataUsed(2);
                            loadMarkedData();
                            mapData = (short[][])resources[0];
                            byteRows = (byte[][])resources[1];
                            loadRecord(6);
                            skipLevel(13);
                            this.generateWaves();
                            levelLoaded = true;
                            this.startPlay(2, true);
                        }
                        else {
                            if(!outsideArea)
                                this.startPlay(8, true);
                            else
                                this.startPlay(2, true);
                        }
                    }
                    else {
                        audioOn = false;
                        this.finish(0);
                    }
                    this.canvas.start(true, true);
                }
                else {
                    if(outsideArea)
                        this.startPlay(2, true);
                    if(gameMode == 3) {
                        this.soundPlayer.play(4 + randomRange(0, 1));
                    }
                    if(gameMode == 24)
                        this.startPlay(23, true);

                    this.canvas.rendering = true;
                }
                // Tells the peer this side is back: [4] local id, [5] 0 for not paused, [6] 1 to
                // update the stored flag (see onMessage 1020).
                if(twoPlayer) {
                    byte[] p = new byte[7];
                    p[4] = (byte)this.connection.localId;
                    p[5] = 0;
                    p[6] = 1;
                    this.connection.sendPacket(0, this.connection.localId, 1020, 3, p);
                }
                display = this.canvas;
                break;
            case 18:
                this.showStats();
                break;
            // Main game menu: one row is added when a saved level exists, and its value 5 is
            // appended after the rows buildScreen added.
            case 28:
                if(this.hasSavedLevel()) {
                    this.menuList.append(getString(20), null);
                }
                this.items.addElement(new Integer(5));
                break;
            case 30:
                this.form.append(getString(22) + "\n" + getString(86) +
                    ", " + getString(68) + ", " + getString(78) + ": " +
                    getString(29) + "\n" + getString(87) + ": " + getString(114) + "\n" + "\n" + getString(23) + "\n" + getString(72) + ", " + getString(75) + ": " +
                    getString(31) + "\n" + getString(69) + ", " + getString(81) + ": " +
                    getString(26) + "\n" + getString(70) + ", " + getString(77) + ": " +
                    getString(27) + "\n" + getString(71) + ", " + getString(79) + ": " +
                    getString(28) + "\n" + getString(68) + ", " + getString(78) + ": " +
                    getString(30) + "\n" + getString(84) + ": " + getString(25) + "\n" +
                    getString(83) + ": " + getString(24) + "\n" + getString(73) + ": " +
                    getString(111) + ".\n" + getString(87) + ": " +
                    getString(114) + "\n");
                break;
            // Launch screen. With a saved board, record 5 gives the save time: past 70 hours
            // (checkTimeout false) the board is ended through screen 11. Otherwise the board and
            // the pending turns are prepared and screen 34 announces them, or splash screen 1
            // shows when none are due.
            case 33:
                if(this.hasSavedLevel()) {
                    this.loadRecord(5);
                    if(!this.checkTimeout()) {
                        if(this.phase > 0) {
                            this.phase = 0;
                        }
                        this.saveAllRecords();
                        this.startMode(11, true);
                        this.areaResult = 1;
                        return;
                    }
                    this.phase = 1;
                    this.loadRecord(7);
                    // Image flags are reset before initBoardLayout marks its images and loaded
                    // after, the order every image load here follows.
                    resetUsageFlags();
                    this.initBoardLayout();
                    loadMarkedImages();
                    this.startGame();
                    // phase 2 records that startGame has already computed the pending turns.
                    this.phase = 2;
                    if(this.movesLeft > 0)
                        this.startScreen(34);
                    else
                        this.startScreen(1);
                }
                else
                    this.startScreen(1);
                break;
            case 34:
                // String 137 for one turn and 90 for more.
                String str = this.movesLeft == 1 ? getString(137) : getString(90);
                this.form.append(str);
                break;
            // GPS screen. startLocation blocks until a location arrives or the wait is aborted;
            // success enables location and resumes pending turns or opens screen 28, an abort
            // opens screen 31, and a failure opens it with an alert.
            case 36:
                this.outsideArea = false;
                if(this.startLocation()) {
                    this.locationEnabled = true;
                    if(this.phase == 2 && this.movesLeft > 0)
                        this.startMode(11, true);
                    else
                        this.startScreen(28);
                }
                else if(locationAborted)
                    this.startScreen(31);
                else
                    this.startScreenText(31, getString(55), getString(104));
                break;
            // Without location the board is saved with phase 0 and the game starts; with location
            // screen 27 is shown.
            case 38:
                if(this.locationEnabled)
                    this.startScreen(27);
                else {
                    if(this.phase > 0) {
                        this.phase = 0;
                    }
                    this.saveAllRecords();
                    this.startMode(11, true);
                }
                break;
            // Network setup: the connection is created once, and localPlayerIndex -1 tells screen
            // 11 to run the network branch.
            case 39:
                if(this.connection == null) {
                    try {
                        this.connection = new BluetoothPeer(this, this);
                    }
                    catch(Exception ex) {}
                }
                this.localPlayerIndex = -1;
                break;
            // Host name screen: the field takes the saved or default name, and the connection
            // state becomes 0x100000 (hosting).
            case 40:
                ((TextField)this.form.get(0)).setString(fieldTexts[40 ][ 0 ]);
                this.connection.setState(1048576);
                break;
            // Join name screen: the same, with connection state 0x10000 (joining).
            case 42:
                ((TextField)this.form.get(0)).setString(fieldTexts[42 ][ 0 ]);
                this.connection.setState(65536);
                break;
            // Device list: up to eight peer names, each with value 0 in items. A host that has
            // both players also gets a command with priority 203, which starts the game.
            case 48:
                this.menuList.deleteAll();
                for(int k = 0; k < 8; ++k) {
                    if(this.connection.peerNames[k] != null) {
                        this.menuList.append(this.connection.peerNames[k], getImage(false, 0));
                        this.items.addElement(new Integer(0));
                    }
                }
                if((this.connectionState & 1048576) != 0) {
                    if(this.localPlayer != null && this.remotePlayer != null) {
                        this.menuList.addCommand(new Command(getString(142), 1, 203));
                    }
                }
                else if((this.connectionState & 65536) != 0) {
                }
                break;
            case 59:
                this.settingsRow = 0;
                // The gauge has 10 steps, so level 70 shows as 7; layout 48 is
                // Item.LAYOUT_VCENTER.
                Gauge gauge = new Gauge("", true, 10, settings[0] / 10);
                gauge.setLayout(48);
                this.gaugeIndex = this.form.append(gauge);
                break;
            // Network result screen: the canvas is dropped, campaignLevel restored, the trip
            // records saved and read back, and the totals shown.
            case 60:
                if(this.canvas != null) {
                    this.canvas.rendering = false;
                    this.canvas.looping = false;
                    this.canvas = null;
                }
                this.campaignLevel = this.savedCampaignLevel;
                this.saveRecord(5);
                this.saveRecord(6);
                this.loadRecord(6);
                PlayerSprite player2 = (PlayerSprite)entities.elementAt(localPlayerIndex);
                // the record now holds the round's hits and bombs
                player2.bulletHitCount = player2.bombCount = 0;
                long advanceCount = player2.playTime;
                // playTime is taken as milliseconds. Example: 3725000 gives 1 h, 2 min, 5 s, shown
                // as "1:02:05". Minutes and seconds are zero-padded, hours are neither padded nor
                // wrapped.
                long seconds = advanceCount / 1000L % 60L;
                long minutes = advanceCount / 60000L % 60L;
                long hours = advanceCount / 3600000L;
                ((Form)display).append("\n " + getString(148) + "\n  " + hours + ((minutes < 10L) ? ":0" : ":") +
                    minutes + ((seconds < 10L) ? ":0" : ":") + seconds +
                    "\n " + getString(150) + "\n  " + player2.roundCount +
                    "\n " + getString(149) + "\n  " + player2.accuracyPercent + "%" +
                    "\n " + getString(147) + "\n  " + player2.totalHitCount +
                    "\n " + getString(151) + "\n  " + player2.totalBombCount +
                    "\n " + getString(146) + "\n  " + player2.deathCount +
                    "\n " + getString(152) + "\n  " + player2.scoreCount +
                    "\n " + getString(153) + "\n  " + player2.spawnCount);
                // Priority 1072 is 0x400 | 48, so onCommand pushes this screen and opens screen
                // 48; 1085 is 0x400 | 61 and is offered only to the host.
                switch(this.stageResult) {
                    case 1:
                        ((Form)display).addCommand(new Command(
                            getString(20),
                            Command.BACK,
                            1072));
                        break;
                    case 2:
                        if((this.connectionState & 1048576) != 0)
                            ((Form)display).addCommand(new Command(
                                getString(20),
                                Command.BACK,
                                1085));
                        break;
                    default:
                        break;
                }
                break;
            // Clears the round, board and phase results.
            case 63:
                this.areaResult = 0;
                this.stageResult = 0;
                this.phase = 0;
                break;
        }
        if(display != null) {
            // Restores the remembered selection on lists whose high flag nibble is 1, clamped to
            // the last row. Screen 6 is excluded because it sets its own selection from
            // settingsRow.
            if(display instanceof List
                && (this.flags >> 4 & 0xF) == 1
                && ((List)display).size() > 0
                && screenId != 6) {
                int index = getEntry(screenId);
                if(index >= ((List)display).size())
                    index = ((List)display).size() - 1;
                try {
                    ((List)display).setSelectedIndex(index, true);
                }
                catch(Exception ex) {}
            }
            if(this.alertTitle != null && this.alertText != null) {
                Alert alert = new Alert(this.alertTitle);
                alert.setString(this.alertText);
                // -2 is Alert.FOREVER: the alert stays until dismissed and then shows display.
                alert.setTimeout(-2);
                Display.getDisplay((MIDlet)this).setCurrent(alert,
                    display);
            }
            else
                Display.getDisplay((MIDlet)this).setCurrent(display);
            this.currentDisplayable = display;
        }
        // setCurrent may take effect later, so the thread is started by an event queued behind it.
        if(thread != null) {
            final Thread command = thread;
            Display.getDisplay((MIDlet)this).callSerially(new Runnable() {
                public void run() { command.start(); }
            });
        }
    }

    /**
     * Saves what the closing screen needs before screenId changes: screen 6 applies and stores the
     * settings, screen 11 tells the peer this side paused, forms copy their text fields and
     * remembered lists store their selection.
     */
    private void leaveScreen() {
        switch(screenId) {
            case 6:
                if(settings[1] == 1)
                    Light.setLightOn();
                else
                    Light.setLightOff();
                this.writeStore(settings, 1);
                break;
            case 11:
                if(twoPlayer) {
                    // Packet 1020 with [5] 1 marks this side paused on the peer.
                    byte[] p = new byte[7];
                    p[4] = (byte)this.connection.localId;
                    p[5] = 1;
                    p[6] = 1;
                    this.connection.sendPacket(0, this.connection.localId, 1020, 3, p);
                }

                // The backup of the map's own cells stays while the first zones are played on a
                // blank map, so a later save still writes them; a new map drops it.
                mapReady = false;
                break;
        }
        switch(flags & 0xF) {
            case 1:
                // copy the text field contents of the closing form into fieldTexts
                if(this.form != null) {
                    int index = 0;
                    // Only exact TextField items are copied, in form order, into fieldTexts[screenId].
                    // That row has two slots, so a form may hold at most two text fields, and
                    // screenId must stay below 65.
                    for(int i = 0; i < this.form.size(); ++i)
                        if(this.form.get(i).getClass() == new TextField("", "", 1, 0).getClass())
                            fieldTexts[ screenId ][ index++ ] = ((TextField)this.form.get(i)).getString();
                }
                // form and menuList are cleared so buildScreen and showScreen never add to a
                // screen that has closed.
                this.form = null;
                break;
            case 2:
                if((this.flags >> 4 & 0xF) == 1)
                    setEntry(screenId, this.menuList.getSelectedIndex());
                this.menuList = null;
                this.items = null;
                break;
        }
    }

    /**
     * Reacts to connection events by number: 1 opens screen 47, 3 lists a found device on screen
     * 45 with value 208, 5 and 6 return to the main menu, 8 refreshes the device list, 9 handles a
     * peer leaving, 11 starts the network game and 14 shows payload as an error on the main menu.
     */
    public void handleCommand(int event, int param, Object payload, String label) {
        switch(event) {
            default:
                break;
            case 1:
                this.startScreen(47);
                break;
            case 3:
                if(this.screenId != 45)
                    this.startScreen(45);
                this.menuList.append(label, null);
                this.items.addElement(new Integer(208));
                break;
            case 5:
            case 6:
                if(this.screenId != 4)
                    this.startScreen(4);
                break;
            case 8:
                if(screenId == 48)
                    this.startScreen(48);
                break;
            case 9:
                // In play the leaving peer's player gets property -20000, which updateGame reads
                // as a loss at the next check.
                if(screenId == 11) {
                    this.remotePlayer.property = -20000;
                    remotePlayer = null;
                }
                else if(screenId == 48) {
                    this.remotePlayer = null;
                    this.startScreen(48);
                }
                break;
            case 11:
                twoPlayer = true;
                this.startMode(11, true);
                break;
            case 14:
                this.startScreenText(4, getString(3), payload.toString());
                break;
        }
    }

    /**
     * Main MIDlet class for GPSShooter.
     */

    /**
     * Handles a message received from the other player.
     */
    public synchronized void onMessage(int messageId, int source, int size, byte[] data) {
        // Packet payloads start at data[4] after four reserved bytes, so stream readers skip them
        // with readInt. The method is synchronized like tick, so a packet is never applied in the
        // middle of a frame update.
        switch (messageId) {
            // Text message: [4] is the sender's peer index, [5] to [8] a little-endian block
            // length, and the block from [9] holds one writeUTF string.
            case 500:
                {
                    String text = "";
                    byte titleIndex = data[4];
                    if (titleIndex < 0 || titleIndex >= connection.peerNames.length) {
                        break;
                    }
                    try {
                        // little-endian length of the UTF block
                        int length = (data[5] + 256) % 256 | (data[6] + 256) % 256 << 8 | (data[7] + 256) % 256 << 16
                                | (data[8] + 256) % 256 << 24;
                        ByteArrayInputStream input = new ByteArrayInputStream(data, 9, length);
                        DataInputStream dataInput = new DataInputStream(input);
                        text = dataInput.readUTF();
                        dataInput.close();
                    } catch (Exception e) {}
                    startScreen(53);
                    form.setTitle(connection.peerNames[titleIndex]);
                    form.append(text);
                    break;
                }
            // Peer loadout, six bytes as written by command 211, then its trip record. The static
            // loadout fields are borrowed to build remotePlayer; only columnC and bitC are put
            // back afterwards.
            case 1001:
                try {
                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                    input.readInt();
                    byte primaryColor = columnC;
                    byte secondaryColor = bitC;
                    columnA = input.readByte();
                    bitA = input.readByte();
                    columnB = input.readByte();
                    bitB = input.readByte();
                    columnC = input.readByte();
                    bitC = input.readByte();
                    remotePlayer = (PlayerSprite) createObject(columnA, false);
                    remotePlayer.shipType = columnA;
                    remotePlayer.savedAttackSeries = columnB;
                    remotePlayer.attackType = bitB;
                    remotePlayer.attackSeries = columnB;
                    remotePlayer.weaponType = columnC;
                    remotePlayer.level = bitC;
                    readTripRecord(remotePlayer, input);
                    remoteWeaponType = columnC;
                    remoteLevel = bitC;
                    columnC = primaryColor;
                    bitC = secondaryColor;
                    if (this.screenId == 48) {
                        startScreen(48);
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
            // Start signal from the host: the host's player is index 0 and the joiner's 1. The
            // joiner shows the loading screen, then both load data in state 20.
            case 1002:
                stageResult = 0;
                localPlayerIndex = (byte) ((connectionState & 0x100000) != 0 ? 0 : 1);
                if ((connectionState & 0x10000) != 0) {
                    startScreen(13);
                    ((GameScreen) currentDisplayable).start(false, true);
                }
                setGameMode(20);
                break;
            // Level from the host, read in the order command 204 wrote it: random table, map id,
            // waves, goal bits, time limit and main target ids. Arrays are written and read from
            // the last index down, so indices match. The joiner then builds the same resources and
            // answers with packet 1004.
            case 1003:
                try {
                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                    input.readInt();
                    clearWorld();
                    resetWaves();
                    fixedIndex = 0;
                    fixedSequence = new int[input.readByte()];
                    int index = fixedSequence.length;
                    // The table is filled from its end, as the host wrote it.
                    while (--index >= 0) {
                        fixedSequence[index] = input.readInt();
                    }
                    mapId = input.readShort();
                    loadMap(10, mapId);
                    waveTargets = new short[input.readByte()][];
                    int row = waveTargets.length;
                    while (--row >= 0) {
                        waveTargets[row] = new short[input.readByte()];
                        int column = waveTargets[row].length;
                        while (--column >= 0) {
                            waveTargets[row][column] = input.readShort();
                        }
                    }
                    goalFlags = input.readInt();
                    timeLimit = input.readLong();
                    mainTargetIds = new short[input.readShort()];
                    for (int k = 0; k < mainTargetIds.length; k++) {
                        mainTargetIds[k] = input.readShort();
                    }
                    loadStageResources();
                    markImageUsed(4);
                    markImageUsed(6);
                    markImageUsed(8);
                    loadMarkedImages();
                    applyLevel();
                    connection.sendPacket(0, connection.localId, 1004, 0, null);
                    break;
                } catch (Exception e) {
                    break;
                }
            // The host answers the joiner's ready packet with 1008, sent with flag 64.
            case 1004:
                connection.sendPacket(64, connection.localId, 1008, 0, null);
                return;
            // Enters play: gameMode -1 first keeps showScreen and compensatePause from acting on
            // the previous state.
            case 1008:
                gameMode = -1;
                startScreen(11);
                setGameMode(11);
                paused = false;
                break;
            // Frame time from the host, 16 bits, low byte first.
            case 1009:
                this.canvas.frameMs = (short) ((data[4] + 256) % 256 | (data[5] + 256) % 256 << 8);
                break;
            // New objects, in the ds layout of saveObjects and saveEntities: enemy records to a -1
            // short, bomb records to a -1 short, then player records to a -1 byte. Each sprite's
            // index is preset through GameSprite.nextSpriteIndex before it is created.
            case 1010:
                try {
                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                    input.readInt();
                    short id;
                    while ((id = input.readShort()) != -1) {
                        GameSprite.nextSpriteIndex = input.readByte();
                        GameSprite sprite = createEntity(id, true);
                        sprite.screenX = input.readShort();
                        sprite.screenY = input.readShort();
                        sprite.stepScript(true);
                    }
                    short nextId;
                    while ((nextId = input.readShort()) != -1) {
                        GameSprite.nextSpriteIndex = input.readByte();
                        GameSprite sprite = createEntity(nextId, true);
                        sprite.screenX = input.readShort();
                        sprite.screenY = input.readShort();
                        sprite.stepScript(true);
                    }
                    byte type;
                    while ((type = input.readByte()) != -1) {
                        PlayerSprite player = (PlayerSprite) createObject(0 + type, true);
                        player.screenX = input.readShort();
                        player.screenY = input.readShort();
                        player.savedAttackSeries = input.readByte();
                        player.attackType = input.readByte();
                        player.attackSeries = input.readByte();
                        player.weaponType = input.readByte();
                        player.level = input.readByte();
                        player.spawnOrbs();
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
            // Updates: object records for enemies and bombs, then player records to a -1 byte.
            case 1011:
                try {
                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                    input.readInt();
                    loadObjects(enemies, input);
                    loadObjects(activeList, input);
                    byte index;
                    while ((index = input.readByte()) != -1) {
                        PlayerSprite player = (PlayerSprite) entities.elementAt(index);
                        player.handleCommand(input.readByte(), null);
                        // bits 0-3: direction, 0x10/0x20: extra blocks follow, 0x40: firing, 0x80: killed
                        byte state = input.readByte();
                        player.moveX = (byte) ((state & 3) - 1);
                        player.moveY = (byte) ((state >> 2 & 3) - 1);
                        player.firing = (state & 0x40) != 0;
                        // The stored position is the sent one minus one step of movement; with
                        // moveX 1, speed 3 and x 100 it stores 97.
                        player.screenX = input.readShort() - player.moveX * player.speed;
                        player.screenY = input.readShort() - player.moveY * player.speed;
                        if ((state & 0x10) != 0) {
                            player.property = input.readByte() << 9;
                            player.energy = input.readByte() << 9;
                            player.orbHealth = input.readByte() << 6;
                        }
                        if ((state & 0x20) != 0) {
                            player.phase = input.readByte();
                            player.nextPhase = input.readByte();
                            player.nextPhaseTimer = input.readInt();
                            player.nextPhaseSpeed = input.readShort();
                            player.phaseTimer = input.readInt();
                            player.phaseSpeed = input.readShort();
                        }
                        if ((state & 0x80) != 0) {
                            player.flags &= ~1;
                            player.flags &= ~2;
                            addFocusRing(player);
                            player.clearOrbs();
                        }
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
            // Kill list: each index is looked up in enemies, then bombs, then players, and indices
            // not found are skipped.
            case 1012:
                try {
                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                    input.readInt();
                    short id;
                    while ((id = input.readShort()) != -1) {
                        GameSprite sprite;
                        if ((sprite = findEntityById(enemies, id)) == null && (sprite = findEntityById(activeList, id)) == null
                                && (sprite = findEntityById(entities, id)) == null) {
                            continue;
                        }
                        sprite.kill();
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
            // Button command sent by the joiner's sendOutputs, applied to player 1 on the host.
            case 1015:
                {
                    ((PlayerSprite) entities.elementAt(1)).handleCommand(data[4], null);
                    break;
                }
            // Pause state from a peer: [4] peer index, [5] its pause flag, [6] whether to store it
            // in peerTags. The reply 1021 carries whether any side is paused and the time limit,
            // eight bytes low first.
            case 1020:
                {
                    boolean active = data[5] != 0;
                    boolean update = data[6] != 0;
                    byte[][] states = connection.peerTags;
                    int peer = data[4];
                    if (update && peer >= 0 && peer < states.length) {
                        states[peer][1] = (byte) (active ? 1 : 0);
                    }
                    int length = states.length;
                    while (--length >= 0) {
                        // A stored pause from any peer keeps the game paused.
                        if (states[length][1] != 0) {
                            active = true;
                            break;
                        }
                    }
                    byte[] reply = new byte[13];
                    reply[4] = (byte) (active ? 1 : 0);
                    reply[5] = (byte) (timeLimit & 0xffL);
                    reply[6] = (byte) (timeLimit >>> 8 & 0xffL);
                    reply[7] = (byte) (timeLimit >>> 16 & 0xffL);
                    reply[8] = (byte) (timeLimit >>> 24 & 0xffL);
                    reply[9] = (byte) (timeLimit >>> 32 & 0xffL);
                    reply[10] = (byte) (timeLimit >>> 40 & 0xffL);
                    reply[11] = (byte) (timeLimit >>> 48 & 0xffL);
                    reply[12] = (byte) (timeLimit >>> 56 & 0xffL);
                    connection.sendPacket(64, connection.localId, 1021, 9, reply);
                    break;
                }
            // Pause flag and time limit from the other side; the timer baseline restarts so the
            // elapsed time is measured from now.
            case 1021:
                paused = data[4] != 0;
                timeLimit = (data[5] + 256) % 256 | (long) ((data[6] + 256) % 256) << 8 | (long) ((data[7] + 256) % 256) << 16
                        | (long) ((data[8] + 256) % 256) << 24 | (long) ((data[9] + 256) % 256) << 32
                        | (long) ((data[10] + 256) % 256) << 40 | (long) ((data[11] + 256) % 256) << 48
                        | (long) ((data[12] + 256) % 256) << 56;
                stageStartTime = System.currentTimeMillis();
                break;
            // Round result from the host. A joiner loads its own trip record from the packet, with
            // the round counts already folded into the totals.
            case 1022:
                try {
                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                    input.readInt();
                    stageResult = input.readByte();
                    if (localPlayerIndex == 1) {
                        PlayerSprite player = (PlayerSprite) entities.elementAt(1);
                        readTripRecord(player, input);
                        // the totals already hold the round's hits and bombs
                        player.bulletHitCount = player.bombCount = 0;
                    }
                    if (stageResult == 2) {
                        setGameMode(12);
                        break;
                    }
                    if (stageResult == 1) {
                        endRound();
                        startScreen(60);
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Runs a menu or screen command. Bit 0x400 switches to the screen in the
     * low bits, bit 0x800 hides it.
     */
    public void onCommand(int screen, boolean visible) {
        // Target values carry flags: 0x400 jumps to the screen in the low 10 bits and 0x800 shows
        // it over the current one; other values are command numbers handled below.
        if ((screen & 0x400) != 0) {
            pushObject(screenId);
            startScreen(screen & 0x3ff);
            return;
        }
        if ((screen & 0x800) != 0) {
            showForm(screen & 0x3ff);
            return;
        }
        // Command 6 is Back: the remembered row is reset to 0 and the list-type nibble cleared, so
        // leaveScreen does not store the current row again before the previous screen is restored.
        if ((screen & 0x3ff) == 6) {
            setEntry(screenId, 0);
            flags &= ~0xf0;
            startScreen(popObject());
            return;
        }
        switch (screen & 0x3ff) {
            // Exit. With alarmSet a push alarm for this MIDlet class is registered 780000 ms (13
            // minutes) ahead, then the MIDlet ends.
            case 1:
                if (alarmSet) {
                    try {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(new Date(calendar.getTime().getTime() + 780000L));
                        PushRegistry.registerAlarm("GPSShooter", calendar.getTime().getTime());
                    } catch (Exception e) {}
                }
                destroyApp(true);
                break;
            // Area size picked by list row: 0 gives 100 m cells, 1 gives 5000 m and 2 gives 20000
            // m; command 2 saves the board first.
            case 2:
            case 25:
                {
                    if ((screen & 0x3ff) == 2) {
                        if (phase > 0) {
                            phase = 0;
                        }
                        saveAllRecords();
                    }
                    int selectedIndex = menuList.getSelectedIndex();
                    if (selectedIndex == 0) {
                        areaWidth = 100;
                        areaHeight = 100;
                    } else if (selectedIndex == 1) {
                        areaWidth = 5000;
                        areaHeight = 5000;
                    } else if (selectedIndex == 2) {
                        areaWidth = 20000;
                        areaHeight = 20000;
                    }
                    startMode(11, true);
                    break;
                }
            // Continue: with location on but no saved GPS area, screen 62 is shown before play.
            case 5:
                phase = 1;
                if (locationEnabled && !hasSavedTrip()) {
                    startScreen(62);
                    break;
                }
                startMode(11, true);
                break;
            // Resets the best score and opens screen 5.
            case 7:
                resetScore();
                startScreen(5);
                break;
            // Leave play. Quitting during a round or its exit flight counts as a loss for the
            // picked cell and, outside demo and free play, saves all records and sets the alarm.
            // Other states save the score and board when a saved level exists.
            case 8:
                if (gameMode == 3 || gameMode == 12) {
                    if (pickedRow != -1 && !outsideArea) {
                        grid[pickedRow][pickedColumn] = 10;
                    }
                    if (!demoMode && !freePlay) {
                        updateBestScore();
                        saveRecord(7);
                        saveRecord(5);
                        saveRecord(4);
                        saveRecord(6);
                        if (locationEnabled && !hasSavedTrip()) {
                            saveRecord(8);
                        }
                        alarmSet = true;
                    }
                }
                if (screenId != 34 && gameMode != 3 && gameMode != 63 && hasSavedLevel() && !demoMode && !freePlay) {
                    updateBestScore();
                    saveRecord(7);
                    saveRecord(5);
                }
                if (gameMode == 63) {
                    outsideArea = false;
                }
                // Screen 34 runs before the canvas exists, so there is no canvas to stop.
                if (screenId != 34) {
                    canvas.rendering = false;
                    canvas.looping = false;
                    canvas = null;
                }
                phase = 0;
                startScreen(4);
                break;
            // Toggles settings[0] between 0 and the last gauge value (20 when none), then rebuilds
            // screen 6 in place; showScreen is called without leaveScreen, and clearing menuList
            // first makes the rebuild start fresh.
            case 9:
                if (settings[0] > 0) {
                    settings[0] = 0;
                } else if (settings[3] == 0) {
                    settings[0] = 20;
                } else {
                    settings[0] = settings[3];
                }
                settingsRow = menuList.getSelectedIndex();
                menuList = null;
                showScreen();
                break;
            // Toggles the backlight flag and rebuilds screen 6 the same way; the light itself
            // changes when screen 6 closes.
            case 10:
                if (settings[1] == 1) {
                    settings[1] = 0;
                } else {
                    settings[1] = 1;
                }
                settingsRow = menuList.getSelectedIndex();
                menuList = null;
                showScreen();
                break;
            // Demo play through the loading screen.
            case 12:
                demoMode = true;
                startMode(11, true);
                break;
            // Opens the GPS screen 36 behind the loading screen.
            case 15:
                startMode(36, true);
                break;
            case 16:
            case 28:
                if (phase == 2 && movesLeft > 0) {
                    startMode(11, true);
                } else {
                    startScreen(28);
                }
                // Without GPS the player is in no area, so neither inside nor outside it.
                locationEnabled = false;
                outsideArea = false;
                break;
            // Starts the game behind the loading screen.
            case 17:
                startMode(11, true);
                break;
            // New game: a saved level first asks on screen 32, location on goes to screen 27, and
            // otherwise the board is saved with phase 0 and play starts.
            case 18:
                if (hasSavedLevel()) {
                    startScreen(32);
                    break;
                }
                if (locationEnabled) {
                    startScreen(27);
                    break;
                }
                if (phase > 0) {
                    phase = 0;
                }
                saveAllRecords();
                startMode(11, true);
                break;
            // Random level without a board cell: the player is built, data entries 0 to 2 and the
            // trip record loaded, level 13 read and random waves generated before screen 11 opens.
            case 21:
                {
                    initVectors();
                    PlayerSprite player = (PlayerSprite) createObject(columnA, true);
                    resetDataFlags();
                    markDataUsed(0);
                    markDataUsed(1);
                    markDataUsed(2);
                    loadMarkedData();
                    mapData = (short[][]) resources[0];
                    byteRows = (byte[][]) resources[1];
                    loadRecord(6);
                    loadLevel(13);
                    generateWaves();
                    levelLoaded = true;
                    startScreen(11);
                    phase = 1;
                    break;
                }
            // Gauge value times 10 becomes the level and the restore value; gauge 7 gives 70.
            case 24:
                settings[0] = (byte) (((Gauge) form.get(gaugeIndex)).getValue() * 10);
                settings[3] = settings[0];
                startScreen(6);
                break;
            // Free play behind the loading screen.
            case 26:
                freePlay = true;
                startMode(11, true);
                break;
            case 27:
                if (hasSavedLevel()) {
                    startScreen(28);
                    break;
                }
                startMode(11, true);
                break;
            // Host setup: the name field takes the saved name or string 102, then screen 40 opens
            // and the state becomes hosting.
            case 200:
                {
                    String name = loadText();
                    if (name == "") {
                        fieldTexts[40][0] = getString(102);
                    } else {
                        fieldTexts[40][0] = name;
                    }
                    startScreen(40);
                    connectionState = 1048576;
                    break;
                }
            // Name check: fewer than 3 characters after trimming gives an alert on the same
            // screen; a valid name is stored and command 250 starts the network game.
            case 201:
                fieldTexts[40][0] = trimLine(((TextField) form.get(0)).getString(), 3);
                if (fieldTexts[40][0] == null) {
                    startScreenText(40, getString(64), getString(65));
                    break;
                }
                connection.deviceName = fieldTexts[40][0];
                saveText(fieldTexts[40][0]);
                onCommand(250, false);
                break;
            // Start from the device list.
            case 203:
                startMode(64, true);
                return;
            // Host starts the round: the players are placed, level 13's waves generated, resources
            // built, and the level and a new 16-entry random table sent to the joiner as packet
            // 1003. An error returns to the main menu.
            case 204:
                try {
                    if (localPlayer == null || remotePlayer == null) {
                        startScreen(48);
                        break;
                    }
                    // Packet 1002 tells the joiner to load its data.
                    connection.sendPacket(64, connection.localId, 1002, 0, null);
                    int peer = 8;
                    while (--peer >= 0) {
                        connection.peerTags[peer][1] = 0;
                    }
                    // entities holds exactly the two players, local at index 0 and remote at 1.
                    entities.removeAllElements();
                    entities.addElement(localPlayer);
                    entities.addElement(remotePlayer);
                    int index = entities.size();
                    while (--index >= 0) {
                        PlayerSprite player = (PlayerSprite) entities.elementAt(index);
                        player.handleCommand(110, null);
                        player.property = 20000;
                        player.energy = 50000;
                        // spread the players across the 240x320 screen, starting below it
                        player.screenX = (240 - player.width) * (index + 1) / 3;
                        player.screenY = 320 + player.height * 2;
                        player.stateFlags = 1;
                        player.spawnOrbs();
                        player.flags |= 1;
                        player.flags &= ~4;
                        player.flags |= 2;
                    }
                    localPlayer.weaponType = columnC;
                    localPlayer.level = bitC;
                    remotePlayer.weaponType = remoteWeaponType;
                    remotePlayer.level = remoteLevel;
                    // The waves are generated before clearWorld, which keeps the players and
                    // empties the other lists.
                    loadLevel(13);
                    generateWaves();
                    levelLoaded = true;
                    clearWorld();
                    resetWaves();
                    loadStageResources();
                    loadMap(10, mapId);
                    markImageUsed(4);
                    markImageUsed(6);
                    markImageUsed(8);
                    loadMarkedImages();
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    DataOutputStream dataOutput = new DataOutputStream(output);
                    dataOutput.writeInt(0);
                    // The table is sent in the order it is filled, from the last index down, which
                    // is the order onMessage 1003 reads it.
                    fixedIndex = 0;
                    fixedSequence = new int[16];
                    dataOutput.writeByte(fixedSequence.length);
                    int seed = fixedSequence.length;
                    while (--seed >= 0) {
                        fixedSequence[seed] = random.nextInt();
                        dataOutput.writeInt(fixedSequence[seed]);
                    }
                    dataOutput.writeShort(mapId);
                    dataOutput.writeByte(waveTargets.length);
                    int row = waveTargets.length;
                    while (--row >= 0) {
                        dataOutput.writeByte(waveTargets[row].length);
                        int column = waveTargets[row].length;
                        while (--column >= 0) {
                            dataOutput.writeShort(waveTargets[row][column]);
                        }
                    }
                    dataOutput.writeInt(goalFlags);
                    dataOutput.writeLong(timeLimit);
                    if (mainTargetIds == null) {
                        dataOutput.writeShort(0);
                    } else {
                        dataOutput.writeShort(mainTargetIds.length);
                        for (int k = 0; k < mainTargetIds.length; k++) {
                            dataOutput.writeShort(mainTargetIds[k]);
                        }
                    }
                    byte[] data = output.toByteArray();
                    connection.sendPacket(32, connection.localId, 1003, data.length - 4, data);
                    // Sends the players and first objects to the joiner.
                    startNetworkGame();
                } catch (Exception e) {
                    startScreen(4);
                }
                // Sprite indices start again at 1 for the objects made from here on.
                GameSprite.nextSpriteIndex = 1;
                break;
            // Join setup: the peer is told to end (packet 30), the connection is rebuilt, the name
            // field filled and the state set to joining.
            case 205:
                {
                    connection.sendPacket(0, connection.localId, 30, 0, null);
                    if (connection != null) {
                        try {
                            connection.disconnect();
                            connection = null;
                        } catch (Exception e) {}
                    }
                    if (connection == null) {
                        try {
                            connection = new BluetoothPeer(this, this);
                        } catch (Exception e) {}
                    }
                    String name = loadText();
                    if (name == "") {
                        fieldTexts[42][0] = getString(102);
                    } else {
                        fieldTexts[42][0] = name;
                    }
                    startScreen(42);
                    connectionState = 65536;
                    break;
                }
            // Joiner name confirmed on screen 42, or a new search from screen 47 on a rebuilt
            // connection that keeps the name; both continue with mode 44.
            case 206:
                if (screenId == 42) {
                    fieldTexts[42][0] = trimLine(((TextField) form.get(0)).getString(), 3);
                    if (fieldTexts[42][0] == null) {
                        startScreenText(42, getString(16), getString(65));
                        break;
                    } else {
                        saveText(fieldTexts[42][0]);
                        connection.deviceName = fieldTexts[42][0];
                    }
                } else if (screenId == 47) {
                    String name = connection.deviceName;
                    if (connection != null) {
                        try {
                            connection.disconnect();
                            connection = null;
                        } catch (Exception e) {}
                    }
                    if (connection == null) {
                        try {
                            connection = new BluetoothPeer(this, this);
                        } catch (Exception e) {}
                    }
                    connection.deviceName = name;
                }
                startMode(44, true);
                break;
            // Picks a device from the list and continues with mode 46.
            case 207:
                this.deviceIndex = menuList.getSelectedIndex();
                startMode(46, true);
                break;
            // Accepts the connection picked on the list, or the one deviceIndex already holds when
            // no list is shown.
            case 208:
                {
                    if (menuList != null) {
                        this.deviceIndex = menuList.getSelectedIndex();
                    }
                    connection.acceptConnection(connection.connections[this.deviceIndex], true);
                    break;
                }
            // Cancels the network game and closes the connection.
            case 209:
                startScreen(4);
                if (connection != null) {
                    try {
                        connection.disconnect();
                        connection = null;
                    } catch (Exception e) {}
                }
                break;
            case 210:
                startMode(48, true);
                break;
            // Loadout confirmed in a network game: the local player is built with the choice and
            // its trip record. The host records its ship in peerTags[0][0] and waits on the device
            // list once setState(0x100101) succeeds; the joiner sends its loadout and trip record
            // as packet 1001 and opens the list.
            case 211:
                try {
                    if ((connectionState & 0x100000) != 0) {
                        connection.peerTags[0][0] = columnA;
                    }
                    localPlayerIndex = 0;
                    entities.removeAllElements();
                    PlayerSprite player = (PlayerSprite) createObject(columnA, true);
                    try {
                        loadRecord(6);
                    } catch (Exception e) {}
                    // campaignLevel -1 marks network play while the real level waits in
                    // savedCampaignLevel.
                    savedCampaignLevel = campaignLevel;
                    campaignLevel = -1;
                    player.shipType = columnA;
                    player.savedAttackSeries = columnB;
                    player.attackType = bitB;
                    player.attackSeries = columnB;
                    player.weaponType = columnC;
                    player.level = bitC;
                    if ((connectionState & 0x100000) != 0) {
                        localPlayer = player;
                        remotePlayer = null;
                        if (connection.setState(1048833)) {
                            startMode(48, true);
                        }
                        break;
                    }
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    DataOutputStream dataOutput = new DataOutputStream(output);
                    dataOutput.writeInt(0);
                    dataOutput.writeByte(columnA);
                    dataOutput.writeByte(bitA);
                    dataOutput.writeByte(columnB);
                    dataOutput.writeByte(bitB);
                    dataOutput.writeByte(columnC);
                    dataOutput.writeByte(bitC);
                    writeTripRecord(player, dataOutput);
                    byte[] data = output.toByteArray();
                    connection.sendPacket(0, connection.localId, 1001, data.length - 4, data);
                    startScreen(48);
                    break;
                } catch (Exception e) {
                    break;
                }
            // Starts the network game screen.
            case 250:
                twoPlayer = true;
                startMode(11, true);
                break;
            default:
                break;
        }
    }

    /**
     * Empties the world lists for a new round. The players already in entities stay.
     */
    public void clearWorld() {
        // initVectors replaces all six lists, so the old player list is put back.
        Vector players = entities;
        initVectors();
        entities = players;
    }

    /**
     * Client side, once the received level is built: building it drew from the shared random
     * table, so the index goes back to 0, where the host's index stands after it sent the table.
     */
    public void applyLevel() {
        fixedIndex = 0;
    }

    /**
     * Host side, once the level is sent: the players and objects go out to the client before
     * play starts.
     */
    public void startNetworkGame() {
        sendAllState();
    }

    /**
     * Ends a network round that is lost (result 1), before the stats screen: leaving the play
     * state adds the round's play time to the players, and no state runs afterwards.
     */
    public void endRound() {
        setGameMode(-1);
    }


    /**
     * Runs the entry step of enteringState, or of gameMode when none was set, then starts the
     * StateThread when useStateThread is set and clears enteringState.
     */
    private void enterState() {
        if (enteringState == -1) {
            enteringState = gameMode;
        }
        worker = null;
        if (useStateThread) {
            worker = new StateThread(this);
        }
        switch (enteringState) {
            // State 0 prepares play. Unpaused, the world is rebuilt with a player from the current
            // loadout, and the level loads (level 14 in demo play). Paused, only the images saved
            // at pause time are loaded again.
            case 0:
                if (!paused) {
                    cache.removeAllElements();
                    initVectors();
                    remoteLevel = 0;
                    PlayerSprite entity = (PlayerSprite) createObject(columnA, true);
                    // The player starts centred and two heights below the 320-pixel screen; width
                    // 24 gives x 108.
                    entity.screenX = (240 - entity.width) / 2;
                    entity.screenY = 320 + entity.height * 2;
                    // Demo play always uses the same loadout.
                    if (demoMode) {
                        columnB = 2;
                        bitB = 2;
                        columnC = 0;
                        bitC = 1;
                    }
                    entity.savedAttackSeries = columnB;
                    entity.attackType = bitB;
                    entity.attackSeries = columnB;
                    entity.weaponType = columnC;
                    entity.level = bitC;
                    entity.spawnOrbs();
                    if (demoMode) {
                        resetDataFlags();
                        markDataUsed(0);
                        markDataUsed(1);
                        markDataUsed(2);
                        loadMarkedData();
                        mapData = (short[][]) resources[0];
                        byteRows = (byte[][]) resources[1];
                        loadRecord(6);
                        loadLevel(14);
                        break;
                    }
                    // Campaign level or random waves, chosen by levelLoaded.
                    startLevel();
                    if (needsReload) {
                        loadRecord(6);
                        needsReload = false;
                    }
                    break;
                }
                resetUsageFlags();
                imageUsed = savedImageUsed;
                loadMarkedImages();
                break;
            // States 2 and 4 are the briefing and result screens. When the real board is in play
            // its state may decide the board result, and state 4 plays a sound by result: 3 for a
            // decided board, 1 for a won round and 2 for a lost one.
            case 2:
            case 4:
                if (freePlay) {
                    initVectors();
                    resetDataFlags();
                    markDataUsed(0);
                    markDataUsed(1);
                    markDataUsed(2);
                    loadMarkedData();
                    mapData = (short[][]) resources[0];
                    byteRows = (byte[][]) resources[1];
                    loadRecord(6);
                }
                previousState = enteringState;
                if (mapReady && !outsideArea) {
                    areaResult = checkGridState();
                }
                resetUsageFlags();
                initGame2();
                loadMarkedImages();
                if (enteringState == 4) {
                    if (areaResult == 2) {
                        soundPlayer.play(3);
                        break;
                    }
                    if (stageResult == 2) {
                        soundPlayer.play(1);
                        break;
                    }
                    if (stageResult == 1) {
                        soundPlayer.play(2);
                    }
                }
                break;
            // State 3 is active play: players become playable, flags reset, the timer starts and a
            // random one of tracks 4 and 5 plays.
            case 3:
                {
                    if (demoMode) {
                        demoTick = 0;
                    }
                    int size = entities.size();
                    while (--size >= 0) {
                        ((PlayerSprite) entities.elementAt(size)).playable = true;
                    }
                    leaving = false;
                    exitComplete = false;
                    paused = false;
                    stateStartTime = System.currentTimeMillis();
                    soundPlayer.play(4 + randomRange(0, 1));
                    break;
                }
            // State 5 rebuilds the player and loads data for cell selection on the board.
            case 5:
                {
                    initVectors();
                    PlayerSprite entity = (PlayerSprite) createObject(columnA, true);
                    resetDataFlags();
                    markDataUsed(0);
                    markDataUsed(1);
                    markDataUsed(2);
                    loadMarkedData();
                    mapData = (short[][]) resources[0];
                    byteRows = (byte[][]) resources[1];
                    loadRecord(6);
                    break;
                }
            // State 6 is the loadout screen.
            case 6:
                resetUsageFlags();
                initGame();
                loadMarkedImages();
                break;
            // States 7 and 9 wait 30 frames before acting.
            case 7:
                blinkTick = 30;
                break;
            // State 8 sets up the board. With phase 1 the saved board and its time are loaded and
            // pending turns computed; unlocks are always reloaded, and location places the cell.
            // phase 0 builds a new board.
            case 8:
                if (phase > 0) {
                    if (phase == 1) {
                        loadRecord(7);
                        loadRecord(5);
                        resetUsageFlags();
                        initBoardLayout();
                        loadMarkedImages();
                        startGame();
                    }
                    loadRecord(4);
                    if (locationEnabled) {
                        updateLocation();
                    }
                } else {
                    resetUsageFlags();
                    initGrid();
                    initBoardLayout();
                    loadMarkedImages();
                    startMap();
                    if (locationEnabled) {
                        updateLocation();
                    }
                }
                // First board entry of a session: the player is rebuilt, the board's cells are
                // copied to gridBackup, and below campaign level 3 the board is cleared.
                if (!mapReady) {
                    initVectors();
                    PlayerSprite entity = (PlayerSprite) createObject(columnA, true);
                    loadRecord(6);
                    // keep the original zone map on first entry
                    if (gridBackup == null) {
                        // The backup is sized gridRows by gridColumns but filled from grid's own
                        // lengths, so grid must have those dimensions.
                        gridBackup = new byte[gridRows][gridColumns];
                        for (int row = 0; row < grid.length; row++) {
                            for (int column = 0; column < grid[row].length; column++) {
                                gridBackup[row][column] = grid[row][column];
                            }
                        }
                    }
                    if (campaignLevel < 3) {
                        for (int row = 0; row < gridRows; row++) {
                            for (int column = 0; column < gridColumns; column++) {
                                grid[row][column] = 0;
                            }
                        }
                        break;
                    }
                    // From campaignLevel 3 onward, the saved map is put back and the backup dropped,
                    // and mapReady stops this block from running again.
                    for (int row = 0; row < gridBackup.length; row++) {
                        for (int column = 0; column < gridBackup[row].length; column++) {
                            grid[row][column] = gridBackup[row][column];
                        }
                    }
                    gridBackup = null;
                    mapReady = true;
                }
                break;
            case 9:
                blinkTick = 30;
                break;
            // State 11 is the entry flight: players reset and fly up into view.
            case 11:
                {
                    firstFrame = true;
                    int size = entities.size();
                    while (--size >= 0) {
                        PlayerSprite entity = (PlayerSprite) entities.elementAt(size);
                        if (entity.savedAttackSeries == -1) {
                            entity.attackSeries = 3;
                        }
                        entity.handleCommand(110, null);
                        entity.handleCommand(100, null);
                        entity.state = 2;
                    }
                    break;
                }
            // State 12 is the exit flight: players fly off with fixed weapon settings and flag 4
            // set.
            case 12:
                {
                    leaving = true;
                    int size = entities.size();
                    while (--size >= 0) {
                        PlayerSprite entity = (PlayerSprite) entities.elementAt(size);
                        entity.handleCommand(110, null);
                        entity.handleCommand(100, null);
                        entity.state = 4;
                        entity.playable = false;
                        entity.weaponType = 0;
                        entity.level = 2;
                        entity.spawnOrbs();
                        entity.flags |= 4;
                    }
                    break;
                }
            // State 20 loads data entries 0 to 2 and clears particles for a network game.
            case 20:
                initVectors();
                resetDataFlags();
                markDataUsed(0);
                markDataUsed(1);
                markDataUsed(2);
                loadMarkedData();
                cache.removeAllElements();
                mapData = (short[][]) resources[0];
                byteRows = (byte[][]) resources[1];
                break;
            // State 23 repaints, waits 50 ms, then moves to state 24.
            case 23:
                ((Canvas) Display.getDisplay(this).getCurrent()).repaint();
                try {
                    Thread.sleep(50L);
                } catch (Exception e) {}
                setGameMode(24);
                // pendingState is set after setGameMode, so it already holds the new state.
                pendingState = gameMode;
                break;
            default:
                break;
        }
        if (worker != null) {
            worker.start();
        }
        enteringState = -1;
    }

    // shifts the entity timers by the time spent since the state was entered
    private void compensatePause() {
        // Only state 3 counts play time, and a joiner does not add it, since its totals arrive
        // from the host.
        switch (gameMode) {
            case 3:
                if ((connectionState & 0x10000) == 0) {
                    int size = entities.size();
                    while (--size >= 0) {
                        ((PlayerSprite) entities.elementAt(size)).playTime += System.currentTimeMillis() - stateStartTime;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs one update of the current state; tick calls it only on screen 11.
     */
    private void updateState() {
        switch (gameMode) {
            // Briefing: keys turn pages, empty falling marks restart, and a page turn rebuilds the
            // caption.
            case 2:
            case 4:
                handleBriefingKeys();
                fillEmptySlots();
                if (pageChanged) {
                    resetRound();
                }
                break;
            // Play: demo input, key commands, then the world update. The host sends the changes
            // each frame, and the joiner drops its kill list, which the host sends.
            case 3:
                if (demoMode) {
                    demoTick++;
                    for (int i = 0; i < scriptedEvents.length; i++) {
                        if (scriptedEvents[i][1] == demoTick) {
                            ((PlayerSprite) entities.elementAt(0)).handleCommand(scriptedEvents[i][0], null);
                        }
                    }
                }
                if (stageResult == 0 && !demoMode) {
                    sendOutputs();
                }
                if (!paused) {
                    updateAll();
                    updateParticles();
                    updateGame();
                    if ((connectionState & 0x100000) != 0) {
                        sendAllState();
                        break;
                    }
                    if ((connectionState & 0x10000) != 0) {
                        messages.removeAllElements();
                    }
                }
                break;
            // Board cell selection, following the GPS position when location is on.
            case 5:
                handleMapKeys();
                if (locationEnabled) {
                    mapPosition();
                }
                break;
            // Loadout screen: keys, the slide between groups, and the tile swap after a step.
            case 6:
                handleLoadoutKeys();
                updateScroll();
                toggleTile(lastStep);
                break;
            // After the delay, the GPS cell is placed once, then the round starts with the
            // briefing.
            case 7:
                if (tickCooldown()) {
                    return;
                }
                if (locationEnabled && firstMove) {
                    int[] cell = mapPosition();
                    pickedColumn = (byte) toCellX(cell[0]);
                    pickedRow = (byte) toCellY(cell[1]);
                    computeBoardX();
                    computeBoardY();
                    firstMove = false;
                }
                // A continued map whose cells are all 10 or more (checkGridState returns 1) is lost,
                // as in stepTurn. Otherwise continuing is dropped, and the stage reloads through state 5.
                if (phase > 0) {
                    if (checkGridState() == 1) {
                        finish(0);
                        return;
                    }
                    phase = 0;
                    needsReload = true;
                    setGameMode(5);
                    break;
                }
                startPlay(2, true);
                break;
            // Runs one pending turn per update and repaints; with none left, either leaves for
            // screen 12 when exit was asked or moves on to state 7.
            case 9:
                if (movesLeft > 0) {
                    stepTurn();
                    movesLeft--;
                    repaintScreen();
                    break;
                }
                if (exitRequested) {
                    exitRequested = false;
                    canvas.rendering = false;
                    startScreen(12);
                    break;
                }
                setGameMode(7);
                break;
            // Entry flight ends when player 0 has risen to 320 - (height + 52); height 24 gives y
            // 244 or less. Players then switch to state 4 with command 101, the round timer starts
            // and play begins.
            case 11:
                {
                    PlayerSprite entity = (PlayerSprite) entities.elementAt(0);
                    if (entity.screenY <= 320 - (((PlayerSprite) entities.elementAt(0)).height + 32 + 20)) {
                        entity.state = 4;
                        entity.handleCommand(101, null);
                        if (twoPlayer) {
                            PlayerSprite second = (PlayerSprite) entities.elementAt(1);
                            second.state = 4;
                            second.handleCommand(101, null);
                        }
                        stageStartTime = System.currentTimeMillis();
                        setGameMode(3);
                    }
                    if (firstFrame) {
                        updateAll();
                        updateParticles();
                        updateGame();
                        firstFrame = false;
                    } else {
                        int size = entities.size();
                        while (--size >= 0) {
                            ((PlayerSprite) entities.elementAt(size)).update((connectionState & 0x10000) == 0);
                        }
                    }
                    if ((connectionState & 0x100000) != 0) {
                        sendAllState();
                        break;
                    }
                    if ((connectionState & 0x10000) != 0) {
                        messages.removeAllElements();
                    }
                    break;
                }
            // Exit flight: a player above -(player 0's height + 35) has left; once all have,
            // exitComplete is set, and a network game shows its result screen.
            case 12:
                {
                    int allOut = 1;
                    int size = entities.size();
                    while (--size >= 0) {
                        PlayerSprite entity = (PlayerSprite) entities.elementAt(size);
                        if (entity.screenY <= 0 - (((PlayerSprite) entities.elementAt(0)).height + 35)) {
                            entity.handleCommand(101, null);
                            continue;
                        }
                        allOut = 0;
                    }
                    if (allOut != 0) {
                        exitComplete = true;
                        if (twoPlayer) {
                            startScreen(60);
                        }
                    }
                    updateAll();
                    updateParticles();
                    updateGame();
                    // Only the joiner clears its kill list here.
                    if ((connectionState & 0x100000) != 0 || (connectionState & 0x10000) == 0) {
                        break;
                    }
                    messages.removeAllElements();
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Screen 11 is the only screen with a per-frame update.
     */
    public synchronized void tick() {
        // State updates run only while screenId is 11; the method is synchronized, so ticks never
        // overlap.
        switch (screenId) {
            case 11:
                updateState();
                break;
            default:
                break;
        }
    }

    // A new map has no enemy turns to catch up on, so updateLocation places the GPS cell at once;
    // it has no GPS area yet either, so updateLocation lays one out around the current position.
    private void startMap() {
        // No pending turns, no saved GPS area and no backup board remain from an earlier map.
        movesLeft = 0;
        deleteStore(8);
        gridBackup = null;
    }

    /**
     * Repaints the current displayable, which must be a Canvas.
     */
    private void repaintScreen() {
        ((Canvas) Display.getDisplay(this).getCurrent()).repaint();
    }

    /**
     * Builds random waves from the candidate rows in waveTargets and replaces waveTargets with
     * them, counting main and special targets, then picks goals (none in a network game). The
     * pools need at least 350 main rows followed by 96 special rows.
     */
    public void generateWaves() {
        // On the real board the picked cell decides the difficulty: a cell below 10 gives its
        // value, and a cell of 10 or more gives 8 minus its last digit, so 13 gives 5. Otherwise
        // the difficulty is random, 0 to 8.
        if (!freePlay && !outsideArea && !twoPlayer) {
            difficulty = (byte) (grid[pickedRow][pickedColumn] >= 10 ? 8 - grid[pickedRow][pickedColumn] % 10 : (int) grid[pickedRow][pickedColumn]);
            if (grid[pickedRow][pickedColumn] >= 10 && difficulty == 0 && randomRange(1, 1) == 1) {
                difficulty = 8;
            }
        } else {
            difficulty = (byte) randomRange(0, 8);
        }
        // Each zone type allows 3, 6 or 9 waves; for example, difficulty 4 gives maxWaves 6, so the
        // bounds passed on are 4 and 6.
        byte maxWaves = (byte) ((difficulty % 3 + 1) * 3);
        waveCount = (short) randomRange(maxWaves - 3 + 1, maxWaves);
        mainTargetCount = 0;
        specialTargetCount = 0;
        int mainCount = 0;
        int specialCount = 0;
        // per wave: [0] regular slots, [1] special slots
        short[][] waveSizes = new short[waveCount][2];
        int step = 0;
        // Each wave gets 1 to 10 regular slots and 0 to 3 special slots, or 0 to 5 above
        // difficulty 5.
        for (int wave = 0; wave < waveCount; wave++) {
            waveSizes[wave][0] = (short) randomRange(1, 10);
            if (waveSizes[wave][0] > 350) {
                waveSizes[wave][0] = 350;
            } else if (waveSizes[wave][0] < 0) {
                waveSizes[wave][0] = 0;
            }
            if (difficulty > 5) {
                waveSizes[wave][1] = (short) randomRange(0, 5);
            } else {
                waveSizes[wave][1] = (short) randomRange(0, 3);
            }
            if (waveSizes[wave][1] > 96) {
                waveSizes[wave][1] = 96;
            } else if (waveSizes[wave][1] < 0) {
                waveSizes[wave][1] = 0;
            }
        }
        // Regular slot s takes pool row s, or on a coin flip jumps ahead into a window of step
        // rows after the rows already skipped; spare is 350 minus the slots and step spreads it
        // evenly. With 4 slots, spare is 346 and step 86, so a jump picks from rows 4 +
        // mainSkipped to 89 + mainSkipped.
        short[][] waves = new short[waveCount][];
        for (int wave = 0; wave < waveCount; wave++) {
            waves[wave] = new short[waveSizes[wave][0] + waveSizes[wave][1]];
            int mainSkipped = 0;
            short mainStart = (short) (0 + waveSizes[wave][0]);
            for (int slot = 0; slot < waveSizes[wave][0]; slot++) {
                waves[wave][slot] = waveTargets[0 + slot][0];
                int spare = 350 - waveSizes[wave][0];
                if (waveSizes[wave][0] != 0) {
                    step = spare / waveSizes[wave][0];
                }
                if (mainSkipped < spare && randomRange(0, 1) == 1) {
                    if (step > 0) {
                        waves[wave][slot] = waveTargets[mainStart + randomRange(0, step - 1) + mainSkipped][0];
                        mainSkipped += step;
                    } else {
                        waves[wave][slot] = waveTargets[mainStart + mainSkipped][0];
                        mainSkipped++;
                    }
                }
                // The row's template in column 9 is built as a loose object; unless it has flag 4,
                // the row's column 8 is added to the main target count. Errors skip the row.
                try {
                    if ((createEntity(mapData[waves[wave][slot]][9], false).flags & 4) == 0) {
                        mainCount += mapData[waves[wave][slot]].length < 8 ? (short) 0 : mapData[waves[wave][slot]][8];
                    }
                } catch (Exception e) {}
            }
            int specialSkipped = 0;
            // Special slots draw from the pool from row 350 on, with 96 spare rows, or 45 in a
            // network game.
            short specialStart = (short) (350 + waveSizes[wave][1]);
            for (int slot = waveSizes[wave][0]; slot < waveSizes[wave][0] + waveSizes[wave][1]; slot++) {
                waves[wave][slot] = waveTargets[350 + slot - waveSizes[wave][0]][0];
                int spare;
                if (!twoPlayer) {
                    spare = 96 - waveSizes[wave][1];
                } else {
                    spare = 45 - waveSizes[wave][1];
                }
                if (waveSizes[wave][1] != 0) {
                    step = spare / waveSizes[wave][1];
                }
                if (specialSkipped < spare && randomRange(0, 1) == 1) {
                    if (step > 0) {
                        waves[wave][slot] = waveTargets[specialStart + randomRange(0, step - 1) + specialSkipped][0];
                        specialSkipped += step;
                    } else {
                        waves[wave][slot] = waveTargets[specialStart + specialSkipped][0];
                        specialSkipped++;
                    }
                }
                // A special slot counts as a special target when its template's type is 105.
                short template = mapData[waves[wave][slot]][9];
                if (mapData[template][1] == 105) {
                    specialCount++;
                }
            }
        }
        mainTargetCount = (short) mainCount;
        specialTargetCount = (short) specialCount;
        // From here waveTargets holds one row of mapData indices per wave, which updateGame spawns
        // in order and loadStageResources scans.
        waveTargets = null;
        waveTargets = waves;
        if (twoPlayer) {
            goalFlags = 0;
        } else {
            chooseGoals();
            goalFlags |= chooseTimeBonus();
        }
    }

    /**
     * The main and special goals combine; for example all main targets with part of the special
     * ones gives 1 | 512 = 513.
     */
    public void chooseGoals() {
        goalFlags = 0;
        goalFlags = chooseMainGoal() | chooseSpecialGoal();
    }

    // 1: all main targets, 2: a random part of them
    public int chooseMainGoal() {
        // Rolls 0 to 2: 0 gives no goal, 1 all main targets, and 2 a random number from 2 to the
        // count. Drawing the full count turns it into goal 1; with count 5 and hitLimit 3 the goal
        // is 2. No main targets give 0.
        hitLimit = 0;
        if (mainTargetCount == 0) {
            return mainTargetCount;
        }
        int roll = randomRange(0, 2);
        int goal = 0;
        if (roll == 1) {
            goal = 1;
            mainTargetGoal = mainTargetCount;
        } else if (roll == 2 && mainTargetCount >= 2) {
            hitLimit = (short) randomRange(2, mainTargetCount);
            if (hitLimit == mainTargetCount) {
                goal = 1;
                mainTargetGoal = mainTargetCount;
                hitLimit = 0;
            } else {
                goal = 2;
            }
        }
        return goal;
    }

    // 256: all special targets, 512: a random part of them
    public int chooseSpecialGoal() {
        // Same rolls for special targets: 256 for all, 512 for part in specialTargets; no special
        // targets give 0.
        specialTargets = 0;
        if (specialTargetCount == 0) {
            return specialTargetCount;
        }
        int roll = randomRange(0, 2);
        int goal = 0;
        if (roll == 1) {
            goal = 256;
            specialTargetGoal = specialTargetCount;
        } else if (roll == 2 && specialTargetCount >= 2) {
            specialTargets = (short) randomRange(2, specialTargetCount);
            if (specialTargets == specialTargetCount) {
                goal = 256;
                specialTargetGoal = specialTargetCount;
                specialTargets = 0;
            } else {
                goal = 512;
            }
        }
        return goal;
    }

    /**
     * With no hit or bomb goal, a coin flip may add a time limit of 18 s per wave, returned as the
     * sign bit. When no goal count applies the limit is cut at random: with 6 waves, by up to 6 ×
     * 6 s above difficulty 5, otherwise by up to 10 × 1.8 s. It is capped at 999 s, and a limit
     * cut to 0 sets no bit.
     */
    public int chooseTimeBonus() {
        int result = 0;
        timeLimit = 0L;
        int roll;
        if ((goalFlags & 7) == 0 && (goalFlags & 0x700) == 0) {
            roll = randomRange(0, 1);
        } else {
            roll = 0;
        }
        if (roll == 1) {
            timeLimit = 18000 * waveCount;
            int mainBonus = randomRange(100, 200);
            int specialBonus = randomRange(1000, 2000);
            short mainGoal = 0;
            short specialGoal = 0;
            if ((goalFlags & 1) != 0) {
                mainGoal = mainTargetGoal;
            }
            if ((goalFlags & 4) != 0 || (goalFlags & 2) != 0) {
                mainGoal = hitLimit;
            }
            if ((goalFlags & 0x100) != 0) {
                specialGoal = specialTargetGoal;
            }
            if ((goalFlags & 0x200) != 0 || (goalFlags & 0x400) != 0) {
                specialGoal = specialTargets;
            }
            if (mainGoal == 0 && specialGoal == 0) {
                if (waveCount > 1) {
                    if (difficulty > 5) {
                        timeLimit -= (long) (randomRange(0, waveCount) * 6000);
                    } else {
                        timeLimit -= (long) (randomRange(0, 10) * 1800);
                    }
                }
            } else {
                timeLimit += (long) (mainGoal * mainBonus + specialGoal * specialBonus);
            }
            if (timeLimit > 999000L) {
                timeLimit = 999000L;
            }
            if (timeLimit != 0L) {
                // Integer.MIN_VALUE is bit 0x80000000. It is ORed into goalFlags and later makes
                // loadStageResources load items 56 and 99.
                result = Integer.MIN_VALUE;
            }
        }
        return result;
    }

    /**
     * Marks the images every wave needs (group members one by one), the timer images when the time
     * bit is set and the default set, loads them, and resets the wave timing. The map is loaded
     * first and resets the image flags.
     */
    private void loadStageResources() {
        resetUsageFlags();
        loadMap(10, mapId);
        for (int wave = 0; wave < waveTargets.length; wave++) {
            for (int slot = 0; slot < waveTargets[wave].length; slot++) {
                if (mapData[waveTargets[wave][slot]][1] == 10) {
                    // a group entry lists its member templates from index 9 on
                    short count = mapData[waveTargets[wave][slot]].length < 8 ? (short) 0 : mapData[waveTargets[wave][slot]][8];
                    for (int member = 0; member < count; member++) {
                        short template = mapData[waveTargets[wave][slot]][9 + member];
                        loadResourceForType(mapData[template][1]);
                    }
                } else {
                    loadResourceForType(mapData[waveTargets[wave][slot]][1]);
                }
            }
        }
        if ((goalFlags & 0x80000000) != 0) {
            markImageUsed(56);
            markImageUsed(99);
        }
        markImageUsed(21);
        markImageUsed(92);
        markImageUsed(18);
        registerDefaults();
        loadMarkedImages();
        resetWaves();
    }

    /**
     * Marks the image of the first eventTable row for type that has one; rows with -1 add nothing.
     */
    private void loadResourceForType(int type) {
        for (int row = 0; row < eventTable.length; row++) {
            if (eventTable[row][0] == type && eventTable[row][2] != -1) {
                markImageUsed(eventTable[row][2]);
                return;
            }
        }
    }

    /**
     * Places the board under the GPS position. With no saved area a new one is laid out around the
     * current position and the centre cell picked. With a saved area the position is measured from
     * its origin, the bounds extended to the full board, and with no pending turns the picked cell
     * moves to the position.
     */
    public void updateLocation() {
        firstMove = true;
        if (!hasSavedTrip()) {
            initArea();
            computeBoardX();
            computeBoardY();
        } else {
            loadRecord(8);
            // x keeps the origin's latitude and y the origin's longitude, so each measures one
            // direction only.
            mapX = originX + gridOffset(originLatitude, longitude, 0);
            mapY = originY + gridOffset(latitude, originLongitude, 1);
            maxX = minX + areaWidth * getCols();
            maxY = minY + areaHeight * getRows();
            if (movesLeft == 0) {
                int[] cell = mapPosition();
                pickedColumn = (byte) toCellX(cell[0]);
                pickedRow = (byte) toCellY(cell[1]);
                computeBoardX();
                computeBoardY();
            }
        }
    }

    /**
     * Checked against the inclusive bounds set up by initArea or updateLocation.
     */
    public boolean isInsideArea() {
        // The bounds are inclusive. This check also records the result in outsideArea, which
        // enterState and generateWaves read.
        if (mapY >= minY && mapY <= maxY && mapX >= minX && mapX <= maxX) {
            outsideArea = false;
            return true;
        }
        outsideArea = true;
        return false;
    }

    /**
     * The origin's earth-centred position comes from the latest latitude and longitude, and the
     * centre cell is picked.
     */
    public void initArea() {
        int[] origin = toEarthCoordinates(latitude, longitude);
        byte rows = getRows();
        byte columns = getCols();
        pickedRow = (byte) (rows / 2);
        pickedColumn = (byte) (columns / 2);
        // The origin sits in the middle of the centre cell. With 5 columns and areaWidth 100,
        // pickedColumn is 2 and minX is origin - 250.
        minX = origin[0] - areaWidth * pickedColumn - areaWidth / 2;
        maxX = origin[0] + areaWidth * (rows - 1 - pickedColumn) + areaWidth / 2;
        minY = origin[1] - areaHeight * pickedRow - areaHeight / 2;
        maxY = origin[1] + areaHeight * (columns - pickedRow - 1) + areaHeight / 2;
    }

    // distance from the origin rounded down to whole cells, signed by direction (axis 0: x, 1: y)
    public int gridOffset(double lat, double lon, int axis) {
        // Distance in metres between the origin and the point, measured by the location API.
        int distance = (int) new Coordinates(originLatitude, originLongitude, 0.0F).distance(new Coordinates(lat, lon, 0.0F));
        int offset;
        if (distance < areaWidth) {
            offset = 0;
        } else {
            // The distance is rounded down to whole cells; with areaWidth 100, a distance of 250
            // gives 200, and anything under 100 gives 0.
            offset = distance / areaWidth * areaWidth;
            if (axis == 0) {
                // Moving east gives a positive x and moving north a negative y, since board rows
                // grow downward.
                offset *= -(originLongitude - lon < 0.0 ? -1 : 1);
            } else if (axis == 1) {
                offset *= originLatitude - lat < 0.0 ? -1 : 1;
            }
        }
        return offset;
    }

    // stores the origin and returns its earth-centred x and y in metres
    public int[] toEarthCoordinates(double originLatitude, double originLongitude) {
        // Computes earth-centred x and y at zero height: N = a / sqrt(1 - e² sin² lat), x = N cos
        // lat cos lon and y = N cos lat sin lon. At latitude 0 and longitude 0 this gives x
        // 6378137 and y 0. The point also becomes the current position.
        int[] point = {0, 0};
        this.originLatitude = originLatitude;
        this.originLongitude = originLongitude;
        double latRad = originLatitude * degToRad;
        double lonRad = originLongitude * degToRad;
        double radius = 6.378137E06 / Math.sqrt(1.0 - eccentricitySq * Math.sin(latRad) * Math.sin(latRad));
        point[0] = (int) ((radius + 0.0) * Math.cos(latRad) * Math.cos(lonRad));
        point[1] = (int) ((radius + 0.0) * Math.cos(latRad) * Math.sin(lonRad));
        originX = mapX = point[0];
        originY = mapY = point[1];
        return point;
    }

    /**
     * Resetting the provider ends a pending request; the field is cleared so a later call does
     * nothing.
     */
    public void stopLocation() {
        if (locationProvider != null) {
            locationProvider.reset();
            locationProvider = null;
        }
    }

    /**
     * Requests locations accurate to 50 m, one every 5 seconds, and blocks until
     * updateLocation(Location) stores one while the provider state is 1
     * (LocationProvider.AVAILABLE), or until locationAborted is set from the key handler. Returns
     * whether a location arrived; any exception returns false.
     */
    public boolean startLocation() {
        locationAborted = false;
        gpsStatus = 0;
        try {
            Criteria criteria = new Criteria();
            criteria.setHorizontalAccuracy(50);
            locationProvider = LocationProvider.getInstance(criteria);
            // The -1 values take the provider's default timeout and maximum age.
            locationProvider.setLocationListener(this, 5, -1, -1);
            // wait for the listener to report a fix or an abort
            while (gpsStatus != 1 && !locationAborted) {}
            // An abort already reset the provider from the key handler.
            if (!locationAborted) {
                stopLocation();
            }
            if (gpsStatus != 1) {
                return false;
            }
            return true;
        } catch (LocationException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Converts the current position into a pixel point on the board: whole cells by the cell pitch
     * and the rest in tenths of a cell, from the area's top-left; toCellX and toCellY turn the
     * point into a cell.
     */
    public int[] mapPosition() {
        int[] cell = {0, 0};
        double stepX = dataTable[BOARD_CELL][2] / 10.0;
        double stepY = dataTable[BOARD_CELL][3] / 10.0;
        int dx = Math.abs(mapX - minX);
        int dy = Math.abs(mapY - minY);
        // Whole cells are scaled by cellWidth, and the rest is counted in tenths of a cell times
        // stepX. With areaWidth 100 and dx 250, that is 2 * cellWidth + 5 * stepX. An areaWidth
        // under 10 makes areaWidth / 10 zero, and the division throws.
        cell[0] = (int) (dx / areaWidth * cellWidth + dx % areaWidth / (areaWidth / 10) * stepX);
        cell[1] = (int) (dy / areaHeight * cellHeight + dy % areaWidth / (areaHeight / 10) * stepY);
        cell[0] = boardX + (cell[0] > 0 ? cell[0] - 1 : 0);
        cell[1] = boardY + (cell[1] > 0 ? cell[1] - 1 : 0);
        return cell;
    }


    /**
     * Stores a fix only when it is valid and accurate to under 50 m horizontally; otherwise latitude
     * and longitude keep their previous values. Returns whether a fix was stored.
     */
    private boolean updateLocation(Location location){
		// Runs on the location thread, so the fields it writes are read by startLocation's loop.
		boolean foundSomething = false;
                if(location.isValid()){
                   QualifiedCoordinates qc = location.getQualifiedCoordinates();
                   int accuracy = (int)qc.getHorizontalAccuracy();
                   if(qc != null && accuracy < 50){
                   // gpsStatus holds the provider state at the time of the last stored fix.
                   gpsStatus = locationProvider.getState();
                   latitude = qc.getLatitude();
                   longitude = qc.getLongitude();
                   foundSomething = true;
                   }
                }
                return foundSomething;

	}

    /**
     * Each reading from the provider is filtered by updateLocation(Location).
     */
    public void locationUpdated(LocationProvider provider, Location loc) {

                updateLocation(loc);

	}

    /**
     * Provider state changes are not used; gpsStatus comes from readings only.
     */
    public void providerStateChanged(LocationProvider arg0, int arg1) {


	}


     /**
      * Resource sky+3 holds an image offset byte, then a block count, then for each block a height
      * byte followed by height*10 tile bytes. st blocks are picked at random, repeats allowed, and
      * stacked top to bottom into tileMap.
      */
     private void loadMap(int st, int sky) {

        // Map resources start at data entry 3, so mapId 0 reads entry 3.
        sky+=3;

          // Only the map entry is marked, so every other data entry is released; mapData and
          // byteRows keep their own references.
          resetDataFlags();
          markDataUsed(sky);
          loadMarkedData();
          byte[] space2 = (byte[]) resources[sky];
          int index =  0;

          tileSet = (byte)(index+space2[index]);
          index++;

          markImageUsed(tileSet);

          byte nrOfSpawnSpaces =  space2[index];
          index++;

          // Rows are 10 tiles of 24 pixels, 240 pixels, the screen width.
          rowLength = 10;
          mapPixelWidth = rowLength * 24;
          byte[] nWidth = new byte[nrOfSpawnSpaces];
          int[] spaceIndex = new int[nrOfSpawnSpaces];

          // Records each block's height and where its tiles start, stepping over height ×
          // rowLength bytes.
          for(int i = 0; i< nrOfSpawnSpaces; i++){
              nWidth[i] = space2[index];
              index++;
              spaceIndex[i] = index;
              index += nWidth[i]* rowLength ;
          }

          mapRows = 0;

          // pick a random block of rows for every layer
          int[] layerSpaceNo = new int[st];
          for(int i =0; i< st; i++){
            layerSpaceNo[i] = randomRange(0, nrOfSpawnSpaces-1);
            mapRows += nWidth[layerSpaceNo[i]];
          }

          // Blocks are copied top to bottom, one rowLength slice per row.
          tileMap = new byte[mapRows][rowLength];
          int kex =  0;
          for(int i = 0; i< st; i++){
              int altHeight = nWidth[layerSpaceNo[i]];
              int indeX = spaceIndex[layerSpaceNo[i]];

              while(--altHeight >=0){
                  System.arraycopy(space2, indeX, tileMap[kex], 0, rowLength);
                  indeX += rowLength;
                  kex++;
              }
          }


          scrollX = 0;
          // The view starts at the bottom screen of the map: 40 rows give 960 pixels and cameraY
          // 640 before clampZpPx moves it.
          cameraY = mapRows*24 - 320;

          // This also applies one step of scrollSpeed before the first frame.
          clampZpPx();
    }


       /**
        * Draws the tiles visible on the 240 by 320 screen, wrapping rows around the map height so
        * the map scrolls forever.
        */
       public void drawMap(Graphics g) {
        // The first visible row is the scroll offset in 24-px tiles, wrapped by the map height.
        // That row is drawn partly above the screen by the remainder: cameraY 50 gives row 2 at
        // y = -2.
        int scanIndexY = (cameraY < 0? -cameraY : cameraY)/24 % mapRows;

        // Iterate over the visible tile rows
        for (int scanY = -((cameraY < 0? -cameraY : cameraY) % 24); scanY < 320; scanY += 24) {
            // Columns do not wrap; clampZpPx keeps scrollX so the column index stays below
            // rowLength.
            int scanIndexX = scrollX/24;

            for (int NoX = -(scrollX%24); NoX < 240; NoX += 24) {
                drawImageFrame(g, tileSet, NoX, scanY,
                this.tileMap[scanIndexY][scanIndexX]);
                scanIndexX++;
            }

            scanIndexY++;
            if (scanIndexY >= mapRows) {
                scanIndexY = 0;
            }
        }
       }


     /**
      * Moves the view up by scrollSpeed pixels and wraps cameraY into 0..mapRows*24-1.
      * Only one map height is added or removed, so a step must be smaller than the map height in
      * pixels.
      */
     public void clampZpPx(){
        cameraY -= scrollSpeed;

        if(scrollX < 0){
            scrollX = 0;
        }else{
            int mapWidth = rowLength * 24;
            if(scrollX + 240 > mapWidth){
                // With a 240-px map this pins scrollX to 0.
                scrollX = mapWidth - 240;
            }
        }

        // Ensure vertical clamping
        if (cameraY < 0){
            cameraY += mapRows*24;
        } else if (cameraY >= mapRows*24){
            cameraY -= mapRows*24;
        }
    }

     /**
      * getCaption reads previousState, briefingIndex and related fields, so they must be set before this
      * runs.
      */
     private void initText(int iterator) {
// Builds the caption for page iterator, wraps it, and sizes the scroll thumb steps. Example: 8
// lines with 5 visible leave 3, so the thumb moves 61 / 3 = 20 pixels per line with 1 pixel to
// spare.
font =  Font.getDefaultFont();

captionText =getCaption((short) iterator);

captionLines = wrapText(captionText, font, 169);
visibleLines = 75 /font.getHeight(); //  how many lines of texts will go on one screen
firstLine = 0;

iconX = 214;
iconY = 181;

          // Relies on lineCount, which wrapText has just set.
          int remainingLines = lineCount - visibleLines;
          scrollStep = (remainingLines > 0) ? 61 / remainingLines : -1;
          if (scrollStep > 0) {
              scrollRemainder = 61 % remainingLines;
          }

    }

    /**
     * Also sets captionImage, which drawScreen draws as the image shown with the caption.
     */
    public String getCaption(short iterator) {
        // Returns the caption text for the current page; states other than 2 and 4 give "".
        String s = "";
        if(previousState == 2){
            if(!levelLoaded){
                s+=getString(strokeTableA[briefingIndex][iterator+1]);
            }else{
                s += buildStatus((short) (iterator+1));
                captionImage = 46;
            }
        }else if(previousState == 4){

            if(areaResult == 1){
                s+=getString(53);
                captionImage = 90;
            }else if(areaResult == 2){
                s+=getString(54);
                captionImage = 45;
            }else if(stageResult == 1){
                s+=getString(93);
                captionImage = 46;
            }else if(stageResult == 2){
                if(!levelLoaded){
                    // Indexes strokeTableB with briefingIndex - 1, so briefingIndex must be at least 1 here.
                    s+=getString(strokeTableB[briefingIndex-1][iterator+1]);
                }else{
                    s+=getString(94);
                    captionImage = 46;
                }
            }
        }
        return s;
    }

/**
 * Builds the status caption, one '\n'-ended line per entry. labelIndex selects a column of
 * charCodes, so it must be 0 or 1. With no entities yet, a fresh object of the player's type
 * supplies the hit and bomb counters.
 */
public String buildStatus(short labelIndex) {
  // wood is the player whose counts fill the goal lines.
  String a = "";
       PlayerSprite wood;
       if (entities.size() == 0) {
           Object o = createObject(columnA, true);
           wood = (PlayerSprite) o;
       }else{
           wood = (PlayerSprite) entities.elementAt(0);
       }

       int characterLabel = 0;

       // Rows 3-5 of charCodes apply only while neither flag is set and the tile at pickedRow, pickedColumn is
       // below 10.
       if(!outsideArea && !freePlay &&
       grid[pickedRow][pickedColumn] < 10){

       characterLabel = 3;

       }

        // goalFlags is a bit set: 7 covers bits 0-2, 1792 covers bits 8-10, and the sign bit
        // adds a timer. This nest comes down to three cases. No bit in 7 or 1792 with the sign
        // clear picks row 1, and the same with the sign set picks row 2. Any bit in 7 or 1792
        // picks row 0. characterLabel then shifts the choice to rows 3-5.
        if ((goalFlags & 7) == 0 && (goalFlags & 1792) == 0 ||
        (goalFlags & Integer.MIN_VALUE) == 0) {
            if ((goalFlags & 7) == 0 && (goalFlags & 1792) == 0
                    || (goalFlags & Integer.MIN_VALUE) != 0) {
                if ((goalFlags & 7) == 0 && (goalFlags & 1792) == 0
                        && (goalFlags & Integer.MIN_VALUE) == 0) {
                    a = ""+getString(charCodes[1 + characterLabel][labelIndex])+"\n";
                } else if ((goalFlags & 7) == 0 && (goalFlags & 1792) == 0
                        && (goalFlags & Integer.MIN_VALUE) != 0) {
                    a = ""+getString(charCodes[2 + characterLabel][labelIndex])+"\n";
                }
            } else {
                a = ""+getString(charCodes[0 + characterLabel][labelIndex])+"\n";
            }
        } else {
            a = ""+getString(charCodes[0 + characterLabel][labelIndex])+"\n";
        }

        String dString;

        // difficulty above 5, from 3 to 5, and 2 or less each pick their own text.
        if(difficulty >5){
           dString = getString(39);
        }else if(difficulty <=5 && difficulty>2){
            dString = getString(41);
        }else{
           dString = getString(40);
        }

        // The difficulty line: string 38 followed by the difficulty text.
        a +=  getString(38) + " "
        +dString+"\n";
        if((goalFlags & 7) != 0){
            if((goalFlags & 1)!=0){
             a += getString(35)+"\n";
            }else if((goalFlags & 2)!=0){
                 // Paused, a partial goal shows what is left over the total: hitLimit 5 with 2
                 // hits gives "3/5", never below 0.
                 if(paused){
                 a += getString(36) + " "
                  + (((hitLimit-wood.bulletHitCount) < 0? 0 : (hitLimit-wood.bulletHitCount)))
         +"/"+hitLimit +"\n";}else{
         a += getString(36)+" " + hitLimit +"\n";
                 }
            }
        }


        if((goalFlags & 1792) != 0){
            if((goalFlags & 256)!=0){
             a += getString(17)+"\n";
            }else if((goalFlags & 512)!=0){
                if(paused){
                 a += getString(18) + " "
                  +(((specialTargets-wood.bombCount) < 0? 0 : (specialTargets-wood.bombCount)))
         +"/"+specialTargets+"\n";

                }else{
                 a += getString(18)+" "
                  + specialTargets+"\n";
                }
            }
        }



         // The timer line shows whole seconds; 45500 ms gives 45.
         if((goalFlags & Integer.MIN_VALUE) != 0){
             a += getString(332)+" "
              + timeLimit/1000L +"\n";
        }

        return a;
        }


    /**
     * Sums the font's character widths; null gives 0.
     */
    public static int textWidth(String text, Font f) {
        int w = 0;

        if(text == null){
        return 0;}

        for (int i = 0; i < text.length(); i++) {
            w += f.charWidth(text.charAt(i));
        }

        return w;
    }


    /**
     * Returns the widest single character; null gives 0.
     */
    public static int maxCharWidth(String text, Font f) {
        int w = 0;

        if(text == null){
        return 0;}

        for (int i = 0; i < text.length(); i++) {
            if(w < f.charWidth(text.charAt(i))){
                w = f.charWidth(text.charAt(i));
            }
        }

        return w;
    }

    /**
     * Breaks s into lines at most width pixels wide. It prefers breaks after separators and splits
     * inside a word only when no separator fits. It returns a single error line when s has no
     * width or holds a character wider than width. It sets lineCount to the line count only on
     * success.
     */
    public static String[] wrapText(String s, Font f, int width){

                // Calculating width of text
                int textWidth = textWidth(s, f);

                // Checks if every character fits and the text is not empty
                if( (width >= maxCharWidth(s, f)) && textWidth != 0){

                    // Set up variables
                    char[] separators = {'\n',' ',',','?','-',':',';','/','.','"','!'};
                    // compiledText gathers the finished lines, each ended by '\n'; lineCtr is the
                    // pixel width of the current line.
                    String compiledText = "";
                    int lineCtr = 0;
                    int breakPos = -1;     // position of the last separator on the current line
                    int wordCtr = 0;       // start of the current line
                    int decLine = 0;       // number of lines
                    int breakWidth = 0;    // width since the last separator
                    int overflowPos = -1;
                    int fitPos = 0;        // last position that still fits on the line

                    // Scans String
                    for(int i=0;i<s.length();i++){

                        char ch2 = s.charAt(i);

                        // Detects '\n' and treats it as the end of a line
                        if( (ch2 == '\n') && (i != s.length()-1) && (lineCtr <= width)){

                            String printText = compiledText + s.substring(wordCtr, i);

                            // Appends line to compiled text with a newline
                            compiledText = printText+"\n";
                            decLine++;

                            // Reset line start to after '\n'
                            wordCtr = i+1;

                            // Checks to see if there is a space directly after newline
                            if(s.charAt(i+1) == ' ' && (i+1 != s.length()-1)){
                                i += 2;
                                wordCtr = i;
                            }

                            breakPos = -1;

                            lineCtr = f.charWidth(s.charAt(i));
                            if(lineCtr <= width && overflowPos == -1){
                                fitPos = i;
                            }
                        }else{

                            // Adds character width to counter
                            lineCtr += f.charWidth(ch2);

                            if(overflowPos == -1){
                                breakWidth += f.charWidth(ch2);
                            }
                            if(lineCtr <= width && overflowPos == -1){
                                fitPos = i;
                            }
                            if(lineCtr > width && i == s.length()-1){
                                overflowPos = i;
                            }

                            // Detects when text goes over width limit
                            if(lineCtr > width*2 || lineCtr > width && breakPos == -1 || overflowPos != -1){
                                String printText;
                                if(breakPos != -1){
                                    if(wordCtr == breakPos){
                                        fitPos++;
                                        printText = compiledText + s.substring(wordCtr, fitPos);
                                        wordCtr = fitPos;
                                        i = fitPos;
                                    }else if(breakPos < wordCtr){
                                        printText = compiledText + s.substring(breakPos, wordCtr);
                                        breakPos++;
                                    }else{
                                        if(overflowPos != -1 && s.charAt(overflowPos) == ' '
                                                && breakWidth - f.charWidth(' ') <= width){
                                            breakWidth -= f.charWidth(' ');
                                        }
                                        if(breakWidth <= width){
                                            // split at the last separator
                                            breakPos++;
                                            printText = compiledText + s.substring(wordCtr, breakPos);
                                            wordCtr = breakPos;
                                            i = breakPos;
                                        }else{
                                            // split inside the word
                                            fitPos++;
                                            printText = compiledText + s.substring(wordCtr, fitPos);
                                            wordCtr = fitPos;
                                            i = fitPos;
                                        }
                                    }
                                    breakPos = -1;
                                    overflowPos = -1;
                                    fitPos = 0;
                                    breakWidth = 0;
                                }else{
                                    // With no separator on the line, the split is at the current
                                    // character.
                                    printText = compiledText + s.substring(wordCtr, i);
                                    wordCtr = i;
                                }

                                // Skips a space at the start of the new line
                                if(s.charAt(i) == ' ' && i != s.length()-1){
                                    i++;
                                    wordCtr = i;
                                }

                                lineCtr = f.charWidth(s.charAt(i));
                                if(lineCtr <= width && overflowPos == -1){
                                    fitPos = i;
                                }
                                compiledText = printText + "\n";
                                decLine++;
                            }
                        }

                        // Checks if char equals any separator
                        if(i != s.length()-1){
                            for(int q =  0;q<separators.length;q++){
                                if(s.charAt(i) == separators[q]){
                                    if(lineCtr <= width){
                                        if(s.charAt(i) == '\n'){
                                            breakPos = i+1;
                                        }else{
                                            breakPos = i;
                                        }
                                        breakWidth = 0;
                                        overflowPos = -1;
                                    }else if(breakPos != -1){
                                        overflowPos = i;
                                    }
                                }
                            }
                        }

                        // Detects the end of a String
                        if(i == s.length()-1){
                            String printText = compiledText + s.substring(wordCtr, i+1);
                            decLine++;
                            compiledText = printText + "\n";
                        }
                    }

                    String[] t = new String[decLine]; // final String Array
                    lineCount = decLine;
                    int frowID = 0, startIndex = 0;

                    // Splices compiledText and adds it to the final array
                    for(int i =0;i<compiledText.length();i++){

                        // Detects '\n'
                        if(compiledText.charAt(i) == '\n' && frowID < t.length){

                            t[frowID] = compiledText.substring(startIndex,i);

                            // Resets start index. Sets it to after '\n'
                            startIndex = i+1;

                            // Increase row ID by 1, to move to next row
                            frowID++;
                        }
                    }

                    // Returns completed text array
                    return t;
                }
                // returns error message
                return new String[]{getString(44)};
            }

     /**
      * Prepares the briefing screen: marks and loads its images, restarts the blinker and falling
      * marks, and builds page 0's caption for the current campaign level. The caller loads the
      * marked images afterwards.
      */
     private void initGame2() {
        markImageUsed(55);
        markImageUsed(44);
        markImageUsed(45);
        markImageUsed(46);
        markImageUsed(89);
        markImageUsed(90);
        markImageUsed(47);
        markImageUsed(49);
        markImageUsed(48);
        markImageUsed(42);
        markImageUsed(43);
        markImageUsed(50);
        markImageUsed(51);

        loadMenuImages();

        blinkCount = 1;
        animCount = randomRange(4, 6);
        animStep = 1;
        initSlots2();
        briefingLine = 0;
        animCount = randomRange(4, 6);
        // briefingIndex must be set before initText, since getCaption indexes the stroke tables with it.
        briefingIndex = (short)campaignLevel;
        initText(briefingLine);
        pageChanged = false;
}

    /**
     * Rebuilds the caption after a page turn and restarts the blinker.
     */
    private void resetRound() {
        animCount = randomRange(4, 6);
        initText(briefingLine);
        pageChanged = false;
    }

     /**
      * Each of the four marks gets a coin flip to fall, a start at y 47 and a speed of 1 to 4
      * pixels per frame.
      */
     private void initSlots2(){
       for(int i =0; i< 4; i++){
           slots[i][0] = (short)randomRange(0, 1);
           slots[i][1] = 47;
           slots[i][2] = (short)randomRange(1, 4);
       }
    }

      /**
       * Marks that stopped get a new chance each update.
       */
      private void fillEmptySlots(){
       for(int i =0; i< 4; i++){
           if(slots[i][0] == 0){
              slots[i][0] = (short)randomRange(0, 1);
              slots[i][1] = 47;
              slots[i][2] = (short)randomRange(1, 4);
           }
       }
    }

     /**
      * One cycle is three calls: frame 1, frame 0, frame 0. Each cycle lowers animCount once, so
      * 4-6 blinks follow a reset.
      */
     public void drawBlinker(Graphics g){
         if(animStep > 0){
             if(blinkCount > 0){
                blinkCount--;
             }else{
             animStep--;
             blinkCount = 1;
                }
             drawImageFrame(g,47, 140, 47, animStep);
         }else{
             blinkCount = 1;
             animStep = 1;
             animCount--;
             drawImageFrame(g,47, 140, 47, animStep-1);
             }
     }

     /**
      * A mark falls by its speed until it would pass y 116, then stops; with speed 4 from 47 it
      * stops once y reaches 111. Its frame follows y modulo 9.
      */
     public void drawSlots(Graphics g){
        for(int i =0; i< 4; i++){
           if(slots[i][0] == 1){
            if(slots[i][1] < 116-slots[i][2]){
              slots[i][1] += slots[i][2];
              drawImageFrame(g,48, 140,  slots[i][1], slots[i][1]%9);
            }else{
                slots[i][0] = 0;
            }
           }
       }
    }

    /**
     * Draws the briefing screen: background, sparkle, frame images, the caption image and blinker,
     * falling marks, scroll bar and thumb, text, footer and, while paused, a mark at the top left.
     * yaw is briefingLine, the image column of the page pair.
     */
    public void drawScreen(Graphics g, int yaw) {

        drawImageFrame(g,55, 0, 0, 0);
        drawSparkle(g);

        drawImageFrame(g,42, 127, 31, 0);
        drawImageFrame(g,43, 0, 159, 0);

        // While animCount is 2 or more, only the blinker shows. At 1 the caption image appears
        // under the blinker, and at 0 or below the image shows alone.
        if (animCount > 0) {
            if (animCount < 2) {
                if (gameMode == 2) {
                    if (!levelLoaded) {
                        drawImageFrame(g,strokeTableA[briefingIndex][yaw], 140, 47, 0);
                    } else {
                        drawImageFrame(g,captionImage, 140, 47, 0);
                    }
                } else if (gameMode == 4) {
                    if (areaResult == 1 || areaResult == 2) {
                        drawImageFrame(g,captionImage, 140, 47, 0);
                    } else if (stageResult == 2) {

                        if (!levelLoaded) {
                            drawImageFrame(g,strokeTableB[briefingIndex - 1][yaw], 140, 47, 0);
                        } else {

                            drawImageFrame(g,captionImage, 140, 47, 0);
                        }


                    } else if (stageResult == 1) {
                        drawImageFrame(g,captionImage, 140, 47, 0);
                    }
                }
                drawBlinker(g);
            } else {
                drawBlinker(g);
            }
        } else {
            if (gameMode == 2) {
                if (!levelLoaded) {
                    drawImageFrame(g,strokeTableA[briefingIndex][yaw], 140, 47, 0);
                } else {
                    drawImageFrame(g,captionImage, 140, 47, 0);
                }
            } else if (gameMode == 4) {
                if (areaResult == 1 || areaResult == 2) {
                    drawImageFrame(g,captionImage, 140, 47, 0);
                } else if (stageResult == 2) {
                    if (!levelLoaded) {
                        drawImageFrame(g,strokeTableB[briefingIndex - 1][yaw], 140, 47, 0);
                    } else {

                        drawImageFrame(g,captionImage, 140, 47, 0);
                    }
                } else if (stageResult == 1) {
                    drawImageFrame(g,captionImage, 140, 47, 0);
                }
            }
        }

        drawSlots(g);
        drawSideBars(g);

        drawImageFrame(g,49, iconX, iconY, 0);

        drawLines(g, captionLines);

        drawFooter(g);

        if (paused) {
                                g.setFont(font);
          g.setColor(0xffff);
                  g.fillTriangle(10, 10, 22, 10, 16, 16);
                  g.fillTriangle(16, 15, 10, 21, 22, 21);
                  // black triangle
                  g.setColor(0);
                  g.fillTriangle(13, 11, 19, 11, 16, 14);
                  g.drawLine(16, 15, 16, 17);
                  g.drawLine(15, 18, 13, 20);
                  g.drawLine(17, 18, 19, 20);
        }
    }
    /**
     * Scroll bar track at x 212 to 226 and y 181 to 261, with arrow images above and below.
     */
    public void drawSideBars(Graphics g){
                g.setColor(0);
                g.fillRect(212, 181, 14, 80);
                // inner bar
                g.setColor(3293015);
                g.fillRect(215, 181, 8, 80);
                // arrows above and below the bar
                drawImageFrame(g,50, 212, 171, 0);
                drawImageFrame(g,51, 212, 251, 0);
    }

     /**
      * Draws visibleLines lines from firstLine at x 29, starting at 176 plus half of the space the
      * lines leave in 75 pixels; height 16 gives 75 % 16 = 11 and a start of 181.
      */
     public void drawLines(Graphics g, String[] label) {
                      g.setFont(font);
                      g.setColor(0xffff);
                      int y = 176 + 75 % Font.getFont(0).getHeight() / 2;
                      for (int i = firstLine; i <  firstLine+visibleLines; i++) {
                         // check if the scrolling has reached the last line!
                          if (i < label.length)
                              g.drawString(label[i], 29,
                                      y + (i - firstLine)*font.getHeight()+0,
                                       Graphics.TOP | Graphics.LEFT);
                      }
     }

    /**
     * Draws the HUD for the local player: frame, two bars, the attack icon and pips, the weapon
     * icon or the minimap, and the phase icon.
     */
    public void drawHud(Graphics g) {

               drawImageFrame(g,28, 0, 288,0);
               PlayerSprite wood = (PlayerSprite) entities.elementAt(localPlayerIndex);

                // turbo bar
                Image img = (Image) images[29];
                if (img != null) {
                      // The first bar is 68 pixels at property 20000; 10000 gives 34. Any positive
                      // value shows at least 1 pixel.
                      int Y1 =
                              68 * wood.property /
                                      20000;
                      int iterator = 6;
                      if (Y1 == 0 && wood.property > 0) Y1 = 1;
                      if (Y1 > 0) {
                          g.setClip(120, 294, Y1, 6);
                          // The bar image is drawn six times a row lower under a clip as wide as
                          // the bar.
                          while (--iterator >= 0) {
                              g.drawImage(img, 120, 294+iterator, 20);
                          }
                      }
                  }
                  // energy bar
                  Image img2 = (Image) images[30];
                  if (img2 != null) {
                      // The second bar is 68 pixels at energy 50000.
                      int Y1 =
                              68 * wood.energy /
                                      50000;
                      int k = 6;
                      if (Y1 == 0 && wood.energy > 0) Y1 = 1;
                      if (Y1 > 0) {
                          g.setClip(120, 303, Y1, 6);
                          while (--k >= 0) {
                              g.drawImage(img2, 120, 303+k, 20);
                          }
                      }
                  }

                  // The clip goes back to the full screen before the icons.
                  g.setClip(0, 0, 240, 320);
                  if (wood.attackSeries >= 0 && wood.attackSeries <= 3) {
                      short[] arr = headSprites[wood.attackSeries];
                      drawImageFrame(g,arr[0], arr[1], arr[2], arr[3]);
                      // attackSeries 3 has no level pips; the others get attackType + 1 pips spaced 5 px
                      // apart.
                      if (wood.attackSeries != 3) {
                          for (int i = 0; i < wood.attackType + 1; i++) {
                              g.setColor(14614272);
                              g.fillTriangle(39, 296+5*i, 42, 296+5*i, 42, 296+5*i+3);
                          }
                      }
                  }

                          // current weapon
                          if (wood.weaponType != -1) {

                              // Weapon type 1 shows the minimap in place of an icon; other types
                              // show level + 1 pips.
                              if (wood.weaponType == 1) {
                                  drawMinimap(g);
                              } else {
                                  short[] arr = bodySprites[wood.weaponType];
                                  drawImageFrame(g,arr[0], arr[1], arr[2], arr[3]);
                                  for (int i = 0; i < wood.level + 1; i++) {
                                      g.setColor(14614272);
                                      g.fillTriangle(70, 296+5*i, 73, 296+5*i, 73, 296+5*i+3);
                                  }
                              }

                          }

                          // Phase -1 shows no icon.
                          if (wood.phase != -1) {
                              if (wood.phaseActive) {
                                  // blink: hidden for half of every 10 frames
                                  animTick++;
                                  if (animTick >= 5) {
                                      if (animTick >= 10) {
                                          animTick = 0;
                                      }
                                      return;
                                  }
                              }
                              short[] arr = explosionFrames[wood.phase];
                              drawImageFrame(g,arr[0], arr[1], arr[2], arr[3]);
                          }
    }


   /**
    * Object flag bits: hidden objects are skipped by update and paint and removed by
    * removeDeadObjects; disposable ones are left out by collectByKind when checkKind is set.
    */
   private static final int FLAG_MASK_HIDDEN       = 0x20000000;
   private static final int FLAG_MASK_DISPOSABLE   = 0x4;

   /**
    * Columns of dataTable: four read from the file and three computed when the image loads.
    */
   private static final int MAX_RES_ATTRIBUTES = 7;
   /**
    * Resource kinds: kind 0 is kept as an Image and kind 2 as an int[] of ARGB pixels.
    */
   private static final int MAIN_IMAGE = 0;
   private static final int RAW_ARRAY  = 2;

   /**
    * Data kinds handled by loadMarkedData.
    */
   private static final int LEVEL_TEXT   = 0;
   private static final int LEVEL_BYTES  = 1;
   private static final int LEVEL_SHORTS = 2;

   /**
    * A particle plays four frames per cycle.
    */
   private static final int MAX_ANIM_FRAMES = 4;
   /**
    * Cap on live particles.
    */
   private static final int MAX_PARTICLES = 256;
   /**
    * Sheet used for every particle.
    */
   private static final int FOCUS_RING_IMAGE = 13;

   private static final byte MOVE_ANIM=2;				// Same as Stationary byte Animated

   /**
    * Object kinds, eventTable column 1.
    */
   private static final byte PLAYER_OBJ        = 0;
   private static final byte DRONE_OBJ         = 1;
   private static final byte GROUP_OBJ        = 2;
   private static final byte EFFECT            = 3;
   private static final byte BOMB_OBJ       = 4;

   /**
    * Top-left corner of the minimap.
    */
   private static final int MINIMAP_X = 53;
   private static final int MINIMAP_Y = 294;

   /**
    * Resource files for images and data.
    */
   private static final String RES_FILE_NAME        ="/g";
   private static final String LEVELS_FILE_NAME        ="/d";

	/**
	 * Draws a minimap of the visible view at 53, 294: enemies as red dots and the local player as
	 * a green dot inside a grey frame.
	 */
	public void drawMinimap(Graphics g) {
		PlayerSprite p2=(PlayerSprite)entities.elementAt(localPlayerIndex);
		int tileX=0;
      	int tileY=0;
      	int levelWidth=mapPixelWidth+tileX;

		int count;
      	int oX=MINIMAP_X;
      	int oY=MINIMAP_Y;
      	int mw=20;
      	int mh=20;
      	// The box keeps the view's aspect: a 240-pixel level on a 320-pixel view gives a 15 by 20
      	// box, computed in 16.16 fixed point.
      	if(levelWidth<320) {
        	mw=((levelWidth<<16)/320)*20>>16;
      	} else {
         	mh=((320<<16)/levelWidth)*20>>16;
      	}
      	g.setColor(0);
      	g.fillRect(oX,oY,mw,mh);
		g.setColor(0xff0000);
		Vector eo=filterInRect(enemies,tileX,tileY,levelWidth,tileY+320);
         	count=eo.size();
         	while(--count>=0) {
				 GameSprite go=(GameSprite)eo.elementAt(count);
				 // Positions map 0 to levelWidth - width onto 0 to mw - 1, rounded by adding 0.5
				 // in 16.16; dots outside the box are skipped.
				 int addX=oX+((((mw-1)<<16)/(levelWidth-go.width)*(go.screenX+tileX)+(1<<15))>>16);
	            int addY=oY+((((mh-1)<<16)/(320-go.height)*(go.screenY+tileY)+(1<<15))>>16);
    	        if(addX>=oX && addX<oX+mw && addY>=oY && addY<oY+mh) {
        	        g.fillRect(addX,addY,1,1);
            	}
	         }
      	g.setColor(0x00ff00);
      	int addX=oX+((((mw-1)<<16)/(levelWidth-p2.width)*(p2.screenX+tileX)+(1<<15))>>16);
      	int addY=oY+((((mh-1)<<16)/(320-p2.height)*(p2.screenY+tileY)+(1<<15))>>16);
      g.fillRect(addX,addY,1,1);
		g.setColor(0xaaaaaa);
      g.drawRect(oX-1,oY-1,mw+1,mh+1);
   }

/**
 * Reads the resource headers. /g starts with an int count and four ints per image: byte length,
 * kind, frame width and frame height; /d starts with an int count and two ints per entry: byte
 * length and kind. The bodies follow in order and are read later by the loaders. Errors leave the
 * tables as far as they were read.
 */
public void loadResourceHeaders() {
	DataInputStream dis=null;
	try{
		dis=new DataInputStream(this.getClass().getResourceAsStream(RES_FILE_NAME));
		imageCount=dis.readInt();
		images=new Object[imageCount];
		dataTable=new int[imageCount][MAX_RES_ATTRIBUTES];
		imageUsed=new boolean[imageCount];
		for(int i=0; i<imageCount; i++) {
			for(int k=0; k<4; k++) {
				dataTable[i][k]=dis.readInt();
			}
		}
	}catch(Exception e) {}
   finally {
   	if(dis!=null) {
   		try{dis.close();}catch(Exception e) {}
   	}
   }
	try{
		dis=new DataInputStream(this.getClass().getResourceAsStream(LEVELS_FILE_NAME));
		dataCount=dis.readInt();
		resources=new Object[dataCount];
		dataInfo=new int[dataCount][2];
		dataUsed=new boolean[dataCount];
		for(int i=0; i<dataCount; i++) {
			for(int k=0; k<2; k++) {
				dataInfo[i][k]=dis.readInt();
			}
		}
	}catch(Exception e) {}
   finally {
   	if(dis!=null) {
   		try{dis.close();}catch(Exception e) {}
   	}
   }
}
public static void resetUsageFlags() {
	progressMax=0;
	loadedImageCount=0;
	// The workflow is reset, then mark, then loadMarkedImages. Indices outside 0..imageCount-1 are
	// ignored by markImageUsed.
	for(int i=imageCount; --i>=0;) {
		imageUsed[i]=false;
	}
}
/**
 * Indices outside the table are ignored.
 */
public static void markImageUsed(int index) {
	if(index<0 || index>=imageCount) {
		return;
	}
	imageUsed[index]=true;
}
/**
 * Releases unmarked images and loads marked ones not yet loaded, walking /g once past the header.
 * progressMax grows by the marked count, and loadedImageCount counts marked entries as the walk
 * passes them, which drives the loading bar; both keep growing until resetUsageFlags.
 */
public static void loadMarkedImages() {
	for(int i=0; i<imageCount; i++) {
		if(!imageUsed[i]) {
			images[i]=null;
		} else {
			progressMax++;
		}
	}

		DataInputStream is=null;
		try{
			is=new DataInputStream(Class.forName("GPSShooter").getResourceAsStream(RES_FILE_NAME));
			// Skips the count and the four-int header of every image.
			is.skipBytes(imageCount*4*4+4);
			for(int i=0; i<imageCount; i++) {
				if(imageUsed[i]) {
					loadedImageCount++;
				}
				// Loaded and unwanted images are stepped over by their byte length so the next
				// image starts where expected.
				if(!imageUsed[i]|| images[i]!=null) {
					is.skipBytes(dataTable[i][0]);
				} else {
					Object imageData=null;
					byte[] arr=new byte[dataTable[i][0]];
					is.readFully(arr);
					switch(dataTable[i][1]) {
						case MAIN_IMAGE:
							// The frame grid is the image size over the frame size, at least 1
							// each way; a 96 by 24 image with 24 by 24 frames gives 4 columns, 1
							// row and 4 frames.
							imageData=Image.createImage(arr,0,arr.length);
							dataTable[i][4]=((Image)imageData).getWidth()/dataTable[i][2];
							if(dataTable[i][4]<1) {
								dataTable[i][4]=1;
							}
							dataTable[i][5]=((Image)imageData).getHeight()/dataTable[i][3];
							if(dataTable[i][5]<1) {
								dataTable[i][5]=1;
							}
							dataTable[i][6]=dataTable[i][4]*dataTable[i][5];
							break;
						case RAW_ARRAY:
							// Same grid, with the pixels kept as ARGB ints for drawRGB and
							// setFrameAlpha.
							Image procImage=Image.createImage(arr,0,arr.length);
							int width=procImage.getWidth();
							int height=procImage.getHeight();
							dataTable[i][4]=width/dataTable[i][2];
							if(dataTable[i][4]<1) {
								dataTable[i][4]=1;
							}
							dataTable[i][5]=height/dataTable[i][3];
							if(dataTable[i][5]<1) {
								dataTable[i][5]=1;
							}
							dataTable[i][6]=dataTable[i][4]*dataTable[i][5];
							int[] colors=new int[width*height];
							procImage.getRGB(colors,0,width,0,0,width,height);
							imageData=colors;
							break;
					}
					images[i]=imageData;
				}
			}
		}catch(Exception e) {}
   	finally {
   		if(is!=null) {
   			try{is.close();}catch(Exception e) {}
   		}
   	}
}
/**
 * Clears every data mark before a new set is chosen.
 */
public static void resetDataFlags() {
	for(int i=dataCount; --i>=0;) {
		dataUsed[i]=false;
	}
}
/**
 * Indices outside the table are ignored.
 */
public static void markDataUsed(int index) {
	if(index<0 || index>=dataCount) {
		return;
	}
	dataUsed[index]=true;
}
/**
 * Releases unmarked data entries and loads marked ones not yet loaded, walking /d once past its
 * header. Shorts and bytes entries are read by their own counts, not by the header length, so each
 * must hold exactly what its counts describe.
 */
public static void loadMarkedData() {
	for(int i=0; i<dataCount; i++) {
		if(!dataUsed[i]) {
			resources[i]=null;
		}
	}
	DataInputStream dis=null;
	try{
		dis=new DataInputStream(Class.forName("GPSShooter").getResourceAsStream(LEVELS_FILE_NAME));
		dis.skipBytes(dataCount*2*4+4);
		for(int i=0; i<dataCount; i++) {
			if(!dataUsed[i] || resources[i]!=null) {
				dis.skipBytes(dataInfo[i][0]);
			} else {
				switch(dataInfo[i][1]) {
					// An int row count, one int size per row, then the values row by row.
					case LEVEL_SHORTS:
						int[] dims=readIntArray(dis);
						int dimCount=dims.length;
						short[][] levelRecords=new short[dimCount][];
						for(int a=0; a<dimCount; a++) {
							int dimSize=dims[a];
							levelRecords[a]=new short[dimSize];
							for(int b=0; b<dimSize; b++) {
								levelRecords[a][b]=dis.readShort();
							}
						}
						resources[i]=levelRecords;
						break;
					case LEVEL_BYTES:
						dims=readIntArray(dis);
						dimCount=dims.length;
						byte[][] levelTxtRecords=new byte[dimCount][];
						for(int a=0; a<dimCount; a++) {
							int dimSize=dims[a];
							levelTxtRecords[a]=new byte[dimSize];
							for(int b=0; b<dimSize; b++) {
								levelTxtRecords[a][b]=dis.readByte();
							}
						}
						resources[i]=levelTxtRecords;
						break;
					// Text entries are kept as raw bytes of the header's length.
					case LEVEL_TEXT:
						byte[] arr=new byte[dataInfo[i][0]];
						dis.readFully(arr);
						resources[i]=arr;
						break;
				}
			}
		}
	}catch(Exception e) {}
   finally {
   	if(dis!=null) {
   		try{
         	dis.close();
      	} catch(Exception e) {}
   	}
   }
}
/**
 * Reads an int count followed by that many ints.
 */
private static int[] readIntArray(DataInputStream dis) throws Exception {
	int dimCount=dis.readInt();
	int[] dims=new int[dimCount];
	for(int i=0; i<dimCount; i++) {
		dims[i]=dis.readInt();
	}
	return dims;
}
/**
 * Draws frame frameIndex of an image at x, y; frames past the count wrap, and a missing image
 * draws nothing. With 4 columns and 4 frames, frame 6 draws column 2 of row 0.
 */
public static void drawImageFrame(Graphics dc,int imageIndex, int x, int y,int frameIndex) {
	Object img=images[imageIndex];
	if(img!=null) {
		switch(dataTable[imageIndex][1]) {
			case MAIN_IMAGE:
				int frameAdj=frameIndex%dataTable[imageIndex][6];
				int col=frameAdj%dataTable[imageIndex][4];
				int row=(frameAdj/dataTable[imageIndex][4])%dataTable[imageIndex][5];
				// The whole sheet is drawn shifted under a one-frame clip, then the clip goes back
				// to the full screen.
				dc.setClip(x,y,dataTable[imageIndex][2],dataTable[imageIndex][3]);
				dc.drawImage((Image)img,x-col*dataTable[imageIndex][2],y-row*dataTable[imageIndex][3],Graphics.TOP | Graphics.LEFT);
				dc.setClip(0,0,240,320);
				break;
			case RAW_ARRAY:
				// Offsets are in pixels of the int array: columns step by frame width and frame
				// rows by frame width times frame height.
				frameAdj=frameIndex%dataTable[imageIndex][6];
				col=(frameAdj%dataTable[imageIndex][4])*dataTable[imageIndex][2];
				row=((frameAdj/dataTable[imageIndex][4])%dataTable[imageIndex][5])*dataTable[imageIndex][2]*dataTable[imageIndex][3];
				int spriteIndex=(col+row);
				dc.drawRGB((int[])img,spriteIndex,dataTable[imageIndex][2],x,y,dataTable[imageIndex][2],dataTable[imageIndex][3],true);
				break;
		}
	}
}

/**
 * Sets the alpha of every nonzero pixel in one frame of a pixel-array image; other kinds are left
 * alone. The value is raised to at least 1, so a black pixel never becomes 0x00000000, the value
 * skipped as empty, and values are taken modulo 256, so 256 gives 0.
 */
public static void setFrameAlpha(int imageIndex,int frameIndex,int alpha) {
	Object img=images[imageIndex];
	if(img!=null) {
		switch(dataTable[imageIndex][1]) {
			case RAW_ARRAY:
				int[] colorData=(int[])img;
				if(alpha<=0) {
					alpha=1;
				}
				alpha=(alpha&0xff)<<24;
				frameIndex=frameIndex%dataTable[imageIndex][6];
				int width=dataTable[imageIndex][2];
				int height=dataTable[imageIndex][3];
				int spriteIndex=(frameIndex%dataTable[imageIndex][4])*width+((frameIndex/dataTable[imageIndex][4])%dataTable[imageIndex][5])*width*height;
				int y=0;
				while(++y<=height) {
					int x=0;
					int colorIndex=spriteIndex;
					while(++x<=width) {
						if(colorData[colorIndex]!=0x00000000) {
							colorData[colorIndex]=(colorData[colorIndex]&0x00ffffff)|alpha;
						}
						colorIndex++;
					}
					spriteIndex+=width;
				}
				break;
		}
	}
}
//particle layout: index 0=life, index 1=start delay, index 2=x, index 3=y, index 4=frame delay, index 5=current delay, index 6=current frame,
//index 7/8=min/max start delay, index 9/10=min/max x, index 11/12=min/max y, index 13/14=min/max frame delay
private static void updateParticles() {
	// Removal is deferred so the backwards index walk over cache (the particles) stays valid.
	Vector objectsToRemove=new Vector ();
	// Each update counts down life and the start delay, then steps frames every frame-delay
	// updates. After the last frame a particle with life left respawns with new random delay,
	// position and speed from its stored ranges, and one without is removed.
	int count=cache.size() ;
	while(--count>=0) {
		int[] particle=(int[])cache.elementAt(count);
		if(particle[0]>0) {
			particle[0]--;
		}
	   if(particle[1]>0) {
	   	particle[1]--;
	   } else if(particle[5]>0) {
	      particle[5]--;
	   } else {
	   	particle[6]++;
			particle[5]=particle[4];
	      if(particle[6]>=MAX_ANIM_FRAMES) {
	      	if(particle[0]<=0) {
	               objectsToRemove.addElement(particle);
	            } else {
	               particle[1]=randomRange(particle[7],particle[8]);
	               particle[2]=randomRange(particle[9],particle[10]);
	               particle[3]=randomRange(particle[11],particle[12]);
	               particle[4]=randomRange(particle[13],particle[14]);
	   	         particle[5]=particle[4];
	   	         particle[6]=0;
				}
	      }
	   }
	}
	count=objectsToRemove.size() ;
	while(--count>=0) {
		cache.removeElement(objectsToRemove.elementAt(count)) ;
	}
}
/**
 * Particles still in their start delay are not drawn; x is shifted by the view offset.
 */
private static void drawParticles(Graphics dc) {
	int count=cache.size() ;
	while(--count>=0) {
		int[] particle=(int[])cache.elementAt(count);
		if(particle[1]<=0) {
			drawImageFrame(dc,FOCUS_RING_IMAGE,particle[2]-scrollX,particle[3],particle[6]);
		}
	}
}
/**
 * Adds particles with random start delay, position and frame delay drawn from the given ranges,
 * which are stored so the particle can respawn.
 */
public static void spawnParticles(int amount,int life,int fdxl,int fdxh,int xl,int xh,int yl,int yh,int vxl,int vxh) {
	int particleCount=cache.size() ;
	// The total is capped at MAX_PARTICLES. For example, with 250 existing particles a
	// request for 10 is cut to 6.
	if(particleCount+amount>=MAX_PARTICLES) {
		amount=MAX_PARTICLES-particleCount;
	}
	while(--amount>=0) {
		int[] particle=new int[15] ;
		if(particle!=null) {
			particle[0]=life;
			particle[1]=randomRange(fdxl,fdxh);
			particle[2]=randomRange(xl,xh);
			particle[3]=randomRange(yl,yh);
			particle[4]=randomRange(vxl,vxh);
			particle[5]=particle[4];
			particle[6]=0;
			particle[7]=fdxl;
			particle[8]=fdxh;
			particle[9]=xl;
			particle[10]=xh;
			particle[11]=yl;
			particle[12]=yh;
			particle[13]=vxl;
			particle[14]=vxh;
			cache.addElement(particle);
		}
	}
}
public static void addFocusRing(GameSprite object) {
	switch(object.explosionSize){
		// explosionSize 0 gives a single centred ring with life 0, so it plays one cycle and is removed.
		// Higher values spawn more, longer-lived rings spread over the object's bounds, offset by
		// half a ring so they centre on the edges.
		case 0:
			int posX=object.screenX+(object.width-dataTable[FOCUS_RING_IMAGE][2])/2;
			int posY=object.screenY+(object.height-dataTable[FOCUS_RING_IMAGE][3])/2;
			spawnParticles(1,0,0,0,posX,posX,posY,posY,1,1);
			break;
		case 1:
			spawnParticles(3,10,1,3,object.screenX-dataTable[FOCUS_RING_IMAGE][2]/2,object.screenX+object.width-dataTable[FOCUS_RING_IMAGE][2]/2,object.screenY-dataTable[FOCUS_RING_IMAGE][3]/2,object.screenY+object.height-dataTable[FOCUS_RING_IMAGE][3]/2,0,2);
			break;
		case 2:
			spawnParticles(6,20,1,5,object.screenX-dataTable[FOCUS_RING_IMAGE][2]/2,object.screenX+object.width-dataTable[FOCUS_RING_IMAGE][2]/2,object.screenY-dataTable[FOCUS_RING_IMAGE][3]/2,object.screenY+object.height-dataTable[FOCUS_RING_IMAGE][3]/2,0,2);
			break;
		case 3:
			spawnParticles(8,40,1,7,object.screenX-dataTable[FOCUS_RING_IMAGE][2],object.screenX+object.width,object.screenY-dataTable[FOCUS_RING_IMAGE][3],object.screenY+object.height,0,2);
   			break;
	}
}

/**
 * Replaces all six object lists with empty ones; code holding an old list keeps it.
 */
public void initVectors() {
	entities=new Vector ();
	effects=new Vector ();
	enemies=new Vector ();
	airObjects=new Vector ();
	activeList=new Vector();
	messages=new Vector ();
}
/**
 * Updates every visible object, from the end of the list.
 */
public void updateObjects(Vector group) {
	int count=group.size() ;
	if(count>0) {
		Vector garbage=new Vector ();
		while(--count>=0) {
			GameSprite object=(GameSprite)group.elementAt(count);
			if((object.flags&FLAG_MASK_HIDDEN)==0) {
	        	// Bit 0x10000 of connectionState is passed inverted: the argument is true only while that
	        	// bit is clear.
	        	object.update((connectionState&0x10000)==0);
			}
		}
	}
}
/**
 * Every enemy meets every friendly object; both lists are walked from the end.
 */
private void updateCollisions(Vector enemyArray,Vector friendlyArray) {
	int ecount=enemyArray.size();
	while(--ecount>=0) {
		GameSprite enemy=(GameSprite)enemyArray.elementAt(ecount)  ;
		int fcount=friendlyArray.size();
		while(--fcount>=0) {
			GameSprite friendly=(GameSprite)friendlyArray.elementAt(fcount)  ;
			enemy.interact(friendly,(connectionState&0x10000)==0);
		}
	}
}
/**
 * Hidden objects are gathered first and removed after, so the backward walk stays valid.
 */
private void removeDeadObjects(Vector group) {
	Vector garbage=new Vector ();
	int count=group.size() ;
	while(--count>=0) {
		GameSprite object=(GameSprite)group.elementAt(count);
		if((object.flags&FLAG_MASK_HIDDEN)!=0) {
			garbage.addElement(object);
		}
	}
	count=garbage.size() ;
	while(--count>=0) {
		group.removeElement(garbage.elementAt(count)) ;
	}
}
/**
 * Updates every list, then runs collisions, then removes hidden objects, so objects hidden this
 * frame still took part in the checks.
 */
public void updateAll() {
	updateObjects(entities);
	updateObjects(effects);
	updateObjects(enemies);
	updateObjects(airObjects);
	updateObjects(activeList);
	updateCollisions(enemies,entities);
  	updateCollisions(airObjects,entities);
  	updateCollisions(enemies,effects);
	updateCollisions(activeList,entities);
	removeDeadObjects(entities);
	removeDeadObjects(effects);
	removeDeadObjects(enemies);
	removeDeadObjects(airObjects);
	removeDeadObjects(activeList);
}
/**
 * Paints every visible object, from the end of the list.
 */
public void drawObjects(Graphics dc,Vector group) {
	int count=group.size() ;
	while(--count>=0) {
		GameSprite object=(GameSprite)group.elementAt(count);
		if((object.flags&FLAG_MASK_HIDDEN)==0) {
	        	object.paint(dc);
		}
	}
}
/**
 * Layer order: player attack graphics at the bottom, then enemy shots, enemies, player shots,
 * players and bombs on top.
 */
public void drawAll(Graphics dc) {
	int count=entities.size();
	while(--count>=0) {
		((PlayerSprite)entities.elementAt(count)).drawAttack(dc);
	}
	drawObjects(dc,airObjects);
	drawObjects(dc,enemies);
	drawObjects(dc,effects);
	drawObjects(dc,entities);
	drawObjects(dc,activeList);
}
/**
 * Builds the object for eventId from its eventTable row and copies the row's values into it. With
 * deployable set, players go into entities, drones and groups into enemies and bombs into
 * activeList; effects are never placed here. An unknown id returns null.
 */
public static GameSprite createObject(int eventId, boolean deployable) {
	int eventCount=eventTable.length;
	for(int j=0; j<eventCount; j++) {
  	// Row layout: 0 is the id, 1 the kind, 2 the image index (-1 for none), 6-8 the move mode,
  	// step and sequence, and 9 the explosionSize. Column 1 must be one of the five kinds handled below.
  	if(eventTable[j][0]==eventId) {
  		GameSprite mo=null;
  		switch(eventTable[j][1]) {
			 case PLAYER_OBJ:
				 	 mo=new PlayerSprite();
				 	 if(deployable) {
            	 	entities.addElement(mo);
				 	 }
				 	 break;
			 case DRONE_OBJ:
				 	 mo=new Drone();
            	if(deployable){
					enemies.addElement(mo);
            	}
				 	break;
          case GROUP_OBJ:
				 	 mo=new SpriteGroup();
				 	 if(deployable) {
					 	enemies.addElement(mo);
            	}
				 	break;
			 case EFFECT:
					 mo=new Effect();
					 break;
			case BOMB_OBJ:
					 mo=new Bomb();
					 if(deployable) {
					 	activeList.addElement(mo);
					 }
					 break;
		 }
		 mo.eventId=(byte)eventId;
		 mo.kind=(byte)eventTable[j][1];
		 mo.imageId=eventTable[j][2];
		 if(mo.imageId!=-1) {
			 mo.width=dataTable[mo.imageId][2];
			 mo.height=dataTable[mo.imageId][3];
		 }
		 mo.animMode=eventTable[j][6];
		 mo.animStep=eventTable[j][7];
		 mo.animSeq=eventTable[j][8];
		 // Animation mode 2 starts on the last frame.
		 if(mo.animMode==MOVE_ANIM && mo.imageId!=-1) {
			mo.frame=dataTable[mo.imageId][6]-1;
		 }
		 mo.explosionSize=(byte)eventTable[j][9];
		 return mo;
 		}
	}
	return null;
}
/**
 * Builds an object without placing it and adds it to containerArray when both exist.
 */
public static GameSprite createObjectInto(int typeId, Vector containerArray) {
    GameSprite newObject=GPSShooter.createObject(typeId, false);
    if(newObject!=null && containerArray!=null) {
        containerArray.addElement(newObject);
    }
    return newObject;
}
/**
 * Replaces each group by its children, one level deep, walking from the end.
 */
public static Vector flattenGroups(Vector sourceArray) {
	Vector expandedArray=new Vector ();
	int objectCount=sourceArray.size();
	while(--objectCount>=0) {
		GameSprite object=(GameSprite)sourceArray.elementAt(objectCount);
		if(object.kind==GROUP_OBJ) {
			Vector childObjects=((SpriteGroup)object).children;
			int childCount=childObjects.size();
			while(--childCount>=0) {
				expandedArray.addElement(childObjects.elementAt(childCount));
			}
		} else {
			expandedArray.addElement(object);
		}
	}
	return expandedArray;
}
/**
 * Returns the objects, with groups expanded, ordered from nearest to farthest from destX, destY.
 * The bubble sort swaps only on a larger distance, so ties keep their order.
 */
public static Vector sortByDistance(Vector sourceArray, int destX, int destY) {
	Vector sortedArray=new Vector ();
	if(sourceArray == null || sourceArray.size() == 0) {
		return sortedArray;
	}
	Vector flattenedArray = flattenGroups(sourceArray);
	if(flattenedArray.size() == 1) {
		sortedArray.addElement(flattenedArray.elementAt(0));
		return sortedArray;
	}
	int objectCount=flattenedArray.size();
	int[] distances=new int[objectCount];
	for(int i=0; i<objectCount; i++) {
		GameSprite j=(GameSprite)flattenedArray.elementAt(i);
		// scrollX is taken from both x values, so it cancels out.
		distances[i]=distance(destX-scrollX,destY,j.screenX-scrollX,j.screenY);
		sortedArray.addElement(j);
	}
	for(int i=0;i<objectCount;i++) {
		for(int j = 0; j < objectCount - 1; j++) {
    		if(distances[j] > distances[j + 1]) {
      			int tempIndex = distances[j];
      			distances[j] = distances[j + 1];
      			distances[j + 1] = tempIndex;
      			Object tempObject = sortedArray.elementAt(j);
      			sortedArray.setElementAt(sortedArray.elementAt(j + 1), j);
      			sortedArray.setElementAt(tempObject, j + 1);
    		}
  		}
	}
	return sortedArray;
}
/**
 * Collects the objects whose hit test matches the rectangle, looking inside groups.
 */
public static Vector filterInRect(Vector sourceArray, int px,int py, int width, int height) {
	Vector filteredArray=new Vector ();
	int objectCount=sourceArray.size();
	while(--objectCount>=0) {
		GameSprite j=(GameSprite)sourceArray.elementAt(objectCount);
		if(j.kind==GROUP_OBJ) {
			Vector childArray=filterInRect(((SpriteGroup)j).children,px,py,width,height);
			int childCount=childArray.size();
			while(--childCount>=0) {
				filteredArray.addElement(childArray.elementAt(childCount));
			}
		} else if(j.hitTest(px,py,width,height)) {
			filteredArray.addElement(j);
		}
	}
	return filteredArray;
}
public static GameSprite findById(Vector sourceArray,int targetId) {
	if(sourceArray==null) {
		return null;
	}
	int objectCount=sourceArray.size();
	while(--objectCount>=0) {
		GameSprite object=(GameSprite)sourceArray.elementAt(objectCount);
		if(object!=null) {
			// The match is on the objectId field. A group is tested itself before its children are
			// searched.
			if(object.objectId==targetId) {
				return object;
			}
			if(object.kind==GROUP_OBJ) {
				Vector childObjects=((SpriteGroup)object).children;
				GameSprite childMatch=findById(childObjects,targetId);
				if(childMatch!=null && childMatch.objectId==targetId) {
					return childMatch;
				}
			}
		}
	}
	return null;
}
/**
 * Appends objects of kindFilter to destArray, skipping disposable ones when checkKind is set, and
 * searches group children too; a group of the wanted kind is added itself as well.
 */
public static void collectByKind(Vector sourceArray, Vector destArray, int kindFilter, boolean checkKind) {
	int objectCount=sourceArray.size();
	while(--objectCount>=0) {
		GameSprite object=(GameSprite)sourceArray.elementAt(objectCount);
		if(object.kind==kindFilter) {
			if(checkKind) {
				if((object.flags&FLAG_MASK_DISPOSABLE)==0) {
					destArray.addElement(object);
				}
			} else {
				destArray.addElement(object);
			}
		}
		if(object.kind==GROUP_OBJ) {
			collectByKind(((SpriteGroup)object).children,destArray,kindFilter,checkKind);
		}
	}
}

	/**
	 * Cleared by the key handlers when a soft or select key ends an action.
	 */
	public boolean running;
	
	/**
	 * Finds an object by sprite index, searching groups recursively; the list is walked from the
	 * end, so the last match wins.
	 */
	static public GameSprite findEntityById(Vector v, int id) {
		if (v == null) {
			return (null);
		}
		for (int i = v.size();--i >= 0;) {
			GameSprite elem = (GameSprite) v.elementAt(i);
               
			if (elem != null) {
				if (elem.spriteIndex == id) {
					return elem;
				}
				if (elem.kind == GROUP_OBJ) {
					final GameSprite result = findEntityById(((SpriteGroup) elem).children, id);
					if (result != null) {
						return result;
					}
				}
			}
		}
		return null;
	}	
	
	/**Returns a random number between the two bounds, both included; a network game uses the preset random table.*/
	public static int randomRange(int low, int high) {
		// Swapped bounds are accepted.
		if (high < low) {
			int tmp = low;
			low = high;
			high = tmp;
		}
		// With low 2 and high 5 the span is 4, so the result is 2 plus a value from 0 to 3.
		int span = Math.abs(high - low + 1);
		if (span == 0) {
			return 0;
		}
		// The table index moves before it is read, so the first draw after fixedIndex is reset
		// uses entry 1.
		if (twoPlayer && fixedSequence != null) {
			if (++fixedIndex >= fixedSequence.length) {
				fixedIndex = 0;
			}
			return low + Math.abs(fixedSequence[fixedIndex]) % span;
		}
		return low + Math.abs(random.nextInt()) % span;
	}
	
	/**Integer square root, one bit at a time.*/
	public static int sqrt(int value) {
		// Builds the root from the highest bit down, keeping each bit while root squared stays
		// within value; 50 gives 7.
		int root = 0;
		int bit = 32768;
		do {
			root ^= bit;
			if (root * root > value) {
				root ^= bit;
			}
		} while ((bit >>= 1) != 0);
		return root;
	}
	
	/**
	 * Whole-pixel distance between two points; differences above 46340 overflow the square.
	 */
	public static int distance(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		return sqrt(dx * dx + dy * dy);
	}
	
	/**16.16 fixed-point sine; one period is 411774.*/
	public static int sin(int angle) {
		// The angle is folded into the first quarter and the sign is set from the quarter, then an
		// odd polynomial gives the result in 16.16; sin(102943), a quarter turn, gives a value
		// close to 65536 (1.0).
		int a = angle % 411774;
		int sign = 1;
		if (a > 102943 && a <= 205887) {
			a = 205887 - a;
		} else if (a > 205887 && a <= 308830) {
			a -= 205887;
			sign = -1;
		} else if (a > 308830) {
			a = 411774 - a;
			sign = -1;
		}
		int square = (int) ((long) a * a >> 16);
		return sign * (int) ((long) ((int) ((long) ((int) (498L * square >> 16) - 10882) * square >> 16) + 65536) * a >> 16);
	}
        
	
	/**
	 * Builds a fresh player, loads the trip record into it and saves it back, then appends the
	 * totals and the best score to the stats form. 59000 ms of play shows as 0:00:59.
	 */
	public void showStats() {
        initVectors();
        PlayerSprite player = (PlayerSprite) createObject(0+columnA, true);
		loadRecord(6);
		saveRecord(6);

        final long ticks = player.playTime;
        final long seconds = (ticks / 1000) % 60;
        final long minutes = (ticks / 60000) % 60;
        final long hours   = (ticks / 3600000);

		byte[] data = readStore(2);
		if (data != null && data.length >= 4) {
           bestScore=((data[3] + 256) % 256 << 24)| 
		((data[2] + 256) % 256 << 16)| 
		((data[1] + 256) % 256 << 8) |
		(data[0] + 256) % 256;
		}		
		
		form.append(
			(" "+getString(122)+":\n  "+bestScore) +
			("\n "+getString(148)+"\n  "+hours+(minutes < 10 ? ":0" : ":")+minutes+
			(seconds < 10 ? ":0" : ":")+seconds) +
			("\n "+getString(150)+"\n  "+( player.roundCount )) +
			("\n "+getString(149)+"\n  "+( player.shotsFired > 0 ?
			player.shotsHit * 100 / player.shotsFired : 0)+"%") +
			("\n "+getString(147)+"\n  "+( player.totalHitCount )) +
			("\n "+getString(151)+"\n  "+( player.totalBombCount )) +
			("\n "+getString(146)+"\n  "+( player.deathCount )) +
			("\n "+getString(152)+"\n  "+player.scoreCount)+
			("\n "+getString(153)+"\n  "+player.spawnCount));
	}

       
    
	/**
	 * Stores four zero bytes, so the next read gives a best score of 0.
	 */
	public void resetScore() {
		bestScore=0;
		writeStore(new byte[4],  2);
	}	
	
	
	
	/**Updates the best score.*/
	public void updateBestScore() {

		// Recomputes the score for player 0 and stores it when higher than the stored best.
		if(entities==null||(PlayerSprite) entities.elementAt(0)==null){
			return;
		}
		
		byte[] data = readStore(2);
		if (data != null && data.length >= 4) {
			bestScore=((data[3] + 256) % 256 << 24)| 
				((data[2] + 256) % 256 << 16)| 
				((data[1] + 256) % 256 << 8) |
				(data[0] + 256) % 256;
		}		
		
		// Integer steps: scoreCount 3, spawnCount 2 and roundCount 4 give 3000 / 2000 = 1, times
		// 4000, so 4000.
		int enemyDegrees=((PlayerSprite) entities.elementAt(0)).scoreCount*1000/((((PlayerSprite) entities.elementAt(0)).spawnCount>0?((PlayerSprite) entities.elementAt(0)).spawnCount:1)*1000)*
				(((PlayerSprite) entities.elementAt(0)).roundCount*1000);
		if (enemyDegrees != bestScore) {
			if(enemyDegrees > bestScore){
				bestScore=enemyDegrees;
				writeStore(new byte[]{(byte)bestScore,(byte)(bestScore>>8),(byte)(bestScore>>16),(byte)(bestScore>>24)},  2);
			}		
		}	
		
	}
	
    /**
     * Restores the GPS area. The origin's latitude and longitude come back from strings in
     * GPSShooterStrings2, and the integers from record 8 in the order writeSettings wrote them.
     */
    public void readSettings(DataInputStream input) throws Exception 
 	{       
		
 		Vector tmpVector = readStrings(2);
 		originLatitude=Double.parseDouble((String)tmpVector.elementAt(0));
 		originLongitude=Double.parseDouble((String)tmpVector.elementAt(1));
 	
 		originX=input.readInt();
 		originY=input.readInt();
 		minX=input.readInt();
 		minY=input.readInt();
 		areaWidth=input.readInt();
 		areaHeight=input.readInt();
        return;
 	} 

 	/**
 	 * Saves the GPS area: the origin's degrees as text through writeStrings, the integers into
 	 * record 8.
 	 */
 	public void writeSettings(DataOutputStream output) throws Exception 
 	{	    
 		Vector tmpVector = new Vector();
 		
 		String strAlt=Double.toString(originLatitude);
 		String strHead=Double.toString(originLongitude);
 		tmpVector.addElement(strAlt);
 		tmpVector.addElement(strHead);
 		writeStrings(2,tmpVector); 
 	
 	     output.writeInt(originX);
 	     output.writeInt(originY);
 	     output.writeInt(minX);
 	     output.writeInt(minY);
 	    
 	     output.writeInt(areaWidth);
  	     output.writeInt(areaHeight);
     }  
    
 	/**
 	 * A saved GPS area exists when store 8 does.
 	 */
 	public boolean hasSavedTrip() {  
		if(storeExists(8)) {
			return true;
		}
        return false;
	}    

    
    
    /**
     * Record 5 holds the save time as one long.
     */
    public void readTimestamp(DataInputStream input) throws Exception 
 	{       
        startTime = input.readLong();
        return;
 	} 

 	public void writeTimestamp(DataOutputStream output) throws Exception 
 	{	     
 	     output.writeLong(System.currentTimeMillis());
     }
     /**Writes the trip data.*/
     public void writeTripRecord(PlayerSprite player, DataOutputStream output) throws Exception {
       
        // Writes playTime, then ten ints in the order readTripRecord reads them. The round's bombs
        // and hits are added to the totals here, which is why readers clear the round counts after
        // loading. Accuracy is hits × 100 / shots with at least 1 shot; 45 of 60 gives 75.
        final long ticks = player.playTime;
        final int[] values = {
            player.roundCount,
            player.totalBombCount+player.bombCount,  
            player.shotsHit * 100 / (player.shotsFired > 0 ? player.shotsFired : 1),
            player.shotsHit,
            player.shotsFired,
            player.totalHitCount+player.bulletHitCount,
            player.deathCount,
            player.spawnCount,
            player.scoreCount,
            campaignLevel
        };

        output.writeLong(ticks);
        for (int i = 0; i < values.length; i++) {
            output.writeInt(values[i]);
        }
    }  

	
	 /**Reads the trip data.*/
	    public void readTripRecord(PlayerSprite player, DataInputStream input) throws Exception {
	        // Reads fields in the order writeTripRecord wrote them; a short record keeps what was
	        // read before the error.
	        try {
	        player.playTime =input.readLong();
	        player.roundCount =input.readInt();
	        player.totalBombCount =input.readInt();
	        player.accuracyPercent =input.readInt();
	        player.shotsHit =input.readInt();
	        player.shotsFired=input.readInt();
	        player.totalHitCount =input.readInt();
	        player.deathCount=input.readInt();
	        player.spawnCount=input.readInt();
	        player.scoreCount=input.readInt();
	        campaignLevel = (byte)input.readInt();
	        } catch (Exception e) {}
	    }
	    
	    /**Loads data from a record.*/
	    private int loadRecord(final int recordId) {
	    	
	    	// Loads record recordId into the matching fields: 6 the local player's trip, 4 the
	    	// unlocks, 5 the save time, 7 the board and 8 the GPS area. Read errors are ignored.
	    	ByteArrayInputStream bais = null;
	        DataInputStream input = null;
	    
	        final byte[] data = readStore(recordId);
	        if (data == null) {
	        	startScreenText(screenId,  getString(42), getString(43));
			} 
	        else {
	        	try {
	        	 	bais = new ByteArrayInputStream(data);
	        		input = new DataInputStream(bais);
	                if (recordId == 6) {
	                    readTripRecord((PlayerSprite) entities.elementAt(localPlayerIndex), input);
	                } 
	                else {
	                if (recordId == 4) {
	                    if (twoPlayer){
	                    	// In a network game the three unlocksA bytes are skipped, leaving the
	                    	// values initGame set.
	                    	input.skip(3);
	                    }
	                    else{
	                    	readUnlocksA(input);
	                    }
	                	readUnlocksB(input);
	                    readUnlocksC(input);
	                } 
	                else {
	                if (recordId == 5) {
	                    readTimestamp(input); 
	                } else {
	                	if (recordId == 7) {
	                        readGrid(input);
	                    } else {
	                    	if (recordId == 8) {
		                        readSettings(input);
		                    }
	                    }
	                }
	                }
	                }
	        	} catch (Exception e) {
	        	}
			}
	        return  0;
    	}
    /**Writes back the record with the given id.*/
   	public int saveRecord(final int recordId) {
   		
   	    // Writes the fields for recordId into ByteStorage<recordId> in the layout loadRecord
   	    // reads; errors are ignored.
   	    ByteArrayOutputStream baos = null;
   	    DataOutputStream output = null;
	   	 try {
	   		 baos = new ByteArrayOutputStream();
	   		 output = new DataOutputStream(baos);
	   		 if (recordId == 6) {
	             writeTripRecord((PlayerSprite) entities.elementAt(localPlayerIndex), output);
	         } 	         
	         else {	        	 
	        	 if (recordId == 4) {                                                  
		                writeUnlocksA(output);
		             	writeUnlocksB(output);
		                writeUnlocksC(output);
		         }
	        	 else if (recordId == 5) {                                                   
			                writeTimestamp(output);
			    }
	        	 else if (recordId == 7) {                                                   
		                writeGrid(output);
		         }
	        	 else if (recordId == 8) {                                                   
		                writeSettings(output);
		         }
	         }
	         writeStore(baos.toByteArray(), recordId);
	    } catch (Exception e) {
	    } finally {
	        try {
	            baos.close();
	            output.close();
	        } catch (Exception e) {}
	    }
		return 0;
	  }
   	
   	/**Writes the map data to the output stream.*/
   	public void writeGrid(DataOutputStream output) throws Exception {
   		// Writes gridRows × gridColumns bytes, row by row.
   		try {
            // Puts the map back in its first state while it is not edited.
            if (!mapReady) {
                for (int y = 0; y < gridBackup.length; ++y) {
                    for (int x = 0; x < gridBackup[y].length; ++x) {
                        grid[y][x] = gridBackup[y][x];
                    }
                }
            }
	        } catch (Exception e) {}
	   	    for (int y=0;y<gridRows;y++){
	    	      for(int x=0;x<gridColumns;x++){
	    	    	  output.writeByte(grid[y][x]);
	    	      }
	    	    	
	    	}

	    }
   
   	  /**
   	   * Reads the board saved by writeGrid into a new grid; outside phase 0 initGrid leaves it
   	   * zeroed, and a short record leaves the rest that way.
   	   */
   	  public void readGrid(DataInputStream input) throws Exception {
   	    initGrid();
   		try {
   		    for (int y=0;y<getRows();y++){
   	    	  for(int x=0;x<getCols();x++){
   	    		grid[y][x]= input.readByte(); 
   	    	  }
   		    }
   	    }
   		 catch (Exception e) {}
   	 }
   
   
   	    /**
   	     * Three bytes, one per slot.
   	     */
   	    public void writeUnlocksA(DataOutputStream output) throws Exception {
   		    for (int x=0;x<3;x++){
   		    	output.writeByte(unlocksA[x]);
   		    }
   		  }
   	    public void readUnlocksA(DataInputStream input) throws Exception {
   	    	try {
   	   		    for (int x=0;x<3;x++){
   	   	    	  byte temp= input.readByte(); 
   	   	    	  unlocksA[x]=temp;
   	   	    	  }
   	   		    }
   	   		catch (Exception e) {}
   	   	}
   	    public void writeUnlocksB(DataOutputStream output) throws Exception {
   		    for (int x=0;x<3;x++){
   		    	output.writeByte(unlocksB[x]);
   		    }
   		  }
   	    public void readUnlocksB(DataInputStream input) throws Exception {
   	    	try {
   	   		    for (int x=0;x<3;x++){
   	   	    	  byte temp= input.readByte(); 
   	   	    	  unlocksB[x]=temp;
   	   	    	  }
   	   		    }
   	   		catch (Exception e) {}
   	   	}
   	    public void writeUnlocksC(DataOutputStream output) throws Exception {
   		    for (int x=0;x<3;x++){
   		    	output.writeByte(unlocksC[x]);
   		    }
   		  }
   	    public void readUnlocksC(DataInputStream input) throws Exception {
   	    	try {
   	   		    for (int x=0;x<3;x++){
   	   	    	  byte temp= input.readByte(); 
   	   	    	  unlocksC[x]=temp;
   	   	    	  }
   	   		    }
   	   		catch (Exception e) {}
   	   	}
   	    
   	  /**
   	   * A saved board exists when store 4 does.
   	   */
   	  public boolean hasSavedLevel() {  
  		if(storeExists(4)) {
  			return true;
  		}
          return false;
  	}   	    
   	    
   	/**Loads the map from the resource file.*/
	private int loadLevel(final int levelIndex) {
		// Reads level levelIndex from data entry 2, big-endian: an int level count, one int byte
		// length per level, then the level. The level holds mapId, goal bits, hitLimit, main
		// target ids with their count, the special count and ids, the time in seconds, the wave
		// pools, the two goal counts and the image list. Level 2 starts after 4 + 4 × count +
		// length 0 + length 1 bytes. An index out of range returns -1.
		final byte[] data = (byte[]) resources[2];
		int offset = 0;
		final int levelCount = ((data[offset] & 0xff) << 24)| 
		((data[offset + 1] & 0xff) << 16)| 
		((data[offset + 2] & 0xff) << 8) |
		(data[offset+3] & 0xff); offset += 4;
		if (levelIndex < 0 || levelIndex >= levelCount) {
			return  -1;
		}

		final int[] offsets = new int[levelCount];
		for (int i = 0; i < levelCount; i++) {
			offsets[i] = ((data[offset] & 0xff) << 24)| ((
			data[offset + 1] & 0xff) << 16)| ((data[offset+2] & 0xff) << 8)|
			(data[offset + 3] & 0xff);
			offset+=4;
		}
		for (int i = 0; i < levelIndex; i++) {
			offset += offsets[i];
		}

		mapId = (short)(((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff)); offset += 2;
		goalFlags   = ((data[offset] & 0xff) << 24)| ((
		data[offset + 1] & 0xff) << 16)| ((data[offset + 2] & 0xff) << 8)|
		(data[offset + 3] & 0xff); offset += 4;
		hitLimit  = (short)(((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff)); offset += 2;
		final short keyCount   = (short)(((data[offset] & 0xff) << 8)|
		(data[offset + 1] & 0xff)); offset += 2;
		// A nonzero id count replaces hitLimit; with a zero count the ids from an earlier level
		// stay.
		if (keyCount > 0) {
			hitLimit = keyCount;
			mainTargetIds = new short[keyCount];
			for (int i = 0; i < keyCount; i++) {
				mainTargetIds[i] = (short)(((data[offset] & 0xff) <<
				8) | (data[offset + 1] & 0xff)); offset += 2;
			}
		}

		specialTargets = (short)(((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff)); offset += 2;		
		final short keyCount2   = (short)(((data[offset] & 0xff) << 8)|
		(data[offset + 1] & 0xff)); offset += 2;
		if (keyCount2 > 0) {
			specialTargets = keyCount2;
			specialTargetIds = new short[keyCount2];
			for (int i = 0; i < keyCount2; i++) {
				specialTargetIds[i] = (short)(((data[offset] & 0xff) <<
				8) | (data[offset + 1] & 0xff)); offset += 2;
			}
			
		}

		// Seconds are stored, so 90 becomes 90000 ms.
		timeLimit = (short)(((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff))*1000; offset += 2;
		
		final short rowCount    = (short)(((data[offset] & 0xff) << 8)|
		(data[offset + 1] & 0xff)); offset += 2;		
		
		waveTargets = new short[rowCount][];
		nextWave = 0;
		if(rowCount > 0) {
			for(int y = 0;y < rowCount;++y) {
				final short poolSize = (short)(((data[offset] & 0xff) << 8)| (data[offset + 1] & 0xff)); offset += 2;
				waveTargets[y] = new short[poolSize];

				for(int x = 0;x < poolSize;++x) {
					waveTargets[y][x] = (short)(((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff)); offset += 2;
				}
			}
		}
		
		
		mainTargetGoal=(short)(((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff)); offset += 2;
		specialTargetGoal=(short)(((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff)); offset += 2;
		
		// The map load releases data entries other than the map, but the level bytes stay usable
		// through the local array.
		resetUsageFlags();                                          
		loadMap(10, mapId);                          

		final int imageUseCount= (short)(((data[offset] & 0xff) << 8)|
		(data[offset + 1] & 0xff)); offset += 2;
		for (int i = imageUseCount; --i >= 0;) {
			final short imageIndex = (short)(((data[offset] & 0xff) << 8)|
			(data[offset + 1] & 0xff)); offset += 2;
			markImageUsed(imageIndex);
		}
		if ((goalFlags&0x80000000)!=0) {
	         markImageUsed(56);
	         markImageUsed(99);
	     }
	     registerDefaults();
		loadMarkedImages();            
		resetWaves();
		return  0;
	}	
	
	/**
	 * Walks level levelIndex like loadLevel but keeps only its wave pools, leaving goals and
	 * targets for generateWaves to choose.
	 */
	private int skipLevel(int levelIndex) {
		final byte[] data =
		(byte[]) resources[2];
		int offset = 0;
		final int levelCount = ((data[offset] & 0xff) << 24)| ((
		data[offset + 1] & 0xff) << 16)| ((data[offset + 2] & 0xff) << 8)|
		(data[offset + 3] & 0xff); offset += 4;
		if (levelIndex < 0 || levelIndex >= levelCount) {
			return  -1;
		}
		final int[] offsets = new int[levelCount];
		for (int i = 0; i < levelCount; i++) {
			offsets[i] = ((data[offset] & 0xff) << 24)| ((
			data[offset + 1] & 0xff) << 16)| ((data[offset+2] & 0xff) << 8)|
			(data[offset + 3] & 0xff);
			offset+=4;
		}
		for (int i = 0; i < levelIndex; i++) {
			offset += offsets[i];
		}
		
			offset += 2;
			offset += 4;
			offset += 2;
		

		final short keyCount   = (short)(((data[offset] & 0xff) << 8)|
		(data[offset + 1] & 0xff)); offset += 2;
		if (keyCount > 0) {
			
			for (int i = 0; i < keyCount; i++) {
				offset += 2;
			}
		}

		offset += 2;		

		final short keyCount2   = (short)(((data[offset] & 0xff) << 8)|
		(data[offset + 1] & 0xff)); offset += 2;
		if (keyCount2 > 0) {
			
			for (int i = 0; i < keyCount2; i++) {
				offset += 2;
			}
		}

		offset += 2;
		final short rowCount    = (short)(((data[offset] & 0xff) << 8)|
		(data[offset + 1] & 0xff)); offset += 2;	
		
		waveTargets = new short[rowCount][];
		nextWave = 0;
		if(rowCount > 0) {
			for(int y = 0;y < rowCount;++y) {
				final short poolSize = (short)(((data[offset] & 0xff) << 8)| (data[offset + 1] & 0xff)); offset += 2;
				waveTargets[y] = new short[poolSize];

				for(int x = 0;x < poolSize;++x) {
					waveTargets[y][x] = (short)(((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff)); offset += 2;
				}
			}
				
		}                                                 
 
		return  0;
	}		
	
	/**
	 * Marks the images every round uses, including the ship pair chosen by columnA: 4 + 2 ×
	 * columnA and the next one, so columnA 1 marks 6 and 7.
	 */
	private void registerDefaults() {                              
        markImageUsed(4 + (columnA * 2));
        markImageUsed(5 + (columnA * 2));

        markImageUsed(10);
        markImageUsed(11);
        markImageUsed(12);
        markImageUsed(100);
        markImageUsed(101);
        markImageUsed(FOCUS_RING_IMAGE);

        markImageUsed(24);
        markImageUsed(25);
        markImageUsed(26);
        markImageUsed(27);		
        markImageUsed(21);
        markImageUsed(92);
        markImageUsed(28);
        markImageUsed(29);
        markImageUsed(30);
		markImageUsed(85);

		markImageUsed( 31);
		markImageUsed( 32);
		markImageUsed( 33);
		markImageUsed( 34);
		markImageUsed( 35);
		markImageUsed( 36);
		markImageUsed( 37);
		markImageUsed( 38);
		markImageUsed( 39);
		markImageUsed( 40);
		markImageUsed( 41);
		markImageUsed( 95);
	}	
	
	/**Saves the game or some settings.*/
     public void saveAllRecords() {
	        // Saves board, unlocks, save time and trip record, and the GPS area when location is
	        // on.
	        saveRecord(7);
	        saveRecord(4);
	        saveRecord(5);
	        saveRecord(6);
	        if(locationEnabled){
	        saveRecord(8);
	        }       
	    }

    // ------------------------------------------------------------------
    //   Command handlers
    // ------------------------------------------------------------------    
		
    public void setMenuItem(final int keyCode, final boolean pressed){
		// Sets or clears the pressedKeys bit of the last keyMap row that matches keyCode.
		for(int i = keyMap.length;--i >= 0;) {
			if(keyMap[i][0] != keyCode)
				continue;

			if(pressed) {
				pressedKeys |= (1 << i);
			}
			else {
				pressedKeys &= ~(1 << i);
			}
			break;
		}       	
    } 
        
    

    
    
	/**Handles keys, menus and the other commands.*/
    public synchronized void handleCommand(final int keyCode) {
		// Key press handler, synchronized with tick. On the game screen key -7 leaves play (or
		// asks to leave after the turns in state 9), and key 48 pauses during play; other keys set
		// their pressedKeys bit. On the GPS screen only -7 acts, aborting the wait.
		switch(screenId) {
		case 11:
			
		    if(keyCode == -7){
				if(gameMode == 9) {
					running = false;
		    		exitRequested = true;
		    	}
		    	else{       		
		    		if(gameMode == 24) {
		    			stopLocation();
						locationAborted = true;
					}
			    	canvas.rendering = false;                       
			    	soundPlayer.stop(4);
					soundPlayer.stop(5);
					startScreen(12);
		    	}
				
				return;
			}
			
			
			switch(gameMode) {
			case 3:
				if(keyCode == 48) {
					// In a network game the pause goes to the peer as packet 1020. Alone, the
					// image set is copied and the briefing opens; unpausing from there goes
					// through state 0, which restores the copy.
					paused = !paused;
					 if(twoPlayer){
					 final byte[] tmpBuf     = new byte[7];
					 tmpBuf[4] = (byte) connection.localId;
				     tmpBuf[5] = (byte) (paused ? 1 : 0);
				     tmpBuf[6] = 0;
				     connection.sendPacket(0, connection.localId,  1020,  3, tmpBuf);					 
					 }
					else{
						savedImageUsed = new boolean[imageUsed.length];
			    		for(int l=0;l< imageUsed.length;l++){
			    				savedImageUsed[l]=imageUsed[l];
			    		}
			    		startPlay(2, true);				
					}
				}
				break;
			}
			
			setMenuItem(keyCode, true);
			break;
		
		case 36:
			if(keyCode == -7){
    			stopLocation();
				locationAborted = true;
	    	}
			else{
			   return;
			}
			break;				

		}
			
	}	
	/**
	 * Key release: clears the key's bit.
	 */
	public synchronized void clearMenuItem(final int keyCode) {
		setMenuItem(keyCode, false);
    }
    /**Releases the pressed left soft key and the 5 key.*/
    public void releaseMenuItems() {
		// Clears the bits of keys -6 and 53 and the running flag.
		for(int i = keyMap.length;--i >= 0;) {
			if((pressedKeys&(1 << i)) <= 0) {
				continue;
			}

			switch(keyMap[i][0]) {
				case -6: case 53:			
					running=false;	
					setMenuItem(keyMap[i][0], false);
					break;
			}
		}
    }


    /**
     * Briefing keys. Select turns to the next page until lastLine, then leaves: state 2 opens the
     * loadout (or resumes a paused game) and state 4 runs the board's turn or ends the board. Up
     * and down scroll one line.
     */
    public void handleBriefingKeys()
    {
        int index = keyMap.length;
        while ( --index >= 0 )
        {
            if ( (pressedKeys & 1 << index) > 0 )
            {
                switch ( keyMap[index][0] )
                {
                    case -6:
                    case -5:
                    case 53:
                    {
                        int lastLine = 0;
                        if ( !levelLoaded )
                        {
                            if ( gameMode == 2 )
                            {
                                // A row of 4 entries gives lastLine 2, so pages 0 and 2 are shown.
                                lastLine = strokeTableA[briefingIndex].length - 2;
                            }
                            else if ( gameMode == 4 )
                            {
                                if ( stageResult == 2 )
                                    lastLine = strokeTableB[briefingIndex - 1].length - 2;
                                else if ( stageResult == 1 )
                                    lastLine = 0;
                            }
                        }
                        else if ( gameMode == 2 )
                        {
                            lastLine = 0;
                        }
                        else if ( gameMode == 4 )
                        {
                            lastLine = 0;
                        }

                        // advance the text by one page, or leave once the last page is shown
                        if ( briefingLine < lastLine )
                        {
                            briefingLine += 2;
                            pageChanged = true;
                        }
                        else if ( gameMode == 2 )
                        {
                            if ( !paused ) startPlay(6, true);
                            else startPlay(0, true);
                        }
                        else if ( gameMode == 4 )
                        {
                            if ( areaResult != 1 && areaResult != 2 )
                            {
                                if ( stageResult == 1 || stageResult == 2 ) processTurn();
                            }
                            else
                            {
                                endGame();
                            }
                        }
                        setMenuItem(keyMap[index][0], false);
                        continue;
                    }
                    case -2:
                    case 56:
                        if ( scrollStep < 0 ) return;
                        if ( firstLine < lineCount - visibleLines )
                        {
                            firstLine++;
                            // Leftover pixels (scrollRemainder) are handed out one per line from the
                            // top. With scrollStep 12 and scrollRemainder 2, the first step down
                            // moves 13 and leaves 1.
                            iconY += scrollStep + (scrollRemainder > 0 ? 1 : 0);
                            scrollRemainder--;
                        }
                        setMenuItem(keyMap[index][0], false);
                        continue;
                    case -1:
                    case 50:
                        if ( scrollStep < 0 ) return;
                        if ( firstLine > 0 )
                        {
                            firstLine--;
                            scrollRemainder++;
                            iconY -= scrollStep + (scrollRemainder > 0 ? 1 : 0);
                        }
                        setMenuItem(keyMap[index][0], false);
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Board keys. Select takes the cursor's cell (or the GPS cell) and prepares the campaign level
     * when its requirements are met, otherwise a random level; state 7 follows. Arrows move the
     * cursor one cell within the board, and only without location.
     */
    public void handleMapKeys()
    {
        int index = keyMap.length;
        while ( --index >= 0 )
        {
            if ( (pressedKeys & 1 << index) > 0 )
            {
                switch ( keyMap[index][0] )
                {
                    case -6:
                    case -5:
                    case 53:
                        if ( !locationEnabled )
                        {
                            // grid is indexed [row][column], so pickedRow takes the row from
                            // the vertical position and pickedColumn the column from the horizontal
                            // one.
                            pickedRow = (byte)toCellY(boardCursorY);
                            pickedColumn = (byte)toCellX(boardCursorX);
                        }
                        if ( meetsRequirements(campaignLevel) )
                        {
                            levelLoaded = false;
                        }
                        else
                        {
                            loadLevel(13);
                            generateWaves();
                            levelLoaded = true;
                        }
                        setGameMode(7);
                        setMenuItem(keyMap[index][0], false);
                        continue;
                    case -4:
                    case 54:
                        if ( locationEnabled ) return;
                        // One step is a cell's width or height from dataTable[BOARD_CELL] plus a 2 px gap.
                        if ( boardCursorX < boardRight ) boardCursorX += dataTable[BOARD_CELL][2] + 2;
                        setMenuItem(keyMap[index][0], false);
                        continue;
                    case -3:
                    case 52:
                        if ( locationEnabled ) return;
                        if ( boardCursorX > boardX ) boardCursorX -= dataTable[BOARD_CELL][2] + 2;
                        setMenuItem(keyMap[index][0], false);
                        continue;
                    case -2:
                    case 56:
                        if ( locationEnabled ) return;
                        if ( boardCursorY < boardBottom ) boardCursorY += dataTable[BOARD_CELL][3] + 2;
                        setMenuItem(keyMap[index][0], false);
                        continue;
                    case -1:
                    case 50:
                        if ( locationEnabled ) return;
                        if ( boardCursorY > boardY ) boardCursorY -= dataTable[BOARD_CELL][3] + 2;
                        setMenuItem(keyMap[index][0], false);
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Loadout keys, ignored while the view slides. Select accepts an unlocked ship and drops
     * locked B and C choices to -1, then starts the network handshake (command 211) or play; left
     * and right step the cursor, and up and down switch groups.
     */
    public void handleLoadoutKeys()
    {
        int index = keyMap.length;
        if ( scrollDelta != 0 ) return;
        while ( --index >= 0 )
        {
            if ( (pressedKeys & 1 << index) > 0 )
            {
                switch ( keyMap[index][0] )
                {
                    case -6:
                    case -5:
                    case 53:
                        // only an unlocked selection can be confirmed; locked extras are cleared
                        if ( (unlocksA[columnA] & 1 << bitA) != 0 )
                        {
                            if ( (unlocksB[columnB] & 1 << bitB) == 0 )
                            {
                                columnB = -1;
                                bitB = 0;
                            }
                            if ( (unlocksC[columnC] & 1 << bitC) == 0 )
                            {
                                columnC = -1;
                                bitC = 0;
                            }
                            if ( twoPlayer )
                            {
                                canvas.rendering = false;
                                exitRequested = false;
                                onCommand(211, false);
                            }
                            else
                            {
                                startPlay(0, true);
                            }
                        }
                        setMenuItem(keyMap[index][0], false);
                        continue;
                    case -4:
                    case 54:
                        moveActiveColumn((byte)1);
                        setMenuItem(keyMap[index][0], false);
                        continue;
                    case -3:
                    case 52:
                        moveActiveColumn((byte)-1);
                        setMenuItem(keyMap[index][0], false);
                        continue;
                    case -2:
                    case 56:
                        if ( activeColumn < 2 )
                        {
                            activeColumn++;
                            scrollDelta = 1;
                        }
                        setMenuItem(keyMap[index][0], false);
                        continue;
                    case -1:
                    case 50:
                        if ( activeColumn > 0 )
                        {
                            activeColumn--;
                            scrollDelta = -1;
                        }
                        setMenuItem(keyMap[index][0], false);
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Turns held keys into button commands for the local player, or into packet 1015 for the host
     * when this side joined.
     */
    public void sendOutputs()
    {
        PlayerSprite player = (PlayerSprite)entities.elementAt(0);
        int newButtons = 0;
        for ( int i = keyMap.length; --i >= 0; )
        {
            // pressedKeys has one bit per keyMap row; keyMap[i][1] is the button bit that key drives.
            if ( (pressedKeys & 1 << i) > 0 ) newButtons |= 1 << keyMap[i][1];
        }

        // lastButtons has the previous call's buttons. Each button sends buttonMap[i][1] on press, [2]
        // while held and [3] on release, and 0 sends nothing. Button 0 is never sent.
        for ( int i = buttonMap.length; --i >= 1; )
        {
        	boolean oldState = (lastButtons & 1 << i) != 0;
            boolean newState = (newButtons & 1 << i) != 0;
            int     keyCode = 0;
            if ( newState )
            {
                if ( oldState ) keyCode = buttonMap[i][2];
                else keyCode = buttonMap[i][1];
            }
            else if ( oldState )
            {
                keyCode = buttonMap[i][3];
            }

            if ( keyCode == 0 ) continue;
            if ( localPlayerIndex == 0 ) player.handleCommand(keyCode, null);
            else connection.sendPacket(0,
            		connection.localId, 1015, 1, new byte[]{0, 0, 0, 0, (byte)keyCode});
        }

        lastButtons = newButtons;
    }

    /**
     * Sets stageResult from the goal bits and player 0's counts, and marks a round as lost when
     * the field and waves run out with no result.
     */
    private void evaluateOutcome()
	{
        stageResult   = 0;
        PlayerSprite player = (PlayerSprite)entities.elementAt(0);

        // stageResult holds the round result: 0 still running, 1 ended without the goals, 2
        // goals met. With no hit or bomb goal, surviving the time limit counts as 2; otherwise 1
        // stands unless a goal check below raises it.
        if ( (goalFlags & 0x80000000) != 0 && timeLimit == 0L )
        {
            if ( (goalFlags & 7) == 0 && (goalFlags & 0x700) == 0 )
                stageResult = 2;
            else
                stageResult = 1;
        }

        int playerState = 0;
        if ( (goalFlags & 7) != 0 )
        {
            if ( (goalFlags & 1) != 0 )
            {
                if ( player.bulletHitCount >= mainTargetGoal ) playerState = 2;
            }
            else if ( (goalFlags & 2) != 0 )
            {
                if ( player.bulletHitCount >= hitLimit ) playerState = 2;
            }
            else if ( (goalFlags & 4) != 0 && hitLimit <= 0 )
            {
                playerState = 2;
            }
        }

        int bombState = 0;
        if ( (goalFlags & 0x700) != 0 )
        {
            if ( (goalFlags & 0x100) != 0 )
            {
                if ( player.bombCount >= specialTargetGoal ) bombState = 2;
            }
            else if ( (goalFlags & 0x200) != 0 )
            {
                if ( player.bombCount >= specialTargets ) bombState = 2;
            }
            else if ( (goalFlags & 0x400) != 0 )
            {
                if ( specialTargets <= 0 )
                    bombState = 2;
                else if ( enemies.size() == 0 && activeList.size() == 0 && nextWave >= waveTargets.length )
                    stageResult = 1;
            }
        }

        if ( (goalFlags & 7) != 0 && (goalFlags & 0x700) != 0 )
        {
            if ( playerState == 2 && bombState == 2 ) stageResult = 2;
        }
        else if ( (goalFlags & 7) != 0 )
        {
            if ( playerState == 2 ) stageResult = 2;
        }
        else if ( (goalFlags & 0x700) != 0 && bombState == 2 )
        {
            stageResult = 2;
        }

        if ( enemies.size() == 0 && activeList.size() == 0 &&
             nextWave == waveTargets.length && stageResult == 0 )
        {
            stageResult = 1;
        }
    }

    private void setCountdown()
    {
        switch ( stageResult )
        {
            case 1:
            // Results 1 and 2 start a 50-update countdown before applyZoneResult runs.
            case 2:
                countdown = 50;
                break;
            default:
                break;
        }
    }

    /**
     * Network round end: sends the result to the peer (packet 1022) and makes the change the peer
     * makes on it. The callers repeat it while the countdown runs, so it acts once.
     */
    private void finishRound()
    {
        // Runs once: state 12 is entered for a win, and a loss leaves play for screen 60.
        if ( gameMode == 12 ) return;
        if ( stageResult == 2 ) setGameMode(12);
        else
        {
            endRound();
            startScreen(60);
        }
        sendPlayerState();
    }

    /**
     * zone detection
     */
    private void applyZoneResult()
    {
        // Applies the result: network play hands over to finishRound, demo play leaves, and alone
        // the board cell and player counts are updated before the result screen (state 4) is
        // reached through the loading pass.
        PlayerSprite player = (PlayerSprite)entities.elementAt(0);

        if ( twoPlayer )
        {
            if ( stageResult != 0 ) finishRound();
        }
        else
        {
            if ( demoMode )
            {
                if ( stageResult != 0 ) onCommand(8, false);
                return;
            }
            switch ( stageResult )
            {
                case 1:
                    // While outsideArea or freePlay is set the record is left unchanged, but the
                    // screen still switches.
                    if ( !outsideArea && !freePlay )
                    {
                        // Only the first result of 1 on a cell below 10 adds to roundCount and
                        // spawnCount; afterwards the cell holds 10.
                        if ( grid[pickedRow][pickedColumn] < 10 && mapReady )
                        {
                            player.roundCount++;
                            player.spawnCount++;
                        }
                        grid[pickedRow][pickedColumn] = 10;
                        updateBestScore();
                    }
                    startPlay(4, true);
                    break;
                case 2:
                    if ( !outsideArea && !freePlay )
                    {
                        player.roundCount++;
                        if ( grid[pickedRow][pickedColumn] >= 10 && mapReady )
                            player.scoreCount++;
                        grid[pickedRow][pickedColumn] = 0;
                        updateBestScore();
                        // campaignLevel stops at 12. From 3 on, bits 0 to 2 of unlocksA bytes 1 and 2
                        // are set; the loadout screen tests those bits.
                        if ( !levelLoaded && campaignLevel < 12 )
                        {
                            campaignLevel++;
                            if ( campaignLevel >= 3 )
                            {
                                unlocksA[1] = 7;
                                unlocksA[2] = 7;
                            }
                        }
                    }
                    startPlay(4, true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Resets enemy wave timing for level start.
     */
    private void resetWaves()
    {
        // stageStartTime is the clock baseline the time limit is measured from.
        scrollSpeed  = 1;
        // Restarts the wave order and scroll speed.
        nextWave = 0;
        stageStartTime = System.currentTimeMillis();
    }

    /**
     * One frame of round logic: follow the player, scroll, count the timer, settle results and
     * spawn waves. The joiner only counts the timer, since the host decides results.
     */
    private void updateGame()
	{
		GameSprite player = (PlayerSprite)entities.elementAt(localPlayerIndex);
		final int border = 20;
		// The view follows the player with a 20-pixel border on each side, within the map width.
		if ( player.screenX - scrollX < border )
		{
			scrollX = player.screenX - border > 0 ? player.screenX - border : 0;
		}
		else if ( scrollX + 240 - (player.screenX + player.width) < border )
		{
			int px = player.screenX - (240 - (player.width + border));
			scrollX = px < mapPixelWidth - 240 ? px : mapPixelWidth - 240;
		}

		clampZpPx();

		if ( (connectionState & 0x10000) != 0 )
		{
			if ( (goalFlags & 0x80000000) != 0 && stageResult == 0 &&
					gameMode != 11 && timeLimit > 0L )
			{
				long time = System.currentTimeMillis();
				timeLimit -= time - stageStartTime;
				stageStartTime = time;
			}
			return;
		}

        // Reads as (exitComplete && gameMode == 12) || gameMode == 3.
        if ( countdown > 0 &&
             (exitComplete && gameMode == 12 || gameMode == 3) )
        {
            if ( (goalFlags & 7) != 0 ||
            	 (goalFlags & 0x700) != 0 ||
                 (goalFlags & 0x80000000) != 0 )
            {
                // Inside the outer test this is false only when the time-limit bit is the sole
                // flag, e.g. goalFlags == 0x80000000; that case is settled by the timer code
                // further down.
                if ( (goalFlags & 7) != 0 || (goalFlags & 0x700) != 0 ||
                     (goalFlags & 0x80000000) == 0 )
                {
                    evaluateOutcome();
                }

                for ( int i = entities.size(); --i >= 0; )
                {
                    if ( ((PlayerSprite)entities.elementAt(i)).property <= 0 )
                    {
                        stageResult = 1;
                    }
                }

                if ( stageResult != 0 )
                {
                    if ( twoPlayer )
                    {
                        finishRound();
                    }
                    else if ( !exitComplete && stageResult != 1 )
                    {
                        leaving = true;
                        setGameMode(12);
                    }
                }
            }
            countdown--;
        }
        else if ( countdown == 0 )
        {
            if ( ((goalFlags & 7) != 0 ||
                  (goalFlags & 0x700) != 0 ||
                  (goalFlags & 0x80000000) != 0) &&
                 ((goalFlags & 7) != 0 ||
                  (goalFlags & 0x700) != 0 ||
                  (goalFlags & 0x80000000) == 0) )
            {
                evaluateOutcome();
            }

            for ( int i = entities.size(); --i >= 0; )
            {
                if ( ((PlayerSprite)entities.elementAt(i)).property <= 0 )
                {
                    stageResult = 1;
                }
            }
            applyZoneResult();

            countdown = -1;
        }

        // time limit: count down while the round is still running
        if ( (goalFlags & 0x80000000) != 0 && stageResult == 0 && gameMode != 11 )
        {
            if ( timeLimit > 0L )
            {
                long time = System.currentTimeMillis();
                timeLimit -= time - stageStartTime;
                stageStartTime = time;
            }

            if ( timeLimit <= 0L )
            {
                // Clamping to exactly 0 matters because evaluateOutcome only treats the time limit
                // as expired when timeLimit == 0L; a negative remainder would be missed.
                timeLimit = 0L;
                if ( countdown == -1 )
                {
                	evaluateOutcome();
                	setCountdown();
                }
            }
        }

        // spawn the next wave once the field is empty
        if ( enemies.size() == 0 && activeList.size() == 0 && stageResult == 0 )
        {
            // waveTargets rows are waves of mapData indices; nextWave is the next wave to spawn.
            if ( nextWave < waveTargets.length )
            {
                int length = waveTargets[nextWave].length;
                for ( int i = 0; i < length; i++ )
                {
                    createEntity(waveTargets[nextWave][i], true);
                }
                nextWave++;
                if ( (goalFlags & 7) == 0 &&
                     (goalFlags & 0x700) == 0 &&
                     (goalFlags & 0x80000000) != 0 &&
                     nextWave == waveTargets.length && levelLoaded )
                {
                    nextWave = 0;
                }
            }
            else if ( countdown == -1 && stageResult == 0 )
            {
                if ( (goalFlags & 7) == 0 &&
                     (goalFlags & 0x700) == 0 &&
                     (goalFlags & 0x80000000) == 0 ||
                     (goalFlags & 7) == 0 &&
                     (goalFlags & 0x700) == 0 &&
                     (goalFlags & 0x80000000) != 0 )
                {
                    stageResult = 2;
                }
                else
                {
                	evaluateOutcome();
                }

                if ( twoPlayer )
                {
                    finishRound();
                }
                else
                {
                    leaving = true;
                    setCountdown();
                    setGameMode(12);
                }
            }
        }
    }

    /**
     *  Return ptr to entity
     */
    public static GameSprite createEntity(int index, boolean isPlayer)
    {
    	// Builds the object for mapData row index and sets its position, values and script.
    	GameSprite pPlObj = null;
    	// Returns null for an index outside mapData. Row layout: objectId, type, flags, x, y,
    	// property, extraData, script bank, then a child count or power and the child indices.
    	if ( index >= 0 && index < mapData.length )
	    {
	        short[] data = mapData[index];
	        pPlObj = createObject(data[1], isPlayer);
	        pPlObj.objectId = data[0];
	        pPlObj.flags      = data[2];
	        pPlObj.originX = 0;
	        pPlObj.originY = 0;
	        pPlObj.fixedX  = data[3] << 16;
	        pPlObj.fixedY  = data[4] << 16;
	        pPlObj.screenX = pPlObj.originX + data[3];
	        pPlObj.screenY = pPlObj.originY + data[4];

	        // harder random levels scale up the entity's values
	        int mode = 0;
	        if ( difficulty > 5 ) mode = randomRange(0, 2);
	        else if ( difficulty <= 5 && difficulty > 2 ) mode = randomRange(0, 1);

	        if ( mode != 0 && levelLoaded )
	        {
	            pPlObj.property  = data[5] + data[5] / 2 * mode;
	            pPlObj.extraData = data[6] + data[6] / 2 * mode;
	        }
	        else
	        {
	            pPlObj.property  = data[5];
	            pPlObj.extraData = data[6];
	        }

	        pPlObj.scriptBank = data[7];
	        pPlObj.mapIndex = index;

	        // A script bank outside byteRows leaves the object without script code.
	        if ( pPlObj.scriptBank >= 0 && pPlObj.scriptBank < byteRows.length )
	        {
	            pPlObj.scriptCode = byteRows[pPlObj.scriptBank];
	        }

	        switch ( pPlObj.kind )
	        {
	            case 1:
	                // Objects listed as targets get flag 0x8000000.
	                if ( indexOfShort(mainTargetIds, (short)pPlObj.objectId) != -1 ) pPlObj.flags |= 0x8000000;
	                break;

	            case 2:
	            {
	                if ( indexOfShort(mainTargetIds, (short)pPlObj.objectId) != -1 ) pPlObj.flags |= 0x8000000;
	                SpriteGroup group = (SpriteGroup)pPlObj;
	                short n = data[8];
	                for ( int i = 0; i < n; i++ )
	                {
	                    // Children are built recursively and are not tested against mainTargetIds.
	                    GameSprite child = createEntity(data[9 + i], false);
	                    group.children.addElement(child);
	                }
	                break;
	            }

	            case 4:
	                if ( indexOfShort(specialTargetIds, (short)pPlObj.objectId) != -1 ) pPlObj.flags |= 0x8000000;
	                ((Bomb)pPlObj).power = data[8];
	                break;

	            default:
	                break;
	        }
	    }
    	return pPlObj;
    }

    /**
     * Campaign levels load their own data; random waves only need their resources.
     */
    public void startLevel()
    {
        if ( !levelLoaded ) loadLevel(campaignLevel);
        else loadStageResources();
    }

    /**
     * checks the player's record against the goals of the given level
     */
    public boolean meetsRequirements(int level)
    {
        // Returns whether the player may play campaign level level: from level 3 the picked cell
        // must be 10 or more, and the player's totals must reach the level's goalTable row.
        boolean met = true;
        if ( grid[pickedRow][pickedColumn] < 10 && level >= 3 ) return false;
        if ( entities != null )
        {
            int[] goals = goalTable[level];
            PlayerSprite player = (PlayerSprite)entities.elementAt(0);
            if ( player.points < goals[0] ) met = false;
            if ( player.roundCount < goals[1] ) met = false;
            if ( player.scoreCount < goals[2] ) met = false;
            if ( player.spawnCount < goals[3] ) met = false;
            // goals holds the minimum points, roundCount, scoreCount and spawnCount, then an
            // inclusive percent range that applies only when both bounds are non-zero, then a
            // unlocksC byte and bit that must be set, skipped when the byte is -1.
            if ( goals[4] != 0 && goals[5] != 0 )
            {
                int openCells = 0;
                int totalCells = 0;
                for ( int row = 0; row < 10; row++ )
                {
                    for ( int col = 0; col < 10; col++ )
                    {
                        if ( grid[row][col] < 10 ) openCells++;
                        totalCells++;
                    }
                }
                int percent = totalCells / 100 * openCells;
                if ( percent < goals[4] || percent > goals[5] ) met = false;
            }
            if ( goals[6] != -1 && (unlocksC[goals[6]] & 1 << goals[7]) == 0 ) met = false;
        }
        return met;
    }

    /**
     * Returns the last index holding value, or -1; null gives -1.
     */
    public static int indexOfShort(short[] values, short value)
    {
        if ( values != null )
        {
            int i = values.length;
            while ( --i >= 0 )
            {
                if ( values[i] == value ) return i;
            }
        }
        return -1;
    }

    /**
     * Paints by screen: splash images centred on white with a corner mark, the game screen, or the
     * blue loading screen whose text depends on nextScreen.
     */
    public synchronized void paintScreen(Graphics g)
    {
        switch ( screenId )
        {
            case 1:
                g.setColor(0xffffff);
                g.fillRect(0, 0, 240, 320);
                drawImageFrame(g,
                        88,
                        ( 240 - dataTable[88][2] ) / 2,
                        ( 320 - dataTable[88][3] ) / 2,
                        0 );
                g.setColor(0x000000);
                g.fillTriangle(230, 312, 236, 312, 233, 317);// down arrow in the bottom-right corner
                break;
            case 2:
                g.setColor(0xffffff);
                g.fillRect(0, 0, 240, 320);
                drawImageFrame(g,
                        83,
                        ( 240 - dataTable[83][2] ) / 2 + 2,
                        ( 320 - dataTable[83][3] ) / 2,
                        0 );
                g.setColor(0x000000);
                g.fillTriangle(230, 312, 236, 312, 233, 317);
                break;
            case 3:
            	g.setColor(0xffffff);
                g.fillRect(0, 0, 240, 320);
                drawImageFrame(g,
                        84,
                        ( 240 - dataTable[84][2] ) / 2,
                        ( 320 - dataTable[84][3] ) / 2,
                        0 );
                g.setColor(0x000000);
                g.fillTriangle(230, 312, 236, 312, 233, 317);
            	break;
            case 11:
                paintScreen2(g);
                break;
            case 13:
            case 43:
            {
            	g.setColor(0, 0, 0xff);
            	g.fillRect(0, 0, 240, 320);
                Font font = Font.getDefaultFont();
                g.setColor(0xff, 0xff, 0xff);
                String text;
                if ( nextScreen == 36 )
                {
                    g.setColor(0xff, 0xff, 0xff);
                    String title = getString(6);
                    g.drawString(title,
                            240 - font.stringWidth(title) - 2,
                            320 - font.getHeight() - 2,
                            Graphics.TOP | Graphics.LEFT);
                    text = getString(339);
                }
                else
                {
                    text = getString(113);
                }
                // The text sits in a band of font height plus 14 pixels centred on the screen.
                int textY = (320 - (font.getHeight() + 4 + 10)) / 2;
                g.drawString(text,
                        (240 - font.stringWidth(text)) / 2,
                        textY,
                        Graphics.TOP | Graphics.LEFT);
                break;
            }
            default:
                break;
        }
    }


    /**
     * Paints the game screen by state: briefing, play with HUD and overlays, board, loadout, the
     * turn screen and the loading bar.
     */
    public void paintScreen2(Graphics g) {
        if (g == null) return;

        switch (screenId) {

            case 11:
                switch (gameMode) {
                case 2:
                case 4:
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    drawScreen(g, briefingLine);
                    return;
                case 3:
                case 11:
                case 12:
                    // Proportional, plain, large font for the overlays.
                    Font p_font = Font.getFont(64, 0, 16);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    drawMap(g);
                    drawAll(g);
                    drawParticles(g);
                    drawHud(g);
                    if ((goalFlags & 1<<31) != 0) drawTimer(g);
                    // overlayBlink cycles 20 down to 1, one step per paint; the overlays below
                    // show only above 10, so ten frames on and ten off.
                    if (--overlayBlink <= 0) overlayBlink = 20;
                    if (paused && overlayBlink > 10) {
                        String pause_str = getString(111);
                        int pause_y = (320 - p_font.getHeight()) >> 1;
                        int pause_x = (240 - p_font.stringWidth(pause_str)) >> 1;
                        g.setFont(p_font);
                        g.setColor(0);
                        g.drawString(pause_str, pause_x+1, pause_y+1, 0);
                        g.setColor(0xFFFFFF);
                        g.drawString(pause_str, pause_x, pause_y, 0);
                    }
                   if (demoMode && overlayBlink > 10) {
                        String pause_str = getString(34);
                        int pause_y = (320 - p_font.getHeight()) >> 1;
                        int pause_x = (240 - p_font.stringWidth(pause_str)) >> 1;
                        g.setFont(p_font);
                        g.setColor(0);
                        g.drawString(pause_str, pause_x+1, pause_y+1, 0);
                        g.setColor(0xFFFFFF);
                        g.drawString(pause_str, pause_x, pause_y, 0);
                    }
                    break;
                case 5:
                case 7:
                            drawGame(g);
                            return;
                case 6:
                            drawGameScreen(g);
                            return;
                case 9:
                    if (turnsStarted) {
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        drawGame(g);
                        return;
                    }
                    g.setColor(0, 0, 255);
                    g.fillRect(0, 0, 240, 320);
                    String gMsg = getString(113);
                    g.setColor(255, 255, 255);
                    Font gydFont = Font.getDefaultFont();
                    int gtotalband = gydFont.getHeight() + 4 + 10;
                    int gbandTop = (320 - gtotalband) / 2;
                    g.drawString(gMsg, (240 - gydFont.stringWidth(gMsg)) / 2, gbandTop, 20);
                    return;
                case 10:
                    g.setColor(0, 0, 255);
                    g.fillRect(0, 0, 240, 320);
                    String pMsg = (pendingState == 23 || pendingState == 24) ? getString(339) : getString(113);
                    g.setColor(255, 255, 255);
                    Font processFont  = Font.getDefaultFont();
                    int totalBand     = processFont.getHeight() + 4 + 10;
                    int bandTop       = (320 - totalBand) / 2;
                    g.drawString(pMsg, (240 - processFont.stringWidth(pMsg)) / 2, bandTop, 20);
                    int pbY = bandTop + processFont.getHeight() + 4;
                    int pbX = 56;
                    int pbW = 127;
                    int pbH = 9;
                    int pbMax = progressMax;
                    int pbSoFar = loadedImageCount;
                    // Loading bar: 3 of 12 images give 25 %, and 25 % of the 122-pixel inner width
                    // is 30 pixels.
                    if (pbMax == 0) pbMax = 1;
                    if (pbSoFar > pbMax) pbSoFar = pbMax;
                    g.setColor(0xFFFFFF);
                    g.drawRect(pbX, pbY, pbW, pbH);
                    g.fillRect(pbX+3, pbY+3, ((pbSoFar * 100) / pbMax)*(pbW-5)/100, pbH-5);
                    return;
            }
        }
    }

    /**
     * Draws the round timer as three digits from image 56 at x 187, blinking every 5 frames in the
     * last 10 seconds; 125 s shows 1, 2, 5.
     */
    private void drawTimer(Graphics g) {
    	drawImageFrame(g, 99, 181, 0, 0);
    	int seconds = (int)(timeLimit / 1000L);
    	if (seconds <= 10) {
            blinkTimer++;
            if (blinkTimer >= 5) {
                blinkOn = !blinkOn;
                blinkTimer = 0;
            }
            if (!blinkOn) {
                // Do not draw
                return;
            }
        }
        if (seconds >= 1000) {
            seconds = 999;
        }
        int divisor = 100;
        int digitWidth = dataTable[56][2];
        int xPos = 187;
        int renderCount = 3;
        // Three digits, hundreds first
        while (--renderCount >= 0) {
            drawImageFrame(g, 56, xPos, 9, seconds / divisor);
            xPos += digitWidth;
            seconds %= divisor;
            divisor /= 10;
        }
    }

    /**
     * Prepares the loadout screen: marks the slot images, counts positions per group, resets the
     * cursors and drawing offsets, and moves the B and C cursors to the furthest unlocked
     * position.
     */
    private void initSlots() {
        this.positionCounts = new byte[3];

        // Each positionCounts entry is the total number of cursor positions in its group, the sum of
        // its slot sizes; drawArrows hides the right arrow once cursorPos reaches that total minus
        // one. Group B takes its sizes from slotSizesB. Each size array must be at least as long as
        // its colour array.
        for(int index = 0; index < this.slotImagesA.length; ++index) {
            markImageUsed(this.slotImagesA[index]);
            this.positionCounts[0] += slotSizesA[index];
        }

        for(int index = 0; index < this.slotImagesB.length; ++index) {
            markImageUsed(this.slotImagesB[index]);
            this.positionCounts[1] += slotSizesB[index];
        }

        for(int index = 0; index < this.slotImagesC.length; ++index) {
            markImageUsed(this.slotImagesC[index]);
            this.positionCounts[2] += slotSizesC[index];
        }

        this.cursorPos = new byte[3];

        for(int index = 0; index < 3; ++index) {
            this.cursorPos[index] = 0;
        }

        markImageUsed(66);
        markImageUsed(76);
        markImageUsed(73);
        markImageUsed(74);
        this.columnA = this.columnB = this.columnC = this.bitA = this.bitB = this.bitC = 0;
        this.tileX = 61;
        this.tileY = 28;
        this.buttonY = 42;
        this.leftArrowX = 36;
        this.rightArrowX = 201;
        this.arrowY = 49;
        this.arrowSlide = 0;
        this.bannerSlide = 0;
        this.sparkleTimer = 0;
        this.sparkleX = 0;
        this.sparkleY = 0;
        int lastColB = 0;
        int lastColC = 0;
        int lastBitB = 0;
        int lastBitC = 0;

        // Last column that has any bit set
        for(int col = 0; col < 3; ++col) {
            if(unlocksB[col] > 0) {
                lastColB = col;
            }

            if(unlocksC[col] > 0) {
                lastColC = col;
            }
        }

        // Highest set bit within that column
        for(int bit = 0; bit < 3; ++bit) {
            if((unlocksB[lastColB] & 1<<bit) != 0) {
                lastBitB = bit;
            }

            if((unlocksC[lastColC] & 1<<bit) != 0) {
                lastBitC = bit;
            }
        }

        // Steps cursor B forward one position at a time until it reaches the last set bit, so
        // cursorPos[1] ends as that position's linear index. The target must lie within slotSizesB'
        // slot sizes, because moveColumnB returns 0 without moving at the end and this loop would
        // not finish.
        while(this.columnB < lastColB || this.bitB < lastBitB) {
            moveColumnB((byte)1);
        }

        while(this.columnC < lastColC || this.bitC < lastBitC) {
            moveColumnC((byte)1);
        }

    }
    /**
     * Prepares the loadout screen's tiles and images. In a network game every ship is unlocked,
     * except that the joiner loses the host's ship and moves off it when the host took column 0.
     */
    private void initGame() {
        initSlots();

        this.rowTiles = new short[6];
        for(int i = 0; i < 6; i += 2) {
            this.rowTiles[i] = 68;
            this.rowTiles[i+1] = 69;
        }

        this.activeColumn = 0;
        this.lastColumn = 0;
        this.groupScrollY = this.scrollDelta = this.lastStep = 0;

        if(this.twoPlayer) {
            this.unlocksA[0] = 7;
            this.unlocksA[1] = 7;
            this.unlocksA[2] = 7;

            if ((this.connectionState & (1 << 16)) != 0){
                this.unlocksA[this.connection.peerTags[0][0]] = 0;

                if(this.connection.peerTags[0][0] == 0){
                    moveActiveColumn((byte)1);
                }
            }
        }

        markImageUsed(55);
        markImageUsed(72);
        markImageUsed(68);
        markImageUsed(69);
        markImageUsed(77);
        markImageUsed(78);
        markImageUsed(67);
        markImageUsed(70);
        markImageUsed(71);
        markImageUsed(75);
        loadMenuImages();

    }

    /**
     * Only a nonzero argument swaps; lastStep is cleared afterwards.
     */
    private void toggleTile(byte b) {
        if(b != 0){
            int pos = this.activeColumn * 2;

            // Swap the two tile images of the active row
            if(this.rowTiles[pos] == 68) {
                this.rowTiles[pos] = 69;
                this.rowTiles[pos+1] = 68;
            } else {
                this.rowTiles[pos] = 68;
                this.rowTiles[pos+1] = 69;
            }

            this.lastStep = 0;
        }
    }

    /**
     * Moves cursor A by dir through positions, crossing slots at their ends; returns dir when it
     * moved and 0 when blocked. With slotSizesA {1, 1, 1} every step changes column.
     */
    private byte moveColumnA(byte dir) {
        if(dir == 1) {
            if(this.bitA < slotSizesA[this.columnA] - 1) {
                ++this.bitA;
                ++this.cursorPos[0];
                return dir;
            } else if(this.columnA < this.slotImagesA.length - 1) {
                ++this.columnA;
                ++this.cursorPos[0];
                this.bitA = 0;
                return dir;
            }
        } else if(dir == -1) {
            if(this.bitA > 0) {
                --this.bitA;
                --this.cursorPos[0];
                return dir;
            }

            if(this.columnA > 0) {
                --this.columnA;
                --this.cursorPos[0];
                this.bitA = (byte)(slotSizesA[this.columnA] - 1);
                return dir;
            }
        }
        return 0;
    }

    /**
     * Same stepping as moveColumnA for group B, sized by slotSizesB.
     */
    private byte moveColumnB(byte dir) {
    	if(dir == 1) {
            if(this.bitB < slotSizesB[this.columnB] - 1) {
                ++this.bitB;
                ++this.cursorPos[1];
                return dir;
            } else {
            	if(this.columnB < this.slotImagesB.length - 1) {
            		++this.columnB;
                    ++this.cursorPos[1];
            		this.bitB = 0;
            		return dir;
            	}
            }
        } else {
        	if(dir == -1) {
        		if(this.bitB > 0) {
        			--this.bitB;
        			--this.cursorPos[1];
        			return dir;
        		}

        		if(this.columnB > 0) {
        			--this.columnB;
        			--this.cursorPos[1];
        			this.bitB = (byte)(slotSizesB[this.columnB] - 1);
        			return dir;
        		}
        	}
        }
        return 0;
    }

    /**
     * Same stepping for group C, sized by slotSizesC.
     */
    private byte moveColumnC(byte dir) {
    	if(dir == 1) {
            if(this.bitC < slotSizesC[this.columnC] - 1) {
                ++this.bitC;
                ++this.cursorPos[2];
                return dir;
            } else {
            	if(this.columnC < this.slotImagesC.length - 1) {
            		++this.columnC;
                    ++this.cursorPos[2];
            		this.bitC = 0;
            		return dir;
            	}
            }
        } else {
        	if(dir == -1) {
        		if(this.bitC > 0) {
        			--this.bitC;
        			--this.cursorPos[2];
        			return dir;
        		}

        		if(this.columnC > 0) {
        			--this.columnC;
        			--this.cursorPos[2];
        			this.bitC = (byte)(slotSizesC[this.columnC] - 1);
        			return dir;
        		}
        	}
        }

    	return 0;
	}

    private void moveActiveColumn(byte dir) {
    	if(this.activeColumn == 0) {
    	    // lastStep keeps the step result, so 0 records a blocked move; an activeColumn outside 0
    	    // to 2 leaves it unchanged.
    	    this.lastStep = moveColumnA(dir);
    	} else {
    		if(this.activeColumn == 1) {
    			this.lastStep = moveColumnB(dir);
    		} else {
    			if(this.activeColumn == 2) {
    				this.lastStep = moveColumnC(dir);
    			}
    		}
    	}
	}

    /**
     * Slides groupScrollY 3 pixels per call toward 80 pixels per group, the spacing of the slot rows
     * at y 28, 108 and 188, and snaps once within 3. From 80 toward 160 it reaches 158, then snaps
     * to 160, stops and records lastColumn.
     */
    private void updateScroll() {
        // Scrolling
        if(this.scrollDelta == 1) {
            if(this.groupScrollY < 80 * this.activeColumn - 3) {
                this.groupScrollY += 3;
            } else {
                this.groupScrollY = (short)(80 * this.activeColumn);
                this.scrollDelta = 0;
                this.lastColumn = this.activeColumn;
            }
        } else if(this.scrollDelta == -1) {
            if(this.groupScrollY > 80 * this.activeColumn + 3) {
                this.groupScrollY -= 3;
            } else {
                this.groupScrollY = (short)(80 * this.activeColumn);
                this.scrollDelta = 0;
                this.lastColumn = this.activeColumn;
            }
        }

    }

    /**
     * Draws slot col of group A in its row; a slot with several positions shows row + 1 stacked
     * marks, and a locked position gets overlay 76.
     */
    private void drawSlotA(Graphics g, int col, int row) {
        drawImageFrame(g, this.slotImagesA[col], 91, 28, 0);
        if(slotSizesA[col] > 1) {
            this.drawStackedTiles(g, row + 1, (byte)0);
        }

        // Inactive tile
        if((unlocksA[col] & 1 << row) == 0) {
            drawImageFrame(g, 76, 91, 28, 0);
        }

    }

    private void drawSlotB(Graphics g, int a, int b) {
    	drawImageFrame(g, this.slotImagesB[a], 91, 108, 0);
    	if(slotSizesB[a] > 1) {
    		this.drawStackedTiles(g, b + 1, (byte)1);
    	}

    	// Inactive tile
        if((unlocksB[a] & 1 << b) == 0) {
            drawImageFrame(g, 76, 91, 108, 0);
        }

    }

    private void drawSlotC(Graphics g, int a, int b) {
    	drawImageFrame(g, this.slotImagesC[a], 91, 188, 0);
    	if(slotSizesC[a] > 1) {
    		this.drawStackedTiles(g, b + 1, (byte)2);
    	}

    	// Inactive tile
        if((unlocksC[a] & 1 << b) == 0) {
            drawImageFrame(g, 76, 91, 188, 0);
        }

    }

    /**
     * Stacks len marks 13 pixels apart at x 143 in the row of group row.
     */
    private void drawStackedTiles(Graphics g, int len, byte row) {
        int yPos = 28 + 80 * row;

        for(int s1 = 0; s1 < len; ++s1) {
            drawImageFrame(g, 67, 143, yPos + 13 * s1, 0);
        }

    }

    /**
     * gridLineCoords is read as four x,y pairs: the first two start 60-pixel horizontal lines, the
     * last two 60-pixel vertical lines, all shifted 80 pixels per group.
     */
    private void drawGridLines(Graphics g, byte row) {
    	int offset = 80 * row;
    	g.setColor(255, 198, 0);

    	for(int idx = 0; idx < 3; idx += 2) {
            g.drawLine(this.gridLineCoords[idx], this.gridLineCoords[idx+1] + offset, this.gridLineCoords[idx] + 60, this.gridLineCoords[idx+1] + offset);
        }

    	for(int idx = 4; idx < 7; idx += 2) {
            g.drawLine(this.gridLineCoords[idx], this.gridLineCoords[idx+1] + offset, this.gridLineCoords[idx], this.gridLineCoords[idx+1] + 60 + offset);
        }

    }
    /**
     * Side buttons at the edges and the arrows, offset by height.
     */
    private void drawTileColumn(Graphics g, int height) {
    	drawImageFrame(g, 77, 0, this.buttonY + height, 0);
        drawImageFrame(g, 78, 192, this.buttonY + height, 0);
        drawArrows(g, height);
    }

    /**
     * Two tiles per group, 104 pixels apart, in rows 80 pixels apart.
     */
    private void drawTiles(Graphics g) {
        for(int s1 = 0; s1 < 6; s1 += 2) {
            drawImageFrame(g, rowTiles[s1], tileX, tileY + 80 * s1 / 2, 0);
            drawImageFrame(g, rowTiles[s1+1], tileX + 104, tileY + 80 * s1 / 2, 0);
        }
    }

    private void drawScrollArrow(Graphics g) {
        if(this.scrollDelta != 0) {
        	// groupScrollY moves by 3 per frame while scrolling, so the frame advances 0, 1, 2 each
        	// step; 84 gives 28 % 3 = 1.
        	drawImageFrame(g, 73, 117, 262, this.groupScrollY / 3 % 3);
        } else {
            drawImageFrame(g, 73, 117, 262, 0);
        }
    }

    private void drawArrows(Graphics g, int height) {
        if(this.scrollDelta == 0) {
            // arrowSlide slides the arrows from -(width - 1) up to 26 + width - 2 inside the clip
            // windows, then wraps; arrows animate only while no scroll runs.
            if(this.arrowSlide < 26 + dataTable[70][2] - 2) {
                ++this.arrowSlide;
            } else {
                this.arrowSlide = (short)(-(dataTable[70][2] - 1));
            }

            if(this.cursorPos[this.activeColumn] > 0) {
                g.setClip(10, this.arrowY + height, 29, dataTable[70][3]);
                g.drawImage( (Image)images[70], this.leftArrowX - this.arrowSlide, this.arrowY + height, 20);
            }

            if(this.cursorPos[this.activeColumn] < this.positionCounts[this.activeColumn] - 1) {
                g.setClip(201, this.arrowY + height, 30, dataTable[70][3]);
                g.drawImage( (Image)images[71], this.rightArrowX + this.arrowSlide, this.arrowY + height, 20);
            }
       }
    }

    /**
     * Scrolls image 75 through a 25-pixel window at 109, 8 and wraps it.
     */
    private void drawBanner(Graphics g) {
        g.setClip(109, 8, 25, dataTable[75][3]);
        if(this.bannerSlide < 25 + dataTable[75][2]) {
            ++this.bannerSlide;
        } else {
            this.bannerSlide = (short)(-(dataTable[75][2] - 1));
        }

        g.drawImage( (Image)images[75], 109 + this.bannerSlide, 8, 20);
    }


    /**
     * sparkleTimer counts a sparkle down; 30 means idle. A sparkle starts at 25, drops by 5 each
     * frame and brightens as grey 192 minus the counter (167, 172 ... 192). At 5 and 0 it also
     * lights neighbour pixels, diagonals on odd and the four sides on even values; the frame after
     * 0 resets it to 30.
     */
    private void drawSparkle(Graphics g) {
        if(this.sparkleTimer != 30) {
            if(this.sparkleTimer > 0) {
                this.sparkleTimer -= 5;
                g.setColor(192 - this.sparkleTimer, 192 - this.sparkleTimer, 192 - this.sparkleTimer);
                g.drawLine(this.sparkleX, this.sparkleY, this.sparkleX, this.sparkleY);
                if(this.sparkleTimer < 10) {
                	g.setColor( 162, 162, 162);
                	if(this.sparkleTimer % 2 == 0) {
                		g.drawLine(this.sparkleX - 1, this.sparkleY, this.sparkleX - 1, this.sparkleY);
                		g.drawLine(this.sparkleX + 1, this.sparkleY, this.sparkleX + 1, this.sparkleY);
                		g.drawLine(this.sparkleX, this.sparkleY - 1, this.sparkleX, this.sparkleY - 1);
                		g.drawLine(this.sparkleX, this.sparkleY + 1, this.sparkleX, this.sparkleY + 1);
                	} else {
                		g.drawLine(this.sparkleX - 1, this.sparkleY - 1, this.sparkleX - 1, this.sparkleY - 1);
                		g.drawLine(this.sparkleX + 1, this.sparkleY - 1, this.sparkleX + 1, this.sparkleY - 1);
                		g.drawLine(this.sparkleX - 1, this.sparkleY + 1, this.sparkleX - 1, this.sparkleY + 1);
                		g.drawLine(this.sparkleX + 1, this.sparkleY + 1, this.sparkleX + 1, this.sparkleY + 1);
                	}

                }
            } else {
                this.sparkleTimer = 30;
            }
        } else {
            // Occasionally start a new sparkle at a random spot
            switch(randomRange(0, 50)) {
                case 1:
                    this.sparkleX = randomRange(0, 114);
                    this.sparkleY = randomRange(96, 119);
                    this.sparkleTimer -= 5;
                    g.setColor(192 - this.sparkleTimer, 192 - this.sparkleTimer, 192 - this.sparkleTimer);
                    g.drawLine(this.sparkleX, this.sparkleY, this.sparkleX, this.sparkleY);
                    break;
                case 5:
                    this.sparkleX = randomRange(123, 239);
                    this.sparkleY = randomRange(41, 118);
                    this.sparkleTimer -= 5;
                    g.setColor(192 - this.sparkleTimer, 192 - this.sparkleTimer, 192 - this.sparkleTimer);
                    g.drawLine(this.sparkleX, this.sparkleY, this.sparkleX, this.sparkleY);
            }
        }
    }

    /**
     * Draw order sets layering: the sparkle sits on the background and under image 72. Grid lines
     * follow lastColumn, the settled group, while the side buttons follow the live groupScrollY.
     */
    private void drawSlotsView(Graphics g, int height) {
    	// Background
    	drawImageFrame(g, 55, 0, 0, 0);
    	drawSparkle(g);
    	drawImageFrame(g, 72, 49, 0, 0);

        // Grid lines
    	drawGridLines(g, (byte)height);

    	drawTileColumn(g, this.groupScrollY);

    	drawTiles(g);

    	drawSlotA(g, columnA, bitA);
        drawSlotB(g, columnB, bitB);
        drawSlotC(g, columnC, bitC);

        // Scroll arrow
        drawScrollArrow(g);

        drawBanner(g);

    	// Footer
        drawFooter(g);
    }

    /**
     * Grid lines follow the group the view last settled on.
     */
    public void drawGameScreen(Graphics g) {
        drawSlotsView(g, this.lastColumn);
    }

    /**
     * Makes a new board. In phase 0 each row gets the same random number (4 to 7) of distinct
     * cells set to 10; other phases leave zeros for readGrid to fill. Results are cleared.
     */
    private void initGrid() {
        this.grid = new byte[this.gridRows][this.gridColumns];
        if(this.phase == 0) {
            int perRow = randomRange(4, 7);

            for(int row = 0; row < this.gridRows; ++row) {
                for(int col = 0; col < this.gridColumns; ++col) {
                    this.grid[row][col] = 0;
                }
            }

            // Mark a random number of distinct cells in each row
            for(int row = 0; row < this.gridRows; ++row) {
                for(int placed = 0; placed < perRow;) {
                    int col = randomRange(0, this.gridColumns-1);
                    if(this.grid[row][col] != 10) {
                        this.grid[row][col] = 10;
                        ++placed;
                    }
                }
            }
        }

        this.areaResult = 0;
        this.stageResult = 0;
    }

    /**
     * Counts both sides and returns 1 when no cell is below 10, 2 when none is at 10 or more, and
     * 0 otherwise.
     */
    private int checkGridState() {
        // countA = cells with value >= 10, countB = the rest
        this.countA = 0;
        this.countB = 0;

        for(int st = 0; st < this.gridRows; ++st) {
            for(int s = 0; s < this.gridColumns; ++s) {
                if(this.grid[st][s] >= 10) {
                	++this.countA;
                } else {
                	++this.countB;
                }
            }
        }

        if(this.countB == 0) {
            return 1;
        } else if(this.countA == 0) {
            return 2;
        }

        return 0;
    }

    /**
     * True for 11 and up.
     */
    private boolean isLargeValue(byte value) {
        return value < 11 ? false : true;
    }

    /**
     * Cell to pixel: boardX 20, cell pitch 22 and column 3 give 86, and toCellX turns 86 back into
     * 3.
     */
    private void computeBoardX() {
        this.boardCursorX = this.boardX + this.cellWidth * this.pickedColumn;
    }

    private void computeBoardY() {
        this.boardCursorY = this.boardY + this.cellHeight * this.pickedRow;
    }

    private int toCellX(int val) {
        return (val - this.boardX) / this.cellWidth;
    }

    private int toCellY(int val) {
        return (val - this.boardY) / this.cellHeight;
    }

    private byte getCols() {
        return this.gridColumns;
    }

    private byte getRows() {
        return this.gridRows;
    }

    /**
     * Uses one frame of the wait per call; returns true while waiting.
     */
    private boolean tickCooldown() {
        if(this.blinkTick > 0) {
            --this.blinkTick;
            return true;
        } else {
            return false;
        }
    }

    /**
     * The board must be 1 to 10 cells each way, the size of the loops and grids here.
     */
    private boolean isValidBoardSize() {
        if(this.gridRows > 0 && this.gridRows <= 10) {
            if(this.gridColumns > 0 && this.gridColumns <= 10) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Centres the columns: 10 cells 20 pixels wide give (240 - 200 - 11) / 2 = 14.
     */
    private void layoutBoard() {
        this.boardX = (240 - gridColumns*dataTable[BOARD_CELL][2] - gridColumns - 1) / 2;
        this.boardY = 141;
        this.boardRight = boardX + (gridColumns-1)*cellHeight;
        this.boardBottom = boardY + (gridRows-1)*cellHeight;
        resetDrag();
    }

    /**
     * Cell pitch is the cell frame plus 2 pixels; the board images are marked for the caller to
     * load.
     */
    private void initBoardLayout() {
        this.cellWidth  = dataTable[BOARD_CELL][2] + 2;
        this.cellHeight = dataTable[BOARD_CELL][3] + 2;
        markImageUsed(55);
        markImageUsed(BLANK_CELL);
        markImageUsed(BOARD_CELL);
        markImageUsed(SELECTOR_IMAGE);
        markImageUsed(56);
        markImageUsed(78);
        layoutBoard();
        loadMenuImages();
    }

    private void resetDrag() {
        // Reads pickedRow and pickedColumn before they are cleared below; with no cell selected the
        // cursor returns to the board origin.
        if(this.pickedRow != -1) {
            computeBoardX();
            computeBoardY();
            this.stageResult = 0;
        } else {
            this.boardCursorX = this.boardX;
            this.boardCursorY = this.boardY;
        }
        this.pickedRow = this.pickedColumn = -1;
    }

    /**
     * Marks the footer images drawFooter uses.
     */
    private void loadMenuImages() {
        markImageUsed(79);
        markImageUsed(80);
        markImageUsed(81);
        markImageUsed(82);
    }

    /**
     * Three button plates of image 79 along the bottom, left, centre and right, each with an icon
     * 17 pixels in, centred vertically.
     */
    private void drawFooter(Graphics g) {
        drawImageFrame(g, 79, 0, 320 - (dataTable[79])[3], 0);
        drawImageFrame(g, 82, 17, 320 - (dataTable[79])[3] + ((dataTable[79])[3] - (dataTable[82])[3]) / 2, 0);
        drawImageFrame(g, 79, (dataTable[79])[2] + (240 - (dataTable[79])[2]*3) / 2, 320 - (dataTable[79])[3], 0);
        drawImageFrame(g, 81, (dataTable[79])[2] + (240 - (dataTable[79])[2]*3) / 2 + 17, 320 - (dataTable[79])[3] + ((dataTable[79])[3] - (dataTable[82])[3]) / 2, 0);
        drawImageFrame(g, 79, 240 - (240 - (dataTable[79])[2]*3) / 2 - 2, 320 - (dataTable[79])[3], 0);
        drawImageFrame(g, 80, 240 - (240 - (dataTable[79])[2]*3) / 2 + 17 - 2, 320 - (dataTable[79])[3] + ((dataTable[79])[3] - (dataTable[82])[3]) / 2, 0);
    }

    /**
     * The cursor's column and row numbers, drawn as frames of image 56.
     */
    private void drawCursorX(Graphics g) {
        int tx = this.toCellX(this.boardCursorX);
        drawImageFrame(g, 56, 200, 85, tx);
    }

    private void drawCursorY(Graphics g) {
        int ty = this.toCellY(this.boardCursorY);
        drawImageFrame(g, 56, 214, 85, ty);
    }

    private void drawCursor(Graphics g) {
        drawImageFrame(g, 78, 191, 78, 0);

        drawCursorX(g);
        drawCursorY(g);
    }

    /**
     * Image ids for the board and the turn state the selector hides in.
     */
    private final int SELECTOR_IMAGE = 54;
    private final int BOARD_CELL = 53;
    private final int BLANK_CELL = 52;
    private final byte STATE_GAME = 9;

    /**
     * Marks along the four board edges, one per column and row; the cursor's column is lit green
     * above and below, and its row orange left and right.
     */
    private void drawCellBorders(Graphics g) {
        int cursorRow = toCellY(this.boardCursorY);
        int cursorCol = toCellX(this.boardCursorX);
        // Centres a 3-pixel mark on a cell of width dataTable[BOARD_CELL][2]; a 20-pixel cell gives (20 -
        // 3) / 2 = 8.
        int iOffset = (dataTable[BOARD_CELL][2] - 3) / 2;
        for (int i = 0; i < this.gridRows; i++) {
            for (int j = 0; j < this.gridColumns; j++) {
                if (i == 0) {
                    if (i == 0 && j == cursorCol) {
                        g.setColor(180, 255, 0);
                        g.fillRect((this.boardX + (this.cellWidth * j) + iOffset) , (this.boardY - 5) - 2, 3, 5);
                    } else {
                        g.setColor(0, 0, 0);
                        g.fillRect((this.boardX + (this.cellWidth * j) + iOffset) , (this.boardY - 5) - 2, 3, 5);
                    }
                }
                if (i == this.gridRows - 1) {
                    if (i == this.gridRows - 1 && j == cursorCol) {
                        g.setColor(180, 255, 0);
                        g.fillRect((this.boardX + (this.cellWidth * j) + iOffset) , this.boardBottom + this.cellHeight, 3, 5);
                    } else {
                        g.setColor(0, 0, 0);
                        g.fillRect((this.boardX + (this.cellWidth * j) + iOffset), this.boardBottom + this.cellHeight, 3, 5);
                    }
                }
                if (j == 0) {
                    if (j == 0 && i == cursorRow) {
                        g.setColor(255, 180, 0);
                        g.fillRect((this.boardX - 5) - 2, (this.boardY + (this.cellHeight * i) + iOffset) , 5, 3);
                    } else {
                        g.setColor(0, 0, 0);
                        g.fillRect((this.boardX - 5) - 2 , (this.boardY + (this.cellHeight * i) + iOffset) , 5, 3);
                    }
                }
                if (j == this.gridColumns - 1) {
                    if (j == this.gridColumns - 1 && i == cursorRow) {
                        g.setColor(255, 180, 0);
                        g.fillRect(this.boardRight + this.cellWidth, (this.boardY + (this.cellHeight * i) + iOffset) , 5, 3);
                    } else {
                        g.setColor(0, 0, 0);
                        g.fillRect(this.boardRight + this.cellWidth, (this.boardY + (this.cellHeight * i) + iOffset), 5, 3);
                    }
                }
            }
        }
    }

    /**
     * During turns the selector is hidden; without its image a rectangle stands in.
     */
    private void drawSelector(Graphics g) {
        if (gameMode != STATE_GAME) {
            if (images[SELECTOR_IMAGE] == null) {
                g.setColor(246, 206, 10);
                g.drawRect(this.boardCursorX - 2, this.boardCursorY - 2, this.cellWidth + 2, this.cellHeight + 2);
                return;
            }
            drawImageFrame(g, SELECTOR_IMAGE, this.boardCursorX-2, this.boardCursorY-2, 0);
        }
    }

    /**
     * Draws every cell by side, the blinking picked cell in state 7, then the selector, edge marks
     * and cursor numbers.
     */
    private void drawBoard(Graphics g) {
        if (!isValidBoardSize()) {
            return;
        }
        for (int i = 0; i < this.gridRows; i++) {
            for (int j = 0; j < this.gridColumns; j++) {
                if (this.grid[i][j] < 10) {
                    drawImageFrame(g, BOARD_CELL, this.boardX + (this.cellWidth * j), this.boardY + (this.cellHeight * i), 0);
                } else if (this.grid[i][j] >= 10) {
                    drawImageFrame(g, BLANK_CELL, this.boardX + (this.cellWidth * j), this.boardY + (this.cellHeight * i), 0);
                }
            }
        }
        if (gameMode == 7 && this.pickedRow > -1) {
            drawPickedCell(g);
        }
        drawSelector(g);
        drawCellBorders(g);
        drawCursor(g);
    }

    /**
     * Alternates each frame of the wait between the cell image and a solid 0x00FFFF square.
     */
    private void drawPickedCell(Graphics g) {
        int tileId;
        if (this.grid[this.pickedRow][this.pickedColumn] >= 10) {
            tileId = BLANK_CELL;
        } else {
            tileId = BOARD_CELL;
        }
        if (this.blinkTick % 2 == 0) {
            drawImageFrame(g, tileId, this.boardX + (this.cellWidth * this.pickedColumn), this.boardY + (this.cellHeight * this.pickedRow), 0);
            return;
        }
        g.setColor(65535);
        g.fillRect(this.boardX + (this.cellWidth * this.pickedColumn), this.boardY + (this.cellHeight * this.pickedRow), dataTable[BOARD_CELL][2], dataTable[BOARD_CELL][3]);
    }

    /**
     * Board screen layers: background, sparkle, board and footer.
     */
    private void drawGame(Graphics g) {
        drawImageFrame(g, 55, 0, 0, 0);
        drawSparkle(g);
        drawBoard(g);
        drawFooter(g);
    }

    /**
     * Gives every cell the number of opposite-side cells in its 3 by 3 block, plus 10 for cells at
     * 10 or more; a cell of 10 with three neighbours below 10 becomes 13. Values stay on their
     * side, 0 to 8 or 10 to 18.
     */
    public void smoothCells() {
        int i;
        int self;
        byte[][] _all = new byte[this.gridRows][this.gridColumns];
        try {
            for (i = 0; i < 2; i++) {
                for (self = 0; self < this.gridRows; self++) {
                    for (int j = 0; j < this.gridColumns; j++) {
                        _all[self][j] = countNeighbors(self, j, this.grid[self][j]);
                    }
                }
            }
            this.grid = _all;
        } catch (Exception e) {
        }
    }

    /**
     * Returns the 3 by 3 block around a cell clamped to the board: row 0 gives rows 0 and 1.
     */
    public byte[] neighborCoords(int a, int b) {
        int i0;
        int i1;
        int j0;
        int j1;
        byte[] coords = new byte[4];
        if (a == 0) {
            i0 = a;
            i1 = a + 1;
        } else if (a == this.gridRows - 1) {
            i0 = a - 1;
            i1 = a;
        } else {
            i0 = a - 1;
            i1 = a + 1;
        }
        if (b == 0) {
            j0 = b;
            j1 = b + 1;
        } else if (b == this.gridColumns - 1) {
            j0 = b - 1;
            j1 = b;
        } else {
            j0 = b - 1;
            j1 = b + 1;
        }
        coords[0] = (byte) i0;
        coords[1] = (byte) i1;
        coords[2] = (byte) j0;
        coords[3] = (byte) j1;
        return coords;

    }

    /**
     * Counts cells of the other side in the block; the cell itself is never counted, so the most
     * is 8.
     */
    public byte countNeighbors(int a, int b, int val) {
        int i;
        int j;
        byte count = 0;
        int offset = 0;
        if (val >= 10) {
            offset = 10;
        } else if (val < 10) {
            offset =  0;
        }
        byte[] coords = neighborCoords(a, b);
        byte i0 = coords[0];
        byte i1 = coords[1];
        byte j0 = coords[2];
        byte j1 = coords[3];
        int i2 = i0;
        while (i2 <= i1) {
            i = j0;
            while (true) {
                j = i;
                if (j > j1) {
                    break;
                }
                if (val >= 10) {
                    if (this.grid[i2][j] < 10) {
                        count++;
                    }
                } else if (val < 10 && this.grid[i2][j] >= 10) {
                    count++;
                }
                i = j + 1;
            }
            i2++;
        }
        return (byte) (count + offset);
    }

    /**
     * Divides the larger count by the smaller, using 1 when the smaller is 0, and sets the other
     * side to 1. countA 30 and countB 4 give ratioA 7 and ratioB 1. A ratio above 10 selects
     * hoursPerUnit 2, which elapsedDays uses as its unit in hours.
     */
    public void computeRatios() {
        byte ratio;
        if (this.countA > this.countB) {
            this.ratioA =  (byte) (this.countA / (this.countB > 0 ? this.countB :  (byte) 1));
            ratio = this.ratioA;
            this.ratioB =  1;
        } else {
            byte ratio2 =  (byte) (this.countB / (this.countA > 0 ? this.countA :  (byte) 1));
            this.ratioB = ratio2;
            ratio = ratio2;
            this.ratioA =  1;
        }
        if (ratio > 10) {
            this.hoursPerUnit =  2;
        } else {
            this.hoursPerUnit =  1;
        }
    }

    /**
     * Returns false once, when more than 70 hours have passed since the saved time, and sets
     * audioOn; otherwise true.
     */
    public boolean checkTimeout() {
        if (!audioOn) {
            if (((System.currentTimeMillis() - this.startTime) / 3600000L) > 70L) {
                audioOn = true;
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Hours since the save in units of unitHours; past 12 units it returns whole days of units. 50
     * hours with unit 1 give 2, and with unit 2, 25 units give 1.
     */
    public int elapsedDays( byte unitHours) {
        short days =  (short) ((int) ((System.currentTimeMillis() - this.startTime) / (3600000 * unitHours)));
        if ( (short) (days - 12) > 0) {
            return days / 24;
        }
        return 0;
    }

    /**
     * Prepares the turns due since the last save: smooths the board, computes the ratios and the
     * days elapsed, and sets movesLeft and the order and share of the two sides.
     */
    public void startGame() {
        this.turnsStarted = true;
        this.turnStep =  0;
        // checkGridState runs before computeRatios, which reads countA and countB. computeRatios
        // must run before elapsedDays, which takes hoursPerUnit.
        checkGridState();
        smoothCells();
        computeRatios();
        int days = elapsedDays(this.hoursPerUnit);
        byte extra = 0;
        int first;
        // With days 1, movesLeft is 1 and the first side is fixed; placePair then skips the
        // random contest and records the picked cell.
        if (days == 1) {
            this.movesLeft = days;
            first =  1;
        } else {
            // ratioA 7, ratioB 1 and days 3 give extra 1 and movesLeft 24. If first is 1,
            // firstSideTurns is then 8 and secondSideTurns is 1 / 2 = 0. Days 0 leaves movesLeft at 0,
            // so stepTurn places nothing.
            extra =  (byte) ((days / 11) + 1);
            this.movesLeft = ((this.ratioA + this.ratioB) * days);
            first = randomRange(0, 1);
        }
        if (first == 1) {
            this.firstSideTurns = (byte) (this.ratioA + extra);
            this.secondSideTurns = (byte) (this.ratioB / (extra + 1));
             this.firstSide = 10;
             this.secondSide = 0;
        } else {
            this.firstSideTurns = (byte) (this.ratioB / (extra + 1));
            this.secondSideTurns = (byte) (this.ratioA + extra);
             this.firstSide = 0;
             this.secondSide = 10;
        }
    }

    public void stepTurn() {
        checkGridState();
        int turnType = -1;
        if (this.countA == 0) {
            finish(10);
        } else if (this.countB == 0) {
            finish(0);
        } else if (this.movesLeft <= 0) {
            // no turns left
        } else {
            // turnStep counts turns in a cycle. The first firstSideTurns turns place for firstSide's
            // side and the next secondSideTurns for secondSide's side. The wrap sets -1 and the
            // increment below brings it to 0, so that turn places nothing. movesLeft is not
            // decremented here.
            if (this.turnStep < this.firstSideTurns) {
                turnType = this.firstSide;
                placePair(turnType);
            } else if (this.turnStep < this.firstSideTurns + this.secondSideTurns) {
                turnType = this.secondSide;
                placePair(turnType);
            } else {
             this.turnStep =  -1;
            }
            this.turnStep =  (byte) (this.turnStep + 1);
        }
    }

    /**
     * One placement for side p: the side's cell with the fewest opposite neighbours and, next to
     * it, the other side's cell with the most. When countA is above 10 and this is not the last
     * turn a die decides which side both cells join; with values 12 and 5 the die runs 1 to 7, and
     * p 10 takes both when it shows 5 or less. Otherwise both become 10. With no cell of side p
     * the board ends in that side's favour.
     */
    public void placePair(int p) {
        int g1;
        int g2;
        byte counter = 0;
        if (p == 10) {
            g1 = 10;
            g2 = 0;
        } else if (p == 0) {
            g1 = 0;
            g2 = 10;
        } else {
            byte g22 =  0;
            g2 = g22;
            g1 = g22;
        }
        byte[] ret1 = findCell(g1,  0, this.gridRows - 1, 0, this.gridColumns - 1, 1);
        if (ret1[2] == 99) {
            finish(g1);
            return;
        }
        byte[] coords = neighborCoords(ret1[0], ret1[1]);
        byte[] ret2 = findCell(g2, coords[0], coords[1], coords[2], coords[3], -1);
        if (isLargeValue(this.countA) && this.movesLeft != 1) {
            int die = randomRange(1, (ret2[2] + ret1[2]) - 10);
            if (p == 10) {
                if (ret1[2] >= ret2[2]) {
                    if (die <= ret2[2]) {
                        this.grid[ret1[0]][ret1[1]] =  10;
                        this.grid[ret2[0]][ret2[1]] =  10;
                    } else {
                        this.grid[ret1[0]][ret1[1]] =  0;
                        this.grid[ret2[0]][ret2[1]] =  0;
                    }
                } else if (die <= ret1[2]) {
                    this.grid[ret2[0]][ret2[1]] =  0;
                    this.grid[ret1[0]][ret1[1]] =  0;
                } else {
                    this.grid[ret2[0]][ret2[1]] =  10;
                    this.grid[ret1[0]][ret1[1]] =  10;
                }
            } else if (p == 0) {
                if (ret1[2] >= ret2[2]) {
                    if (die <= ret2[2]) {
                        this.grid[ret1[0]][ret1[1]] =  0;
                        this.grid[ret2[0]][ret2[1]] =  0;
                    } else {
                        this.grid[ret1[0]][ret1[1]] =  10;
                        this.grid[ret2[0]][ret2[1]] =  10;
                    }
                } else if (die <= ret1[2]) {
                    this.grid[ret2[0]][ret2[1]] =  10;
                    this.grid[ret1[0]][ret1[1]] =  10;
                } else {
                    this.grid[ret2[0]][ret2[1]] =  0;
                    this.grid[ret1[0]][ret1[1]] =  0;
                }
            }
            smoothCells();
            return;
        }
        this.grid[ret1[0]][ret1[1]] =  10;
        this.grid[ret2[0]][ret2[1]] =  10;
        smoothCells();
        counter =  (byte) (counter + 1);
        // On the last turn the second cell becomes the picked cell.
        if (this.movesLeft == 1) {
            this.pickedRow = ret2[0];
         this.pickedColumn = ret2[1];
         computeBoardX();
            computeBoardY();
        }
   }

    // First pass finds the extreme value in range, second pass marks the cells holding it;
    // one of them is then picked at random.
    public byte[] findCell(int val, int r1, int r2, int c1, int c2, int dir) {
        // Searches rows r1..r2 and columns c1..c2 among smoothed values (1 to 8, or 11 to 18 for
        // val 10 or more). dir 1 looks for the lowest value and -1 for the highest, and one
        // matching cell is picked at random. Returns {row, column, value}, or 99 in every slot
        // when none matches.
        byte[] ret = {99,  99, 99};
        byte[][] _grid = new byte[this.gridRows][this.gridColumns];
        byte count =  0;
        int min;
        int max;
        if (val < 10) {
            min = 1;
         max = 8;
        } else {
            min = 11;
         max = 18;
        }
        byte best;
        if (dir < 0) {
            best = (byte) min;
        } else {
            best = (byte) max;
        }
        for (int pass = 0; pass < 2; pass++) {
            for (int i = r1; i <= r2; i++) {
                for (int j = c1; j <= c2; j++) {
                    if (this.grid[i][j] < min || this.grid[i][j] > max) {
                        if (pass ==  0) {
                            _grid[i][j] = 99;
                        }
                    } else if (this.grid[i][j] <= best && dir ==  1 || this.grid[i][j] >= best && dir ==  -1) {
                        if (pass ==  0) {
                            best = this.grid[i][j];
                        } else if (pass ==  1) {
                            _grid[i][j] = best;
                            count =  (byte) (count + 1);
                        }
                    }
                }
            }
        }
        if (count == 0) {
            return ret;
        }
        byte die = (byte) randomRange(1, count);
        byte i2 =  1;
        for (int i3 = 0; i3 < this.gridRows; i3++) {
            for (int j2 = 0; j2 < this.gridColumns; j2++) {
                if (_grid[i3][j2] == best) {
                    if (die == i2) {
                        ret[0] =  (byte) i3;
                      ret[1] =  (byte) j2;
                      ret[2] = best;
                    }
                    i2 =  (byte) (i2 + 1);
                }
            }
        }
        return ret;
    }

    /**
     * After a round: smooths the board and either ends a decided board or saves everything and
     * moves on to the next board pass (free play leaves, location goes through the GPS wait,
     * otherwise the board). Outside the area the GPS wait follows directly.
     */
    public void processTurn() {
        if (!outsideArea) {
            smoothCells();
            // finish sets areaResult to 1 or 2, so a decided game goes straight to endGame.
            if (this.areaResult == 1 || this.areaResult == 2) {
                endGame();
            } else {
                if (!(this.freePlay || this.demoMode)) {
                    saveRecord(7);
                    saveRecord(5);
                    saveRecord(4);
                    saveRecord(6);
                    if (this.locationEnabled && !hasSavedTrip()) {
                        saveRecord(8);
                    }
                    this.alarmSet = true;
                    this.phase = 1;
                }
                if (this.freePlay) {
                    onCommand(8, false);
                } else if (this.locationEnabled) {
                    startPlay(23, true);
                } else {
                    startPlay(8, true);
                }
            }
        } else {
            startPlay(23, true);
        }
    }

    /**
     * Saves a decided board, clears the turn state, stops the canvas and returns to the main menu.
     */
    public void endGame() {
        if (!outsideArea) {
            if (this.areaResult == 1) {
                saveAllRecords();
            } else if (this.areaResult == 2) {
                saveAllRecords();
            }
        }
        this.phase = 0;
        this.movesLeft = 0;
        this.canvas.rendering = false;
        this.canvas.looping = false;
        this.canvas = null;
        startScreen(4);
    }

    public void finish(int winner) {
        // Winner 0 maps to areaResult 1 and any other winner to 2; processTurn treats both as
        // game over.
        if (winner == 0) {
            // The result screen (state 4) is entered and everything saved.
            this.areaResult = 1;
        } else {
            this.areaResult = 2;
        }
        setGameMode(4);
        saveAllRecords();
    }

    // Angles are 16.16 fixed point: 102943 is pi/2, 205887 is pi, 411774 is 2*pi.
    public static void spawnEvent(GameSprite parent, byte series, byte type) {
        // Creates the shots of attack series and type for parent from presets. Player shots go up
        // into effects and other shots down into airObjects, and the parent's fire delay is set
        // from the preset.
        int i;
        int dir;
        Vector _effects;
        if (parent.kind == PLAYER_OBJ) {
            dir = -1;
            _effects = effects;
        } else {
            dir = 1;
            _effects = airObjects;
        }
        if (parent.kind == PLAYER_OBJ) {
            PlayerSprite player = (PlayerSprite) parent;
            // For kind 0, the player's shotsFired grows by the wave's shot count.
            player.shotsFired += presets[series][type][1];
        }
        switch (series) {
            // A fan of shots spread evenly over a half turn; 3 shots fly right, straight ahead and
            // left. The count must be at least 2.
            case 0:
                for (i = 0; i < presets[series][type][1]; i++) {
                    Effect b2 = (Effect) createObjectInto(presets[series][type][0], _effects);
                    b2.flags |= 0x10;
                    b2.extraData = presets[series][type][5];
                    b2.screenX = parent.screenX+ ((parent.width - b2.width) / 2);
                    b2.screenY = parent.screenY + ((parent.height - b2.height) / 2);
                    b2.owner = parent;
                    b2.fixedX = b2.screenX << 16;
                    b2.fixedY = b2.screenY << 16;
                    b2.velX = sin(102943 + 205887 / (presets[series][type][1] - 1) * i) * presets[series][type][2];
                    b2.velY = sin(205887 / (presets[series][type][1] - 1) * i) * presets[series][type][2] * dir;
                   parent.fireDelay = (byte) presets[series][type][3];
                }
                break;
            // Homing shots handed the on-screen targets nearest first, in turn.
            case 1:
                Vector pCharacters = new Vector();
                Vector filterCharacter;
                if (parent.kind == PLAYER_OBJ) {
                    collectByKind(enemies, pCharacters, 1, true);
                    filterCharacter = filterInRect(pCharacters, scrollX, 0, 240, 320);
                } else {
                    filterCharacter = filterInRect(entities, scrollX, 0, 240, 320);
                }
                Vector sorted = sortByDistance(filterCharacter, parent.screenX, parent.screenY);
                int n = 0;
                for (i = 0; i < presets[series][type][1]; i++) {
                    Effect b22 = (Effect) createObjectInto(presets[series][type][0], _effects);
                    b22.flags |= 0x10;
                    b22.extraData = presets[series][type][5];
                    b22.screenX = parent.screenX + ((parent.width - b22.width) / 2);
                    b22.screenY = parent.screenY + (b22.height / 2);
                    b22.owner = parent;
                    b22.speed = (byte) presets[series][type][2];
                   parent.fireDelay = (byte) presets[series][type][3];
                    if (sorted.size() > 0) {
                        b22.target = (GameSprite) sorted.elementAt(n);
                        n++;
                        if (n >= sorted.size()) {
                            n = 0;
                        }
                    }
                }
                break;
            // A beam above the parent, held for holdTime; fixedX holds its offset from the parent.
            case 2:
                Effect b23 = (Effect) createObjectInto(presets[series][type][0], _effects);
                b23.extraData = presets[series][type][5];
                b23.width = 7;
                b23.fixedX = (parent.width - b23.width) / 2;
                b23.screenY = parent.screenY - b23.height;
                b23.owner = parent;
                b23.speed = (byte) (presets[series][type][2] * dir);
               parent.fireDelay = (byte) presets[series][type][3];
                b23.holdTime = presets[series][type][6];
                break;
            // One straight shot from the parent's front edge.
            case 3:
            case 5:
                Effect b24 = (Effect) createObjectInto(presets[series][type][0], _effects);
                b24.flags |= 0x10;
                b24.extraData = presets[series][type][5];
                b24.screenX = parent.screenX + ((parent.width - b24.width) / 2);
                b24.screenY = (parent.screenY - b24.height) + (dir > 0 ? parent.height : 0);
                b24.owner = parent;
                b24.velX = 0;
                b24.velY = (byte) presets[series][type][2] * dir;
               parent.fireDelay = (byte) presets[series][type][3];
                break;
            // count straight shots spread across the parent's width.
            case 4:
                for (i = 0; i < presets[series][type][1]; i++) {
                    Effect b25 = (Effect) createObjectInto(presets[series][type][0], _effects);
                    b25.flags |= 0x10;
                    b25.extraData = presets[series][type][5];
                    b25.screenX = (parent.screenX + ((parent.width / (presets[series][type][1] + 1)) * (i + 1))) - (b25.width / presets[series][type][1]);
                    b25.screenY = (parent.screenY - b25.height) + (dir > 0 ? parent.height : 0);
                    b25.owner = parent;
                    b25.velX = 0;
                    b25.velY = (byte) presets[series][type][2] * dir;
                   parent.fireDelay = (byte) presets[series][type][3];
                }
                break;
            // Shots aimed at the nearest on-screen targets in turn, at speed in 16.16 along the
            // line to each: dx 3, dy 4 and distance 5 scale speed by 3/5 and 4/5.
            case 6:
                Vector vec;
                if (parent.kind == PLAYER_OBJ) {
                    vec = filterInRect(enemies, scrollX, 0, 240, 320);
                } else {
                    vec = filterInRect(entities, scrollX, 0, 240, 320);
                }
                Vector vec2 = sortByDistance(vec, parent.screenX, parent.screenY);
                int v = 0;
                for (i = 0; i < presets[series][type][1]; i++) {
                    Effect b26 = (Effect) createObjectInto(presets[series][type][0], _effects);
                    b26.flags |= 0x10;
                    b26.extraData = presets[series][type][5];
                    b26.screenX = parent.screenX + ((parent.width - b26.width) / 2);
                    b26.screenY = parent.screenY + (b26.height / 2);
                    b26.owner = parent;
                    b26.fixedX = b26.screenX << 16;
                    b26.fixedY = b26.screenY << 16;
                    b26.speed = (byte) presets[series][type][2];
                   parent.fireDelay = (byte) presets[series][type][3];
                    if (vec2.size() > 0) {
                        GameSprite newSprite = (GameSprite) vec2.elementAt(v);
                        v++;
                        if (v >= vec2.size()) {
                            v = 0;
                        }
                        int xDis = newSprite.screenX + (newSprite.width / 2) - ((parent.fixedX >> 16) + parent.width / 2);
                        int yDis = newSprite.screenY + (newSprite.height / 2) - ((parent.fixedY >> 16) + parent.height / 2);
                        int distance = sqrt((xDis * xDis) + (yDis * yDis));
                        // A target centred on the shooter gives no direction: the shot flies as one
                        // without a target.
                        if (distance == 0) xDis = yDis = distance = 1;
                        b26.velX = (b26.speed << 16) / distance * xDis;
                        b26.velY = (b26.speed << 16) / distance * yDis;
                    } else {
                        b26.velX = b26.speed << 16;
                        b26.velY = b26.speed << 16;
                    }
                }
                break;
            // A ring of count shots around a full turn; 16 shots step by 411774 / 16 = 25735.
            case 7:
                for (i = 0; i < presets[series][type][1]; i++) {
                    Effect b27 = (Effect) createObjectInto(presets[series][type][0], _effects);
                    b27.flags |= 0x10;
                    b27.extraData = presets[series][type][5];
                    b27.screenX = parent.screenX + ((parent.width - b27.width) / 2);
                    b27.screenY = parent.screenY + ((parent.height - b27.height) / 2);
                    b27.owner = parent;
                    b27.fixedX = b27.screenX << 16;
                    b27.fixedY = b27.screenY << 16;
                    b27.velX = sin(411774 / presets[series][type][1] * i) * presets[series][type][2];
                    b27.velY = sin(102943 + 411774 / presets[series][type][1] * i) * presets[series][type][2];
                   parent.fireDelay = (byte) presets[series][type][3];
                }
                break;
            default:
                break;
        }
    }

    /**
     * Static accessors that let other classes read and write these private fields.
     */
    static int getNextScreen(GPSShooter shooter) {
        return shooter.nextScreen;
    }

    static boolean setLoading(GPSShooter shooter, boolean value) {
        shooter.loading = value;
        return value;
    }

    static int setNextScreen(GPSShooter shooter, int value) {
        shooter.nextScreen = value;
        return value;
    }

    static void enterState(GPSShooter shooter) {
        shooter.enterState();
    }

    static int getMovesLeft(GPSShooter shooter) {
        return shooter.movesLeft;
    }

    static byte setBlinkTick(GPSShooter shooter, byte value) {
        shooter.blinkTick = value;
        return value;
    }

    static int setMovesLeft(GPSShooter shooter, int value) {
        shooter.movesLeft = value;
        return value;
    }

    static GameScreen getForm(GPSShooter shooter) {
        return shooter.canvas;
    }

    static GameScreen setForm(GPSShooter shooter, GameScreen value) {
        shooter.canvas = value;
        return value;
    }
}
