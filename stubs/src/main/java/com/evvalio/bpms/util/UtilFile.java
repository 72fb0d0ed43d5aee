package com.evvalio.bpms.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Stand-in for the host platform's file helper: a File with remove, move and zip helpers. */
public class UtilFile extends File {

    public UtilFile(String path) {
        super(path);
    }

    /** Removes a file or a folder with everything in it. */
    public static void removeFile(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) removeFile(c);
        f.delete();
    }

    public static void moveFile(File source, File target) {
        try {
            if (target.getParentFile() != null) target.getParentFile().mkdirs();
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Zips everything under the folder (but the zip itself). */
    public static void zipCompress(String folder, File zip) {
        zip(folder, zip, null, null);
    }

    /** Zips only the entries of the folder whose first path part is one of the comma-separated names. */
    public static void zipCompress(String folder, File zip, String names) {
        zip(folder, zip, names, null);
    }

    /** Zips the folder without the entries that match the comma-separated names or glob patterns. */
    public static void zipCompressExcludeName(String folder, File zip, String excludes) {
        zip(folder, zip, null, excludes);
    }

    private static void zip(String folder, File zip, String includes, String excludes) {
        Path root = new File(folder).toPath();
        List<Path> files = new ArrayList<>();
        try (java.util.stream.Stream<Path> s = Files.walk(root)) {
            s.filter(Files::isRegularFile).forEach(files::add);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (zip.getParentFile() != null) zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Path p : files) {
                if (p.toAbsolutePath().equals(zip.toPath().toAbsolutePath())) continue;
                Path rel = root.relativize(p);
                if (includes != null && !matches(rel, includes)) continue;
                if (excludes != null && matches(rel, excludes)) continue;
                out.putNextEntry(new ZipEntry(rel.toString().replace(File.separatorChar, '/')));
                Files.copy(p, out);
                out.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static boolean matches(Path rel, String names) {
        for (String n : names.split(",")) {
            n = n.trim();
            if (n.isEmpty()) continue;
            if (n.contains("*")) {
                PathMatcher m = FileSystems.getDefault().getPathMatcher("glob:" + n);
                if (m.matches(rel) || m.matches(rel.getFileName())) return true;
            } else if (rel.getName(0).toString().equals(n)) {
                return true;
            }
        }
        return false;
    }
}
