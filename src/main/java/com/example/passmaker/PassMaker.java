/*
 * Boots the sign-up plugin. It builds the shared stores and logic, serves the sign-up page on the
 * Minecraft port, a standalone port or both, and links to the remote sign-up site once a token is
 * set. onEnable has to run in its written order: settings and CodeStore first, then the
 * LogPassBridge check, then SignupLogic and CloudLink, then the worker pool and WebContext,
 * because each later piece takes the earlier ones. The settings field is the one mutable state
 * shared across threads. Reload and token linking swap in a whole new Settings, and most readers
 * copy it to a local so a method sees one snapshot.
 */
package com.example.passmaker;

import com.example.passmaker.web.NettyHook;
import com.example.passmaker.web.PageRenderer;
import com.example.passmaker.web.RateLimiter;
import com.example.passmaker.web.StandaloneServer;
import com.example.passmaker.web.TlsSupport;
import com.example.passmaker.web.WebContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class PassMaker extends JavaPlugin implements Listener {

    /**
     * Passed to the bStats Metrics constructor as the plugin id, and used nowhere else.
     */
    private static final int BSTATS_PLUGIN_ID = 34532;

    // Replaced on reload and on linking a token; volatile so other threads see the new instance.
    private volatile Settings settings;
    private CodeStore codes;
    private LogPassBridge logPass;
    private SignupLogic logic;
    private ApplicationStore applications;
    private CloudLink cloud;
    private WebContext web;
    private ExecutorService workers;
    private NettyHook hook;
    private StandaloneServer standalone;
    private PassCommandHook commandHook;
    /**
     * Set once the first shared-port attach has run. onServerLoad then retries only after a real
     * attempt, and not when port sharing is off.
     */
    private boolean sharedPortAttempted;
    /**
     * config.yml in the data folder. CodeStore gets it at construction, and linkToken writes the
     * token and server id back into it.
     */
    private File configFile;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so getConfig below has values on
        // first start.
        saveDefaultConfig();
        // Seed the page template next to the config so a server owner can restyle it.
        // Only written once - an existing copy is never overwritten.
        if (!new File(getDataFolder(), "page.html").exists()) {
            saveResource("page.html", false);
        }
        configFile = new File(getDataFolder(), "config.yml");
        settings = new Settings(getConfig());
        // Built before the LogPassBridge check, so it exists even when enabling stops early.
        codes = new CodeStore(configFile, getLogger());

        logPass = new LogPassBridge();
        if (!logPass.available()) {
            // No login to attach to - pointless to run, and there's nothing to retry.
            getLogger().severe("LogPass is not enabled - PassMaker needs it. Disabling.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        applications = new ApplicationStore(getDataFolder(), getLogger());
        logic = new SignupLogic(this, codes, logPass, applications);
        cloud = new CloudLink(this, logic, codes, getLogger());

        // Two core threads, growing to four. ThreadPoolExecutor starts the extra threads only once
        // the 64-slot queue is full, and idle extras end after 30 seconds.
        workers = new ThreadPoolExecutor(2, 4, 30L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(64), new ThreadFactory() {
                    private final AtomicInteger n = new AtomicInteger();

                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "PassMaker-worker-" + n.incrementAndGet());
                        // Daemon threads don't keep the JVM from exiting if shutdown happens
                        // before onDisable stops the pool.
                        t.setDaemon(true);
                        return t;
                    }
                });

        web = new WebContext(logic, new RateLimiter(), workers, getLogger());
        // Must come after WebContext is built, since it pushes limiter limits, messages and the
        // rendered page into web.
        applyReloadableSettings();

        // Hook LogPass's /pass command to add PassMaker's subcommands.
        commandHook = PassCommandHook.install(this, getServer().getPluginCommand("pass"));
        // install returns null when the command isn't found. The rest of the plugin still runs
        // without the subcommands.
        if (commandHook == null) {
            getLogger().warning("Couldn't find LogPass's /pass command - PassMaker's /pass subcommands won't be available.");
        }
        // /refer hands out and removes a player's referral codes.
        PluginCommand refer = getCommand("refer");
        // Bukkit's getCommand returns null when the plugin description doesn't declare the
        // command, and then /refer is skipped.
        if (refer != null) {
            // Always returning true stops Bukkit from printing its own usage text; referralCommand
            // sends its own usage line instead.
            refer.setExecutor((s, c, l, a) -> {
                referralCommand(s, a);
                return true;
            });
        }

        // Registers onServerLoad, which gives the shared-port hook its second chance.
        getServer().getPluginManager().registerEvents(this, this);

        // Web serving is wanted when either port option is on. A standalone port of 0 or less
        // counts as off.
        boolean webWanted = settings.shareMinecraftPort || settings.standalonePort > 0;
        if (webWanted) {
            // TLS is loaded before either server starts so both pick it up. web.tls() is read
            // later only to word the log lines.
            if (settings.httpsEnabled) {
                web.setTls(TlsSupport.load(new File(getDataFolder(), settings.keystoreFile),
                        settings.keystorePassword, settings.generateSelfSigned,
                        settings.selfSignedHostname, getLogger()));
            }
            if (settings.shareMinecraftPort) {
                hook = new NettyHook(web, getLogger());
                tryShareMinecraftPort();
            }
            if (settings.standalonePort > 0) {
                startStandalone();
            }
        }

        // Kept in an effectively final local so the bStats chart lambda reports the mode chosen at
        // startup, not one changed by later reloads.
        boolean cloudWanted = settings.cloudEnabled;
        if (cloudWanted) {
            // Three cases: no usable URL, a URL but no token (print the linking steps), or both
            // present, which starts the link.
            if (!settings.cloudUrlUsable()) {
                getLogger().warning("This PassMaker build has no Cloudflare site address. Put yours "
                        + "in config.yml under cloudflare.url (or rebuild with build.py --cloudflare-url ...).");
            } else if (settings.cloudToken.isEmpty()) {
                getLogger().warning("=====================================================================");
                getLogger().warning(" PassMaker: this server isn't linked to the sign-up site yet.");
                getLogger().warning(" 1. Create your server at " + settings.cloudUrl);
                getLogger().warning(" 2. Run this in the console:  /pass token <your token>");
                getLogger().warning("=====================================================================");
            } else {
                cloud.start();
            }
        }

        if (!cloudWanted && !webWanted) {
            getLogger().warning("Neither cloudflare.enabled nor a server-hosted page is switched on "
                    + "- there is nowhere to sign up.");
        }

        // Catching any Throwable means a missing or failing metrics library only logs at fine
        // level and never stops enabling.
        try {
            Metrics metrics = new Metrics(this, BSTATS_PLUGIN_ID);
            metrics.addCustomChart(new SimplePie("hosting_mode", () ->
                    cloudWanted && webWanted ? "Cloudflare + server IP"
                            : cloudWanted ? "Cloudflare" : webWanted ? "Server IP" : "None"));
            metrics.addCustomChart(new SimplePie("referral_enabled",
                    () -> settings.referral ? "Yes" : "No"));
        } catch (Throwable t) {
            getLogger().fine("bStats unavailable: " + t);
        }
    }

    @Override
    public void onDisable() {
        // Any of these may still be null, because onEnable returns early when no login plugin is
        // present and a failed standalone start resets its field.
        if (cloud != null)   cloud.stop();
        if (hook != null)    hook.uninstall();
        if (standalone != null) standalone.stop();
        if (commandHook != null) commandHook.uninstall();
        // shutdownNow interrupts running workers and drops tasks still queued.
        if (workers != null) workers.shutdownNow();
    }

    // --------------------------- http serving -----------------------------------

    private void tryShareMinecraftPort() {
        // Set before the try, so even an attempt that throws lets onServerLoad retry.
        sharedPortAttempted = true;
        try {
            // install returns a count. Zero means nothing could be attached yet, which the
            // server-load retry covers.
            int attached = hook.install(getServer());
            if (attached > 0) {
                getLogger().info("Sign-up page is live on the Minecraft server's own port"
                        + (web.tls() != null ? " (http:// and https://)." : " (http://)."));
            } else {
                getLogger().info("Minecraft port isn't open yet - will hook it once the server has "
                        + "finished starting.");
            }
        } catch (Throwable t) {
            // Never fatal: the warning points the owner at the standalone port instead.
            getLogger().warning("Could not attach to the Minecraft port (" + t + "). Set "
                    + "server.standalone-port in config.yml to serve the page on its own port instead.");
        }
    }

    @EventHandler
    public void onServerLoad(ServerLoadEvent event) {
        // Retries only when sharing is on (hook set), the first try ran and nothing is attached
        // yet. A second failure is only logged.
        if (hook != null && !hook.isInstalled() && sharedPortAttempted) {
            tryShareMinecraftPort();     // first attempt may have run before boot finished binding
            if (!hook.isInstalled()) {
                getLogger().warning("Still couldn't find the Minecraft port to share. Set "
                        + "server.standalone-port in config.yml to serve the page on its own port instead.");
            }
        }
    }

    /**
     * On failure the field goes back to null, so onDisable never stops a server that didn't start.
     */
    private void startStandalone() {
        try {
            standalone = new StandaloneServer(web);
            standalone.start(settings.standaloneBind, settings.standalonePort);
            getLogger().info("Sign-up page also listening on " + settings.standaloneBind + ":"
                    + settings.standalonePort + (web.tls() != null ? " (http:// and https://)." : " (http://)."));
        } catch (Exception e) {
            getLogger().warning("Could not open standalone port " + settings.standalonePort + ": " + e);
            standalone = null;
        }
    }

    // --------------------------- shared accessors -------------------------------

    LogPassBridge logPass()         { return logPass; }

    ApplicationStore applications() { return applications; }

    SignupLogic logic()             { return logic; }

    /**
     * Collects each stored application's username in the order all() returns them.
     */
    List<String> applicationNames() {
        List<String> out = new ArrayList<>();
        for (ApplicationStore.Application app : applications.all()) out.add(app.username);
        return out;
    }

    /** Ping staff that an application arrived, if this server cares about approval notices. */
    void notifyNewApplication(String username, Map<String, String> answers) {
        // With approval notices off, nothing is sent, not even to the log.
        if (!settings.approvalNotify) return;
        String note = "New account application from \"" + username + "\". "
                + "Review with /pass applications, /pass approve " + username + ", /pass deny " + username;
        try {
            // Only senders holding the logpass.admin permission receive the broadcast.
            Bukkit.broadcast(note, "logpass.admin");
        } catch (Throwable t) {
            getLogger().info(note);     // fall back to the log
        }
    }

    /** Give back one use of a code; if the code no longer exists it is recreated with one use.
     *  Unlimited codes are left alone. The change is mirrored to the site. */
    void restoreCodeUse(String codeName) {
        // A null or empty name means no code was used, so there is nothing to give back.
        if (codeName == null || codeName.isEmpty()) return;
        CodeStore.Code c = codes.find(codeName, true);
        // A code that no longer exists comes back with one use and no owner, locally and on the
        // site.
        if (c == null) { codes.put(codeName, 1, null); cloudUpsert(codeName, 1, null); }
        else if (!c.unlimited()) {
            // Example: a code with 2 uses left becomes 3 both locally and on the site, and keeps
            // its owner.
            codes.put(c.name, c.uses + 1, c.owner);
            cloudUpsert(c.name, c.uses + 1, c.owner);
        }
    }

    boolean cloudConfigured() { return cloud != null && cloud.configured(); }

    boolean cloudConnected()  { return cloud != null && cloud.connected(); }

    /**
     * Reads settings once so the URL and server id come from the same snapshot. Settings has
     * already stripped trailing slashes, so exactly one slash joins them.
     */
    String signupLink()       { Settings s = settings; return s.cloudUrl + "/" + s.cloudServerId; }

    /** Mirror a code change to the cloudflare site. Fire-and-forget. */
    void cloudUpsert(String name, int uses, String owner) {
        // Skipped when cloud is null, which happens when enabling stopped before CloudLink was
        // built.
        if (cloud != null) cloud.upsertAsync(name, uses, owner);
    }

    void cloudDelete(String name) {
        if (cloud != null) cloud.deleteAsync(name);
    }

    /** A code was used locally - mirror the remaining uses to the site, or delete it there
     *  when uses is -1. */
    void codeUsedLocally(String codeName, int uses) {
        // A uses value of 0 matches neither branch, so nothing is sent to the site in that case.
        if (uses == -1)    cloudDelete(codeName);
        else if (uses > 0) cloudUpsert(codeName, uses, null);
    }

    /** {@code /refer} (no args) or {@code /refer remove}.
     *  {@code /refer remove} deletes the caller's own unused referral codes. */
    void referralCommand(CommandSender sender, String[] args) {
        // Any other shape, including extra words after remove, gets the usage line.
        if (args.length == 0) {
            giveReferral(sender);
        } else if (args.length == 1 && args[0].equalsIgnoreCase("remove")) {
            removeReferrals(sender);
        } else {
            sender.sendMessage("Usage: /refer  (get an invite code)   or   /refer remove  (delete your unused invite codes)");
        }
    }

    /** {@code /refer remove}: delete every referral code owned by the caller's LogPass account. */
    void removeReferrals(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("Only players logged into an account have referral codes."
                    + " (Admins: use /pass maker_delete.)");
            return;
        }
        // Codes are matched by the logged-in account name, so a player sees only the codes of the
        // account they are logged into.
        String account = logPass.loggedInAccount(((Player) sender).getUniqueId());
        if (account == null) {
            sender.sendMessage("You must be logged in to manage your referral codes.");
            return;
        }
        List<String> owned = codes.namesOwnedBy(account);
        if (owned.isEmpty()) {
            sender.sendMessage("You have no active referral codes.");
            return;
        }
        // Each code is deleted locally, then on the site, with one request per code.
        for (String code : owned) {
            codes.delete(code);
            cloudDelete(code);
        }
        sender.sendMessage("Removed " + owned.size() + " referral code"
                + (owned.size() == 1 ? "" : "s") + "."
                + " Anyone holding them can no longer use them.");
    }

    /** {@code /refer}: make a one-use invite code owned by the caller's account.
     *
     *  Refused when {@code referral} is off, {@code approval.no-code} is on, the sender isn't a
     *  logged-in player, or they already hold {@link Settings#referralMaxUnused} codes.
     */
    void giveReferral(CommandSender sender) {
        // Copied once so every check below uses the same settings even if a reload swaps them
        // meanwhile.
        Settings s = settings;
        if (!s.referral) {
            sender.sendMessage("Referral codes are turned off on this server.");
            return;
        }
        if (s.approvalNoCode) {
            sender.sendMessage("Referral codes aren't used while approval.no-code is on"
                    + " - anyone can apply without a code.");
            return;
        }
        if (!(sender instanceof Player)) {
            sender.sendMessage("Only players logged into an account can make referral codes."
                    + " (Admins: use /pass maker.)");
            return;
        }
        String account = logPass.loggedInAccount(((Player) sender).getUniqueId());
        if (account == null) {
            sender.sendMessage("You must be logged in to make a referral code.");
            return;
        }
        // Example: with referral-max-unused at 3 and three codes already held, 3 >= 3 refuses a
        // fourth.
        if (codes.countOwnedBy(account) >= s.referralMaxUnused) {
            sender.sendMessage("You already have " + s.referralMaxUnused
                    + " unused referral codes. Wait until a friend uses one first.");
            return;
        }
        // Pick a random name that no existing code uses yet.
        String code;
        do { code = PassCommandHook.randomCode(); }
        while (codes.existingName(code, false) != null);
        // One use, with the account recorded as owner. countOwnedBy and namesOwnedBy later match
        // on that owner.
        codes.put(code, 1, account);
        cloudUpsert(code, 1, account);
        sender.sendMessage("Your one-use invite code: " + code);
        // The site link is only shown when the cloud link is configured.
        if (cloudConfigured()) sender.sendMessage("Your friend goes to " + signupLink()
                + " and enters it.");
        sender.sendMessage("You can remove ALL of your referral codes with /refer remove");
    }

    /** Verify a site token off the main thread; on success save it and link this server. */
    void linkToken(CommandSender sender, String token) {
        // The network check runs on a worker thread. Everything touching config, settings and the
        // sender is handed back to the main thread with runTask.
        workers.execute(() -> {
            CloudLink.Reply reply = cloud.verifyToken(token);
            Bukkit.getScheduler().runTask(this, () -> {
                if (reply.ok()) {
                    // The server id is taken from the serverId field of the reply's JSON.
                    String id = String.valueOf(reply.json.get("serverId"));
                    // Both values are written to config.yml before reloadConfig, so the new
                    // Settings reads them back.
                    CodeStore.writeValue(configFile, getLogger(), "cloudflare.token", token);
                    CodeStore.writeValue(configFile, getLogger(), "cloudflare.server-id", id);
                    reloadConfig();
                    settings = new Settings(getConfig());
                    // start runs with the new settings, which now hold the token and server id, so
                    // linking needs no restart.
                    cloud.start();
                    sender.sendMessage("Token accepted - this server is now linked as \"" + id + "\".");
                    sender.sendMessage("Players sign up at " + signupLink()
                            + "  (create codes with /pass maker <code> <uses|unlimited>)");
                } else if (reply.status == 401) {
                    sender.sendMessage("The site says that token isn't valid. Copy it again from the "
                            + "page where you created your server (or make a new one in your panel).");
                } else {
                    sender.sendMessage("Couldn't verify the token: " + reply.error);
                }
            });
        });
    }

    Settings settings() { return settings; }

    CodeStore codes()   { return codes; }

    /** /pass reload: re-read config.yml and apply what can change without a restart.
     *  Returns a status line. */
    String reloadAll() {
        // Order matters: settings must be replaced before applyReloadableSettings reads them, and
        // the cloud link restarts last with the new values.
        reloadConfig();
        settings = new Settings(getConfig());
        applyReloadableSettings();
        if (cloud != null) cloud.start();
        // Ports and TLS are read only in onEnable, so this path never rebinds them.
        return "PassMaker reloaded (page, texts, messages, limits, codes). Port and HTTPS changes need a restart.";
    }

    private void applyReloadableSettings() {
        // Called from onEnable and from reloadAll. Reading one snapshot keeps limiter, messages
        // and page consistent.
        Settings s = settings;
        // Pushes the lockout limits into the limiter, where later wrong codes count against them.
        web.limiter.configure(s.maxFailedAttempts, s.lockoutSeconds);
        web.setDebug(s.debug);
        web.setMessages(
                s.message("rate-limited", "Too many wrong codes. Try again in a few minutes."),
                s.message("server-busy", "The server is busy - try again in a moment."),
                s.message("bad-request", "Invalid request."));
        // Read the page template from disk so an edit takes effect on /pass reload.
        // Fall back to the copy inside the jar if the file can't be read.
        String template;
        try {
            template = new String(Files.readAllBytes(
                    new File(getDataFolder(), "page.html").toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            getLogger().warning("Couldn't read page.html (" + e.getMessage() + ") - using the built-in page.");
            try (InputStream in = getResource("page.html")) {
                // A null stream means the jar has no page.html either, so an empty template is
                // rendered.
                template = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException ioe) { template = ""; }
        }
        // Approval fields are passed only while approval is on; otherwise null is passed. The
        // no-code flag is passed as is.
        web.setPage(PageRenderer.render(template, s.text, s.style,
                s.approvalEnabled ? s.approvalFields : null, s.approvalNoCode));
        // Push the new settings to the site.
        if (cloud != null && cloud.connected()) cloud.settingsAsync();
    }
}
