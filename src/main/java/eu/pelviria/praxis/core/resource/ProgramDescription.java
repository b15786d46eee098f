package eu.pelviria.praxis.core.resource;

import java.io.Serializable;

/**
 * What a program is: the name a workflow knows it by, and a one-line description.
 */
public class ProgramDescription implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String description;

	public ProgramDescription(String name, String description) {
		this.name = name;
		this.description = description;
	}

	/** @return the name of the program */
	public String getName() {
		return name;
	}

	/** @return what the program does, in one line */
	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return name;
	}
}
