/*
 * Decides whether a social item may be shown by looking its id up in a shared map of audit
 * entries. setSocialAuditItems replaces that map as a whole. isAllowedToPlay applies the blacklist
 * or whitelist rule to one item, and removeUnplayable uses it to keep allowed entries up to a
 * limit. Every read and replacement of the map runs under one static lock.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.SocialAuditItemModel;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SocialAudit
{
	public final static String APPROVED = "approved";
	public final static String DISAPPROVED = "disapproved"; 
	public final static String BLACKLIST = "blacklist";
	public final static String WHITELIST = "whitelist";
	private static final Object itemSync = new Object();
	private static HashMap<String, SocialAuditItemModel> socialAuditItemsMap = new HashMap<String, SocialAuditItemModel>();

	
	/**
	 * Blacklist mode allows every id except those audited as disapproved. Whitelist mode allows
	 * only ids audited as approved. Any other mode, including null, allows everything. Statuses
	 * and modes are compared ignoring case.
	 */
	public static boolean isAllowedToPlay(ISocialData socialItem, String socialAuditType)
	{
		boolean result = true;
		if (BLACKLIST.equalsIgnoreCase(socialAuditType))
		{
			result = true;
			synchronized (itemSync)
			{
				if (socialAuditItemsMap.containsKey(socialItem.getId()))
				{
					if (DISAPPROVED.equalsIgnoreCase(socialAuditItemsMap.get(socialItem.getId()).auditStatus))
						result = false;
				}
			}
		}
		else if (WHITELIST.equalsIgnoreCase(socialAuditType))
		{
			result = false;
			synchronized (itemSync)
			{
				if (socialAuditItemsMap.containsKey(socialItem.getId()))
				{
					if (APPROVED.equalsIgnoreCase(socialAuditItemsMap.get(socialItem.getId()).auditStatus))
						result = true;
				}
			}
		}
		
		return result;
	}


	/**
	 * Input order is kept. The limit is checked only after an add, so a maxItems of zero or less
	 * still returns the first allowed entry.
	 */
	public static List<ISocialData> removeUnplayable(List<? extends ISocialData> entries, int maxItems, String socialAuditType)
	{
		List<ISocialData> filtered = new LinkedList<ISocialData>();
		for (ISocialData data : entries)
		{
			if (!isAllowedToPlay(data, socialAuditType))
				continue;
			filtered.add(data);
			if (filtered.size() >= maxItems)
				break;
		}
		return filtered;
	}
	
	/**
	 * A fresh map is built on each call, so entries are never merged. A repeated itemId keeps its
	 * last entry. Null leaves the map empty, which blocks every item in whitelist mode.
	 */
	public static void setSocialAuditItems(List<SocialAuditItemModel> newSocialAuditItems)
	{
		if (newSocialAuditItems != null)
		{
			synchronized (itemSync)
			{
				socialAuditItemsMap = new HashMap<String, SocialAuditItemModel>();
				for (SocialAuditItemModel socialAuditItem : newSocialAuditItems)
				{
					socialAuditItemsMap.put(socialAuditItem.itemId, socialAuditItem);
				}
			}
		}
		else
		{
			synchronized (itemSync)
			{
				socialAuditItemsMap = new HashMap<String, SocialAuditItemModel>();	
			}
		}
	}
	
}
