/*
 * Command-line generator that reads a PostScript fontmap and AFM metric files and writes one Java
 * source file per standard font, each a PSFontMetrics subclass holding its metrics in static
 * arrays. parseFontmap first fills the map with alias and file entries. createFontMetrics then
 * resolves each listed font name through that map and calls createFontMetric, which tokenizes the
 * AFM header, character metrics and kerning pairs and prints the class. Output goes to the
 * subdirectory named by the "path" resource under the target path, and the package and import
 * lines also come from the font resource bundle.
 */
package de.norvovio.isp.krueger.fonts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * FontMetricsMaker
 */
public class afm2fm {
    /**
     * Directory in which the .afm files named by the fontmap are looked up.
     */
    private File fontDir;
    /**
     * Root output directory; generated files go into its "path" resource subdirectory.
     */
    private File path; 
    private File fontMap;    
    /**
     * Keyed by PostScript font name; a value is a String for an alias or a File for an AFM file
     * that exists.
     */
    private HashMap map;
    private ResourceBundle resource;
    
    /**
     * Fonts for which classes are generated; with '-' turned into '_', each name also becomes the
     * class name.
     */
    private String[] fontList = {
  		"Helvetica", "Helvetica-Oblique", "Helvetica-Bold", "Helvetica-BoldOblique",
  		"Courier", "Courier-Oblique", "Courier-Bold", "Courier-BoldOblique",
  		"Times-Roman", "Times-Italic", "Times-Bold", "Times-BoldItalic"
  		};

    public afm2fm(String fontdir, String fontmap, String path) {
        fontDir = new File(fontdir);
        fontMap = new File(fontmap);  
        this.path = new File(path);
        
        map = new HashMap();
       
        //To store parameters not neccessary in the source
        resource = ResourceBundle.getBundle("de.norvovio.isp.krueger.fonts.resources.font");
        
        //Create the path
        File target = new File(this.path, resource.getString("path")); 
        // The subdirectory is created up front so that createFontMetric can open its output files
        // there.
        target.mkdirs();
    }

    public void createFontMetrics() {
        // Must run first, because resolving the font names below reads only the map that it fills.
        parseFontmap();

        for (int i=0; i<fontList.length; i++) {
        	// The map holds both alias entries (name to name) and file entries (name to File);
        	// aliases are followed until a file entry is reached, and fonts without one are skipped.
        	Object entry = map.get(fontList[i]);
        	// Bounding the hops by the map size keeps an alias cycle from looping forever; such a
        	// cycle stops on a String, and the font is skipped.
        	for (int n = 0; entry instanceof String && n < map.size(); n++)
        		entry = map.get(entry);
        	if (!(entry instanceof File)) continue;
            createFontMetric((File) entry, fontList[i]);
        }
    }

    private void createFontMetric(File file, String font) {
        // All per-glyph arrays are indexed by character code 0-255; chars maps glyph names to
        // those codes so that kern pairs given by name can be placed, and kern rows are allocated
        // only for codes that have pairs.
        int[] fontBBox = new int[4];
        int[] width = new int[256];
        int[][] box = new int[256][4];
        HashMap chars = new HashMap(256);
        int[][] kern = new int[256][];
        int ascent=0, descent=0;
        
        try {
            StreamTokenizer st = new StreamTokenizer(new FileReader(file));

            //Parse the font
            while (st.nextToken() != st.TT_EOF) {
                // The header loop records FontBBox (four numbers), Descender and Ascender and
                // ignores every other token until StartCharMetrics; without that keyword it runs
                // to EOF and the next expect throws.
                if (st.ttype == st.TT_WORD && st.sval.equals("FontBBox")) {
                    for (int i=0; i<4; i++) {
                        st.nextToken();
                        // StreamTokenizer yields doubles, so fractional AFM values are truncated,
                        // e.g. 12.7 becomes 12.
                        fontBBox[i] = (int)st.nval;
                    }
                }
                
                if (st.ttype == st.TT_WORD && st.sval.equals("Descender")) {
                    st.nextToken();
                    descent = (int)st.nval;
                }
                
                if (st.ttype == st.TT_WORD && st.sval.equals("Ascender")) {
                    st.nextToken();
                    ascent = (int)st.nval;
                }
                
                if (st.ttype == st.TT_WORD && st.sval.equals("StartCharMetrics")) {
                    break;
                }
            }
            // Character metrics must be read before kerning, because kern pairs are resolved
            // through the glyph names stored in chars.
            readCharMetrics(st, width, chars, box);
            
            // The AFM must have StartKernData right after EndCharMetrics; otherwise expect throws
            // a RuntimeException, which is not caught in this method.
            expect(st, "StartKernData");
            readKernData(st,kern,chars);
            expect(st, "EndFontMetrics");                 
            
            //To be valid java font name
            font = font.replace('-', '_');
            
            //open file to write
            String sep = System.getProperty("file.separator");
            // The file lands at path/<path resource>/<Font>.java, matching the directory created
            // in the constructor.
            String name = resource.getString("path") + sep + font + ".java";
            PrintWriter pw = new PrintWriter(new FileWriter(new File(path, name)));
            
            pw.println("package " + resource.getString("package") + ";");
            pw.println();
            pw.println("import " + resource.getString("import") + ".*;");
            pw.println();
            // The generated constructor hands the static tables to the superclass fields, and the
            // no-argument constructor uses size 12.
            pw.println("public class " + font + " extends PSFontMetrics {");
            pw.println();
            pw.println("\tpublic "+ font + "(int size) {");
            pw.println("\t\tsuper(size);");           
            pw.println("\t\tsuper.fontBBox = fontBBox;");
            pw.println("\t\tsuper.width = width;");
            pw.println("\t\tsuper.box = box;");
            pw.println("\t\tsuper.kernData = kernData;");
            pw.println("\t\tsuper.kernMap = kernMap;");
            pw.println("\t\tsuper.ascent = ascent;");
            pw.println("\t\tsuper.descent = descent;");
            pw.println("\t}");
            pw.println();
            pw.println("\tpublic " + font + "() {");
            pw.println("\t\tthis(12);");
            pw.println("\t}");
            pw.println();
            pw.println("\tprivate final static int ascent = " + ascent + ";");
            pw.println();
            pw.println("\tprivate final static int descent = " + descent + ";");
            pw.println();
            pw.println("\tprivate final static int[] fontBBox = {" + fontBBox[0]+", "+fontBBox[1]+", "+fontBBox[2]+", "+fontBBox[3]+"};");
            pw.println();
            pw.println("\tprivate final static int[] width = {");
            // All 256 widths are written, with 0 for codes that had no metrics line.
            for (int i=0; i<width.length; i++) {
                if (i > 0) pw.println(",");
                pw.print("\t\t " + width[i]);
            }
            pw.println("};");
            pw.println();
            pw.println("\tprivate final static int[][] box = {");
            for (int i=0; i<box.length; i++) {
                if (i > 0 ) pw.println(",");
                pw.print("\t\t {");
                for (int j=0; j<4; j++) {
                    if (j > 0) pw.print(", ");
                    pw.print(box[i][j]);
                }
                pw.print("}");
            }
            pw.println("};");
            pw.println();
            // Each row holds only the nonzero kern values for one first character, in order of
            // second code, and kernMap below lists those second codes, so the two tables line up
            // entry by entry; e.g. kern[65][86] = -80 and kern[65][87] = -60 give row 65 {-80,
            // -60} here and {86, 87} in kernMap. Rows without pairs print {}.
            pw.println("\tprivate final static int[][] kernData = {");
            for (int i=0; i<kern.length; i++) {
            	if (i>0) pw.println(",");
            	pw.print("\t\t {");
            	int[] data = kern[i];
            	if (data!=null) {
            		boolean b = false;
            		for (int j=0; j<data.length; j++) {
            			// A kern value of 0 is dropped here and in kernMap alike, so the alignment
            			// holds.
            			if (data[j] != 0) {
            				if (b) pw.print(", ");
            				b = true;
            				pw.print(data[j]);
            			}
            		}
            		pw.print("}");
            	} else {
            		pw.print("}");
            	}
            }
            pw.println("};");
            pw.println();
            pw.println("\tprivate final static int[][] kernMap = {");
            for (int i=0; i<kern.length; i++) {
            	if (i>0) pw.println(",");
            	pw.print("\t\t {");
            	int[] data = kern[i];
            	if (data!=null) {
            		boolean b = false;
            		for (int j=0; j<data.length; j++) {
            			if (data[j] != 0) {
            				if (b) pw.print(", ");
            				b = true;
            				pw.print(j);
            			}
            		}
            		pw.print("}");
            	} else {
            		pw.print("}");
            	}
            }
            pw.println("};");
            pw.print("}");
            
            pw.close();
            
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void readKernData(StreamTokenizer st, int[][] kern, HashMap chars) throws IOException {
    
        // The pair count after StartKernPairs sets how many KPX lines are read; each line is KPX
        // first-name second-name value.
        expect(st,"StartKernPairs");
        expect(st,st.TT_NUMBER);
        int n = (int)st.nval;
        
        for (int i=0; i<n; i++) {
            expect(st,"KPX");
            expect(st,st.TT_WORD);
            Integer j = (Integer) chars.get(st.sval);
            // A pair whose glyph name has no code in chars (an unknown name or a code outside
            // 0-255) is skipped, and toEOL discards the rest of its line.
            if (j != null) {
                expect(st,st.TT_WORD);
                Integer k = (Integer) chars.get(st.sval);
                if (k != null) {
                    expect(st,st.TT_NUMBER);
                    // A row of 256 entries is created on the first pair for a given first
                    // character.
                    if (kern[j.intValue()] == null)
                        kern[j.intValue()] = new int[256];
                    kern[j.intValue()][k.intValue()] = (int)st.nval;
                }
            }
            toEOL(st);
        }
        
        expect(st, "EndKernPairs");
        expect(st, "EndKernData");
        
    } 
    
    /**
     * Each metrics line must give C code ; WX width ; N name ; B llx lly urx ury ; in exactly that
     * order, or expect throws; the count read first fixes how many lines are consumed.
     */
    private void readCharMetrics(StreamTokenizer st, int[] width, HashMap chars, int[][] box) throws IOException {
        expect(st,st.TT_NUMBER);  //Number of char-metrics
        int k = (int)st.nval;
        
        for (int i=0; i<k; i++) {
            expect(st,"C");
            expect(st,st.TT_NUMBER);
            
            //Skip characters outside the 0-255 code range
            int n = (int)st.nval;
            if (n<0 || n>255) {
                toEOL(st);
                continue;
            }
            
            expect(st,';');
            
            //Read the Glyph widht
            expect(st, "WX");
            expect(st,st.TT_NUMBER);
            width[n] = (int)st.nval;
            expect(st,';');
            
            //Read the name
            expect(st,"N");
            expect(st, st.TT_WORD);
            // Only glyphs with codes 0-255 reach this point, so glyphs skipped above cannot take
            // part in kerning.
            chars.put(st.sval, new Integer(n));
            expect(st,';');
            //Read the glyph-boundingbox
            expect(st, "B");
            for (int j=0; j<4; j++) {
                expect(st,st.TT_NUMBER);
                box[n][j] = (int)st.nval;
            }
            expect(st,';');
            
            // Drops any further fields on the line, so that the next read starts at the following
            // C.
            toEOL(st);
        }
        
        expect(st, "EndCharMetrics");
 
    }

    /**
     * Entries read either /Name /Other ; (an alias) or /Name (file.ext) ; (a font file); '%'
     * starts a comment, and the four punctuation characters are made ordinary so that each arrives
     * as a single-character token.
     */
    private void parseFontmap() {
        StreamTokenizer st;

        try {
            st = new StreamTokenizer(new FileReader(fontMap));
            st.commentChar('%');
            st.ordinaryChar('/');
            st.ordinaryChar(';');
            st.ordinaryChar('(');
            st.ordinaryChar(')');

            while (st.nextToken() != st.TT_EOF)  {
                // Any entry that does not start with '/' throws, ending the whole run.
                if (st.ttype != '/')
                    throw new RuntimeException("Error");

                    //get name of psfont
                    expect(st,st.TT_WORD);
                    String s = st.sval;

                //read next token to check if / or (
                st.nextToken();
                if (st.ttype == '/') { //alias for another font name
                    expect(st,st.TT_WORD);
                    map.put(s, st.sval);
                } else if (st.ttype == '(') {
                    expect(st,st.TT_WORD);
                    //Create filename to check if exist in the fontDir 
                    String filename = st.sval.substring(0, st.sval.indexOf(".")+1) + "afm";
                    File file = new File(fontDir, filename);
                    // Only AFM files that exist are entered, so a font whose chain ends at a
                    // missing file is skipped later.
                    if (file.exists()) map.put(s, file);
                    expect(st,')');
                } else {
                    throw new RuntimeException("Error");
                }
                expect(st, ';');

            }

        } catch (FileNotFoundException e) {
            // A missing or unreadable fontmap is only printed, leaving the map empty or partial,
            // and fonts without entries are then skipped.
            System.out.println(e);
        } catch (IOException e) {
            System.out.println(e);
        }

    }

    /**
     * StreamTokenizer reports an ordinary character as its own code, so this overload checks both
     * token kinds (TT_WORD, TT_NUMBER) and single characters such as ';'.
     */
    private void expect(StreamTokenizer st, int c) throws IOException {
        st.nextToken();
        if (st.ttype != c)
            throw new RuntimeException("Error in mapfile at line " + st.lineno());
    }

    private void expect(StreamTokenizer st, String s) throws IOException {
        st.nextToken();
        if (st.ttype != st.TT_WORD || !st.sval.equals(s))
            throw new RuntimeException("Error in mapfile at line " + st.lineno());
    }

    private void toEOL(StreamTokenizer st) throws IOException {
        // Line ends are reported only during this skip; all other parsing treats newlines as
        // whitespace.
        st.eolIsSignificant(true);
        while(st.nextToken() != st.TT_EOL);
        st.eolIsSignificant(false);
    }

    public static void main(String[] args) {

        // Exactly three arguments are required; any other count prints the usage text and
        // generates nothing.
        if (args.length != 3) {
            System.out.println("usage:");
            System.out.println("   java FontMetricsMaker <FontDirectory> <Fontmap> <Path>");
            System.out.println();
            System.out.println("   FontDirectory: The directory where the afm files are located.");
            System.out.println("   Fontmap: A fontmap of the Postscript distribution.");
            System.out.println("   Path: The path where to store the created files.");
        } else {
            afm2fm m = new afm2fm(args[0], args[1], args[2]);
            m.createFontMetrics();
        }
    }

}
