/*
 * Runs Modbus TCP requests over one socket: transact wraps a PDU in a 7-byte MBAP header with the
 * next transaction id, writes it, reads one reply frame, checks the id and returns the reply PDU,
 * and readHoldingRegisters builds and decodes function 3 on top of it. The static framing helpers
 * are shared with ModbusTCPProxyServer. The socket field is the only connection state: connect
 * sets it, and close or any failed transact clears it.
 */
package de.bramezo.modbus;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Modbus TCP master over one socket. Nothing is opened before connect(); after close() or a failed
 * transaction connect() can be called again. All methods are synchronized, so one request is on the
 * wire at a time.
 */
public class ModbusTCPClient
{
    /**
     * Milliseconds, used as both the connect timeout and the read timeout, so a reply that takes
     * longer makes transact fail and close the socket.
     */
    private static final int TIMEOUT = 5000;

    private String host;
    private int port;
    private Socket socket;
    private int transactionId;

    public ModbusTCPClient(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    public synchronized void connect() throws IOException
    {
        // Dropping any old socket first means a failed reconnect leaves the client disconnected
        // rather than on a stale socket.
        close();
        if(host == null)
        {
            throw new IOException("No host given");
        }
        Socket s = new Socket();
        try
        {
            s.connect(new InetSocketAddress(host, port), TIMEOUT);
            s.setSoTimeout(TIMEOUT);
            s.setTcpNoDelay(true);
        }
        catch(IOException e)
        {
            s.close();
            throw e;
        }
        // Stored only after every setting succeeded, so isConnected never reports a half-set-up
        // socket.
        socket = s;
    }

    public synchronized void close()
    {
        if(socket != null)
        {
            try
            {
                socket.close();
            }
            catch(IOException e)
            {
            }
            socket = null;
        }
    }

    public synchronized boolean isConnected()
    {
        return socket != null;
    }

    /**
     * Sends one request PDU to the unit and returns the response PDU as it came, exception
     * responses included. Any I/O error closes the connection.
     */
    public synchronized byte[] transact(int unitId, byte[] pdu) throws IOException
    {
        if(socket == null)
        {
            throw new IOException("Not connected to " + host + ":" + port);
        }
        try
        {
            // Ids wrap within 16 bits: the first request sends 1, and after 65535 comes 0.
            int tid = transactionId = (transactionId + 1) & 0xFFFF;
            writeFrame(socket.getOutputStream(), tid, unitId, pdu);
            byte[] frame = readFrame(socket.getInputStream());
            // A null frame means the peer closed the stream; a different id, such as a late reply
            // to an earlier request, is rejected too.
            if(frame == null || ((frame[0] & 0xFF) << 8 | (frame[1] & 0xFF)) != tid)
            {
                throw new IOException("No matching response from " + host + ":" + port);
            }
            return pdu(frame);
        }
        catch(IOException e)
        {
            // Any I/O failure, the id check included, leaves the client closed; exception
            // responses are returned as data and keep the connection.
            close();
            throw e;
        }
    }

    /**
     * Function 03, read holding registers: returns count unsigned 16-bit values from address on.
     */
    public int[] readHoldingRegisters(int unitId, int address, int count) throws IOException
    {
        // Address and count go big-endian: address 40069 (0x9C85) becomes 0x9C, 0x85 and count 40
        // becomes 0x00, 0x28.
        byte[] response = transact(unitId, new byte[] {3, (byte)(address >> 8), (byte)address, (byte)(count >> 8), (byte)count});
        if(response.length == 2 && response[0] == (byte)0x83)
        {
            throw new ModbusException(response[1]);
        }
        // A good reply is function code, byte count and two bytes per register, so count 40 needs
        // 82 bytes.
        if(response.length != 2 + 2 * count || response[0] != 3)
        {
            throw new IOException("Unexpected response to reading " + count + " registers at " + address);
        }
        int[] values = new int[count];
        for(int i = 0; i < count; i++)
        {
            // Masking both bytes keeps each value in 0..65535.
            values[i] = (response[2 + 2 * i] & 0xFF) << 8 | (response[3 + 2 * i] & 0xFF);
        }
        return values;
    }

    /**
     * Reads one ADU (MBAP header and PDU); returns null at the end of the stream.
     */
    static byte[] readFrame(InputStream in) throws IOException
    {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[7];
        int first = data.read();
        // Only an end of stream before the first byte counts as a clean close; an end after it
        // makes readFully throw EOFException.
        if(first < 0)
        {
            return null;
        }
        header[0] = (byte)first;
        data.readFully(header, 1, 6);
        int length = (header[4] & 0xFF) << 8 | (header[5] & 0xFF);
        // The length field counts the unit id plus the PDU, so 2 is the least that holds a
        // function code.
        if(length < 2 || length > 254)
        {
            throw new IOException("Invalid Modbus TCP length " + length);
        }
        // Six header bytes precede what the length counts; length 6 gives a 12-byte frame, of
        // which 7 bytes are read already and 5 remain.
        byte[] frame = new byte[6 + length];
        System.arraycopy(header, 0, frame, 0, 7);
        data.readFully(frame, 7, length - 1);
        return frame;
    }

    static void writeFrame(OutputStream out, int transactionId, int unitId, byte[] pdu) throws IOException
    {
        // Bytes 2 and 3, the protocol id, stay zero from the array's initial value.
        byte[] frame = new byte[7 + pdu.length];
        frame[0] = (byte)(transactionId >> 8);
        frame[1] = (byte)transactionId;
        frame[4] = (byte)((pdu.length + 1) >> 8);
        frame[5] = (byte)(pdu.length + 1);
        frame[6] = (byte)unitId;
        System.arraycopy(pdu, 0, frame, 7, pdu.length);
        out.write(frame);
        out.flush();
    }

    static byte[] pdu(byte[] frame)
    {
        // Drops the 7-byte MBAP header; the frame must hold at least 7 bytes.
        byte[] pdu = new byte[frame.length - 7];
        System.arraycopy(frame, 7, pdu, 0, pdu.length);
        return pdu;
    }
}
