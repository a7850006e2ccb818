package edu.obranex.vis.io;

import edu.obranex.vis.lang.BinaryDataFormat;
import edu.obranex.vis.lang.Host;

import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Routes typed numeric reads and writes through a BinaryDataFormat for size and byte order; byte,
 * char, boolean and string calls pass straight to the RandomAccessFile.
 */
public class BinaryRandomAccessFile implements BinaryDataInput, BinaryDataOutput
{
  RandomAccessFile        randFile;
  BinaryDataFormat        fileFormat;
  /**
   * True when the file's byte order differs from the host's; set only by setBinaryDataFormat and
   * not read anywhere in this class.
   */
  boolean                 swapNeeded;

  /*---------------------------------------------------------------------------*/
  /*                                CONSTRUCTORS                               */
  /*---------------------------------------------------------------------------*/

  public BinaryRandomAccessFile(File file, String mode) throws FileNotFoundException, IllegalArgumentException {
   randFile = new RandomAccessFile(file,mode);
    // Until setBinaryDataFormat is called, every typed read and write uses a default
    // BinaryDataFormat.
    this.fileFormat = new BinaryDataFormat();
    this.swapNeeded = false;
  }

  public BinaryRandomAccessFile(String name, String mode) throws FileNotFoundException, IllegalArgumentException {
    this.randFile = new RandomAccessFile(name,mode);
    this.fileFormat = new BinaryDataFormat();
    this.swapNeeded = false;
  }
  
  /**
   * Closes the file if the caller never did; a failed or repeated close is ignored, since nothing
   * can be reported from a finalizer.
   */
  public void finalize()  {
    try {
      randFile.close();
    }
    catch(Exception e) {
      ;
    }
    randFile = null;
    fileFormat = null;
  }
  
  /*---------------------------------------------------------------------------*/
  /*                                 INTERFACE                                 */
  /*---------------------------------------------------------------------------*/

  public final void setBinaryDataFormat(BinaryDataFormat df) {
    // A null format is ignored, so the previous format and swap flag stay in effect.
    if( df == null ) return;
    fileFormat = df;
    // Compares only byte order with the host; sizes come from the format on each call.
    if( fileFormat.isMBFByteOrder() == Host.isMBFByteOrder() )
      swapNeeded = false;
    else
      swapNeeded = true;
  }	

  public final BinaryDataFormat getBinaryDataFormat() {
    return fileFormat;
  }

  /*---------------------------------------------------------------------------*/
  /*                              Reader Interface                             */
  /*---------------------------------------------------------------------------*/

  /**
   * Read <code>getDoubleSize()</code> bytes, decode them and return
   * the double <code>value</code> they represent, according to the
   * current data format.
   *
   * @exception  EOFException  if this file reaches the end before
   *             reading <code>getDoubleSize()</code> bytes
   * @exception  IOException   if an I/O error occurs
   */
  public final double readDouble() throws EOFException, IOException {
    // Scratch buffer of 64 bytes; the format's double size must not exceed it or readFully throws
    // IndexOutOfBoundsException.
    byte buf[] = new byte[64];
    // Only the first getDoubleSize() bytes are filled; the decoder must read just that many from
    // buf.
    readFully(buf,0,fileFormat.getDoubleSize());
    return(fileFormat.doubleValue(buf));
  }

  /**
   * Read <code>getFloatSize()</code> bytes, decode them and return
   * the float <code>value</code> they represent, according to the
   * current data format.
   *
   * @exception  EOFException  if this file reaches the end before
   *             reading <code>getFloatSize()</code> bytes
   * @exception  IOException   if an I/O error occurs
   */
  public final float readFloat() throws EOFException, IOException {
    byte buf[] = new byte[64];
    readFully(buf,0,fileFormat.getFloatSize());
    return(fileFormat.floatValue(buf));
  }

  /**
   * Read <code>getIntSize()</code> bytes, decode them and return
   * the int <code>value</code> they represent, according to the
   * current data format.
   *
   * @exception  EOFException  if this file reaches the end before
   *             reading <code>getIntSize()</code> bytes
   * @exception  IOException   if an I/O error occurs
   */
  public final int readInt() throws EOFException, IOException {
    byte buf[] = new byte[64];
    readFully(buf,0,fileFormat.getIntSize());
    return(fileFormat.intValue(buf));
  }

  /**
   * Read <code>getLongSize()</code> bytes, decode them and return
   * the long <code>value</code> they represent, according to the
   * current data format.
   *
   * @exception  EOFException  if this file reaches the end before
   *             reading <code>getLongSize()</code> bytes
   * @exception  IOException   if an I/O error occurs
   */
  public final long readLong() throws EOFException, IOException {
    byte buf[] = new byte[64];
    readFully(buf,0,fileFormat.getLongSize());
    return(fileFormat.longValue(buf));
  }

  /**
   * Read <code>getShortSize()</code> bytes, decode them and return
   * the short <code>value</code> they represent, according to the
   * current data format.
   *
   * @exception  EOFException  if this file reaches the end before
   *             reading <code>getShortSize()</code> bytes
   * @exception  IOException   if an I/O error occurs
   */
  public final short readShort() throws EOFException, IOException {
    byte buf[] = new byte[64];
    readFully(buf,0,fileFormat.getShortSize());
    return(fileFormat.shortValue(buf));
  }
  
  /**
   * Read <code>getShortSize()</code> bytes, decode them and return
   * the short unsigned <code>value</code> they represent, according to the
   * current data format.
   *
   * @exception  EOFException  if this file reaches the end before
   *             reading <code>getShortSize()</code> bytes
   * @exception  IOException   if an I/O error occurs
   */
  public final int readUnsignedShort() throws IOException, EOFException {
    // Decodes through unsignedShortValue so the result is non-negative in an int, not
    // sign-extended as with readShort.
    byte buf[] = new byte[64];
    readFully(buf,0,fileFormat.getShortSize());
    return fileFormat.unsignedShortValue(buf);
  }

  /**
   * Read <code>getIntSize()</code> bytes, decode them and return
   * the int unsigned <code>value</code> they represent, according to the
   * current data format.
   *
   * @exception  EOFException  if this file reaches the end before
   *             reading <code>getIntSize()</code> bytes
   * @exception  IOException   if an I/O error occurs
   */
  public final long readUnsignedInt() throws IOException, EOFException {
    // Returned as long because an unsigned 4-byte value can reach 4294967295, beyond int range.
    byte buf[] = new byte[64];
    readFully(buf,0,fileFormat.getIntSize());
    return fileFormat.unsignedIntValue(buf);
  }

  /**
   * Read <code>getLongSize()</code> bytes, decode them and return
   * the long unsigned <code>value</code> they represent, according to the
   * current data format.
   *
   * @exception  EOFException  if this file reaches the end before
   *             reading <code>getLongSize()</code> bytes
   * @exception  IOException   if an I/O error occurs
   */
  public final long readUnsignedLong() throws IOException, EOFException {
    byte buf[] = new byte[64];
    this.readFully(buf,0,fileFormat.getLongSize());
    return fileFormat.unsignedLongValue(buf);
  }

  /**
   * Read <code>getLongLongSize()</code> bytes, decode them and return
   * the long long unsigned <code>value</code> they represent, according to the
   * current data format.
   *
   * @exception  EOFException  if this file reaches the end before
   *             reading <code>getLongLongSize()</code> bytes
   * @exception  IOException   if an I/O error occurs
   */
  public final long readUnsignedLongLong() throws IOException, EOFException {
    byte buf[] = new byte[64];
    readFully(buf,0,fileFormat.getLongLongSize());
    return fileFormat.unsignedLongLongValue(buf);
  }
  
  /**
   * Read <code>getLongLongSize()</code> bytes, decode them and return
   * the long long <code>value</code> they represent, according to the
   * current data format.
   *
   * @exception  EOFException  if this file reaches the end before
   *             reading <code>getLongLongSize()</code> bytes
   * @exception  IOException   if an I/O error occurs
   */
  public final long readLongLong() throws IOException, EOFException {
    byte buf[] = new byte[64];
    readFully(buf,0,fileFormat.getLongLongSize());
    return fileFormat.longLongValue(buf);
  }

  /**
   * Read <code>getLongDoubleSize()</code> bytes, decode them and return
   * the long double <code>value</code> they represent, according to the
   * current data format.
   *
   * @exception  EOFException  if this file reaches the end before
   *             reading <code>getLongDoubleSize()</code> bytes
   * @exception  IOException   if an I/O error occurs
   */
  public final double readLongDouble() throws IOException, EOFException {
    byte buf[] = new byte[64];
    readFully(buf,0,fileFormat.getLongDoubleSize());
    return fileFormat.longDoubleValue(buf);
  }

  /**
   * Read <code>count</code> bytes and convert each of them to
   * a boolean; a non-zero byte is true.
   *
   * @param  data  a boolean array large enough to hold count booleans
   * @param  count the number of booleans to read in from the file.
   *
   * @exception  EOFException  if this file reaches the end before
   *             reading data
   * @exception  IOException   if an I/O error occurs
   */
  public final void readBooleans(boolean data[], int count) throws EOFException, IOException {
    // One byte per boolean, matching writeBooleans; count of zero reads nothing, a negative count
    // throws NegativeArraySizeException.
    byte buf[] = new byte[count];
    readFully(buf,0,count);
    for( int i=0; i<count; i++ )
      data[i] = (buf[i] == 0) ? false : true;
  }


  /**
   * Read <code>count*getDoubleSize()<code> bytes and convert them to
   * double. Data is interpreted according to the BinaryDataFile's Format.
   *
   * @param  data  a double array large enough to hold count doubles
   * @param  count the number of doubles to read in from the file.
   *
   * @exception  EOFException  if this file reaches the end before
   *             reading data
   * @exception  IOException   if an I/O error occurs
   */
  public final void readDoubles(double data[], int count) throws EOFException, IOException {
    // Byte count is count times the format's double size, e.g. 1000 doubles of 8 bytes need 8000
    // bytes; the int product can overflow for very large counts.
    int size    = count*fileFormat.getDoubleSize();
    byte buf[] = new byte[size];
    // All bytes are read before decoding, so an EOF partway leaves data untouched but the file
    // pointer advanced.
    readFully(buf,0,size);
    fileFormat.doubleValues(buf,data,count);
  }

  /**
   * Read <code>count*getFloatSize()<code> bytes and convert them to
   * float. Data is interpreted according to the BinaryDataFile's Format.
   *
   * @param  data  a float array large enough to hold count floats
   * @param  count the number of floats to read in from the file.
   *
   * @exception  EOFException  if this file reaches the end before
   *             reading data
   * @exception  IOException   if an I/O error occurs
   */
  public final void readFloats(float data[], int count) throws EOFException, IOException {
    int size    = count*fileFormat.getFloatSize();
    byte buf[] = new byte[size];
    readFully(buf,0,size);
    fileFormat.floatValues(buf,data,count);
  }

  /**
   * Read <code>count*getIntSize()<code> bytes and convert them to
   * ints. Data is interpreted according to the BinaryDataFile's Format.
   *
   * @param  data  an int array large enough to hold count integers
   * @param  count the number of integers to read in from the file.
   *
   * @exception  EOFException  if this file reaches the end before
   *             reading data
   * @exception  IOException   if an I/O error occurs
   */
  public final void readInts(int data[], int count) throws EOFException, IOException {
    int size    = count*fileFormat.getIntSize();
    byte buf[] = new byte[size];
    readFully(buf,0,size);
    fileFormat.intValues(buf,data,count);
  }

  public final void readLongs(long data[], int count) throws EOFException, IOException {
    int size    = count*fileFormat.getLongSize();
    byte buf[] = new byte[size];
    readFully(buf,0,size);
    fileFormat.longValues(buf,data,count);
  }

  public final void readLongDoubles(double data[], int count) throws EOFException, IOException {
    int size    = count*fileFormat.getLongDoubleSize();
    byte buf[] = new byte[size];
    readFully(buf,0,size);
    fileFormat.longDoubleValues(buf,data,count);
  }

  public final void readLongLongs(long data[], int count) throws EOFException, IOException {
    int size    = count*fileFormat.getLongLongSize();
    byte buf[] = new byte[size];
    readFully(buf,0,size);
    fileFormat.longLongValues(buf,data,count);
  }

  public final void readShorts(short data[], int count) throws EOFException, IOException {
    int size    = count*fileFormat.getShortSize();
    byte buf[] = new byte[size];
    readFully(buf,0,size);
    fileFormat.shortValues(buf,data,count);
  }

  public final void readUnsignedShorts(short data[], int count) throws EOFException, IOException {
    // Unsigned values come back in a short array, so values above 32767 cannot appear as positive
    // numbers here.
    int size    = count*fileFormat.getShortSize();
    byte buf[] = new byte[size];
    readFully(buf,0,size);
    fileFormat.unsignedShortValues(buf,data,count);
  }

  /**
   * Unsigned ints are stored in an int array, so values above 2147483647 appear negative.
   */
  public final void readUnsignedInts(int data[], int count) throws EOFException, IOException {
    int size    = count*fileFormat.getIntSize();
    byte buf[] = new byte[size];
    readFully(buf,0,size);
    fileFormat.unsignedIntValues(buf,data,count);
  }

  public final void readUnsignedLongs(long data[], int count) throws EOFException, IOException {
    int size    = count*fileFormat.getLongSize();
    byte buf[] = new byte[size];
    readFully(buf,0,size);
    fileFormat.unsignedLongValues(buf,data,count);
  }

  public final void readUnsignedLongLongs(long data[], int count) throws EOFException, IOException {
    int size    = count*fileFormat.getLongLongSize();
    byte buf[] = new byte[size];
    readFully(buf,0,size);
    fileFormat.unsignedLongLongValues(buf,data,count);
  }

  /***************************************************************************************/
  /*                                    Writer Interface                                 */
  /***************************************************************************************/
  /**
   * Encode this <code>value</code>, respecting the byte order selected for
   * this file. <code>getDoubleSize()</code> bytes are written into the file.
   *
   * @param  value  the double to be written.
   *
   * @exception  IOException   if an I/O error occurs
   */
  public final void writeDouble(double value) throws IOException {
    // The encoder returns the number of bytes it wrote into buf, and only that many go to the
    // file; the encoded size must fit in 64 bytes.
    byte buf[] = new byte[64];
    write(buf,0,fileFormat.encodeDouble(value,buf));
  }

  /**
   * Encode this <code>value</code>, respecting the byte order selected for
   * this file. <code>getFloatSize()</code> bytes are written into the file.
   *
   * @param  value  the float to be written.
   *
   * @exception  IOException   if an I/O error occurs
   */
  public final void writeFloat(float value) throws IOException {
    byte buf[] = new byte[64];
    write(buf,0,fileFormat.encodeFloat(value,buf));
  }

  /**
   * Encode this <code>value</code>, respecting the byte order selected for
   * this file. <code>getIntSize()</code> bytes are written into the file.
   *
   * @param  value  the int to be written.
   *
   * @exception  IOException   if an I/O error occurs
   */
  public final void writeInt(int value) throws IOException {
    byte buf[] = new byte[64];
    write(buf,0,fileFormat.encodeInt(value,buf));
  }

  /**
   * Encode this <code>value</code>, respecting the byte order selected for
   * this file. <code>getLongSize()</code> bytes are written into the file.
   *
   * @param  value  the long to be written.
   *
   * @exception  IOException   if an I/O error occurs
   */
  public final void writeLong(long value) throws IOException {
    byte buf[] = new byte[64];
    write(buf,0,fileFormat.encodeLong(value,buf));
  }

  /**
   * Encode this <code>value</code>, respecting the byte order selected for
   * this file. <code>getShortSize()</code> bytes are written into the file.
   *
   * @param  value  the short to be written.
   *
   * @exception  IOException   if an I/O error occurs
   */
  public final void writeShort(int value) throws IOException {
    // Takes int to satisfy DataOutput.writeShort; how the value is narrowed is up to encodeShort.
    byte buf[] = new byte[64];
    write(buf,0,fileFormat.encodeShort(value,buf));
  }

  /**
   * Encode this <code>value</code>, respecting the byte order selected for
   * this file. <code>getLongLongSize()</code> bytes are written into the file.
   *
   * @param  value  the long long to be written.
   *
   * @exception  IOException   if an I/O error occurs
   */
  public final void writeLongLong(long value) throws IOException {
    byte buf[] = new byte[64];
    write(buf,0,fileFormat.encodeLongLong(value,buf));
  }

  /**
   * Encode this <code>value</code>, respecting the byte order selected for
   * this file. <code>getLongDoubleSize()</code> bytes are written into the file.
   *
   * @param  value  the long double to be written.
   *
   * @exception  IOException   if an I/O error occurs
   */
  public final void writeLongDouble(double value) throws IOException {
    byte buf[] = new byte[64];
    write(buf,0,fileFormat.encodeLongDouble(value,buf));
  }

  /**
   * Encode <code>count</code> booleans as one byte each (1 for true,
   * 0 for false). <code>count</code> bytes are written into the file.
   *
   * @param  data   a boolean array, holding at least count entries
   * @param  count  the number of boolean values to be written.  
   *
   * @exception  IOException   if an I/O error occurs
   */
  public final void writeBooleans(boolean data[], int count) throws IOException {
    // Writes 1 or 0 per entry, one byte each, so readBooleans on the same file turns them back
    // into true or false.
    byte buf[] = new byte[count];
    for ( int i=0; i<count; i++ )
      buf[i] = (data[i] == true) ? (byte)1 : (byte)0;
    write(buf,0,count);
  }

  /**
   * Encode <code>count</code> doubles, respecting the byte order selected for
   * this file. <code>count*getDoubleSize()</code> bytes are written into the file.
   *
   * @param  data   a double array, holding at least count entries
   * @param  count  the number of doubles to be written.  	
   *
   * @exception  IOException   if an I/O error occurs
   */
  public final void writeDoubles(double data[], int count) throws IOException {
    // The buffer is sized from the format's double size, so encodeDoubles must fill exactly
    // count*getDoubleSize() bytes; e.g. 10 doubles of 8 bytes give 80 bytes.
    int size    = count*fileFormat.getDoubleSize();
    byte buf[] = new byte[size];
    fileFormat.encodeDoubles(data,count,buf);
    // Written as one call after encoding, so a failed encode writes nothing to the file.
    write(buf,0,size);
  }

  /**
   * Encode <code>count</code> floats, respecting the byte order selected for
   * this file. <code>count*getFloatSize()</code> bytes are written into the file.
   *
   * @param  data   a float array, holding at least count entries
   * @param  count  the number of floats to be written.  	
   *
   * @exception  IOException   if an I/O error occurs
   */
  public final void writeFloats(float data[], int count) throws IOException {
    int size    = count*fileFormat.getFloatSize();
    byte buf[] = new byte[size];
    fileFormat.encodeFloats(data,count,buf);
    write(buf,0,size);
  }

  /**
   * Encode <code>count</code> ints, respecting the byte order selected for
   * this file. <code>count*getIntSize()</code> bytes are written into the file.
   *
   * @param  data   an int array, holding at least count entries
   * @param  count  the number of ints to be written.  	
   *
   * @exception  IOException   if an I/O error occurs
   */
  public final void writeInts(int data[], int count) throws IOException {
    int size    = count*fileFormat.getIntSize();
    byte buf[] = new byte[size];
    fileFormat.encodeInts(data,count,buf);
    write(buf,0,size);
  }

  public final void writeLongs(long data[], int count) throws IOException {
    int size    = count*fileFormat.getLongSize();
    byte buf[] = new byte[size];
    fileFormat.encodeLongs(data,count,buf);
    write(buf,0,size);
  }

  public final void writeShorts(short data[], int count) throws IOException {
    int size    = count*fileFormat.getShortSize();
    byte buf[] = new byte[size];
    fileFormat.encodeShorts(data,count,buf);
    write(buf,0,size);
  }

  /**
   * Not declared in BinaryDataOutput; reachable only through this class.
   */
  public final void writeLongLongs(long data[], int count) throws IOException {
    int size    = count*fileFormat.getLongLongSize();
    byte buf[] = new byte[size];
    fileFormat.encodeLongLongs(data,count,buf);
    write(buf,0,size);
  }

  public final void writeLongDoubles(double data[], int count) throws IOException {
    int size    = count*fileFormat.getLongDoubleSize();
    byte buf[] = new byte[size];
    fileFormat.encodeLongDoubles(data,count,buf);
    write(buf,0,size);
  }

  /*------------------------------------------------------------------------------------*/
  /*                                      Write/Read Interface Methods                  */
  /*------------------------------------------------------------------------------------*/
  public final FileDescriptor getFD() throws IOException          {
    return randFile.getFD();
  }
  /**
   * Plain byte access goes straight to the file with no format conversion.
   */
  public final int read(byte[] b, int off, int len) throws IOException {
    return randFile.read(b,off,len);
  }
  public final int read(byte[] b) throws IOException              {
    return randFile.read(b);
  }
  public final void readFully(byte[] b) throws IOException       {
    randFile.readFully(b);
  }
  /**
   * Every typed read goes through this method, so EOFException comes from RandomAccessFile when
   * fewer than len bytes remain.
   */
  public final void readFully(byte[] b, int off, int len) throws IOException {
    randFile.readFully(b,off,len);
  }
  public final int skipBytes(int n) throws IOException           {
    return randFile.skipBytes(n);
  }
  public final void write(int idata) throws IOException         {
    randFile.write(idata);
  }
  public final void write(byte[] b) throws IOException {
    randFile.write(b);
  }
  /**
   * Every typed write goes through this method.
   */
  public final void write(byte[] b, int off, int len) throws IOException {
    randFile.write(b,off,len);
  }
  public final long     getFilePointer() throws IOException     {
    return randFile.getFilePointer();
  }
  /**
   * Positions are in bytes; to land on a record boundary, callers must step by the current
   * format's sizes.
   */
  public final void seek(long pos) throws IOException          {
    randFile.seek(pos);
  }
  public final long     length() throws IOException             {
    return randFile.length();
  }
  public final void setLength(long newLength) throws IOException{
    randFile.setLength(newLength);
  }
  /**
   * Closes the underlying file; later reads or writes fail with IOException from RandomAccessFile.
   */
  public final void     close() throws IOException              {
    randFile.close();
  }

  /*------------------------------------------------------------------------------------*/
  /*                          DataInput/Output Interface Methods                        */
  /*------------------------------------------------------------------------------------*/
  public final boolean readBoolean() throws IOException {
    // From here on calls bypass fileFormat and use RandomAccessFile's fixed big-endian encoding
    // regardless of the selected byte order.
    return randFile.readBoolean();
  }

  public final byte    readByte() throws IOException {
    return randFile.readByte();
  }
  
  public final int     readUnsignedByte() throws IOException {
    return randFile.readUnsignedByte();
  }
  
  public final char    readChar() throws IOException {
    // A char is always two big-endian bytes, whatever format is set.
    return randFile.readChar();
  }

  public final String  readLine() throws IOException  {
    return randFile.readLine();
  }

  public final String  readUTF() throws IOException  {
    // Uses the modified UTF-8 framing of DataInput, with a 2-byte big-endian length prefix.
    return randFile.readUTF();
  }

  public final void writeBoolean(boolean v) throws IOException{
    randFile.writeBoolean(v);
  }

  public final void writeByte(int v) throws IOException{
    randFile.writeByte(v);
  }

  public final void writeChar(int v) throws IOException{
    randFile.writeChar(v);
  }

  public final void writeBytes(String s) throws IOException{
    randFile.writeBytes(s);
  }

  public final void writeChars(String s) throws IOException{
    randFile.writeChars(s);
  }

  public final void writeUTF(String str) throws IOException{
    randFile.writeUTF(str);
  }
}
