package se.sics.tasim.aw;

import se.sics.isl.transport.Transportable;

/**
 * Stand-in for the game host's API, which cannot be had here: one message between the game and an agent.
 */
public class Message {
    private final String receiver;
    private final Transportable content;

    /**
     * Sender is dropped here; the host's Message keeps it.
     */
    public Message(String sender, String receiver, Transportable content) {
        this.receiver = receiver;
        this.content = content;
    }

    public String getReceiver() {
        return receiver;
    }

    public Transportable getContent() {
        return content;
    }
}
