/*
 * Wraps commons-lang3 helpers: null-safe equality, a combined hash over several values, and a
 * ToStringBuilder whose add returns the wrapper, so chained calls keep its type.
 */
package com.evbetia.player.util;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class Objects {

	public static boolean equal(Object v1, Object v2) {
		// Two nulls are equal; a null and a non-null value are not.
		return ObjectUtils.equals(v1, v2);
	}

	public static int hashCode(Object...input) {
		return ObjectUtils.hashCodeMulti(input);
	}
	
	public static ToStringHelperWrapper toStringHelper(Object obj) {
		return new ToStringHelperWrapper(obj);
	}

	public static class ToStringHelperWrapper extends ToStringBuilder {

		public ToStringHelperWrapper(Object obj) {
			super(obj);
		}

		public ToStringHelperWrapper add(String fieldName, Object val) {
			super.append(fieldName, val);
			return this;
		}

	}

}
