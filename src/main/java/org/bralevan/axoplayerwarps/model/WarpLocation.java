package org.bralevan.axoplayerwarps.model;

/**
 * Where a warp stands: the server id of config.yml, the world's namespaced key and the position.
 */
public record WarpLocation(String server, String worldKey, double x, double y, double z, float yaw, float pitch) {
}
