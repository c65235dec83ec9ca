/*
 * Processing sketch that bridges a MIDI port pair and Bluetooth clients. draw runs a screen state
 * machine on the static state. In states 1 and 2 it lists MIDI input and output ports, and
 * keyPressed turns a letter into a port index. Choosing the output opens myBus, attaches a
 * listener that forwards incoming MIDI to WaitThread.sendData, and moves to 5, where Bluetooth
 * listening starts. Other threads also write state: 4 on Bluetooth failure, 6 when a client
 * connects, and 7 when a connection ends while 6 is shown. send plays frames received from clients
 * on the chosen output.
 */
import javax.bluetooth.LocalDevice;

import processing.core.PApplet;

import themidibus.MidiBus;
import themidibus.MidiListener;
import themidibus.SimpleMidiListener;

public class Racktor_Desktop extends PApplet implements MidiListener {

	private static final long serialVersionUID = 1L;

	static MidiBus myBus;
	String[] midiInputs = myBus.availableInputs();

	String StatusText = "";

	String MainTextLineOne = "";
	String MainTextLineTwo = "";
	String MainTextLineThree = "";
	String MainTextLineFour = "";

	/**
	 * Port lists are read once when the sketch object is built, so devices attached later are not
	 * offered.
	 */
	String[] available_outputs = myBus.availableOutputs(); // Get the list of MIDI outputs
	String[] available_inputs = myBus.availableInputs();// Get the list of MIDI inputs

	String Letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	String LettersLower = "abcdefghijklmnopqrstuvwxyz";

	int[] Bauds = { 9600, 19200, 31250, 38400, 57600, 115200 };

	int[] val = new int[3];
	int[] buffer = new int[16];
	/**
	 * volatile because the WaitThread and ProcessConnectionThread threads write it while draw
	 * reads it.
	 */
	static volatile int state = 1;
	int SPortCount = 0;
	int SerialPortID = 0;
	int SerialPortBaudRate = 0;

	int MPortCount = 0;
	int i = 0;
	int channel = 0;

	int midistatus = 128;
	int pitch = 64;
	int velocity = 127;

	int midi_inputPORT = 0;
	int midi_outputPORT = 0;
	float RX_flash = 0;
	int RX_flashcolor = 0;
	int TX_flashcolor = 0;
	float TX_flash = 0;
	int line_space = 0;
	int lineSpacing = 15;
	int number = 0;
	int value = 90;
	int keyselection = 99;

	boolean SerPortFlag = false;
	boolean RX_ERROR_FLAG = false;

	int flashcolor = color(0, 255, 0);
	int flashOFFcolor = color(204, 204, 204);
	
	private Thread waitThread;
	private LocalDevice local = null;

	public void setup() {

		size(380, 304);
		textFont(createFont("Arial", 12));
		frameRate(25);
		background(255);

	}

	public void draw() {
		switch (state) {
		case 1:
			updatedisplay();
			selectMidi_IN_port(); // select MIDI INPUT
			break;
		case 2:
			updatedisplay();
			selectMidi_OUT_port();
			break;
		case 3:
			updatedisplay();
			System.out.println("State=3");
			//IMPORTANT to leave this state
			connectBluetooth();
			break;
		case 4:
			StatusText = "Please activate bluetooth on your computer";
			MainTextLineOne = "Please activate bluetooth on your computer";
			System.out.println("State=4");
			updatedisplay();
			// The one-second sleep blocks the draw loop, so while Bluetooth is unavailable the
			// retry in connectBluetooth runs about once a second rather than at 25 frames per
			// second.
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				
			}
			connectBluetooth();
			break;
		case 5:
			StatusText = "Waiting for Racktor bluetooth device to connect...";
			MainTextLineOne = "Waiting for Racktor bluetooth device to connect...";
			updatedisplay();
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				
			}
			System.out.println("State=5");
			//IMPORTANT to leave this state
			if(local == null) {
				connectBluetooth();
			}
			break;
		case 6:
			StatusText = "Racktor transmission is running";
			MainTextLineOne = "Racktor bluetooth device is connected";
			updatedisplay();
			break;
		case 7:
			StatusText = "Racktor bluetooth device is disconnected";
			MainTextLineOne = "Racktor bluetooth device is disconnected, try to reconnect it...";
			updatedisplay();
			break;
		default:
		}
	}

	private void connectBluetooth() {
		try {
			if(local == null) {
				local = LocalDevice.getLocalDevice();
			}
			// Coming from 4, switching to 5 and drawing once shows the waiting screen; local is
			// already set, so that draw does not call back here.
			if(state == 4) {
				state = 5;
				System.out.println("state 4 >> 5");
				draw();
			}
			if(waitThread != null && WaitThread.getConnected()) {
				state = 6;
				updatedisplay();
				return;
			} else { 
				System.out.println("waitThread call!!!");
				// A new thread object is built only when none exists or the previous one has
				// ended, for example after WaitThread returned on a failure.
				if(waitThread == null || !waitThread.isAlive()) waitThread = new Thread(new WaitThread(local));
				waitThread.start();
				return;
			}
		}catch (Exception e) {
			state = 4;
			updatedisplay();
			return;
		}
	}

	public void selectMidi_IN_port() { // ----------------------//// MIDI
										// INPUT// ------------

		StatusText = "Press the letter key that matches MIDI INPUT Port:";
		MPortCount = available_inputs.length;
		if (MPortCount != 0) {
			fill(0);
			line_space = 0;
			// Rows start at y=80 and are spaced 15 pixels apart; port i is labelled with the i-th
			// capital letter, which decodeLetter maps back to i.
			for (i = 0; i < available_inputs.length; i++) {

				text("MIDI Port [" + Letters.charAt(i) + "] :    "
						+ available_inputs[i], 15, 80 + line_space, 600, 350);
				line_space = line_space + lineSpacing;

			}

		} else {
			StatusText = "ERROR: No MIDI Ports avaliable";
		}

	}

	public void selectMidi_OUT_port() { // --------------------////Select MIDI
										// OUTPUT

		StatusText = "Press the letter key that matches MIDI OUTPUT Port:";
		MPortCount = available_outputs.length;
		if (MPortCount != 0) {

			fill(0);
			line_space = 0;

			for (i = 0; i < available_outputs.length; i++) {

				text("MIDI Port [" + Letters.charAt(i) + "] :    "
						+ available_outputs[i], 15, 80 + line_space, 600, 350);
				line_space = line_space + lineSpacing;

			}

		} else {
			StatusText = "ERROR: No MIDI Ports avaliable";

		}
	}

	public void updatedisplay() {
		background(255);
		int fadecolor = 220;
		// Top band: 60 one-pixel rows whose green falls by 2 per row, from 220 to 102.
		for (int i = 0; i < 60; i++) {
			stroke(0, fadecolor, 255);
			line(0, i, width, i);
			fadecolor = fadecolor - 2;
		}

		fadecolor = 128;

		// The bottom 40 rows brighten by 3 per row, from green 128 up to 245; the 20 rows above
		// them run from 50 to 107.
		for (int i = height - 40; i < height; i++) {
			stroke(0, fadecolor, 255);
			line(0, i, width, i);
			fadecolor = fadecolor + 3;
		}

		fadecolor = 50;
		for (int i = height - 60; i < height - 40; i++) {
			stroke(0, fadecolor, 255);
			line(0, i, width, i);
			fadecolor = fadecolor + 3;
		}

		fill(255);
		stroke(0);
		text("Status:", 15, height - 45);

		fill(0);
		stroke(50);

		text(StatusText, 15, height - 25, 600, 350);

		// The main text lines are drawn only in states 3 to 6, so the port choices stored in lines
		// three and four appear only from then on.
		if (state == 3 || state == 4 || state == 5 || state == 6) {
			text(MainTextLineOne, 15, 100);
			text(MainTextLineTwo, 15, 120);
			text(MainTextLineThree, 15, 140);
			text(MainTextLineFour, 15, 160);
		}

		textAlign(CENTER);
		fill(255);
		textSize(12);
		text("Racktor Desktop v1.1", (width / 2) - 150, 10, 300, 20);
		textAlign(LEFT);
		textSize(12);

	}

	public void keyPressed() {
		decodeLetter();

		if (keyselection != 99 || keyselection != -1) {

			switch (state) {
			case 1:
				// A non-letter gives keyselection 99, which this bound rejects unless at least 100
				// ports are listed.
				if (keyselection <= available_inputs.length - 1) {
					state = 2;

					StatusText = "You are using MIDI INPUT port ["
							+ keyselection + "] : "
							+ available_inputs[keyselection];

					midi_inputPORT = keyselection; // Selected MIDI INPUT port

					MainTextLineThree = "MIDI Input port [" + keyselection
							+ "] : " + available_inputs[keyselection];

					delay(250);

				}

				break;

			case 2:
				if (keyselection <= available_outputs.length - 1) {
					state = 5;

					StatusText = "Waiting for Racktor bluetooth device to connect...";
					MainTextLineOne = "Waiting for Racktor bluetooth device to connect...";

					midi_outputPORT = keyselection; // Selected MIDI OUTPUT

					// send relies on myBus being assigned here.
					myBus = new MidiBus(this, midi_inputPORT, midi_outputPORT);

					MidiListener myMidiListener = new SimpleMidiListener() {
						public void noteOn(int channel, int note, int vel) {
							System.out.println(millis() + "	NoteOn : "
									+ "Note=" + note + "	Velocity=" + vel
									+ "	Pitch=" + channel);
							// Note on goes out as command 1; note off below is command 1 with
							// value 0, and a controller change is command 0, the same codes send
							// decodes on the way back.
							WaitThread.sendData((byte) 1, (byte) channel, (byte) note, (byte) vel);
						}
						public void noteOff(int channel, int note, int vel) {
							System.out.println(millis() + "	NoteOff: "
									+ "Note=" + note + "	Velocity=" + vel
									+ "	Pitch=" + channel);
							WaitThread.sendData((byte) 1, (byte) channel, (byte) note, (byte) 0);
						}
						public void controllerChange(int channel, int num, int val) {
							System.out.println(millis()
									+ "	Controller Change: " + "Number=" + num
									+ "	value=" + val + "	Channel=" + channel);
							WaitThread.sendData((byte) 0, (byte) channel, (byte) num, (byte) val);
						}
					};
					myBus.addMidiListener(myMidiListener);

					MainTextLineFour = "MIDI Output port [" + keyselection
							+ "] : " + available_outputs[keyselection];

				}
				updatedisplay();
				break;
			}

		}

	}

	// ------------------------- decode letter keystrokes
	// ------------------------- to numerical value

	public void decodeLetter() {
		this.keyselection = 99;

		// Codes 65-90 are A-Z and 97-122 are a-z, so 'C' or 'c' gives 2; any other key leaves 99.
		if (key > 64 && key < 91) { // "A=0 to Z=25"
			this.keyselection = Letters.indexOf(key);

		} else if (key > 96 && key < 123) {// "a=0 to z=25"

			this.keyselection = LettersLower.indexOf(key);

		}

	}

	public void stop() {
		// myBus is null until an output port is chosen.
		if(myBus != null) myBus.close();
		// always close Midi devices when done.
	}

	static public void main(String args[]) { // //TRIGGER NEW SKETCH
		PApplet.main(new String[] { "--bgcolor=#c0c0c0", "Racktor_Desktop" });
	}

	public static void send(int command, int channel, int num, int value) {
		// Command 0 is a controller change; any other command is a note, on when value is above 0
		// and off otherwise. For example, (1, 0, 60, 0) sends note off for note 60.
		if(command == 0) {
			myBus.sendControllerChange(channel, num, value);
		} else if(value > 0) {
			myBus.sendNoteOn(channel, num, value);
		} else {
			myBus.sendNoteOff(channel, num, value);
		}
	}
}
