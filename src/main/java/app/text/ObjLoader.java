/*
 * Builds two triangle lists from model text loaded through AssetStore. Vertex lines are collected
 * in order, and each face line becomes a Triangle over three of those vertices. A material line
 * switches which list receives the faces that follow it, so list membership depends on the order
 * of the lines.
 */
package app.text;

import java.io.ByteArrayInputStream;
import java.util.Vector;

public final class ObjLoader {


   /**
    * Returns false if loading or parsing throws; triangles added before the failure stay in the
    * caller's vectors. Faces that come before any material line go to walkables, because
    * currentFaceList starts at 0.
    */
   public static boolean parseModel(String path, Vector walkables, Vector nonwalkables) {
			boolean ok = true;
			int currentFaceList = 0;

			Vector vertices = new Vector();
			int v1;
			int v2;
			int v3;
			char c;
			try {
	           byte[] data = AssetStore.getInstance().loadBytes(path);

                ByteArrayInputStream is = new ByteArrayInputStream(data);
				while (true) {
					c = (char)is.read();
					if (is.available() <= 0){                   
						break;
                    }
					if (c == 'v') {
						char c2 = (char)is.read();
						// Only 'v ' entries are kept. 'vn' (three values) and 'vt' (two values)
						// entries are read and dropped just to move the stream past them.
						if (c2 == ' ') {
							vertices.addElement(DataReader.readVector(is, 3));
                        }else if (c2 == 'n') {
							DataReader.readVector(is, 3);
                        }else if (c2 == 't') {
							DataReader.readVector(is, 2);
                        }
					}else if (c == 'u') {
						String name = DataReader.readWord(is);
						if (name.startsWith("semtl")){
							String facelist = name.substring(5);
							// The text after the five "semtl" characters picks the list: one
							// starting with "suelo" in any case sends later faces to walkables,
							// and any other sends them to nonwalkables.
							currentFaceList = (facelist.toLowerCase().startsWith("suelo"))?0:1;
						}
					}else if (c == 'f') {
						// Six integers are read per face. The 1st, 3rd and 5th are 1-based vertex
						// indices, so index 1 maps to vertices.elementAt(0). The others are read
						// only to consume them.
						v1 = DataReader.readInt(is);
						DataReader.readInt(is);
                        v2 = DataReader.readInt(is);
						DataReader.readInt(is);
                        v3 = DataReader.readInt(is);
						DataReader.readInt(is);
						((currentFaceList == 0) ? walkables : nonwalkables).addElement(
							new Triangle((Vec3)vertices.elementAt(v1 - 1),
							(Vec3)vertices.elementAt(v2 - 1),
							(Vec3)vertices.elementAt(v3 - 1),0));
					}else {
						// Any other line is skipped up to its newline byte or the end of the data.
						while (c != 10 && c != (char)-1){
							c = (char)is.read();
						}
					}
				}

			}
            catch (Exception e) {
				ok = false;
			}
		return ok;
	}
}
