/*
 * Holds one mesh record as a flat byte array whose layout of field offsets, field type codes and
 * total size comes from an ElementAttributes object, which must be supplied through a constructor
 * before any field is read or written. Each typed getter looks up the field's offset and type
 * code, reads the stored value with the matching Host routine, and converts it to the requested
 * Java type with ordinary Java casts. Most setters do the reverse through Host writers. setFloat
 * and setDouble instead write signed and floating fields themselves, most significant byte first.
 * The offset array and the attributes object are held by reference and shared with every element
 * built from the same attributes, while the byte array and the type-code array belong to each
 * element.
 */
package edu.obranex.vis.mesh;

import edu.obranex.vis.lang.Host;

/**
 * <code>Element</code> maintains a mesh element comprising multiple
 * fields with supporting functions for converting between the field
 * types and the scalar primitive types.
 */
public final class Element implements Cloneable {

    /**
     * Number of bytes in the element.
     */
    private volatile int nBytes = 0;

    /**
     * Byte array for the element.
     */
    volatile byte[] bytes = null;

    /**
     * Element attributes.
     */
    volatile ElementAttributes attrib = null;

    /**
     * Array of field type codes.
     */
    private volatile int[] fieldTypes = null;

    /**
     * Array of field byte offsets.
     */
    private volatile int[] fieldOffsets = null;

    /**
     * Constructs an element without attributes, so it cannot contain
     * any data.
     */
    public Element() {
        // Passing null is ignored by setAttributes, so attrib, bytes, fieldTypes and fieldOffsets
        // stay null and nBytes stays 0. Any typed getter or setter on such an element throws
        // NullPointerException at the offset lookup, while equals, toString and the raw-byte
        // copies see zero bytes.
        setAttributes(null);
    }

    /**
     * Constructs an element using the element attributes of a paged array.
     *
     * @param array The paged array supplying the element type.
     */
    public Element(PagedArray array) {
        // The array's attributes are stored by reference, so this element shares them with the
        // array. A null array throws NullPointerException before anything is set, and null
        // attributes leave the element empty.
        setAttributes(array.getElementAttributes());
    }

    /**
     * Constructs an element associated with a mesh.
     *
     * @param mesh The mesh supplying the element type.
     */
    public Element(Mesh mesh) {
        // Same as the paged-array constructor, with the attributes taken from the mesh; null
        // attributes leave the element empty.
        setAttributes(mesh.getElementAttributes());
    }

    /**
     * Constructs an element with the given attributes.
     *
     * @param attributes The pre-defined element type.
     */
    public Element(ElementAttributes attributes) {
        // A null argument gives the same empty element as the no-argument constructor.
        setAttributes(attributes);
    }

    /**
     * Copy constructor.
     *
     * @param element The element to copy.
     */
    public Element(Element element) {
        // setAttributes allocates a fresh array of the source's size, and the loop then copies the
        // source's bytes into it. The copy owns its data but shares the source's ElementAttributes
        // instance and offset array.
        setAttributes(element.attrib);
        // A source without attributes has a null byte array; returning here leaves the copy empty
        // as well.
        if (attrib == null) return;
        for (int i=0; i < nBytes; i++) {
            bytes[i] = element.bytes[i];
        }
    }

    protected final void finalize() {
        // Only this object's references are cleared; other elements holding the same attributes or
        // offset array are unaffected.
        bytes = null;
        attrib = null;
        fieldTypes = null;
        fieldOffsets = null;
    }

    /**
     * Overrides Object.clone().
     *
     * @return The new copy of the element.
     */
    public final Object clone() {
        // Goes through the copy constructor rather than Object.clone, so no
        // CloneNotSupportedException can arise. The result has its own byte array and the same
        // attributes instance.
        return new Element(this);
    }

    /**
     * Overrides Object.equals.
     *
     * @param obj The other object.
     * @return True if same class, same byte contents and same attributes.
     */
    public final boolean equals(Object obj) {
        // Because Element is final, the exact class test accepts only Element instances.
        if (obj == null || obj.getClass() != getClass()) return false;
        Element element = (Element)obj;
        // Two elements without attributes hold no bytes, so they compare equal.
        if (attrib == null && element.attrib == null) return true;
        if (attrib == null || element.attrib == null) return false;
        // Uses ElementAttributes.equals, which checks the field count and each field in order
        // rather than identity. Elements built from distinct but equal attribute objects can
        // therefore compare equal.
        if (!attrib.equals(element.attrib)) return false;
        // The bytes are compared over this element's nBytes, and only after the attributes have
        // matched.
        for (int i=0; i < nBytes; i++) {
            if (bytes[i] != element.bytes[i]) return false;
        }
        return true;
    }

    /**
     * Hex characters lookup table.
     */
    private static final String[] hexLetters = {"0","1","2","3","4","5","6",
                                                "7","8","9","A","B","C","D",
                                                "E","F"};

    /**
     * Overrides Object.toString()
     *
     * @return Parenthesized comma-separated hexadecimal bytes of the element.
     */
    public final String toString() {
        // An element without attributes prints as "()".
        if (attrib == null) return new String("()");
        StringBuffer buf = new StringBuffer();
        buf.append("(");
        for (int i=0; i < nBytes; i++) {
            // For byte 0x1A (26), 26 >> 4 is 1, giving "1", and 26 & 0xf is 10, giving "A", so
            // "0x1A" is appended. For byte -1 the shift sign-extends to -1, and & 0xf brings it
            // back to 15, so both digits are "F" and the index always stays within 0 to 15.
            buf.append("0x"+hexLetters[(bytes[i] >> 4) & 0xf]+
                             hexLetters[ bytes[i]       & 0xf]);
            // A comma follows every byte but the last, so bytes {0x01, 0xFF} print as
            // "(0x01,0xFF)".
            if (i != nBytes-1) buf.append(",");
        }
        buf.append(")");
        return buf.toString();
    }

    /**
     * Returns the element attributes.
     *
     * @return The ElementAttributes for the element.
     */
    public final ElementAttributes getAttributes() {
        // Returns the stored instance itself, not a copy.
        return attrib;
    }

    /**
     * Sets the element attributes and allocates memory to contain
     * the full element each time it is invoked.
     *
     * @param attributes The ElementAttributes for the element.
     */
    final void setAttributes(ElementAttributes attributes) {
        // A null argument is ignored, so an element that already has attributes keeps them
        // together with its current bytes.
        if (attributes == null) return;
        attrib = attributes;
        // One type code is copied per field, in field order, into this element's own array, which
        // the accessors index by field number.
        int nFields = attrib.getFieldCount();
        fieldTypes = new int[nFields];
        for (int i=0; i < nFields; i++) {
            FieldAttributes field = attrib.getFieldAttributes(i);
            fieldTypes[i] = field.getType();
        }
        // The offset array is shared with the attributes, not copied. Offsets are running sums of
        // field sizes built by ElementAttributes, so fields of sizes 4 and 8 sit at offsets 0 and
        // 4 and make nBytes 12.
        fieldOffsets = attrib.fieldOffsets;
        nBytes = attrib.byteCount;
        // Every call allocates a new zeroed array, so any earlier contents of the element are
        // discarded.
        bytes = new byte[nBytes];
        for (int i=0; i < nBytes; i++) {
            bytes[i] = 0;
        }
    }

    /**
     * Functions for bulk setting/getting of raw bytes.
     *
     * @param tmpBytes Byte array to copy into or copy from.
     */
    public final void getRawBytes(byte[] tmpBytes) {
        // Copies exactly nBytes bytes into the caller's array, which must hold at least that many.
        // Because the loop starts at the last index, a too-short array throws
        // ArrayIndexOutOfBoundsException on the first step, before any byte is copied.
        for (int i=nBytes-1; i >= 0; i--) {
            tmpBytes[i] = bytes[i];
        }
    }

    public final void setRawBytes(byte[] tmpBytes) {
        // Bytes are taken as they are, in the element's own layout, with no type conversion.
        // Entries past nBytes are ignored, and a too-short source fails on the first step, leaving
        // the element unchanged.
        for (int i=nBytes-1; i >= 0; i--) {
            bytes[i] = tmpBytes[i];
        }
    }

    /**
     * Functions for individual setting/getting of bytes.
     *
     * @param ituple The index of the field in the tuple.
     */
    public final byte getByte(int ituple) {
        // The offset and the type code are both indexed by field number, so an index outside zero
        // to fieldCount-1 throws ArrayIndexOutOfBoundsException.
        int offset = fieldOffsets[ituple];
        // Each case reads the field with the Host routine for its stored type, and the byte cast
        // keeps the low 8 bits. An INT field holding 300 (0x12C) returns 44 (0x2C). Float and
        // double values are first converted to int, so 300.7 also returns 44.
        switch (fieldTypes[ituple]) {
            case FieldAttributes.SHORT_TYPE:
                return (byte)Host.castToShort(bytes,offset);
            case FieldAttributes.USHORT_TYPE:
                return (byte)Host.castToUnsignedShort(bytes,offset);
            case FieldAttributes.INT_TYPE:
                return (byte)Host.castToInt(bytes,offset);
            case FieldAttributes.UINT_TYPE:
                return (byte)Host.castToUnsignedInt(bytes,offset);
            case FieldAttributes.LONG_TYPE:
                return (byte)Host.castToLong(bytes,offset);
            case FieldAttributes.ULONG_TYPE:
                return (byte)Host.castToUnsignedLong(bytes,offset);
            case FieldAttributes.FLOAT_TYPE:
                return (byte)Host.castToFloat(bytes,offset);
            case FieldAttributes.DOUBLE_TYPE:
                return (byte)Host.castToDouble(bytes,offset);
            default:
                // Any type code not listed is read as a single raw byte at the field's offset.
                return bytes[offset];
        }
    }

    public final short getShort(int ituple) {
        // Same dispatch as getByte, but the cast keeps the low 16 bits. An INT field holding 70000
        // returns 4464, and a USHORT reader result of 65535 becomes -1.
        int offset = fieldOffsets[ituple];
        switch (fieldTypes[ituple]) {
            case FieldAttributes.SHORT_TYPE:
                return Host.castToShort(bytes,offset);
            case FieldAttributes.USHORT_TYPE:
                return (short)Host.castToUnsignedShort(bytes,offset);
            case FieldAttributes.INT_TYPE:
                return (short)Host.castToInt(bytes,offset);
            case FieldAttributes.UINT_TYPE:
                return (short)Host.castToUnsignedInt(bytes,offset);
            case FieldAttributes.LONG_TYPE:
                return (short)Host.castToLong(bytes,offset);
            case FieldAttributes.ULONG_TYPE:
                return (short)Host.castToUnsignedLong(bytes,offset);
            case FieldAttributes.FLOAT_TYPE:
                return (short)Host.castToFloat(bytes,offset);
            case FieldAttributes.DOUBLE_TYPE:
                return (short)Host.castToDouble(bytes,offset);
            default:
                // Unlisted types are read with Host.castToByte and widened to short.
                return Host.castToByte(bytes,offset);
        }
    }

    public final int getUnsignedShort(int ituple) {
        // Returns an int, and the SHORT, USHORT and INT cases pass the reader's value through
        // unchanged. A SHORT field holding -1 gives -1, and an INT field keeps its full 32-bit
        // range.
        int offset = fieldOffsets[ituple];
        switch (fieldTypes[ituple]) {
            case FieldAttributes.SHORT_TYPE:
                return Host.castToShort(bytes,offset);
            case FieldAttributes.USHORT_TYPE:
                return Host.castToUnsignedShort(bytes,offset);
            case FieldAttributes.INT_TYPE:
                return Host.castToInt(bytes,offset);
            case FieldAttributes.UINT_TYPE:
                // The UINT, LONG and ULONG cases keep only the low 32 bits of the reader's result.
                return (int)Host.castToUnsignedInt(bytes,offset);
            case FieldAttributes.LONG_TYPE:
                return (int)Host.castToLong(bytes,offset);
            case FieldAttributes.ULONG_TYPE:
                return (int)Host.castToUnsignedLong(bytes,offset);
            case FieldAttributes.FLOAT_TYPE:
                // Floating values truncate toward zero, so 2.9 gives 2 and -2.9 gives -2. NaN
                // gives 0, and values beyond the int range saturate.
                return (int)Host.castToFloat(bytes,offset);
            case FieldAttributes.DOUBLE_TYPE:
                return (int)Host.castToDouble(bytes,offset);
            default:
                // Unlisted types return the raw signed byte widened to int, so a stored 0xFF gives
                // -1.
                return bytes[offset];
        }
    }

    public final int getInt(int ituple) {
        // Wider types keep their low 32 bits: a UINT reader result of 4294967295 becomes -1, and a
        // LONG field holding 4294967297 becomes 1.
        int offset = fieldOffsets[ituple];
        switch (fieldTypes[ituple]) {
            case FieldAttributes.SHORT_TYPE:
                return Host.castToShort(bytes,offset);
            case FieldAttributes.USHORT_TYPE:
                return Host.castToUnsignedShort(bytes,offset);
            case FieldAttributes.INT_TYPE:
                return Host.castToInt(bytes,offset);
            case FieldAttributes.UINT_TYPE:
                return (int)Host.castToUnsignedInt(bytes,offset);
            case FieldAttributes.LONG_TYPE:
                return (int)Host.castToLong(bytes,offset);
            case FieldAttributes.ULONG_TYPE:
                return (int)Host.castToUnsignedLong(bytes,offset);
            case FieldAttributes.FLOAT_TYPE:
                // Floating fields truncate toward zero and saturate, so 1e20 returns 2147483647
                // and NaN returns 0.
                return (int)Host.castToFloat(bytes,offset);
            case FieldAttributes.DOUBLE_TYPE:
                return (int)Host.castToDouble(bytes,offset);
            default:
                return Host.castToByte(bytes,offset);
        }
    }

    public final long getUnsignedInt(int ituple) {
        // Returns a long, so no integer case is narrowed, and UINT values above 2147483647 keep
        // their magnitude as the reader yields them.
        int offset = fieldOffsets[ituple];
        switch (fieldTypes[ituple]) {
            case FieldAttributes.SHORT_TYPE:
                return Host.castToShort(bytes,offset);
            case FieldAttributes.USHORT_TYPE:
                return Host.castToUnsignedShort(bytes,offset);
            case FieldAttributes.INT_TYPE:
                return Host.castToInt(bytes,offset);
            case FieldAttributes.UINT_TYPE:
                return Host.castToUnsignedInt(bytes,offset);
            case FieldAttributes.LONG_TYPE:
                return Host.castToLong(bytes,offset);
            case FieldAttributes.ULONG_TYPE:
                return Host.castToUnsignedLong(bytes,offset);
            case FieldAttributes.FLOAT_TYPE:
                // Float and double values truncate toward zero and saturate at the long range; NaN
                // gives 0.
                return (long)Host.castToFloat(bytes,offset);
            case FieldAttributes.DOUBLE_TYPE:
                return (long)Host.castToDouble(bytes,offset);
            default:
                return Host.castToByte(bytes,offset);
        }
    }

    public final long getLong(int ituple) {
        // Case for case, the same conversions as getUnsignedInt.
        int offset = fieldOffsets[ituple];
        switch (fieldTypes[ituple]) {
            case FieldAttributes.SHORT_TYPE:
                return Host.castToShort(bytes,offset);
            case FieldAttributes.USHORT_TYPE:
                return Host.castToUnsignedShort(bytes,offset);
            case FieldAttributes.INT_TYPE:
                return Host.castToInt(bytes,offset);
            case FieldAttributes.UINT_TYPE:
                return Host.castToUnsignedInt(bytes,offset);
            case FieldAttributes.LONG_TYPE:
                return Host.castToLong(bytes,offset);
            case FieldAttributes.ULONG_TYPE:
                return Host.castToUnsignedLong(bytes,offset);
            case FieldAttributes.FLOAT_TYPE:
                return (long)Host.castToFloat(bytes,offset);
            case FieldAttributes.DOUBLE_TYPE:
                return (long)Host.castToDouble(bytes,offset);
            default:
                return Host.castToByte(bytes,offset);
        }
    }

    public final long getUnsignedLong(int ituple) {
        // Same conversions again; the result is a signed Java long, so whatever the ULONG reader
        // yields is returned as it is.
        int offset = fieldOffsets[ituple];
        switch (fieldTypes[ituple]) {
            case FieldAttributes.SHORT_TYPE:
                return Host.castToShort(bytes,offset);
            case FieldAttributes.USHORT_TYPE:
                return Host.castToUnsignedShort(bytes,offset);
            case FieldAttributes.INT_TYPE:
                return Host.castToInt(bytes,offset);
            case FieldAttributes.UINT_TYPE:
                return Host.castToUnsignedInt(bytes,offset);
            case FieldAttributes.LONG_TYPE:
                return Host.castToLong(bytes,offset);
            case FieldAttributes.ULONG_TYPE:
                return Host.castToUnsignedLong(bytes,offset);
            case FieldAttributes.FLOAT_TYPE:
                return (long)Host.castToFloat(bytes,offset);
            case FieldAttributes.DOUBLE_TYPE:
                return (long)Host.castToDouble(bytes,offset);
            default:
                return Host.castToByte(bytes,offset);
        }
    }

    public final float getFloat(int ituple) {
        // Integer fields widen implicitly to float and can round, because a float keeps 24
        // significant bits. A LONG field holding 16777217 returns 16777216.0.
        int offset = fieldOffsets[ituple];
        switch (fieldTypes[ituple]) {
            case FieldAttributes.SHORT_TYPE:
                return Host.castToShort(bytes,offset);
            case FieldAttributes.USHORT_TYPE:
                return Host.castToUnsignedShort(bytes,offset);
            case FieldAttributes.INT_TYPE:
                return Host.castToInt(bytes,offset);
            case FieldAttributes.UINT_TYPE:
                return Host.castToUnsignedInt(bytes,offset);
            case FieldAttributes.LONG_TYPE:
                return Host.castToLong(bytes,offset);
            case FieldAttributes.ULONG_TYPE:
                return Host.castToUnsignedLong(bytes,offset);
            case FieldAttributes.FLOAT_TYPE:
                return Host.castToFloat(bytes,offset);
            case FieldAttributes.DOUBLE_TYPE:
                // Narrowing a double rounds to the nearest float, and values beyond the float
                // range become infinity.
                return (float)Host.castToDouble(bytes,offset);
            default:
                return Host.castToByte(bytes,offset);
        }
    }

    public final double getDouble(int ituple) {
        // Every conversion here is an implicit widening. It is exact for all int and float values,
        // but long values above 2 to the 53rd round, so 9007199254740993 returns
        // 9007199254740992.0.
        int offset = fieldOffsets[ituple];
        switch (fieldTypes[ituple]) {
            case FieldAttributes.SHORT_TYPE:
                return Host.castToShort(bytes,offset);
            case FieldAttributes.USHORT_TYPE:
                return Host.castToUnsignedShort(bytes,offset);
            case FieldAttributes.INT_TYPE:
                return Host.castToInt(bytes,offset);
            case FieldAttributes.UINT_TYPE:
                return Host.castToUnsignedInt(bytes,offset);
            case FieldAttributes.LONG_TYPE:
                return Host.castToLong(bytes,offset);
            case FieldAttributes.ULONG_TYPE:
                return Host.castToUnsignedLong(bytes,offset);
            case FieldAttributes.FLOAT_TYPE:
                return Host.castToFloat(bytes,offset);
            case FieldAttributes.DOUBLE_TYPE:
                return Host.castToDouble(bytes,offset);
            default:
                return Host.castToByte(bytes,offset);
        }
    }

    public final void setByte(int ituple, byte a) {
        // Each case widens the byte to the field's type and hands it to the matching Host writer.
        // Widening sign-extends, so -1 reaches the USHORT and UINT writers as -1, not 255.
        int offset = fieldOffsets[ituple];
        switch (fieldTypes[ituple]) {
            case FieldAttributes.SHORT_TYPE:
                Host.copyShort((short)a,bytes,offset);
                break;
            case FieldAttributes.USHORT_TYPE:
                Host.copyUnsignedShort(a,bytes,offset);
                break;
            case FieldAttributes.INT_TYPE:
                Host.copyInt((int)a,bytes,offset);
                break;
            case FieldAttributes.UINT_TYPE:
                Host.copyUnsignedInt(a,bytes,offset);
                break;
            case FieldAttributes.LONG_TYPE:
                Host.copyLong((long)a,bytes,offset);
                break;
            case FieldAttributes.ULONG_TYPE:
                Host.copyUnsignedLong((long)a,bytes,offset);
                break;
            case FieldAttributes.FLOAT_TYPE:
                Host.copyFloat((float)a,bytes,offset);
                break;
            case FieldAttributes.DOUBLE_TYPE:
                Host.copyDouble((double)a,bytes,offset);
                break;
            default:
                // Unlisted types store the byte directly at the field's offset.
                bytes[offset] = a;
                break;
        }
    }

    public final void setShort(int ituple, short a) {
        // The short is widened for the larger types; the SHORT and USHORT writers receive it
        // unchanged.
        int offset = fieldOffsets[ituple];
        switch (fieldTypes[ituple]) {
            case FieldAttributes.SHORT_TYPE:
                Host.copyShort(a,bytes,offset);
                break;
            case FieldAttributes.USHORT_TYPE:
                Host.copyUnsignedShort(a,bytes,offset);
                break;
            case FieldAttributes.INT_TYPE:
                Host.copyInt((int)a,bytes,offset);
                break;
            case FieldAttributes.UINT_TYPE:
                Host.copyUnsignedInt((int)a,bytes,offset);
                break;
            case FieldAttributes.LONG_TYPE:
                Host.copyLong((long)a,bytes,offset);
                break;
            case FieldAttributes.ULONG_TYPE:
                Host.copyUnsignedLong((long)a,bytes,offset);
                break;
            case FieldAttributes.FLOAT_TYPE:
                Host.copyFloat((float)a,bytes,offset);
                break;
            case FieldAttributes.DOUBLE_TYPE:
                Host.copyDouble((double)a,bytes,offset);
                break;
            default:
                // Unlisted types keep the low 8 bits, so 300 is stored as 44.
                bytes[offset] = (byte)a;
                break;
        }
    }

    public final void setUnsignedShort(int ituple, short a) {
        // Case for case, the same code as setShort. The parameter is a signed short, so a value of
        // 0xFFFF arrives as -1 and is widened as -1 for the INT, LONG, FLOAT and DOUBLE fields.
        int offset = fieldOffsets[ituple];
        switch (fieldTypes[ituple]) {
            case FieldAttributes.SHORT_TYPE:
                Host.copyShort(a,bytes,offset);
                break;
            case FieldAttributes.USHORT_TYPE:
                Host.copyUnsignedShort(a,bytes,offset);
                break;
            case FieldAttributes.INT_TYPE:
                Host.copyInt((int)a,bytes,offset);
                break;
            case FieldAttributes.UINT_TYPE:
                Host.copyUnsignedInt((int)a,bytes,offset);
                break;
            case FieldAttributes.LONG_TYPE:
                Host.copyLong((long)a,bytes,offset);
                break;
            case FieldAttributes.ULONG_TYPE:
                Host.copyUnsignedLong((long)a,bytes,offset);
                break;
            case FieldAttributes.FLOAT_TYPE:
                Host.copyFloat((float)a,bytes,offset);
                break;
            case FieldAttributes.DOUBLE_TYPE:
                Host.copyDouble((double)a,bytes,offset);
                break;
            default:
                bytes[offset] = (byte)a;
                break;
        }
    }

    public final void setInt(int ituple, int a) {
        // The SHORT case keeps the low 16 bits, so 70000 becomes 4464. The FLOAT case can round,
        // so 16777217 is stored as 16777216.0.
        int offset = fieldOffsets[ituple];
        switch (fieldTypes[ituple]) {
            case FieldAttributes.SHORT_TYPE:
                Host.copyShort((short)a,bytes,offset);
                break;
            case FieldAttributes.USHORT_TYPE:
                Host.copyUnsignedShort(a,bytes,offset);
                break;
            case FieldAttributes.INT_TYPE:
                Host.copyInt(a,bytes,offset);
                break;
            case FieldAttributes.UINT_TYPE:
                Host.copyUnsignedInt(a,bytes,offset);
                break;
            case FieldAttributes.LONG_TYPE:
                Host.copyLong((long)a,bytes,offset);
                break;
            case FieldAttributes.ULONG_TYPE:
                Host.copyUnsignedLong((long)a,bytes,offset);
                break;
            case FieldAttributes.FLOAT_TYPE:
                Host.copyFloat((float)a,bytes,offset);
                break;
            case FieldAttributes.DOUBLE_TYPE:
                Host.copyDouble((double)a,bytes,offset);
                break;
            default:
                bytes[offset] = (byte)a;
                break;
        }
    }

    public final void setUnsignedInt(int ituple, int a) {
        // Same cases as setInt. The int parameter sign-extends when widened, so -1 reaches the
        // LONG and ULONG writers as -1, not 4294967295.
        int offset = fieldOffsets[ituple];
        switch (fieldTypes[ituple]) {
            case FieldAttributes.SHORT_TYPE:
                Host.copyShort((short)a,bytes,offset);
                break;
            case FieldAttributes.USHORT_TYPE:
                Host.copyUnsignedShort(a,bytes,offset);
                break;
            case FieldAttributes.INT_TYPE:
                Host.copyInt(a,bytes,offset);
                break;
            case FieldAttributes.UINT_TYPE:
                Host.copyUnsignedInt(a,bytes,offset);
                break;
            case FieldAttributes.LONG_TYPE:
                Host.copyLong((long)a,bytes,offset);
                break;
            case FieldAttributes.ULONG_TYPE:
                Host.copyUnsignedLong((long)a,bytes,offset);
                break;
            case FieldAttributes.FLOAT_TYPE:
                Host.copyFloat((float)a,bytes,offset);
                break;
            case FieldAttributes.DOUBLE_TYPE:
                Host.copyDouble((double)a,bytes,offset);
                break;
            default:
                bytes[offset] = (byte)a;
                break;
        }
    }

    public final void setLong(int ituple, long a) {
        // The casts for the SHORT, USHORT, INT and UINT cases keep only low bits, so 4294967297
        // reaches the INT writer as 1. Conversion to float or double rounds once the value exceeds
        // the type's significand.
        int offset = fieldOffsets[ituple];
        switch (fieldTypes[ituple]) {
            case FieldAttributes.SHORT_TYPE:
                Host.copyShort((short)a,bytes,offset);
                break;
            case FieldAttributes.USHORT_TYPE:
                Host.copyUnsignedShort((int)a,bytes,offset);
                break;
            case FieldAttributes.INT_TYPE:
                Host.copyInt((int)a,bytes,offset);
                break;
            case FieldAttributes.UINT_TYPE:
                Host.copyUnsignedInt((int)a,bytes,offset);
                break;
            case FieldAttributes.LONG_TYPE:
                Host.copyLong(a,bytes,offset);
                break;
            case FieldAttributes.ULONG_TYPE:
                Host.copyUnsignedLong(a,bytes,offset);
                break;
            case FieldAttributes.FLOAT_TYPE:
                Host.copyFloat((float)a,bytes,offset);
                break;
            case FieldAttributes.DOUBLE_TYPE:
                Host.copyDouble((double)a,bytes,offset);
                break;
            default:
                bytes[offset] = (byte)a;
                break;
        }
    }

    public final void setUnsignedLong(int ituple, long a) {
        // Mirrors setLong case for case; the parameter is a signed long.
        int offset = fieldOffsets[ituple];
        switch (fieldTypes[ituple]) {
            case FieldAttributes.SHORT_TYPE:
                Host.copyShort((short)a,bytes,offset);
                break;
            case FieldAttributes.USHORT_TYPE:
                Host.copyUnsignedShort((int)a,bytes,offset);
                break;
            case FieldAttributes.INT_TYPE:
                Host.copyInt((int)a,bytes,offset);
                break;
            case FieldAttributes.UINT_TYPE:
                Host.copyUnsignedInt((int)a,bytes,offset);
                break;
            case FieldAttributes.LONG_TYPE:
                Host.copyLong(a,bytes,offset);
                break;
            case FieldAttributes.ULONG_TYPE:
                Host.copyUnsignedLong(a,bytes,offset);
                break;
            case FieldAttributes.FLOAT_TYPE:
                Host.copyFloat((float)a,bytes,offset);
                break;
            case FieldAttributes.DOUBLE_TYPE:
                Host.copyDouble((double)a,bytes,offset);
                break;
            default:
                bytes[offset] = (byte)a;
                break;
        }
    }

    /**
     * Unlike the other setters, this one writes the signed and floating types directly, most
     * significant byte first, instead of calling Host; the unsigned types go through setDouble.
     */
    public final void setFloat(int ituple, float a) {
        int offset = fieldOffsets[ituple];
        switch (fieldTypes[ituple]) {
            case FieldAttributes.SHORT_TYPE:
                // A float reaches short through int, so 70000.0 becomes 70000 and then 4464
                // (0x1170), stored as 0x11 then 0x70.
                short shortA = (short)a;
                bytes[offset  ] = (byte)(shortA >> 8);
                bytes[offset+1] = (byte)(shortA     );
                break;
            case FieldAttributes.USHORT_TYPE: case FieldAttributes.UINT_TYPE: case FieldAttributes.ULONG_TYPE:
                // The unsigned types take the same value widened to double.
                setDouble(ituple, a);
                break;
            case FieldAttributes.INT_TYPE:
                int intA = (int)a;
                // The int 0x01020304 is stored as bytes 01 02 03 04. Right shifts of negative
                // values sign-extend, but each byte cast keeps only the low 8 bits, so every
                // stored byte is correct.
                bytes[offset  ] = (byte)(intA >> 24);
                bytes[offset+1] = (byte)(intA >> 16);
                bytes[offset+2] = (byte)(intA >>  8);
                bytes[offset+3] = (byte)(intA      );
                break;
            case FieldAttributes.LONG_TYPE:
                long signedLongA = (long)a;
                // The same pattern over eight bytes, shifting from 56 down to 0.
                bytes[offset  ] = (byte)(signedLongA >> 56);
                bytes[offset+1] = (byte)(signedLongA >> 48);
                bytes[offset+2] = (byte)(signedLongA >> 40);
                bytes[offset+3] = (byte)(signedLongA >> 32);
                bytes[offset+4] = (byte)(signedLongA >> 24);
                bytes[offset+5] = (byte)(signedLongA >> 16);
                bytes[offset+6] = (byte)(signedLongA >>  8);
                bytes[offset+7] = (byte)(signedLongA      );
                break;
            case FieldAttributes.FLOAT_TYPE:
                // floatToIntBits folds every NaN into one bit pattern. The value 1.0f gives
                // 0x3F800000, stored as 3F 80 00 00.
                int bitsA = Float.floatToIntBits(a);
                bytes[offset  ] = (byte)(bitsA >> 24);
                bytes[offset+1] = (byte)(bitsA >> 16);
                bytes[offset+2] = (byte)(bitsA >>  8);
                bytes[offset+3] = (byte)(bitsA      );
                break;
            case FieldAttributes.DOUBLE_TYPE:
                // Widening a float to double is exact, so 1.0f is stored as 3F F0 00 00 00 00 00
                // 00.
                long bits64A = Double.doubleToLongBits((double)a);
                bytes[offset  ] = (byte)(bits64A >> 56);
                bytes[offset+1] = (byte)(bits64A >> 48);
                bytes[offset+2] = (byte)(bits64A >> 40);
                bytes[offset+3] = (byte)(bits64A >> 32);
                bytes[offset+4] = (byte)(bits64A >> 24);
                bytes[offset+5] = (byte)(bits64A >> 16);
                bytes[offset+6] = (byte)(bits64A >>  8);
                bytes[offset+7] = (byte)(bits64A      );
                break;
            default:
                // Unlisted types store the value narrowed through int to one byte, so 300.7
                // becomes 44.
                bytes[offset] = (byte)a;
                break;
        }
    }

    /**
     * Same layout and the same type cases as setFloat. Values out of range for integer
     * types saturate under Java's double-to-integer conversion before the shorter casts drop the
     * high bits.
     */
    public final void setDouble(int ituple, double a) {
        int offset = fieldOffsets[ituple];
        switch (fieldTypes[ituple]) {
            case FieldAttributes.SHORT_TYPE:
                // For example, 1e20 saturates to 0x7FFFFFFF as an int, and its low 16 bits 0xFFFF
                // give -1, stored as FF FF.
                short shortA = (short)a;
                bytes[offset  ] = (byte)(shortA >> 8);
                bytes[offset+1] = (byte)(shortA     );
                break;
            case FieldAttributes.USHORT_TYPE:
                // USHORT goes through int and UINT through long, so UINT values up to 4294967295
                // keep their magnitude when handed to Host.
                Host.copyUnsignedShort((int)a,bytes,offset);
                break;
            case FieldAttributes.UINT_TYPE:
                Host.copyUnsignedInt((long)a,bytes,offset);
                break;
            case FieldAttributes.ULONG_TYPE:
                // Values above the long range saturate at Long.MAX_VALUE before the ULONG writer
                // sees them.
                Host.copyUnsignedLong((long)a,bytes,offset);
                break;
            case FieldAttributes.INT_TYPE:
                int intA = (int)a;
                bytes[offset  ] = (byte)(intA >> 24);
                bytes[offset+1] = (byte)(intA >> 16);
                bytes[offset+2] = (byte)(intA >>  8);
                bytes[offset+3] = (byte)(intA      );
                break;
            case FieldAttributes.LONG_TYPE:
                long signedLongA = (long)a;
                bytes[offset  ] = (byte)(signedLongA >> 56);
                bytes[offset+1] = (byte)(signedLongA >> 48);
                bytes[offset+2] = (byte)(signedLongA >> 40);
                bytes[offset+3] = (byte)(signedLongA >> 32);
                bytes[offset+4] = (byte)(signedLongA >> 24);
                bytes[offset+5] = (byte)(signedLongA >> 16);
                bytes[offset+6] = (byte)(signedLongA >>  8);
                bytes[offset+7] = (byte)(signedLongA      );
                break;
            case FieldAttributes.FLOAT_TYPE:
                // Narrowing to float rounds, and magnitudes beyond the float range become
                // infinity, whose bits 0x7F800000 are stored as 7F 80 00 00.
                int bitsA = Float.floatToIntBits((float)a);
                bytes[offset  ] = (byte)(bitsA >> 24);
                bytes[offset+1] = (byte)(bitsA >> 16);
                bytes[offset+2] = (byte)(bitsA >>  8);
                bytes[offset+3] = (byte)(bitsA      );
                break;
            case FieldAttributes.DOUBLE_TYPE:
                // doubleToLongBits folds every NaN into one bit pattern before the eight bytes are
                // written most significant first.
                long bits64A = Double.doubleToLongBits(a);
                bytes[offset  ] = (byte)(bits64A >> 56);
                bytes[offset+1] = (byte)(bits64A >> 48);
                bytes[offset+2] = (byte)(bits64A >> 40);
                bytes[offset+3] = (byte)(bits64A >> 32);
                bytes[offset+4] = (byte)(bits64A >> 24);
                bytes[offset+5] = (byte)(bits64A >> 16);
                bytes[offset+6] = (byte)(bits64A >>  8);
                bytes[offset+7] = (byte)(bits64A      );
                break;
            default:
                bytes[offset] = (byte)a;
                break;
        }
    }
}
