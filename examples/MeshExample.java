/*
 * Round-trips a mesh through a VOL file, with one Element as the value buffer for every set, get
 * and sample call and one int array as the loop counter for both site loops. The second mesh is
 * built from the decoder, so the printed count, attributes and values are the ones read back from
 * the file, not the ones held by the first mesh.
 */
import edu.obranex.vis.mesh.Element;
import edu.obranex.vis.mesh.ElementAttributes;
import edu.obranex.vis.mesh.FieldAttributes;
import edu.obranex.vis.mesh.FormatCatalog;
import edu.obranex.vis.mesh.FormatDecoder;
import edu.obranex.vis.mesh.FormatEncoder;
import edu.obranex.vis.mesh.GridDimensionAttributes;
import edu.obranex.vis.mesh.StructuredMesh;
import edu.obranex.vis.mesh.StructuredMeshAttributes;

import java.io.File;

/**
 * Builds a small 3-D mesh with one float field, writes it as VOL, reads it back, samples it and
 * prints what it read.
 */
public class MeshExample {

  public static void main(String[] args) throws Exception {
    GridDimensionAttributes[] grid = {
      new GridDimensionAttributes("x", 3),
      new GridDimensionAttributes("y", 2),
      new GridDimensionAttributes("z", 2)
    };
    ElementAttributes fields = new ElementAttributes(new FieldAttributes[] {
      new FieldAttributes("density", FieldAttributes.FLOAT_TYPE)
    });
    StructuredMesh mesh = new StructuredMesh(fields, new StructuredMeshAttributes(grid));
    Element element = new Element(mesh);
    int[] site = new int[3];
    for (site[0] = 0; site[0] < 3; site[0]++)
      for (site[1] = 0; site[1] < 2; site[1]++)
        for (site[2] = 0; site[2] < 2; site[2]++) {
          // Stores 100*x + 10*y + z, so each printed value names its own site: (2,1,0) holds 210
          // and (0,1,1) holds 11.
          element.setFloat(0, 100 * site[0] + 10 * site[1] + site[2]);
          mesh.set(site, element);
        }

    File file = File.createTempFile("example", ".vol");
    FormatEncoder encoder = FormatCatalog.createEncoder("VOL", file);
    encoder.encode(mesh);

    FormatDecoder decoder = FormatCatalog.createDecoder(file);
    // Data set 0 is the first one the decoder offers; the mesh written to it had 3*2*2 = 12
    // elements.
    StructuredMesh read = new StructuredMesh(decoder, 0);
    System.out.println("read " + read.getElementCount() + " elements as "
                       + decoder.getFormat().getFormatAttributes().getName()
                       + ": " + read.getMeshAttributes());
    for (site[0] = 0; site[0] < 3; site[0]++)
      for (site[1] = 0; site[1] < 2; site[1]++)
        for (site[2] = 0; site[2] < 2; site[2]++) {
          read.get(site, element);
          System.out.println("(" + site[0] + "," + site[1] + "," + site[2] + ") = "
                             + element.getFloat(0));
        }
    // Element becomes the output of sample here, overwriting the value the last get left in it.
    read.sample(new double[] {1.0, 1.0, 0.0}, element);
    System.out.println("sample at (1.0, 1.0, 0.0) = " + element.getFloat(0));
    file.delete();
  }
}
