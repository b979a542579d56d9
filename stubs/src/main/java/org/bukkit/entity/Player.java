// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package org.bukkit.entity;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;

public interface Player extends HumanEntity, OfflinePlayer {
    Locale locale();
    void sendActionBar(Component message);
    void showTitle(Title title);
    void playSound(Location location, Sound sound, float volume, float pitch);
}
