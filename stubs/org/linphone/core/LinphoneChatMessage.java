// Plain stand-in for the native SIP and media engine, which cannot run on a JVM.
package org.linphone.core;

public class LinphoneChatMessage {
    public interface LinphoneChatMessageListener {
        void onLinphoneChatMessageStateChanged(LinphoneChatMessage msg, State state);
    }

    public enum State {
        Idle, InProgress, Delivered, NotDelivered
    }

    private final String text;
    private LinphoneChatMessageListener listener;
    private State state = State.Idle;

    LinphoneChatMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public State getState() {
        return state;
    }

    public void setListener(LinphoneChatMessageListener listener) {
        this.listener = listener;
    }

    /** The far end (or the network) reports the message's fate. */
    public void setState(State state) {
        this.state = state;
        if (listener != null) {
            listener.onLinphoneChatMessageStateChanged(this, state);
        }
    }
}
