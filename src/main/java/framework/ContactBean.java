package framework;

import java.io.Serializable;

/**
 * A contact's name (null when the phone has none) and number. Two beans with the same number are
 * equal, so both contact screens list a number once whatever name it was saved or called under.
 */
public class ContactBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String number;

	public ContactBean(String name, String number) {
		this.name = name;
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ContactBean
				&& String.valueOf(number).equals(String.valueOf(((ContactBean) o).number));
	}

	@Override
	public int hashCode() {
		return String.valueOf(number).hashCode();
	}
}
