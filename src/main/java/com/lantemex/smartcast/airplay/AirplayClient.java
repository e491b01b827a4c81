/*
 * Opens an AirPlay session over RTSP and streams into it. A binary-plist SETUP to the receiver's
 * control port returns one data port per stream: the screen stream gets a TCP channel and the
 * other stream a connected UDP socket for RTP audio. Start and stop run on the single I/O thread
 * and block the caller until they finish. Sends run on the recorders' threads, and setup,
 * teardown, close and the sends all synchronize on the instance. A failed setup or send calls
 * close, which clears the static target, so isCastingTo then answers false for every instance.
 */
package com.lantemex.smartcast.airplay;

import com.dd.plist.BinaryPropertyListParser;
import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSObject;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One AirPlay mirroring session at a time, its I/O on a thread of its own; a failed send closes it. */
public class AirplayClient {
    /**
     * Stream type codes listed in the SETUP request and matched against the reply; 96 is also the
     * RTP payload type of each audio packet.
     */
    private static final int STREAM_SCREEN = 110;
    private static final int STREAM_AUDIO = 96;
    /** "address:port" of the open session, or null. */
    private static volatile String sCastTarget;
    private final ExecutorService mIoThread = Executors.newSingleThreadExecutor();
    private String mName;
    private long mDeviceId;
    private int mCSeq;
    private short mAudioSeq;
    private int mAudioTime;
    private Socket mRtsp;
    private SocketChannel mScreen;
    private DatagramSocket mAudio;

    public void initAirplayClient(String name, String deviceId) {
        mName = name;
        // Drops the first two characters and parses the rest as unsigned hex, so "0x0A0B" gives
        // 2571; a non-hex rest throws NumberFormatException. Must run before StartAirplayCast,
        // since SETUP sends the name and id.
        mDeviceId = Long.parseUnsignedLong(deviceId.substring(2), 16);
    }

    public static boolean isCastingTo(String address, int port) {
        // A null target never equals the joined string, so this is false while no session is open.
        return (address + ":" + port).equals(sCastTarget);
    }

    public boolean StartAirplayCast(String address, int port) {
        try {
            // get() waits for setup on the I/O thread, and any interrupt or execution failure is
            // reported as false.
            return mIoThread.submit(() -> setup(address, port)).get();
        } catch (Exception e) {
            return false;
        }
    }

    public void StopAirplayCast() {
        try {
            // Repeat calls are harmless because teardown returns early once close has nulled
            // mRtsp.
            mIoThread.submit(this::teardown).get();
        } catch (Exception ignored) {
        }
    }

    /** Type 0 a frame, 1 the codec config, 2 a heartbeat (no payload). */
    public synchronized boolean SendVideoPacket(int type, ByteBuffer payload, long timeUs) {
        if (mScreen == null)
            return false;
        // The header is always 128 bytes with payload length at 0, type at 4 and time at 8; the
        // rest stays zero. Absolute puts leave its position at 0, so all 128 bytes go out.
        // Example: type 1, 5 bytes, time 42 gives fields 5, 1, 42.
        ByteBuffer header = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(0, payload.remaining()).putShort(4, (short) type).putLong(8, timeUs);
        try {
            // A gathering write can be partial, so it repeats until both buffers are drained; this
            // consumes the caller's payload.
            do {
                mScreen.write(new ByteBuffer[]{header, payload});
            } while (header.hasRemaining() || payload.hasRemaining());
            return true;
        } catch (IOException e) {
            close();
            return false;
        }
    }

    public synchronized boolean SendAudioPacket(byte[] pcm, int length) {
        if (mAudio == null)
            return false;
        ByteBuffer rtp = ByteBuffer.allocate(12 + length);
        // 12-byte RTP header: 0x80, payload type 96, sequence, timestamp, then the low 32 bits of
        // the device id.
        rtp.put((byte) 0x80).put((byte) STREAM_AUDIO).putShort(mAudioSeq++).putInt(mAudioTime)
                .putInt((int) mDeviceId).put(pcm, 0, length);
        // The timestamp counts 16-bit samples: 4 bytes advance it by 2.
        mAudioTime += length / 2;
        try {
            mAudio.send(new DatagramPacket(rtp.array(), rtp.capacity()));
            return true;
        } catch (IOException e) {
            close();
            return false;
        }
    }

    /**
     * Fails with false on any exception, for example a refused connection, a non-200 reply or a
     * reply without "streams", after closing whatever was opened. The target is set only after
     * every listed stream is connected.
     */
    private synchronized boolean setup(String address, int port) {
        try {
            mRtsp = new Socket(address, port);
            NSObject request = NSObject.fromJavaObject(Map.of("deviceID", mDeviceId, "name", mName,
                    "streams", List.of(Map.of("type", STREAM_SCREEN), Map.of("type", STREAM_AUDIO))));
            Map<?, ?> reply = (Map<?, ?>) BinaryPropertyListParser.parse(
                    request("SETUP", BinaryPropertyListWriter.writeToArray(request))).toJavaObject();
            for (Object item : (Object[]) reply.get("streams")) {
                Map<?, ?> stream = (Map<?, ?>) item;
                InetSocketAddress data = new InetSocketAddress(address, ((Number) stream.get("dataPort")).intValue());
                if (((Number) stream.get("type")).intValue() == STREAM_SCREEN) {
                    mScreen = SocketChannel.open(data);
                } else {
                    mAudio = new DatagramSocket();
                    mAudio.connect(data);
                }
            }
            sCastTarget = address + ":" + port;
            return true;
        } catch (Exception e) {
            close();
            return false;
        }
    }

    private synchronized void teardown() {
        if (mRtsp == null)
            return;
        try {
            // A failed TEARDOWN is ignored so that close still runs.
            request("TEARDOWN", new byte[0]);
        } catch (Exception ignored) {
        }
        close();
    }

    private byte[] request(String method, byte[] body) throws IOException {
        OutputStream out = mRtsp.getOutputStream();
        // CSeq is incremented before each request, so the first request carries 1.
        out.write((method + " rtsp://" + mRtsp.getInetAddress().getHostAddress() + "/" + mDeviceId + " RTSP/1.0\r\n"
                + "CSeq: " + ++mCSeq + "\r\nContent-Type: application/x-apple-binary-plist\r\n"
                + "Content-Length: " + body.length + "\r\n\r\n").getBytes());
        out.write(body);
        DataInputStream in = new DataInputStream(mRtsp.getInputStream());
        String status = in.readLine();
        int length = 0;
        // Header lines are read up to the blank line that ends them.
        for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
            if (line.toLowerCase().startsWith("content-length:"))
                length = Integer.parseInt(line.substring(15).trim());
        }
        // Without a Content-Length the body is empty. The body is read before the status is
        // checked.
        byte[] reply = new byte[length];
        in.readFully(reply);
        if (!status.startsWith("RTSP/1.0 200"))
            throw new IOException(method + ": " + status);
        return reply;
    }

    private synchronized void close() {
        // Cleared first, so isCastingTo turns false before the sockets close; the nulled fields
        // then make sends return false and teardown skip.
        sCastTarget = null;
        for (Closeable c : new Closeable[]{mRtsp, mScreen, mAudio}) {
            try {
                if (c != null)
                    c.close();
            } catch (IOException ignored) {
            }
        }
        mRtsp = null;
        mScreen = null;
        mAudio = null;
    }
}
