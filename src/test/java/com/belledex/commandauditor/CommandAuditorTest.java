/*
 * Drives the plug-in end to end through StandInServer: typed lines go in, and what players receive
 * and what the plug-in logs come out as text in one buffer, which the assertions search along with
 * the files in the data folder. run builds a new server on the same temporary folder, so a second
 * run acts as a restart that keeps saved files, while the buffer keeps all earlier output.
 */
package com.belledex.commandauditor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

class CommandAuditorTest {

    /**
     * The prefix a relayed command carries when a viewer receives it, already turned into
     * section-sign codes.
     */
    private static final String RELAY = "§x§F§F§5§5§5§5[Audit] §e";

    /**
     * One folder per test, shared by all of that test's runs, so saved files outlive a restart.
     */
    @TempDir
    Path plugins;
    /**
     * Never cleared, so each returned string holds all earlier output of the test.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;

    /**
     * The new server also replaces the static Bukkit server.
     */
    private String run(String... lines) throws Exception {
        server = new StandInServer(new PrintStream(output, true, UTF_8));
        server.load(getClass().getClassLoader(), plugins.toFile());
        return type(lines);
    }

    private String type(String... lines) {
        for (String line : lines) {
            server.handle(line);
        }
        return output.toString(UTF_8);
    }

    /**
     * Matches the data folder that load derives from the plugin.yml name.
     */
    private Path file(String name) {
        return plugins.resolve("CommandAuditor").resolve(name);
    }

    /**
     * Called before run; saveDefaultConfig leaves an existing config.yml alone, and keys this text
     * omits fall back to the bundled defaults.
     */
    private void configure(String yaml) throws Exception {
        Files.createDirectories(file(""));
        Files.writeString(file("config.yml"), yaml);
    }

    /**
     * Counts non-overlapping matches from how much text their removal deletes: "abab" with "ab"
     * gives (4 - 0) / 2 = 2; part must not be empty.
     */
    private static int count(String text, String part) {
        return (text.length() - text.replace(part, "").length()) / part.length();
    }

    /**
     * Polls every 50 ms for up to 100 tries, because the update check logs from another thread.
     */
    private void await(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !output.toString(UTF_8).contains(text); i++) {
            Thread.sleep(50);
        }
        assertTrue(output.toString(UTF_8).contains(text), text);
    }

    @Test
    void enableSavesFilesAndRunsBothCommands() throws Exception {
        String out = run("join ann commandauditor.see", "ann /commandauditor enable", "ann /ca disable", "stop");
        assertTrue(Files.readString(file("config.yml")).contains("spam-threshold: 3"));
        assertTrue(Files.exists(file("players-enabled.yml")));
        assertTrue(out.contains("CommandAuditor has been enabled.") && out.contains("Update check is off"));
        assertTrue(out.contains("[ann] §aCommand viewing enabled.") && out.contains("[ann] §cCommand viewing disabled."));
        assertTrue(out.contains("CommandAuditor has been disabled."));
    }

    @Test
    void helpNeedsPermission() throws Exception {
        // bob lacks commandauditor.see, so both of his commands are refused.
        String out = run("join ann commandauditor.see", "join bob", "ann /commandauditor", "ann /ca", "bob /ca", "bob /commandauditor");
        assertTrue(out.contains("[ann] §a=== CommandAuditor Help Menu"));
        assertEquals(1, count(out, "Available commands:"));
        assertEquals(2, count(out, "[bob] §cYou do not have permission to use this command."));
    }

    @Test
    void optInIsSavedAndKeptAcrossRestart() throws Exception {
        run("join ann commandauditor.see", "ann /ca enable", "stop");
        // The Player stub derives the UUID key from the name, so ann keeps the same key across the
        // restart.
        assertTrue(Files.readString(file("players-enabled.yml")).matches("[0-9a-f-]{36}: true\\s*"));
        // ann starts enabled from the file; the second disable finds nothing to undo.
        String out = run("join ann commandauditor.see", "ann /ca enable", "ann /ca disable", "ann /ca disable");
        assertFalse(Files.readString(file("players-enabled.yml")).contains("true"));
        assertTrue(out.contains("[ann] §eCommand viewing is already enabled."));
        assertTrue(out.contains("[ann] §eCommand viewing is not enabled."));
    }

    @Test
    void relaysCommandToViewer() throws Exception {
        // The &c in the typed command stays literal in the relay; only the prefix is coloured.
        String out = run("join ann commandauditor.see", "ann /ca enable", "join bob", "bob /spawn &cnow");
        assertTrue(out.contains("[ann] " + RELAY + "bob §7ran §f/spawn &cnow\n"));
    }

    @Test
    void relaySkipsIssuerNonViewersBlacklistAndExempt() throws Exception {
        run("join dee commandauditor.see", "dee /ca enable");
        // Only cy's /home should reach a viewer: dee has lost commandauditor.see since she opted
        // in, bob's /login is expected to be blacklisted, ex is exempt, and ann's own command is
        // not sent back to her.
        String out = run("join ann commandauditor.admin", "ann /ca enable", "join cy commandauditor.see", "join dee",
                "join bob", "join ex commandauditor.exempt", "bob /login secret", "ex /spawn", "ann /spawn", "cy /home");
        assertEquals(1, count(out, "ran §f"));
        assertTrue(out.contains("[ann] " + RELAY + "cy §7ran §f/home"));
    }

    @Test
    void repeatsCollapseAtThreshold() throws Exception {
        // With the bundled threshold of 3, the plain line appears once and the third repeat
        // appears once with [3x].
        String out = run("join ann commandauditor.see", "ann /ca enable", "join bob", "bob /spawn &4", "bob /spawn &4", "bob /spawn &4");
        assertEquals(1, count(out, "ran §f/spawn &4\n"));
        assertEquals(1, count(out, "ran §f/spawn &4 §7[3x]"));
    }

    @Test
    void anotherCommandAfterCollapseRestartsTheCount() throws Exception {
        // After three /spawn collapse, /home shows plain and the next /spawn starts counting
        // again, which gives a second plain /spawn line.
        String out = run("join ann commandauditor.see", "ann /ca enable", "join bob",
                "bob /spawn", "bob /spawn", "bob /spawn", "bob /home", "bob /spawn");
        assertEquals(1, count(out, "ran §f/home\n"));
        assertEquals(2, count(out, "ran §f/spawn\n"));
    }

    @Test
    void blacklistAddAndRemove() throws Exception {
        // The slash is stripped before storing, so the second add finds home already listed, and a
        // bare add gets the usage line.
        String out = run("join root commandauditor.admin", "root /ca add /home", "root /ca add home", "root /ca add");
        assertTrue(Files.readString(file("config.yml")).contains("- home"));
        out = run("join root commandauditor.admin", "root /ca remove home", "root /ca remove home", "root /ca remove");
        assertFalse(Files.readString(file("config.yml")).contains("- home"));
        // These lines come from both runs, since the buffer spans them.
        for (String line : new String[] {"§a/home has been added", "§e/home is already", "§cUsage: /commandauditor add",
                "§a/home has been removed", "§e/home is not on", "§cUsage: /commandauditor remove"}) {
            assertTrue(out.contains("[root] " + line), line);
        }
    }

    @Test
    void reloadRecreatesMissingConfig() throws Exception {
        run("join root commandauditor.admin");
        // Deleted after the plug-in has loaded, so only the reload can recreate it.
        Files.delete(file("config.yml"));
        String out = type("root /ca reload");
        assertTrue(Files.exists(file("config.yml")));
        assertTrue(out.contains("[root] §eConfig file was missing and has been recreated.\n[root] §aConfiguration reloaded."));
    }

    @Test
    void tabCompletionFollowsPermission() throws Exception {
        // The trailing space leaves an empty last argument, so each list is for an empty prefix;
        // remove offers the blacklisted commands, and ann, who lacks admin, gets none.
        String out = run("join root commandauditor.admin", "join ann commandauditor.see",
                "tab root /ca ", "tab ann /ca ", "tab root /ca remove ", "tab ann /ca remove ");
        assertTrue(out.contains("[root] tab: [enable, disable, add, remove, reload]\n[ann] tab: [enable, disable]\n"));
        assertTrue(out.contains("[root] tab: [login, register]\n[ann] tab: []"));
    }

    @Test
    void joinIsLoggedWithDebugging() throws Exception {
        configure("enable-debugging: true\n");
        String out = run("join ex commandauditor.exempt");
        assertTrue(out.contains("Player ex has joined. Command viewing status: false"));
        assertTrue(out.contains("Player ex has the commandauditor.exempt permission."));
    }

    @Test
    void updateCheckComparesVersions() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with the request path minus its leading slash, so the URL's last segment chooses
        // the version served: /9.9.9 returns 9.9.9.
        http.createContext("/", exchange -> {
            byte[] version = exchange.getRequestURI().getPath().substring(1).getBytes(UTF_8);
            exchange.sendResponseHeaders(200, version.length);
            exchange.getResponseBody().write(version);
            exchange.close();
        });
        http.start();
        String url = "update-check-url: http://127.0.0.1:" + http.getAddress().getPort() + "/";
        String version = new PluginDescriptionFile(getClass().getClassLoader().getResourceAsStream("plugin.yml")).getVersion();
        configure(url + "9.9.9");
        run();
        await("A new version of CommandAuditor is available: 9.9.9 (running " + version + ").");
        configure(url + version);
        run();
        await("CommandAuditor is up to date (" + version + ").");
        http.stop(0);
    }

    @Test
    void unreachableUpdateUrlWarns() throws Exception {
        // Nothing is expected to listen on port 1, so the fetch fails and a warning is logged.
        configure("update-check-url: http://127.0.0.1:1/\n");
        run();
        await("[WARNING] [CommandAuditor] Could not check for updates");
    }

    @Test
    void refusesConsoleSeeOnlyAdminWorkAndUnknownSubcommand() throws Exception {
        // ann's add, remove and reload are the three refusals.
        String out = run("join ann commandauditor.see", "console ca enable", "ann /ca add x", "ann /ca remove x",
                "ann /ca reload", "ann /ca fly");
        assertTrue(out.contains("[console] §cThis command can only be used by players."));
        assertEquals(3, count(out, "[ann] §cYou do not have permission to use this command."));
        assertTrue(out.contains("[ann] §eUnknown command. Use /ca for help."));
    }
}
