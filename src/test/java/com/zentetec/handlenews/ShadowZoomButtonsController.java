package com.zentetec.handlenews;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implements;

/**
 * Host part (robolectric.properties): replaces Robolectric's own shadow of ZoomButtonsController,
 * whose empty constructor leaves the controller without its zoom controls, so that the image
 * viewer's setZoomSpeed threw; with no methods here, the framework's own code runs.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController {
}
