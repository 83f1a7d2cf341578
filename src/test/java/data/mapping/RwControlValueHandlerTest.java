/*
 * Checks that an id is the position of the name in the "::" list: TachoKmh is third, so its id is
 * 2. An absent name gives -1.
 */
package data.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RwControlValueHandlerTest {

	@Test
	void idIsThePositionInTheControlListAndMinusOneForAnUnknownName() {
		RwControlValueHandler handler = new RwControlValueHandler("DoorsOpenCloseLeft::DoorsOpenCloseRight::TachoKmh");
		assertEquals(0, handler.getIdOfControlValue("DoorsOpenCloseLeft"));
		assertEquals(2, handler.getIdOfControlValue("TachoKmh"));
		assertEquals(-1, handler.getIdOfControlValue("Tuerfreigabe"));
	}
	
}
