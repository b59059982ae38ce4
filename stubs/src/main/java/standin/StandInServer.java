package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for a Minecraft server: it does the host's part for the plug-in whose plugin.yml is on
 * the class path, with one player typing commands and the server console beside it.
 *
 * Usage: {@code StandInServer <plugins folder> <balance> [permission ...]}, then one line of input
 * a command: {@code /buy ...} is typed by the player, {@code buy ...} at the console, and a line
 * ending with a Tab asks for completions. At the end of input the plug-in is disabled and the
 * player's balance and inventory are printed.
 */
public class StandInServer {
    private final PrintStream out;
    private final File pluginsFolder;
    private final Server server;
    private final Player player;
    private final CommandSender console;
    private final MemoryEconomy economy = new MemoryEconomy();
    private final Map<String, Command> commands = new HashMap<>();
    private JavaPlugin plugin;

    /**
     * Installs every folder in the plugins folder as an enabled plug-in of that name and, when Vault
     * is one of them, registers the economy; then makes the player.
     */
    public StandInServer(File pluginsFolder, double balance, Collection<String> permissions, PrintStream out) {
        this.out = out;
        this.pluginsFolder = pluginsFolder;
        server = new Server(out);
        pluginsFolder.mkdirs();
        for (File folder : pluginsFolder.listFiles(File::isDirectory)) {
            JavaPlugin installed = new JavaPlugin() { };
            installed.init(server, folder.getName(), folder);
            server.getPluginManager().addPlugin(installed);
            installed.setEnabled(true);
        }
        player = new Player(out, permissions, new World(out));
        console = new CommandSender(out, List.of());
        economy.balances.put(player, balance);
        if (server.getPluginManager().getPlugin("Vault") != null) {
            server.getServicesManager().register(Economy.class, economy);
        }
    }

    public Server getServer() {
        return server;
    }

    /** Reads plugin.yml, creates its main class, hands it the server and enables it. */
    @SuppressWarnings("unchecked")
    public void load() throws Exception {
        Map<String, Object> description;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(server, name, new File(pluginsFolder, name));
        server.getPluginManager().addPlugin(plugin);
        for (String command : ((Map<String, Object>) description.get("commands")).keySet()) {
            commands.put(command, new Command(command));
        }
        plugin.setEnabled(true);
    }

    /** Handles one line of input, as the player when it starts with '/', else at the console. */
    public void type(String line) {
        boolean chat = line.startsWith("/");
        boolean tab = line.endsWith("\t");
        String text = line.substring(chat ? 1 : 0, line.length() - (tab ? 1 : 0));
        // Completion keeps a trailing space, which starts an empty argument.
        String[] words = tab ? text.split(" ", -1) : text.trim().split(" +");
        if (words[0].isEmpty()) {
            return;
        }
        CommandSender sender = chat ? player : console;
        Command command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || !plugin.isEnabled()) {
            out.println("Unknown command. Type \"/help\" for help.");
            return;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (tab) {
            List<String> completions = plugin.onTabComplete(sender, command, words[0], args);
            out.println("Completions: " + (completions == null ? "" : String.join(", ", completions)));
        } else {
            plugin.onCommand(sender, command, words[0], args);
        }
    }

    /** Disables the plug-in and prints the player's balance and the slots that hold items. */
    public void stop() {
        server.getPluginManager().disablePlugin(plugin);
        out.println("Balance: " + economy.format(economy.getBalance(player)));
        ItemStack[] slots = player.getInventory().getStorageContents();
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] != null) {
                out.println("Slot " + slot + ": " + slots[slot].getAmount() + "x " + slots[slot].getType());
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("Usage: StandInServer <plugins folder> <balance> [permission ...]");
            System.exit(2);
        }
        StandInServer standIn = new StandInServer(new File(args[0]), Double.parseDouble(args[1]),
                Arrays.asList(args).subList(2, args.length), System.out);
        standIn.load();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            standIn.type(line);
        }
        standIn.stop();
    }

    /** The economy that the server registers when Vault is installed: a balance for each player, in memory. */
    static class MemoryEconomy implements Economy {
        final Map<Player, Double> balances = new HashMap<>();

        @Override
        public String getName() {
            return "StandInEconomy";
        }

        @Override
        public String format(double amount) {
            return String.format(Locale.ROOT, "$%.2f", amount);
        }

        @Override
        public double getBalance(Player player) {
            return balances.getOrDefault(player, 0.0);
        }

        @Override
        public EconomyResponse withdrawPlayer(Player player, double amount) {
            if (amount > getBalance(player)) {
                return new EconomyResponse(false, "Insufficient funds");
            }
            balances.put(player, getBalance(player) - amount);
            return new EconomyResponse(true, null);
        }
    }
}
