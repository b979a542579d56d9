// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package org.bukkit.inventory;

import java.io.*;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private static final int MAGIC = 0x41505749;
    private static final MiniMessage MM = MiniMessage.miniMessage();
    private final Material type;
    private final int amount;
    private Meta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public static ItemStack empty() { return new ItemStack(Material.AIR, 0); }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public boolean isEmpty() { return type.isAir() || amount <= 0; }

    /** A copy; null for air. */
    public ItemMeta getItemMeta() { return type.isAir() ? null : meta == null ? new Meta() : meta.clone(); }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (type.isAir()) return false;
        meta = itemMeta == null ? null : (Meta) itemMeta.clone();
        return true;
    }

    @Override public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** This stand-in's own format: material, amount, then name and lore (MiniMessage), model data, item model, glint. */
    public byte[] serializeAsBytes() {
        if (isEmpty()) throw new IllegalArgumentException("Cannot serialize an empty item");
        Meta m = meta == null ? new Meta() : meta;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeBoolean(m.name != null);
            if (m.name != null) out.writeUTF(MM.serialize(m.name));
            out.writeInt(m.lore == null ? -1 : m.lore.size());
            if (m.lore != null) for (Component line : m.lore) out.writeUTF(MM.serialize(line));
            out.writeBoolean(m.modelData != null);
            if (m.modelData != null) out.writeInt(m.modelData);
            out.writeUTF(m.model == null ? "" : m.model.asString());
            out.writeByte(m.glint == null ? -1 : m.glint ? 1 : 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** IllegalArgumentException for data this stand-in did not write. */
    public static ItemStack deserializeBytes(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readInt() != MAGIC) throw new IllegalArgumentException("Not item data");
            Material type = Material.matchMaterial(in.readUTF());
            if (type == null) throw new IllegalArgumentException("Unknown material");
            ItemStack item = new ItemStack(type, in.readInt());
            Meta m = new Meta();
            if (in.readBoolean()) m.name = MM.deserialize(in.readUTF());
            int lines = in.readInt();
            if (lines >= 0) m.lore = new ArrayList<>();
            for (int i = 0; i < lines; i++) m.lore.add(MM.deserialize(in.readUTF()));
            if (in.readBoolean()) m.modelData = in.readInt();
            m.model = NamespacedKey.fromString(in.readUTF());
            byte glint = in.readByte();
            m.glint = glint < 0 ? null : glint == 1;
            item.meta = m;
            return item;
        } catch (IOException e) {
            throw new IllegalArgumentException("Truncated item data", e);
        }
    }

    /**
     * Holds only the display name, lore, custom model data, item model and glint override, whereas
     * Paper's item meta also carries enchantments and persistent data.
     */
    private static final class Meta implements ItemMeta {
        private Component name;
        private List<Component> lore;
        private Integer modelData;
        private NamespacedKey model;
        private Boolean glint;

        @Override public boolean hasDisplayName() { return name != null; }
        @Override public Component displayName() { return name; }
        @Override public void displayName(Component name) { this.name = name; }
        @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
        @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
        @Override public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
        @Override public void setCustomModelData(Integer data) { this.modelData = data; }
        @Override public void setItemModel(NamespacedKey model) { this.model = model; }
        @Override public void setEnchantmentGlintOverride(Boolean override) { this.glint = override; }

        @Override public Meta clone() {
            try {
                Meta copy = (Meta) super.clone();
                copy.lore = lore == null ? null : new ArrayList<>(lore);
                return copy;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
