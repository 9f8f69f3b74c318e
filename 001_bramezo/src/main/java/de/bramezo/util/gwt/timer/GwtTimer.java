/*
 * Runs a TimerTask once after a delay, using a GWT client Timer.
 */
package de.bramezo.util.gwt.timer;

import com.google.gwt.user.client.Timer;

import de.bramezo.util.timer.TimerInterface;
import de.bramezo.util.timer.TimerTask;

public class GwtTimer implements TimerInterface
{
	public void schedule(final TimerTask task, long delay)
	{
		Timer timer = new Timer() {
			@Override
			public void run()
			{
				task.execute();
			}
		};
		// The long delay is narrowed to int for GWT's schedule.
		timer.schedule((int) delay);
	}

	public void cancel()
	{
	}
}
