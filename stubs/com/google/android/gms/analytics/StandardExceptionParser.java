// Stand-in for Google Analytics, which no registry here serves: describes an exception in one
// line for an exception hit.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

	public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
	}

	public String getDescription(String threadName, Throwable t) {
		StackTraceElement[] stack = t.getStackTrace();
		String where = stack.length > 0 ? " (@" + stack[0] + ")" : "";
		return t.getClass().getSimpleName() + where + " {" + threadName + "}";
	}
}
