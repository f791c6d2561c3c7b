/*
 * Immutable settings for one mate; the shorter constructors chain into the full one, which trims
 * and normalizes each field so that later code can compare strings directly and never sees null.
 */
package com.ralrotro.app;

import java.util.Locale;

final class MemberConfig {
    final String name;
    final String phone;
    final String bluetoothName;
    final String publicKey;
    final String inreachEmail;
    final boolean inreachAvailable;
    final long inreachLastSeen;
    final String status;

    MemberConfig(String name, String phone) {
        // A mate created with only a name and phone starts as "accepted", with empty keys and
        // email.
        this(name, phone, "accepted", "");
    }

    MemberConfig(String name, String phone, String status) {
        this(name, phone, status, "");
    }

    MemberConfig(String name, String phone, String status, String bluetoothName) {
        this(name, phone, status, bluetoothName, "");
    }

    MemberConfig(String name, String phone, String status, String bluetoothName, String publicKey) {
        this(name, phone, status, bluetoothName, publicKey, "");
    }

    MemberConfig(String name, String phone, String status, String bluetoothName, String publicKey, String inreachEmail) {
        this(name, phone, status, bluetoothName, publicKey, inreachEmail, false, 0);
    }

    MemberConfig(String name, String phone, String status, String bluetoothName, String publicKey, String inreachEmail,
                 boolean inreachAvailable, long inreachLastSeen) {
        // A blank name falls back to the trimmed phone, so a mate always has a display label when
        // a phone is given.
        this.name = name == null || name.trim().isEmpty() ? (phone == null ? "" : phone.trim()) : name.trim();
        this.phone = phone == null ? "" : phone.trim();
        this.bluetoothName = bluetoothName == null ? "" : bluetoothName.trim();
        this.publicKey = publicKey == null ? "" : publicKey.trim();
        this.inreachEmail = inreachEmail == null ? "" : inreachEmail.trim().toLowerCase(Locale.US);
        this.inreachAvailable = inreachAvailable;
        // Negative last-seen times are clamped to 0.
        this.inreachLastSeen = Math.max(0, inreachLastSeen);
        String normalizedStatus = status == null ? "" : status.trim();
        // Only "incoming", "outgoing" and "accepted" are kept; any other value, including null or
        // blank, becomes "accepted", so such a mate passes the "accepted" check used for inReach
        // emails.
        this.status = "incoming".equals(normalizedStatus)
                || "outgoing".equals(normalizedStatus)
                || "accepted".equals(normalizedStatus)
                ? normalizedStatus
                : "accepted";
    }
}
