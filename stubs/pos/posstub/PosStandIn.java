/*
 * Stand-in for the POS terminal, which can't be had here. It plays the POS's side of the Bluetooth
 * link through the display's own PosMessageCodec: it sends the link's heartbeat (14), answers the
 * display's heartbeat with an ack (15), sends PosMessages as type-4 messages and files as type-10
 * transfers, and logs every message the display sends back.
 */
package posstub;

import com.obsavik.sami.wifi_bt_display.connection.protocol.MessageCodec;
import com.obsavik.sami.wifi_bt_display.connection.protocol.MessageData;
import com.obsavik.sami.wifi_bt_display.connection.protocol.PosMessageCodec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class PosStandIn {

    private static final long HEARTBEAT_MILLIS = 2000;
    /** A file piece fits the link's 1024-byte buffer, so no write waits for room. */
    private static final int PIECE = 1024;

    private final PosMessageCodec codec = new PosMessageCodec();
    private final InputStream fromDisplay;
    private final OutputStream toDisplay;
    private final String sender;
    private final PrintStream log;
    /** One long-lived thread writes everything, so messages never interleave. */
    private final ScheduledExecutorService writer = Executors.newSingleThreadScheduledExecutor();
    private final List<String> replies = Collections.synchronizedList(new ArrayList<>());
    private final Semaphore acks = new Semaphore(0);
    private Thread reader;
    private volatile boolean running;

    public PosStandIn(InputStream fromDisplay, OutputStream toDisplay, String sender, PrintStream log) {
        this.fromDisplay = fromDisplay;
        this.toDisplay = toDisplay;
        this.sender = sender;
        this.log = log;
    }

    public void start() {
        running = true;
        reader = new Thread(this::readLoop, "pos-reader");
        reader.setDaemon(true);
        reader.start();
        writer.scheduleWithFixedDelay(() -> write(new byte[]{MessageCodec.MESSAGE_HEARTBEAT}),
                0, HEARTBEAT_MILLIS, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        running = false;
        writer.shutdownNow();
        if (reader != null) {
            reader.interrupt();
        }
    }

    /** The bodies of the type-4 messages the display sent, in order. */
    public List<String> replies() {
        synchronized (replies) {
            return new ArrayList<>(replies);
        }
    }

    public void sendMessage(String json) {
        log.println("POS -> display: " + json);
        sendRaw(codec.encodeMessage(MessageCodec.MESSAGE_DATA, 0, sender, json.getBytes()));
    }

    /**
     * A type-10 transfer: the length header, then the file's bytes in pieces. The display acks
     * each piece it takes in (15), and the next piece waits for that ack.
     */
    public void sendFile(File file) throws IOException {
        byte[] content = Files.readAllBytes(file.toPath());
        byte[] header = codec.encodeFileSendMessage(content.length);
        log.println("POS -> display: file " + file + " (" + content.length + " bytes)");
        onWriter(() -> {
            acks.drainPermits();
            int end = Math.min(content.length, PIECE - header.length);
            byte[] first = Arrays.copyOf(header, header.length + end);
            System.arraycopy(content, 0, first, header.length, end);
            write(first);
            for (int start = end; start < content.length; start = end) {
                if (!acks.tryAcquire(5, TimeUnit.SECONDS)) {
                    log.println("POS: the display stopped taking the file");
                    break;
                }
                end = Math.min(content.length, start + PIECE);
                write(Arrays.copyOfRange(content, start, end));
            }
            return null;
        });
    }

    /** Writes the bytes as they are and returns once they are written. */
    public void sendRaw(byte[] bytes) {
        onWriter(() -> {
            write(bytes);
            return null;
        });
    }

    private void onWriter(Callable<Void> task) {
        try {
            writer.submit(task).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    private void write(byte[] bytes) {
        try {
            toDisplay.write(bytes);
            toDisplay.flush();
        } catch (IOException e) {
            log.println("POS: write failed: " + e.getMessage());
        }
    }

    private void readLoop() {
        while (running) {
            try {
                MessageData message = codec.decodeMessage(fromDisplay);
                switch (message.getType()) {
                    case MessageCodec.MESSAGE_HEARTBEAT:
                        writer.execute(() -> write(new byte[]{MessageCodec.MESSAGE_HEARTBEAT_ACK}));
                        break;
                    case MessageCodec.MESSAGE_HEARTBEAT_ACK:
                        acks.release();
                        break;
                    default:
                        replies.add(message.getBody());
                        log.println("display -> POS: " + message.getBody());
                }
            } catch (IOException e) {
                // The display's writing thread may have ended; a later write brings the pipe back.
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                    return;
                }
            } catch (RuntimeException e) {
                if (running) {
                    log.println("POS: cannot read the display's message: " + e);
                }
            }
        }
    }
}
