package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

import z.playw.sh.Mid;

/**
 * One exchange with the score server: the request type and output are posted to Mid.serviceUrl;
 * the answer is a result byte (0 ok, else what GameCanvas.handleFailure shows) and the rest as input.
 * It also keeps the play statistics that travel with each request.
 */
public final class NetRequest implements Runnable {
    private static final String STATS_STORE = "stats";
    private static long playTime;
    private static int plays, newGames, continues;
    private int type;
    public ByteArrayOutputStream output;
    public ByteArrayInputStream input;
    public Object connection;
    // -1 until an answer is read: handleFailure offers to retry it
    public int resultCode = -1;

    public NetRequest(int type, ByteArrayOutputStream output) {
        this.type = type;
        this.output = output;
    }

    /**
     * Posts the type byte, then the body, and reads the whole answer. input is set before
     * resultCode, and any failure leaves resultCode at -1.
     */
    public void run() {
        try {
            HttpConnection http = (HttpConnection) Connector.open(Mid.serviceUrl);
            connection = http;
            http.setRequestMethod(HttpConnection.POST);
            byte[] body = output.toByteArray();
            OutputStream out = http.openOutputStream();
            // write(int) sends only the low eight bits of type.
            out.write(type);
            out.write(body);
            out.close();
            InputStream in = http.openInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                answer.write(b);
            }
            in.close();
            byte[] data = answer.toByteArray();
            input = new ByteArrayInputStream(data, 1, data.length - 1);
            // An empty answer throws here, leaving resultCode at -1. The byte is signed, so result
            // bytes from 0x80 up give negative codes.
            resultCode = data[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Adds to the play statistics and keeps them in the record store.
    public static void recordStats(long time, int playCount, int newGameCount, int continueCount) {
        // Reloads the stored totals first, so the counts are added to what was kept rather than to
        // what is in memory.
        reset();
        playTime += time;
        plays += playCount;
        newGames += newGameCount;
        continues += continueCount;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(playTime);
            out.writeInt(plays);
            out.writeInt(newGames);
            out.writeInt(continues);
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STATS_STORE, true);
            try {
                // The store holds one record, id 1: the first save adds it, and later saves
                // overwrite it.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Reads the play statistics back from the record store.
    public static void reset() {
        // Zeroed first, so a missing store or a short record leaves every field not read at 0.
        playTime = 0L;
        plays = newGames = continues = 0;
        try {
            RecordStore rs = RecordStore.openRecordStore(STATS_STORE, false);
            // The record is a long play time, then plays, new games and continues as ints: 20
            // bytes.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            playTime = in.readLong();
            plays = in.readInt();
            newGames = in.readInt();
            continues = in.readInt();
            rs.closeRecordStore();
        } catch (Exception e) {
            // nothing recorded yet
        }
    }

    public static void writeState(DataOutputStream out) throws IOException {
        // The player code as a length byte plus UTF-8, then the same 20 bytes of statistics the
        // store holds.
        out.write(Mid.toBytes(Mid.playerCode));
        out.writeLong(playTime);
        out.writeInt(plays);
        out.writeInt(newGames);
        out.writeInt(continues);
    }
}
