// Stand-in for Minecraft's ServerLevel: a dimension's entities, players and entity tracking.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final Map<Integer, Entity> entities = new HashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers().stream().filter(player -> player.level() == this).toList();
    }

    /**
     * Always returns true here, while vanilla returns false when an entity with the same UUID is
     * already in the level.
     */
    public boolean addFreshEntity(Entity entity) {
        entities.put(entity.getId(), entity);
        chunkSource.chunkMap.addEntity(entity);
        return true;
    }

    public void tick() {
        chunkSource.chunkMap.tick();
    }
}
