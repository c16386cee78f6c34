// Stand-in for a Paper server (none can be had here): a console program that loads the plugin that
// plugin.yml on the classpath names and does the server's part for it, and no more.
package stubs.paper;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Console lines: join NAME [op] [PERMISSION...], chat NAME TEXT, as NAME COMMAND, tab COMMANDLINE,
 * leave NAME, stop; any other line is a console command. A permission word may be the last part of a
 * declared permission (bypass = velvara.bypass).
 */
public final class PaperConsole implements Server, PluginManager, BukkitScheduler {
    private record Registered(Listener listener, Method method, EventHandler handler) {}

    private final Path root;
    private final ExecutorService main = Executors.newSingleThreadExecutor(r -> new Thread(r, "Server thread"));
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "Scheduler thread");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Registered> handlers = new ArrayList<>();
    private final Map<String, Online> online = new ConcurrentHashMap<>();
    private final Set<String> whitelist = ConcurrentHashMap.newKeySet();
    private final CommandSender console = new CommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public void sendMessage(Component message) { say("[to CONSOLE] " + plain(message)); }
    };
    private JavaPlugin plugin;

    /** @param root the working directory; the plugin's data folder is root/plugins/NAME/. */
    public PaperConsole(Path root) {
        this.root = root;
    }

    public static void main(String[] args) throws Exception {
        PaperConsole server = new PaperConsole(Path.of(""));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.handle(line)) {
            // each line is handled on the main thread
        }
        server.stop();
    }

    /** Reads plugin.yml, creates the main class, registers its commands and enables it. */
    public void start() throws Exception {
        Bukkit.setServer(this);
        Map<String, String> top = new HashMap<>();
        String section = null;
        String permission = null;
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("no plugin.yml on the classpath");
            for (String raw : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\r?\\n")) {
                if (raw.isBlank() || raw.trim().startsWith("#")) continue;
                int indent = raw.length() - raw.stripLeading().length();
                String[] kv = raw.trim().split(":", 2);
                String key = kv[0].trim();
                String value = kv.length > 1 ? kv[1].trim().replaceAll("^['\"]|['\"]$", "") : "";
                if (indent == 0) {
                    section = key;
                    top.put(key, value);
                } else if (indent == 2 && "commands".equals(section)) {
                    commands.put(key.toLowerCase(), new PluginCommand(key));
                } else if (indent == 2 && "permissions".equals(section)) {
                    permission = key;
                    permissionDefaults.put(key, "op");
                } else if ("permissions".equals(section) && key.equals("default")) {
                    permissionDefaults.put(permission, value);
                }
            }
        }
        String name = top.get("name");
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                say("[" + r.getLevel() + "] [" + name + "] " + r.getMessage()
                        + (r.getThrown() == null ? "" : " (" + r.getThrown() + ")"));
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        plugin = (JavaPlugin) Class.forName(top.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, root.resolve("plugins").resolve(name).toFile(), logger, commands);
        onMain(() -> {
            say("Enabling " + name + " v" + top.get("version"));
            plugin.onEnable();
        });
        say("Done. Type 'stop' to stop the server.");
    }

    /** Handles one console line on the main thread, then lets the tasks it queued there run. */
    public boolean handle(String line) throws InterruptedException {
        String[] w = line.trim().split("\\s+");
        if (w[0].equalsIgnoreCase("stop")) return false;
        if (w[0].isEmpty()) return true;
        onMain(() -> {
            switch (w[0].toLowerCase()) {
                case "join" -> join(w[1], Arrays.asList(w).subList(2, w.length));
                case "chat" -> chat(player(w[1]), rest(w, 2));
                case "as" -> dispatchCommand(player(w[1]), rest(w, 2));
                case "tab" -> tab(line.replaceFirst("^\\s*\\S+\\s+", ""));
                case "leave" -> {
                    if (online.remove(w[1].toLowerCase()) != null) say(w[1] + " left the game");
                }
                default -> dispatchCommand(console, line.trim());
            }
        });
        return true;
    }

    public void stop() throws InterruptedException {
        onMain(() -> plugin.onDisable());
        main.shutdown();
        async.shutdownNow();
        say("Server stopped.");
    }

    private void join(String name, List<String> words) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // The pre-login event is fired on the main thread here and waited for, unlike Paper, which
        // fires it on a separate login thread.
        AsyncPlayerPreLoginEvent pre = callEvent(new AsyncPlayerPreLoginEvent(name, id));
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            say("[kick " + name + "] " + pre.getKickMessage());
            return;
        }
        Online player = new Online(name, id, words);
        online.put(name.toLowerCase(), player);
        say(name + " joined the game");
        callEvent(new PlayerJoinEvent(player));
    }

    private void chat(Online player, String text) {
        // Chat is fired on the main thread and, if not cancelled, sent as plain "<name> text" to
        // every online player, not through Paper's async chat thread and renderer.
        AsyncChatEvent event = callEvent(new AsyncChatEvent(player, Component.text(text)));
        if (event.isCancelled()) return;
        for (Online other : online.values()) other.sendMessage(Component.text("<" + player.getName() + "> " + text));
    }

    private void tab(String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase());
        List<String> options = command == null || command.getTabCompleter() == null ? List.of()
                : command.getTabCompleter().onTabComplete(console, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        say("Completions: " + String.join(", ", options));
    }

    private <T> T callEvent(T event) {
        for (Registered r : new ArrayList<>(handlers)) {
            if (!r.method().getParameterTypes()[0].isInstance(event)) continue;
            if (r.handler().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                r.method().invoke(r.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                say("Could not pass " + event.getClass().getSimpleName() + ": " + e.getCause());
            }
        }
        return event;
    }

    private void onMain(Runnable task) throws InterruptedException {
        try {
            main.submit(task).get();
            main.submit(() -> {}).get();
        } catch (ExecutionException e) {
            say("Error: " + e.getCause().getMessage());
        }
    }

    private Online player(String name) {
        Online player = online.get(name.toLowerCase());
        if (player == null) throw new IllegalArgumentException("not online: " + name);
        return player;
    }

    private static String rest(String[] words, int from) {
        return String.join(" ", Arrays.copyOfRange(words, from, words.length));
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private static void say(String text) {
        System.out.println(text);
    }

    // --- Server --------------------------------------------------------------------------

    @Override public PluginManager getPluginManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public CommandSender getConsoleSender() { return console; }
    /**
     * Gives a copied list, unlike Bukkit, which returns a live unmodifiable view of the online
     * players.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    @Override public Player getPlayerExact(String name) { return online.get(name.toLowerCase()); }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        // A command that plugin.yml does not declare is only printed and not run, so built-in
        // commands such as whitelist or kick do nothing here, unlike on Paper.
        if (command == null || command.getExecutor() == null) {
            say(sender.getName() + " ran: " + String.join(" ", parts));
            return false;
        }
        // A false result is passed back without showing the command's usage message, which Bukkit
        // sends to the sender.
        return command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        return new OfflinePlayer() {
            @Override public boolean isWhitelisted() { return whitelist.contains(name.toLowerCase()); }
            @Override public void setWhitelisted(boolean value) {
                if (value ? whitelist.add(name.toLowerCase()) : whitelist.remove(name.toLowerCase())) {
                    say((value ? "Added " : "Removed ") + name + (value ? " to" : " from") + " the whitelist");
                }
            }
        };
    }

    @Override
    public int broadcast(Component message) {
        online.values().forEach(p -> p.sendMessage(message));
        console.sendMessage(message);
        return online.size();
    }

    // --- PluginManager -------------------------------------------------------------------

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1) handlers.add(new Registered(listener, method, handler));
        }
        handlers.sort(Comparator.comparing(r -> r.handler().priority()));
    }

    @Override
    public void disablePlugin(Plugin owner) {
        // Only the event handlers are dropped; Paper would also call onDisable, cancel the
        // plugin's tasks and unregister its commands, none of which happens here.
        handlers.clear();
        say("Disabled " + owner.getName());
    }

    // --- BukkitScheduler (20 ticks a second) ---------------------------------------------

    @Override
    public BukkitTask runTask(Plugin owner, Runnable task) {
        Future<?> f = main.submit(guard(task));
        return () -> f.cancel(false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin owner, Runnable task) {
        Future<?> f = async.submit(guard(task));
        return () -> f.cancel(false);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin owner, Runnable task, long delay, long period) {
        // Ticks become wall-clock milliseconds at 50 ms a tick, so a delay of 20 runs after 1000
        // ms whatever the load, where Paper counts real server ticks.
        Future<?> f = async.scheduleAtFixedRate(guard(task), delay * 50, period * 50, TimeUnit.MILLISECONDS);
        return () -> f.cancel(false);
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin owner, Callable<T> task) {
        return main.submit(task);
    }

    private static Runnable guard(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                say("Task failed: " + e);
            }
        };
    }

    // --- Players -------------------------------------------------------------------------

    private final class Online implements Player {
        private final String name;
        private final UUID id;
        private final List<String> words;

        Online(String name, UUID id, List<String> words) {
            this.name = name;
            this.id = id;
            this.words = words;
        }

        @Override public String getName() { return name; }
        @Override public UUID getUniqueId() { return id; }
        @Override public void sendMessage(Component message) { say("[to " + name + "] " + plain(message)); }
        @Override public boolean isWhitelisted() { return getOfflinePlayer(name).isWhitelisted(); }
        @Override public void setWhitelisted(boolean value) { getOfflinePlayer(name).setWhitelisted(value); }

        @Override
        public boolean hasPermission(String permission) {
            // A permission that plugin.yml does not declare defaults to false here even for an op,
            // whereas Bukkit grants undeclared permissions to ops.
            String def = permissionDefaults.getOrDefault(permission, "false");
            return def.equals("true") || (def.equals("op") && words.contains("op"))
                    || words.stream().anyMatch(w -> permission.equals(w) || permission.endsWith("." + w));
        }

        @Override
        public void kick(Component reason) {
            if (online.remove(name.toLowerCase(), this)) say("[kick " + name + "] " + plain(reason));
        }
    }
}
