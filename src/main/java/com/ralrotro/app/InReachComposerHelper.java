package com.ralrotro.app;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.zendevan.inreachcore.OutboundMessage;

import java.nio.charset.StandardCharsets;

/**
 * Keeps a message composer's counter current and tells what an inReach copy of the message keeps:
 * an inReach message carries the text inside the MM2 envelope (InReachConnectionService), which
 * must fit one device message.
 */
final class InReachComposerHelper {
    /** Characters one text handed to the device may have (InReachNativeBridge's limit). */
    static final int MAX_INREACH_CHARS = 120;
    /**
     * Room the envelope takes at most: "MM2 M|" + 15-digit phone + "|" + 36-character message id +
     * "|" + group flag + "|" + "-90.0000,-180.0000" + "|".
     */
    static final int ENVELOPE_RESERVE = 80;

    private InReachComposerHelper() {
    }

    static void attach(final Activity activity, EditText input, final TextView counter, final boolean group, final String phone) {
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                counter.setText(counterText(activity, s.toString(), group, phone));
            }
        };
        input.addTextChangedListener(watcher);
        counter.setText(counterText(activity, input.getText().toString(), group, phone));
    }

    static String clippedForInReach(String text) {
        return clip(text, MAX_INREACH_CHARS - ENVELOPE_RESERVE, OutboundMessage.MAX_PAYLOAD_BYTES - ENVELOPE_RESERVE);
    }

    /** One line of text cut to at most maxChars characters and maxBytes UTF-8 bytes. */
    static String clip(String text, int maxChars, int maxBytes) {
        String clean = text == null ? "" : text.replaceAll("\\s+", " ").trim();
        StringBuilder out = new StringBuilder();
        int bytes = 0;
        for (int i = 0; i < clean.length(); ) {
            int codePoint = clean.codePointAt(i);
            String next = new String(Character.toChars(codePoint));
            int size = next.getBytes(StandardCharsets.UTF_8).length;
            if (out.length() + next.length() > maxChars || bytes + size > maxBytes) break;
            out.append(next);
            bytes += size;
            i += next.length();
        }
        return out.toString().trim();
    }

    private static String counterText(Activity activity, String text, boolean group, String phone) {
        String clean = text.trim();
        String count = clean.length() + "/" + MessageSender.MAX_MESSAGE_TEXT_CHARS;
        if (!goesByInReach(activity, group, phone) || clean.isEmpty()) return count;
        String kept = clippedForInReach(clean);
        return kept.equals(clean.replaceAll("\\s+", " "))
                ? count + " - inReach copy keeps the whole text"
                : count + " - inReach copy keeps: \"" + kept + "\"";
    }

    private static boolean goesByInReach(Activity activity, boolean group, String phone) {
        if (TrackerStore.isInReachConfigured(activity) && TrackerStore.isInReachChannelEnabled(activity)) return true;
        MemberConfig single = group ? null : TrackerStore.getMemberConfigForPhone(activity, phone == null ? "" : phone);
        for (MemberConfig member : TrackerStore.getMemberConfigs(activity)) {
            boolean target = group || (single != null && single.phone.equals(member.phone));
            if (target && TrackerStore.STATUS_ACCEPTED.equals(member.status) && member.inreachAvailable
                    && !member.inreachEmail.isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
