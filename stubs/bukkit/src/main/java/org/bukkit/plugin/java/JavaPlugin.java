// Stand-in of the Bukkit API: base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
  private Server server;
  private PluginDescriptionFile description;
  private File dataFolder;
  private File file;
  private Logger logger;
  private FileConfiguration config;
  private volatile boolean enabled;

  /** Stand-in: called once by the server right after constructing the plug-in. */
  public final void init(Server server, PluginDescriptionFile description, File dataFolder, File file) {
    this.server = server;
    this.description = description;
    this.dataFolder = dataFolder;
    this.file = file;
    String prefix = "[" + description.getName() + "] ";
    // Records go to the server's logger, which prints them; the plug-in logger has no handlers of its own.
    logger = new Logger(description.getName(), null) {
      @Override
      public void log(LogRecord r) {
        r.setMessage(prefix + r.getMessage());
        server.getLogger().log(r);
      }
    };
  }

  /** Stand-in: the server enables and disables a plug-in here; calls onEnable / onDisable on a change. */
  public final void setEnabled(boolean enabled) {
    if (this.enabled != enabled) {
      this.enabled = enabled;
      if (enabled) {
        onEnable();
      } else {
        onDisable();
      }
    }
  }

  @Override public final File getDataFolder() { return dataFolder; }
  @Override public final PluginDescriptionFile getDescription() { return description; }

  @Override
  public FileConfiguration getConfig() {
    if (config == null) reloadConfig();
    return config;
  }

  /** Reads config.yml from the data folder, with the jar's config.yml as defaults. */
  public void reloadConfig() {
    FileConfiguration c = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    try (InputStream in = getResource("config.yml")) {
      if (in != null) {
        YamlConfiguration defaults = new YamlConfiguration();
        defaults.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        defaults.getKeys(false).forEach(k -> c.addDefault(k, defaults.get(k)));
      }
    } catch (IOException e) {
      logger.log(Level.WARNING, "Cannot read the bundled config.yml", e);
    }
    config = c;
  }

  public void saveDefaultConfig() {
    if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
  }

  /** Copies a file from the plug-in's jar into the data folder. */
  public void saveResource(String resourcePath, boolean replace) {
    String path = resourcePath.replace('\\', '/');
    File out = new File(dataFolder, path);
    try (InputStream in = getResource(path)) {
      if (in == null) {
        throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + file);
      }
      if (out.exists() && !replace) {
        logger.warning("Could not save " + out.getName() + " to " + out + " because it already exists.");
        return;
      }
      Files.createDirectories(out.getParentFile().toPath());
      Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
    }
  }

  /** A file from the plug-in's own jar, or null. */
  public InputStream getResource(String filename) {
    if (file == null) return null;
    try (JarFile jar = new JarFile(file)) {
      ZipEntry entry = jar.getEntry(filename);
      if (entry == null) return null;
      try (InputStream in = jar.getInputStream(entry)) {
        return new ByteArrayInputStream(in.readAllBytes());
      }
    } catch (IOException e) {
      return null;
    }
  }

  @Override public Logger getLogger() { return logger; }
  @Override public final Server getServer() { return server; }

  /** The server's command of that name when this plug-in declares it, else null. */
  public PluginCommand getCommand(String name) {
    PluginCommand command = server.getPluginCommand(name);
    return command != null && command.getPlugin() == this ? command : null;
  }

  @Override public final boolean isEnabled() { return enabled; }
  @Override public final String getName() { return description.getName(); }
  @Override public void onEnable() { }
  @Override public void onDisable() { }
}
