// Plain stand-in for the native SIP and media engine, which cannot run on a JVM.
package org.linphone.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A conversation with one peer; sending records the message. */
public class LinphoneChatRoom {
    private final String peerAddress;
    private final List<LinphoneChatMessage> history = new CopyOnWriteArrayList<>();

    LinphoneChatRoom(String peerAddress) {
        this.peerAddress = peerAddress;
    }

    public String getPeerAddress() {
        return peerAddress;
    }

    public LinphoneChatMessage createLinphoneChatMessage(String text) {
        return new LinphoneChatMessage(text);
    }

    /**
     * Stays InProgress; the real room reports delivery later.
     */
    public void sendChatMessage(LinphoneChatMessage message) {
        history.add(message);
        message.setState(LinphoneChatMessage.State.InProgress);
    }

    public List<LinphoneChatMessage> getHistory() {
        return history;
    }
}
