/*
 * Bukkit plugin entry point that builds the plugin's services in a fixed order when enabled and
 * tears them down when disabled. Startup loads the configuration, writes bundled language files
 * into the data folder, connects the database, creates the managers and API, and then registers
 * recipes, listeners, commands and the placeholder expansion. While registering commands it fills
 * two caches: normalized command labels and the permission for each label. Its own two event
 * handlers read those caches to hide commands from a player's tab suggestions and to cancel
 * commands the player lacks permission for. reloadPluginState re-reads configuration and language,
 * then refreshes recipes and Revenge Thread settings without a restart.
 */
package sphere.plugin.lifestealSMP;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import sphere.plugin.lifestealSMP.api.LifestealAPI;
import sphere.plugin.lifestealSMP.api.LifestealAPIImpl;
import sphere.plugin.lifestealSMP.commands.AdminCommands;
import sphere.plugin.lifestealSMP.commands.AdminTabCompleter;
import sphere.plugin.lifestealSMP.commands.RecipeViewCommand;
import sphere.plugin.lifestealSMP.commands.ReloadCommand;
import sphere.plugin.lifestealSMP.commands.WithdrawHeartCommand;
import sphere.plugin.lifestealSMP.config.ConfigManager;
import sphere.plugin.lifestealSMP.database.DatabaseManager;
import sphere.plugin.lifestealSMP.listeners.BeaconReviveListener;
import sphere.plugin.lifestealSMP.listeners.HeartConsumeListener;
import sphere.plugin.lifestealSMP.listeners.JoinQuitListener;
import sphere.plugin.lifestealSMP.listeners.PlayerDeathListener;
import sphere.plugin.lifestealSMP.listeners.TieredHeartCraftListener;
import sphere.plugin.lifestealSMP.managers.AntiFarmManager;
import sphere.plugin.lifestealSMP.managers.BanManager;
import sphere.plugin.lifestealSMP.managers.HeartManager;
import sphere.plugin.lifestealSMP.managers.RecipeManager;
import sphere.plugin.lifestealSMP.placeholders.PlaceholderRegistrar;
import sphere.plugin.lifestealSMP.revenge.RevengeThreadListener;
import sphere.plugin.lifestealSMP.revenge.RevengeThreadManager;
import sphere.plugin.lifestealSMP.utils.ColorUtils;
import sphere.plugin.lifestealSMP.utils.LangManager;

/**
 * Registered as a listener on itself in registerListeners, so the two command handlers below read
 * the label and permission caches filled by registerCommands.
 */
public final class LifestealSMP extends JavaPlugin implements Listener {

    private static final String DEFAULT_LANGUAGE_CODE = "en";
    private static final String LANGUAGE_DIRECTORY_NAME = "lang";
    private static final String LANGUAGE_FILE_PREFIX = "lang_";
    private static final String YAML_EXTENSION = ".yml";
    /**
     * Allows only lowercase letters, digits, underscores and hyphens, so "pt-br" passes but
     * "pt.br", "../x" or anything with a slash fails.
     */
    private static final Pattern VALID_LANGUAGE_CODE = Pattern.compile("[a-z0-9_-]+");
    /**
     * Sent when execution is blocked, so the reply looks the same as for a command that does not
     * exist instead of naming the missing permission.
     */
    private static final String UNKNOWN_COMMAND_MESSAGE =
            "&4\u2716 &cUnknown command. &7Use &f/help &7for help.";
    /**
     * Every name here passes validateLanguageFileName, and each one is copied or merged on every
     * startup and on syncLanguageFiles.
     */
    private static final String[] BUNDLED_LANGUAGE_FILES = {
            "lang_ara.yml", "lang_ben.yml", "lang_chi.yml", "lang_de.yml",
            "lang_en.yml", "lang_es.yml", "lang_fra.yml", "lang_hin.yml",
            "lang_ja.yml", "lang_kor.yml", "lang_por.yml", "lang_pun.yml",
            "lang_rus.yml", "lang_vie.yml"
    };

    /**
     * Set at the start of onEnable and cleared in onDisable's finally block, so getInstance
     * returns null while the plugin is disabled; volatile makes the latest write visible to other
     * threads.
     */
    private static volatile LifestealSMP instance;

    /**
     * Maps a normalized label (name or alias, lowercase, no leading slash) to its permission node;
     * only labels registered with a non-blank permission appear here.
     */
    private final Map<String, String> commandPermissions = new HashMap<>();
    /**
     * Every normalized name and alias of the commands registered here, including ones that have no
     * permission; a label missing from this set is never hidden or blocked.
     */
    private final Set<String> pluginCommandLabels = new HashSet<>();

    /**
     * Normalized plugin name, e.g. "LifestealSMP" becomes "lifestealsmp", compared against the
     * namespace part of suggested commands.
     */
    private String pluginNamespace = "";

    private ConfigManager configManager;
    private LangManager langManager;
    private DatabaseManager databaseManager;
    private HeartManager heartManager;
    private BanManager banManager;
    private RecipeManager recipeManager;
    private AntiFarmManager antiFarmManager;
    private LifestealAPI api;
    private RevengeThreadManager revengeThreadManager;
    private PlaceholderRegistrar placeholderRegistrar;
    /**
     * True only after initializePlugin returns without throwing; cleared again in onDisable.
     */
    private boolean startupComplete;
    /**
     * Guards shutdownPlugin so its teardown runs at most once per enable cycle.
     */
    private boolean shutdownStarted;

    @Override
    public void onEnable() {
        instance = this;
        // Both flags are reset here so a later onDisable still runs shutdownPlugin even if this
        // object went through a disable before.
        this.shutdownStarted = false;
        this.startupComplete = false;

        try {
            logInfo("&d\u2726 &fIgniting &cLifestealSMP&f...");
            initializePlugin();
            startupComplete = true;
            logSuccess("&a\u2726 &fLifestealSMP awakened successfully.");
        } catch (Throwable throwable) {
            logError("&c\u2716 &fCritical startup error. Disabling plugin.");
            getLogger().log(Level.SEVERE, "Critical startup error.", throwable);
            Bukkit.getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // A failure in shutdown is only logged; the finally block still clears the instance and
        // startup flag and prints the dormant message.
        try {
            shutdownPlugin();
        } catch (Throwable throwable) {
            getLogger().log(Level.SEVERE, "Unexpected error during plugin shutdown.", throwable);
        } finally {
            startupComplete = false;
            instance = null;
            logWarning("&c\u2726 &fLifestealSMP has gone dormant.");
        }
    }

    /**
     * Order matters: config.yml must exist before ConfigManager reads it, ConfigManager must exist
     * before language sync and RevengeThreadManager read from it, the database is set up before
     * the managers, and recipes are registered before recipeManager is added as a listener. Any
     * exception propagates to onEnable and disables the plugin.
     */
    private void initializePlugin() throws SQLException {
        saveDefaultConfig();
        this.pluginNamespace = normalizeLabel(getName());

        initializeConfiguration();
        // Runs after ConfigManager exists, because syncSelectedLanguageFile returns early without
        // it, and before LangManager is created, so the files are already on disk when it loads
        // them.
        synchronizeLanguageFiles();
        initializePersistence();
        initializeManagers();
        initializeApi();
        registerRecipes();
        registerListeners();
        registerCommands();
        registerPlaceholderExpansion();
    }

    private void initializeConfiguration() {
        this.configManager = new ConfigManager(this);
        logSuccess("&e[Config] &aConfiguration loaded.");
    }

    private void initializePersistence() throws SQLException {
        this.databaseManager = new DatabaseManager(this);
        // A SQLException from setup aborts the whole startup and disables the plugin.
        this.databaseManager.setup();
        logSuccess("&e[Database] &aPersistence backend connected: &f"
                + databaseManager.getBackendName() + "&a.");
    }

    private void initializeManagers() {
        this.heartManager = new HeartManager(this);
        this.banManager = new BanManager(this);
        this.recipeManager = new RecipeManager(this);
        this.antiFarmManager = new AntiFarmManager(this);
        this.langManager = new LangManager(this);
        // Receives the Revenge Thread section parsed by ConfigManager; the same section is passed
        // again on reload.
        this.revengeThreadManager = new RevengeThreadManager(
                this,
                configManager.getRevengeThreadConfig()
        );

        logSuccess("&e[Managers] &aCore systems aligned.");
    }

    private void initializeApi() {
        this.api = new LifestealAPIImpl(this);
        logSuccess("&e[API] &aIntegration layer stabilized.");
    }

    private void registerRecipes() {
        recipeManager.registerAllRecipes();
        logSuccess("&e[Recipes] &aCustom recipes registered.");
    }

    private void registerListeners() {
        PluginManager pluginManager = Bukkit.getPluginManager();

        pluginManager.registerEvents(this, this);
        pluginManager.registerEvents(recipeManager, this);
        pluginManager.registerEvents(new PlayerDeathListener(this), this);
        pluginManager.registerEvents(new JoinQuitListener(this), this);
        pluginManager.registerEvents(new HeartConsumeListener(this), this);
        pluginManager.registerEvents(new BeaconReviveListener(banManager, this), this);
        pluginManager.registerEvents(new TieredHeartCraftListener(this), this);
        pluginManager.registerEvents(
                new RevengeThreadListener(this, revengeThreadManager),
                this
        );
        // Started only after its listener is registered; shutdownRevengeThread stops it first
        // during teardown.
        revengeThreadManager.start();
        RecipeViewCommand.register(this);

        logSuccess("&b[Listeners] &fGameplay listeners registered.");
    }

    private void registerCommands() {
        // Clearing first keeps labels from an earlier registration from lingering in the caches.
        commandPermissions.clear();
        pluginCommandLabels.clear();

        AdminCommands adminCommands = new AdminCommands(this);
        // One AdminCommands instance serves both "lifesteal" and "lifestealadmin", and both use
        // the same tab completer.
        registerCommand("lifesteal", adminCommands, "lifesteal.admin");
        registerCommand("withdrawheart", new WithdrawHeartCommand(this), "lifesteal.withdraw");
        registerCommand("reloadlifesteal", new ReloadCommand(this), "lifesteal.reload");
        registerCommand("lifestealadmin", adminCommands, "lifesteal.admin");

        AdminTabCompleter adminTabCompleter = new AdminTabCompleter();
        setTabCompleter("lifesteal", adminTabCompleter);
        setTabCompleter("lifestealadmin", adminTabCompleter);

        // recipeview gets no executor here; only its name, aliases and permission are cached so
        // the suggestion and execution filters cover it too.
        PluginCommand recipeViewCommand = getCommand("recipeview");
        cacheCommandVisibility(recipeViewCommand, "lifesteal.recipeview");

        logSuccess("&b[Commands] &fCommand layer registered.");
    }

    private void registerCommand(
            String name,
            CommandExecutor executor,
            String permission
    ) {
        // A null executor throws NullPointerException before the plugin.yml lookup.
        Objects.requireNonNull(executor, "Command executor cannot be null");

        PluginCommand command = getCommand(name);
        // getCommand returns null for a command not declared in plugin.yml; such a command is
        // skipped with a warning, and its labels never reach the caches.
        if (command == null) {
            getLogger().warning("Command is missing from plugin.yml: " + name);
            return;
        }

        command.setExecutor(executor);

        // With a null or blank permission the command keeps whatever permission it already has,
        // but its labels are still cached.
        if (permission != null && !permission.isBlank()) {
            command.setPermission(permission);
        }

        cacheCommandVisibility(command, permission);
    }

    private void setTabCompleter(
            String commandName,
            AdminTabCompleter completer
    ) {
        PluginCommand command = getCommand(commandName);
        if (command != null) {
            command.setTabCompleter(completer);
        }
    }

    private void cacheCommandVisibility(
            PluginCommand command,
            String permission
    ) {
        if (command == null) {
            return;
        }

        // The name and each alias are cached under the same permission, so "/alias" is filtered
        // exactly like the main name.
        cacheCommandLabel(command.getName(), permission);

        for (String alias : command.getAliases()) {
            cacheCommandLabel(alias, permission);
        }
    }

    private void cacheCommandLabel(String label, String permission) {
        String normalizedLabel = normalizeLabel(label);
        // A label that is empty after trimming and stripping slashes is ignored.
        if (normalizedLabel.isEmpty()) {
            return;
        }

        // Added even without a permission; such labels are recognized but never hidden or blocked,
        // because commandPermissions has no entry for them.
        pluginCommandLabels.add(normalizedLabel);

        if (permission != null && !permission.isBlank()) {
            commandPermissions.put(normalizedLabel, permission);
        }
    }

    private void registerPlaceholderExpansion() {
        this.placeholderRegistrar = new PlaceholderRegistrar(this);
        placeholderRegistrar.register();
    }

    /**
     * Placeholders and the Revenge Thread stop first, then recipes and anti-farm state are
     * cleared, listeners are unregistered, the heart cache is cleared, and the database closes
     * last, once the services that use it have stopped. The helper steps log RuntimeExceptions and
     * continue; clearCache and unregisterAll are not wrapped, so an exception there ends this
     * method and reaches onDisable's catch.
     */
    private void shutdownPlugin() {
        if (shutdownStarted) {
            return;
        }
        shutdownStarted = true;

        unregisterPlaceholderExpansion();
        shutdownRevengeThread();
        unregisterRecipes();
        clearAntiFarmState();

        HandlerList.unregisterAll((Plugin) this);

        if (heartManager != null) {
            heartManager.clearCache();
        }

        closeDatabase();

        commandPermissions.clear();
        pluginCommandLabels.clear();

        // Nulling every service makes the getters return null after disable and sends
        // reloadPluginState down its create-new branches if it is ever reached in that state.
        api = null;
        heartManager = null;
        banManager = null;
        recipeManager = null;
        antiFarmManager = null;
        langManager = null;
        configManager = null;
        revengeThreadManager = null;
        placeholderRegistrar = null;
        databaseManager = null;
    }

    private void unregisterPlaceholderExpansion() {
        if (placeholderRegistrar == null) {
            return;
        }

        try {
            placeholderRegistrar.unregister();
        } catch (RuntimeException exception) {
            getLogger().log(
                    Level.WARNING,
                    "Failed to unregister the PlaceholderAPI expansion.",
                    exception
            );
        }
    }

    private void shutdownRevengeThread() {
        if (revengeThreadManager == null) {
            return;
        }

        try {
            revengeThreadManager.shutdown();
        } catch (RuntimeException exception) {
            getLogger().log(
                    Level.WARNING,
                    "Failed to shut down Revenge Thread services.",
                    exception
            );
        }
    }

    private void unregisterRecipes() {
        if (recipeManager == null) {
            return;
        }

        try {
            recipeManager.unregisterRecipes();
        } catch (RuntimeException exception) {
            getLogger().log(
                    Level.WARNING,
                    "Failed to unregister custom recipes.",
                    exception
            );
        }
    }

    private void clearAntiFarmState() {
        if (antiFarmManager == null) {
            return;
        }

        try {
            antiFarmManager.clear();
        } catch (RuntimeException exception) {
            getLogger().log(
                    Level.WARNING,
                    "Failed to clear anti-farm state.",
                    exception
            );
        }
    }

    private void closeDatabase() {
        if (databaseManager == null) {
            return;
        }

        try {
            databaseManager.close();
        } catch (SQLException | RuntimeException exception) {
            getLogger().log(
                    Level.SEVERE,
                    "Failed to close the database backend.",
                    exception
            );
        }
    }

    /**
     * synchronized so two reloads cannot interleave; throws IllegalStateException while disabled.
     * Config is reloaded first, then the selected language file is synced so a newly chosen
     * language exists on disk before LangManager reloads, then recipes, Revenge Thread settings
     * and open recipe views are refreshed.
     */
    public synchronized void reloadPluginState() {
        if (!isEnabled()) {
            throw new IllegalStateException(
                    "Cannot reload LifestealSMP while it is disabled"
            );
        }

        if (configManager == null) {
            // reloadConfig re-reads config.yml from disk before a fresh ConfigManager is built
            // from it.
            reloadConfig();
            this.configManager = new ConfigManager(this);
        } else {
            configManager.reload();
        }

        syncSelectedLanguageFile();

        if (langManager == null) {
            this.langManager = new LangManager(this);
        } else {
            langManager.reload();
        }

        reloadRecipes();
        reloadRevengeThread();
        RecipeViewCommand.refreshOpenViews(this);

        logSuccess(
                "&a[Reload] &fConfiguration, language, recipes, "
                        + "and Revenge Thread settings reloaded."
        );
    }

    private void reloadRecipes() {
        if (recipeManager == null) {
            this.recipeManager = new RecipeManager(this);
        }

        // Called on an existing manager too; whether earlier recipes are replaced depends on
        // RecipeManager.registerAllRecipes.
        recipeManager.registerAllRecipes();
    }

    private void reloadRevengeThread() {
        if (revengeThreadManager == null) {
            // The manager is not recreated here; by the time this throws, config, language and
            // recipes have already been reloaded.
            throw new IllegalStateException(
                    "RevengeThreadManager is unavailable; restart required"
            );
        }

        revengeThreadManager.reload(configManager.getRevengeThreadConfig());
    }

    public boolean isStartupComplete() {
        return startupComplete;
    }

    public boolean isDatabaseConnected() {
        // False before setup has run and after shutdown has nulled the manager.
        return databaseManager != null && databaseManager.isConnected();
    }

    public String getDatabaseBackendName() {
        if (databaseManager != null) {
            return databaseManager.getBackendName();
        }

        // Without a database manager, the configured choice is reported instead: "mysql" when
        // MySQL is enabled, otherwise "sqlite", also when ConfigManager is null.
        return configManager != null && configManager.isMysqlEnabled()
                ? "mysql"
                : "sqlite";
    }

    /**
     * The event's collection is the command list the client receives for suggestions. The loop
     * walks a copy because removing from the live collection while iterating it would throw
     * ConcurrentModificationException, and it removes the raw string because the collection holds
     * the original form.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerCommandSend(PlayerCommandSendEvent event) {
        Player player = event.getPlayer();
        Collection<String> commands = event.getCommands();

        if (commands.isEmpty()) {
            return;
        }

        for (String rawCommand : List.copyOf(commands)) {
            String normalized = normalizeLabel(rawCommand);

            if (normalized.isEmpty()) {
                continue;
            }

            // Example: "lifestealsmp:withdrawheart" is always removed when the namespace matches
            // pluginNamespace; plain "withdrawheart" is removed only for a player without
            // lifesteal.withdraw.
            if (shouldHideFromSuggestions(player, normalized)) {
                commands.remove(rawCommand);
            }
        }
    }

    /**
     * HIGHEST runs after lower-priority handlers, and ignoreCancelled skips events another plugin
     * has already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerCommandPreprocess(
            PlayerCommandPreprocessEvent event
    ) {
        Player player = event.getPlayer();
        String message = event.getMessage();

        if (message == null || message.isBlank()) {
            return;
        }

        // Example: "/WithdrawHeart 2" becomes "withdrawheart 2", whose first token is
        // "withdrawheart".
        String normalized = normalizeLabel(message);
        if (normalized.isEmpty()) {
            return;
        }

        String enteredLabel = firstToken(normalized);

        if (!shouldBlockExecution(player, enteredLabel)) {
            return;
        }

        // Cancelling stops the command from running; the player only sees the unknown-command
        // text.
        event.setCancelled(true);
        player.sendMessage(ColorUtils.color(UNKNOWN_COMMAND_MESSAGE));
    }

    /**
     * Namespaced entries for this plugin are hidden even from players who hold the permission;
     * other labels use the same permission test as execution.
     */
    private boolean shouldHideFromSuggestions(
            Player player,
            String normalizedCommand
    ) {
        String firstToken = firstToken(normalizedCommand);
        String namespace = extractNamespace(firstToken);
        String baseLabel = extractBaseLabel(firstToken);

        if (!namespace.isEmpty() && namespace.equals(pluginNamespace)) {
            return true;
        }

        if (!pluginCommandLabels.contains(baseLabel)) {
            return false;
        }

        String permission = commandPermissions.get(baseLabel);

        return permission != null
                && !permission.isBlank()
                && !player.hasPermission(permission);
    }

    private boolean shouldBlockExecution(
            Player player,
            String normalizedLabel
    ) {
        // The namespace is dropped, so "/anything:withdrawheart" is checked as "withdrawheart" and
        // a namespaced form cannot slip past the permission test.
        String baseLabel = extractBaseLabel(firstToken(normalizedLabel));

        if (!pluginCommandLabels.contains(baseLabel)) {
            return false;
        }

        String permission = commandPermissions.get(baseLabel);

        // A cached label with no permission entry is never blocked.
        return permission != null
                && !permission.isBlank()
                && !player.hasPermission(permission);
    }

    /**
     * Splits only at the first space, e.g. "lifesteal give x" gives "lifesteal"; tabs and other
     * whitespace are not split on.
     */
    private String firstToken(String input) {
        int spaceIndex = input.indexOf(' ');
        return spaceIndex < 0 ? input : input.substring(0, spaceIndex);
    }

    /**
     * Keeps everything after the first colon, so "a:b:c" gives "b:c" and a label without a colon
     * is returned unchanged.
     */
    private String extractBaseLabel(String commandLabel) {
        int colonIndex = commandLabel.indexOf(':');
        return colonIndex < 0
                ? commandLabel
                : commandLabel.substring(colonIndex + 1);
    }

    /**
     * Returns "" when there is no colon, which shouldHideFromSuggestions treats as having no
     * namespace.
     */
    private String extractNamespace(String commandLabel) {
        int colonIndex = commandLabel.indexOf(':');
        return colonIndex < 0
                ? ""
                : commandLabel.substring(0, colonIndex);
    }

    /**
     * Returns "" for null; strips any number of leading slashes after trimming and lowercasing,
     * e.g. " //LS " becomes "ls".
     */
    private String normalizeLabel(String input) {
        if (input == null) {
            return "";
        }

        String normalized = input.trim().toLowerCase(Locale.ROOT);

        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }

        return normalized;
    }

    /**
     * Writes every bundled file, then the configured one, which may be a code outside the bundled
     * list; a configured code already in the list is processed twice, and the second merge adds
     * nothing.
     */
    private void synchronizeLanguageFiles() {
        for (String fileName : BUNDLED_LANGUAGE_FILES) {
            saveBundledLanguageFile(fileName);
        }

        syncSelectedLanguageFile();
    }

    /**
     * Public entry for other classes that need the full copy-and-merge pass.
     */
    public void syncLanguageFiles() {
        synchronizeLanguageFiles();
    }

    /**
     * Returns early before ConfigManager exists, as during a reload where it could not be created.
     */
    public void syncSelectedLanguageFile() {
        if (configManager == null) {
            return;
        }

        String languageCode = normalizeLanguageCode(
                configManager.getLanguageFile()
        );

        saveBundledLanguageFile(languageFileName(languageCode));
    }

    /**
     * Example: "Lang_DE.yml" becomes "lang_de.yml", then "lang_de", then "de". Null or blank gives
     * "en" silently, while a value failing the pattern, such as "../x", gives "en" with a warning.
     */
    public String normalizeLanguageCode(String configuredValue) {
        if (configuredValue == null || configuredValue.isBlank()) {
            return DEFAULT_LANGUAGE_CODE;
        }

        String normalized =
                configuredValue.trim().toLowerCase(Locale.ROOT);

        if (normalized.endsWith(YAML_EXTENSION)) {
            normalized = normalized.substring(
                    0,
                    normalized.length() - YAML_EXTENSION.length()
            );
        }

        if (normalized.startsWith(LANGUAGE_FILE_PREFIX)) {
            normalized = normalized.substring(
                    LANGUAGE_FILE_PREFIX.length()
            );
        }

        if (!VALID_LANGUAGE_CODE.matcher(normalized).matches()) {
            getLogger().warning(
                    "Invalid language identifier '"
                            + configuredValue
                            + "'. Falling back to '"
                            + DEFAULT_LANGUAGE_CODE
                            + "'."
            );
            return DEFAULT_LANGUAGE_CODE;
        }

        return normalized;
    }

    /**
     * Normalizes again, so even a raw configured value yields a name that validateLanguageFileName
     * accepts.
     */
    private String languageFileName(String languageCode) {
        return LANGUAGE_FILE_PREFIX
                + normalizeLanguageCode(languageCode)
                + YAML_EXTENSION;
    }

    /**
     * Files go to the data folder's lang directory. An existing file only gets missing keys merged
     * in; otherwise the bundled resource is copied. The startsWith check confirms the resolved
     * path stays inside that directory, on top of the name validation.
     */
    private void saveBundledLanguageFile(String fileName) {
        String safeFileName = validateLanguageFileName(fileName);

        if (safeFileName == null) {
            return;
        }

        Path languageDirectory = getDataFolder()
                .toPath()
                .resolve(LANGUAGE_DIRECTORY_NAME)
                .toAbsolutePath()
                .normalize();

        try {
            Files.createDirectories(languageDirectory);
        } catch (IOException exception) {
            getLogger().log(
                    Level.WARNING,
                    "Could not create language directory: "
                            + languageDirectory,
                    exception
            );
            return;
        }

        Path outputPath = languageDirectory
                .resolve(safeFileName)
                .normalize();

        if (!outputPath.startsWith(languageDirectory)) {
            getLogger().warning(
                    "Rejected unsafe language file path: "
                            + fileName
            );
            return;
        }

        File outputFile = outputPath.toFile();

        // isFile is false for a directory of that name, so the copy below fails and is only
        // logged.
        if (outputFile.isFile()) {
            mergeLanguageDefaults(outputFile, safeFileName);
            return;
        }

        try (InputStream input = getLanguageResource(safeFileName)) {
            if (input == null) {
                getLogger().warning(
                        "Bundled language resource not found: "
                                + safeFileName
                );
                return;
            }

            // Files.copy without REPLACE_EXISTING throws if the file appeared meanwhile; that
            // IOException is logged.
            Files.copy(input, outputPath);
        } catch (IOException exception) {
            getLogger().log(
                    Level.WARNING,
                    "Failed to save language file: "
                            + safeFileName,
                    exception
            );
        }
    }

    /**
     * Adds only keys absent from the user's file, so existing values, including edited ones, are
     * never overwritten. getKeys(true) walks nested paths as well as top-level sections.
     */
    private void mergeLanguageDefaults(
            File targetFile,
            String resourceName
    ) {
        try (InputStream input =
                     getLanguageResource(resourceName)) {

            if (input == null) {
                return;
            }

            YamlConfiguration bundled =
                    YamlConfiguration.loadConfiguration(
                            new InputStreamReader(
                                    input,
                                    StandardCharsets.UTF_8
                            )
                    );

            YamlConfiguration existing =
                    YamlConfiguration.loadConfiguration(targetFile);

            boolean changed = false;

            for (String key : bundled.getKeys(true)) {
                if (existing.contains(key)) {
                    continue;
                }

                existing.set(key, bundled.get(key));
                changed = true;
            }

            // Saves only when something was added, leaving an up-to-date file untouched.
            if (changed) {
                existing.save(targetFile);
            }
        } catch (IOException exception) {
            getLogger().log(
                    Level.WARNING,
                    "Failed to merge language defaults for: "
                            + resourceName,
                    exception
            );
        }
    }

    /**
     * Looks at the jar root first, then under lang/; returns null if neither exists, and the
     * caller closes the stream.
     */
    private InputStream getLanguageResource(String fileName) {
        InputStream direct = getResource(fileName);

        if (direct != null) {
            return direct;
        }

        return getResource(LANGUAGE_DIRECTORY_NAME + "/" + fileName);
    }

    /**
     * Returns the lowercased name, or null with a warning. Example: "lang_en.yml" yields code "en"
     * and passes; "lang_.yml" yields an empty code and fails the pattern; "en.yml" lacks the
     * prefix.
     */
    private String validateLanguageFileName(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return null;
        }

        String normalized =
                fileName.trim().toLowerCase(Locale.ROOT);

        if (normalized.contains("/")
                || normalized.contains("\\")
                || normalized.contains("..")) {
            getLogger().warning(
                    "Rejected unsafe language file name: "
                            + fileName
            );
            return null;
        }

        if (!normalized.startsWith(LANGUAGE_FILE_PREFIX)
                || !normalized.endsWith(YAML_EXTENSION)) {
            getLogger().warning(
                    "Rejected invalid language file name: "
                            + fileName
            );
            return null;
        }

        String languageCode = normalized.substring(
                LANGUAGE_FILE_PREFIX.length(),
                normalized.length() - YAML_EXTENSION.length()
        );

        if (!VALID_LANGUAGE_CODE
                .matcher(languageCode)
                .matches()) {
            getLogger().warning(
                    "Rejected invalid language file name: "
                            + fileName
            );
            return null;
        }

        return normalized;
    }

    /**
     * Each log level only changes the accent colour placed before the "[Lifesteal] &r" prefix.
     */
    public void log(String message) {
        sendConsole("&7", message);
    }

    public void logInfo(String message) {
        sendConsole("&b", message);
    }

    public void logSuccess(String message) {
        sendConsole("&a", message);
    }

    public void logWarning(String message) {
        sendConsole("&e", message);
    }

    public void logError(String message) {
        sendConsole("&c", message);
    }

    /**
     * Null or blank messages are dropped. Example: logSuccess("x") sends "&a[Lifesteal] &rx"
     * through ColorUtils.color; a formatting or sending failure is logged instead of thrown.
     */
    private void sendConsole(String accent, String message) {
        if (message == null || message.isBlank()) {
            return;
        }

        try {
            Bukkit.getConsoleSender().sendMessage(
                    ColorUtils.color(
                            Objects.requireNonNullElse(accent, "")
                                    + "[Lifesteal] &r"
                                    + message
                    )
            );
        } catch (RuntimeException exception) {
            getLogger().log(
                    Level.WARNING,
                    "Failed to send a formatted console message.",
                    exception
            );
        }
    }

    /**
     * Null before onEnable starts and after onDisable finishes.
     */
    public static LifestealSMP getInstance() {
        return instance;
    }

    /**
     * These getters return null before their init step has run and after shutdownPlugin has nulled
     * the fields.
     */
    public ConfigManager getConfigManager() {
        return configManager;
    }

    public LangManager getLangManager() {
        return langManager;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public HeartManager getHeartManager() {
        return heartManager;
    }

    public BanManager getBanManager() {
        return banManager;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public AntiFarmManager getAntiFarmManager() {
        return antiFarmManager;
    }

    public LifestealAPI getAPI() {
        return api;
    }

    public RevengeThreadManager getRevengeThreadManager() {
        return revengeThreadManager;
    }

    public PlaceholderRegistrar getPlaceholderRegistrar() {
        return placeholderRegistrar;
    }
}
