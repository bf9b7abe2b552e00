package com.ixrilia.bluetooth;

import java.io.IOException;

/**
 * <code>Transport</code> is a abstraction for a low-level connection to a 
 * remote device. The interface does not specify how a concrete
 * implementation maps the underlying transport protocol
 * to the basic input and output operations.
 */
public interface Transport {

    /**
	 * Returns the address of this transport.
	 * @return the address of the connection
	 */
	String getAddress();
	
	String getName();
	
	/**
	 * Connects this transport to the remote device.
	 * @throws java.io.IOException if the connection fails
	 */
	void connect() throws IOException;
	
	/**
	 * Returns <code>true</code> if this transport is connected.
	 * @return <code>true</code> if and only if the transport is
	 * connected
	 */
	boolean isConnected();
	
	/**
	 * Disconnects this transport.
	 */
	void disconnect();
	
	/**
	 * Returns <code>true</code> if this transport supports write
	 * operations.
	 * @return <code>true</code> if and only if the transport allows
	 * to send data back to the attached device
	 */
	boolean isWritable();

	
	/**
	 * Sets the callback of this transport.
	 * @param cb the callback to be set
	 * @throws IOException if the callback cannot be set
	 */
	void setCallback(Callback cb) throws IOException;
	
	/**
	 * An implementation may refuse reads by throwing IOException, as GattTransport always does.
	 */
	byte[] read(byte[] data) throws IOException;
	

	/**
	 * Check isWritable first. GattTransport reports false there and always throws IOException from
	 * write, read and setCallback.
	 */
	void write(byte[] buf) throws IOException;
	
}
