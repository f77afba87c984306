package com.zoho.waf.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class CommonUtil
{
	private CommonUtil()
	{
	}

	/** A factory of daemon threads named after the pool: poolName-1, poolName-2, ... */
	public static ThreadFactory getThreadPoolFactory(String poolName)
	{
		AtomicInteger count = new AtomicInteger();
		return runnable -> {
			Thread thread = new Thread(runnable, poolName + "-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		};
	}
}
