/*
 * Drives the inReach link from two sides: static helpers that any component calls to queue jobs,
 * build and parse envelopes and handle inbound texts, all working through TrackerStore, and a
 * started service whose single worker thread owns the device link. The worker loops: connect,
 * start the bridge, start a reader thread, tick once a second, then tear down and wait
 * RECONNECT_MS before retrying, for as long as the route stays on. The reader feeds device bytes
 * to the bridge, whose callbacks in Link write bytes back and pass inbound texts to
 * handleInboundText. linkAlive is the shared flag by which the reader ends the tick loop. User
 * jobs stay in the stored queue until handleInboundText matches their echo.
 */
package com.ralrotro.app;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.zendevan.inreachcore.OutboundMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Keeps the link to the paired inReach device: connects over RFCOMM (serial port profile), joins
 * the socket to InReachNativeBridge, works the stored outbound queue, runs the mail check and
 * coordinate jobs at the inReach interval, and turns inbound texts into echoes of sent jobs or
 * mates' messages. inReach payloads are "MM2 M|phone|messageId|group|lat,lon|text".
 */
public class InReachConnectionService extends Service {
    /**
     * The well-known Serial Port Profile service UUID, used to open the RFCOMM socket to the
     * device.
     */
    static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * envelopeParts strips only INREACH_SMS_PREFIX, so the "M" of this envelope remains as part 0.
     */
    private static final String ENVELOPE = TrackerStore.INREACH_SMS_PREFIX + "M|";
    private static final long TICK_MS = 1000L;
    private static final long RECONNECT_MS = 30000L;
    /** A sent user job that has not come back as an echo is sent again after this long. */
    private static final long RESEND_MS = 15L * 60L * 1000L;

    /**
     * Send times by job id, used only on the worker thread in tick; held in memory, so after a
     * service restart the head job is sent again at once.
     */
    private final Map<String, Long> sentAt = new HashMap<>();
    /**
     * volatile because onDestroy clears it on the main thread while the worker reads it.
     */
    private volatile boolean running;
    /**
     * volatile because the reader thread clears it on disconnect while the worker polls it.
     */
    private volatile boolean linkAlive;
    private Thread worker;
    /**
     * Starts at 0, so the first tick after the service starts queues coordinate jobs at once when
     * ping is enabled.
     */
    private long lastCoordinateJobs;

    /**
     * The route needs all three: inReach configured, its channel enabled and a device address set.
     */
    static boolean localRouteOn(Context context) {
        return TrackerStore.isInReachConfigured(context)
                && TrackerStore.isInReachChannelEnabled(context)
                && !TrackerStore.getInReachDeviceAddress(context).isEmpty();
    }

    /** Queues a user message for the paired device; returns the jobs queued (0 when the route is off). */
    static int enqueueUserMessage(Context context, String toPhone, String messageId, String text, boolean group) {
        // Returning 0 tells the caller that no inReach copy was queued.
        if (!localRouteOn(context)) return 0;
        // May be null when there is no own position yet, which gives a payload with an empty
        // position field.
        PersonLocation self = TrackerStore.getLocations(context).get(TrackerStore.getSelfPhoneOrFallback(context));
        String payload = buildInReachPayload(context, messageId, text, group, self);
        // The recipient is the mate's inReach address when available, else the phone given, even
        // if no member config matches it.
        String address = addressFor(TrackerStore.getMemberConfigForPhone(context, toPhone), toPhone);
        TrackerStore.addInReachOutboundJob(context, null, address, toPhone, payload, messageId, group, true);
        TrackerStore.addInReachLog(context, "Outgoing queued", "to " + address + ": " + describeInReachPayload(payload));
        // Safe to call on every queue: onStartCommand starts a worker only when none is alive.
        start(context);
        return 1;
    }

    static String buildInReachPayload(Context context, String messageId, String text, boolean group, PersonLocation location) {
        // Four decimals with Locale.US, e.g. "52.1235,4.9877".
        String position = location == null ? "" : String.format(Locale.US, "%.4f,%.4f", location.latitude, location.longitude);
        // Only the digits of the own phone are kept, so "+1 555 0100" becomes "15550100".
        String head = ENVELOPE + TrackerStore.getSelfPhone(context).replaceAll("[^0-9]", "") + "|"
                + (messageId == null ? "" : messageId.trim()) + "|" + (group ? "1" : "0") + "|" + position + "|";
        // The text gets whatever room is left after the actual head, in both characters and UTF-8
        // bytes; a head of 60 characters leaves 60 of the 120, and a head of 120 or more leaves an
        // empty text.
        return head + InReachComposerHelper.clip(text, InReachComposerHelper.MAX_INREACH_CHARS - head.length(),
                OutboundMessage.MAX_PAYLOAD_BYTES - head.getBytes(StandardCharsets.UTF_8).length);
    }

    static String describeInReachPayload(String payload) {
        String[] parts = envelopeParts(payload);
        // A text that is not an envelope is described as itself, trimmed.
        if (parts == null) return payload == null ? "" : payload.trim();
        // parts[1] is the phone, [2] the message id, [3] the group flag, [4] the position and [5]
        // the text; an empty text marks a coordinate-only payload.
        return "message " + parts[2] + " from " + parts[1] + ("1".equals(parts[3]) ? " to all" : "")
                + (parts[4].isEmpty() ? "" : " at " + parts[4]) + (parts[5].isEmpty() ? " (coordinates)" : ": \"" + parts[5] + "\"");
    }

    /** An inbound inReach text (from the device or an SMS): an echo of a sent job, else a mate's MM2 message. */
    static void handleInboundText(Context context, String text, String address) {
        if (text == null || text.trim().isEmpty()) return;
        String[] parts = envelopeParts(text);
        // Only an envelope carrying our own phone digits counts as ours; its echo is matched by
        // the text part, while any other text is matched whole.
        boolean own = parts != null && parts[1].equals(TrackerStore.getSelfPhone(context).replaceAll("[^0-9]", ""));
        InReachStoredOutboundJob echo = TrackerStore.removeMatchingInReachOutboundEcho(context, own ? parts[5] : text);
        if (echo != null) {
            // A user message becomes "sent" only here, once its echo has come back.
            TrackerStore.updateMessageStatus(context, echo.messageId, "sent");
            TrackerStore.addInReachLog(context, "Outgoing echo", "sent to " + echo.recipientAddress + ": " + describeInReachPayload(echo.text));
            refresh(context, "inReach sent your message.");
            return;
        }
        // Non-envelope texts and texts from unknown or not-accepted phones are logged and dropped.
        MemberConfig member = parts == null ? null : TrackerStore.getMemberConfigForPhone(context, parts[1]);
        if (member == null || !TrackerStore.STATUS_ACCEPTED.equals(member.status)) {
            TrackerStore.addInReachLog(context, "Incoming ignored", "from " + address + ": " + text.trim());
            return;
        }
        // Any readable envelope from an accepted mate marks that mate as reachable by inReach.
        TrackerStore.saveInReachAvailabilityForMember(context, member.phone, true);
        // An empty position splits to one empty element: the coordinate branch then fails in
        // parseDouble and lands in the catch, and the message branch just leaves out lat and lon.
        String[] position = parts[4].split(",");
        try {
            if (parts[5].isEmpty()) {
                // The position is stored with the receiving phone's current time.
                TrackerStore.saveLocation(context, new PersonLocation(member.phone, Double.parseDouble(position[0]),
                        Double.parseDouble(position[1]), System.currentTimeMillis(), false, "InReach"));
                TrackerStore.addInReachLog(context, "Incoming coordinates", "from " + member.name + " at " + parts[4]);
                refresh(context, "inReach coordinate from " + member.name + ".");
                return;
            }
            // The mate's message is rebuilt as JSON and passed with MESSAGE_PREFIX, so it goes
            // through the same handler as messages from the other routes.
            JSONObject message = new JSONObject();
            message.put("id", parts[2]);
            message.put("from", member.name);
            message.put("fromPhone", member.phone);
            message.put("group", "1".equals(parts[3]));
            message.put("text", parts[5]);
            if (position.length == 2) {
                message.put("lat", Double.parseDouble(position[0]));
                message.put("lon", Double.parseDouble(position[1]));
            }
            MessagePayloadHandler.handle(context, TrackerStore.MESSAGE_PREFIX + message, "InReach");
        } catch (Exception e) {
            TrackerStore.addInReachLog(context, "Incoming ignored", "unreadable from " + member.name + ": " + text.trim());
        }
    }

    static void start(Context context) {
        // startService can throw, for instance when the app may not start a background service;
        // the refusal is logged instead of crashing the caller.
        try {
            context.startService(new Intent(context, InReachConnectionService.class));
        } catch (RuntimeException e) {
            TrackerStore.addInReachLog(context, "Service start refused", e.getClass().getSimpleName());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With the route off, NOT_STICKY keeps the system from recreating the service.
        if (!localRouteOn(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // At most one worker; running is set before start so the new thread's loop runs.
        if (worker == null || !worker.isAlive()) {
            running = true;
            worker = new Thread(this::work, "MapMates-inReach-link");
            worker.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        // Interrupting wakes the worker from either sleep, and the InterruptedException ends its
        // loop.
        if (worker != null) worker.interrupt();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void work() {
        // Checked on every pass, so turning the route off in settings ends the service after the
        // current link.
        while (running && localRouteOn(this)) {
            String address = TrackerStore.getInReachDeviceAddress(this);
            BluetoothSocket socket = null;
            InReachNativeBridge bridge = null;
            try {
                // A missing adapter or a bad address throws here and is logged as a failed
                // connection like any other.
                socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                        .createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                socket.connect();
                // Link forwards every byte the bridge produces straight to the device socket.
                bridge = new InReachNativeBridge(this, new Link(socket.getOutputStream()));
                if (!bridge.init()) throw new IOException("native layer did not start");
                TrackerStore.addInReachLog(this, "Connected", TrackerStore.getInReachDeviceName(this) + " " + address);
                setAvailable(true);
                // Set before the reader starts, so a disconnect the reader reports at once cannot
                // be overwritten with true.
                linkAlive = true;
                startReader(socket.getInputStream(), bridge);
                // The tick loop ends when the service stops, the reader loses the link, the route
                // is turned off or the stored device address changes, which forces a reconnect to
                // the new address.
                while (running && linkAlive && localRouteOn(this) && address.equals(TrackerStore.getInReachDeviceAddress(this))) {
                    tick(bridge);
                    Thread.sleep(TICK_MS);
                }
            } catch (InterruptedException e) {
                // An interrupt comes from onDestroy, so the worker stops instead of reconnecting.
                running = false;
            } catch (Exception e) {
                TrackerStore.addInReachLog(this, "Connection failed", address + ": " + e.getClass().getSimpleName() + " " + e.getMessage());
            } finally {
                // Runs on every exit path, so the bridge and socket are closed and availability
                // turns false before any retry.
                linkAlive = false;
                if (bridge != null) bridge.close();
                closeQuietly(socket);
                setAvailable(false);
            }
            // Waits 30 s between attempts, and only when the service should keep running.
            if (running && localRouteOn(this)) {
                try {
                    Thread.sleep(RECONNECT_MS);
                } catch (InterruptedException e) {
                    running = false;
                }
            }
        }
        // Reached once the route is off or the service was stopped.
        stopSelf();
    }

    private void startReader(final InputStream input, final InReachNativeBridge bridge) {
        new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Copies exactly count bytes, so the bridge never sees stale bytes from the
                    // reused buffer.
                    byte[] data = new byte[count];
                    System.arraycopy(buffer, 0, data, 0, count);
                    bridge.feed(data);
                }
            } catch (IOException ignored) {
                // The link is lost; the worker reconnects.
            }
            // Reached on end of stream or a read error, including the one caused when the worker
            // closes the socket.
            TrackerStore.addInReachLog(this, "Disconnected", "device link closed");
            linkAlive = false;
        }, "MapMates-inReach-reader").start();
    }

    private void tick(InReachNativeBridge bridge) {
        long now = System.currentTimeMillis();
        // An interval of 30 minutes gives 30 × 60 × 1000 = 1800000 ms.
        long interval = TrackerStore.getInReachIntervalMinutes(this) * 60L * 1000L;
        // The attempt time is kept in TrackerStore, so the spacing holds across restarts; it is
        // saved before sending, so a failed check also waits a full interval.
        if (now - TrackerStore.getInReachLastMailCheckAttempt(this) >= interval) {
            TrackerStore.saveInReachLastMailCheckAttempt(this, now);
            TrackerStore.addInReachLog(this, bridge.sendMailboxCheck() ? "Mail check" : "Mail check failed", "asked the device for new messages");
        }
        // The coordinate timer lives only in memory and restarts with the service.
        if (TrackerStore.isInReachPingEnabled(this) && now - lastCoordinateJobs >= interval) {
            lastCoordinateJobs = now;
            queueCoordinateJobs();
        }
        // Only the head of the queue is looked at, so at most one job is sent per tick, about one
        // a second.
        InReachStoredOutboundJob job = TrackerStore.peekInReachOutboundJob(this);
        Long sent = job == null ? null : sentAt.get(job.jobId);
        // Nothing is sent while there is no job or while the head was sent less than 15 minutes
        // ago; jobs behind it wait until it is removed, rotated or sent again.
        if (job == null || (sent != null && now - sent < RESEND_MS)) return;
        TrackerStore.noteInReachOutboundAttempt(this, job.jobId);
        if (bridge.sendMessage(job.recipientAddress, job.text)) {
            sentAt.put(job.jobId, now);
            TrackerStore.addInReachLog(this, "Outgoing to device", "to " + job.recipientAddress + ": " + describeInReachPayload(job.text));
            // User jobs stay queued until their echo comes back; coordinate jobs are done.
            if (!job.userMessage) TrackerStore.removeInReachOutboundJob(this, job.jobId);
        } else {
            // A refused job moves to the back of the queue so the others get a turn.
            TrackerStore.rotateInReachOutboundJobToBack(this, job.jobId);
            TrackerStore.addInReachLog(this, "Outgoing refused", "to " + job.recipientAddress + ": " + describeInReachPayload(job.text));
        }
    }

    private void queueCoordinateJobs() {
        // Uses the own latest stored position; every mate gets the same coordinates.
        PersonLocation self = TrackerStore.getLocations(this).get(TrackerStore.getSelfPhoneOrFallback(this));
        if (self == null) {
            TrackerStore.addInReachLog(this, "Coordinate skipped", "no own position yet");
            return;
        }
        for (MemberConfig member : TrackerStore.getMemberConfigs(this)) {
            if (!TrackerStore.STATUS_ACCEPTED.equals(member.status)) continue;
            // Each accepted mate gets its own "loc-" id and an empty text, which marks the payload
            // as coordinates only.
            String payload = buildInReachPayload(this, "loc-" + UUID.randomUUID(), "", false, self);
            TrackerStore.addInReachOutboundJob(this, null, addressFor(member, member.phone), member.phone, payload, "", false, false);
        }
    }

    private void setAvailable(boolean available) {
        // Acting only on a real change avoids a profile broadcast and a screen refresh on every
        // failed reconnect.
        if (TrackerStore.isInReachAvailable(this) == available) return;
        TrackerStore.saveInReachAvailability(this, available);
        MessageSender.broadcastInReachProfileAsync(this);
        refresh(this, available ? "inReach connected." : "inReach disconnected.");
    }

    /** A mate's inReach address when the mate has one online, else the mate's phone. */
    private static String addressFor(MemberConfig member, String phone) {
        return member != null && member.inreachAvailable && !member.inreachEmail.isEmpty() ? member.inreachEmail : phone;
    }

    /** Splits "MM2 M|phone|id|group|position|text" into its six parts; null when it is not one. */
    private static String[] envelopeParts(String payload) {
        String value = payload == null ? "" : payload.trim();
        if (!value.startsWith(ENVELOPE)) return null;
        // Limit 6 keeps any '|' inside the text in part 5: after the prefix, "M|1555|id|0||a|b"
        // splits into M, 1555, id, 0, an empty position and "a|b".
        String[] parts = value.substring(TrackerStore.INREACH_SMS_PREFIX.length()).split("\\|", 6);
        if (parts.length < 6) return null;
        parts[5] = parts[5].trim();
        return parts;
    }

    private static void refresh(Context context, String status) {
        // The same action ChatActivity listens for, with a status line for screens that show one.
        Intent intent = new Intent("com.ralrotro.app.LOCATIONS_CHANGED");
        intent.putExtra("status_message", status);
        context.sendBroadcast(intent);
    }

    private static void closeQuietly(BluetoothSocket socket) {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }

    /** Writes the native layer's bytes to the device and logs what it reports. */
    private final class Link implements InReachNativeBridge.Listener {
        private final OutputStream output;

        Link(OutputStream output) {
            this.output = output;
        }

        @Override public void onNativeBytes(byte[] bytes) throws IOException {
            // Flushing after each write sends the bridge's frame at once; an IOException goes back
            // to the bridge.
            output.write(bytes);
            output.flush();
        }

        @Override public void onNativeStatus(String text) {
            TrackerStore.addInReachLog(InReachConnectionService.this, "Native", text);
        }

        @Override public void onNativeMessageStateUpdated(long messageId, int state) {
            TrackerStore.addInReachLog(InReachConnectionService.this, "Message state", "id " + messageId + " state " + state);
        }

        @Override public void onNativeMessageQueued() {
        }

        @Override public void onNativeInboundMessage(String text, String address, String rawMessage) {
            // Device messages take the same path as inReach texts that arrive by SMS.
            handleInboundText(InReachConnectionService.this, text, address);
        }

        @Override public void onMailCheckStatus(boolean active) {
            TrackerStore.addInReachLog(InReachConnectionService.this, active ? "Mail check running" : "Mail check done", "");
            refresh(InReachConnectionService.this, active ? "inReach is checking for messages." : "inReach mail check done.");
        }

        @Override public void onTerminalSendResult() {
        }
    }
}
