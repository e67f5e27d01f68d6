import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet that builds each screen from the packedEntries table, routes list, screen and item
 * commands through onCommand, and keeps game state in static vectors shared with the other
 * classes.
 */
public class GPSShooter extends MIDlet implements CommandListener, ItemCommandListener,
                                                  LocationListener
{
    private int screenId;
    private String[][] labels;

    private Vector enemies;
    private Vector objects;
    private int flags;
    public static byte[] languageData;
    private String message;
    private String alertText;
    private boolean loading;
    private int lastIndex;
    public static int gameMode;
    private Displayable currentDisplayable;
    private List menuList;
    private Vector items;
    private Form form;
    private Vector commands;
    public boolean gpsActive;
    public int pendingState = -1;
    BluetoothPeer connection;
    int pollCounter = -1;
    LocationProvider locationProvider;
    public static int progressMax;
    public static int loadedImageCount;
    public static Vector entities;
    public static Vector enemies2;
    public static Vector activeList;
    public static Vector messages;
    private int accumulatedTime;

    private String mapLanguage(String languageCode)
    {
        // Pairs of (incoming code, resource name): even slots hold the code to match, the
        // following odd slot holds the name used for the .lng resource.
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
        
        // Steps by two so only the code slots are compared; a code with no entry falls through and
        // is used unchanged.
        for (int idx = 0; idx < allLanguages.length; idx += 2){
            if (languageCode.equals(allLanguages[idx]))
                return allLanguages[idx + 1];
        }
        
        // if the language didn't match, then use the code
        return languageCode;
    }
    
    /**
     * Opens without creating, so any exception, including a missing store, reads as "does not
     * exist".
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
     * Record 1 is removed only when it is the sole record; the store itself is then deleted, and
     * all errors are ignored.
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
     * On any failure this returns a single zero byte rather than null, so callers cannot tell a
     * failed read from stored data {0}.
     */
    private byte[] readStore(int storeId)
    {
        byte[] bytes = null;
        RecordStore store = null;
        
        try {
            store = RecordStore.openRecordStore("ByteStorage" 
                                                + storeId, false);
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
     * Data always lives in record 1 of "ByteStorage" plus the id.
     */
    private void writeStore(byte[] bytes, int storeId)
    {
        RecordStore store = null;
        boolean forceRedo = false;
        
        try {
            store = RecordStore.openRecordStore("ByteStorage" 
                                                + storeId, true);
            // A new store gets a one-byte placeholder so that record 1 exists for setRecord below.
            if (store.getNumRecords() < 1) 
            { 
                store.addRecord(bytes, 0, 1);
                forceRedo = true;
            }
            // Overwrites only when free space is at least twice the data length, e.g. 300 bytes
            // needs 600 available.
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
                // forceRedo is still set only when the placeholder was added but the real data was
                // not written, so a fresh store never keeps just the placeholder.
                if (forceRedo) {
                  // the full data did not fit, drop the placeholder store
                  deleteStore(storeId);
                }
            } catch(Exception e) {}
        }
    }
    
    /**
     * Returns "" when the "RA" store has no records and null when opening or reading fails,
     * because decodeText gets null then.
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
     * Two bytes per char, high byte first; a trailing odd byte is ignored. Example: 0x00 0x41
     * gives 'A'.
     */
    public String decodeText(byte[] bytes)
    {
        if (null != bytes && bytes.length > 0)
        {
            char[] chars = new char[bytes.length / 2];
            for (int i = 0; i < chars.length; ++i)
            {
                // (b + 256) % 256 turns a signed byte into 0..255, e.g. -1 becomes 255, so sign
                // bits do not spread into the char.
                chars[i] = (char)((char)(((bytes[i * 2] + 256) % 256) << 8) 
                             | (((bytes[i*2 + 1] + 256) % 256)));
            }
            return new String(chars);
        }
        else return null;
    }
    
    /**
     * A null string writes nothing; an empty string stores a zero-length record 1.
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
     * Inverse of decodeText: 'A' (0x0041) becomes 0x00, 0x41; null gives an empty array.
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
     * Record 1 holds the count as a little-endian 16-bit value; records 2 to count+1 each hold one
     * writeUTF string. Example: {3, 0} reads records 2, 3 and 4.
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
            // Any failure returns the strings read so far, possibly none.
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
     * The old store is deleted first so that the count lands in record 1 and the strings in
     * records 2 onward.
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
                // Only the low 16 bits of the size are stored, so up to 65535 strings round-trip.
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
     * Reads "/<language>.lng"; the first two bytes give the total length including themselves,
     * little-endian. Example: {0x10, 0x01} means 272 bytes in all, 270 in the body.
     */
    private void loadLanguage(String language)
    {
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream
                (
                 "/" + language + ".lng"
                );
                byte[] header = new byte[2];
                in.read(header, 0, 2);
                int size = 
                    (((header[1] + 256) % 256)  << 8 | ((header[0] + 256) % 256))
                     - 2;
                byte[] lang = new byte[size];
                // languageData is replaced only when a single read returns the whole body;
                // otherwise the previous data stays.
                if (in.read(lang) == size) {
                    languageData = lang;
                }
        } catch (Exception e) {}
        finally {
            if (null != in) 
            {  
                try { in.close(); } catch (Exception e) { /* not fatal */ }
            }
        }
    }
    
    /**
     * languageData[0] is the encoding; from byte 1 on are little-endian offsets, and string k
     * spans from offset k+1 to offset k+2. Example: string 0 starts at the value in bytes 3-4 and
     * ends at the value in bytes 5-6.
     */
    public static String getString(int string)
    {
        string += 1;
        // Out-of-range indexes give "", and an unknown encoding byte gives null.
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
            case 0: /* single byte */
                s = new String(arr, 0, arr.length).replace('\r', '\n');
                break;
            case 1: /* unicode */
            {
                StringBuffer sb = new StringBuffer(arr.length / 2);
                // Encoding 1 is two bytes per char, low byte first; an odd trailing byte is
                // dropped.
                for (int i = 0; i < arr.length - 1; i += 2)
                {
                    sb.append((char)((((arr[i + 1] + 256)%256) << 8) | 
                                         ((arr[i] + 256) %256)));
                }
                s = sb.toString().replace('\r', '\n');
                break;
            }
            case 2: /* UTF-8 */
                // readUTF expects a big-endian 16-bit length prefix, so one is prepended; the
                // entry must be shorter than 65536 bytes.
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
    
    protected void startApp()
    {
        // Screen 33 is shown only while screenId is -1, so a resume after pauseApp does not
        // rebuild the display.
        if (screenId == -1) { startScreen(33); }
    }
    
    protected void pauseApp()
    {
    }
    
    protected void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
    
    public void commandAction(Command cmd, Displayable disp)
    {
        // Events from a screen that is no longer current are ignored.
        if (disp != currentDisplayable) { return; }
        // List selections and commands whose low 10 priority bits equal 500 act on the selected
        // row, using the code stored for that row in items.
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
     * packedEntries holds pairs (a, b); an entry belongs to the screen whose number is in the low
     * 10 bits of b. Entries are applied in order, so a command or item must follow the screen or
     * form it attaches to.
     */
    private Displayable buildScreen(int index)
    {
        Item item = null;
        Displayable disp = null;
        int state = 0;
        
        for (int i = 0; i < packedEntries.length; i += 2)
        {
            int a = packedEntries[i];
            int b = packedEntries[i + 1];
            // The label counter restarts at every entry of another screen, so labels[index] is
            // consumed in order only within a contiguous run.
            if (index != (b & 0x03FF)) {state = 0; continue;}
            switch(a & 0x0F)
            {
            case 0: /* canvas */
                disp = new GameScreen
                    (this, a >>> 14, (b & 0x3C00) | ((a >> 4) & 0x03FF));
                
                disp.setCommandListener(this);
                flags = a;
                break;
            case 1: /* form */
                form = new Form(getString((a >> 4) & 0x03FF));
                disp = form;
                disp.setCommandListener(this);
                commands = new Vector();
                flags = a;
                break;
            case 2: /* menu */
            {
                int menuType;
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
                switch((b >>> 20))
                {
                case 0x01:
                    commandType = Command.BACK;
                    break;
                default:
                    commandType = Command.SCREEN;
                    break;
                }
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
                    
                // Records the form position of each text field together with the upper bits of b,
                // shifted by 8.
                commands.addElement
                    (new Integer((b >>> 10) << 8 | form.size()));
                form.append
                    (new TextField
                    (getString((a >> 4) & 0x03FF),
                     labels[index][state++],
                     (a>>14) & 0x00FF, type));
                break;
            }
            case 5: /* string or list entry */
                // Appends to the form when one has been built, which takes precedence over the
                // menu list; items stays parallel to the list rows.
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
                // For screen 8 the text starts with a year built from characters 6 and 7 of the
                // fixed stamp and ends with the MIDlet-Version property.
                if (index == 8)
                {
                    char[] dateStr = new String("11/25/05 13:03:57").toCharArray();
                    alert.setString("(c) " +"20" + dateStr[6]
                            + dateStr[7] + 
                            getString((a>>14) & 0x03FF)
                            + "\n" + getAppProperty("MIDlet-Version"));
                } else { alert.setString(getString((a>>14) & 0x03FF)); }

                // Timeout is in 50 ms units, e.g. 40 gives 2000 ms, 255 at most gives 12750 ms; 0
                // means the alert waits for the user.
                int time = ((a>>>24)*50);
                if (time == 0) time = Alert.FOREVER;
                alert.setTimeout(time);
                disp = alert;
                break;
            }
            case 7: /* image item */
            {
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
                item = new StringItem
                    (getString((a >> 4) & 0x03FF),
                     getString((b >> 14) & 0x03FF),
                     Item.PLAIN);
                    
                form.append(item);
                break;
            case 9: /* item command */
            {
                // Attaches to the item created most recently by a case 7 or 8 entry and is skipped
                // when there is none.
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
            
            if (null != item) { item.setItemCommandListener(this); }
        }
        
        return disp;
    }

    private void showForm(int screenIdx)
    {
        Display.getDisplay(this).setCurrent(buildScreen(screenIdx));
    }
    
    public void commandAction(Command cmd, Item item)
    {
        // Item commands act only while a Form is current, whether the platform's class or a vendor
        // Form class.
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
     * Each element is id << 8 | value; the search compares the bits above the low byte.
     */
    private int indexOfId(int id)
    {
        int ret = -1;
        for (int i = 0; i < enemies.size(); ++i)
        {
            if (((Integer)enemies.elementAt(i)).intValue() >>> 8 == id)
            {
                ret = i;
                break;
            }
        }
        
        return ret;
    }
    
    private void setEntry(int id, int value)
    {
        // The value must fit 0..255 or it spills into the id bits. Example: id 3, value 7 gives
        // 0x307.
        int data = (id << 8) | (value);
        Integer in = new Integer(data);

        int test = indexOfId(id);
        if (test == -1) { enemies.addElement(in); }
        else { enemies.setElementAt(in, test); }
    }

    private int getEntry(int id)
    {
        int index = indexOfId(id);
        // An id that was never set reads as 0.
        if (index == -1) { return 0; }
        return ((Integer)enemies.elementAt(index)).intValue() & 255;
    }
        
    public void pushObject(int v)
    {
        objects.addElement(new Integer(v));
    }
    
    private int popObject()
    {
        // Throws when the stack is empty.
        int v = ((Integer)objects.lastElement()).intValue();
        objects.removeElement(objects.lastElement());
        return v;
    }
                
    public void startScreen(int index)
    {
        leaveScreen();
        screenId = index;
        showScreen();
    }
    
    /**
     * message and alertText exist only while showScreen runs and are cleared right after, so the
     * screen must read them during the call.
     */
    public void startScreenText(int index, String str, String alert)
    {
        leaveScreen();
        message = str;
        alertText = alert;
        screenId = index;
        showScreen();
        message = null;
        alertText = null;
    }
    
    public void startMode(int mode, boolean loading)
    {
        leaveScreen();
        this.loading = loading;
        this.lastIndex = mode;
        screenId = mode;
        showScreen();
    }
    
    public void setGameMode(int newMode)
    {
        // Elapsed time is added up before the mode changes; pollCounter is reset to -1 either way.
        accumulateElapsed();
        gameMode = newMode;
        pollCounter = -1;
        applyState();
    }
    
    public void startPlay(int mode, boolean gpsMode)
    {
        accumulateElapsed();
        gpsActive = gpsMode;
        progressMax = 0;
        loadedImageCount = 0;
        pendingState = mode;
        // Play starts in mode 10 with the requested mode kept in pendingState and the load
        // counters cleared.
        gameMode = 10;
        pollCounter = -1;
        applyState();
    }

    /**
     * Returns null when the trimmed text without line breaks is shorter than len. Example:
     * "ab\ncd" becomes "abcd".
     */
    String trimLine(String line, int len)
    {
        StringBuffer sb = new StringBuffer(line.trim());
        // remove embedded line breaks
        for (int i = 0; i < sb.length(); ++i) 
        {
            if ((sb.charAt(i) == '\n') || (sb.charAt(i) == '\r')) 
            { sb.deleteCharAt(i--); }
        }
        line = new String(sb);
        if (line.length() < len) { return null; }
        return line;
    }
    
    public Image getImage(boolean tiled, int index)
    {
        return null;
    }

    public void sendPlayerState()
    {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Four zero bytes reserve a header; the length passed to sendPacket excludes them.
            dos.writeInt(0);
            // Only the low 8 bits of accumulatedTime are sent.
            dos.writeByte(accumulatedTime);
            // Entity 1 must be a Player2, or the cast fails and nothing is sent.
            Player2 player = (Player2)GPSShooter.entities.elementAt(1);
            writeTripRecord(player, dos);
            dos.writeInt(player.bulletHitCount);
            dos.writeInt(player.bombCount);
            byte[] data = baos.toByteArray();
            connection.sendPacket
                (
                 64, 
                 connection.localId, 
                 1022, 
                 data.length - 4, data
                );
        } catch(Exception e) {}
    }
    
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
            saveObjects(enemies2, true, dos, dos2);
            saveObjects(activeList, true, dos, dos2);
            saveEntities(entities, true, dos, dos2);
            byte[] data = baos.toByteArray();
            byte[] data2 = baos2.toByteArray();
            // Each buffer is sent only when more than five bytes follow its four-byte header, and
            // the second one when more than three do.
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
                // Sprite indexes go newest first and end with a -1 short; the list is cleared only
                // after a successful send, so a failed send keeps it for the next call.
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

}
