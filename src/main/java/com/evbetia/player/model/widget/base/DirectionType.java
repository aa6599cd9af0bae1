/*
 * Four fixed movement directions that carry no data.
 */
package com.evbetia.player.model.widget.base;

/**
 * Direction in which rolling text moves.
 */
public enum DirectionType {
    UP, DOWN, LEFT, RIGHT
}
