/*
 * Background worker that sends one text message whenever a send is flagged. Callers set address
 * and payload, then call setSending(true). run, which is meant for its own thread, opens a
 * connection to "text" plus the address, sends, and reports through status. After each attempt the
 * address and payload are cleared and the flag reset.
 */
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender implements Runnable {

	private String address = "";
	private String payload = "";
	/**
	 * 0 before any send, 1 while sending, 2 after success, 3 after a failure.
	 */
	private int status = 0;
	private boolean sendPending;

	public synchronized void setAddress(String address) {
		this.address = address;
	}

	public synchronized void setPayload(String payload) {
		this.payload = payload;
	}

	public SmsSender() {

		sendPending = false;
		status = 0;
	}

	public synchronized void setStatus(int status) {
		this.status = status;
	}

	public synchronized void setSending(boolean sending) {
		this.sendPending = sending;
	}

	public int getStatus() {
		return status;
	}

	public final void run() {

		while (true) {

			try {
				long time = System.currentTimeMillis();

				if (sendPending) {
					System.out.println("sending...");
					status = 1; // 正在发送

					MessageConnection loConnection = null;
					TextMessage loMessage;

					try {
	
						loConnection = (MessageConnection) Connector
								.open("text" + this.address);
						loMessage = (TextMessage) loConnection
								.newMessage(MessageConnection.TEXT_MESSAGE);

						loMessage.setPayloadText(this.payload);

						// Send message
						loConnection.send(loMessage);
						((Connection) loConnection).close();
						status = 2;
					} catch (Exception e) {
						status = 3;
						e.printStackTrace();
					} finally {
						loConnection = null;
						loMessage = null;
						payload = "";
						address = "";
					}

					sendPending = false;
				}

				// Pads each pass to at least 100 ms: a pass that took 30 ms sleeps 70.
				time = System.currentTimeMillis() - time;

				if (time < 100L)
					Thread.sleep(100L - time);
			} catch (Exception e) {
				System.out.println("/** ?????????!");
				sendPending = false;
				e.printStackTrace();
				status = 3;
			}

		}
	}
}
