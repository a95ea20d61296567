// Stand-in for LibVLC's LibVLC class, written for this project's JVM (Robolectric) runs.
// It loads no native code and plays nothing on screen.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** A LibVLC instance: holds the context and the command-line style options it was created with. */
public class LibVLC {
    final Context context;
    final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.context = Objects.requireNonNull(context, "context");
        this.options = options == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(options));
    }

    public void release() {
        // nothing native to free
    }
}
