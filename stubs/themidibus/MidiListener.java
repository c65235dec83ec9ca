// Stand-in replacement for the themidibus library, written from its callers in Racktor_Desktop.
package themidibus;

public interface MidiListener {
}
