import com.siemens.mp.game.Light;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.location.LocationListener;
import javax.microedition.midlet.MIDlet;

public class GPSShooter extends MIDlet implements CommandListener, ItemCommandListener, LocationListener {
    private int screenId;
    private String[][] labels;
    private Vector enemies, objects;
    private int flags;
    public static byte[] languageData;
    private GameScreen canvas;
    private String message, alertText;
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
    BluetoothPeer connection;
    int flags2 = 0;
    static boolean gameOver = false;
    byte currentIndex = 0;
    Player2 currentTarget = null, previousTarget = null;
    byte lastTeam = 0;
    boolean finished = false, paused = false;
    public byte phase = 0;
    public static boolean audioOn = false;
    private int gaugeIndex = -1;

    boolean dirty, paused2, blocked, finished3, changed;
    private short lastChar;
    public short[][] headSprites;

    public short[][] bodySprites;

    public short[][] explosionFrames;

    public int animTick;

    public static Object[] resources;

    public static byte[][] frameTable;

    public static Vector entities;

    public static byte fixedIndex;

    public static int[] fixedSequence;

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

    public static short[][] spriteTable;

    private byte difficulty2 = 0;

    private int accumulatedTime = 0;

    private int cursorIndex = 0;

    private static boolean loaded;

    private short inputChar = 0, inputIndex = 0;

    public byte blinkCountdown = 20;

    public int[] colorsA = new int[] { 57, 58, 59 };
    public int[] colorsB = new int[] { 60, 61, 62 };
    public int[] colorsC = new int[] { 63, 64, 65 };

    private short[] bannerCoords = new short[] { 93, 26, 93, 94, 89, 30, 157, 30 };

    short lastCode;

    private int stepCount = 0, stepTotal = 0;

    private byte rows = 10, cols = 10;

    private byte[][] gridBackup;

    private byte selectedRow = -1, selectedCol = -1;
    private int bonusTimer;

    /**
     * Writes the change records for every sprite in vector, recursing into group children. Each
     * sprite's stateFlags is cleared after its turn, so a change is written once and not again
     * until it is flagged anew.
     */
    public void saveObjects(Vector vector, boolean writeAll, DataOutputStream ds, DataOutputStream ds2) throws IOException {
        int count = vector.size();
        for(int i = 0; i < count; ++i) {
            GameSprite sprite = (GameSprite)vector.elementAt(i);
            // Bit 1 goes to ds and only on a top-level call. Children are visited with writeAll
            // false, so they never reach ds and never add terminators of their own.
            if((sprite.stateFlags & 1) != 0 && writeAll) {
                ds.writeShort(sprite.hitCount);
                ds.writeByte(sprite.spriteIndex);
                ds.writeShort(sprite.screenX);
                ds.writeShort(sprite.screenY);
            }
            if((sprite.stateFlags & 2) != 0) {
                // Listed opcodes write a 6-byte ds2 record: index byte, x short, y short,
                // codeStart byte. Other opcodes write nothing even when bit 2 is set.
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
                        // A -2 byte followed by targetMode comes before the record. loadObjects
                        // treats a -2 tag as this marker and stores the next byte in fixedIndex.
                        if(sprite.targetMode != -1) {
                            ds2.writeByte(-2);
                            ds2.writeByte(sprite.targetMode);
                        }
                        // The index byte doubles as the tag that loadObjects reads, so a
                        // spriteIndex of -1 or -2 would be taken for the terminator or the target
                        // marker.
                        ds2.writeByte(sprite.spriteIndex);
                        ds2.writeShort(sprite.screenX);
                        ds2.writeShort(sprite.screenY);
                        ds2.writeByte(sprite.codeStart);
                        break;
                    case 28:
                        ds2.writeByte(sprite.spriteIndex);
                        ds2.writeShort(sprite.screenX);
                        ds2.writeShort(sprite.screenY);
                        // The -1 in the codeStart slot plus the opcode that follows tells
                        // loadObjects to read the extended form.
                        ds2.writeByte(-1);
                        ds2.writeByte(28);
                        ds2.writeByte(sprite.codeStart);
                        // The target is sent as 0 for entities[0] and 1 for anything else, so only
                        // the first two entities can be named here.
                        ds2.writeByte(sprite.target == (GameSprite)entities.elementAt(0) ? 0 : 1);
                        break;
                }
            }
            if(sprite instanceof SpriteGroup) {
                this.saveObjects(((SpriteGroup)sprite).children, false, ds, ds2);
            }
            sprite.stateFlags = 0;
        }
        // ds ends with a short -1 and ds2 with a byte -1; the readers stop on these.
        if(writeAll) {
            ds.writeShort(-1);
            ds2.writeByte(-1);
        }
    }

    /**
     * Writes one record per flagged player. Bit 2 goes to ds2 and takes precedence over bit 1,
     * which goes to ds only when writeAll is set. A player with only bit 1 on a call without
     * writeAll keeps its flags for a later call.
     */
    public void saveEntities(Vector vector, boolean writeAll, DataOutputStream ds, DataOutputStream ds2) throws IOException {
        int count = vector.size();
        for(int i = 0; i < count; ++i) {
            Player2 player2 = (Player2)vector.elementAt(i);
            if((player2.stateFlags & 2) != 0) {
                // The vector position is written as a byte, so positions above 127 wrap to
                // negative values.
                ds2.writeByte(i);
                ds2.writeByte(player2.opcode);
                // movement, state bits, firing and dead flag packed into one byte
                ds2.writeByte((player2.moveX + 1) | (((player2.moveY + 1) << 2) | (player2.stateFlags & 0x30) | (player2.firing ? 1 : 0) << 6 | ((player2.property <= 0 ? 1 : 0) << 7)));
                ds2.writeShort(player2.screenX);
                ds2.writeShort(player2.screenY);
                if((player2.stateFlags & 0x10) != 0) {
                    // Only the high bits survive. Property 20000 >> 9 sends 39, and orbHealth
                    // keeps everything above its low 6 bits.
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
                ds.writeByte(player2.moveState);
                ds.writeShort(player2.screenX);
                ds.writeShort(player2.screenY);
                ds.writeByte(player2.savedWeaponType);
                ds.writeByte(player2.animIndex);
                ds.writeByte(player2.animSet);
                ds.writeByte(player2.weaponType);
                ds.writeByte(player2.level);
                player2.stateFlags = 0;
            }
        }
        if(writeAll) {
            // The ds terminator here is a single byte, unlike the short written by saveObjects.
            ds.writeByte(-1);
            ds2.writeByte(-1);
        }
    }

    public void loadObjects(Vector vector, DataInputStream dis) throws IOException {
        byte tag;
        // Reads ds2 object records until a -1 tag. A -2 tag sets fixedIndex and any other tag
        // names a sprite.
        while((tag = dis.readByte()) != -1) {
            if(tag == -2) {
                fixedIndex = dis.readByte();
            }
            else {
                GameSprite sprite = findEntityById(vector, tag);
                if(sprite == null) {
                    // The 5 skipped bytes cover the x, y and codeStart of the common 6-byte
                    // record.
                    dis.skip(5L);
                }
                else {
                    sprite.screenX = dis.readShort();
                    sprite.screenY = dis.readShort();
                    sprite.scriptPos = dis.readByte();
                    // A scriptPos of -1 means an opcode follows. Otherwise the script restarts at
                    // the received position.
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
                                // The byte read here is an index into entities, so it must be a
                                // valid position in that vector.
                                sprite.target = (GameSprite)entities.elementAt((int)dis.readByte());
                                break;
                        }
                    }
                }
            }
        }
    }

    public GPSShooter() {
        short[][] frames = new short[][] {
            { 45, 46, 46, 46 }, { 45, 47, 46, 47 }, { 45, 48, 46, 48 }
        };
        this.lastChar = 45;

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

        // The language data is tried for the device locale, then "en", then "en-us". If none
        // loads, the MIDlet destroys itself.
        setLanguage(localeCode(System.getProperty("microedition.locale")));

        if(languageData == null) {
            setLanguage("en");
            if(languageData == null) {
                setLanguage("en-us");
                if(languageData == null)
                    destroyApp(true);
            }
        }

        screenId = -1;
        gameMode = -1;

        objects = new Vector();
        enemies = new Vector();
        labels = new String[ 65 ][ 2 ];

        settings = this.loadBytes(1);

        // no stored settings yet: use defaults
        if(settings.length == 1 && settings[0] == 0) {
            settings = new byte[4];
            settings[0] = 70;
            settings[1] = 1;
            settings[2] = 1;
            settings[3] = 20;
        }

        // settings[1] == 1 turns the backlight on; any other value turns it off.
        if(settings[1] == 1 && settings[1] == 1) {
            Light.setLightOn();
        }
        else
            Light.setLightOff();

        display = new GameEngine();
        loadResourceHeaders();
    }

    private void showScreen() {
        Thread thread = null;
        Displayable display = null;

        // While loading, screen 13 is shown and the command thread starts only after it has been
        // made current, at the end of this method.
        if(loading) {
            thread = new CommandThread(this);
            screenId = 13;
            display = this.createScreen(screenId);
            ((GameScreen)display).start2(false, true);
        }
        else if(screenId != 11)
            display = this.createScreen(screenId);

        switch(screenId) {
            default:
                break;
            case 1:
                resetUsageFlags();
                markImageUsed(88);
                loadMarkedImages();
                ((GameScreen)display).start2(true, true);
                break;
            case 2:
                resetUsageFlags();
                markImageUsed(83);
                loadMarkedImages();
                ((GameScreen)display).start2(true, true);
                break;
            case 3:
                resetUsageFlags();
                markImageUsed(84);
                loadMarkedImages();
                ((GameScreen)display).start2(true, true);
                this.display.play(0);
                break;
            case 4:
                difficulty2 = 0;
                paused2 = false;
                finished3 = false;
                blocked = false;
                accumulatedTime = 0;
                if(this.objects != null)
                    this.objects.removeAllElements();

                if(this.connection != null) {
                    try {
                        this.connection.disconnect();
                        this.connection = null;
                    }
                    catch(Exception ex) {}
                }

                gameOver = false;
                fixedSequence = null;
                this.currentIndex = 0;
                if(this.canvas != null) {
                    this.canvas.rendering = false;
                    this.canvas.looping = false;
                    this.canvas = null;
                }
                break;
            case 6:
                Image onImage = null;
                Image offImage = null;
                try {
                    // If either icon fails to load, the method returns before any screen switch.
                    onImage = Image.createImage("/65002.png");
                    offImage = Image.createImage("/65001.png");
                }
                catch(Exception ex) {}
                if(onImage == null || offImage == null)
                    return;
                int pass = 0;
                pass++;
                // Row 0 has no setting. Row i shows the state of settings[i-1], so the list may
                // have at most settings.length + 1 rows.
                for(int i = 1; i < this.menuList.size(); ++i) {
                    if(settings[i - 1] > 0)
                        this.menuList.set(i, this.menuList.getString(i), onImage);
                    else
                        this.menuList.set(i, this.menuList.getString(i), offImage);
                }
                this.menuList.setSelectedIndex(this.frameCounter, true);
                break;
            case 8:
                StringBuffer sb = new StringBuffer(text(337));
                int j = sb.toString().indexOf("%1%");
                if(j != -1) {
                    // Each delete shifts the text left, so three deletes at j remove the whole
                    // three-character placeholder.
                    sb.deleteCharAt(j);
                    sb.deleteCharAt(j);
                    sb.deleteCharAt(j);
                    sb.insert(j, ((MIDlet)this).getAppProperty("MIDlet-Version"));
                }
                j = sb.toString().indexOf("%2%");
                if(j != -1) {
                    sb.deleteCharAt(j);
                    sb.deleteCharAt(j);
                    sb.deleteCharAt(j);
                }
                String year = "20" + "05" + " - ";
                byte month = 11;
                // Month and day below 10 get a leading zero.
                year = year + ((month < 10) ? "0" + month : "" + month) + " - ";
                byte day = 25;
                sb.insert(j, year + ((day < 10) ? "0" + day : "" + day));
                this.form.append(sb.toString());
                break;
            case 11:
                // The canvas is built only on the first entry. Later entries re-enable rendering
                // on the existing one.
                if(this.canvas == null) {
                    this.canvas = (GameScreen)this.createScreen(screenId);
                    this.canvas.start2(true, true);
                    if(!audioOn) {
                        if(gameOver) {
                            if(this.currentIndex == -1) {
                                this.prepareLevel(20);
                                this.enterScreen(6, true);
                                this.loadRecord(4);
                            }
                        }
                        else if(finished3)
                            this.enterScreen(0, true);
                        else if(blocked) {
                            resetDataFlags();
                            markDataUsed(0);
                            markDataUsed(1);
                            markDataUsed(2);
                            loadMarkedData();
                            spriteTable = (short[][])resources[0];
                            frameTable = (byte[][])resources[1];
                            loadRecord(6);
                            skipLevel(13);
                            this.buildTrack();
                            loaded = true;
                            this.enterScreen(2, true);
                        }
                        else {
                            if(!paused)
                                this.enterScreen(8, true);
                            else
                                this.enterScreen(2, true);
                        }
                    }
                    else {
                        audioOn = false;
                        this.finish(0);
                    }
                }
                else {
                    if(paused)
                        this.enterScreen(2, true);
                    if(gameMode == 3) {
                        this.display.play(4 + randomInRange(0, 1));
                    }
                    if(gameMode == 24)
                        this.enterScreen(23, true);

                    this.canvas.rendering = true;
                }
                // On entry a packet with p[5] = 0 is sent; leaveScreen sends the same packet with
                // p[5] = 1 on exit.
                if(gameOver) {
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
            case 28:
                if(this.hasSavedLevel()) {
                    this.menuList.append(text(20), null);
                }
                this.items.addElement(new Integer(5));
                break;
            case 30:
                this.form.append(text(22) + "\n" + text(86) +
                    ", " + text(68) + ", " + text(78) + ": " +
                    text(29) + "\n" + text(87) + ": " + text(114) + "\n" + "\n" + text(23) + "\n" + text(72) + ", " + text(75) + ": " +
                    text(31) + "\n" + text(69) + ", " + text(81) + ": " +
                    text(26) + "\n" + text(70) + ", " + text(77) + ": " +
                    text(27) + "\n" + text(71) + ", " + text(79) + ": " +
                    text(28) + "\n" + text(68) + ", " + text(78) + ": " +
                    text(30) + "\n" + text(84) + ": " + text(25) + "\n" +
                    text(83) + ": " + text(24) + "\n" + text(73) + ": " +
                    text(111) + ".\n" + text(87) + ": " +
                    text(114) + "\n");
                break;
            case 33:
                if(this.hasSavedLevel()) {
                    this.loadRecord(5);
                    if(!this.checkTimeout()) {
                        // The phase is reset before saving so the stored record does not carry a
                        // level in progress.
                        if(this.phase > 0) {
                            this.phase = 0;
                        }
                        this.saveAllRecords();
                        this.openScreen(11, true);
                        this.cursorIndex = 1;
                        // Returning here skips the display switch below, so the screen chosen by
                        // openScreen stays current.
                        return;
                    }
                    // Phase goes 1 while the level is loaded and 2 once the game is running. Case
                    // 36 checks for 2.
                    this.phase = 1;
                    this.loadRecord(7);
                    resetUsageFlags();
                    this.initBoardLayout();
                    loadMarkedImages();
                    this.startGame();
                    this.phase = 2;
                    if(this.bonusTimer > 0)
                        this.changeScreen(34);
                    else
                        this.changeScreen(1);
                }
                else
                    this.changeScreen(1);
                break;
            case 34:
                String str = this.bonusTimer == 1 ? text(137) : text(90);
                this.form.append(str);
                break;
            case 36:
                this.paused = false;
                if(this.isLevelComplete()) {
                    this.finished = true;
                    if(this.phase == 2 && this.bonusTimer > 0)
                        this.openScreen(11, true);
                    else
                        this.changeScreen(28);
                }
                else if(changed)
                    this.changeScreen(31);
                else
                    this.showAlert(31, text(55), text(104));
                break;
            case 38:
                if(this.finished)
                    this.changeScreen(27);
                else {
                    if(this.phase > 0) {
                        this.phase = 0;
                    }
                    this.saveAllRecords();
                    this.openScreen(11, true);
                }
                break;
            case 39:
                if(this.connection == null) {
                    try {
                        this.connection = new BluetoothPeer(this, this);
                    }
                    catch(Exception ex) {}
                }
                this.currentIndex = -1;
                break;
            case 40:
                ((TextField)this.form.get(0)).setString(labels[40 ][ 0 ]);
                this.connection.setState(1048576);
                break;
            case 42:
                ((TextField)this.form.get(0)).setString(labels[42 ][ 0 ]);
                this.connection.setState(65536);
                break;
            case 48:
                this.menuList.deleteAll();
                for(int k = 0; k < 8; ++k) {
                    if(this.connection.peerNames[k] != null) {
                        this.menuList.append(this.connection.peerNames[k], pickIcon(false, 0));
                        this.items.addElement(new Integer(0));
                    }
                }
                if((this.flags2 & 1048576) != 0) {
                    if(this.currentTarget != null && this.previousTarget != null) {
                        this.menuList.addCommand(new Command(text(142), 1, 203));
                    }
                }
                else if((this.flags2 & 65536) != 0) {
                }
                break;
            case 59:
                this.frameCounter = 0;
                // The gauge runs 0-10 over settings[0] / 10, so the default 70 shows as 7.
                Gauge gauge = new Gauge("", true, 10, settings[0] / 10);
                gauge.setLayout(48);
                this.gaugeIndex = this.form.append(gauge);
                break;
            case 60:
                if(this.canvas != null) {
                    this.canvas.rendering = false;
                    this.canvas.looping = false;
                    this.canvas = null;
                }
                this.difficulty2 = this.lastTeam;
                this.saveRecord(5);
                this.saveRecord(6);
                this.loadRecord(6);
                Player2 player2 = (Player2)entities.elementAt(currentIndex);
                long advanceCount = player2.lastTick;
                // lastTick is taken as milliseconds. Example: 3725000 gives 1 h, 2 min, 5 s, shown
                // as "1:02:05". Minutes and seconds are zero-padded, hours are neither padded nor
                // wrapped.
                long seconds = advanceCount / 1000L % 60L;
                long minutes = advanceCount / 60000L % 60L;
                long hours = advanceCount / 3600000L;
                ((Form)display).append("\n " + text(148) + "\n  " + hours + ((minutes < 10L) ? ":0" : ":") +
                    minutes + ((seconds < 10L) ? ":0" : ":") + seconds +
                    "\n " + text(150) + "\n  " + player2.killCount +
                    "\n " + text(149) + "\n  " + player2.shotCount + "%" +
                    "\n " + text(147) + "\n  " + player2.lastCommand +
                    "\n " + text(151) + "\n  " + player2.pickupCount +
                    "\n " + text(146) + "\n  " + player2.deathCount +
                    "\n " + text(152) + "\n  " + player2.scoreCount +
                    "\n " + text(153) + "\n  " + player2.spawnCount);
                switch(this.accumulatedTime) {
                    case 1:
                        ((Form)display).addCommand(new Command(
                            text(20),
                            Command.BACK,
                            1072));
                        break;
                    case 2:
                        if((this.flags2 & 1048576) != 0)
                            ((Form)display).addCommand(new Command(
                                text(20),
                                Command.BACK,
                                1085));
                        break;
                    default:
                        break;
                }
                break;
            case 63:
                this.cursorIndex = 0;
                this.accumulatedTime = 0;
                this.phase = 0;
                break;
        }
        if(display != null) {
            // Restores the remembered selection on lists whose high flag nibble is 1, clamped to
            // the last row. Screen 6 is excluded because it sets its own selection from
            // frameCounter.
            if(display instanceof List
                && (this.flags >> 4 & 0xF) == 1
                && ((List)display).size() > 0
                && screenId != 6) {
                int index = selectIndex(screenId);
                if(index >= ((List)display).size())
                    index = ((List)display).size() - 1;
                try {
                    ((List)display).setSelectedIndex(index, true);
                }
                catch(Exception ex) {}
            }
            if(this.message != null && this.alertText != null) {
                Alert alert = new Alert(this.message);
                alert.setString(this.alertText);
                // -2 is Alert.FOREVER, so the alert stays until dismissed and then the screen is
                // shown.
                alert.setTimeout(-2);
                Display.getDisplay((MIDlet)this).setCurrent(alert,
                    (Displayable)display);
            }
            else
                Display.getDisplay((MIDlet)this).setCurrent((Displayable)display);
            this.currentDisplayable = display;
        }
        if(thread != null)
            thread.start();
    }

    private void leaveScreen() {
        switch(screenId) {
            case 6:
                // Leaving the settings screen reapplies the backlight from settings[1] before the
                // settings are passed on.
                if(settings[1] == 1 && settings[1] == 1)
                    Light.setLightOn();
                else
                    Light.setLightOff();
                this.applySettings(settings, 1);
                break;
            case 11:
                if(gameOver) {
                    byte[] p = new byte[7];
                    p[4] = (byte)this.connection.localId;
                    p[5] = 1;
                    p[6] = 1;
                    this.connection.sendPacket(0, this.connection.localId, 1020, 3, p);
                }

                gridBackup = (byte[][])null;
                dirty = false;
                break;
        }
        // The low flag nibble gives the kind of screen being closed: 1 for a form, 2 for a list.
        switch(flags & 0xF) {
            case 1:
                // copy the text field contents of the closing form into the labels
                if(this.form != null) {
                    int index = 0;
                    // Only exact TextField items are copied, in form order, into labels[screenId].
                    // That row has two slots, so a form may hold at most two text fields, and
                    // screenId must stay below 65.
                    for(int i = 0; i < this.form.size(); ++i)
                        if(this.form.get(i).getClass() == new TextField("", "", 1, 0).getClass())
                            labels[ screenId ][ index++ ] = ((TextField)this.form.get(i)).getString();
                }
                this.form = null;
                break;
            case 2:
                // The list selection is applied before the list and its parallel items vector are
                // dropped.
                if((this.flags >> 4 & 0xF) == 1)
                    applySelection(screenId, this.menuList.getSelectedIndex());
                this.menuList = null;
                this.items = null;
                break;
        }
    }

    public void handleCommand(int event, int param, Object payload, String label) {
        switch(event) {
            default:
                break;
            case 1:
                this.changeScreen(47);
                break;
            case 3:
                // The switch to screen 45 happens once. Later events only append rows, each with a
                // matching items entry.
                if(this.screenId != 45)
                    this.changeScreen(45);
                this.menuList.append(label, null);
                this.items.addElement(new Integer(208));
                break;
            case 5:
            case 6:
                if(this.screenId != 4)
                    this.changeScreen(4);
                break;
            case 8:
                if(screenId == 48)
                    this.changeScreen(48);
                break;
            case 9:
                if(screenId == 11) {
                    ((GameSprite)this.previousTarget).property = -20000;
                    previousTarget = null;
                }
                else if(screenId == 48) {
                    this.previousTarget = null;
                    this.changeScreen(48);
                }
                break;
            case 11:
                gameOver = true;
                this.openScreen(11, true);
                break;
            case 14:
                this.showAlert(4, text(3), payload.toString());
                break;
        }
    }
}
