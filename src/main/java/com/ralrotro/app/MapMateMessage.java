/*
 * Immutable record of one chat message; the constructor chain fills the defaults, and the full
 * constructor turns nulls and blanks into fixed values, so fields are never null.
 */
package com.ralrotro.app;

import java.util.UUID;

final class MapMateMessage {
    final String id;
    final String from;
    final String phone;
    final String text;
    final long timeMillis;
    final String delivery;
    final boolean read;
    final boolean outgoing;
    final String status;
    final boolean group;

    MapMateMessage(String from, String phone, String text, long timeMillis) {
        // Defaults to SMS delivery, unread, incoming and not a group message.
        this(from, phone, text, timeMillis, "SMS", false);
    }

    MapMateMessage(String from, String phone, String text, long timeMillis, String delivery, boolean read) {
        // An empty id is passed on, so the full constructor assigns a random UUID; incoming
        // messages start as "delivered".
        this("", from, phone, text, timeMillis, delivery, read, false, "delivered");
    }

    MapMateMessage(String id, String from, String phone, String text, long timeMillis, String delivery, boolean read, boolean outgoing, String status) {
        this(id, from, phone, text, timeMillis, delivery, read, outgoing, status, false);
    }

    MapMateMessage(String id, String from, String phone, String text, long timeMillis, String delivery, boolean read, boolean outgoing, String status, boolean group) {
        // A blank or null id becomes a random UUID, so every message gets its own identifier.
        this.id = id == null || id.trim().isEmpty() ? UUID.randomUUID().toString() : id;
        this.from = from == null ? "" : from;
        this.phone = phone == null ? "" : phone;
        this.text = text == null ? "" : text;
        this.timeMillis = timeMillis;
        // Blank delivery falls back to "SMS"; other values are stored trimmed.
        this.delivery = delivery == null || delivery.trim().isEmpty() ? "SMS" : delivery.trim();
        this.read = read;
        this.outgoing = outgoing;
        // Blank status falls back to "sent", not the "delivered" default the shorter constructors
        // pass in.
        this.status = status == null || status.trim().isEmpty() ? "sent" : status.trim();
        this.group = group;
    }
}
