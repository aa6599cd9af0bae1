/*
 * Parses a capture source string of the form "id" or "id;forceId" into a camera id and a force
 * flag, so "2;forceId" gives 2 and true. A null string or an empty first part gives -1 and false,
 * even for ";forceId". A non-numeric first part throws IllegalArgumentException.
 */
package com.evbetia.player.platform.impl.ui.view.capture;

import org.apache.commons.lang3.StringUtils;

class CameraCaptureSource {

    public final int deviceId;
    public final boolean forceDeviceId;

    public CameraCaptureSource(String source) {
        String[] srcParts = source != null ? source.split(";") : new String[]{""};
        if (!StringUtils.isEmpty(srcParts[0])) {
            try {
                deviceId = Integer.parseInt(srcParts[0]);
                forceDeviceId = srcParts.length > 1 && "forceId".equals(srcParts[1]);
            } catch (Exception ex) {
                throw new IllegalArgumentException("invalid source id: " + srcParts[0]);
            }
        } else {
            deviceId = -1;
            forceDeviceId = false;
        }
    }
}
