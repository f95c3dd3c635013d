/*
 * Runs each compiler job end to end. Each test writes its inputs, stylesheets or project file into
 * a per-test temporary folder through write, then runs MPC.main, XslTransformer.main or
 * PreProcessor.main. While a main runs, capture sends standard output into a buffer, so the tests
 * can check both the printed messages and the files read back with read. Paths handed to the mains
 * come from path, so they point inside the folder. isOpen checks that output files were closed,
 * but only where /proc exists.
 */
package com.bratavik.mpml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bratavik.xslt.XslTransformer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXException;

/**
 * One test for each job of the compiler, run through MPC.main or the stand-alone mains on files in
 * a temporary folder.
 */
public class JobsTest
{
  /**
   * Root start tag in the mpml namespace; documents built from it must close with </m:mpml>. Tests
   * mix it with plain <mpml> roots to show that both count as mpml.
   */
  private static final String MPML = "<m:mpml xmlns:m=\"http://www.worldtreesoftware.com/mpml\">";

  /**
   * JUnit makes a fresh folder before each test and deletes it afterwards, so no files carry over
   * between tests; a Rule field must be public.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   Writes a file under the temporary folder, creating its folders.
   */
  private File write(String name, String text) throws IOException
  {
    File f = new File(tmp.getRoot(), name);
    // Lets nested names such as "docs/parts/p.xml" be written; the result is ignored, so a failure
    // shows up at Files.write instead.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes("UTF-8"));
    return f;
  }

  private String read(String name) throws IOException
  {
    // Throws if the compiler produced no such file, which fails the test rather than yielding an
    // empty string.
    return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), "UTF-8");
  }

  private String path(String name)
  {
    return new File(tmp.getRoot(), name).getPath();
  }

  /**
   Runs a main and returns what it printed.
   */
  private String capture(Runnable main)
  {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Autoflush pushes each println into the buffer at once; toString later decodes it with the
    // platform charset.
    System.setOut(new PrintStream(buf, true));
    try
    {
      main.run();
    }
    finally
    {
      // Restored in finally so a main that throws does not leave later tests printing into this
      // buffer.
      System.setOut(out);
    }
    return buf.toString();
  }

  /**
   Whether this process still holds the file open, as /proc/self/fd shows on Linux.
   */
  private static boolean isOpen(File file) throws IOException
  {
    // Where /proc is missing, listFiles returns null, the loop sees an empty array, and isOpen
    // returns false, so the check passes without testing anything.
    File[] fds = new File("/proc/self/fd").listFiles();
    for(File fd : fds == null ? new File[0] : fds)
    {
      // Canonicalising resolves each fd link to the file it refers to before comparing.
      if(fd.getCanonicalFile().equals(file.getCanonicalFile()))
        return true;
    }
    return false;
  }

  private String mpc(String... args)
  {
    return capture(() -> MPC.main(args));
  }

  /**
   Two stylesheets that print the version parameter and the count of p elements.
   */
  private void writeStylesheets() throws IOException
  {
    // s1 prints the version parameter, prints "now;" only when now is a non-empty string, and
    // calls template "two", which only s2 defines; the expected results therefore need both sheets
    // joined.
    write("s1.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:output method='text'/><xsl:param name='version'/><xsl:param name='now'/>"
        + "<xsl:template match='/'>v=<xsl:value-of select='$version'/>;<xsl:if test='string($now)'>now;</xsl:if>"
        + "<xsl:call-template name='two'/></xsl:template></xsl:stylesheet>");
    write("s2.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:template name='two'>p=<xsl:value-of select='count(//p)'/></xsl:template></xsl:stylesheet>");
  }

  @Test
  public void compilesWithDefaultStylesheetAndReportsBadFiles() throws Exception
  {
    write("docs/a.xml", MPML + "<p>A</p></m:mpml>");
    write("docs/b.xml", "<mpml><p>B</p></mpml>");
    write("docs/c.xml", "<other><p>C</p></other>");
    // c.xml has neither kind of mpml root, so it is reported and left without output, leaving a
    // count of 2.
    String out = mpc(path("docs/a.xml"), path("docs/b.xml"), path("docs/c.xml"));
    assertTrue(read("docs/a.html").matches("(?s)<html>\\s*<body>\\s*<p[^>]*>A</p>.*"));
    assertTrue(read("docs/b.html").contains("<p>B</p>"));
    assertTrue(out.contains("File is not a valid mpml file: " + path("docs/c.xml")));
    assertFalse(new File(path("docs/c.html")).exists());
    assertTrue(out.contains("Compiled 2 file(s)"));
    assertFalse(isOpen(new File(path("docs/a.html"))));

    // The unclosed p fails to parse and none.xml does not exist; both end as an "Error Compiling"
    // line rather than an exception.
    write("docs/bad.xml", "<mpml><p></mpml>");
    assertTrue(mpc(path("docs/bad.xml")).contains("Error Compiling " + path("docs/bad.xml")));
    assertTrue(mpc(path("docs/none.xml")).contains("Error Compiling " + path("docs/none.xml")));
  }

  @Test
  public void choosesOutput() throws Exception
  {
    write("docs/a.xml", "<mpml><p>A</p></mpml>");
    // The '*' is replaced by the input's base name, so a.xml becomes build/html/a.htm, with its
    // folders created; one.html has no '*' and is used as given.
    mpc("-out:" + path("build/html/*.htm"), path("docs/a.xml"));
    assertTrue(read("build/html/a.htm").contains("<p>A</p>"));
    mpc("-out:" + path("one.html"), path("docs/a.xml"));
    assertTrue(read("one.html").contains("<p>A</p>"));
    // Naming the input as output is refused, and the input text stays unchanged.
    String out = mpc("-out:" + path("docs/a.xml"), path("docs/a.xml"));
    assertTrue(out.contains("Output file the same as input file"));
    assertEquals("<mpml><p>A</p></mpml>", read("docs/a.xml"));
  }

  @Test
  public void joinsStylesheetsAndPassesParameters() throws Exception
  {
    writeStylesheets();
    write("a.xml", "<mpml><p>1</p><p>2</p></mpml>");
    // ';' separates stylesheets that run together as one; the expected output also shows version
    // 1.01 and a non-empty now being passed in.
    mpc("-xsl:" + path("s1.xsl") + ";" + path("s2.xsl"), path("a.xml"));
    assertEquals("v=1.01;now;p=2", read("a.html"));

    // Here the stylesheets come from xml-stylesheet instructions, with hrefs relative to the
    // document; the second one has no type.
    write("b.xml", "<?xml-stylesheet type='text/xsl' href=\"s1.xsl\"?><?xml-stylesheet href=\"s2.xsl\"?>"
        + "<mpml><p>1</p></mpml>");
    mpc(path("b.xml"));
    assertEquals("v=1.01;now;p=1", read("b.html"));
  }

  @Test
  public void expandsNestedIncludes() throws Exception
  {
    // Each href resolves against the including file, so n.xml is looked up in docs/parts. The
    // included roots and the include elements disappear, and their children are inlined in order.
    write("docs/a.xml", MPML + "<p>A</p><m:include href='parts/p.xml'/></m:mpml>");
    write("docs/parts/p.xml", MPML + "<p>P</p><m:include href='n.xml'/></m:mpml>");
    write("docs/parts/n.xml", "<n><p>N</p></n>");
    mpc(path("docs/a.xml"));
    String html = read("docs/a.html");
    assertTrue(html, html.matches("(?s).*<p[^>]*>A</p>\\s*<p>P</p>\\s*<p>N</p>.*"));
    assertFalse(html.contains("include"));
  }

  @Test
  public void preprocessesOnly() throws Exception
  {
    write("a.xml", MPML + "<m:include href='p.xml'/></m:mpml>");
    write("p.xml", "<x><p>P</p></x>");
    // -pre writes the expanded xml with a declaration and the namespaced root kept instead of
    // compiling.
    mpc("-pre", "-out:" + path("a.pre.xml"), path("a.xml"));
    assertTrue(read("a.pre.xml").matches("<\\?xml.*<m:mpml [^>]*><p>P</p></m:mpml>"));
  }

  @Test
  public void skipsUnchangedOutputs() throws Exception
  {
    writeStylesheets();
    File a = write("a.xml", MPML + "<m:include href='p.xml'/></m:mpml>");
    File p = write("p.xml", "<x><p>P</p></x>");
    write("b.xml", "<mpml/>");
    String xsl = "-xsl:" + path("s1.xsl") + ";" + path("s2.xsl");
    assertTrue(mpc(xsl, path("a.xml"), path("b.xml")).contains("Compiled 2 file(s)"));
    // Outputs are up to date from the first run, so nothing compiles.
    assertTrue(mpc(xsl, path("a.xml"), path("b.xml")).contains("Compiled 0 file(s)"));

    for(File f : new File[] {a, p})
    {
      // Moving the time back still counts as a change. Back-dating p, which only a includes,
      // recompiles a, so included files are tracked as dependencies; b stays skipped.
      f.setLastModified(f.lastModified() - 5000);
      assertTrue(f.toString(), mpc(xsl, path("a.xml"), path("b.xml")).contains("Compiled 1 file(s)"));
    }
    File s2 = new File(path("s2.xsl"));
    // A shared stylesheet change rebuilds both outputs.
    s2.setLastModified(s2.lastModified() - 5000);
    assertTrue(mpc(xsl, path("a.xml"), path("b.xml")).contains("Compiled 2 file(s)"));
    // A missing output rebuilds only its own input.
    new File(path("b.html")).delete();
    assertTrue(mpc(xsl, path("a.xml"), path("b.xml")).contains("Compiled 1 file(s)"));
    assertTrue(mpc(xsl, "-rebuild", path("a.xml"), path("b.xml")).contains("Compiled 2 file(s)"));
    // Relative to the process working directory, not the temporary folder, so the file outlives
    // the test.
    assertTrue(new File("_modpro/depends.dat").exists());
  }

  @Test
  public void expandsWildcardArguments() throws Exception
  {
    write("docs/a.xml", "<mpml><p>A</p></mpml>");
    write("docs/b.xml", "<mpml><p>B</p></mpml>");
    write("docs/b.txt", "not xml");
    // A pattern with no folder is reported and the run goes on; *.xml leaves out b.txt.
    String out = mpc(path("missing/*.xml"), path("docs/*.xml"));
    assertTrue(out.contains("Path not found: " + path("missing/*.xml")));
    assertTrue(out.contains("Compiled 2 file(s)"));
    // -rebuild is needed because b is already up to date; b*.xml matches one file.
    assertTrue(mpc("-rebuild", path("docs/b*.xml")).contains("Compiled 1 file(s)"));
  }

  @Test
  public void compilesProjectEntries() throws Exception
  {
    writeStylesheets();
    write("site/src/a.xml", "<mpml><p>A</p></mpml>");
    write("site/src/b.xml", MPML + "<p>B</p></m:mpml>");
    write("site/site.xml", "<project><mpc out='web/*.html'><file path='src/*.xml'/></mpc>"
        + "<mpc out='txt/*.txt' xsl='../s1.xsl;../s2.xsl'><file path='src/a.xml'/></mpc></project>");
    assertTrue(mpc("-project:" + path("site/site.xml")).contains("Compiled 3 file(s)"));
    assertTrue(read("site/web/a.html").contains("<p>A</p>"));
    assertTrue(read("site/web/b.html").contains(">B</p>"));
    assertEquals("v=1.01;now;p=1", read("site/txt/a.txt"));

    // Command-line -pre and -rebuild apply to every entry, so even the .txt output holds
    // preprocessed xml.
    mpc("-project:" + path("site/site.xml"), "-pre", "-rebuild");
    assertTrue(read("site/web/b.html").startsWith("<?xml"));
    assertTrue(read("site/txt/a.txt").startsWith("<?xml"));
  }

  @Test
  public void logsByLevel() throws Exception
  {
    write("a.xml", "<mpml><p>A</p></mpml>");
    write("c.xml", "<other/>");
    String quiet = mpc("-quiet", path("a.xml"), path("c.xml"));
    // Exact text: -quiet keeps only the error and the summary, each line ended by "\n".
    assertEquals("File is not a valid mpml file: " + path("c.xml") + "\n\nCompiled 1 file(s)\n", quiet);

    String verbose = mpc("-verbose", path("a.xml"));
    // a.xml was compiled by the quiet run just before, so it is skipped.
    assertTrue(verbose.contains("Skipping unchanged file: " + path("a.xml")));
    assertFalse(verbose.contains("Matching files to"));
    verbose = mpc("-verbose", "-rebuild", path("a.xml"));
    assertTrue(verbose.contains("XSL file: {xsl/mpml.xsl}"));
    assertTrue(verbose.contains("Compile time: "));

    String debug = mpc("-debug", "-showdom", "-rebuild", path("a.xml"));
    assertTrue(debug.contains("Matching files to: " + path("a.xml")));
    // The input document is dumped only when -showdom is given; the next line checks that -debug
    // alone does not dump it.
    assertTrue(debug.matches("(?s).*\\[Start Input Document\\]\n<\\?xml.*<mpml><p>A</p></mpml>.*"));
    assertFalse(mpc("-debug", "-rebuild", path("a.xml")).contains("[Start Input Document]"));
  }

  @Test
  public void printsUsageOrVersion() throws Exception
  {
    write("a.xml", "<mpml/>");
    // -help prints the usage and stops without compiling.
    String usage = mpc("-help", path("a.xml"));
    assertTrue(usage.contains("mpc [-out:name]"));
    assertFalse(usage.contains("Compiled"));
    assertTrue(mpc("-?").contains("-pre     Preprocess only"));
    assertFalse(new File(path("a.html")).exists());

    // -version prints the banner first and still compiles.
    String version = mpc("-version", path("a.xml"));
    assertTrue(version.startsWith("MPML Compiler version " + MPC.VERSION));
    assertTrue(version.contains("Compiled 1 file(s)"));
  }

  @Test
  public void transformsStandAlone() throws Exception
  {
    write("a.xml", "<mpml><p>1</p><p>2</p></mpml>");
    write("t.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:output method='text'/><xsl:template match='/'>p=<xsl:value-of select='count(//p)'/>"
        + "</xsl:template></xsl:stylesheet>");
    // Arguments are input, output, stylesheet.
    capture(() -> XslTransformer.main(new String[] {path("a.xml"), path("a.txt"), path("t.xsl")}));
    assertEquals("p=2", read("a.txt"));
    assertFalse(isOpen(new File(path("a.xml"))) || isOpen(new File(path("a.txt"))));
    // A missing input is reported on standard output instead of throwing.
    String out = capture(() -> XslTransformer.main(new String[] {path("no.xml"), path("b.txt"), path("t.xsl")}));
    assertTrue(out.startsWith("File not found"));
  }

  @Test
  public void preprocessesStandAlone() throws Exception
  {
    write("a.xml", MPML + "<m:include href='p.xml'/></m:mpml>");
    write("p.xml", "<mpml><p>P</p></mpml>");
    // Only checks that no exception escapes; the output goes to the real console.
    PreProcessor.main(new String[] {path("a.xml")});
    write("c.xml", MPML + "<m:include href='x.xml'/></m:mpml>");
    write("x.xml", "<x/>");
    // The lambda wraps checked exceptions because Runnable.run cannot throw them.
    String out = capture(() ->
    {
      try
      {
        PreProcessor.main(new String[] {path("c.xml")});
      }
      catch(Exception e)
      {
        throw new AssertionError(e);
      }
    });
    // An included file whose root is not mpml is reported by its own path.
    assertEquals("File is not a valid mpml file: " + path("x.xml") + "\n", out);
    write("bad.xml", "<mpml><p></mpml>");
    // Unlike MPC.main, a parse failure propagates out of PreProcessor.main.
    assertThrows(SAXException.class, () -> PreProcessor.main(new String[] {path("bad.xml")}));
  }
}
