package com.evvalio.sdk.local.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the host platform's NotificationAPI: messages are kept in memory (and printed). */
public class NotificationAPI {
    /** Every message sent: sender, receivers, content. */
    public static final List<String[]> SENT = new CopyOnWriteArrayList<>();

    public void sendMessage(String sender, String receivers, String content) {
        SENT.add(new String[] {sender, receivers, content});
        System.out.println("message " + sender + " -> " + receivers + ": " + content);
    }
}
