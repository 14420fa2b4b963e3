// Stand-in for org.bukkit.command.ConsoleCommandSender (Spigot API): the server console.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
