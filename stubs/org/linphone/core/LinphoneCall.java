// Plain stand-in for the native SIP and media engine, which cannot run on a JVM.
package org.linphone.core;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class LinphoneCall {
    public enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia,
        Connected, StreamsRunning, Pausing, Paused, Resuming, Refered, Error, CallEnd, CallReleased
    }

    private final LinphoneAddress remote;
    private final boolean incoming;
    State state = State.Idle;
    private float[] zoom = {1f, 0.5f, 0.5f};

    LinphoneCall(LinphoneAddress remote, boolean incoming) {
        this.remote = remote;
        this.incoming = incoming;
    }

    public State getState() {
        return state;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public LinphoneAddress getRemoteAddress() {
        return remote;
    }

    public String getRemoteContact() {
        return remote.asStringUriOnly();
    }

    public void zoomVideo(float factor, float cx, float cy) {
        zoom = new float[]{factor, cx, cy};
    }

    /** Zoom factor and centre last set. */
    public float[] getZoom() {
        return zoom.clone();
    }

    /** Writes a small plain placeholder picture where the video frame would be. */
    public void takeSnapshot(String path) {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        try {
            ImageIO.write(image, "jpg", new File(path));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
