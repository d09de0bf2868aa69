/*
 * Stand-in for the Wireless Messaging API's TextMessage, which no registry serves (see Message).
 */
package javax.wireless.messaging;

public interface TextMessage extends Message
{
	public void setPayloadText( String text );
}
