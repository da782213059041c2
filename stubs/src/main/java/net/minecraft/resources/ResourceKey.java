// Stand-in for Minecraft's ResourceKey: a registry entry's name, such as a dimension's.
package net.minecraft.resources;

public record ResourceKey<T>(String location) {
}
