/*
 * Immutable location snapshot. It holds a time in seconds, a fix-type code, latitude and
 * longitude, elevation, heading, speed, an error value in centimetres and a bit mask of which
 * fields hold data. Callers build one through create(), which returns the private Value subclass,
 * and read it through the abstract accessors without knowing that subclass. The FLAG_HAS_* bits
 * tested against flags() and the MESSAGE_LIB_GPS_FIX_* codes returned by fixType() say how the
 * numeric fields should be read.
 */
package com.zendevan.inreachcore;

/**
 * Describes a location provided by the message library.
 */

public abstract class InReachLocation
{
    /**
     * These are distinct single bits, so they combine with OR and are tested with AND. For
     * example, a location with position, elevation and speed has flags 1 | 2 | 8 = 11, and (11 &
     * FLAG_HAS_HEADING) is 0.
     */
    public static final int FLAG_HAS_POSITION = 1;
    public static final int FLAG_HAS_ELEVATION = 2;
    public static final int FLAG_HAS_HEADING = 4;
    public static final int FLAG_HAS_SPEED = 8;
    public static final int FLAG_HAS_ERROR_CM = 16;

    /**
     * Codes for fixType(), numbered 0 to 4. A fixType outside this range is stored without
     * complaint.
     */
    public static final int MESSAGE_LIB_GPS_FIX_NONE = 0;
    public static final int MESSAGE_LIB_GPS_FIX_2D = 1;
    public static final int MESSAGE_LIB_GPS_FIX_2D_PLUS = 2;
    public static final int MESSAGE_LIB_GPS_FIX_3D = 3;
    public static final int MESSAGE_LIB_GPS_FIX_3D_PLUS = 4;

    abstract public long timeSeconds();
    abstract public int fixType();
    abstract public double latitude();
    abstract public double longitude();
    abstract public float elevation();
    abstract public float heading();
    abstract public float speed();
    abstract public int errorCm();

    abstract public int flags();

    /**
     * Stores every argument unchanged. Nothing checks that flags agree with the values, so a field
     * whose FLAG_HAS_* bit is clear still returns whatever number was passed in, for example 0f
     * for heading.
     */
    public static final InReachLocation create(long timeSeconds, int fixType, double latitude, double longitude, float elevation, float heading, float speed, int errorCm, int flags)
    {
        return new Value(timeSeconds, fixType, latitude, longitude, elevation, heading, speed, errorCm, flags);
    }

    /**
     * Private, so create() is the only way to get this implementation. All its fields are final,
     * so a location cannot change after it is built.
     */
    private static final class Value extends InReachLocation
    {
        private final long timeSeconds;
        private final int fixType;
        private final double latitude;
        private final double longitude;
        private final float elevation;
        private final float heading;
        private final float speed;
        private final int errorCm;

        private final int flags;

        Value(long timeSeconds, int fixType, double latitude, double longitude, float elevation, float heading, float speed, int errorCm, int flags)
        {
            this.timeSeconds = timeSeconds;
            this.fixType = fixType;
            this.latitude = latitude;
            this.longitude = longitude;
            this.elevation = elevation;
            this.heading = heading;
            this.speed = speed;
            this.errorCm = errorCm;

            this.flags = flags;
        }

        @Override
        public long timeSeconds()
        {
            return timeSeconds;
        }

        @Override
        public int fixType()
        {
            return fixType;
        }

        @Override
        public double latitude()
        {
            return latitude;
        }

        @Override
        public double longitude()
        {
            return longitude;
        }

        @Override
        public float elevation()
        {
            return elevation;
        }

        @Override
        public float heading()
        {
            return heading;
        }

        @Override
        public float speed()
        {
            return speed;
        }

        @Override
        public int errorCm()
        {
            return errorCm;
        }

        @Override
        public int flags()
        {
            return flags;
        }

        /**
         * Prints every field, including those whose flag bit is clear, so a reader must check the
         * flags value to know which numbers mean anything.
         */
        @Override
        public String toString() {
            return "InReachLocation{" +
                    "timeSeconds=" + timeSeconds +
                    ", fixType=" + fixType +
                    ", latitude=" + latitude +
                    ", longitude=" + longitude +
                    ", elevation=" + elevation +
                    ", heading=" + heading +
                    ", speed=" + speed +
                    ", errorCm=" + errorCm +
                    ", flags=" + flags +
                    '}';
        }
    }
}
