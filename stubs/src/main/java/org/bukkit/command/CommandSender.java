// Stand-in for org.bukkit.command.CommandSender (Spigot API): only the members LifestealSMP calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    boolean hasPermission(String name);
    boolean isOp();
    String getName();
}
