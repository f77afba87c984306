/*
 * Buffers events in a bounded queue and forwards them on one consumer thread. Producers call
 * addEventToQueue; run(), on a thread the caller starts, takes each event and pushes it to every
 * transfer API in list order. setEventQueueEnable(true) must come before run starts, or the loop
 * exits at once. addEventToQueue accepts nothing until run has set isRunning. Push failures and
 * full-queue rejections are counted and logged, not thrown.
 */
package com.zoho.waf.core.event;

import com.zoho.waf.core.event.transfer.WAFOrgEventTransferAPI;
import com.zoho.waf.util.format.FormatFactory;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFEventQueue implements Runnable 
{
	private static final Logger LOGGER = Logger.getLogger(WAFEventQueue.class.getName());

	/**
	 * 5000 ms pause taken when push failures reach 15 with no success in between.
	 */
	private static final long SLEEP_TIME = TimeUnit.SECONDS.toMillis(5); 
	private static final long EXCEPTION_COUNT_LIMIT = 15; 
	private static final long QUEUE_COUNT_LIMIT = 100;
	
	private final LinkedBlockingQueue<WAFOrgEvent> queue;
	private volatile List<WAFOrgEventTransferAPI> transferApis;
	private volatile boolean isEventQueueEnable = false;
	private boolean isRunning=false;
	private int exceptionCounter = 0;
	private int queueLimitCounter = 0;

	private WAFEventQueue(int queueSize, List<WAFOrgEventTransferAPI> transferApis) 
	{
		this.queue = new LinkedBlockingQueue<>(queueSize); 
		this.transferApis = transferApis;
	}
	
	@Override
	public void run() 
	{
		LOGGER.log(Level.INFO, "Started");
		isRunning = true;
		// The flag is checked only between events: after disabling, the thread stays blocked in
		// take() until one more event arrives, pushes it, and then exits.
		while (isEventQueueEnable) 
		{
			WAFOrgEvent event = null;
			
			try 
			{
				event = this.queue.take();			// blocking call
			} 
			catch (Exception e) 
			{
				LOGGER.log(Level.INFO, "Exception occurred while fetching from event queue.",e);
				// An interrupt during take() lands here and is only logged, so it does not end the
				// loop.
				continue;
			}
			
			// With no transfer APIs the thread stops and the event just taken is dropped;
			// isRunning becomes false, so later adds are refused.
			if(transferApis == null)
			{
				this.isRunning = false;
				return;
			}
			
			for(WAFOrgEventTransferAPI transferApi : transferApis)
			{
				try 
				{
					transferApi.doPush(event);
					this.exceptionCounter = 0;			// reset after every success
				} 
				catch (Exception e) 
				{
					// Counts failures since the last success across all APIs. For example, with
					// three APIs all failing, the 15th failure comes on the fifth event, and the
					// thread then sleeps 5 s while the queue keeps filling.
					this.exceptionCounter++;
					
					if(this.exceptionCounter == EXCEPTION_COUNT_LIMIT)
					{
						this.exceptionCounter = 0;		// reset and sleep
						
						try 
						{
							Thread.sleep(SLEEP_TIME);
						} 
						catch (InterruptedException e1) 
						{
							LOGGER.log(Level.INFO, "Interrupted Exception while sleeping in event queue", e1);
						}
					}
					LOGGER.log(Level.INFO, "Exception occurred while pushing event \"{0}\" to transfer API: \"{1}\"", new Object[]{event.getData(FormatFactory.JSON).getOriginal(),transferApi.getName()});
				}
			}
		}
		this.isRunning = false;
	}
	
	public boolean isRunning()
	{
		if(isEventQueueEnable)
		{
			return isRunning;
		}
		return false;
	}
	
	private void incrementQueueLimitCounter()
	{
		this.queueLimitCounter++;
	}
	
	private void resetQueueLimitCounter()
	{
		this.queueLimitCounter = 0;
	}
	
	public boolean addEventToQueue(WAFOrgEvent event)
	{
		if(!this.isRunning())
		{
			return false;
		}
		
		// On a full queue the event is dropped, and only every 100th consecutive rejection is
		// logged, e.g. 250 rejections in a row give two log lines.
		if(this.queue.remainingCapacity() == 0)
		{
			this.incrementQueueLimitCounter();
			if(this.queueLimitCounter == QUEUE_COUNT_LIMIT) 
			{
				this.resetQueueLimitCounter();
				LOGGER.log(Level.INFO,"Event Queue Limit Reached");
			}
			return false;
		}
		
		this.resetQueueLimitCounter();
		// offer can still return false if another producer took the last slot after the capacity
		// check.
		return this.queue.offer(event);
	}
	
	public void setEventQueueEnable(boolean isEventQueueEnable) 
	{
		this.isEventQueueEnable = isEventQueueEnable;
	}
	
	/**
	 * Each call builds a new queue, disabled until setEventQueueEnable(true).
	 */
	public static WAFEventQueue getInstance(int queueSize, List<WAFOrgEventTransferAPI> transferApis)
	{
		return new WAFEventQueue(queueSize, transferApis);
	}

	public void populateTransferApis(List<WAFOrgEventTransferAPI> transferApis) {
		this.transferApis = transferApis;
	}		
}
