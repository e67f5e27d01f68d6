/*
 * Runs a small Bluetooth network of eight slots, where one device hosts a serial-port service and
 * the others find it and join it. setState drives a state machine kept in app.connectionState.
 * Leaving a state undoes its work, such as cancelling an inquiry or closing the server notifier,
 * and entering a state starts the next step. Discovery goes from pre-known devices to an inquiry
 * and back to service searches, with the DiscoveryListener callbacks feeding continueDiscovery.
 * The host accepts joiners on a background thread through run and acceptConnection, giving each
 * one a slot id, the roster and a timestamp. Traffic flows through sendPacket, receiveAll and
 * handlePacket, which share the slot-indexed connections, streams, peerNames and peerTags arrays;
 * every buffer reserves its first four bytes for the header sendPacket writes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothPeer
        implements DiscoveryListener, Runnable {
    protected GPSShooter listener = null;
    /**
     * Per-slot connection object indexed by peer id 0..7. A slot holds an opened L2CAP or stream
     * connection or, during discovery, a matching ServiceRecord that acceptConnection opens later;
     * a null slot counts as free when ids are handed out.
     */
    protected Object connections[];
    public DataInputStream inputStreams[];
    public DataOutputStream outputStreams[];
    protected Connection serverConnection;
    protected Thread acceptThread;
    public String peerNames[];
    /**
     * Two tag bytes per slot, copied to and from bytes 5..6 of type 23 packets; only byte 1 is
     * reset when a slot closes.
     */
    public byte peerTags[][];
    public String deviceName;
    /**
     * This device's slot id: 0 on the host, the id from a type 21 packet on a joiner, and -1
     * before either; sendPacket handles packets addressed to it locally.
     */
    public int localId;
    protected UpdateThread pollThread;
    protected LocalDevice localDevice;
    protected DiscoveryAgent discoveryAgent;
    /**
     * Devices waiting for a service search. The pre-known list and deviceDiscovered fill it, and
     * continueDiscovery pops one device per call.
     */
    protected Stack pendingDevices;
    protected int searchId;
    protected Vector searchIds;
    protected final UUID serviceUuid;
    private final GPSShooter app;

    public BluetoothPeer(GPSShooter app, GPSShooter listener) {
        this.app = app;
        this.connections = new Object[8];
        this.inputStreams = new DataInputStream[8];
        this.outputStreams = new DataOutputStream[8];
        this.peerNames = new String[8];
        this.peerTags = new byte[8][2];
        this.deviceName = "";
        this.localId = -1;
        this.pendingDevices = new Stack();
        this.searchId = 0;
        this.searchIds = new Vector();
        // 128-bit service UUID (false selects the long form), registered by the host in its btspp
        // URL.
        this.serviceUuid = new UUID("35ea657722ef42b0874a0da636e6262f", false);
        this.listener = listener;
        this.deviceName = "GPSShooter";
        // app and listener must already be set here, because setState reads app.connectionState
        // and calls listener.handleCommand before doing anything else. State 1 fetches the
        // LocalDevice and DiscoveryAgent that the discovery states rely on.
        setState(1);
        this.pollThread = new UpdateThread(this.app, this);
    }

    /**
     * Accept loop for the host, run on acceptThread. It repeats while serverConnection is set and
     * ends once setState clears that field or acceptAndOpen throws, which the empty catch absorbs.
     */
    public void run() {
        try {
            while (serverConnection != null) {
                Object conn = null;
                if (serverConnection instanceof L2CAPConnectionNotifier) {
                    conn = ((L2CAPConnectionNotifier) serverConnection).acceptAndOpen();
                }
                if (serverConnection instanceof StreamConnectionNotifier) {
                    conn = ((StreamConnectionNotifier) serverConnection).acceptAndOpen();
                }
                if (conn != null) {
                    // false makes acceptConnection give the newcomer a free slot from 1..7.
                    acceptConnection(conn, false);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Works in two phases: it first undoes work tied to the old state, then stores the new state
     * and starts that state's work. If any step throws, it reports command 14 and returns false,
     * and app.connectionState may already hold the new value.
     */
    public boolean setState(int state) {
        int newState;
        int oldState = newState = app.connectionState;
        try {
            listener.handleCommand(13, oldState, null, null);
            switch (oldState) {
                // Leaving the inquiry state cancels it, so inquiryCompleted receives
                // INQUIRY_TERMINATED and does not resume discovery.
                case 65796:
                    try {
                        discoveryAgent.cancelInquiry(this);
                    } catch (Exception e) {
                    }
                    break;
                // Leaving host mode closes the notifier and nulls the field, which stops the loop
                // in run.
                case 1048833:
                    if (serverConnection != null) {
                        serverConnection.close();
                        serverConnection = null;
                    }
                    acceptThread = null;
                    break;
            }
            app.connectionState = state;
            listener.handleCommand(12, state, null, null);
            switch (newState = state) {
                case 2:
                    // Address 32 with from set to localId sends type 30 to every other open slot,
                    // and each of those sends then closes its slot.
                    sendPacket(32, localId, 30, 0, null);
                    break;
            }
            switch (newState) {
                case 1:
                    localDevice = LocalDevice.getLocalDevice();
                    discoveryAgent = localDevice.getDiscoveryAgent();
                    break;
                // Starts a fresh search: it clears the slots, queues the stack's PREKNOWN devices,
                // then enters 65795 to search them one by one.
                case 65794: {
                    int i = 0;
                    while (i < 8) {
                        this.connections[i] = null;
                        ++i;
                    }
                    this.pendingDevices.removeAllElements();
                    RemoteDevice devices[] = this.discoveryAgent.retrieveDevices(DiscoveryAgent.PREKNOWN);
                    if (devices != null) {
                        i = 0;
                        while (i < devices.length) {
                            this.pendingDevices.push(devices[i]);
                            ++i;
                        }
                    }
                    this.setState(65795);
                    break;
                }
                // Both states run the same per-device search and differ only in what
                // continueDiscovery does once the queue is empty.
                case 65795:
                case 65797:
                    this.continueDiscovery();
                    break;
                case 65796:
                    this.discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
                    break;
                // Host setup: opens an SPP server notifier named GPSShooter, makes the device
                // generally discoverable, clears every slot and takes id 0 before starting the
                // accept thread.
                case 1048833: {
                    this.serverConnection = Connector.open("btspp://localhost:" + this.serviceUuid.toString() + ";name=" + "GPSShooter");
                    this.localDevice.setDiscoverable(DiscoveryAgent.GIAC);
                    int i = 0;
                    while (i < 8) {
                        this.connections[i] = null;
                        this.peerNames[i] = null;
                        this.inputStreams[i] = null;
                        this.outputStreams[i] = null;
                        ++i;
                    }
                    // Slot 0 keeps the host's name but no connection. acceptConnection hands out
                    // ids from 1, and broadcasts still reach slot 0 because it equals localId, so
                    // they are handled locally.
                    this.peerNames[0] = this.app.connection.deviceName;
                    this.connections[0] = null;
                    this.localId = 0;
                    this.acceptThread = new Thread(this);
                    this.acceptThread.start();
                    if (this.pollThread != null) break;
                    this.pollThread = new UpdateThread(this.app, this);
                }
            }

        } catch (Exception e) {
            this.listener.handleCommand(14, 0, e, null);
            return false;
        }
        return true;
    }

    /**
     * Closes every other open slot with a type 30 broadcast, then passes through state 2, whose
     * own broadcast finds those slots already cleared, and ends in state 0.
     */
    public void disconnect() {
        this.sendPacket(32, this.localId, 30, 0, null);
        setState(2);
        setState(0);
    }

    /**
     * Each call starts at most one service search, and serviceSearchCompleted calls back here, so
     * the queue drains one search after another. When the queue is empty, state 65795 moves on to
     * an inquiry, and state 65797 ends discovery and reports whether any matching record was
     * stored.
     */
    protected void continueDiscovery() {
        if (!this.pendingDevices.empty()) {
            try {
                RemoteDevice device = (RemoteDevice) this.pendingDevices.pop();
                // Requests attributes 0, 1, 4 and 256, where 256 is read as the name and 1 as the
                // class list, and matches only records with short UUID 0x1101, the Serial Port
                // class.
                this.searchId = this.discoveryAgent.searchServices(new int[]{0, 1, 4, 256},
                        new UUID[]{new UUID("1101", true)},
                        device,
                        this);
                this.searchIds.addElement(new Integer(this.searchId));
            } catch (Exception e) {
                this.listener.handleCommand(14, 0, e, null);
            }
        } else {
            try {
                switch (app.connectionState) {
                    case 65795:
                        this.setState(65796);
                        break;
                    case 65797:
                        boolean found = false;
                        int i = 0;
                        while (i < 8) {
                            if (this.connections[i] != null) {
                                found = true;
                                break;
                            }
                            ++i;
                        }
                        // Any ServiceRecord stored by servicesDiscovered counts as found, giving
                        // command 2, otherwise command 1. The state is set directly, so setState's
                        // hooks do not run.
                        app.connectionState = 65539;
                        this.listener.handleCommand(found ? 2 : 1, 0, null, null);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                this.listener.handleCommand(14, 0, e, null);
            }
        }
    }

    /**
     * Queues only devices whose major class has bit 0x200 set, which includes the phone class; an
     * exception drops the device silently.
     */
    public void deviceDiscovered(RemoteDevice d, DeviceClass inquiry) {
        try {
            if ((inquiry.getMajorDeviceClass() & 0x200) != 0) {
                this.pendingDevices.push(d);
            }
        } catch (Exception e) {
        }
    }

    public void inquiryCompleted(int result) {
        // Only an inquiry that ended by itself continues. Setting 65539 first means setState's
        // exit step sees a state other than 65796 and skips cancelInquiry; 65797 then searches the
        // newly queued devices.
        if (result != INQUIRY_TERMINATED) {
            app.connectionState = 65539;
            setState(65797);
        }
    }

    /**
     * Takes the first record whose name (attribute 256) is GPSShooter and that has a class list
     * (attribute 1). It stores the record in the lowest free slot from 0 and reports command 3
     * with the slot, the record and the host's friendly name. The loop stops at that match even if
     * all eight slots are full.
     */
    public void servicesDiscovered(int id, ServiceRecord services[]) {
        try {
            int i = 0;
            while (i < services.length) {
                DataElement namedata = services[i].getAttributeValue(256);
                // A missing name becomes a placeholder that never equals the wanted name, so such
                // records are skipped.
                String name = namedata == null ? "<no name>" : (String) namedata.getValue();
                DataElement de = services[i].getAttributeValue(1);
                Enumeration uuid_set = de == null ? null : (Enumeration) de.getValue();
                if (name != null && uuid_set != null && name.equals("GPSShooter")) {
                    int k = -1;
                    int j = 0;
                    while (j < 8) {
                        if (this.connections[j] == null) {
                            k = j;
                            break;
                        }
                        ++j;
                    }
                    if (k != -1) {
                        this.connections[k] = services[i];
                        String address = "<unknown>";
                        try {
                            // true asks the remote device for its name again; if that fails, the
                            // placeholder is reported.
                            address = services[i].getHostDevice().getFriendlyName(true);
                        } catch (Exception e) {
                        }
                        this.listener.handleCommand(3, k, services[i], address);
                    }
                    break;
                }
                ++i;
            }
        } catch (Exception e) {
        }
    }

    public void serviceSearchCompleted(int id, int response) {
        // Runs once per finished search, whatever its response code, which keeps the chain of
        // searches going.
        this.continueDiscovery();
    }

    /**
     * With server false (host accepting), the newcomer gets the lowest free slot in 1..7, and a
     * full table closes conn and returns false. With server true, this device is joining: all
     * slots are wiped, the remote side becomes slot 0 and the state moves to 65541. Returns false
     * after command 14 if any step throws.
     */
    public boolean acceptConnection(Object conn, boolean server) {
        DataInputStream inputStream = null;
        DataOutputStream outputStream = null;
        byte newId = -1;
        try {
            int i;
            if (!server) {
                i = 1;
                while (i < 8) {
                    if (this.connections[i] == null) {
                        newId = (byte) i;
                        break;
                    }
                    ++i;
                }
                if (newId == -1) {
                    ((Connection) conn).close();
                    return false;
                }
            } else {
                newId = 0;
                i = 0;
                while (i < 8) {
                    this.connections[i] = null;
                    this.inputStreams[i] = null;
                    this.outputStreams[i] = null;
                    ++i;
                }
                this.setState(65541);
            }
            if (conn instanceof ServiceRecord) {
                try {
                    // 0 requests no authentication or encryption, and false does not require the
                    // master role.
                    conn = Connector.open(((ServiceRecord) conn).getConnectionURL(0, false));
                } catch (Exception e) {
                    throw e;
                }
            }
            // Only stream connections get data streams; an L2CAP connection keeps null streams and
            // is read and written directly.
            if (conn instanceof StreamConnection) {
                StreamConnection streamConn = (StreamConnection) conn;
                inputStream = streamConn.openDataInputStream();
                outputStream = streamConn.openDataOutputStream();
            }
            if (newId == -1) {
                return false;
            }
            this.inputStreams[newId] = inputStream;
            this.outputStreams[newId] = outputStream;
            this.connections[newId] = conn;
            byte nameBytes[] = null;
            if (!server) {
                // Type 21 carries the newcomer's id at byte 4, after the header; the peer adopts
                // it as its localId.
                byte tag_buf[] = new byte[5];
                tag_buf[4] = newId;
                this.sendPacket(newId, this.app.connection.localId, 21, 1, tag_buf);
                i = 0;
                while (i < 8) {
                    if (this.peerNames[i] != null) {
                        try {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            DataOutputStream dos = new DataOutputStream(bos);
                            dos.writeUTF(this.peerNames[i]);
                            nameBytes = bos.toByteArray();
                            dos.close();
                        } catch (Exception e) {
                        }
                        // Type 23 payload: slot id, two tag bytes, a four-byte little-endian
                        // length, then the writeUTF bytes. The extra 4 covers the header, so size
                        // is buf.length - 4. For example, GPSShooter encodes to 12 bytes (2-byte
                        // length plus 10 characters), giving a 23-byte buffer with size 19.
                        byte buf[] = new byte[7 + nameBytes.length + 4];
                        buf[4] = (byte) i;
                        System.arraycopy(this.peerTags[i], 0, buf, 5, 2);
                        buf[7] = (byte) (nameBytes.length >>> 0 & 0xFF);
                        buf[8] = (byte) (nameBytes.length >>> 8 & 0xFF);
                        buf[9] = (byte) (nameBytes.length >>> 16 & 0xFF);
                        buf[10] = (byte) (nameBytes.length >>> 24 & 0xFF);
                        System.arraycopy(nameBytes, 0, buf, 11, nameBytes.length);
                        this.sendPacket(newId, this.app.connection.localId, 23, buf.length - 4, buf);
                    }
                    ++i;
                }
            }
            // Every new connection, on either side, receives a type 10 packet of size 8 holding
            // the current time as little-endian bytes 4..11.
            long time = System.currentTimeMillis();
            byte buf[] = new byte[12];
            buf[4] = (byte) (time >>> 0 & 0xFFL);
            buf[5] = (byte) (time >>> 8 & 0xFFL);
            buf[6] = (byte) (time >>> 16 & 0xFFL);
            buf[7] = (byte) (time >>> 24 & 0xFFL);
            buf[8] = (byte) (time >>> 32 & 0xFFL);
            buf[9] = (byte) (time >>> 40 & 0xFFL);
            buf[10] = (byte) (time >>> 48 & 0xFFL);
            buf[11] = (byte) (time >>> 56 & 0xFFL);
            this.sendPacket(newId, this.app.connection.localId, 10, 8, buf);
            if (this.pollThread == null) {
                this.pollThread = new UpdateThread(this.app, this);
            }
            return true;
        } catch (Exception e) {
            this.listener.handleCommand(14, 0, e, null);
            return false;
        }
    }

    // Reads every pending packet from all open connections; each packet starts with
    // a little-endian 16-bit type and a 16-bit payload size.
    public void receiveAll() {
        // Scans slots 7 down to 0 and moves on to the next slot as soon as no data is waiting.
        int i = 8;
        while (--i >= 0) {
            byte buf[];
            if (this.connections[i] == null) {
                continue;
            }
            DataInputStream strmIn = this.inputStreams[i];
            try {
                while ((buf = new byte[450])
                        != null) {
                    // An L2CAP packet, header included, arrives whole in the 450-byte buffer.
                    if (this.connections[i] instanceof L2CAPConnection) {
                        L2CAPConnection l2cap = (L2CAPConnection) this.connections[i];
                        if (l2cap.ready()) {
                            l2cap.receive(buf);
                        } else {
                            buf = null;
                        }
                    }
                    if (this.connections[i] instanceof StreamConnection) {
                        // On a stream, the header arrives as two writeShort values and is
                        // re-packed low byte first into buf[0..3], so both paths share the
                        // decoding below.
                        if (strmIn.available() == 0) {
                            buf = null;
                        } else {
                            short cmd_word = strmIn.readShort();
                            short size_word = strmIn.readShort();
                            // A negative size cannot be an array length; the IOException leads to
                            // the catch below, which disconnects this slot.
                            if (size_word < 0) {
                                throw new IOException("invalid packet size");
                            }
                            buf = new byte[4 + size_word];
                            strmIn.readFully(buf, 4, size_word);
                            buf[0] = (byte) (cmd_word >>> 0 & 0xFF);
                            buf[1] = (byte) (cmd_word >>> 8 & 0xFF);
                            buf[2] = (byte) (size_word >>> 0 & 0xFF);
                            buf[3] = (byte) (size_word >>> 8 & 0xFF);
                        }
                    }
                    if (buf == null) break;
                    // (b + 256) % 256 maps a signed byte to 0..255, so bytes 0x2C, 0x01 decode as
                    // 44 + 256 = 300.
                    short type = (short) (((buf[0] + 256) % 256 << 0) + (short) ((buf[1] + 256) % 256 << 8));
                    short size = (short) (((buf[2] + 256) % 256 << 0) + (short) ((buf[3] + 256) % 256 << 8));
                    // A slot holding a ServiceRecord is neither connection type, so buf stays the
                    // zeroed 450-byte array, its type decodes as 0, and the loop stops.
                    if (type == 0) break;
                    this.handlePacket(type, (byte) i, size, buf);
                }
            } catch (IOException e) {
                // An I/O failure sends type 30 to this slot, and sendPacket then closes and clears
                // it; other exceptions leave the slot open.
                this.sendPacket(i, this.localId, 30, 0, null);
            } catch (Exception e) {
            }
        }
    }

    /**
     * buf holds the four header bytes followed by the payload. Types below 256 are link packets
     * handled here; all others go to listener.onMessage unchanged.
     */
    public void handlePacket(short type, byte numId, short size, byte buf[]) {
        if (type < 256) {
            switch (type) {
                case 30: {
                    // A type 30 is answered with type 30 on the same slot; sendPacket closes that
                    // slot even if the reply cannot be sent.
                    this.sendPacket(numId, this.app.connection.localId, 30, 0, null);
                    break;
                }
                case 21: {
                    // Joiner side: adopts the assigned id and answers the host (slot 0) with type
                    // 20. The reply holds the id, a four-byte little-endian name length and the
                    // writeUTF bytes.
                    this.localId = buf[4];
                    byte nameBytes[] = null;
                    try {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(bos);
                        dos.writeUTF(this.deviceName);
                        nameBytes = bos.toByteArray();
                        dos.close();
                    } catch (Exception e) {
                    }
                    byte rep_buf[] = new byte[5 + nameBytes.length + 4];
                    rep_buf[4] = (byte) this.localId;
                    rep_buf[5] = (byte) (nameBytes.length >>> 0 & 0xFF);
                    rep_buf[6] = (byte) (nameBytes.length >>> 8 & 0xFF);
                    rep_buf[7] = (byte) (nameBytes.length >>> 16 & 0xFF);
                    rep_buf[8] = (byte) (nameBytes.length >>> 24 & 0xFF);
                    System.arraycopy(nameBytes, 0, rep_buf, 9, nameBytes.length);
                    this.sendPacket(0, this.app.connection.localId, 20, rep_buf.length - 4, rep_buf);
                    this.listener.connectionState = 65536;
                    this.listener.handleCommand(11, 0, null, null);
                    break;
                }
                case 22: {
                    this.listener.handleCommand(6, 0, null, null);
                    break;
                }
                case 20: {
                    try {
                        // Host side: reads the name length from 5..8 and the UTF bytes from 9, and
                        // stores the name under the joiner's slot. If decoding fails, the stored
                        // name is left unchanged.
                        int nameLength = ((buf[5] + 256) % 256 << 0) + ((buf[6] + 256) % 256 << 8) + ((buf[7] + 256) % 256 << 16) + ((buf[8] + 256) % 256 << 24);
                        ByteArrayInputStream bis = new ByteArrayInputStream(buf, 9, nameLength);
                        DataInputStream dis = new DataInputStream(bis);
                        this.peerNames[numId] = dis.readUTF();
                        dis.close();
                    } catch (Exception e) {
                    }
                    this.listener.handleCommand(10, numId, null, this.peerNames[numId]);
                    // The announcement always has size 440 in a 444-byte buffer, with the name
                    // starting at 11 and unused bytes left zero.
                    byte rep_buf[] = new byte[444];
                    rep_buf[4] = numId;
                    System.arraycopy(this.peerTags[numId], 0, rep_buf, 5, 2);
                    try {
                        byte nameBytes[] = null;
                        try {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            DataOutputStream dos = new DataOutputStream(bos);
                            dos.writeUTF(this.peerNames[numId]);
                            nameBytes = bos.toByteArray();
                            dos.close();
                        } catch (Exception e) {
                        }
                        rep_buf[7] = (byte) (nameBytes.length >>> 0 & 0xFF);
                        rep_buf[8] = (byte) (nameBytes.length >>> 8 & 0xFF);
                        rep_buf[9] = (byte) (nameBytes.length >>> 16 & 0xFF);
                        rep_buf[10] = (byte) (nameBytes.length >>> 24 & 0xFF);
                        System.arraycopy(nameBytes, 0, rep_buf, 11, nameBytes.length);
                    } catch (Exception e) {
                    }
                    // Address 64 has bits in 0xF0 but is not 32, so no sender is skipped: every
                    // open slot and the host's own slot receive it.
                    this.sendPacket(64, this.app.connection.localId, 23, 440, rep_buf);
                    break;
                }
                case 23: {
                    byte peerId = buf[4];
                    // Ignores ids outside 0..7, then stores the tag bytes and name and reports
                    // command 8.
                    if (peerId < 0 || peerId >= this.peerNames.length) break;
                    System.arraycopy(buf, 5, this.peerTags[peerId], 0, 2);
                    try {
                        int nameLength = ((buf[7] + 256) % 256 << 0) + ((buf[8] + 256) % 256 << 8) + ((buf[9] + 256) % 256 << 16) + ((buf[10] + 256) % 256 << 24);
                        ByteArrayInputStream bis = new ByteArrayInputStream(buf, 11, nameLength);
                        DataInputStream dis = new DataInputStream(bis);
                        this.peerNames[peerId] = dis.readUTF();
                        dis.close();
                    } catch (Exception e) {
                    }
                    if (type == 23) {
                        this.listener.handleCommand(8, peerId, null, this.peerNames[peerId]);
                    }
                    break;
                }
                case 24: {
                    short peerId = (short) buf[4];
                    // A peer left: its name is cleared and reported with command 9, again only for
                    // ids 0..7.
                    if (peerId < 0 || peerId >= this.peerNames.length) break;
                    String name = this.peerNames[peerId];
                    this.peerNames[peerId] = null;
                    this.listener.handleCommand(9, peerId, null, name);
                    break;
                }
                case 40: {
                    // Relay packet: byte 4 is the target slot, byte 5 the original sender, and the
                    // wrapped header starts at byte 6. Shifting left by six puts that header at 0,
                    // so sendPacket delivers it as an ordinary packet from the original sender.
                    byte dest = buf[4];
                    byte from = buf[5];
                    short subcmd = (short) (((buf[6] + 256) % 256 << 0) + (short) ((buf[7] + 256) % 256 << 8));
                    short subsize = (short) (((buf[8] + 256) % 256 << 0) + (short) ((buf[9] + 256) % 256 << 8));
                    System.arraycopy(buf, 6, buf, 0, buf.length - 6);
                    this.sendPacket(dest, from, subcmd, subsize, buf);
                    break;
                }
            }
        } else {
            this.listener.onMessage(type, numId, size, buf);
        }
    }

    // Fills in the packet header and delivers it; addresses with bit 0x1000 are wrapped
    // in a relay packet (type 40), addresses with bits in 0xF0 are broadcast.
    public void sendPacket(int addr, int from, int type, int size, byte buf[]) {
        try {
            // A null buffer means a packet with no payload; otherwise bytes 0..3 must be free for
            // the header.
            if (buf == null) {
                buf = new byte[4];
            }
            // The header is type then size, each low byte first and cut to 16 bits.
            buf[0] = (byte) (type >>> 0 & 0xFF);
            buf[1] = (byte) (type >>> 8 & 0xFF);
            buf[2] = (byte) (size >>> 0 & 0xFF);
            buf[3] = (byte) (size >>> 8 & 0xFF);
            if ((addr & 0x1000) != 0) {
                // The whole packet moves to offset 6, behind type 40 with a size 6 larger (target,
                // sender and inner header), the target's low byte and localId, and then goes to
                // slot 0. For example, addr 0x1003 with size 10 becomes a size-16 packet to the
                // host, which forwards size 10 to slot 3.
                byte buf2[] = new byte[buf.length + 6 + 4];
                System.arraycopy(buf, 0, buf2, 6, buf.length);
                buf = buf2;
                type = 40;
                size += 6;
                buf[0] = 40;
                buf[1] = 0;
                buf[2] = (byte) (size >>> 0 & 0xFF);
                buf[3] = (byte) (size >>> 8 & 0xFF);
                buf[4] = (byte) (addr >>> 0 & 0xFF);
                buf[5] = (byte) this.localId;
                addr = 0;
            }
            // Broadcast: re-sends to each slot 7..0 that has a connection or equals localId; with
            // address 32 the slot given as from is skipped as well.
            if ((addr & 0xF0) != 0) {
                int i = 8;
                while (--i >= 0) {
                    if (addr == 32 && i == from || this.connections[i] == null && i != this.localId)
                        continue;
                    this.sendPacket(i, this.app.connection.localId, type, size, buf);
                }
            } else if (addr == this.localId) {
                this.handlePacket((short) type, (byte) this.localId, (short) size, buf);
            } else if (this.connections[addr] != null) {
                if (this.connections[addr] instanceof L2CAPConnection) {
                    L2CAPConnection strmIn = (L2CAPConnection) this.connections[addr];
                    // L2CAP sends the whole buffer, header included.
                    strmIn.send(buf);
                }
                if (this.connections[addr] instanceof StreamConnection) {
                    DataOutputStream strmOut = this.outputStreams[addr];
                    // Locking the stream keeps each packet's header and payload together when more
                    // than one thread sends on the same slot.
                    synchronized (strmOut) {
                    // The stream gets two big-endian shorts, then only size bytes from offset 4,
                    // so spare buffer bytes are never written.
                    strmOut.writeShort((short) type);
                    strmOut.writeShort((short) size);
                    if (size > 0) {
                        strmOut.write(buf, 4, size);
                    }
                    strmOut.flush();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure disconnects the address with type 30; a failing type 30 is not retried,
            // which stops the recursion.
            if (type != 30) {
                this.sendPacket(addr, this.localId, 30, 0, null);
            }
        }
        try {
            switch (type) {
                case 30: {
                    // After a type 30 to a slot in 0..7 (broadcast addresses fail this check), the
                    // slot's streams and connection are closed, and its name and tag byte 1 are
                    // cleared, whether or not the packet went out.
                    if (addr < 0 || addr >= 8) break;
                    try {
                        if (this.inputStreams[addr] != null) {
                            this.inputStreams[addr].close();
                            this.inputStreams[addr] = null;
                        }
                        if (this.outputStreams[addr] != null) {
                            this.outputStreams[addr].close();
                            this.outputStreams[addr] = null;
                        }
                        if (this.connections[addr] != null) {
                            ((Connection) this.connections[addr]).close();
                        }
                    } catch (Exception e) {
                    }
                    this.connections[addr] = null;
                    this.peerNames[addr] = null;
                    this.peerTags[addr][1] = 0;
                    // With bit 0x100000 set in the state, as in 1048833, the others get a type 24
                    // broadcast naming the closed slot; otherwise, with bit 0x10000 set, the
                    // listener gets command 5.
                    if ((this.app.connectionState & 0x100000) != 0) {
                        byte tag_buf[] = new byte[5];
                        tag_buf[4] = (byte) addr;
                        this.sendPacket(64, this.localId, 24, 1, tag_buf);
                        break;
                    }
                    if ((this.app.connectionState & 0x10000) == 0) break;
                    this.listener.handleCommand(5, 0, null, this.peerNames[0]);
                }
            }

        } catch (Exception e) {
        }
    }
}
