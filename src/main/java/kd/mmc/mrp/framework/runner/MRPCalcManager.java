/*
 * Keeps a process-wide registry of running calculation environments, keyed by the context id each
 * reports; setContext adds or replaces an entry and removeContext drops it.
 */
package kd.mmc.mrp.framework.runner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * 运行中的运算环境，按运算标识登记
 */
public class MRPCalcManager {

	private static final Map<Long, IMRPEnvProvider> CONTEXTS = new ConcurrentHashMap<>(8);

	public static void setContext(IMRPEnvProvider ctx) {
		CONTEXTS.put(ctx.getMRPContextId(), ctx);
	}

	public static void removeContext(Long contextId) {
		CONTEXTS.remove(contextId);
	}
}
