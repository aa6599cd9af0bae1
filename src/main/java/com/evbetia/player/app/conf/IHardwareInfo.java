/*
 * Reports memory figures and view-dependent display parameters as a name-to-value map, and writes
 * a view's screenshot to a caller-supplied stream.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.ui.view.IView;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Memory, display parameters and screenshots of the device, for debug info.
 */
public interface IHardwareInfo {

    Map<String, Object> getMiscParameters(IView view);

    long getTotalMemory();

    long getFreeMemory();

    void writeScreenshot(IView view, OutputStream out) throws IOException;
}
