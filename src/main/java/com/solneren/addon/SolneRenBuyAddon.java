/*
 * Adds a player /buy command that charges a Vault economy balance and hands out items priced in
 * another installed plugin's YAML shop files. On enable it needs an economy provider, then takes
 * the first enabled plugin from a fixed list of names and reads that plugin's data folder with a
 * loader chosen by the name. Each loader fills one shared insertion-ordered map from lowercase
 * material names to ShopItem records. The command, list, reload and tab-completion paths all read
 * that map. A purchase is clamped by free inventory space and then by balance, withdrawn first,
 * and only then given as stacks.
 */
package com.solneren.addon;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * SolneRenBuyAddon - Auto-hooking /buy command addon for shop plugins
 * 
 * Automatically detects and hooks into installed shop plugins:
 * - SolneRenGUI
 * - ShopGUIPlus  
 * - zShop
 * - BossShopPro
 * 
 * Usage: /buy <item> [amount]
 * 
 * This addon reads prices from the shop plugin's config files
 * and allows players to quickly purchase items.
 */
public class SolneRenBuyAddon extends JavaPlugin {
    
    /**
     * Set only by setupEconomy; onEnable stops before any later step if it stays null, so every
     * command path can use it without a check.
     */
    private Economy economy = null;
    /**
     * Set together with shopPluginName by findShopPlugin; its data folder is the root each loader
     * reads from.
     */
    private Plugin shopPlugin = null;
    private String shopPluginName = null;
    /**
     * Keys are the lowercase material name, or shopname_material when that key is already taken.
     * Insertion order is load order, which fixes the order of /buy list, the partial-match search
     * and tab suggestions.
     */
    private Map<String, ShopItem> shopItems = new LinkedHashMap<>();
    
    // Supported shop plugins
    private static final String[] SUPPORTED_SHOPS = {
        "SolneRenGUI",
        "SolneRenGUI-Premium",
        "ShopGUIPlus",
        "zShop",
        "BossShopPro"
    };
    
    /**
     * Order matters: the economy check comes first, then the shop lookup, then loading. Each
     * failed check disables this plugin and returns, so items are never loaded without both hooks.
     */
    @Override
    public void onEnable() {
        // Check for Vault
        if (!setupEconomy()) {
            getLogger().severe("Vault not found! This plugin requires Vault and an economy plugin.");
            getLogger().severe("Install Vault: https://www.spigotmc.org/resources/vault.34315/");
            // The return is needed because disablePlugin does not end this method; without it the
            // code below would run with a null shop plugin.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        
        // Find and hook shop plugin
        if (!findShopPlugin()) {
            getLogger().severe("No supported shop plugin found!");
            getLogger().severe("Supported plugins: " + String.join(", ", SUPPORTED_SHOPS));
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        
        // Load items from shop
        loadShopItems();
        
        // Logs the hooked plugin name, the provider name and the item count, so an empty or
        // partial load shows up at startup.
        getLogger().info("========================================");
        getLogger().info("SolneRenBuyAddon enabled successfully!");
        getLogger().info("Hooked into: " + shopPluginName);
        getLogger().info("Economy provider: " + economy.getName());
        getLogger().info("Loaded " + shopItems.size() + " buyable items");
        getLogger().info("========================================");
    }
    
    @Override
    public void onDisable() {
        // Drops the loaded items so a re-enable starts from a fresh load in onEnable.
        shopItems.clear();
        getLogger().info("SolneRenBuyAddon disabled.");
    }
    
    /**
     * Setup Vault economy hook
     */
    private boolean setupEconomy() {
        // Fails fast when the Vault plugin is absent, before asking the services manager for an
        // Economy registration.
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        
        // Vault installed without an economy plugin gives no registration, which is reported here
        // as failure.
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager()
                .getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        
        economy = rsp.getProvider();
        return economy != null;
    }
    
    /**
     * Find and hook into supported shop plugins
     */
    private boolean findShopPlugin() {
        // The array order is the priority: when several supported plugins are enabled, the first
        // listed one wins and the rest are ignored. Installed but disabled plugins are skipped.
        for (String shopName : SUPPORTED_SHOPS) {
            Plugin p = getServer().getPluginManager().getPlugin(shopName);
            if (p != null && p.isEnabled()) {
                shopPlugin = p;
                shopPluginName = shopName;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Load shop items from the detected shop plugin's config
     */
    private void loadShopItems() {
        // Clearing first makes this safe to call again from /buy reload; without it, reloaded
        // items would collide with old keys and get shop-prefixed.
        shopItems.clear();
        
        if (shopPlugin == null) return;
        
        File shopFolder = shopPlugin.getDataFolder();
        
        // Load items based on shop plugin type
        if (shopPluginName.startsWith("SolneRenGUI")) {
            // startsWith covers both the base name and its -Premium variant, which share one file
            // layout.
            loadSolneRenGUIItems(shopFolder);
        } else if (shopPluginName.equals("ShopGUIPlus")) {
            loadShopGUIPlusItems(shopFolder);
        } else if (shopPluginName.equals("zShop")) {
            loadZShopItems(shopFolder);
        } else if (shopPluginName.equals("BossShopPro")) {
            loadBossShopProItems(shopFolder);
        }
        
        // Only a warning: the plugin stays enabled with an empty map, so /buy finds nothing until
        // a reload picks items up.
        if (shopItems.isEmpty()) {
            getLogger().warning("No buyable items found in shop configuration!");
            getLogger().warning("Make sure the shop plugin has items configured.");
        }
    }
    
    /**
     * Load items from SolneRenGUI configs
     */
    private void loadSolneRenGUIItems(File dataFolder) {
        // SolneRenGUI stores shops in shops/ folder
        File shopsFolder = new File(dataFolder, "shops");
        // With no shops subfolder, every top-level .yml except config.yml is read as a shop file
        // instead.
        if (!shopsFolder.exists() || !shopsFolder.isDirectory()) {
            // Try alternate location
            getLogger().warning("SolneRenGUI shops folder not found at: " + shopsFolder.getPath());
            
            // Try looking directly in the plugin folder
            File[] yamlFiles = dataFolder.listFiles((dir, name) -> 
                name.endsWith(".yml") && !name.equals("config.yml"));
            // listFiles returns null on an I/O error or a non-directory, hence the null guard
            // before looping.
            if (yamlFiles != null && yamlFiles.length > 0) {
                for (File file : yamlFiles) {
                    loadShopFile(file);
                }
            }
            return;
        }
        
        // Load all shop files
        File[] shopFiles = shopsFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        // An existing but empty shops folder logs where it looked and loads nothing.
        if (shopFiles == null || shopFiles.length == 0) {
            getLogger().warning("No shop files found in: " + shopsFolder.getPath());
            return;
        }
        
        for (File file : shopFiles) {
            loadShopFile(file);
        }
    }
    
    /**
     * Load items from a single SolneRenGUI shop file
     */
    private void loadShopFile(File file) {
        // Any exception while reading one file is logged and swallowed, so one bad file does not
        // stop the other files from loading.
        try {
            // Shop name is the file name with ".yml" removed, e.g. blocks.yml gives "blocks"; it
            // later becomes the duplicate-key prefix.
            String shopName = file.getName().replace(".yml", "");
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            
            // "pages" structure: each page contains an "items" section
            // Method 1: pages structure
            if (config.contains("pages")) {
                // Layout with pages: pages.<page>.items.<item>. Pages or items that are not
                // sections are skipped, not treated as errors.
                ConfigurationSection pagesSection = config.getConfigurationSection("pages");
                if (pagesSection != null) {
                    for (String pageKey : pagesSection.getKeys(false)) {
                        ConfigurationSection pageSection = pagesSection.getConfigurationSection(pageKey);
                        if (pageSection == null) continue;
                        
                        ConfigurationSection itemsSection = pageSection.getConfigurationSection("items");
                        if (itemsSection == null) continue;
                        
                        for (String itemKey : itemsSection.getKeys(false)) {
                            ConfigurationSection item = itemsSection.getConfigurationSection(itemKey);
                            if (item == null) continue;
                            
                            processShopItem(item, shopName, itemKey);
                        }
                    }
                }
            } 
            // Method 2: direct items section or flat structure
            else {
                // Without pages, items come from an "items" section if one exists; otherwise every
                // top-level section of the file is a candidate item.
                ConfigurationSection itemsSection = config.getConfigurationSection("items");
                ConfigurationSection root = itemsSection != null ? itemsSection : config;
                
                for (String key : root.getKeys(false)) {
                    ConfigurationSection item = root.getConfigurationSection(key);
                    if (item == null) continue;
                    
                    // Skip non-item sections (like settings)
                    if (key.equalsIgnoreCase("shop-name") || 
                        key.equalsIgnoreCase("shop") ||
                        key.equalsIgnoreCase("settings") ||
                        key.equalsIgnoreCase("fill")) {
                        // These reserved section names are settings, not items, so they are never
                        // parsed; the match ignores case.
                        continue;
                    }
                    
                    processShopItem(item, shopName, key);
                }
            }
        } catch (Exception e) {
            // Only the message is logged, not the stack trace.
            getLogger().warning("Failed to load shop file: " + file.getName() + " - " + e.getMessage());
        }
    }
    
    /**
     * Process a single shop item and add to items map
     */
    private boolean processShopItem(ConfigurationSection item, String shopName, String itemKey) {
        // Returns true only when the section parsed and has a non-negative price. The return value
        // is a success flag; the map write is the real effect.
        ShopItem shopItem = parseSolneRenGUIItem(item, shopName, itemKey);
        if (shopItem != null && shopItem.isBuyable()) {
            // The map key is the enum name in lowercase, e.g. Material.DIAMOND becomes "diamond",
            // matching what players type.
            String key = shopItem.getMaterial().name().toLowerCase();
            
            // Handle duplicates by prefixing with shop name
            if (shopItems.containsKey(key)) {
                // The first item of a material keeps the plain key. A later one from shop "ores"
                // becomes "ores_diamond", so both stay listed and buyable.
                key = shopName.toLowerCase() + "_" + key;
            }
            
            shopItems.put(key, shopItem);
            return true;
        }
        return false;
    }
    
    /**
     * Parse a shop item from a config section
     * Supports both "type:" and "material:" keys for compatibility
     */
    private ShopItem parseSolneRenGUIItem(ConfigurationSection section, String shopName, String itemName) {
        // Returns null for any section that is not a priced, known material, including on any
        // exception, so callers only need a null check.
        try {
            // Get material - check multiple possible locations
            String materialName = null;
            
            // Try "type" first
            if (section.contains("type")) {
                materialName = section.getString("type");
            }
            // Try "material" (alternative format)
            else if (section.contains("material")) {
                materialName = section.getString("material");
            }
            // Try "id"
            else if (section.contains("id")) {
                materialName = section.getString("id");
            }
            // Try nested item section
            else if (section.contains("item.type")) {
                materialName = section.getString("item.type");
            }
            else if (section.contains("item")) {
                ConfigurationSection itemSection = section.getConfigurationSection("item");
                if (itemSection != null) {
                    // The fallback is evaluated eagerly: type wins when present, otherwise
                    // material, otherwise null.
                    materialName = itemSection.getString("type", itemSection.getString("material"));
                }
            }
            
            // A missing or empty material means the section is not an item, e.g. a decoration or
            // settings block.
            if (materialName == null || materialName.isEmpty()) {
                return null;
            }
            
            // Names are upper-cased before lookup, so "diamond" and "DIAMOND" resolve alike;
            // unknown names yield null and the entry is dropped.
            Material material = Material.matchMaterial(materialName.toUpperCase());
            if (material == null) {
                return null;
            }
            
            // Get buy price - check multiple possible keys
            double buyPrice = -1;
            // The first price key present wins, in this order, even if a later key also exists. A
            // present key with a non-numeric value gives the -1 default.
            if (section.contains("buyPrice")) {
                buyPrice = section.getDouble("buyPrice", -1);
            } else if (section.contains("buy-price")) {
                buyPrice = section.getDouble("buy-price", -1);
            } else if (section.contains("buy")) {
                buyPrice = section.getDouble("buy", -1);
            } else if (section.contains("price")) {
                buyPrice = section.getDouble("price", -1);
            } else if (section.contains("prices.buy")) {
                buyPrice = section.getDouble("prices.buy", -1);
            }
            
            // A price of -1, meaning no key or not numeric, marks a sell-only or display entry; a
            // price of zero is still buyable.
            if (buyPrice < 0) {
                return null; // Not buyable
            }
            
            // Get amount to give
            int amount = section.getInt("amount", section.getInt("item.amount", 1));
            // Amount is read from "amount", then "item.amount", then 1; zero or negative values
            // become 1 so the per-purchase division in processPurchase never sees zero.
            if (amount < 1) amount = 1;
            
            // Get display name - check multiple locations
            String displayName = section.getString("name", 
                                  section.getString("display-name",
                                  section.getString("item.name", 
                                  formatMaterialName(material))));
            
            // Get permission if set
            String permission = section.getString("permission", 
                                section.getString("buy-permission", null));
            
            // The display name falls back through name, display-name, item.name and then the
            // formatted material. A null permission means no extra check at purchase or listing
            // time.
            return new ShopItem(material, buyPrice, amount, displayName, shopName, permission);
        } catch (Exception e) {
            // Any unexpected config type or value makes this one entry unparseable instead of
            // failing the whole file.
            return null;
        }
    }
    
    /**
     * Load items from ShopGUIPlus configs
     */
    private void loadShopGUIPlusItems(File dataFolder) {
        File shopsFolder = new File(dataFolder, "shops");
        if (!shopsFolder.exists()) {
            getLogger().warning("ShopGUIPlus shops folder not found");
            return;
        }
        
        File[] shopFiles = shopsFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        // listFiles may return null on I/O errors; nothing is loaded then.
        if (shopFiles == null) return;
        
        for (File file : shopFiles) {
            try {
                String shopName = file.getName().replace(".yml", "");
                YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
                
                ConfigurationSection itemsSection = config.getConfigurationSection("items");
                if (itemsSection == null) continue;
                
                for (String itemName : itemsSection.getKeys(false)) {
                    ConfigurationSection item = itemsSection.getConfigurationSection(itemName);
                    if (item == null) continue;
                    
                    // ShopGUIPlus specific parsing
                    String materialName = item.getString("material", item.getString("type"));
                    // Entries without material or type are skipped quietly, unlike the config-wide
                    // failures caught below.
                    if (materialName == null) continue;
                    
                    Material material = Material.matchMaterial(materialName.toUpperCase());
                    if (material == null) continue;
                    
                    // Only buyPrice counts here; entries without it, or with a non-numeric value,
                    // are treated as not buyable.
                    double buyPrice = item.getDouble("buyPrice", -1);
                    if (buyPrice < 0) continue;
                    
                    // Amount is not clamped here; ShopItem raises anything below 1 to 1.
                    int amount = item.getInt("amount", 1);
                    String displayName = item.getString("name", formatMaterialName(material));
                    String permission = item.getString("permission", null);
                    
                    ShopItem shopItem = new ShopItem(material, buyPrice, amount, displayName, shopName, permission);
                    // Same duplicate rule as processShopItem: the first entry keeps the plain
                    // material key, and later ones get the shop-file prefix.
                    String key = material.name().toLowerCase();
                    if (shopItems.containsKey(key)) {
                        key = shopName.toLowerCase() + "_" + key;
                    }
                    shopItems.put(key, shopItem);
                }
            } catch (Exception e) {
                // A failure skips the rest of that file only; items already added from it stay in
                // the map.
                getLogger().warning("Failed to load shop file: " + file.getName());
            }
        }
    }
    
    /**
     * Load items from zShop configs
     */
    private void loadZShopItems(File dataFolder) {
        // This layout uses one shops.yml, with top-level sections as shop names, each holding
        // items.<name>.
        File configFile = new File(dataFolder, "shops.yml");
        if (!configFile.exists()) {
            getLogger().warning("zShop shops.yml not found");
            return;
        }
        
        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
            
            // Here the shop name comes from the top-level key, not from a file name, so it is the
            // duplicate prefix.
            for (String shopName : config.getKeys(false)) {
                ConfigurationSection shop = config.getConfigurationSection(shopName);
                if (shop == null) continue;
                
                ConfigurationSection items = shop.getConfigurationSection("items");
                if (items == null) continue;
                
                for (String itemName : items.getKeys(false)) {
                    ConfigurationSection item = items.getConfigurationSection(itemName);
                    if (item == null) continue;
                    
                    String materialName = item.getString("material");
                    if (materialName == null) continue;
                    
                    Material material = Material.matchMaterial(materialName.toUpperCase());
                    if (material == null) continue;
                    
                    // The price key here is "buy"; a missing or non-numeric value means not
                    // buyable.
                    double buyPrice = item.getDouble("buy", -1);
                    if (buyPrice < 0) continue;
                    
                    int amount = item.getInt("amount", 1);
                    String displayName = item.getString("name", formatMaterialName(material));
                    
                    // No per-item permission is read from this layout, so these items are open to
                    // anyone with solneren.buy.
                    ShopItem shopItem = new ShopItem(material, buyPrice, amount, displayName, shopName, null);
                    String key = material.name().toLowerCase();
                    if (shopItems.containsKey(key)) {
                        key = shopName.toLowerCase() + "_" + key;
                    }
                    shopItems.put(key, shopItem);
                }
            }
        } catch (Exception e) {
            getLogger().warning("Failed to load zShop config: " + e.getMessage());
        }
    }
    
    /**
     * Load items from BossShopPro configs
     */
    private void loadBossShopProItems(File dataFolder) {
        File shopsFolder = new File(dataFolder, "shops");
        if (!shopsFolder.exists()) {
            getLogger().warning("BossShopPro shops folder not found");
            return;
        }
        
        File[] shopFiles = shopsFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (shopFiles == null) return;
        
        for (File file : shopFiles) {
            try {
                String shopName = file.getName().replace(".yml", "");
                YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
                
                for (String key : config.getKeys(false)) {
                    // These two top-level keys are shop metadata; the match ignores case.
                    if (key.equalsIgnoreCase("ShopName") || key.equalsIgnoreCase("DisplayName")) continue;
                    
                    ConfigurationSection item = config.getConfigurationSection(key);
                    if (item == null) continue;
                    
                    String rewardType = item.getString("RewardType", "");
                    // Only entries that reward an item are buyable here; an absent RewardType
                    // defaults to "" and is skipped.
                    if (!rewardType.equalsIgnoreCase("item")) continue;
                    
                    String reward = item.getString("Reward", "");
                    if (reward.isEmpty()) continue;
                    
                    // Parse material and amount from reward string
                    String[] parts = reward.split("#");
                    // Reward has the form material#amount, e.g. "diamond#16" gives DIAMOND and 16;
                    // without '#' the amount is 1.
                    Material material = Material.matchMaterial(parts[0].toUpperCase());
                    if (material == null) continue;
                    
                    // A non-numeric amount throws NumberFormatException, which the per-file catch
                    // turns into skipping the rest of that file.
                    int amount = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
                    
                    // Check if it's buyable
                    String priceType = item.getString("PriceType", "");
                    // Entries priced in anything other than money are not charged through Vault,
                    // so they are left out.
                    if (!priceType.equalsIgnoreCase("money")) continue;
                    
                    double buyPrice = item.getDouble("Price", -1);
                    if (buyPrice < 0) continue;
                    
                    // The dotted path reads the name nested under the MenuItem section, falling
                    // back to the formatted material.
                    String displayName = item.getString("MenuItem.name", formatMaterialName(material));
                    String permission = item.getString("Permission", null);
                    
                    ShopItem shopItem = new ShopItem(material, buyPrice, amount, displayName, shopName, permission);
                    // Same first-wins duplicate rule as the other loaders, prefixed with the
                    // file-derived shop name.
                    String mapKey = material.name().toLowerCase();
                    if (shopItems.containsKey(mapKey)) {
                        mapKey = shopName.toLowerCase() + "_" + mapKey;
                    }
                    shopItems.put(mapKey, shopItem);
                }
            } catch (Exception e) {
                getLogger().warning("Failed to load shop file: " + file.getName());
            }
        }
    }
    
    /**
     * Format material name for display
     */
    private String formatMaterialName(Material material) {
        // Turns an enum name into title case, e.g. DIAMOND_SWORD becomes "Diamond Sword". The
        // length check skips empty pieces from doubled underscores.
        String name = material.name().replace("_", " ");
        StringBuilder result = new StringBuilder();
        for (String word : name.split(" ")) {
            if (word.length() > 0) {
                result.append(Character.toUpperCase(word.charAt(0)))
                      .append(word.substring(1).toLowerCase())
                      .append(" ");
            }
        }
        // Trim removes the trailing space added after the last word.
        return result.toString().trim();
    }
    
    /**
     * Returns true for every /buy outcome, including errors, so Bukkit does not print the usage
     * text; false only for commands not handled here.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("buy")) {
            
            // Console and command blocks are refused because the purchase needs an inventory, a
            // location and a player balance.
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
                return true;
            }
            
            Player player = (Player) sender;
            
            if (!player.hasPermission("solneren.buy")) {
                player.sendMessage(ChatColor.RED + "You don't have permission to use /buy!");
                return true;
            }
            
            // A bare /buy shows help instead of trying to match an empty item name.
            if (args.length == 0) {
                showUsage(player);
                return true;
            }
            
            // Handle subcommands
            if (args[0].equalsIgnoreCase("list")) {
                // The optional second word filters the list; without it all visible items are
                // shown, up to the cap.
                String search = args.length > 1 ? args[1] : null;
                showItemList(player, search);
                return true;
            }
            
            // Reload needs solneren.admin. Without it the word "reload" is not handled here and
            // falls through to the item lookup below.
            if (args[0].equalsIgnoreCase("reload") && player.hasPermission("solneren.admin")) {
                loadShopItems();
                player.sendMessage(ChatColor.GREEN + "Reloaded " + shopItems.size() + " items from shop config.");
                return true;
            }
            
            // Buy item
            String itemName = args[0].toLowerCase();
            // The item name is lowercased to match the map keys; the amount defaults to one
            // purchase.
            int amount = 1;
            
            if (args.length >= 2) {
                try {
                    amount = Integer.parseInt(args[1]);
                    if (amount < 1) amount = 1;
                    // Requested amounts are clamped to 1 through 2304, which is 64 items times 36
                    // slots.
                    if (amount > 64*36) amount = 64*36; // Cap at max stacks
                } catch (NumberFormatException e) {
                    // A non-numeric amount leaves the default of 1 and still goes on with the
                    // purchase after the notice.
                    player.sendMessage(ChatColor.RED + "Invalid amount! Using 1.");
                }
            }
            
            // Find item
            ShopItem item = findShopItem(itemName);
            // Null comes back only after all three matching passes in findShopItem have failed.
            if (item == null) {
                player.sendMessage(ChatColor.RED + "Item '" + itemName + "' not found in shop!");
                player.sendMessage(ChatColor.GRAY + "Use /buy list to see available items.");
                return true;
            }
            
            // Check permission
            if (item.getPermission() != null && !player.hasPermission(item.getPermission())) {
                // Per-item permissions from the shop config are checked on top of the general
                // solneren.buy.
                player.sendMessage(ChatColor.RED + "You don't have permission to buy this item!");
                return true;
            }
            
            // Process purchase
            processPurchase(player, item, amount);
            // processPurchase reports its own outcome to the player, so this path always returns
            // true.
            return true;
        }
        
        // Another command routed to this plugin is not handled here.
        return false;
    }
    
    /**
     * Show usage help
     */
    private void showUsage(Player player) {
        // Sends the help text for /buy with no arguments.
        player.sendMessage(ChatColor.GOLD + "=== SolneRen Buy Addon ===");
        player.sendMessage(ChatColor.YELLOW + "/buy <item> [amount]" + ChatColor.GRAY + " - Buy an item");
        player.sendMessage(ChatColor.YELLOW + "/buy list [search]" + ChatColor.GRAY + " - List available items");
        player.sendMessage(ChatColor.GRAY + "Example: /buy diamond 10");
    }
    
    /**
     * Show list of buyable items
     */
    private void showItemList(Player player, String search) {
        // Walks the map in load order, so output follows shop file order, not alphabetical order.
        player.sendMessage(ChatColor.GOLD + "=== Shop Items ===");
        
        int count = 0;
        for (Map.Entry<String, ShopItem> entry : shopItems.entrySet()) {
            ShopItem item = entry.getValue();
            
            // Filter by search if provided
            if (search != null) {
                // The search matches a substring of either the map key or the material name, so
                // "ore" finds "iron_ore" and "tools_diamond_ore".
                String searchLower = search.toLowerCase();
                String itemKey = entry.getKey();
                String materialName = item.getMaterial().name().toLowerCase();
                
                if (!itemKey.contains(searchLower) && !materialName.contains(searchLower)) {
                    continue;
                }
            }
            
            // Check permission
            if (item.getPermission() != null && !player.hasPermission(item.getPermission())) {
                // Items the player cannot buy are hidden and do not count toward the 20-line cap.
                continue;
            }
            
            // The bundle size is shown only when one purchase gives more than one item.
            String amountInfo = item.getAmount() > 1 ? " x" + item.getAmount() : "";
            player.sendMessage(ChatColor.YELLOW + entry.getKey() + ChatColor.GRAY + " - " + 
                              ChatColor.WHITE + item.getDisplayName() + amountInfo +
                              ChatColor.GRAY + " - " + ChatColor.GREEN + economy.format(item.getBuyPrice()));
            
            count++;
            // At most 20 items are printed; once the 20th line is shown the notice follows, even
            // if nothing else would have matched.
            if (count >= 20) {
                player.sendMessage(ChatColor.GRAY + "...and more. Use /buy list <search> to filter.");
                break;
            }
        }
        
        // Zero lines printed covers both an empty map and a search or permissions that hid
        // everything.
        if (count == 0) {
            player.sendMessage(ChatColor.GRAY + "No items found" + (search != null ? " matching '" + search + "'" : "") + ".");
        }
    }
    
    /**
     * Find a shop item by name (flexible matching)
     */
    private ShopItem findShopItem(String query) {
        // Exact match first
        if (shopItems.containsKey(query)) {
            // Lookup in three passes: exact key first, so a typed prefixed key such as
            // "ores_diamond" hits directly.
            return shopItems.get(query);
        }
        
        // Material name match
        for (Map.Entry<String, ShopItem> entry : shopItems.entrySet()) {
            // Second pass: the first entry in load order whose material equals the query, so
            // "diamond" can still reach an item stored under a prefixed key.
            if (entry.getValue().getMaterial().name().equalsIgnoreCase(query)) {
                return entry.getValue();
            }
        }
        
        // Partial match
        for (Map.Entry<String, ShopItem> entry : shopItems.entrySet()) {
            // Third pass: the first substring match on the key or the lowercase material in load
            // order, e.g. "dia" returns the earliest diamond-related entry.
            if (entry.getKey().contains(query) || 
                entry.getValue().getMaterial().name().toLowerCase().contains(query)) {
                return entry.getValue();
            }
        }
        
        // Null only when no key or material contains the query.
        return null;
    }
    
    /**
     * Process a purchase transaction
     */
    private void processPurchase(Player player, ShopItem item, int requestedAmount) {
        // Total items requested
        int totalItems = item.getAmount() * requestedAmount;
        
        // Check inventory space
        int availableSpace = getAvailableInventorySpace(player, item.getMaterial());
        // With no free space the purchase stops before any balance check or withdrawal.
        if (availableSpace <= 0) {
            player.sendMessage(ChatColor.RED + "Your inventory is full!");
            return;
        }
        
        // Limit to available space
        int actualPurchases = (int) Math.ceil((double) Math.min(totalItems, availableSpace) / item.getAmount());
        // Clamp to space, counted in whole purchases. E.g. bundle size 4 and 10 requested gives 40
        // items; with space 28, 28 / 4 gives 7 purchases, 28 items, costing 7 times the unit
        // price.
        int actualItems = actualPurchases * item.getAmount();
        double totalCost = item.getBuyPrice() * actualPurchases;
        
        // Check balance
        double balance = economy.getBalance(player);
        // Balance is checked after the space clamp, so affordability is measured against the
        // reduced order.
        if (balance < totalCost) {
            // Calculate how many they can afford
            int affordable = (int) (balance / item.getBuyPrice());
            // Floor of balance over unit price, e.g. balance 10 at price 2.5 gives 4; zero means
            // not even one purchase fits, and nothing is withdrawn.
            if (affordable <= 0) {
                player.sendMessage(ChatColor.RED + "Insufficient funds!");
                player.sendMessage(ChatColor.RED + "Required: " + economy.format(item.getBuyPrice()) + 
                                  " | Balance: " + economy.format(balance));
                return;
            }
            // Continuing the example: 7 purchases cut to 4, so 16 items for 10.0, and the player
            // is told about the reduction.
            actualPurchases = Math.min(actualPurchases, affordable);
            actualItems = actualPurchases * item.getAmount();
            totalCost = item.getBuyPrice() * actualPurchases;
            player.sendMessage(ChatColor.YELLOW + "You can only afford " + actualPurchases + " purchases (" + 
                              actualItems + " items)");
        }
        
        // Warn about partial purchases due to inventory
        if (actualItems < totalItems) {
            // The space notice shows only when inventory space, not just balance, was below the
            // full request.
            if (availableSpace < totalItems) {
                player.sendMessage(ChatColor.YELLOW + "Inventory space limited! Buying " + 
                                  actualItems + " items instead of " + totalItems);
            }
        }
        
        // Process transaction
        EconomyResponse response = economy.withdrawPlayer(player, totalCost);
        // The money is taken before any item is given, so a refused withdrawal leaves the
        // inventory untouched.
        if (!response.transactionSuccess()) {
            player.sendMessage(ChatColor.RED + "Transaction failed: " + response.errorMessage);
            return;
        }
        
        // Give items
        giveItems(player, item.getMaterial(), actualItems);
        
        // Success message
        player.sendMessage(ChatColor.GREEN + "Purchase successful!");
        player.sendMessage(ChatColor.GRAY + "Bought " + ChatColor.YELLOW + actualItems + "x " + 
                          ChatColor.WHITE + item.getDisplayName() + ChatColor.GRAY + " for " +
                          ChatColor.GREEN + economy.format(totalCost));
        // The balance is queried again instead of computed, so it shows what the provider actually
        // holds after the withdrawal.
        player.sendMessage(ChatColor.GRAY + "Balance: " + ChatColor.GREEN + economy.format(economy.getBalance(player)));
        
        // Sound
        try {
            // Exceptions from playing the sound are swallowed so they cannot affect an already
            // completed purchase.
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
        } catch (Exception e) {
            // Ignore sound errors
        }
    }
    
    /**
     * Get available inventory space for a material
     */
    private int getAvailableInventorySpace(Player player, Material material) {
        // Counts how many of this material still fit in the main storage slots, not only slot
        // count, e.g. max stack 64 with two empty slots and one stack of 50 gives 64 + 64 + 14 =
        // 142.
        int space = 0;
        int maxStack = material.getMaxStackSize();
        
        // Full stacks and slots holding other materials add nothing.
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (item == null) {
                space += maxStack;
            } else if (item.getType() == material && item.getAmount() < maxStack) {
                space += maxStack - item.getAmount();
            }
        }
        
        return space;
    }
    
    /**
     * Give items to player, splitting into stacks
     */
    private void giveItems(Player player, Material material, int totalAmount) {
        // Splits the total into max-stack chunks, e.g. 150 with a max of 64 gives 64, 64 and 22,
        // since one ItemStack cannot exceed the max size.
        int maxStack = material.getMaxStackSize();
        int remaining = totalAmount;
        
        while (remaining > 0) {
            int stackSize = Math.min(remaining, maxStack);
            ItemStack stack = new ItemStack(material, stackSize);
            
            // Add to inventory
            Map<Integer, ItemStack> leftover = player.getInventory().addItem(stack);
            
            // Drop any leftover items at player's feet
            for (ItemStack item : leftover.values()) {
                // Whatever addItem could not place is dropped at the player's location, so a paid
                // item is not silently lost.
                player.getWorld().dropItemNaturally(player.getLocation(), item);
            }
            
            // Each chunk counts as delivered once added or dropped, so the loop always ends after
            // totalAmount is covered.
            remaining -= stackSize;
        }
    }
    
    /**
     * Returns an empty list for other commands or argument positions.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        if (command.getName().equalsIgnoreCase("buy")) {
            if (args.length == 1) {
                String partial = args[0].toLowerCase();
                
                // Suggest subcommands
                if ("list".startsWith(partial)) {
                    completions.add("list");
                }
                // The reload suggestion is shown only to senders with solneren.admin, matching the
                // check in onCommand.
                if (sender.hasPermission("solneren.admin") && "reload".startsWith(partial)) {
                    completions.add("reload");
                }
                
                // Suggest items
                for (String itemName : shopItems.keySet()) {
                    // Item suggestions use map keys, including shop-prefixed duplicates, in load
                    // order.
                    if (itemName.startsWith(partial)) {
                        completions.add(itemName);
                    }
                }
            } else if (args.length == 2 && !args[0].equalsIgnoreCase("list") && !args[0].equalsIgnoreCase("reload")) {
                // Suggest common amounts
                completions.addAll(Arrays.asList("1", "8", "16", "32", "64"));
            }
        }
        
        return completions;
    }
    
    /**
     * Internal class to store shop item data
     */
    private static class ShopItem {
        /**
         * Immutable record of one buyable entry; the loaders create it and onCommand and
         * processPurchase read it.
         */
        private final Material material;
        private final double buyPrice;
        private final int amount;
        private final String displayName;
        private final String shopName;
        private final String permission;
        
        public ShopItem(Material material, double buyPrice, int amount, String displayName, String shopName, String permission) {
            this.material = material;
            this.buyPrice = buyPrice;
            // Bundle size is forced to at least 1 because processPurchase multiplies and divides
            // by it.
            this.amount = Math.max(1, amount);
            this.displayName = displayName;
            this.shopName = shopName;
            this.permission = permission;
        }
        
        public Material getMaterial() { return material; }
        public double getBuyPrice() { return buyPrice; }
        public int getAmount() { return amount; }
        public String getDisplayName() { return displayName; }
        public String getShopName() { return shopName; }
        public String getPermission() { return permission; }
        
        /**
         * Zero is buyable; only a negative price, the -1 set by parsers with no usable price,
         * marks an entry as not for sale.
         */
        public boolean isBuyable() {
            return buyPrice >= 0;
        }
    }
}
