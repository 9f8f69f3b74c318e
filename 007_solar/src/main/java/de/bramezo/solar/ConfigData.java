/*
 * Holds the inverter connection settings as validation-wrapped host and port values; each getter
 * hands back the same wrapper instance stored in its field, not a copy.
 */
package de.bramezo.solar;

import de.bramezo.validation.objects.VInteger;
import de.bramezo.validation.objects.VString;

import java.io.Serializable;

public class ConfigData implements Serializable
{
    private VString inverterHost = new VString(100);
    private VInteger inverterPort = new VInteger(0, 0, 65535);

    public VString getInverterHost()
    {
        return inverterHost;
    }

    public VInteger getInverterPort()
    {
        return inverterPort;
    }

}
