/*
 * Lets PassMaker take over an existing /pass command while keeping the previous handlers. install
 * records the command's current executor and tab completer, then puts this hook in place of both.
 * uninstall puts them back only if the hook is still the one installed. onCommand sends
 * PassMaker's subcommands (sign-up codes, site token, application review and referral) to handlers
 * that check the admin permission and call into the plugin. It passes a fixed list of other
 * subcommands to the recorded executor and shows usage for anything else. Tab completion follows
 * the same split, and randomCode gives short random codes.
 */
package com.example.passmaker;

import com.example.passmaker.web.SignupService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.command.TabExecutor;

/**
 * Intercepts LogPass's /pass command so PassMaker can add its own subcommands while
 * everything it does not recognise is handed back to LogPass.
 *
 * The previous executor and tab completer are remembered so they can be restored
 * when the hook is uninstalled.
 */
final class PassCommandHook implements TabExecutor {

    /** Usage line listing LogPass's and PassMaker's subcommands. */
    static final String USAGE = "Usage: /pass <create|reset|delete|change|setspawn|uuid|op|perm"
            + "|maker|maker_delete|token|referral|applications|approve|deny> ...";

    /** The subcommand names that are passed on to LogPass. */
    private static final List<String> LOGPASS_SUBCOMMANDS = Arrays.asList(
            "create", "reset", "delete", "change", "setspawn", "uuid", "op", "perm");

    /**
     * Characters randomCode draws from: 36 symbols, so each position takes nextInt(36), an index
     * from 0 to 35.
     */
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * One shared SecureRandom; randomCode is its only user here.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final PassMaker plugin;
    private final PluginCommand command;
    /**
     * Whatever executor the command had when the hook was built; it may be null, and then
     * subcommands passed on return false.
     */
    private final CommandExecutor original;
    private final TabCompleter originalTab;

    /**
     * Runs before install replaces the handlers, so original and originalTab capture the previous
     * handlers and not the hook itself.
     */
    private PassCommandHook(PassMaker plugin, PluginCommand command) {
        this.plugin = plugin;
        this.command = command;
        this.original = command.getExecutor();
        this.originalTab = command.getTabCompleter();
    }

    /** Claim the command and remember what was there, or return {@code null} if absent. */
    static PassCommandHook install(PassMaker plugin, PluginCommand command) {
        // A null command means there is nothing to hook, so callers must handle a null result and
        // must not call uninstall on it.
        if (command == null) {
            return null;
        }
        // Construct first, then replace: swapping these steps would make the hook remember itself
        // as the original and loop on pass-through.
        PassCommandHook hook = new PassCommandHook(plugin, command);
        command.setExecutor(hook);
        command.setTabCompleter(hook);
        return hook;
    }

    /** Give LogPass its command back, but only where this hook is still installed. */
    void uninstall() {
        // The identity check leaves alone any executor that someone else installed after this
        // hook, rather than overwriting it.
        if (command.getExecutor() == this) {
            command.setExecutor(original);
        }
        if (command.getTabCompleter() == this) {
            command.setTabCompleter(originalTab);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Returning true after printing our own usage stops Bukkit from also printing the usage
        // text from plugin.yml.
        if (args.length == 0) {
            sendUsage(sender);
            return true;
        }
        // Locale.ROOT keeps matching the same on every server locale, so "MAKER" routes like
        // "maker" even where case rules differ.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "maker":
                return handleMaker(sender, args);
            case "maker_delete":
                return handleMakerDelete(sender, args);
            case "token":
                return handleToken(sender, args);
            case "applications":
                return handleApplications(sender);
            case "approve":
                return handleDecision(sender, args, true);
            case "deny":
                return handleDecision(sender, args, false);
            case "referral":
                // The referral handler gets the arguments without the subcommand, so "/pass
                // referral remove" arrives as ["remove"]. No permission check is done at this
                // point.
                plugin.referralCommand(sender, Arrays.copyOfRange(args, 1, args.length));
                return true;
            default:
                // Anything else belongs to LogPass: create / reset / delete / change /
                // setspawn / uuid / op / perm.
                if (LOGPASS_SUBCOMMANDS.contains(sub)) {
                    // The full argument array, subcommand included, is passed through unchanged. A
                    // false result, from the previous executor or because there is none, lets
                    // Bukkit show its usage.
                    return original != null && original.onCommand(sender, cmd, label, args);
                }
                // Unknown words are not passed on, so the previous executor only ever sees the
                // eight listed subcommands.
                sendUsage(sender);
                return true;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        // Checked once and reused, because completion runs on every keystroke.
        boolean admin = sender.hasPermission(PERMISSION);
        // For the first word, the passed-on names are always offered, the admin names only with
        // permission, and "referral" only when that setting is on.
        if (args.length == 1) {
            List<String> opts = new ArrayList<>(LOGPASS_SUBCOMMANDS);
            if (admin) opts.addAll(Arrays.asList("maker", "maker_delete", "token",
                    "applications", "approve", "deny"));
            if (plugin.settings().referral) {
                opts.add("referral");
            }
            return filter(opts, args[0]);
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("maker")) {
            if (!admin) return new ArrayList<>();
            List<String> opts = new ArrayList<>();
            if (args.length == 2) {
                opts.add("reload");
                opts.addAll(plugin.codes().names());
            } else if (args.length == 3) {
                // Suggested use counts; "unlimited" is stored as 0 by handleMaker.
                opts.addAll(Arrays.asList("unlimited", "1", "5", "10"));
            }
            // Filters on the last word typed. For a fourth word opts stays empty, so nothing is
            // suggested.
            return filter(opts, args[args.length - 1]);
        }
        if (sub.equals("maker_delete")) {
            if (!admin || args.length != 2) return new ArrayList<>();
            return filter(plugin.codes().names(), args[1]);
        }
        if (sub.equals("approve") || sub.equals("deny")) {
            if (!admin || args.length != 2) return new ArrayList<>();
            return filter(plugin.applicationNames(), args[1]);
        }
        if (sub.equals("applications")) {
            return new ArrayList<>();
        }
        if (sub.equals("referral")) {
            // Offered to everyone, with no permission check, matching the ungated routing in
            // onCommand.
            return args.length == 2 ? filter(Arrays.asList("remove"), args[1]) : new ArrayList<>();
        }
        if (sub.equals("token")) {
            return new ArrayList<>(); // pasted by hand, never guessed
        }
        // Everything else is LogPass's to complete. Delegate rather than reimplement.
        return originalTab != null ? originalTab.onTabComplete(sender, cmd, alias, args) : null;
    }

    /**
     * Case-insensitive prefix match that keeps the option's own casing. An empty typed word
     * matches everything; "Ma" matches "maker" and "maker_delete".
     */
    private static List<String> filter(List<String> options, String typed) {
        String prefix = typed.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String s : options) {
            if (s.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                out.add(s);
            }
        }
        return out;
    }

    private void sendUsage(CommandSender sender) {
        // Admin and referral lines are only shown to those who can use them.
        sender.sendMessage(USAGE);
        if (sender.hasPermission(PERMISSION)) {
            sender.sendMessage("  /pass maker <code> <uses|unlimited> - create or update a sign-up code");
            sender.sendMessage("  /pass maker_delete <code> - delete a sign-up code");
            sender.sendMessage("  /pass token <token> - link this server to the sign-up site");
            sender.sendMessage("  /pass maker reload - reload PassMaker's config");
        }
        // Approval lines need both the permission and approvalEnabled. Referral lines depend only
        // on the setting.
        if (sender.hasPermission(PERMISSION) && plugin.settings().approvalEnabled) {
            sender.sendMessage("  /pass applications - list accounts waiting for approval");
            sender.sendMessage("  /pass approve <username> - create the account for an application");
            sender.sendMessage("  /pass deny <username> - reject an application (its code use is returned)");
        }
        if (plugin.settings().referral) {
            sender.sendMessage("  /pass referral (or /refer) - get a one-use invite code to give a friend");
            sender.sendMessage("  /pass referral remove (or /refer remove) - delete your unused invite codes");
        }
    }

    /**
     * A compile-time constant, so using it above this declaration is fine.
     */
    private static final String PERMISSION = "logpass.admin";

    /** /pass maker &lt;code&gt; &lt;uses|unlimited&gt; — create or update a sign-up code. */
    private boolean handleMaker(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERMISSION)) {
            sender.sendMessage("You do not have permission to manage sign-up codes.");
            return true;
        }
        // Only the exact two-word form reloads. "/pass maker reload 5" falls through and is
        // handled as a code named reload.
        if (args.length == 2 && args[1].equalsIgnoreCase("reload")) {
            sender.sendMessage(plugin.reloadAll());
            return true;
        }
        if (args.length != 3) {
            sender.sendMessage("Usage: /pass maker <code> <uses|unlimited>");
            sender.sendMessage("  uses = how many sign-ups the code allows, or \"unlimited\".  Delete a code with /pass maker_delete <code>.");
            return true;
        }
        String code = args[1];
        // The name must match CodeStore.VALID_NAME before anything is stored locally or sent to
        // the site.
        if (!CodeStore.VALID_NAME.matcher(code).matches()) {
            sender.sendMessage("Codes may only contain letters, numbers, _ and - (max 64 characters).");
            return true;
        }
        int uses;
        if (args[2].equalsIgnoreCase("unlimited")) {
            // 0 stands for unlimited, which is why a typed number must be at least 1. "0" and
            // negatives are rejected, and a number too large for an int fails parsing and gets the
            // "must be a number" reply.
            uses = 0;
        } else {
            try {
                uses = Integer.parseInt(args[2]);
            } catch (NumberFormatException e) {
                sender.sendMessage("Uses must be a number or \"unlimited\".");
                return true;
            }
            if (uses < 1) {
                sender.sendMessage("Uses must be at least 1 (or \"unlimited\").");
                return true;
            }
        }
        CodeStore store = plugin.codes();
        // If existingName finds a match under the case-sensitivity setting, its returned spelling
        // is reused, so an update does not add a second entry for the same code.
        String existing = store.existingName(code, plugin.settings().codesCaseSensitive);
        String name = existing != null ? existing : code;
        // The local store is written first, then the same name and uses go to the site with a null
        // third argument, as in put.
        store.put(name, uses, null);
        // Also sent to the PassMaker site.
        plugin.cloudUpsert(name, uses, null);
        // The reply wording follows uses: 0 gives "unlimited uses.", 1 gives "1 use." and 5 gives
        // "5 uses."
        sender.sendMessage((existing != null ? "Updated" : "Created") + " sign-up code \"" + name
                + "\": " + (uses == 0 ? "unlimited uses." : uses + (uses == 1 ? " use." : " uses.")));
        // If linked, the reply shows the sign-up link; if enabled but not linked, it asks for a
        // token; if disabled, it adds nothing.
        if (plugin.cloudConfigured()) {
            sender.sendMessage("Sent to the PassMaker site. Players sign up at "
                    + plugin.signupLink());
        } else if (plugin.settings().cloudEnabled) {
            sender.sendMessage("Not linked to the PassMaker site yet - run /pass token <token>"
                    + " (create your server on the site first).");
        }
        return true;
    }

    /** /pass maker_delete &lt;code&gt; — remove a sign-up code. */
    private boolean handleMakerDelete(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERMISSION)) {
            sender.sendMessage("You do not have permission to manage sign-up codes.");
            return true;
        }
        if (args.length != 2) {
            sender.sendMessage("Usage: /pass maker_delete <code>");
            return true;
        }
        CodeStore store = plugin.codes();
        String name = store.existingName(args[1], plugin.settings().codesCaseSensitive);
        // Short-circuiting means delete is never called with a null name. The site is told only
        // after the local delete succeeds, so a failed delete sends nothing remotely.
        if (name == null || !store.delete(name)) {
            sender.sendMessage("No sign-up code named \"" + args[1] + "\".");
            return true;
        }
        plugin.cloudDelete(name);
        sender.sendMessage("Deleted sign-up code \"" + name + "\".");
        return true;
    }

    /** /pass applications — list accounts waiting for approval. */
    private boolean handleApplications(CommandSender sender) {
        if (!sender.hasPermission(PERMISSION)) {
            sender.sendMessage("You do not have permission to review applications.");
            return true;
        }
        // Each application becomes one line: the username, then every field as " | key: value",
        // for example "  steve | age: 20".
        List<ApplicationStore.Application> all = plugin.applications().all();
        if (all.isEmpty()) {
            sender.sendMessage("No applications are waiting for approval.");
            return true;
        }
        // Singular only for exactly one: "1 application waiting:" but "2 applications waiting:".
        sender.sendMessage(all.size() + " application" + (all.size() == 1 ? "" : "s") + " waiting:");
        for (ApplicationStore.Application a : all) {
            StringBuilder line = new StringBuilder("  " + a.username);
            for (Map.Entry<String, String> field : a.fields.entrySet()) {
                line.append(" | ").append(field.getKey()).append(": ").append(field.getValue());
            }
            sender.sendMessage(line.toString());
        }
        sender.sendMessage("Approve with /pass approve <username>, reject with /pass deny <username>.");
        return true;
    }

    /** /pass approve|deny &lt;username&gt; — act on one application. */
    private boolean handleDecision(CommandSender sender, String[] args, boolean approve) {
        if (!sender.hasPermission(PERMISSION)) {
            sender.sendMessage("You do not have permission to review applications.");
            return true;
        }
        if (args.length != 2) {
            sender.sendMessage("Usage: /pass " + (approve ? "approve" : "deny") + " <username>");
            return true;
        }
        // Only Kind.OK gets the fixed confirmation, which repeats the username as typed. Any other
        // kind shows the message the service supplies.
        SignupService.Result r = approve ? plugin.logic().approveNow(args[1])
                : plugin.logic().denyNow(args[1]);
        if (r.kind == SignupService.Kind.OK) {
            sender.sendMessage(approve
                    ? "Approved - the LogPass account \"" + args[1] + "\" now exists. Tell them they can /login."
                    : "Denied - application from \"" + args[1] + "\" removed.");
        } else {
            sender.sendMessage(r.message);
        }
        return true;
    }

    /**
     * /pass token &lt;token&gt; — link this server to the PassMaker site. The token is
     * a secret, so it is never suggested or echoed.
     */
    private boolean handleToken(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERMISSION)) {
            sender.sendMessage("You do not have permission to link this server.");
            return true;
        }
        // Extra words or a value over 200 characters get the usage reply, which also never repeats
        // the token.
        if (args.length != 2 || args[1].length() > 200) {
            sender.sendMessage("Usage: /pass token <token>");
            return true;
        }
        Settings s = plugin.settings();
        // The site must be enabled and its address usable before linking is tried, and each
        // failure gets its own instruction.
        if (!s.cloudEnabled) {
            sender.sendMessage("cloudflare.enabled is false in PassMaker's config.yml - turn it on first.");
            return true;
        }
        if (!s.cloudUrlUsable()) {
            sender.sendMessage("No PassMaker site address is set. Put it in config.yml under cloudflare.url (e.g. https://maker.example.workers.dev).");
            return true;
        }
        // Only the site address is printed; the token stays out of chat.
        sender.sendMessage("Checking the token with " + s.cloudUrl + " ...");
        // Do not echo the token back into chat.
        plugin.linkToken(sender, args[1]);
        return true;
    }

    /**
     * Returns 8 characters, each drawn on its own from the 36-symbol alphabet, so there are 36^8 =
     * 2,821,109,907,456 possible codes.
     */
    static String randomCode() {
        StringBuilder sb = new StringBuilder(8);
        for (int i = 0; i < 8; i++) {
            sb.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }
}
