/*
 * Named stopwatches kept in a static map that accumulate nanosecond timings. Calls to start and
 * stop nest: only the outermost start records the start time, and only the matching final stop
 * records an interval. setDisableAll turns every start and stop into a no-op. The static
 * startTimer and stopTimer find or create a monitor by name and forward to it.
 */
package de.bramezo.util;

import java.util.HashMap;
import java.util.Map;

public class PerformanceMonitor
{
    private static boolean disableAll = false;
    private static Map<String, PerformanceMonitor> monitors = new HashMap<String, PerformanceMonitor>();
    /**
     * Nanoseconds per millisecond. The millisecond getters divide by it with integer truncation,
     * so 2,500,000 ns reports as 2 ms.
     */
    private static final int MILLI_TO_NANO_FACTOR = 1000000;
    private String name;
    /**
     * Nesting depth: starts minus stops not yet matched.
     */
    private int currentStartCounter;
    private boolean allowMultipleStarts;
    private long startTime;
    private long lastTime;
    private long totalTime;
    private long timingCounter;

    private PerformanceMonitor(String name, boolean allowMultipleStarts)
    {
        // reset sets allowMultipleStarts to true, so the flag must be assigned after it.
        reset();
        this.name = name;
        this.allowMultipleStarts = allowMultipleStarts;
    }

    public static PerformanceMonitor startTimer(String name)
    {
        PerformanceMonitor monitor = PerformanceMonitor.getMonitor(name);
        monitor.startTimer();
        return monitor;
    }

    public static PerformanceMonitor stopTimer(String name)
    {
        PerformanceMonitor monitor = PerformanceMonitor.getMonitor(name);
        monitor.stopTimer();
        return monitor;
    }

    /**
     * Replaces any monitor already registered under the same name.
     */
    public static PerformanceMonitor createMonitor(String name, boolean allowMultipleStarts)
    {
        PerformanceMonitor monitor = new PerformanceMonitor(name, allowMultipleStarts);
        monitors.put(name, monitor);
        return monitor;
    }

    /**
     * Monitors created on demand allow nested starts.
     */
    public static PerformanceMonitor getMonitor(String name)
    {
        PerformanceMonitor monitor = monitors.get(name);
        if(monitor == null)
        {
            monitor = createMonitor(name, true);
        }
        return monitor;
    }
    
    public static void deleteMonitor(String name)
    {
        monitors.remove(name);
    }

    public void startTimer()
    {
        if(disableAll)
        {
            return;
        }
        // Rejects a second start while one is still open when nesting is off.
        if(!isAllowMultipleStarts() && currentStartCounter > 0)
        {
            throw new IllegalStateException("timer startet two times, but that was disabled in this PerformanceMonitor");
        }
        currentStartCounter++;
        if(currentStartCounter == 1)
        {
            startTime = System.nanoTime();
        }
    }

    /**
     * After start, start, stop, the first stop returns -1 and the second returns the elapsed
     * nanoseconds. It also returns -1 while disabled.
     */
    public long stopTimer()
    {
        long result = -1;
        if(disableAll)
        {
            return result;
        }
        if(currentStartCounter == 0)
        {
            throw new IllegalStateException("timer has not been started for PerformanceMonitor:" + getName());
        }
        currentStartCounter--;
        if(currentStartCounter == 0)
        {
            lastTime = System.nanoTime() - startTime;
            totalTime += lastTime;
            timingCounter++;
            result = lastTime;
        }
        return result;
    }

    /**
     * Milliseconds since the last outermost start, also after the timer has stopped.
     */
    public long getSplitTime()
    {
        if(disableAll)
        {
            return -1;
        }
        return (System.nanoTime() - startTime) / MILLI_TO_NANO_FACTOR;
    }

    /**
     * Clears all timings and the nesting depth, and turns nesting back on.
     */
    public void reset()
    {
        currentStartCounter = 0;
        allowMultipleStarts = true;
        totalTime = 0;
        startTime = 0;
        lastTime = 0;
        timingCounter = 0;
    }

    public boolean isAllowMultipleStarts()
    {
        return allowMultipleStarts;
    }

    public void setAllowMultipleStarts(boolean allowMultipleStarts)
    {
        this.allowMultipleStarts = allowMultipleStarts;
    }

    public long getLastTimeMilliSeconds()
    {
        return lastTime / MILLI_TO_NANO_FACTOR;
    }

    public long getLastTimeNanoSeconds()
    {
        return lastTime;
    }

    public String getName()
    {
        return name;
    }

    public long getTotalTimeMilliSeconds()
    {
        return totalTime / MILLI_TO_NANO_FACTOR;
    }

    public long getTotalTimeNanoSeconds()
    {
        return totalTime;
    }

    public long getTimingCounter()
    {
        return timingCounter;
    }

    /**
     * returns how often the monitor has currently been started without being stopped.
     */
    public long getCurrentStartCounter()
    {
        return currentStartCounter;
    }

    /**
     * With no completed timing this divides 0.0 by 0.0, which gives NaN.
     */
    public double getAverageTimeMilliSeconds()
    {
        return ((double) totalTime / (double) timingCounter) / MILLI_TO_NANO_FACTOR;
    }

    public double getAverageTimeNanoSeconds()
    {
        return ((double) totalTime / (double) timingCounter);
    }

    public static boolean isDisableAll()
    {
        return disableAll;
    }

    public static void setDisableAll(boolean disableAll)
    {
        PerformanceMonitor.disableAll = disableAll;
    }

    /**
     * Returns the live registry map.
     */
    public static Map<String, PerformanceMonitor> getMonitors()
    {
        return monitors;
    }
}
