package edu.obranex.vis.mesh;

import edu.obranex.vis.io.BinaryRandomAccessFile;
import edu.obranex.vis.lang.BinaryDataFormat;
import edu.obranex.vis.lang.Host;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

/** 
 * VTM format decoder/encoder
 *
 */
public final class VTMFormat extends Format {

   // Used by decoder and encoder
   private static final int VT_MAGIC = 1554313003;
   
   // Used by the decoder
   private static final int    MAX_NAME_LEN = 10;
   /**
    * Axis names for the grid dimensions; the decoder uses one entry per dimension, so ndims must
    * never exceed 3.
    */
   private static final String[] DIM_NAMES   = {"X","Y","Z"};

   // Component types 
   private static final int    VT_UCHAR  = 0;    // unsigned byte 
   /**
    * VT_CHAR and VT_UCHAR both decode to the same single-byte host type, so signedness is not
    * kept.
    */
   private static final int    VT_CHAR   = 1;    // signed byte 
   private static final int    VT_SHORT  = 2;    // short 
   private static final int    VT_LONG   = 3;    // long 
   private static final int    VT_FLOAT  = 4;    // float 

   /**
    * On-disk sizes in bytes. The encoder and decoder must install the same values, because both
    * the layout arithmetic and every read and write depend on them.
    */
   private static final int    VT_SHORT_SIZE  = 2;    
   private static final int    VT_INT_SIZE    = 4;    
   /**
    * VT_LONG values occupy 4 bytes on disk, not 8, so a field whose host type is 64-bit is written
    * and read as 4-byte values.
    */
   private static final int    VT_LONG_SIZE   = 4;    
   private static final int    VT_FLOAT_SIZE  = 4;    
   private static final int    VT_DOUBLE_SIZE = 8;

   // Mesh types 
   private static final int VT_MESH_RECT3D  = 4; // 3D rectilinear 

   // Error messages
   private static final String syntaxError = "The input file doesn't appear to be in VTM format";
   private static final String closedError = "The format encoder has been asked to write to a closed file";
   private static final String unsupportedError = "Unsupported mesh type";
   private static final String cannotEncodeError = "Cannot encode object of this type";
   
   /**
    * Format decoder
    */
   private final class VTMFormatDecoder extends MeshFormatDecoder {

      // Properties
      private HashMap properties = null;   
      // Used by the decoder
      private BinaryRandomAccessFile reader = null;
      /**
       * Big-endian binary layout with fixed sizes, configured in the constructor before any header
       * read.
       */
      private BinaryDataFormat bdformat    = null;
      private int    meshType= 0;
      private double[] worldCenter = null;
      private double extent   = 0;
      private int    nvars    = 0;
      private int    ntimes   = 0;
      private String[] names      = null;
      private int[]  fieldTypes   = null;
      private int[]  hostTypes    = null;
      private double[] times      = null;
 
      private int    ndims    = 0;
      private int[]  dims     = null;
      private double[] origin   = null;
      private double[] space    = null;

      private int    elementCount   = 0;

      private long   headerOffset   = 0;

      private int[]  fieldSizeFile  = null;
      private int[]  fieldSizeMem   = null;
      /**
       * Byte offset where each field's block begins. All ntimes steps of one field are stored
       * together before the next field starts.
       */
      private long[] startFile    = null;     // The data are stored by field:
      /**
       * Bytes taken by one time step of one field: fieldSizeFile times elementCount.
       */
      private int[]  tsSizeFile   = null;     // f1(t1) f1(t2) ... f1(tn) f2(t1) ...
      /**
       * Byte offset of each field inside one interleaved in-memory element. Fields are packed in
       * declaration order.
       */
      private int[]  startMem     = null;
      /**
       * Stride in bytes between consecutive elements in the caller's buffer.
       */
      private int    elementSizeMem = 0;

      private GridDimensionAttributes[] gda = null;
      private ElementAttributes elementAttributes = null;
      private StructuredMeshAttributes meshAttributes  = null;
      private MeshInterpolator          interpolator   = null;
      private StructuredMeshLayout      meshLayout     = null;
      private StorageLayout             storageLayout = null;

      /**
       * Constructs a VTMFormatDecoder object
       * @param input The input VTM file.
       */   
      private VTMFormatDecoder(VTMFormat format, File input)
                throws IllegalArgumentException, FileNotFoundException {
         
         // Any failure after the file is opened closes the reader before throwing, so a rejected
         // file never stays open.
         super(format,new VTMFormatAttributes(),input);
         
         try {
            // A file that cannot be opened, and any other I/O error on open, is reported as
            // FileNotFoundException.
            reader = new BinaryRandomAccessFile(input,"r");
         } catch(FileNotFoundException e) {
            throw e;
         } catch(IOException e) {
            throw new FileNotFoundException(input.getName());
         }
         
         bdformat = new BinaryDataFormat();
         // The byte order and sizes must match what the encoder writes, or every later field is
         // misread.
         bdformat.setMBFByteOrder();
         bdformat.setShortSize(VT_SHORT_SIZE);
         bdformat.setIntSize(VT_INT_SIZE);
         bdformat.setLongSize(VT_LONG_SIZE);
         bdformat.setFloatSize(VT_FLOAT_SIZE);
         bdformat.setDoubleSize(VT_DOUBLE_SIZE);

         reader.setBinaryDataFormat(bdformat);

         // Read the magic number
         int magic = 0;
         try {
            magic = reader.readInt();
         } catch(IOException e) {
            try { reader.close(); } catch(IOException e_1) { ; }
            throw new IllegalArgumentException(syntaxError);
         }
         // Reject the file before trusting any header count.
         if(magic != VT_MAGIC) {
            try { reader.close(); } catch(IOException e) { ; }
            throw new IllegalArgumentException(syntaxError);
         }

         // Read info from the header
         worldCenter = new double[3];
         long remaining = 0;
         try {
            meshType  = reader.readInt();

            reader.readDoubles(worldCenter,3);
            extent      = reader.readDouble();

            nvars       = reader.readInt();
            ntimes      = reader.readInt();

            // Bytes left after the fixed header. This bounds the per-field and per-time tables
            // before any arrays are allocated from file counts.
            remaining   = input.length() - reader.getFilePointer();
         } catch(IOException e) {
            try { reader.close(); } catch(IOException e_1) { ; }
            throw new IllegalArgumentException(syntaxError);
         }

         // Field and time info must fit in the file
         if(nvars < 1 || ntimes < 0 ||
            (long)nvars * (MAX_NAME_LEN + VT_INT_SIZE) + (long)ntimes * VT_DOUBLE_SIZE > remaining) {
            try { reader.close(); } catch(IOException e) { ; }
            throw new IllegalArgumentException(syntaxError);
         }

         names      = new String[nvars];
         fieldTypes = new int[nvars];
         hostTypes  = new int[nvars];

         fieldSizeFile = new int[nvars];
         fieldSizeMem  = new int[nvars];

         times    = new double[ntimes];
         
         // Read field info; field types are FieldAttributes codes, host types Host type codes
         try {
            byte[] buffer;

            for(int i=0; i<nvars; i++) {
               // Names are fixed-width and NUL or space padded on disk. The padding is removed
               // with trim.
               buffer = new byte[MAX_NAME_LEN];
               reader.readFully(buffer,0,MAX_NAME_LEN);
               names[i] = new String(buffer); names[i] = names[i].trim();
               buffer = null;
               
               // Maps the file type code to a field type code and a Host storage code, and records
               // the file and memory sizes of one value. The read method later switches on the
               // same field codes.
               switch(reader.readInt()) {
                  case VT_CHAR :
                  case VT_UCHAR :
                     fieldTypes[i]   = FieldAttributes.BYTE_TYPE;
                     hostTypes[i]    = 0;
                     
                     fieldSizeFile[i] = 1;
                     fieldSizeMem[i]  = 1;
                     break;
                     
                  case VT_SHORT :
                     fieldTypes[i]    = FieldAttributes.SHORT_TYPE;
                     hostTypes[i]   = 1;
                     
                     fieldSizeFile[i] = bdformat.getShortSize();
                     fieldSizeMem[i]  = Host.getStorageSize(1);
                     break;
                     
                  case VT_LONG :
                     fieldTypes[i]    = FieldAttributes.LONG_TYPE;
                     hostTypes[i]   = 3;
                     
                     fieldSizeFile[i] = bdformat.getLongSize();
                     fieldSizeMem[i]  = Host.getStorageSize(3);
                     break;
                     
                  case VT_FLOAT :
                     fieldTypes[i]   = FieldAttributes.FLOAT_TYPE;
                     hostTypes[i]    = 5;
                     
                     fieldSizeFile[i] = bdformat.getFloatSize();
                     fieldSizeMem[i]  = Host.getStorageSize(5);
                     break;
                     
                  default:
                     // An unknown type code aborts the decoding. This close is inside the try, so
                     // a close failure is also reported as a syntax error.
                     reader.close();
                     throw new IllegalArgumentException(syntaxError);
               }
            }

         } catch(IOException e) {
            try { reader.close(); } catch(IOException e_1) { ; }
            throw new IllegalArgumentException(syntaxError);
         }

         // Read time info
         try {
            reader.readDoubles(times,ntimes);
         } catch(IOException e) {
            try { reader.close(); } catch(IOException e_1) { ; }
            throw new IllegalArgumentException(syntaxError);
         }

         // Read mesh specific data
         switch(meshType) {
            case VT_MESH_RECT3D : // Read rectilinear header information

               // This sets ndims, dims, origin and space, which the element count below relies on.
               readMeshRect3DHeader();

               // Calculate element count
               long count = 1;
               // The product of the dimensions is checked after each multiply so the int count
               // cannot overflow. For example, 2048^3 exceeds Integer.MAX_VALUE and is rejected.
               for(int i=0; i<ndims; i++) {
                  count *= dims[i];
                  if(count > Integer.MAX_VALUE) {
                     try { reader.close(); } catch(IOException e) { ; }
                     throw new IllegalArgumentException(syntaxError);
                  }
               }
               elementCount = (int)count;
               for(int i=0; i<nvars; i++) {
                  // One time step of one field must fit in an int byte count, because tsSizeFile
                  // is an int.
                  if((long)fieldSizeFile[i] * elementCount > Integer.MAX_VALUE) {
                     try { reader.close(); } catch(IOException e) { ; }
                     throw new IllegalArgumentException(syntaxError);
                  }
               }

               try {
                  // Element data begins immediately after the header, at the current file
                  // position.
                  headerOffset = reader.getFilePointer();
               } catch(IOException e) {
                  try { reader.close(); } catch(IOException e_1) { ; }
                  throw new IllegalArgumentException(syntaxError);
               }
               
               startFile   = new long[nvars];
               tsSizeFile  = new int[nvars];
               startMem    = new int[nvars];

               tsSizeFile[0] = fieldSizeFile[0] * elementCount;
               startFile[0]  = headerOffset;
               startMem[0]   = 0;
               
               for(int i=1; i<nvars; i++) {
                  tsSizeFile[i] = fieldSizeFile[i] * elementCount;
                  // Each field block spans all time steps of the field before it. For example,
                  // float fields over 1000 elements with 2 steps start at headerOffset and
                  // headerOffset + 8000.
                  startFile[i] = startFile[i-1] + (long)tsSizeFile[i-1] * ntimes;
                  startMem[i] = startMem[i-1] + fieldSizeMem[i-1];
               }
               // Total size of one in-memory element, which is the sum of all field memory sizes.
               elementSizeMem = startMem[nvars-1] + fieldSizeMem[nvars-1];
               
               FieldAttributes[] fieldAttributes = new FieldAttributes[nvars];
               for(int i=0; i<nvars; i++) {
                  fieldAttributes[i] = new FieldAttributes(names[i],fieldTypes[i]);
               }
               elementAttributes = new ElementAttributes(fieldAttributes);

               gda = new GridDimensionAttributes[ndims];
               for(int i=0; i<ndims; i++) {
                  gda[i] = new GridDimensionAttributes(DIM_NAMES[i],dims[i]);
               }
               meshAttributes = new StructuredMeshAttributes(gda);

               interpolator = new NearestMeshInterpolator(meshAttributes);
               storageLayout = new StorageLayout(meshAttributes);
               meshLayout = new RegularMeshLayout(meshAttributes);
               // An axis of one site has the spacing 0, which a layout refuses: it keeps the default.
               for(int i=0; i<ndims; i++) {
                  if(space[i] != 0.0) ((RegularMeshLayout) meshLayout).setSpacing(i,space[i]);
               }
               meshAttributes.setMeshInterpolator(interpolator);
               meshAttributes.setMeshLayout(meshLayout);
               meshAttributes.setStorageLayout(storageLayout);

               // Empty property map, shared by every time step.
               properties = new HashMap();
               break;
            
            default:
               // Unexpected mesh type
               try { reader.close(); } catch(IOException e) { ; }
               // Only the 3D rectilinear mesh type is decoded.
               throw new IllegalArgumentException(unsupportedError);
         }
      }

      /**
       * Our destructor.
       */   
      protected void finalize() {
         if(reader != null) {
            try { reader.close(); } catch(IOException e) { ; }
            reader = null;
         }
         bdformat = null;
         
         names      = null;
         fieldTypes = null;
         hostTypes  = null;
         
         fieldSizeFile = null;
         fieldSizeMem  = null;

         times    = null;
         
         startFile   = null;
         tsSizeFile  = null;
         startMem    = null;

         dims     = null;
         origin   = null;
         space    = null;

         attributes  = null;
         properties  = null;
         
         elementAttributes = null;
         meshAttributes  = null;
         interpolator   = null;
         meshLayout     = null;
         storageLayout = null;
         
         super.finalize();
      }
      /**
       * Read header information specific to VT_MESH_RECT3D
       */
      private void readMeshRect3DHeader() throws IllegalArgumentException {
      
         ndims = 3;
         dims = new int[ndims];
         origin = new double[ndims];
         space = new double[ndims];
 
         try {
            reader.readInts(dims,ndims);
            reader.readDoubles(origin,ndims);
            reader.readDoubles(space,ndims);
         } catch(IOException e) {
            try { reader.close(); } catch(IOException e_1) { ; }
            throw new IllegalArgumentException(syntaxError);
         }
         for(int i=0; i<ndims; i++) {
            // Negative dimensions are rejected. Zero is allowed, which gives an element count of
            // 0.
            if(dims[i] < 0) {
               try { reader.close(); } catch(IOException e) { ; }
               throw new IllegalArgumentException(syntaxError);
            }
         }
      }
      //------------------------------------------------
      // Implementations of FormatDecoder methods
      //
      /**
       * Get the number of data sets that exist in this bundle.
       */   
      public int getDataSetCount() {
         return(ntimes);
      }
      
      /**
       * Get the properties related to a specific data set.
       * @param index A data set index number.
       */
      public HashMap getProperties(int index) {
         // Out-of-range indices above the last step return null. Negative indices are not checked.
         if(index >= ntimes) return(null);
         return(properties);
      }
      /**
       * Get the number of elements per mesh time step.
       * @param index A data set index number.
       */         
      public long getElementCount(int index) {
         if(index >= ntimes) return(0);
         return(elementCount);
      }
      /**
       * Get element attribute information of this decoder.
       * @param index A data set index number.
       * @return Attribute information specification.
       */         
      public ElementAttributes getElementAttributes(int index) {
         if(index >= ntimes) return(null);
         return(elementAttributes);
      }
      
      /**
       * Get mesh attributes from this data set bundle section.
       * @param index A data set index number.
       * @return Mesh attributes specification
       */
      public MeshAttributes getMeshAttributes(int index) {
         if(index >= ntimes) return(null);
         return(meshAttributes);
      }
            
      /**
       * Read a block of the format.
       * @param index The data set index number.
       * @param element Element index number to start at.
       * @param element_count A number of elements to read.
       * @param data A buffer to receive the data.
       */         
      public void read(int index, long element, int element_count, byte[] data)
          throws IOException, EOFException {

         if(index >= ntimes) return;
         byte[] bdata = null;
         short[] sdata = null;
         long[] ldata = null;
         float[] fdata = null;

         for(int i=0; i<nvars; i++) {
 
            switch(fieldTypes[i]) {
               case FieldAttributes.BYTE_TYPE :
                  bdata = new byte[element_count];
                  // Offset = field block start + time step offset + element offset within that
                  // step. The multiplication by element is done in long because element is a long.
                  reader.seek(startFile[i]+(long)tsSizeFile[i]*index+fieldSizeFile[i]*element);
                  reader.readFully(bdata,0,element_count);
                  for(int j = 0; j < element_count; j++) {
                     // Scatters the field into its slot of each interleaved element. The buffer
                     // must hold element_count * elementSizeMem bytes.
                     data[startMem[i]+j*elementSizeMem] = bdata[j];
                  }
                  bdata = null;
                  break;
                  
               case FieldAttributes.SHORT_TYPE :
                  sdata = new short[element_count];
                  reader.seek(startFile[i]+(long)tsSizeFile[i]*index+fieldSizeFile[i]*element);
                  reader.readShorts(sdata,element_count);
                  for(int j = 0; j < element_count; j++) {
                     // Host copy routines write the value in host layout at the given byte offset.
                     Host.copyShort(sdata[j],data,startMem[i]+j*elementSizeMem);
                  }
                  sdata = null;
                  break;
                  
               case FieldAttributes.LONG_TYPE :
                  ldata = new long[element_count];
                  reader.seek(startFile[i]+(long)tsSizeFile[i]*index+fieldSizeFile[i]*element);
                  // Reads 4-byte file longs, as set by the long size configured in the
                  // constructor.
                  reader.readLongs(ldata,element_count);
                  for(int j = 0; j < element_count; j++) {
                     Host.copyLong(ldata[j],data,startMem[i]+j*elementSizeMem);
                  }
                  ldata = null;
                  break;
                  
               case FieldAttributes.FLOAT_TYPE :
                  fdata = new float[element_count];
                  reader.seek(startFile[i]+(long)tsSizeFile[i]*index+fieldSizeFile[i]*element);
                  reader.readFloats(fdata,element_count);
                  for(int j = 0; j < element_count; j++) {
                     Host.copyFloat(fdata[j],data,startMem[i]+j*elementSizeMem);
                  }
                  fdata = null;
                  break;
                  
               default :
                  // Skip asked to decode unknown type
            }
         }
      }
   }
   /**
    * Format encoder
    */
   private final class VTMFormatEncoder extends MeshFormatEncoder {
   
      private int dataSetCount = 0;         // Number of data sets encoded
      private BinaryRandomAccessFile writer = null;
      private BinaryDataFormat bdformat    = null;
      
      // Used by writeMeshRect3D method
      private StructuredMesh           mesh = null;
      private StructuredMeshAttributes meshAttributes = null;
      private ElementAttributes        elementAttributes = null;
      private CacheAttributes          cacheAttributes = null;
      private RegularMeshLayout        meshLayout = null;
      private Element             element = null;
      private PagedArray          pagedArray = null;
      private int                 elementsPerPage = 0;
      private long                elementCount = 0;
      private int                 pageCount = 0;
   
      /**
       * Constructs a VTMFormatEncoder object. If a file already
       * exists with the specified abstract path name, then this constructor
       * will delete it.
       * @param output An abstract path name
       */
      private VTMFormatEncoder(VTMFormat format, File output) throws IllegalArgumentException, FileNotFoundException {

         super(format,new VTMFormatAttributes(),output);
         
         // Create output file
         try {
            // Any existing file is removed first, so a shorter output leaves no old trailing
            // bytes.
            if(output.exists()) output.delete(); 
            writer = new BinaryRandomAccessFile(output,"rw");
         } catch(FileNotFoundException e) {
            throw e;
         } catch(IOException e) {
            throw new FileNotFoundException(output.getName());
         }
         
         bdformat = new BinaryDataFormat();
         bdformat.setMBFByteOrder();
         bdformat.setShortSize(VT_SHORT_SIZE);
         bdformat.setIntSize(VT_INT_SIZE);
         bdformat.setLongSize(VT_LONG_SIZE);
         bdformat.setFloatSize(VT_FLOAT_SIZE);
         bdformat.setDoubleSize(VT_DOUBLE_SIZE);
         
         writer.setBinaryDataFormat(bdformat);
      }
      /**
       * Our destructor.
       */   
      protected final void finalize() {
         if(writer != null) {
            try { writer.close(); } catch(IOException e) { ; }
            writer = null;
         }
         bdformat = null;
         attributes = null;
         super.finalize();
      }
      
      /**
       * Write a rectilinear uniform grid format section.
       */         
      private void writeMeshRect3D() throws IOException {
         //
         // Write header information
         //
         // Dimensions of uniform grid
         for(int i=0; i<3; i++) {
            // The grid dimensions are written in the same order the decoder reads them: sizes,
            // then origin, then spacing.
            writer.writeInt(meshAttributes.getGridDimensionAttributes(i).getSize());
         }

         // Origin 
         double[] origin = new double[3];
         for(int i=0; i<3; i++) {
            origin[i] = meshAttributes.getMeshDimensionAttributes(i).getLowExtent();
         }
         writer.writeDoubles(origin,3);
               
         // Spacing
         meshLayout = (RegularMeshLayout) meshAttributes.getMeshLayout();

         double[] spacing = new double[3];
         meshLayout.getSpacing(spacing);
         writer.writeDoubles(spacing,3);
         
         // Establish mesh data access
         elementsPerPage = cacheAttributes.getCurrentPageElementCount();
               
         element =  new Element(elementAttributes);
         pagedArray = mesh.getElementData();

         elementCount = pagedArray.getElementCount();
         pageCount = cacheAttributes.getDataSetPageCount();
               
         // Write mesh data specifications
         // 
         int fieldCount = elementAttributes.getFieldCount();
         // Fields are written one after another, matching the decoder's field-major layout with a
         // single time step.
         for(int i=0; i<fieldCount; i++) {
               
            switch(elementAttributes.getFieldAttributes(i).getType()) {
               case FieldAttributes.BYTE_TYPE :
                  writeByteField(i);
                  break;
                              
               case FieldAttributes.SHORT_TYPE :
                  writeShortField(i);
                  break;
                              
               case FieldAttributes.LONG_TYPE :
                  writeLongField(i);
                  break;
                               
               case FieldAttributes.FLOAT_TYPE :
                  writeFloatField(i);
                  break;
                  
               default :
                  // Skip adding unpopular (non-atomic) types
            }
         }
      }
      /**
       * Write a uchar field of a rectilinear uniform grid format section.
       * @param findex Element field index number.
       */         
      private void writeByteField(int findex) throws IOException {
      
         byte[] buffer = new byte[elementsPerPage];
         int elementsToWrite;
         long currentElement;

         for(long page = 0; page < pageCount; page++) {
            currentElement = page * elementsPerPage;
            // The last page may be partial. For example, 10 elements with 4 per page give pages of
            // 4, 4 and 2.
            if((currentElement + elementsPerPage) < elementCount) {
               elementsToWrite = elementsPerPage;
            } else {
               elementsToWrite = (int)(elementCount - currentElement);
            }
            for(int i = 0; i < elementsToWrite; i++) {
               pagedArray.get(currentElement++,element);
               buffer[i] = element.getByte(findex);
            }
            writer.write(buffer,0,elementsToWrite);
         }
         buffer = null;
      }
      /**
       * Write a short field of a rectilinear uniform grid format section.
       * @param findex Element field index number.
       */         
      private void writeShortField(int findex) throws IOException {
      
         short[] buffer = new short[elementsPerPage];
         int elementsToWrite;
         long currentElement;

         for(long page = 0; page < pageCount; page++) {
            currentElement = page * elementsPerPage;
            if((currentElement + elementsPerPage) < elementCount) {
               elementsToWrite = elementsPerPage;
            } else {
               elementsToWrite = (int)(elementCount - currentElement);
            }
            for(int i = 0; i < elementsToWrite; i++) {
               pagedArray.get(currentElement++,element);
               buffer[i] = element.getShort(findex);
            }
            writer.writeShorts(buffer,elementsToWrite);
         }
         buffer = null;
      }
      /**
       * Write a long field of a rectilinear uniform grid format section.
       * @param findex Element field index number.
       */         
      private void writeLongField(int findex) throws IOException {
      
         long[] buffer = new long[elementsPerPage];
         int elementsToWrite;
         long currentElement;

         for(long page = 0; page < pageCount; page++) {
            currentElement = page * elementsPerPage;
            if((currentElement + elementsPerPage) < elementCount) {
               elementsToWrite = elementsPerPage;
            } else {
               elementsToWrite = (int)(elementCount - currentElement);
            }
            for(int i = 0; i < elementsToWrite; i++) {
               pagedArray.get(currentElement++,element);
               buffer[i] = element.getLong(findex);
            }
            writer.writeLongs(buffer,elementsToWrite);
         }
         buffer = null;
      }

      /**
       * Write a float field of a rectilinear uniform grid format section.
       * @param findex Element field index number.
       */         
      private void writeFloatField(int findex) throws IOException {

         float[] buffer = new float[elementsPerPage];
         int elementsToWrite;
         long currentElement;

         for(long page = 0; page < pageCount; page++) {
            currentElement = page * elementsPerPage;
            if((currentElement + elementsPerPage) < elementCount) {
               elementsToWrite = elementsPerPage;
            } else {
               elementsToWrite = (int)(elementCount - currentElement);
            }
            for(int i = 0; i < elementsToWrite; i++) {
               pagedArray.get(currentElement++,element);
               buffer[i] = element.getFloat(findex);
            }
            writer.writeFloats(buffer,elementsToWrite);
         }
         buffer = null;
      }

      /**
       * Get the number of data sets that exist in this bundle.
       */   
      public int getDataSetCount() {
         return dataSetCount;
      }
      /**
       * Encode an object.
       * @param object A reference to an object.
       */ 
      public void encode(Object object) throws IllegalArgumentException, IOException {
         if(writer == null) {
            throw new IOException(closedError);
         }
         if(! format.canEncode(object)) {
            throw new IllegalArgumentException(cannotEncodeError);
         }
         mesh = (StructuredMesh) object;
         meshAttributes = mesh.getMeshAttributes();
         elementAttributes = mesh.getElementAttributes();
         cacheAttributes = mesh.getCacheAttributes();
        
         // Write format identifier
         writer.writeInt(VT_MAGIC);

         // Write mesh type
         switch(meshAttributes.getGridDimensionCount()) {
            case 3 :
               writer.writeInt(VT_MESH_RECT3D);
               break;
                              
            default : // We'll never get here
         }

         // Write center and extent
         double extent = 0.0;
         double[] len = new double[3];
         double[] center = new double[3];
         
         for(int i=0; i<3; i++) {
            MeshDimensionAttributes mda = meshAttributes.getMeshDimensionAttributes(i);
            // The center slot receives the middle of each axis, and the extent is the largest of
            // the half-lengths.
            center[i] = (mda.getHighExtent() + mda.getLowExtent())/2.0;
            len[i] = (mda.getHighExtent() - mda.getLowExtent())/2.0;
            if(len[i] > extent) extent = len[i];
         }
         writer.writeDoubles(center,3);
         writer.writeDouble(extent);
         
         // Write field info
         writer.writeInt(elementAttributes.getFieldCount());
         // Each encode call writes one mesh as a single time step.
         int timeSteps = 1;
         writer.writeInt(timeSteps);

         int fieldCount = elementAttributes.getFieldCount();
         for(int i=0; i<fieldCount; i++) {
            // Names are padded to MAX_NAME_LEN with zeros. A longer name is cut to MAX_NAME_LEN, the
            // width the decoder reads.
            byte[] buffer = elementAttributes.getFieldAttributes(i).getName().getBytes();
            writer.write(buffer,0,Math.min(buffer.length,MAX_NAME_LEN));
            for(int j=0; j<(MAX_NAME_LEN - buffer.length); j++) writer.write(0);
            buffer = null;

            switch(elementAttributes.getFieldAttributes(i).getType()) {
               case FieldAttributes.BYTE_TYPE :
                  writer.writeInt(VT_UCHAR);
                  break;
                  
               case FieldAttributes.SHORT_TYPE :
                  writer.writeInt(VT_SHORT);
                  break;
                  
               case FieldAttributes.LONG_TYPE :
                  writer.writeInt(VT_LONG);
                  break;
                  
               case FieldAttributes.FLOAT_TYPE :
                  writer.writeInt(VT_FLOAT);
                  break;
                  
               default :
                  // Skip adding unpopular (non-atomic) types
            }
         }

         // Time step value
         writer.writeDouble(0.0); 
         
         // Write rectilinear mesh section
         switch(meshAttributes.getGridDimensionCount()) {
         
            case 3 :
               writeMeshRect3D();
               break;
               
            default : // We'll never get here
         }
         dataSetCount++;
      }
   }
   /**
    * Constructs a VTMFormat object and stores default attribute settings.
    */  
   public VTMFormat() {
      attributes = new VTMFormatAttributes();
   }

   /**
    * Interrogate a format to determine if it can encode the specified object.
    * @param object The object in question.
    * @return True if this format encoder can encode the specified object.
    */   
   public boolean canEncode(Object object) {
   
      StructuredMesh mesh = null;
      try {
         mesh = (StructuredMesh) object;
      } catch(ClassCastException e) {
         return false;
      }

      StructuredMeshAttributes attributes = mesh.getMeshAttributes();

      // VTM does not support gridDimensionCount other than 3
      if(attributes.getGridDimensionCount() != 3) {
         return false;
      }

      boolean hasException = false;
      RegularMeshLayout meshLayout = null;
      try {
         meshLayout = (RegularMeshLayout) attributes.getMeshLayout();
         // The cast only tests the layout type. The result is not used.
         meshLayout = null;
      } catch(ClassCastException e) {
         return false;
      }
       
      // Chunked storage layouts are rejected
      ChunkedStorageLayout csl = null;
      try {
         // Chunked layouts are rejected: the cast succeeding means the layout is chunked, and that
         // returns false.
         csl = (ChunkedStorageLayout) attributes.getStorageLayout();
      csl = null;
      } catch(ClassCastException e) {
         hasException = true;
      }
      if(hasException == false) {
         return false;
      }
      if(! attributes.getStorageLayout().hasDefaultOrder()) return false;
      
      // Check Element types. VTM does not support multi-variable, but within reason
      // we ignore that for this test.
      ElementAttributes elementAttributes = mesh.getElementAttributes();
      int fieldCount = elementAttributes.getFieldCount();
      for(int i=0; i<fieldCount; i++) {
         switch(elementAttributes.getFieldAttributes(i).getType()) {
            case FieldAttributes.BYTE_TYPE :
            case FieldAttributes.SHORT_TYPE :
            case FieldAttributes.LONG_TYPE :
            case FieldAttributes.FLOAT_TYPE :
               break;
            default :
               return false;
         }
      }
      return true;
   } 

   /**
    * Determine if the format decoder of this type can decode data from an 
    * input file.
    * @param input The file to interrogate
    * @return True if this format can decode the specified file.
    */        
   public boolean canDecode(File input) throws FileNotFoundException {
      
      if(input == null) return false;
      // Only the magic number and the mesh type are checked. The full header is validated by the
      // decoder.
      if(! super.canDecode(input)) return false;

      BinaryRandomAccessFile reader = null;
      try {
         reader = new BinaryRandomAccessFile(input,"r");
      } catch(FileNotFoundException e) {
         throw e;
      } catch(IOException e) {
         return false;
      }
      // Check the magic number
      int magic = 0;
      int type  = 0;
      BinaryDataFormat bdformat = new BinaryDataFormat();
      bdformat.setMBFByteOrder();
      bdformat.setIntSize(VT_INT_SIZE);
      reader.setBinaryDataFormat(bdformat);
      
      try {
         magic = reader.readInt();
         type  = reader.readInt();
      } catch(IOException e) {
         try { reader.close(); } catch(IOException e_1) { ; }
         return false;
      }
      if(magic != VT_MAGIC) {
         try { reader.close(); } catch(IOException e) { ; }
         return false;
      }
      //
      // Decoder can only support VT_MESH_RECT3D mesh
      //
      if(type != VT_MESH_RECT3D) {
         try { reader.close(); } catch(IOException e) { ; }
         return false;
      }
      try { reader.close(); } catch(IOException e) { ; }
      return(true);
   }

   /**
    * Called to create a format encoder.
    * @param output A file to write to.
    */   
   public final FormatEncoder createEncoder(File output) throws FileNotFoundException {
      return(new VTMFormatEncoder(this,output));
   }
   /**
    * Called to create a format decoder.
    * @param input A file to read from.
    */   
   public final FormatDecoder createDecoder(File input) throws FileNotFoundException {
      return(new VTMFormatDecoder(this,input));
   }
}
