/*
 * Splits the list once at construction and answers each lookup with a linear indexOf, so a name
 * listed twice gets the id of its first position.
 */
package data.mapping;

import java.util.Arrays;
import java.util.List;

/**
 * Maps the control names of a train to their ids. The ids are the positions of the names in the
 * control list that the bridge sends, joined by "::".
 */
public class RwControlValueHandler {

	private final List<String> controlNames;
	
	public RwControlValueHandler(String controlList) {
		// An empty list still yields one entry, the empty name, at id 0.
		controlNames = Arrays.asList(controlList.split("::"));
	}
	
	/**
	 * The id of the named control, or -1 when the train has no such control.
	 */
	public int getIdOfControlValue(String name) {
		return controlNames.indexOf(name);
	}
	
}
