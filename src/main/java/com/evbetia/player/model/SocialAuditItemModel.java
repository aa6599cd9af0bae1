/*
 * Gson model pairing a post's itemId with its audit decision; both fields are exposed.
 */
package com.evbetia.player.model;

import com.google.gson.annotations.Expose;

/**
 * Audit decision for one social media post of a screen: auditStatus is "approved" or
 * "disapproved".
 */
public class SocialAuditItemModel {

    @Expose
    public String itemId;

    @Expose
    public String auditStatus;
}
