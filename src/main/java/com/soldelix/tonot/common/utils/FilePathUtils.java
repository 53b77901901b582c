/*
 * Splits, joins and normalizes file path strings, accepting both '/' and '\\' as separators on any
 * platform. getPrefixLength measures the leading part of a path: a drive, a UNC server, a home
 * "~user", a root, or nothing. It returns -1 for forms it rejects, and concat and normalize use
 * that length so the prefix is never collapsed or climbed above. normalize rewrites the path in a
 * char buffer in three passes, each shifting the tail left with System.arraycopy: it collapses
 * repeated separators, drops "./" segments, then resolves "../" against the segment before it. The
 * name helpers work from the last separator and the last dot.
 */
package com.soldelix.tonot.common.utils;

import java.io.File;

public class FilePathUtils {
    private static final String EXTENSION_SEPARATOR_STR = Character.toString('.');
    private static final char separatorChar = File.separatorChar;
    /**
     * The separator that is not the platform's own, set once by the static block; normalize turns
     * every occurrence of it into the platform separator.
     */
    private static char otherSeparatorChar;

    static {
        if (isWindows()) {
            otherSeparatorChar = '/';
        } else {
            otherSeparatorChar = '\\';
        }
    }

    /**
     * A child with a prefix (absolute, drive, UNC or "~") replaces the parent, so concat("/a",
     * "/b") gives "/b". Otherwise the two are joined with one separator and normalized, so
     * concat("/a", "b/./c") gives "/a/b/c" where the separator is '/'. Null comes back for a
     * rejected child prefix, a null parent, or a path that climbs above its root.
     */
    public static String concat(String parent, String child) {
        int prefix = getPrefixLength(child);
        if (prefix < 0) {
            return null;
        }
        if (prefix > 0) {
            return normalizePath(child);
        }
        if (parent == null) {
            return null;
        }

        int parentLength = parent.length();
        if (parentLength == 0) {
            return normalizePath(child);
        }
        char lastChar = parent.charAt(parentLength - 1);
        if (isSeparator(lastChar)) {
            return normalizePath(parent + child);
        }
        // The '/' is turned into the platform separator by normalize, so this join works on either
        // platform.
        return normalizePath(parent + "/" + child);
    }

    /**
     * Returns null for a rejected prefix or for a ".." that would climb above the prefix, as in
     * "/../a" or "../a"; an empty path comes back as is. With isFinal true, a trailing separator
     * is kept when the input ended in one or in a "." or ".." segment, so "a/b/." gives "a/b/"
     * while "a/b" stays "a/b".
     */
    private static String normalize(String path, char separatorChar, boolean isFinal) {
        if (path == null) {
            return null;
        }
        checkNoNullByte(path);

        int size = path.length();
        if (size == 0) {
            return path;
        }
        int prefix = getPrefixLength(path);
        if (prefix < 0) {
            return null;
        }

        // Two spare slots: one for the separator appended below, and one so that the copies, which
        // read up to index size, stay inside the array.
        char[] array = new char[size + 2];
        path.getChars(0, path.length(), array, 0);
        // fix separators throughout
        char otherSeparator = FilePathUtils.separatorChar;
        // With the target being File.separatorChar, as normalizePath passes, '\\' becomes '/' on
        // Unix-like systems and '/' becomes '\\' on Windows.
        if (separatorChar == otherSeparator) {
            otherSeparator = otherSeparatorChar;
        }
        for (int i = 0; i < array.length; i++) {
            if (array[i] == otherSeparator) {
                array[i] = separatorChar;
            }
        }
        // add extra separator on the end to simplify code below
        boolean lastIsDirectory = true;
        // lastIsDirectory records whether the trailing separator was added here, so it can be
        // dropped again before returning.
        if (array[size - 1] != separatorChar) {
            array[size++] = separatorChar;
            lastIsDirectory = false;
        }
        // adjoining slashes
        for (int i = prefix + 1; i < size; i++) {
            // Starting after the prefix keeps a UNC "\\\\server" or a root intact. Each hit shifts
            // the tail left by one and re-tests the same index, so "a///b" becomes "a/b".
            if (array[i] == separatorChar && array[i - 1] == separatorChar) {
                System.arraycopy(array, i, array, i - 1, size - i);
                size--;
                i--;
            }
        }
        // dot slash
        for (int i = prefix + 1; i < size; i++) {
            // A "." segment is a dot right after the prefix or after a separator. Removing the dot
            // and its separator turns "a/./b/" into "a/b/", and i-- rechecks the char that moved
            // into place.
            if (array[i] == separatorChar && array[i - 1] == '.' &&
                    (i == prefix + 1 || array[i - 2] == separatorChar)) {
                if (i == size - 1) {
                    lastIsDirectory = true;
                }
                System.arraycopy(array, i + 1, array, i - 1, size - i);
                size -= 2;
                i--;
            }
        }
        // double dot slash
        outer:
        for (int i = prefix + 2; i < size; i++) {
            // For "a/b/../c" the scan from i-4 finds the separator before "b" and copies "c/" over
            // "b/../", giving "a/c". When no separator comes before, as in "a/../b", everything
            // back to the prefix is dropped, giving "b". A ".." right after the prefix has nothing
            // to climb, so the result is null.
            if (array[i] == separatorChar && array[i - 1] == '.' &&
                    array[i - 2] == '.' && (i == prefix + 2 || array[i - 3] == separatorChar)) {
                if (i == prefix + 2) {
                    return null;
                }
                if (i == size - 1) {
                    lastIsDirectory = true;
                }
                int j;
                for (j = i - 4; j >= prefix; j--) {
                    if (array[j] == separatorChar) {
                        System.arraycopy(array, i + 1, array, j + 1, size - i);
                        size -= i - j;
                        i = j + 1;
                        continue outer;
                    }
                }
                System.arraycopy(array, i + 1, array, prefix, size - i);
                size -= i + 1 - prefix;
                i = prefix + 1;
            }
        }

        // Reached when ".." consumes everything, e.g. "a/.." becomes "a/../", then size 5 - 5 = 0,
        // so the result is "".
        if (size <= 0) {
            return "";
        }
        // Covers a path that is only a prefix. "~user" has prefix length 6, so it comes back as
        // "~user/" with the appended separator kept.
        if (size <= prefix) {
            return new String(array, 0, size);
        }
        if (lastIsDirectory && isFinal) {
            return new String(array, 0, size);
        }
        return new String(array, 0, size - 1);
    }


    /**
     * Rejects any '\0' char with IllegalArgumentException. normalize, getName and removeExtension
     * call it; getExtension does not.
     */
    private static void checkNoNullByte(String path) {
        int len = path.length();
        for (int i = 0; i < len; i++) {
            if (path.charAt(i) == 0x00) {
                throw new IllegalArgumentException("Null byte present in file/path name. There are " +
                        "no known legitimate use cases for such data, but several injection attacks " +
                        "may use it");
            }
        }
    }

    public static String getBaseName(String filename) {
        return removeExtension(getName(filename));
    }


    /**
     * "dir/file.tar.gz" gives "gz". "a.b/c" gives "" because the last dot lies before the last
     * separator. null gives null.
     */
    public static String getExtension(String filename) {
        if (filename == null) {
            return null;
        }
        int index = indexOfExtension(filename);
        if (index == -1) {
            return "";
        } else {
            return filename.substring(index + 1);
        }
    }


    /**
     * Returns the text after the last '/' or '\\', so "a\\b/c.txt" gives "c.txt" and "dir/" gives
     * "".
     */
    public static String getName(String filename) {
        if (filename == null) {
            return null;
        }
        checkNoNullByte(filename);
        int index = indexOfLastSeparator(filename);
        return filename.substring(index + 1);
    }


    /**
     * Worked cases: "" gives 0, "/a" 1, "C:" and "C:x" 2, "C:/x" 3, "~" 2, "~user/x" 6 and
     * "//server/x" 9. A leading ':', "///x", "//server" with no further separator, or a non-letter
     * drive such as "1:" give -1.
     */
    public static int getPrefixLength(String filename) {
        if (filename == null) {
            return -1;
        }
        int len = filename.length();
        if (len == 0) {
            return 0;
        }
        char ch0 = filename.charAt(0);
        if (ch0 == ':') {
            return -1;
        }
        if (len == 1) {
            if (ch0 == '~') {
                return 2;
            }
            return isSeparator(ch0) ? 1 : 0;
        } else {
            if (ch0 == '~') {
                int posUnix = filename.indexOf('/', 1);
                int posWin = filename.indexOf('\\', 1);
                if (posUnix == -1 && posWin == -1) {
                    // With no separator after "~user", the prefix covers the whole name plus the
                    // separator that normalize appends.
                    return len + 1;
                }
                // When only one slash kind occurs, both variables take its position so Math.min
                // picks it; otherwise the earlier one wins.
                posUnix = posUnix == -1 ? posWin : posUnix;
                posWin = posWin == -1 ? posUnix : posWin;
                return  Math.min(posUnix, posWin) + 1;
            }
            char ch1 = filename.charAt(1);
            if (ch1 == ':') {
                ch0 = Character.toUpperCase(ch0);
                if (ch0 >= 'A' && ch0 <= 'Z') {
                    if (len == 2 || isSeparator(filename.charAt(2)) == false) {
                        return 2;
                    }
                    return 3;
                } else if (ch0 == '/') {
                    return 1;
                } else {
                    return -1;
                }

            } else if (isSeparator(ch0) && isSeparator(ch1)) {
                int posUnix = filename.indexOf('/', 2);
                int posWin = filename.indexOf('\\', 2);
                if (posUnix == -1 && posWin == -1 || posUnix == 2 || posWin == 2) {
                    return -1;
                }
                posUnix = posUnix == -1 ? posWin : posUnix;
                posWin = posWin == -1 ? posUnix : posWin;
                return  Math.min(posUnix, posWin) + 1;
            } else {
                return isSeparator(ch0) ? 1 : 0;
            }
        }
    }


    /**
     * -1 when there is no dot, or when the last dot belongs to a directory name rather than the
     * file name.
     */
    public static int indexOfExtension(String filename) {
        if (filename == null) {
            return -1;
        }
        int extensionPos = filename.lastIndexOf(EXTENSION_SEPARATOR_STR);
        int lastSeparator = indexOfLastSeparator(filename);
        return lastSeparator > extensionPos ? -1 : extensionPos;
    }


    public static int indexOfLastSeparator(String filename) {
        if (filename == null) {
            return -1;
        }
        int lastUnixPos = filename.lastIndexOf('/');
        int lastWindowsPos = filename.lastIndexOf('\\');
        return Math.max(lastUnixPos, lastWindowsPos);
    }


    /**
     * Decided from File.separatorChar alone, not from the OS name.
     */
    static boolean isWindows() {
        return separatorChar == '\\';
    }


    private static boolean isSeparator(char ch) {
        return ch == '/' || ch == '\\';
    }

    public static String normalizePath(String path) {
        return normalize(path, separatorChar, true);
    }


    /**
     * "dir/a.tar.gz" gives "dir/a.tar"; null gives null; a '\0' char throws.
     */
    public static String removeExtension(String filename) {
        if (filename == null) {
            return null;
        }
        checkNoNullByte(filename);
        int index = indexOfExtension(filename);
        if (index == -1) {
            return filename;
        } else {
            return filename.substring(0, index);
        }
    }
}
