import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.location.Coordinates;
import javax.microedition.location.Criteria;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.midlet.MIDlet;

public class GPSShooter extends MIDlet implements CommandListener, ItemCommandListener, LocationListener {
    private int runState;
    private GameCanvas canvas;
    private String statusText;
    public static int state;
    public static SoundPlayer soundPlayer;
    private Vector items;
    public boolean useWorker;
    public int lastState = -1;
    int gameFlags = 0;
    static boolean twoPlayer = false;
    byte subState = 0;
    boolean locationEnabled = false;
    boolean outsideMap = false;
    public byte continueMode = 0;
    public static boolean pendingReturn = false;
    public long stateStartTime = 0L;
    boolean firstFrame;
    static boolean leaving;
    boolean exitComplete;
    boolean mapReady;
    boolean suspended;
    boolean freePlay;
    boolean demoMode;
    public static int demoTick;
    Thread worker = null;
    int pendingState = -1;
    boolean needsReload;
    short mainTargetCount;
    short specialTargetCount;
    int waveCount;
    public static byte zoneType;
    LocationProvider locationProvider;
    boolean locationAborted;
    double latitude = 0.0;
    double longitude = 0.0;
    int locationState = 0;
    // WGS84 first eccentricity squared
    double eccentricitySquared = 0.006694379990166161;
    double degToRad = 0.017444444444444443;
    int cellWidth = 100;
    int cellHeight = 100;
    int minX = 0;
    int maxX = 0;
    int minY = 0;
    int maxY = 0;
    int posX = 0;
    int posY = 0;
    int originX = 0;
    int originY = 0;
    double originLatitude = 0.0;
    double originLongitude = 0.0;
    boolean refreshPending = true;
    int lastMenuState;
    public static int[][] dataTable;
    public static boolean[] activeFlags;
    public static boolean[] blockedFlags;
    public static Object[] resources;
    public static byte[][] frameTable;
    private static Vector particles;
    public static Vector entities;
    public static Vector messages;
    static int[][] eventTable;
    public static short[][] mapData;
    private short[][] waveTargets;
    private byte difficulty2;
    private short hp;
    public static int eventFlags;
    public static short hitLimit;
    public static short height;
    public static long timeLimit;
    public static long stageStartTime;
    public static short mainTargetGoal;
    public static short specialTargetGoal;
    private int stageResult;
    private int areaResult;
    private boolean pendingUpdate;
    public static byte playerModel;
    public static byte playerType;
    public static byte playerVariant;
    public static byte playerAnimation;
    public static byte playerAnimationMode;
    byte menuChoice;
    private int mapOffsetX;
    private int mapOffsetY;
    private byte mapColumns;
    private byte mapRows;
    private byte[][] zoneMap;
    private byte[][] zoneMapBackup;
    private int cellPixelsX;
    private int cellPixelsY;
    private byte cellRow;
    private byte cellColumn;
    private int scrollSteps;
    private byte stateDelay;

    private void enterState() {
        // -1 means the current state is entered. It is set back to -1 at the end, so each call
        // handles exactly one state.
        if (pendingState == -1) {
            pendingState = state;
        }
        worker = null;
        if (useWorker) {
            // The worker is created before the setup below and started only after it, so it never
            // runs ahead of that setup.
            worker = new StateWorker(this);
        }
        switch (pendingState) {
            case 0:
                // While suspended, entering state 0 only swaps the flag arrays and keeps the
                // existing entities.
                if (!suspended) {
                    particles.removeAllElements();
                    clearEntities();
                    subState = 0;
                    Actor entity = (Actor) createEntity(0 + playerModel, true);
                    ((Sprite) entity).x = (240 - ((Sprite) entity).width) / 2;
                    ((Sprite) entity).y = 320 + ((Sprite) entity).height * 2;
                    if (demoMode) {
                        playerType = 2;
                        playerVariant = 2;
                        playerAnimation = 0;
                        playerAnimationMode = 1;
                    }
                    entity.type = playerType;
                    entity.variant = playerVariant;
                    entity.activeType = playerType;
                    entity.animation = playerAnimation;
                    entity.animationMode = playerAnimationMode;
                    entity.applyAnimation();
                    if (demoMode) {
                        openResources();
                        loadResourceGroup(0);
                        loadResourceGroup(1);
                        loadResourceGroup(2);
                        closeResources();
                        mapData = (short[][]) resources[0];
                        frameTable = (byte[][]) resources[1];
                        loadSection(6);
                        loadRecord(14);
                        break;
                    }
                    prepareGame();
                    if (needsReload) {
                        loadSection(6);
                        needsReload = false;
                    }
                    break;
                }
                beginUpdate();
                activeFlags = blockedFlags;
                endUpdate();
                break;
            case 2:
            case 4:
                if (freePlay) {
                    clearEntities();
                    openResources();
                    loadResourceGroup(0);
                    loadResourceGroup(1);
                    loadResourceGroup(2);
                    closeResources();
                    mapData = (short[][]) resources[0];
                    frameTable = (byte[][]) resources[1];
                    loadSection(6);
                }
                lastMenuState = pendingState;
                if (mapReady && !outsideMap) {
                    areaResult = checkArea();
                }
                beginUpdate();
                buildMenu();
                endUpdate();
                if (pendingState == 4) {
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
            case 3:
                {
                    if (demoMode) {
                        demoTick = 0;
                    }
                    int size = entities.size();
                    while (--size >= 0) {
                        ((Actor) entities.elementAt(size)).playable = true;
                    }
                    leaving = false;
                    exitComplete = false;
                    suspended = false;
                    stateStartTime = System.currentTimeMillis();
                    soundPlayer.play(4 + randomBetween(0, 1));
                    break;
                }
            case 5:
                {
                    clearEntities();
                    Actor entity = (Actor) createEntity(0 + playerModel, true);
                    openResources();
                    loadResourceGroup(0);
                    loadResourceGroup(1);
                    loadResourceGroup(2);
                    closeResources();
                    mapData = (short[][]) resources[0];
                    frameTable = (byte[][]) resources[1];
                    loadSection(6);
                    break;
                }
            case 6:
                beginUpdate();
                prepareMap();
                endUpdate();
                break;
            case 7:
                stateDelay = 30;
                break;
            case 8:
                if (continueMode > 0) {
                    if (continueMode == 1) {
                        loadSection(7);
                        loadSection(5);
                        beginUpdate();
                        loadMap();
                        endUpdate();
                        continueMap();
                    }
                    loadSection(4);
                    if (locationEnabled) {
                        updateLocation();
                    }
                } else {
                    beginUpdate();
                    resetMap();
                    loadMap();
                    endUpdate();
                    startMap();
                    if (locationEnabled) {
                        updateLocation();
                    }
                }
                if (!mapReady) {
                    clearEntities();
                    Actor entity = (Actor) createEntity(0 + playerModel, true);
                    loadSection(6);
                    // keep the original zone map on first entry
                    if (zoneMapBackup == null) {
                        // The backup is sized mapColumns by mapRows but filled from zoneMap's own
                        // lengths, so zoneMap must have those dimensions.
                        zoneMapBackup = new byte[mapColumns][mapRows];
                        for (int row = 0; row < zoneMap.length; row++) {
                            for (int column = 0; column < zoneMap[row].length; column++) {
                                zoneMapBackup[row][column] = zoneMap[row][column];
                            }
                        }
                    }
                    if (difficulty2 < 3) {
                        for (int row = 0; row < mapColumns; row++) {
                            for (int column = 0; column < mapRows; column++) {
                                zoneMap[row][column] = 0;
                            }
                        }
                        break;
                    }
                    // From difficulty2 3 onward, the saved map is put back and the backup dropped,
                    // and mapReady stops this block from running again.
                    for (int row = 0; row < zoneMapBackup.length; row++) {
                        for (int column = 0; column < zoneMapBackup[row].length; column++) {
                            zoneMap[row][column] = zoneMapBackup[row][column];
                        }
                    }
                    zoneMapBackup = (byte[][]) null;
                    mapReady = true;
                }
                break;
            case 9:
                stateDelay = 30;
                break;
            case 11:
                {
                    firstFrame = true;
                    int size = entities.size();
                    while (--size >= 0) {
                        Actor entity = (Actor) entities.elementAt(size);
                        if (entity.type == -1) {
                            entity.activeType = 3;
                        }
                        entity.handleEvent(110, null);
                        entity.handleEvent(100, null);
                        ((Sprite) entity).state = 2;
                    }
                    break;
                }
            case 12:
                {
                    leaving = true;
                    int size = entities.size();
                    while (--size >= 0) {
                        Actor entity = (Actor) entities.elementAt(size);
                        entity.handleEvent(110, null);
                        entity.handleEvent(100, null);
                        ((Sprite) entity).state = 4;
                        entity.playable = false;
                        entity.animation = 0;
                        entity.animationMode = 2;
                        entity.applyAnimation();
                        ((Sprite) entity).flags |= 4;
                    }
                    break;
                }
            case 20:
                clearEntities();
                openResources();
                loadResourceGroup(0);
                loadResourceGroup(1);
                loadResourceGroup(2);
                closeResources();
                particles.removeAllElements();
                mapData = (short[][]) resources[0];
                frameTable = (byte[][]) resources[1];
                break;
            case 23:
                ((Canvas) Display.getDisplay(this).getCurrent()).repaint();
                try {
                    Thread.sleep(50L);
                } catch (Exception e) {}
                setState(24);
                // lastState is set after setState, so it already holds the new state.
                lastState = state;
                break;
            default:
                break;
        }
        if (worker != null) {
            worker.start();
        }
        pendingState = -1;
    }

    // shifts the entity timers by the time spent since the state was entered
    private void compensatePause() {
        switch (state) {
            case 3:
                if ((gameFlags & 0x10000) == 0) {
                    int size = entities.size();
                    while (--size >= 0) {
                        ((Actor) entities.elementAt(size)).lastActionTime += System.currentTimeMillis() - stateStartTime;
                    }
                }
                break;
            default:
                break;
        }
    }

    private void updateState() {
        switch (state) {
            case 2:
            case 4:
                updateMenu();
                animateMenu();
                if (pendingUpdate) {
                    refreshMenu();
                }
                break;
            case 3:
                if (demoMode) {
                    demoTick++;
                    // Each row of scriptedEvents holds [event, tick], and the event goes to entity
                    // 0 on the matching tick.
                    for (int i = 0; i < scriptedEvents.length; i++) {
                        if (scriptedEvents[i][1] == demoTick) {
                            ((Actor) entities.elementAt(0)).handleEvent(scriptedEvents[i][0], null);
                        }
                    }
                }
                if (stageResult == 0 && !demoMode) {
                    checkGoals();
                }
                if (!suspended) {
                    updateEntities();
                    updateShots();
                    updateMessages();
                    if ((gameFlags & 0x100000) != 0) {
                        endGame();
                        break;
                    }
                    if ((gameFlags & 0x10000) != 0) {
                        messages.removeAllElements();
                    }
                }
                break;
            case 5:
                updateLoading();
                if (locationEnabled) {
                    mapPosition();
                }
                break;
            case 6:
                updateMapScreen();
                scrollMap();
                applyChoice(menuChoice);
                break;
            case 7:
                // While busy, nothing else in this state runs.
                if (isBusy()) {
                    return;
                }
                if (locationEnabled && refreshPending) {
                    mapPosition();
                    refreshPending = false;
                }
                // A saved game resumes only when checkArea returns 1. Otherwise continuing is
                // dropped, and the stage reloads through state 5.
                if (continueMode > 0) {
                    if (checkArea() == 1) {
                        resumeSaved(0);
                        return;
                    }
                    continueMode = 0;
                    needsReload = true;
                    setState(5);
                    break;
                }
                showScreen(2, true);
                break;
            case 9:
                // Pending scroll steps run one per tick before any other transition.
                if (scrollSteps > 0) {
                    stepScroll();
                    scrollSteps--;
                    repaintScreen();
                    break;
                }
                if (pendingReturn) {
                    pendingReturn = false;
                    canvas.enabled = false;
                    runAction(12);
                    break;
                }
                setState(7);
                break;
            case 11:
                {
                    Actor entity = (Actor) entities.elementAt(0);
                    // The entry ends once the first entity climbs to 52 pixels plus its height
                    // above the 320 bottom; with height 40, that is y at or below 228.
                    if (((Sprite) entity).y <= 320 - (((Sprite) (Actor) entities.elementAt(0)).height + 32 + 20)) {
                        ((Sprite) entity).state = 4;
                        entity.handleEvent(101, null);
                        if (twoPlayer) {
                            Actor second = (Actor) entities.elementAt(1);
                            ((Sprite) second).state = 4;
                            second.handleEvent(101, null);
                        }
                        stageStartTime = System.currentTimeMillis();
                        setState(3);
                    }
                    if (firstFrame) {
                        updateEntities();
                        updateShots();
                        updateMessages();
                        firstFrame = false;
                    } else {
                        int size = entities.size();
                        while (--size >= 0) {
                            ((Actor) entities.elementAt(size)).update((gameFlags & 0x10000) == 0);
                        }
                    }
                    if ((gameFlags & 0x100000) != 0) {
                        endGame();
                        break;
                    }
                    if ((gameFlags & 0x10000) != 0) {
                        messages.removeAllElements();
                    }
                    break;
                }
            case 12:
                {
                    int allOut = 1;
                    int size = entities.size();
                    while (--size >= 0) {
                        Actor entity = (Actor) entities.elementAt(size);
                        // Every entity is tested against the first entity's height; all must pass
                        // above the top before the exit counts as complete.
                        if (((Sprite) entity).y <= 0 - (((Sprite) (Actor) entities.elementAt(0)).height + 35)) {
                            entity.handleEvent(101, null);
                            continue;
                        }
                        allOut = 0;
                    }
                    if (allOut != 0) {
                        exitComplete = true;
                        if (twoPlayer) {
                            runAction(60);
                        }
                    }
                    updateEntities();
                    updateShots();
                    updateMessages();
                    // Messages are cleared only when flag 0x10000 is set and 0x100000 is not.
                    if ((gameFlags & 0x100000) != 0 || (gameFlags & 0x10000) == 0) {
                        break;
                    }
                    messages.removeAllElements();
                    break;
                }
            default:
                break;
        }
    }

    public synchronized void tick() {
        // State updates run only while runState is 11; the method is synchronized, so ticks never
        // overlap.
        switch (runState) {
            case 11:
                updateState();
                break;
            default:
                break;
        }
    }

    public void generateWaves() {
        if (!freePlay && !outsideMap && !twoPlayer) {
            // Cell values of 10 and up map to 8 - value % 10, so 12 gives 6 and 18 gives 0. Values
            // under 10 are used as they are.
            zoneType = (byte) (zoneMap[cellRow][cellColumn] >= 10 ? 8 - zoneMap[cellRow][cellColumn] % 10 : (int) zoneMap[cellRow][cellColumn]);
            if (zoneMap[cellRow][cellColumn] >= 10 && zoneType == 0 && randomBetween(1, 1) == 1) {
                zoneType = 8;
            }
        } else {
            zoneType = (byte) randomBetween(0, 8);
        }
        // Each zone type allows 3, 6 or 9 waves; for example, zoneType 4 gives maxWaves 6, so the
        // bounds passed on are 4 and 6.
        byte maxWaves = (byte) ((zoneType % 3 + 1) * 3);
        waveCount = (short) randomBetween(maxWaves - 3 + 1, maxWaves);
        mainTargetCount = 0;
        specialTargetCount = 0;
        int mainCount = 0;
        int specialCount = 0;
        // per wave: [0] regular slots, [1] special slots
        short[][] waveSizes = new short[waveCount][2];
        int step = 0;
        for (int wave = 0; wave < waveCount; wave++) {
            waveSizes[wave][0] = (short) randomBetween(1, 10);
            // Regular slots are kept within the 350 regular rows of the pool, and special slots
            // within the 96 rows that follow them.
            if (waveSizes[wave][0] > 350) {
                waveSizes[wave][0] = 350;
            } else if (waveSizes[wave][0] < 0) {
                waveSizes[wave][0] = 0;
            }
            if (zoneType > 5) {
                waveSizes[wave][1] = (short) randomBetween(0, 5);
            } else {
                waveSizes[wave][1] = (short) randomBetween(0, 3);
            }
            if (waveSizes[wave][1] > 96) {
                waveSizes[wave][1] = 96;
            } else if (waveSizes[wave][1] < 0) {
                waveSizes[wave][1] = 0;
            }
        }
        short[][] waves = new short[waveCount][];
        for (int wave = 0; wave < waveCount; wave++) {
            waves[wave] = new short[waveSizes[wave][0] + waveSizes[wave][1]];
            int mainSkipped = 0;
            short mainStart = (short) (0 + waveSizes[wave][0]);
            for (int slot = 0; slot < waveSizes[wave][0]; slot++) {
                waves[wave][slot] = waveTargets[0 + slot][0];
                // spare is the number of regular rows this wave leaves unused. Dividing it by the
                // slot count spreads the random jumps, so mainSkipped only moves forward through
                // the pool.
                int spare = 350 - waveSizes[wave][0];
                if (waveSizes[wave][0] != 0) {
                    step = spare / waveSizes[wave][0];
                }
                if (mainSkipped < spare && randomBetween(0, 1) == 1) {
                    if (step > 0) {
                        waves[wave][slot] = waveTargets[mainStart + randomBetween(0, step - 1) + mainSkipped][0];
                        mainSkipped += step;
                    } else {
                        waves[wave][slot] = waveTargets[mainStart + mainSkipped][0];
                        mainSkipped++;
                    }
                }
                // A slot whose template lookup throws adds nothing to the main target count.
                try {
                    // Only templates without flag 4 count toward the main targets, each adding the
                    // member count stored at index 8.
                    if ((((Sprite) entityTemplate(mapData[waves[wave][slot]][9], false)).flags & 4) == 0) {
                        mainCount += mapData[waves[wave][slot]].length < 8 ? (short) 0 : mapData[waves[wave][slot]][8];
                    }
                } catch (Exception e) {}
            }
            int specialSkipped = 0;
            // Special rows start at 350 in the pool.
            short specialStart = (short) (350 + waveSizes[wave][1]);
            for (int slot = waveSizes[wave][0]; slot < waveSizes[wave][0] + waveSizes[wave][1]; slot++) {
                waves[wave][slot] = waveTargets[350 + slot - waveSizes[wave][0]][0];
                int spare;
                if (!twoPlayer) {
                    // In two-player the special pool offers 45 rows instead of 96.
                    spare = 96 - waveSizes[wave][1];
                } else {
                    spare = 45 - waveSizes[wave][1];
                }
                if (waveSizes[wave][1] != 0) {
                    step = spare / waveSizes[wave][1];
                }
                if (specialSkipped < spare && randomBetween(0, 1) == 1) {
                    if (step > 0) {
                        waves[wave][slot] = waveTargets[specialStart + randomBetween(0, step - 1) + specialSkipped][0];
                        specialSkipped += step;
                    } else {
                        waves[wave][slot] = waveTargets[specialStart + specialSkipped][0];
                        specialSkipped++;
                    }
                }
                short template = mapData[waves[wave][slot]][9];
                // Only special slots whose template has type 105 count as special targets.
                if (mapData[template][1] == 105) {
                    specialCount++;
                }
            }
        }
        mainTargetCount = (short) mainCount;
        specialTargetCount = (short) specialCount;
        // The pool of template rows (regular ones from row 0, special ones from row 350) is
        // replaced by the generated waves. Running generateWaves again needs waveTargets to hold
        // the pool once more.
        waveTargets = (short[][]) null;
        waveTargets = waves;
        // Two-player stages get no goals and no time bonus.
        if (twoPlayer) {
            eventFlags = 0;
        } else {
            chooseGoals();
            eventFlags |= chooseTimeBonus();
        }
    }

    public void chooseGoals() {
        eventFlags = 0;
        eventFlags = chooseMainGoal() | chooseSpecialGoal();
    }

    // 1: all main targets, 2: a random part of them
    public int chooseMainGoal() {
        hitLimit = 0;
        // With no main targets there is no goal, and 0 is returned.
        if (mainTargetCount == 0) {
            return mainTargetCount;
        }
        int roll = randomBetween(0, 2);
        int goal = 0;
        if (roll == 1) {
            goal = 1;
            mainTargetGoal = mainTargetCount;
        } else if (roll == 2 && mainTargetCount >= 2) {
            // A random limit that equals the full count is turned into the "all targets" goal, so
            // goal 2 always means a strict subset.
            hitLimit = (short) randomBetween(2, mainTargetCount);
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
        height = 0;
        if (specialTargetCount == 0) {
            return specialTargetCount;
        }
        int roll = randomBetween(0, 2);
        int goal = 0;
        if (roll == 1) {
            goal = 256;
            specialTargetGoal = specialTargetCount;
        } else if (roll == 2 && specialTargetCount >= 2) {
            height = (short) randomBetween(2, specialTargetCount);
            if (height == specialTargetCount) {
                goal = 256;
                specialTargetGoal = specialTargetCount;
                height = 0;
            } else {
                goal = 512;
            }
        }
        return goal;
    }

    public int chooseTimeBonus() {
        int result = 0;
        timeLimit = 0L;
        int roll;
        // A time limit is rolled only when neither a main goal (bits 1, 2 and 4) nor a special
        // goal (bits 256, 512 and 1024) is set.
        if ((eventFlags & 7) == 0 && (eventFlags & 0x700) == 0) {
            roll = randomBetween(0, 1);
        } else {
            roll = 0;
        }
        if (roll == 1) {
            // The time limit is 18000 per wave, so 4 waves give 72000.
            timeLimit = 18000 * waveCount;
            int mainBonus = randomBetween(100, 200);
            int specialBonus = randomBetween(1000, 2000);
            short mainGoal = 0;
            short specialGoal = 0;
            if ((eventFlags & 1) != 0) {
                mainGoal = mainTargetGoal;
            }
            if ((eventFlags & 4) != 0 || (eventFlags & 2) != 0) {
                mainGoal = hitLimit;
            }
            if ((eventFlags & 0x100) != 0) {
                specialGoal = specialTargetGoal;
            }
            if ((eventFlags & 0x200) != 0 || (eventFlags & 0x400) != 0) {
                specialGoal = height;
            }
            if (mainGoal == 0 && specialGoal == 0) {
                if (waveCount > 1) {
                    if (zoneType > 5) {
                        // The cut is at most waveCount * 6000, so at least 12000 per wave remains;
                        // the other branch cuts at most 18000, which with two or more waves still
                        // leaves at least 18000.
                        timeLimit -= (long) (randomBetween(0, waveCount) * 6000);
                    } else {
                        timeLimit -= (long) (randomBetween(0, 10) * 1800);
                    }
                }
            } else {
                timeLimit += (long) (mainGoal * mainBonus + specialGoal * specialBonus);
            }
            // This cap keeps the limit at 999000 at most.
            if (timeLimit > 999000L) {
                timeLimit = 999000L;
            }
            if (timeLimit != 0L) {
                // Integer.MIN_VALUE is bit 0x80000000. It is ORed into eventFlags and later makes
                // loadStageResources load items 56 and 99.
                result = Integer.MIN_VALUE;
            }
        }
        return result;
    }

    private void loadStageResources() {
        beginUpdate();
        setStat(10, hp);
        for (int wave = 0; wave < waveTargets.length; wave++) {
            for (int slot = 0; slot < waveTargets[wave].length; slot++) {
                // Entries of type 10 load the resources of each member template instead of their
                // own.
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
        if ((eventFlags & 0x80000000) != 0) {
            loadResourceItem(56);
            loadResourceItem(99);
        }
        loadResourceItem(21);
        loadResourceItem(92);
        loadResourceItem(18);
        finishResourceLoad();
        endUpdate();
        finishStageLoad();
    }

    private void loadResourceForType(int type) {
        for (int row = 0; row < eventTable.length; row++) {
            // The first row for the type wins; -1 in column 2 means that row has no resource, and
            // the search moves on.
            if (eventTable[row][0] == type && eventTable[row][2] != -1) {
                loadResourceItem(eventTable[row][2]);
                return;
            }
        }
    }

    public void updateLocation() {
        refreshPending = true;
        if (!hasLocation()) {
            initArea();
            updateCellBounds();
            updateCellView();
        } else {
            loadSection(8);
            // The x offset measures only east-west distance: it keeps the origin latitude and uses
            // the current longitude. The y offset keeps the origin longitude and uses the current
            // latitude, so it measures only north-south distance.
            posX = originX + gridOffset(originLatitude, longitude, 0);
            posY = originY + gridOffset(latitude, originLongitude, 1);
            maxX = minX + cellWidth * gridColumns();
            maxY = minY + cellHeight * gridRows();
            if (scrollSteps == 0) {
                int[] cell = mapPosition();
                cellColumn = (byte) columnAt(cell[0]);
                cellRow = (byte) rowAt(cell[1]);
                updateCellBounds();
                updateCellView();
            }
        }
    }

    public boolean isInsideArea() {
        // The bounds are inclusive. This check also records the result in outsideMap, which
        // enterState and generateWaves read.
        if (posY >= minY && posY <= maxY && posX >= minX && posX <= maxX) {
            outsideMap = false;
            return true;
        }
        outsideMap = true;
        return false;
    }

    public void initArea() {
        int[] origin = toEarthCoordinates(latitude, longitude);
        byte rows = gridRows();
        byte columns = gridColumns();
        cellRow = (byte) (rows / 2);
        cellColumn = (byte) (columns / 2);
        // The origin sits in the middle of the centre cell. With 5 columns and cellWidth 100,
        // cellColumn is 2 and minX is origin - 250.
        minX = origin[0] - cellWidth * cellColumn - cellWidth / 2;
        maxX = origin[0] + cellWidth * (rows - 1 - cellColumn) + cellWidth / 2;
        minY = origin[1] - cellHeight * cellRow - cellHeight / 2;
        maxY = origin[1] + cellHeight * (columns - cellRow - 1) + cellHeight / 2;
    }

    // distance from the origin rounded down to whole cells, signed by direction (axis 0: x, 1: y)
    public int gridOffset(double lat, double lon, int axis) {
        // Coordinates.distance gives metres. The cast drops the fraction.
        int distance = (int) new Coordinates(originLatitude, originLongitude, 0.0F).distance(new Coordinates(lat, lon, 0.0F));
        int offset;
        if (distance < cellWidth) {
            offset = 0;
        } else {
            // The distance is rounded down to whole cells; with cellWidth 100, a distance of 250
            // gives 200, and anything under 100 gives 0.
            offset = distance / cellWidth * cellWidth;
            if (axis == 0) {
                // A longitude east of the origin keeps the offset positive, and one west of it
                // makes the offset negative.
                offset *= -(originLongitude - lon < 0.0 ? -1 : 1);
            } else if (axis == 1) {
                // A latitude north of the origin makes the offset negative, and one south of it
                // keeps it positive.
                offset *= originLatitude - lat < 0.0 ? -1 : 1;
            }
        }
        return offset;
    }

    // stores the origin and returns its earth-centred x and y in metres
    public int[] toEarthCoordinates(double originLatitude, double originLongitude) {
        int[] point = {0, 0};
        double lat = originLatitude;
        double lon = originLongitude;
        this.originLatitude = originLatitude;
        this.originLongitude = originLongitude;
        double latRad = lat * degToRad;
        double lonRad = lon * degToRad;
        // Prime vertical radius of curvature on the WGS84 ellipsoid, using the 6378137 m
        // semi-major axis; at latitude 0 the sine is 0, so the radius is exactly 6378137.
        double radius = 6.378137E06 / Math.sqrt(1.0 - eccentricitySquared * Math.sin(latRad) * Math.sin(latRad));
        // Earth-centred x and y with the height taken as 0; at latitude 0 and longitude 0 this
        // gives x 6378137 and y 0.
        point[0] = (int) ((radius + 0.0) * Math.cos(latRad) * Math.cos(lonRad));
        point[1] = (int) ((radius + 0.0) * Math.cos(latRad) * Math.sin(lonRad));
        // Besides returning the point, this moves both the origin and the current position onto
        // it, so any later gridOffset measures from here.
        originX = posX = point[0];
        originY = posY = point[1];
        return point;
    }

    public void stopLocation() {
        if (locationProvider != null) {
            locationProvider.reset();
            locationProvider = null;
        }
    }

    public boolean startLocation() {
        locationAborted = false;
        locationState = 0;
        try {
            Criteria criteria = new Criteria();
            criteria.setHorizontalAccuracy(50);
            locationProvider = LocationProvider.getInstance(criteria);
            // The listener is asked for updates every 5 seconds; -1 leaves the timeout and the
            // maximum age at the provider's defaults.
            locationProvider.setLocationListener(this, 5, -1, -1);
            // wait for the listener to report a fix or an abort
            while (locationState != 1 && !locationAborted) {}
            // The provider is reset only when the wait ended with a fix; after an abort it is left
            // as it is.
            if (!locationAborted) {
                stopLocation();
            }
            if (locationState != 1) {
                return false;
            }
            return true;
        } catch (LocationException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public int[] mapPosition() {
        int[] cell = {0, 0};
        double stepX = dataTable[53][2] / 10.0;
        double stepY = dataTable[53][3] / 10.0;
        int dx = Math.abs(posX - minX);
        int dy = Math.abs(posY - minY);
        // Whole cells are scaled by cellPixelsX, and the rest is counted in tenths of a cell times
        // stepX. With cellWidth 100 and dx 250, that is 2 * cellPixelsX + 5 * stepX. A cellWidth
        // under 10 makes cellWidth / 10 zero, and the division throws.
        cell[0] = (int) (dx / cellWidth * cellPixelsX + dx % cellWidth / (cellWidth / 10) * stepX);
        cell[1] = (int) (dy / cellHeight * cellPixelsY + dy % cellWidth / (cellHeight / 10) * stepY);
        // A positive pixel offset is made zero-based before the map offset is added; 0 stays 0.
        cell[0] = mapOffsetX + (cell[0] > 0 ? cell[0] - 1 : 0);
        cell[1] = mapOffsetY + (cell[1] > 0 ? cell[1] - 1 : 0);
        return cell;
    }
}
