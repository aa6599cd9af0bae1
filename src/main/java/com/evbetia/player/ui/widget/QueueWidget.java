package com.evbetia.player.ui.widget;

/**
 * Shows the queue number being served; the model polls the queue server and gives the number as
 * its text.
 */
public class QueueWidget extends TextWidget {
}
