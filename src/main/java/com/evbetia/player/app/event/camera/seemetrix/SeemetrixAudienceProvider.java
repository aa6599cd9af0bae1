/*
 * Feeds Seemetrix camera readings into the HTTP polling flow. It aims at the configured camera
 * address and maps a parsed status to the event names of the largest audience groups. For each of
 * eight age and sex groups it adds the presence and viewer counts and keeps the groups with a
 * nonzero count. It then sorts them by total from high to low and returns every group tied for the
 * top total.
 */
package com.evbetia.player.app.event.camera.seemetrix;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.camera.HTTPAudienceProvider;
import com.evbetia.player.app.event.camera.IAudienceRresultParser;
import com.evbetia.player.app.event.camera.ICameraStatus;
import com.evbetia.player.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SeemetrixAudienceProvider extends HTTPAudienceProvider {
    public static final String VENDOR = "Seemetrix";

    /**
     * Event type names returned by generateEvents, one per age band and sex.
     */
    protected static final String SX_ADULT_FEMALE = "sx-adult-female";
    protected static final String SX_ADULT_MALE = "sx-adult-male";
    protected static final String SX_CHILD_FEMALE = "sx-child-female";
    protected static final String SX_CHILD_MALE = "sx-child-male";
    protected static final String SX_SENIOR_FEMALE = "sx-senior-female";
    protected static final String SX_SENIOR_MALE = "sx-senior-male";
    protected static final String SX_YOUNG_FEMALE = "sx-young-female";
    protected static final String SX_YOUNG_MALE = "sx-young-male";

    public SeemetrixAudienceProvider() {
    }

    @Override
    public String getCameraURL() {
        String ip = AppContext.getInstance().getSharedStore().getExternalCameraIP();
        return "http://" + ip;
    }

    @Override
    public List<String> generateEvents(ICameraStatus status) {
        List<String> res = new ArrayList<>();
        // Throws ClassCastException for any other status type; run in the base class catches and
        // logs it.
        SeemetrixCameraStatus result = (SeemetrixCameraStatus) status;
        ArrayList<Pair<String, Integer>> pairs = new ArrayList<>();
        // Groups are added in the fixed order child, young, adult, senior, male before female, and
        // that order settles ties.
        if (result.presenceChildMales > 0 || result.viewersChildMales > 0) {
            pairs.add(new Pair<String, Integer>(SX_CHILD_MALE, result.presenceChildMales + result.viewersChildMales));
        }
        if (result.presenceChildFemales > 0 || result.viewersChildFemales > 0) {
            pairs.add(new Pair<String, Integer>(SX_CHILD_FEMALE, result.presenceChildFemales + result.viewersChildFemales));
        }
        if (result.presenceYoungMales > 0 || result.viewersYoungMales > 0) {
            pairs.add(new Pair<String, Integer>(SX_YOUNG_MALE, result.presenceYoungMales + result.viewersYoungMales));
        }
        if (result.presenceYoungFemales > 0 || result.viewersYoungFemales > 0) {
            pairs.add(new Pair<String, Integer>(SX_YOUNG_FEMALE, result.presenceYoungFemales + result.viewersYoungFemales));
        }
        if (result.presenceAdultMales > 0 || result.viewersAdultMales > 0) {
            pairs.add(new Pair<String, Integer>(SX_ADULT_MALE, result.presenceAdultMales + result.viewersAdultMales));
        }
        if (result.presenceAdultFemales > 0 || result.viewersAdultFemales > 0) {
            pairs.add(new Pair<String, Integer>(SX_ADULT_FEMALE, result.presenceAdultFemales + result.viewersAdultFemales));
        }
        if (result.presenceSeniorMales > 0 || result.viewersSeniorMales > 0) {
            pairs.add(new Pair<String, Integer>(SX_SENIOR_MALE, result.presenceSeniorMales + result.viewersSeniorMales));
        }
        if (result.presenceSeniorFemales > 0 || result.viewersSeniorFemales > 0) {
            pairs.add(new Pair<String, Integer>(SX_SENIOR_FEMALE, result.presenceSeniorFemales + result.viewersSeniorFemales));
        }

        // inverse by second
        Collections.sort(pairs, new Comparator<Pair<String, Integer>>() {
            @Override
            public int compare(Pair<String, Integer> p1, Pair<String, Integer> p2) {
                // Comparing p2 to p1 sorts totals from high to low; Collections.sort is stable, so
                // equal totals keep their insertion order.
                return p2.second.compareTo(p1.second);
            }
        });
        // generate event types array of max values
        if (!pairs.isEmpty()) {
            int max = pairs.get(0).second;
            // After the sort, >= max holds only for totals equal to the first, so the loop stops
            // at the first smaller one. Example: child male 1+0, adult female 2+1 and senior male
            // 3+0 sort to [adult-female 3, senior-male 3, child-male 1], giving [sx-adult-female,
            // sx-senior-male].
            for (int i = 0; i < pairs.size() && pairs.get(i).second >= max; i++) {
                res.add(pairs.get(i).first);
            }
        }
        // Empty when no group had a nonzero count.
        return res;
    }

    @Override
    public IAudienceRresultParser getParser() {
        // A new parser on each call, so no parser state carries over between passes.
        return new SeemetrixParser();
    }
}
