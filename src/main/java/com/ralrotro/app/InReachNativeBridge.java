/*
 * Wraps a native messaging state machine so the app can feed it device bytes, send short free-text
 * messages and run mailbox checks. All work on the machine runs on one dedicated executor thread.
 * Blocking calls go through callNative, which waits at most a fixed timeout and returns a fallback
 * on failure. Bytes the machine wants to write go out through Listener.onNativeBytes. Native
 * events reach the listener through the observer, and every diagnostic line goes to
 * Listener.onNativeStatus. Call init before feed or any send; until it succeeds those calls return
 * false or do nothing. close clears the state and stops the thread, and a later init starts a new
 * one.
 */
package com.ralrotro.app;

import android.content.Context;

import com.zendevan.inreachcore.FwUpdateDataSource;
import com.zendevan.inreachcore.FwUpdateProgressObserver;
import com.zendevan.inreachcore.INativeTrackManagerDelegate;
import com.zendevan.inreachcore.InboundMessage;
import com.zendevan.inreachcore.MessagingDclClient;
import com.zendevan.inreachcore.MoSessionResult;
import com.zendevan.inreachcore.NativeTrackManager;
import com.zendevan.inreachcore.OutboundMessage;
import com.zendevan.inreachcore.SendsData;
import com.zendevan.inreachcore.StateMachineObserver;
import com.zendevan.inreachcore.StateMachine_1_5;
import com.zendevan.inreachcore.SyncCallbackToNative;
import com.zendevan.inreachcore.SyncContactsDataSource;
import com.zendevan.inreachcore.SyncDataSource;
import com.zendevan.inreachcore.SyncDeviceCommand;
import com.zendevan.inreachcore.SyncMessageRange;
import com.zendevan.inreachcore.SyncPlannedRoute;
import com.zendevan.inreachcore.SyncQuickText;
import com.zendevan.inreachcore.SyncRoute;
import com.zendevan.inreachcore.SyncWaypoint;
import com.zendevan.inreachcore.SyncWeatherForecast;
import com.zendevan.inreachcore.SyncWeatherForecastDetailBasicPrem;
import com.zendevan.inreachcore.SyncWeatherForecastDetailMarine;
import com.zendevan.inreachcore.SyncWeatherLocation;
import com.zendevan.inreachcore.WeatherSyncDataSource;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Public methods may be called from any thread, but they only read the machine reference and then
 * hand the real work to the single native thread, so native calls never overlap.
 */
final class InReachNativeBridge {

    /**
     * Callback sink for the bridge. An IOException from onNativeBytes is caught and reported to
     * the native layer as -1, not rethrown. onNativeStatus receives every diagnostic line the
     * bridge emits.
     */
    interface Listener {
        void onNativeBytes(byte[] bytes) throws IOException;
        void onNativeStatus(String text);
        void onNativeMessageStateUpdated(long messageId, int state);
        void onNativeMessageQueued();
        void onNativeInboundMessage(String text, String address, String rawMessage);
        void onMailCheckStatus(boolean active);
        void onTerminalSendResult();
    }

    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes, given to the Thread constructor as its requested stack
     * size; Java may treat this value only as a hint. A StackOverflowError while feeding data
     * still disables the feed.
     */
    private static final long NATIVE_FEED_THREAD_STACK_BYTES = 8L * 1024L * 1024L;
    /**
     * 15,000 ms, or 15 seconds: the longest time callNative blocks its caller before it cancels
     * the task and returns the fallback.
     */
    private static final long NATIVE_CALL_TIMEOUT_MS = 15000L;
    /**
     * Applies to the trimmed text: a 120-character text is accepted, a 121-character one is
     * rejected before any native call.
     */
    private static final int MAX_NATIVE_TEXT_CHARS = 120;
    /**
     * 14 days * 24 h * 60 min * 60 s * 1000 = 1,209,600,000 ms; this is how far back
     * getMessageSyncRange starts.
     */
    private static final long MESSAGE_SYNC_LOOKBACK_MS = 14L * 24L * 60L * 60L * 1000L;
    /**
     * Passed as the third argument of the SyncMessageRange returned by getMessageSyncRange.
     */
    private static final int MESSAGE_SYNC_LIMIT = 50;

    private final Context context;
    private final Listener listener;
    /**
     * Shared by the first executor and any executor init builds after close, so every native
     * thread gets the same name and stack size.
     */
    private final ThreadFactory nativeThreads = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(null, runnable, "MapMates-inReach-native", NATIVE_FEED_THREAD_STACK_BYTES);
        }
    };
    /**
     * Volatile because init swaps in a new executor after close has shut the old one down. Being
     * single-threaded keeps init, feed, send and close tasks in submission order.
     */
    private volatile ExecutorService nativeCalls = Executors.newSingleThreadExecutor(nativeThreads);
    /**
     * Held around each receivedData call made by a feed task.
     */
    private final Object feedLock = new Object();

    /**
     * Assigned only at the end of a successful initOnNativeThread and cleared by the close task.
     * Callers copy it into a local before use.
     */
    private StateMachine_1_5 machine;
    /**
     * When true, init returns at once without touching the native layer. It is reset only by
     * close.
     */
    private volatile boolean initialized;
    /**
     * Written only through setMessageCheckActive, so the listener hears each change exactly once.
     */
    private volatile boolean messageCheckActive;
    /**
     * Set when a feed hits a StackOverflowError. After that feed drops all data until close clears
     * the flag.
     */
    private volatile boolean nativeFeedDisabled;

    /**
     * Keeps the application context, not the caller's, because it is used later to find the files
     * directory.
     */
    InReachNativeBridge(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * Same as init(true): the machine asks for the message-check status right after setup.
     */
    boolean init() {
        return init(true);
    }

    /**
     * Returns true at once if already set up. Otherwise it blocks until the native setup finishes,
     * and returns false on rejection, timeout or any setup failure.
     */
    boolean init(final boolean requestInitialMessageCheckStatus) {
        if (initialized) return true;
        // close() shuts the native thread down, so a bridge started again gets a new one.
        if (nativeCalls.isShutdown()) nativeCalls = Executors.newSingleThreadExecutor(nativeThreads);
        // The native thread runs the setup while the caller waits up to NATIVE_CALL_TIMEOUT_MS.
        return callNative(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return initOnNativeThread(requestInitialMessageCheckStatus);
            }
        }, false, "Native inReach init timed out.");
    }

    /**
     * Setup order matters: class preflight, track sink, native layer, data sender, connection
     * flag, then the optional status request. The machine is assigned last, so feed and send only
     * see a fully built machine. Any throw leaves machine and initialized unchanged and returns
     * false.
     */
    private boolean initOnNativeThread(boolean requestInitialMessageCheckStatus) {
        try {
            if (!verifyNativeMessageClasses()) return false;

            StateMachine_1_5 next = new StateMachine_1_5();
            // A value of 0 means the track directory could not be made or NativeTrackManager
            // threw.
            long sink = trackLogDataSinkHandle();
            if (sink == 0L) {
                emit("Native inReach init skipped: track sink unavailable.");
                return false;
            }

            // The no-op sources give the native layer empty sync, weather, route and firmware
            // data. The same sink handle goes in both sink positions.
            next.initNativeLayer(
                    observer(),
                    new NoopSyncDataSource(),
                    new NoopWeatherSyncDataSource(),
                    new NoopPlannedRouteDataSink(),
                    new NoopFwUpdateDataSource(),
                    sink,
                    sink,
                    new NoopFwUpdateProgressObserver(),
                    true
            );
            // Bytes the machine wants to send go to the listener. The return value is the byte
            // count on success and -1 on null data or any failure, so no exception escapes into
            // native code.
            next.setDataSender(new SendsData() {
                @Override
                public int sendData(byte[] data) {
                    if (data == null) return -1;
                    try {
                        listener.onNativeBytes(data);
                        return data.length;
                    } catch (IOException e) {
                        emit("Native inReach write failed: " + shortError(e));
                        return -1;
                    } catch (RuntimeException e) {
                        emit("Native inReach write failed: " + shortError(e));
                        return -1;
                    }
                }
            });
            // Marks the link as connected before the first status request, which may itself write
            // bytes.
            next.setIsConnectedToBluetoothDevice(true);
            if (requestInitialMessageCheckStatus) {
                next.requestMessageCheckStatus();
            } else {
                emit("Native inReach init: skipped initial requestMessageCheckStatus for probe-parity outgoing mode.");
            }
            // Published only now, after every setup step succeeded.
            machine = next;
            initialized = true;
            return true;
        } catch (Throwable t) {
            emit("Native inReach init failed: " + t.getClass().getSimpleName() + " " + safeMessage(t));
            return false;
        }
    }

    /**
     * Hands bytes to the native thread and returns without waiting. Null, empty or pre-init input
     * is ignored.
     */
    void feed(final byte[] data) {
        if (nativeFeedDisabled) return;
        // Snapshots the machine, so this task feeds the machine that existed when feed was called
        // even if close runs first.
        final StateMachine_1_5 current = machine;
        if (current == null || data == null || data.length == 0) return;
        // The task runs later, so it works on a private copy; a caller can reuse its buffer
        // without changing the data being parsed.
        final byte[] copy = new byte[data.length];
        System.arraycopy(data, 0, copy, 0, data.length);
        nativeCalls.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (feedLock) {
                    try {
                        current.receivedData(copy);
                    } catch (Throwable t) {
                        // Only a stack overflow disables the feed. Other errors are reported, and
                        // later feeds still run.
                        if (t instanceof StackOverflowError) nativeFeedDisabled = true;
                        emit("Native inReach read failed: " + t.getClass().getSimpleName() + " " + safeMessage(t)
                        + (nativeFeedDisabled ? "; native feed disabled until reconnect." : ""));
                    }
                }
            }
        });
    }

    /**
     * Trims both values before checking them. For example, "  hi  " becomes "hi" with length 2 and
     * is sent, while blank text or text over 120 characters returns false with no native call.
     */
    boolean sendMessage(final String to, final String text) {
        final StateMachine_1_5 current = machine;
        if (current == null || to == null || to.trim().isEmpty()) return false;
        final String safeTo = to.trim();
        final String safeText = text == null ? "" : text.trim();
        if (safeText.isEmpty() || safeText.length() > MAX_NATIVE_TEXT_CHARS) {
            emit("Native inReach send rejected before native call: text length "
                    + safeText.length() + " exceeds safe limit " + MAX_NATIVE_TEXT_CHARS + ".");
            return false;
        }
        // Returns the native sendMessage result, or false if the call is rejected, times out or
        // fails.
        return callNative(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sendMessageOnNativeThread(safeTo, safeText);
            }
        }, false, "Native inReach send timed out before native accepted the message.");
    }

    /**
     * Asks the machine to report the message-check state; the answer comes back through
     * onMessageCheckStatusChanged.
     */
    boolean requestMessageCheckStatus() {
        final StateMachine_1_5 current = machine;
        if (current == null) return false;
        return callNative(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Reads the field again on the native thread, so a close queued earlier makes this
                // return false instead of using a cleared machine.
                StateMachine_1_5 local = machine;
                return local != null && local.requestMessageCheckStatus();
            }
        }, false, "Native inReach status request timed out before outbound send.");
    }

    /**
     * Builds a free-form text message to a single address, stamped with the current time, with no
     * GPS fix and battery not low. The reflection preflight runs again on every send, and any
     * throw becomes false.
     */
    private boolean sendMessageOnNativeThread(String to, String text) {
        StateMachine_1_5 current = machine;
        if (current == null) return false;
        try {
            if (!verifyNativeMessageClasses()) return false;
            OutboundMessage message = new OutboundMessage();
            message.setAddressCode(OutboundMessage.AC_FreeForm);
            message.setMessageCode(OutboundMessage.MoShortCode_FreeTextMessage);
            message.setText(text);
            message.addAddress(to);
            message.setDate(new Date());
            message.setGpsFix(OutboundMessage.FIX_None);
            message.setBatteryLow(false);
            return current.sendMessage(message);
        } catch (Throwable t) {
            emit("Native inReach send failed: " + t.getClass().getSimpleName() + " " + safeMessage(t));
            return false;
        }
    }

    boolean sendMailboxCheck() {
        final StateMachine_1_5 current = machine;
        if (current == null) return false;
        return callNative(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sendMailboxCheckOnNativeThread();
            }
        }, false, "Native inReach mail check timed out.");
    }

    /**
     * The active flag is set only when the check was accepted. A status request follows either
     * way, so the device's own report can correct the flag.
     */
    private boolean sendMailboxCheckOnNativeThread() {
        StateMachine_1_5 current = machine;
        if (current == null) return false;
        try {
            boolean ok = current.sendMailboxCheck();
            if (ok) setMessageCheckActive(true);
            current.requestMessageCheckStatus();
            return ok;
        } catch (Throwable t) {
            emit("Native inReach mail check failed: " + t.getClass().getSimpleName() + " " + safeMessage(t));
            return false;
        }
    }

    /**
     * Reads the volatile flag with no native call, so it reflects the last state reported or set.
     */
    boolean isMessageCheckActive() {
        return messageCheckActive;
    }

    /**
     * Clears the flag; the listener is told only if it was active.
     */
    void noteMailCheckCompleteFromDevice() {
        setMessageCheckActive(false);
    }

    /**
     * The reset task is queued behind any pending feed or send tasks, so they finish first.
     * shutdownNow then interrupts the thread and drops anything queued after it.
     */
    void close() {
        callNative(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                machine = null;
                initialized = false;
                nativeFeedDisabled = false;
                setMessageCheckActive(false);
                return true;
            }
        }, false, "Native inReach close timed out.");
        // Runs even if the reset task timed out. A later init sees the shut-down executor and
        // builds a new one.
        nativeCalls.shutdownNow();
    }

    /**
     * Each callback logs its raw arguments through emit, then forwards what the listener needs.
     */
    private StateMachineObserver observer() {
        return new StateMachineObserver() {
            @Override
            public void onError(String description) {
                emit("Native inReach error: " + (description == null ? "" : description));
            }

            @Override
            public void onMessageStateUpdated(long messageID, int state) {
                emit("Native callback raw - onMessageStateUpdated id=" + messageID + " state=" + state);
                // The raw native state number is forwarded unchanged.
                listener.onNativeMessageStateUpdated(messageID, state);
            }

            @Override
            public void onMessageReceived(InboundMessage message) {
                // A null message gives a null text, an empty address and the raw string "null".
                String text = message == null ? null : message.getText();
                String address = message == null ? "" : message.getAddress();
                emit("Native callback raw - onMessageReceived text=" + quote(text)
                        + " address=" + quote(address) + " message=" + message);
                listener.onNativeInboundMessage(text, address, String.valueOf(message));
            }

            @Override
            public void onMessageCheckStatusChanged(boolean status) {
                emit("Native callback raw - onMessageCheckStatusChanged(" + status + ")");
                setMessageCheckActive(status);
            }

            @Override
            public long onMessageCreated(OutboundMessage message, int messageState) {
                String text = message == null ? null : message.getText();

                // Probe-style diagnostic texts get a nonzero id; all other messages return 0.
                long returnedMessageId = isProbeStyleDiagnosticText(text) ? Math.max(1L, System.currentTimeMillis()) : 0L;

                emit("Native callback raw - onMessageCreated state=" + messageState
                        + " returnId=" + returnedMessageId + " message=" + message);
                // Blank or null text skips the queued notification here.
                if (text != null && !text.trim().isEmpty()) {
                    listener.onNativeMessageQueued();
                }
                return returnedMessageId;
            }

            @Override
            public void onMessageQueued(OutboundMessage message, int messageState, long messageId) {
                emit("Native callback raw - onMessageQueued state=" + messageState
                        + " id=" + messageId + " message=" + message);
                // Always notifies, so a non-blank message can reach onNativeMessageQueued both
                // from onMessageCreated and from here.
                listener.onNativeMessageQueued();
            }

            @Override
            public void onMessageFlushedReceived(long messageId) {
                emit("Native callback raw - onMessageFlushedReceived id=" + messageId);
            }

            @Override
            public void onMessageQueueSynchronized(List<Long> messageIds) {
                emit("Native callback raw - onMessageQueueSynchronized ids=" + messageIds);
            }

            @Override
            public void onMoSessionSucceeded(MoSessionResult result) {
                // Both session callbacks only log, so the listener is never told a message was
                // sent from here.
                emit("Native callback raw - onMoSessionSucceeded " + result);
                emit("Native session note - onMoSessionSucceeded is not treated as physical outbound confirmation.");
            }

            @Override
            public void onSessionResultReceived(MoSessionResult result) {
                emit("Native callback raw - onSessionResultReceived " + result);
                emit("Native session note - MoSessionResult is protocol status only; MapMates will not mark outbound sent from this callback.");
            }
        };
    }

    /**
     * Synchronized so the compare, the write and the notification happen together. The listener is
     * called only on a real change: true followed by true sends nothing.
     */
    private synchronized void setMessageCheckActive(boolean active) {
        boolean changed = messageCheckActive != active;
        messageCheckActive = active;
        if (changed) listener.onMailCheckStatus(active);
    }

    /**
     * Case-sensitive prefix match; null is never probe text.
     */
    private boolean isProbeStyleDiagnosticText(String text) {
        return text != null && (text.startsWith("MM-OUT-NATIVE-") || text.startsWith("MM-BATCH-"));
    }

    /**
     * Keeps null apart from empty in logs: null prints as null, and "" prints as two quote marks.
     */
    private String quote(String value) {
        return value == null ? "null" : "\"" + value + "\"";
    }

    /**
     * Creates files/native-track if it is missing, then starts NativeTrackManager with a delegate
     * that ignores track updates and declines every block request. It returns the track log sink
     * handle, or 0 if the directory cannot be made or anything throws.
     */
    private long trackLogDataSinkHandle() {
        try {
            File nativeTrackDir = new File(context.getFilesDir(), "native-track");
            if (!nativeTrackDir.exists() && !nativeTrackDir.mkdirs()) return 0L;
            NativeTrackManager.init(nativeTrackDir.getAbsolutePath(), new INativeTrackManagerDelegate() {
                @Override
                public void onTrackUpdated() {
                }

                @Override
                public void onTrackUpdated(int trackId) {
                }

                @Override
                public boolean requestUpdateForTransientBlock(int trackBlock, int trackId, int retryCount) {
                    return false;
                }

                @Override
                public boolean requestTrackBlock(int trackBlock, int trackId, int retryCount) {
                    return false;
                }
            });
            // This handle is the value initOnNativeThread checks against 0.
            return NativeTrackManager.getTrackLogDataSink();
        } catch (Throwable t) {
            return 0L;
        }
    }

    private void emit(String message) {
        listener.onNativeStatus(message);
    }

    /**
     * Submits the call to the native thread and waits at most NATIVE_CALL_TIMEOUT_MS. It never
     * throws: rejection, interruption, timeout and task failure each emit a line and return the
     * fallback.
     */
    private <T> T callNative(Callable<T> call, T fallback, String timeoutMessage) {
        Future<T> future;
        try {
            // Throws RejectedExecutionException, a RuntimeException, once the executor has been
            // shut down.
            future = nativeCalls.submit(call);
        } catch (RuntimeException e) {
            emit("Native inReach call rejected: " + shortError(e));
            return fallback;
        }
        try {
            return future.get(NATIVE_CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get cleared, so code higher up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            emit("Native inReach call interrupted: " + safeMessage(e));
        } catch (TimeoutException e) {
            // Cancelling with interrupt drops the task if it is still queued, or interrupts the
            // native thread if it is already running.
            future.cancel(true);
            emit(timeoutMessage);
        } catch (ExecutionException e) {
            // Reports the exception thrown inside the task, not the ExecutionException wrapper.
            Throwable cause = e.getCause() == null ? e : e.getCause();
            emit("Native inReach call failed: " + cause.getClass().getSimpleName() + " " + safeMessage(cause));
        }
        return fallback;
    }

    private boolean verifyNativeMessageClasses() {
        // Checks via reflection that the native message classes expose the fields
        // the native layer expects before any native call uses them.
        try {
            // getDeclaredField looks only at fields declared on the named class, not inherited
            // ones. So each Message field must be declared on Message itself, and each
            // OutboundMessage field on OutboundMessage.
            requireField(Class.forName("com.zendevan.inreachcore.Message"), "m_headerVersion");
            requireField(Class.forName("com.zendevan.inreachcore.Message"), "m_addressCode");
            requireField(Class.forName("com.zendevan.inreachcore.Message"), "m_messageCode");
            requireField(Class.forName("com.zendevan.inreachcore.Message"), "m_text");
            requireField(Class.forName("com.zendevan.inreachcore.Message"), "m_trackInterval");
            requireField(Class.forName("com.zendevan.inreachcore.Message"), "m_latitude");
            requireField(Class.forName("com.zendevan.inreachcore.Message"), "m_longitude");
            requireField(Class.forName("com.zendevan.inreachcore.Message"), "m_dateUtcSec");
            requireField(Class.forName("com.zendevan.inreachcore.Message"), "m_altitude");
            requireField(Class.forName("com.zendevan.inreachcore.Message"), "m_course");
            requireField(Class.forName("com.zendevan.inreachcore.Message"), "m_speed");
            requireField(Class.forName("com.zendevan.inreachcore.OutboundMessage"), "m_addresses");
            requireField(Class.forName("com.zendevan.inreachcore.OutboundMessage"), "m_addressIndices");
            requireField(Class.forName("com.zendevan.inreachcore.OutboundMessage"), "m_gpsFix");
            requireField(Class.forName("com.zendevan.inreachcore.OutboundMessage"), "m_batteryLow");
            // Only loads this class; no field on it is checked.
            Class.forName("com.zendevan.device.DeviceConfiguration");
            return true;
        } catch (Throwable t) {
            emit("Native inReach send preflight failed: " + t.getClass().getSimpleName() + " " + safeMessage(t));
            return false;
        }
    }

    /**
     * Throws NoSuchFieldException if the field is absent and also makes the field accessible by
     * reflection.
     */
    private void requireField(Class<?> owner, String name) throws NoSuchFieldException {
        owner.getDeclaredField(name).setAccessible(true);
    }

    private String shortError(Throwable t) {
        return t.getClass().getSimpleName() + " " + safeMessage(t);
    }

    /**
     * A null exception message becomes "", so log lines never contain "null" for it.
     */
    private String safeMessage(Throwable t) {
        String value = t.getMessage();
        return value == null ? "" : value;
    }

    /**
     * Gives the native sync layer nothing: empty arrays, null objects, epoch-0 timestamps, zero
     * versions and "don't sync" answers. Only the message range carries real values.
     */
    private static final class NoopSyncDataSource implements SyncDataSource {
        @Override public void setSyncContactsDataSource(SyncContactsDataSource source) { }
        @Override public void setNativeHandle(long handle) { }
        @Override public Date getPresetsTimestamp(long versionId) { return new Date(0); }
        @Override public Date getQuickTextTimestamp(long versionId, int messageType) { return new Date(0); }
        @Override public void getQuickTextMessages(long index, SyncCallbackToNative callback) { }
        @Override public void getPresetMessages(long index, SyncCallbackToNative callback) { }
        @Override public void replaceQuickTextMessages(List<SyncQuickText> messages, long date) { }
        @Override public int[] getUnsyncedWaypoints() { return new int[0]; }
        @Override public int[] getDeletedWaypoints() { return new int[0]; }
        @Override public SyncWaypoint getWaypoint(int objectKey) { return null; }
        @Override public Date getTimeOfLastWaypointSync() { return new Date(0); }
        @Override public void setWaypointIsSyncedWithWeb(int objectKey, boolean isSyncedWithWeb, Date modifiedDate) { }
        @Override public void setWaypointIsSending(int objectKey, boolean isSending) { }
        @Override public void completedInboundWaypointSync(long syncVersionId, Date date) { }
        @Override public void completedOutboundWaypointSync() { }
        @Override public void syncedDeletesOfWaypoints(int[] objectKeys) { }
        @Override public void createOrUpdateWaypoint(SyncWaypoint updatedWaypoint) { }
        @Override public int[] getWaypointsUpdatedSince(Date date) { return new int[0]; }
        @Override public void deleteWaypoints(int[] objectKeys) { }
        @Override public void deleteAllWaypoints() { }
        /**
         * For example, with now = 1,300,000,000,000 ms the range runs from 1,298,790,400,000 to
         * 1,300,000,060,000 ms, capped at 50 messages.
         */
        @Override public SyncMessageRange getMessageSyncRange() {
            long now = System.currentTimeMillis();
            return new SyncMessageRange(new Date(now - MESSAGE_SYNC_LOOKBACK_MS), new Date(now + 60000L), MESSAGE_SYNC_LIMIT);
        }
        @Override public long[] getMessagesNeedingStateUpdate() { return new long[0]; }
        @Override public void updateMessageSyncProgress(Date startDate, Date endDate, int messageID) { }
        /**
         * Reports every inbound message sync as complete.
         */
        @Override public boolean completedInboundMessageSync(Date date, Date endDate) { return true; }
        @Override public void startedInboundMessageSync(int direction) { }
        @Override public long getLocalSyncVersion() { return 0; }
        @Override public long getRemoteSyncVersion() { return 0; }
        @Override public boolean shouldSyncPresets(long version) { return false; }
        @Override public boolean shouldSyncQuickText(long version) { return false; }
        @Override public void quickTextSynced(long version, long date) { }
        @Override public void presetsSynced(long version, long date) { }
        @Override public void receivedDeviceCommand(SyncDeviceCommand command) { }
        @Override public SyncRoute getRouteState() { return null; }
        @Override public void setRouteState(SyncRoute syncRoute, boolean useNativeHandle) { }
        @Override public void close() { }
    }

    /**
     * Has no weather data: no keys, no locations, an epoch-0 last sync time, and incoming
     * forecasts are dropped.
     */
    private static final class NoopWeatherSyncDataSource implements WeatherSyncDataSource {
        @Override public UUID[] getKeysForWeatherLocationsUpdatedSince(Date lastSync) { return new UUID[0]; }
        @Override public SyncWeatherLocation getWeatherLocation(UUID locationUUID) { return null; }
        @Override public UUID[] getKeysForForecastsMarkedAsRead() { return new UUID[0]; }
        @Override public void createOrUpdateWeatherLocation(SyncWeatherLocation weatherLocation) { }
        @Override public Date getTimeOfLastWeatherSync() { return new Date(0); }
        @Override public UUID[] getKeysForDeletedWeatherLocations() { return new UUID[0]; }
        @Override public void syncedWeatherForecastsMarkedAsRead(UUID[] forecastUUIDs) { }
        @Override public void syncedWeatherLocationDeletes(UUID[] locationUUIDs) { }
        @Override public void deleteWeatherLocations(UUID[] locationUUIDs) { }
        @Override public void createOrUpdateWeatherForecast(SyncWeatherForecast forecast) { }
        @Override public void addWeatherForecastDetailBasicPrem(SyncWeatherForecastDetailBasicPrem detail) { }
        @Override public void addWeatherForecastDetailMarine(SyncWeatherForecastDetailMarine detail) { }
        @Override public void markWeatherForecastAsRead(UUID forecastUUID) { }
        @Override public void completedInboundWeatherSync(Date weatherDate) { }
        @Override public void completedOutboundWeatherSync() { }
        @Override public void close() { }
    }

    /**
     * Has no planned routes: empty key arrays, null routes, version 0 and epoch-0 times, and route
     * updates are dropped.
     */
    private static final class NoopPlannedRouteDataSink implements MessagingDclClient.PlannedRouteDataSource {
        @Override public int[] getDeletedRoutes() { return new int[0]; }
        @Override public void completedRouteSync(long syncVersionId, Date date) { }
        @Override public void syncedDeletesOfRoutes(int[] routeIds) { }
        @Override public void deleteRoute(int objectKey) { }
        @Override public int[] getKeysOfRoutesUpdatedSince(Date date) { return new int[0]; }
        @Override public SyncPlannedRoute getRouteWithKey(int objectKey) { return null; }
        @Override public void createOrUpdateRoute(SyncPlannedRoute routeUpdate) { }
        @Override public void deleteAllRoutes() { }
        @Override public long getSyncVersion() { return 0; }
        @Override public Date getModificationTime() { return new Date(0); }
        @Override public Date getTimeOfLastSync() { return new Date(0); }
    }

    /**
     * Answers every firmware request with one shared all-zero info and empty chunks.
     */
    private static final class NoopFwUpdateDataSource implements FwUpdateDataSource {
        /**
         * A zero size and an empty checksum describe no firmware at all.
         */
        private static final FirmwareInfo EMPTY_INFO = new FirmwareInfo() {
            @Override public byte[] checksum() { return new byte[0]; }
            @Override public int watermark() { return 0; }
            @Override public int downloadStatus() { return 0; }
            @Override public int size() { return 0; }
        };
        @Override public void firmwareInfoRequested(long requestGuid) { }
        @Override public FirmwareInfo getFirmwareInfo(long requestGuid) { return EMPTY_INFO; }
        /**
         * Returns an empty chunk for any offset and length.
         */
        @Override public byte[] readChunk(int offset, int length) { return new byte[0]; }
    }

    /**
     * Ignores every firmware transfer event.
     */
    private static final class NoopFwUpdateProgressObserver implements FwUpdateProgressObserver {
        @Override public void transferProgress(int currentOffset, int totalSize, int throughput) { }
        @Override public void firmwareReceived() { }
        @Override public void transferRestarted() { }
        @Override public void firmwareUpdateError(int errorCode) { }
    }
}
