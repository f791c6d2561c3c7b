/*
 * Immutable session result holding a GUID, an outcome code, an origin-server code, an attempt
 * count and the time of the first attempt in seconds. newInstance() returns the private Value
 * subclass, whose fields are all final. The constants give the values for response() and
 * originServer(), and the two final helpers classify a result by its origin server alone.
 */
package com.zendevan.inreachcore;

public abstract class MoSessionResult
{
    /**
     * Values for response(), where 0 means undefined.
     */
    public final static int MoSessionUndefined = 0;
    public final static int MoSessionFailed = 1;
    public final static int MoSessionSucceeded = 2;

    /**
     * Values for originServer(), numbered 0 to 6.
     */
    public final static int ServerUndefined = 0;
    public final static int ServerMessaging = 1;
    public final static int ServerTracking = 2;
    public final static int ServerEmergency = 3;
    public final static int ServerDevice = 4;
    public final static int ServerConfiguration = 5;
    public final static int ServerSync = 6;

    abstract public long guid();

    abstract public int response();

    abstract public int originServer();

    abstract public int nAttempts();

    abstract public long timeFirstAttemptSeconds();

    /**
     * Stores every argument unchanged, with no range check on the codes or the attempt count.
     */
    public static MoSessionResult newInstance(long guid, int response, int originServer, int nAttempts, long timeFirstAttemptSeconds)
    {
        return new Value(guid, response, originServer, nAttempts, timeFirstAttemptSeconds);
    }

    private final static class Value extends MoSessionResult
    {
        private final long guid;
        private final int response;
        private final int originServer;
        private final int nAttempts;
        private final long timeFirstAttemptSeconds;

        Value(long guid, int response, int originServer, int nAttempts, long timeFirstAttemptSeconds)
        {
            this.guid = guid;
            this.response = response;
            this.originServer = originServer;
            this.nAttempts = nAttempts;
            this.timeFirstAttemptSeconds = timeFirstAttemptSeconds;
        }

        public long guid()
        {
            return guid;
        }

        public int response()
        {
            return response;
        }

        public int originServer()
        {
            return originServer;
        }

        public int nAttempts()
        {
            return nAttempts;
        }

        public long timeFirstAttemptSeconds()
        {
            return timeFirstAttemptSeconds;
        }

        @Override
        public String toString() {
            return "MoSessionResult{" +
                    "guid=" + guid +
                    ", response=" + response +
                    ", originServer=" + originServer +
                    ", nAttempts=" + nAttempts +
                    ", timeFirstAttemptSeconds=" + timeFirstAttemptSeconds +
                    '}';
        }
    }

    /**
     * Final, so subclasses cannot change the classification. It is true only when originServer()
     * is 2.
     */
    public final boolean isTrackingPoint() {
        return originServer() == ServerTracking;
    }

    /**
     * Tracking results also count as messages. For example, origin 1 or 2 gives true, while 3
     * (emergency) or 0 gives false.
     */
    public final boolean isMessage() {
        return (originServer() == ServerMessaging) || isTrackingPoint();
    }

}
