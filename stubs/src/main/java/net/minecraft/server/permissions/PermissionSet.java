// Stand-in for Minecraft's PermissionSet: the rights a player has, from their operator level.
package net.minecraft.server.permissions;

public record PermissionSet(int level) {
    public boolean hasPermission(Permission permission) {
        return level >= permission.level();
    }
}
