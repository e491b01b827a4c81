/*
 * Fakes a receiver on the loopback address: each RTSP request is logged by method and answered at
 * once, screen data is read as 128-byte little-endian headers plus payloads, and UDP audio
 * datagrams are kept whole. Unlike a real AirPlay receiver, it answers every method except SETUP
 * with 200 OK and an empty body, and refuses SETUP only when refuseSetup is set.
 */
package receiver;

import com.dd.plist.BinaryPropertyListParser;
import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSObject;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stands in for an AirPlay receiver (a device) on 127.0.0.1: answers SETUP and TEARDOWN, keeps what comes. */
public class AirplayReceiver implements Closeable {
    public final ServerSocket rtsp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    private final ServerSocket screen = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    private final DatagramSocket audio = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    private final List<Socket> connections = new CopyOnWriteArrayList<>();
    public final List<String> methods = new CopyOnWriteArrayList<>();
    public volatile Map<?, ?> setup;
    /** {type, payload size, time in µs} of each screen packet. */
    public final List<long[]> screenPackets = new CopyOnWriteArrayList<>();
    public final List<byte[]> audioPackets = new CopyOnWriteArrayList<>();
    public volatile boolean refuseSetup;

    private interface Step {
        void run() throws Exception;
    }

    public AirplayReceiver() throws IOException {
        loop(() -> {
            Socket s = accept(rtsp);
            DataInputStream in = new DataInputStream(s.getInputStream());
            loop(() -> answer(in, s));
        });
        loop(() -> {
            DataInputStream in = new DataInputStream(accept(screen).getInputStream());
            loop(() -> {
                ByteBuffer header = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
                in.readFully(header.array());
                in.readFully(new byte[header.getInt(0)]);
                screenPackets.add(new long[]{header.getShort(4), header.getInt(0), header.getLong(8)});
            });
        });
        loop(() -> {
            DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
            audio.receive(packet);
            audioPackets.add(Arrays.copyOf(packet.getData(), packet.getLength()));
        });
    }

    /** As a receiver that went away. */
    public void dropScreen() throws Exception {
        while (connections.size() < 2)
            Thread.sleep(10);
        for (Socket s : connections)
            if (s.getLocalPort() == screen.getLocalPort())
                s.close();
    }

    @Override
    public void close() throws IOException {
        rtsp.close();
        screen.close();
        audio.close();
        for (Socket s : connections)
            s.close();
    }

    /** Repeats the step on a thread of its own until its socket closes. */
    private static void loop(Step step) {
        Thread thread = new Thread(() -> {
            try {
                while (true)
                    step.run();
            } catch (Exception closed) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private Socket accept(ServerSocket server) throws IOException {
        Socket s = server.accept();
        connections.add(s);
        return s;
    }

    private void answer(DataInputStream in, Socket s) throws Exception {
        String method = in.readLine().split(" ")[0];
        String cseq = "";
        int length = 0;
        for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
            if (line.startsWith("CSeq:"))
                cseq = line.substring(5).trim();
            if (line.startsWith("Content-Length:"))
                length = Integer.parseInt(line.substring(15).trim());
        }
        byte[] body = new byte[length];
        in.readFully(body);
        methods.add(method);
        byte[] reply = {};
        String status = method.equals("SETUP") && refuseSetup ? "453 Not Enough Bandwidth" : "200 OK";
        if (method.equals("SETUP") && !refuseSetup) {
            setup = (Map<?, ?>) BinaryPropertyListParser.parse(body).toJavaObject();
            List<Map<String, Integer>> streams = new ArrayList<>();
            for (Object asked : (Object[]) setup.get("streams")) {
                int type = ((Number) ((Map<?, ?>) asked).get("type")).intValue();
                streams.add(Map.of("type", type, "dataPort", type == 110 ? screen.getLocalPort() : audio.getLocalPort()));
            }
            reply = BinaryPropertyListWriter.writeToArray(NSObject.fromJavaObject(Map.of("streams", streams)));
        }
        s.getOutputStream().write(("RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\nContent-Length: "
                + reply.length + "\r\n\r\n").getBytes());
        s.getOutputStream().write(reply);
    }
}
