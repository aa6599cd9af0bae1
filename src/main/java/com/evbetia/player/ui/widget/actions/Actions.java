/*
 * Maps each touch widget action to the string name it carries, and finds an action by that name by
 * scanning the constants.
 */
package com.evbetia.player.ui.widget.actions;

public enum Actions {
    ACTION_CREATIVE("creative"),
    ACTION_SLIDESHOW_PREVIOUS("slideshowPrevious"),
    ACTION_SLIDESHOW_NEXT("slideshowNext"),
    ACTION_SLIDESHOW_PAUSE("slideshowPause"),
    ACTION_OPEN_WEB_PAGE("openWebpage"),
    ACTION_SEND_EVENT("sendEvent"),
    ACTION_OPEN_APPLICATION("openApplication"),
    ACTION_SEND_HTTP_REQUEST("httpRequest"),
    ;

    private final String actionName;

    Actions(String actionName) {
        this.actionName = actionName;
    }

    public String getActionName() {
        return actionName;
    }

    /**
     * Compares each constant's name with equals, so matching is case-sensitive; an unknown name,
     * or null, gives null.
     */
    public static Actions getTouchWidgetActionByActionName(String actionName) {

        for (Actions action : Actions.values()) {
            if (action.getActionName().equals(actionName)) {
                return action;
            }
        }

        return null;
    }

}
