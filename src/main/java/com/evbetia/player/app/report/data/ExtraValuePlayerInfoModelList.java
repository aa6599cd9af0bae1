/*
 * Wrapper whose list starts empty, so a new instance holds no entries. getList returns the live
 * list, not a copy.
 */
package com.evbetia.player.app.report.data;

import java.util.ArrayList;
import java.util.List;

/** The custom extra player info, stored as JSON under the preference customExtraInfo. */
public class ExtraValuePlayerInfoModelList {
    private List<ExtraValuePlayerInfoModel> list = new ArrayList<>();

    public List<ExtraValuePlayerInfoModel> getList() {
        return list;
    }
}
