// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket: the client forgets an entity.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Compared by id here, unlike Minecraft's packet class.
 */
public record ClientboundRemoveEntitiesPacket(int id) implements Packet {
}
