/*
 * Stand-in for the Wireless Messaging API's MessageConnection, which no registry serves. Nothing
 * implements it: Connector.open of a message address fails here, so SmsSender ends with status 3
 * (not sent). This is the billing stand-in and it always answers unpaid.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
	public static final String TEXT_MESSAGE = "text";

	public Message newMessage( String type );

	public void send( Message msg ) throws IOException;
}
