// Stand-in for a Minecraft server, not a real one: loads each plug-in jar in plugins/, reads
// typed lines (see the README) and prints what players receive and what plug-ins log.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInServer implements Server, BukkitScheduler {

    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final CommandSender console;

    public StandInServer(PrintStream out) {
        this.out = out;
        this.console = new CommandSender() {
            @Override
            public void sendMessage(String message) {
                out.println("[console] " + message);
            }

            @Override
            public boolean hasPermission(String permission) {
                return true;
            }

            @Override
            public String getName() {
                return "CONSOLE";
            }
        };
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(System.out);
        File folder = new File("plugins");
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()), folder);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && server.handle(line)) {
        }
    }

    // Loads the plug-in whose plugin.yml the class loader holds, with its data folder in pluginsFolder.
    public void load(ClassLoader loader, File pluginsFolder) throws ReflectiveOperationException {
        PluginDescriptionFile description = new PluginDescriptionFile(loader.getResourceAsStream("plugin.yml"));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        Logger logger = new Logger(description.getName(), null) {
            @Override
            public void log(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + getName() + "] " + record.getMessage());
            }
        };
        plugin.init(this, description, new File(pluginsFolder, description.getName()), logger);
        plugins.add(plugin);
        plugin.setEnabled(true);
    }

    // Runs one typed line, then a tick, which runs the tasks that runTask queued. False after stop.
    public boolean handle(String line) {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        try {
            switch (words[0]) {
                case "stop" -> {
                    plugins.forEach(plugin -> plugin.setEnabled(false));
                    return false;
                }
                case "join" -> {
                    String[] names = rest.split(" ");
                    Player player = new Player(names[0], new HashSet<>(Arrays.asList(names).subList(1, names.length)), out);
                    players.put(names[0], player);
                    pluginManager.callEvent(new PlayerJoinEvent(player));
                }
                case "console" -> dispatch(console, rest.startsWith("/") ? rest.substring(1) : rest);
                case "tab" -> {
                    String[] parts = rest.split(" ", 2);
                    String[] args = parts[1].substring(1).split(" ", -1);
                    Player player = player(parts[0]);
                    player.sendMessage("tab: " + command(args[0]).tabComplete(player, args[0], Arrays.copyOfRange(args, 1, args.length)));
                }
                default -> {
                    Player player = player(words[0]);
                    if (!rest.startsWith("/")) {
                        throw new IllegalArgumentException("only commands, which start with /, are read");
                    }
                    PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, rest);
                    pluginManager.callEvent(event);
                    if (!event.isCancelled()) {
                        dispatch(player, rest.substring(1));
                    }
                }
            }
            for (int count = tasks.size(); count > 0; count--) {
                tasks.poll().run();
            }
        } catch (InvocationTargetException e) {
            out.println("Error: " + e.getCause());
        } catch (Exception e) {
            out.println("Error: " + e);
        }
        return true;
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = command(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command.");
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    private PluginCommand command(String label) {
        return plugins.stream().map(plugin -> plugin.getCommand(label)).filter(Objects::nonNull).findFirst().orElse(null);
    }

    private Player player(String name) {
        if (!players.containsKey(name)) {
            throw new IllegalArgumentException("no player named " + name + " has joined");
        }
        return players.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values();
    }

    // Runs on the tick after the line that queued it.
    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        tasks.add(task);
        return new BukkitTask() { };
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        // This stub starts a new thread for each task, whereas Bukkit's scheduler runs
        // asynchronous tasks on a reused worker pool.
        new Thread(task).start();
        return new BukkitTask() { };
    }
}
