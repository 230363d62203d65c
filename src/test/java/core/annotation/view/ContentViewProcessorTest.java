/*
 * Runs the real compiler in process on sample sources together with the ViewBinding stub, with
 * ContentViewProcessor attached. It writes the classes into a temporary folder and loads
 * sample.Check from there. Each test then compares the string returned by its static run method.
 * This covers the generated class end to end: its maps and lookups and its dispatch to each
 * binding's own methods.
 */
package core.annotation.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContentViewProcessorTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** Compiles the samples with the stub and the processor; returns sample.Check.run(). */
  private Object compileAndRun(final List<String> sources) throws Exception {
    List<File> files = new ArrayList<>();
    files.add(new File("stubs/androidx/viewbinding/ViewBinding.java"));
    for (String source : sources) {
      // Each file is named after the first `class Name` in its source, with (?s) letting the match
      // span lines. Check must land in Check.java because it is public.
      File file = new File(folder.getRoot(), source.replaceAll("(?s).*?class (\\w+).*", "$1.java"));
      files.add(Files.write(file.toPath(), Collections.singleton(source)).toFile());
    }
    File out = folder.newFolder("out");
    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    StandardJavaFileManager manager = compiler.getStandardFileManager(null, null, null);
    JavaCompiler.CompilationTask task = compiler.getTask(null, manager, null,
        Arrays.asList("-d", out.getPath()), null, manager.getJavaFileObjectsFromFiles(files));
    task.setProcessors(Collections.singletonList(new ContentViewProcessor()));
    // call returns true only if every source compiles, including the ContentViews that the
    // processor generates.
    assertTrue(task.call());
    ClassLoader loader = new URLClassLoader(new URL[] {out.toURI().toURL()});
    return loader.loadClass("sample.Check").getMethod("run").invoke(null);
  }

  @Test
  public void getsTheLayoutIdOfAnObjectsClass() throws Exception {
    // Main maps to 7. The nested class is found under its binary name and maps to 9. A plain
    // Object is absent and gets the default 0.
    assertEquals("7 9 0", compileAndRun(Arrays.asList("package sample;\n"
        + "@core.annotation.view.ContentView(7) class Main {\n"
        + "@core.annotation.view.ContentView(9) static class Nested {} }",
        "package sample;\nimport static core.annotation.view.ContentViews.get;\n"
        + "public class Check { public static String run() {\n"
        + "return get(new Main()) + \" \" + get(new Main.Nested()) + \" \"\n"
        + "+ get(new Object()); } }")));
  }

  @Test
  public void inflatesAndBindsTheViewBindingOfAnObjectsClass() throws Exception {
    List<String> sources = new ArrayList<>();
    // A plain Object follows the five annotated classes. The null inflater and view are passed
    // through to bindings that ignore them.
    sources.add("package sample;\nimport static core.annotation.view.ContentViews.*;\n"
        + "public class Check { public static String run() { String result = \"\";\n"
        + "for (Object o : new Object[] {new A(), new B(), new C(), new D(), new E(),\n"
        + "new Object()}) result += inflate(o, null) + \" \" + bind(o, null) + \" \"\n"
        + "+ inflate(o, null, null, true) + \" \";\nreturn result; } }");
    String expected = "";
    for (String name : new String[] {"A", "B", "C", "D", "E"}) {
      // The placeholder X is replaced throughout, so five distinct classes give join a tree with
      // items on both sides of its root.
      sources.add(("package sample;\nimport android.view.*;\n"
          + "@core.annotation.view.ContentBinding(X.Binding.class) public class X {\n"
          + "public static class Binding implements androidx.viewbinding.ViewBinding {\n"
          + "final String made;\nBinding(String made) { this.made = made; }\n"
          + "public static Binding inflate(LayoutInflater i, ViewGroup p, boolean a) {\n"
          + "return new Binding(\"X inflate \" + a); }\n"
          + "public static Binding bind(View v) { return new Binding(\"X bind\"); }\n"
          + "public String toString() { return made; } } }").replace("X", name));
      // The two-argument inflate reaches the three-argument inflate with false, while the
      // four-argument call passes true.
      expected += name + " inflate false " + name + " bind " + name + " inflate true ";
    }
    // Each of the three calls on the unannotated Object yields null, which string concatenation
    // prints as "null".
    assertEquals(expected + "null null null ", compileAndRun(sources));
  }
}
