package edu.obranex.vis.mesh;

/**
 * Multilinear interpolation of element values on a structured mesh, for grids of 1 to 4
 * dimensions; higher dimensions fall back to taking the nearest stored value without blending.
 */
public class LinearMeshInterpolator extends MeshInterpolator implements Cloneable {

  private StructuredMesh mesh = null; // reference to structured regular grid
  private ElementAttributes eattribs = null; // reference to mesh element attributes
  private int numDimensions = 1; // number of element grid dimensions
  private int numFields = 1; // number of fields per element

  /**
   * Per-thread scratch arrays let sample be called from several threads at once without allocating
   * on every call.
   */
  private ThreadLocal local_element_array = null; // thread local 'working' storage
  private ThreadLocal local_gridIndex = null;
  private double[] dimScale = null;

  /**
   * Constructs a LinearMeshInterpolator object for a specified mesh
   * @param meshAttributes structured mesh attributes
   */

  public LinearMeshInterpolator(StructuredMeshAttributes meshAttributes) {
    super(meshAttributes);
    numDimensions = meshAttributes.getGridDimensionCount(); // get number of element grid dimensions
    dimScale = new double[numDimensions];
    for (int i = 0; i < numDimensions; i++)
      dimScale[i] = meshAttributes.getGridDimensionAttributes(i).getSize()-1; // get scale value for each element grid dimension
    local_element_array = new ThreadLocal();
    local_gridIndex = new ThreadLocal();
  }

  /**
   * Returns a copy of the current LinearMeshInterpolator.
   * @return LinearMeshInterpolator object that is a copy of the current LinearMeshInterpolator object.
   */

  public final Object clone() {
    // Builds a fresh instance from the attributes, so no per-thread scratch storage is shared with
    // the copy.
    return new LinearMeshInterpolator(attributes);
  }

  /**
   * Returns a copy of the current LinearMeshInterpolator.
   * @param attributes structured mesh attributes
   * @return LinearMeshInterpolator object that is a copy of the current LinearMeshInterpolator object for the specified mesh attributes.
   */

  public Object clone(StructuredMeshAttributes attributes) {
    return new LinearMeshInterpolator(attributes);
  }

  /**
   * Interpolates an element value at a specified mesh coordinate.
   * @param coordinate mesh coordinate (must contain same number of components as mesh dimensions).
   * @param element element object to hold sampled value.
   * @return true if successful, false if otherwise.
   */

  public boolean sample(double[] coordinate, Element element) { // map a mesh coordinate to an interpolated element value
    if (mesh == null) { // the mesh is looked up when sampling first needs it
      StructuredMesh boundMesh = (StructuredMesh)attributes.getMesh();
      eattribs = boundMesh.getElementAttributes(); // get mesh element attributes
      numFields = eattribs.getFieldCount(); // get number of fields per mesh element
      mesh = boundMesh;
    }
    int[] gridIndex = (int[])local_gridIndex.get(); // reuse thread local gridIndex object
    if (gridIndex == null) {
      gridIndex = new int[numDimensions];
      local_gridIndex.set(gridIndex);
    }

    // getGridIndex is used only as a bounds check; its result in gridIndex is overwritten below
    // from the coordinate itself.
    if (!attributes.getMeshLayout().getGridIndex(coordinate, gridIndex))
      return false; // attempt transform to a grid index value, check if out of bounds or non-existent

    Element[] elements = (Element[])local_element_array.get(); // reuse thread local element objects
    if (elements == null) {
      // One scratch element per corner of the surrounding cell: 2^n corners for n dimensions.
      elements = new Element[1<<numDimensions];
      for (int j = 0; j < (1<<numDimensions); j++)
        elements[j] = new Element(eattribs);
      local_element_array.set(elements);
    }

    int j;
    switch (numDimensions) { // switch on the element grid dimensionality
      case 1: { // for 1-D element grids
          double weight = weight(coordinate, gridIndex, 0); // compute the fractional linear weighting coefficient
          get(gridIndex, elements[0]); // get the first element value
          gridIndex[0]++;
          get(gridIndex, elements[1]); // get the second element value
          for (j = 0; j < numFields; j++) { // for all the fields in an element
            double value0 = elements[0].getDouble(j);
            double value = value0+(elements[1].getDouble(j)-value0)*weight; // compute the interpolated state field value
            // The result is cast to the field's stored type. Integer casts truncate toward zero
            // and do not round.
            switch (eattribs.getFieldAttributes(j).getType()) { // determine type of this field
              case FieldAttributes.BYTE_TYPE:
                element.setByte(j, (byte)value); break; // handle byte type
              case FieldAttributes.SHORT_TYPE:
                element.setShort(j, (short)value); break; // handle short type
              case FieldAttributes.USHORT_TYPE: case FieldAttributes.INT_TYPE:
                element.setInt(j, (int)value); break; // handle int type
              case FieldAttributes.UINT_TYPE: case FieldAttributes.LONG_TYPE:
                element.setLong(j, (long)value); break; // handle long type
              case FieldAttributes.ULONG_TYPE:
                element.setUnsignedLong(j, (long)value); break; // handle unsigned long type
              case FieldAttributes.FLOAT_TYPE:
                element.setFloat(j, (float)value); break; // handle float type
              case FieldAttributes.DOUBLE_TYPE:
                element.setDouble(j, value); break; // handle double type
              }
            }
          break; // break from the switch on the element grid dimensionality
        }
      case 2: { // for 2-D element grids
          double weight0 = weight(coordinate, gridIndex, 0); // compute the fractional linear weighting coefficients
          double weight1 = weight(coordinate, gridIndex, 1);
          get(gridIndex, elements[0]); // get the first set of element values
          // Corner k holds the offset with bit 1 for +1 in dimension 0 and bit 0 for dimension 1.
          // Example: elements[2] is (i+1, j) and elements[1] is (i, j+1). The pairing in the blend
          // below depends on this layout.
          gridIndex[0]++;
          get(gridIndex, elements[2]); // get the second set of element values
          gridIndex[1]++;
          get(gridIndex, elements[3]); // get the third set of element values
          gridIndex[0]--;
          get(gridIndex, elements[1]); // get the fourth set of element values
          for (j = 0; j < numFields; j++) { // for all the fields in an element
            double value0 = elements[0].getDouble(j);
            double value1 = elements[1].getDouble(j);
            double value2 = elements[2].getDouble(j);
            double value3 = elements[3].getDouble(j);
            double tvalue1 = value0+(value2-value0)*weight0;
            double tvalue2 = value1+(value3-value1)*weight0;
            double value = tvalue1+(tvalue2-tvalue1)*weight1; // compute the interpolated state field value
            switch (eattribs.getFieldAttributes(j).getType()) { // determine type of this field
              case FieldAttributes.BYTE_TYPE:
                element.setByte(j, (byte)value); break; // handle byte type
              case FieldAttributes.SHORT_TYPE:
                element.setShort(j, (short)value); break; // handle short type
              case FieldAttributes.USHORT_TYPE: case FieldAttributes.INT_TYPE:
                element.setInt(j, (int)value); break; // handle int type
              case FieldAttributes.UINT_TYPE: case FieldAttributes.LONG_TYPE:
                element.setLong(j, (long)value); break; // handle long type
              case FieldAttributes.ULONG_TYPE:
                element.setUnsignedLong(j, (long)value); break; // handle unsigned long type
              case FieldAttributes.FLOAT_TYPE:
                element.setFloat(j, (float)value); break; // handle float type
              case FieldAttributes.DOUBLE_TYPE:
                element.setDouble(j, value); break; // handle double type
              }
            }
          break; // break from the switch on the element grid dimensionality
        }
      case 3: { // for 3-D element grids
          double weight0 = weight(coordinate, gridIndex, 0);
          double weight1 = weight(coordinate, gridIndex, 1);
          double weight2 = weight(coordinate, gridIndex, 2);
          get(gridIndex, elements[0]); // get the first set of element values
          // Corner k uses bit 2 for dimension 0, bit 1 for dimension 1 and bit 0 for dimension 2.
          // The lerps blend dimension 0 first, then 1, then 2.
          gridIndex[0]++;
          get(gridIndex, elements[4]); // get the second set of element values
          gridIndex[1]++;
          get(gridIndex, elements[6]); // get the third set of element values
          gridIndex[0]--;
          get(gridIndex, elements[2]); // get the fourth set of element values
          gridIndex[1]--;
          gridIndex[2]++;
          get(gridIndex, elements[1]); // get the fifth set of element values
          gridIndex[0]++;
          get(gridIndex, elements[5]); // get the sixth set of element values
          gridIndex[1]++;
          get(gridIndex, elements[7]); // get the seventh set of element values
          gridIndex[0]--;
          get(gridIndex, elements[3]); // get the eighth set of element values
          for (j = 0; j < numFields; j++) { // for all the fields in an element
            double value0 = elements[0].getDouble(j);
            double value1 = elements[1].getDouble(j);
            double value2 = elements[2].getDouble(j);
            double value3 = elements[3].getDouble(j);
            double value4 = elements[4].getDouble(j);
            double value5 = elements[5].getDouble(j);
            double value6 = elements[6].getDouble(j);
            double value7 = elements[7].getDouble(j);
            double tvalue1 = value0+(value4-value0)*weight0;
            double tvalue2 = value1+(value5-value1)*weight0;
            double tvalue3 = value2+(value6-value2)*weight0;
            double tvalue4 = value3+(value7-value3)*weight0;
            double tvalue5 = tvalue1+(tvalue3-tvalue1)*weight1;
            double tvalue6 = tvalue2+(tvalue4-tvalue2)*weight1;
            double value = tvalue5+(tvalue6-tvalue5)*weight2; // compute the interpolated state field value
            switch (eattribs.getFieldAttributes(j).getType()) { // determine type of this field
              case FieldAttributes.BYTE_TYPE:
                element.setByte(j, (byte)value); break; // handle byte type
              case FieldAttributes.SHORT_TYPE:
                element.setShort(j, (short)value); break; // handle short type
              case FieldAttributes.USHORT_TYPE: case FieldAttributes.INT_TYPE:
                element.setInt(j, (int)value); break; // handle int type
              case FieldAttributes.UINT_TYPE: case FieldAttributes.LONG_TYPE:
                element.setLong(j, (long)value); break; // handle long type
              case FieldAttributes.ULONG_TYPE:
                element.setUnsignedLong(j, (long)value); break; // handle unsigned long type
              case FieldAttributes.FLOAT_TYPE:
                element.setFloat(j, (float)value); break; // handle float type
              case FieldAttributes.DOUBLE_TYPE:
                element.setDouble(j, value); break; // handle double type
              }
            }
          break; // break from the switch on the element grid dimensionality
        }
      case 4: { // for 4-D elements grids
          double weight0 = weight(coordinate, gridIndex, 0);
          double weight1 = weight(coordinate, gridIndex, 1);
          double weight2 = weight(coordinate, gridIndex, 2);
          double weight3 = weight(coordinate, gridIndex, 3);
          // Same bit layout over 16 corners: bit 3 for dimension 0 down to bit 0 for dimension 3.
          // gridIndex is stepped so each corner is visited once.
          get(gridIndex, elements[0]); // get the first set of element values
          gridIndex[3]++;
          get(gridIndex, elements[1]); // get the second set of element values
          gridIndex[3]--;
          gridIndex[2]++;
          get(gridIndex, elements[2]); // get the third set of element values
          gridIndex[3]++;
          get(gridIndex, elements[3]); // get the fourth set of element values
          gridIndex[3]--;
          gridIndex[2]--;
          gridIndex[1]++;
          get(gridIndex, elements[4]); // get the fifth set of element values
          gridIndex[3]++;
          get(gridIndex, elements[5]); // get the sixth set of element values
          gridIndex[3]--;
          gridIndex[2]++;
          get(gridIndex, elements[6]); // get the seventh set of element values
          gridIndex[3]++;
          get(gridIndex, elements[7]); // get the eighth set of element values
          gridIndex[3]--;
          gridIndex[2]--;
          gridIndex[1]--;
          gridIndex[0]++;
          get(gridIndex, elements[8]); // get the ninth set of element values
          gridIndex[3]++;
          get(gridIndex, elements[9]); // get the tenth set of element values
          gridIndex[3]--;
          gridIndex[2]++;
          get(gridIndex, elements[10]); // get the eleventh set of element values
          gridIndex[3]++;
          get(gridIndex, elements[11]); // get the twelfth set of element values
          gridIndex[3]--;
          gridIndex[2]--;
          gridIndex[1]++;
          get(gridIndex, elements[12]); // get the thirteenth set of element values
          gridIndex[3]++;
          get(gridIndex, elements[13]); // get the fourteenth set of element values
          gridIndex[3]--;
          gridIndex[2]++;
          get(gridIndex, elements[14]); // get the fifteenth set of element values
          gridIndex[3]++;
          get(gridIndex, elements[15]); // get the sixteenth set of element values
          for (j = 0; j < numFields; j++) { // for all the fields in an element
            double value0 = elements[0].getDouble(j);
            double value1 = elements[1].getDouble(j);
            double value2 = elements[2].getDouble(j);
            double value3 = elements[3].getDouble(j);
            double value4 = elements[4].getDouble(j);
            double value5 = elements[5].getDouble(j);
            double value6 = elements[6].getDouble(j);
            double value7 = elements[7].getDouble(j);
            double value8 = elements[8].getDouble(j);
            double value9 = elements[9].getDouble(j);
            double value10 = elements[10].getDouble(j);
            double value11 = elements[11].getDouble(j);
            double value12 = elements[12].getDouble(j);
            double value13 = elements[13].getDouble(j);
            double value14 = elements[14].getDouble(j);
            double value15 = elements[15].getDouble(j);
            double tvalue1 = value0+(value8-value0)*weight0;
            double tvalue2 = value1+(value9-value1)*weight0;
            double tvalue3 = value2+(value10-value2)*weight0;
            double tvalue4 = value3+(value11-value3)*weight0;
            double tvalue5 = value4+(value12-value4)*weight0;
            double tvalue6 = value5+(value13-value5)*weight0;
            double tvalue7 = value6+(value14-value6)*weight0;
            double tvalue8 = value7+(value15-value7)*weight0;
            double tvalue9 = tvalue1+(tvalue5-tvalue1)*weight1;
            double tvalue10 = tvalue2+(tvalue6-tvalue2)*weight1;
            double tvalue11 = tvalue3+(tvalue7-tvalue3)*weight1;
            double tvalue12 = tvalue4+(tvalue8-tvalue4)*weight1;
            double tvalue13 = tvalue9+(tvalue11-tvalue9)*weight2;
            double tvalue14 = tvalue10+(tvalue12-tvalue10)*weight2;
            double value = tvalue13+(tvalue14-tvalue13)*weight3; // compute the interpolated state field value
            switch (eattribs.getFieldAttributes(j).getType()) { // determine type of this field
              case FieldAttributes.BYTE_TYPE:
                element.setByte(j, (byte)value); break; // handle byte type
              case FieldAttributes.SHORT_TYPE:
                element.setShort(j, (short)value); break; // handle short type
              case FieldAttributes.USHORT_TYPE: case FieldAttributes.INT_TYPE:
                element.setInt(j, (int)value); break; // handle int type
              case FieldAttributes.UINT_TYPE: case FieldAttributes.LONG_TYPE:
                element.setLong(j, (long)value); break; // handle long type
              case FieldAttributes.ULONG_TYPE:
                element.setUnsignedLong(j, (long)value); break; // handle unsigned long type
              case FieldAttributes.FLOAT_TYPE:
                element.setFloat(j, (float)value); break; // handle float type
              case FieldAttributes.DOUBLE_TYPE:
                element.setDouble(j, value); break; // handle double type
              }
            }
          break; // break from the switch on the element grid dimensionality
        }
      default: // for > 4-D element grids
        // The lower corner computed from getGridIndex is read directly, with no interpolation and
        // no type conversion.
        mesh.get(gridIndex, element); // get the data value at the grid index with no interpolation
        break; // break from the switch on the element grid dimensionality
    }
    return true;
  }

  /**
   * Reads the element at a corner of the cell. Along a grid dimension of one site, both corners
   * are that site.
   */
  private void get(int[] gridIndex, Element element) {
    for (int i = 0; i < numDimensions; i++)
      if (dimScale[i] == 0.0)
        gridIndex[i] = 0;
    mesh.get(gridIndex, element);
  }

  /**
   * Sets gridIndex[i] to the lower corner of the cell holding the coordinate along grid dimension
   * i, placed between the mesh dimension's low and high extents, and returns the weight of the
   * upper corner. At the high extent the last cell is used, with weight 1.
   */
  private double weight(double[] coordinate, int[] gridIndex, int i) {
    MeshDimensionAttributes dimension = attributes.getMeshDimensionAttributes(i);
    double extent = dimension.getHighExtent()-dimension.getLowExtent();
    double position = (extent == 0.0) ? 0.0 : (coordinate[i]-dimension.getLowExtent())/extent*dimScale[i]; // rescale the intermediate weighting coefficient
    gridIndex[i] = Math.max(0, Math.min((int)position, (int)dimScale[i]-1)); // truncation gives the lower corner
    return position-gridIndex[i];
  }
}
