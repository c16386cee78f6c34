// Stand-in for a Velocity proxy (none can be had here): a console program that creates the Velvara
// Gatekeeper plugin with Guice, posts the proxy's events to it and routes players, and no more.
package stubs.velocity;

import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Arguments: the backend server names, the first being the default initial server. Console lines:
 * login NAME [PERMISSION...], chat NAME TEXT, quit NAME, stop. A permission word may be the last
 * part of a permission (bypass = velvara.bypass).
 */
public final class VelocityConsole implements ProxyServer, Scheduler, CommandManager {
    public static final String PLUGIN_CLASS = "info.velvara.mc.velocity.VelvaraVelocityPlugin";

    private record Subscriber(Object listener, Method method, Subscribe subscribe) {}

    private record Backend(String getName) implements RegisteredServer {}

    private final Path root;
    private final Map<String, RegisteredServer> servers = new LinkedHashMap<>();
    private final Map<String, Connected> players = new ConcurrentHashMap<>();
    private final List<Subscriber> subscribers = new ArrayList<>();
    private final ScheduledExecutorService timers = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "velocity-scheduler");
        t.setDaemon(true);
        return t;
    });
    private final ConsoleCommandSource console = new ConsoleCommandSource() {
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public void sendMessage(Component message) { say("[to CONSOLE] " + render(message)); }
    };

    /** @param root the working directory; the plugin's data folder is root/plugins/ID/. */
    public VelocityConsole(Path root, String... serverNames) {
        this.root = root;
        for (String name : serverNames) servers.put(name.toLowerCase(), new Backend(name));
    }

    public static void main(String[] args) throws Exception {
        VelocityConsole proxy = new VelocityConsole(Path.of(""), args);
        proxy.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && proxy.handle(line)) {
            // each line is handled in turn
        }
        proxy.stop();
    }

    /** Creates the plugin as its @Inject constructor asks and posts ProxyInitializeEvent. */
    public void start() throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        Class<?> type = Class.forName(PLUGIN_CLASS);
        String id = type.getAnnotation(Plugin.class).id();
        Logger logger = LoggerFactory.getLogger(id);
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(logger);
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(root.resolve("plugins").resolve(id));
        }).getInstance(type);
        // Only the plugin object's public @Subscribe methods with one parameter are found; this
        // ProxyServer offers no event manager, so other listener objects are never called, unlike
        // Velocity, where plugins register them.
        for (Method method : type.getMethods()) {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            if (subscribe != null && method.getParameterCount() == 1) subscribers.add(new Subscriber(plugin, method, subscribe));
        }
        subscribers.sort(Comparator.comparing(s -> s.subscribe().order()));
        say("Loaded plugin " + id + ", servers: " + String.join(", ", servers.keySet()));
        post(new ProxyInitializeEvent());
        say("Done. Type 'stop' to stop the proxy.");
    }

    public boolean handle(String line) {
        String[] w = line.trim().split("\\s+");
        switch (w[0].toLowerCase()) {
            case "" -> { }
            case "stop" -> { return false; }
            case "login" -> login(w[1], Arrays.asList(w).subList(2, w.length));
            case "chat" -> chat(w[1], String.join(" ", Arrays.copyOfRange(w, 2, w.length)));
            case "quit" -> {
                Connected player = players.get(w[1].toLowerCase());
                if (player != null) player.disconnect(Component.text("Verbinding verbroken"));
            }
            default -> say("Unknown command: " + w[0]);
        }
        return true;
    }

    public void stop() {
        post(new ProxyShutdownEvent());
        timers.shutdownNow();
        say("Proxy stopped.");
    }

    private void login(String name, List<String> permissions) {
        Connected player = new Connected(name,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), permissions);
        LoginEvent login = post(new LoginEvent(player));
        if (!login.getResult().isAllowed()) {
            say("[refused " + name + "] " + render(login.getResult().getReasonComponent().orElse(Component.empty())));
            return;
        }
        players.put(name.toLowerCase(), player);
        RegisteredServer first = servers.values().stream().findFirst().orElse(null);
        RegisteredServer target = post(new PlayerChooseInitialServerEvent(player, first)).getInitialServer().orElse(null);
        if (target == null) {
            player.disconnect(Component.text("Geen server beschikbaar"));
            return;
        }
        say(name + " connected to " + target.getName());
        post(new ServerConnectedEvent(player, target));
    }

    private void chat(String name, String text) {
        Connected player = players.get(name.toLowerCase());
        if (player == null) {
            say("Not online: " + name);
            return;
        }
        // An allowed message is shown here to every logged-in player, while Velocity passes chat
        // on to the player's backend server.
        if (post(new PlayerChatEvent(player, text)).getResult().isAllowed()) {
            for (Connected other : players.values()) other.sendMessage(Component.text("<" + name + "> " + text));
        }
    }

    /**
     * Calls each matching subscriber in PostOrder order on the calling thread and returns once all
     * have run; Velocity fires events asynchronously and hands back a future instead. A subscriber
     * that throws is reported, and the rest still run.
     */
    private synchronized <T> T post(T event) {
        for (Subscriber s : subscribers) {
            if (!s.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                s.method().invoke(s.listener(), event);
            } catch (ReflectiveOperationException e) {
                say("Could not pass " + event.getClass().getSimpleName() + ": " + e.getCause());
            }
        }
        return event;
    }

    /** Plain text, with each click url after its text. */
    private static String render(Component component) {
        StringBuilder text = new StringBuilder(PlainTextComponentSerializer.plainText().serialize(component));
        clicks(component, text);
        return text.toString();
    }

    private static void clicks(Component component, StringBuilder text) {
        if (component.clickEvent() != null) text.append(" [klik: ").append(component.clickEvent().value()).append(']');
        component.children().forEach(child -> clicks(child, text));
    }

    private static void say(String text) {
        System.out.println(text);
    }

    // --- ProxyServer ---------------------------------------------------------------------

    @Override public Scheduler getScheduler() { return this; }
    @Override public Optional<RegisteredServer> getServer(String name) { return Optional.ofNullable(servers.get(name.toLowerCase())); }
    @Override public Collection<Player> getAllPlayers() { return List.copyOf(players.values()); }
    @Override public CommandManager getCommandManager() { return this; }
    @Override public ConsoleCommandSource getConsoleCommandSource() { return console; }

    @Override
    public CompletableFuture<Boolean> executeAsync(CommandSource source, String commandLine) {
        say((source == console ? "CONSOLE" : "player") + " ran: " + commandLine);
        return CompletableFuture.completedFuture(true);
    }

    @Override
    public TaskBuilder buildTask(Object plugin, Runnable task) {
        return new TaskBuilder() {
            private Duration delay = Duration.ZERO;
            private Duration repeat = Duration.ZERO;

            @Override public TaskBuilder delay(Duration value) { delay = value; return this; }
            @Override public TaskBuilder repeat(Duration value) { repeat = value; return this; }

            @Override
            public void schedule() {
                Runnable guarded = () -> {
                    try {
                        task.run();
                    } catch (RuntimeException e) {
                        say("Task failed: " + e);
                    }
                };
                if (repeat.isZero()) timers.schedule(guarded, delay.toMillis(), TimeUnit.MILLISECONDS);
                else timers.scheduleAtFixedRate(guarded, delay.toMillis(), repeat.toMillis(), TimeUnit.MILLISECONDS);
            }
        };
    }

    // --- Players -------------------------------------------------------------------------

    private final class Connected implements Player {
        private final String name;
        private final UUID id;
        private final List<String> permissions;

        Connected(String name, UUID id, List<String> permissions) {
            this.name = name;
            this.id = id;
            this.permissions = permissions;
        }

        @Override public String getUsername() { return name; }
        @Override public UUID getUniqueId() { return id; }
        @Override public void sendMessage(Component message) { say("[to " + name + "] " + render(message)); }

        @Override
        public boolean hasPermission(String permission) {
            // A permission word grants an exact match or any permission ending in a dot plus that
            // word, so bypass grants velvara.bypass; Velocity asks the player's permission
            // function instead.
            return permissions.stream().anyMatch(w -> permission.equals(w) || permission.endsWith("." + w));
        }

        @Override
        public void disconnect(Component reason) {
            // Disconnects at once and posts DisconnectEvent only while this player object is still
            // registered, so a second call, or a call on an object replaced by a later login under
            // the same name, does nothing.
            if (players.remove(name.toLowerCase(), this)) {
                say("[disconnect " + name + "] " + render(reason));
                post(new DisconnectEvent(this));
            }
        }
    }
}
