// Stand-in for the shortened file utilities name the app calls; hands the work on to Commons IO's FileUtils.
package org.apache.a.a;

import java.io.File;
import java.io.IOException;
import org.apache.commons.io.FileUtils;

public class b {

    private b() {
    }

    /** Copies a file into a directory. */
    public static void a(File file, File dir) throws IOException {
        FileUtils.copyFileToDirectory(file, dir);
    }

    /** Size in bytes of a directory. */
    public static long f(File dir) {
        return FileUtils.sizeOfDirectory(dir);
    }

    /** Moves a directory. */
    public static void d(File from, File to) throws IOException {
        FileUtils.moveDirectory(from, to);
    }
}
