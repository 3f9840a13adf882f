// Stand-in for the Velocity proxy, not Velocity itself: it loads the plugin that velocity-plugin.json on the
// classpath names, as Velocity does, and lets players type on standard input, one action a line:
//   join <name> [server]   <name> /<command> [args...]   <name> <chat text>   console /<command> [args...]   quit <name>
// What a player or the console receives is printed as plain text, "[<receiver>] <text>" a line.
package com.example.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.CommandManager;
import com.velocitypowered.api.proxy.ConnectionRequestBuilder;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.Scheduler;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInProxy implements ProxyServer, Scheduler {
    // Each scheduled task, with its repeat period in milliseconds (0 for a task that runs once and then leaves).
    public final Map<Runnable, Long> tasks = new ConcurrentHashMap<>();

    private final PrintStream out;
    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();
    private final List<Method> listeners = new ArrayList<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, RegisteredServer> servers = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private Object plugin;
    private final CommandSource console = new CommandSource() {
        @Override
        public void sendMessage(Component message) {
            print("console", message);
        }
    };

    public StandInProxy(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(System.out);
        proxy.load();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            proxy.type(line);
        }
        proxy.timer.shutdownNow();
    }

    // Constructs the plugin through Guice, registers it for its @Subscribe methods and fires ProxyInitializeEvent.
    public void load() throws IOException, ClassNotFoundException {
        JsonObject description;
        try (Reader reader = new InputStreamReader(getClass().getResourceAsStream("/velocity-plugin.json"), UTF_8)) {
            description = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String id = description.get("id").getAsString();
        plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(Path.of("plugins", id));
        }).getInstance(Class.forName(description.get("main").getAsString()));
        for (Method method : plugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class)) {
                listeners.add(method);
            }
        }
        fire(new ProxyInitializeEvent());
    }

    // One console line, as described at the top of this file.
    public synchronized void type(String line) {
        String[] words = line.trim().split(" ", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        if (words[0].equals("join") && !rest.isEmpty()) {
            String[] join = rest.split(" +");
            StandInPlayer player = new StandInPlayer(join[0]);
            players.put(join[0].toLowerCase(), player);
            player.connect(server(join.length > 1 ? join[1] : "lobby"));
        } else if (words[0].equals("quit") && players.containsKey(rest.toLowerCase())) {
            fire(new DisconnectEvent(players.remove(rest.toLowerCase())));
        } else if (words[0].equals("console") && rest.startsWith("/")) {
            command(console, rest.substring(1));
        } else if (players.containsKey(words[0].toLowerCase()) && !rest.isEmpty()) {
            StandInPlayer player = players.get(words[0].toLowerCase());
            if (rest.startsWith("/")) {
                command(player, rest.substring(1));
            } else {
                chat(player, rest);
            }
        } else {
            out.println("* not understood: " + line);
        }
    }

    // Runs every scheduled task now instead of at its time; a task that runs once then leaves.
    public void runTasks() {
        tasks.keySet().forEach(this::run);
    }

    private void command(CommandSource source, String text) {
        String[] words = text.trim().split(" +", 2);
        SimpleCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            out.println("* unknown command: /" + words[0]);
            return;
        }
        String[] arguments = words.length > 1 ? words[1].split(" +") : new String[0];
        command.execute(new Invocation(source, arguments));
    }

    // As the game server's chat would show it, to every player on the same server, unless a listener denied it.
    private void chat(StandInPlayer player, String text) {
        PlayerChatEvent event = new PlayerChatEvent(player, text);
        fire(event);
        if (event.getResult().isAllowed()) {
            for (StandInPlayer receiver : players.values()) {
                if (receiver.server == player.server) {
                    receiver.sendMessage(Component.text("<" + player.name + "> " + text));
                }
            }
        }
    }

    /**
     * Listeners run at once on the calling thread, in getMethods order; Velocity fires events
     * asynchronously and orders handlers by their PostOrder.
     */
    private void fire(Object event) {
        for (Method listener : listeners) {
            if (listener.getParameterTypes()[0].isInstance(event)) {
                try {
                    listener.invoke(plugin, event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private synchronized void run(Runnable task) {
        if (tasks.getOrDefault(task, 0L) > 0 || tasks.remove(task) != null) {
            task.run();
        }
    }

    private RegisteredServer server(String name) {
        return servers.computeIfAbsent(name, key -> {
            ServerInfo info = new ServerInfo(key);
            return () -> info;
        });
    }

    protected void print(String receiver, Component message) {
        for (String line : PlainTextComponentSerializer.plainText().serialize(message).split("\n", -1)) {
            out.println("[" + receiver + "] " + line);
        }
    }

    @Override
    public CommandManager getCommandManager() {
        return commands::put;
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    @Override
    public TaskBuilder buildTask(Object plugin, Runnable task) {
        return new TaskBuilder() {
            private long delay;
            private long repeat;

            @Override
            public TaskBuilder delay(long time, TimeUnit unit) {
                delay = unit.toMillis(time);
                return this;
            }

            @Override
            public TaskBuilder repeat(long time, TimeUnit unit) {
                repeat = unit.toMillis(time);
                return this;
            }

            @Override
            public void schedule() {
                tasks.put(task, repeat);
                if (repeat > 0) {
                    timer.scheduleAtFixedRate(() -> run(task), delay, repeat, TimeUnit.MILLISECONDS);
                } else {
                    timer.schedule(() -> run(task), delay, TimeUnit.MILLISECONDS);
                }
            }
        };
    }

    @Override
    public Optional<Player> getPlayer(UUID uuid) {
        return players.values().stream().filter(player -> player.id.equals(uuid)).findFirst().map(Player.class::cast);
    }

    @Override
    public Optional<Player> getPlayer(String username) {
        return Optional.ofNullable(players.get(username.toLowerCase()));
    }

    private record Invocation(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {
    }

    private class StandInPlayer implements Player {
        private final UUID id;
        private final String name;
        private RegisteredServer server;

        // The same name always gets the same UUID, as on a proxy in offline mode.
        StandInPlayer(String name) {
            this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8));
            this.name = name;
        }

        void connect(RegisteredServer target) {
            server = target;
            out.println("* " + name + " connected to " + target.getServerInfo().getName());
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public Optional<ServerConnection> getCurrentServer() {
            // Always present here, as a player is connected on joining; Velocity returns an empty
            // Optional while a player is on no backend server.
            RegisteredServer current = server;
            return Optional.of(() -> current);
        }

        @Override
        public ConnectionRequestBuilder createConnectionRequest(RegisteredServer target) {
            // Firing the request moves the player at once, on the calling thread, and cannot fail;
            // in Velocity the connection is made asynchronously and may be refused.
            return () -> connect(target);
        }

        @Override
        public void sendMessage(Component message) {
            print(name, message);
        }
    }
}
