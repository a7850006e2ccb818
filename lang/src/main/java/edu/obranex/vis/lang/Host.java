/*
 * Wraps one default BinaryDataFormat so callers can read and write single values in the host
 * layout without holding a format of their own. Each cast or copy delegates straight to the
 * matching decoder or encoder at the given offset. Nothing here changes that shared format, so
 * every call sees the same byte order and sizes.
 */
package edu.obranex.vis.lang;

/**
 * The host layout of numbers held in memory: Java's own, most significant byte first, with the
 * sizes of a default BinaryDataFormat. Casts read one value stored at an offset of a byte array,
 * copies store one.
 */
public final class Host {

  /**
   * Shared by all calls; no method alters it, so it stays most significant byte first with the
   * default sizes.
   */
  private static final BinaryDataFormat HOST = new BinaryDataFormat();

  private Host() {
  }

  public static boolean isMBFByteOrder() {
    return HOST.isMBFByteOrder();
  }

  /**
   * Returns the host byte size of a type code: 1 short, 2 int, 3 long, 5 float, 6 double.
   */
  public static int getStorageSize(int code) {
    // Any code other than the five listed, such as 0 or 4, throws; getStorageSize(3) returns 8.
    switch (code) {
      case 1: return HOST.getShortSize();
      case 2: return HOST.getIntSize();
      case 3: return HOST.getLongSize();
      case 5: return HOST.getFloatSize();
      case 6: return HOST.getDoubleSize();
      default: throw new IllegalArgumentException("Unknown type code " + code);
    }
  }

  /**
   * A single byte needs no layout, so it is read directly.
   */
  public static byte   castToByte(byte[] bytes, int offset)          { return bytes[offset]; }
  public static short  castToShort(byte[] bytes, int offset)         { return HOST.shortValue(bytes, offset); }
  /**
   * Zero-extended into an int, so the bytes FF FE give 65534.
   */
  public static int    castToUnsignedShort(byte[] bytes, int offset) { return HOST.unsignedShortValue(bytes, offset); }
  public static int    castToInt(byte[] bytes, int offset)           { return HOST.intValue(bytes, offset); }
  public static long   castToUnsignedInt(byte[] bytes, int offset)   { return HOST.unsignedIntValue(bytes, offset); }
  public static long   castToLong(byte[] bytes, int offset)          { return HOST.longValue(bytes, offset); }
  public static long   castToUnsignedLong(byte[] bytes, int offset)  { return HOST.unsignedLongValue(bytes, offset); }
  public static float  castToFloat(byte[] bytes, int offset)         { return HOST.floatValue(bytes, offset); }
  public static double castToDouble(byte[] bytes, int offset)        { return HOST.doubleValue(bytes, offset); }

  public static void copyShort(short a, byte[] bytes, int offset)        { HOST.encodeShort(a, bytes, offset); }
  /**
   * Writes the same low bytes as copyShort; the unsigned form only widens the accepted argument to
   * an int.
   */
  public static void copyUnsignedShort(int a, byte[] bytes, int offset)  { HOST.encodeUnsignedShort(a, bytes, offset); }
  public static void copyInt(int a, byte[] bytes, int offset)            { HOST.encodeInt(a, bytes, offset); }
  public static void copyUnsignedInt(long a, byte[] bytes, int offset)   { HOST.encodeUnsignedInt(a, bytes, offset); }
  public static void copyLong(long a, byte[] bytes, int offset)          { HOST.encodeLong(a, bytes, offset); }
  public static void copyUnsignedLong(long a, byte[] bytes, int offset)  { HOST.encodeUnsignedLong(a, bytes, offset); }
  public static void copyFloat(float a, byte[] bytes, int offset)        { HOST.encodeFloat(a, bytes, offset); }
  public static void copyDouble(double a, byte[] bytes, int offset)      { HOST.encodeDouble(a, bytes, offset); }
}
