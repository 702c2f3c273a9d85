/*
 * Checks the display's link layer with no activity running: the codec's packet layout and its
 * errors on short or malformed input, the two builders that rebuild messages and files from any
 * split of reads, the retry rule, the event bus's type filter, and the connection manager
 * listening as a server. A Robolectric shadow on BluetoothAdapter records the server socket the
 * manager opens, so the last test can connect a device to it. The bus comes from getInstance, so
 * the tests that subscribe also unsubscribe before they end.
 */
package com.obsavik.sami.wifi_bt_display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Environment;

import com.obsavik.sami.wifi_bt_display.bus.EventBus;
import com.obsavik.sami.wifi_bt_display.bus.events.PosConnectionEvent;
import com.obsavik.sami.wifi_bt_display.connection.BTConnectionManager;
import com.obsavik.sami.wifi_bt_display.connection.RetryWithDelay;
import com.obsavik.sami.wifi_bt_display.connection.bluetooth.databuilder.FileDataBuilder;
import com.obsavik.sami.wifi_bt_display.connection.bluetooth.databuilder.MessageDataBuilder;
import com.obsavik.sami.wifi_bt_display.connection.protocol.MessageData;
import com.obsavik.sami.wifi_bt_display.connection.protocol.PosMessage;
import com.obsavik.sami.wifi_bt_display.connection.protocol.PosMessageCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Subscription;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LinkRulesTest.ListeningAdapter.class)
public class LinkRulesTest {

    private final PosMessageCodec codec = new PosMessageCodec();

    /**
     * Joins two arrays so that one append can carry the end of one packet and the start of the
     * next.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @Test
    public void codecRoundTripAndLengthDigits() throws IOException {
        // A 250-byte body needs three length digits, 0, 5 and 2, rather than one.
        byte[] body = new byte[250];
        Arrays.fill(body, (byte) 'x');
        byte[] packet = codec.encodeMessage(4, 7, "POS", body);
        // type, sender length, body length 250 least significant digit first, end mark, id
        assertArrayEquals(new byte[]{4, 3, 0, 5, 2, (byte) 255, 7}, Arrays.copyOf(packet, 7));
        MessageData decoded = codec.decodeMessage(packet);
        assertEquals(4, decoded.getType());
        assertEquals(7, decoded.getId());
        assertEquals(new String(body), decoded.getBody());
        // The file header uses the same length digits and end mark after its own leading byte,
        // with no sender and no id.
        assertArrayEquals(new byte[]{10, 0, 5, 2, (byte) 255}, codec.encodeFileSendMessage(250));
        // A lone byte decodes as a message of that type, with nothing more read.
        assertEquals(14, codec.decodeMessage(new byte[]{14}).getType());
        // The sender length counts bytes, so a name with non-ASCII letters leaves the body whole.
        assertEquals("body", codec.decodeMessage(codec.encodeMessage(4, 0, "Kåre", "body".getBytes())).getBody());
    }

    @Test
    public void codecKnowsShortAndBadInput() throws IOException {
        byte[] packet = codec.encodeMessage(4, 0, "POS", "{\"action\":0}".getBytes());
        assertTrue(codec.hasFullMessage(new java.io.ByteArrayInputStream(packet)));
        // The cuts fall after the type byte, inside the header and one byte short of the end. Each
        // must count as incomplete and make decodeMessage throw EOFException rather than return
        // part of a message.
        for (int cut : new int[]{1, 3, packet.length - 1}) {
            byte[] part = Arrays.copyOf(packet, cut);
            assertFalse(codec.hasFullMessage(new java.io.ByteArrayInputStream(part)));
            try {
                codec.decodeMessage(part);
                fail("decoded a cut message");
            } catch (EOFException expected) {
            }
        }
        try {
            // 12 cannot be one decimal digit, so this fails as malformed input: an IOException
            // that must not be an EOFException, which keeps bad input apart from input that is
            // only short.
            codec.decodeMessage(new byte[]{4, 0, 12, (byte) 255, 0});
            fail("decoded a bad length digit");
        } catch (IOException expected) {
            assertFalse(expected instanceof EOFException);
        }
    }

    @Test
    public void messageBuilderWaitsForTheWholeMessageAndKeepsTheRest() throws IOException {
        byte[] first = codec.encodeMessage(4, 0, "POS", "first".getBytes());
        byte[] second = codec.encodeMessage(4, 0, "POS", "second".getBytes());
        MessageDataBuilder builder = new MessageDataBuilder(codec);
        // Six bytes stop inside the first packet, so the builder must not report it complete.
        builder.append(Arrays.copyOf(first, 6));
        assertFalse(builder.isComplete());
        // This append carries the rest of the first packet plus all of the second. build returns
        // only the first, and the second comes back byte for byte from getRemainder for the next
        // builder.
        builder.append(concat(Arrays.copyOfRange(first, 6, first.length), second));
        assertTrue(builder.isComplete());
        assertEquals("first", ((MessageData) builder.build()).getBody());
        assertArrayEquals(second, builder.getRemainder());
    }

    @Test
    public void fileBuilderWritesTheFileOverSeveralReadsAndKeepsTheRest() throws Exception {
        byte[] content = "0123456789abcdef".getBytes();
        // With 16 content bytes the header keeps the layout of the 250 case, so its first two
        // bytes end before the end mark.
        byte[] header = codec.encodeFileSendMessage(content.length);
        FileDataBuilder builder = new FileDataBuilder();
        // The first read ends inside the length digits; it must return, not wait for the rest.
        CompletableFuture.runAsync(() -> {
            try {
                builder.append(Arrays.copyOf(header, 2));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }).get(5, TimeUnit.SECONDS);
        // The rest of the header plus 5 of the 16 content bytes leaves 11 still to come, so the
        // builder is not complete.
        builder.append(concat(Arrays.copyOfRange(header, 2, header.length), Arrays.copyOf(content, 5)));
        assertFalse(builder.isComplete());
        // The last 11 content bytes arrive with one byte past the file's end. That byte must stay
        // out of the file and come back as the remainder.
        builder.append(concat(Arrays.copyOfRange(content, 5, content.length), new byte[]{14}));
        assertTrue(builder.isComplete());
        // build gives the saved file's path as the body, and the file on external storage holds
        // exactly the 16 content bytes.
        File saved = new File(Environment.getExternalStorageDirectory(), "display_app_update.apk");
        assertEquals(saved.getPath(), ((MessageData) builder.build()).getBody());
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
        assertArrayEquals(new byte[]{14}, builder.getRemainder());
    }

    @Test
    public void retryGivesUpAfterTheLimit() {
        AtomicInteger subscriptions = new AtomicInteger();
        AtomicInteger retries = new AtomicInteger();
        List<Throwable> errors = new ArrayList<>();
        // defer runs the lambda on each subscription, so the counter shows how often retryWhen
        // subscribed again.
        Observable.defer(() -> {
            subscriptions.incrementAndGet();
            return Observable.error(new IOException("down"));
        }).retryWhen(new RetryWithDelay(3, 1, retries::incrementAndGet))
                .toBlocking().subscribe(v -> { }, errors::add);
        // There are three subscriptions and three callback runs in all. After them the original
        // error, with its message "down", reaches the error handler, and toBlocking makes the test
        // wait through the delays.
        assertEquals(3, subscriptions.get());
        assertEquals(3, retries.get());
        assertEquals("down", errors.get(0).getMessage());
    }

    static class Event {
    }

    static class SubEvent extends Event {
    }

    @Test
    public void busDeliversOnlyTheExactType() {
        List<Object> got = new ArrayList<>();
        // A subscriber for Event must not receive the SubEvent: ofType matches the exact class
        // here, not subclasses. After unsubscribe the third post is not seen either, so got holds
        // only event.
        Subscription subscription = EventBus.getInstance().ofType(Event.class).subscribe(got::add);
        EventBus.getInstance().post(new SubEvent());
        Event event = new Event();
        EventBus.getInstance().post(event);
        subscription.unsubscribe();
        EventBus.getInstance().post(new Event());
        assertEquals(Arrays.asList(event), got);
    }

    /** Records the server socket the display listens on, as the POS would find it. */
    @Implements(BluetoothAdapter.class)
    public static class ListeningAdapter extends ShadowBluetoothAdapter {
        /**
         * Volatile because the manager opens the socket on its own thread while the test thread
         * polls this field.
         */
        static volatile BluetoothServerSocket listening;

        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            // Delegates to the stock shadow, so the socket behaves as usual; only recording it is
            // added.
            listening = super.listenUsingRfcommWithServiceRecord(name, uuid);
            return listening;
        }
    }

    @Test
    public void serverModeWaitsForThePosToConnect() throws Exception {
        // Cleared first so that a socket kept from an earlier test cannot end the wait early.
        ListeningAdapter.listening = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        List<Object> events = new ArrayList<>();
        Subscription connection = EventBus.getInstance().ofType(PosConnectionEvent.class).subscribe(e -> events.add(e.isConnected()));
        Subscription messages = EventBus.getInstance().ofType(PosMessage.class).subscribe(m -> events.add(m.getShopName()));
        BTConnectionManager manager = new BTConnectionManager("Display", codec);
        // With null the manager listens instead of dialling a device, as the wait for the recorded
        // server socket shows.
        manager.connect(null);
        DisplayTestSupport.waitFor(() -> ListeningAdapter.listening != null);
        // deviceConnected plays the POS connecting to the listening socket and returns the
        // display's end. The test then acts as the POS by writing into that end's input.
        BluetoothSocket socket = shadowOf(ListeningAdapter.listening).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:66"));
        // true is the flag from a PosConnectionEvent. The message written next must reach the bus
        // as a PosMessage whose shop name is Server.
        DisplayTestSupport.waitFor(() -> events.contains(true));
        shadowOf(socket).getInputStreamFeeder().write(codec.encodeMessage(4, 0, "POS", "{\"action\":1,\"shop_name\":\"Server\"}".getBytes()));
        shadowOf(socket).getInputStreamFeeder().flush();
        DisplayTestSupport.waitFor(() -> events.contains("Server"));
        // Disconnects and unsubscribes so that no thread or subscriber outlives the test on the
        // shared bus.
        manager.disconnect();
        connection.unsubscribe();
        messages.unsubscribe();
    }
}
