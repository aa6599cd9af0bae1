/*
 * Runs a Runnable on the main thread through a Handler bound to the main looper, either once or
 * repeatedly with a fixed delay. start schedules the first run, either at once or after the
 * period. Each run executes the task and, if the period is positive, reposts itself; otherwise it
 * stops. stop clears queued posts and drops the task and handler, so the object cannot be started
 * again.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.os.Handler;
import android.os.Looper;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.update.IUpdateInvoker;

public class UIInovoker implements Runnable, IUpdateInvoker{
	public Runnable exec;
	public Handler handler;
	public boolean runOnStart = false;
	/**
	 * Delay in milliseconds between the end of one run and the next; zero or less means a single
	 * run.
	 */
	public int period;
	public boolean isStarted = false;
	/**
	 * When set, trace output is written only for the first run.
	 */
	public boolean supressSubsequentTraces = false;
	public boolean runPerformed = false;

	/**
	 * Creates periodic UI executor
	 * @param exec runnable
	 * @param period execution period
	 * @param invokeOnStart invoke run during start of this executor
	 */
	public UIInovoker(Runnable exec, int period, boolean invokeOnStart) {
		this.runOnStart = invokeOnStart;
		this.period = period;
		this.exec = exec;
		handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Creates single shot UI execution
	 * @param exec runnable
	 */
	public UIInovoker(Runnable exec) {
		// Period 0 with run-on-start posts at once and stops after one run.
		this(exec, 0, true);
	}

	public void stop(){
		if(handler != null){
			handler.removeCallbacksAndMessages(null);
		}
		exec = null;
		handler = null;
	}

	public void start(){
		// isStarted is never cleared, and stop nulls exec and handler, so a second start, or a
		// start after stop, only logs an error.
		if(isStarted || exec == null || handler == null){
			AppContext.logger().error(this, " error starting ui executor");
			return;
		}
		if(runOnStart){
			handler.post(this);
		}else{
			handler.postDelayed(this, period);
		}
		isStarted = true;
	}

	public void run(){
		try{
			if(handler != null && exec != null){
				exec.run();
				boolean isTrace = AppContext.logger().isTrace(this); 
				if(period > 0){
					// periodic invocation
					if(isTrace && !(supressSubsequentTraces && runPerformed)){
						AppContext.logger().trace(this, "executing " + exec);
					}
					// The delay counts from the end of exec: with period 1000 and a task taking
					// 200 ms, runs start about 1200 ms apart.
					handler.postDelayed(this, period);
				}else{
					// single shot invocation, stop after run
					if(isTrace && !(supressSubsequentTraces && runPerformed)){
						AppContext.logger().trace(this, ": one time invocation finished,  " + exec.toString());
					}
					stop();
				}
			}else{
				AppContext.logger().error(this, "can't run, executor stopped");
				stop();
			}
		}catch(Throwable err){
			stop();
			AppContext.logger().error(this, "can't run, executor stopped", err);
		}
		// Set even when the run failed, so it marks that at least one run was attempted.
		runPerformed = true;
	}


	/**
	 * Is subsequent run traces are suppressed
	 * @return true if yes
	 */
	public boolean isSupressSubsequentTraces() {
		return supressSubsequentTraces;
	}

	public void setSupressSubsequentTraces(boolean supressSubsequentTraces) {
		this.supressSubsequentTraces = supressSubsequentTraces;
	}

	public int getPeriod(){
		return period;
	}

	public boolean isRunOnStart(){
		return runOnStart;
	}
}
