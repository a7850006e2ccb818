/*
 * Checks that BinaryRandomAccessFile writes and reads typed values in whatever BinaryDataFormat is
 * set on it. One helper writes a fixed sequence, closes the file, reopens it read-only with the
 * same format and reads the values back. It then compares the file length with the byte sizes that
 * format implies. A second test writes one int under two byte orders on a single handle and
 * inspects the raw bytes.
 */
package edu.obranex.vis.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import edu.obranex.vis.lang.BinaryDataFormat;

import java.io.File;

import org.junit.Test;

public class BinaryRandomAccessFileTest {

  private static void roundTrip(BinaryDataFormat format) throws Exception {
    File file = File.createTempFile("braf", ".bin");
    file.deleteOnExit();
    BinaryRandomAccessFile out = new BinaryRandomAccessFile(file, "rw");
    out.setBinaryDataFormat(format);
    out.writeShort(-2);
    out.writeInt(-70000);
    out.writeLong(-5L);
    out.writeFloat(1.5f);
    out.writeDouble(-2.25);
    out.writeInts(new int[] {1, -1, Integer.MAX_VALUE}, 3);
    out.writeDoubles(new double[] {0.5, 1e300}, 2);
    // 0xFFFE does not fit a signed short; it is read back as the unsigned value 65534, just as the
    // -1 from the next line comes back as 4294967295.
    out.writeShort(0xFFFE);
    out.writeInt(-1);
    out.writeUTF("name");
    long length = out.length();
    out.close();

    BinaryRandomAccessFile in = new BinaryRandomAccessFile(file, "r");
    in.setBinaryDataFormat(format);
    assertEquals(-2, in.readShort());
    assertEquals(-70000, in.readInt());
    assertEquals(-5L, in.readLong());
    assertEquals(1.5f, in.readFloat(), 0f);
    assertEquals(-2.25, in.readDouble(), 0.0);
    int[] ints = new int[3];
    in.readInts(ints, 3);
    assertArrayEquals(new int[] {1, -1, Integer.MAX_VALUE}, ints);
    double[] doubles = new double[2];
    in.readDoubles(doubles, 2);
    assertArrayEquals(new double[] {0.5, 1e300}, doubles, 0.0);
    assertEquals(0xFFFE, in.readUnsignedShort());
    assertEquals(0xFFFFFFFFL, in.readUnsignedInt());
    assertEquals("name", in.readUTF());
    in.close();
    // With the default format this is 2+4+8+4+8+12+16+2+4+6 = 66 bytes, or 62 when longs take 4;
    // the final 6 counts the 4 characters of name plus a 2-byte length.
    int sizes = 2 + 4 + format.getLongSize() + 4 + 8 + 3 * 4 + 2 * 8 + 2 + 4 + 6;
    assertEquals(sizes, length);
  }

  @Test
  public void typedValuesRoundTripInBothByteOrders() throws Exception {
    roundTrip(new BinaryDataFormat());
    BinaryDataFormat lbf = new BinaryDataFormat();
    lbf.setLBFByteOrder();
    // A 4-byte long makes -5 go through sign extension on read, and it shrinks the expected length
    // by 4.
    lbf.setLongSize(4);
    roundTrip(lbf);
  }

  @Test
  public void byteOrderDecidesTheBytesWritten() throws Exception {
    File file = File.createTempFile("braf", ".bin");
    file.deleteOnExit();
    BinaryRandomAccessFile out = new BinaryRandomAccessFile(file, "rw");
    BinaryDataFormat lbf = new BinaryDataFormat();
    lbf.setLBFByteOrder();
    out.setBinaryDataFormat(lbf);
    out.writeInt(0x01020304);
    // Changing the format between writes affects only later writes; the first int keeps the bytes
    // it was written with.
    out.setBinaryDataFormat(new BinaryDataFormat());
    out.writeInt(0x01020304);
    out.seek(0);
    byte[] bytes = new byte[8];
    out.readFully(bytes);
    out.close();
    // The same value appears least significant byte first, then most significant byte first.
    assertArrayEquals(new byte[] {4, 3, 2, 1, 1, 2, 3, 4}, bytes);
  }
}
