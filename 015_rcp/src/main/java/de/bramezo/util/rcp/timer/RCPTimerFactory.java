/*
 * A TimerFactory whose createTimer hands out a new RCPTimer on each call.
 */
package de.bramezo.util.rcp.timer;

import de.bramezo.util.timer.TimerFactory;
import de.bramezo.util.timer.TimerInterface;

public class RCPTimerFactory extends TimerFactory
{
    @Override
    public TimerInterface createTimer()
    {
        return new RCPTimer();
    }
}
