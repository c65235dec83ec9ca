// Stand-in replacement for the themidibus library, written from its callers in Racktor_Desktop on javax.sound.midi.
package themidibus;

import java.util.ArrayList;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;

import processing.core.PApplet;

public class MidiBus implements Receiver {

	private MidiDevice input;
	private MidiDevice output;
	private Receiver receiver;
	private ArrayList<MidiListener> listeners = new ArrayList<MidiListener>();

	public MidiBus(Object parent, int in, int out) {
		if (parent instanceof PApplet) {
			((PApplet) parent).registerMethod("dispose", this);
		}
		try {
			input = devices(true).get(in);
			input.open();
			input.getTransmitter().setReceiver(this);
			output = devices(false).get(out);
			output.open();
			receiver = output.getReceiver();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// the system's MIDI devices that can transmit (inputs) or receive (outputs), in MidiSystem's order
	private static ArrayList<MidiDevice> devices(boolean inputs) {
		ArrayList<MidiDevice> devices = new ArrayList<MidiDevice>();
		for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo()) {
			try {
				MidiDevice device = MidiSystem.getMidiDevice(info);
				if ((inputs ? device.getMaxTransmitters() : device.getMaxReceivers()) != 0) {
					devices.add(device);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return devices;
	}

	private static String[] names(boolean inputs) {
		ArrayList<String> names = new ArrayList<String>();
		for (MidiDevice device : devices(inputs)) {
			names.add(device.getDeviceInfo().getName());
		}
		return names.toArray(new String[0]);
	}

	public static String[] availableInputs() {
		return names(true);
	}

	public static String[] availableOutputs() {
		return names(false);
	}

	public void addMidiListener(MidiListener listener) {
		listeners.add(listener);
	}

	// a message arriving at the input
	public void send(MidiMessage message, long timeStamp) {
		if (!(message instanceof ShortMessage)) {
			return;
		}
		ShortMessage m = (ShortMessage) message;
		// Only SimpleMidiListener gets messages here; themidibus also serves its other listener
		// kinds and calls the parent's noteOn, noteOff and controllerChange.
		for (MidiListener listener : listeners) {
			if (listener instanceof SimpleMidiListener) {
				SimpleMidiListener l = (SimpleMidiListener) listener;
				switch (m.getCommand()) {
				case ShortMessage.NOTE_ON:
					l.noteOn(m.getChannel(), m.getData1(), m.getData2());
					break;
				case ShortMessage.NOTE_OFF:
					l.noteOff(m.getChannel(), m.getData1(), m.getData2());
					break;
				case ShortMessage.CONTROL_CHANGE:
					l.controllerChange(m.getChannel(), m.getData1(), m.getData2());
					break;
				}
			}
		}
	}

	private void sendMessage(int command, int channel, int a, int b) {
		try {
			receiver.send(new ShortMessage(command, channel, a, b), -1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendNoteOn(int channel, int pitch, int velocity) {
		sendMessage(ShortMessage.NOTE_ON, channel, pitch, velocity);
	}

	public void sendNoteOff(int channel, int pitch, int velocity) {
		sendMessage(ShortMessage.NOTE_OFF, channel, pitch, velocity);
	}

	public void sendControllerChange(int channel, int number, int value) {
		sendMessage(ShortMessage.CONTROL_CHANGE, channel, number, value);
	}

	public void dispose() {
		close();
	}

	public void close() {
		if (input != null) {
			input.close();
		}
		if (output != null) {
			output.close();
		}
	}
}
