// Stand-in for org.bukkit.block.Block (Spigot API): only the members LifestealSMP calls.
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {
    Material getType();
    Block getRelative(BlockFace face);
}
