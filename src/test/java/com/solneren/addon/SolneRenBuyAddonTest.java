/*
 * Writes shop YAML into a temporary plugins folder, starts a StandInServer on it with a balance
 * and permissions, then types command lines and compares what was printed. Logs, player and
 * console messages, world drops and the final balance and slots all print to the one output
 * buffer. take reads and clears it, so each check sees only what came after the previous take.
 * Files must be written before boot, because the server installs plug-in folders and registers the
 * economy in its constructor. Calling start again mid-test builds a new server over the same
 * folder, so files written earlier still apply.
 */
package com.solneren.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Loads the plug-in into the stand-in server, with shop files written for each test, and types as the player would. */
class SolneRenBuyAddonTest {
    /**
     * The tests expect only a to e to load ("Loaded 5"): f's material is not in the Material enum
     * and g has no buy price. Entries c and d sell bundles of 4 and 48 for the listed price, and e
     * is listed only for players with shop.vip.
     */
    private static final String SHOP = """
            items:
              a: {material: DIAMOND, buyPrice: 10}
              b: {type: DIAMOND_SWORD, buyPrice: 1}
              c: {material: ENDER_PEARL, buyPrice: 40, amount: 4, name: Pearl Pack}
              d: {material: BREAD, buyPrice: 1, amount: 48}
              e: {material: EMERALD, buyPrice: 5, permission: shop.vip}
              f: {material: NOT_A_THING, buyPrice: 1}
              g: {material: STONE}
            """;

    /**
     * JUnit makes a fresh folder for each test; every subfolder becomes an installed, enabled
     * plug-in of that name when the server is booted.
     */
    @TempDir
    Path plugins;
    /**
     * Everything the server prints goes here; the PrintStream over it flushes on each line, so
     * take sees output at once.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;

    /**
     * Creating the parent folder is what installs a plug-in such as Vault, so an empty file is
     * enough to make it present.
     */
    private void write(String path, String text) throws IOException {
        Path file = plugins.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /**
     * Only constructs the server, so the plug-in is not yet enabled; a test can change the
     * installed plug-ins before calling load.
     */
    private void boot(double balance, String... permissions) {
        server = new StandInServer(plugins.toFile(), balance, List.of(permissions), new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    /**
     * Returns the log of enabling the plug-in, taken out of the buffer.
     */
    private String start(double balance, String... permissions) throws Exception {
        boot(balance, permissions);
        server.load();
        return take();
    }

    /**
     * The empty Vault file makes the economy get registered; the shop file is rewritten each time,
     * which undoes edits made by earlier steps.
     */
    private String startShop(double balance, String... permissions) throws Exception {
        write("Vault/config.yml", "");
        write("ShopGUIPlus/shops/main.yml", SHOP);
        return start(balance, permissions);
    }

    /**
     * A line starting with '/' is typed by the player, otherwise at the console; a trailing tab
     * asks for completions. Returns the output of all the lines together.
     */
    private String type(String... lines) {
        for (String line : lines) {
            server.type(line);
        }
        return take();
    }

    private String take() {
        String text = output.toString(StandardCharsets.UTF_8);
        output.reset();
        return text;
    }

    @Test
    void enableHooksTheEconomyAndShopAndLogsASummary() throws Exception {
        String log = startShop(0);
        assertTrue(log.contains("[INFO] [SolneRenBuyAddon] Hooked into: ShopGUIPlus"), log);
        assertTrue(log.contains("Economy provider: StandInEconomy"), log);
        assertTrue(log.contains("Loaded 5 buyable items"), log);
    }

    @Test
    void enableHooksTheFirstSupportedShopThatIsEnabled() throws Exception {
        Files.createDirectories(plugins.resolve("Vault"));
        Files.createDirectories(plugins.resolve("zShop"));
        Files.createDirectories(plugins.resolve("ShopGUIPlus"));
        // Both shop folders exist with no shop files, and ShopGUIPlus is chosen over zShop.
        assertTrue(start(0).contains("Hooked into: ShopGUIPlus"));

        // Booting without loading lets ShopGUIPlus be disabled before the plug-in's enable looks
        // for a shop, so it falls back to zShop.
        boot(0);
        PluginManager manager = server.getServer().getPluginManager();
        manager.disablePlugin(manager.getPlugin("ShopGUIPlus"));
        server.load();
        // load returns nothing, so the enable log is read with take.
        assertTrue(take().contains("Hooked into: zShop"));
    }

    @Test
    void enableWithoutVaultOrShopLogsSevereAndDisables() throws Exception {
        // No Vault folder means no economy is registered, which the plug-in reports as severe
        // before disabling itself.
        Files.createDirectories(plugins.resolve("ShopGUIPlus"));
        String log = start(0, "solneren.buy");
        assertTrue(log.contains("[SEVERE] [SolneRenBuyAddon] Vault not found!"), log);
        assertTrue(log.contains("SolneRenBuyAddon disabled."), log);
        // The disabled plug-in leaves /buy unknown to the server.
        assertTrue(type("/buy list").startsWith("Unknown command"));

        // The folder is empty, so it can be deleted; with Vault alone the economy exists but no
        // shop does.
        Files.delete(plugins.resolve("ShopGUIPlus"));
        Files.createDirectories(plugins.resolve("Vault"));
        log = start(0, "solneren.buy");
        assertTrue(log.contains("[SEVERE] [SolneRenBuyAddon] No supported shop plugin found!"), log);
        assertFalse(log.contains("enabled successfully"), log);
    }

    @Test
    void readsSolneRenGuiPagesItemsAndTopLevelLayouts() throws Exception {
        write("Vault/config.yml", "");
        write("SolneRenGUI/shops/menu.yml", """
                pages:
                  1:
                    items:
                      a: {type: DIAMOND, buyPrice: 1}
                      b: {material: STONE, buy-price: 2}
                  2:
                    items:
                      c: {id: BREAD, buy: 3}
                      d: {type: DIAMOND, buyPrice: 8}
                """);
        write("SolneRenGUI/shops/items.yml", """
                items:
                  e: {item: {type: DIAMOND_SWORD, amount: 2, name: Blade}, price: 4}
                  f: {item: {material: OAK_LOG}, prices: {buy: 5}, display-name: Logs}
                  g: {material: EMERALD, price: 6, buy-permission: shop.vip}
                  h: {material: NOT_A_THING, price: 1}
                """);
        write("SolneRenGUI/shops/top.yml", """
                settings: {material: SNOWBALL, price: 9}
                fill: {material: EGG, price: 9}
                iron: {material: IRON_INGOT, amount: 3, price: 7}
                """);
        // 8 = a, b, c, d from menu.yml, e, f, g from items.yml (h's material is unknown) and iron
        // from top.yml; settings and fill in top.yml are not read as items.
        assertTrue(start(0, "solneren.buy").contains("Loaded 8 buyable items"));
        String list = type("/buy list");
        // The second DIAMOND in menu.yml gets the file name as prefix since diamond is taken;
        // names and amounts come from a nested item mapping or display-name when present, else
        // from the material.
        for (String line : List.of("diamond - Diamond - $1.00", "stone - Stone - $2.00", "bread - Bread - $3.00",
                "menu_diamond - Diamond - $8.00", "diamond_sword - Blade x2 - $4.00", "oak_log - Logs - $5.00",
                "iron_ingot - Iron Ingot x3 - $7.00")) {
            assertTrue(list.contains(line), line + " in " + list);
        }
        // emerald is loaded but hidden because the player lacks shop.vip.
        assertFalse(list.contains("emerald") || list.contains("snowball") || list.contains("egg"), list);
    }

    @Test
    void readsSolneRenGuiPremiumDataFolderWithoutShopsFolder() throws Exception {
        write("Vault/config.yml", "");
        write("SolneRenGUI-Premium/food.yml", "bread: {material: BREAD, price: 3}\n");
        write("SolneRenGUI-Premium/config.yml", "stone: {material: STONE, price: 1}\n");
        String log = start(0, "solneren.buy");
        // Only food.yml counts: config.yml in the same folder is not read as a shop, as the exact
        // list below also shows.
        assertTrue(log.contains("Hooked into: SolneRenGUI-Premium") && log.contains("Loaded 1 buyable items"), log);
        assertEquals("=== Shop Items ===\nbread - Bread - $3.00\n", type("/buy list"));
    }

    @Test
    void readsShopGuiPlusShopFiles() throws Exception {
        // shop.vip lets e show; the list follows file order, and each price is for the whole
        // bundle, so 48 bread cost $1.00.
        startShop(0, "solneren.buy", "shop.vip");
        assertEquals("""
                === Shop Items ===
                diamond - Diamond - $10.00
                diamond_sword - Diamond Sword - $1.00
                ender_pearl - Pearl Pack x4 - $40.00
                bread - Bread x48 - $1.00
                emerald - Emerald - $5.00
                """, type("/buy list"));
    }

    @Test
    void readsZShopShopsFile() throws Exception {
        write("Vault/config.yml", "");
        write("zShop/shops.yml", """
                ores:
                  items:
                    a: {material: DIAMOND, buy: 10, amount: 2, name: Gems}
                    b: {material: EMERALD}
                tools:
                  items:
                    c: {material: DIAMOND, buy: 12}
                    d: {material: IRON_PICKAXE, buy: 50}
                """);
        // b has no buy price and is left out; c repeats DIAMOND, so it is keyed with its shop
        // name, tools_diamond.
        start(0, "solneren.buy");
        assertEquals("""
                === Shop Items ===
                diamond - Gems x2 - $10.00
                tools_diamond - Diamond - $12.00
                iron_pickaxe - Iron Pickaxe - $50.00
                """, type("/buy list"));
    }

    @Test
    void readsBossShopProShopFiles() throws Exception {
        write("Vault/config.yml", "");
        write("BossShopPro/shops/menu.yml", """
                ShopName: menu
                DisplayName: {RewardType: item, Reward: STONE, PriceType: money, Price: 1}
                gems: {RewardType: item, Reward: 'DIAMOND#16', PriceType: money, Price: 100, MenuItem: {name: Gem Bag}, Permission: shop.vip}
                bread: {RewardType: item, Reward: BREAD, PriceType: money, Price: 2}
                xp: {RewardType: exp, Reward: EGG, PriceType: money, Price: 1}
                points: {RewardType: item, Reward: SNOWBALL, PriceType: points, Price: 1}
                """);
        // Only gems and bread appear: ShopName is not a mapping, DisplayName is not read as an
        // item, xp is not an item reward and points is not paid with money. 'DIAMOND#16' gives the
        // material and an amount of 16, and MenuItem's name is shown.
        start(0, "solneren.buy", "shop.vip");
        assertEquals("""
                === Shop Items ===
                diamond - Gem Bag x16 - $100.00
                bread - Bread - $2.00
                """, type("/buy list"));
    }

    @Test
    void buyWithoutArgumentsShowsUsage() throws Exception {
        startShop(0, "solneren.buy");
        String usage = type("/buy");
        assertTrue(usage.contains("/buy <item> [amount] - Buy an item") && usage.contains("/buy list [search] - List available items"), usage);
    }

    @Test
    void listFiltersBySearchAndHidesItemsWithoutPermission() throws Exception {
        startShop(0, "solneren.buy");
        // Search ignores case. emerald matches 'emer' but is hidden without shop.vip, so nothing
        // is found.
        assertEquals("=== Shop Items ===\nender_pearl - Pearl Pack x4 - $40.00\n", type("/buy list PEARL"));
        assertEquals("=== Shop Items ===\nNo items found matching 'emer'.\n", type("/buy list emer"));
    }

    @Test
    void listShowsAtMostTwentyItems() throws Exception {
        write("Vault/config.yml", "");
        StringBuilder shops = new StringBuilder();
        // 3 shops of 8 materials give 24 entries, more than the 20 shown.
        for (String shop : List.of("a", "b", "c")) {
            shops.append(shop).append(":\n  items:\n");
            for (String material : List.of("DIAMOND", "STONE", "BREAD", "EGG", "SNOWBALL", "OAK_LOG", "IRON_INGOT", "GOLD_INGOT")) {
                shops.append("    ").append(material).append(": {material: ").append(material).append(", buy: 1}\n");
            }
        }
        write("zShop/shops.yml", shops.toString());
        start(0, "solneren.buy");
        String list = type("/buy list");
        // Each listed line holds one " - $", and splitting leaves one more piece than separators,
        // so length - 1 counts the lines shown.
        assertEquals(20, list.split(" - \\$").length - 1, list);
        assertTrue(list.endsWith("...and more. Use /buy list <search> to filter.\n"), list);
    }

    @Test
    void reloadReadsTheShopFilesAgainForAdminsOnly() throws Exception {
        startShop(0, "solneren.buy", "solneren.admin");
        // The file now holds one item, so the reload count proves the files were read again.
        write("ShopGUIPlus/shops/main.yml", "items:\n  a: {material: DIAMOND, buyPrice: 10}\n");
        assertEquals("Reloaded 1 items from shop config.\n", type("/buy reload"));

        // A new server rewrites SHOP and, without solneren.admin, reload is taken as an item name.
        startShop(0, "solneren.buy");
        assertTrue(type("/buy reload").startsWith("Item 'reload' not found in shop!"));
    }

    @Test
    void buyTakesTheMoneyAndGivesTheItems() throws Exception {
        startShop(500, "solneren.buy");
        // 3 diamonds at $10 cost $30, leaving 500 - 30 = 470.
        assertEquals("""
                Purchase successful!
                Bought 3x Diamond for $30.00
                Balance: $470.00
                (sound: ENTITY_EXPERIENCE_ORB_PICKUP)
                """, type("/buy diamond 3"));
        // stop disables the plug-in and prints the balance and filled slots, which shows the items
        // really arrived.
        server.stop();
        String end = take();
        assertTrue(end.contains("Balance: $470.00\nSlot 0: 3x DIAMOND\n"), end);
    }

    @Test
    void buyFindsItemsByExactKeyThenPartialNameAndGivesBundles() throws Exception {
        write("Vault/config.yml", "");
        write("zShop/shops.yml", """
                ores: {items: {a: {material: DIAMOND, buy: 10}, b: {material: ENDER_PEARL, buy: 3, amount: 4}}}
                tools: {items: {c: {material: DIAMOND, buy: 12}}}
                """);
        start(100, "solneren.buy");
        // An exact key match: $12, leaving 88.
        assertTrue(type("/buy tools_diamond").contains("Bought 1x Diamond for $12.00"));
        // 'pearl' matches ender_pearl by part of its name; 2 bundles of 4 at $3 give 8 pearls for
        // $6, leaving 82.
        assertTrue(type("/buy pearl 2").contains("Bought 8x Ender Pearl for $6.00"));
        assertEquals("Item 'cake' not found in shop!\nUse /buy list to see available items.\n", type("/buy cake"));
        server.stop();
        // Diamond takes slot 0 and the pearls slot 1, one stack since 8 is below their stack size
        // of 16.
        assertTrue(take().contains("Balance: $82.00\nSlot 0: 1x DIAMOND\nSlot 1: 8x ENDER_PEARL\n"));
    }

    @Test
    void buyBuysFewerWhenShortOfMoney() throws Exception {
        startShop(25, "solneren.buy");
        String bought = type("/buy diamond 5");
        // $25 at $10 each covers 2 purchases, $20, leaving $5, too little for one more diamond
        // below.
        assertTrue(bought.startsWith("You can only afford 2 purchases (2 items)") && bought.contains("Bought 2x Diamond for $20.00"), bought);
        assertEquals("Insufficient funds!\nRequired: $10.00 | Balance: $5.00\n", type("/buy diamond"));
    }

    @Test
    void buyBuysFewerWhenShortOfSpaceDropsTheRestAndRefusesAFullInventory() throws Exception {
        startShop(1000, "solneren.buy");
        // Swords stack to 1, so 34 of them fill slots 0 to 33 for $34 and leave two empty slots.
        type("/buy diamond_sword 34");
        String bought = type("/buy bread 5");
        // Two slots hold 2 x 64 = 128 bread, so 3 bundles of 48 (144) are bought instead of 5
        // (240), and the 16 that do not fit are dropped. Cost $3, so 1000 - 34 - 3 = 963.
        assertTrue(bought.startsWith("Inventory space limited! Buying 144 items instead of 240\n"
                + "Dropped 16x BREAD at the player's feet\nPurchase successful!"), bought);
        // With no free space the purchase is refused and nothing is charged, as the final balance
        // of 963 shows.
        assertEquals("Your inventory is full!\n", type("/buy diamond"));
        server.stop();
        String end = take();
        assertTrue(end.contains("Balance: $963.00") && end.contains("Slot 34: 64x BREAD\nSlot 35: 64x BREAD\n"), end);
    }

    @Test
    void buyRefusesWithoutPermissionsOrFromTheConsoleAndReportsABadAmount() throws Exception {
        startShop(100, "solneren.buy");
        assertEquals("You don't have permission to buy this item!\n", type("/buy emerald"));
        // No leading slash: the console types it and is refused because it is not a player.
        assertEquals("This command can only be used by players!\n", type("buy diamond"));
        // An amount that is not a number falls back to 1 and the purchase still goes ahead.
        assertTrue(type("/buy diamond lots").startsWith("Invalid amount! Using 1.\nPurchase successful!\nBought 1x Diamond"));

        // A new server where the player lacks solneren.buy.
        start(100);
        assertEquals("You don't have permission to use /buy!\n", type("/buy diamond"));
    }

    @Test
    void tabCompletesSubcommandsItemsAndAmounts() throws Exception {
        startShop(0, "solneren.buy", "solneren.admin");
        // The trailing space makes an empty argument, so the subcommands and every key are
        // offered, keys in file order; emerald appears though the player lacks shop.vip, unlike in
        // /buy list.
        assertEquals("Completions: list, reload, diamond, diamond_sword, ender_pearl, bread, emerald\n", type("/buy \t"));
        assertEquals("Completions: diamond, diamond_sword\n", type("/buy di\t"));
        // After an item, common amounts are offered; after list, nothing.
        assertEquals("Completions: 1, 8, 16, 32, 64\n", type("/buy diamond \t"));
        assertEquals("Completions: \n", type("/buy list \t"));

        startShop(0, "solneren.buy");
        // reload is offered only to admins, and no key starts with 're'.
        assertEquals("Completions: \n", type("/buy re\t"));
    }

    @Test
    void disableLogsAndStopsTheCommand() throws Exception {
        startShop(0, "solneren.buy");
        server.stop();
        // Disabling logs first, before stop prints the balance.
        assertTrue(take().startsWith("[INFO] [SolneRenBuyAddon] SolneRenBuyAddon disabled.\n"));
        assertTrue(type("/buy list").startsWith("Unknown command"));
        JavaPlugin addon = (JavaPlugin) server.getServer().getPluginManager().getPlugin("SolneRenBuyAddon");
        // The server no longer routes /buy, so the plug-in is called directly: even disabled and
        // for a sender with no permissions, completing an empty first argument gives only list.
        assertEquals(List.of("list"), addon.onTabComplete(new CommandSender(System.out, List.of()), new Command("buy"), "buy", new String[] {""}));
    }
}
