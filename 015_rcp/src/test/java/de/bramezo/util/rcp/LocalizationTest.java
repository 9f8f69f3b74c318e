/*
 * Sets up the RCP factories under a German default locale and checks three things. The thread
 * context must be the calling thread, a timer from TimerFactory must run a task, and a Localizer
 * must resolve parameters, fall back to a stacked bundle and mark missing keys.
 */
package de.bramezo.util.rcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import de.bramezo.util.Localizer;
import de.bramezo.util.ThreadContextProvider;
import de.bramezo.util.timer.AbstractTimerTask;
import de.bramezo.util.timer.TimerFactory;

public class LocalizationTest
{
    @Test
    public void factoriesAndStackedBundles() throws Exception
    {
        // Set before initFactories and before the first lookup, since the expected strings below
        // are German.
        Locale.setDefault(Locale.GERMAN);
        RCPUtilities.initFactories();
        assertEquals(Thread.currentThread(), ThreadContextProvider.getInstance().getThreadContext());
        CountDownLatch ran = new CountDownLatch(1);
        TimerFactory.getInstance().createTimer().schedule(new AbstractTimerTask()
        {
            public void execute()
            {
                ran.countDown();
            }
        }, 10);
        // await gives false after five seconds without the countdown, which fails the test instead
        // of leaving it hanging.
        assertTrue(ran.await(5, TimeUnit.SECONDS));

        // the first caller already gets the stack: language file, parameters, the stacked bundle
        Localizer localizer = Localizer.getInstance("localization/test.app");
        assertEquals("Hallo Welt", localizer.getString("greeting", "name", "Welt"));
        assertEquals("from base", localizer.getString("base.only"));
        // A missing key comes back as NOVALUE_PREFIX followed by the key, not as null.
        assertEquals(Localizer.NOVALUE_PREFIX + "missing", localizer.getString("missing"));
        assertEquals("from base", Localizer.getStringGlobally("base.only"));
    }
}
