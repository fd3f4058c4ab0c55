/*
 * Static numeric helpers for formula functions: exception-free parsing into one-element out
 * arrays, shared and seeded random values, rounding and flooring to a signed number of decimal
 * places, angle conversion, and methods that always throw formatted cast errors.
 */
package JalraTor;

import java.util.Random;

public class NumberUtils {
  /**
   * On success writes result[0] and returns true; on any exception, including a null or malformed
   * string, it leaves result[0] untouched and returns false.
   */
  public static boolean tryParseDouble(String data, double[] result) {
    boolean success = false;
    try {
      result[0] = Double.parseDouble(data);
      success = true;
    } catch (Exception exception) {}
    return success;
  }
  
  public static boolean tryParseInt(String data, int[] result) {
    boolean success = false;
    try {
      result[0] = Integer.parseInt(data);
      success = true;
    } catch (Exception exception) {}
    return success;
  }
  
  public static boolean tryParseFloat(String data, float[] result) {
    boolean success = false;
    try {
      result[0] = Float.parseFloat(data);
      success = true;
    } catch (Exception exception) {}
    return success;
  }
  
  private static final Random SHARED_RANDOM = new Random();
  
  public static double randomValue() {
    return SHARED_RANDOM.nextDouble();
  }
  
  /**
   * Builds a new Random on each call, so the same seed always gives the same value.
   */
  public static double randomValueSeeded(long seed) {
    Random rng = new Random(seed);
    return rng.nextDouble();
  }
  
  /**
   * Negative places round to the left of the point. For example, places 2 on 3.14159 gives
   * 314.159, then 314, then 3.14; places -2 on 1250 gives 12.5, then 13, then 1300.
   */
  public static double roundToPlaces(int places, double val) {
    if (places == 0)
      return roundHalfUp(val); 
    if (places > 0) {
      double r = Math.pow(10.0D, places);
      return roundHalfUp(val * r) / r;
    } 
    double r = Math.pow(10.0D, Math.abs(places));
    return roundHalfUp(val / r) * r;
  }
  
  /**
   * Rounds halves away from zero by working on the magnitude, so -2.5 becomes -3, where Math.round
   * would give -2.
   */
  public static double roundHalfUp(double val) {
    int s = (val < 0.0D) ? -1 : 1;
    return s * Math.floor(Math.abs(val) + 0.5D);
  }
  
  public static double ceil(double val) {
    return Math.ceil(val);
  }
  
  /**
   * Floors toward negative infinity at the given place: places 1 on -1.234 gives floor(-12.34) =
   * -13, so -1.3.
   */
  public static double floorToPlaces(int places, double val) {
    if (places == 0)
      return Math.floor(val); 
    if (places > 0) {
      double r = Math.pow(10.0D, places);
      return Math.floor(val * r) / r;
    } 
    double r = Math.pow(10.0D, Math.abs(places));
    return Math.floor(val / r) * r;
  }
  
  public static double toDegrees(double x) {
    return x * 57.29577951308232D;
  }
  
  public static double toRadians(double x) {
    return x * 0.017453292519943295D;
  }
  
  public static void throwFloatCastError(String functionName, String param1) throws ConnectorException {
    throw ErrorFactory4.create(functionName, "Unable to cast [{0}] to a float.", new Object[] { param1 });
  }
  
  public static void throwIntegerCastError(String functionName, String param1) throws ConnectorException {
    throw ErrorFactory4.create(functionName, "Unable to cast [{0}] to an integer.", new Object[] { param1 });
  }
  
  public static void throwNumberCastError(String functionName, String param1) throws ConnectorException {
    throw ErrorFactory4.create(functionName, "Unable to cast [{0}] to number.", new Object[] { param1 });
  }
  
  public static void throwNotNonNegativeError(String functionName, String param1) throws ConnectorException {
    throw ErrorFactory4.create(functionName, "This argument requires a positive number. Provided: [{0}].", new Object[] { param1 });
  }

  /**
   * Truncates toward zero, as a long cast does.
   */
  public static long toLong(double v) {
    return (new Double(v)).longValue();
  }
}
