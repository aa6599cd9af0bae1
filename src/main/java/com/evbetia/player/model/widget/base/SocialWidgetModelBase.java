/*
 * Builds a container widget for one social post: it stores the post data and layout, then lays out
 * an optional square user picture and an optional text label as children, with offsets given as
 * percentages of the root size. The constructor copies the inherited children into its own list.
 * initBaseLayout appends to that list and writes it back with setChildren, so it must be called
 * after construction. The cache names of the user picture are collected and returned by
 * getCacheNames.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.widget.TextWidgetModel;

import java.util.ArrayList;
import java.util.List;

public abstract class SocialWidgetModelBase<T extends ContainerWidgetModel<T>> extends ContainerWidgetModel<T> implements IWebMedia {
    ISocialData data;
    ISocialLayout layout;

    WebImage userPic;
    TextWidgetModel userLabel;
    float userPicSize;
    String displayLabel;
    List<String> cacheNames = new ArrayList<String>(2);
    List<WidgetModel<?>> children;

    public SocialWidgetModelBase(float rootWidth, float rootHeight, float width, float height, ISocialLayout layout,
            String userLabelText, String displayLabel, String cachePrefix, ISocialData data) {
        // For a label "Feed" and a post id "42", the display name becomes "Feed photo 42".
        this.displayLabel = displayLabel + " photo " + data.getId();
        this.data = data;
        this.layout = layout;
        setWidth(width);
        setHeight(height);

        // A new list is built from the current children, so later additions go here until
        // initBaseLayout hands it back through setChildren.
        children = new ArrayList<WidgetModel<?>>(super.getChildren());
    }

    public void initBaseLayout(float rootWidth, float rootHeight, float width, float height, ISocialLayout layout,
            String userLabelText, String displayLabel, String cachePrefix, ISocialData data) {
        // user pic
        if (layout.getShowUserPic() && data.getUserPicUrl() != null) {
            // The picture is square and sized from the root width alone, for height too: 10% of a
            // 1920 root gives 192.
            userPicSize = Math.round(layout.getUserPicSize() * rootWidth / 100);
            userPic = new WebImage(displayLabel, data.getUserPicUrl(),
                    cachePrefix, "userpic." + data.getUserId());
            cacheNames.addAll(userPic.getCacheNames());

            if (layout.isUserPicLeft()) {
                userPic.setLeft(layout.getUserOffsetX() * rootWidth / 100);
            } else {
                // A right-anchored picture measures its offset from the widget's right edge: width
                // 800, offset 2% of 1920 (38.4) and size 192 give a left of 569.6.
                userPic.setLeft(width - layout.getUserOffsetX() * rootWidth / 100 - userPicSize);
            }
            if (layout.isUserPicTop()) {
                userPic.setTop(layout.getUserOffsetY() * rootHeight / 100);
            } else {
                userPic.setTop(height - layout.getUserOffsetY() * rootHeight / 100 - userPicSize);
            }
            userPic.setWidth(userPicSize);
            userPic.setHeight(userPicSize);
            children.add(userPic);

            // The label gets the picture's own top-left corner as its origin.
            addUserLabel(userLabelText, userPic.getLeft(), userPic.getTop(), children);
        } else {
            // Without a picture, the label sits at the offsets from the top-left corner, whatever
            // the left or top anchoring flags say.
            float userLabelLeft = layout.getUserOffsetX() * rootWidth / 100;
            float userLabelTop = layout.getUserOffsetY() * rootHeight / 100;
            addUserLabel(userLabelText, userLabelLeft, userLabelTop, children);
        }

        super.setChildren(children);
    }

    /**
     * Adds the label only when the layout shows it; it spans from its left position to the
     * widget's right edge, with a fixed height of 200.
     */
    private void addUserLabel(String userLabelText, float userLabelLeft, float userLabelTop, List<WidgetModel<?>> children) {
        if (layout.getShowUserLabel()) {
            // user label
            userLabel = new TextWidgetModel();
            userLabel.setText(userLabelText);
            userLabel.setTextFormat(layout.getUserLabelFormat());
            userLabel.setLeft(userLabelLeft);
            userLabel.setTop(userLabelTop);
            userLabel.setWidth(width - userLabelLeft);
            userLabel.setHeight(200);
            children.add(userLabel);
        }
    }

    public ISocialData getData() { return data; }

    public WebImage getUserPic() { return userPic; }

    @Override
    public CharSequence getUrl() { return data.getContentUrl(); }

    public ISocialLayout getLayout() { return layout; }

    public String getId() {
        return getData().getId();
    }

    @Override
    public String getDisplayName() { return displayLabel; }

    /**
     * Returns the live list, so callers see later additions and can change it.
     */
    @Override
    public List<String> getCacheNames() { return cacheNames; }
}
