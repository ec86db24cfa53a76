/*
 * Persists each cached number as a Java-serialized object in its own ".cache" file in one
 * directory, named from the Base64 of its key. Construction deletes such files not modified within
 * 60 days. Read and write failures are ignored, so get returns null and put does nothing.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.resourcelimiter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;

public class CacheFileWriterScheme implements ICacheBackupScheme {
  private final String directory;

  public CacheFileWriterScheme(String directory) {
    this.directory = directory;
    removeOldFiles(60);
  }

  @Override
  public Number get(String key) {
    var file = getFile(key);
    // A missing file raises FileNotFoundException, an IOException, so an absent key reads as null.
    try (var inputStream = new ObjectInputStream(new FileInputStream(file))) {
      return (Number) inputStream.readObject();
    } catch (ClassNotFoundException | IOException ignored) {
    }

    return null;
  }

  @Override
  public void put(String key, Number value) {
    var file = getFile(key);
    try (var outputStream = new ObjectOutputStream(new FileOutputStream(file))) {
      outputStream.writeObject(value);
    } catch (IOException ignored) {
    }
  }

  @Override
  public void remove(String key) {
    var file = getFile(key);
    file.delete();
  }

  private File getFile(String key) {
    // Standard Base64 can produce '/', a path separator, so it is written as '-' in the file name.
    var name = Base64.getEncoder().encodeToString(key.getBytes()).replace('/', '-');
    return new File(directory + File.separator + name + ".cache");
  }

  private void removeOldFiles(int cutoffTimeInDays) {
    var dir = Paths.get(directory).toFile();
    // If the directory does not exist, nothing is removed.
    if (dir.exists() && dir.isDirectory()) {
      var glob = "*.cache";
      // A null directory filter means subdirectories are not searched.
      var files = FileUtils.listFiles(dir, new WildcardFileFilter(glob), null);
      // The cutoff and file times are both compared in the system's local time zone.
      var cutoffTime = LocalDateTime.now().minusDays(cutoffTimeInDays);
      for (var file : files) {
        LocalDateTime lastModifiedTime =
            Instant.ofEpochMilli(file.lastModified())
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime();
        if (lastModifiedTime.isBefore(cutoffTime)) {
          file.delete();
        }
      }
    }
  }
}
