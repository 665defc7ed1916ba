// Stand-in of the Bukkit API: FileConfiguration in YAML (block style), on SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YamlConfiguration extends FileConfiguration {
  private final YamlConfigurationOptions options = new YamlConfigurationOptions();

  public YamlConfigurationOptions options() { return options; }

  @Override
  public String saveToString() {
    MemorySection defaults = defaults();
    if (options.copyDefaults() && defaults != null) {
      for (String key : defaults.getKeys(true)) {
        Object v = defaults.get(key, null);
        // Defaults are set into this configuration itself, so they stay set after saving; Bukkit
        // only merges them into the text it writes.
        if (!(v instanceof ConfigurationSection) && !isSet(key)) set(key, v);
      }
    }
    String header = options.header() == null ? "" : options.header().lines()
        .map(l -> l.isEmpty() ? "#" : "# " + l).collect(Collectors.joining("\n", "", "\n\n"));
    DumperOptions dump = new DumperOptions();
    dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    dump.setIndent(2);
    dump.setSplitLines(false);
    Map<String, Object> data = toMap();
    return header + (data.isEmpty() ? "" : new Yaml(dump).dump(data));
  }

  @Override
  public void loadFromString(String contents) {
    Object doc = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
    if (doc != null && !(doc instanceof Map)) {
      // Bukkit throws the checked InvalidConfigurationException here instead.
      throw new IllegalArgumentException("the top level is not a map");
    }
    getKeys(false).forEach(k -> set(k, null));
    if (doc != null) ((Map<?, ?>) doc).forEach((k, v) -> set(String.valueOf(k), v));
  }

  /** Reads the file; a missing file gives an empty configuration, a broken one also logs a warning. */
  public static YamlConfiguration loadConfiguration(File file) {
    YamlConfiguration config = new YamlConfiguration();
    if (file.isFile()) {
      try {
        config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
      } catch (Exception e) {
        Logger log = Bukkit.getServer() != null ? Bukkit.getServer().getLogger() : Logger.getLogger("Bukkit");
        log.log(Level.WARNING, "Cannot load " + file + ": " + e);
      }
    }
    return config;
  }
}
