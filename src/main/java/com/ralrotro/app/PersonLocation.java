/*
 * Immutable snapshot of one person's position and time, with optional delivery label and battery
 * state. The shorter constructors fill in an empty delivery label, a battery of -1 meaning
 * unknown, and not charging.
 */
package com.ralrotro.app;

final class PersonLocation {
    final String phone;
    final double latitude;
    final double longitude;
    final long timeMillis;
    final boolean isSelf;
    final String delivery;
    final int batteryPercent;
    final boolean batteryCharging;

    PersonLocation(String phone, double latitude, double longitude, long timeMillis, boolean isSelf) {
        this(phone, latitude, longitude, timeMillis, isSelf, "");
    }

    PersonLocation(String phone, double latitude, double longitude, long timeMillis, boolean isSelf, String delivery) {
        this(phone, latitude, longitude, timeMillis, isSelf, delivery, -1, false);
    }

    PersonLocation(String phone, double latitude, double longitude, long timeMillis, boolean isSelf, String delivery, int batteryPercent, boolean batteryCharging) {
        this.phone = phone;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timeMillis = timeMillis;
        this.isSelf = isSelf;
        // A null label becomes "" and others are trimmed, so readers can test the label with
        // isEmpty without a null check.
        this.delivery = delivery == null ? "" : delivery.trim();
        this.batteryPercent = batteryPercent;
        this.batteryCharging = batteryCharging;
    }
}
