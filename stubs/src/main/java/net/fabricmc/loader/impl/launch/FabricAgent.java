// Stand-in for Fabric Loader's launch: a Java agent that finds each fabric.mod.json on the class path,
// applies the mods' mixins with the real Mixin and calls their main entrypoints.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class FabricAgent {
    private static final List<String> UNTRANSFORMED = List.of("org/spongepowered/", "org/objectweb/", "com/google/");

    private FabricAgent() {
    }

    public static void premain(String arguments, Instrumentation instrumentation) throws Exception {
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(reader).getAsJsonObject());
            }
        }
        MixinBootstrap.init();
        for (JsonObject mod : mods) {
            FabricLoader.getInstance().addMod(mod.get("id").getAsString(), mod.get("version").getAsString());
            for (JsonElement config : array(mod, "mixins")) {
                // Only string entries are taken here, while fabric.mod.json also allows an object
                // naming the config and its environment.
                Mixins.addConfiguration(config.getAsString());
            }
        }
        // Mixin moves through its phases when a launcher asks it to; this launch is that launcher.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
                                    byte[] bytes) {
                return loader == ClassLoader.getSystemClassLoader() && name != null
                        && UNTRANSFORMED.stream().noneMatch(name::startsWith) ? mix(name, bytes) : null;
            }
        });
        for (JsonObject mod : mods) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            // Only main entrypoints run, each a class built with its no-argument constructor;
            // Fabric Loader also runs server entrypoints on a dedicated server and accepts method,
            // field and language-adapter references.
            for (JsonElement entrypoint : entrypoints == null ? List.<JsonElement>of() : array(entrypoints, "main")) {
                ((ModInitializer) Class.forName(entrypoint.getAsString()).getConstructor().newInstance()).onInitialize();
            }
        }
    }

    private static Iterable<JsonElement> array(JsonObject object, String member) {
        return object.has(member) ? object.getAsJsonArray(member) : List.of();
    }

    /** The JVM drops what a transformer throws, so a mixin that fails to apply is reported here. */
    private static byte[] mix(String name, byte[] bytes) {
        String className = name.replace('/', '.');
        try {
            return FabricMixinService.transformer.transformClassBytes(className, className, bytes);
        } catch (Throwable failure) {
            failure.printStackTrace();
            throw failure;
        }
    }
}
