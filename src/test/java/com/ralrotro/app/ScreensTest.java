/*
 * Runs the app's screens in Robolectric as two phones, Ann and Bob, with outgoing SMS captured by
 * the RecordingSms shadow. Each test builds activities, clicks buttons found by their text and
 * checks started intents, TrackerStore state, toasts or captured SMS. withText and field find
 * views by leading text or exact hint through TransportsTest.find. The invite test switches the
 * active phone with use() and hands each side's captured SMS to the other through deliverAll.
 */
package com.ralrotro.app;

import static com.ralrotro.app.TestSupport.app;
import static com.ralrotro.app.TransportsTest.find;
import static com.ralrotro.app.TransportsTest.findButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrotro.app.TestSupport.Phone;
import com.ralrotro.app.TestSupport.RecordingSms;
import com.ralrotro.app.TestSupport.SentData;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingSms.class})
public class ScreensTest {
    private Phone ann;
    private Phone bob;

    @Before
    public void setUp() {
        // Resets stored phone state and clears captured SMS so each test starts empty.
        Phone.reset();
        RecordingSms.SENT.clear();
        ann = new Phone("Ann", "+15550001");
        bob = new Phone("Bob", "+15550002");
    }

    @After
    public void tearDown() throws Exception {
        // Waits for the app's background threads so none run on into the next test.
        TestSupport.waitForThreads("com.ralrotro.app.");
    }

    private static View withText(Activity activity, String text) {
        // Matches by leading text, so a label with more text after it still matches.
        return find(activity.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(text));
    }

    private static EditText field(Activity activity, String hint) {
        // Matches the hint exactly; contentEquals compares the String with the hint CharSequence.
        return (EditText) find(activity.getWindow().getDecorView(), v -> v instanceof EditText && hint.contentEquals(((EditText) v).getHint()));
    }

    @Test
    public void launcherGoesToProfileSetupFirstAndToMainScreenOnceVerified() {
        // With every permission granted and the preferences cleared, the gate forwards at once to
        // profile setup.
        TestSupport.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS);
        // commit() clears the preferences synchronously, so the first gate sees no profile.
        TrackerStore.prefs(app()).edit().clear().commit();
        Activity gate = Robolectric.buildActivity(PermissionSetupActivity.class).setup().get();
        assertEquals(ProfileSetupActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());

        TestSupport.mates(ann, bob);
        ann.use();
        gate = Robolectric.buildActivity(PermissionSetupActivity.class).setup().get();
        Intent next = shadowOf(gate).getNextStartedActivity();
        // Once Ann has a profile and a mate, the same gate forwards to the main screen.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ((View) withText(main, "Bob").getParent()).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(bob.number, chat.getStringExtra("phone"));
        assertEquals("Bob", chat.getStringExtra("name"));
    }

    @Test
    public void mainScreenShowsStatusUnreadAndMatesAndStartsItsJobs() {
        TestSupport.mates(ann, bob);
        ann.use();
        // Bob's fix with battery 80 and charging. The row shows five-decimal coordinates and the
        // SMS, battery and charging tail.
        TrackerStore.saveLocation(app(), new PersonLocation(bob.number, 46.1, 7.1, System.currentTimeMillis(), false, "SMS", 80, true));
        TrackerStore.saveIncomingMessage(app(), new MapMateMessage("Bob", bob.number, "hi", 1L));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(withText(main, "1 unread message"));
        assertNotNull(withText(main, "Bob  (1 unread)"));
        assertNotNull(withText(main, "46.10000, 7.10000"));
        assertTrue(((TextView) withText(main, "46.10000")).getText().toString().contains("by SMS - battery 80% charging"));

        Intent status = new Intent("com.ralrotro.app.LOCATIONS_CHANGED").putExtra("status_message", "Encrypted ping sent to 1 mate.");
        app().sendBroadcast(status);
        // The broadcast reaches the screen's receiver only once the main looper runs.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(withText(main, "Encrypted ping sent to 1 mate."));

        findButton(main, "Start sharing").performClick();
        assertEquals(LocationShareService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        TrackerStore.saveSharingActive(app(), true); // what the started service does in onCreate
        findButton(main, "Stop sharing").performClick();
        // Stop sharing sends another start intent. Running that intent through the service turns
        // sharing off, and the button then reads Start sharing again.
        Robolectric.buildService(LocationShareService.class, shadowOf(app()).getNextStartedService()).startCommand(0, 1);
        assertFalse(TrackerStore.isSharingActive(app()));
        assertNotNull(findButton(main, "Start sharing"));
        findButton(main, "Message everyone").performClick();
        // Message everyone opens the composer in group mode.
        assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra(MessageActivity.EXTRA_GROUP, false));
        findButton(main, "Settings").performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openingChatMarksReadAndSendsOneReadReceiptEach() throws Exception {
        TestSupport.mates(ann, bob);
        TestSupport.grant(Manifest.permission.SEND_SMS);
        ann.use();
        // Two delivered messages that are still unread.
        TrackerStore.saveIncomingMessage(app(), new MapMateMessage("m1", "Bob", bob.number, "first", 1L, "SMS", false, false, "delivered"));
        TrackerStore.saveIncomingMessage(app(), new MapMateMessage("m2", "Bob", bob.number, "second", 2L, "SMS", false, false, "delivered"));
        Intent open = new Intent(app(), ChatActivity.class).putExtra("phone", bob.number).putExtra("name", "Bob");
        org.robolectric.android.controller.ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, open).setup();
        assertNotNull(withText(chat.get(), "second"));
        // Opening the chat drops the unread count to 0.
        assertEquals(0, TrackerStore.getUnreadMessageCount(app()));
        TestSupport.waitForThreads("com.ralrotro.app.");
        // A pause and resume runs the screen's resume path again, and the receipt count must still
        // be one per message.
        chat.pause().resume();
        TestSupport.waitForThreads("com.ralrotro.app.");
        List<SentData> receipts = RecordingSms.take();
        // Two receipts for two messages, each starting MAPMATESRECEIPT: and marked read.
        assertEquals(2, receipts.size());
        assertTrue(receipts.get(0).text().startsWith("MAPMATESRECEIPT:") && receipts.get(0).text().contains("\"read\""));

        findButton(chat.get(), "Request location").performClick();
        TestSupport.waitForThreads("com.ralrotro.app.");
        // Request location sends at least one SMS.
        assertFalse(RecordingSms.take().isEmpty());
        findButton(chat.get(), "Message").performClick();
        assertEquals(bob.number, shadowOf(chat.get()).getNextStartedActivity().getStringExtra(MessageActivity.EXTRA_PHONE));
    }

    @Test
    public void addingMateBySmsInviteAndAcceptingItMakesBothAccepted() throws Exception {
        TestSupport.grant(Manifest.permission.SEND_SMS);
        // Called before Ann becomes active; the final assertion expects the key Ann stores for Bob
        // to equal this value.
        bob.publicKey();
        ann.use();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Validation runs in order: a missing name first, then a phone number too short, such as
        // 12.
        findButton(settings, "Add mate").performClick();
        assertEquals("Enter the mate's name.", ShadowToast.getTextOfLatestToast());
        field(settings, "Name").setText("Bob");
        field(settings, "Phone number").setText("12");
        findButton(settings, "Add mate").performClick();
        assertEquals("Enter a valid phone number.", ShadowToast.getTextOfLatestToast());
        field(settings, "Phone number").setText(bob.number);
        findButton(settings, "Add mate").performClick();
        // The invite goes out on an app thread, so the toast and the outgoing status are checked
        // only after it ends.
        TestSupport.waitForThreads("com.ralrotro.app.");
        assertEquals("Invite sent to Bob by SMS.", ShadowToast.getTextOfLatestToast());
        assertEquals(TrackerStore.STATUS_OUTGOING, TrackerStore.getMemberConfigForPhone(app(), bob.number).status);

        bob.use();
        // Acting as Bob, Ann's captured SMS arrive from Ann's number and create an incoming entry.
        TestSupport.deliverAll(RecordingSms.take(), ann.number);
        assertEquals(TrackerStore.STATUS_INCOMING, TrackerStore.getMemberConfigForPhone(app(), ann.number).status);
        Activity bobSettings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Bob accepts from his settings screen, which sends his reply.
        findButton(bobSettings, "Accept Ann").performClick();
        TestSupport.waitForThreads("com.ralrotro.app.");

        ann.use();
        // Back as Ann, Bob's reply turns her outgoing entry into accepted and stores Bob's public
        // key.
        TestSupport.deliverAll(RecordingSms.take(), bob.number);
        MemberConfig bobOnAnn = TrackerStore.getMemberConfigForPhone(app(), bob.number);
        assertEquals(TrackerStore.STATUS_ACCEPTED, bobOnAnn.status);
        assertEquals(bob.publicKey(), bobOnAnn.publicKey);
        assertTrue(CryptoBox.hasPublicKey(bobOnAnn.publicKey));
    }

    @Test
    public void settingsSaveRoutesAndInReachSetupAndStartTheLink() {
        TestSupport.mates(ann, bob);
        TestSupport.bluetoothWith("inReach Mini", "AA:BB:CC:DD:EE:FF");
        ann.use();
        // A log entry seeds the status line, shown as event: detail.
        TrackerStore.addInReachLog(app(), "Connected", "inReach Mini");
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNotNull(find(settings.getWindow().getDecorView(), v -> v instanceof TextView
                && ((TextView) v).getText().toString().endsWith("Connected: inReach Mini")));
        ((CheckBox) withText(settings, "SMS pings")).setChecked(false);
        findButton(settings, "Save pings").performClick();
        // The unchecked box takes effect only once Save pings is pressed.
        assertFalse(TrackerStore.isSmsPingEnabled(app()));

        ((CheckBox) withText(settings, "Use inReach")).setChecked(true);
        field(settings, "Your inReach email").setText("Ann@InReach.example");
        ((CheckBox) withText(settings, "Send and receive through the inReach")).setChecked(true);
        field(settings, "inReach interval, minutes (at least 8)").setText("3");
        findButton(settings, "Save inReach").performClick();
        // An interval of 3 is below the minimum, so a toast warns and 8 is stored.
        assertEquals("inReach interval is at least 8 minutes.", ShadowToast.getTextOfLatestToast());
        assertEquals(8, TrackerStore.getInReachIntervalMinutes(app()));
        // The email is stored lowercased.
        assertEquals("ann@inreach.example", TrackerStore.getSelfInReachEmail(app()));
        findButton(settings, "Use inReach Mini").performClick();
        assertEquals("AA:BB:CC:DD:EE:FF", TrackerStore.getInReachDeviceAddress(app()));
        // Choosing the paired device saves its address, turns the local route on and starts
        // InReachConnectionService.
        assertTrue(InReachConnectionService.localRouteOn(app()));
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(InReachConnectionService.class.getName(), started.getComponent().getClassName());

        findButton(settings, "Clear inReach log").performClick();
        // Clearing empties the inReach log.
        assertTrue(TrackerStore.getInReachLog(app()).isEmpty());
    }

    @Test
    public void composerCounterTellsWhatTheInReachCopyKeeps() {
        TestSupport.mates(ann, bob);
        ann.use();
        Intent intent = new Intent(app(), MessageActivity.class).putExtra(MessageActivity.EXTRA_PHONE, bob.number);
        Activity compose = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        EditText text = (EditText) find(compose.getWindow().getDecorView(), v -> v instanceof EditText);
        String words = "The trail is blocked by snow, we turn back to the hut now";
        text.setText(words);
        // Without an inReach route the counter reads only length/120, here 57/120.
        assertNotNull("no inReach route: only the count", withText(compose, words.length() + "/120"));
        assertFalse(((TextView) withText(compose, words.length() + "/120")).getText().toString().contains("inReach"));

        // Saving Bob's inReach profile gives him an inReach route, and a fresh composer then adds
        // the clipped inReach copy to the counter.
        TrackerStore.saveInReachProfileForMember(app(), bob.number, "bob@inreach.example", true, 1L);
        compose = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        ((EditText) find(compose.getWindow().getDecorView(), v -> v instanceof EditText)).setText(words);
        assertEquals(words.length() + "/120 - inReach copy keeps: \"" + InReachComposerHelper.clippedForInReach(words) + "\"",
                ((TextView) withText(compose, words.length() + "/120")).getText().toString());
    }
}
