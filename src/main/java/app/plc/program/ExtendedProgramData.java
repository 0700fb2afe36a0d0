/*
 * Program data with one additional integer count beside the inherited fields.
 */
package app.plc.program;

public class ExtendedProgramData extends ProgramData {
	public int extraCount;
	
}
