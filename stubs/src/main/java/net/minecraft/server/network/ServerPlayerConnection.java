// Stand-in for Minecraft's ServerPlayerConnection: keeps, in order, every packet its client is sent.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;

public final class ServerPlayerConnection {
    private final List<Packet> received = new ArrayList<>();

    public void send(Packet packet) {
        received.add(packet);
    }

    public List<Packet> received() {
        return received;
    }
}
