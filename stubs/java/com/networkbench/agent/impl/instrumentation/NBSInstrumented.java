// Stand-in for TingYun APM (com.networkbench) @NBSInstrumented marker annotation; no behaviour.
package com.networkbench.agent.impl.instrumentation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface NBSInstrumented {
}
