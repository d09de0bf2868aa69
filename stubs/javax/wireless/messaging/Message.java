/*
 * Stand-in for the Wireless Messaging API's Message, which no registry serves. There is no SMS
 * service here: opening a message connection fails, so every purchase answers unpaid.
 */
package javax.wireless.messaging;

public interface Message
{
}
