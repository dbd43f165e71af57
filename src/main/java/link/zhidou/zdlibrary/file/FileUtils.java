/*
 * Small static file helpers. They cover recursive deletion, recursive listing of regular files,
 * closing streams while ignoring failures, and checking a name before it is used as a file name.
 * delete and listAllFiles both recurse through listFiles and treat its null result as "no
 * children".
 */
package link.zhidou.zdlibrary.file;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers.
 */
public class FileUtils {

    /**
     * Deletes a file, or a directory with everything under it.
     */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        // listFiles gives null for a plain file, so recursion stops at files.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Only the top-level result is returned, and child failures are ignored. A directory whose
        // children could not all be deleted stays non-empty and yields false here.
        return file.delete();
    }

    /**
     * Every regular file under dir, at any depth.
     */
    public static Iterable<File> listAllFiles(File dir) {
        List<File> files = new ArrayList<>();
        // A null or unreadable directory yields an empty list, not an exception.
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    for (File f : listAllFiles(child)) {
                        files.add(f);
                    }
                } else {
                    files.add(child);
                }
            }
        }
        return files;
    }

    public static void closeClosable(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable == null) {
                continue;
            }
            // Each close is attempted even if an earlier one throws, and every exception is
            // dropped.
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Not empty, not "." or "..", and none of the characters file systems refuse.
     */
    public static boolean isValidFileName(String name) {
        if (name == null || name.trim().isEmpty() || name.equals(".") || name.equals("..")) {
            return false;
        }
        for (char c : name.toCharArray()) {
            // Rejects control characters below 0x20 and the path and wildcard characters reserved
            // on common file systems. For example, "a:b" fails while "a b" passes.
            if (c < 0x20 || "\\/:*?\"<>|".indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }
}
