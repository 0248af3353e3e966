/*
 * Runs delayed tasks for the whole program on one static executor with two daemon threads, all
 * named ScheduledTaskExecutor. Callers fetch the instance and schedule a task; the returned future
 * can cancel it or wait for it. Tasks still pending when every non-daemon thread has ended are
 * dropped.
 */
package com.norsavia.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One shared scheduler on daemon threads, so it never keeps a program alive.
 */
public class ScheduledTaskExecutor
{
	private static final ScheduledTaskExecutor instance = new ScheduledTaskExecutor();

	/**
	 * With two threads, a long task holds up other due tasks only while both threads are busy.
	 */
	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool( 2, r -> {
		Thread thread = new Thread( r, "ScheduledTaskExecutor" );
		thread.setDaemon( true );
		return thread;
	} );

	public static ScheduledTaskExecutor getInstance()
	{
		return instance;
	}

	public ScheduledFuture<?> schedule( Runnable task, long delay, TimeUnit unit )
	{
		return executor.schedule( task, delay, unit );
	}
}
