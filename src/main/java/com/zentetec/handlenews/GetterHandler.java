package com.zentetec.handlenews;

import android.os.Handler;

/**
 * Handler of the image viewer, on the looper of the thread that creates it (the UI thread), for
 * its delayed callbacks.
 */
class GetterHandler extends Handler {
}
