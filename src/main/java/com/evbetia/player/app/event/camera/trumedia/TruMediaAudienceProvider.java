/*
 * Builds the camera status URL from the external camera IP in the shared store, and turns a parsed
 * camera status into the audience categories with the largest combined count. generateEvents casts
 * the generic status to TruMediaCameraStatus, adds presence and viewer counts for each age and sex
 * group, keeps only the groups with a positive count, sorts them by count and returns every name
 * tied at the top. getParser supplies the TruMediaParser whose output is the status type
 * generateEvents expects.
 */
package com.evbetia.player.app.event.camera.trumedia;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.camera.HTTPAudienceProvider;
import com.evbetia.player.app.event.camera.IAudienceRresultParser;
import com.evbetia.player.app.event.camera.ICameraStatus;
import com.evbetia.player.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TruMediaAudienceProvider  extends HTTPAudienceProvider {

        public static final String VENDOR               = "TruMedia";
        
        protected static final String TM_CHILD_MALE     = "tm-child-male";
        protected static final String TM_CHILD_FEMALE   = "tm-child-female";
        protected static final String TM_ADULT_MALE     = "tm-adult-male";
        protected static final String TM_ADULT_FEMALE   = "tm-adult-female";
        protected static final String TM_SENIOR_MALE    = "tm-senior-male";
        protected static final String TM_SENIOR_FEMALE  = "tm-senior-female";

        @Override
        public String getCameraURL() {
                // The IP is read from the shared store on every call, so a changed IP applies to
                // the next URL built.
                final String cameraIP = AppContext.getInstance().getSharedStore().getExternalCameraIP();
                return "http://" + cameraIP + "/promStatus.cgi?camIndex=0";
        }

        @Override
        public List<String> generateEvents(final ICameraStatus status) {
                // The cast throws ClassCastException for any other ICameraStatus implementation,
                // so callers must pass a status produced by TruMediaParser.
                TruMediaCameraStatus cameraStatus = (TruMediaCameraStatus) status;
                
                final ArrayList<Pair<String, Integer>> eventTypePairs = new ArrayList<Pair<String,Integer>>();
                
                // A group is added when either count is positive, and its weight is the sum of
                // both: presence 2 and viewers 1 give 3.
                if (cameraStatus.presenceChildMales > 0 || cameraStatus.viewersChildMales > 0) {
                        eventTypePairs.add(new Pair<String, Integer>(TM_CHILD_MALE, Integer.valueOf(cameraStatus.presenceChildMales + cameraStatus.viewersChildMales)));
                }
                if (cameraStatus.presenceChildFemales > 0 || cameraStatus.viewersChildFemales > 0) { 
                        eventTypePairs.add(new Pair<String, Integer>(TM_CHILD_FEMALE, Integer.valueOf(cameraStatus.presenceChildFemales + cameraStatus.viewersChildFemales)));
                }
                if (cameraStatus.presenceAdultMales > 0 || cameraStatus.viewersAdultMales > 0) {
                        eventTypePairs.add(new Pair<String, Integer>(TM_ADULT_MALE, Integer.valueOf(cameraStatus.presenceAdultMales + cameraStatus.viewersAdultMales)));
                }
                if (cameraStatus.presenceAdultFemales > 0 || cameraStatus.viewersAdultFemales > 0) {
                        eventTypePairs.add(new Pair<String, Integer>(TM_ADULT_FEMALE, Integer.valueOf(cameraStatus.presenceAdultFemales + cameraStatus.viewersAdultFemales)));
                }
                if (cameraStatus.presenceSeniorMales > 0 || cameraStatus.viewersSeniorMales > 0) {
                        eventTypePairs.add(new Pair<String, Integer>(TM_SENIOR_MALE, Integer.valueOf(cameraStatus.presenceSeniorMales + cameraStatus.viewersSeniorMales)));
                }
                if (cameraStatus.presenceSeniorFemales > 0 || cameraStatus.viewersSeniorFemales > 0) {
                        eventTypePairs.add(new Pair<String, Integer>(TM_SENIOR_FEMALE, Integer.valueOf(cameraStatus.presenceSeniorFemales + cameraStatus.viewersSeniorFemales)));
                }
                
                // Sorts by count from highest to lowest. Collections.sort is stable, so tied
                // groups keep the order they were added: child, adult, senior, with males before
                // females.
                Collections.sort(eventTypePairs, new Comparator<Pair<String, Integer>>() {
                        @Override
                        public int compare(final Pair<String, Integer> lhs, final
                                        Pair<String, Integer> rhs) {
                                return rhs.second.compareTo(lhs.second);
                        }
                });

                final List<String> eventTypes = new ArrayList<String>();
                if (eventTypePairs.isEmpty() == false) {
                        // After sorting, the first entry holds the largest count. The loop takes
                        // entries while they match it and stops at the first smaller one. For
                        // example, adult male 3, adult female 3 and child female 1 yield
                        // [tm-adult-male, tm-adult-female].
                        final int max = eventTypePairs.get(0).second.intValue();
                        for (int i = 0; i < eventTypePairs.size(); i++) {
                                if (eventTypePairs.get(i).second.intValue() >= max) {
                                        eventTypes.add(eventTypePairs.get(i).first);
                                } else {
                                        break;
                                }
                        }
                }
                
                // The list is empty when no group has a positive count.
                return eventTypes;
        }        
        
        @Override
        public IAudienceRresultParser getParser() { 
                // Each call returns a new parser, and each parser fills its own Result, so counts
                // from earlier parses do not carry over.
                return new TruMediaParser(); 
        }
}
