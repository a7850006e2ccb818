/*
 * Every typed decoder and encoder funnels into one of two private integer routines, which move
 * bytes in the order the mbf flag picks and take their width from the size fields. The floating
 * routines reinterpret those integers as IEEE bits. Single-value methods take an optional offset
 * that defaults to 0, and bulk methods step the offset by the type's size for each value. The size
 * fields are read on every call, so a setter changes how all later calls lay out bytes.
 */
package edu.obranex.vis.lang;

/**
 * Describes how a binary file lays out its numbers: the byte order (most or least significant
 * byte first) and the byte sizes of short, int, long, float, double, long long and long double.
 * A new format is the host layout: most significant byte first, sizes 2, 4, 8, 4, 8, 8 and 8.
 * Integers may take 1 to 8 bytes and are sign- or zero-extended when decoded; floating values
 * take 4 or 8 bytes, float and double being converted into each other as the size asks.
 */
public class BinaryDataFormat {

  /**
   * True means most significant byte first; both integer routines consult this flag for byte
   * order.
   */
  private boolean mbf            = true;
  private int     shortSize      = 2;
  private int     intSize        = 4;
  private int     longSize       = 8;
  private int     floatSize      = 4;
  private int     doubleSize     = 8;
  /**
   * No setter exists for these two, so each instance keeps 8 bytes for long long and long double.
   */
  private int     longLongSize   = 8;
  private int     longDoubleSize = 8;

  /*---------------------------------------------------------------------------*/
  /*                          BYTE ORDER AND SIZES                             */
  /*---------------------------------------------------------------------------*/

  public void    setMBFByteOrder() { mbf = true; }
  public void    setLBFByteOrder() { mbf = false; }
  public boolean isMBFByteOrder()  { return mbf; }

  public int  getShortSize()              { return shortSize; }
  public void setShortSize(int size)      { shortSize = size; }
  public int  getIntSize()                { return intSize; }
  public void setIntSize(int size)        { intSize = size; }
  public int  getLongSize()               { return longSize; }
  public void setLongSize(int size)       { longSize = size; }
  public int  getFloatSize()              { return floatSize; }
  public void setFloatSize(int size)      { floatSize = size; }
  public int  getDoubleSize()             { return doubleSize; }
  public void setDoubleSize(int size)     { doubleSize = size; }
  public int  getLongLongSize()           { return longLongSize; }
  public int  getLongDoubleSize()         { return longDoubleSize; }

  /**
   * Two formats are equal when they have the same byte order and the same sizes.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof BinaryDataFormat)) return false;
    BinaryDataFormat f = (BinaryDataFormat)obj;
    return mbf == f.mbf && shortSize == f.shortSize && intSize == f.intSize &&
           longSize == f.longSize && floatSize == f.floatSize &&
           doubleSize == f.doubleSize && longLongSize == f.longLongSize &&
           longDoubleSize == f.longDoubleSize;
  }

  /*---------------------------------------------------------------------------*/
  /*                                 DECODERS                                  */
  /*---------------------------------------------------------------------------*/

  /**
   * Decodes an integer of size bytes at offset, sign-extended when signed, else zero-extended.
   */
  private long integer(byte[] b, int offset, int size, boolean signed) {
    // Builds the value most significant byte first. With mbf the bytes are taken in array order,
    // otherwise from the end back, so LBF {0xFE, 0xFF} and MBF {0xFF, 0xFE} both give 0xFFFE.
    long v = 0;
    for (int i=0; i < size; i++)
      v = (v << 8) | (b[offset + (mbf ? i : size-1-i)] & 0xff);
    // Shifting the value to the top of the long and back arithmetically copies its top bit down:
    // 0xFFFE of size 2 shifts left 48, then right 48, and becomes -2. Size 8 already fills the
    // long, so an unsigned 8-byte value above Long.MAX_VALUE comes back negative.
    if (signed && size < 8) v = (v << (64 - 8*size)) >> (64 - 8*size);
    return v;
  }

  /**
   * Decodes a floating value of 4 or 8 bytes at offset.
   */
  private double real(byte[] b, int offset, int size) {
    // Size 4 reads the bits as a float and widens it; any other size is taken as the 8 bytes of a
    // double.
    if (size == 4) return Float.intBitsToFloat((int)integer(b, offset, 4, false));
    return Double.longBitsToDouble(integer(b, offset, size, false));
  }

  public short  shortValue(byte[] b)                        { return shortValue(b, 0); }
  /**
   * The cast drops high bits when shortSize exceeds 2: a 4-byte 70000 comes back as 4464.
   */
  public short  shortValue(byte[] b, int offset)            { return (short)integer(b, offset, shortSize, true); }
  public int    unsignedShortValue(byte[] b)                { return unsignedShortValue(b, 0); }
  /**
   * Returned as an int so the zero-extended value survives: 0xFF 0xFE gives 65534 rather than -2.
   */
  public int    unsignedShortValue(byte[] b, int offset)    { return (int)integer(b, offset, shortSize, false); }
  public int    intValue(byte[] b)                          { return intValue(b, 0); }
  public int    intValue(byte[] b, int offset)              { return (int)integer(b, offset, intSize, true); }
  public long   unsignedIntValue(byte[] b)                  { return unsignedIntValue(b, 0); }
  public long   unsignedIntValue(byte[] b, int offset)      { return integer(b, offset, intSize, false); }
  public long   longValue(byte[] b)                         { return longValue(b, 0); }
  public long   longValue(byte[] b, int offset)             { return integer(b, offset, longSize, true); }
  public long   unsignedLongValue(byte[] b)                 { return unsignedLongValue(b, 0); }
  public long   unsignedLongValue(byte[] b, int offset)     { return integer(b, offset, longSize, false); }
  /**
   * The long long and long double forms read only at offset 0; their bulk versions call the
   * private routines with computed offsets.
   */
  public long   longLongValue(byte[] b)                     { return integer(b, 0, longLongSize, true); }
  public long   unsignedLongLongValue(byte[] b)             { return integer(b, 0, longLongSize, false); }
  public float  floatValue(byte[] b)                        { return floatValue(b, 0); }
  /**
   * With floatSize 8 this decodes a double and narrows it, losing precision.
   */
  public float  floatValue(byte[] b, int offset)            { return (float)real(b, offset, floatSize); }
  public double doubleValue(byte[] b)                       { return doubleValue(b, 0); }
  public double doubleValue(byte[] b, int offset)           { return real(b, offset, doubleSize); }
  public double longDoubleValue(byte[] b)                   { return real(b, 0, longDoubleSize); }

  /**
   * Each bulk decoder fills data[0..count-1] from count values laid end to end in bytes.
   */
  public void shortValues(byte[] bytes, short[] data, int count) {
    // Value i starts at i times the type size, so bytes must hold at least count times that size.
    for (int i=0; i < count; i++) data[i] = shortValue(bytes, i*shortSize);
  }
  public void unsignedShortValues(byte[] bytes, short[] data, int count) {
    // The zero-extended value is cast back into a short array, so 65534 is stored as -2; only the
    // bit pattern is kept, and the unsigned int version below does the same.
    for (int i=0; i < count; i++) data[i] = (short)unsignedShortValue(bytes, i*shortSize);
  }
  public void intValues(byte[] bytes, int[] data, int count) {
    for (int i=0; i < count; i++) data[i] = intValue(bytes, i*intSize);
  }
  public void unsignedIntValues(byte[] bytes, int[] data, int count) {
    for (int i=0; i < count; i++) data[i] = (int)unsignedIntValue(bytes, i*intSize);
  }
  public void longValues(byte[] bytes, long[] data, int count) {
    for (int i=0; i < count; i++) data[i] = longValue(bytes, i*longSize);
  }
  public void unsignedLongValues(byte[] bytes, long[] data, int count) {
    for (int i=0; i < count; i++) data[i] = unsignedLongValue(bytes, i*longSize);
  }
  public void longLongValues(byte[] bytes, long[] data, int count) {
    for (int i=0; i < count; i++) data[i] = integer(bytes, i*longLongSize, longLongSize, true);
  }
  public void unsignedLongLongValues(byte[] bytes, long[] data, int count) {
    for (int i=0; i < count; i++) data[i] = integer(bytes, i*longLongSize, longLongSize, false);
  }
  public void floatValues(byte[] bytes, float[] data, int count) {
    for (int i=0; i < count; i++) data[i] = floatValue(bytes, i*floatSize);
  }
  public void doubleValues(byte[] bytes, double[] data, int count) {
    for (int i=0; i < count; i++) data[i] = doubleValue(bytes, i*doubleSize);
  }
  public void longDoubleValues(byte[] bytes, double[] data, int count) {
    for (int i=0; i < count; i++) data[i] = real(bytes, i*longDoubleSize, longDoubleSize);
  }

  /*---------------------------------------------------------------------------*/
  /*                                 ENCODERS                                  */
  /*---------------------------------------------------------------------------*/

  /**
   * Stores the low size bytes of value at offset and returns size.
   */
  private int integer(long value, byte[] b, int offset, int size) {
    // Byte i is the i-th least significant byte; MBF places it at size-1-i from offset and LBF at
    // i, so 0x01020304 in 4 bytes becomes 01 02 03 04 or 04 03 02 01. Bytes above size are
    // dropped: 70000 in 2 bytes stores 0x1170, which reads back as 4464.
    for (int i=0; i < size; i++)
      b[offset + (mbf ? size-1-i : i)] = (byte)(value >> (8*i));
    return size;
  }

  /**
   * Stores a floating value in 4 or 8 bytes at offset and returns size.
   */
  private int real(double value, byte[] b, int offset, int size) {
    // Size 4 narrows to float before taking the bits, so a double such as 0.1 loses precision;
    // other sizes store the 8 bytes of the double.
    if (size == 4) return integer(Float.floatToIntBits((float)value), b, offset, 4);
    return integer(Double.doubleToLongBits(value), b, offset, size);
  }

  public int encodeShort(int value, byte[] b)                       { return encodeShort(value, b, 0); }
  public int encodeShort(int value, byte[] b, int offset)           { return integer(value, b, offset, shortSize); }
  /**
   * Signed and unsigned encoders are identical because both keep only the low bytes; -2 and 65534
   * give the same two bytes.
   */
  public int encodeUnsignedShort(int value, byte[] b, int offset)   { return integer(value, b, offset, shortSize); }
  public int encodeInt(int value, byte[] b)                         { return encodeInt(value, b, 0); }
  public int encodeInt(int value, byte[] b, int offset)             { return integer(value, b, offset, intSize); }
  public int encodeUnsignedInt(long value, byte[] b, int offset)    { return integer(value, b, offset, intSize); }
  public int encodeLong(long value, byte[] b)                       { return encodeLong(value, b, 0); }
  public int encodeLong(long value, byte[] b, int offset)           { return integer(value, b, offset, longSize); }
  public int encodeUnsignedLong(long value, byte[] b, int offset)   { return integer(value, b, offset, longSize); }
  public int encodeLongLong(long value, byte[] b)                   { return integer(value, b, 0, longLongSize); }
  public int encodeFloat(float value, byte[] b)                     { return encodeFloat(value, b, 0); }
  public int encodeFloat(float value, byte[] b, int offset)         { return real(value, b, offset, floatSize); }
  public int encodeDouble(double value, byte[] b)                   { return encodeDouble(value, b, 0); }
  public int encodeDouble(double value, byte[] b, int offset)       { return real(value, b, offset, doubleSize); }
  public int encodeLongDouble(double value, byte[] b)               { return real(value, b, 0, longDoubleSize); }

  /**
   * Each bulk encoder lays data[0..count-1] end to end in bytes.
   */
  public void encodeShorts(short[] data, int count, byte[] bytes) {
    // encodeShort takes an int, so each short widens with its sign and only the low shortSize
    // bytes are written.
    for (int i=0; i < count; i++) encodeShort(data[i], bytes, i*shortSize);
  }
  public void encodeInts(int[] data, int count, byte[] bytes) {
    for (int i=0; i < count; i++) encodeInt(data[i], bytes, i*intSize);
  }
  public void encodeLongs(long[] data, int count, byte[] bytes) {
    for (int i=0; i < count; i++) encodeLong(data[i], bytes, i*longSize);
  }
  public void encodeLongLongs(long[] data, int count, byte[] bytes) {
    for (int i=0; i < count; i++) integer(data[i], bytes, i*longLongSize, longLongSize);
  }
  public void encodeFloats(float[] data, int count, byte[] bytes) {
    for (int i=0; i < count; i++) encodeFloat(data[i], bytes, i*floatSize);
  }
  public void encodeDoubles(double[] data, int count, byte[] bytes) {
    for (int i=0; i < count; i++) encodeDouble(data[i], bytes, i*doubleSize);
  }
  public void encodeLongDoubles(double[] data, int count, byte[] bytes) {
    for (int i=0; i < count; i++) real(data[i], bytes, i*longDoubleSize, longDoubleSize);
  }
}
