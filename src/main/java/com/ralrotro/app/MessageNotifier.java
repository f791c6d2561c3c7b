/*
 * Posts a notification for an incoming message, titled with the sender's name, whose tap opens
 * ChatActivity with the phone and name extras; CLEAR_TOP closes any activities stacked above an
 * existing ChatActivity.
 */
package com.ralrotro.app;

import android.content.Context;
import android.content.Intent;

final class MessageNotifier {
    private MessageNotifier() {}

    static void show(Context context, String phone, String name, String text) {
        Intent openChat = new Intent(context, ChatActivity.class);
        openChat.putExtra("phone", phone);
        openChat.putExtra("name", name);
        openChat.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        AppNotifier.show(
                context,
                "MapMates message from " + name,
                text,
                openChat,
                84,
                android.R.drawable.ic_dialog_email);
    }
}
