/*
 * ThreadPoolExecutor with a bounded ArrayBlockingQueue, a 10-second keep-alive, named threads and
 * registration with MetricsManager. When blockOnRejection is set, submissions wait for queue space
 * instead of being rejected. When maintainTaskList is set, beforeExecute and afterExecute keep a
 * list of the tasks currently running.
 */
package com.zoho.waf.util;

import com.zoho.waf.util.metrics.MetricsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AppThreadPoolExecutor extends ThreadPoolExecutor
{
	private List<Runnable> currentTasks = Collections.synchronizedList(new ArrayList<>());
	private boolean maintainTaskList;
	private boolean blockOnRejection;
	private String poolName;
	
	private static class OfferBlockedArrayBlockingQueue<E> extends ArrayBlockingQueue<E> 
	{
		public OfferBlockedArrayBlockingQueue(int capacity) 
		{
			super(capacity);
		}
		
		@Override
		public boolean offer(E e) 
		{
			try
			{
				// ThreadPoolExecutor.execute relies on offer returning false to start threads
				// beyond the core size or to reject. Blocking here returns true instead, so the
				// submitting thread waits for a free slot, and the pool grows past corePoolSize
				// only when an interrupted put returns false.
				put(e);
				return true;
			}
			catch (InterruptedException ie)
			{
				// Restores the interrupt status and returns false, which lets execute fall back to
				// its normal extra-thread or rejection path.
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}
	
	public AppThreadPoolExecutor(int corePoolSize,int maximumPoolSize,int queueSize,String poolName,boolean maintainTaskList,boolean blockOnRejection,boolean preStartCoreThreads)
	{
		super(corePoolSize,maximumPoolSize,10,TimeUnit.SECONDS,blockOnRejection?new OfferBlockedArrayBlockingQueue<Runnable>(queueSize):new ArrayBlockingQueue<Runnable>(queueSize),CommonUtil.getThreadPoolFactory(poolName));
		if(preStartCoreThreads)
		{
			super.prestartAllCoreThreads();
		}
		this.poolName=poolName;
		this.maintainTaskList=maintainTaskList;
		this.blockOnRejection = blockOnRejection;
		MetricsManager.monitor(this,poolName);
	}
	
	public AppThreadPoolExecutor(int corePoolSize,int maximumPoolSize,int queueSize,String poolName,boolean maintainTaskList,boolean blockOnRejection)
	{
		this(corePoolSize,maximumPoolSize,queueSize,poolName,maintainTaskList,blockOnRejection,false);
	}
	
	public AppThreadPoolExecutor(int corePoolSize,int maximumPoolSize,int queueSize,String poolName,boolean preStartCoreThreads)
	{
		this(corePoolSize,maximumPoolSize,queueSize,poolName,false,false,preStartCoreThreads);
	}
	
	public AppThreadPoolExecutor(int corePoolSize,int maximumPoolSize,int queueSize,String poolName)
	{
		this(corePoolSize,maximumPoolSize,queueSize,poolName,false,false,false);
	}
	
	@Override
	protected void beforeExecute(Thread t, Runnable r) 
	{
		super.beforeExecute(t, r);
		if(maintainTaskList)
		{
			currentTasks.add(r);
		}
	}
	
	@Override
	protected void afterExecute(Runnable r, Throwable t) 
	{
		super.afterExecute(r,t);
		if(maintainTaskList)
		{
			// Removes only the first equal element, so a task object running on two threads stays
			// listed until both finish.
			currentTasks.remove(r);
		}
	}
	
	public List<Runnable> getTasks()
	{
		return Collections.unmodifiableList(currentTasks);
	}
	
	public boolean isTaskListMaintained()
	{
		return maintainTaskList;
	}
	
	public boolean isBlockOnRejection() {
		return blockOnRejection;
	}
	
	public String getPoolName() {
		return poolName;
	}
	
	public boolean isQueueFull()
	{
		// True when the bounded queue has no free slots; with blocking offers, the next submit
		// would wait.
		return getQueue().remainingCapacity()<=0;
	}
}
