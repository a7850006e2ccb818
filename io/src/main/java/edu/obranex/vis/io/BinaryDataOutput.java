/*
 * Declares a writer that encodes values with a settable BinaryDataFormat, adding long long, long
 * double and bulk array writes to DataOutput.
 */
package edu.obranex.vis.io;

import edu.obranex.vis.lang.BinaryDataFormat;

import java.io.DataOutput;
import java.io.IOException;

public interface BinaryDataOutput extends DataOutput
{
  public void             setBinaryDataFormat(BinaryDataFormat df) ;
  public BinaryDataFormat getBinaryDataFormat() ;
  public void writeLongLong(long l)       throws IOException;
  public void writeLongDouble(double f)   throws IOException;

  /**
   * Each bulk write encodes the first count entries of data; booleans take one byte each, 1 for
   * true and 0 for false.
   */
  public void writeBooleans(boolean data[], int count)       throws IOException;
  public void writeDoubles(double data[], int count)         throws IOException;
  public void writeFloats(float data[], int count)           throws IOException;
  public void writeInts(int data[], int count)               throws IOException;
  public void writeLongs(long data[], int count)             throws IOException;
  public void writeShorts(short data[], int count)           throws IOException;
  
}
