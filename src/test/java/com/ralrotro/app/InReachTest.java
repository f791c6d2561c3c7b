/*
 * Drives InReachConnectionService and its helpers against a simulated inReach. A shadowed
 * Bluetooth socket carries newline-ended, tab-separated frames: a reader thread queues what the
 * app writes, and fromDevice feeds replies from the device. setUp makes Ann and Bob mates, acts as
 * Ann and stores a configured, enabled inReach device. Tests that start the service rely on
 * tearDown to destroy it and wait for app threads, while the other tests call the outbound queue,
 * the MM2 payload builder and the SMS path directly.
 */
package com.ralrotro.app;

import static com.ralrotro.app.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.EditText;

import com.ralrotro.app.TestSupport.Phone;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** The inReach link, with the test playing the paired device through the RFCOMM socket. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestSupport.RecordingDevice.class, TestSupport.RecordingSms.class})
public class InReachTest {
    // The Bluetooth address that setUp both pairs and saves as the inReach device.
    private static final String DEVICE = "AA:BB:CC:DD:EE:FF";
    private Phone ann;
    private Phone bob;
    private ServiceController<InReachConnectionService> service;
    // Lines written by the app. The reader thread in connectDevice fills it and nextFrame drains
    // it.
    private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
    // Kept so tearDown can close the feed after the test.
    private OutputStream device;

    @Before
    public void setUp() {
        // Clears stored state and sockets left by earlier tests, so SOCKETS.poll sees only this
        // test's connection.
        Phone.reset();
        TestSupport.RecordingDevice.SOCKETS.clear();
        ann = new Phone("Ann", "+15550001");
        bob = new Phone("Bob", "+15550002");
        TestSupport.mates(ann, bob);
        // The TrackerStore calls that follow act as Ann.
        ann.use();
        TestSupport.bluetoothWith("inReach Mini", DEVICE);
        TrackerStore.saveInReachConfigured(app(), true);
        TrackerStore.saveInReachChannelEnabled(app(), true);
        TrackerStore.saveInReachDevice(app(), "inReach Mini", DEVICE);
    }

    @After
    public void tearDown() throws Exception {
        // The order is to stop the service, close the feed, then wait for threads under
        // com.ralrotro.app. so none outlive the test.
        if (service != null) service.destroy();
        if (device != null) device.close();
        TestSupport.waitForThreads("com.ralrotro.app.");
    }

    /** Starts the service and reads what it writes to the device, a frame a line. */
    private OutputStream connectDevice() throws Exception {
        // startCommand makes the service open a socket, which the RecordingDevice shadow puts on
        // SOCKETS; polling for up to 10 seconds waits for it.
        service = Robolectric.buildService(InReachConnectionService.class).create().startCommand(0, 1);
        BluetoothSocket socket = TestSupport.RecordingDevice.SOCKETS.poll(10, TimeUnit.SECONDS);
        assertNotNull("the service connects to the paired device", socket);
        final InputStream written = shadowOf(socket).getOutputStreamSink();
        // Reads the app's output one byte at a time and splits it into lines on newline. The
        // thread ends when the stream returns -1 or throws.
        new Thread(() -> {
            StringBuilder line = new StringBuilder();
            try {
                for (int c; (c = written.read()) != -1; ) {
                    if (c == '\n') {
                        frames.add(line.toString());
                        line.setLength(0);
                    } else {
                        line.append((char) c);
                    }
                }
            } catch (Exception ignored) {
            }
        }).start();
        device = shadowOf(socket).getInputStreamFeeder();
        return device;
    }

    // Skips frames with other prefixes until one matches and gives up after 15 seconds. Skipped
    // frames are lost to later calls.
    private String nextFrame(String prefix) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000L;
        while (System.currentTimeMillis() < deadline) {
            String frame = frames.poll(100, TimeUnit.MILLISECONDS);
            if (frame != null && frame.startsWith(prefix)) return frame;
        }
        throw new AssertionError("no frame " + prefix);
    }

    // Each device frame ends with a newline, matching how the app's frames are split.
    private static void fromDevice(OutputStream device, String frame) throws Exception {
        device.write((frame + "\n").getBytes(StandardCharsets.UTF_8));
        device.flush();
    }

    @Test
    public void messagesMailCheckAndMatesInReachMessagesGoThroughThePairedDevice() throws Exception {
        // Pings are enabled and Ann's own fix is stored, so the service has a coordinate to send
        // once it connects.
        TrackerStore.saveInReachPingEnabled(app(), true);
        TrackerStore.saveLocation(app(), new PersonLocation(ann.number, 46.25, 7.5, System.currentTimeMillis(), true));
        OutputStream device = connectDevice();
        // The first frame the service writes is a mail check.
        assertEquals("MAIL", nextFrame("MAIL"));
        TestSupport.waitFor("availability", () -> TrackerStore.isInReachAvailable(app()));
        // Frame fields are tab-separated: field 2 is the recipient and field 3 the MM2 payload.
        // Here it is an automatic coordinate with a loc- id, group flag 0, the fix at four
        // decimals (46.25 becomes 46.2500) and empty text.
        String[] coordinate = nextFrame("MSG").split("\t");
        assertEquals(bob.number, coordinate[2]);
        assertTrue(coordinate[3].startsWith("MM2 M|15550001|loc-") && coordinate[3].endsWith("|0|46.2500,7.5000|"));
        // A job count of 0 shows the coordinate job has left the queue before the message is
        // composed.
        TestSupport.waitFor("the coordinate job to finish", () -> TrackerStore.getInReachOutboundJobCount(app()) == 0);

        Intent intent = new Intent(app(), MessageActivity.class).putExtra(MessageActivity.EXTRA_PHONE, bob.number);
        Activity compose = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        ((EditText) TransportsTest.find(compose.getWindow().getDecorView(), v -> v instanceof EditText)).setText("Summit reached");
        TransportsTest.findButton(compose, "Send").performClick();
        // The composer finishes after queueing, so by then the stored message exists.
        TestSupport.waitFor("the message to be queued", compose::isFinishing);
        MapMateMessage stored = TrackerStore.getMessagesForPhone(app(), bob.number).get(0);
        assertEquals("pending", stored.status);
        assertEquals("InReach", stored.delivery);

        // The user payload carries the stored message id and Ann's last fix, with the typed text
        // after the fifth bar.
        String[] frame = nextFrame("MSG").split("\t");
        assertEquals(bob.number, frame[2]);
        assertEquals("MM2 M|15550001|" + stored.id + "|0|46.2500,7.5000|Summit reached", frame[3]);

        // The device echoes a sent message with a " - Ann" tail. That echo marks the message sent
        // and clears its job.
        fromDevice(device, "MSG\t" + bob.number + "\tSummit reached - Ann");
        TestSupport.waitFor("the echo", () -> "sent".equals(TrackerStore.getMessagesForPhone(app(), bob.number).get(0).status));
        assertEquals(0, TrackerStore.getInReachOutboundJobCount(app()));

        // A mate's MM2 message through the device is stored as an InReach message, moves Bob to
        // its coordinate and marks him inReach-available.
        fromDevice(device, "MSG\t+15550002\tMM2 M|15550002|bob-1|0|45.9000,6.8000|Snow up here");
        TestSupport.waitFor("Bob's message", () -> TrackerStore.getMessagesForPhone(app(), bob.number).size() == 2);
        MapMateMessage fromBob = TrackerStore.getMessagesForPhone(app(), bob.number).get(1);
        assertEquals("Snow up here", fromBob.text);
        assertEquals("InReach", fromBob.delivery);
        assertEquals(45.9, TrackerStore.getLocations(app()).get(bob.number).latitude, 1e-9);
        assertTrue(TrackerStore.getMemberConfigForPhone(app(), bob.number).inreachAvailable);

        // STATUS 0 ends the mail check, which the log records.
        fromDevice(device, "STATUS\t0");
        TestSupport.waitFor("the mail check end", () -> TrackerStore.getInReachLog(app()).stream().anyMatch(e -> e.event.equals("Mail check done")));
        assertTrue(TrackerStore.getInReachLastMailCheckAttempt(app()) > 0);
    }

    @Test
    public void bridgeClosedOnDisconnectStartsAgain() {
        // A dynamic proxy implements every Listener method as a no-op that returns null.
        InReachNativeBridge.Listener quiet = (InReachNativeBridge.Listener) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{InReachNativeBridge.Listener.class}, (proxy, method, args) -> null);
        InReachNativeBridge bridge = new InReachNativeBridge(app(), quiet);
        // The second init after close must succeed as well.
        assertTrue(bridge.init(false));
        bridge.close();
        assertTrue("a closed bridge can be started again", bridge.init(false));
        bridge.close();
    }

    @Test
    public void matesInReachSmsIsSavedAsMessageAndAStrangersIsIgnored() {
        // Group flag 1 marks a group message, and the empty coordinate field is accepted.
        TestSupport.deliverText("+15550002", "MM2 M|15550002|bob-2|1||Everyone to the hut");
        MapMateMessage received = TrackerStore.getMessagesForPhone(app(), bob.number).get(0);
        assertEquals("Everyone to the hut", received.text);
        assertTrue(received.group);
        // This number is not a mate, so nothing is stored and the log's first entry records the
        // ignore.
        TestSupport.deliverText("+15550009", "MM2 M|15550009|eve-1|0||Hello");
        assertTrue(TrackerStore.getMessagesForPhone(app(), "+15550009").isEmpty());
        assertEquals("Incoming ignored", TrackerStore.getInReachLog(app()).get(0).event);
    }

    @Test
    public void ownMm2EchoBySmsMarksTheMessageSentButAMatesWithTheSameTextDoesNot() {
        TrackerStore.saveOutgoingMessage(app(), new MapMateMessage("msg-echo-1", "Ann", bob.number, "Camp at the ridge", 1L, "InReach", true, true, "pending"));
        // Queues one job whose text is the MM2 payload built for msg-echo-1.
        assertEquals(1, InReachConnectionService.enqueueUserMessage(app(), bob.number, "msg-echo-1", "Camp at the ridge", false));
        String payload = TrackerStore.peekInReachOutboundJob(app()).text;
        // Bob's message with the same text is stored as his, but it is not Ann's echo: the job and
        // the pending status remain.
        TestSupport.deliverText("+15550002", "MM2 M|15550002|bob-3|0||Camp at the ridge");
        assertEquals(1, TrackerStore.getInReachOutboundJobCount(app()));
        assertEquals("Camp at the ridge", TrackerStore.getMessagesForPhone(app(), bob.number).get(1).text);
        assertEquals("pending", TrackerStore.getMessagesForPhone(app(), bob.number).get(0).status);
        // Ann's exact payload arriving from her own number is the echo that clears the job and
        // marks the message sent.
        TestSupport.deliverText("+15550001", payload);
        assertEquals(0, TrackerStore.getInReachOutboundJobCount(app()));
        assertEquals("sent", TrackerStore.getMessagesForPhone(app(), bob.number).get(0).status);
    }

    @Test
    public void queueTakesUserJobsFirstThenFewestAttempts() {
        TrackerStore.addInReachOutboundJob(app(), "auto", bob.number, bob.number, "MM2 M|1|loc|0|1,2|", "", false, false);
        TrackerStore.addInReachOutboundJob(app(), "user", bob.number, bob.number, "MM2 M|1|m|0||hi", "m", false, true);
        // With equal attempts, the user job is peeked first.
        assertEquals("user", TrackerStore.peekInReachOutboundJob(app()).jobId);
        TrackerStore.noteInReachOutboundAttempt(app(), "user");
        // After one attempt on the user job, the untried automatic job comes first.
        assertEquals("auto", TrackerStore.peekInReachOutboundJob(app()).jobId);
        for (int i = 0; i < 100; i++) {
            TrackerStore.addInReachOutboundJob(app(), "auto-" + i, bob.number, bob.number, "MM2 M|1|loc|0|1,2|", "", false, false);
        }
        TrackerStore.addInReachOutboundJob(app(), "user-2", bob.number, bob.number, "MM2 M|1|m2|0||ho", "m2", false, true);
        // 103 jobs were added but the queue holds 100, and user-2 is still peeked first.
        assertEquals(100, TrackerStore.getInReachOutboundJobCount(app()));
        assertEquals("a manual message survives a full queue", "user-2", TrackerStore.peekInReachOutboundJob(app()).jobId);
    }

    @Test
    public void echoMatchesWithOrWithoutTheSenderTailAndOnlyUserJobs() {
        TrackerStore.addInReachOutboundJob(app(), "auto", bob.number, bob.number, "MM2 M|1|loc|0|1,2|Ping", "", false, false);
        TrackerStore.addInReachOutboundJob(app(), "a", bob.number, bob.number, "MM2 M|1|m1|0||Tea time", "m1", false, true);
        TrackerStore.addInReachOutboundJob(app(), "b", bob.number, bob.number, "MM2 M|1|m2|0||Back soon", "m2", false, true);
        // Neither the automatic job's text nor a prefix of a user job's text counts as an echo.
        assertNull(TrackerStore.removeMatchingInReachOutboundEcho(app(), "Ping"));
        assertNull(TrackerStore.removeMatchingInReachOutboundEcho(app(), "Tea"));
        // An echo matches a user job's text with or without the " - Ann" sender tail and removes
        // that job, so only the automatic job remains.
        assertEquals("b", TrackerStore.removeMatchingInReachOutboundEcho(app(), "Back soon - Ann").jobId);
        assertEquals("a", TrackerStore.removeMatchingInReachOutboundEcho(app(), "Tea time").jobId);
        assertEquals(1, TrackerStore.getInReachOutboundJobCount(app()));
    }

    @Test
    public void payloadThatWouldNotFitIsClippedToOneDeviceMessage() {
        TrackerStore.saveLocation(app(), new PersonLocation(ann.number, -33.8688, 151.2093, 1L, true));
        // Twelve repeats of a 14-char phrase give 168 chars, more than fits. The accented letters
        // take two UTF-8 bytes each, so the byte limit is checked apart from the char limit.
        String text = "Ünïcode words ".repeat(12);
        String payload = InReachConnectionService.buildInReachPayload(app(), java.util.UUID.randomUUID().toString(), text, true,
                TrackerStore.getLocations(app()).get(ann.number));
        assertTrue(payload.length() <= 120);
        assertTrue(payload.getBytes(StandardCharsets.UTF_8).length <= com.zendevan.inreachcore.OutboundMessage.MAX_PAYLOAD_BYTES);
        // A split limit of 6 keeps the text field whole even if it contains bars; field 5 is the
        // visible text.
        String visible = payload.split("\\|", 6)[5];
        // The kept text must be a prefix of the original and at least as long as the composer's
        // clipped preview.
        assertTrue(text.startsWith(visible));
        assertTrue(visible.length() >= InReachComposerHelper.clippedForInReach(text).length());
    }

    @Test
    public void nothingGoesToTheDeviceWhenTheChannelIsOff() {
        // With the channel off, enqueueing returns 0 jobs, the service stops itself on start and
        // no socket is opened.
        TrackerStore.saveInReachChannelEnabled(app(), false);
        assertEquals(0, InReachConnectionService.enqueueUserMessage(app(), bob.number, "m-1", "Hello", false));
        assertEquals(0, TrackerStore.getInReachOutboundJobCount(app()));
        service = Robolectric.buildService(InReachConnectionService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(TestSupport.RecordingDevice.SOCKETS.isEmpty());
    }
}
