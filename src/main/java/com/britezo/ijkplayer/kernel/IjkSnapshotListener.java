package com.britezo.ijkplayer.kernel;

import android.graphics.Bitmap;

/**
 * Answer of IjkplayerKernel.takeSnapshot, on the main thread.
 */
public interface IjkSnapshotListener {
    /**
     * The current frame at the view's size, or null when no frame could be taken.
     */
    void getBitmap(Bitmap bitmap);
}
