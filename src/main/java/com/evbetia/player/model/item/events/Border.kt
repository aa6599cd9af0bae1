/*
 * Declares an empty type with no properties, used as Data's border field.
 */
package com.evbetia.player.model.item.events

class Border
