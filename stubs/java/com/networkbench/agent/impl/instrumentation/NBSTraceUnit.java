// Stand-in for TingYun APM (com.networkbench) trace unit field type; no behaviour.
package com.networkbench.agent.impl.instrumentation;

public class NBSTraceUnit {
}
