/*
 * Root contract for fill and stroke data, whose only member reports the type string.
 */
package com.evbetia.player.model.graphics;

/**
 * Fill or stroke description of a widget; objectType names the kind, as in the content JSON.
 */
public interface IGraphicsData {

    String getObjectType();
}
