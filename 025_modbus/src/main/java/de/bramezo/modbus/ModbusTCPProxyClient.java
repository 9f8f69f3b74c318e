package de.bramezo.modbus;

/**
 * A Modbus TCP master that talks to a ModbusTCPProxyServer instead of the device itself.
 */
public class ModbusTCPProxyClient extends ModbusTCPClient
{
    public ModbusTCPProxyClient(String host, int port)
    {
        super(host, port);
    }
}
