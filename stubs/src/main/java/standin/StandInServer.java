// Stand-in server: the Server, PluginManager and scheduler behind org.bukkit.Bukkit; loads one plug-in (plus a PlaceholderAPI stand-in) and runs console lines.
package standin;

import java.io.*;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.*;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.inventory.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.*;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    final Path work;
    private final PrintStream out;
    private final List<String> lines = new ArrayList<>();
    private final Thread primary = Thread.currentThread();
    final Entities.WorldImpl world = new Entities.WorldImpl(this, "world");
    final Map<String, StandInPlayer> players = new LinkedHashMap<>(); // every player seen, by lower-case name
    final Map<String, String> userCache = new LinkedHashMap<>(); // lower-case name -> name, as in usercache.txt
    final Map<String, PluginCommand> commandMap = new HashMap<>(); // names, aliases and "plugin:label"s
    final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final List<PluginInfo> plugins = new ArrayList<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private volatile List<Registration> handlers = List.of();
    private final List<Task> tasks = new ArrayList<>();
    private final Verbs verbs = new Verbs(this);
    private volatile long tick;
    private int nextTaskId = 1;
    private boolean stopped;
    final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public void sendMessage(String message) { print("", message); }
        @Override public boolean hasPermission(String name) { return true; }
        @Override public boolean isOp() { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };

    private StandInServer(Path work, PrintStream out) {
        this.work = work;
        this.out = out;
    }

    /** Tests: loads the plug-in whose plugin.yml is on the context class path and enables it. */
    public static StandInServer start(Path workDir, boolean withPlaceholderApi) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return boot(workDir, withPlaceholderApi, System.out, loader, loader::getResource);
    }

    /** Main: loads the plug-in jar with its own class loader. */
    public static StandInServer start(Path workDir, File pluginJar, boolean withPlaceholderApi, PrintStream out) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {pluginJar.toURI().toURL()}, StandInServer.class.getClassLoader());
            return boot(workDir, withPlaceholderApi, out, loader, loader::findResource);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static StandInServer boot(Path workDir, boolean papi, PrintStream out, ClassLoader loader, Function<String, URL> resources) {
        StandInServer server = new StandInServer(workDir.toAbsolutePath(), out);
        Bukkit.setServer(server);
        try {
            Path cache = server.work.resolve("usercache.txt");
            if (Files.exists(cache)) {
                for (String l : Files.readAllLines(cache)) if (l.contains(" ")) server.userCache.put(l.substring(l.indexOf(' ') + 1).toLowerCase(Locale.ROOT), l.substring(l.indexOf(' ') + 1));
            }
            URL yml = resources.apply("plugin.yml");
            if (yml == null) throw new IllegalStateException("No plugin.yml found");
            Map<String, Object> description;
            try (InputStream in = yml.openStream()) {
                description = new Yaml().load(in);
            }
            if (papi) server.load(Map.of("name", "PlaceholderAPI", "version", "2.11.6"), n -> null, Papi::new);
            String main = String.valueOf(description.get("main"));
            server.load(description, resources, () -> (Plugin) Class.forName(main, true, loader).getDeclaredConstructor().newInstance());
        } catch (Exception e) {
            Bukkit.setServer(null);
            throw new IllegalStateException("Could not load the plug-in", e);
        }
        for (PluginInfo info : new ArrayList<>(server.plugins)) server.enable(info);
        return server;
    }

    /** Runs one console line on the calling (primary) thread, then one tick; returns the lines it printed. */
    public List<String> run(String consoleLine) {
        int from = output().size();
        verbs.exec(consoleLine);
        if (!stopped) tick();
        List<String> all = output();
        return all.subList(from, all.size());
    }

    public List<String> output() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    public Plugin plugin() { return plugins.get(plugins.size() - 1).plugin; }

    public Player player(String name) { return getPlayerExact(name); }

    public boolean isStopped() { return stopped; }

    /** Disables the plug-ins (last loaded first); players go offline without events. */
    public void stop() {
        if (stopped) return;
        for (int i = plugins.size() - 1; i >= 0; i--) disablePlugin(plugins.get(i).plugin);
        players.values().forEach(p -> p.online = false);
        stopped = true;
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
    }

    // ---------------------------------------------------------------- output

    /** Prints each line of text after the prefix, colour codes stripped. */
    void print(String prefix, String text) {
        for (String l : String.valueOf(text).split("\n", -1)) print(prefix + l);
    }

    void print(String line) {
        String clean = ChatColor.stripColor(line);
        synchronized (lines) {
            lines.add(clean);
            out.println(clean);
        }
    }

    void printTrace(String message, Throwable t) {
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        print("", message + "\n" + trace.toString().stripTrailing());
    }

    /** A plug-in logger printing "[Name] LEVEL: message" and the stack trace of an attached throwable. */
    private Logger logger(String name) {
        Logger logger = new Logger(name, null) { };
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String text = "[" + name + "] " + r.getLevel().getName() + ": " + new SimpleFormatter().formatMessage(r);
                if (r.getThrown() != null) printTrace(text, r.getThrown());
                else print(text);
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
        return logger;
    }

    // ---------------------------------------------------------------- plug-ins

    /** What a JavaPlugin gets from the server; the JavaPlugin constructor claims it. */
    public static final class PluginInfo {
        private static final ThreadLocal<PluginInfo> PENDING = new ThreadLocal<>();
        public final StandInServer server;
        public final String name, version;
        public final PluginDescriptionFile description;
        public final File dataFolder;
        public final Logger logger;
        public final Function<String, URL> resources;
        public final Map<String, PluginCommand> commands = new LinkedHashMap<>();
        public volatile boolean enabled;
        Plugin plugin;

        private PluginInfo(StandInServer server, Map<String, Object> yml, Function<String, URL> resources) {
            this.server = server;
            this.name = String.valueOf(yml.get("name"));
            this.version = String.valueOf(yml.get("version"));
            // The description gets only name and version; main, authors, depend and the other
            // plugin.yml fields are not passed to it, unlike Spigot's full PluginDescriptionFile.
            this.description = new PluginDescriptionFile(name, version);
            this.dataFolder = server.work.resolve("plugins").resolve(name).toFile();
            this.logger = server.logger(name);
            this.resources = resources;
        }

        public static PluginInfo claim() {
            PluginInfo info = PENDING.get();
            if (info == null) throw new IllegalStateException("A JavaPlugin can only be created by the server");
            PENDING.remove();
            return info;
        }
    }

    /** The PlaceholderAPI stand-in plug-in, holding the registered expansions by identifier. */
    public static final class Papi extends JavaPlugin {
        public final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

        /** The enabled PlaceholderAPI of the running server, or null. */
        public static Papi running() {
            return Bukkit.getServer() instanceof StandInServer s && s.getPlugin("PlaceholderAPI") instanceof Papi p && p.isEnabled() ? p : null;
        }

        @Override public void onDisable() { expansions.clear(); }
    }

    /** Creates the plug-in and registers its plugin.yml commands (with aliases and "name:label") and permission defaults. */
    @SuppressWarnings("unchecked")
    private void load(Map<String, Object> yml, Function<String, URL> resources, Callable<Plugin> create) throws Exception {
        PluginInfo info = new PluginInfo(this, yml, resources);
        PluginInfo.PENDING.set(info);
        try {
            info.plugin = create.call();
        } finally {
            PluginInfo.PENDING.remove();
        }
        String namespace = info.name.toLowerCase(Locale.ROOT) + ":";
        ((Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of())).forEach((name, spec) -> {
            Map<String, Object> s = spec == null ? Map.of() : spec;
            PluginCommand c = new PluginCommand(name, info.plugin);
            c.setDescription((String) s.get("description"));
            c.setUsage((String) s.getOrDefault("usage", "/" + name));
            Object aliases = s.getOrDefault("aliases", List.of());
            c.setAliases(aliases instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of(String.valueOf(aliases)));
            c.setPermission((String) s.get("permission"));
            info.commands.put(name.toLowerCase(Locale.ROOT), c);
            List<String> labels = new ArrayList<>(c.getAliases());
            labels.add(name);
            for (String label : labels) {
                commandMap.putIfAbsent(label.toLowerCase(Locale.ROOT), c);
                commandMap.put(namespace + label.toLowerCase(Locale.ROOT), c);
            }
        });
        ((Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of())).forEach((node, spec) -> {
            if (spec != null && spec.get("default") != null) permissionDefaults.put(node.toLowerCase(Locale.ROOT), String.valueOf(spec.get("default")).toLowerCase(Locale.ROOT));
        });
        plugins.add(info);
        info.plugin.onLoad();
    }

    /** The plugin.yml default of a permission (true, false, op, not op); undefined ones are for operators. */
    boolean permissionDefault(String node, boolean op) {
        return switch (permissionDefaults.getOrDefault(node.toLowerCase(Locale.ROOT), "op")) {
            case "true" -> true;
            case "false" -> false;
            // Only these spellings mean not op, and any other value gives op; Spigot also accepts
            // forms such as "!operator" and "notadmin" as not op.
            case "not op", "notop", "!op" -> !op;
            default -> op;
        };
    }

    private void enable(PluginInfo info) {
        info.logger.info("Enabling " + info.description.getName() + " v" + info.version);
        // No PluginEnableEvent is fired here, unlike Spigot.
        info.enabled = true;
        try {
            info.plugin.onEnable();
        } catch (Throwable t) {
            info.logger.log(Level.SEVERE, "Error occurred while enabling " + info.name + " v" + info.version + " (Is it up to date?)", t);
            disablePlugin(info.plugin);
        }
    }

    /** Calls onDisable, then cancels the plug-in's tasks and unregisters its listeners. */
    @Override
    public void disablePlugin(Plugin plugin) {
        PluginInfo info = plugins.stream().filter(i -> i.plugin == plugin).findFirst().orElse(null);
        if (info == null || !info.enabled) return;
        info.logger.info("Disabling " + info.name + " v" + info.version);
        // No PluginDisableEvent is fired here, unlike Spigot.
        info.enabled = false;
        try {
            plugin.onDisable();
        } catch (Throwable t) {
            info.logger.log(Level.SEVERE, "Error occurred while disabling " + info.name + " v" + info.version, t);
        }
        synchronized (tasks) {
            tasks.forEach(t -> {
                if (t.owner == plugin) t.cancel();
            });
        }
        unregisterListeners(plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(i -> i.name.equalsIgnoreCase(name)).map(i -> i.plugin).findFirst().orElse(null);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    // ---------------------------------------------------------------- events

    private record Registration(Plugin plugin, Listener listener, Method method, Class<?> type, EventPriority priority, boolean ignoreCancelled) {
    }

    /** Registers every @EventHandler method with one Event parameter, public or not, inherited or not. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Throws IllegalStateException where Spigot throws IllegalPluginAccessException, so a
        // catch for that type does not match here.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        List<Registration> all = new ArrayList<>(handlers);
        for (Method m : methods) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                plugin.getLogger().severe("Invalid EventHandler method signature \"" + m + "\"");
                continue;
            }
            m.setAccessible(true);
            all.add(new Registration(plugin, listener, m, m.getParameterTypes()[0], h.priority(), h.ignoreCancelled()));
        }
        all.sort(Comparator.comparing(Registration::priority));
        handlers = List.copyOf(all);
    }

    public void unregisterListeners(Plugin plugin) {
        handlers = handlers.stream().filter(r -> r.plugin != plugin).toList();
    }

    /** Calls the handlers from LOWEST to MONITOR; a failing handler is logged and the others still run. */
    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() == isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered " + (event.isAsynchronous() ? "asynchronously." : "synchronously."));
        }
        for (Registration r : handlers) {
            if (!r.type.isInstance(event) || r.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                r.method.invoke(r.listener, event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                printTrace("[Server] SEVERE: Could not pass event " + event.getEventName() + " to " + r.plugin.getName(), e instanceof InvocationTargetException i ? i.getCause() : e);
            }
        }
    }

    // ---------------------------------------------------------------- scheduler

    private final class Task implements BukkitTask {
        final int id = nextTaskId++;
        final Plugin owner;
        final Runnable body;
        final long period;
        long next;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.period = period;
            this.next = tick + Math.max(1, delay);
        }

        @Override public int getTaskId() { return id; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }

    private BukkitTask schedule(Plugin plugin, Runnable body, long delay, long period) {
        // Throws IllegalStateException where Spigot throws IllegalPluginAccessException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        synchronized (tasks) {
            Task t = new Task(plugin, body, delay, period);
            tasks.add(t);
            return t;
        }
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, 0); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, 0); }
    /**
     * A period below 1 becomes 1, so a negative period repeats every tick here, where Spigot runs
     * a task with a negative period only once.
     */
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, Math.max(1, period)); }

    long currentTick() { return tick; }

    /** Advances one tick (50 ms of game time) and runs the tasks due, oldest first. */
    public void tick() {
        tick++;
        List<Task> due;
        synchronized (tasks) {
            tasks.removeIf(t -> t.cancelled);
            due = tasks.stream().filter(t -> t.next <= tick).sorted(Comparator.comparingLong((Task t) -> t.next).thenComparingInt(t -> t.id)).toList();
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.period > 0) t.next = tick + t.period;
            else t.cancelled = true;
            try {
                t.body.run();
            } catch (Throwable e) {
                printTrace("[Server] WARNING: Task #" + t.id + " for " + t.owner.getName() + " generated an exception", e);
            }
        }
    }

    // ---------------------------------------------------------------- Server

    @Override public PluginManager getPluginManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == primary; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return players.values().stream().filter(p -> p.online).toList(); }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.online && p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        StandInPlayer p = players.get(name.toLowerCase(Locale.ROOT));
        return p != null && p.online ? p : null;
    }

    /** The exact name, else the first online player whose name starts with it. */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        // Takes the first prefix match in join order, where Spigot picks the online name closest
        // in length to the given prefix.
        return exact != null ? exact : players.values().stream()
                .filter(p -> p.online && p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))).findFirst().orElse(null);
    }

    private record Offline(StandInServer server, UUID getUniqueId, String getName, boolean hasPlayedBefore) implements OfflinePlayer {
        @Override public Player getPlayer() { return server.getPlayer(getUniqueId); }
        @Override public boolean isOnline() { return getPlayer() != null; }
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        String known = userCache.get(name.toLowerCase(Locale.ROOT));
        return online != null ? online : new Offline(this, StandInPlayer.offlineId(known == null ? name : known), known == null ? name : known, known != null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        if (online != null) return online;
        String name = userCache.values().stream().filter(n -> StandInPlayer.offlineId(n).equals(id)).findFirst().orElse(null);
        return new Offline(this, id, name, name != null);
    }

    /** Remembers a player's name in usercache.txt. */
    void remember(StandInPlayer p) {
        if (userCache.put(p.getName().toLowerCase(Locale.ROOT), p.getName()) != null) return;
        try {
            Files.createDirectories(work);
            Files.writeString(work.resolve("usercache.txt"), p.getUniqueId() + " " + p.getName() + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            printTrace("Could not write usercache.txt", e);
        }
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9 between 9 and 54 slots (got " + size + ")");
        return new Inventories.Inv(size, owner, title);
    }

    /** Keeps a shaped recipe by key; false for a key already taken. */
    @Override
    public boolean addRecipe(Recipe recipe) {
        // Anything but a ShapedRecipe fails this cast with ClassCastException, where Spigot also
        // accepts shapeless, furnace and other recipe types.
        return recipes.putIfAbsent(((ShapedRecipe) recipe).getKey(), recipe) == null;
    }

    @Override public boolean removeRecipe(NamespacedKey key) { return recipes.remove(key) != null; }
    @Override public Recipe getRecipe(NamespacedKey key) { return recipes.get(key); }
}
