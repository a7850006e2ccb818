package edu.obranex.vis.mesh;

//
// data field attributes for mesh decoders/encoders
//
/**
 * This class describes the fields that are associated with data points in
 * gridded and unstructured data sets. A field consists of a name and data
 * type that describes the values of that field at all the data points in a
 * data set. The name is used to identify the field in its host data set. The
 * data type specifies how the values are encoded. Integer fields may specify
 * a number of significant bits, and floating point fields may specify a
 * minimum and maximum value.
 **/
public final class FieldAttributes implements Cloneable {

  /**
   * Byte data type.
   **/
  public static final int BYTE_TYPE = 0;
  /**
   * Signed short data type.
   **/
  public static final int SHORT_TYPE = 1;
  /**
   * Unsigned short data type.
   **/
  public static final int USHORT_TYPE = 2;
  /**
   * Signed integer data type.
   **/
  public static final int INT_TYPE = 3;
  /**
   * Unsigned integer data type.
   **/
  public static final int UINT_TYPE = 4;
  /**
   * Signed long data type.
   **/
  public static final int LONG_TYPE = 5;
  /**
   * Unsigned long data type.
   **/
  public static final int ULONG_TYPE = 6;
  /**
   * Single precision data type.
   **/
  public static final int FLOAT_TYPE = 7;
  /**
   * Double precision data type.
   **/
  public static final int DOUBLE_TYPE = 8;
  //
  // private (class) data type information
  //
  private static final int NUMBEROFTYPES = 9;
  /**
   * Indexed by the public type constants, so each constant must stay in the range 0 to
   * NUMBEROFTYPES-1 and be filled in below.
   */
  private static final int[] typeLengths;
  private static final String[] typeNames;
  static {
    // Both tables hold one slot per type constant; adding a type means raising NUMBEROFTYPES and
    // filling both slots, or lookups return 0 or null.
    typeLengths = new int[NUMBEROFTYPES];
    typeNames = new String[NUMBEROFTYPES];
    //
    typeLengths[BYTE_TYPE] = 1;
    typeNames[BYTE_TYPE] = new String("byte");
    //
    typeLengths[SHORT_TYPE] = 2;
    typeNames[SHORT_TYPE] = new String("short");
    //
    typeLengths[USHORT_TYPE] = 2;
    typeNames[USHORT_TYPE] = new String("unsigned short");
    //
    typeLengths[INT_TYPE] = 4;
    typeNames[INT_TYPE] = new String("int");
    //
    typeLengths[UINT_TYPE] = 4;
    typeNames[UINT_TYPE] = new String("unsigned int");
    //
    typeLengths[LONG_TYPE] = 8;
    typeNames[LONG_TYPE] = new String("long");
    //
    typeLengths[ULONG_TYPE] = 8;
    typeNames[ULONG_TYPE] = new String("unsigned long");
    //
    typeLengths[FLOAT_TYPE] = 4;
    typeNames[FLOAT_TYPE] = new String("float");
    //
    typeLengths[DOUBLE_TYPE] = 8;
    typeNames[DOUBLE_TYPE] = new String("double");
  };
  //
  // private (instance) data
  //
  private volatile String fieldName = null;
  /**
   * Defaults only; every constructor overwrites these, so a new instance never keeps fieldBits of
   * 8 unless the type is byte.
   */
  private int fieldType = 0;
  private int fieldBits = 8;
  private double fieldMin = 0.0, fieldMax = 0.0;
  /**
   * An index of -1 marks a field that has not been placed yet; the package-private setIndex is the
   * only way to change it.
   */
  private volatile int fieldIndex = -1;
  //
  // Create a named data field with name and type.
  //
  /**
   * Creates a data field with the specified name and data type. The field type
   * must be either BYTE_TYPE, SHORT_TYPE, USHORT_TYPE, INT_TYPE, UINT_TYPE,
   * LONG_TYPE, ULONG_TYPE, FLOAT_TYPE or DOUBLE_TYPE.
   *
   * @param name the field name.
   * @param type the data type of the field.
   **/
  public FieldAttributes (String name, int type) {
    // A null name becomes the empty string, so fieldName is never null and equals and toString can
    // dereference it.
    if (name == null) {
      fieldName = new String ();
    } else {
      fieldName = new String (name);
    }
    // This switch accepts exactly the nine type constants; any other value throws before fieldType
    // is set, so typeLengths[fieldType] stays in bounds.
    switch (type) {
        case BYTE_TYPE:
        case SHORT_TYPE:
        case USHORT_TYPE:
        case INT_TYPE:
        case UINT_TYPE:
        case LONG_TYPE:
        case ULONG_TYPE:
        case FLOAT_TYPE:
        case DOUBLE_TYPE:
          fieldType = type;
          // All bits of the type are significant by default, for example 16 for SHORT_TYPE and 64
          // for DOUBLE_TYPE.
          fieldBits = 8 * typeLengths[type];
          fieldIndex = -1;
          // Min and max are left at zero, which getMinumumValue and getMaximumValue then report
          // for every type built here.
          fieldMin = fieldMax = 0.0;
          break;
        default:
          throw new IllegalArgumentException
            ("unrecognized data type on field constructor");
    }
  }
  //
  // Create a named data field with name, type, and size in bits.
  //
  /**
   * Creates a data field with the specified name, type, and significant bits.
   * Valid values for the field type are BYTE_TYPE, SHORT_TYPE, USHORT_TYPE,
   * INT_TYPE, UINT_TYPE, LONG_TYPE and ULONG_TYPE. The significant bits must
   * be positive and no more than the number of bits of the field type.
   *
   * @param name the field name.
   * @param type the data type of the field.
   * @param bits the number of significant bits used to encode the field values.
   **/
  public FieldAttributes (String name, int type, int bits) {
    // Checked before the name or type, so a non-positive bit count throws even when the type is
    // also invalid.
    if (bits <= 0) {
      throw new IllegalArgumentException ("non-positive significant bits for"+
                                          " data type on field constructor");
    }
    if (name == null) {
      fieldName = new String ();
    } else {
      fieldName = new String (name);
    }
    switch (type) {
        case BYTE_TYPE:
        case SHORT_TYPE:
        case USHORT_TYPE:
        case INT_TYPE:
        case UINT_TYPE:
        case LONG_TYPE:
        case ULONG_TYPE:
          // Significant bits may not exceed the storage width, for example at most 16 for
          // USHORT_TYPE or 64 for LONG_TYPE.
          if (bits > 8 * typeLengths[type]) {
            throw new IllegalArgumentException ("too many significant bits for"+
                                                " data type on field constructor");
          }
          fieldType = type;
          fieldBits = bits;
          fieldIndex = -1;
          fieldMin = fieldMax = 0.0;
          break;
        // Significant bits are only allowed for integer types; float and double always carry their
        // full width from the other constructors.
        case FLOAT_TYPE:
        case DOUBLE_TYPE:
          throw new IllegalArgumentException
            ("attempt to set significant bits for float data type on field"+
             " constructor");
        default:
          throw new IllegalArgumentException
            ("unrecognized data type on field constructor");
    }
  }
  //
  // Create a named data field with name, type, and range.
  //
  /**
   * Creates a data field with the specified name and minimum and maximum values.
   * The minimum value must be less than or equal to the maximum value. The field
   * type must be either FLOAT_TYPE or DOUBLE_TYPE.
   *
   * @param name the field name.
   * @param type the data type of the field.
   * @param min the minimum value of the field.
   * @param max the maximum value of the field.
   **/
  public FieldAttributes (String name, int type, double min, double max) {
    if (name == null) {
      fieldName = new String ();
    } else {
      fieldName = new String (name);
    }
    // The range form is limited to float and double; integer types are rejected so their min and
    // max always stay at zero.
    switch (type) {
        case BYTE_TYPE:
        case SHORT_TYPE:
        case USHORT_TYPE:
        case INT_TYPE:
        case UINT_TYPE:
        case LONG_TYPE:
        case ULONG_TYPE:
          throw new IllegalArgumentException
            ("attempt to set min/max for integer data type on field"+
             " constructor");
        case FLOAT_TYPE:
        case DOUBLE_TYPE:
          // Equal min and max are accepted, so a single-valued range is allowed; only max < min
          // throws.
          if (max < min) {
            throw new IllegalArgumentException ("max value must be >= min value"+
                                                " on field constructor");
          }
          fieldType = type;
          // Float fields still record their full width, 32 for FLOAT_TYPE and 64 for DOUBLE_TYPE.
          fieldBits = 8 * typeLengths[type];
          fieldIndex = -1;
          fieldMin = min;
          fieldMax = max;
          break;
        default:
          throw new IllegalArgumentException
            ("unrecognized data type on field constructor");
    }
  }
  //
  // Copy constructor
  //
  /**
   * Creates a data field with values copied from the specified attribute set.
   *
   * @param attributes the input data attributes.
   **/
  public FieldAttributes (FieldAttributes attributes) {
    // Unlike the name constructors, a null source throws rather than falling back to defaults.
    if (attributes == null) {
            throw new IllegalArgumentException ("null field attributes on"+
                                          " FieldAttributes constructor");
    }
    fieldName = new String (attributes.fieldName);
    fieldType = attributes.fieldType;
    fieldBits = attributes.fieldBits;
    // The index is not copied; a copy, and so a clone, always starts with an index of -1.
    fieldIndex = -1;
    fieldMin = attributes.fieldMin;
    fieldMax = attributes.fieldMax;
  }
  //
  //
  //
  protected void finalize () {
    fieldName = null;
  }
  //
  // Clone operation
  //
  public final Object clone () { return new FieldAttributes (this); }
  //
  // Compare for equality
  //
  public final boolean equals (Object obj2) {
    if (obj2 == null || obj2.getClass() != this.getClass()) {
      return false;
    }
    FieldAttributes atts2 = (FieldAttributes) obj2;
    // Only the type and name take part in equality; bits, min, max and index are ignored, so
    // fields with different ranges can compare equal.
    if (atts2.fieldType != fieldType) {
      return false;
    }
    if (atts2.fieldName.equals(fieldName) == false) {
      return false;
    }
    return true;
  }
  //
  // Hash code over the type and name, which equals compares
  //
  public final int hashCode () { return fieldName.hashCode () ^ fieldType; }
  //
  // Print name and datatype
  //
  public final String toString () {
    StringBuffer str = new StringBuffer ();
    str.append ("\"");
    str.append (fieldName);
    str.append ("\"");
    str.append ("=");
    // Produces text such as "temp"=float, using the printable name table.
    str.append (typeNames[fieldType]);
    return new String (str);
  }
  //
  // Get size (in bytes) of data types
  //
  /**
   * Returns the maximum number of bytes needed to represent the specified data
   * type.
   *
   * @param type the data type to be queried.
   * @see edu.obranex.vis.mesh.FieldAttributes#getTypeName(int type)
   * @see edu.obranex.vis.mesh.FieldAttributes#getSize()
   **/
  public static final int getTypeSize (int type) { return typeLengths[type]; }
  //
  // Get printable type name
  //
  /**
   * Returns the printable string name corresponding to the specified data type.
   *
   * @param type the data type to be queried.
   * @return the string representation of the data type.
   * @see edu.obranex.vis.mesh.FieldAttributes#getTypeSize(int type)
   * @see edu.obranex.vis.mesh.FieldAttributes#getName()
   * @see edu.obranex.vis.mesh.FieldAttributes#getMinumumValue()
   * @see edu.obranex.vis.mesh.FieldAttributes#getMaximumValue()
   **/
  public static final String getTypeName (int type) { return typeNames[type]; }
  //
  //
  //
  final void setIndex (int index) { fieldIndex = index; }
  //
  // Return the maximum size of this data field in bytes.
  //
  /**
   * Returns the maximum number of bytes needed to represent this data field.
   *
   * @return the maximum number of bytes needed to represent this data field.
   * @see edu.obranex.vis.mesh.FieldAttributes#getTypeName(int type)
   * @see edu.obranex.vis.mesh.FieldAttributes#getTypeSize(int type)
   **/
  public final int getSize () { return typeLengths[fieldType]; }
  //
  // Get the data type of this data field.
  //
  /**
   * Returns the data type for this data field.
   *
   * @return the data type for this data field.
   * @see edu.obranex.vis.mesh.FieldAttributes#getTypeName(int type)
   * @see edu.obranex.vis.mesh.FieldAttributes#getTypeSize(int type)
   **/
  public final int getType () { return fieldType; }
  //
  // Get the significant bits for this data field.
  //
  /**
   * Returns the number of significant bits for this data field. If all bits
   * are significant, this value should be equal to 8*getSize().
   *
   * @return the number of significant bits for this data field.
   * @see edu.obranex.vis.mesh.FieldAttributes#getType()
   **/
  public final int getSignificantBits () { return fieldBits; }
  //
  // Get a mask for this data field's significant bits.
  //
  /**
   * Returns a bitmask for this data field's significant bits. If all bits are
   * significant, the bitmask should be all ones.
   *
   * @return a bitmask for this data field's significant bits.
   * @see edu.obranex.vis.mesh.FieldAttributes#getSignificantBits()
   **/
  public final long getSignificantBitsMask () {
    // a shift by 64 would wrap around to a shift by 0
    if (fieldBits >= 64) {
      return 0xffffffffffffffffL;
    }
    // Keeps the low fieldBits bits; for 12 bits this gives 0xfff. Shifting by 64 or more would
    // wrap in Java, so that case is handled just above.
    return ~(0xffffffffffffffffL << fieldBits);
  }
  //
  // Get the definitive minumum or "bottom" value for this data field.
  //
  /**
   * Returns the definitive minimum value for this data field. This value is
   * meaningful for float or double data fields only.
   *
   * @return the minumum or "bottom" value for this data field.
   * @see edu.obranex.vis.mesh.FieldAttributes#getType()
   **/
  public final double getMinumumValue () { return fieldMin; }
  //
  // Get the definitive maximum or "top" value for this data field.
  //
  /**
   * Returns the definitive maximum value for this data field. This value is
   * meaningful for float or double data fields only.
   *
   * @return the maximum or "top" value for this data field.
   * @see edu.obranex.vis.mesh.FieldAttributes#getType()
   **/
  public final double getMaximumValue () { return fieldMax; }
  //
  // Get the name of this data field.
  //
  /**
   * Returns the name for this data field. The name is never null.
   *
   * @return the name for this data field.
   * @see edu.obranex.vis.mesh.FieldAttributes#getType()
   * @see edu.obranex.vis.mesh.FieldAttributes#setName(String name)
   **/
  public final String getName () { return new String (fieldName); }
  //
  // Set the name of this data field.
  //
  /**
   * Sets the name for this data field. If the name is null, it will be set to
   * the empty string.
   *
   * @param fieldName the name of the data field.
   * @see edu.obranex.vis.mesh.FieldAttributes#getName()
   **/
  public final void setName (String fieldName) {
    // The parameter shadows the field, so the instance field has to be reached through this.
    if (fieldName == null) {
      this.fieldName = new String ();
    } else {
      this.fieldName = new String (fieldName);
    }
  }
  //
  // Get the index of this data field
  //
  /**
   * Returns the index of the data field. The index of a data field is -1
   * unless it has been assigned one.
   *
   * @see edu.obranex.vis.mesh.FieldAttributes#getType()
   **/
  public final int getIndex () { return fieldIndex; }
};
