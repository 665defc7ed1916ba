// Stand-in of the Bukkit API: ConfigurationSection kept in memory, nested sections for dotted paths.
package org.bukkit.configuration;

import java.util.*;

public class MemorySection implements ConfigurationSection {
  private final Map<String, Object> map = new LinkedHashMap<>();
  private final MemorySection root;
  private final String prefix;
  /** Only used on a root: values that missing paths fall back to. */
  private MemorySection defaults;

  protected MemorySection() {
    root = this;
    prefix = "";
  }

  private MemorySection(MemorySection root, String prefix) {
    this.root = root;
    this.prefix = prefix;
  }

  private String full(String path) { return prefix.isEmpty() ? path : prefix + "." + path; }

  private Object getDefault(String path) {
    return root.defaults == null ? null : root.defaults.get(full(path), null);
  }

  /** The defaults added with addDefault, or null. */
  protected final MemorySection defaults() { return root.defaults; }

  @Override
  public Set<String> getKeys(boolean deep) {
    Set<String> keys = new LinkedHashSet<>();
    // Default keys are never listed here; Bukkit adds them when copyDefaults is on.
    map.forEach((k, v) -> {
      keys.add(k);
      if (deep && v instanceof ConfigurationSection s) {
        s.getKeys(true).forEach(sub -> keys.add(k + "." + sub));
      }
    });
    return keys;
  }

  @Override public boolean contains(String path) { return get(path) != null; }
  /**
   * Defaults are ignored here even with copyDefaults on, where Bukkit answers as contains does.
   */
  @Override public boolean isSet(String path) { return get(path, null) != null; }
  @Override public Object get(String path) { return get(path, getDefault(path)); }

  @Override
  public Object get(String path, Object def) {
    // An empty path looks up the key "" here, where Bukkit returns the section itself.
    int dot = path.indexOf('.');
    Object v = map.get(dot < 0 ? path : path.substring(0, dot));
    if (dot < 0) return v != null ? v : def;
    return v instanceof ConfigurationSection s ? s.get(path.substring(dot + 1), def) : def;
  }

  @Override
  public void set(String path, Object value) {
    int dot = path.indexOf('.');
    if (dot < 0) {
      if (value instanceof MemorySection ms) value = ms.toMap();
      if (value == null) {
        map.remove(path);
      } else if (value instanceof Map<?, ?> m) {
        MemorySection s = new MemorySection(root, full(path));
        m.forEach((k, v) -> s.set(String.valueOf(k), v));
        map.put(path, s);
      } else {
        map.put(path, value);
      }
      return;
    }
    String key = path.substring(0, dot);
    Object child = map.get(key);
    if (!(child instanceof ConfigurationSection)) {
      if (value == null) return;
      child = new MemorySection(root, full(key));
      map.put(key, child);
    }
    ((ConfigurationSection) child).set(path.substring(dot + 1), value);
  }

  @Override
  public String getString(String path) {
    Object def = getDefault(path);
    return getString(path, def == null || def instanceof ConfigurationSection ? null : String.valueOf(def));
  }

  @Override
  public String getString(String path, String def) {
    Object v = get(path, def);
    // A section value gives def here; Bukkit returns the section's toString.
    return v == null || v instanceof ConfigurationSection ? def : String.valueOf(v);
  }

  @Override
  public int getInt(String path) {
    return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
  }

  @Override
  public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }

  @Override
  public boolean getBoolean(String path) {
    return getBoolean(path, getDefault(path) instanceof Boolean b && b);
  }

  @Override
  public boolean getBoolean(String path, boolean def) {
    return get(path, def) instanceof Boolean b ? b : def;
  }

  @Override
  public ConfigurationSection getConfigurationSection(String path) {
    return get(path) instanceof ConfigurationSection s ? s : null;
  }

  @Override
  public void addDefault(String path, Object value) {
    if (root.defaults == null) root.defaults = new MemorySection();
    root.defaults.set(full(path), value);
  }

  /** This section as plain nested maps (for saving). */
  protected final Map<String, Object> toMap() {
    Map<String, Object> out = new LinkedHashMap<>();
    map.forEach((k, v) -> out.put(k, v instanceof MemorySection s ? s.toMap() : v));
    return out;
  }
}
