/*
 * Runs end-to-end Robolectric tests of the app's transports: text and data SMS, Bluetooth sockets,
 * the location-share service and CryptoBox sealing. Two or more TestSupport phones take turns in
 * one process. A test calls use() on the sending phone and captures what it sends, through
 * RecordingSms.take() or the sockets in RecordingDevice.SOCKETS. It then calls use() on the
 * receiving phone, feeds those bytes to SmsReceiver, MessagePayloadHandler or a service, and
 * checks what TrackerStore holds afterwards. setUp clears the shared Phone state and the recorded
 * SMS before each test, and tearDown calls TestSupport.waitForThreads with the app's package
 * prefix.
 */
package com.ralrotro.app;

import static com.ralrotro.app.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.ralrotro.app.TestSupport.Phone;
import com.ralrotro.app.TestSupport.RecordingSms;
import com.ralrotro.app.TestSupport.SentData;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The tests read what the three TestSupport shadows record: sent SMS in RecordingSms.SENT, opened
 * sockets in RecordingDevice.SOCKETS and the listening socket in RecordingAdapter.server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingSms.class, TestSupport.RecordingDevice.class, TestSupport.RecordingAdapter.class})
public class TransportsTest {
    // Two phones that setUp builds again for each test; most tests make them mates before anything
    // else.
    private Phone ann;
    private Phone bob;

    @Before
    public void setUp() {
        // The reset and the clearing run before the phones are built, so nothing recorded in an
        // earlier test reaches the new phones or a later take().
        Phone.reset();
        RecordingSms.SENT.clear();
        ann = new Phone("Ann", "+15550001");
        bob = new Phone("Bob", "+15550002");
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.waitForThreads("com.ralrotro.app.");
    }

    @Test
    public void phoneVerificationSmsCompletesProfileSetup() {
        // Clearing the store's preferences means no self profile exists yet, which the
        // hasSelfProfile check after the wrong token depends on.
        TrackerStore.prefs(app()).edit().clear().commit();
        Activity setup = Robolectric.buildActivity(ProfileSetupActivity.class).setup().get();
        // The verification receiver has to be registered for ACTION_PHONE_VERIFIED with
        // RECEIVER_NOT_EXPORTED, so only the app itself can complete a verification.
        assertTrue("other apps cannot reach the verification receiver", shadowOf(app()).getRegisteredReceivers().stream().anyMatch(r ->
                r.intentFilter.hasAction(ProfileSetupActivity.ACTION_PHONE_VERIFIED) && (r.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
        ((EditText) findByHint(setup, "John")).setText("Cara");
        ((EditText) findByHint(setup, "+1 212 555 1212")).setText("+15550003");
        // Clicking the button sends the MAPMATESVERIFY: token as an ordinary text SMS, which
        // ShadowSmsManager keeps as the last one sent.
        findButton(setup, "Verify phone number").performClick();
        ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        assertTrue(sms.getText().startsWith("MAPMATESVERIFY:"));

        // A token the screen did not send must leave the activity open and store no profile.
        TestSupport.deliverText("+15550003", "MAPMATESVERIFY:000000");
        assertFalse("a wrong token is ignored", setup.isFinishing());
        assertFalse(TrackerStore.hasSelfProfile(app()));

        // Echoing back the exact text that was sent, from the number being verified, finishes
        // setup: it stores the name and number and starts MainActivity.
        TestSupport.deliverText("+15550003", sms.getText());
        assertTrue(setup.isFinishing());
        assertEquals("Cara", TrackerStore.getSelfName(app()));
        assertEquals("+15550003", TrackerStore.getSelfPhone(app()));
        assertEquals(MainActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void messageTypedInMessageActivityReachesMateBySmsAndReceiptMarksItDelivered() throws Exception {
        TestSupport.mates(ann, bob);
        TestSupport.grant(Manifest.permission.SEND_SMS);
        ann.use();
        Intent intent = new Intent(app(), MessageActivity.class).putExtra(MessageActivity.EXTRA_PHONE, bob.number);
        Activity compose = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        ((EditText) find(compose.getWindow().getDecorView(), v -> v instanceof EditText)).setText("Camp at the lake");
        findButton(compose, "Send").performClick();
        // Sending happens off the UI thread, so the test waits until the compose screen finishes
        // before it reads the store.
        TestSupport.waitFor("the message to go out", compose::isFinishing);
        MapMateMessage sent = TrackerStore.getMessagesForPhone(app(), bob.number).get(0);
        assertEquals("sent", sent.status);
        assertEquals("SMS", sent.delivery);
        List<SentData> sms = RecordingSms.take();
        // The payload is too long for one data SMS, so it arrives as several chunks, and
        // deliverAll has to hand all of them to Bob in order.
        assertTrue("long payloads go in chunks", sms.size() > 1);

        bob.use();
        TestSupport.deliverAll(sms, ann.number);
        MapMateMessage received = TrackerStore.getMessagesForPhone(app(), ann.number).get(0);
        assertEquals("Camp at the lake", received.text);
        // Both sides keep the same message id, which is how the later receipt finds Ann's stored
        // copy.
        assertEquals(sent.id, received.id);
        assertEquals(1, TrackerStore.getUnreadMessageCount(app()));
        // 84 is the notification id the test expects for an incoming message.
        assertNotNull(shadowOf((android.app.NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(84));
        // Bob sends the receipt from a background thread, so the test waits for the app's threads
        // before it takes the recorded SMS.
        TestSupport.waitForThreads("com.ralrotro.app.");
        List<SentData> receipt = RecordingSms.take();
        assertTrue(receipt.get(0).text().startsWith("MAPMATESRECEIPT:"));

        ann.use();
        TestSupport.deliverAll(receipt, bob.number);
        assertEquals("delivered", TrackerStore.getMessagesForPhone(app(), bob.number).get(0).status);
    }

    @Test
    public void smsCoordinatePingFromLocationShareServiceShowsMateOnOtherPhone() throws Exception {
        TestSupport.mates(ann, bob);
        TestSupport.grant(Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION);
        ann.use();
        // With the internet ping turned off, the coordinates are expected to go by SMS, as the
        // delivery check at the end confirms.
        TrackerStore.saveInternetPingEnabled(app(), false);
        org.robolectric.android.controller.ServiceController<LocationShareService> service =
                Robolectric.buildService(LocationShareService.class).create();
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.5);
        fix.setLongitude(7.25);
        fix.setTime(System.currentTimeMillis());
        // The service reads this simulated GPS fix of 46.5, 7.25, and the same values must come
        // out on Bob's side.
        shadowOf((android.location.LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
        service.withIntent(new Intent(LocationShareService.ACTION_SEND_NOW)).startCommand(0, 1);
        // The coordinates may arrive as one MAPMATESLOC: text or as chunks that start with MMCH:,
        // so the wait accepts either form.
        TestSupport.waitFor("the coordinate SMS", () -> RecordingSms.SENT.stream().anyMatch(s -> s.text().contains("MAPMATESLOC:") || s.text().startsWith("MMCH:")));
        // The short pause lets the rest of the chunks be recorded before the service is destroyed
        // and the list is taken.
        Thread.sleep(300);
        service.destroy();
        List<SentData> sms = RecordingSms.take();

        bob.use();
        TestSupport.deliverAll(sms, ann.number);
        PersonLocation seen = TrackerStore.getLocations(app()).get(ann.number);
        assertEquals(46.5, seen.latitude, 1e-6);
        assertEquals(7.25, seen.longitude, 1e-6);
        assertEquals("SMS", seen.delivery);
    }

    @Test
    public void pingFromMateWhoIsNotAcceptedOrSealedWithAnotherKeyIsIgnored() throws Exception {
        TestSupport.mates(ann, bob);
        Phone eve = new Phone("Eve", "+15550009");
        eve.accept(bob, false);
        bob.use();
        // Bob only holds Eve as an incoming invite with her key, so she is not an accepted mate.
        TrackerStore.addIncomingInvite(app(), "Eve", eve.number, "", eve.publicKey());
        eve.use();
        byte[] fromEve = pingPayload(eve, bob);
        ann.use();
        byte[] fromAnn = pingPayload(ann, bob);
        // Eve's sealed ping, relabelled with Ann's number, is still sealed with Eve's key, so
        // Ann's stored key cannot open it.
        String forged = new String(fromEve, StandardCharsets.UTF_8).replace(eve.number, ann.number);

        bob.use();
        SmsReceiver.handleData(app(), eve.number, fromEve);
        SmsReceiver.handleData(app(), eve.number, forged.getBytes(StandardCharsets.UTF_8));
        assertTrue("neither an invitee's ping nor one sealed with another key is saved", TrackerStore.getLocations(app()).isEmpty());
        SmsReceiver.handleData(app(), ann.number, fromAnn);
        // Only Ann's genuine ping is saved, so exactly one location is present.
        assertEquals(1, TrackerStore.getLocations(app()).size());
    }

    @Test
    public void messageSealedWithAKeyTheMateHasNotGotIsNotShownAndKeepsTheStoredKey() throws Exception {
        TestSupport.mates(ann, bob);
        TestSupport.grant(Manifest.permission.SEND_SMS);
        // A second Phone with Ann's number seals with its own key, which Bob has never received.
        Phone annReinstalled = new Phone("Ann", ann.number);
        annReinstalled.accept(bob, false);
        MessageSender.sendDirect(app(), bob.number, "New phone, same me");
        List<SentData> sms = RecordingSms.take();
        // Ann's original key, which Bob stored when the two became mates; after delivery it must
        // still be the one he holds.
        String annKey = ann.publicKey();

        bob.use();
        TestSupport.deliverAll(sms, ann.number);
        assertTrue(TrackerStore.getMessagesForPhone(app(), ann.number).isEmpty());
        assertEquals(annKey, TrackerStore.getMemberConfigForPhone(app(), ann.number).publicKey);
    }

    // Builds a location SMS body by hand. The location JSON is sealed to the recipient by
    // CryptoBox under the phone currently in use, so callers call use() on the sender first. The
    // envelope names the sender in p and carries the IV in i and the cipher text in c.
    private static byte[] pingPayload(Phone from, Phone to) throws Exception {
        JSONObject location = new JSONObject().put("a", 1000000).put("o", 2000000).put("t", 5L);
        JSONObject sealed = CryptoBox.encrypt(app(), to.publicKey(), location.toString());
        JSONObject envelope = new JSONObject().put("p", from.number).put("t", 5L).put("e", true)
                .put("i", sealed.getString("iv")).put("c", sealed.getString("cipher"));
        return ("MAPMATESLOC:" + envelope).getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void chunksJoinInAnyOrderAndWaitForTheMissingOne() {
        TestSupport.mates(ann, bob);
        bob.use();
        // The 300-character padding makes the receipt long enough to need more than two chunks.
        String receipt = "MAPMATESRECEIPT:{\"id\":\"m1\",\"status\":\"read\",\"fromPhone\":\"+15550001\",\"pad\":\""
                + "x".repeat(300) + "\"}";
        // Bob stores an outgoing message m1 to Ann with status sent, so the receipt has a message
        // to update.
        TrackerStore.saveOutgoingMessage(app(), new MapMateMessage("m1", "Bob", ann.number, "hi", 1L, "SMS", false, true, "sent"));
        DataSmsTransport.send(ann.number, receipt.getBytes(StandardCharsets.UTF_8));
        List<SentData> chunks = RecordingSms.take();
        assertTrue(chunks.size() > 2);
        // Delivers every chunk except the first, from last to second. The message is still
        // incomplete, so its status has to stay sent.
        for (int i = chunks.size() - 1; i > 0; i--) SmsReceiver.handleData(app(), ann.number, chunks.get(i).data);
        assertEquals("sent", TrackerStore.getMessagesForPhone(app(), ann.number).get(0).status);
        // The missing first chunk completes the set, and the joined receipt changes the status to
        // read.
        SmsReceiver.handleData(app(), ann.number, chunks.get(0).data);
        assertEquals("read", TrackerStore.getMessagesForPhone(app(), ann.number).get(0).status);
    }

    @Test
    public void bluetoothMessageReachesListenerStartedAtBootAndCountsAsDelivered() throws Exception {
        TestSupport.mates(ann, bob);
        ann.accept(bob, true);
        TestSupport.bluetoothWith(bob.bluetoothName, "00:11:22:33:44:55");
        TestSupport.grant(Manifest.permission.BLUETOOTH_CONNECT);
        ann.use();
        // This thread acts as Bob's end of the link. It takes the socket Ann opens, reads one
        // newline-terminated line into wire, and answers with byte 1. Ann's send then counts that
        // byte as delivery.
        Thread peer = new Thread(() -> {
            try {
                android.bluetooth.BluetoothSocket socket = TestSupport.RecordingDevice.SOCKETS.take();
                java.io.InputStream written = shadowOf(socket).getOutputStreamSink();
                StringBuilder line = new StringBuilder();
                for (int c; (c = written.read()) != '\n'; ) line.append((char) c);
                wire.append(line);
                shadowOf(socket).getInputStreamFeeder().write(1);
            } catch (Exception ignored) {
            }
        });
        peer.start();
        MessageSender.sendDirect(app(), bob.number, "Over the ridge");
        // The join is capped at five seconds so a send that never connects cannot hang the test.
        peer.join(5000);
        MapMateMessage sent = TrackerStore.getMessagesForPhone(app(), bob.number).get(0);
        assertEquals("delivered", sent.status);
        assertTrue(sent.delivery.contains("Bluetooth"));
        assertTrue(BluetoothTransport.statusForPhone(app(), bob.number).startsWith("Bluetooth paired; connected recently"));

        bob.use();
        // On Bob's phone, a boot broadcast has to start BluetoothMessageService, which the test
        // then runs by hand.
        new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent listener = shadowOf(app()).getNextStartedService();
        assertEquals(BluetoothMessageService.class.getName(), listener.getComponent().getClassName());
        org.robolectric.android.controller.ServiceController<BluetoothMessageService> service =
                Robolectric.buildService(BluetoothMessageService.class, listener).create().startCommand(0, 1);
        // The service opens its listening socket on another thread, so the test waits until the
        // adapter shadow has recorded it.
        TestSupport.waitFor("the listener", () -> TestSupport.RecordingAdapter.server != null);
        android.bluetooth.BluetoothSocket incoming = shadowOf(TestSupport.RecordingAdapter.server)
                .deviceConnected(android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB"));
        // Replays Ann's captured line with its newline so the service can read a whole message,
        // then expects the same byte 1 acknowledgement back.
        shadowOf(incoming).getInputStreamFeeder().write((wire + "\n").getBytes(StandardCharsets.UTF_8));
        assertEquals(1, shadowOf(incoming).getOutputStreamSink().read());
        TestSupport.waitFor("the stored message", () -> !TrackerStore.getMessagesForPhone(app(), ann.number).isEmpty());
        assertEquals("Over the ridge", TrackerStore.getMessagesForPhone(app(), ann.number).get(0).text);
        assertEquals("Bluetooth", TrackerStore.getMessagesForPhone(app(), ann.number).get(0).delivery);
        service.destroy();
    }

    // A StringBuffer because the peer thread writes to it and the test thread reads it. JUnit
    // gives each test a new instance, so it starts empty every time.
    private final StringBuffer wire = new StringBuffer();

    @Test
    public void bluetoothToSeveralMatesWaitsForTheSlowOneAndLeavesItForSms() throws Exception {
        Phone cara = new Phone("Cara", "+15550003");
        TestSupport.mates(ann, bob);
        TestSupport.mates(ann, cara);
        ann.accept(bob, true);
        TestSupport.bluetoothWith(bob.bluetoothName, "00:11:22:33:44:55");
        TestSupport.grant(Manifest.permission.BLUETOOTH_CONNECT);
        // Clearing first means the loop below only sees sockets opened by this send.
        TestSupport.RecordingDevice.SOCKETS.clear();
        ann.use();
        // Both numbers are expected back: Bob's link is opened but never answers, and Cara has no
        // Bluetooth pairing. The sets make the order irrelevant.
        List<String> sms = BluetoothTransport.send(app(), java.util.Arrays.asList(bob.number, cara.number), "MAPMATESMSG:{}".getBytes(StandardCharsets.UTF_8));
        // Bob's phone never answers; the byte 0 lets the abandoned reads end.
        for (android.bluetooth.BluetoothSocket socket; (socket = TestSupport.RecordingDevice.SOCKETS.poll()) != null; ) {
            shadowOf(socket).getInputStreamFeeder().write(0);
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(bob.number, cara.number)), new java.util.HashSet<>(sms));
    }

    @Test
    public void locationRequestStartsAPingAndProfileUpdateStoresTheMatesInReach() throws Exception {
        TestSupport.mates(ann, bob);
        TestSupport.grant(Manifest.permission.SEND_SMS);
        ann.use();
        // The location request and the inReach profile broadcast are both captured by the single
        // take() below and delivered to Bob together.
        MessageSender.sendLocationRequest(app(), bob.number);
        TrackerStore.saveInReachConfigured(app(), true);
        TrackerStore.saveSelfInReachEmail(app(), "ann@inreach.example");
        TrackerStore.saveInReachAvailability(app(), true);
        MessageSender.broadcastInReachProfile(app());
        List<SentData> sms = RecordingSms.take();

        bob.use();
        TestSupport.deliverAll(sms, ann.number);
        // The sealed location request must start LocationShareService with ACTION_SEND_NOW on
        // Bob's phone.
        Intent ping = shadowOf(app()).getNextStartedService();
        assertEquals(LocationShareService.class.getName(), ping.getComponent().getClassName());
        assertEquals(LocationShareService.ACTION_SEND_NOW, ping.getAction());
        // An unsealed location_request that claims to come from 1 over Bluetooth must start no
        // service.
        MessagePayloadHandler.handle(app(), "MAPMATESMSG:{\"fromPhone\":\"1\",\"type\":\"location_request\"}", "Bluetooth");
        assertNull("an unsealed request starts no ping", shadowOf(app()).getNextStartedService());
        MemberConfig annOnBob = TrackerStore.getMemberConfigForPhone(app(), ann.number);
        assertEquals("ann@inreach.example", annOnBob.inreachEmail);
        assertTrue(annOnBob.inreachAvailable);
        assertTrue("control messages are not chat messages", TrackerStore.getMessagesForPhone(app(), ann.number).isEmpty());

        // An empty phone number with no screen must still report "No mate selected." as a toast,
        // which may arrive from another thread.
        MessageSender.sendLocationRequestAsync(app(), "", null);
        TestSupport.waitFor("a toast from a send without a screen", () -> "No mate selected.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cryptoBoxOpensOnlyWithTheSendersKeyAndUntouchedCipherText() throws Exception {
        Phone eve = new Phone("Eve", "+15550009");
        ann.use();
        JSONObject sealed = CryptoBox.encrypt(app(), bob.publicKey(), "meet at noon");
        bob.use();
        // Bob opens Ann's box with Ann's public key, so opening depends on the sender's key as
        // well as the recipient's.
        assertEquals("meet at noon", CryptoBox.decrypt(app(), ann.publicKey(), sealed));
        try {
            CryptoBox.decrypt(app(), eve.publicKey(), sealed);
            throw new AssertionError("opened with the wrong key");
        } catch (java.security.GeneralSecurityException expected) {
        }
        byte[] cipher = android.util.Base64.decode(sealed.getString("cipher"), android.util.Base64.NO_WRAP);
        // Flipping the lowest bit of the first cipher byte has to make decryption throw, so
        // tampering is detected and never yields text.
        cipher[0] ^= 1;
        sealed.put("cipher", android.util.Base64.encodeToString(cipher, android.util.Base64.NO_WRAP));
        try {
            CryptoBox.decrypt(app(), ann.publicKey(), sealed);
            throw new AssertionError("opened a changed cipher text");
        } catch (java.security.GeneralSecurityException expected) {
        }
        // hasPublicKey must reject text that does not parse as a key.
        assertFalse(CryptoBox.hasPublicKey("not a key"));
        assertTrue(CryptoBox.hasPublicKey(ann.publicKey()));
    }

    private static android.view.View findByHint(Activity activity, String hint) {
        return find(activity.getWindow().getDecorView(), v -> v instanceof EditText && hint.contentEquals(((EditText) v).getHint()));
    }

    static Button findButton(Activity activity, String label) {
        return (Button) find(activity.getWindow().getDecorView(), v -> v instanceof Button && label.contentEquals(((Button) v).getText()));
    }

    // Depth-first, pre-order search that returns the first view matching the predicate, the root
    // included, or null. Callers cast and click the result directly, so no match fails the test
    // with an exception.
    static android.view.View find(android.view.View view, java.util.function.Predicate<android.view.View> wanted) {
        if (wanted.test(view)) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = find(group.getChildAt(i), wanted);
                if (found != null) return found;
            }
        }
        return null;
    }
}
