// Stand-in for Fabric API's PermissionNode: a named permission with a value of type T.
package net.fabricmc.fabric.api.permission.v1;

public record PermissionNode<T>(String namespace, String path) {
    public static <T> PermissionNode<T> of(String namespace, String path) {
        return new PermissionNode<>(namespace, path);
    }
}
