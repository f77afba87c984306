/*
 * Base for schedule tasks that use only a delay fixed at construction, 0 by default;
 * getScheduleTime always returns -1, and both getters are final.
 */
package com.zoho.waf.agent;

public abstract class WAFAgentFixedDelayScheduleTask extends WAFAgentScheduleTask
{

  private final long delayTime;

  public WAFAgentFixedDelayScheduleTask(String name)
  {
    this(name, 0L);
  }

  public WAFAgentFixedDelayScheduleTask(String name, long delayTime)
  {
    super(name);
    this.delayTime = delayTime;
  }

  @Override
  public final long getScheduleDelay()
  {
    return delayTime;
  }

  @Override
  public final long getScheduleTime()
  {
    return -1;
  }

}
