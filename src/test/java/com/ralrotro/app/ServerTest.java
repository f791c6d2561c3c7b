/*
 * Runs end-to-end checks of the app's server jobs against a MapMatesServer that each test starts
 * on the folder's root: location sync, relayed messages and receipts, invites, update checks,
 * InReach email and pings. Two Phone objects share one process and take turns owning the tracker
 * prefs through use(), so each step runs as whichever phone was used last. Each test drives the
 * app through SyncManager, MessageSender, activities and the service, then reads the results back
 * through TrackerStore, toasts, notifications and the server's outbox file. Tests that stop the
 * server start a new one before they end, because tearDown stops it again.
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
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrotro.app.TestSupport.Phone;
import com.ralrotro.app.TestSupport.RecordingSms;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Jobs that go through the MapMates server stand-in, started here on 127.0.0.1:8787. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingSms.class})
public class ServerTest {
    // Gives each test a fresh directory, which the server uses as its data root and which the
    // tests read and seed directly (outbox.txt, the app folder).
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private MapMatesServer server;
    private Phone ann;
    private Phone bob;

    @Before
    public void setUp() throws Exception {
        // Phone.reset runs before the phones are made, so the first use() has no earlier phone
        // whose prefs it would snapshot. bob is built last and is therefore the phone in use when
        // a test begins.
        server = new MapMatesServer(folder.getRoot());
        server.start();
        Phone.reset();
        RecordingSms.SENT.clear();
        ann = new Phone("Ann", "+15550001");
        bob = new Phone("Bob", "+15550002");
    }

    @After
    public void tearDown() throws Exception {
        // Waits for the app's background threads before stopping the server, so none of them is
        // still talking to it when it goes away.
        TestSupport.waitForThreads("com.ralrotro.app.");
        server.stop();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void syncSharesLocationsAndRelaysMessagesWithTheirReceipts() throws Exception {
        TestSupport.mates(ann, bob);
        ann.use();
        // ann stores her own location with isSelf true, and her sync uploads it.
        TrackerStore.saveLocation(app(), new PersonLocation(ann.number, 47.1, 8.2, System.currentTimeMillis(), true));
        assertTrue(SyncManager.syncNow(app()));

        bob.use();
        assertTrue(SyncManager.syncNow(app()));
        PersonLocation annSeen = TrackerStore.getLocations(app()).get(ann.number);
        assertEquals(47.1, annSeen.latitude, 1e-9);
        // The same location arrives on bob's side as a mate's location, with isSelf false and one
        // history entry.
        assertFalse(annSeen.isSelf);
        assertEquals(1, TrackerStore.getLocationHistory(app(), ann.number).size());

        ann.use();
        MessageSender.sendDirect(app(), bob.number, "Dinner at eight");
        MapMateMessage sent = TrackerStore.getMessagesForPhone(app(), bob.number).get(0);
        assertEquals("Internet", sent.delivery);
        assertEquals("sent", sent.status);

        bob.use();
        assertTrue(SyncManager.syncNow(app()));
        assertEquals("Dinner at eight", TrackerStore.getMessagesForPhone(app(), ann.number).get(0).text);
        // Lets the threads started by the first sync finish before the second one, so the second
        // sync sees every server change made in between.
        TestSupport.waitForThreads("com.ralrotro.app.");
        assertTrue("a relayed message is handed out once", SyncManager.syncNow(app()));
        // The second sync still succeeds, but the message count stays at one, so the server does
        // not hand the relayed message out again.
        assertEquals(1, TrackerStore.getMessagesForPhone(app(), ann.number).size());

        ann.use();
        assertTrue(SyncManager.syncNow(app()));
        // bob's sync makes ann's copy go from "sent" to "delivered".
        assertEquals("delivered", TrackerStore.getMessagesForPhone(app(), bob.number).get(0).status);
    }

    @Test
    public void inviteThroughServerBecomesIncomingInviteAndAcceptReplyMakesMatesAccepted() throws Exception {
        // SEND_SMS is granted so an SMS route exists; the assertion on RecordingSms.SENT then
        // shows that the server path was chosen over it.
        TestSupport.grant(Manifest.permission.SEND_SMS);
        bob.use();
        // bob syncs once before ann adds him.
        assertTrue(SyncManager.syncNow(app()));
        ann.use();
        // The settings fields are found by their hints, and the mate's name and number are typed
        // in before "Add mate" is pressed.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) TransportsTest.find(settings.getWindow().getDecorView(), v -> v instanceof EditText && "Name".contentEquals(((EditText) v).getHint()))).setText("Bob");
        ((EditText) TransportsTest.find(settings.getWindow().getDecorView(), v -> v instanceof EditText && "Phone number".contentEquals(((EditText) v).getHint()))).setText(bob.number);
        TransportsTest.findButton(settings, "Add mate").performClick();
        TestSupport.waitForThreads("com.ralrotro.app.");
        assertEquals("Invite sent to Bob through the MapMates server.", ShadowToast.getTextOfLatestToast());
        assertEquals(TrackerStore.STATUS_OUTGOING, TrackerStore.getMemberConfigForPhone(app(), bob.number).status);
        assertTrue("no SMS when the server took the invite", RecordingSms.SENT.isEmpty());

        bob.use();
        assertTrue(SyncManager.syncNow(app()));
        MemberConfig invite = TrackerStore.getMemberConfigForPhone(app(), ann.number);
        assertEquals(TrackerStore.STATUS_INCOMING, invite.status);
        assertEquals(ann.publicKey(), invite.publicKey);
        // The invite posts the notification with id 85. Its content intent is opened as
        // SettingsActivity, which then offers "Accept Ann".
        Notification note = shadowOf(notifications()).getNotification(85);
        Intent opens = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(SettingsActivity.class.getName(), opens.getComponent().getClassName());
        Activity bobSettings = Robolectric.buildActivity(SettingsActivity.class, opens).setup().get();
        TransportsTest.findButton(bobSettings, "Accept Ann").performClick();
        assertEquals(TrackerStore.STATUS_ACCEPTED, TrackerStore.getMemberConfigForPhone(app(), ann.number).status);

        ann.use();
        // At this point SENT holds only the SMS written while bob accepted, because ann's invite
        // sent none. Delivering them to ann as from bob turns her outgoing entry into an accepted
        // mate carrying bob's key.
        TestSupport.deliverAll(RecordingSms.take(), bob.number);
        MemberConfig bobOnAnn = TrackerStore.getMemberConfigForPhone(app(), bob.number);
        assertEquals(TrackerStore.STATUS_ACCEPTED, bobOnAnn.status);
        assertEquals(bob.publicKey(), bobOnAnn.publicKey);
    }

    @Test
    public void newerVersionNotifiesOnceAndADownloadWithoutTheAppsSignatureIsDeleted() throws Exception {
        // Seeds the server's app folder with a newer version entry and an APK file whose bytes are
        // plain text.
        File apps = new File(folder.getRoot(), "app");
        apps.mkdirs();
        Files.write(new File(apps, "latest.json").toPath(),
                "{\"versionCode\":2,\"versionName\":\"1.1\",\"apkPath\":\"/app/MapMates-1.1.apk\"}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(apps, "MapMates-1.1.apk").toPath(), "not an apk signed by MapMates".getBytes(StandardCharsets.UTF_8));
        ann.use();
        UpdateManager.checkAndNotifyAsync(app());
        // The first check posts the notification with id 87.
        TestSupport.waitFor("the update notification", () -> shadowOf(notifications()).getNotification(87) != null);
        notifications().cancelAll();
        // Removes the last_update_check preference before checking again, so the missing
        // notification asserted below rests on the version already being announced.
        TrackerStore.prefs(app()).edit().remove("last_update_check").commit();
        UpdateManager.checkAndNotifyAsync(app());
        TestSupport.waitForThreads("com.ralrotro.app.");
        assertNull("the same version is announced once", shadowOf(notifications()).getNotification(87));

        // Install requests are allowed, so the install permission is not what ends the update.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TransportsTest.findButton(settings, "Check for update").performClick();
        TestSupport.waitFor("the update result", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Update failed"));
        assertEquals("Update failed: SecurityException", ShadowToast.getTextOfLatestToast());
        // The failed update is reported as a SecurityException, and the downloaded file is gone
        // afterwards.
        assertFalse(UpdateApkProvider.apkFile(app()).exists());
    }

    @Test
    public void mateWithInReachAddressAndNoLocalRouteGetsServerEmail() throws Exception {
        TestSupport.mates(ann, bob);
        ann.use();
        // bob gets only an InReach address, with no Bluetooth name and no SMS permission, so the
        // server email is the remaining route.
        TrackerStore.saveInReachProfileForMember(app(), bob.number, "bob@inreach.example", true, System.currentTimeMillis());
        TrackerStore.saveLocation(app(), new PersonLocation(ann.number, 46.0, 7.0, System.currentTimeMillis(), true));
        MessageSender.sendDirect(app(), bob.number, "Need water");
        // The server writes outgoing email to outbox.txt in its root. The check reads the file
        // right after sendDirect returns.
        String outbox = new String(Files.readAllBytes(new File(folder.getRoot(), "outbox.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(outbox.contains("bob@inreach.example"));
        assertTrue(outbox.contains("MM2 M|15550001|"));
        // The outbox holds the sender's digits, ann's saved location with four decimals, and the
        // message text.
        assertTrue(outbox.contains("|46.0000,7.0000|Need water"));
        assertEquals("Outgoing server email", TrackerStore.getInReachLog(app()).get(0).event);
        assertTrue(TrackerStore.getMessagesForPhone(app(), bob.number).get(0).delivery.contains("InReach"));
    }

    @Test
    public void pingNowSendsInternetCoordinateAndStatusLineTellsWhenServerIsGone() throws Exception {
        TestSupport.mates(ann, bob);
        TestSupport.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        ann.use();
        // SMS pings are switched off, so the ping has only the Internet route.
        TrackerStore.saveSmsPingEnabled(app(), false);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The service is created through a controller; Robolectric does not run started services
        // by itself, so the test hands each start intent to it.
        ServiceController<LocationShareService> service = Robolectric.buildService(LocationShareService.class).create();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(6.5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Keeps the status TextView, found by its starting text "Ready.", to watch its later
        // messages.
        TextView status = (TextView) TransportsTest.find(main.getWindow().getDecorView(), v -> v instanceof TextView && "Ready.".contentEquals(((TextView) v).getText()));
        TransportsTest.findButton(main, "Ping now").performClick();
        // Delivers the intent that "Ping now" started to the service, with start id 1.
        service.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 1);
        TestSupport.waitFor("the Internet ping", () -> "Encrypted internet coordinate sent to MapMates server.".contentEquals(status.getText()));

        bob.use();
        assertTrue(SyncManager.syncNow(app()));
        assertEquals(45.5, TrackerStore.getLocations(app()).get(ann.number).latitude, 1e-9);

        ann.use();
        server.stop();
        // With the server stopped, a second ping is started straight through ACTION_SEND_NOW. The
        // status then reports a failure that names the public-key request.
        service.withIntent(new Intent(LocationShareService.ACTION_SEND_NOW)).startCommand(0, 2);
        TestSupport.waitFor("the failure status", () -> status.getText().toString().startsWith("Internet ping failed: public-key"));
        service.destroy();
        // Starts a new server so tearDown has one to stop.
        server = new MapMatesServer(folder.getRoot());
        server.start();
    }

    @Test
    public void relayedMessageSealedWithAStaleKeyIsNotShown() throws Exception {
        TestSupport.mates(ann, bob);
        Phone eve = new Phone("Eve", "+15550009");
        ann.use();
        // ann stores eve's public key as bob's, so her message to bob is sealed for a key that bob
        // does not hold.
        TrackerStore.savePublicKeyForMember(app(), bob.number, eve.publicKey());
        ann.use();
        MessageSender.sendDirect(app(), bob.number, "For Bob only");
        bob.use();
        assertTrue(SyncManager.syncNow(app()));
        // bob's sync still succeeds, but the message is not shown to him.
        assertTrue(TrackerStore.getMessagesForPhone(app(), ann.number).isEmpty());
    }

    @Test
    public void unencryptedSyncAnswerIsNotImported() throws Exception {
        // Reads bob's key while the real server still runs, so the plain server can hand it out.
        String key = bob.publicKey();
        server.stop();
        com.sun.net.httpserver.HttpServer plain = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", MapMatesServer.PORT), 0);
        // The plain server sends bob's key for public-key paths and a plaintext pending-invite
        // list for every other path.
        plain.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().endsWith("public-key") ? "{\"publicKey\":\"" + key + "\"}"
                    : "{\"pendingInvites\":[{\"fromPhone\":\"+15550007\",\"fromName\":\"Dan\"}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        plain.start();
        try {
            ann.use();
            assertFalse(SyncManager.syncNow(app()));
            assertEquals("Server answer not encrypted", SyncManager.lastError());
            // The sync fails with the encryption error, and the invite's number never becomes a
            // member.
            assertNull(TrackerStore.getMemberConfigForPhone(app(), "+15550007"));
        } finally {
            plain.stop(0);
            // The finally block starts a real server again on the same port for tearDown, whether
            // or not the assertions passed.
            server = new MapMatesServer(folder.getRoot());
            server.start();
        }
    }

    @Test
    public void serverRefusalIsReportedAsHttpError() {
        // Blanks the own number of bob, the phone in use after setUp, so the sync request is
        // refused; the refusal shows up as "HTTP 400".
        TrackerStore.saveSelfPhone(app(), "");
        assertFalse(SyncManager.syncNow(app()));
        assertEquals("HTTP 400", SyncManager.lastError());
    }
}
