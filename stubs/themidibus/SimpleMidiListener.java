// Stand-in replacement for the themidibus library, written from its callers in Racktor_Desktop.
package themidibus;

public interface SimpleMidiListener extends MidiListener {

	public void noteOn(int channel, int pitch, int velocity);

	public void noteOff(int channel, int pitch, int velocity);

	public void controllerChange(int channel, int number, int value);
}
