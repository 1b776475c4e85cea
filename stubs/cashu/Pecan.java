/*
 * Stand-in for the client of the game's tournament server, which cannot be had. It keeps the
 * tournament on the phone itself: accounts (see Authentication) and each player's best score per
 * game live in the record store "cashu", one "key value" entry a record, so they stay across runs.
 */
package cashu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Pecan {

    private final MIDlet midlet;

    /** The name logged in on this client, or null. */
    String user;

    public Pecan(MIDlet midlet) {
        this.midlet = midlet;
    }

    public String getAppProperty(String key) {
        return midlet.getAppProperty(key);
    }

    /**
     * SCOREH stores U_score ("N:score") as the logged-in user's score in the game named by A,
     * keeping the best one.
     */
    public void sendRecv(Hashtable request) throws Exception {
        if (!"SCOREH".equals(request.get("U_command"))) {
            throw new Exception("Unknown command");
        }
        if (user == null) {
            throw new Exception("User Not Registered");
        }
        int score = Integer.parseInt(((String) request.get("U_score")).substring(2));
        String key = "score " + request.get("A") + " " + user;
        String best = get(key);
        if (best == null || Integer.parseInt(best) < score) {
            put(key, Integer.toString(score));
        }
    }

    /** The value stored under key, or null. */
    static String get(String key) throws Exception {
        RecordStore store = RecordStore.openRecordStore("cashu", true);
        try {
            int id = find(store, key);
            return id == 0 ? null : read(store.getRecord(id))[1];
        } finally {
            store.closeRecordStore();
        }
    }

    static void put(String key, String value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(key);
        out.writeUTF(value);
        out.close();
        byte[] data = bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore("cashu", true);
        try {
            int id = find(store, key);
            if (id == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(id, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    private static int find(RecordStore store, String key) throws Exception {
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        while (records.hasNextElement()) {
            int id = records.nextRecordId();
            if (read(store.getRecord(id))[0].equals(key)) {
                return id;
            }
        }
        return 0;
    }

    private static String[] read(byte[] data) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        return new String[] {in.readUTF(), in.readUTF()};
    }
}
