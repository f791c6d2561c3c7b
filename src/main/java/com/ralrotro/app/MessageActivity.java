/*
 * Shows a compose screen for either a broadcast to all members or a direct message to one phone,
 * chosen by the intent's extras. onCreate reads the extras into fields and then builds the whole
 * view tree in code. The Send handler reads the editor, locks the form and passes the text to
 * MessageSender, with finish as the callback.
 */
package com.ralrotro.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class MessageActivity extends Activity {
    static final String EXTRA_GROUP = "group";
    static final String EXTRA_PHONE = "phone";
    static final String EXTRA_NAME = "name";
    private boolean group;
    private String phone;
    private String name;
    private EditText messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        group = getIntent().getBooleanExtra(EXTRA_GROUP, false);
        phone = getIntent().getStringExtra(EXTRA_PHONE);
        name = getIntent().getStringExtra(EXTRA_NAME);
        // A missing or blank name becomes Everyone for a broadcast or the phone for a direct
        // message; the broadcast subtitle is fixed text, so only the direct subtitle shows this
        // value.
        if (name == null || name.trim().isEmpty()) {
            name = group ? "Everyone" : phone;
        }
        // The fields must be set before this call, since buildUi reads group and name to choose
        // the title and subtitle.
        buildUi();
    }

    private void buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(UiColors.BG);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(18), dp(16), dp(24));
        scroll.addView(root);

        root.addView(text(group ? "Broadcast" : "Message", 28, true));
        TextView subtitle = text(group ? "To all MapMates" : "To " + name, 15, false);
        subtitle.setTextColor(UiColors.MUTED);
        subtitle.setPadding(0, dp(6), 0, dp(18));
        root.addView(subtitle);

        messageText = new EditText(this);
        messageText.setMinLines(4);
        messageText.setGravity(Gravity.TOP);
        messageText.setHint("Type a short message...");
        // Typed or pasted text is capped at MessageSender.MAX_MESSAGE_TEXT_CHARS characters, so
        // the editor never holds more than that limit.
        messageText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MessageSender.MAX_MESSAGE_TEXT_CHARS)});
        messageText.setTextColor(Color.WHITE);
        messageText.setHintTextColor(UiColors.MUTED);
        messageText.setBackground(round(UiColors.SURFACE_2, dp(14), UiColors.BORDER));
        messageText.setPadding(dp(12), dp(10), dp(12), dp(10));
        root.addView(messageText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // The counter starts empty; apart from layout, this class only passes it to
        // InReachComposerHelper.attach along with the editor, the group flag and the phone.
        TextView counter = text("", 12, false);
        counter.setTextColor(UiColors.MUTED);
        counter.setPadding(0, dp(8), 0, 0);
        root.addView(counter);
        InReachComposerHelper.attach(this, messageText, counter, group, phone);

        TextView note = text("Sends quietly through MapMates SMS. Keep it short for best reliability.", 13, false);
        note.setTextColor(UiColors.MUTED);
        note.setPadding(0, dp(8), 0, dp(18));
        root.addView(note);

        Button send = new Button(this);
        send.setAllCaps(false);
        send.setText("Send");
        send.setTextColor(Color.WHITE);
        send.setTextSize(15);
        send.setTypeface(Typeface.DEFAULT_BOLD);
        send.setBackground(round(UiColors.ACTION, dp(24), UiColors.BORDER));
        send.setOnClickListener(v -> {
            String msg = messageText.getText().toString();
            // Text that is only whitespace is rejected, but the text that is sent keeps its
            // leading and trailing spaces.
            if (msg.trim().isEmpty()) {
                Toast.makeText(this, "Type a message first.", Toast.LENGTH_SHORT).show();
                return;
            }
            // Nothing in this class re-enables the button or the editor, so the form stays locked
            // and a second tap cannot start another send.
            send.setEnabled(false);
            send.setText("Sending...");
            send.setAlpha(0.65f);
            messageText.setEnabled(false);
            if (group) {
                MessageSender.sendGroupAsync(this, msg, this::finish);
            } else {
                MessageSender.sendDirectAsync(this, phone, msg, this::finish);
            }
        });
        root.addView(send, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(50)));

        setContentView(scroll);
    }

    private TextView text(String value, int sp, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(Color.WHITE);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    /**
     * The stroke is 1 raw pixel wide, not converted by dp, while callers pass a radius that is
     * already in pixels.
     */
    private GradientDrawable round(int color, int radius, int stroke) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(radius);
        bg.setStroke(1, stroke);
        return bg;
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel by adding 0.5 before the cast: at
     * density 2.75, dp(16) is 16 × 2.75 + 0.5 = 44.5, which becomes 44.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
