/*
 * Returns a short class name even for anonymous classes, whose simple name is empty.
 */
package com.evbetia.player.util;

public class ObjectUtil {

	public static String getSimpleClassName(Class<?> cls) {
		String simpleName = cls.getSimpleName();
		// Falls back to the text after the last dot of the binary name, e.g. "a.b.Outer$1" gives
		// "Outer$1". A name without a package is used whole.
		if (simpleName.length() == 0) {
			String clsName = cls.getName();
			final StringBuilder nameAsBuilder = new StringBuilder(clsName);
			final int lastDotPos = nameAsBuilder.lastIndexOf(".");
			if (lastDotPos > 0) {
				simpleName = nameAsBuilder.substring(lastDotPos + 1);
			} else {
				simpleName = clsName;
			}
		}

		return simpleName;
	}
}
