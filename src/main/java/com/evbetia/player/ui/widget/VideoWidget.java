/*
 * Sends a play impression to the root widget when a video finishes playing, with play count, total
 * play time and clicks.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.report.ImpressionData;
import com.evbetia.player.model.widget.VideoWidgetModel;
import com.evbetia.player.ui.widget.base.VideoWidgetBase;
import com.evbetia.player.util.TimeCounter;

public class VideoWidget extends VideoWidgetBase<VideoWidgetModel>
{
    @Override
    public void reportPlayEnd(final TimeCounter playCounter)
    {
        RootWidget root = getRoot();
        ImpressionData impressionData = getModel().getImpressionData();
        // Play counts are enabled in the impression only when a root exists and allows play
        // reports.
        impressionData.enablePlayCount(root != null && root.isPlayReportEnabled());
        // Nothing is reported without a root, when reporting is off or there were neither plays nor
        // clicks.
        if (root == null || !impressionData.isReportingEnabled() || (playCounter.getCount() <= 0 && clickCount.get() <= 0))
        {
            AppContext.logger().debug(this, "not reporting: isPlayReportEnabled=" + (root != null ? root.isPlayReportEnabled() : "nullroot") + ", playCounter=" + playCounter);
            return;
        }

        VideoWidgetModel model = getModel();

        // Click aggregation comes from the model's touch settings; without them, clicks are not
        // aggregated and no name is passed.
        boolean aggregateClicks = (model.touch != null && model.touch.aggregateClicks);
        String aggregateClicksName = (model.touch != null ? model.touch.aggregateClicksName : null);

        // The click counter is read and reset to zero in one step, so these clicks are not
        // reported again at the next play end. For example, 3 plays and 2 clicks report 3 and 2
        // and leave the counter at 0.
        root.reportPlay(getModel().getMediaKey(), ImpressionData.MediaTypes.video.name(), model.name,
                model.getWidth(), model.getHeight(),
                aggregateClicks, aggregateClicksName, playCounter.getTotalTime(),
                playCounter.getCount(), clickCount.getAndSet(0), impressionData);
    }
}
