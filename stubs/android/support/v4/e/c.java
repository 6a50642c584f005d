// Stand-in for the shortened atomic file name the app calls; extends the support library's AtomicFile.
package android.support.v4.e;

import android.support.v4.util.AtomicFile;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class c extends AtomicFile {

    public c(File file) {
        super(file);
    }

    /** Starts a write (startWrite). */
    public FileOutputStream a() throws IOException {
        return startWrite();
    }

    /** Finishes a write (finishWrite). */
    public void a(FileOutputStream out) {
        finishWrite(out);
    }
}
