/*
 * Runnable that keeps a TCP connection to an AIS source open, groups the received text lines into
 * messages with an assembler, and hands each built message to the service. A failed or closed
 * connection leads to a new attempt until the thread is interrupted, and each normal exit calls
 * notifyServiceStopped.
 */
package de.taldevan.marinenavigator.ais;

import android.util.Log;

import de.taldevan.marinenavigator.ais.message.AisMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SocketAisReader implements Runnable {

	private static final String TAG = SocketAisReader.class.getName();

	/**
	 * Held weakly so this reader does not keep the service alive; each use checks for null.
	 */
	private WeakReference<AisService> serviceRef;
    private InetAddress address;
    private int port;

	public SocketAisReader(WeakReference<AisService> serviceRef, InetAddress address, int port) {
		this.serviceRef = serviceRef;
		this.address = address;
		this.port = port;
	}

	private void notifyServiceStopped() {
		AisService service = serviceRef.get();
		if (service != null) {
			service.resumeThread(this);
		}
	}

	@Override
	public void run() {
		while (!Thread.interrupted()) {
			Socket client = null;
			try {
				// Connect to remote socket
				client = new Socket();
				// Both connect and read wait at most one second, so an interrupt is noticed within
				// about a second even when the peer is silent.
				client.connect(new InetSocketAddress(address, port), 1000);
				client.setSoTimeout(1000);

				// Read and parse input
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
				boolean finished = false;
				while (!finished) {
					// Thread.interrupted clears the flag, so the stop must be handled here rather
					// than left for the outer loop to see.
					if (Thread.interrupted()) {
						notifyServiceStopped();
						return;
					}

					AisMessage.Assembler assembler = new AisMessage.Assembler();
					try {
						while (!assembler.isComplete()) {
							if (Thread.interrupted()) {
								notifyServiceStopped();
								return;
							}

							String line;
							try {
								line = in.readLine();
							} catch (SocketTimeoutException e) {
								Log.d(TAG, "Read TimeOut");
								continue;
							}
							if (line == null) {
								// End of stream: build what was received, then reconnect
								finished = true;
								break;
							}
							Log.d(TAG, "Received: " + line);
							assembler.addSentence(line);
						}
						// Reached when the assembler is complete or the stream ended; a null
						// result is skipped.
						AisMessage msg = assembler.build();
						if (msg != null) {
							AisService service = serviceRef.get();
							if (service != null) {
								service.notifyListener(msg);
							}
						}
					} catch (AisParseException e) {
						// A malformed message is only logged, and a fresh assembler starts with
						// the next line.
						Log.e(TAG, "AisParseException", e);
					}
				}
			} catch (SocketTimeoutException e) {
            	Log.d(TAG, "Connection TimeOut");
                continue;
			} catch (ConnectException e) {
				Log.d(TAG, "Connection down");
				// A refused connection waits one second before retrying; an interrupt during the
				// wait ends the reader.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					notifyServiceStopped();
                    return;
				}
                continue;
			} catch (IOException e) {
				// Other I/O errors fall through to finally and reconnect at once, without a pause.
				Log.e(TAG, "Failure reading data from socket", e);
			} catch (IllegalArgumentException e) {
                Log.e(TAG, "Illegal argument exception", e);
            } finally {
				if (client != null) {
					try {
						client.close();
					} catch (IOException e) {
                        Log.e(TAG, "Couldn't close client socket", e);
					}
				}
			}
		}
		notifyServiceStopped();
	}

}
