/*
 * Factory that returns a new GwtTimer on each createTimer call.
 */
package de.bramezo.util.gwt.timer;

import de.bramezo.util.timer.TimerFactory;
import de.bramezo.util.timer.TimerInterface;

public class GwtTimerFactory extends TimerFactory
{
	public TimerInterface createTimer()
	{
		return new GwtTimer();
	}
}
