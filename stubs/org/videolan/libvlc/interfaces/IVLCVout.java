// Stand-in for LibVLC's IVLCVout interface, written for this project's JVM (Robolectric) runs.
// It plays nothing on screen: views and window sizes are only recorded.
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;
import android.view.TextureView;

/** Video output of a media player: the view it would render into. */
public interface IVLCVout {

    /** Told when the output's surfaces are attached to or detached from the player. */
    interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    void setVideoView(SurfaceView videoSurfaceView);

    void setVideoView(TextureView videoTextureView);

    void setWindowSize(int width, int height);

    void addCallback(Callback callback);

    void attachViews();

    void detachViews();

    boolean areViewsAttached();
}
