/*
 * Ends the image's play timer and, when reporting is on and the image was shown or clicked, sends
 * the root widget a play report with size, total time, show count and click count; the timer is
 * then reset whether or not a report went out.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.app.report.ImpressionData;
import com.evbetia.player.model.widget.PhotoWidgetModel;
import com.evbetia.player.model.widget.base.MediaWidgetModel;
import com.evbetia.player.ui.widget.base.ImageWidgetBase;
import com.evbetia.player.util.TimeCounter;

public class PhotoWidget extends ImageWidgetBase<PhotoWidgetModel> {

    @Override
    public void reportPlayEnd() {
        TimeCounter counter = getPlayCounter();
        counter.end();

        getParent();
        RootWidget rootWidget = getRoot();
        ImpressionData data = getModel().getImpressionData();
        // Play counting follows the root's play-report switch, and with no root it is turned off.
        data.enablePlayCount(rootWidget != null && rootWidget.isPlayReportEnabled());

        if (rootWidget != null && data.isReportingEnabled() && (counter.getCount() > 0 || clickCount.get() > 0)) {
            MediaWidgetModel<?> model = (MediaWidgetModel<?>)getModel();
            boolean aggregateClicks = model.touch != null && model.touch.aggregateClicks;
            String aggregateClickName = model.touch != null ? model.touch.aggregateClicksName : null;
            // getAndSet(0) reads the clicks and clears them in one step, so each click is reported
            // once.
            rootWidget.reportPlay(getModel().getMediaKey(), ImpressionData.MediaTypes.image.name(),model.name, model.getWidth(), model.getHeight(), aggregateClicks, aggregateClickName, counter.getTotalTime(), counter.getCount(), clickCount.getAndSet(0), data);
        }
        counter.reset();
    }
}
