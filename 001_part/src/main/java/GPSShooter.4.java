import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.location.LocationListener;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet class for GPSShooter.
 */
public class GPSShooter extends MIDlet implements CommandListener, ItemCommandListener, LocationListener {

    private int screenId;

    private String[][] labels;

    private Vector enemies;
    private Vector objects;
    private int flags;

    public static byte[] languageData;

    private GameScreen canvas;

    private String message;
    private String caption;
    private int counter;

    public static int gameMode;

    public static byte[] settings;

    private int lastIndex = 0;

    public static GameEngine display;

    private Displayable currentDisplayable;

    private List menuList;

    private Vector items;

    private Form form;
    private Vector commands;

    public int activeItem = -1;

    // Connection to the other player
    MultiplayerLink link;

    // 0x100000 when hosting, 0x10000 when joining
    int connectionFlags = 0;
    int deviceIndex = -1;
    static boolean nameConfirmed = false;
    byte localPlayerIndex = 0;
    PlayerSprite localPlayer = null;
    PlayerSprite remotePlayer = null;
    byte savedStage = 0;
    byte remotePrimaryColor = 0;
    byte remoteSecondaryColor = 0;
    boolean tripPending = false;
    boolean missionActive = false;
    public byte gameState = 0;
    public boolean scheduleReminder = false;
    private int gaugeIndex = -1;
    boolean peerReady;
    boolean gameRestarted;
    boolean gameAbandoned;
    Thread worker = null;
    int pendingCommand = -1;
    public static byte drawMode;
    boolean restoring;
    int areaWidth = 100;
    int areaHeight = 100;
    public static Object[] loadedData;
    public static byte[][] frameData;
    public static Vector players;
    public static Vector staticObjects;
    public static Vector movingObjects;
    public static Random random;
    public static byte seedIndex;
    public static int[] randomSeeds;
    public static short[][] frameOffsets;
    private short[][] levelLayout;
    private byte stage;
    private short levelId;
    public static int levelSeed;
    public static short[] levelObjects;
    public static long gameClock;
    public static long syncTime;
    private int roundResult;
    private static boolean gameStarted;
    public static byte playerType;
    public static byte playerStyle;
    public static byte playerWeapon;
    public static byte playerShield;
    public static byte playerPrimaryColor;
    public static byte playerSecondaryColor;
    short frameCount;
    private byte[][] mapGrid;
    private byte gridRow;
    private byte gridColumn;
    private int remainingLives;

    /**
     * Handles a message received from the other player.
     */
    public synchronized void onMessage(int messageId, int source, int size, byte[] data) {
        switch (messageId) {
            case 500:
                {
                    String text = "";
                    byte titleIndex = data[4];
                    if (titleIndex < 0 || titleIndex >= link.messageTitles.length) {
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
                    gotoScreen(53);
                    form.setTitle(link.messageTitles[titleIndex]);
                    form.append(text);
                    break;
                }
            case 1001:
                try {
                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                    input.readInt();
                    byte primaryColor = playerPrimaryColor;
                    byte secondaryColor = playerSecondaryColor;
                    playerType = input.readByte();
                    playerStyle = input.readByte();
                    playerWeapon = input.readByte();
                    playerShield = input.readByte();
                    playerPrimaryColor = input.readByte();
                    playerSecondaryColor = input.readByte();
                    remotePlayer = (PlayerSprite) createObject(0 + playerType, false);
                    remotePlayer.kind = playerType;
                    remotePlayer.weapon = playerWeapon;
                    remotePlayer.shield = playerShield;
                    remotePlayer.currentWeapon = playerWeapon;
                    remotePlayer.primaryColor = playerPrimaryColor;
                    remotePlayer.secondaryColor = playerSecondaryColor;
                    readPlayer(remotePlayer, input);
                    remotePrimaryColor = playerPrimaryColor;
                    remoteSecondaryColor = playerSecondaryColor;
                    playerPrimaryColor = primaryColor;
                    playerSecondaryColor = secondaryColor;
                    if (this.screenId == 48) {
                        gotoScreen(48);
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
            case 1002:
                roundResult = 0;
                localPlayerIndex = (byte) ((connectionFlags & 0x100000) != 0 ? 0 : 1);
                if ((connectionFlags & 0x10000) != 0) {
                    gotoScreen(13);
                    ((GameScreen) currentDisplayable).reset(false, true);
                }
                changeState(20);
                break;
            case 1003:
                try {
                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                    input.readInt();
                    clearWorld();
                    resetLevel();
                    seedIndex = 0;
                    randomSeeds = new int[input.readByte()];
                    int index = randomSeeds.length;
                    while (--index >= 0) {
                        randomSeeds[index] = input.readInt();
                    }
                    levelId = input.readShort();
                    setParameter(10, levelId);
                    levelLayout = new short[input.readByte()][];
                    int row = levelLayout.length;
                    while (--row >= 0) {
                        levelLayout[row] = new short[input.readByte()];
                        int column = levelLayout[row].length;
                        while (--column >= 0) {
                            levelLayout[row][column] = input.readShort();
                        }
                    }
                    levelSeed = input.readInt();
                    gameClock = input.readLong();
                    levelObjects = new short[input.readShort()];
                    for (int k = 0; k < levelObjects.length; k++) {
                        levelObjects[k] = input.readShort();
                    }
                    buildLevel();
                    spawnObjects(4);
                    spawnObjects(6);
                    spawnObjects(8);
                    finishSetup();
                    applyLevel();
                    link.send(0, link.peerAddress, 1004, 0, null);
                    break;
                } catch (Exception e) {
                    break;
                }
            case 1004:
                link.send(64, link.peerAddress, 1008, 0, null);
                return;
            case 1008:
                gameMode = -1;
                gotoScreen(11);
                changeState(11);
                peerReady = false;
                break;
            case 1009:
                this.canvas.opponentValue = (short) ((data[4] + 256) % 256 | (data[5] + 256) % 256 << 8);
                break;
            case 1010:
                try {
                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                    input.readInt();
                    short id;
                    while ((id = input.readShort()) != -1) {
                        GameSprite.spawnMode = input.readByte();
                        GameSprite sprite = createEntity(id, true);
                        sprite.x = input.readShort();
                        sprite.y = input.readShort();
                        sprite.activate(true);
                    }
                    short nextId;
                    while ((nextId = input.readShort()) != -1) {
                        GameSprite.spawnMode = input.readByte();
                        GameSprite sprite = createEntity(nextId, true);
                        sprite.x = input.readShort();
                        sprite.y = input.readShort();
                        sprite.activate(true);
                    }
                    byte type;
                    while ((type = input.readByte()) != -1) {
                        PlayerSprite player = (PlayerSprite) createObject(0 + type, true);
                        ((GameSprite) player).x = input.readShort();
                        ((GameSprite) player).y = input.readShort();
                        player.weapon = input.readByte();
                        player.shield = input.readByte();
                        player.currentWeapon = input.readByte();
                        player.primaryColor = input.readByte();
                        player.secondaryColor = input.readByte();
                        player.updateBounds();
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
            case 1011:
                try {
                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                    input.readInt();
                    readObjects(staticObjects, input);
                    readObjects(movingObjects, input);
                    byte index;
                    while ((index = input.readByte()) != -1) {
                        PlayerSprite player = (PlayerSprite) players.elementAt(index);
                        player.setAnimation(input.readByte(), null);
                        // bits 0-3: direction, 0x10/0x20: extra blocks follow, 0x40: firing, 0x80: killed
                        byte state = input.readByte();
                        player.directionX = (byte) ((state & 3) - 1);
                        player.directionY = (byte) ((state >> 2 & 3) - 1);
                        player.firing = (state & 0x40) != 0;
                        ((GameSprite) player).x = input.readShort() - player.directionX * ((GameSprite) player).stepSize;
                        ((GameSprite) player).y = input.readShort() - player.directionY * ((GameSprite) player).stepSize;
                        if ((state & 0x10) != 0) {
                            ((GameSprite) player).velocity = input.readByte() << 9;
                            player.energy = input.readByte() << 9;
                            player.charge = input.readByte() << 6;
                        }
                        if ((state & 0x20) != 0) {
                            player.action = input.readByte();
                            player.actionParam = input.readByte();
                            player.actionTime = input.readInt();
                            player.actionValue = input.readShort();
                            player.cooldownTime = input.readInt();
                            player.cooldownValue = input.readShort();
                        }
                        if ((state & 0x80) != 0) {
                            ((GameSprite) player).flags &= ~1;
                            ((GameSprite) player).flags &= ~2;
                            onPlayerKilled(player);
                            player.explode();
                        }
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
            case 1012:
                try {
                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                    input.readInt();
                    short id;
                    while ((id = input.readShort()) != -1) {
                        GameSprite sprite;
                        if ((sprite = findById(staticObjects, id)) == null && (sprite = findById(movingObjects, id)) == null
                                && (sprite = findById(players, id)) == null) {
                            continue;
                        }
                        sprite.remove();
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
            case 1015:
                {
                    ((PlayerSprite) players.elementAt(1)).setAnimation(data[4], null);
                    break;
                }
            case 1020:
                {
                    boolean active = data[5] != 0;
                    boolean update = data[6] != 0;
                    byte[][] states = link.peerStates;
                    int peer = data[4];
                    if (update && peer >= 0 && peer < states.length) {
                        states[peer][1] = (byte) (active ? 1 : 0);
                    }
                    int length = states.length;
                    while (--length >= 0) {
                        if (states[length][1] != 0) {
                            active = true;
                            break;
                        }
                    }
                    byte[] reply = new byte[13];
                    reply[4] = (byte) (active ? 1 : 0);
                    reply[5] = (byte) (gameClock & 0xffL);
                    reply[6] = (byte) (gameClock >>> 8 & 0xffL);
                    reply[7] = (byte) (gameClock >>> 16 & 0xffL);
                    reply[8] = (byte) (gameClock >>> 24 & 0xffL);
                    reply[9] = (byte) (gameClock >>> 32 & 0xffL);
                    reply[10] = (byte) (gameClock >>> 40 & 0xffL);
                    reply[11] = (byte) (gameClock >>> 48 & 0xffL);
                    reply[12] = (byte) (gameClock >>> 56 & 0xffL);
                    link.send(64, link.peerAddress, 1021, 9, reply);
                    break;
                }
            case 1021:
                peerReady = data[4] != 0;
                gameClock = (data[5] + 256) % 256 | (long) ((data[6] + 256) % 256) << 8 | (long) ((data[7] + 256) % 256) << 16
                        | (long) ((data[8] + 256) % 256) << 24 | (long) ((data[9] + 256) % 256) << 32
                        | (long) ((data[10] + 256) % 256) << 40 | (long) ((data[11] + 256) % 256) << 48
                        | (long) ((data[12] + 256) % 256) << 56;
                syncTime = System.currentTimeMillis();
                break;
            case 1022:
                try {
                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                    input.readInt();
                    roundResult = input.readByte();
                    if (localPlayerIndex == 1) {
                        PlayerSprite player = (PlayerSprite) players.elementAt(1);
                        readPlayer(player, input);
                        player.score = input.readInt();
                        player.kills = input.readInt();
                    }
                    if (roundResult == 2) {
                        changeState(12);
                        break;
                    }
                    if (roundResult == 1) {
                        endRound();
                        gotoScreen(60);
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
        if ((screen & 0x400) != 0) {
            closeScreen(screenId);
            gotoScreen(screen & 0x3ff);
            return;
        }
        if ((screen & 0x800) != 0) {
            hideScreen(screen & 0x3ff);
            return;
        }
        if ((screen & 0x3ff) == 6) {
            setTransition(screenId, 0);
            flags &= ~0xf0;
            gotoScreen(previousScreen());
            return;
        }
        switch (screen & 0x3ff) {
            case 1:
                if (scheduleReminder) {
                    try {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(new Date(calendar.getTime().getTime() + 780000L));
                        PushRegistry.registerAlarm("GPSShooter", calendar.getTime().getTime());
                    } catch (Exception e) {}
                }
                destroyApp(true);
                break;
            case 2:
            case 25:
                {
                    if ((screen & 0x3ff) == 2) {
                        if (gameState > 0) {
                            gameState = 0;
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
                    openForm(11, true);
                    break;
                }
            case 5:
                gameState = 1;
                if (tripPending && !hasSavedTrip()) {
                    gotoScreen(62);
                    break;
                }
                openForm(11, true);
                break;
            case 7:
                resetScore();
                gotoScreen(5);
                break;
            case 8:
                if (gameMode == 3 || gameMode == 12) {
                    if (gridRow != -1) {
                        mapGrid[gridRow][gridColumn] = 10;
                    }
                    if (!gameAbandoned && !gameRestarted) {
                        finishGame();
                        storeRecord(7);
                        storeRecord(5);
                        storeRecord(4);
                        storeRecord(6);
                        if (tripPending && !hasSavedTrip()) {
                            storeRecord(8);
                        }
                        scheduleReminder = true;
                    }
                }
                if (screenId != 34 && gameMode != 3 && gameMode != 63 && hasSavedLevel() && !gameAbandoned && !gameRestarted) {
                    finishGame();
                    storeRecord(7);
                    storeRecord(5);
                }
                if (gameMode == 63) {
                    missionActive = false;
                }
                if (screenId != 34) {
                    canvas.active = false;
                    canvas.painting = false;
                    canvas = null;
                }
                gameState = 0;
                gotoScreen(4);
                break;
            case 9:
                if (settings[0] > 0) {
                    settings[0] = 0;
                } else if (settings[3] == 0) {
                    settings[0] = 20;
                } else {
                    settings[0] = settings[3];
                }
                lastIndex = menuList.getSelectedIndex();
                menuList = null;
                showScreen();
                break;
            case 10:
                if (settings[1] == 1) {
                    settings[1] = 0;
                } else {
                    settings[1] = 1;
                }
                lastIndex = menuList.getSelectedIndex();
                menuList = null;
                showScreen();
                break;
            case 12:
                gameAbandoned = true;
                openForm(11, true);
                break;
            case 15:
                openForm(36, true);
                break;
            case 16:
            case 28:
                if (gameState == 2 && remainingLives > 0) {
                    openForm(11, true);
                } else {
                    gotoScreen(28);
                }
                tripPending = false;
                break;
            case 17:
                openForm(11, true);
                break;
            case 18:
                if (hasSavedLevel()) {
                    gotoScreen(32);
                    break;
                }
                if (tripPending) {
                    gotoScreen(27);
                    break;
                }
                if (gameState > 0) {
                    gameState = 0;
                }
                saveAllRecords();
                openForm(11, true);
                break;
            case 21:
                {
                    resetWorld();
                    PlayerSprite player = (PlayerSprite) createObject(0 + playerType, true);
                    beginLoading();
                    loadResource(0);
                    loadResource(1);
                    loadResource(2);
                    endLoading();
                    frameOffsets = (short[][]) loadedData[0];
                    frameData = (byte[][]) loadedData[1];
                    initStage(6);
                    initImages(13);
                    startGame();
                    gameStarted = true;
                    gotoScreen(11);
                    gameState = 1;
                    break;
                }
            case 24:
                settings[0] = (byte) (((Gauge) form.get(gaugeIndex)).getValue() * 10);
                settings[3] = settings[0];
                gotoScreen(6);
                break;
            case 26:
                gameRestarted = true;
                openForm(11, true);
                break;
            case 27:
                if (hasSavedLevel()) {
                    gotoScreen(28);
                    break;
                }
                openForm(11, true);
                break;
            case 200:
                {
                    String name = loadName();
                    if (name == "") {
                        labels[40][0] = getText(102);
                    } else {
                        labels[40][0] = name;
                    }
                    gotoScreen(40);
                    connectionFlags = 1048576;
                    break;
                }
            case 201:
                labels[40][0] = checkName(((TextField) form.get(0)).getString(), 3);
                if (labels[40][0] == null) {
                    showAlert(40, getText(64), getText(65));
                    break;
                }
                link.playerName = labels[40][0];
                saveName(labels[40][0]);
                onCommand(250, false);
                break;
            case 203:
                openForm(64, true);
                return;
            case 204:
                try {
                    if (localPlayer == null || remotePlayer == null) {
                        gotoScreen(48);
                        break;
                    }
                    link.send(64, link.peerAddress, 1002, 0, null);
                    int peer = 8;
                    while (--peer >= 0) {
                        link.peerStates[peer][1] = 0;
                    }
                    players.removeAllElements();
                    players.addElement(localPlayer);
                    players.addElement(remotePlayer);
                    int index = players.size();
                    while (--index >= 0) {
                        PlayerSprite player = (PlayerSprite) players.elementAt(index);
                        player.setAnimation(110, null);
                        ((GameSprite) player).velocity = 20000;
                        player.energy = 50000;
                        // spread the players across the 240x320 screen, starting below it
                        ((GameSprite) player).x = (240 - ((GameSprite) player).width) * (index + 1) / 3;
                        ((GameSprite) player).y = 320 + ((GameSprite) player).height * 2;
                        player.lives = 1;
                        player.updateBounds();
                        ((GameSprite) player).flags |= 1;
                        ((GameSprite) player).flags &= ~4;
                        ((GameSprite) player).flags |= 2;
                    }
                    localPlayer.primaryColor = playerPrimaryColor;
                    localPlayer.secondaryColor = playerSecondaryColor;
                    remotePlayer.primaryColor = remotePrimaryColor;
                    remotePlayer.secondaryColor = remoteSecondaryColor;
                    initImages(13);
                    startGame();
                    gameStarted = true;
                    clearWorld();
                    resetLevel();
                    buildLevel();
                    setParameter(10, levelId);
                    spawnObjects(4);
                    spawnObjects(6);
                    spawnObjects(8);
                    finishSetup();
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    DataOutputStream dataOutput = new DataOutputStream(output);
                    dataOutput.writeInt(0);
                    seedIndex = 0;
                    randomSeeds = new int[16];
                    dataOutput.writeByte(randomSeeds.length);
                    int seed = randomSeeds.length;
                    while (--seed >= 0) {
                        randomSeeds[seed] = random.nextInt();
                        dataOutput.writeInt(randomSeeds[seed]);
                    }
                    dataOutput.writeShort(levelId);
                    dataOutput.writeByte(levelLayout.length);
                    int row = levelLayout.length;
                    while (--row >= 0) {
                        dataOutput.writeByte(levelLayout[row].length);
                        int column = levelLayout[row].length;
                        while (--column >= 0) {
                            dataOutput.writeShort(levelLayout[row][column]);
                        }
                    }
                    dataOutput.writeInt(levelSeed);
                    dataOutput.writeLong(gameClock);
                    if (levelObjects == null) {
                        dataOutput.writeShort(0);
                    } else {
                        dataOutput.writeShort(levelObjects.length);
                        for (int k = 0; k < levelObjects.length; k++) {
                            dataOutput.writeShort(levelObjects[k]);
                        }
                    }
                    byte[] data = output.toByteArray();
                    link.send(32, link.peerAddress, 1003, data.length - 4, data);
                    startNetworkGame();
                } catch (Exception e) {
                    gotoScreen(4);
                }
                GameSprite.spawnMode = 1;
                break;
            case 205:
                {
                    link.send(0, link.peerAddress, 30, 0, null);
                    if (link != null) {
                        try {
                            link.close();
                            link = null;
                        } catch (Exception e) {}
                    }
                    if (link == null) {
                        try {
                            link = new MultiplayerLink(this, this);
                        } catch (Exception e) {}
                    }
                    String name = loadName();
                    if (name == "") {
                        labels[42][0] = getText(102);
                    } else {
                        labels[42][0] = name;
                    }
                    gotoScreen(42);
                    connectionFlags = 65536;
                    break;
                }
            case 206:
                if (screenId == 42) {
                    labels[42][0] = ((TextField) form.get(0)).getString();
                    if (labels[42][0] == null) {
                        showAlert(42, getText(16), getText(65));
                    } else {
                        saveName(labels[42][0]);
                        link.playerName = labels[42][0];
                    }
                } else if (screenId == 47) {
                    String name = link.playerName;
                    if (link != null) {
                        try {
                            link.close();
                            link = null;
                        } catch (Exception e) {}
                    }
                    if (link == null) {
                        try {
                            link = new MultiplayerLink(this, this);
                        } catch (Exception e) {}
                    }
                    link.playerName = name;
                }
                openForm(44, true);
                break;
            case 207:
                this.deviceIndex = menuList.getSelectedIndex();
                openForm(46, true);
                break;
            case 208:
                {
                    if (menuList != null) {
                        this.deviceIndex = menuList.getSelectedIndex();
                    }
                    link.connect(link.devices[this.deviceIndex], true);
                    break;
                }
            case 209:
                gotoScreen(4);
                if (link != null) {
                    try {
                        link.close();
                        link = null;
                    } catch (Exception e) {}
                }
                break;
            case 210:
                openForm(48, true);
                break;
            case 211:
                try {
                    if ((connectionFlags & 0x100000) != 0) {
                        link.peerStates[0][0] = playerType;
                    }
                    localPlayerIndex = 0;
                    players.removeAllElements();
                    PlayerSprite player = (PlayerSprite) createObject(0 + playerType, true);
                    try {
                        initStage(6);
                    } catch (Exception e) {}
                    savedStage = stage;
                    stage = -1;
                    player.kind = playerType;
                    player.weapon = playerWeapon;
                    player.shield = playerShield;
                    player.currentWeapon = playerWeapon;
                    player.primaryColor = playerPrimaryColor;
                    player.secondaryColor = playerSecondaryColor;
                    if ((connectionFlags & 0x100000) != 0) {
                        localPlayer = player;
                        if (link.checkState(1048833)) {
                            openForm(48, true);
                        }
                        break;
                    }
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    DataOutputStream dataOutput = new DataOutputStream(output);
                    dataOutput.writeInt(0);
                    dataOutput.writeByte(playerType);
                    dataOutput.writeByte(playerStyle);
                    dataOutput.writeByte(playerWeapon);
                    dataOutput.writeByte(playerShield);
                    dataOutput.writeByte(playerPrimaryColor);
                    dataOutput.writeByte(playerSecondaryColor);
                    writePlayer(player, dataOutput);
                    byte[] data = output.toByteArray();
                    link.send(0, link.peerAddress, 1001, data.length - 4, data);
                    gotoScreen(48);
                    break;
                } catch (Exception e) {
                    break;
                }
            case 250:
                nameConfirmed = true;
                openForm(11, true);
                break;
            default:
                break;
        }
    }
}
