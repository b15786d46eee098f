package eu.pelviria.praxis.core.resource;

/**
 * The programs that the server runs, declared by the configuration's DESCRIPTIONS check.
 */
public final class AllDescriptions {

	/**
	 * @return the programs that the server runs
	 */
	public static ProgramDescription[] getDescriptions() {
		return new ProgramDescription[] {
				new ProgramDescription("concat", "Concatenates the content of what it reads") };
	}

	/* Cannot be instantiated */
	private AllDescriptions() {
	}
}
