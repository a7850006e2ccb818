package edu.obranex.vis.mesh;

/**
 * <code>ElementAttributes</code> maintains a record of the field
 * attributes (name, size and type) comprising an element.
 */
public final class ElementAttributes implements Cloneable {

    /**
     * Number of bytes in the element.
     */
    int byteCount = 0;

    /**
     * The number of fields comprising an element.
     */
    private int fieldCount = 0;

    /**
     * The field attributes comprising an element.
     */
    private FieldAttributes[] fields = null;

    /**
     * Array of field byte offsets.
     */
    int[] fieldOffsets = null;

    /**
     * Array of field widths in bytes.
     */
    private int[] fieldLengths = null;

    /**
     * Constructor.
     *
     * @param fields Array of FieldAttributes objects.
     */
    public ElementAttributes(FieldAttributes[] fields) {
        // Both null and empty field lists are rejected, so every instance has at least one field
        // and byteCount is taken over a non-empty list.
        if (fields == null)
            throw new IllegalArgumentException("null field list on ElementAttributes constructor");
        if (fields.length == 0)
            throw new IllegalArgumentException("empty field list on ElementAttributes constructor");
        this.fieldCount = fields.length;
        this.fields = new FieldAttributes[this.fieldCount];
        for (int i=0; i < fieldCount; i++) {
            // The FieldAttributes objects are shared, not copied, and setIndex changes them in
            // place; one field object used in two element types keeps the index set by the later
            // constructor.
            this.fields[i] = fields[i];
            this.fields[i].setIndex(i);
        }
        buildTypeOffsets();
    }

    /**
     * Alternative constructor that copies the attributes of an
     * existing element.
     *
     * @param attrib The attributes to copy.
     */
    public ElementAttributes(ElementAttributes attrib) {
        if (attrib == null)
            throw new IllegalArgumentException("null attributes object on ElementAttributes constructor");
        this.fieldCount = attrib.fieldCount;
        this.fields = new FieldAttributes[this.fieldCount];
        for (int i=0; i < fieldCount; i++) {
            // This copy shares the same FieldAttributes objects without resetting their indices.
            this.fields[i] = attrib.fields[i];
        }
        // Offsets are recomputed from the fields rather than copied, giving the same values for
        // the same field sizes.
        buildTypeOffsets();
    }

    protected void finalize() {
        fields = null;
        fieldOffsets = null;
        fieldLengths = null;
    }

    /**
     * Builds a few arrays of useful values related to byte positioning
     * within the element.  The arrays are used to avoid performing the
     * lookup operations for each Element that gets instanced.
     */
    private void buildTypeOffsets() throws IllegalArgumentException {
        fieldOffsets = new int[fieldCount];
        fieldLengths = new int[fieldCount];
        byteCount = 0;
        for (int i=0; i < fieldCount; i++) {
            // Fields are packed with no padding, one after another. For sizes 2, 4 and 8, the
            // offsets are 0, 2 and 6, and byteCount is 14.
            fieldOffsets[i] = byteCount;
            FieldAttributes fieldDef = fields[i];
            int  fieldLength = fieldDef.getSize();
            byteCount += fieldLength;
            fieldLengths[i] = fieldLength;
        }
    }

    /**
     * Overrides Object.clone().
     *
     * @return A new copy of the attributes.
     */
    public Object clone() {
        return new ElementAttributes(this);
    }

    /**
     * Overrides Object.equals.
     *
     * @param obj The other object.
     * @return True if same class and fields are all equal.
     */
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) return false;
        ElementAttributes attrib = (ElementAttributes)obj;
        if (attrib.fieldCount != fieldCount) return false;
        for (int i=0; i < fieldCount; i++) {
            // Fields are compared in order, so the same fields in a different order are not equal.
            if (!this.fields[i].equals(attrib.fields[i])) return false;
        }
        return true;
    }

    /**
     * Overrides Object.toString()
     *
     * @return Parenthesized comma-separated descriptions of the fields.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("(");
        for (int i=0; i < fieldCount; i++) {
            buf.append(fields[i].toString());
            if (i != fieldCount-1) buf.append(",");
        }
        buf.append(")");
        return buf.toString();
    }

    /**
     * Returns the element size in bytes.  It is actually more efficient to
     * refer to this value directly (rather than invoking this method) from
     * within object context (i.e. when "this" refers to the attributes of
     * interest).
     *
     * @return The element size in bytes.
     */
    public final int getSize() {
        return byteCount;
    }

    /**
     * Returns the number of fields comprising the element.  It is actually
     * more efficient to refer to this value directly (rather than invoking
     * this method) from within object context (i.e. when "this" refers to
     * the attributes of interest).
     *
     * @return The number of fields in the element.
     */
    public final int getFieldCount() {
        return fieldCount;
    }

    /**
     * Returns the specified FieldAttributes object from the list.
     *
     * @param itup The field tuple of interest.
     * @return The FieldAttributes object for the specified tuple.
     */
    public final FieldAttributes getFieldAttributes(int itup) {
        return fields[itup];
    }

    /**
     * Returns a FieldAttributes object from the list.  Accessing the
     * field by name is considerably less efficient than index-based
     * access and might be better delegated to the front-end parsing
     * routines that translate from external representation to the
     * internal index-referencing for runtime efficiency.
     *
     * @param name The field name of interest.
     * @return The FieldAttributes object for the specified name.
     */
    public final FieldAttributes getFieldAttributes(String name) {
        for (int itup=0; itup < fieldCount; itup++) {
            // Returns the first field with a matching name when names repeat, and null when none
            // matches.
            if (fields[itup].getName().equals(name)) return fields[itup];
        }
        return null;
    }

    /**
     * Returns the tuple index of the field in the element.
     *
     * @param name The field name of interest.
     * @return The tuple index of the field name.
     */
    public final int getFieldIndex(String name) {
        for (int itup=0; itup < fieldCount; itup++) {
            if (fields[itup].getName().equals(name)) return itup;
        }
        // -1 means no field has this name; callers must check before using it as an index.
        return -1;
    }
}
