/*
 * Configures an input-capture view from its own fields plus query parameters read from imageUrl.
 * On the first init only, it packs them into CaptureViewParams for getCaptureParams.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.view.InputCapture;
import com.evbetia.player.util.HttpUtil;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class VideoCaptureWidgetModel extends WidgetModel<VideoCaptureWidgetModel> {
    @Expose
    protected boolean showDebugInfo;
    @Expose protected String imageUrl;
    @Expose protected String source = "";
    @Expose protected int resolutionX;
    @Expose protected int resolutionY;
    InputCapture.CaptureViewParams params;
    
    @Override
    public void init(int order) {
        if (!isInitialized()) {
            parseImageUrlParams();
            // Resolution is passed only when both sides are positive; 1280 by 720 gives a point,
            // while 0 on either side gives null.
            params = new InputCapture.CaptureViewParams(source, keepAspectRatio, resolutionX > 0 && resolutionY > 0 ? new PointF(resolutionX, resolutionY) : null, showDebugInfo);
            super.init(order);
        }
    }
    
    private void parseImageUrlParams() {
        if (!StringUtils.isEmpty(imageUrl)) {
            try {
                Map<String, Object> queryParameters = HttpUtil.parseUrl(imageUrl, true).queryParameters;
                
                String srcStr = (String)queryParameters.get("source");
                // A source from the URL only fills an empty source field, so an explicit source
                // takes precedence.
                if (StringUtils.isEmpty(source) && !StringUtils.isEmpty(srcStr)) {
                    source = srcStr;
                }
                
                String resStr = (String)queryParameters.get("res");
                // Parsed only when no X resolution is set and the value is not auto; for example,
                // 640x480 sets X to 640 and Y to 480.
                if ((resolutionX == 0) && !StringUtils.isEmpty(resStr) && !"auto".equals(resStr)) {
                    String[] res = resStr.split("x");
                    try {
                        // Any split other than exactly two parts, such as 640 or 640x480x2, goes
                        // to the catch and is reported as info text.
                        if (res.length != 2) {
                            throw new Exception("");
                        }
                        resolutionX = Integer.parseInt(res[0]);
                        resolutionY = Integer.parseInt(res[1]);
                    } catch (Exception erx) {
                        setInfoText("bad capture resolution: " + resStr);
                    }
                }
                
                String debug = (String)queryParameters.get("showDebugInfo");
                // Unlike source and resolution, this always overwrites the field: any value except
                // 1, including absence, turns debug info off.
                showDebugInfo = "1".equals(debug);
                
            } catch (Exception err) {
                // URL parse failures only add info text; init still builds params from the fields
                // as they stand.
                setInfoText("bad parameters url " + err.getMessage());
            }
        }
    }

    public InputCapture.CaptureViewParams getCaptureParams() {
        return params;
    }

    public boolean isShowDebugInfo() {
        return showDebugInfo;
    }
}
