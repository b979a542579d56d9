/*
 * Converts item stacks to and from Base64 text of their byte serialization, mapping null or empty
 * stacks to an empty string and blank or undecodable text to null.
 */
package org.bralevan.axoplayerwarps.utility;

import java.util.Base64;

import org.bukkit.inventory.ItemStack;

public final class ItemStacks {

    private ItemStacks() {
    }

    public static String serialize(ItemStack itemStack) {
        if (itemStack == null || itemStack.isEmpty()) {
            return "";
        }
        return Base64.getEncoder().encodeToString(itemStack.serializeAsBytes());
    }

    public static ItemStack deserialize(String data) {
        if (data == null || data.isBlank()) {
            return null;
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(data);
            return ItemStack.deserializeBytes(bytes);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
