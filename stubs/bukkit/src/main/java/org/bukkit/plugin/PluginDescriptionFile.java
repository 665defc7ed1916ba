// Stand-in of the Bukkit API: a plug-in's plugin.yml (name, main, version, depend, commands).
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.*;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
  private final String name;
  private final String main;
  private final String version;
  private final List<String> depend = new ArrayList<>();
  private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

  /** Reads plugin.yml; throws IllegalArgumentException when name or main is missing. */
  @SuppressWarnings("unchecked")
  public PluginDescriptionFile(InputStream stream) {
    Object doc = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
    Map<?, ?> map = doc instanceof Map ? (Map<?, ?>) doc : Map.of();
    if (map.get("name") == null || map.get("main") == null) {
      throw new IllegalArgumentException("plugin.yml needs name and main");
    }
    name = String.valueOf(map.get("name"));
    main = String.valueOf(map.get("main"));
    version = String.valueOf(map.get("version"));
    if (map.get("depend") instanceof List<?> list) list.forEach(d -> depend.add(String.valueOf(d)));
    if (map.get("commands") instanceof Map<?, ?> cmds) {
      cmds.forEach((k, v) -> commands.put(String.valueOf(k),
          v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>()));
    }
  }

  public String getName() { return name; }
  public String getVersion() { return version; }
  public String getMain() { return main; }
  public List<String> getDepend() { return Collections.unmodifiableList(depend); }
  public Map<String, Map<String, Object>> getCommands() { return Collections.unmodifiableMap(commands); }
}
