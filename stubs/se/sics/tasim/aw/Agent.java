package se.sics.tasim.aw;

import java.util.function.Consumer;

import se.sics.isl.transport.Transportable;

/**
 * Stand-in for the game host's API, which cannot be had here: the agent framework's base class. The host names the agent, runs its setup and
 * collects what it sends.
 */
public abstract class Agent {
    private String name;
    private Consumer<Message> outbox;

    /** Host side: names the agent, routes what it sends to outbox, then runs simulationSetup. */
    public final void start(String name, Consumer<Message> outbox) {
        this.name = name;
        this.outbox = outbox;
        simulationSetup();
    }

    /** Host side: ends the game for the agent. */
    public final void finish() {
        simulationFinished();
    }

    public String getName() {
        return name;
    }

    protected void sendMessage(String receiver, Transportable content) {
        outbox.accept(new Message(name, receiver, content));
    }

    public abstract void messageReceived(Message message);

    protected abstract void simulationSetup();

    protected abstract void simulationFinished();
}
