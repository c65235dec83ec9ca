/*
 * Serves one accepted Bluetooth stream connection on its own thread. run reads five-byte frames
 * from the peer and plays each as MIDI through Racktor_Desktop.send. It forwards each frame as six
 * bytes to every other thread listed in WaitThread.processThreads, until the stream ends or an
 * exit value arrives. sendData lets the MIDI side push frames to this peer. The output stream is
 * opened in the constructor, so other threads can write to this peer as soon as it is listed.
 */
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

public class ProcessConnectionThread extends Thread implements Runnable {
	private StreamConnection mConnection;
	private OutputStream outputStream;

	// Constant that indicate command from devices
	private static final int EXIT_CMD = -1;
	private static final int KEY_RIGHT = 1;
	private static final int KEY_LEFT = 2;

	public ProcessConnectionThread(StreamConnection connection) {
		mConnection = connection;
		try {
			// If opening fails, outputStream stays null and every writer in the document skips
			// this connection.
			outputStream = mConnection.openOutputStream();
		} catch (IOException e) {
			System.out.println("failed to connect output stream");
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		InputStream inputStream = null;
		try {
			// prepare to receive data
			inputStream = mConnection.openInputStream();

			System.out.println("waiting for input");
			Racktor_Desktop.state = 6;
			int command, channel, num, value;
			do {
				// the incoming header byte is skipped
				inputStream.read();
				command = inputStream.read();
				channel = inputStream.read();
				num = inputStream.read();
				value = inputStream.read();
				// Once the stream ends every read returns -1, so value is -1 as well and the loop
				// stops even if the end comes mid-frame.
				if(value == EXIT_CMD) break;
				System.out.println("command=" + command + " channel=" + channel + " num=" + num + " value=" + value);
				Racktor_Desktop.send(command, channel, num, value);
				// The leading byte is 1 + command*2 + channel*3 + num*4 + value*5 kept to its low
				// 8 bits, followed by header 1 and the four fields. For example, command 1,
				// channel 0, num 60 and value 100 give 743, which is sent as 231 (byte -25).
				byte[] tb = {(byte)(1 + command*2 + channel*3 + num*4 + value*5), (byte)1, (byte)command, (byte)channel, (byte)num, (byte)value};
				for(ProcessConnectionThread pt : WaitThread.processThreads) {
					if(pt != this && pt.outputStream != null) {
						try {
							pt.outputStream.write(tb);
							System.out.println("send data : " + (1 + command*2 + channel*3 + num*4 + value*5) + " " + 1 + " " + command + " " + channel + " " + num + " " + value);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

			} while (command != EXIT_CMD);
			System.out.println("finish process");

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Removing this thread first stops broadcasts from writing to a connection that is
			// about to close.
			WaitThread.processThreads.remove(this);
			// Only 6 becomes 7, so a 4 set by WaitThread after a Bluetooth failure is kept.
			if(Racktor_Desktop.state == 6) Racktor_Desktop.state = 7;
			try {
				if(inputStream != null) inputStream.close();
				if(outputStream != null) outputStream.close();
				mConnection.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	private void processCommand(int command) {
		try {
			Robot robot = new Robot();
			switch (command) {
			case KEY_RIGHT:
				robot.keyPress(KeyEvent.VK_RIGHT);
				System.out.println("Right");
				break;
			case KEY_LEFT:
				robot.keyPress(KeyEvent.VK_LEFT);
				System.out.println("Left");
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendData(byte command, byte channel, byte num, byte value) {
		try {
			byte header = 0;
			// Same layout as the frame forwarded in run, but with header 0, so the leading byte is
			// the weighted sum alone.
			byte[] tb = {(byte)(header + command*2 + channel*3 + num*4 + value*5), header, command, channel, num, value};
			if(outputStream != null && mConnection != null) {
				outputStream.write(tb);
				System.out.println("send data : " + (command*2 + channel*3 + num*4 + value*5) + " " + header + " " + command + " " + channel + " " + num + " " + value);
			}

		} catch (IOException e) {
			System.out.println("Failed to write on outputStream");
			e.printStackTrace();
		}
	}
}
