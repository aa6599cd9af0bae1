package com.evbetia.player.util;

/**
 * A task with a cleanup step that runs after the task has been handled.
 */
public abstract class CleanableRunnable implements Runnable, Cleanable {
}
