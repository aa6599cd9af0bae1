package com.evbetia.player.app.log;

import com.evbetia.player.util.ObjectUtil;
import com.evbetia.player.util.Strings;

/**
 * Log tag formatter according to the default log behavior
 */
public class LogTagFormatter {
  ILogger logger;

  public LogTagFormatter(ILogger logger) {
    this.logger = logger;
  }

  /**
   * Method that formats object/tag into CharSequence
   * according to the default formatting rules.
   * @param tag
   * @return formatted tag
   */
  public CharSequence formatTag(Object tag) {
      // Strings pass through and classes give their simple name. Other objects give only their
      // class name unless trace is on for them, and null gives "null".
      if (tag instanceof CharSequence) {
          return tag.toString();
      }
      if (tag instanceof Class<?>) {
          return ObjectUtil.getSimpleClassName((Class<?>) tag);
      }
      if (!logger.isTrace(tag)) {
          return tag != null ? ObjectUtil.getSimpleClassName(tag.getClass()) : "null";
      }
      return Strings.systemToString(tag);
  }
}
