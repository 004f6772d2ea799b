/*
 * A flag of unsaved change that can be read and set.
 */
package melvotra.gui;

public interface Modifiable {
	boolean isModified();

	void setModified(boolean modified);
}
