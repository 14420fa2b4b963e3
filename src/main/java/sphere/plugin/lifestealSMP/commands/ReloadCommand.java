/*
 * Checks the reload permission, asks the plugin to rebuild its state, and reports success or
 * failure to the sender. A runtime exception during the reload is logged with its stack trace, and
 * its message is shown to the sender.
 */
package sphere.plugin.lifestealSMP.commands;

import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

import sphere.plugin.lifestealSMP.LifestealSMP;
import sphere.plugin.lifestealSMP.utils.MessageUtils;

/**
 * Handles /reloadlifesteal: reloads configuration, language, recipes and Revenge Thread settings.
 */
public final class ReloadCommand implements CommandExecutor {

    private final LifestealSMP plugin;

    public ReloadCommand(LifestealSMP plugin) {
        this.plugin = Objects.requireNonNull(plugin, "Plugin instance cannot be null");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("lifesteal.reload")) {
            MessageUtils.failure(sender, plugin, plugin.getConfigManager().getNoPermission());
            return true;
        }

        try {
            plugin.reloadPluginState();
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.SEVERE, "[Reload] Reloading LifestealSMP failed.", exception);
            // String.valueOf turns a null exception message into the text "null", since passing
            // null to replace would itself throw.
            MessageUtils.failure(sender, plugin, plugin.getLangManager().getOrDefault("reload.failed",
                    "&4\u2716 &cReload failed: {reason} &7See the console.")
                    .replace("{reason}", String.valueOf(exception.getMessage())));
            return true;
        }

        // Reached only when reloadPluginState returned normally.
        MessageUtils.success(sender, plugin, plugin.getLangManager().getOrDefault("reload.success",
                "&a\u2726 &fLifestealSMP reloaded."));
        return true;
    }
}
