/*
 * Publishes the HDMI state kept by the application context as a status map under the key
 * hdmiState. init must supply the context before getStatusMap runs, and the map stays empty when
 * the context reports no state.
 */
package com.evbetia.player.app.status.hdmi;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.status.IStatus;
import com.evbetia.player.model.base.Loggable;

import java.util.HashMap;
import java.util.Map;

public class HdmiStatus extends Loggable implements IStatus {

	public static final String HDMI_STATE = "hdmiState";

    IAppContext appContext = null;

    public final Object statusSync = new Object();

    public void init(IAppContext appContext) {
    	this.appContext = appContext;
    }

	@Override
	public Map<String, Object> getStatusMap() {
        // Capacity 3 is only an initial size; at most one entry is added.
        Map<String, Object> statuses = new HashMap<String, Object>(3);
        synchronized (statusSync) {
	        HdmiState state = appContext.getHdmiState();
			if (state != null) {
				statuses.put(HDMI_STATE, state.getName());
			}
        }
        return statuses;
    }

	@Override
	public String getStatusName() {
		return "hdmiStatus";
	}

}
