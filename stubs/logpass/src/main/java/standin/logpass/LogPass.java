// Stand-in of the LogPass plug-in: /pass create, /login, accounts in accounts.yml as SHA-256 hashes.
package standin.logpass;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.command.*;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class LogPass extends JavaPlugin implements CommandExecutor {
  private final Map<UUID, String> sessions = new ConcurrentHashMap<>();
  private DataManager data;

  @Override
  public void onEnable() {
    saveDefaultConfig();
    data = new DataManager(new File(getDataFolder(), "accounts.yml"));
    getCommand("pass").setExecutor(this);
    getCommand("login").setExecutor(this);
  }

  /** The account the player is logged into (lowercased), or null. */
  public String getAccount(UUID player) { return sessions.get(player); }
  public DataManager getDataManager() { return data; }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    return command.getName().equalsIgnoreCase("login") ? login(sender, args) : pass(sender, args);
  }

  private boolean pass(CommandSender sender, String[] args) {
    if (args.length == 0) return false;
    if (!args[0].equalsIgnoreCase("create")) {
      sender.sendMessage("The LogPass stand-in only supports /pass create <name> <password>.");
      return true;
    }
    if (!sender.hasPermission("logpass.admin")) {
      sender.sendMessage("You don't have permission to create accounts.");
      return true;
    }
    if (args.length != 3) return false;
    String name = args[1];
    int min = getConfig().getInt("min-password-length", 4);
    if (!name.matches("\\w+")) {
      sender.sendMessage("Names may only have letters, digits and _.");
    } else if (args[2].length() < min) {
      sender.sendMessage("Passwords must be at least " + min + " characters long.");
    } else if (data.accountExists(name)) {
      sender.sendMessage("Account \"" + name + "\" already exists.");
    } else {
      YamlConfiguration accounts = YamlConfiguration.loadConfiguration(data.file);
      String key = name.toLowerCase(Locale.ROOT);
      accounts.set(key + ".name", name);
      accounts.set(key + ".hash", sha256(args[2]));
      try {
        accounts.save(data.file);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      sender.sendMessage("Account \"" + name + "\" created.");
    }
    return true;
  }

  private boolean login(CommandSender sender, String[] args) {
    if (!(sender instanceof Player player)) {
      sender.sendMessage("Only players can log in.");
      return true;
    }
    if (args.length != 2) return false;
    String key = args[0].toLowerCase(Locale.ROOT);
    YamlConfiguration accounts = YamlConfiguration.loadConfiguration(data.file);
    if (sha256(args[1]).equals(accounts.getString(key + ".hash"))) {
      sessions.put(player.getUniqueId(), key);
      sender.sendMessage("Logged in as " + accounts.getString(key + ".name", args[0]) + ".");
    } else {
      sender.sendMessage("Wrong account or password.");
    }
    return true;
  }

  private static String sha256(String password) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
          .digest(password.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Reads accounts.yml afresh on every call. */
  public static final class DataManager {
    private final File file;

    DataManager(File file) { this.file = file; }

    public boolean accountExists(String name) {
      return YamlConfiguration.loadConfiguration(file).contains(name.toLowerCase(Locale.ROOT) + ".hash");
    }
  }
}
