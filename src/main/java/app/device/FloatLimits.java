/*
 * Four double bounds, each built as a decimal mantissa times a power of ten, with the negative
 * pair mirroring the positive one.
 */
package app.device;

public final class FloatLimits {
	
	public static final double MAX_FLOAT = 1*(Math.pow(10, 38))*(3.402811050415039);
	
	public static final double NEG_MAX_FLOAT = -1*(MAX_FLOAT);
	
	public static final double MIN_NORMAL_FLOAT = 1*(Math.pow(10, -38))*(1.1755110025405884);
	
	public static final double NEG_MIN_NORMAL_FLOAT = -1*(MIN_NORMAL_FLOAT);
	
}
