// Stand-in of the Bukkit API: a configuration that is read from and written to text.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
  /** Writes saveToString() to the file, creating its parent folders. */
  public void save(File file) throws IOException {
    File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null) Files.createDirectories(parent.toPath());
    Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
  }

  public abstract String saveToString();

  /** Replaces the contents; throws an unchecked exception on text it can't read. */
  public abstract void loadFromString(String contents);
}
