// Stand-in for Minecraft's ServerChunkCache: here only the holder of the level's chunk map.
package net.minecraft.server.level;

public final class ServerChunkCache {
    public final ChunkMap chunkMap;

    ServerChunkCache(ServerLevel level) {
        this.chunkMap = new ChunkMap(level);
    }
}
