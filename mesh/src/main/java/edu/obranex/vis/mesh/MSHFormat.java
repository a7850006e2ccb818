/*
 * Reads and writes structured meshes as a binary file made of a fixed prelude, one tagged header
 * and one element data block per data set, and a table of header and data offsets that sits after
 * the last data block. The decoder checks the prelude, sets a BinaryDataFormat to the file's byte
 * order and primitive sizes, and reads the offset table. Each data set's header is parsed the
 * first time any method taking its index needs it. The encoder reads the table of an existing file
 * or writes a new prelude. For each mesh it then writes the header, the element data and a
 * rewritten table, and finally repoints the prelude at that table. Both sides keep per-data-set
 * positions and sizes in DataSetHolder. Both sides also compare the file's format with a default
 * BinaryDataFormat to choose between copying raw bytes and converting each field.
 */
package edu.obranex.vis.mesh;

import edu.obranex.vis.io.BinaryRandomAccessFile;
import edu.obranex.vis.lang.BinaryDataFormat;
import edu.obranex.vis.lang.Host;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

/**
 * Reads and writes structured meshes in the MSH layout. The file starts with a 16-byte version tag
 * and a 3-byte byte-order tag ("MBF" or "LBF"). Five 4-byte ints follow with the file's short,
 * int, long, float and double sizes. At byte 39 comes an 8-byte offset to the data-set table. The
 * table is an int count followed by one pair of longs (header offset, data offset) per data set.
 * FIELD_BYTE..FIELD_ULONG are decoder-internal conversion codes and never appear in the file.
 */
public final class MSHFormat extends Format {

    //Field types
    static final int FIELD_BYTE       = 0;
    /**
     * Each code picks a case in the decoder's per-field conversion switch. parseMe maps each
     * FIELD_TYPE type string to one of these codes and stores it per field index.
     */
    static final int FIELD_SHORT      = 1;
    static final int FIELD_USHORT     = 2;
    static final int FIELD_INT        = 3;
    static final int FIELD_UINT       = 4;
    static final int FIELD_FLOAT      = 5;
    static final int FIELD_DOUBLE     = 6;
    static final int FIELD_LONG       = 7;
    static final int FIELD_ULONG      = 8;

    /**
     * The values from 100 up are the header record tags, which the encoder writes.
     */
    static final int FIELD_COUNT         = 100;
    /**
     * Each header record is an int tag, an int record size and a body. For the tags handled below
     * the decoder reads the body by its known layout. For any other tag it skips ahead by the
     * record size.
     */
    static final int FIELD_NAME          = 101;
    static final int FIELD_TYPE          = 102;
    static final int FIELD_SIGNIFICANT_BITS          = 103;

    /**
     * Grid dimension records: the count sizes the name and size arrays, and the product of the
     * sizes gives the element count.
     */
    static final int GD_COUNT            = 200;
    static final int GD_NAME             = 201;
    static final int GD_SIZE             = 202;

    /**
     * Mesh (spatial) dimension records: a count, then one name per dimension.
     */
    static final int MD_COUNT            = 300;
    static final int MD_NAME             = 301;
    static final int MD_SIZE             = 302;

    /**
     * The layout record carries a dimension count that sizes the spacing array. Each spacings
     * record then fills one dimension by index.
     */
    static final int REG_MESH_LAYOUT     = 400;
    static final int REG_MESH_SPACINGS   = 401;

    /**
     * For an irregular mesh each spacings record holds a whole array of doubles for one grid
     * dimension.
     */
    static final int IRREG_MESH_LAYOUT   = 500;
    static final int IRREG_MESH_SPACINGS = 501;

    /**
     * Storage layout records. The normal one has an empty body, and the chunked one holds one int
     * chunk size per grid dimension.
     */
    static final int NORMAL_STORAGE_LAYOUT = 600;
    static final int CHUNKED_STORAGE_LAYOUT  = 700;

    /**
     * Stores a fresh MSHFormatAttributes in the inherited attributes field, which the encoder and
     * decoder do not share: each builds its own.
     */
    public MSHFormat() {

        //...just call super()
        super();

        //...instantiate format attributes
        attributes = new MSHFormatAttributes();

    }

    /**
     * Accepts only a StructuredMesh in the default storage order whose mesh layout is regular or
     * irregular. Any other object type is rejected through the failed cast.
     */
    public boolean canEncode( Object object ) {

        //...declare a new configuration reference
        StructuredMeshAttributes attributes = null;

        //...cast the passed object to structured mesh reference
        edu.obranex.vis.mesh.StructuredMesh sMesh = null;
        // A null object passes the cast, so only an object of another type is turned away here.
        try {
           sMesh = (StructuredMesh) object;
        } catch (ClassCastException e) {
            return false;
        }
                
        //...only encode irregular and regular structured mesh
        attributes = sMesh.getMeshAttributes();
        // Any storage layout without the default order is refused before the mesh layout is even
        // looked at.
        if (!attributes.getStorageLayout().hasDefaultOrder()) return false;
        // Only these two layout classes (or their subclasses) are accepted, because the encoder
        // writes spacing records only for them.
        if (attributes.getMeshLayout() instanceof IrregularMeshLayout ||
                attributes.getMeshLayout() instanceof RegularMeshLayout) 
            return true;
        else
            return false;
        
    }

    /**
     * Returns false for a null file, an empty name, a name the name-based check rejects, or an I/O
     * failure on open or read. Throws only when the file cannot be found. Returns true only when
     * the first 16 bytes equal the version tag.
     */
    public boolean canDecode( File file ) throws FileNotFoundException {
        
        if ( file == null ) return false;
        String name = file.getName();
        if ( name == null || name.length() == 0 ) return false;
        // The name-based test runs first, so the file is opened only for names that pass it.
        if ( !canDecode( name ) ) return false;

        // now check header 
        RandomAccessFile testfile = null;
        try {
          // Opened read-only, so the check never creates or changes the file.
          testfile = new RandomAccessFile(file,"r");
        } catch (FileNotFoundException e) {
          // A missing file is passed on to the caller rather than turned into false.
          throw( e );
        } catch (IOException e) {
          return(false);
        }

        // 16 is the length of the version tag that starts every MSH file.
        byte[] buffer = new byte[16];
        try {
          // A file shorter than 16 bytes leaves zero bytes at the end of the buffer, so the tag
          // comparison below fails and false is returned.
          testfile.read( buffer );
          testfile.close();
        } catch(IOException e) {
            try { testfile.close(); } catch (IOException e1) {};
            testfile = null;
            return( false );
        }
        testfile = null;
        // The bytes are decoded with the platform charset. The tag is plain ASCII, so the
        // comparison only matches when all 16 bytes are those characters.
        String  header = new String( buffer );
        if( header.equals("OBRANEX_MESHV1.1") ) return(true);
        return(false);

    }

    /**
     * Guards every count read from the file before it sizes an array. The count must be
     * non-negative, and count * unitSize bytes must still lie between the file pointer and the end
     * of the file. For example, with 100 bytes left, a table count of 7 at 16 bytes each (two
     * 8-byte longs, 112) is rejected, while 6 (96) passes.
     */
    private static int checkedCount( BinaryRandomAccessFile file, long count, int unitSize ) throws IOException {
        // The remaining bytes are measured from the current file pointer, so the check has to run
        // right after the count is read and before the data it sizes.
        long remaining = file.length() - file.getFilePointer();
        // Both operands are long, so the product cannot overflow for an int unit size and a count
        // that came from an int read.
        if ( count < 0 || count * unitSize > remaining )
            throw new IOException("record size exceeds mesh file length");
        return (int) count;
    }

    /**
     * Each call opens a new encoder on the given file. Whether the file already holds data sets is
     * decided in the encoder's constructor.
     */
    public FormatEncoder createEncoder( File file ) throws FileNotFoundException {
        return( new MSHFormatEncoder( this, file ));
    }

    /**
     * Each call opens a new decoder, which validates the prelude and reads the offset table at
     * once.
     */
    public FormatDecoder createDecoder( File file ) throws FileNotFoundException {
        return( new MSHFormatDecoder( this, file ));
    }

    ///////////////////////////////////////////////////////////////////////////////
    // info class

    private  class DataSetHolder {

      /**
       * File position where this data set's element data begins, which the encoder records as the
       * end of its header.
       */
      long data_offset = 0;
      /**
       * File position of the header's leading length int, where parseMe starts reading.
       */
      long header_offset = 0;
      /**
       * Bytes per element in host layout, taken from ElementAttributes.getSize once the header is
       * parsed.
       */
      int  data_elementsize = 0;
      /**
       * Bytes per element as stored in the file: the sum of each field's size at the file's
       * primitive sizes. For example, an int and a double in a file with 4-byte ints and 8-byte
       * doubles give 12.
       */
      int  file_elementsize = 0;
      /**
       * Product of the grid dimension sizes, and stays 1 when there are no grid dimensions.
       */
      long numElements = 0; 
      /**
       * Set by the FIELD_COUNT record, and bounds the per-field loop in read.
       */
      int numFields = 0;
      StructuredMeshAttributes meshattribs = null;
      ElementAttributes elattribs = null;
      /**
       * One FIELD_ conversion code per field index, filled by the FIELD_TYPE records.
       */
      int[] fields = null;

      DataSetHolder() {};
    }

    ///////////////////////////////////////////////////////////////////////////////
    // decoder

    private class MSHFormatDecoder extends MeshFormatDecoder {

        //...declare attributes
        private HashMap   properties    = null;
        /**
         * Kept open for the decoder's lifetime. All seeks and reads for every data set go through
         * it, so the reads of one decoder share a single file pointer.
         */
        private BinaryRandomAccessFile   reader        = null;

        //...declare thread-specific page buffers
        private ThreadTable threadTable = null;

        private long data_offset = 0;
        private long numElements = 0; 
        /**
         * Number of entries in the offset table, fixed when the decoder is built.
         */
        private int  dataSetCount = 0;
        /**
         * One holder per table entry. Only the offsets are set until that entry's header is
         * parsed.
         */
        private DataSetHolder[] dataSetHolder ;
        /**
         * True once parseMe has finished for that index. A failed parse leaves it false, so a
         * later call tries again.
         */
        private boolean[] readHeader;

        /**
         * Holds the file's byte order and primitive sizes. The reader decodes ints, longs and
         * doubles through it, and read converts field values with it.
         */
        private BinaryDataFormat bformat = null;

        /**
         * Primitive sizes as stored in the prelude, read in this order: short, int, long, float,
         * double.
         */
        private int    shortSize;
        private int    intSize;
        private int    longSize;
        private int    floatSize;
        private int    doubleSize;

        /**
         * When true, read copies file bytes straight into the caller's array with no per-field
         * conversion.
         */
        private boolean file_in_host_format = false;

        //...constructor
        private MSHFormatDecoder( MSHFormat format, File file ) throws FileNotFoundException {

            //...call super
            super( format, new MSHFormatAttributes(), file );
            // Stays zero if any later step throws, though a throw also means no decoder is
            // returned.
            dataSetCount = 0;

            //...initialize attributes
            properties = new HashMap();
            //...first, open the file
            try {
                // A file that exists but cannot be opened is reported as FileNotFoundException
                // with just the file name.
                reader = new BinaryRandomAccessFile(file,"r");
            } catch (FileNotFoundException e) {
                throw e;
            } catch (IOException e) {
                throw new FileNotFoundException(file.getName());
            }
  
            // create a new format 
            bformat = new BinaryDataFormat();
            // Attached before the prelude is read so the reader already has a format object. Its
            // sizes and order are set once the byte-order tag is known.
            reader.setBinaryDataFormat( bformat );

               // 3 bytes for the byte-order tag, 16 for the version tag.
               byte[] buffer = new byte[3];
               // The version tag is read first, then the byte-order tag, matching the order in
               // which the encoder writes them.
               byte[] buffer2 = new byte[16];
  
               // A failed read closes the file before refusing it, so the decoder never leaves an
               // open handle behind.
               try{ reader.read(buffer2); } catch(IOException e) {
                    try { reader.close(); } catch (IOException e1) {};
                    throw new IllegalArgumentException("incompatible file on decoder creation");
               }
               String versionTag = new String( buffer2 );
               buffer2 = null;
               // A file with any other tag is refused and its handle released.
               if( !versionTag.equals("OBRANEX_MESHV1.1") ) {
                   buffer = null;
                   try { reader.close(); } catch (IOException e) {};
                   reader = null;
                   properties = null;
                   throw new IllegalArgumentException("incompatible file on decoder creation");
               }

               // now determine whther the data is bid endian or little endian

               try {
                 // The byte-order tag decides how every later multi-byte value is decoded,
                 // including the five size ints that follow it.
                 reader.read(buffer);
                 String byteorder = new String( buffer );
                 // The MBF and LBF branches differ only in the byte order they set.
                 if(  byteorder.equals("MBF"))  {
                     bformat.setMBFByteOrder();
                     // The five size ints in the prelude are always written as 4-byte ints. The
                     // int size is therefore fixed at 4 to read them, before the file's own int
                     // size is known.
                     bformat.setIntSize( 4 );
                     reader.setBinaryDataFormat( bformat );
                     // Read in the prelude's order. After the five reads the file pointer is at
                     // the table offset.
                     shortSize  = reader.readInt();
                     intSize    = reader.readInt();
                     longSize   = reader.readInt();
                     floatSize  = reader.readInt();
                     doubleSize = reader.readInt();
                     // From here on every value is decoded with the file's own sizes, including
                     // the table offset that follows.
                     bformat.setShortSize( shortSize );
                     bformat.setIntSize( intSize );
                     bformat.setLongSize( longSize );
                     bformat.setFloatSize( floatSize );
                     bformat.setDoubleSize( doubleSize );
                     reader.setBinaryDataFormat( bformat );
                 } else if(byteorder.equals("LBF")) {
                     bformat.setLBFByteOrder();
                     bformat.setIntSize( 4 );
                     reader.setBinaryDataFormat( bformat );
                     shortSize  = reader.readInt();
                     intSize    = reader.readInt();
                     longSize   = reader.readInt();
                     floatSize  = reader.readInt();
                     doubleSize = reader.readInt();
                     bformat.setShortSize( shortSize );
                     bformat.setIntSize( intSize );
                     bformat.setLongSize( longSize );
                     bformat.setFloatSize( floatSize );
                     bformat.setDoubleSize( doubleSize );
                     reader.setBinaryDataFormat( bformat );
                 } else {
                     // An unknown order tag refuses the file, and the reader and map are dropped.
                     byteorder = null; 
                     buffer = null;
                     try{ reader.close(); } catch (IOException e) {};
                     reader = null;
                     properties = null;
                     throw new IllegalArgumentException("incompatible file on decoder creation");
                  }
               } catch (IOException e) {
                 // An I/O failure anywhere in the size reads also refuses the file.
                 try { reader.close(); } catch (IOException e1) {};
                 throw new IllegalArgumentException("incompatible file on decoder creation");
               }

               // test for file on host format

               BinaryDataFormat thost = new BinaryDataFormat();
               // A default BinaryDataFormat is used as the host format. The direct-copy path in
               // read is chosen only when the file's order and all five sizes equal it.
               if( thost.equals( bformat ) ) {
                 file_in_host_format = true;
               } else {
                 file_in_host_format = false;
               }

               thost = null;

               buffer = null;

            //...now read the table of data set offsets
            try {
                // This long sits at byte 39, right after the five size ints.
                long offset = reader.readLong();
                // The table may sit anywhere after the data, so the reader jumps to it rather than
                // reading on.
                reader.seek(offset);
                // Each table entry is two of the file's longs. The count is checked against the
                // bytes left before the arrays are sized.
                dataSetCount = checkedCount( reader, reader.readInt(), 2*bformat.getLongSize() );
                // Both arrays hold one slot per table entry, and each holder is filled in the loop
                // below.
                dataSetHolder = new  DataSetHolder[dataSetCount];
                readHeader = new boolean[dataSetCount];
                for(int nn = 0; nn <dataSetCount;++nn ) {

                  dataSetHolder[nn] = new DataSetHolder();
                  // Each entry is a header offset followed by a data offset, both read at the
                  // file's long size.
                  dataSetHolder[nn].header_offset = reader.readLong();
                  dataSetHolder[nn].data_offset   = reader.readLong(); 
                  ;
                  // Marks the header unparsed so that the first indexed call runs parseMe for it.
                  readHeader[nn] = false;

                }
            } catch(Exception e) {
                // A table that cannot be read refuses the file, and the reader is closed.
                try { reader.close(); } catch (IOException e1) {};
                throw new IllegalArgumentException("incompatible file on decoder creation");
            }
            //...next, initialize the thread table
            threadTable = new ThreadTable();

        }

        /**
         * Releases the file handle if the decoder is collected while it is still open.
         */
        protected void finalize() {

            //...close the reader and clear attributes
            if ( reader != null ) try { reader.close(); } catch (IOException e) {};
            // The thread table is cleared as well, so per-thread page buffers do not outlive the
            // decoder.
            properties = null;
            reader     = null;

            //...clear the thread table and allocated arrays
            if ( threadTable != null ) {
                threadTable.clear();
                threadTable   = null;
            }

            //...call super
            super.finalize();

        }

        /**
         * Answers from the table alone, so no header is parsed.
         */
        public int getDataSetCount() {
                return( dataSetCount );
        }

        /**
         * Parses the header for the index if needed, but the same map is returned for every index.
         */
        public HashMap getProperties( int index ) {

          	
      // An index outside the table throws ArrayIndexOutOfBoundsException here, before any file
      // access.
      if(!readHeader[index]) this.parseMe(index);    
      return( properties );
      
        }

        /**
         * The count is the product of the grid sizes. For example, grid sizes 100, 200 and 3 give
         * 60000.
         */
        public long getElementCount( int index ) {
          if(!readHeader[index]) this.parseMe(index); 
                return( dataSetHolder[index].numElements );
        }
        /**
         * Built from the FIELD_ records when the header is parsed.
         */
        public ElementAttributes getElementAttributes( int index) {
          if(!readHeader[index]) this.parseMe(index); 
          return( dataSetHolder[index].elattribs );
        }

        /**
         * Returns the StructuredMeshAttributes built from the grid and mesh dimension records,
         * with the layout chosen by the header.
         */
        public MeshAttributes getMeshAttributes( int index ) {
          if(!readHeader[index]) this.parseMe(index); 
          return( dataSetHolder[index].meshattribs );
        }

        // read elements into a preallocated byte array		  
        public void read( int index, long origin, int count, byte[] dest_array ) throws IOException, EOFException {


          // The header must be parsed first, because the data offset alone does not give the
          // element size or field codes.
          if(!readHeader[index]) this.parseMe(index); 
          // Elements are stored back to back, so element origin starts origin element-widths after
          // the data offset. For example, data at 1000 with 12-byte elements and origin 10 gives
          // 1120.
          long fileoffset = dataSetHolder[index].data_offset + origin*dataSetHolder[index].file_elementsize; 
          // The seek is repeated on every call because the reader's file pointer is shared with
          // header parsing and other reads.
          reader.seek( fileoffset );

          // Byte count at the file's element size. In the direct-copy branch this is also how many
          // bytes go into dest_array.
          int size = count*dataSetHolder[index].file_elementsize;
          
          // When the file's format differs from the host's, the block is read whole and each field
          // is converted one by one.
          if( !file_in_host_format) {
            
            int  src_offset = 0;
            int  dst_offset = 0;

            // A new buffer is allocated on each call and sized to the exact file bytes for count
            // elements.
            byte[] filearray = new byte[size];

            // Throws EOFException if the file ends before size bytes. In that case dest_array is
            // left unchanged.
            reader.readFully( filearray, 0, size );

            // Elements are walked in order and each element's fields in index order. The source
            // offset uses the file's sizes and the destination offset uses host sizes, so the two
            // move apart when the sizes differ.
            for( int nn=0; nn < count; ++nn) {
              for( int cc=0; cc < dataSetHolder[index].numFields; ++cc) {

                // A code with no case below moves neither offset.
                switch( dataSetHolder[index].fields[cc]) {

                  // A byte needs neither byte-order nor size conversion, so it is copied as it is.
                  case FIELD_BYTE:
                      dest_array[dst_offset++] = filearray[src_offset++];
                      break;

                  // The value is decoded with the file's order and short size, then written at the
                  // host's storage size for the type. The two offsets therefore advance by
                  // different amounts when the file's short size differs from the host's.
                  case FIELD_SHORT:
                      short shorttmp = bformat.shortValue(filearray, src_offset);
                      src_offset += bformat.getShortSize();
                      Host.copyShort( shorttmp, dest_array, dst_offset);
                      dst_offset += Host.getStorageSize( 1 );
                      break;

                  // The unsigned short is widened to int so its full range survives before it is
                  // written back in host form.
                  case FIELD_USHORT:
                      int ushorttmp = bformat.unsignedShortValue( filearray, src_offset);
                      src_offset += bformat.getShortSize();
                      Host.copyUnsignedShort( ushorttmp, dest_array, dst_offset);
                      dst_offset += Host.getStorageSize( 1 );
                      break;

                  // Reads at the file's int size, so a file with wider or narrower ints still
                  // yields one host int per field.
                  case FIELD_INT:
                      int inttmp = bformat.intValue( filearray, src_offset);
                      src_offset += bformat.getIntSize();
                      Host.copyInt( inttmp, dest_array, dst_offset);
                      dst_offset += Host.getStorageSize( 2 );
                      break;

                  // The unsigned int is held in a long so values above the signed int range stay
                  // exact.
                  case FIELD_UINT:
                      long uinttmp = bformat.unsignedIntValue( filearray, src_offset);
                      src_offset += bformat.getIntSize();
                      Host.copyUnsignedInt( uinttmp, dest_array, dst_offset);
                      dst_offset += Host.getStorageSize( 2 );
                      break;

                  // Floats and doubles are decoded by the file's sizes and order, then written at
                  // the host's storage size.
                  case FIELD_FLOAT:
                      float ftmp = bformat.floatValue( filearray, src_offset);
                      src_offset += bformat.getFloatSize();
                      Host.copyFloat( ftmp, dest_array, dst_offset);
                      dst_offset += Host.getStorageSize( 5 );
                      break;

                  case FIELD_DOUBLE:
                      double dtmp = bformat.doubleValue( filearray, src_offset);
                      src_offset += bformat.getDoubleSize();
                      Host.copyDouble( dtmp, dest_array, dst_offset);
                      dst_offset += Host.getStorageSize( 6 );
                      break;

                  // Signed longs go through a long, read at the file's long size.
                  case FIELD_LONG:
                      long ltmp = bformat.longValue( filearray, src_offset);
                      src_offset += bformat.getLongSize();
                      Host.copyLong( ltmp, dest_array, dst_offset);
                      dst_offset += Host.getStorageSize( 3 );
                      break;

                  // Unsigned longs are carried in a Java long, so the value goes through unchanged
                  // rather than as a wider number.
                  case FIELD_ULONG:
                      long ultmp = bformat.unsignedLongValue( filearray, src_offset);
                      src_offset += bformat.getLongSize();
                      Host.copyUnsignedLong( ultmp, dest_array, dst_offset);
                      dst_offset += Host.getStorageSize( 3 );
                      break;

                }
              }
            }
            filearray = null;
            
          } else {
            // In host format the file bytes are already in the caller's layout, so dest_array must
            // have room for count times the file element size.
            reader.readFully( dest_array, 0, size );
          }
        }

        // -----------------------------------------------------------------
        // utility functions

  private void parseMe( int index ) {              

	// Per-header scratch state. The arrays become the attribute objects once the records have been
	// read.
	int header_size; 
        int  value;
        int  idx;
        double doubleVal;


        int dsize = 0;
        int dim_fields = 0;
        int numdim = 0;
        int spatialdim = 0;

        // Each array starts with one slot and is replaced when its count record arrives. An
        // indexed record read before its count can only fill slot 0; other indexes throw and are
        // reported as a bad header.
        String[] field_name = new String[1];
        int[] field_type = new int[1];
        int[] significant_bits = new int[1];

        String[] grid_name = new String[1];
        int[] grid_size = new int[1];

        String[] spatial_name = new String[1];

        double[] regular_spacings = new double[1];
        double[][] irregular_spacings = new double[1][1];

        // Without a layout record, the regular layout is assumed.
        int mesh_layout_set = REG_MESH_LAYOUT;

        // Without a storage record, normal storage is assumed.
        int storage_layout = NORMAL_STORAGE_LAYOUT;
        int[] storage_spacings = new int[1];


	double dt = 0;

        // Any exception in the parse, including an out-of-range index or a failed count check, is
        // reported as IllegalArgumentException.
        try {
               int data_elementsize = 0;
       		// Headers can be parsed in any order, since each starts at its own stored offset.
       		reader.seek( dataSetHolder[index].header_offset );
       		// The length includes its own leading int, since the encoder stores header end minus
       		// header start.
       		header_size = reader.readInt();
       		for(;;) {
        	  // The loop stops once the pointer is at least header_size bytes past the header
        	  // start. A record that started before that point is still read in full.
        	  if(  ( reader.getFilePointer() - dataSetHolder[index].header_offset ) >= header_size ) break;
        	    // The tag picks the record body layout.
        	    value = reader.readInt();
  		    switch( value ) {
  		    // --------------------------------------------------------------------------
  		    // mesh fields
  		    case FIELD_COUNT:
  			// Known records skip their size int and read their body by a fixed layout.
  			reader.readInt(); // record size
  			// The unit of 1 only checks that at least that many bytes remain, which keeps a
  			// corrupt count from sizing a huge array.
  			dim_fields = checkedCount( reader, reader.readInt(), 1 );
  			field_name = new String[dim_fields];
  			field_type = new int[dim_fields];
                        significant_bits = new int[dim_fields];
                        // The conversion codes are kept in the holder because read needs them long
                        // after this parse.
                        dataSetHolder[index].fields = new int[dim_fields];
                        dataSetHolder[index].numFields = dim_fields;
  			break;
  		     case FIELD_NAME:
                        reader.readInt(); // record size
        		// The field index selects the slot, so records for different fields may come in
        		// any order.
        		idx        = reader.readInt();
        		// The name length is checked against the remaining file before its buffer is
        		// allocated.
        		dsize      = checkedCount( reader, reader.readInt(), 1 );
        		byte[] buffer = new byte[dsize];
        		reader.readFully( buffer );
        		// Decoded with the platform charset.
        		field_name[idx] = new String( buffer );
        		buffer = null;
        		break;
     		    case FIELD_TYPE:
        		reader.readInt(); // record size
        		idx = reader.readInt();
        		dsize = checkedCount( reader, reader.readInt(), 1 );
        		byte[] buffer2 = new byte[dsize];
        		reader.readFully( buffer2 );
        		String var_type = new String( buffer2 );
 			// Each known type string sets the attribute type, the conversion code and the field's
 			// file size. For example, "unsigned short" in a file with 2-byte shorts adds 2 to the
 			// element size.
 			if( var_type.equals("short") ) {
				field_type[idx] = FieldAttributes.SHORT_TYPE;
                                dataSetHolder[index].fields[idx] = FIELD_SHORT;
                                data_elementsize += bformat.getShortSize();
			} else if( var_type.equals("unsigned short") ) {
				field_type[idx] = FieldAttributes.USHORT_TYPE;
                                dataSetHolder[index].fields[idx] = FIELD_USHORT;
                                data_elementsize += bformat.getShortSize();
			} else if( var_type.equals("int") ) {
				field_type[idx] = FieldAttributes.INT_TYPE;
                                dataSetHolder[index].fields[idx] = FIELD_INT;
                                data_elementsize += bformat.getIntSize();
			} else if( var_type.equals("unsigned int") ) {
				field_type[idx] = FieldAttributes.UINT_TYPE;
                                dataSetHolder[index].fields[idx] = FIELD_UINT;
                                data_elementsize += bformat.getIntSize();
			} else if( var_type.equals("long") ) {
				field_type[idx] = FieldAttributes.LONG_TYPE;
                                dataSetHolder[index].fields[idx] = FIELD_LONG;
                                data_elementsize += bformat.getLongSize();
			} else if( var_type.equals("unsigned long") ) {
				field_type[idx] = FieldAttributes.ULONG_TYPE;
                                dataSetHolder[index].fields[idx] = FIELD_ULONG;
                                data_elementsize += bformat.getLongSize();
			} else if( var_type.equals("byte") ) {
				field_type[idx] = FieldAttributes.BYTE_TYPE;
                                dataSetHolder[index].fields[idx] = FIELD_BYTE;
                                // A byte field always takes one file byte, whatever sizes the
                                // prelude gives.
                                data_elementsize += 1;
			} else if( var_type.equals("double") ) {
				field_type[idx] = FieldAttributes.DOUBLE_TYPE;
                                dataSetHolder[index].fields[idx] = FIELD_DOUBLE;
                                data_elementsize += bformat.getDoubleSize();
			} else if( var_type.equals("float") ) {
				field_type[idx] = FieldAttributes.FLOAT_TYPE;
                                dataSetHolder[index].fields[idx] = FIELD_FLOAT;
                                data_elementsize += bformat.getFloatSize();
			}

                        // A type string that matches none of the branches changes neither the type
                        // nor the element size.
                        buffer2 = null;
        		break;

                    case FIELD_SIGNIFICANT_BITS:
        		reader.readInt(); // record size
			idx = reader.readInt();
       			// Stored per field. Only non-floating fields pass it on to FieldAttributes below.
       			significant_bits[idx] = reader.readInt();
        		break;

  		    // --------------------------------------------------------------------------
  		    // mesh grid
  		    case GD_COUNT:
       			reader.readInt(); // record size
                        // The grid count sizes both the name and size arrays, and it also sets how
                        // many grid sizes are multiplied into the element count.
                        numdim = checkedCount( reader, reader.readInt(), 1 );
			grid_name = new String[numdim];
			grid_size = new int[numdim];
                        break;
  		    case GD_NAME:
       			reader.readInt(); // record size			
       			// Grid names are placed by index, like the field names.
       			idx = reader.readInt();
       			dsize = checkedCount( reader, reader.readInt(), 1 );
       			byte[] buffer3 = new byte[dsize];
       			reader.readFully( buffer3 );
       			grid_name[idx] = new String( buffer3 );
       			buffer3 = null;
        		break;
     		    case GD_SIZE:
			reader.readInt(); // record size
			idx = reader.readInt();
			// The size is stored as read. The element count is formed only after all records are
			// read.
			grid_size[idx] = reader.readInt();
        		break;

  		    // --------------------------------------------------------------------------
  		    case MD_COUNT:
			reader.readInt(); // read recordsize
       			// The spatial dimension count sizes the names array, which then becomes the
       			// MeshDimensionAttributes.
       			spatialdim = checkedCount( reader, reader.readInt(), 1 );
			spatial_name = new String[spatialdim];
        		break;
      		    case MD_NAME:
       			reader.readInt(); // record size
			idx = reader.readInt();
			dsize = checkedCount( reader, reader.readInt(), 1 );
       			byte[] buffer4 = new byte[dsize];
       			reader.readFully( buffer4 );
			spatial_name[idx] = new String( buffer4 );
       			buffer4 = null;
        		break;

  		    // --------------------------------------------------------------------------
  		    // mesh spacings --> this is where it gets tricky
  		    case REG_MESH_LAYOUT:
       			reader.readInt(); // record size (==4)
			// The count sizes the regular spacing array, and each later REG_MESH_SPACINGS record
			// fills one slot.
			value = checkedCount( reader, reader.readInt(), 1 );
			regular_spacings = new double[value];
			mesh_layout_set  = REG_MESH_LAYOUT;
        		break;
        	    case REG_MESH_SPACINGS:
       			reader.readInt(); // record size (== 12)
			// Body is a dimension index followed by one double at the file's double size.
			value  = reader.readInt(); // mesh dim # 
			dt     =  reader.readDouble();
			regular_spacings[value] = dt;
        		break;

	            case IRREG_MESH_LAYOUT:
       			reader.readInt(); // record size (==4)
			// Each dimension gets a one-slot placeholder that is replaced when its spacings record
			// arrives.
			value = checkedCount( reader, reader.readInt(), 1 );
			irregular_spacings = new double[value][1];
			mesh_layout_set = IRREG_MESH_LAYOUT;
        		break;
	            case IRREG_MESH_SPACINGS:
			// The record size is the index int plus 8 bytes per spacing. For example, 36 gives
			// (36-4)/8 = 4 spacings.
			int recordsize = checkedCount( reader, reader.readInt(), 1 );
			value = reader.readInt();			
			// The array is sized from the record size, so dimensions may hold different numbers of
			// spacings.
			irregular_spacings[value] = new double[(recordsize-4)/8];
			for(int ff = 0; ff < ((recordsize-4)/8); ++ff ) {
				doubleVal = reader.readDouble();
                                irregular_spacings[value][ff] = doubleVal;
			} 
        		break;

                    // -----------------------------------------------------------------------------------
                    case NORMAL_STORAGE_LAYOUT:
                        // The normal storage record has an empty body, so only its size int is
                        // read.
                        reader.readInt(); // record size (==0)
                        storage_layout = NORMAL_STORAGE_LAYOUT;
                        break;

                    case CHUNKED_STORAGE_LAYOUT:
                        // 4 times # numdims
			recordsize = checkedCount( reader, reader.readInt(), 1 );
                        // Four bytes per chunk size. For example, a record size of 12 gives three
                        // chunk sizes.
                        storage_spacings = new int[recordsize/4];  
			for(int ff = 0; ff < (recordsize/4); ++ff ) {
				storage_spacings[ff] = reader.readInt();
			}
                        storage_layout = CHUNKED_STORAGE_LAYOUT;
                        break; 



		    // --------------------------------------------------------------------------
  		    default:
			// Unknown tags are skipped by their record size, so a header may hold record kinds
			// this decoder does not read.
			int recsize  = checkedCount( reader, reader.readInt(), 1 ); // record size
			long recpntr = reader.getFilePointer();
			// The skip starts just after the size int, because the record size counts only the
			// body.
			reader.seek( recsize + recpntr);
        		break;
   		    }
  		}

                // One FieldAttributes per field, in index order, so the attribute order matches
                // the order the conversion codes are applied in read.
                FieldAttributes[] fa = new FieldAttributes[dim_fields];
                for( int ff = 0; ff < dim_fields; ++ff ) {
                    // Float and double fields are built without significant bits, and every other
                    // type carries the value read for it.
                    if( field_type[ff] == FieldAttributes.FLOAT_TYPE || field_type[ff] == FieldAttributes.DOUBLE_TYPE) {
                      fa[ff] = new FieldAttributes( field_name[ff], field_type[ff]);
                    } else {
                      fa[ff] = new FieldAttributes( field_name[ff], field_type[ff], significant_bits[ff] );
                    }
                }

                // The product starts at 1 and is formed in long, so a large grid does not overflow
                // int.
                long num_elements = 1;
                GridDimensionAttributes[] gda = new GridDimensionAttributes[numdim];
                for( int gg = 0; gg < numdim; ++ gg ) {
                    gda[gg] = new GridDimensionAttributes( grid_name[gg], grid_size[gg] );
                    // For example, sizes 512, 512 and 512 give 134217728 elements.
                    num_elements *= (long) grid_size[gg];
                }
                // Stored for getElementCount, and does not depend on the file element size.
                dataSetHolder[index].numElements = num_elements;

                MeshDimensionAttributes[] mda = new MeshDimensionAttributes[ spatialdim ];
                for( int gg = 0; gg < spatialdim; ++ gg ) {
                    mda[gg] = new MeshDimensionAttributes( spatial_name[gg] );
                }

                // build the element and mesh attributes
                dataSetHolder[index].elattribs  = new ElementAttributes( fa );
                // Host size, used by callers to size destination arrays.
                dataSetHolder[index].data_elementsize = dataSetHolder[index].elattribs.getSize();
                // File size summed from the FIELD_TYPE records. read uses it for offsets and byte
                // counts.
                dataSetHolder[index].file_elementsize = data_elementsize;

                // Mesh attributes get only dimensions here. The layout objects below are built
                // against them.
                dataSetHolder[index].meshattribs = new StructuredMeshAttributes( mda, gda);

                // Spacings go through a RegularMeshLayout built on the new mesh attributes, one
                // grid dimension at a time.
                if( mesh_layout_set == REG_MESH_LAYOUT ) {
                  RegularMeshLayout regular_layout;
                  regular_layout = new RegularMeshLayout( dataSetHolder[index].meshattribs );
                  // A dimension of one site was written with spacing 0: it keeps the default.
                  for( int gg = 0; gg < numdim; ++gg )
                    if( regular_spacings[gg] != 0.0 ) regular_layout.setSpacing( gg, regular_spacings[gg] );
                } else if( mesh_layout_set == IRREG_MESH_LAYOUT ) {
                  // The per-dimension spacing arrays are flattened in dimension order. For
                  // example, lengths 3 and 4 give a 7-value array whose last 4 values belong to
                  // dimension 1.
                  int sz=0;
                  for( int ff = 0; ff < irregular_spacings.length; ++ff) sz += irregular_spacings[ff].length;
                  double[] tmp = new double[sz];
                  int offst = 0;
                  for( int ff = 0; ff < irregular_spacings.length; ++ff) {
                    for( int xx = 0; xx < irregular_spacings[ff].length; ++xx) {
                      tmp[offst++] = irregular_spacings[ff][xx];
                    }
                  }
                  // The flattened spacings and the mesh attributes are handed to the
                  // IrregularMeshLayout constructor together.
                  IrregularMeshLayout irregular_layout = new IrregularMeshLayout(dataSetHolder[index].meshattribs,tmp);
                  irregular_layout = null;
                  tmp = null;
                }

                // Chunked storage is set on the mesh attributes with the chunk sizes read from its
                // record.
                if(storage_layout == CHUNKED_STORAGE_LAYOUT){
                    StorageLayout sl = new ChunkedStorageLayout( dataSetHolder[index].meshattribs, storage_spacings );
                    dataSetHolder[index].meshattribs.setStorageLayout(sl);
                } else if( storage_layout == NORMAL_STORAGE_LAYOUT ) {
                    // Normal storage builds a StorageLayout on the mesh attributes.
                    StorageLayout sl = new StorageLayout( dataSetHolder[index].meshattribs );
                } else 
		    throw new IllegalArgumentException("Don't know how to handle the Storage Layout specified\n");

                mda = null;
                grid_name = null;
                grid_size = null;
                field_name = null;
                field_type = null;
                significant_bits = null;

            } catch (Exception e) {
              // A header that cannot be parsed refuses the data set, and it stays unread.
              throw new IllegalArgumentException("incompatible data set header on MSH decoder: " + e);
            }
            // Marked only after every step succeeded, so the getters and read never see a
            // half-built holder.
            readHeader[index] = true;

      }
    };

    /////////////////////////////////////////////////////////////////////////////////////////
    // writer 
    private class MSHFormatEncoder extends MeshFormatEncoder {


         /**
          * Opened read-write, which keeps an existing file's contents, so new data sets are
          * appended after the old ones.
          */
         private BinaryRandomAccessFile  writer          = null;
         private ThreadTable threadTable = null;
         /**
          * Data sets already in the file. It decides whether encodeMSH writes a prelude or reads
          * the existing table, and it grows by one per encoded mesh.
          */
         private int  dataSetCount = 0;

         /**
          * The file's byte order and sizes for an existing file, or a default format for a new
          * one.
          */
         private BinaryDataFormat bformat = null;

         private int    shortSize;
         private int    intSize;
         private int    longSize;
         private int    floatSize;
         private int    doubleSize;

         /**
          * Chooses between copying host bytes directly and converting each field when element data
          * is written.
          */
         private boolean file_in_host_format = false;

        /**
         * Filled from the existing table when an existing file is opened.
         */
        private DataSetHolder[] dataSetHolder;
        private boolean[] readHeader;


         private MSHFormatEncoder( MSHFormat format, File file ) throws FileNotFoundException {

             //...call super
             super( format, new MSHFormatAttributes(), file );

             try {
               // A file with content is treated as an existing MSH file and checked. A missing or
               // empty file gets a fresh prelude on the first encode.
               if( file.exists() && file.length() > 0 ) {
                     // Read-write mode opens the file without truncating it.
                     writer = new BinaryRandomAccessFile(file,"rw");
                     bformat = new BinaryDataFormat();
                     // The tag check matches the decoder's, so only MSH files are appended to.
                     byte[] buffer2 = new byte[16];

                     try{ writer.read(buffer2); } catch(IOException e) {
                          try { writer.close(); } catch (IOException e1) {};
                          throw new IllegalArgumentException("incompatible file on decoder creation");
                     }
                     String versionTag = new String( buffer2 );
                     buffer2 = null;
                     // A file with another tag is closed and refused instead of being overwritten.
                     if( !versionTag.equals("OBRANEX_MESHV1.1") ) {

                         try { writer.close(); } catch (IOException e) {};
                         writer = null;
                         throw new IllegalArgumentException("incompatible file on decoder creation");
                     }

                     // now determine whther the data is bid or little endian
                     byte[] buf2 = new byte[3];

                     try {
                       // The order tag sets how the existing sizes and table are read and how new
                       // data is encoded.
                       writer.read( buf2 );
                     } catch (IOException e) {
                       try { writer.close(); } catch (IOException e1) {};
                       throw new IllegalArgumentException("incompatible file on decoder creation");
                     }

                     String byteorder = new String( buf2 );
                     // Same steps as the decoder: read the five size ints at 4 bytes, then switch
                     // to the file's own sizes.
                     if(  byteorder.equals("MBF"))  {
                         bformat.setMBFByteOrder();
                         bformat.setIntSize( 4 );
                         writer.setBinaryDataFormat( bformat );
                         shortSize  = writer.readInt();
                         intSize    = writer.readInt();
                         longSize   = writer.readInt();
                         floatSize  = writer.readInt();
                         doubleSize = writer.readInt();
                         bformat.setShortSize( shortSize );
                         bformat.setIntSize( intSize );
                         bformat.setLongSize( longSize );
                         bformat.setFloatSize( floatSize );
                         bformat.setDoubleSize( doubleSize );
                         writer.setBinaryDataFormat( bformat );
                     } else if(byteorder.equals("LBF")) {
                         bformat.setLBFByteOrder();
                         bformat.setIntSize( 4 );
                         writer.setBinaryDataFormat( bformat );
                         shortSize  = writer.readInt();
                         intSize    = writer.readInt();
                         longSize   = writer.readInt();
                         floatSize  = writer.readInt();
                         doubleSize = writer.readInt();
                         bformat.setShortSize( shortSize );
                         bformat.setIntSize( intSize );
                         bformat.setLongSize( longSize );
                         bformat.setFloatSize( floatSize );
                         bformat.setDoubleSize( doubleSize );
                         writer.setBinaryDataFormat( bformat );
                     } else {
                         byteorder = null;
                         buffer2 = null;
                         try{ writer.close(); } catch (IOException e) {};
                         writer = null;
                         throw new IllegalArgumentException("incompatible file on decoder creation");
                       }
                  // test for file on host format

                  BinaryDataFormat thost = new BinaryDataFormat();
                  // Compares the file's format with the default format, as in the decoder.
                  if( thost.equals( bformat ) ) {
                       file_in_host_format = true;
                  } else {
                       file_in_host_format = false;
                  }

                  thost = null;

                  buf2 = null;

                  //...now read the table of data set offsets
                  try {
                      // Table offset at byte 39.
                      long offset = writer.readLong();
                      // The existing table is located and read here so that its entries can be
                      // checked.
                      writer.seek(offset);
                      // Each table entry is two of the file's longs.
                      dataSetCount = checkedCount( writer, writer.readInt(), 2*bformat.getLongSize() );
                      // Sized from the checked count, with one pair of offsets per existing data
                      // set.
                      dataSetHolder = new DataSetHolder[dataSetCount];
                      readHeader = new boolean[dataSetCount];
                      for(int nn = 0; nn <dataSetCount;++nn ) {

                        dataSetHolder[nn] = new DataSetHolder();
                        // Entries hold header offset then data offset.
                        dataSetHolder[nn].header_offset = writer.readLong();
                        dataSetHolder[nn].data_offset   = writer.readLong();
                        readHeader[nn] = false;
                      }
                  } catch(Exception e) {
                      // A table that cannot be read refuses the file rather than write a new
                      // prelude in the middle of it.
                      try { writer.close(); } catch (IOException e1) {};
                      throw new IllegalArgumentException("incompatible file on decoder creation");
                  }

               } else {

                    // A new file uses the default format, so its data is written without
                    // conversion.
                    writer = new BinaryRandomAccessFile(file,"rw");
                    bformat = new BinaryDataFormat();
                    dataSetCount = 0;

                    // With a default format, file and host layout are the same by construction.
                    file_in_host_format = true;
               }
            } catch (FileNotFoundException e) {
                // A missing file that cannot be created is passed to the caller.
                throw e;
            } catch (IOException e) {
                if (writer != null) try { writer.close(); } catch (IOException e1) {};
                // Other I/O failures close any open handle and are reported as
                // FileNotFoundException with the file name.
                throw new FileNotFoundException(file.getName());
            }

            //...next, initialize the thread table
            threadTable = new ThreadTable();

     }

     protected void finalize() {

            //...close writers to unlock output stream
            try {
                // Closing releases the file if endEncode was never called.
                writer.close();
            } catch (IOException e) {}

            //...clear attributes
            bformat = null;
            writer  = null;

            //...clear the thread table and allocated arrays
            if ( threadTable != null ) {
                threadTable.clear();
                threadTable       = null;
            }

            //...call super
            super.finalize();

     }

         /**
          * Counts data sets in the file, including those encoded by this encoder.
          */
         public int getDataSetCount() {
         return( dataSetCount );
     }


     public void encode( Object data ) throws IOException {

            //...first, validate the passed data object
            if ( !format.canEncode( data ) )
                throw new IllegalArgumentException("cannot encode object of this type on MSH format encoder");

            // The cast cannot fail, since canEncode accepted only a StructuredMesh.
            StructuredMesh mesh = (StructuredMesh)data;

            try{
              // Each call appends one data set and leaves the file with a complete table.
              this.encodeMSH( mesh );
              mesh = null;  
            } catch(IOException e) {
                mesh = null;
                // The writer is closed on failure, so this encoder cannot be used for further data
                // sets.
                writer.close(); 
                throw( e );
            }    

    }

        /**
         * Only closes the file, because each encode already finishes its table and the offset at
         * byte 39.
         */
        public void endEncode() {

      
            try {
                // Close errors are ignored.
                writer.close();
            } catch (IOException e) {}

        }


    /**
     * Writes one data set: its header, its element data, then the rewritten table. The table
     * offset at byte 39 is updated last.
     */
    private void encodeMSH( StructuredMesh sMesh ) throws IOException {

         String value;

  
         // File position of the new header's length int, which goes into the table as this data
         // set's header offset.
         long record_start = 0;
         long table_offset = 0; // this is set when the table is read in or written out
         // Holds the existing table's offset pairs. It stays a one-slot placeholder when no data
         // set is present.
         long[] table_values = new long[1];

         // All three attribute sets are taken from the mesh up front: layout and dimensions for
         // the header, fields for conversion, cache for the data pages.
         StructuredMeshAttributes attributes = sMesh.getMeshAttributes();
         ElementAttributes element_attributes = sMesh.getElementAttributes();
         CacheAttributes cachettrib = sMesh.getCacheAttributes();

         // Appending: the offset at byte 39 leads to the current table, whose entries are held in
         // memory before they are overwritten.
         if( dataSetCount != 0 ) {
           // 39 = 16 (version tag) + 3 (order tag) + 5 × 4 (size ints), which is where the table
           // offset lives.
           writer.seek(16+3+20); 
           // Read with the file's long size, the same size that wrote it.
           table_offset = writer.readLong();
           writer.seek( table_offset );

           // The count is checked against the remaining bytes, as in the decoder.
           int ntt = checkedCount( writer, writer.readInt(), 2*bformat.getLongSize() );
           // Two longs per data set, read in table order.
           table_values = new long[2*ntt];
           for( int ff = 0; ff < table_values.length; ff++ ) {
              table_values[ff] = writer.readLong();
           }    
         } else {
           // First data set: the version tag and order tag are written before any size ints.
           writer.writeBytes("OBRANEX_MESHV1.1");
           // The order tag records the default format's byte order.
           if( bformat.isMBFByteOrder()) {
              writer.writeBytes("MBF");
           } else {
              writer.writeBytes("LBF");
           }

           // The five sizes are written as 4-byte ints because the decoder reads them at that
           // size.
           bformat.setIntSize( 4 );
           writer.setBinaryDataFormat( bformat );
           // Written in the order the decoder reads them: short, int, long, float, double.
           writer.writeInt( bformat.getShortSize() );
           writer.writeInt( bformat.getIntSize() );
           writer.writeInt( bformat.getLongSize() );
           writer.writeInt( bformat.getFloatSize() );
           writer.writeInt( bformat.getDoubleSize() );
           // A fresh default format is restored so that the following writes use the default sizes
           // that were just recorded.
           bformat = null;
           // The new default object is attached, so the table offset placeholder is written at the
           // default long size.
           bformat = new BinaryDataFormat();
           writer.setBinaryDataFormat( bformat );
           // This becomes byte 39. It is patched with the real table offset once the table is
           // written.
           writer.writeLong( 0L ); // place holder for table offset
         }


         // When appending, the new header starts where the old table began and overwrites it. The
         // old entries are written again after the new data.
         if(dataSetCount > 0 ) {
            // write header out
            writer.seek( table_offset );
         }
         // header is an integer for header length;
         // followed by records of the form [tag] [size] [contents]
         // -----------------------------------------------------------------------------

         // fields

         
         // start of header; the leading int is later patched with the header length
         record_start = writer.getFilePointer();

         int sentinel = 0;
         // Placeholder for the header length, rewritten once the end of the header is known.
         writer.writeInt( sentinel );

         // The FIELD_COUNT record: size 4, then the field count.
         writer.writeInt( FIELD_COUNT );
         sentinel += 4;
         // The record size counts only the body, here the single count int.
         writer.writeInt( 4 );
         // Read back by the decoder as the number of fields, which sizes its field arrays.
         writer.writeInt(element_attributes.getFieldCount() );
         sentinel += 4; 
         // Each field gets three records in a row: name, type string and significant bits, all
         // tagged with the field index.
         for(int jj = 0; jj < element_attributes.getFieldCount(); ++jj) {
                // Field Name
                int add_offset = 8;
                writer.writeInt( FIELD_NAME );
                sentinel += 4;
                value = element_attributes.getFieldAttributes(jj).getName();
                // The record size is the index and length ints plus the name's characters. For
                // example, a 7-character name gives 15.
                writer.writeInt( add_offset + value.length()  );
                sentinel += 4;
                writer.writeInt( jj );
                sentinel += 4;
                writer.writeInt( value.length() );
                sentinel += 4;
                writer.writeBytes( value );
                sentinel += value.length();
                // Field Type
                add_offset = 8;
                writer.writeInt( FIELD_TYPE );
                sentinel += 4;
                // The decoder turns this string back into the field type and a conversion code,
                // and it adds the field's file size only when the string is one it knows.
                value = element_attributes.getFieldAttributes(jj).getTypeName(
                      element_attributes.getFieldAttributes(jj).getType() );
                writer.writeInt( add_offset + value.length()  );
                sentinel += 4;
                writer.writeInt( jj );
                sentinel += 4;
                writer.writeInt( value.length() );
                sentinel += 4;
                writer.writeBytes( value );
                sentinel += value.length();

                // The significant bits record has a fixed size: index then value.
                writer.writeInt( FIELD_SIGNIFICANT_BITS );
                // Size 8 covers the two ints that follow.
                writer.writeInt( 8 );
                sentinel += 4;
                writer.writeInt( jj );
                sentinel += 4;
                writer.writeInt( element_attributes.getFieldAttributes(jj).getSignificantBits() );
                sentinel += 4;
          }         

                // mesh dims
                writer.writeInt( GD_COUNT );
                sentinel += 4;
                // Body is the single count int.
                writer.writeInt( 4 );
                sentinel += 4;
                writer.writeInt( attributes.getGridDimensionCount() );
                sentinel += 4;

                // Each grid dimension writes its name record and then its size record.
                for(int jj = 0; jj < attributes.getGridDimensionCount(); ++jj) {                
                    int add_offset = 8;
                    writer.writeInt( GD_NAME );
                    sentinel += 4;
                    value = attributes.getGridDimensionAttributes(jj).getName();
                    // Same layout as the field name record: 8 bytes plus the name length.
                    writer.writeInt( add_offset + value.length() );
                    sentinel += 4;
                    writer.writeInt( jj );
                    sentinel += 4;
                    writer.writeInt( value.length() );
                    sentinel += 4;
                    writer.writeBytes( value );
                    sentinel += value.length();

                    // Body is the index and the size.
                    writer.writeInt(GD_SIZE);
                    // Fixed record size for an index int plus a size int.
                    writer.writeInt(8);
                    sentinel += 4;
                    writer.writeInt( jj );
                    sentinel += 4;
                    writer.writeInt( attributes.getGridDimensionAttributes(jj).getSize());
                    sentinel += 4;
                }

               // mesh spatial dimensions
               writer.writeInt( MD_COUNT );
               sentinel += 4;
               writer.writeInt( 4 );
               sentinel += 4;
               writer.writeInt( attributes.getMeshDimensionCount() );
               sentinel += 4;
               // One name record per mesh dimension, placed by index.
               for(int jj = 0; jj < attributes.getMeshDimensionCount(); ++jj) {                

                    int add_offset = 8;

                    writer.writeInt( MD_NAME );
                    sentinel += 4;
                    value = attributes.getMeshDimensionAttributes(jj).getName();
                    // Record size is 8 plus the name length, as for the other name records.
                    writer.writeInt( add_offset + value.length() );
                    sentinel += 4;
                    writer.writeInt( jj );
                    sentinel += 4;
                    writer.writeInt( value.length() );
                    sentinel += 4;
                    writer.writeBytes( value );
                    sentinel += value.length();

               }      

               // set up info for storage and mesh layout  
               if( attributes.getMeshLayout() instanceof IrregularMeshLayout) {

                   // The IRREG_MESH_LAYOUT record with the grid dimension count. The decoder
                   // sizes the spacing array from it.
                   writer.writeInt(IRREG_MESH_LAYOUT);
                   // The irregular layout record comes before its spacing records.
                   sentinel += 4;
                   writer.writeInt(4);
                   sentinel += 4;
                   // The decoder builds one spacing slot per grid dimension from this count.
                   writer.writeInt( attributes.getGridDimensionCount() );
                   sentinel += 4;

               } else if ( attributes.getMeshLayout() instanceof RegularMeshLayout ) {
                   // The REG_MESH_LAYOUT record with the spatial dimension count.
                   writer.writeInt(REG_MESH_LAYOUT);
                   // The regular layout record likewise comes before its spacings.
                   sentinel += 4;
                   writer.writeInt(4);
                   sentinel += 4;
                   // The decoder sizes its regular spacing array from this mesh dimension count.
                   writer.writeInt( attributes.getMeshDimensionCount() );
                   sentinel += 4;
               } else {
                 // Any other layout writes no layout record, so the decoder falls back to its
                 // regular default.
                 System.err.println("Unknown layout type");
                 System.err.println("You may need to define the layout manually");
               }
 

                // The spacing records come after the layout record that sizes their array on the
                // decoder side.
                if( attributes.getMeshLayout() instanceof IrregularMeshLayout )  {
                    // mesh spacings
                    for( int jj = 0; jj < attributes.getGridDimensionCount(); ++jj ) {  

                         // One record per grid dimension.
                         writer.writeInt(IRREG_MESH_SPACINGS);
                         sentinel += 4;
                         // A dimension of n sites holds n-1 spacings. For example, a size of 5
                         // gives 4 spacings.
                         double[] tmp = new double[attributes.getGridDimensionAttributes(jj).getSize()-1];
                         ((IrregularMeshLayout)attributes.getMeshLayout()).getSpacing(jj, tmp);
                         // Record size is the index int plus 8 bytes per spacing. Four spacings
                         // give 36, which the decoder turns back into 4.
                         writer.writeInt( 4 + tmp.length*8 );
                         sentinel += 4;
                         writer.writeInt( jj ); 
                         sentinel += 4;
                         // Doubles are written at the current format's double size.
                         for(int ff =0; ff< tmp.length; ++ff) {
                            writer.writeDouble( tmp[ff] );
                            sentinel += 8;
                         }
                         tmp = null;
                    }
               } else if (attributes.getMeshLayout() instanceof RegularMeshLayout) {

                    // One spacing per mesh dimension.
                    for( int jj = 0; jj < attributes.getMeshDimensionCount(); ++jj ) {
                        // Fixed layout: the index int and one double.
                        writer.writeInt(REG_MESH_SPACINGS);
                        // Record size 12 covers the 4-byte index and the 8-byte double.
                        writer.writeInt(8+4);
                        sentinel += 4;
                        writer.writeInt( jj );
                        sentinel += 4;
                        // The spacing is read from the regular layout for dimension jj.
                        writer.writeDouble(((RegularMeshLayout)attributes.getMeshLayout()).getSpacing(jj));
                        sentinel += 8;
                    }
                } else {
                   // Other layouts get no spacing records.
                   System.err.println("hmmm.... " + attributes.getMeshLayout().getClass().getName() );
                   System.err.println("Don't know how to handle this");
                }


                // write out the current storage layout
                if( attributes.getStorageLayout() instanceof ChunkedStorageLayout ) {

                   // The chunked record holds one chunk size per grid dimension.
                   writer.writeInt(CHUNKED_STORAGE_LAYOUT); // STORAGE SPACINGS
                   // Record size is 4 bytes per grid dimension. For example, three dimensions give
                   // 12.
                   writer.writeInt( 4*attributes.getGridDimensionCount());
                   // Filled by the layout with its chunk sizes.
                   int[] tmp = new int[attributes.getGridDimensionCount()];
                   ((ChunkedStorageLayout)attributes.getStorageLayout()).getChunkSize(tmp);
                   // Written in dimension order, which the decoder reads back into its chunk size
                   // array.
                   for(int ff=0;ff<attributes.getGridDimensionCount();++ff) {
                     writer.writeInt(tmp[ff] );
                   }
                } else {
                   // Any other storage layout is written as normal storage with an empty body.
                   writer.writeInt( NORMAL_STORAGE_LAYOUT );
                   // The empty body is still given a size of 0 so that the decoder's record walk
                   // stays aligned.
                   writer.writeInt( 0 );
                }


               // record_end is the file pointer at the end of the header and is stored in the table
               // as this data set's data offset.
               long record_end = writer.getFilePointer();
               // The header length is patched in the leading int. It is counted from that int, as
               // the decoder's loop expects.
               writer.seek( record_start );
               // For example, a header from 47 to 347 stores 300.
               writer.writeInt( (int) (record_end - record_start) );
               // Writing resumes at the header end, which is where the element data begins.
               writer.seek( record_end );

            
            // write data out
            int current_page_elementcount = cachettrib.getCurrentPageElementCount();
            // Each thread reuses its own page buffer. It is allocated when absent or too small for
            // one page of elements at the file's sizes, which are at most 8 bytes a field.
            byte[] current_page_buffer = (byte[]) threadTable.get();
            // For example, 1024 elements per page with 3 fields need 24576 bytes.
            int page_bytes = current_page_elementcount*8*element_attributes.getFieldCount();

            // A buffer left by an earlier call is reused when it is big enough, which saves an
            // allocation for every data set.
            if (current_page_buffer == null || current_page_buffer.length < page_bytes) {
                current_page_buffer = new byte[page_bytes];
                threadTable.set(current_page_buffer);
            }

            // count holds the elements in the page buffer and offset_val the bytes used. Both go
            // back to zero after each full page is written.
            int count = 0;
            int offset_val = 0;

            // -------------------------------------------------------------

            PagedArray src = sMesh.getCacheAttributes().getPagedArray();
            // One host-layout element at a time is copied out of the paged array.
            byte[] tmp = new byte[element_attributes.getSize()];
            // The element count is the paged array's byte size divided by the host element size.
            long total_elements = src.getSize()/element_attributes.getSize();

            // In host format the bytes are copied as they are, so the file holds host-layout
            // elements.
            if( file_in_host_format ) {
               for(int xx = 0; xx < total_elements; ++xx) {

                  // Fetches element xx's raw host bytes into tmp.
                  src.getRawBytes(xx, 1, tmp );

                  // Host-sized bytes are appended to the page.
                  for( int ss = 0; ss < tmp.length; ++ss) {
                       current_page_buffer[offset_val++] = tmp[ss];               
                  }

                  // buffer is full - write it out
                  if( ++count == current_page_elementcount) {
                     // A full page is written, then the buffer is refilled from the start.
                     writer.write( current_page_buffer, 0, offset_val );
                     // Both counters start over so the buffer fills again from its start.
                     offset_val = 0;
                     count = 0;
                  }

               }

            } else {
              // convert each field from host format to the file format
              int src_offset = 0;
              // In the converting path each field is re-encoded at the file's sizes, in the same
              // field order the decoder reads.
              int nfields = element_attributes.getFieldCount();

              // Elements are converted one at a time in order.
              for(int xx = 0; xx < total_elements; ++xx) {

                  // Each element is fetched separately.
                  src.getRawBytes(xx, 1, tmp );
                  // The source offset restarts at each element because tmp holds only one element.
                  src_offset = 0;

                  for( int ss = 0; ss < nfields; ++ss) {
                     // The field type picks a conversion: read at the host size, write at the
                     // file's size and order.
                     int type = element_attributes.getFieldAttributes( ss ).getType();
                     switch ( type ) {
                        // A byte has no byte order, so it is copied directly.
                        case FieldAttributes.BYTE_TYPE:
                              current_page_buffer[offset_val++] = tmp[src_offset++];
                              break;
                        // The source offset advances by the host storage size and the destination
                        // by the file's short size.
                        case FieldAttributes.SHORT_TYPE:
                              short shorttmp = Host.castToShort( tmp, src_offset );
                              src_offset+= Host.getStorageSize( 1 );
                              bformat.encodeShort( shorttmp, current_page_buffer, offset_val );
                              offset_val += bformat.getShortSize();
                              break;
                        // The unsigned short is widened to int before encoding so values above the
                        // signed range are kept.
                        case FieldAttributes.USHORT_TYPE:
                              int ushorttmp = Host.castToUnsignedShort( tmp, src_offset );
                              src_offset+= Host.getStorageSize( 1 );
                              bformat.encodeUnsignedShort( ushorttmp, current_page_buffer, offset_val );
                              offset_val += bformat.getShortSize();
                              break;
                        case FieldAttributes.INT_TYPE:
                              int intstmp = Host.castToInt( tmp, src_offset );
                              src_offset+= Host.getStorageSize( 2 );
                              bformat.encodeInt( intstmp, current_page_buffer, offset_val );
                              offset_val += bformat.getIntSize();
                              break;
                        // The unsigned int is carried in a long for the same reason.
                        case FieldAttributes.UINT_TYPE:
                              long uintstmp = Host.castToUnsignedInt( tmp, src_offset );
                              src_offset+= Host.getStorageSize( 2 );
                              bformat.encodeUnsignedInt( uintstmp, current_page_buffer, offset_val );
                              offset_val += bformat.getIntSize();
                              break;
                        case FieldAttributes.LONG_TYPE:
                              long longstmp = Host.castToLong( tmp, src_offset );
                              src_offset+= Host.getStorageSize( 3 );
                              bformat.encodeLong( longstmp, current_page_buffer, offset_val );
                              offset_val += bformat.getLongSize();
                              break;
                        case FieldAttributes.ULONG_TYPE:
                              long ulongstmp = Host.castToUnsignedLong( tmp, src_offset );
                              src_offset+= Host.getStorageSize( 3 );
                              bformat.encodeUnsignedLong( ulongstmp, current_page_buffer, offset_val );
                              offset_val += bformat.getLongSize();
                              break;
                        // Float and double fields use the file's float and double sizes.
                        case FieldAttributes.FLOAT_TYPE:
                              float ftmp = Host.castToFloat( tmp, src_offset );
                              src_offset+= Host.getStorageSize( 5 );
                              bformat.encodeFloat( ftmp, current_page_buffer, offset_val );
                              offset_val += bformat.getFloatSize();
                              break;
                        case FieldAttributes.DOUBLE_TYPE:
                              double dtmp = Host.castToDouble( tmp, src_offset );
                              src_offset+= Host.getStorageSize( 6 );
                              bformat.encodeDouble( dtmp, current_page_buffer, offset_val );
                              offset_val += bformat.getDoubleSize();
                              break;

                     }
                        
                  }

                  // buffer is full - write it out
                  ++ count;
                  // A full page is written in one call, and then the buffer is reused.
                  if( count == current_page_elementcount) {
                     writer.write( current_page_buffer, 0, offset_val);
                     offset_val = 0;
                     count = 0;
                  }

              }

            }
            // Writes the last partial page, so every element reaches the file even when the total
            // is not a multiple of the page size.
            if(count != 0)  writer.write( current_page_buffer, 0, offset_val);
            // -------------------------------------------------------------
            long table_start = writer.getFilePointer();  
            // The table goes right after the new data, and the table offset is then pointed at it.
            // After this call dataSetCount is one higher, so the next call takes the append
            // branch.
            if( dataSetCount != 0 ) {
               // The new count is the old entries plus this one. For example, four stored longs
               // (two data sets) give 3.
               writer.writeInt( table_values.length/2 + 1 );
               for( int ff = 0; ff < table_values.length; ++ff) {
                    writer.writeLong( table_values[ff] );
               }
               // The new entry pairs the header start with the header end, which the decoder uses
               // as the data offset.
               writer.writeLong( record_start );
               writer.writeLong( record_end );

            } else {
               // First data set: the table has a single entry.
               writer.writeInt( 1 );
               writer.writeLong( record_start );
               writer.writeLong( record_end );
            }
            // ---------------------------------------------------------------
            writer.seek( 16+3+20 ); // seek to where the offset to the table is
            // Byte 39 now points at the rewritten table. Until this write, the file still points
            // at the old table position.
            writer.writeLong( table_start );
            // --------------------------------------------------------------

            ++dataSetCount;
            // The local references are dropped once the data set is complete.
            element_attributes = null;
            cachettrib = null;
            value = null;
        }

   }

}
