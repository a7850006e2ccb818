/*
 * Declares a reader of binary data whose element sizes and byte order come from a settable
 * BinaryDataFormat. It adds unsigned, long long and long double reads and bulk array reads to
 * DataInput. Set the format before reading, because the random-access implementation decodes every
 * value with whichever format is current.
 */
package edu.obranex.vis.io;

import edu.obranex.vis.lang.BinaryDataFormat;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;

public interface BinaryDataInput extends DataInput
{

  /**
   * In the random-access implementation a null format is ignored, and byte swapping is flagged
   * when the format's byte order differs from the host's.
   */
  public void             setBinaryDataFormat(BinaryDataFormat df) ;
  public BinaryDataFormat getBinaryDataFormat() ;
  /**
   * Unsigned values come back in a wider type than the stored one, so an unsigned int is returned
   * as a long.
   */
  public long readUnsignedInt()      throws IOException, EOFException;
  public long readUnsignedLong()     throws IOException, EOFException;
  public long readUnsignedLongLong() throws IOException, EOFException;
  public long readLongLong()         throws IOException, EOFException;
  public double readLongDouble()     throws IOException, EOFException;

  /**
   * Bulk reads fill the first count entries of data, which must hold at least that many; the
   * implementation reads count times the element size in one call.
   */
  public void readBooleans(boolean data[], int count)         throws EOFException, IOException;
  public void readDoubles(double data[], int count)           throws EOFException, IOException;
  public void readFloats(float data[], int count)             throws EOFException, IOException;
  public void readInts(int data[], int count)                 throws EOFException, IOException;
  public void readLongs(long data[], int count)               throws EOFException, IOException;
  public void readLongDoubles(double data[], int count)       throws EOFException, IOException;
  public void readLongLongs(long data[], int count)            throws EOFException, IOException;
  public void readShorts(short data[], int count)             throws EOFException, IOException;
  public void readUnsignedShorts(short data[], int count)     throws EOFException, IOException;
  public void readUnsignedInts(int data[], int count)         throws EOFException, IOException;
  public void readUnsignedLongs(long data[], int count)       throws EOFException, IOException;
  public void readUnsignedLongLongs(long data[], int count)   throws EOFException, IOException;

}
