import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point, driven by the MIDlet lifecycle. It receives commands from screens and from form
 * items, plus callbacks from a LocationProvider. Location callbacks may arrive on a platform
 * thread rather than the one running the game.
 */
public class GPSShooter extends MIDlet implements CommandListener,ItemCommandListener,LocationListener
{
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

private int screenId;
private String[][] labels;
private Vector enemies;
private Vector objects;
private int flags;
public static byte[] languageData;

private GameScreen canvas;

private String message;
private String alertText;
private boolean loading;
private int lastIndex;

public static int gameMode;
public static byte[] settings;
private int frameCounter = 0;

public static GameEngine display;

private Displayable currentDisplayable;
private List menuList;
private Vector items;
private Form form;
private Vector commands;
public boolean gpsActive;

/**
 * -1 until a state is requested. Any value of 0 or more counts as set.
 */
public int pendingState = -1;
BluetoothPeer connection;
int flags2 = 0;
int selectedIndex = -1;
static boolean gameOver = false;

byte currentIndex = 0;
Player2 currentTarget = null;
Player2 previousTarget = null;
byte lastTeam = 0;
byte remoteX = 0;
byte mode = 0;
boolean finished = false;
boolean paused = false;
public byte phase = 0;
public boolean alarmSet = false;
public static boolean audioOn = false;
public static boolean exitRequested = false;

private byte blinkTimer;
private boolean blinkOn;
private int gaugeIndex = -1;
public int accuracy = 0;
public long lastUpdateTime = 0;

boolean locationAvailable;
static boolean gameOver2;
boolean hasTarget;
boolean dirty;
boolean paused2;
boolean blocked;
boolean finished3;
public static int totalScore;

/**
 * Rows are ordered by their second value, which never decreases (14 up to 1015) and repeats in
 * places, such as 164, 226 and 285. The first value always lies between 100 and 109. Keep both
 * properties when adding rows.
 */
int[][] waypoints = {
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

Thread animThread = null;
int pollCounter = -1;

boolean connected;

short cursorX2;
short cursorY;
int blockCount;
public static byte difficulty;

LocationProvider locationProvider;
boolean changed;

double latitude = 0.0;
double longitude = 0.0;
int gpsStatus = 0;

/**
 * Square of the first eccentricity of the WGS84 ellipsoid, the datum of the platform's location
 * coordinates. It equals 2f − f² with f = 1/298.257223563: 0.0067056 − 0.0000112 ≈ 0.0066944.
 * Change it only together with the ellipsoid it belongs to.
 */
double eccentricitySq = 0.006694379990166161;
double degToRad = 0.017444444444444443;
int cellWidth2 = 100;
int cellHeight2 = 100;
int checkpoint = 0;
int maxX = 0;
int lapCount = 0;
int maxY = 0;
int mapX = 0;
int mapY = 0;
int originX = 0;
int originY = 0;
double altitude = 0.0;
double heading = 0.0;
/**
 * True until the first movement has been handled.
 */
boolean firstMove = true;

private byte[][] tileMap;

public static int scrollX;
public static int cameraY;
public static int rowLength;
public static int frameCount;
public static int cellSize;
public static int maxEnemies;

public byte tileSet;
private static String appTitle;

private String[] labels2;

public static Font font;
private int blinkCount;
private int animCount;
private int animStep;
private int iconX;
private int iconY;
private int scrollStep;
private int acceleration;
private int cursor = 0;
private static int lineCount = 0;
private int firstLine = 0;
/**
 * Four rows of three shorts each, all 0 at creation.
 */
private short[][] slots = new short[4][3];
/**
 * Each row is a flat list of pairs. Within a row, the second value of each pair rises by one. This
 * table and strokeTableB both have 13 rows, and their second values take turns, starting with
 * strokeTableB's row 0 (154), then this row 0 (155, 156). Edit the two tables together.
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
 * Same pair layout as strokeTableA. Each row here covers the run of second values just before the
 * matching row of strokeTableA.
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
 * Six pairs that share the first value and step the second from 46 to 51.
 */
private short[][] charCodes = {{46, 46}, {46, 47}, {46, 48}, {46, 49}, {46, 50}, {46, 51}};
private short lastChar;
int previousState;
public short[][] headSprites;
public short[][] bodySprites;
public short[][] explosionFrames;
public int animTick;

public static int highScore;

public static Object[] images;
public static int[][] dataTable;
public static boolean[] activeFlags;
public static boolean[] blockedFlags;
public static int activeCount;
public static Object[] resources;
public static int[][] dataInfo;
public static boolean[] pressed;
public static int progressMax;
public static int loadedImageCount;
/**
 * Starts as an empty array rather than null. Reading its length gives 0, and loops over it do
 * nothing, until it is replaced.
 */
public static byte[][] byteRows = new byte[0][];
public static byte[] pattern = {0,0,1,1,2,2,1,1};
/**
 * Rows differ in length, from 4 up to 15 entries, and hold values 0 to 3. An index that is valid
 * for one row can run past the end of a shorter one.
 */
public static byte[][] patterns = {{0,0,1,1,0,0,2,2},{0,0,1,1,0,0,1,1,2,2,3,3},
    {0,0,1,1,2,2,1,1,2,2,3,3},{0,0,1,1,2,2,1,1},{0,0,1,1,2,2,1,1},
    {0,0,1,1,2,2,1,1},{0,0,0,1,1,1,2,2,2,1,1,1},{0,0,1,1},
    {0,0,0,0,0,1,1,1,1,1,2,2,2,2,2},{0,0,1,1,2,2},{0,0,0,0,1,1},
    {0,0,0,1,1,2,2,1,1},{1,1,1,1,1,1,0,0},{0,0,1,1,0,0,0,0,1,1}};
private static Vector cache = new Vector();
public static Vector entities;
public static Vector effects;
public static Vector enemies2;
public static Vector airObjects;
public static Vector activeList;
public static Vector messages;
/**
 * Each row holds ten ints, and the first is an id. The ids are not in order, because 105 comes
 * last after 122. Finding a row by id therefore needs a full scan, not a binary search.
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
/**
 * One generator shared by every user of this class.
 */
public static Random random = new Random();
public static byte fixedIndex = 0;
/**
 * While null there is no sequence to read, so fixedIndex must not be used to index it.
 */
public static int[] fixedSequence = null;
public long startTime;
public int[][] keyMap;
public int[][] buttonMap;
public int goalX;
public int goalY;
/**
 * Empty rather than null for the same reason as byteRows.
 */
public static short[][] mapData = new short[0][];
private short[][] collisionMap;
private byte orientation;
private int ammo;
private short damage;
public static int eventFlags;
public static short hitLimit;
public static short[] keyList;
public static short height;
public static short[] altKeyList;
public static long elapsedMillis;
public static long elapsedMillis2;
public static short itemValueA;
public static short itemValueB;
private int bufferLength;
private int bufferIndex;
private static boolean locked;
private short spawnX;
private boolean exhausted;
private short spawnY;
/**
 * -1 until a level is chosen. It must not be used as an index into goalTable while it is still -1.
 */
public static int levelIndex = -1;
/**
 * Thirteen rows of eight ints. Column 6 is -1 in every row. Column 2 rises from 5 to 75 across
 * rows 5 to 11. Only the last row sets columns 4 and 5, both to 99.
 */
public static int[][] goalTable = {{0, 0, 0, 0, 0, 0, -1, 0}, {0, 0, 0, 0, 0, 0, -1, 0}, {0, 0, 0, 0, 0, 0, -1, 0},
    {0, 0, 0, 0, 0, 0, -1, 0}, {0, 0, 0, 0, 0, 0, -1, 0}, {0, 0, 5, 0, 0, 0, -1, 0},
    {0, 0, 15, 0, 0, 0, -1, 0}, {0, 0, 30, 0, 0, 0, -1, 0}, {0, 0, 45, 0, 0, 0, -1, 0},
    {0, 0, 60, 0, 0, 0, -1, 0}, {0, 0, 65, 0, 0, 0, -1, 0}, {0, 0, 75, 0, 0, 0, -1, 0},
    {0, 0, 0, 0, 99, 99, -1, 0}};
public byte dropChance;
public int[] bonusValues;
public int[] timerValues;
public int[] weights;
/**
 * slotSizesA, musicIds, slotSizesC and bufferA to bufferC each hold three entries. An index that
 * is valid in one is valid in all of them, so change their lengths together.
 */
public static byte[] slotSizesA = {1, 1, 1};
public static byte[] musicIds = {3, 3, 3};
public static byte[] slotSizesC = {3, 1, 3};
public static byte[] bufferA = {7, 0, 0};
public static byte[] bufferB = {0, 0, 0};
public static byte[] bufferC = {0, 0, 0};
public static byte columnA = 0;
public static byte bitA = 0;
public static byte columnB = 3;
public static byte bitB = 0;
public static byte bitC = -1;
public static byte columnC = 0;
private byte activeColumn;
private byte lastColumn;
short scrollX2;
short scrollDelta;
byte facing;
byte[] cursorPos;
byte[] animTimes;
private short[] bannerCoords;
short[] positions;
short tileX;
short tileY;
short buttonY;
short leftArrowX;
short anchorX;
short anchorY;
short arrowY;
short bottomAnim;
short boundsRight;
int hitX;
int hitY;
private int boardX;
private int boardY;
private int animPhase;
private int boardBottom;
private int cursorX3;
private int cursorY2;
private byte pendingKey;
private byte pendingButton;
private byte[][] grid;
private byte[][] gridBackup;
private int cellWidth;
private int cellHeight;
private byte dirCode;
private byte moveCount;
private byte countB;
private byte countA;
private byte buttonMask;
private byte tickFlag;
private int bonusTimer;
public boolean finished2;
private byte shieldState;
private byte speedLevel;
private byte fontStyle;
private byte cameraMode;
private byte inputState;
private byte secondaryTurns;
private byte screenMode;
/**
 * Eight groups of three rows, with seven shorts per row. All three rows of a group share the same
 * first value. The groups are not sorted by that value, since 80 is the fourth group.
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

}
