// Stand-in for Fabric Loader's FabricLoader: the mods that the launch found.
package net.fabricmc.loader.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, ModContainer> mods = new HashMap<>();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    /** Called by the launch for each mod's {@code fabric.mod.json}: container, metadata and version. */
    public void addMod(String id, String version) {
        mods.put(id, () -> () -> () -> version);
    }
}
