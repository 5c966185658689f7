/*
 * Listens for AIS sentences arriving as UDP datagrams on a local port, joins multi-fragment
 * sentences into one message with AisMessage.Assembler, and hands each decoded message to the
 * owning AisService. run() loops until the thread is interrupted. A one-second receive timeout
 * makes the loop check the interrupt flag at least once a second. On a normal stop, and after a
 * socket error following a one-second pause, the receiver passes itself to the service's
 * resumeThread.
 */
package de.taldevan.marinenavigator.ais;

import android.util.Log;

import de.taldevan.marinenavigator.ais.message.AisMessage;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class AisReceiver implements Runnable {

  private static final String TAG = AisReceiver.class.getName();
  /**
   * Held weakly so the receiver never keeps the service alive; every use checks for null and drops
   * the message or notification if the service is gone.
   */
  private WeakReference<AisService> serviceRef;
  private int port;

  public AisReceiver(WeakReference<AisService> serviceRef, int port) {
    this.serviceRef = serviceRef;
    this.port = port;
  }

  private void notifyServiceStopped() {
    AisService service = serviceRef.get();
    if (service != null) service.resumeThread(this);
  }

  @Override
  public void run() {
    DatagramSocket socket = null;
    try {
      socket = new DatagramSocket(port);
      socket.setSoTimeout(1000);

      int bufferSize = 1024;
      byte[] data = new byte[bufferSize];

      // The assembler outlives a receive timeout, so parts arriving more than a second apart
      // still join.
      AisMessage.Assembler assembler = new AisMessage.Assembler();
      while (!Thread.interrupted()) {
        try {
          while (!assembler.isComplete()) {
            DatagramPacket packet = new DatagramPacket(data, bufferSize);
            socket.receive(packet);
            //noinspection ConstantConditions
            data = packet.getData();
            int length = packet.getLength();
            String receivedString = new String(data, 0, length);
            // A datagram may hold several newline-separated sentences; a parse error in one
            // abandons the rest of that datagram, because the exception leaves this loop.
            for (String sentence : receivedString.split("\\n")) {
              Log.i(TAG, "Received: " + sentence);
              assembler.addSentence(sentence);
            }
          }
          AisMessage message = assembler.build();
          // Reset after every build, even when the type is not decoded, so the next sentence
          // starts a new message.
          assembler = new AisMessage.Assembler();
          if (message != null) {
            AisService service = serviceRef.get();
            if (service != null) service.notifyListener(message);
          }
        } catch (InterruptedIOException ignored) {

        } catch (AisParseException e) {
          // Dropping the partial fragments lets the next valid first fragment start cleanly
          // instead of failing the consistency checks.
          assembler = new AisMessage.Assembler();
          Log.e(TAG, "AisParseException", e);
        }
      }
      socket.close(); // frees the port before the replacement reader binds it
      notifyServiceStopped();
      return;
    } catch (SocketException e) {
      Log.e(TAG, "Cannot open server socket", e);
    } catch (IOException e) {
      Log.e(TAG, "Failure reading data from socket", e);
    } catch (IllegalArgumentException e) {
      Log.e(TAG, "Illegal argument exception", e);
    } finally {
      if (socket != null) socket.close();
    }
    // Error path: the one-second wait delays the callback, and an interrupt during the wait is
    // swallowed, so the notification still follows.
    try {
      Thread.sleep(1000);
    } catch (InterruptedException e) {
      // do nothing
    }
    notifyServiceStopped();
  }

}
