// Stand-in of the Bukkit API: header and copy-defaults options of a YamlConfiguration.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
  private String header;
  private boolean copyDefaults;

  protected YamlConfigurationOptions() { }
  public String header() { return header; }

  /** Written as # comment lines at the top when saving. */
  public YamlConfigurationOptions header(String value) {
    header = value;
    return this;
  }

  public boolean copyDefaults() { return copyDefaults; }

  /** When on, saving also writes every default that isn't set. */
  public YamlConfigurationOptions copyDefaults(boolean value) {
    copyDefaults = value;
    return this;
  }
}
