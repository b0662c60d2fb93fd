/*
 * Index exception for a value that matches no enum constant; both constructors put the value and
 * the enum's class name into the message, e.g. 7 with AlertType gives "A value 7 cannot be mapped
 * to any value of enum 'de.melnoto.pcon.model.AlertType'."
 */
package de.melnoto.pcon.model;

public class EnumIndexOutOfBoundsException extends IndexOutOfBoundsException {

	private static final long serialVersionUID = -6547446194850096661L;
	
	public EnumIndexOutOfBoundsException(String value, Class<?> cls) {
		super(
			String.format(
				"A value %s cannot be mapped to any value of enum '%s'.",
				value,
				cls.getName() ) );
	}

	public EnumIndexOutOfBoundsException(int value, Class<?> cls) {
		super(
			String.format(
				"A value %d cannot be mapped to any value of enum '%s'.",
				value,
				cls.getName() ) );
	}
}
